package net.galvalor.brecher_core.ui;

/** Horizontal and vertical alignment options. */
public final class UiAlignment {
    public enum Horizontal { START, CENTER, END, STRETCH }
    public enum Vertical { START, CENTER, END, STRETCH }

    /**
     * Only holds the two enums; it cannot be instantiated.
     */
    private UiAlignment() {}
}

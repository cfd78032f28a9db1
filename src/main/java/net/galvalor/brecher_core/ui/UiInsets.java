package net.galvalor.brecher_core.ui;

/** Edge distances in GUI pixels, in the order top, right, bottom, left. */
public record UiInsets(int top, int right, int bottom, int left) {
    public static final UiInsets NONE = new UiInsets(0, 0, 0, 0);

    public static UiInsets all(int value) {
        return new UiInsets(value, value, value, value);
    }

    public static UiInsets symmetric(int vertical, int horizontal) {
        return new UiInsets(vertical, horizontal, vertical, horizontal);
    }

    /** Left plus right. */
    public int horizontal() {
        return left + right;
    }

    /** Top plus bottom. */
    public int vertical() {
        return top + bottom;
    }
}

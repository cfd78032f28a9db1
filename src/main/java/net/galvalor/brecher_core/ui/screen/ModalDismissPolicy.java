package net.galvalor.brecher_core.ui.screen;

/** How a user may leave a modal without leaving the parent screen. */
public enum ModalDismissPolicy {
    /** Escape dismisses the modal. */
    ESCAPE,

    /** Only an explicit control dismisses the modal. */
    EXPLICIT_ONLY
}

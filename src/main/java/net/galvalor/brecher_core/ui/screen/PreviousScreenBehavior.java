package net.galvalor.brecher_core.ui.screen;

/** Where closing a screen leads. */
public enum PreviousScreenBehavior {
    /** Return to the previous screen. */
    RETURN_TO_PREVIOUS,

    /** Close directly to the game. */
    CLOSE_TO_GAME
}

package net.galvalor.brecher_core.ui.hud;

/** Screen lane/corner chosen without pixel coordinates. */
public enum HudAnchor {
    /**
     * Three rows of three, top to bottom, left to right within each row.
     */
    TOP_LEFT, TOP_CENTER, TOP_RIGHT,
    CENTER_LEFT, CENTER, CENTER_RIGHT,
    BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
}

/*
 * Places a window of a given size inside an area one axis at a time, using the anchor's column for
 * x and its row for y.
 */
package net.galvalor.brecher_core.ui.screen;

/** Where an anchored window sits inside its area, mirroring the nine HUD anchors. */
public enum UiWindowAnchor {
    TOP_LEFT, TOP_CENTER, TOP_RIGHT,
    CENTER_LEFT, CENTER, CENTER_RIGHT,
    BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

    /**
     * Centring uses integer division: for an area at 10 that is 100 wide and a window 30 wide, it
     * gives 10 + 35 = 45; a window wider than its area gets a negative offset.
     */
    public int x(int areaX, int areaWidth, int width) {
        return switch (this) {
            case TOP_LEFT, CENTER_LEFT, BOTTOM_LEFT -> areaX;
            case TOP_CENTER, CENTER, BOTTOM_CENTER -> areaX + (areaWidth - width) / 2;
            case TOP_RIGHT, CENTER_RIGHT, BOTTOM_RIGHT -> areaX + areaWidth - width;
        };
    }

    public int y(int areaY, int areaHeight, int height) {
        return switch (this) {
            case TOP_LEFT, TOP_CENTER, TOP_RIGHT -> areaY;
            case CENTER_LEFT, CENTER, CENTER_RIGHT -> areaY + (areaHeight - height) / 2;
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> areaY + areaHeight - height;
        };
    }
}

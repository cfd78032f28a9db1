/*
 * Lists the kinds of UI node and classifies each kind through three queries: interactive, stateful
 * and container. Any constant not named in a switch falls to its default branch and answers false.
 */
package net.galvalor.brecher_core.ui;

public enum UiNodeType {
    ROW,
    COLUMN,
    STACK,
    PANEL,
    PAGE,
    SECTION,
    TOOLBAR,
    FLOW,
    FORM,
    FORM_FIELD,
    SPLIT_PANE,
    LIST,
    GRID,
    TABLE,
    TABLE_ROW,
    SCROLL,
    ADAPTIVE,
    VIRTUAL_LIST,
    VIRTUAL_GRID,
    VIRTUAL_DATA_TABLE,
    TEXT,
    HEADING,
    DIVIDER,
    SPACER,
    BADGE,
    PROGRESS,
    METER,
    STATUS_ROW,
    IMAGE,
    ICON,
    THEME_ICON,
    ITEM,
    ITEM_SLOT,
    CUSTOM_WIDGET,
    BUTTON,
    ICON_BUTTON,
    ACTION_SURFACE,
    SELECTABLE_CARD,
    TABS,
    CHECKBOX,
    TOGGLE,
    RADIO_GROUP,
    SELECT,
    SLIDER,
    TEXT_FIELD,
    TEXT_AREA,
    NUMBER_FIELD,
    KEYBIND_FIELD,
    SELECTABLE_LIST,
    MENU_CANVAS;

    /**
     * Any constant left out of this case list counts as non-interactive.
     */
    public boolean interactive() {
        return switch (this) {
            case BUTTON, ICON_BUTTON, ACTION_SURFACE, SELECTABLE_CARD, TABS, CHECKBOX, TOGGLE, RADIO_GROUP, SELECT,
                    SLIDER, TEXT_FIELD, TEXT_AREA, NUMBER_FIELD, KEYBIND_FIELD, SELECTABLE_LIST -> true;
            default -> false;
        };
    }

    /**
     * Builds on interactive(), so every interactive kind is also stateful; SCROLL, CUSTOM_WIDGET
     * and the three virtual kinds are added on top.
     */
    public boolean stateful() {
        return interactive() || this == SCROLL || this == CUSTOM_WIDGET || this == VIRTUAL_LIST
                || this == VIRTUAL_GRID || this == VIRTUAL_DATA_TABLE;
    }

    /**
     * The categories overlap: ACTION_SURFACE, SELECTABLE_CARD and SELECTABLE_LIST are both
     * containers and interactive, and CUSTOM_WIDGET is both a container and stateful.
     */
    public boolean container() {
        return switch (this) {
            case ROW, COLUMN, STACK, PANEL, PAGE, SECTION, TOOLBAR, FLOW, FORM, FORM_FIELD, SPLIT_PANE, LIST,
                    GRID, TABLE, TABLE_ROW, SCROLL, ADAPTIVE, VIRTUAL_LIST, VIRTUAL_GRID,
                    VIRTUAL_DATA_TABLE, CUSTOM_WIDGET,
                    ACTION_SURFACE, SELECTABLE_CARD, SELECTABLE_LIST -> true;
            default -> false;
        };
    }
}

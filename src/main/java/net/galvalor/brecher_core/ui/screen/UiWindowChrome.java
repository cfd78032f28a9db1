package net.galvalor.brecher_core.ui.screen;

/** Optional title and close chrome of a window. */
public enum UiWindowChrome { NONE, TITLE, TITLE_CLOSE }

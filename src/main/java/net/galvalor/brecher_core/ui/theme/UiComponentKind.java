package net.galvalor.brecher_core.ui.theme;

/** First-class primitive categories that theme surfaces can style independently. */
public enum UiComponentKind {
  /**
   * Keys for UiComponentTokens overrides; SELECT_POPUP gets a derived default in UiTheme.
   */
  BUTTON,
  FIELD,
  OPTION,
  TAB,
  SLIDER,
  KEYBIND,
  SCROLLBAR,
  MENU_SLOT,
  SELECT_POPUP
}

/*
 * Minecraft widget that shows an option list either as a stacked radio group or as a dropdown
 * anchor with a popup list. The selection, the open flag and the popup scroll offset all live in
 * the shared UiWidgetState, so rendering and input read it fresh on each call. Pointer, wheel and
 * key handlers change that state, and choose alone writes the selected id and fires onChanged.
 * renderWidget draws only the inline part; the open list is drawn by renderPopup, which callers
 * invoke separately. Popup placement comes from the static popupBounds, which keeps the list
 * inside safeViewport and opens it above the anchor when that side has more room.
 */
package net.galvalor.brecher_core.client;

import java.util.List;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.UiOption;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.state.UiWidgetState;
import net.galvalor.brecher_core.ui.theme.UiComponentKind;
import net.galvalor.brecher_core.ui.theme.UiStateTokens;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import org.lwjgl.glfw.GLFW;

/** Arrow-key and pointer behavior for complete semantic option groups. */
final class OptionWidget extends AbstractWidget {
  /**
   * Must not be empty: selected falls back to getFirst and renderRadios divides the height by the
   * size.
   */
  private final List<UiOption> options;
  /**
   * For dropdowns the state's scrollOffset holds the popup scroll in pixels.
   */
  private final UiWidgetState state;
  private final Consumer<String> onChanged;
  private final UiTheme theme;
  private final boolean dropdown;
  /**
   * The popup is clamped to this rectangle and flips above the anchor when the space below it is
   * short.
   */
  private final UiRect safeViewport;

  OptionWidget(
      int x,
      int y,
      int width,
      int height,
      List<UiOption> options,
      UiWidgetState state,
      Consumer<String> onChanged,
      UiTheme theme,
      boolean dropdown,
      Component narration) {
    // The default viewport is a square at the origin sized a quarter of int range, so sums such as
    // x plus width stay within int.
    this(
        x,
        y,
        width,
        height,
        options,
        state,
        onChanged,
        theme,
        dropdown,
        narration,
        new UiRect(0, 0, Integer.MAX_VALUE / 4, Integer.MAX_VALUE / 4));
  }

  OptionWidget(
      int x,
      int y,
      int width,
      int height,
      List<UiOption> options,
      UiWidgetState state,
      Consumer<String> onChanged,
      UiTheme theme,
      boolean dropdown,
      Component narration,
      UiRect safeViewport) {
    super(x, y, width, height, narration);
    this.options = options;
    this.state = state;
    this.onChanged = onChanged;
    this.theme = theme;
    this.dropdown = dropdown;
    this.safeViewport = safeViewport;
  }

  @Override
  protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    // A dropdown shows only the selected option inside its anchor.
    if (dropdown) drawOption(g, selected(), getX(), getY(), getWidth(), isHoveredOrFocused());
    else renderRadios(g, mouseX, mouseY);
    if (isFocused())
      g.renderOutline(getX(), getY(), getWidth(), getHeight(), theme.component(UiComponentKind.OPTION).focusedBorder());
  }

  void renderPopup(GuiGraphics g, int mouseX, int mouseY) {
    if (!isPopupOpen()) return;
    var popup = popupBounds();
    // Draw nothing when the viewport leaves no room for the popup.
    if (popup.width() <= 0 || popup.height() <= 0) return;
    var surface = optionTokens(theme, true);
    MinecraftUiRenderer.drawSurface(g, popup, surface.normal(), theme.metrics().cornerRadius());
    int offset = popupScroll();
    int y = popup.y() - offset;
    g.enableScissor(popup.x(), popup.y(), popup.right(), popup.bottom());
    try {
      for (var option : options) {
        // Rows wholly outside the popup are skipped; rows that are partly visible are cut by the
        // scissor.
        if (y < popup.bottom() && y + getHeight() > popup.y()) {
          drawOption(
              g,
              option,
              popup.x(),
              y,
              popup.width(),
              mouseX >= popup.x()
                  && mouseX < popup.right()
                  && mouseY >= y
                  && mouseY < y + getHeight(),
              true);
        }
        y += getHeight();
      }
    } finally {
      // finally keeps the scissor from leaking into later drawing when a row throws.
      g.disableScissor();
    }
    // The border is drawn on top, with a width and color taken from the theme.
    for (int i = 0; i < popupBorderWidth(theme); i++) {
      // Each pass insets the outline by i pixels on every side, so N passes give an N-pixel
      // border.
      g.renderOutline(
          popup.x() + i,
          popup.y() + i,
          Math.max(0, popup.width() - i * 2),
          Math.max(0, popup.height() - i * 2),
          popupBorderColor(theme));
    }
  }

  private void renderRadios(GuiGraphics g, int mouseX, int mouseY) {
    // Rows split the height evenly, at least 1 pixel each: height 60 with 3 options gives rows of
    // 20, and any remainder is left blank.
    int h = Math.max(1, getHeight() / options.size());
    int y = getY();
    for (var option : options) {
      drawOption(
          g,
          option,
          getX(),
          y,
          getWidth(),
          mouseX >= getX() && mouseX < getRight() && mouseY >= y && mouseY < y + h);
      y += h;
    }
  }

  private void drawOption(GuiGraphics g, UiOption option, int x, int y, int width, boolean hovered) {
    drawOption(g, option, x, y, width, hovered, false);
  }

  private void drawOption(GuiGraphics g, UiOption option, int x, int y, int width, boolean hovered, boolean popup) {
    var tokens = optionTokens(theme, popup);
    // Dropdown and popup rows use the full widget height; radio rows use the same split as
    // renderRadios.
    int height = dropdown ? getHeight() : Math.max(1, getHeight() / options.size());
    int surface;
    // Surface priority: disabled beats selected, which beats hovered.
    if (!active || !option.enabled()) surface = tokens.disabled();
    else if (option.id().equals(state.selectedId())) surface = tokens.pressed();
    else if (hovered) surface = tokens.hovered();
    else surface = tokens.normal();
    MinecraftUiRenderer.drawSurface(
        g, new UiRect(x, y, width, height), surface, theme.metrics().cornerRadius());
    Font font = Minecraft.getInstance().font;
    Component label =
        dropdown
            ? option.label()
            : Component.literal(option.id().equals(state.selectedId()) ? "(•) " : "( ) ")
                .append(option.label());
    // The 10 pixels are the 5-pixel padding on each side, matching x + 5 below.
    var text = MinecraftUiRenderer.fitComponent(font, label, Math.max(0, width - 10));
    // Text is centred vertically plus 1: a row of 20 with a line height of 9 gives (20 - 9) / 2 +
    // 1 = 6.
    g.drawString(
        font,
        text,
        x + 5,
        y + Math.max(0, (height - font.lineHeight) / 2 + 1),
        option.enabled() ? theme.palette().primaryText() : theme.palette().secondaryText(),
        false);
  }

  static UiStateTokens optionTokens(UiTheme theme, boolean popup) {
    return theme.component(popup ? UiComponentKind.SELECT_POPUP : UiComponentKind.OPTION);
  }

  static int popupBorderColor(UiTheme theme) {
    return optionTokens(theme, true).focusedBorder();
  }

  /**
   * A theme border width of 0 still yields a 1-pixel popup border.
   */
  static int popupBorderWidth(UiTheme theme) {
    return Math.max(1, theme.metrics().borderWidth());
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    // Inactive widgets and buttons other than the left one are ignored.
    if (!active || button != InputConstants.MOUSE_BUTTON_LEFT) return false;
    if (dropdown) {
      // A click on the anchor toggles the popup, and opening scrolls so the selected row is
      // visible.
      if (mouseX >= getX() && mouseX < getRight() && mouseY >= getY() && mouseY < getBottom()) {
        playClick();
        boolean opening = !state.dropdownOpen();
        state.dropdownOpen(opening);
        if (opening) revealSelected();
        return true;
      }
      if (state.dropdownOpen()) {
        var popup = popupBounds();
        if (popup.contains(mouseX, mouseY)) {
          // Row index adds the scroll: popup.y 100, row height 20, scroll 30 and mouseY 115 give
          // (15 + 30) / 20 = row 2.
          int index = (int) ((mouseY - popup.y() + popupScroll()) / getHeight());
          if (index >= 0 && index < options.size()) {
            playClick();
            choose(options.get(index));
            state.dropdownOpen(false);
            return true;
          }
        }
      }
      // A click outside both the anchor and the popup rows returns false and leaves the popup
      // open.
      return false;
    }
    if (!isMouseOver(mouseX, mouseY)) return false;
    playClick();
    // Uses the same row height as renderRadios and clamps, so pixels in the remainder below the
    // last row still select it.
    int index =
        Math.min(
            options.size() - 1,
            Math.max(0, (int) ((mouseY - getY()) / Math.max(1, getHeight() / options.size()))));
    choose(options.get(index));
    return true;
  }

  /** Scrolls the open dropdown popup one row per wheel step when the pointer is over it. */
  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    if (!isPopupOpen() || !popupBounds().contains(mouseX, mouseY)) return false;
    // One wheel notch moves the popup by one row height; positive scrollY lowers the offset, and
    // setPopupScroll clamps it.
    setPopupScroll(state.scrollOffset() - scrollY * getHeight());
    return true;
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    // Escape is consumed only while a dropdown is open; otherwise it falls through to super.
    if (keyCode == GLFW.GLFW_KEY_ESCAPE && dropdown && state.dropdownOpen()) {
      state.dropdownOpen(false);
      return true;
    }
    if (keyCode == GLFW.GLFW_KEY_ENTER
        || keyCode == GLFW.GLFW_KEY_KP_ENTER
        || keyCode == GLFW.GLFW_KEY_SPACE) {
      playClick();
      if (dropdown) {
        boolean opening = !state.dropdownOpen();
        state.dropdownOpen(opening);
        if (opening) revealSelected();
        return true;
      }
      // For radios this is a no-op unless the stored id matches no option, in which case the first
      // option is chosen if it is enabled.
      choose(selected());
      return true;
    }
    // Arrow keys change the selection directly, whether or not the popup is open.
    if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_RIGHT) {
      move(1);
      return true;
    }
    if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_LEFT) {
      move(-1);
      return true;
    }
    if (keyCode == GLFW.GLFW_KEY_HOME) {
      choose(firstEnabled());
      revealSelected();
      return true;
    }
    if (keyCode == GLFW.GLFW_KEY_END) {
      choose(lastEnabled());
      revealSelected();
      return true;
    }
    return super.keyPressed(keyCode, scanCode, modifiers);
  }

  boolean acceptsPointer(double mouseX, double mouseY) {
    return isMouseOver(mouseX, mouseY)
        // An open dropdown popup is drawn outside the widget bounds, so it is
        // an additional hit region.
        || (dropdown && state.dropdownOpen() && popupBounds().contains(mouseX, mouseY));
  }

  @Override
  public void setFocused(boolean focused) {
    super.setFocused(focused);
    // Losing focus closes any open popup.
    if (!focused) state.dropdownOpen(false);
  }

  private void playClick() {
    var minecraft = Minecraft.getInstance();
    // Playing the sound is skipped when no client instance exists.
    if (minecraft != null) playDownSound(minecraft.getSoundManager());
  }

  boolean isPopupOpen() {
    return dropdown && state.dropdownOpen();
  }

  UiRect popupArea() {
    return popupBounds();
  }

  void closePopup() {
    state.dropdownOpen(false);
  }

  /**
   * An id that matches no option falls back to the first option.
   */
  private UiOption selected() {
    return options.stream()
        .filter(option -> option.id().equals(state.selectedId()))
        .findFirst()
      .orElse(options.getFirst());
  }

  private void choose(UiOption option) {
    // A disabled option or a repeat of the current id changes nothing and does not call onChanged.
    if (!option.enabled() || option.id().equals(state.selectedId())) return;
    state.selectedId(option.id());
    onChanged.accept(option.id());
  }

  /**
   * Steps with wraparound and skips disabled options; at most size steps, so when every option is
   * disabled nothing changes. With 4 options at index 3, a step of 1 gives index 0.
   */
  private void move(int direction) {
    int index = options.indexOf(selected());
    for (int i = 0; i < options.size(); i++) {
      index = (index + direction + options.size()) % options.size();
      if (options.get(index).enabled()) {
        choose(options.get(index));
        revealSelected();
        return;
      }
    }
  }

  private UiOption firstEnabled() {
    // With no enabled option this returns the current selection, which choose then ignores.
    return options.stream().filter(UiOption::enabled).findFirst().orElse(selected());
  }

  private UiOption lastEnabled() {
    return options.reversed().stream().filter(UiOption::enabled).findFirst().orElse(selected());
  }

  private UiRect popupBounds() {
    return popupBounds(
        new UiRect(getX(), getY(), getWidth(), getHeight()),
        options.size(),
        getHeight(),
        safeViewport);
  }

  private int popupScroll() {
    // The stored offset is floored and clamped to [0, maxPopupScroll], so a stale value from a
    // larger list cannot show empty space.
    int value = (int) Math.floor(Math.max(0, state.scrollOffset()));
    return Math.min(maxPopupScroll(), value);
  }

  private int maxPopupScroll() {
    // Total row height is taken in long so many rows cannot overflow int.
    long content = (long) options.size() * getHeight();
    return (int) Math.min(Integer.MAX_VALUE, Math.max(0, content - popupBounds().height()));
  }

  private void setPopupScroll(double value) {
    state.scrollOffset(Math.max(0, Math.min(maxPopupScroll(), value)));
  }

  private void revealSelected() {
    // Scrolls the popup just enough to bring the selected row into view.
    int index = Math.max(0, options.indexOf(selected()));
    int itemHeight = getHeight();
    int top = index * itemHeight;
    int bottom = top + itemHeight;
    int offset = popupScroll();
    int visible = popupBounds().height();
    if (top < offset) setPopupScroll(top);
    else if (bottom > offset + visible) setPopupScroll(bottom - visible);
    else setPopupScroll(offset);
  }

  /**
   * Width is capped at the viewport width and x is shifted left so the popup stays inside the
   * viewport horizontally.
   */
  static UiRect popupBounds(UiRect anchor, int rows, int rowHeight, UiRect safe) {
    int width = Math.min(anchor.width(), safe.width());
    int x = Math.max(safe.x(), Math.min(anchor.x(), safe.right() - width));
    long content = (long) Math.max(0, rows) * Math.max(0, rowHeight);
    int desired = (int) Math.min(Integer.MAX_VALUE, content);
    // above and below are the free heights from the viewport top to the anchor top and from the
    // anchor bottom to the viewport bottom.
    int above = Math.max(0, Math.min(anchor.y(), safe.bottom()) - safe.y());
    int below = Math.max(0, safe.bottom() - Math.max(anchor.bottom(), safe.y()));
    // Opens below if the list fits there, or if it fits on neither side and below is at least as
    // tall. Viewport 0 to 200, anchor 150 to 170, list 100: below is 30 and above is 150, so it
    // opens above at y 50 with height 100.
    boolean useBelow = desired <= below || (desired > above && below >= above);
    int height = Math.min(desired, useBelow ? below : above);
    int y = useBelow
      ? Math.max(anchor.bottom(), safe.y())
      : Math.min(anchor.y(), safe.bottom()) - height;
    return new UiRect(x, y, width, height);
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput output) {
    output.add(
        NarratedElementType.TITLE,
        Component.empty().append(getMessage()).append(": ").append(selected().label()));
    if (isFocused())
      output.add(NarratedElementType.USAGE, Component.translatable("narration.button.usage.focused"));
    else if (isHovered())
      output.add(NarratedElementType.USAGE, Component.translatable("narration.button.usage.hovered"));
  }
}

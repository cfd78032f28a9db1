/*
 * Draws a Minecraft Button from theme tokens rather than the vanilla look. It paints a themed
 * sprite or flat surface, an optional tone tint and coloured border, then a label that is either
 * fitted to one line or wrapped up to maxLines, scaled, aligned and offset. The constructor chain
 * fills in defaults (ELLIPSIS, one line, STRETCH, scale 1.0, padding 4, zero offsets) and ends in
 * the last constructor, which alone stores the fields. onPress records a deadline 120 ms ahead,
 * during which render shows the pressed state. Narration uses the supplied component when it is
 * non-blank, otherwise the Button default.
 */
package net.galvalor.brecher_core.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.galvalor.brecher_core.ui.UiAlignment;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.UiTone;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.theme.UiComponentKind;
import net.galvalor.brecher_core.ui.theme.UiStateTokens;
import net.galvalor.brecher_core.ui.theme.UiTheme;

final class ThemedButton extends Button {
    private final UiTheme theme;
    private final UiTone tone;
    private final Component narration;
    private final UiNodePayload.TextOverflow overflow;
    private final int maxLines;
    private final UiAlignment.Horizontal textAlignment;
    private final double textScale;
    private final int textPadding;
    private final double textOffsetX;
    private final double textOffsetY;
    /**
     * Deadline compared against System.nanoTime(), whose origin is arbitrary, so it means
     * something only relative to other nanoTime readings.
     */
    private long pressedUntil;

    ThemedButton(
            final int x,
            final int y,
            final int width,
            final int height,
            final Component message,
            final OnPress onPress,
            final UiTheme theme,
            final UiTone tone,
            final Component narration
    ) {
        this(x, y, width, height, message, onPress, theme, tone, narration,
                UiNodePayload.TextOverflow.ELLIPSIS, 1);
    }

    ThemedButton(
            final int x,
            final int y,
            final int width,
            final int height,
            final Component message,
            final OnPress onPress,
            final UiTheme theme,
            final UiTone tone,
            final Component narration,
            final UiNodePayload.TextOverflow overflow,
            final int maxLines
    ) {
        this(x, y, width, height, message, onPress, theme, tone, narration, overflow,
                maxLines, UiAlignment.Horizontal.STRETCH);
    }

    ThemedButton(
            final int x,
            final int y,
            final int width,
            final int height,
            final Component message,
            final OnPress onPress,
            final UiTheme theme,
            final UiTone tone,
            final Component narration,
            final UiNodePayload.TextOverflow overflow,
            final int maxLines,
            final UiAlignment.Horizontal textAlignment
    ) {
        this(x, y, width, height, message, onPress, theme, tone, narration, overflow,
                maxLines, textAlignment, 1.0);
    }

    ThemedButton(
            final int x,
            final int y,
            final int width,
            final int height,
            final Component message,
            final OnPress onPress,
            final UiTheme theme,
            final UiTone tone,
            final Component narration,
            final UiNodePayload.TextOverflow overflow,
            final int maxLines,
            final UiAlignment.Horizontal textAlignment,
            final double textScale
    ) {
        this(x, y, width, height, message, onPress, theme, tone, narration, overflow,
                maxLines, textAlignment, textScale, 4, 0.0, 0.0);
    }

    ThemedButton(
            final int x,
            final int y,
            final int width,
            final int height,
            final Component message,
            final OnPress onPress,
            final UiTheme theme,
            final UiTone tone,
            final Component narration,
            final UiNodePayload.TextOverflow overflow,
            final int maxLines,
            final UiAlignment.Horizontal textAlignment,
            final double textScale,
            final int textPadding
    ) {
        this(x, y, width, height, message, onPress, theme, tone, narration, overflow,
                maxLines, textAlignment, textScale, textPadding, 0.0, 0.0);
    }

    ThemedButton(
            final int x,
            final int y,
            final int width,
            final int height,
            final Component message,
            final OnPress onPress,
            final UiTheme theme,
            final UiTone tone,
            final Component narration,
            final UiNodePayload.TextOverflow overflow,
            final int maxLines,
            final UiAlignment.Horizontal textAlignment,
            final double textScale,
            final int textPadding,
            final double textOffsetY
    ) {
        // This overload sets only the vertical offset; the horizontal offset stays 0.0.
        this(x, y, width, height, message, onPress, theme, tone, narration, overflow,
                maxLines, textAlignment, textScale, textPadding, 0.0, textOffsetY);
    }

    ThemedButton(
            final int x,
            final int y,
            final int width,
            final int height,
            final Component message,
            final OnPress onPress,
            final UiTheme theme,
            final UiTone tone,
            final Component narration,
            final UiNodePayload.TextOverflow overflow,
            final int maxLines,
            final UiAlignment.Horizontal textAlignment,
            final double textScale,
            final int textPadding,
            final double textOffsetX,
            final double textOffsetY
    ) {
        // DEFAULT_NARRATION is handed to Button, but createNarrationMessage below decides the
        // spoken text.
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.theme = theme;
        this.tone = tone;
        // A copy is stored, so later edits to the caller's mutable component do not change this
        // button's narration.
        this.narration = narration.copy();
        this.overflow = overflow;
        this.maxLines = maxLines;
        this.textAlignment = textAlignment;
        this.textScale = textScale;
        this.textPadding = textPadding;
        this.textOffsetX = textOffsetX;
        this.textOffsetY = textOffsetY;
    }

    @Override
    protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        final UiStateTokens tokens = this.theme.component(UiComponentKind.BUTTON);
        // The state name and the surface colour follow the same priority chain (disabled, pressed
        // window, hovered or focused, normal). The name selects the "button.<state>" sprite, so
        // both chains must keep the same order to stay in sync.
        final String state = !this.active ? "disabled"
                : System.nanoTime() < this.pressedUntil ? "pressed"
                : this.isHoveredOrFocused() ? "hovered" : "normal";
        final int surface = !this.active ? tokens.disabled()
                : System.nanoTime() < this.pressedUntil ? tokens.pressed()
                : this.isHoveredOrFocused() ? tokens.hovered() : tokens.normal();
        // A state-specific sprite is used if the theme has one, then the generic control surface
        // sprite, and only then a flat drawn surface with the token colour and corner radius.
        final Optional<ResourceLocation> sprite = this.theme.resources()
                .surface("button." + state).or(this.theme.resources()::controlSurfaceSprite);
        if (sprite.isPresent()) {
            graphics.blitSprite(sprite.get(), this.getX(), this.getY(), this.getWidth(), this.getHeight());
        } else {
            MinecraftUiRenderer.drawSurface(graphics,
                    new UiRect(this.getX(), this.getY(), this.getWidth(), this.getHeight()),
                    surface, this.theme.metrics().cornerRadius());
        }
        // Active buttons with a non-default tone get a tint of the tone colour at alpha 85 of 255,
        // about one third opacity.
        if (this.active && this.tone != UiTone.DEFAULT) {
            graphics.fill(this.getX(), this.getY(), this.getRight(), this.getBottom(),
                    withAlpha(this.theme.color(this.tone), 85));
        }
        // The border is drawn as nested 1-pixel outlines, at least one of them. Focus colour wins
        // over tone colour, which wins over the palette border. Example: a border width of 2 draws
        // outlines at inset 0 and inset 1, the second 2 pixels narrower and shorter.
        final int border = Math.max(1, this.theme.metrics().borderWidth());
        final int borderColor = this.isFocused() ? tokens.focusedBorder()
                : this.active && this.tone != UiTone.DEFAULT ? this.theme.color(this.tone)
                : this.theme.palette().border();
        for (int inset = 0; inset < border; inset++) {
            graphics.renderOutline(this.getX() + inset, this.getY() + inset,
                    Math.max(0, this.getWidth() - inset * 2),
                    Math.max(0, this.getHeight() - inset * 2), borderColor);
        }
        final int textColor = !this.active ? this.theme.palette().secondaryText()
                : this.tone == UiTone.DEFAULT ? this.theme.palette().primaryText()
                : this.theme.color(this.tone);
        final Font font = Minecraft.getInstance().font;
        if (this.overflow == UiNodePayload.TextOverflow.WRAP) {
            final Component message = this.getMessage();
            // The wrap width is measured in unscaled font units: the padded width divided by the
            // scale, floored, and at least 1. Example: width 100, padding 4 and scale 0.5 give 92
            // / 0.5 = 184.
            final int wrapWidth = Math.max(1, (int) Math.floor((this.getWidth() - this.textPadding * 2) / this.textScale));
            final List<FormattedText> lines = font.getSplitter()
                    .splitLines(message, wrapWidth, Style.EMPTY);
            // Lines beyond maxLines are dropped. The visible block is centred by its scaled height
            // but never starts above the top edge before textOffsetY is added.
            final int count = Math.min(this.maxLines, lines.size());
            final boolean truncated = lines.size() > count;
            final double textHeight = count * font.lineHeight * this.textScale;
            final double textY = this.getY() + Math.max(0, (this.getHeight() - textHeight) / 2.0) + this.textOffsetY;
            for (int i = 0; i < count; i++) {
                // When lines were dropped, the last visible line is ellipsis-fitted using the
                // message style. Other lines are converted to visual order for display.
                final FormattedCharSequence sequence = truncated && i == count - 1
                        ? MinecraftUiRenderer.ellipsisFit(font, lines.get(i), wrapWidth, message.getStyle())
                        : Language.getInstance().getVisualOrder(lines.get(i));
                // Each line's scaled width is measured separately, so alignment applies line by
                // line.
                final double lineWidth = font.width(sequence) * this.textScale;
                final double textX = this.textX(lineWidth, this.textPadding);
                this.drawScaledString(graphics, sequence, textX,
                        textY + i * font.lineHeight * this.textScale, textColor);
            }
        } else {
            // CLIP passes the full label with no fitting. Every other non-WRAP mode fits the label
            // to the padded width in unscaled units, clamped at 0.
            final FormattedCharSequence label = this.overflow == UiNodePayload.TextOverflow.CLIP
                    ? this.getMessage().getVisualOrderText()
                    : MinecraftUiRenderer.fitComponent(font, this.getMessage(),
                    Math.max(0, (int) Math.floor((this.getWidth() - this.textPadding * 2) / this.textScale)));
            final double textX = this.textX(font.width(label) * this.textScale, this.textPadding);
            final double textY = this.getY() + Math.max(0.0,
                    (this.getHeight() - font.lineHeight * this.textScale) / 2.0) + this.textOffsetY;
            this.drawScaledString(graphics, label, textX, textY, textColor);
        }
    }

    @Override
    protected MutableComponent createNarrationMessage() {
        // A blank supplied narration defers to Button's default message.
        return this.narration.getString().isBlank() ? super.createNarrationMessage() : this.narration.copy();
    }

    @Override
    public void onPress() {
        // 120_000_000 ns is 120 ms. The deadline is set before super.onPress, so the pressed look
        // is already recorded when the press handler runs.
        this.pressedUntil = System.nanoTime() + 120_000_000L;
        super.onPress();
    }

    /**
     * START places the text padding pixels from the left edge and END ends it padding pixels from
     * the right. CENTER and STRETCH centre it and ignore padding. textOffsetX is added in every
     * case. Example: x 10, width 100 and a 40-pixel text centred give 10 + 30 = 40.
     */
    private double textX(final double textWidth, final int padding) {
        return this.textOffsetX + switch (this.textAlignment) {
            case START -> this.getX() + padding;
            case END -> this.getRight() - padding - textWidth;
            case CENTER, STRETCH -> this.getX() + (this.getWidth() - textWidth) / 2.0;
        };
    }

    private void drawScaledString(
            final GuiGraphics graphics,
            final FormattedCharSequence text,
            final double x,
            final double y,
            final int color
    ) {
        // Translating before scaling keeps the given x and y in screen units, while only the
        // glyphs shrink or grow; push and pop confine the transform to this one string.
        graphics.pose().pushPose();
        graphics.pose().translate((float) x, (float) y, 0f);
        graphics.pose().scale((float) this.textScale, (float) this.textScale, 1f);
        // Whether a shadow is drawn is decided by the theme from the text colour.
        graphics.drawString(Minecraft.getInstance().font, text, 0, 0, color,
                this.theme.drawsTextShadow(color));
        graphics.pose().popPose();
    }

    private static int withAlpha(final int color, final int alpha) {
        // Replaces the top byte with the alpha and keeps the RGB bits, assuming alpha is in 0–255.
        // Example: 0x3366CC with alpha 85 gives 0x553366CC.
        return alpha << 24 | color & 0xFFFFFF;
    }
}

package net.galvalor.brecher_core.ui.theme;

/**
 * Line heights and colours for body and heading text.
 */
public record UiTypography(
        int bodyLineHeight,
        int headingLineHeight,
        int bodyColor,
        int headingColor
) {

    public UiTypography {
        // Heading lines may equal body lines but not be shorter. For example, 9/9 passes and 9/8
        // throws. Colours are not checked.
        if (bodyLineHeight < 1 || headingLineHeight < bodyLineHeight) {
            throw new IllegalArgumentException("Typography line heights are invalid");
        }
    }
}

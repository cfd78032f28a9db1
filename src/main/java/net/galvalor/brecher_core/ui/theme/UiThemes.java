/*
 * Defines a fixed set of UI themes as static constants and exposes a display-named subset of them
 * as an immutable preset list. Each theme is built through UiTheme's builder from three positional
 * records: a palette, a metrics set and a component-styles set. Palettes are kept as separate
 * constants so a theme can feed some palette colours back into its component styles through
 * accessors. All of it is built during class initialisation in declaration order, so each palette
 * must sit above the theme that reads it, and PRESETS must come after every theme it names.
 */
package net.galvalor.brecher_core.ui.theme;

import java.util.List;

import net.galvalor.brecher_core.ui.UiInsets;

/**
 * Built-in theme definitions and the list of selectable presets.
 */
public final class UiThemes {

    /**
     * The palette constructor takes twelve colour integers by position only, so swapping two
     * entries still compiles but silently changes which accessor returns which colour.
     */
    private static final UiPalette RIFT_DARK_PALETTE = new UiPalette(
            0xF0121119,
            0xF51B1A25,
            0xFF4B445E,
            0xFFF2ECFF,
            0xFFB9AEC9,
            0xFF9D70E8,
            0xFF62C988,
            0xFF5EB8E8,
            0xFFF1BD5A,
            0xFFE46872,
            0xFF716B78,
            0xA8000000
    );

    /**
     * Three component-style entries are read back from the palette (elevatedSurface, border,
     * accent), so editing those palette values also changes these components; the other five
     * entries are literals. The metrics arguments are the same sequence every Cobblemon-family
     * theme passes. No text-shadow threshold is set, so the builder's own value applies.
     */
    public static final UiTheme RIFT_DARK = UiTheme.builder("rift_dark")
            .palette(RIFT_DARK_PALETTE).metrics(new UiMetrics(
                    2, 4, 8, 14, 28,
                    UiInsets.symmetric(10, 12),
                    UiInsets.symmetric(7, 9),
                    16, 18, 20,
                    3, 1,
                    4, 7
            )).components(new UiComponentStyles(
                    0xFF262132,
                    0xFF372E49,
                    0xFF1C1826,
                    RIFT_DARK_PALETTE.elevatedSurface(),
                    RIFT_DARK_PALETTE.border(),
                    0xFF332C3E,
                    RIFT_DARK_PALETTE.accent(),
                    0x78000000
            )).build();

    /**
     * This palette is read twice, once by the builder and once through its accessors in the
     * component styles below, so it has to stay declared above PARCHMENT.
     */
    private static final UiPalette PARCHMENT_PALETTE = new UiPalette(
            0xFFF1E3BA,
            0xFFF7ECCB,
            0xFF705936,
            0xFF342819,
            0xFF6D5A3D,
            0xFF9A4E35,
            0xFF3E7C47,
            0xFF3D6F91,
            0xFF9B6B19,
            0xFF9D3934,
            0xFF998D74,
            0x780D0904
    );

    /**
     * This is the only theme whose metrics differ from the shared sequence. The first five values
     * are 2, 5, 9, 16, 32 instead of 2, 4, 8, 14, 28, and the insets are symmetric(12, 15) and
     * symmetric(8, 10) instead of (10, 12) and (7, 9). The later pairs are 2, 1 and 3, 7 instead
     * of 3, 1 and 4, 7.
     */
    public static final UiTheme PARCHMENT = UiTheme.builder("parchment")
            .palette(PARCHMENT_PALETTE).metrics(new UiMetrics(
                    2, 5, 9, 16, 32,
                    UiInsets.symmetric(12, 15),
                    UiInsets.symmetric(8, 10),
                    16, 18, 20,
                    2, 1,
                    3, 7
            )).components(new UiComponentStyles(
                    0xFFE4D2A5,
                    0xFFEEDDB4,
                    0xFFD3BE8E,
                    PARCHMENT_PALETTE.elevatedSurface(),
                    PARCHMENT_PALETTE.border(),
                    0xFFC7B487,
                    PARCHMENT_PALETTE.accent(),
                    0x603A2A14
            )).build();

    /**
     * Derived from the finished PARCHMENT through withElevation, so it must stay below PARCHMENT;
     * moving it above would be an illegal forward reference and fail to compile. It is a public
     * constant but is not listed in PRESETS.
     */
    public static final UiTheme PARCHMENT_FLAT = PARCHMENT.withElevation(UiElevation.FLAT);

    /**
     * This palette is the one the theme with id "cobblemon" uses; its accessors feed three of that
     * theme's component entries.
     */
    private static final UiPalette COBBLEMON_PALETTE = new UiPalette(
            0xFF3D3D3D,
            0xFF676767,
            0xFF2F2F2F,
            0xFFFFFFFF,
            0xFFC6C6C6,
            0xFF6FDFE7,
            0xFF34C2AC,
            0xFF2993F9,
            0xFFEBBA15,
            0xFFE43838,
            0xFF8D8D8D,
            0xA8000000
    );

    /**
     * Component styles follow the same accessor pattern as Rift Dark. This is the first theme to
     * set textShadowLuminanceThreshold. Its 105000 is repeated by every graphite, aqua and
     * deep-sea variant below, and only Silver uses a different value.
     */
    public static final UiTheme COBBLEMON = UiTheme.builder("cobblemon")
            .palette(COBBLEMON_PALETTE).metrics(new UiMetrics(
                    2, 4, 8, 14, 28,
                    UiInsets.symmetric(10, 12),
                    UiInsets.symmetric(7, 9),
                    16, 18, 20,
                    3, 1,
                    4, 7
            )).components(new UiComponentStyles(
                    0xFF4B4B4B,
                    0xFF676767,
                    0xFF3D3D3D,
                    COBBLEMON_PALETTE.elevatedSurface(),
                    COBBLEMON_PALETTE.border(),
                    0xFF4B4B4B,
                    COBBLEMON_PALETTE.accent(),
                    0x78000000
            ))
            .textShadowLuminanceThreshold(105000)
            .build();

    /**
     * Only this palette's accent is read back by the theme below; its other entries reach the
     * theme only through the palette itself.
     */
    private static final UiPalette GRAPHITE_CHROME_PALETTE = new UiPalette(
            0xFF464848,
            0xFF707373,
            0xFF929898,
            0xFFFFFFFF,
            0xFFD2D6D6,
            0xFF8AF1EF,
            0xFF46CDA7,
            0xFF55B7F2,
            0xFFF0C24B,
            0xFFEC555B,
            0xFF929797,
            0xA8000000
    );

    /**
     * From here on, the fourth and fifth component-style entries are literals rather than palette
     * accessors, so only the seventh entry still follows the palette's accent. Editing this
     * palette's elevated surface or border no longer reaches these components.
     */
    public static final UiTheme COBBLEMON_GRAPHITE_CHROME = UiTheme.builder("cobblemon_graphite_chrome")
            .palette(GRAPHITE_CHROME_PALETTE).metrics(new UiMetrics(
                    2, 4, 8, 14, 28,
                    UiInsets.symmetric(10, 12),
                    UiInsets.symmetric(7, 9),
                    16, 18, 20,
                    3, 1,
                    4, 7
            )).components(new UiComponentStyles(
                    0xFF555858,
                    0xFF707474,
                    0xFF3C3F3F,
                    0xFF606363,
                    0xFF9DA3A3,
                    0xFF333636,
                    GRAPHITE_CHROME_PALETTE.accent(),
                    0x78000000
            ))
            .textShadowLuminanceThreshold(105000)
            .build();

    /**
     * As with Graphite Chrome, only accent() is taken from this palette by its theme.
     */
    private static final UiPalette GRAPHITE_TEAL_PALETTE = new UiPalette(
            0xFF343E3F,
            0xFF506061,
            0xFF263536,
            0xFFFFFFFF,
            0xFFC7D4D4,
            0xFF62E5E1,
            0xFF42CBA5,
            0xFF4BB4EE,
            0xFFEDBF48,
            0xFFE94E55,
            0xFF7F8B8C,
            0xAA000708
    );

    /**
     * Same metrics and threshold as COBBLEMON; it differs only in colours, including a final
     * component value whose top byte is 0x80 rather than 0x78.
     */
    public static final UiTheme COBBLEMON_GRAPHITE_TEAL = UiTheme.builder("cobblemon_graphite_teal")
            .palette(GRAPHITE_TEAL_PALETTE).metrics(new UiMetrics(
                    2, 4, 8, 14, 28,
                    UiInsets.symmetric(10, 12),
                    UiInsets.symmetric(7, 9),
                    16, 18, 20,
                    3, 1,
                    4, 7
            )).components(new UiComponentStyles(
                    0xFF405052,
                    0xFF53686A,
                    0xFF2D3C3E,
                    0xFF465A5C,
                    0xFF2C3B3C,
                    0xFF2D3C3D,
                    GRAPHITE_TEAL_PALETTE.accent(),
                    0x80000607
            ))
            .textShadowLuminanceThreshold(105000)
            .build();

    /**
     * The third entry, 0xFF7B8282, is repeated as a literal in the theme's fifth component entry.
     */
    private static final UiPalette GRAPHITE_CHARCOAL_PALETTE = new UiPalette(
            0xFF282A2A,
            0xFF444747,
            0xFF7B8282,
            0xFFFFFFFF,
            0xFFBEC5C5,
            0xFF73E9ED,
            0xFF39C39E,
            0xFF3CA7ED,
            0xFFEBB93E,
            0xFFE74850,
            0xFF686E6E,
            0xB0000000
    );

    /**
     * The fifth component entry is the same number as the palette's third entry, but as a literal
     * it will not follow changes to the palette.
     */
    public static final UiTheme COBBLEMON_GRAPHITE_CHARCOAL = UiTheme.builder("cobblemon_graphite_charcoal")
            .palette(GRAPHITE_CHARCOAL_PALETTE).metrics(new UiMetrics(
                    2, 4, 8, 14, 28,
                    UiInsets.symmetric(10, 12),
                    UiInsets.symmetric(7, 9),
                    16, 18, 20,
                    3, 1,
                    4, 7
            )).components(new UiComponentStyles(
                    0xFF343737,
                    0xFF4A4E4E,
                    0xFF1D1F1F,
                    0xFF383B3B,
                    0xFF7B8282,
                    0xFF1D2020,
                    GRAPHITE_CHARCOAL_PALETTE.accent(),
                    0x90000000
            ))
            .textShadowLuminanceThreshold(105000)
            .build();

    /**
     * Only accent() is read from this palette by COBBLEMON_PC_AQUA.
     */
    private static final UiPalette PC_AQUA_PALETTE = new UiPalette(
            0xFF20595C,
            0xFF2E7A7D,
            0xFF123B3D,
            0xFFF5FFFF,
            0xFFC4E9E9,
            0xFF80F7F2,
            0xFF59DBAE,
            0xFF77DDF6,
            0xFFF1C453,
            0xFFF06468,
            0xFF729092,
            0xB0001112
    );

    /**
     * Same shared metrics and the 105000 threshold; all differences from the other Cobblemon
     * variants are in the colour literals.
     */
    public static final UiTheme COBBLEMON_PC_AQUA = UiTheme.builder("cobblemon_pc_aqua")
            .palette(PC_AQUA_PALETTE).metrics(new UiMetrics(
                    2, 4, 8, 14, 28,
                    UiInsets.symmetric(10, 12),
                    UiInsets.symmetric(7, 9),
                    16, 18, 20,
                    3, 1,
                    4, 7
            )).components(new UiComponentStyles(
                    0xFF28686B,
                    0xFF36878A,
                    0xFF194C4E,
                    0xFF2A7073,
                    0xFF56B9B9,
                    0xFF19494B,
                    PC_AQUA_PALETTE.accent(),
                    0x88000C0D
            ))
            .textShadowLuminanceThreshold(105000)
            .build();

    /**
     * The third entry, 0xFF55727D, reappears as a literal in this theme's fifth component entry.
     */
    private static final UiPalette DEEP_SEA_PALETTE = new UiPalette(
            0xFF101F27,
            0xFF1B3540,
            0xFF55727D,
            0xFFF1FAFC,
            0xFFAFC8CE,
            0xFF58DCE1,
            0xFF45C9A0,
            0xFF5CBDF4,
            0xFFF2BF52,
            0xFFEF6068,
            0xFF63777E,
            0xB000080B
    );

    /**
     * Like the Charcoal theme, it copies a palette value by number rather than by accessor, so the
     * two must be edited together to stay equal.
     */
    public static final UiTheme COBBLEMON_DEEP_SEA = UiTheme.builder("cobblemon_deep_sea")
            .palette(DEEP_SEA_PALETTE).metrics(new UiMetrics(
                    2, 4, 8, 14, 28,
                    UiInsets.symmetric(10, 12),
                    UiInsets.symmetric(7, 9),
                    16, 18, 20,
                    3, 1,
                    4, 7
            )).components(new UiComponentStyles(
                    0xFF19313B,
                    0xFF254A56,
                    0xFF0D252E,
                    0xFF18303A,
                    0xFF55727D,
                    0xFF0C252D,
                    DEEP_SEA_PALETTE.accent(),
                    0x90000406
            ))
            .textShadowLuminanceThreshold(105000)
            .build();

    /**
     * This palette is passed to the builder and read back through accent() by COBBLEMON_SILVER.
     */
    private static final UiPalette SILVER_PALETTE = new UiPalette(
            0xFFE1E4E4,
            0xFFC7CDCE,
            0xFF596466,
            0xFF20282A,
            0xFF4D5A5C,
            0xFF087F87,
            0xFF177F62,
            0xFF176BA0,
            0xFF8A6500,
            0xFFB42F36,
            0xFF899293,
            0x70000809
    );

    /**
     * The threshold is 130000, the highest in this class, against 105000 for the other Cobblemon
     * variants. Otherwise it is built exactly like them.
     */
    public static final UiTheme COBBLEMON_SILVER = UiTheme.builder("cobblemon_silver")
            .palette(SILVER_PALETTE).metrics(new UiMetrics(
                    2, 4, 8, 14, 28,
                    UiInsets.symmetric(10, 12),
                    UiInsets.symmetric(7, 9),
                    16, 18, 20,
                    3, 1,
                    4, 7
            )).components(new UiComponentStyles(
                    0xFFADB6B7,
                    0xFFC4CCD3,
                    0xFF929D9E,
                    0xFFD3D7D8,
                    0xFF596466,
                    0xFFA0ABAC,
                    SILVER_PALETTE.accent(),
                    0x50000809
            ))
            .textShadowLuminanceThreshold(130000)
            .build();

    /**
     * List.of returns an unmodifiable list in the written order, so the first element here is
     * Graphite Charcoal, not the theme with id "cobblemon". Display names are free text
     * independent of builder ids; for example "Cobblemon Graphite" wraps the theme built as
     * "cobblemon". Nine of the ten theme constants appear, and PARCHMENT_FLAT is the one left out.
     */
    public static final List<UiThemePreset> PRESETS = List.of(
            new UiThemePreset("Graphite Charcoal", COBBLEMON_GRAPHITE_CHARCOAL),
            new UiThemePreset("Cobblemon Graphite", COBBLEMON),
            new UiThemePreset("Graphite Chrome", COBBLEMON_GRAPHITE_CHROME),
            new UiThemePreset("Graphite Teal", COBBLEMON_GRAPHITE_TEAL),
            new UiThemePreset("PC Aqua", COBBLEMON_PC_AQUA),
            new UiThemePreset("Deep Sea", COBBLEMON_DEEP_SEA),
            new UiThemePreset("Silver Shell", COBBLEMON_SILVER),
            new UiThemePreset("Rift Dark", RIFT_DARK),
            new UiThemePreset("Parchment", PARCHMENT)
    );

    /**
     * The private constructor keeps this final holder of static constants from being instantiated.
     */
    private UiThemes() {
    }
}

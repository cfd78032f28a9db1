/*
 * Lays out node trees with UiLayoutEngine against fixed rectangles and compares the results with
 * rectangles worked out by hand. layout(node, rect, theme) returns a UiLayoutResult that is
 * queried by node identity for bounds, clip and scroll position. An optional fourth argument
 * supplies the requested scroll offset for each key, and the engine clamps it. measure returns a
 * node's natural size. Every figure rests on the deterministic metrics of 6 px per character and 9
 * px per line.
 */
package net.galvalor.brecher_core.ui.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.IntStream;

import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiAdaptiveArrangement;
import net.galvalor.brecher_core.ui.UiAdaptiveSpec;
import net.galvalor.brecher_core.ui.UiAlignment;
import net.galvalor.brecher_core.ui.UiFlowSpec;
import net.galvalor.brecher_core.ui.UiInsets;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiOrientation;
import net.galvalor.brecher_core.ui.UiScrollbarPolicy;
import net.galvalor.brecher_core.ui.UiSizeConstraints;
import net.galvalor.brecher_core.ui.UiTableColumn;
import net.galvalor.brecher_core.ui.UiVirtualGridSpec;
import net.galvalor.brecher_core.ui.UiVirtualListSpec;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.galvalor.brecher_core.ui.theme.UiThemes;
import org.junit.jupiter.api.Test;

/** Job 4: UiLayoutEngine measures and places each container kind (6 px per char, 9 px lines; children stretch across). */
class UiLayoutEngineTest {
    private static final UiTheme THEME = UiThemes.RIFT_DARK;
    private final UiLayoutEngine engine = new UiLayoutEngine();

    @Test
    void rowAndColumnPlaceChildrenAndGrowFillsTheRest() {
        UiNode abc = Ui.text("abc");
        UiNode spacer = Ui.flexSpacer();
        UiNode de = Ui.text("de");
        // In a 200 px row at x=10, "abc" is 18 wide and "de" is 12, and the gaps take 4+4. "de"
        // ends at the right edge, at x=198. The spacer takes 200-18-12-8=162 from x=32. Every
        // child gets the full row height of 30.
        UiNode row = Ui.row(abc, spacer, de).gap(4);
        UiLayoutResult result = engine.layout(row, new UiRect(10, 20, 200, 30), THEME);
        assertEquals(new UiRect(10, 20, 18, 30), result.bounds(abc));
        assertEquals(new UiRect(32, 20, 162, 30), result.bounds(spacer));
        assertEquals(new UiRect(198, 20, 12, 30), result.bounds(de));
        // The measured width is the sum of the children's widths plus the gaps; the height is one
        // line.
        assertEquals(new UiMeasuredSize(18 + 4 + 12, 9), engine.measure(Ui.row(Ui.text("abc"), Ui.text("de")).gap(4), THEME));

        UiNode top = Ui.text("top");
        UiNode bottom = Ui.text("bottom");
        // In a column, each child is stretched to the full width of 100. bottom starts below top's
        // 9 px plus the 3 px gap, at y=12.
        UiLayoutResult column = engine.layout(Ui.column(top, bottom).gap(3), new UiRect(0, 0, 100, 100), THEME);
        assertEquals(new UiRect(0, 12, 100, 9), column.bounds(bottom));
        assertEquals(new UiRect(0, 0, 100, 9), column.bounds(top));
    }

    @Test
    void marginedTextInARowKeepsTheWidthItIsMeasuredAt() {
        // Fifteen characters would be 90 px, but the width constraint caps the text at 50. The 10
        // px left and right margins give a measured width of 70.
        UiNode text = Ui.text("abcdefghijklmno").size(UiSizeConstraints.width(0, 0, 50))
                .margin(new UiInsets(0, 10, 0, 10));
        assertEquals(70, engine.measure(text, THEME).width());
        UiLayoutResult result = engine.layout(Ui.row(text, Ui.text("x")), new UiRect(0, 0, 300, 20), THEME);
        // In the row, the text starts after its 10 px left margin and keeps the capped width of
        // 50.
        assertEquals(new UiRect(10, 0, 50, 20), result.bounds(text));
    }

    @Test
    void gridsSpanTracksAndAutoFitColumns() {
        List<UiNode> cells = texts(4);
        // Three 100 px tracks fill 300. The first cell spans two tracks (width 200), the second
        // takes the third track, and the rest wrap to a second 9 px row.
        UiNode grid = Ui.grid(3, List.of(2), cells.toArray(UiNode[]::new)).gap(0);
        UiLayoutResult result = engine.layout(grid, new UiRect(0, 0, 300, 100), THEME);
        assertEquals(List.of(new UiRect(0, 0, 200, 9), new UiRect(200, 0, 100, 9), new UiRect(0, 9, 100, 9),
                new UiRect(100, 9, 100, 9)), cells.stream().map(result::bounds).toList());

        List<UiNode> auto = texts(5);
        // With a 90 px minimum and 10 px gaps, three columns fit (3*90+2*10=290), while four would
        // need 390. The leftover width is shared out: (300-20)/3 gives 93 each. Item 3 starts row
        // two at y=9+10.
        UiLayoutResult fitted = engine.layout(Ui.autoGrid(90, auto.toArray(UiNode[]::new)).gap(10),
                new UiRect(0, 0, 300, 100), THEME);
        assertEquals(new UiRect(0, 9 + 10, 93, 9), fitted.bounds(auto.get(3)), "three 93 px columns");
    }

    @Test
    void flowWrapsAndAlignsItsRows() {
        List<UiNode> words = List.of(Ui.text("aaaaaaaaaa"), Ui.text("bbbbbbbbbb"), Ui.text("cccccccccc"));
        // Each word is 60 px. Two fit in 150, and the third wraps. Row one is centered with
        // (150-120)/2=15, giving x=15 and x=75. Row two gives (150-60)/2=45.
        UiNode flow = Ui.flow(new UiFlowSpec(UiAlignment.Horizontal.CENTER), words.toArray(UiNode[]::new)).gap(0);
        UiLayoutResult result = engine.layout(flow, new UiRect(0, 0, 150, 50), THEME);
        assertEquals(List.of(new UiRect(15, 0, 60, 9), new UiRect(75, 0, 60, 9), new UiRect(45, 9, 60, 9)),
                words.stream().map(result::bounds).toList());
        // Measured at a 150 px width, the widest row is 120, and the two rows total 18.
        assertEquals(new UiMeasuredSize(120, 18), engine.measure(flow,
                new UiMeasureContext(150, 50, THEME, DeterministicTextMetrics.INSTANCE)));
    }

    @Test
    void splitPanesDivideByTheirRatio() {
        UiNode a = Ui.text("a");
        UiNode b = Ui.text("b");
        // A ratio of 0.25 splits 300 into 75 and 225, and both panes keep the full height of 40.
        UiLayoutResult across = engine.layout(Ui.splitPane(0.25, a, b), new UiRect(0, 0, 300, 40), THEME);
        assertEquals(List.of(new UiRect(0, 0, 75, 40), new UiRect(75, 0, 225, 40)), List.of(across.bounds(a), across.bounds(b)));
        // Vertically, the 4 px gap is taken first: (104-4)/2=50 each, so the second pane starts at
        // 54.
        UiLayoutResult down = engine.layout(Ui.splitPane(UiOrientation.VERTICAL, 0.5, a, b).gap(4),
                new UiRect(0, 0, 300, 104), THEME);
        assertEquals(List.of(new UiRect(0, 0, 300, 50), new UiRect(0, 54, 300, 50)), List.of(down.bounds(a), down.bounds(b)));
    }

    @Test
    void scrollClampsItsOffsetAndReservesAGutterOnOverflow() {
        UiNode content = Ui.column(texts(10).toArray(UiNode[]::new));
        UiNode scroll = Ui.scroll(UiKey.of("s"), content);
        // Ten 9 px lines make 90 px of content in a 40 px viewport, so the requested 1000 clamps
        // to 90-40=50. The content shifts up to y=-50. A 5 px scrollbar gutter narrows it to 95,
        // and the clip is the viewport minus that gutter.
        UiLayoutResult result = engine.layout(scroll, new UiRect(0, 0, 100, 40), THEME, key -> 1000D);
        assertEquals(new UiScrollPosition(0, 50), result.scrollPosition(scroll));
        assertEquals(new UiRect(0, -50, 95, 90), result.bounds(content));
        assertEquals(new UiRect(0, 0, 95, 40), result.clip(content));

        // Two lines (18 px) fit, so the offset stays at zero, no gutter is reserved, and the
        // content fills the full 100 by 40.
        UiNode shortContent = Ui.column(texts(2).toArray(UiNode[]::new));
        UiNode fits = Ui.scroll(UiKey.of("s"), shortContent);
        UiLayoutResult still = engine.layout(fits, new UiRect(0, 0, 100, 40), THEME, key -> 1000D);
        assertEquals(UiScrollPosition.ZERO, still.scrollPosition(fits));
        assertEquals(new UiRect(0, 0, 100, 40), still.bounds(shortContent));

        // With the HIDDEN policy, no gutter is reserved even though the content overflows, so the
        // width stays at 100.
        UiNode hidden = Ui.scroll(UiKey.of("s"), false, true, UiScrollbarPolicy.HIDDEN, content);
        assertEquals(100, engine.layout(hidden, new UiRect(0, 0, 100, 40), THEME).bounds(content).width());
    }

    @Test
    void virtualListsAndGridsRealiseOnlyTheVisibleRows() {
        var items = IntStream.range(0, 100).boxed().toList();
        // There are 100 items at an estimated 20 px each. At the top, the realised rows are 0 to
        // 3.
        UiNode list = Ui.virtualList(UiKey.of("vl"), UiVirtualListSpec.builder(items, i -> UiKey.of("i" + i),
                (key, i) -> Ui.text("row " + i)).estimatedExtent(20).overscan(0).build()).gap(0);
        UiLayoutResult top = engine.layout(list, new UiRect(0, 0, 100, 50), THEME);
        assertEquals(List.of(0, 1, 2, 3), realised(top, list));
        // At offset 45, rows 2 to 5 are realised. Row 3 is drawn at 3*20-45=15, with width 95
        // after the gutter.
        UiLayoutResult scrolled = engine.layout(list, new UiRect(0, 0, 100, 50), THEME, key -> 45D);
        assertEquals(List.of(2, 3, 4, 5), realised(scrolled, list));
        assertEquals(new UiRect(0, 60 - 45, 95, 20), scrolled.bounds(list.children().get(3)));
        // The total extent is 100*20=2000, so an oversized offset clamps to 2000-50=1950.
        UiLayoutResult end = engine.layout(list, new UiRect(0, 0, 100, 50), THEME, key -> 99999D);
        assertEquals(new UiScrollPosition(0, 2000 - 50), end.scrollPosition(list));

        // After the 5 px gutter, 305 leaves 300, giving three 100 px columns with 20 px rows. Four
        // visible rows give the 12 realised cells. Cell 4 is row 1, column 1, at (100,20).
        UiNode grid = Ui.virtualGrid(UiKey.of("vg"), UiVirtualGridSpec.fixed(items, i -> UiKey.of("g" + i),
                (key, i) -> Ui.text("cell " + i), 3, 20, 0)).gap(0);
        UiLayoutResult cells = engine.layout(grid, new UiRect(0, 0, 305, 50), THEME);
        assertEquals(IntStream.range(0, 12).boxed().toList(), realised(cells, grid));
        assertEquals(new UiRect(100, 20, 100, 20), cells.bounds(grid.children().get(4)));
    }

    @Test
    void tableColumnsAreFixedContentOrWeighted() {
        UiNode wide = Ui.text("wide cell");
        UiNode last = Ui.text("w");
        // The content column takes its widest cell, "wide cell" at 54 px. The weighted column gets
        // the rest: 200-30-54-2*2=112, starting at 30+2+54+2=88. The second row starts at 9+2=11.
        UiNode table = Ui.table(List.of(UiTableColumn.fixed(30), UiTableColumn.content(), UiTableColumn.weighted(1)),
                Ui.tableRow(Ui.text("a"), Ui.text("b"), Ui.text("c")),
                Ui.tableRow(Ui.text("d"), wide, last)).gap(2);
        UiLayoutResult result = engine.layout(table, new UiRect(0, 0, 200, 100), THEME);
        assertEquals(new UiRect(32, 11, 54, 9), result.bounds(wide));
        assertEquals(new UiRect(88, 11, 112, 9), result.bounds(last));
    }

    @Test
    void adaptiveNodesRearrangeAtTheirBreakpoint() {
        UiNode a = Ui.text("aa").withKey(UiKey.of("a"));
        UiNode b = Ui.text("bb").withKey(UiKey.of("b"));
        // The default arrangement is a column. At the 200 breakpoint, the spec switches to a row
        // ordered b then a.
        UiAdaptiveSpec spec = UiAdaptiveSpec.builder(UiAdaptiveArrangement.column().build())
                .breakpoint(200, UiAdaptiveArrangement.row().order(UiKey.of("b"), UiKey.of("a")).build()).build();
        UiNode adaptive = Ui.adaptive(spec, a, b).gap(0);
        UiLayoutResult wide = engine.layout(adaptive, new UiRect(0, 0, 300, 50), THEME);
        // At 300 wide, the row form applies: b is at x=0, a follows at 12, and both fill the
        // height of 50.
        assertEquals(List.of(new UiRect(12, 0, 12, 50), new UiRect(0, 0, 12, 50)), List.of(wide.bounds(a), wide.bounds(b)));
        UiLayoutResult narrow = engine.layout(adaptive, new UiRect(0, 0, 150, 50), THEME);
        // At 150 wide, the column form applies: each child is 150 wide and 9 high, stacked in
        // their original order.
        assertEquals(List.of(new UiRect(0, 0, 150, 9), new UiRect(0, 9, 150, 9)), List.of(narrow.bounds(a), narrow.bounds(b)));
    }

    /**
     * A child counts as realised when the layout result holds bounds for it. The method returns
     * the indices of those children in order.
     */
    private static List<Integer> realised(UiLayoutResult result, UiNode container) {
        return IntStream.range(0, container.children().size())
                .filter(i -> result.allBounds().containsKey(container.children().get(i))).boxed().toList();
    }

    /**
     * Each label "t0", "t1" and so on is two characters, so each one is 12 by 9.
     */
    private static List<UiNode> texts(int count) {
        return IntStream.range(0, count).mapToObj(i -> Ui.text("t" + i)).toList();
    }
}

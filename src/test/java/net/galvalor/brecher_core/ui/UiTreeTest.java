/*
 * Tests node trees built with the Ui factories: the node shape rules, key validation for screen
 * and HUD trees, and the composite widgets from data tables to virtual containers. Most checks
 * read structure straight off the returned UiNode. press simulates a click by finding a button by
 * key with a depth-first find and running its action. Callbacks append to the log field, so each
 * test asserts both which callbacks fired and in what order.
 */
package net.galvalor.brecher_core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.task.UiTaskState;
import org.junit.jupiter.api.Test;

/** Job 3: trees built with the Ui factories, the UiNode rules and UiTreeValidator. */
class UiTreeTest {
    private static final Runnable NOTHING = () -> { };
    /**
     * A new list for each test under JUnit's default per-method instance; every callback appends
     * to it.
     */
    private final List<Object> log = new ArrayList<>();

    @Test
    void factoriesBuildATreeThatValidates() {
        UiNode body = Ui.column(Ui.text("Body"), Ui.row(Ui.button(k("ok"), "OK", () -> log.add("ok")),
                Ui.checkbox(k("agree"), "Agree", false, log::add)));
        // page wraps its body, and the assertion shows the middle child is given grow weight 1.
        UiNode page = Ui.page(Ui.heading("Title"), body, Ui.toolbar(Ui.divider()));

        assertEquals(List.of(UiNodeType.HEADING, UiNodeType.COLUMN, UiNodeType.TOOLBAR),
                page.children().stream().map(UiNode::type).toList());
        assertEquals(1f, page.children().get(1).modifier().size().growWeight());
        // validate returns a map keyed by every key in the tree, here the button and the checkbox.
        assertEquals(Set.of(k("ok"), k("agree")), UiTreeValidator.validate(page).keySet());
        press(page, "ok");
        assertEquals(List.of("ok"), log);
    }

    @Test
    void nodeRulesRejectMalformedNodes() {
        // A button payload for a builder given no key, which is what gets rejected.
        var label = new UiNodePayload.Button(Component.literal("x"), null, NOTHING, false);
        assertThrows(IllegalArgumentException.class,
                () -> UiNode.builder(UiNodeType.BUTTON, label).build(), "stateful node without key");
        assertThrows(IllegalArgumentException.class,
                () -> Ui.text("a").toBuilder().child(Ui.text("b")).build(), "leaf with children");
        // A ROW carrying a COLUMN container payload is rejected.
        assertThrows(IllegalArgumentException.class, () -> UiNode.builder(UiNodeType.ROW,
                new UiNodePayload.Container(UiNodePayload.ContainerKind.COLUMN)).build(), "wrong payload");
        // A split pane takes exactly two children, so adding a third is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> Ui.splitPane(0.5, Ui.text("a"), Ui.text("b")).toBuilder().child(Ui.text("c")).build());
        // A row's cells must match the columns: one cell against two columns fails, and so does a
        // plain row used where a table row is needed.
        assertThrows(IllegalArgumentException.class, () -> Ui.table(
                List.of(UiTableColumn.fixed(10), UiTableColumn.fixed(10)), Ui.tableRow(Ui.text("a"))));
        assertThrows(IllegalArgumentException.class,
                () -> Ui.table(List.of(UiTableColumn.fixed(10)), Ui.row(Ui.text("a"))));

        // grow and withKey return new nodes; the original keeps weight 0 and no key.
        UiNode text = Ui.text("a");
        UiNode grown = text.grow().withKey(k("t"));
        assertEquals(0f, text.modifier().size().growWeight());
        assertTrue(text.key().isEmpty());
        assertEquals(1f, grown.modifier().size().growWeight());
    }

    @Test
    void validatorReportsDuplicateKeysAndScreenOnlyNodesInHudTrees() {
        UiNode twice = Ui.column(Ui.button(k("a"), "A", NOTHING), Ui.row(Ui.button(k("a"), "B", NOTHING)));
        var duplicate = assertThrows(IllegalArgumentException.class, () -> UiTreeValidator.validate(twice));
        // The message gives the duplicate key and its path: index 1 in the column, then index 0 in
        // the row.
        assertTrue(duplicate.getMessage().contains("'a' at root/COLUMN[1]/ROW[0]"), duplicate.getMessage());

        UiNode hud = Ui.column(Ui.text("t"), Ui.row(Ui.checkbox(k("c"), "C", false, log::add)));
        assertEquals(Set.of(k("c")), UiTreeValidator.validate(hud).keySet());
        // The same tree passes validate, but validateHud rejects the checkbox as screen-only,
        // while progress and scroll are accepted in a HUD tree.
        var screenOnly = assertThrows(IllegalArgumentException.class, () -> UiTreeValidator.validateHud(hud));
        assertTrue(screenOnly.getMessage().contains("CHECKBOX at root/COLUMN[1]/ROW[0]"), screenOnly.getMessage());
        assertEquals(Set.of(k("s")), UiTreeValidator.validateHud(
                Ui.column(Ui.progress(0.5), Ui.scroll(k("s"), Ui.text("x")))).keySet());
    }

    @Test
    void dataTableSortsAndSelects() {
        var spec = new UiDataTableSpec(List.of(
                UiDataColumn.of("name", Component.literal("Name"), UiTableColumn.weighted(1)).sortable(true),
                UiDataColumn.of("n", Component.literal("N"), UiTableColumn.fixed(20))),
                UiDataTableSpec.Selection.SINGLE);
        var rows = List.of(UiDataRow.of("r1", Ui.text("A"), Ui.text("1")), UiDataRow.of("r2", Ui.text("B"), Ui.text("2")));
        // Table "tbl" built with r1 selected; the sort and selection callbacks both go to log.
        UiNode table = Ui.dataTable(k("tbl"), spec, rows, Optional.empty(), Set.of("r1"), log::add, log::add);

        // Two data columns and two rows give three columns and three children, one more than the
        // spec in each case.
        assertEquals(3, table.payload(UiNodePayload.Table.class).columns().size());
        assertEquals(3, table.children().size());
        // The header's third cell is a plain heading, and the unsortable column "n" has no sort
        // button.
        assertEquals(UiNodeType.HEADING, table.children().get(0).children().get(2).type());
        assertNull(find(table, "tbl/sort-n"));
        press(table, "tbl/sort-name");
        // Selection is SINGLE and the table was built with r1 selected: pressing r2 reports {r2},
        // and pressing r1 deselects it and reports an empty set.
        press(table, "tbl/select-r2");
        press(table, "tbl/select-r1");
        assertEquals(List.of(new UiSort("name", UiSort.Direction.ASCENDING), Set.of("r2"), Set.of()), log);

        UiNode sorted = Ui.dataTable(k("tbl"), spec, rows,
                Optional.of(new UiSort("name", UiSort.Direction.ASCENDING)), Set.of(), log::add, log::add);
        // The sorted column's label gets an up arrow, and pressing it again reports DESCENDING.
        assertEquals("Name ▲", label(find(sorted, "tbl/sort-name")));
        log.clear();
        press(sorted, "tbl/sort-name");
        assertEquals(List.of(new UiSort("name", UiSort.Direction.DESCENDING)), log);

        // A row with one cell for two columns is rejected, and so are duplicate row ids.
        assertThrows(IllegalArgumentException.class, () -> Ui.dataTable(k("tbl"), spec,
                List.of(UiDataRow.of("r1", Ui.text("A"))), Optional.empty(), Set.of(), log::add, log::add));
        assertThrows(IllegalArgumentException.class, () -> Ui.dataTable(k("tbl"), spec,
                List.of(rows.get(0), rows.get(0)), Optional.empty(), Set.of(), log::add, log::add));
    }

    @Test
    void paginationDisablesTheButtonsPastEitherEnd() {
        // Page 0 of 3: first and previous are disabled; next reports 1 and last reports 2.
        UiNode first = Ui.pagination(k("pg"), 0, 3, log::add);
        assertEquals(List.of(false, false, true, true), enabled(first, "first", "previous", "next", "last"));
        press(first, "pg/next");
        press(first, "pg/last");
        // Page 2 of 3: previous reports 1 and first reports 0, so the log reads 1, 2, 1, 0.
        UiNode last = Ui.pagination(k("pg"), 2, 3, log::add);
        assertEquals(List.of(true, true, false, false), enabled(last, "first", "previous", "next", "last"));
        press(last, "pg/previous");
        press(last, "pg/first");
        assertEquals(List.of(1, 2, 1, 0), log);
        // The page index must be below the page count, and the count must be positive.
        assertThrows(IllegalArgumentException.class, () -> Ui.pagination(k("pg"), 3, 3, log::add));
        assertThrows(IllegalArgumentException.class, () -> Ui.pagination(k("pg"), 0, 0, log::add));
    }

    @Test
    void breadcrumbsLinkEveryCrumbButTheCurrentOne() {
        UiNode crumbs = Ui.breadcrumbs(k("bc"), List.of(UiBreadcrumb.of("home", "Home"),
                UiBreadcrumb.of("docs", "Docs"), UiBreadcrumb.of("page", "Page")), "page", log::add);
        // Crumbs alternate with text separators, and the current crumb is a heading rather than a
        // button.
        assertEquals(List.of(UiNodeType.BUTTON, UiNodeType.TEXT, UiNodeType.BUTTON, UiNodeType.TEXT,
                UiNodeType.HEADING), crumbs.children().stream().map(UiNode::type).toList());
        press(crumbs, "bc/crumb-docs");
        assertEquals(List.of("docs"), log);
        // Duplicate crumb ids and an empty crumb list are rejected.
        assertThrows(IllegalArgumentException.class, () -> Ui.breadcrumbs(k("bc"),
                List.of(UiBreadcrumb.of("a", "A"), UiBreadcrumb.of("a", "B")), "a", log::add));
        assertThrows(IllegalArgumentException.class, () -> Ui.breadcrumbs(k("bc"), List.of(), "a", log::add));
    }

    @Test
    void accordionOpensOneOrManySections() {
        var sections = List.of(UiAccordionSection.of("a", Component.literal("A"), Ui.text("body a")),
                UiAccordionSection.of("b", Component.literal("B"), Ui.text("body b")));
        UiNode single = Ui.accordion(k("ac"), UiAccordionSpec.SINGLE, sections, Set.of("a"), log::add);
        assertEquals(3, single.children().size(), "two headers and the open body");
        assertEquals("body a", ((UiNodePayload.Text) single.children().get(1).payload()).value().getString());
        // SINGLE with "a" open: header b reports {b} only, and toggle a closes a, giving an empty
        // set; MULTIPLE adds b to a.
        press(single, "ac/header-b");
        press(single, "ac/toggle-a");
        press(Ui.accordion(k("ac"), UiAccordionSpec.MULTIPLE, sections, Set.of("a"), log::add), "ac/toggle-b");
        assertEquals(List.of(Set.of("b"), Set.of(), Set.of("a", "b")), log);
        assertThrows(IllegalArgumentException.class, () -> Ui.accordion(k("ac"), UiAccordionSpec.SINGLE,
                List.of(sections.get(0), sections.get(0)), Set.of(), log::add));
    }

    @Test
    void treeShowsChildrenOfExpandedItemsOnly() {
        var items = List.of(UiTreeItem.branch("a", Component.literal("A"),
                List.of(UiTreeItem.leaf("a1", Component.literal("A1")))), UiTreeItem.leaf("b", Component.literal("B")));
        // With nothing expanded only the two roots show, and the leaf's row starts with a spacer
        // instead of an expander.
        UiNode closed = Ui.tree(k("tr"), items, Set.of(), null, log::add, log::add);
        assertEquals(2, closed.children().size());
        assertEquals(UiNodeType.SPACER, closed.children().get(1).children().get(0).type(), "leaf has no expander");
        press(closed, "tr/expand-a");

        UiNode open = Ui.tree(k("tr"), items, Set.of("a"), "a1", log::add, log::add);
        assertEquals(3, open.children().size());
        // The child row is indented by a left margin of 10.
        assertEquals(10, open.children().get(1).modifier().margin().orElseThrow().left());
        // The selected item a1 carries the ACCENT tone.
        assertEquals(UiTone.ACCENT, find(open, "tr/select-a1").modifier().tone());
        // expand-a on the open branch reports an empty set, and select-b reports "b".
        press(open, "tr/expand-a");
        press(open, "tr/select-b");
        assertEquals(List.of(Set.of("a"), Set.of(), "b"), log);

        // Id "b" used by both a nested leaf and a root is rejected.
        var clash = List.of(UiTreeItem.branch("a", Component.literal("A"),
                List.of(UiTreeItem.leaf("b", Component.literal("B2")))), UiTreeItem.leaf("b", Component.literal("B")));
        assertThrows(IllegalArgumentException.class, () -> Ui.tree(k("tr"), clash, Set.of("a"), null, log::add, log::add));
    }

    @Test
    void actionListNumbersFocusesAndBindsDigits() {
        UiNode list = Ui.actionList(k("al"), UiActionListSpec.CHOICES, List.of(
                UiAction.of("x/y", "Go", () -> log.add("go")).disabled(), UiAction.of("b", "Stay", () -> log.add("stay"))));
        // The slash in the action id "x/y" is percent-encoded in the derived key.
        UiNode go = find(list, "al/action-x%2Fy");
        UiNode stay = find(list, "al/action-b");
        // Labels are numbered by position, starting at 1.
        assertEquals(List.of("1. Go", "2. Stay"), List.of(label(go), label(stay)));
        assertEquals(List.of(false, true), List.of(go.modifier().enabled(), stay.modifier().enabled()));
        // Initial focus skips the disabled "Go" and lands on "Stay", which is also bound to digit
        // 2.
        assertEquals(List.of(false, true), List.of(go.modifier().initialFocus(), stay.modifier().initialFocus()));
        assertEquals(Optional.of(UiKeyChord.digit(2)), stay.modifier().shortcut());
        press(list, "al/action-b");
        assertEquals(List.of("stay"), log);
        assertThrows(IllegalArgumentException.class, () -> Ui.actionList(k("al"), UiActionListSpec.CHOICES,
                List.of(UiAction.of("a", "A", NOTHING), UiAction.of("a", "B", NOTHING))));
        assertThrows(IllegalArgumentException.class, () -> Ui.actionList(k("al"), UiActionListSpec.CHOICES, List.of()));
    }

    @Test
    void taskStatusAndBusyButtonFollowTheTaskState() {
        // Each state maps to a label, a value and a tone; Failed shows its message as the value.
        assertEquals("Status: Idle / DEFAULT", status(new UiTaskState.Idle<>(0)));
        assertEquals("Status: Pending / INFORMATION", status(new UiTaskState.Pending<>(1)));
        assertEquals("Status: Succeeded / SUCCESS", status(new UiTaskState.Succeeded<>(1, "x")));
        assertEquals("Failed: boom / DANGER", status(new UiTaskState.Failed<>(1, Component.literal("boom"))));

        // A pending task adds an ellipsis to the label and disables the button, while Idle leaves
        // it enabled.
        UiNode busy = Ui.busyButton(k("save"), Component.literal("Save"), new UiTaskState.Pending<>(1), NOTHING);
        assertEquals("Save \u2026", label(busy));
        assertFalse(busy.modifier().enabled());
        assertTrue(Ui.busyButton(k("save"), Component.literal("Save"), new UiTaskState.Idle<>(0), NOTHING)
                .modifier().enabled());
    }

    @Test
    void virtualContainersKeyTheirRowsByItem() {
        var items = List.of("a", "b", "c");
        // Each row takes the key the key function gives its item.
        UiNode list = Ui.virtualList(k("vl"), UiVirtualListSpec.builder(items, UiKey::of, (key, s) -> Ui.text(s)).build());
        assertEquals(List.of(k("a"), k("b"), k("c")), list.children().stream().map(UiNode::requiredKey).toList());

        UiNode grid = Ui.virtualGrid(k("vg"), UiVirtualGridSpec.fixed(items, UiKey::of, (key, s) -> Ui.text(s), 3, 20, 1));
        assertEquals(3, grid.payload(UiNodePayload.Virtualized.class).columns());
        UiNode table = Ui.virtualDataTable(k("vt"), List.of(UiTableColumn.content()),
                UiVirtualListSpec.builder(items, UiKey::of, (key, s) -> Ui.tableRow(Ui.text(s))).build());
        assertEquals(UiNodeType.VIRTUAL_DATA_TABLE, table.type());

        // Rejected: every item mapping to one key, a row whose key differs from its item's key,
        // and a data table row that is not a table row.
        assertThrows(IllegalArgumentException.class, () -> Ui.virtualList(k("vl"), UiVirtualListSpec.builder(
                items, s -> k("same"), (key, s) -> Ui.text(s)).build()));
        assertThrows(IllegalArgumentException.class, () -> Ui.virtualList(k("vl"), UiVirtualListSpec.builder(
                items, UiKey::of, (key, s) -> Ui.text(s).withKey(k("other"))).build()));
        assertThrows(IllegalArgumentException.class, () -> Ui.virtualDataTable(k("vt"), List.of(UiTableColumn.content()),
                UiVirtualListSpec.builder(items, UiKey::of, (key, s) -> Ui.text(s)).build()));
    }

    /**
     * Formats as "label: value / tone" for a compact one-string comparison.
     */
    private static String status(UiTaskState<?> task) {
        UiNode node = Ui.taskStatus(task);
        var row = node.payload(UiNodePayload.StatusRow.class);
        return row.label().getString() + ": " + row.value().getString() + " / " + node.modifier().tone();
    }

    private static List<Boolean> enabled(UiNode root, String... names) {
        // Looks up the pagination buttons under the fixed "pg" prefix.
        return java.util.Arrays.stream(names).map(n -> find(root, "pg/" + n).modifier().enabled()).toList();
    }

    private static String label(UiNode button) {
        return button.payload(UiNodePayload.Button.class).label().getString();
    }

    private static void press(UiNode root, String key) {
        // A missing key makes find return null, so the call throws and fails the test.
        find(root, key).payload(UiNodePayload.Button.class).action().run();
    }

    private static UiNode find(UiNode node, String key) {
        // Depth-first: returns this node if its key matches, else the first match among the
        // children in order, or null.
        if (node.key().filter(k(key)::equals).isPresent()) {
            return node;
        }
        return node.children().stream().map(child -> find(child, key)).filter(n -> n != null).findFirst().orElse(null);
    }

    private static UiKey k(String value) {
        return UiKey.of(value);
    }
}

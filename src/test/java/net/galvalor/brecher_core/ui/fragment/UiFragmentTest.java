/*
 * Checks that a UiFragmentScope qualifies every key it hands out under its resource location, and
 * that compose runs a builder against the scope. compose returns the tree only when the builder
 * succeeds and every key in the tree belongs to the scope. Otherwise it returns an empty Optional
 * and passes one Throwable per rejected call to the failure consumer instead of throwing. The
 * failures list collects reports from all compose calls in a test, so the counts below add up over
 * a whole test method.
 */
package net.galvalor.brecher_core.ui.fragment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import org.junit.jupiter.api.Test;

/** Job 14: fragment scopes namespace their keys and report what they cannot accept. */
class UiFragmentTest {
    /**
     * The scope for resource location mymod:panel; its key(...) results are the only keys its
     * compose calls accept.
     */
    private final UiFragmentScope scope = UiFragmentScope.of(ResourceLocation.fromNamespaceAndPath("mymod", "panel"));
    /**
     * JUnit creates a new instance for each test method, so this list starts empty in each test.
     */
    private final List<Throwable> failures = new ArrayList<>();

    @Test
    void composeAcceptsScopedKeysAndReportsAForeignOne() {
        // Pins the exact qualified form of key("save"), so any change to how the scope encodes its
        // location into keys breaks this assertion.
        assertEquals(UiKey.of("brecher:fragment/5-mymod/5-panel/save"), scope.key("save"));
        Optional<UiNode> ok = scope.compose(s -> Ui.column(Ui.button(s.key("save"), "Save", () -> { }))
                .withKey(s.key("root")), failures::add);
        assertTrue(ok.isPresent());
        assertEquals(List.of(), failures);

        // The button uses a bare UiKey rather than s.key, so compose rejects the tree and reports
        // it; the message names the raw key.
        Optional<UiNode> foreign = scope.compose(s -> Ui.column(Ui.button(UiKey.of("save"), "Save", () -> { }))
                .withKey(s.key("root")), failures::add);
        assertTrue(foreign.isEmpty());
        assertEquals(1, failures.size());
        assertTrue(failures.get(0).getMessage().contains("foreign UiKey 'save'"), failures.get(0).getMessage());
    }

    @Test
    void scopesDoNotOverlapAndFailuresAreReportedNotThrown() {
        // The nested scope panel/x and the scope panel with key x/a would read alike as plain
        // paths, yet each reports the other's keys as not owned.
        var nested = UiFragmentScope.of(ResourceLocation.fromNamespaceAndPath("mymod", "panel/x"));
        assertFalse(scope.owns(nested.key("a")));
        assertFalse(nested.owns(scope.key("x/a")));
        // Malformed relative keys, such as an empty segment or a leading slash, throw directly
        // from key(), unlike compose problems, which are reported.
        assertThrows(IllegalArgumentException.class, () -> scope.key("a//b"));
        assertThrows(IllegalArgumentException.class, () -> scope.key("/a"));

        // There are three rejections here: a root without a key, a builder that throws, and two
        // nodes sharing key "a". Each one adds one failure. Index 1 is the builder's own
        // exception, passed through unchanged.
        assertTrue(scope.compose(s -> Ui.text("unkeyed"), failures::add).isEmpty());
        assertTrue(scope.compose(s -> { throw new IllegalStateException("boom"); }, failures::add).isEmpty());
        assertTrue(scope.compose(s -> Ui.column(Ui.text("a").withKey(s.key("a")), Ui.text("b").withKey(s.key("a")))
                .withKey(s.key("root")), failures::add).isEmpty());
        assertEquals(3, failures.size());
        assertEquals("boom", failures.get(1).getMessage());
    }
}

/*
 * Drives HudOverlayManager through HudScope, which qualifies relative keys under the owner
 * hudtest:m. manager.frames(VIEW) performs a placement pass over a 200 by 100 viewport and returns
 * frames in placement order. Time comes from the AtomicLong of nanoseconds, which the manager
 * reads through now::get, so a test moves the clock by setting it. Overlays, notifications and
 * safe areas share one key space per owner. Safe areas push overlays aside. Failures in providers
 * or visibility suppliers are skipped and logged once rather than thrown.
 */
package net.galvalor.brecher_core.ui.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiInsets;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** Job 12 rules: placement, priority, safe areas, notifications, failures, refresh and scopes. */
class HudOverlayManagerTest {
    private static final ResourceLocation OWNER = ResourceLocation.fromNamespaceAndPath("hudtest", "m");
    private static final UiRect VIEW = new UiRect(0, 0, 200, 100);
    /**
     * The clock starts at 0 ns, and notification deadlines are measured from it.
     */
    private final AtomicLong now = new AtomicLong();
    private final HudOverlayManager manager = new HudOverlayManager(now::get);
    private final HudScope scope = new HudScope(OWNER, manager);

    @Test
    void collidingOverlaysAreMovedApart() {
        // Every spec draws "##", which is 12 by 9 at 6 px per character. With 5 px margins, a sits
        // at (5,5). b stacks below it at 5+9+4 under the default lane spacing of 4.
        scope.register(spec("a", HudAnchor.TOP_LEFT).margins(UiInsets.all(5)).build());
        scope.register(spec("b", HudAnchor.TOP_LEFT).margins(UiInsets.all(5)).build());
        // On the bottom-right, c goes to x=200-5-12=183 and y=100-5-9=86. d has laneSpacing(0), so
        // it sits directly above c at 86-9=77 with no gap.
        scope.register(spec("c", HudAnchor.BOTTOM_RIGHT).margins(UiInsets.all(5)).build());
        scope.register(spec("d", HudAnchor.BOTTOM_RIGHT)
                .margins(UiInsets.all(5)).laneSpacing(0).build());
        Map<String, UiRect> placed = frames();
        // Top anchors stack downward, bottom anchors upward, each lane spacing apart.
        assertEquals(new UiRect(5, 5, 12, 9), placed.get("a"));
        assertEquals(new UiRect(5, 5 + 9 + 4, 12, 9), placed.get("b"));
        assertEquals(new UiRect(183, 86, 12, 9), placed.get("c"));
        assertEquals(new UiRect(183, 86 - 9, 12, 9), placed.get("d"));
    }

    @Test
    void higherPriorityIsPlacedFirstThenRegistrationOrder() {
        // Priority 5 puts high first, and the two unprioritised overlays follow in registration
        // order. With 9 px height plus 4 px spacing, their y values are 0, 13 and 26.
        scope.register(spec("low", HudAnchor.TOP_LEFT).build());
        scope.register(spec("high", HudAnchor.TOP_LEFT).priority(5).build());
        scope.register(spec("low2", HudAnchor.TOP_LEFT).build());
        Map<String, UiRect> placed = frames();
        assertEquals(List.of("high", "low", "low2"), List.copyOf(placed.keySet()));
        assertEquals(List.of(0, 13, 26), placed.values().stream().map(UiRect::y).toList());
    }

    @Test
    void modSafeAreasAreAvoidedAndAFailingProviderIsLoggedOnce() throws Exception {
        scope.register(spec("a", HudAnchor.TOP_LEFT).build());
        // The band covers y 0 to 20 across the full viewport width, so a moves from 0 to 24, which
        // is 4 px below the band's bottom edge.
        AutoCloseable band = scope.registerSafeArea(UiKey.of("band"),
                context -> List.of(new UiRect(0, 0, context.viewport().width(), 20)));
        // This provider throws on every pass. Two frame passes still leave a single logged
        // failure, and the band is still honoured.
        scope.registerSafeArea(UiKey.of("bad"), context -> { throw new IllegalStateException("broken"); });
        assertEquals(24, frames().get("a").y());
        assertEquals(24, frames().get("a").y());
        assertEquals(1, manager.loggedFailureCount());
        // Closing the handle returned by registerSafeArea removes the band, so a returns to y=0.
        band.close();
        assertEquals(0, frames().get("a").y());
    }

    @Test
    void notificationIsReplacedUnderItsKeyAndExpiresOnTheClock() {
        // Each notification lasts 2 s (see notification()). n1 and n2 are shown at t=0, so both
        // deadlines are 2 s.
        HudNotificationQueue queue = scope.notifications();
        queue.show(notification("n1", Ui.text("One")));
        queue.show(notification("n2", Ui.text("Nn")));
        now.set(Duration.ofSeconds(1).toNanos());
        UiNode two = Ui.text("Two");
        // Replacing n1 at t=1 s keeps its first slot and moves its deadline to 3 s.
        queue.show(notification("n1", two));

        List<HudOverlayFrame> shown = manager.frames(VIEW);
        // The replacement keeps its place (default lane: top right, margins 12) and gets a new deadline.
        assertEquals(List.of("n1", "n2"), List.copyOf(frames().keySet()));
        assertSame(two, shown.get(0).tree());
        // "Two" is 18 wide, so it lands at x=200-12-18=170, y=12 in the default top-right lane.
        assertEquals(new UiRect(200 - 12 - 18, 12, 18, 9), shown.get(0).layout().bounds(two));
        // At exactly 2 s, n2 is gone while n1 remains. At 3 s minus 1 ns, n1 is still shown. At
        // exactly 3 s, it is gone, so a deadline counts as reached when the clock equals it. The
        // count of 0 shows that expiry removes the entry rather than hiding it.
        now.set(Duration.ofSeconds(2).toNanos());
        assertEquals(List.of("n1"), List.copyOf(frames().keySet()));
        now.set(Duration.ofSeconds(3).toNanos() - 1);
        assertEquals(List.of("n1"), List.copyOf(frames().keySet()));
        now.set(Duration.ofSeconds(3).toNanos());
        assertTrue(frames().isEmpty());
        assertEquals(0, manager.notificationCount());
    }

    @Test
    void keyClashesBetweenOverlaysAndNotificationsAreReported() {
        // A notification cannot take an overlay's key. The message gives the qualified form, and a
        // safe area cannot take that key either.
        scope.register(spec("x", HudAnchor.TOP_LEFT).build());
        var clash = assertThrows(IllegalArgumentException.class, () -> scope.notifications().show(notification("x", Ui.text("no"))));
        assertEquals("HUD notification key is already claimed: hudtest:m/x", clash.getMessage());
        assertThrows(IllegalArgumentException.class, () -> scope.registerSafeArea(UiKey.of("x"), context -> List.of()));

        // The clash works the other way too: a live notification blocks an overlay with the same
        // key.
        scope.notifications().show(notification("y", Ui.text("yy")));
        clash = assertThrows(IllegalArgumentException.class,
                () -> scope.register(spec("y", HudAnchor.TOP_LEFT).build()));
        assertEquals("HUD overlay key is already claimed: hudtest:m/y", clash.getMessage());
        assertEquals(List.of("x", "y"), List.copyOf(frames().keySet()));

        // Once the notification has expired, the key is free for an overlay.
        now.set(Duration.ofSeconds(5).toNanos());
        frames();
        scope.register(spec("y", HudAnchor.TOP_LEFT).build());
        assertEquals(List.of("x", "y"), List.copyOf(frames().keySet()));
    }

    @Test
    void failingOverlaysAreSkippedAndLoggedOnceWhileOthersDraw() {
        scope.register(spec("ok", HudAnchor.TOP_LEFT).build());
        // A throwing builder fails the registration and leaves its key free.
        Supplier<UiNode> broken = () -> { throw new IllegalStateException("no tree"); };
        // register builds the tree at once, so a throwing builder fails the call itself and leaves
        // "bad" unclaimed.
        assertThrows(IllegalStateException.class, () -> scope.register(HudOverlaySpec.of(UiKey.of("bad"), HudAnchor.TOP_LEFT, broken)));
        // This time registration succeeds, but visibility throws on every pass. The overlay is
        // left out of both passes and logged only once.
        scope.register(spec("bad", HudAnchor.TOP_LEFT)
                .visibility(() -> { throw new IllegalStateException("no state"); }).build());
        assertEquals(List.of("ok"), List.copyOf(frames().keySet()));
        assertEquals(List.of("ok"), List.copyOf(frames().keySet()));
        assertEquals(1, manager.loggedFailureCount());
    }

    @Test
    void refreshRebuildsTheTreeUntilTheHandleCloses() {
        List<UiNode> built = new ArrayList<>();
        // The builder records each tree it makes. The first build happens at registration,
        // refresh() makes the second, and the third throws.
        HudRefreshHandle handle = scope.register(HudOverlaySpec.of(UiKey.of("r"), HudAnchor.CENTER, () -> {
            if (built.size() == 2) {
                throw new IllegalStateException("third build fails");
            }
            built.add(Ui.text("v" + built.size()));
            return built.getLast();
        }));
        assertSame(built.get(0), manager.frames(VIEW).get(0).tree());
        handle.refresh();
        assertSame(built.get(1), manager.frames(VIEW).get(0).tree());
        // A failing rebuild is thrown to the caller and the last good tree stays.
        assertThrows(IllegalStateException.class, handle::refresh);
        assertSame(built.get(1), manager.frames(VIEW).get(0).tree());
        // After close, the overlay is no longer drawn and refresh() throws IllegalStateException.
        handle.close();
        assertTrue(frames().isEmpty());
        assertThrows(IllegalStateException.class, handle::refresh);
    }

    @Test
    void closingAScopeRemovesOnlyItsEntries() throws Exception {
        // other has the same owner and manager as scope but keeps its own entries, so closing
        // scope leaves b alone.
        HudScope other = new HudScope(OWNER, manager);
        scope.register(spec("a", HudAnchor.TOP_LEFT).build());
        scope.registerSafeArea(UiKey.of("s"), context -> List.of(new UiRect(0, 0, 200, 20)));
        scope.notifications().show(notification("n", Ui.text("nn")));
        other.register(spec("b", HudAnchor.BOTTOM_LEFT).build());
        HudNotificationQueue queue = scope.notifications();
        scope.close();
        // Only b remains, at bottom-left x=0, y=100-9=91.
        assertEquals(Map.of("b", new UiRect(0, 91, 12, 9)), frames());
        // A queue taken from a closed scope rejects further notifications.
        assertThrows(IllegalStateException.class, () -> queue.show(notification("n", Ui.text("nn"))));
        // Key a is free again, and the closed scope's top band no longer pushes the new overlay,
        // so a sits at (0,0).
        other.register(spec("a", HudAnchor.TOP_LEFT).build());
        assertEquals(new UiRect(0, 0, 12, 9), frames().get("a"));
    }

    /**
     * Shared overlay spec whose tree is the text "##", 12 by 9.
     */
    private static HudOverlaySpec.Builder spec(String key, HudAnchor anchor) {
        return HudOverlaySpec.builder(UiKey.of(key), anchor, () -> Ui.text("##"));
    }

    /**
     * Every notification made here has a 2 s duration, measured from the clock at show().
     */
    private static HudNotificationSpec notification(String key, UiNode tree) {
        return HudNotificationSpec.builder(UiKey.of(key), () -> tree).duration(Duration.ofSeconds(2)).build();
    }

    /** Placed bounds by relative key, in placement order. */
    private Map<String, UiRect> frames() {
        // LinkedHashMap keeps the manager's placement order, which the order assertions rely on.
        // The substring after the first '/' strips the "hudtest:m/" owner prefix, and the bounds
        // are those of the frame's root tree.
        Map<String, UiRect> placed = new LinkedHashMap<>();
        for (HudOverlayFrame frame : manager.frames(VIEW)) {
            String key = frame.qualifiedKey().value();
            placed.put(key.substring(key.indexOf('/') + 1), frame.layout().bounds(frame.tree()));
        }
        return placed;
    }
}

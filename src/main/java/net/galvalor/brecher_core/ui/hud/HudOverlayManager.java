/*
 * Keeps HUD overlays, safe-area providers and timed notifications under one owner-prefixed key
 * space and turns them into laid-out frames on each render. Registration builds and validates a
 * tree up front. frames() snapshots the maps under the monitor and then calls user suppliers
 * outside it. It filters entries by phase and visibility, orders them by descending priority and
 * then registration order, and stacks each one clear of the rects already taken. Each entry caches
 * its layout until its tree, the viewport revision, the obstacles or the text metrics change. A
 * failure in user code is logged once per key, and that entry is skipped for the frame.
 */
package net.galvalor.brecher_core.ui.hud;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_core.ui.UiInsets;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiTreeValidator;
import net.galvalor.brecher_core.ui.layout.UiLayoutEngine;
import net.galvalor.brecher_core.ui.layout.UiLayoutResult;
import net.galvalor.brecher_core.ui.layout.UiMeasureContext;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.layout.UiScrollPosition;
import net.galvalor.brecher_core.ui.layout.UiTextMetrics;

import org.slf4j.Logger;

public final class HudOverlayManager {
	private static final Logger LOGGER = LogUtils.getLogger();
	private final UiLayoutEngine engine = new UiLayoutEngine();
	private final Map<UiKey, Entry> entries = new LinkedHashMap<>();
	private final Map<UiKey, SafeAreaEntry> safeAreas = new LinkedHashMap<>();
	private final Map<UiKey, NotificationEntry> notifications = new LinkedHashMap<>();
	/**
	 * Keys that have already logged a failure. Unregistering a key removes it here, so a later
	 * registration under that key can log again; a concurrent set because logFailure runs outside
	 * the monitor.
	 */
	private final java.util.Set<UiKey> failureLogged = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private final java.util.concurrent.atomic.AtomicInteger failureLogCount = new java.util.concurrent.atomic.AtomicInteger();
	/**
	 * Nanosecond source for notification deadlines; the package-private constructor lets callers
	 * supply another one.
	 */
	private final java.util.function.LongSupplier clock;
	private UiRect viewport = UiRect.EMPTY;
	/**
	 * Incremented whenever frames() receives a different viewport; entries compare it against the
	 * revision of their cached layout.
	 */
	private long viewportRevision;
	/**
	 * Tie-breaker among equal priorities: a smaller value is placed first.
	 */
	private long registrationSequence;

	public HudOverlayManager() {
		this(System::nanoTime);
	}

	HudOverlayManager(java.util.function.LongSupplier clock) {
		this.clock = java.util.Objects.requireNonNull(clock, "clock");
	}

	/**
	 * Uses the owner as the scope, so closeScope(owner) also removes this overlay.
	 */
	HudRefreshHandle register(ResourceLocation owner, HudOverlaySpec spec) {
		return register(owner, owner, spec);
	}

	HudRefreshHandle register(ResourceLocation owner, Object scope, HudOverlaySpec spec) {
		java.util.Objects.requireNonNull(owner, "owner");
		java.util.Objects.requireNonNull(scope, "scope");
		java.util.Objects.requireNonNull(spec, "spec");
		var qualified = qualified(owner, spec.key());
		// Built before taking the monitor, so a slow or throwing builder holds no lock and stores
		// no entry.
		var tree = buildTree(spec.treeBuilder(), spec.key());
		Entry entry;
		synchronized (this) {
			// A key must be free across overlays, safe areas and notifications alike.
			requireUnclaimed(qualified, "overlay");
			entry = new Entry(owner, scope, qualified, spec, registrationSequence++);
			entry.tree = tree;
			entries.put(qualified, entry);
		}
		return new HudRefreshHandle() {
			private boolean closed;

			@Override
			public void refresh() {
				// The builder runs between two locked sections. If close() happens in between, the
				// rebuilt tree is dropped at the second check.
				synchronized (HudOverlayManager.this) {
					if (closed) {
						throw new IllegalStateException("HUD handle is closed");
					}
				}
				var rebuilt = buildTree(spec.treeBuilder(), spec.key());
				synchronized (HudOverlayManager.this) {
					if (!closed) {
						entry.tree = rebuilt;
					}
				}
			}

			@Override
			public void close() {
				synchronized (HudOverlayManager.this) {
					if (!closed) {
						closed = true;
						// The two-argument remove only removes this handle's own entry, so a newer
						// registration that took the key after closeScope is left alone.
						if (entries.remove(qualified, entry)) {
							failureLogged.remove(qualified);
						}
					}
				}
			}
		};
	}

	AutoCloseable registerSafeArea(
			ResourceLocation owner,
			Object scope,
			UiKey relative,
			HudSafeAreaProvider provider
	) {
		java.util.Objects.requireNonNull(scope, "scope");
		UiKey key = qualified(owner, relative);
		SafeAreaEntry entry = new SafeAreaEntry(scope, provider);
		synchronized (this) {
			requireUnclaimed(key, "safe area");
			safeAreas.put(key, entry);
		}
		// Closing is idempotent and, like the overlay handle, removes only the entry this call
		// created.
		return () -> {
			synchronized (this) {
				if (safeAreas.remove(key, entry)) {
					failureLogged.remove(key);
				}
			}
		};
	}

	void notify(ResourceLocation owner, Object scope, HudNotificationSpec notification) {
		java.util.Objects.requireNonNull(scope, "scope");
		java.util.Objects.requireNonNull(notification, "notification");
		var key = qualified(owner, notification.key());
		// The tree is built and validated once. The spec below wraps it in a constant supplier,
		// with the notification lane used as the anchor.
		var tree = java.util.Objects.requireNonNull(
				notification.treeBuilder().get(),
				"notification tree"
		);
		UiTreeValidator.validateHud(tree);
		// Absolute deadline, e.g. clock 1_000 ns plus a 2 s duration gives 2_000_001_000.
		var expires = clock.getAsLong() + notification.duration().toNanos();
		var spec = HudOverlaySpec.builder(notification.key(), notification.lane(), () -> tree)
				.priority(notification.priority())
				.margins(notification.margins())
				.theme(notification.theme())
				.renderPhase(notification.renderPhase())
				.visibilityPolicy(notification.visibilityPolicy())
				.build();
		synchronized (this) {
			// Unlike requireUnclaimed, an existing notification with the same key is allowed here
			// and is replaced.
			if (entries.containsKey(key) || safeAreas.containsKey(key)) {
				throw duplicateKey(key, "notification");
			}
			var previous = notifications.get(key);
			// A replaced notification keeps its first sequence, so reposting it does not move it
			// behind peers of equal priority.
			long sequence = previous == null ? registrationSequence++ : previous.entry.sequence;
			var entry = new Entry(owner, scope, key, spec, sequence);
			entry.tree = tree;
			notifications.put(key, new NotificationEntry(entry, expires));
		}
	}

	public List<HudOverlayFrame> frames(UiRect viewport) {
		return frames(viewport, List.of());
	}

	public List<HudOverlayFrame> frames(UiRect viewport, List<UiRect> obstacles) {
		return frames(
				viewport,
				obstacles,
				HudRenderPhase.WORLD,
				HudEnvironment.WORLD,
	                        net.galvalor.brecher_core.ui.layout.DeterministicTextMetrics.INSTANCE
		);
	}

	public List<HudOverlayFrame> frames(
			UiRect nextViewport,
			List<UiRect> adapterObstacles,
			HudRenderPhase phase,
			HudEnvironment environment,
			UiTextMetrics textMetrics
	) {
		java.util.Objects.requireNonNull(nextViewport, "viewport");
		java.util.Objects.requireNonNull(phase, "phase");
		java.util.Objects.requireNonNull(environment, "environment");
		java.util.Objects.requireNonNull(textMetrics, "textMetrics");
		final UiRect frameViewport;
		final long revision;
		final List<java.util.Map.Entry<UiKey, HudSafeAreaProvider>> safeAreaSnapshot;
		final List<Entry> candidates;
		synchronized (this) {
			if (!viewport.equals(nextViewport)) {
				viewport = nextViewport;
				viewportRevision++;
			}
			long now = clock.getAsLong();
			// Expired notifications are pruned on every call, even when the HUD is hidden; a
			// deadline equal to now counts as expired.
			notifications.entrySet().removeIf(item -> {
				if (item.getValue().expiresAt <= now) {
					failureLogged.remove(item.getKey());
					return true;
				}
				return false;
			});
			// A hidden HUD suppresses only the WORLD phase, and the viewport update and pruning
			// above have already happened.
			if (environment.hudHidden() && phase == HudRenderPhase.WORLD) {
				return List.of();
			}
			frameViewport = viewport;
			revision = viewportRevision;
			safeAreaSnapshot = new ArrayList<>();
			for (var e : safeAreas.entrySet()) {
				safeAreaSnapshot.add(java.util.Map.entry(e.getKey(), e.getValue().provider));
			}
			candidates = new ArrayList<>(entries.values());
			notifications.values().forEach(value -> candidates.add(value.entry));
		}
		// List.copyOf throws on a null element, so such an error escapes frames() instead of being
		// logged.
		List<UiRect> base = new ArrayList<>(List.copyOf(adapterObstacles));
		var context = new HudRenderContext(frameViewport, phase, environment);
		for (var provider : safeAreaSnapshot) {
			// A throwing provider, a null list or a null rect is logged once and skipped; rects
			// added before the failure stay in base.
			try {
				var provided = java.util.Objects.requireNonNull(
						provider.getValue().safeAreas(context),
						"safe areas"
				);
				for (UiRect rect : provided) {
					base.add(java.util.Objects.requireNonNull(rect, "safe area"));
				}
			} catch (RuntimeException thrown) {
				logFailure(provider.getKey(), "safe-area provider", thrown);
			}
		}
		List<Entry> visible = new ArrayList<>();
		for (Entry entry : candidates) {
			// The phase filter runs first, so visibility suppliers of other phases are not called.
			if (entry.spec.renderPhase() != phase) {
				continue;
			}
			boolean show;
			try {
				show = entry.spec.visibility().getAsBoolean()
						&& entry.spec.visibilityPolicy().visible(environment);
			} catch (RuntimeException thrown) {
				logFailure(entry.qualifiedKey, "visibility supplier", thrown);
				continue;
			}
			if (show) {
				visible.add(entry);
			}
		}
		// Higher priority first, then lower sequence: priorities 5 (seq 2), 5 (seq 0), 1 give seq
		// 0, seq 2, then the priority-1 entry.
		visible.sort(Comparator.comparingInt((Entry item) -> item.spec.priority())
				.reversed()
				.thenComparingLong(item -> item.sequence));
		// Grows as each overlay is placed, so lower-priority overlays move out of the way of
		// higher ones.
		List<UiRect> occupied = new ArrayList<>(base);
		List<HudOverlayFrame> result = new ArrayList<>();
		for (Entry entry : visible) {
			var tree = entry.tree;
			try {
				// Tree and metrics are compared by identity and obstacles by equals. A moved
				// higher-priority overlay changes occupied and so re-lays out every entry after
				// it.
				if (entry.layout == null
						|| entry.laidOutTree != tree
						|| entry.viewportRevision != revision
						|| !entry.obstacles.equals(occupied)
						|| entry.textMetrics != textMetrics) {
					entry.layout(tree, frameViewport, occupied, engine, revision, textMetrics);
				}
			} catch (RuntimeException thrown) {
				logFailure(entry.qualifiedKey, "layout", thrown);
				continue;
			}
			// An entry whose layout failed was skipped above and claims no space.
			occupied.add(entry.bounds);
			result.add(new HudOverlayFrame(
					entry.owner,
					entry.qualifiedKey,
					entry.spec,
					tree,
					entry.spec.theme(),
					entry.layout
			));
		}
		return List.copyOf(result);
	}

	/**
	 * Scope is matched by identity, not equals, in all three maps.
	 */
	synchronized void closeScope(Object scope) {
		entries.entrySet().removeIf(entry -> {
			if (entry.getValue().scope == scope) {
				failureLogged.remove(entry.getKey());
				return true;
			}
			return false;
		});
		safeAreas.entrySet().removeIf(entry -> {
			if (entry.getValue().scope == scope) {
				failureLogged.remove(entry.getKey());
				return true;
			}
			return false;
		});
		notifications.entrySet().removeIf(entry -> {
			if (entry.getValue().entry.scope == scope) {
				failureLogged.remove(entry.getKey());
				return true;
			}
			return false;
		});
	}

	public synchronized int size() {
		return entries.size();
	}

	public synchronized int notificationCount() {
		return notifications.size();
	}

	/**
	 * Safe-area keys are not included.
	 */
	public synchronized java.util.Set<UiKey> registeredKeys() {
		var keys = new LinkedHashSet<>(entries.keySet());
		keys.addAll(notifications.keySet());
		return java.util.Set.copyOf(keys);
	}

	/** Total HUD entry failures logged since this manager was created. */
	int loggedFailureCount() {
		return failureLogCount.get();
	}

	/** HUD entries currently flagged as failing. */
	int activeFailureFlagCount() {
		return failureLogged.size();
	}

	/**
	 * Only the first failure per key is logged; later ones are skipped silently until the key is
	 * unregistered.
	 */
	private void logFailure(UiKey key, String stage, RuntimeException thrown) {
		if (failureLogged.add(key)) {
			failureLogCount.incrementAndGet();
			LOGGER.error(
					"Brecher HUD entry {} failed in {}; skipping it this frame (logged once)",
					key,
					stage,
					thrown
			);
		}
	}

	private void requireUnclaimed(UiKey key, String kind) {
		if (entries.containsKey(key)
				|| safeAreas.containsKey(key)
				|| notifications.containsKey(key)) {
			throw duplicateKey(key, kind);
		}
	}

	private static IllegalArgumentException duplicateKey(UiKey key, String kind) {
		return new IllegalArgumentException("HUD " + kind + " key is already claimed: " + key);
	}

	private static UiKey qualified(ResourceLocation owner, UiKey relative) {
		// E.g. owner mymod:hud and key health give mymod:hud/health.
		return UiKey.of(owner + "/" + relative.value());
	}

	/**
	 * Throws IllegalStateException on a null tree; validation runs before any map is touched.
	 */
	private static UiNode buildTree(Supplier<UiNode> treeBuilder, UiKey key) {
		var tree = treeBuilder.get();
		if (tree == null) {
			throw new IllegalStateException("HUD tree builder returned null for " + key);
		}
		UiTreeValidator.validateHud(tree);
		return tree;
	}

	/**
	 * One placed overlay plus its layout cache. tree is volatile because refresh() writes it under
	 * the monitor while frames() reads it outside.
	 */
	private static final class Entry {
		private final ResourceLocation owner;
		private final Object scope;
		private final UiKey qualifiedKey;
		private final HudOverlaySpec spec;
		private final long sequence;
		private volatile UiNode tree;
		private UiNode laidOutTree;
		private UiLayoutResult layout;
		private UiRect bounds = UiRect.EMPTY;
		/**
		 * Matches no revision, since revisions start at 0 and only grow.
		 */
		private long viewportRevision = -1L;
		private List<UiRect> obstacles = List.of();
		private UiTextMetrics textMetrics;

		private Entry(
				ResourceLocation owner,
				Object scope,
				UiKey qualifiedKey,
				HudOverlaySpec spec,
				long sequence
		) {
			this.owner = owner;
			this.scope = scope;
			this.qualifiedKey = qualifiedKey;
			this.spec = spec;
			this.sequence = sequence;
		}

		private void layout(
				UiNode tree,
				UiRect viewport,
				List<UiRect> occupied,
				UiLayoutEngine engine,
				long revision,
				UiTextMetrics metrics
		) {
			// Space left inside the margins, floored at 0 so a tiny viewport cannot give negative
			// sizes.
			int aw = Math.max(0, viewport.width() - spec.margins().horizontal());
			int ah = Math.max(0, viewport.height() - spec.margins().vertical());
			var measured = engine.measure(
					tree,
					new UiMeasureContext(aw, ah, spec.theme(), metrics)
			);
			// The measured size is clipped to the available space.
			int width = Math.min(aw, measured.width());
			int height = Math.min(ah, measured.height());
			int x = anchorX(spec.anchor(), viewport, width, spec.margins());
			int y = anchorY(spec.anchor(), viewport, height, spec.margins());
			var candidate = new UiRect(x, y, width, height);
			int attempts = 0;
			// Moves only vertically: bottom anchors go above the first colliding rect, the others
			// below it, each time clamped inside the margins. E.g. height 20, collision at y 200,
			// spacing 4 gives y 176. Attempts are capped at occupied.size() + 4 so clamping cannot
			// loop forever, and after the cap the last candidate is kept even if it overlaps.
			while (intersectsAny(candidate, occupied) && attempts++ < occupied.size() + 4) {
				UiRect collision = firstCollision(candidate, occupied);
				if (isBottom(spec.anchor())) {
					y = collision.y() - spec.laneSpacing() - height;
				} else {
					y = collision.bottom() + spec.laneSpacing();
				}
				int minimumY = viewport.y() + spec.margins().top();
				int maximumY = Math.max(
						minimumY,
						viewport.bottom() - spec.margins().bottom() - height
				);
				y = Math.max(minimumY, Math.min(maximumY, y));
				candidate = new UiRect(x, y, width, height);
			}
			bounds = candidate;
			// Scroll positions are always zero for HUD layouts.
			layout = engine.layout(tree, bounds, spec.theme(), metrics, (Function<UiKey, UiScrollPosition>) key -> UiScrollPosition.ZERO);
			viewportRevision = revision;
			// Copied so that later additions to occupied do not change the cache key.
			obstacles = List.copyOf(occupied);
			textMetrics = metrics;
			laidOutTree = tree;
		}

		private static UiRect firstCollision(UiRect candidate, List<UiRect> occupied) {
			for (UiRect rect : occupied) {
				if (intersects(candidate, rect)) {
					return rect;
				}
			}
			// Reached only if nothing intersects, which the loop condition rules out.
			return UiRect.EMPTY;
		}

		private static boolean isBottom(HudAnchor anchor) {
			return anchor == HudAnchor.BOTTOM_LEFT
					|| anchor == HudAnchor.BOTTOM_CENTER
					|| anchor == HudAnchor.BOTTOM_RIGHT;
		}

		private static int anchorX(
				HudAnchor anchor,
				UiRect viewport,
				int width,
				UiInsets margins
		) {
			return switch (anchor) {
				case TOP_LEFT, CENTER_LEFT, BOTTOM_LEFT ->
						viewport.x() + margins.left();
				case TOP_CENTER, CENTER, BOTTOM_CENTER ->
						viewport.x() + (viewport.width() - width) / 2;
				case TOP_RIGHT, CENTER_RIGHT, BOTTOM_RIGHT ->
						viewport.right() - margins.right() - width;
			};
		}

		private static int anchorY(
				HudAnchor anchor,
				UiRect viewport,
				int height,
				UiInsets margins
		) {
			return switch (anchor) {
				case TOP_LEFT, TOP_CENTER, TOP_RIGHT ->
						viewport.y() + margins.top();
				case CENTER_LEFT, CENTER, CENTER_RIGHT ->
						viewport.y() + (viewport.height() - height) / 2;
				case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT ->
						viewport.bottom() - margins.bottom() - height;
			};
		}
	}

	private static boolean intersectsAny(UiRect rect, List<UiRect> occupied) {
		for (UiRect other : occupied) {
			if (intersects(rect, other)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Edges are half-open, so rects that only touch do not intersect: a right edge of 100 against
	 * an x of 100 gives false.
	 */
	private static boolean intersects(UiRect first, UiRect second) {
		return first.x() < second.right()
				&& first.right() > second.x()
				&& first.y() < second.bottom()
				&& first.bottom() > second.y();
	}

	private record SafeAreaEntry(Object scope, HudSafeAreaProvider provider) {}
	private record NotificationEntry(Entry entry, long expiresAt) {}
}

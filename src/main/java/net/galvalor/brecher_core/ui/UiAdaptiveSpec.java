/*
 * Picks a layout arrangement for an available width from three layers. Explicit width breakpoints
 * come first, then one arrangement per viewport class, then a required fallback. A Builder
 * collects these, and build freezes them into unmodifiable maps. validateChildren checks every
 * stored arrangement against the container's child keys, so no arrangement can name a key the
 * container lacks.
 */
package net.galvalor.brecher_core.ui;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.galvalor.brecher_core.ui.layout.UiViewportClass;

/** An immutable adaptive declaration, resolved against an available width. */
public final class UiAdaptiveSpec {
    private final UiAdaptiveArrangement fallback;
    private final Map<UiViewportClass, UiAdaptiveArrangement> viewportClasses;
    private final NavigableMap<Integer, UiAdaptiveArrangement> breakpoints;

    private UiAdaptiveSpec(Builder builder) {
        this.fallback = builder.fallback;
        this.viewportClasses = Map.copyOf(builder.viewportClasses);
        // A TreeMap keeps the breakpoints sorted by width, which floorEntry in resolve relies on.
        this.breakpoints = Collections.unmodifiableNavigableMap(new TreeMap<>(builder.breakpoints));
    }

    public static Builder builder(UiAdaptiveArrangement fallback) {
        return new Builder(fallback);
    }

    public static UiAdaptiveSpec viewportClasses(
            UiAdaptiveArrangement compact,
            UiAdaptiveArrangement medium,
            UiAdaptiveArrangement wide) {
        // The compact arrangement is used both as the fallback and as the COMPACT entry.
        return builder(compact)
                .viewport(UiViewportClass.COMPACT, compact)
                .viewport(UiViewportClass.MEDIUM, medium)
                .viewport(UiViewportClass.WIDE, wide)
                .build();
    }

    public UiAdaptiveArrangement resolve(int width) {
        // floorEntry takes the largest breakpoint not above the width. With breakpoints 0 and 200,
        // width 150 uses the 0 entry and width 250 uses the 200 entry. Negative widths are clamped
        // to 0, so a breakpoint at 0 catches them too.
        var explicit = breakpoints.floorEntry(Math.max(0, width));
        if (explicit != null) return explicit.getValue();
        // Reached only when no breakpoint is at or below the width, for example when none is
        // declared or the lowest one is larger. A viewport class with no entry uses the fallback.
        return viewportClasses.getOrDefault(UiViewportClass.fromWidth(width), fallback);
    }

    public UiAdaptiveArrangement fallback() { return fallback; }
    public Map<UiViewportClass, UiAdaptiveArrangement> viewportClasses() {
        return viewportClasses;
    }
    public NavigableMap<Integer, UiAdaptiveArrangement> breakpoints() { return breakpoints; }

    /**
     * Package-private. It checks the fallback, every viewport-class arrangement and every
     * breakpoint arrangement, and throws at the first one that fails.
     */
    void validateChildren(Set<UiKey> childKeys) {
        validateArrangement(fallback, childKeys);
        viewportClasses.values().forEach(value -> validateArrangement(value, childKeys));
        breakpoints.values().forEach(value -> validateArrangement(value, childKeys));
    }

    private static void validateArrangement(
            UiAdaptiveArrangement arrangement,
            Set<UiKey> childKeys) {
        // Gathers the order and span keys into one insertion-ordered set and then removes the real
        // children. The exception therefore lists exactly the unknown keys, in declaration order.
        var unknown = new LinkedHashSet<>(arrangement.order());
        unknown.addAll(arrangement.spans().keySet());
        unknown.removeAll(childKeys);
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException(
                    "Adaptive arrangement references unknown child keys: " + unknown);
        }
        // A split needs exactly two children whatever its order says. With three children, a SPLIT
        // arrangement in any layer throws.
        if (arrangement.kind() == UiAdaptiveArrangement.Kind.SPLIT
                && childKeys.size() != 2) {
            throw new IllegalArgumentException(
                    "Adaptive split arrangements require exactly two children");
        }
    }

    public static final class Builder {
        private final UiAdaptiveArrangement fallback;
        private final Map<UiViewportClass, UiAdaptiveArrangement> viewportClasses =
                new EnumMap<>(UiViewportClass.class);
        private final NavigableMap<Integer, UiAdaptiveArrangement> breakpoints =
                new TreeMap<>();

        private Builder(UiAdaptiveArrangement fallback) {
            this.fallback = Objects.requireNonNull(fallback, "fallback");
        }

        public Builder viewport(UiViewportClass viewportClass, UiAdaptiveArrangement arrangement) {
            viewportClasses.put(Objects.requireNonNull(viewportClass, "viewportClass"),
                    Objects.requireNonNull(arrangement, "arrangement"));
            return this;
        }

        public Builder breakpoint(int width, UiAdaptiveArrangement arrangement) {
            if (width < 0) {
                throw new IllegalArgumentException("Adaptive breakpoints cannot be negative");
            }
            // Giving the same width twice keeps the last arrangement.
            breakpoints.put(width, Objects.requireNonNull(arrangement, "arrangement"));
            return this;
        }

        public UiAdaptiveSpec build() {
            return new UiAdaptiveSpec(this);
        }
    }
}

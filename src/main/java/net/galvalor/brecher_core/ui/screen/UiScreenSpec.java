/*
 * Describes one navigator route: its title, narration, theme, window, tree builder, optional model
 * handle, optional wheel pagination and scroll handler, and callbacks for tick, open, suspend,
 * resume, close and dispose. A Builder starts from a title and a tree builder and collects
 * optional settings. The defaults are no-op callbacks, the RIFT_DARK theme and an empty narration.
 * build() turns the builder into a spec with final fields once a window is set. The model-backed
 * factories wrap a model tree builder so that each tree build reads the handle's current model.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.galvalor.brecher_core.ui.theme.UiThemes;

/** Immutable launch specification for one route. */
public final class UiScreenSpec {
    /**
     * Held as a private copy; the accessor hands out another copy on each call.
     */
    private final Component title;
    private final Supplier<Component> narrationSummary;
    private final UiTheme theme;
    private final UiTreeBuilder treeBuilder;
    /**
     * Null for specs started without a model handle; exposed only inside the package, as an
     * Optional.
     */
    private final UiModelHandle<?> modelHandle;
    /**
     * Never null in a built spec, because build() rejects a builder without a window.
     */
    private final UiWindowSpec window;
    /**
     * Null when no pagination was set; the accessor wraps it in an Optional, as it does for
     * onScroll.
     */
    private final UiWheelPaginationSpec wheelPagination;
    private final Consumer<UiController> onTick;
    private final UiScrollHandler onScroll;
    private final Runnable onOpen;
    private final Runnable onSuspend;
    private final Runnable onResume;
    private final Runnable onClose;
    private final Runnable onDispose;

    private UiScreenSpec(Builder builder) {
        // Copied again even though the builder already holds a copy, so specs built from the same
        // builder do not share the title instance.
        title = builder.title.copy();
        narrationSummary = builder.narrationSummary;
        theme = builder.theme;
        treeBuilder = builder.treeBuilder;
        modelHandle = builder.modelHandle;
        window = builder.window;
        wheelPagination = builder.wheelPagination;
        onTick = builder.onTick;
        onScroll = builder.onScroll;
        onOpen = builder.onOpen;
        onSuspend = builder.onSuspend;
        onResume = builder.onResume;
        onClose = builder.onClose;
        onDispose = builder.onDispose;
    }

    /** Starts a screen spec with a component title. */
    public static Builder builder(Component title, UiTreeBuilder treeBuilder) {
        return new Builder(title, treeBuilder, null);
    }

    /** Starts a screen spec with a literal title. */
    public static Builder builder(String title, UiTreeBuilder treeBuilder) {
        return builder(Component.literal(title), treeBuilder);
    }

    /** Starts a screen spec whose tree builder receives the handle's current model. */
    public static <T> Builder builder(Component title, UiModelHandle<T> modelHandle,
                                      UiModelTreeBuilder<T> treeBuilder) {
        Objects.requireNonNull(modelHandle, "modelHandle");
        Objects.requireNonNull(treeBuilder, "treeBuilder");
        // The lambda calls modelHandle.model() on every tree build, so a rebuilt tree sees the
        // latest model rather than the one present when the spec was created.
        return new Builder(title, controller -> treeBuilder.build(controller, modelHandle.model()), modelHandle);
    }

    /** Starts a model-backed spec with a literal title. */
    public static <T> Builder builder(String title, UiModelHandle<T> modelHandle,
                                      UiModelTreeBuilder<T> treeBuilder) {
        return builder(Component.literal(title), modelHandle, treeBuilder);
    }

    public Component title() { return title.copy(); }
    public Component narrationSummary() {
        // Evaluated on every read, so a live supplier reflects current state; a null result fails
        // with NullPointerException, and the value is copied before return.
        return Objects.requireNonNull(narrationSummary.get(), "narrationSummary supplier result").copy();
    }
    public UiTheme theme() { return theme; }
    public UiTreeBuilder treeBuilder() { return treeBuilder; }
    /**
     * Package-private, unlike the other accessors.
     */
    Optional<UiModelHandle<?>> modelHandle() { return Optional.ofNullable(modelHandle); }
    public UiWindowSpec window() { return window; }
    public Optional<UiWheelPaginationSpec> wheelPagination() { return Optional.ofNullable(wheelPagination); }
    public Consumer<UiController> onTick() { return onTick; }
    public Optional<UiScrollHandler> onScroll() { return Optional.ofNullable(onScroll); }
    public Runnable onOpen() { return onOpen; }
    public Runnable onSuspend() { return onSuspend; }
    public Runnable onResume() { return onResume; }
    public Runnable onClose() { return onClose; }
    public Runnable onDispose() { return onDispose; }

    /** Mutable builder consumed by {@link #build()}. */
    public static final class Builder {
        private final Component title;
        private final UiTreeBuilder treeBuilder;
        private final UiModelHandle<?> modelHandle;
        /**
         * These values stand when a setter is never called.
         */
        private UiTheme theme = UiThemes.RIFT_DARK;
        private Supplier<Component> narrationSummary = Component::empty;
        /**
         * window, wheelPagination and onScroll start null, and only window is required by build().
         */
        private UiWindowSpec window;
        private UiWheelPaginationSpec wheelPagination;
        private Consumer<UiController> onTick = ignored -> {};
        private UiScrollHandler onScroll;
        private Runnable onOpen = () -> {};
        private Runnable onSuspend = () -> {};
        private Runnable onResume = () -> {};
        private Runnable onClose = () -> {};
        private Runnable onDispose = () -> {};

        private Builder(Component title, UiTreeBuilder treeBuilder, UiModelHandle<?> modelHandle) {
            this.title = Objects.requireNonNull(title, "title").copy();
            this.treeBuilder = Objects.requireNonNull(treeBuilder, "treeBuilder");
            this.modelHandle = modelHandle;
        }

        /** Sets an immutable screen-level narration summary. Use {@link #narrationSummary(Supplier)}
         *  when the summary must track mutable route state. */
        public Builder narrationSummary(Component value) {
            // The component is copied once here, and each read then copies this captured value
            // again.
            Component captured = Objects.requireNonNull(value, "narrationSummary").copy();
            narrationSummary = () -> captured;
            return this;
        }

        /** Sets a live screen-level narration summary, queried each time the summary is read. */
        public Builder narrationSummary(Supplier<Component> value) {
            // Stored as given, so it may return different components over time.
            narrationSummary = Objects.requireNonNull(value, "narrationSummary");
            return this;
        }

        public Builder theme(UiTheme value) { theme = Objects.requireNonNull(value, "theme"); return this; }
        public Builder window(UiWindowSpec value) { window = Objects.requireNonNull(value, "window"); return this; }
        public Builder wheelPagination(UiWheelPaginationSpec value) {
            wheelPagination = Objects.requireNonNull(value, "wheelPagination");
            return this;
        }
        public Builder onTick(Consumer<UiController> value) { onTick = Objects.requireNonNull(value, "onTick"); return this; }
        public Builder onScroll(UiScrollHandler value) { onScroll = Objects.requireNonNull(value, "onScroll"); return this; }
        public Builder onOpen(Runnable value) { onOpen = Objects.requireNonNull(value, "onOpen"); return this; }
        public Builder onSuspend(Runnable value) { onSuspend = Objects.requireNonNull(value, "onSuspend"); return this; }
        public Builder onResume(Runnable value) { onResume = Objects.requireNonNull(value, "onResume"); return this; }
        public Builder onClose(Runnable value) { onClose = Objects.requireNonNull(value, "onClose"); return this; }
        public Builder onDispose(Runnable value) { onDispose = Objects.requireNonNull(value, "onDispose"); return this; }

        /** Builds the immutable screen description. The caller must provide an explicit window. */
        public UiScreenSpec build() {
            // Each call creates a new spec from the builder's current fields, so a builder can be
            // reused after further setter calls.
            if (window == null) throw new IllegalStateException("UiScreenSpec requires an explicit window");
            return new UiScreenSpec(this);
        }
    }
}

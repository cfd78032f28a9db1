/*
 * Holds everything needed to open a container-menu screen: the menu and player inventory, a title,
 * a body tree builder, theme, window, slot layout, chrome, optional wheel pagination and lifecycle
 * callbacks. The builder takes the four required parts up front and fills the rest with defaults,
 * and build() only checks that a window was set. The resulting spec is immutable. Its callback
 * getters never return null, while the scroll handler and pagination come back wrapped in
 * Optional.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.galvalor.brecher_core.ui.theme.UiThemes;

/** Declarative container-menu screen specification. */
public final class UiMenuScreenSpec<M extends AbstractContainerMenu> {
	private final M menu;
	private final Inventory inventory;
	private final Component title;
	private final UiMenuTreeBuilder<M> treeBuilder;
	private final UiTheme theme;
	private final UiWindowSpec window;
	private final UiMenuLayout layout;
	private final UiMenuChromeSpec chrome;
	private final UiWheelPaginationSpec wheelPagination;
	private final Consumer<UiController> onTick;
	private final UiScrollHandler onScroll;
	private final Runnable onOpen;
	private final Runnable onSuspend;
	private final Runnable onResume;
	private final Runnable onClose;
	private final Runnable onDispose;

	private UiMenuScreenSpec(Builder<M> builder) {
		this.menu = builder.menu;
		this.inventory = builder.inventory;
		// The title passes through Component.copy() here and again in title(), so neither the
		// builder's instance nor a returned title is the stored one.
		this.title = builder.title.copy();
		this.treeBuilder = builder.treeBuilder;
		this.theme = builder.theme;
		this.window = builder.window;
		this.layout = builder.layout;
		// With no explicit chrome the layout's own chrome is used: chest(3) brings the builder's
		// default familiar chrome, and sessionOnly() brings none().
		this.chrome = builder.chrome == null ? layout.chrome() : builder.chrome;
		this.wheelPagination = builder.wheelPagination;
		this.onTick = builder.onTick;
		this.onScroll = builder.onScroll;
		this.onOpen = builder.onOpen;
		this.onSuspend = builder.onSuspend;
		this.onResume = builder.onResume;
		this.onClose = builder.onClose;
		this.onDispose = builder.onDispose;
	}

	public static <M extends AbstractContainerMenu> Builder<M> builder(M menu,
			Inventory inventory, Component title, UiMenuTreeBuilder<M> treeBuilder) {
		return new Builder<>(menu, inventory, title, treeBuilder);
	}

	public M menu() { return menu; }
	public Inventory inventory() { return inventory; }
	public Component title() { return title.copy(); }
	public UiMenuTreeBuilder<M> treeBuilder() { return treeBuilder; }
	public UiTheme theme() { return theme; }
	public UiWindowSpec window() { return window; }
	public UiMenuLayout layout() { return layout; }
	public UiMenuChromeSpec chrome() { return chrome; }
	/**
	 * An unset pagination or scroll handler is an empty Optional rather than a no-op.
	 */
	public Optional<UiWheelPaginationSpec> wheelPagination() { return Optional.ofNullable(wheelPagination); }
	public Consumer<UiController> onTick() { return onTick; }
	public Optional<UiScrollHandler> onScroll() { return Optional.ofNullable(onScroll); }
	public Runnable onOpen() { return onOpen; }
	public Runnable onSuspend() { return onSuspend; }
	public Runnable onResume() { return onResume; }
	public Runnable onClose() { return onClose; }
	public Runnable onDispose() { return onDispose; }

	public static final class Builder<M extends AbstractContainerMenu> {
		private final M menu;
		private final Inventory inventory;
		private final Component title;
		private final UiMenuTreeBuilder<M> treeBuilder;
		/**
		 * Defaults below apply when a setter is never called; each setter rejects null, so a
		 * default can be replaced but not cleared.
		 */
		private UiTheme theme = UiThemes.RIFT_DARK;
		private UiWindowSpec window;
		/**
		 * Without layout() the screen has no slots and a 0x0 canvas.
		 */
		private UiMenuLayout layout = UiMenuLayout.sessionOnly();
		private UiMenuChromeSpec chrome;
		private UiWheelPaginationSpec wheelPagination;
		/**
		 * Callbacks start as no-ops, so they can be invoked without null checks.
		 */
		private Consumer<UiController> onTick = controller -> {};
		private UiScrollHandler onScroll;
		private Runnable onOpen = () -> {};
		private Runnable onSuspend = () -> {};
		private Runnable onResume = () -> {};
		private Runnable onClose = () -> {};
		private Runnable onDispose = () -> {};

		private Builder(M menu, Inventory inventory, Component title,
				UiMenuTreeBuilder<M> treeBuilder) {
			this.menu = Objects.requireNonNull(menu, "menu");
			this.inventory = Objects.requireNonNull(inventory, "inventory");
			this.title = Objects.requireNonNull(title, "title").copy();
			this.treeBuilder = Objects.requireNonNull(treeBuilder, "treeBuilder");
		}

		public Builder<M> theme(UiTheme value) { theme = Objects.requireNonNull(value, "theme"); return this; }
		public Builder<M> window(UiWindowSpec value) { window = Objects.requireNonNull(value, "window"); return this; }
		public Builder<M> layout(UiMenuLayout value) { layout = Objects.requireNonNull(value, "layout"); return this; }
		public Builder<M> chrome(UiMenuChromeSpec value) { chrome = Objects.requireNonNull(value, "chrome"); return this; }
		public Builder<M> wheelPagination(UiWheelPaginationSpec value) {
			wheelPagination = Objects.requireNonNull(value, "wheelPagination");
			return this;
		}
		public Builder<M> onTick(Consumer<UiController> value) { onTick = Objects.requireNonNull(value, "onTick"); return this; }
		public Builder<M> onScroll(UiScrollHandler value) { onScroll = Objects.requireNonNull(value, "onScroll"); return this; }
		public Builder<M> onOpen(Runnable value) { onOpen = Objects.requireNonNull(value, "onOpen"); return this; }
		public Builder<M> onSuspend(Runnable value) { onSuspend = Objects.requireNonNull(value, "onSuspend"); return this; }
		public Builder<M> onResume(Runnable value) { onResume = Objects.requireNonNull(value, "onResume"); return this; }
		public Builder<M> onClose(Runnable value) { onClose = Objects.requireNonNull(value, "onClose"); return this; }
		public Builder<M> onDispose(Runnable value) { onDispose = Objects.requireNonNull(value, "onDispose"); return this; }

		public UiMenuScreenSpec<M> build() {
			// The window has no default; leaving it unset makes build() throw
			// IllegalStateException.
			if (window == null) {
				throw new IllegalStateException("UiMenuScreenSpec requires an explicit window");
			}
			return new UiMenuScreenSpec<>(this);
		}
	}
}

/*
 * Describes a modal dialog: a title, a body tree builder, a window that must use dialog
 * presentation, a dismissal policy and a close callback. The builder takes the title and tree
 * builder up front and defaults the policy to ESCAPE and the callback to a no-op. build() refuses
 * to finish without a window.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * Declarative dialog specification: the modal's immutable title, dialog-mode window contract,
 * and dismissal/close behavior.
 */
public final class UiModalSpec {
	private final Component title;
	private final UiTreeBuilder treeBuilder;
	private final UiWindowSpec window;
	private final ModalDismissPolicy dismissPolicy;
	private final Runnable onClose;

	private UiModalSpec(Builder builder) {
		// Copied again here and on every title() call, so no caller holds the stored instance.
		this.title = builder.title.copy();
		this.treeBuilder = builder.treeBuilder;
		this.window = builder.window;
		this.dismissPolicy = builder.dismissPolicy;
		this.onClose = builder.onClose;
	}

	public static Builder builder(Component title, UiTreeBuilder treeBuilder) {
		return new Builder(title, treeBuilder);
	}

	public Component title() { return title.copy(); }
	public UiTreeBuilder treeBuilder() { return treeBuilder; }
	public UiWindowSpec window() { return window; }
	public ModalDismissPolicy dismissPolicy() { return dismissPolicy; }
	public Runnable onClose() { return onClose; }

	public static final class Builder {
		private final Component title;
		private final UiTreeBuilder treeBuilder;
		private UiWindowSpec window;
		private ModalDismissPolicy dismissPolicy = ModalDismissPolicy.ESCAPE;
		private Runnable onClose = () -> {};

		private Builder(Component title, UiTreeBuilder treeBuilder) {
			this.title = Objects.requireNonNull(title, "title").copy();
			this.treeBuilder = Objects.requireNonNull(treeBuilder, "treeBuilder");
		}

		public Builder window(UiWindowSpec value) {
			var requested = Objects.requireNonNull(value, "window");
			// The presentation is checked when the window is set, so a non-dialog window fails at
			// this call rather than in build().
			if (requested.presentation() != UiWindowPresentation.DIALOG) {
				throw new IllegalArgumentException("Modal window must be a dialog");
			}
			window = requested;
			return this;
		}

		public Builder dismissPolicy(ModalDismissPolicy value) {
			this.dismissPolicy = Objects.requireNonNull(value, "dismissPolicy");
			return this;
		}

		public Builder onClose(Runnable value) {
			this.onClose = Objects.requireNonNull(value, "onClose");
			return this;
		}

		public UiModalSpec build() {
			if (window == null) {
				throw new IllegalStateException("UiModalSpec requires an explicit dialog window");
			}
			return new UiModalSpec(this);
		}
	}
}

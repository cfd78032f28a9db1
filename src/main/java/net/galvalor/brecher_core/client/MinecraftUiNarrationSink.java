/*
 * Forwards UI narration to two consumers: POLITE messages go to the queued one and INTERRUPT
 * messages to the immediate one. forMinecraft binds these to the narrator's say and sayNow.
 */
package net.galvalor.brecher_core.client;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.screen.UiNarrationPolicy;
import net.galvalor.brecher_core.ui.screen.UiNarrationSink;

/** Delegates UI narration to Minecraft's narrator using its own buffering semantics. */
final class MinecraftUiNarrationSink implements UiNarrationSink {
	private final Consumer<Component> queued;
	private final Consumer<Component> immediate;

	MinecraftUiNarrationSink(Consumer<Component> queued, Consumer<Component> immediate) {
		this.queued = Objects.requireNonNull(queued, "queued");
		this.immediate = Objects.requireNonNull(immediate, "immediate");
	}

	static MinecraftUiNarrationSink forMinecraft(Minecraft minecraft) {
		Objects.requireNonNull(minecraft, "minecraft");
		return new MinecraftUiNarrationSink(
			minecraft.getNarrator()::say,
			minecraft.getNarrator()::sayNow);
	}

	@Override
	public void narrate(Component message, UiNarrationPolicy policy) {
		Objects.requireNonNull(message, "message");
		// Each message is copied before hand-off, so later edits to the caller's mutable component
		// do not change what is spoken. Any other policy value is dropped without output.
		switch (Objects.requireNonNull(policy, "policy")) {
			case POLITE -> queued.accept(message.copy());
			case INTERRUPT -> immediate.accept(message.copy());
			default -> {}
		}
	}
}

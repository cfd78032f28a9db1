/*
 * Receives a narration message with its policy; silent() returns a sink that drops every message.
 */
package net.galvalor.brecher_core.ui.screen;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface UiNarrationSink {
	void narrate(Component message, UiNarrationPolicy policy);

	static UiNarrationSink silent() {
		return (message, policy) -> {};
	}
}

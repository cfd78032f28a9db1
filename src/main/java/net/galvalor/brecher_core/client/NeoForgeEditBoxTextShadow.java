package net.galvalor.brecher_core.client;

/** Loader-specific integration point for Minecraft's native edit-box text shadow. */
public final class NeoForgeEditBoxTextShadow {
	private NeoForgeEditBoxTextShadow() {}

	public static void install() {
		// Each themed edit box sets native shadow from its own brecherCore$usesTextShadow flag.
		ThemedEditBox.configureNativeTextShadow(editBox -> editBox.setTextShadow(editBox.brecherCore$usesTextShadow()));
	}
}

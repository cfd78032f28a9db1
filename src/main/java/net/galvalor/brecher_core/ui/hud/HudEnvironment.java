package net.galvalor.brecher_core.ui.hud;

/** Client facts used to choose overlay phase and gameplay visibility. */
public record HudEnvironment(boolean worldLoaded, boolean screenOpen, boolean debugVisible, boolean spectator, boolean hudHidden) {
    /** Convenience constructor with the HUD not hidden. */
    public HudEnvironment(boolean worldLoaded, boolean screenOpen, boolean debugVisible, boolean spectator) {
        // Callers that do not track HUD hiding get a HUD that is never hidden.
        this(worldLoaded, screenOpen, debugVisible, spectator, false);
    }

    /** World HUD with no blocking state. */
    public static final HudEnvironment WORLD = new HudEnvironment(true, false, false, false, false);
}

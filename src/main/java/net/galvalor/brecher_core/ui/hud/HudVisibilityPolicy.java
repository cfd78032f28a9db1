/*
 * Decides whether a HUD surface renders in a given environment using three boolean gates and a
 * spectator rule; the presets cover world-only display, display over open screens, and always.
 */
package net.galvalor.brecher_core.ui.hud;

import java.util.Objects;

/** Declares when a HUD surface may render. */
public record HudVisibilityPolicy(
        boolean requireWorld,
        boolean allowScreen,
        boolean hideWithDebug,
        Spectator spectator) {
    public enum Spectator { SHOW, HIDE, ONLY }

    public static final HudVisibilityPolicy WORLD_ONLY =
            new HudVisibilityPolicy(true, false, true, Spectator.SHOW);
    public static final HudVisibilityPolicy OVER_SCREEN =
            new HudVisibilityPolicy(true, true, true, Spectator.SHOW);
    /**
     * Ignores world, screen and debug state, but still applies its SHOW spectator rule.
     */
    public static final HudVisibilityPolicy ALWAYS =
            new HudVisibilityPolicy(false, true, false, Spectator.SHOW);

    public HudVisibilityPolicy {
        Objects.requireNonNull(spectator, "spectator");
    }

    /**
     * Gates are checked in order, and any failing gate hides the surface. After that, SHOW passes,
     * ONLY needs a spectator and HIDE needs a non-spectator. Example: OVER_SCREEN with the world
     * loaded, a screen open and debug hidden returns true.
     */
    public boolean visible(HudEnvironment environment) {
        if (requireWorld && !environment.worldLoaded()) {
            return false;
        }
        if (!allowScreen && environment.screenOpen()) {
            return false;
        }
        if (hideWithDebug && environment.debugVisible()) {
            return false;
        }
        return spectator == Spectator.SHOW
                || spectator == Spectator.ONLY && environment.spectator()
                || spectator == Spectator.HIDE && !environment.spectator();
    }
}

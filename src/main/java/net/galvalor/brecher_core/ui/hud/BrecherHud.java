package net.galvalor.brecher_core.ui.hud;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.layout.UiTextMetrics;

/** Shared HUD entry point backed by a single overlay manager. */
public final class BrecherHud {
    /**
     * One manager is shared by every scope, so frames and registered keys cover all owners
     * together.
     */
    private static final HudOverlayManager OVERLAYS = new HudOverlayManager();

    /**
     * Static entry point only; not instantiable.
     */
    private BrecherHud() {
    }

    /** Opens an owner-scoped HUD facade over the shared overlay manager. */
    public static HudScope openScope(ResourceLocation owner) {
        // Each scope gets the same shared manager, tagged with its owner.
        return new HudScope(Objects.requireNonNull(owner, "owner"), OVERLAYS);
    }

    /** Produces overlay frames for the given viewport, phase and environment. */
    public static List<HudOverlayFrame> frames(
        UiRect viewport,
        List<UiRect> occupiedRegions,
        HudRenderPhase phase,
        HudEnvironment environment,
        UiTextMetrics metrics
    ) {
        return OVERLAYS.frames(viewport, occupiedRegions, phase, environment, metrics);
    }

    public static Set<UiKey> registeredKeys() {
        return OVERLAYS.registeredKeys();
    }
}

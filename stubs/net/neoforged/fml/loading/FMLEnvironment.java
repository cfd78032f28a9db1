// Stand-in for NeoForge FML's FMLEnvironment: the physical side, settable by the host.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Not final here, so a host can run the mod as a dedicated server. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}

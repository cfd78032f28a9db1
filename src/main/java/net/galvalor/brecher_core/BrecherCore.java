package net.galvalor.brecher_core;

/** Public identity values for Brecher Core. */
public final class BrecherCore {
    public static final String MOD_ID = "brecher_core";
    /**
     * A compile-time constant, so callers keep the value they were compiled with.
     */
    public static final String VERSION = BrecherCoreVersion.VALUE;

    private BrecherCore() {
    }
}

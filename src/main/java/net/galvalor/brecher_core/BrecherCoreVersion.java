package net.galvalor.brecher_core;

/** Holder for the mod version string. */
final class BrecherCoreVersion {
    /**
     * Package-private; outside code reads it only through BrecherCore.VERSION.
     */
    static final String VALUE = "0.4.6";

    private BrecherCoreVersion() {
    }
}

// Stand-in for Fabric Loader's FabricLoader: answers isModLoaded from the set of mod ids the host
// has declared present.
package net.fabricmc.loader.api;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> loadedMods = ConcurrentHashMap.newKeySet();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return loadedMods.contains(id);
    }

    /** Host hook (not in the real loader): declares a mod id as present. */
    public void addMod(String id) {
        loadedMods.add(Objects.requireNonNull(id, "id"));
    }
}

// Stand-in for NeoForge FML's ModList: answers isLoaded from the set of mod ids the host has
// declared present.
package net.neoforged.fml;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loadedMods = ConcurrentHashMap.newKeySet();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loadedMods.contains(modId);
    }

    /** Host hook (not in the real ModList): declares a mod id as present. */
    public void addMod(String modId) {
        loadedMods.add(Objects.requireNonNull(modId, "modId"));
    }
}

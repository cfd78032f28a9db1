// Stand-in for Cobblemon's PersistentStatusContainer: the status a Pokémon currently has.
package com.cobblemon.mod.common.pokemon.status;

import java.util.Objects;

public final class PersistentStatusContainer {
    private final PersistentStatus status;

    public PersistentStatusContainer(PersistentStatus status) {
        this.status = Objects.requireNonNull(status, "status");
    }

    public PersistentStatus getStatus() {
        return status;
    }
}

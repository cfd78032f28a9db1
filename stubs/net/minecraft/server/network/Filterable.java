// Stand-in for Minecraft 1.21's Filterable: a raw value with an optional chat-filtered version.
package net.minecraft.server.network;

import java.util.Optional;

public record Filterable<T>(T raw, Optional<T> filtered) {
}

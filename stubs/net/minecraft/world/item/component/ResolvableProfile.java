// Stand-in for Minecraft 1.21's ResolvableProfile: a player profile on a head item.
package net.minecraft.world.item.component;

import com.mojang.authlib.properties.PropertyMap;

import java.util.Optional;
import java.util.UUID;

public record ResolvableProfile(Optional<String> name, Optional<UUID> id, PropertyMap properties) {
}

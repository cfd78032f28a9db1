// Stand-in for Mojang authlib's Property: one signed (or unsigned) profile property, e.g. "textures".
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}

// Stand-in for Mojang authlib's PropertyMap: profile properties as a multimap from name to properties.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> entries = new LinkedHashMap<>();

    public boolean put(String key, Property value) {
        return entries.computeIfAbsent(key, ignored -> new ArrayList<>()).add(value);
    }

    public boolean putAll(PropertyMap other) {
        boolean changed = false;
        for (Map.Entry<String, List<Property>> entry : other.entries.entrySet()) {
            for (Property property : entry.getValue()) {
                changed |= put(entry.getKey(), property);
            }
        }
        return changed;
    }

    /** The properties under {@code key}, in insertion order; empty when there are none. */
    public Collection<Property> get(String key) {
        return List.copyOf(entries.getOrDefault(key, List.of()));
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof PropertyMap map && entries.equals(map.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}

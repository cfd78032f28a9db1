/*
 * Non-blank string identity for UI nodes, ordered by plain string comparison. child builds a path
 * by appending '/' and a segment.
 */
package net.galvalor.brecher_core.ui;

import java.util.Objects;

/** Stable semantic identity. */
public record UiKey(String value) implements Comparable<UiKey>   {
    public UiKey {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) throw new IllegalArgumentException("UI key must not be blank");
    }

    public static UiKey of(String value)   { return new UiKey(value); }

    /**
     * The segment cannot contain '/', so each call adds exactly one path level:
     * UiKey.of("panel").child("ok") gives "panel/ok". The root value itself may still contain
     * slashes.
     */
    public UiKey child(String segment)   {
        Objects.requireNonNull(segment, "segment");
        if (segment.isBlank() || segment.indexOf('/') >= 0) {
            throw new IllegalArgumentException("UI key segment must be non-blank and cannot contain '/'");
        }
        return new UiKey(value + '/' + segment);
    }

    @Override
    public int compareTo(UiKey other)       { return value.compareTo(other.value); }

    @Override
    public String toString()     { return value; }
}

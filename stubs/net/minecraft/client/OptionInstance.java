// Stand-in for Minecraft 1.21's OptionInstance: one option value with get and set.
package net.minecraft.client;

import java.util.Objects;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initialValue) {
        this.value = Objects.requireNonNull(initialValue, "initialValue");
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = Objects.requireNonNull(value, "value");
    }
}

/*
 * Defines the four immutable states a task controller exposes, each stamped with the generation
 * that produced it. Only Idle may carry generation 0; the other states require at least one,
 * matching token numbering. busy is true only for Pending, and value holds a result only for
 * Succeeded.
 */
package net.galvalor.brecher_core.ui.task;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;

/** Explicit, immutable state for optional work and its user-visible outcome. */
public sealed interface UiTaskState<T>
    permits UiTaskState.Idle,
        UiTaskState.Pending,
        UiTaskState.Succeeded,
        UiTaskState.Failed {

  long generation();

  default boolean busy() {
    return this instanceof Pending<?>;
  }

  default Optional<T> value() {
    return this instanceof Succeeded<T> success ? Optional.of(success.result()) : Optional.empty();
  }

  record Idle<T>(long generation) implements UiTaskState<T> {
    public Idle {
      if (generation < 0) {
        throw new IllegalArgumentException("Generation cannot be negative");
      }
    }
  }

  record Pending<T>(long generation) implements UiTaskState<T> {
    public Pending {
      if (generation < 1) {
        throw new IllegalArgumentException("Pending generation must be positive");
      }
    }
  }

  record Succeeded<T>(long generation, T result) implements UiTaskState<T> {
    public Succeeded {
      if (generation < 1) {
        throw new IllegalArgumentException("Succeeded generation must be positive");
      }
      Objects.requireNonNull(result, "result");
    }
  }

  record Failed<T>(long generation, Component error) implements UiTaskState<T> {
    public Failed {
      if (generation < 1) {
        throw new IllegalArgumentException("Failed generation must be positive");
      }
      // The error component is copied here and again in the accessor, so the record never keeps
      // the caller's own instance or hands out the stored one.
      error = Objects.requireNonNull(error, "error").copy();
    }

    @Override
    public Component error() {
      return error.copy();
    }
  }
}

/*
 * Holds a generation of at least one and is compared by identity, since equals is not overridden.
 * toString adds the identity hash so two tokens with equal generations can be told apart.
 */
package net.galvalor.brecher_core.ui.task;

/** Opaque ownership token for one asynchronous UI operation. */
public final class UiTaskToken {
  private final long generation;

  public UiTaskToken(long generation) {
    if (generation < 1) {
      throw new IllegalArgumentException("Task generations start at one");
    }
    this.generation = generation;
  }

  public long generation() {
    return generation;
  }

  @Override
  public String toString() {
    return "UiTaskToken[generation="
        + generation
        + ", identity="
        + Integer.toHexString(System.identityHashCode(this))
        + "]";
  }
}

/*
 * Decides whether the optional Cobblemon integration can be used. A configurable presence check
 * must pass and a core Cobblemon class must be loadable. Until configure is called, the check
 * reports false.
 */
package net.galvalor.brecher_core.compat.cobblemon;

import java.util.Objects;
import java.util.function.BooleanSupplier;

public final class CobblemonSupport {
  /**
   * Volatile, so a detector set on one thread is seen by other threads.
   */
  private static volatile BooleanSupplier modPresence = () -> false;

  private CobblemonSupport() {}

  public static void configure(BooleanSupplier detector) {
    modPresence = Objects.requireNonNull(detector, "detector");
  }

  public static boolean isAvailable() {
    if (!modPresence.getAsBoolean()) return false;
    try {
      // Passing false loads the class without running its static initializers.
      Class.forName(
          "com.cobblemon.mod.common.pokemon.Pokemon", false, CobblemonSupport.class.getClassLoader());
      return true;
    } catch (LinkageError | ClassNotFoundException ignored) { return false; }
  }

  public static void requireAvailable() {
    if (!isAvailable()) {
      throw new IllegalStateException("Cobblemon UI components require the optional Cobblemon mod");
    }
  }
}

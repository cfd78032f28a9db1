/*
 * Declares one boolean query for implementers to report whether text shadow is used.
 */
package net.galvalor.brecher_core.client.internal;

public interface ThemeTextShadowProvider {
  boolean brecherCore$usesTextShadow();
}

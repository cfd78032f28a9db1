/*
 * Action-list settings: a numbered flag and a maxLines count that must be at least 1. CHOICES is
 * numbered, with maxLines 3.
 */
package net.galvalor.brecher_core.ui;

public record UiActionListSpec(boolean numbered, int maxLines) {
    public static final UiActionListSpec CHOICES = new UiActionListSpec(true, 3);

    public UiActionListSpec {
        if (maxLines < 1) {
            throw new IllegalArgumentException("Maximum lines must be positive");
        }
    }
}

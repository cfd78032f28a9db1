/*
 * Eight named tones, DEFAULT through DISABLED, declared without behavior.
 */
package net.galvalor.brecher_core.ui;

public enum UiTone {
    DEFAULT,
    MUTED,
    ACCENT,
    SUCCESS,
    INFORMATION,
    WARNING,
    DANGER,
    DISABLED
}

/*
 * Four named scrollbar policies, declared as a plain enum without behavior.
 */
package net.galvalor.brecher_core.ui;

public enum UiScrollbarPolicy {
    AUTO,
    ALWAYS,
    OVERLAY,
    HIDDEN
}

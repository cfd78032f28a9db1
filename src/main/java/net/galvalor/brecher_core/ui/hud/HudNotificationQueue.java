package net.galvalor.brecher_core.ui.hud;

/** Transient HUD notification sink. */
public interface HudNotificationQueue {
    /**
     * Receives a fully built spec whose unset options already hold builder defaults.
     */
    void show(HudNotificationSpec notification);
}

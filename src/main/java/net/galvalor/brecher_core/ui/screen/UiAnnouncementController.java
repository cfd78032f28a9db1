/*
 * Contract for posting, finding and removing keyed announcements on a screen; get is only an alias
 * for lookup, and clear comes in a per-key form that returns a boolean and a clear-all form.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.Optional;

import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;

/** Keyed, visible, transient announcements for one owned Brecher screen. */
public interface UiAnnouncementController {
    void show(UiAnnouncementSpec announcement);

    UiNode status(UiKey key);

    Optional<UiAnnouncementSpec> lookup(UiKey key);

    default Optional<UiAnnouncementSpec> get(UiKey key) {
        return lookup(key);
    }

    boolean clear(UiKey key);

    void clear();
}

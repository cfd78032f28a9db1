/*
 * Operations a screen exposes to its owner code: redraw requests, closing, theme changes, modal
 * control and access to announcements. The updating helpers wrap a state change so that invalidate
 * follows it.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.Objects;
import java.util.function.Consumer;

import net.galvalor.brecher_core.ui.theme.UiTheme;

public interface UiController {
    void invalidate();

    void close();

    void setTheme(UiTheme theme);

    void openModal(UiModalSpec modal);

    boolean dismissModal();

    void dismissAllModals();

    UiAnnouncementController announcements();

    /** Applies an owner state mutation, then invalidates the controller. */
    default <T> Consumer<T> updating(Consumer<T> apply) {
        Objects.requireNonNull(apply, "apply");
        // invalidate runs only if apply returns normally; an exception from apply skips it.
        return value -> {
            apply.accept(value);
            invalidate();
        };
    }

    default Runnable updating(Runnable apply) {
        Objects.requireNonNull(apply, "apply");
        return () -> {
            apply.run();
            invalidate();
        };
    }
}

/*
 * A validated value describing one announcement: its key, message, display duration and narration
 * policy. The message is copied on the way in and again on every read, so nobody can change a
 * stored spec's text through a Component they passed or received. The builder and the of factories
 * default to three seconds and POLITE narration, and every path ends in the canonical
 * constructor's checks.
 */
package net.galvalor.brecher_core.ui.screen;

import java.time.Duration;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.UiKey;

/** Identifies exactly one transient visible message inside a screen's owner scope. */
public record UiAnnouncementSpec(
        UiKey key,
        Component message,
        Duration duration,
        UiNarrationPolicy narrationPolicy) {
    public static final Duration DEFAULT_DURATION = Duration.ofSeconds(3);

    public UiAnnouncementSpec {
        Objects.requireNonNull(key, "key");
        // copy() detaches the stored message from the caller's mutable Component.
        message = Objects.requireNonNull(message, "message").copy();
        Objects.requireNonNull(duration, "duration");
        if (duration.isZero() || duration.isNegative()) {
            throw new IllegalArgumentException("Announcement duration must be positive");
        }
        try {
            // Rejects durations whose nanosecond count overflows a long (about 292 years) and
            // turns the ArithmeticException into an IllegalArgumentException.
            duration.toNanos();
        } catch (ArithmeticException failure) {
            throw new IllegalArgumentException("Announcement duration is too large", failure);
        }
        Objects.requireNonNull(narrationPolicy, "narrationPolicy");
    }

    public UiAnnouncementSpec(UiKey key, Component message) {
        this(key, message, DEFAULT_DURATION, UiNarrationPolicy.POLITE);
    }

    /**
     * Overrides the record accessor so each read hands out a fresh copy.
     */
    public Component message() {
        return message.copy();
    }

    public static Builder builder(UiKey key, Component message) {
        return new Builder(key, message);
    }

    /**
     * Wraps the string as a literal Component, so it is shown as written and not treated as a
     * translation key.
     */
    public static Builder builder(UiKey key, String message) {
        return builder(key, Component.literal(Objects.requireNonNull(message, "message")));
    }

    public static UiAnnouncementSpec of(UiKey key, Component message) {
        return builder(key, message).build();
    }

    public static UiAnnouncementSpec of(UiKey key, String message) {
        return builder(key, message).build();
    }

    public static final class Builder {
        private final UiKey key;
        private final Component message;
        private Duration duration = DEFAULT_DURATION;
        private UiNarrationPolicy narrationPolicy = UiNarrationPolicy.POLITE;

        private Builder(UiKey key, Component message) {
            this.key = Objects.requireNonNull(key, "key");
            this.message = Objects.requireNonNull(message, "message").copy();
        }

        /**
         * There is no range check here; a zero or negative duration is rejected only when build
         * runs the constructor.
         */
        public Builder duration(Duration value) {
            this.duration = Objects.requireNonNull(value, "duration");
            return this;
        }

        public Builder narrationPolicy(UiNarrationPolicy value) {
            this.narrationPolicy = Objects.requireNonNull(value, "narrationPolicy");
            return this;
        }

        public UiAnnouncementSpec build() {
            return new UiAnnouncementSpec(key, message, duration, narrationPolicy);
        }
    }
}

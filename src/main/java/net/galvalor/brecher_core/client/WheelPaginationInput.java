/*
 * Checks run in a fixed order: a blocked scroll is consumed first, then a missing spec lets the
 * scroll through, then a target that owns the gesture consumes it without turning the page.
 * Otherwise the spec scrolls and invalidate runs only when scroll returns true.
 */
package net.galvalor.brecher_core.client;

import java.util.Objects;
import java.util.Optional;

import net.galvalor.brecher_core.ui.screen.UiWheelPaginationSpec;

/** Decides whether a wheel scroll is consumed, turning the page when pagination applies. */
final class WheelPaginationInput {
	private WheelPaginationInput() {}

	static boolean handle(Optional<UiWheelPaginationSpec> pagination, boolean targetOwnsGesture,
			boolean blocked, double scrollY, Runnable invalidate) {
		Objects.requireNonNull(pagination, "pagination");
		Objects.requireNonNull(invalidate, "invalidate");
		if (blocked) {
			return true;
		}
		if (pagination.isEmpty()) {
			return false;
		}
		if (targetOwnsGesture) {
			return true;
		}
		if (pagination.get().scroll(scrollY)) {
			invalidate.run();
		}
		return true;
	}
}

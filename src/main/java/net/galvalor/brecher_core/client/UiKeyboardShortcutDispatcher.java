/*
 * Walks the candidates in order and gives the key to the first eligible one whose chord matches.
 * That candidate's activate result is returned even when it is false, and no later candidate is
 * tried.
 */
package net.galvalor.brecher_core.client;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import net.galvalor.brecher_core.ui.UiKeyChord;

final class UiKeyboardShortcutDispatcher {
	private UiKeyboardShortcutDispatcher() {
	}

	static <T> boolean dispatch(int keyCode, int modifiers, Iterable<T> candidates,
			Predicate<T> eligible, Function<T, Optional<UiKeyChord>> shortcut,
			Predicate<T> activate) {
		for (T candidate : candidates) {
			if (!eligible.test(candidate)) {
				continue;
			}
			Optional<UiKeyChord> chord = shortcut.apply(candidate);
			if (chord.filter(value -> value.matchesKeyboard(keyCode, modifiers)).isPresent()) {
				return activate.test(candidate);
			}
		}
		return false;
	}
}

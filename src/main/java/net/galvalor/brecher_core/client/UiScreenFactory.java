/*
 * Opens declarative screens directly or through a navigator, suspending the screen that was
 * showing when that screen is itself declarative. The rollback helpers run every cleanup step even
 * when earlier ones throw; later failures become suppressed on the first, which is then rethrown.
 * NavigatorPresentation listens to the navigator's current route. A present route shows one cached
 * screen per host, and an empty route ends the session, either returning to the captured screen or
 * clearing it based on the last host's previous-screen behaviour.
 */
package net.galvalor.brecher_core.client;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.galvalor.brecher_core.ui.layout.UiLayoutEngine;
import net.galvalor.brecher_core.ui.screen.PreviousScreenBehavior;
import net.galvalor.brecher_core.ui.screen.UiNavigator;
import net.galvalor.brecher_core.ui.screen.UiScreenHost;
import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.galvalor.brecher_core.ui.state.UiReconciler;

public final class UiScreenFactory {
	private UiScreenFactory() {
	}

	public static DeclarativeScreen create(UiScreenSpec spec, Screen parent) {
		return new DeclarativeScreen(spec, parent);
	}

	public static void open(UiScreenSpec spec) {
		Objects.requireNonNull(spec, "spec");
		Minecraft minecraft = Minecraft.getInstance();
		Screen previous = minecraft.screen;
		// The parent is suspended before the switch; if setScreen fails, its suspension is
		// abandoned and the failure rethrown.
		suspend(previous);
		try {
			minecraft.setScreen(create(spec, previous));
		} catch (RuntimeException | Error failure) {
			rethrowAfterRollback(failure, () -> abandonSuspended(previous));
		}
	}

	public static UiNavigator navigator() {
		Minecraft minecraft = Minecraft.getInstance();
		NavigatorPresentation presentation = new NavigatorPresentation(minecraft);
		// Each spec gets its own host with a fresh layout engine and reconciler.
		UiNavigator navigator = new UiNavigator(spec -> new UiScreenHost(spec, new UiLayoutEngine(),
			new UiReconciler(), new MinecraftFontMetrics(minecraft.font), System::nanoTime,
			MinecraftUiNarrationSink.forMinecraft(minecraft)), presentation);
		// Bound after construction because each of navigator and presentation needs the other.
		presentation.bind(navigator);
		return navigator;
	}

	/**
	 * Screens that are not declarative are left untouched here and in suspend.
	 */
	static void abandonSuspended(Screen screen) {
		if (screen instanceof DeclarativeScreen declarative) {
			declarative.abandonSuspendedChild();
		} else if (screen instanceof DeclarativeMenuScreen<?> menu) {
			menu.abandonSuspendedChild();
		}
	}

	private static void suspend(Screen screen) {
		if (screen instanceof DeclarativeScreen declarative) {
			declarative.suspendForChild();
		} else if (screen instanceof DeclarativeMenuScreen<?> menu) {
			menu.suspendForChild();
		}
	}

	/**
	 * Runs close, then each disposal, then abandonPrevious; all of them run even when earlier ones
	 * throw, and the first failure is rethrown.
	 */
	static void completeAbandonment(Runnable close, Iterable<? extends Runnable> disposals,
			Runnable abandonPrevious) {
		Throwable failure = null;
		try {
			close.run();
		} catch (RuntimeException | Error thrown) {
			failure = merge(failure, thrown);
		}
		for (Runnable disposal : disposals) {
			try {
				disposal.run();
			} catch (RuntimeException | Error thrown) {
				failure = merge(failure, thrown);
			}
		}
		try {
			abandonPrevious.run();
		} catch (RuntimeException | Error thrown) {
			failure = merge(failure, thrown);
		}
		rethrow(failure);
	}

	/**
	 * State is reset first; then handlePrevious, the disposals and presentTarget run through
	 * completeAbandonment with the same failure merging.
	 */
	static void completePresentationExit(Runnable resetState, Runnable handlePrevious,
			Iterable<? extends Runnable> disposals, Runnable presentTarget) {
		Throwable failure = null;
		try {
			resetState.run();
		} catch (RuntimeException | Error thrown) {
			failure = merge(failure, thrown);
		}
		try {
			completeAbandonment(handlePrevious, disposals, presentTarget);
		} catch (RuntimeException | Error thrown) {
			failure = merge(failure, thrown);
		}
		rethrow(failure);
	}

	static void rethrowAfterRollback(Throwable failure, Runnable rollback) {
		try {
			rollback.run();
		} catch (RuntimeException | Error rollbackFailure) {
			// The original failure stays the one thrown, with any rollback failure attached to it
			// as suppressed.
			merge(failure, rollbackFailure);
		}
		rethrow(failure);
	}

	private static Throwable merge(Throwable first, Throwable next) {
		if (first == null) {
			return next;
		}
		// Throwable.addSuppressed rejects self-suppression, so the same throwable caught twice is
		// not added to itself.
		if (first != next) {
			first.addSuppressed(next);
		}
		return first;
	}

	/**
	 * Returns normally for null, which means every step succeeded.
	 */
	private static void rethrow(Throwable failure) {
		if (failure instanceof RuntimeException runtime) {
			throw runtime;
		}
		if (failure instanceof Error error) {
			throw error;
		}
	}

	/** Holds the screen that was showing when a navigation session began. */
	static final class PreviousScreenSession<T> {
		private T previous;
		private boolean active;

		/**
		 * Fails if a session is already active; a null current screen is stored like any other.
		 */
		T begin(T current) {
			if (active) {
				throw new IllegalStateException("Previous-screen session is already active");
			}
			previous = current;
			active = true;
			return current;
		}

		T current() {
			if (!active) {
				throw new IllegalStateException("Previous-screen session is not active");
			}
			return previous;
		}

		boolean active() {
			return active;
		}

		void reset() {
			previous = null;
			active = false;
		}
	}

	private static final class NavigatorPresentation implements Consumer<Optional<UiScreenHost>> {
		private final Minecraft minecraft;
		private final PreviousScreenSession<Screen> previous = new PreviousScreenSession<>();
		private final Map<UiScreenHost, DeclarativeScreen> screens = new IdentityHashMap<>();
		private UiNavigator navigator;
		private UiScreenHost last;
		private boolean suppress;

		private NavigatorPresentation(Minecraft minecraft) {
			this.minecraft = minecraft;
		}

		private void bind(UiNavigator value) {
			navigator = value;
		}

		@Override
		public void accept(Optional<UiScreenHost> route) {
			// Set while abandon runs, so route changes that navigator.close triggers do not
			// re-enter here.
			if (suppress) {
				return;
			}
			if (route.isPresent()) {
				UiScreenHost host = route.orElseThrow();
				// The first route of a session captures and suspends the current screen; if
				// suspending fails the session is reset so the next route tries again.
				if (last == null && !previous.active()) {
					Screen captured = previous.begin(minecraft.screen);
					try {
						suspend(captured);
					} catch (RuntimeException | Error failure) {
						previous.reset();
						throw failure;
					}
				}
				last = host;
				try {
					// Screens of closed hosts are dropped and told they were disposed before the
					// next screen is shown.
					screens.entrySet().removeIf(entry -> {
						if (!entry.getKey().closed()) {
							return false;
						}
						entry.getValue().navigationDisposed();
						return true;
					});
					// Keyed by host identity, so returning to a host shows the same screen
					// instance.
					minecraft.setScreen(screens.computeIfAbsent(host,
						value -> new DeclarativeScreen(value, navigator::back,
							() -> abandon(host))));
				} catch (RuntimeException | Error failure) {
					// Cleared on failure so the session does not count as showing a host.
					last = null;
					throw failure;
				}
				return;
			}
			if (!previous.active()) {
				return;
			}
			Screen captured = previous.current();
			// RETURN_TO_PREVIOUS, or no host shown yet, returns to the captured screen; any other
			// behaviour sets no screen and abandons the captured one.
			Screen target = last != null && last.spec().window().previousScreenBehavior()
				!= PreviousScreenBehavior.RETURN_TO_PREVIOUS ? null : captured;
			// Taken before the reset step clears the map, so every cached screen is still
			// disposed.
			List<Runnable> disposals = screens.values().stream()
				.map(screen -> (Runnable) screen::navigationDisposed).toList();
			completePresentationExit(() -> {
				screens.clear();
				last = null;
				previous.reset();
			}, target == null ? () -> abandonSuspended(captured) : () -> {
			}, disposals, () -> minecraft.setScreen(target));
		}

		private void abandon(UiScreenHost removed) {
			// Only the host that is still current can abandon the session; calls for older hosts
			// are ignored.
			if (navigator.currentHost().filter(host -> host == removed).isEmpty()) {
				return;
			}
			suppress = true;
			List<Runnable> disposals = screens.values().stream()
				.map(screen -> (Runnable) screen::navigationDisposed).toList();
			Screen captured = previous.current();
			try {
				completeAbandonment(navigator::close, disposals, () -> abandonSuspended(captured));
			} finally {
				suppress = false;
				screens.clear();
				last = null;
				previous.reset();
			}
		}
	}
}

/*
 * Holds the current model and its invalidation callbacks. update() stores the new model first,
 * then runs each callback in attachment order, and attach() returns an Attachment that removes its
 * own callback.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Model snapshot holder that runs attached invalidation callbacks on update; each attachment can
 * be detached once.
 */
public final class UiModelHandle<T> {
	private final Map<Long, Runnable> invalidations = new LinkedHashMap<>();
	private T model;
	private long attachmentSequence;

	public UiModelHandle(T initialModel) {
		this.model = Objects.requireNonNull(initialModel, "initialModel");
	}

	public static <T> UiModelHandle<T> of(T initialModel) {
		return new UiModelHandle<>(initialModel);
	}

	public T model() { return model; }

	public void update(T newModel) {
		this.model = Objects.requireNonNull(newModel, "model");
		Throwable failure = null;
		// Iterating a copy lets a callback attach or detach during update without disturbing this
		// loop.
		for (Runnable invalidation : List.copyOf(invalidations.values())) {
			try {
				invalidation.run();
			} catch (RuntimeException | Error thrown) {
				// Every callback runs even if an earlier one throws; the first failure is rethrown
				// after the loop, with later ones added as suppressed.
				failure = merge(failure, thrown);
			}
		}
		rethrow(failure);
	}

	Attachment attach(Runnable invalidation) {
		Objects.requireNonNull(invalidation, "invalidation");
		long id = ++attachmentSequence;
		invalidations.put(id, invalidation);
		return new Attachment(id);
	}

	final class Attachment {
		private final long id;
		private boolean detached;

		private Attachment(long id) {
			this.id = id;
		}

		void detach() {
			// Repeat calls do nothing.
			if (detached) return;
			detached = true;
			invalidations.remove(id);
		}
	}

	private static Throwable merge(Throwable first, Throwable next) {
		if (first == null) return next;
		// Skips adding a throwable to itself, since addSuppressed rejects self-suppression.
		if (first != next) first.addSuppressed(next);
		return first;
	}

	private static void rethrow(Throwable failure) {
		if (failure instanceof RuntimeException runtime) throw runtime;
		if (failure instanceof Error error) throw error;
	}
}

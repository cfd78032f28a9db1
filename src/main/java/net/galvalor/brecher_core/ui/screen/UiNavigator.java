/*
 * Keeps a stack of screen hosts in which the last one is the active route. push suspends the top
 * and adds a host built by the factory, replace closes the top and adds a new host, and back
 * closes the top and resumes the one below. Every mutation runs through transition, which rejects
 * re-entrant calls, including calls made from the listener. After each change the listener
 * receives the new top host, or empty. Failures from hosts, the factory or the listener are
 * gathered onto the first throwable as suppressed exceptions and rethrown once the stack is
 * consistent again.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Stack of {@link UiScreenHost} routes. The listener is told about the active host after every change. */
public final class UiNavigator implements AutoCloseable {
    /**
     * Index 0 is the bottom route and the last element is the active one.
     */
    private final List<UiScreenHost> stack = new ArrayList<>();
    private final Function<UiScreenSpec, UiScreenHost> hostFactory;
    private final Consumer<Optional<UiScreenHost>> listener;
    /**
     * Set once by close and never cleared, so ensureOpen then rejects push, replace and back.
     */
    private boolean closed;
    /**
     * True while a mutation runs, so a listener or host callback that calls back into the
     * navigator gets an IllegalStateException instead of changing the stack partway through a
     * change.
     */
    private boolean transitioning;

    /** Creates a navigator with the default host factory and no listener. */
    public UiNavigator() {
        this(UiScreenHost::new, ignored -> {});
    }

    /** Creates a navigator that reports the active host to the given listener. */
    public UiNavigator(Consumer<Optional<UiScreenHost>> listener) {
        this(UiScreenHost::new, listener);
    }

    /**
     * The factory must return a host whose spec() is the same instance that was passed in;
     * createHost enforces this.
     */
    public UiNavigator(Function<UiScreenSpec, UiScreenHost> hostFactory,
                Consumer<Optional<UiScreenHost>> listener) {
        this.hostFactory = Objects.requireNonNull(hostFactory, "hostFactory");
        this.listener = Objects.requireNonNull(listener, "listener");
    }

    /** Suspends the current route and opens another one above it. If host construction or
     *  publication fails, the new route is dropped and the previous route is resumed. */
    public void push(UiScreenSpec spec) {
        transition(() -> {
            pushNow(spec);
            return null;
        });
    }

    private void pushNow(UiScreenSpec spec) {
        ensureOpen();
        Objects.requireNonNull(spec, "spec");
        // The current top is suspended before the new host is built; an empty stack has no parent
        // to suspend.
        UiScreenHost parent = stack.isEmpty() ? null : stack.getLast();
        if (parent != null) parent.suspend();
        UiScreenHost added = null;
        try {
            added = createHost(spec);
            stack.add(added);
        } catch (RuntimeException | Error failure) {
            // Creation failed before anything was added, so only the parent's suspension needs
            // undoing.
            if (parent != null) {
                try {
                    parent.resume();
                } catch (RuntimeException | Error resumeFailure) {
                    merge(failure, resumeFailure);
                }
            }
            throw failure;
        }
        // The listener runs after the host is on the stack, and the push is rolled back if it
        // throws. Example with stack [A, B] pushing C: B is suspended, C is added and published;
        // if the listener throws, C is removed and closed, B is resumed, and the listener is told
        // about B again.
        try {
            publish();
        } catch (RuntimeException | Error failure) {
            stack.removeLast();
            try {
                added.close();
            } catch (RuntimeException | Error closeFailure) {
                merge(failure, closeFailure);
            }
            if (parent != null) {
                try {
                    parent.resume();
                } catch (RuntimeException | Error resumeFailure) {
                    merge(failure, resumeFailure);
                }
            }
            // If even the rolled-back state cannot be published, every route is closed and the
            // empty stack is offered to the listener.
            try {
                publish();
            } catch (RuntimeException | Error publishFailure) {
                merge(failure, publishFailure);
                abortRoutes(failure);
            }
            throw failure;
        }
    }

    /** Removes the active route and opens another one in its place. If host creation fails,
     *  the route below the removed one is resumed. */
    public void replace(UiScreenSpec spec) {
        transition(() -> {
            replaceNow(spec);
            return null;
        });
    }

    /**
     * Nothing is suspended here: the old top is closed outright, and errors are collected so the
     * remaining steps still run.
     */
    private void replaceNow(UiScreenSpec spec) {
        ensureOpen();
        Objects.requireNonNull(spec, "spec");
        Throwable failure = null;
        if (!stack.isEmpty()) {
            try {
                stack.removeLast().close();
            } catch (RuntimeException | Error removalFailure) {
                failure = merge(failure, removalFailure);
            }
        }
        boolean replaced = false;
        try {
            stack.add(createHost(spec));
            replaced = true;
        } catch (RuntimeException | Error creationFailure) {
            failure = merge(failure, creationFailure);
        }
        // After a failed creation, the route that was below the closed one becomes active again
        // and is resumed; a successful replacement gets no resume call.
        if (!replaced && !stack.isEmpty()) {
            try {
                stack.getLast().resume();
            } catch (RuntimeException | Error resumeFailure) {
                failure = merge(failure, resumeFailure);
            }
        }
        try {
            publish();
        } catch (RuntimeException | Error publishFailure) {
            failure = merge(failure, publishFailure);
            abortRoutes(failure);
        }
        rethrow(failure);
    }

    /** Closes the current route and returns to the lower route. Empty stacks are unchanged. */
    public boolean back() {
        return Boolean.TRUE.equals(transition(this::backNow));
    }

    /**
     * Returns false without publishing when the stack is empty; otherwise it returns true only if
     * no step threw, because rethrow exits first on any collected failure.
     */
    private boolean backNow() {
        ensureOpen();
        if (stack.isEmpty()) return false;
        Throwable failure = null;
        try {
            stack.removeLast().close();
        } catch (RuntimeException | Error removalFailure) {
            failure = merge(failure, removalFailure);
        }
        if (!stack.isEmpty()) {
            try {
                stack.getLast().resume();
            } catch (RuntimeException | Error resumeFailure) {
                failure = merge(failure, resumeFailure);
            }
        }
        try {
            publish();
        } catch (RuntimeException | Error publishFailure) {
            failure = merge(failure, publishFailure);
            abortRoutes(failure);
        }
        rethrow(failure);
        return true;
    }

    /** Returns the active route, if one exists. */
    public Optional<UiScreenSpec> current() {
        return currentHost().map(UiScreenHost::spec);
    }

    /** Returns the retained active host, if one exists. */
    public Optional<UiScreenHost> currentHost() {
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.getLast());
    }

    /** Returns the number of live routes. */
    public int depth() {
        return stack.size();
    }

    /** Closes every route from top to bottom; later calls do nothing. */
    @Override public void close() {
        // Checked before transition, so repeated calls return without touching the transitioning
        // guard.
        if (closed) return;
        transition(() -> {
            // Marked closed first, so the navigator stays closed even when closing a host or
            // publishing throws.
            closed = true;
            Throwable failure = closeRoutes(null);
            try {
                publish();
            } catch (RuntimeException | Error publishFailure) {
                failure = merge(failure, publishFailure);
            }
            rethrow(failure);
            return null;
        });
    }

    /**
     * Closes every route and publishes the empty stack, adding any further errors to the caller's
     * failure, which the caller then throws.
     */
    private void abortRoutes(Throwable failure) {
        failure = closeRoutes(failure);
        try {
            publish();
        } catch (RuntimeException | Error publishFailure) {
            merge(failure, publishFailure);
        }
    }

    /**
     * Closes routes from top to bottom and continues past failures, then empties the list; returns
     * the first failure with later ones suppressed.
     */
    private Throwable closeRoutes(Throwable failure) {
        for (int index = stack.size() - 1; index >= 0; index--) {
            try {
                stack.get(index).close();
            } catch (RuntimeException | Error closeFailure) {
                failure = merge(failure, closeFailure);
            }
        }
        stack.clear();
        return failure;
    }

    /**
     * A host with a different spec instance is closed before the exception is thrown, since it
     * will not be added to the stack.
     */
    private UiScreenHost createHost(UiScreenSpec spec) {
        UiScreenHost host = Objects.requireNonNull(hostFactory.apply(spec), "hostFactory result");
        if (host.spec() != spec) {
            host.close();
            throw new IllegalArgumentException("Host factory must retain the supplied screen spec");
        }
        return host;
    }

    private void publish() {
        listener.accept(currentHost());
    }

    private void ensureOpen() {
        if (closed) throw new IllegalStateException("Navigator is closed");
    }

    /**
     * The flag is reset in finally, so an exception from the action does not leave the navigator
     * locked.
     */
    private <T> T transition(Supplier<T> action) {
        if (transitioning) throw new IllegalStateException("Navigator mutation is already in progress");
        transitioning = true;
        try {
            return action.get();
        } finally {
            transitioning = false;
        }
    }

    /**
     * Keeps the first failure as the primary one; the same instance is skipped because
     * Throwable.addSuppressed rejects adding a throwable to itself.
     */
    private static Throwable merge(Throwable first, Throwable next) {
        if (first == null) return next;
        if (first != next) first.addSuppressed(next);
        return first;
    }

    /**
     * Does nothing for null; only RuntimeException and Error instances are ever collected, so
     * these two cases cover every failure passed here.
     */
    private static void rethrow(Throwable failure) {
        if (failure instanceof RuntimeException runtime) throw runtime;
        if (failure instanceof Error error) throw error;
    }
}

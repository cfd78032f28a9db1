/*
 * Guards one asynchronous UI operation at a time with generation-numbered states. begin issues a
 * fresh token and enters Pending. succeed or fail apply a result only while that exact token is
 * still active. reset bumps the generation so any outstanding token is refused. The invalidation
 * callback runs after each accepted change, outside the lock.
 */
package net.galvalor.brecher_core.ui.task;

import java.util.Objects;

import net.minecraft.network.chat.Component;

/** Guard for UI work whose asynchronous result must be dropped after replacement or reset. */
public final class UiTaskController<T> {
  private final Runnable invalidation;
  /**
   * No token carries generation 0, because tokens start at one, so no completion can match this
   * initial state.
   */
  private UiTaskState<T> state = new UiTaskState.Idle<>(0L);
  private UiTaskToken activeToken;
  private long generation;

  public UiTaskController(Runnable invalidation) {
    this.invalidation = Objects.requireNonNull(invalidation, "invalidation");
  }

  public synchronized UiTaskState<T> state() {
    return state;
  }

  public UiTaskToken begin() {
    final UiTaskToken token;
    synchronized (this) {
      token = new UiTaskToken(++generation);
      activeToken = token;
      state = new UiTaskState.Pending<>(token.generation());
    }
    invalidation.run();
    return token;
  }

  public boolean succeed(UiTaskToken token, T result) {
    synchronized (this) {
      // This check runs before the token check, so a null result throws even when the token is
      // stale.
      Objects.requireNonNull(result, "result");
      if (!accepts(token)) {
        return false;
      }
      activeToken = null;
      state = new UiTaskState.Succeeded<>(token.generation(), result);
    }
    invalidation.run();
    return true;
  }

  public boolean fail(UiTaskToken token, Component error) {
    synchronized (this) {
      Objects.requireNonNull(error, "error");
      if (!accepts(token)) {
        return false;
      }
      activeToken = null;
      state = new UiTaskState.Failed<>(token.generation(), error);
    }
    invalidation.run();
    return true;
  }

  /** Invalidates any in-flight completion while returning the visible UI to idle. */
  public void reset() {
    synchronized (this) {
      generation++;
      activeToken = null;
      state = new UiTaskState.Idle<>(generation);
    }
    invalidation.run();
  }

  private boolean accepts(UiTaskToken token) {
    Objects.requireNonNull(token, "token");
    // The identity comparison refuses a separately built token with the same generation. After
    // reset, activeToken is null and the counter has moved on, so every earlier token fails here.
    return token == activeToken
        && state instanceof UiTaskState.Pending<T> pending
        && pending.generation() == token.generation()
        && generation == token.generation();
  }
}

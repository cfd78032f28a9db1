/*
 * Groups HUD overlay and safe-area registrations made under one owner id and forwards each to a
 * HudOverlayManager, passing a private identity object with every call and again to closeScope.
 * Before each registration, a relative key string is claimed in a set. It is released when the
 * returned handle closes or when the manager call throws, so one scope cannot hold two live
 * registrations with the same key. After close, every path that calls ensureOpen throws, including
 * refresh on handles and sends on queues that were obtained earlier.
 */
package net.galvalor.brecher_core.ui.hud;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_core.ui.UiKey;

/** Owns a group of HUD registrations and notification calls. */
public final class HudScope implements AutoCloseable {
    private final ResourceLocation owner;
    private final HudOverlayManager manager;
    /**
     * A fresh Object for each scope, so two scopes with the same owner still pass distinct
     * identities to the manager.
     */
    private final Object identity = new Object();
    /**
     * Holds UiKey.value() strings of live registrations; overlays and safe areas share this one
     * key space.
     */
    private final Set<String> claims = new LinkedHashSet<>();
    private boolean closed;

    HudScope(ResourceLocation owner, HudOverlayManager manager) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.manager = manager;
    }

    public ResourceLocation owner() {
        return owner;
    }

    /**
     * The key is claimed first, so a duplicate fails with IllegalArgumentException before the
     * manager sees it. The handle refuses refresh after its own close or the scope's close. A
     * second close does nothing, and the key is freed after the delegate closes so it can be
     * registered again.
     */
    public HudRefreshHandle register(HudOverlaySpec spec) {
        ensureOpen();
        Objects.requireNonNull(spec, "spec");
        claim(spec.key());
        HudRefreshHandle delegate;
        try {
            delegate = manager.register(owner, identity, spec);
        } catch (RuntimeException | Error failure) {
            // Frees the key when the manager rejects the registration, so a retry with the same
            // key is not reported as a duplicate.
            claims.remove(spec.key().value());
            throw failure;
        }
        return new HudRefreshHandle() {
            private boolean released;

            @Override
            public void refresh() {
                if (released) {
                    throw new IllegalStateException("HUD handle is closed");
                }
                // Checked after released, so a closed handle reports the handle as closed rather
                // than the scope.
                HudScope.this.ensureOpen();
                delegate.refresh();
            }

            @Override
            public void close() {
                if (!released) {
                    released = true;
                    delegate.close();
                    HudScope.this.claims.remove(spec.key().value());
                }
            }
        };
    }

    /**
     * Uses the same claim-then-delegate scheme as register, so an overlay and a safe area whose
     * keys have equal values collide within one scope.
     */
    public AutoCloseable registerSafeArea(UiKey relativeKey, HudSafeAreaProvider provider) {
        ensureOpen();
        Objects.requireNonNull(provider, "provider");
        claim(relativeKey);
        AutoCloseable delegate;
        try {
            delegate = manager.registerSafeArea(owner, identity, relativeKey, provider);
        } catch (RuntimeException | Error failure) {
            claims.remove(relativeKey.value());
            throw failure;
        }
        return new AutoCloseable() {
            private boolean released;

            @Override
            public void close() throws Exception {
                if (!released) {
                    released = true;
                    try {
                        delegate.close();
                    } finally {
                        // The key is freed even when the delegate's close throws; released is
                        // already true, so a second close will not retry.
                        HudScope.this.claims.remove(relativeKey.value());
                    }
                }
            }
        };
    }

    /**
     * The scope is checked both when the queue is obtained and on every send.
     */
    public HudNotificationQueue notifications() {
        ensureOpen();
        return notification -> {
            ensureOpen();
            manager.notify(owner, identity, notification);
        };
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set before the manager call, so a throwing closeScope still leaves the scope closed and
        // a repeat close returns at once.
        closed = true;
        // Handles closed later still try to remove their keys; removing a value from the cleared
        // set has no effect.
        claims.clear();
        manager.closeScope(identity);
    }

    /**
     * Set.add returns false for a value already present, and that return value is the duplicate
     * check.
     */
    private void claim(UiKey key) {
        if (!claims.add(key.value())) {
            throw new IllegalArgumentException("Duplicate HUD relative key for " + owner + ": " + key);
        }
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("HUD scope is closed");
        }
    }
}

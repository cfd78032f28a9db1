/*
 * Gives one owner its own key namespace and runs fragment composers inside it, turning any
 * non-fatal failure into a report. The constructor derives a fixed key prefix from the owner,
 * key() appends validated relative paths to it, and owns() tests keys against the same prefix.
 * compose() calls the composer with this scope, checks the returned tree, then rejects it if any
 * keyed node falls outside the prefix.
 */
package net.galvalor.brecher_core.ui.fragment;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiTreeValidator;

/** Namespaces a cooperating owner's UI keys and isolates fragment composition failures. */
public final class UiFragmentScope {
    private static final String RESERVED_PREFIX = "brecher:fragment/";
    private final ResourceLocation owner;
    private final String keyPrefix;

    public UiFragmentScope(ResourceLocation owner) {
        this.owner = Objects.requireNonNull(owner, "owner");
        // Each part carries its length, so the namespace/path boundary cannot be shifted: owner
        // ab:cd/e gives brecher:fragment/2-ab/4-cd/e.
        this.keyPrefix = RESERVED_PREFIX
            + owner.getNamespace().length() + "-" + owner.getNamespace()
            + "/" + owner.getPath().length() + "-" + owner.getPath();
    }

    public static UiFragmentScope of(ResourceLocation owner) { return new UiFragmentScope(owner); }

    public ResourceLocation owner() { return owner; }

    public UiKey key(String relativeKey) {
        Objects.requireNonNull(relativeKey, "relativeKey");
        // Rejects "", " ", "/a", "a/" and "a//b", so every appended segment is non-empty; "a/b"
        // becomes prefix/a/b.
        if (relativeKey.isBlank() || relativeKey.startsWith("/")
                || relativeKey.endsWith("/") || relativeKey.contains("//")) {
            throw new IllegalArgumentException("Fragment relative key must be non-blank and contain no empty path segments");
        }
        return UiKey.of(keyPrefix + "/" + relativeKey);
    }

    public UiKey key(UiKey relativeKey) { return key(Objects.requireNonNull(relativeKey, "relativeKey").value()); }

    public boolean owns(UiKey key) {
        // Demanding the slash after the prefix means a key must go beyond it, so the bare prefix
        // itself is not owned.
        return Objects.requireNonNull(key, "key").value().startsWith(keyPrefix + "/");
    }

    /** Validates the composed tree and checks that every key belongs to this scope; failures are reported, not thrown. */
    public Optional<UiNode> compose(UiFragmentComposer composer, Consumer<? super Throwable> failureReporter) {
        Objects.requireNonNull(composer, "composer");
        Objects.requireNonNull(failureReporter, "failureReporter");
        try {
            UiNode root = composer.compose(this);
            if (root == null) throw new IllegalStateException("UI fragment composer returned null");
            // An unkeyed root is refused even when all its children are scoped.
            if (root.key().isEmpty()) throw new IllegalArgumentException("UI fragment root requires a scoped UiKey");
            // The validator's map supplies the keyed nodes; each key must pass owns() or the whole
            // fragment is dropped.
            Map<UiKey, UiNode> keyed = UiTreeValidator.validate(root);
            for (UiKey key : keyed.keySet()) {
                if (!owns(key)) {
                    throw new IllegalArgumentException(
                        "UI fragment contains foreign UiKey '" + key + "' for owner '" + owner + "'");
                }
            }
            return Optional.of(root);
        } catch (Throwable fragmentFailure) {
            // Errors such as OutOfMemoryError are rethrown unreported; every other Throwable,
            // checked exceptions included, goes to the reporter and yields an empty result.
            if (fragmentFailure instanceof VirtualMachineError fatal) throw fatal;
            failureReporter.accept(fragmentFailure);
            return Optional.empty();
        }
    }

    public static Optional<UiNode> compose(
        ResourceLocation owner,
        UiFragmentComposer composer,
        Consumer<? super Throwable> failureReporter
    ) {
        return new UiFragmentScope(owner).compose(composer, failureReporter);
    }
}

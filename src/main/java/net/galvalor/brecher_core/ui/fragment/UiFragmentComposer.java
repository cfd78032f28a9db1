package net.galvalor.brecher_core.ui.fragment;

import net.galvalor.brecher_core.ui.UiNode;

/** Builds a UI fragment with stable keys already scoped to its owner. */
@FunctionalInterface
public interface UiFragmentComposer {
    /** @return a root whose keys are expected to be accepted by the supplied scope */
    UiNode compose(UiFragmentScope scope) throws Exception;
}

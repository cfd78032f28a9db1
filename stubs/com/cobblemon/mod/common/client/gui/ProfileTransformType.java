// Stand-in for Cobblemon's ProfileTransformType: only the transform the project draws models with.
package com.cobblemon.mod.common.client.gui;

public enum ProfileTransformType {
    PROFILE
}

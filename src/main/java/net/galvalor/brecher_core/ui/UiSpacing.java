/*
 * Five spacing sizes, from XS to XL in declaration order.
 */
package net.galvalor.brecher_core.ui;

public enum UiSpacing {
    XS,
    SM,
    MD,
    LG,
    XL
}

package net.galvalor.brecher_core.ui.hud;

import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.layout.UiLayoutResult;
import net.galvalor.brecher_core.ui.theme.UiTheme;

/** Owner, qualified key, resolved node, theme and layout for one overlay. */
public record HudOverlayFrame(ResourceLocation owner, UiKey qualifiedKey, HudOverlaySpec spec, UiNode tree, UiTheme theme, UiLayoutResult layout) {}

// Stand-in for Minecraft 1.21's NarrationElementOutput: where widgets put what should be narrated.
// It has one method, so a test can collect narration with a lambda.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}

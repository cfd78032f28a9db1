// Stand-in for Minecraft 1.21's CommonComponents: shared components and narration joining.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component NARRATION_SEPARATOR = Component.literal(". ");

    private CommonComponents() {
    }

    /** Joins the parts into one component, separated by ". ". */
    public static MutableComponent joinForNarration(Component... parts) {
        MutableComponent result = Component.empty();
        for (int index = 0; index < parts.length; index++) {
            if (index > 0) {
                result.append(NARRATION_SEPARATOR);
            }
            result.append(parts[index]);
        }
        return result;
    }
}

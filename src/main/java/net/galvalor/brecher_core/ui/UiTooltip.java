/*
 * Deep-copies Minecraft chat components into an immutable list of tooltip lines, and copies them
 * again each time the lines are read or joined. Each public entry point creates a fresh
 * CopyContext and walks every line through copyComponent, which rebuilds contents, style and
 * siblings. Hover events lead into item stacks, whose text, book, container, food and other data
 * components are copied in turn and can lead back into components. CopyContext tracks the objects
 * on the current recursion path and its depth, so a cycle or a graph nested more than 256 levels
 * deep throws IllegalArgumentException instead of overflowing the stack. Contents types,
 * translation arguments, NBT data sources and hover actions without a branch here are rejected
 * with IllegalArgumentException.
 */
package net.galvalor.brecher_core.ui;

import com.mojang.authlib.properties.PropertyMap;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.BlockDataSource;
import net.minecraft.network.chat.contents.DataSource;
import net.minecraft.network.chat.contents.EntityDataSource;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.NbtContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.ScoreContents;
import net.minecraft.network.chat.contents.SelectorContents;
import net.minecraft.network.chat.contents.StorageDataSource;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.AdventureModePredicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DebugStickState;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.SuspiciousStewEffects;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;

/**
 * A data carrier describing a multiline tooltip as {@link Component} lines. Lines are deep-copied on the
 * way in and on the way out, so callers never share mutable component state with the tooltip.
 */
public final class UiTooltip {

    /**
     * Upper bound on nested copyComponent and copyItemStack calls active at once;
     * CopyContext.enter throws when the depth already equals this value, so at most 256 levels are
     * entered.
     */
    private static final int MAX_GRAPH_DEPTH = 256;
    /**
     * Compared against the runtime class name of component contents; together with the type id
     * below, both must match before contents are passed through without copying.
     */
    private static final String NEOFORGE_INSERTING_CLASS =
        "net.neoforged.neoforge.common.util.InsertingContents";
    private static final String NEOFORGE_INSERTING_TYPE = "neoforge:inserting";

    /** A predefined empty tooltip. */
    public static final UiTooltip EMPTY = new UiTooltip(List.of());

    /**
     * Holds copies made at construction inside an unmodifiable list; the elements are
     * MutableComponents, so they are never handed out directly and lines() and joined() copy them
     * again.
     */
    private final List<Component> lines;

    /**
     * A null list or a null element throws NullPointerException. One CopyContext serves all lines,
     * because enter and leave undo each other: the same component instance on two lines is not
     * mistaken for a cycle.
     */
    public UiTooltip(final List<Component> lines) {
        Objects.requireNonNull(lines, "lines");
        CopyContext context = new CopyContext();
        final List<Component> copies = new ArrayList<>(lines.size());
        for (final Component line : lines) {
            copies.add(copyComponent(Objects.requireNonNull(line, "line"), context));
        }
        this.lines = List.copyOf(copies);
    }

    /** Builds a tooltip from one or more component lines. */
    public static UiTooltip of(final Component... lines) {
        // List.of rejects null elements, so a null array entry fails here with
        // NullPointerException before the constructor's own per-line check is reached.
        return new UiTooltip(List.of(lines));
    }

    /** Builds a single-line tooltip from a string (stored as a plain-text component). */
    public static UiTooltip of(final String line) {
        // A null string throws NullPointerException here rather than producing a literal
        // component.
        return of(Component.literal(Objects.requireNonNull(line, "line")));
    }

    /** Returns an immutable copy of the lines. */
    public List<Component> lines() {
        // Builds fresh copies on every call, so a caller that mutates the returned components
        // cannot affect this tooltip or what later callers receive.
        CopyContext context = new CopyContext();
        final List<Component> copies = new ArrayList<>(lines.size());
        for (final Component line : lines) {
            copies.add(copyComponent(line, context));
        }
        return List.copyOf(copies);
    }

    /**
     * True only when there are zero lines; a tooltip holding one line of empty text is not empty.
     */
    public boolean isEmpty() {
        return lines.isEmpty();
    }

    /**
     * Returns the tooltip joined into a single multiline {@link Component}. Copies of the lines are appended
     * to an empty parent, so each line keeps its own style; lines are separated by a plain {@code "\n"}.
     */
    public Component joined() {
        // For lines A, B and C the result is an empty parent whose siblings are A, "\n", B, "\n",
        // C; a tooltip with zero lines yields a bare empty component.
        CopyContext context = new CopyContext();
        final MutableComponent result = Component.empty();
        for (int index = 0; index < lines.size(); index++) {
            if (index > 0) {
                result.append("\n");
            }
            result.append(copyComponent(lines.get(index), context));
        }
        return result;
    }

    /**
     * Registers the component on the active path before recursing and removes it in the finally
     * block, so the context stays balanced even when a nested copy throws. Contents are copied
     * first, then the style (which can recurse through a hover event), then every sibling in its
     * original order; a null sibling throws NullPointerException.
     */
    private static MutableComponent copyComponent(Component component, CopyContext context) {
        context.enter(component, "Tooltip component graph contains a cycle");
        try {
            MutableComponent copy = MutableComponent.create(copyContents(component.getContents(), context))
                .setStyle(copyStyle(component.getStyle(), context));
            for (Component sibling : component.getSiblings()) {
                copy.append(copyComponent(Objects.requireNonNull(sibling, "component sibling"), context));
            }
            return copy;
        } finally {
            context.leave(component);
        }
    }

    /**
     * Dispatches on the concrete contents type and rebuilds each supported kind from its
     * accessors; null contents throw NullPointerException.
     */
    private static ComponentContents copyContents(ComponentContents contents, CopyContext context) {
        Objects.requireNonNull(contents, "component contents");
        if (contents instanceof PlainTextContents plainText) {
            return PlainTextContents.create(plainText.text());
        } else if (contents instanceof TranslatableContents translatable) {
            // Arguments can be nested components, which are copied with the same context so cycles
            // through arguments are detected, or immutable scalars, which are reused.
            Object[] arguments = translatable.getArgs();
            Object[] copiedArguments = new Object[arguments.length];
            for (int index = 0; index < arguments.length; index++) {
                copiedArguments[index] = copyTranslationArgument(arguments[index], context);
            }
            // The key and fallback are strings and are reused; only the argument array is new.
            return new TranslatableContents(translatable.getKey(), translatable.getFallback(), copiedArguments);
        } else if (contents instanceof KeybindContents keybind) {
            return new KeybindContents(keybind.getName());
        } else if (contents instanceof ScoreContents score) {
            return new ScoreContents(score.getName(), score.getObjective());
        } else if (contents instanceof SelectorContents selector) {
            // The separator is an optional component and is copied recursively; the selector
            // pattern string is reused.
            return new SelectorContents(selector.getPattern(), copyOptionalComponent(selector.getSeparator(), context));
        } else if (contents instanceof NbtContents nbt) {
            // The NBT path, interpreting flag and separator are carried over, and the data source
            // is rebuilt by copyDataSource.
            return new NbtContents(
                nbt.getNbtPath(),
                nbt.isInterpreting(),
                copyOptionalComponent(nbt.getSeparator(), context),
                copyDataSource(nbt.getDataSource()));
        } else if (isNeoForgeInsertingContents(contents)) {
            // NeoForge's inserting contents are shared as-is rather than copied.
            return contents;
        }
        // The message carries both the class name and the content type id, so an unsupported kind
        // can be identified from the exception alone.
        throw new IllegalArgumentException("Unsupported tooltip component contents: "
            + contents.getClass().getName() + " (type " + contentTypeId(contents) + ")");
    }

    /**
     * Components are copied recursively and whitelisted scalars are returned unchanged. Any other
     * object, for example a Character or a list, throws IllegalArgumentException naming its class.
     */
    private static Object copyTranslationArgument(Object argument, CopyContext context) {
        if (argument instanceof Component component) {
            return copyComponent(component, context);
        } else if (isImmutableTranslationPrimitive(argument)) {
            return argument;
        }
        String type = argument == null ? "null" : argument.getClass().getName();
        throw new IllegalArgumentException("Unsupported tooltip translation argument: " + type);
    }

    /**
     * Accepts null and the listed JDK value types, all of which are immutable, so returning the
     * same reference cannot expose shared mutable state.
     */
    private static boolean isImmutableTranslationPrimitive(Object argument) {
        return argument == null
            || argument instanceof String
            || argument instanceof Boolean
            || argument instanceof Byte
            || argument instanceof Short
            || argument instanceof Integer
            || argument instanceof Long
            || argument instanceof Float
            || argument instanceof Double
            || argument instanceof BigInteger
            || argument instanceof BigDecimal;
    }

    /**
     * An empty Optional stays empty; a present value is copied through the same context, so a
     * cycle passing through a separator or an entity name is still caught.
     */
    private static Optional<Component> copyOptionalComponent(
            Optional<Component> component,
            CopyContext context) {
        Objects.requireNonNull(component, "optional component");
        return component.map(value -> copyComponent(value, context));
    }

    /**
     * Each supported data source is rebuilt from its pattern or id; any other DataSource
     * implementation throws IllegalArgumentException naming its class.
     */
    private static DataSource copyDataSource(DataSource source) {
        Objects.requireNonNull(source, "NBT data source");
        if (source instanceof BlockDataSource block) {
            return new BlockDataSource(block.posPattern());
        } else if (source instanceof EntityDataSource entity) {
            return new EntityDataSource(entity.selectorPattern());
        } else if (source instanceof StorageDataSource storage) {
            return new StorageDataSource(storage.id());
        }
        throw new IllegalArgumentException("Unsupported tooltip NBT data source: "
            + source.getClass().getName());
    }

    // Keep the same optional scalar fields (click, insertion, font) shared by the original style.
    private static Style copyStyle(Style style, CopyContext context) {
        // Without a hover event the same Style object is returned; otherwise only the hover event
        // is replaced by a copy, and the remaining fields carry over through withHoverEvent.
        Objects.requireNonNull(style, "component style");
        HoverEvent hoverEvent = style.getHoverEvent();
        if (hoverEvent == null) {
            return style;
        }
        return style.withHoverEvent(null)
            .withHoverEvent(copyHoverEvent(hoverEvent, context));
    }

    /**
     * Only SHOW_TEXT, SHOW_ENTITY and SHOW_ITEM are handled. For entities the type and id are
     * reused and only the optional name is copied; for items the stack is deep-copied. Any other
     * action throws IllegalArgumentException with its serialized name.
     */
    private static HoverEvent copyHoverEvent(HoverEvent hoverEvent, CopyContext context) {
        HoverEvent.Action<?> action = hoverEvent.getAction();
        if (action == HoverEvent.Action.SHOW_TEXT) {
            Component value = Objects.requireNonNull(
                hoverEvent.getValue(HoverEvent.Action.SHOW_TEXT), "SHOW_TEXT hover value");
            return new HoverEvent(HoverEvent.Action.SHOW_TEXT, copyComponent(value, context));
        } else if (action == HoverEvent.Action.SHOW_ENTITY) {
            HoverEvent.EntityTooltipInfo value = Objects.requireNonNull(
                hoverEvent.getValue(HoverEvent.Action.SHOW_ENTITY),
                "SHOW_ENTITY hover value");
            return new HoverEvent(HoverEvent.Action.SHOW_ENTITY,
                new HoverEvent.EntityTooltipInfo(value.type, value.id, copyOptionalComponent(value.name, context)));
        } else if (action == HoverEvent.Action.SHOW_ITEM) {
            HoverEvent.ItemStackInfo value = Objects.requireNonNull(
                hoverEvent.getValue(HoverEvent.Action.SHOW_ITEM),
                "SHOW_ITEM hover value");
            return new HoverEvent(HoverEvent.Action.SHOW_ITEM,
                new HoverEvent.ItemStackInfo(copyItemStack(value.getItemStack(), context)));
        }
        throw new IllegalArgumentException("Unsupported tooltip hover action: "
            + action.getSerializedName());
    }

    /**
     * The stack itself is entered on the active path, so a stack nested in its own bundle,
     * container, charged projectiles or food conversion throws. The copy starts as a shallow copy,
     * then each component type handled below is overwritten with a freshly built value; types not
     * handled keep whatever the shallow copy holds.
     */
    private static ItemStack copyItemStack(ItemStack source, CopyContext context) {
        Objects.requireNonNull(source, "SHOW_ITEM stack");
        context.enter(source, "Tooltip item graph contains a cycle");
        try {
            ItemStack copy = source.isEmpty()
            // `copy()` returns EMPTY, so a supported patch on an empty stack needs constructor copying.
            ? new ItemStack(source.getItemHolder(), source.getCount(), source.getComponentsPatch())
            : source.copy();
            // Custom and item names are components and are copied with the shared context, so
            // hover events inside them are copied as well.
            copyComponentValue(source, copy, DataComponents.CUSTOM_NAME, context);
            copyComponentValue(source, copy, DataComponents.ITEM_NAME, context);
            // Adventure predicates are copied by an NBT codec round trip in
            // AdventurePredicateCopier.
            copyAdventurePredicate(source, copy, DataComponents.CAN_PLACE_ON);
            copyAdventurePredicate(source, copy, DataComponents.CAN_BREAK);
            // Wrapping in Mutable and calling toImmutable yields a new enchantment collection
            // object for the copy.
            ItemEnchantments enchantments = source.get(DataComponents.ENCHANTMENTS);
            if (enchantments != null) {
                copy.set(DataComponents.ENCHANTMENTS,
                    new ItemEnchantments.Mutable(enchantments).toImmutable());
            }
            ItemEnchantments storedEnchantments = source.get(DataComponents.STORED_ENCHANTMENTS);
            if (storedEnchantments != null) {
                copy.set(DataComponents.STORED_ENCHANTMENTS,
                    new ItemEnchantments.Mutable(storedEnchantments).toImmutable());
            }
            // The modifier list is copied into a new unmodifiable list; the individual modifier
            // entries are reused, along with the showInTooltip flag.
            ItemAttributeModifiers attributeModifiers = source.get(DataComponents.ATTRIBUTE_MODIFIERS);
            if (attributeModifiers != null) {
                copy.set(DataComponents.ATTRIBUTE_MODIFIERS,
                    new ItemAttributeModifiers(List.copyOf(attributeModifiers.modifiers()),
                        attributeModifiers.showInTooltip()));
            }
            FoodProperties food = source.get(DataComponents.FOOD);
            if (food != null) {
                // copyFood recursively copies the conversion stack, so it shares this call's cycle
                // and depth tracking.
                copy.set(DataComponents.FOOD, copyFood(food, context));
            }
            Tool tool = source.get(DataComponents.TOOL);
            if (tool != null) {
                // The rule list is copied into a new list; the rules themselves, the default
                // mining speed and the damage per block are reused.
                copy.set(DataComponents.TOOL,
                    new Tool(List.copyOf(tool.rules()), tool.defaultMiningSpeed(), tool.damagePerBlock()));
            }
            ItemLore lore = source.get(DataComponents.LORE);
            if (lore != null) {
                // Both the plain lines and the styled lines are copied component by component.
                copy.set(DataComponents.LORE,
                    new ItemLore(copyComponents(lore.lines(), context),
                        copyComponents(lore.styledLines(), context)));
            }
            WrittenBookContent writtenBook = source.get(DataComponents.WRITTEN_BOOK_CONTENT);
            if (writtenBook != null) {
                // Each page's raw component and optional filtered component are copied; the title,
                // author, generation and resolved flag are reused.
                List<Filterable<Component>> pages = writtenBook.pages().stream()
                    .map(page -> new Filterable<>(
                        copyComponent(page.raw(), context),
                        copyOptionalComponent(page.filtered(), context)))
                    .toList();
                copy.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                    writtenBook.title(), writtenBook.author(), writtenBook.generation(), pages,
                    writtenBook.resolved()));
            }
            WritableBookContent writableBook = source.get(DataComponents.WRITABLE_BOOK_CONTENT);
            if (writableBook != null) {
                // Pages are plain-text Filterable entries, so only the list is copied and the
                // entries are reused.
                copy.set(DataComponents.WRITABLE_BOOK_CONTENT,
                    new WritableBookContent(List.copyOf(writableBook.pages())));
            }
            ChargedProjectiles projectiles = source.get(DataComponents.CHARGED_PROJECTILES);
            if (projectiles != null) {
                // Each projectile stack is copied recursively with the shared context.
                copy.set(DataComponents.CHARGED_PROJECTILES,
                    ChargedProjectiles.of(projectiles.getItems().stream()
                        .map(item -> copyItemStack(item, context))
                        .toList()));
            }
            BundleContents bundleContents = source.get(DataComponents.BUNDLE_CONTENTS);
            if (bundleContents != null) {
                // The list is presized from the bundle's size and filled with recursive copies in
                // the original order.
                List<ItemStack> items = new ArrayList<>(bundleContents.size());
                for (ItemStack item : bundleContents.items()) {
                    items.add(copyItemStack(item, context));
                }
                copy.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.copyOf(items)));
            }
            ItemContainerContents container = source.get(DataComponents.CONTAINER);
            if (container != null) {
                // Container slots are streamed, each stack is copied recursively, and the results
                // are rebuilt through fromItems.
                copy.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(
                    container.stream().map(item -> copyItemStack(item, context)).toList()));
            }
            PotionContents potionContents = source.get(DataComponents.POTION_CONTENTS);
            if (potionContents != null) {
                // The potion holder and custom color are reused; each custom effect is rebuilt
                // through the MobEffectInstance copy constructor.
                copy.set(DataComponents.POTION_CONTENTS, new PotionContents(
                    potionContents.potion(), potionContents.customColor(),
                    potionContents.customEffects().stream().map(MobEffectInstance::new).toList()));
            }
            SuspiciousStewEffects stewEffects = source.get(DataComponents.SUSPICIOUS_STEW_EFFECTS);
            if (stewEffects != null) {
                // The effect list is copied into a new list; its entries are reused.
                copy.set(DataComponents.SUSPICIOUS_STEW_EFFECTS,
                    new SuspiciousStewEffects(List.copyOf(stewEffects.effects())));
            }
            MapDecorations mapDecorations = source.get(DataComponents.MAP_DECORATIONS);
            if (mapDecorations != null) {
                // Map.copyOf makes a new unmodifiable map; the decoration entries are reused.
                copy.set(DataComponents.MAP_DECORATIONS,
                    new MapDecorations(Map.copyOf(mapDecorations.decorations())));
            }
            FireworkExplosion explosion = source.get(DataComponents.FIREWORK_EXPLOSION);
            if (explosion != null) {
                copy.set(DataComponents.FIREWORK_EXPLOSION, copyFireworkExplosion(explosion));
            }
            Fireworks fireworks = source.get(DataComponents.FIREWORKS);
            if (fireworks != null) {
                // The flight duration is reused and each explosion gets fresh color lists through
                // copyFireworkExplosion.
                copy.set(DataComponents.FIREWORKS, new Fireworks(
                    fireworks.flightDuration(),
                    fireworks.explosions().stream().map(UiTooltip::copyFireworkExplosion).toList()));
            }
            ResolvableProfile profile = source.get(DataComponents.PROFILE);
            if (profile != null) {
                // The properties are copied into a new PropertyMap so the copied profile does not
                // hold the source's property map; the name and id are reused.
                PropertyMap properties = new PropertyMap();
                properties.putAll(profile.properties());
                copy.set(DataComponents.PROFILE,
                    new ResolvableProfile(profile.name(), profile.id(), properties));
            }
            BannerPatternLayers bannerPatterns = source.get(DataComponents.BANNER_PATTERNS);
            if (bannerPatterns != null) {
                // The layer list is copied into a new unmodifiable list; the layers are reused.
                copy.set(DataComponents.BANNER_PATTERNS,
                    new BannerPatternLayers(List.copyOf(bannerPatterns.layers())));
            }
            List<ResourceLocation> recipes = source.get(DataComponents.RECIPES);
            if (recipes != null) {
                // The recipe id list is copied; ResourceLocation ids are reused.
                copy.set(DataComponents.RECIPES, List.copyOf(recipes));
            }
            BlockItemStateProperties blockState = source.get(DataComponents.BLOCK_STATE);
            if (blockState != null) {
                // The block state property map is copied into a new unmodifiable map.
                copy.set(DataComponents.BLOCK_STATE,
                    new BlockItemStateProperties(Map.copyOf(blockState.properties())));
            }
            DebugStickState debugStickState = source.get(DataComponents.DEBUG_STICK_STATE);
            if (debugStickState != null) {
                // The debug stick's property map is copied into a new unmodifiable map.
                copy.set(DataComponents.DEBUG_STICK_STATE,
                    new DebugStickState(Map.copyOf(debugStickState.properties())));
            }
            List<BeehiveBlockEntity.Occupant> bees = source.get(DataComponents.BEES);
            if (bees != null) {
                // Each occupant's entity data is rebuilt from copyTag, so NBT is not shared; the
                // tick counters are reused.
                copy.set(DataComponents.BEES,
                    bees.stream()
                        .map(occupant -> new BeehiveBlockEntity.Occupant(
                            CustomData.of(occupant.entityData().copyTag()),
                            occupant.ticksInHive(),
                            occupant.minTicksInHive()))
                        .toList());
            }
            // The four NBT-backed component types are copied through copyCustomData, each with its
            // own tag copy.
            copyCustomData(source, copy, DataComponents.CUSTOM_DATA);
            copyCustomData(source, copy, DataComponents.ENTITY_DATA);
            copyCustomData(source, copy, DataComponents.BUCKET_ENTITY_DATA);
            copyCustomData(source, copy, DataComponents.BLOCK_ENTITY_DATA);
            return copy;
        } finally {
            context.leave(source);
        }
    }

    /**
     * Copies a component-valued data component when it is present; when it is absent the target is
     * left as the shallow copy had it.
     */
    private static void copyComponentValue(
            ItemStack source,
            ItemStack target,
            DataComponentType<Component> type,
            CopyContext context) {
        Component value = source.get(type);
        if (value != null) {
            target.set(type, copyComponent(value, context));
        }
    }

    /**
     * When the predicate is absent nothing is written to the target.
     */
    private static void copyAdventurePredicate(
            ItemStack source,
            ItemStack target,
            DataComponentType<AdventureModePredicate> type) {
        AdventureModePredicate predicate = source.get(type);
        if (predicate != null) {
            target.set(type, AdventurePredicateCopier.copy(predicate));
        }
    }

    /**
     * The conversion stack, if any, is copied through copyItemStack with the same context, and
     * each effect through copyFoodEffect; nutrition, saturation, the always-eat flag and eating
     * time are reused.
     */
    private static FoodProperties copyFood(FoodProperties food, CopyContext context) {
        Optional<ItemStack> converted = food.usingConvertsTo()
            .map(stack -> copyItemStack(stack, context));
        List<FoodProperties.PossibleEffect> effects = food.effects().stream()
            .map(UiTooltip::copyFoodEffect)
            .toList();
        return new FoodProperties(
                food.nutrition(),
                food.saturation(),
                food.canAlwaysEat(),
                food.eatSeconds(),
                converted,
                effects);
    }

    private static FoodProperties.PossibleEffect copyFoodEffect(FoodProperties.PossibleEffect effect) {
        // The MobEffectInstance copy constructor gives a snapshot detached from the source's
        // instance.
        MobEffectInstance immutableSnapshot = new MobEffectInstance(effect.effect());
        // The factory adapts to whichever constructor the loader's PossibleEffect exposes.
        return FoodEffectFactory.create(immutableSnapshot, effect.probability());
    }

    /**
     * The color and fade color lists are rebuilt as new IntArrayLists; the shape and the trail and
     * twinkle flags are reused.
     */
    private static FireworkExplosion copyFireworkExplosion(FireworkExplosion explosion) {
        return new FireworkExplosion(
            explosion.shape(),
            new IntArrayList(explosion.colors()),
            new IntArrayList(explosion.fadeColors()),
            explosion.hasTrail(),
            explosion.hasTwinkle());
    }

    /**
     * Copies every component in order with the shared context and returns an unmodifiable list; it
     * is used for the two lore lists.
     */
    private static List<Component> copyComponents(List<Component> components, CopyContext context) {
        List<Component> copy = new ArrayList<>(components.size());
        for (Component component : components) {
            copy.add(copyComponent(component, context));
        }
        return List.copyOf(copy);
    }

    /**
     * copyTag gives the target its own tag, so edits to the copy's NBT do not reach the source.
     */
    private static void copyCustomData(
            ItemStack source,
            ItemStack target,
            DataComponentType<CustomData> type) {
        CustomData data = source.get(type);
        if (data != null) {
            target.set(type, CustomData.of(data.copyTag()));
        }
    }

    private static boolean isNeoForgeInsertingContents(ComponentContents contents) {
        // Matched by class name and type id, without a compile dependency on NeoForge classes.
        return contents.getClass().getName().equals(NEOFORGE_INSERTING_CLASS)
            && NEOFORGE_INSERTING_TYPE.equals(contentTypeId(contents));
    }

    /**
     * A null content type becomes the text "<null>", so building the error message never throws,
     * and the inserting-contents check simply fails.
     */
    private static String contentTypeId(ComponentContents contents) {
        ComponentContents.Type<?> type = contents.type();
        return type == null ? "<null>" : String.valueOf(type.id());
    }

    /**
     * Per-call recursion state. An IdentityHashMap is used, so only the same instance counts as a
     * cycle, not an equal one. Entries are removed on leave, so the map holds only the current
     * path and a subtree shared in two places is copied twice rather than rejected.
     */
    private static final class CopyContext {
        private final IdentityHashMap<Object, Boolean> active = new IdentityHashMap<>();
        private int depth;

        /**
         * The cycle check runs before the depth check; with a limit of 256, the 257th nested enter
         * throws even when there is no cycle.
         */
        private void enter(Object value, String cycleMessage) {
            if (active.containsKey(value)) {
                throw new IllegalArgumentException(cycleMessage);
            } else if (depth == MAX_GRAPH_DEPTH) {
                throw new IllegalArgumentException(
                    "Tooltip graph exceeds maximum depth of " + MAX_GRAPH_DEPTH + " (possibly cyclic)");
            }
            active.put(value, Boolean.TRUE);
            depth++;
        }

        /**
         * Must be paired with enter in a finally block; otherwise the depth stays raised and the
         * object stays marked as active.
         */
        private void leave(Object value) {
            active.remove(value);
            depth--;
        }
    }

    /** Creates food effects through whichever PossibleEffect constructor (instance or supplier) is available. */
    private static final class FoodEffectFactory {
        /**
         * Resolved once when the class is initialized; if no constructor matches, the exception
         * from findConstructor surfaces as an ExceptionInInitializerError on first use.
         */
        private static final Constructor<?> CONSTRUCTOR = findConstructor();
        /**
         * findConstructor guarantees that the first parameter is either MobEffectInstance or
         * Supplier, so this flag selects between the two forms.
         */
        private static final boolean USES_SUPPLIER = CONSTRUCTOR.getParameterTypes()[0]
            == Supplier.class;

        @SuppressWarnings("unchecked")
        private static FoodProperties.PossibleEffect create(MobEffectInstance effect, float probability) {
            // With the supplier form, each get() returns a new copy of the snapshot, so consumers
            // never receive the snapshot instance itself.
            Object materialized = USES_SUPPLIER
            ? (Supplier<MobEffectInstance>) () -> new MobEffectInstance(effect)
            : effect;
            try {
                // The float probability is boxed for the varargs call and unboxed again by
                // newInstance.
                return (FoodProperties.PossibleEffect) CONSTRUCTOR.newInstance(materialized, probability);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Unable to copy food effect for this loader", exception);
            }
        }

        /**
         * Scans only public constructors and returns the first one of shape (MobEffectInstance or
         * Supplier, float), in the order reflection returns them.
         */
        private static Constructor<?> findConstructor() {
            for (Constructor<?> constructor : FoodProperties.PossibleEffect.class.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 2
                && parameters[1] == float.class
                && (parameters[0] == MobEffectInstance.class || parameters[0] == Supplier.class)) {
                    return constructor;
                }
            }
            throw new IllegalStateException("No supported food-effect constructor for this loader");
        }
    }

    /** Deep-copies adventure predicates by round-tripping them through their NBT codec. */
    private static final class AdventurePredicateCopier {
        // The predicate codec may reference blocks, so the ops carry a block registry lookup.
        private static final RegistryOps<Tag> OPS = HolderLookup.Provider.create(
            Stream.of(BuiltInRegistries.BLOCK.asLookup()))
            .createSerializationContext(NbtOps.INSTANCE);

        /**
         * Encodes the predicate to NBT, then parses a copy of that tag back into a new predicate;
         * a failure at either step throws IllegalArgumentException carrying the codec's message.
         */
        private static AdventureModePredicate copy(AdventureModePredicate predicate) {
            Tag encoded = AdventureModePredicate.CODEC.encodeStart(OPS, predicate)
                .getOrThrow(message -> new IllegalArgumentException(
                    "Unsupported tooltip adventure predicate: " + message));
            return AdventureModePredicate.CODEC.parse(OPS, encoded.copy())
                .getOrThrow(message -> new IllegalArgumentException(
                    "Unsupported tooltip adventure predicate: " + message));
        }
    }
}

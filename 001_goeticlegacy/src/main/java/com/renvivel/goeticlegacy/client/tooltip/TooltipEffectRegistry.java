/*
 * Maps item registry ids to tooltip effects and decides which effect a given stack's tooltip
 * should use. Mappings come from the static block and from registerItem or registerFontTheme,
 * which first turns a font material into its matching effect. resolve checks any effect set on
 * TooltipEffectContext before it falls back to the item mapping.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.renvivel.goeticlegacy.client.font.FontEffectRegistry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class TooltipEffectRegistry {
    public enum Effect {
        NONE,
        STARFIELD,
        NIGHT_CUBE,
        NIGHT_CUBE_SPELLSTONE,
        NIGHT_CUBE_SCROLL,
        NIGHT_CUBE_BOOK,
        ECHO_PREVIEW,
        CONSTRUCTION_PREVIEW,
        UNHOLY_SCROLL,
        LIFE_VESSEL,
        FONT_TRANSCENDENT,
        FONT_NEON,
        FONT_PULSE,
        FONT_JADE,
        FONT_VOID,
        FONT_WIND
    }

    /**
     * Insertion order is kept, so itemEffects reports mappings in registration order. Several ids
     * may share one effect, as the three LIFE_VESSEL entries do.
     */
    private static final Map<ResourceLocation, Effect> ITEM_EFFECTS = new LinkedHashMap<>();

    static {
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "dream_sakura"), Effect.STARFIELD);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "night_cube"), Effect.NIGHT_CUBE);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "old_world_echo"), Effect.ECHO_PREVIEW);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "construction_blueprint"), Effect.CONSTRUCTION_PREVIEW);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "unholy_scrow"), Effect.UNHOLY_SCROLL);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "phylactery"), Effect.LIFE_VESSEL);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "cursed_metal_lantern"), Effect.LIFE_VESSEL);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "dark_alloy_lantern"), Effect.LIFE_VESSEL);
    }

    private TooltipEffectRegistry() {}

    /** Adds an item-specific tooltip effect without replacing existing mappings. */
    public static void registerItem(ResourceLocation itemId, Effect effect) {
        if (effect == Effect.NONE) {
            throw new IllegalArgumentException("Cannot register NONE");
        }
        // putIfAbsent keeps the first mapping. Registering the same id with the same effect again
        // does nothing, while a different effect throws and leaves the original mapping in place.
        Effect previous = ITEM_EFFECTS.putIfAbsent(itemId, effect);
        if (previous != null && previous != effect) {
            throw new IllegalArgumentException("Tooltip effect already registered for " + itemId);
        }
    }

    /** Registers the companion tooltip material that matches a font material. */
    public static void registerFontTheme(
            ResourceLocation itemId,
            FontEffectRegistry.Material material
    ) {
        // NONE is checked here too, so the error names the font material rather than giving the
        // generic message from registerItem.
        Effect effect = fontTheme(material);
        if (effect == Effect.NONE) {
            throw new IllegalArgumentException(
                    "Font material NONE has no companion tooltip surface"
            );
        }
        registerItem(itemId, effect);
    }

    /**
     * Resolves the effect for an item stack.
     */
    public static Effect resolve(ItemStack stack) {
        // A scoped effect overrides the item mapping, even for stacks that have no registered
        // effect.
        Effect scoped = TooltipEffectContext.effect();
        if (scoped != Effect.NONE) {
            return scoped;
        }
        if (stack.m_41619_()) {
            return Effect.NONE;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item with no registry key, or with no mapping, falls back to NONE.
        return id != null ? ITEM_EFFECTS.getOrDefault(id, Effect.NONE) : Effect.NONE;
    }

    public static Map<ResourceLocation, Effect> itemEffects() {
        // This is a read-only view over the live map, so later registrations still show through
        // it.
        return Collections.unmodifiableMap(ITEM_EFFECTS);
    }

    public static Effect fontTheme(FontEffectRegistry.Material material) {
        return switch (material) {
            case TRANSCENDENT -> Effect.FONT_TRANSCENDENT;
            case NEON -> Effect.FONT_NEON;
            case PULSE -> Effect.FONT_PULSE;
            case JADE -> Effect.FONT_JADE;
            // The starfield font material reuses the shared STARFIELD surface instead of a FONT_
            // variant.
            case STARFIELD -> Effect.STARFIELD;
            case VOID -> Effect.FONT_VOID;
            case WIND -> Effect.FONT_WIND;
            case NONE -> Effect.NONE;
        };
    }
}

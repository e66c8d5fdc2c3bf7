/*
 * Maps items to tooltip visual effects, either by a fixed item registration or by a font material
 * turned into its matching tooltip surface. Registrations from the static block and from callers
 * go into one shared map, which resolve reads by the stack's registry key. A non-NONE effect
 * scoped through TooltipEffectContext takes precedence over any item mapping.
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
     * Keyed by item registry id; insertion order is kept, so itemEffects iterates in registration
     * order, starting with the static block's entries.
     */
    private static final Map<ResourceLocation, Effect> ITEM_EFFECTS = new LinkedHashMap<>();

    static {
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "dream_sakura"),
                Effect.STARFIELD);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "night_cube"),
                Effect.NIGHT_CUBE);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "old_world_echo"),
                Effect.ECHO_PREVIEW);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "construction_blueprint"),
                Effect.CONSTRUCTION_PREVIEW);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "unholy_scrow"),
                Effect.UNHOLY_SCROLL);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "phylactery"),
                Effect.LIFE_VESSEL);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "cursed_metal_lantern"),
                Effect.LIFE_VESSEL);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "dark_alloy_lantern"),
                Effect.LIFE_VESSEL);
    }

    /** Registers an item's tooltip effect; registering a different effect for the same item fails. */
    public static void registerItem(ResourceLocation itemId, Effect effect) {
        // NONE is what resolve returns for "no effect", so storing it would be indistinguishable
        // from having no entry.
        if (effect == Effect.NONE) {
            throw new IllegalArgumentException("Cannot register NONE");
        }
        // putIfAbsent keeps the first mapping; registering the same item again with the same
        // effect is a silent no-op, while a different effect throws.
        Effect previous = ITEM_EFFECTS.putIfAbsent(itemId, effect);
        if (previous != null && previous != effect) {
            throw new IllegalArgumentException(
                    "Tooltip effect already registered for " + itemId);
        }
    }

    /** Registers the tooltip surface matching a font material; materials without one are rejected. */
    public static void registerFontTheme(ResourceLocation itemId,
                                         FontEffectRegistry.Material material) {
        // Only NONE, VOID_DREAM and VOID_DREAM_LORE map to NONE here, so only those materials are
        // rejected.
        Effect effect = fontTheme(material);
        if (effect == Effect.NONE) {
            throw new IllegalArgumentException(
                    "Font material NONE has no companion tooltip surface");
        }
        registerItem(itemId, effect);
    }

    public static Effect resolve(ItemStack stack) {
        Effect scoped = TooltipEffectContext.effect();
        // A scoped effect wins even for an empty stack or an unregistered item.
        if (scoped != Effect.NONE) return scoped;
        if (stack.m_41619_()) return Effect.NONE;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Items with no registry key or no registered effect fall back to NONE.
        return id != null
                ? ITEM_EFFECTS.getOrDefault(id, Effect.NONE)
                : Effect.NONE;
    }

    public static Map<ResourceLocation, Effect> itemEffects() {
        // Callers get a read-only view of the live map, so later registrations still show through
        // it.
        return Collections.unmodifiableMap(ITEM_EFFECTS);
    }

    public static Effect fontTheme(FontEffectRegistry.Material material) {
        // The switch expression must cover every Material constant, so adding a constant without a
        // case here fails to compile.
        return switch (material) {
            case TRANSCENDENT -> Effect.FONT_TRANSCENDENT;
            case NEON -> Effect.FONT_NEON;
            case PULSE -> Effect.FONT_PULSE;
            case JADE -> Effect.FONT_JADE;
            // STARFIELD reuses the item-level effect instead of a FONT_ variant.
            case STARFIELD -> Effect.STARFIELD;
            case VOID -> Effect.FONT_VOID;
            case WIND -> Effect.FONT_WIND;
            case NONE, VOID_DREAM, VOID_DREAM_LORE -> Effect.NONE;
        };
    }

    private TooltipEffectRegistry() {
    }
}

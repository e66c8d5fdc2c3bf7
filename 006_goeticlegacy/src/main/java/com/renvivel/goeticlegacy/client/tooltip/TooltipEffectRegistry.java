/*
 * Maps item registry ids to tooltip background effects and decides which effect a given stack
 * should show. A scoped effect from TooltipEffectContext wins over the per-item table, and only
 * when that is NONE is the stack's item id looked up, with NONE as the fallback. Font materials
 * reach the same table through fontTheme, which turns each material into its companion effect
 * before registering it.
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
        UNHOLY_SCROLL,
        LIFE_VESSEL,
        FONT_TRANSCENDENT,
        FONT_NEON,
        FONT_PULSE,
        FONT_JADE,
        FONT_VOID
    }

    /**
     * Insertion-ordered, so itemEffects lists entries in the order they were registered, starting
     * with the five defaults below.
     */
    private static final Map<ResourceLocation, Effect> ITEM_EFFECTS = new LinkedHashMap<>();

    static {
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "dream_sakura"), Effect.STARFIELD);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "night_cube"), Effect.NIGHT_CUBE);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "old_world_echo"), Effect.ECHO_PREVIEW);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "unholy_scroll"), Effect.UNHOLY_SCROLL);
        registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "phylactery"), Effect.LIFE_VESSEL);
    }

    /**
     * Registering an id again with the same effect does nothing, while a different effect for a
     * known id throws and the first mapping stays in place. NONE is refused because resolve
     * already returns NONE to mean that no effect applies.
     */
    public static void registerItem(ResourceLocation itemId, Effect effect) {
        if (effect == Effect.NONE) {
            throw new IllegalArgumentException("Cannot register NONE");
        }
        Effect previous = ITEM_EFFECTS.putIfAbsent(itemId, effect);
        if (previous != null && previous != effect) {
            throw new IllegalArgumentException("Tooltip effect already registered for " + itemId);
        }
    }

    /**
     * The material is converted first, so a STARFIELD material registers the shared STARFIELD
     * effect rather than a FONT_ one. Re-registering dream_sakura this way is therefore accepted
     * as the same effect.
     */
    public static void registerFontTheme(ResourceLocation itemId, FontEffectRegistry.Material material) {
        Effect effect = fontTheme(material);
        if (effect == Effect.NONE) {
            throw new IllegalArgumentException("Font material NONE has no companion tooltip surface");
        }
        registerItem(itemId, effect);
    }

    /**
     * An active scoped effect applies to every stack, including ones the check below rejects.
     */
    public static Effect resolve(ItemStack stack) {
        Effect scoped = TooltipEffectContext.effect();
        if (scoped != Effect.NONE) {
            return scoped;
        }
        // Stacks that fail this check skip the registry lookup and get no effect.
        if (stack.m_41619_()) {
            return Effect.NONE;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item with no registry key, or one never registered here, resolves to NONE.
        return id != null ? ITEM_EFFECTS.getOrDefault(id, Effect.NONE) : Effect.NONE;
    }

    /**
     * Read-only view over the live map, so later registrations show through it.
     */
    public static Map<ResourceLocation, Effect> itemEffects() {
        return Collections.unmodifiableMap(ITEM_EFFECTS);
    }

    /**
     * Each material has an effect. STARFIELD reuses the item effect of the same name, and NONE
     * maps to NONE, which registerFontTheme refuses.
     */
    public static Effect fontTheme(FontEffectRegistry.Material material) {
        return switch (material) {
            case TRANSCENDENT -> Effect.FONT_TRANSCENDENT;
            case NEON -> Effect.FONT_NEON;
            case PULSE -> Effect.FONT_PULSE;
            case JADE -> Effect.FONT_JADE;
            case STARFIELD -> Effect.STARFIELD;
            case VOID -> Effect.FONT_VOID;
            case NONE -> Effect.NONE;
        };
    }

    private TooltipEffectRegistry() {}
}

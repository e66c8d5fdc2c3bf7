/*
 * Maps item ids to tooltip Effect presets, with eight items registered in a static block. resolve
 * first honors an effect scoped by TooltipEffectContext. Otherwise it looks up the stack's
 * registry id in the table, falling back to NONE. registerFontTheme uses fontTheme to turn a font
 * material into its preset and rejects materials that have none.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.renvivel.goeticlegacy.client.font.FontEffectRegistry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Client-side registry for simple tooltip presets and representative Font materials. */
public final class TooltipEffectRegistry {
  public enum Effect {
    NONE, STARFIELD, NIGHT_CUBE, NIGHT_CUBE_SPELLSTONE,
    NIGHT_CUBE_SCROLL, NIGHT_CUBE_BOOK,
    ECHO_PREVIEW, CONSTRUCTION_PREVIEW, UNHOLY_SCROLL, LIFE_VESSEL,
    FONT_TRANSCENDENT, FONT_NEON, FONT_PULSE, FONT_JADE, FONT_ENDER,
    FONT_WIND
  }

  /**
   * Insertion order is kept, so itemEffects lists entries in registration order.
   */
  private static final Map<ResourceLocation, Effect> ITEM_EFFECTS = new LinkedHashMap<>();
  static {
    registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "dream_sakura"), Effect.STARFIELD);
    registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "night_cube"), Effect.NIGHT_CUBE);
    registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "old_world_echo"), Effect.ECHO_PREVIEW);
    registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "construction_blueprint"), Effect.CONSTRUCTION_PREVIEW);
    registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "unholy_scrow"), Effect.UNHOLY_SCROLL);
    // Several items may share one effect; conflicts are detected per item id only.
    registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "phylactery"), Effect.LIFE_VESSEL);
    registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "cursed_metal_lantern"), Effect.LIFE_VESSEL);
    registerItem(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "dark_alloy_lantern"), Effect.LIFE_VESSEL);
  }

  public static void registerItem(ResourceLocation itemId, Effect effect) {
    if (effect == Effect.NONE) {
      // NONE is the absent result of resolve, so storing it is refused.
      throw new IllegalArgumentException("Cannot register NONE");
    }
    // Re-registering the same effect is a no-op. A different effect throws, and the first mapping
    // stays because putIfAbsent never replaced it.
    Effect previous = ITEM_EFFECTS.putIfAbsent(itemId, effect);
    if (previous != null && previous != effect) {
      throw new IllegalArgumentException("Tooltip effect already registered for " + itemId);
    }
  }

  /** Registers a companion tooltip effect for one font-material host item. */
  public static void registerFontTheme(ResourceLocation itemId,
      FontEffectRegistry.Material material) {
    // Rejected here with a material-specific message, since registerItem would reject NONE anyway.
    Effect effect = fontTheme(material);
    if (effect == Effect.NONE) {
      throw new IllegalArgumentException("Font material NONE has no companion tooltip surface");
    }
    registerItem(itemId, effect);
  }

  public static Effect resolve(ItemStack stack) {
    // A scoped effect wins even for an empty stack or an unmapped item.
    Effect scoped = TooltipEffectContext.effect();
    if (scoped != Effect.NONE) return scoped;
    if (stack.m_41619_()) return Effect.NONE;
    ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    return id == null
        ? Effect.NONE
        : ITEM_EFFECTS.getOrDefault(id, Effect.NONE);
  }

  /** Read-only view of the item effect table. */
  public static Map<ResourceLocation, Effect> itemEffects() {
    // The view is live, so later registrations show through it, but writes through it throw.
    return Collections.unmodifiableMap(ITEM_EFFECTS);
  }

  /** Resolves a representative tooltip preset for a Font material. */
  public static Effect fontTheme(FontEffectRegistry.Material material) {
    // NIHIL, NIHIL_LORE, FLAWLESS, GOLDEN and NONE have no preset. The STARFIELD material reuses
    // the STARFIELD item effect.
    return switch (material) {
      case TRANSCENDENT -> Effect.FONT_TRANSCENDENT;
      case NEON -> Effect.FONT_NEON;
      case PULSE -> Effect.FONT_PULSE;
      case JADE -> Effect.FONT_JADE;
      case STARFIELD -> Effect.STARFIELD;
      case ENDER -> Effect.FONT_ENDER;
      case WIND -> Effect.FONT_WIND;
      case NONE, NIHIL, NIHIL_LORE, FLAWLESS, GOLDEN -> Effect.NONE;
    };
  }

  private TooltipEffectRegistry() {}
}

/*
 * Defines a curio item that can only go in the non-cosmetic "goeticlegacy_scroll" slot. While
 * worn, it supplies a multiplicative modifier on Attributes.f_22286_ under the fixed LUCK id.
 * Server players' tick and unequip upkeep goes to GoldenScrollEffects.refresh. It also exposes a
 * pure extra-roll chance formula and the CORRECTION key that GoldenScrollEffects checks before
 * granting extra looting.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.google.common.collect.ImmutableMultimap;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class GoldenScrollItem extends Item implements ICurioItem {
    /**
     * Key passed to ItemEffectContext.correctionEnabled in GoldenScrollEffects.looting; no looting
     * bonus is given unless it is enabled for the worn scroll.
     */
    public static final ResourceLocation CORRECTION =
            new ResourceLocation("goeticlegacy", "golden_scroll");
    /**
     * One id shared by getAttributeModifiers, GoldenScrollEffects.refresh and its logout handler,
     * so all of them add or remove the same single modifier entry.
     */
    public static final UUID LUCK = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a511");

    public GoldenScrollItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    /**
     * The chance starts at a 0.20 base, rises 0.05 per point and is capped at 0.75. Negative input
     * counts as 0 and non-finite input gives NaN. Example: 4 gives 0.20 + 0.20 = 0.40; 20 gives
     * 1.20, clamped to 0.75.
     */
    public static double extraRollChance(double playerLuckAttribute) {
        return Double.isFinite(playerLuckAttribute)
                ? Math.min(0.75, 0.20 + 0.05 * Math.max(0.0, playerLuckAttribute))
                : Double.NaN;
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        // Cosmetic slots are rejected, so a display-only copy grants nothing.
        return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
    }

    @Override
    public ImmutableMultimap<Attribute, AttributeModifier> getAttributeModifiers(
            SlotContext context, UUID slotId, ItemStack stack) {
        // Re-checks the slot, so a modifier is only returned for a real, non-cosmetic scroll slot;
        // anything else gets an empty map.
        if (!canEquip(context, stack)) {
            return ImmutableMultimap.of();
        }
        return ImmutableMultimap.of(Attributes.f_22286_, new AttributeModifier(
                LUCK, "golden_scroll_luck", 0.15, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    @Override
    public void curioTick(SlotContext context, ItemStack stack) {
        // refresh re-queries the worn curios itself, so this tick call just keeps the modifier
        // matched to the current config.
        if (context.entity() instanceof ServerPlayer player) {
            GoldenScrollEffects.refresh(player);
        }
    }

    @Override
    public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
        // By the time refresh runs here, it decides from the slot contents, so the modifier is
        // removed once no golden scroll remains.
        if (context.entity() instanceof ServerPlayer player) {
            GoldenScrollEffects.refresh(player);
        }
    }
}

/*
 * Defines the golden scroll curio: a single-stack epic item that fits only the non-cosmetic
 * goeticlegacy_scroll slot and grants a configured multiply-total luck modifier under the fixed
 * LUCK UUID. GoldenScrollEffects.refresh uses the same UUID and amount, and the item calls it on
 * every curio tick and on unequip to keep or strip the modifier. CORRECTION is the key that the
 * effects code checks before adding extra looting.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.google.common.collect.ImmutableMultimap;
import com.renvivel.goeticlegacy.Config;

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
    public static final ResourceLocation CORRECTION = new ResourceLocation(
        "goeticlegacy", "golden_scroll"
    );
    public static final UUID LUCK = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a511");

    public GoldenScrollItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    /**
     * Adds the per-luck chance to the base chance, counting negative luck as 0, and caps the
     * result at the configured maximum. With base 0.1, 0.02 per luck, max 0.5 and luck 30, that is
     * min(0.5, 0.7) = 0.5. Non-finite luck returns NaN instead of a chance.
     */
    public static double extraRollChance(double luck) {
        return Double.isFinite(luck) ? Math.min(
            Config.read(Config.SCROLLS.goldenRollMaxChance),
            Config.read(Config.SCROLLS.goldenRollBaseChance)
                + Config.read(Config.SCROLLS.goldenRollChancePerLuck)
                * Math.max(0D, luck)
        ) : Double.NaN;
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
    }

    @Override
    public ImmutableMultimap<Attribute, AttributeModifier> getAttributeModifiers(
        SlotContext context, UUID id, ItemStack stack
    ) {
        // Outside the allowed slot no modifier is reported, which matches canEquip.
        if (!canEquip(context, stack)) return ImmutableMultimap.of();
        return ImmutableMultimap.of(
            Attributes.f_22286_,
            new AttributeModifier(LUCK, "golden_scroll_luck",
                Config.read(Config.SCROLLS.goldenLuck),
                AttributeModifier.Operation.MULTIPLY_TOTAL)
        );
    }

    @Override
    public void curioTick(SlotContext context, ItemStack stack) {
        if (context.entity() instanceof ServerPlayer player) GoldenScrollEffects.refresh(player);
    }

    @Override
    public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
        if (context.entity() instanceof ServerPlayer player) GoldenScrollEffects.refresh(player);
    }
}

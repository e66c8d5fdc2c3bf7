/*
 * Briar scroll curio item, limited to one per stack and to the non-cosmetic scroll slot. Its
 * correction id is what the effects class checks before granting low-health healing and
 * wild-servant buffs.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class BriarScrollItem extends Item implements ICurioItem {
    public static final ResourceLocation CORRECTION =
            new ResourceLocation("goeticlegacy", "briar_scroll");

    public BriarScrollItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public boolean canEquip(final SlotContext context, final ItemStack stack) {
        return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
    }

    @Override
    public void onUnequip(final SlotContext context, final ItemStack newStack, final ItemStack stack) {
        // Removes the wearer's health bonus at once on unequip instead of waiting for the next
        // living tick; servants update on their own ticks.
        if (context.entity() instanceof Player player) BriarScrollEffects.refresh(player);
    }
}

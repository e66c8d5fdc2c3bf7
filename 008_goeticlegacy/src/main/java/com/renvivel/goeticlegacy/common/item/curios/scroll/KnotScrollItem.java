/*
 * Defines a curio scroll that fits only the non-cosmetic scroll slot it shares with
 * NamelessScrollItem, shows a configured necromancy spell-damage bonus in its tooltip, and stores
 * a pursuit toggle on each stack. Using the item flips that toggle on the server, the glint
 * mirrors the toggle, and unequipping asks KnotScrollEffects to recompute the wearer's effects.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.tooltip.CurioEffectTooltip;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class KnotScrollItem extends Item implements ICurioItem {
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "knot_scroll");
    public static final String PURSUIT_DISABLED = "goeticlegacy:knot_pursuit_disabled";

    public KnotScrollItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        return CurioEffectTooltip.spellDamage(tooltips, stack, "necromancy", Config.read(Config.SCROLLS.knotSpellDamage));
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        // Reuses NamelessScrollItem.SLOT, so both scrolls compete for the same slot, and cosmetic
        // slots are refused.
        return NamelessScrollItem.SLOT.equals(context.identifier()) && !context.cosmetic();
    }

    // Glint shows while pursuit is enabled.
    @Override
    public boolean m_5812_(ItemStack stack) {
        return pursuitEnabled(stack);
    }

    /**
     * A stack with no stored data counts as enabled, so a fresh scroll starts with pursuit on;
     * only PURSUIT_DISABLED stored as true turns it off.
     */
    public static boolean pursuitEnabled(ItemStack stack) {
        return !stack.m_41782_() || !stack.m_41783_().m_128471_(PURSUIT_DISABLED);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The flag is written only when this branch runs on the server side; the holder below
        // still reports the side it ran on.
        if (!level.f_46443_) {
            // Toggle: if pursuit was on, enabled becomes false and PURSUIT_DISABLED is stored as
            // true, and the reverse when it was off.
            boolean enabled = !pursuitEnabled(stack);
            stack.m_41784_().m_128379_(PURSUIT_DISABLED, !enabled);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
        // Only players get a refresh, so effects tied to the removed scroll are recomputed as soon
        // as it leaves the slot.
        if (context.entity() instanceof Player player) {
            KnotScrollEffects.refresh(player);
        }
    }
}

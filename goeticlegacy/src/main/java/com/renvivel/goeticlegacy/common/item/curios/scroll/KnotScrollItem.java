/*
 * Curio item for the scroll slot that drives KnotScrollEffects. It shows a necromancy spell damage
 * tooltip, sets equip rules, and keeps a pursuit toggle stored as a boolean on the stack. Using
 * the item on the server flips the flag that pursuitEnabled reads. Unequipping calls
 * KnotScrollEffects.refresh so the spell modifier is re-evaluated at that moment, not only at the
 * next tick.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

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
    /**
     * Correction id that KnotScrollEffects.hit requires before weakening victims.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation(
        "goeticlegacy", "knot_scroll");
    /**
     * Stack tag key where true means pursuit is off; an absent tag or key counts as on.
     */
    public static final String PURSUIT_DISABLED =
        "goeticlegacy:knot_pursuit_disabled";

    public KnotScrollItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public List<Component> getAttributesTooltip(List<Component> tooltips,
                                                ItemStack stack) {
        return CurioEffectTooltip.spellDamage(tooltips, stack, "necromancy",
            KnotScrollEffects.SPELL_DAMAGE_BONUS);
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        return NamelessScrollItem.SLOT.equals(context.identifier())
            && !context.cosmetic();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // m_5812_ mirrors pursuitEnabled, so it follows the toggle.
        return pursuitEnabled(stack);
    }

    public static boolean pursuitEnabled(ItemStack stack) {
        return !stack.m_41782_()
            || !stack.m_41783_().m_128471_(PURSUIT_DISABLED);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level,
                                                      Player player,
                                                      InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_) {
            // Trace: on an untagged stack pursuitEnabled is true, so enabled is false and the flag
            // is written as true, turning pursuit off. The next use reads false, sets enabled to
            // true and writes false, turning it back on.
            boolean enabled = !pursuitEnabled(stack);
            stack.m_41784_().m_128379_(PURSUIT_DISABLED, !enabled);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void onUnequip(SlotContext context, ItemStack newStack,
                          ItemStack stack) {
        // Only players are refreshed; refresh itself returns early while the level's f_46443_ flag
        // is set.
        if (context.entity() instanceof Player player) {
            KnotScrollEffects.refresh(player);
        }
    }
}

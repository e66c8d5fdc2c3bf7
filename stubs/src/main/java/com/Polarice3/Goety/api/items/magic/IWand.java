// Stand-in for the Goety mod's com.Polarice3.Goety.api.items.magic.IWand (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.items.magic;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.utils.SEHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

public interface IWand {
    static ItemStack getFocus(ItemStack wand) {
        IItemHandler handler = wand.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        return handler instanceof SoulUsingItemHandler soul ? soul.getStackInSlot(0) : ItemStack.f_41583_;
    }

    default ISpell getSpell(ItemStack wand) {
        return getFocus(wand).m_41720_() instanceof IFocus focus ? focus.getSpell() : null;
    }

    default int SoulUse(LivingEntity caster, ItemStack wand) {
        ISpell spell = this.getSpell(wand);
        return spell == null ? 0 : spell.soulCost(caster, wand);
    }

    default boolean isNotInstant(ISpell spell, LivingEntity caster, ItemStack wand) {
        return spell != null && spell.castDuration(caster, wand) > 0;
    }

    /** Whether the wand's focus is on the player's focus cooldown (kept with the soul energy). */
    default boolean isOnCooldown(LivingEntity caster, ItemStack wand) {
        ItemStack focus = getFocus(wand);
        return !focus.m_41619_() && caster instanceof Player player && SEHelper.isOnCooldown(player, focus);
    }

    /** No spell, the spell's conditions unmet on the server, or the focus on cooldown. */
    default boolean cannotCast(LivingEntity caster, ItemStack wand, ISpell spell) {
        return spell == null || (caster.m_9236_() instanceof ServerLevel level && !spell.conditionsMet(level, caster))
                || this.isOnCooldown(caster, wand);
    }
}

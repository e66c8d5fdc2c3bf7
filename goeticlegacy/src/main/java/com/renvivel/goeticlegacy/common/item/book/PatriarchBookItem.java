/*
 * Epic-rarity Patriarch book whose use tries the hoglin assault and reports success only when the
 * summon happened. Its passive hooks do nothing, because its effects come from listeners that
 * query for the book. Its tooltip is built from the "the_unholy_writ" text base.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.renvivel.goeticlegacy.api.passive.IPassiveBook;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class PatriarchBookItem extends Item implements IPassiveBook {
    public PatriarchBookItem() { super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()); }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When f_46443_ is set, the method answers at once without trying the assault; otherwise
        // tryActivate decides the result.
        if (level.f_46443_) return InteractionResultHolder.m_19092_(stack, true);
        return player instanceof ServerPlayer serverPlayer && PatriarchBookAssault.tryActivate(serverPlayer, hand)
                ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19100_(stack);
    }
    @Override public void onPassiveTick(Player p, ItemStack s) {}
    @Override public void onPassiveRemove(Player p, ItemStack s) {}
    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        BookScrollTooltipText.appendBase("the_unholy_writ", tooltip);
    }
}

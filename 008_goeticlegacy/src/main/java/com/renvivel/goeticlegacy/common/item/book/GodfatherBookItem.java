/*
 * Item for a single, epic, fire-resistant book whose use drives a speech through
 * GodfatherSpeechService. Starting to use it begins the speech on the server, each tick of use
 * advances it, and releasing it cancels it. Its passive hooks do nothing, and its tooltip shows
 * the base text for the ill_will key.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class GodfatherBookItem extends Item implements IPassiveBook {
    public GodfatherBookItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client starts using the item without the speech check, which runs only on the
        // server.
        if (level.f_46443_) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        // If the speech cannot start, a failed result keeps the item from being held in use, so no
        // use ticks follow on the server.
        return player instanceof ServerPlayer owner && GodfatherSpeechService.start(owner, hand)
                ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) { return 72_000; }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (entity instanceof ServerPlayer player) GodfatherSpeechService.advance(player);
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        if (entity instanceof ServerPlayer player) GodfatherSpeechService.cancel(player);
    }

    @Override public void onPassiveTick(Player player, ItemStack stack) {}
    @Override public void onPassiveRemove(Player player, ItemStack stack) {}

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        BookScrollTooltipText.appendBase("ill_will", tooltip);
    }
}

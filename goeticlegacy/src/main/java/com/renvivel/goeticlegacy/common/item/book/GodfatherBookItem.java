/*
 * Single-stack, epic-rarity book whose use drives GodfatherSpeechService: starting to use it tries
 * to start a speech on the server, each use tick reports progress, and both releasing early and
 * reaching the end of the 100-tick use call cancel. Its passive hooks do nothing, and the tooltip
 * reuses the shared ill_will base text.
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
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class GodfatherBookItem extends Item implements IPassiveBook {
    public GodfatherBookItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client starts using the item without waiting for the server; the server alone
        // decides whether the speech starts and fails the use if start returns false.
        if (level.f_46443_) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return player instanceof ServerPlayer owner && GodfatherSpeechService.start(owner, hand)
                ? InteractionResultHolder.m_19096_(stack)
                : InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // 100 ticks, the same figure GodfatherSpeechEvent reports as its duration.
        return 100;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void m_5929_(Level level, LivingEntity user, ItemStack stack, int remaining) {
        // Forwarded on every use tick, for server players only.
        if (user instanceof ServerPlayer owner) GodfatherSpeechService.using(owner);
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int remaining) {
        if (user instanceof ServerPlayer owner) GodfatherSpeechService.cancel(owner);
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        // Finishing the full use also routes to cancel, and the stack is returned unchanged, so
        // nothing is consumed.
        if (user instanceof ServerPlayer owner) GodfatherSpeechService.cancel(owner);
        return stack;
    }

    @Override public void onPassiveTick(Player player, ItemStack stack) {}
    @Override public void onPassiveRemove(Player player, ItemStack stack) {}

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        BookScrollTooltipText.appendBase("ill_will", tooltip);
    }
}

/*
 * Vizier book item whose use toggles a shadow through VizierShadowService, and only when the
 * level's f_46443_ flag is clear and the player is a ServerPlayer. Its passive hooks do nothing,
 * so the book's other effects come from VizierBookEffects lookups. The tooltip uses the base key
 * one_thousand_and_one_nights.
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
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public class VizierBookItem extends Item implements IPassiveBook {

    public VizierBookItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        player.m_6672_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer owner) {
            activateShadow(owner, hand);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    /**
     * Static and public, and passes the hand straight to VizierShadowService.toggle.
     */
    public static void activateShadow(ServerPlayer player, InteractionHand hand) {
        VizierShadowService.toggle(player, hand);
    }

    /**
     * No per-tick work; the Vex replacement looks the book up through VizierBookEffects.context
     * instead.
     */
    @Override
    public void onPassiveTick(Player player, ItemStack stack) {
    }

    @Override
    public void onPassiveRemove(Player player, ItemStack stack) {
    }

    @Override
    public void onChangeTarget(Player player, ItemStack stack, LivingChangeTargetEvent event) {
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        BookScrollTooltipText.appendBase("one_thousand_and_one_nights", lines);
    }
}

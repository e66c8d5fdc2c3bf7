/*
 * Implements a single-use apple whose eating is gated by CuriosSlotUnlockHandler. m_7203_ refuses
 * the item once nihilAppleExhausted reports true for the player. m_5922_ repeats that check for a
 * ServerPlayer, asks useNihilApple to spend a charge, and only then shrinks the stack by one.
 * After a successful use it awards the consume advancement, awards the complete advancement if the
 * player is now exhausted, and sends PacketNihilAppleConsumed to that player alone.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleModelRenderer;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.event.common.AdvancementUtil;
import com.renvivel.goeticlegacy.event.common.CuriosSlotUnlockHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketNihilAppleConsumed;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.registries.ModSounds;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.network.PacketDistributor;

public final class NihilAppleItem extends Item {
    public NihilAppleItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(NihilAppleModelRenderer.extension());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The exhaustion test here matches the one in m_5922_, so an exhausted player is refused
        // before m_6672_ is ever called.
        if (stack.m_41619_() || CuriosSlotUnlockHandler.nihilAppleExhausted(player)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // The same fixed 32 that NihilBottleItem returns from its m_8105_.
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public SoundEvent m_6061_() {
        return ModSounds.NIHIL_APPLE_EAT.get();
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity eater) {
        // Only a ServerPlayer passing m_6084_ gets past this guard. Exhaustion is checked again
        // because it is read fresh here, not carried over from m_7203_.
        if (level.f_46443_ || !(eater instanceof ServerPlayer player) || !player.m_6084_()
                || stack.m_41619_() || CuriosSlotUnlockHandler.nihilAppleExhausted(player)) {
            return stack;
        }
        // A false result leaves the stack untouched and sends the unavailable message with the
        // arguments 1 and 80, which PacketShowPrefabMessage interprets.
        if (!CuriosSlotUnlockHandler.useNihilApple(player)) {
            PacketShowPrefabMessage.sendToPlayer(player, Component.m_237115_("message.goeticlegacy.nihil_apple.unavailable"), 1, 80);
            return stack;
        }

        // The shrink comes only after useNihilApple succeeds, so a refused use costs no apple.
        stack.m_41774_(1);
        AdvancementUtil.award(player, "nihil_apple_consumed", "consume");
        // This is checked after the charge is spent, so the complete advancement goes with the use
        // that brings the player to exhaustion.
        if (CuriosSlotUnlockHandler.nihilAppleExhausted(player)) {
            AdvancementUtil.award(player, "nihil_apple_complete", "complete");
        }
        // Each packet carries a fresh random UUID, so two consumptions never share an identifier
        // even for the same player and level.
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketNihilAppleConsumed(player.m_20148_(), level.m_46472_().m_135782_(), UUID.randomUUID()));
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        BookScrollTooltipText.appendBase("nihil_apple", lines);
    }
}

/*
 * Single-use consumable that plays the eating animation for 32 ticks and, when finished, spends
 * the player's one-time use through CuriosSlotUnlockHandler.useTearsEnd, then starts
 * TearsEndGameplay's timed slow and health cut. m_7203_ only starts the use; m_5922_ does the
 * work, and only on the server.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.event.common.CuriosSlotUnlockHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketTearsEndConsumed;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

public final class TearsEndItem extends Item {
    public TearsEndItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_()) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // The one-time check runs only on the server, so the client always starts the use
        // animation while the server refuses once the use is recorded.
        if (!level.f_46443_) {
            if (CuriosSlotUnlockHandler.hasUsedTearsEnd(player)) {
                return InteractionResultHolder.m_19100_(stack);
            }
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (level.f_46443_) {
            return stack;
        }
        if (!(entity instanceof ServerPlayer player) || !player.m_6084_()) {
            return stack;
        }
        if (stack.m_41619_()) {
            return stack;
        }
        // Checked again on finish because the use began 32 ticks earlier; a false return from
        // useTearsEnd leaves the stack intact and sends the unavailable message with the values 1
        // and 80.
        if (CuriosSlotUnlockHandler.hasUsedTearsEnd(player)) {
            return stack;
        }
        if (!CuriosSlotUnlockHandler.useTearsEnd(player)) {
            PacketShowPrefabMessage.sendToPlayer(player, Component.m_237115_("message.goeticlegacy.tears_end.unavailable"),
                    1, 80);
            return stack;
        }
        // The item is spent and the debuff started only after useTearsEnd succeeds; the packet
        // goes to this player alone, carrying their UUID, the dimension's location and a fresh
        // random UUID.
        stack.m_41774_(1);
        TearsEndGameplay.begin(player);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 4, 0.5F);
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketTearsEndConsumed(player.m_20148_(), level.m_46472_().m_135782_(), UUID.randomUUID()));
        // The same stack is returned after shrinking, so the hand keeps whatever count remains.
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        BookScrollTooltipText.appendBase("tears_end", tooltip);
    }
}

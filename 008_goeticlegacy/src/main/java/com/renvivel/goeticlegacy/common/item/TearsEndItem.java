/*
 * Single-stack consumable that each player can use once. Using it starts an eat-style hold. When
 * the hold finishes on the server, CuriosSlotUnlockHandler records the use, the stack shrinks,
 * TearsEndGameplay begins, a sound plays and a consumed packet goes to that player alone. Both the
 * start and the finish check hasUsedTearsEnd, so a player whose use is already recorded can
 * neither begin nor complete another.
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
		if (stack.m_41619_()) return InteractionResultHolder.m_19100_(stack);
		// Refusing here stops the hold from starting for a player whose use is already recorded.
		if (CuriosSlotUnlockHandler.hasUsedTearsEnd(player)) return InteractionResultHolder.m_19100_(stack);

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
	public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entityLiving) {
		// Game state changes only on the server and only for a living server player; in every
		// other case the stack comes back untouched.
		if (level.f_46443_ || !(entityLiving instanceof ServerPlayer player) || !player.m_6084_() || stack.m_41619_()) return stack;
		if (CuriosSlotUnlockHandler.hasUsedTearsEnd(player)) return stack;
		// When useTearsEnd reports false, the player gets the unavailable message and nothing is
		// spent.
		if (!CuriosSlotUnlockHandler.useTearsEnd(player)) {
			PacketShowPrefabMessage.sendToPlayer(player, Component.m_237115_("message.goeticlegacy.tears_end.unavailable"), 1, 80);
			return stack;
		}

		stack.m_41774_(1);
		TearsEndGameplay.begin(player);
		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
			SoundEvents.f_11736_, SoundSource.PLAYERS, 4.0F, 0.5F);
		// Besides the player's UUID and dimension id, each consumed packet carries its own fresh
		// random UUID.
		ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
			new PacketTearsEndConsumed(player.m_20148_(), level.m_46472_().m_135782_(), UUID.randomUUID()));
		return stack;
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		BookScrollTooltipText.appendBase("tears_end", tooltip);
	}
}

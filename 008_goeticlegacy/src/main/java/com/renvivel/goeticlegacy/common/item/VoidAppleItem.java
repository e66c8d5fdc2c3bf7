/*
 * Single-stack consumable whose use is limited by state in CuriosSlotUnlockHandler that can become
 * exhausted. Holding it plays an eat animation. When it finishes server-side, useVoidApple records
 * the use, the stack shrinks, advancements are granted and a consumed packet goes to that player.
 * Once voidAppleExhausted reports true, uses are refused both when the hold starts and when it
 * finishes. Client rendering is supplied through VoidAppleModelRenderer.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.visual.voidapple.VoidAppleModelRenderer;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.event.common.AdvancementUtil;
import com.renvivel.goeticlegacy.event.common.CuriosSlotUnlockHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketVoidAppleConsumed;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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

public final class VoidAppleItem extends Item {

	public VoidAppleItem() {
		super(new Item.Properties().m_41487_(1));
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		consumer.accept(VoidAppleModelRenderer.extension());
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// The same exhaustion check is repeated at the finish, so a hold that began before
		// exhaustion still consumes nothing.
		if (stack.m_41619_() || CuriosSlotUnlockHandler.voidAppleExhausted(player)) {
			return InteractionResultHolder.m_19100_(stack);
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
	public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entityLiving) {
		if (level.f_46443_ || !(entityLiving instanceof ServerPlayer player) || !player.m_6084_()
			|| stack.m_41619_()
			|| CuriosSlotUnlockHandler.voidAppleExhausted(player)) {
			return stack;
		}

		// When useVoidApple reports false, the player sees the unavailable message and keeps the
		// apple.
		if (!CuriosSlotUnlockHandler.useVoidApple(player)) {
			PacketShowPrefabMessage.sendToPlayer(player, Component.m_237115_("message.goeticlegacy.void_apple.unavailable"), 1, 80);
			return stack;
		}

		stack.m_41774_(1);
		AdvancementUtil.award(player, "void_apple_consumed", "consume");
		// This is checked after useVoidApple, so the use just made counts; the apple that reaches
		// exhaustion earns both the consume and the complete advancements.
		if (CuriosSlotUnlockHandler.voidAppleExhausted(player)) {
			AdvancementUtil.award(player, "void_apple_complete", "complete");
		}

		// Sent only to the consuming player, with a fresh random UUID in each packet.
		ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
			new PacketVoidAppleConsumed(player.m_20148_(), level.m_46472_().m_135782_(), UUID.randomUUID()));
		return stack;
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		BookScrollTooltipText.appendBase("void_apple", tooltip);
	}
}

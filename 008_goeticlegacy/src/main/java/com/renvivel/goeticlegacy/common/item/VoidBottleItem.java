/*
 * Stackable drink that is also a block item: a secondary-use click on a block places it, while a
 * plain use drinks it. Drinking on the server costs one bottle, deals 4 damage to the drinker and
 * applies a void mark for MARK_DURATION_TICKS. Using it in the main hand on another living entity
 * instead spends a bottle to mark that entity, with no self-damage. Both paths share applyDrink,
 * which also notifies the recipient when it is a server player.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.visual.voidapple.VoidAppleModelRenderer;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketVoidBottleConsumed;
import com.renvivel.goeticlegacy.utils.VoidMarkHelper;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.network.PacketDistributor;

public final class VoidBottleItem extends BlockItem {

	/**
	 * 20 times 30 gives 600 ticks, which is thirty seconds at the standard 20 ticks per second.
	 */
	public static final int MARK_DURATION_TICKS = 20 * 30;

	public VoidBottleItem(Block block) {
		super(block, new Properties().m_41487_(64));
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		consumer.accept(VoidAppleModelRenderer.bottleExtension());
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context) {
		// Without the secondary-use flag this returns PASS, so a normal click falls through to the
		// drinking path instead of placing the block.
		return context.m_7078_() ? super.m_6225_(context) : InteractionResult.PASS;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// Drinking is refused while crouching, matching the placement rule above, so one click
		// never both places and drinks.
		if (stack.m_41619_() || player.m_6144_()) return InteractionResultHolder.m_19100_(stack);

		player.m_6672_(hand);
		return InteractionResultHolder.m_19096_(stack);
	}

	@Override
	public int m_8105_(ItemStack stack) {
		return 32;
	}

	@Override
	public UseAnim m_6164_(ItemStack stack) {
		return UseAnim.DRINK;
	}

	@Override
	public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entityLiving) {
		if (level.f_46443_ || !(entityLiving instanceof ServerPlayer player) || !player.m_6084_() || stack.m_41619_()) {
			return stack;
		}

		stack.m_41774_(1);
		player.m_6469_(level.m_269111_().m_269425_(), 4.0F);
		applyDrink(player);
		return stack;
	}

	@Override
	public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand usedHand) {
		// If any of these conditions fails, the interaction passes on: wrong hand, a different
		// item, crouching, spectator mode, a dead or removed party, or a target in another level.
		if (usedHand != InteractionHand.MAIN_HAND || stack.m_41619_() || !stack.m_150930_(this) || player.m_6144_()
			|| player.m_5833_() || !player.m_6084_() || !target.m_6084_() || target.m_213877_()
			|| target.m_9236_() != player.m_9236_()) {
			return InteractionResult.PASS;
		}

		// Only the server spends the bottle, plays the sound and applies the mark; the client
		// returns the sided result without changing any state.
		if (!player.m_9236_().f_46443_) {
			stack.m_41774_(1);
			target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
				SoundEvents.f_11911_, SoundSource.PLAYERS, 1.0F, 1.0F);
			applyDrink(target);
		}
		return InteractionResult.m_19078_(player.m_9236_().f_46443_);
	}

	private static void applyDrink(LivingEntity recipient) {
		VoidMarkHelper.apply(recipient, MARK_DURATION_TICKS);
		if (recipient instanceof ServerPlayer player) {
			ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
				new PacketVoidBottleConsumed(player.m_20148_(), player.m_9236_().m_46472_().m_135782_(), UUID.randomUUID()));
		}
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("tooltip.goeticlegacy.void_bottle.lore"));
	}
}

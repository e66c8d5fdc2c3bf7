/*
 * Epic sword on the void tool tier that adds 1.5 entity reach in the main hand and can trigger
 * VoidSwordInput.launch from a main-hand use. Whether a use may launch depends on a
 * left-click-wave setting. The client reads it from ClientConfig, while the server asks
 * VoidSwordInput for that player, so both sides agree only if that input state matches the client
 * config. VoidSwordInput also decides off-hand priority and launch readiness.
 */
package com.renvivel.goeticlegacy.common.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.client.visual.voidsword.VoidSwordRenderer;
import com.renvivel.goeticlegacy.common.item.voidsword.VoidSwordInput;
import com.renvivel.goeticlegacy.common.item.voidtools.VoidToolTier;
import com.renvivel.goeticlegacy.config.ClientConfig;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ForgeMod;

public final class VoidSwordItem extends SwordItem {

	/**
	 * The fixed UUID gives the reach modifier the same identity each time the attribute map is
	 * built and applied.
	 */
	private static final UUID ENTITY_REACH_UUID = UUID.fromString("ba35e128-d389-4a04-a6ec-8c25420307cb");
	/**
	 * Built lazily on the first main-hand request and reused afterwards; every other slot falls
	 * back to the parent map.
	 */
	private Multimap<Attribute, AttributeModifier> mainHandModifiers;

	public VoidSwordItem() {
		super(VoidToolTier.INSTANCE, 5, -2.4f, new Item.Properties().m_41497_(Rarity.EPIC));
	}

	@Override
	public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
		if (slot != EquipmentSlot.MAINHAND) return super.m_7167_(slot);
		if (mainHandModifiers == null) {
			ImmutableMultimap.Builder<Attribute, AttributeModifier> builder =
				ImmutableMultimap.builder();
			builder.putAll(super.m_7167_(slot));
			// Adds 1.5 entity reach on top of the modifiers copied from the parent map.
			builder.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(ENTITY_REACH_UUID,
				"Void sword reach", 1.5D, AttributeModifier.Operation.ADDITION));
			mainHandModifiers = builder.build();
		}
		return mainHandModifiers;
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		super.m_7373_(stack, level, tooltip, flag);
		tooltip.add(Component.m_237115_("tooltip.goeticlegacy.void_sword.edge"));
		tooltip.add(Component.m_237115_("tooltip.goeticlegacy.void_sword.domain"));
		// Outside a client level the plain wave line is shown, because the config value is only
		// read on the client.
		boolean leftClickWave = level != null && level.f_46443_ && ClientConfig.VOID_SWORD_LEFT_CLICK_WAVE.get();
		tooltip.add(Component.m_237115_(leftClickWave
			? "tooltip.goeticlegacy.void_sword.wave_left"
			: "tooltip.goeticlegacy.void_sword.wave"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		boolean leftClickWave = level.f_46443_
			? ClientConfig.VOID_SWORD_LEFT_CLICK_WAVE.get()
			: player instanceof ServerPlayer serverPlayer && VoidSwordInput.leftClickEnabled(serverPlayer);
		// An off-hand use, left-click mode or off-hand priority returns PASS, so other handlers
		// can act.
		if (hand != InteractionHand.MAIN_HAND || leftClickWave || VoidSwordInput.offhandHasPriority(player)) {
			return InteractionResultHolder.m_19098_(stack);
		}

		if (!VoidSwordInput.canLaunch(player)) {
			return InteractionResultHolder.m_19100_(stack);
		}
		// The client checks only canLaunch; the launch itself runs on the server, and a false
		// result fails the use there.
		if (player instanceof ServerPlayer serverPlayer && !VoidSwordInput.launch(serverPlayer, false)) {
			return InteractionResultHolder.m_19100_(stack);
		}
		return InteractionResultHolder.m_19092_(stack, level.f_46443_);
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		consumer.accept(VoidSwordRenderer.extension());
	}
}

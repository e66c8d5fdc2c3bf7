/*
 * Abstract base for the mod's Enigmatic Legacy style amulets, rare items that stack to one.
 * Equipping requires Enigmatic Legacy to be loaded and is refused when the player already wears
 * one of the mod's two amulets. Both equip paths share that check. The tooltip reproduces the
 * Enigmatic amulet text, choosing lines from the shift key, the vessel setting and the stack's
 * tag. Each subclass then supplies an optional effect line through getEffectTooltip.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public abstract class EnigmaticLegacyAmuletItem extends Item implements ICurioItem {

	public EnigmaticLegacyAmuletItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE).m_41486_());
	}

	/**
	 * Subclasses return null to leave out the charm heading and its effect line.
	 */
	@Nullable
	protected abstract Component getEffectTooltip();

	@Override
	public boolean canEquip(SlotContext slotContext, ItemStack stack) {
		if (!EnigmaticLegacyHelper.isLoaded()) return false;
		// 已佩戴任一本模组的护身符时不可再佩戴
		return !(slotContext.entity() instanceof Player player) || CuriosApi.getCuriosInventory(player).resolve()
				.map(handler -> {
					// Every slot type and every slot index is scanned, so a marble amulet in any
					// slot blocks equipping a jade one and vice versa.
					for (ICurioStacksHandler tab : handler.getCurios().values()) {
						IDynamicStackHandler stacks = tab.getStacks();
						for (int i = 0; i < stacks.getSlots(); i++) {
							if (isGoeticAmulet(stacks.getStackInSlot(i))) {
								return false;
							}
						}
					}
					return true;
				}).orElse(true);
	}

	@Override
	public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
		// Equipping by use goes through the same checks as equipping from a slot.
		return canEquip(slotContext, stack);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		// Inscription stays null when the stack has no tag or no Inscription key, which later
		// hides the inscription lines.
		String inscription = stack.m_41783_() != null && stack.m_41783_().m_128441_("Inscription") ? stack.m_41783_().m_128461_("Inscription") : null;
		boolean enigmaticAmuletVesselEnabled = EnigmaticLegacyHelper.isEnigmaticAmuletVesselEnabled();
		// The dist check comes first so that ClientDistUtil is only reached on a client.
		boolean shiftKey = FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown();
		tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.void"));
		// The shift text appears only when the vessel setting is enabled; otherwise holding shift
		// shows the normal text.
		if (shiftKey && enigmaticAmuletVesselEnabled) {
			tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmuletShift1"));
			tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmuletShift2"));
			tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmuletShift3"));
			tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmuletShift4"));
			tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.void"));
			tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmuletShift5"));
		} else {
			if (enigmaticAmuletVesselEnabled) {
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.holdShift"));
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.void"));
			}
			// The ProperlyGranted flag chooses between the main description and the alternate
			// four-line one.
			if (stack.m_41783_() != null && stack.m_41783_().m_128471_("ProperlyGranted")) {
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmulet1"));
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmulet2"));
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmulet3"));
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmulet4"));
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmulet5"));
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.void"));
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmulet6"));
			} else {
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmulet1_alt"));
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmulet2_alt"));
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmulet3_alt"));
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.enigmaticAmulet4_alt"));
			}
			// The inscription is shown only outside the shift view.
			if (inscription != null) {
				tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.void"));
				tooltip.add(Component.m_237110_("tooltip.enigmaticlegacy.enigmaticAmuletInscription", Component.m_237113_(inscription).m_130940_(ChatFormatting.DARK_RED)));
			}
		}
		tooltip.add(Component.m_237115_("tooltip.enigmaticlegacy.void"));

		// The charm heading and effect line are added only when the subclass supplies an effect.
		Component effectTooltip = getEffectTooltip();
		if (effectTooltip != null) {
			tooltip.add(Component.m_237115_("curios.modifiers.charm").m_130940_(ChatFormatting.GOLD));
			tooltip.add(effectTooltip);
		}
	}

	private static boolean isGoeticAmulet(ItemStack stack) {
		// Empty stacks are never counted as one of the mod's amulets.
		if (stack.m_41619_()) return false;

		ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		// Matching uses registry names in the goeticlegacy namespace, so only items registered as
		// enigmatic_amulet_jade or enigmatic_amulet_marble count.
		return id != null && id.m_135827_().equals("goeticlegacy")
				&& (id.m_135815_().equals("enigmatic_amulet_jade")
				|| id.m_135815_().equals("enigmatic_amulet_marble"));
	}
}

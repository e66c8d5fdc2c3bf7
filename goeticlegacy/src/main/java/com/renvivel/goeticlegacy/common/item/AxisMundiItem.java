/*
 * A Goety dark staff whose stats are rebuilt from the config each time the game asks for them.
 * getAttributeModifiers chooses a map by slot: the main hand gets melee damage, attack speed and
 * four magic bonuses, the offhand gets only the four magic bonuses under ids derived from the main
 * hand ones, and other slots fall back to the superclass. A left click on an entity tries an
 * eruption kill before the normal staff attack, and the client renderer is created lazily and
 * shared.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.items.magic.DarkStaff;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.Polarice3.Goety.init.ModAttributes;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.AxisMundiItemRenderer;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.ModList;

/**
 * Axis Mundi staff: a Geomancy staff whose staff level and attribute
 * modifiers are read from the config:
 * - attack damage and attack speed in the main hand
 * - geomancy potency
 * - magic damage multiplier
 * - focus cooldown speed
 * - magic invulnerability reduction
 */
public final class AxisMundiItem extends DarkStaff {

	/**
	 * Melee damage passed to the staff at registration; the main hand modifier
	 * uses the configured value.
	 */
	private static final double REGISTRATION_MELEE_DAMAGE = 8.0D;

	/**
	 * Draws the spell's use particle unless gfbs_gltf is loaded.
	 */
	public void useParticles(Level level, LivingEntity caster, ItemStack staff, ISpell spell) {
		// A null spell draws nothing.
		if (!ModList.get().isLoaded("gfbs_gltf") && spell != null)
			spell.useParticle(level, caster, staff);
	}

	/**
	 * Fixed UUIDs of the main hand map; the offhand map uses its own ids made from them, as the
	 * game takes a slot's modifiers off by id when its stack changes.
	 */
	private static final UUID GEOMANCY_POTENCY_UUID = UUID.fromString("e9b9a1d0-3f2c-4a7e-9c31-5a6d0f11b2c4");
	/**
	 * Each magic bonus keeps one fixed id, so the game replaces the modifier rather than stacking
	 * it when the map is asked for again.
	 */
	private static final UUID MAGIC_DAMAGE_UUID = UUID.fromString("a41cde27-3f82-4dc4-9a70-b65d129f813e");
	private static final UUID FOCUS_COOLDOWN_SPEED_UUID = UUID.fromString("c8d7a912-5e43-4f1b-8a20-d9376b15e0af");
	private static final UUID MAGIC_INVUL_REDUCTION_UUID = UUID.fromString("c8d7a912-5e43-4f1b-8a20-d9376b15e0b0");

	/**
	 * Shared by all instances and typed as Object; it is cast back to the renderer type when
	 * returned.
	 */
	private static Object renderer;

	/**
	 * Reads every config value again on each call, so a changed config takes effect the next time
	 * the game requests the modifiers.
	 */
	private static Multimap<Attribute, AttributeModifier> mainhandModifiers() {
		ImmutableMultimap.Builder<Attribute, AttributeModifier> main = ImmutableMultimap.builder();
		// One is subtracted because a player's base attack damage is 1; a configured meleeDamage
		// of 8 gives a modifier of 7 and a total of 8.
		main.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Tool modifier",
				Config.read(Config.TOOLS.axisMundiStaff.meleeDamage) - 1.0D, AttributeModifier.Operation.ADDITION));
		// With the player's base attack speed of 4, this gives 4 − 2.4 = 1.6 attacks per second.
		main.put(Attributes.f_22283_,
				new AttributeModifier(f_41375_, "Tool modifier", -2.4D, AttributeModifier.Operation.ADDITION));
		main.put(ModAttributes.GEOMANCY_POTENCY.get(), geomancyModifier());
		main.put(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(),
				new AttributeModifier(MAGIC_DAMAGE_UUID, "Axis Mundi Magic Damage",
						Config.read(Config.TOOLS.axisMundiStaff.magicDamageMultiplier), AttributeModifier.Operation.MULTIPLY_TOTAL));
		main.put(com.renvivel.goeticlegacy.registries.ModAttributes.FOCUS_COOLDOWN_SPEED.get(),
				new AttributeModifier(FOCUS_COOLDOWN_SPEED_UUID, "Axis Mundi Focus Cooldown Speed",
						Config.read(Config.TOOLS.axisMundiStaff.focusCooldownSpeed), AttributeModifier.Operation.MULTIPLY_TOTAL));
		main.put(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_INVUL_REDUCTION.get(),
				new AttributeModifier(MAGIC_INVUL_REDUCTION_UUID, "Axis Mundi Magic Invulnerability Reduction",
						Config.read(Config.TOOLS.axisMundiStaff.magicInvulReduction), AttributeModifier.Operation.ADDITION));
		return main.build();
	}

	/**
	 * Omits attack damage and attack speed, so melee stats apply only in the main hand, while the
	 * four magic bonuses apply in either hand.
	 */
	private static Multimap<Attribute, AttributeModifier> offhandModifiers() {
		return ImmutableMultimap.<Attribute, AttributeModifier>builder()
				.put(ModAttributes.GEOMANCY_POTENCY.get(),
						new AttributeModifier(offhandId(GEOMANCY_POTENCY_UUID), "Axis Mundi Geomancy",
								Config.read(Config.TOOLS.axisMundiStaff.geomancyPotencyBonus), AttributeModifier.Operation.ADDITION))
				.put(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(),
						new AttributeModifier(offhandId(MAGIC_DAMAGE_UUID), "Axis Mundi Magic Damage",
								Config.read(Config.TOOLS.axisMundiStaff.magicDamageMultiplier), AttributeModifier.Operation.MULTIPLY_TOTAL))
				.put(com.renvivel.goeticlegacy.registries.ModAttributes.FOCUS_COOLDOWN_SPEED.get(),
						new AttributeModifier(offhandId(FOCUS_COOLDOWN_SPEED_UUID), "Axis Mundi Focus Cooldown Speed",
								Config.read(Config.TOOLS.axisMundiStaff.focusCooldownSpeed), AttributeModifier.Operation.MULTIPLY_TOTAL))
				.put(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_INVUL_REDUCTION.get(),
						new AttributeModifier(offhandId(MAGIC_INVUL_REDUCTION_UUID), "Axis Mundi Magic Invulnerability Reduction",
								Config.read(Config.TOOLS.axisMundiStaff.magicInvulReduction), AttributeModifier.Operation.ADDITION))
				.build();
	}

	/**
	 * A name-based UUID is deterministic, so the same main hand id always maps to the same offhand
	 * id, and the result is distinct from the main hand id.
	 */
	private static UUID offhandId(UUID id) {
		return UUID.nameUUIDFromBytes(("offhand:" + id).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Only the main hand map uses this; the offhand builds its own geomancy modifier under the
	 * derived id.
	 */
	private static AttributeModifier geomancyModifier() {
		return new AttributeModifier(GEOMANCY_POTENCY_UUID, "Axis Mundi Geomancy",
				Config.read(Config.TOOLS.axisMundiStaff.geomancyPotencyBonus), AttributeModifier.Operation.ADDITION);
	}

	public AxisMundiItem() {
		// The melee value passed here is the registration constant; the main hand modifier uses
		// the configured value instead.
		super(DarkWand.wandProperties().m_41497_(Rarity.EPIC), REGISTRATION_MELEE_DAMAGE, SpellType.GEOMANCY);
	}

	@Override
	public boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) {
		// When tryStaffKill returns true, the superclass is never called and true is returned,
		// which in Forge stops the normal attack.
		return AxisEruptionService.tryStaffKill(player, entity)
				|| super.onLeftClickEntity(stack, player, entity);
	}

	/**
	 * Read from the config on each call rather than stored.
	 */
	public int getStaffLevel() {
		return Config.read(Config.TOOLS.axisMundiStaff.staffLevel);
	}

	@Override
	public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
		// Both hand maps are built fresh on every call.
		if (slot == EquipmentSlot.MAINHAND)
			return mainhandModifiers();
		if (slot == EquipmentSlot.OFFHAND)
			return offhandModifiers();
		return super.getAttributeModifiers(slot, stack);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		super.m_7373_(stack, level, tooltip, flag);
		// An empty row separates the superclass rows from the italic lore line added after them.
		tooltip.add(Component.m_237119_());
		tooltip.add(Component.m_237115_("tooltip.goeticlegacy.axis_mundi.lore")
				.m_130940_(ChatFormatting.ITALIC));
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		super.initializeClient(consumer);
		// Extends the staff's own client extension and overrides only the custom renderer.
		consumer.accept(new DarkWand.DarkWandClient() {
			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				// Created on the first request and reused afterwards.
				if (renderer == null)
					renderer = new AxisMundiItemRenderer();
				return (BlockEntityWithoutLevelRenderer) renderer;
			}
		});
	}
}

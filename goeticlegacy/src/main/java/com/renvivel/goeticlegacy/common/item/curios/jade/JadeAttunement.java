/*
 * Shared logic for the jade curios. It finds which jade kinds a player wears in Curios slots,
 * picks one active kind by a fixed priority, and turns luck and curse into damage fractions using
 * config rates. Every attribute change in this class goes through syncModifier, keyed by fixed
 * UUIDs, so repeated calls replace a modifier instead of stacking it. A second path scans every
 * curio's attack and health modifiers into a CurioBonuses. applyBonusesToServant then copies a
 * configured share of those onto a servant and adjusts its current health, and
 * clearBonusesFromServant undoes that.
 */
package com.renvivel.goeticlegacy.common.item.curios.jade;

import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class JadeAttunement {

	private JadeAttunement() {}

	/**
	 * Declaration order only sets EnumSet iteration order; the priority between kinds is fixed in
	 * resolveActive, not by ordinal.
	 */
	public enum Kind {
		UMBRA,
		LUMEN,
		CONFLUENT
	}

	// Servant damage modifier of the Lumen jade (luck).
	private static final UUID LUMEN_SERVANT_DAMAGE_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000001");
	// Servant damage modifier of the Umbra jade (curse).
	private static final UUID UMBRA_SERVANT_DAMAGE_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000002");
	// Servant damage modifier of the Confluent jade.
	private static final UUID CONFLUENT_SERVANT_DAMAGE_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000003");

	/**
	 * Each kind has its own fixed UUID so the three jade modifiers can sit on one attribute
	 * together, and each can later be found and replaced or removed by syncModifier.
	 */
	public static UUID uuidFor(Kind kind) {
		return switch (kind) {
			case LUMEN -> LUMEN_SERVANT_DAMAGE_UUID;
			case UMBRA -> UMBRA_SERVANT_DAMAGE_UUID;
			case CONFLUENT -> CONFLUENT_SERVANT_DAMAGE_UUID;
		};
	}

	/**
	 * Returns 0 for a null entity or when the entity has no instance of that attribute; otherwise
	 * it returns the instance's value.
	 */
	public static double getLuck(LivingEntity entity) {
		if (entity == null) {
			return 0.0D;
		}
		AttributeInstance instance = entity.m_21051_(Attributes.f_22286_);
		return instance == null ? 0.0D : instance.m_22135_();
	}

	/**
	 * A null player counts as zero curse; otherwise the helper decides the amount.
	 */
	public static int getCurse(Player player) {
		if (player == null) {
			return 0;
		}
		return EnigmaticLegacyHelper.getCurseAmountWithFallback(player);
	}

	/**
	 * Collects jade kinds across all slot types, and a missing Curios inventory yields an empty
	 * set. Each non-empty stack adds at most one kind, tested in the order Confluent, Lumen,
	 * Umbra. Duplicates collapse in the EnumSet.
	 */
	public static Set<Kind> wornKinds(Player player) {
		Set<Kind> worn = EnumSet.noneOf(Kind.class);
		Optional<ICuriosItemHandler> curiosOptional = CuriosApi.getCuriosInventory(player).resolve();
		if (curiosOptional.isEmpty()) {
			return worn;
		}
		for (Map.Entry<String, ICurioStacksHandler> entry : curiosOptional.get().getCurios().entrySet()) {
			IDynamicStackHandler stacks = entry.getValue().getStacks();
			for (int i = 0; i < stacks.getSlots(); i++) {
				ItemStack stack = stacks.getStackInSlot(i);
				if (stack.m_41619_()) {
					continue;
				}
				if (stack.m_41720_() instanceof ConfluentJadeItem) {
					worn.add(Kind.CONFLUENT);
				} else if (stack.m_41720_() instanceof LumenJadeItem) {
					worn.add(Kind.LUMEN);
				} else if (stack.m_41720_() instanceof UmbraJadeItem) {
					worn.add(Kind.UMBRA);
				}
			}
		}
		return worn;
	}

	/**
	 * Priority is Confluent, then Lumen, then Umbra, so wearing Lumen and Umbra together makes
	 * Lumen active; returns null when no jade is worn.
	 */
	public static Kind resolveActive(Player player) {
		Set<Kind> worn = wornKinds(player);
		if (worn.contains(Kind.CONFLUENT)) {
			return Kind.CONFLUENT;
		}
		if (worn.contains(Kind.LUMEN)) {
			return Kind.LUMEN;
		}
		if (worn.contains(Kind.UMBRA)) {
			return Kind.UMBRA;
		}
		return null;
	}

	public static boolean isEquipped(Player player, Kind kind) {
		return wornKinds(player).contains(kind);
	}

	/**
	 * Compares against resolveActive, so passing null returns true exactly when no jade is worn.
	 */
	public static boolean isActive(Player player, Kind kind) {
		return resolveActive(player) == kind;
	}

	/**
	 * Example: luck 3 with a configured 5 percent per point gives 3 * 5 / 100 = 0.15. Negative
	 * luck gives a negative fraction.
	 */
	public static double lumenDamageFraction(double luck) {
		return luck * Config.read(Config.ITEMS.jadeAttunement.luckDamagePercentPerPoint) / 100.0D;
	}

	/**
	 * Example: curse 2 at a configured 4 percent per curse gives 2 * 4 / 100 = 0.08.
	 */
	public static double umbraDamageFraction(int curse) {
		return curse * Config.read(Config.ITEMS.jadeAttunement.curseDamagePercentPerCurse) / 100.0D;
	}

	/**
	 * Sums both fractions and then scales them: with the examples above and a multiplier of 1.5,
	 * (0.15 + 0.08) * 1.5 = 0.345.
	 */
	public static double confluentDamageFraction(double luck, int curse) {
		double multiplier = Config.read(Config.ITEMS.jadeAttunement.confluentMultiplier);
		return (lumenDamageFraction(luck) + umbraDamageFraction(curse)) * multiplier;
	}

	/**
	 * Makes the attribute carry a transient modifier of exactly {@code amount} under {@code uuid};
	 * an amount of zero removes the modifier.
	 */
	public static void syncModifier(LivingEntity entity, Attribute attribute, UUID uuid, String name, double amount,
			AttributeModifier.Operation operation) {
		AttributeInstance instance = entity.m_21051_(attribute);
		if (instance == null) {
			return;
		}
		// If the existing modifier already has exactly this amount and operation, it is left in
		// place, so syncing on every call causes no remove and re-add. Any difference removes the
		// old modifier first, so the add below never meets the same UUID already present.
		AttributeModifier existing = instance.m_22111_(uuid);
		if (amount == 0.0D) {
			if (existing != null) {
				instance.m_22120_(uuid);
			}
			return;
		}
		if (existing != null && existing.m_22218_() == amount && existing.m_22217_() == operation) {
			return;
		}
		if (existing != null) {
			instance.m_22120_(uuid);
		}
		instance.m_22118_(new AttributeModifier(uuid, name, amount, operation));
	}

	// ---------------------------------------------------------------------------------------------
	// Dynamic curio bonus scanning & synchronization
	// ---------------------------------------------------------------------------------------------

	/**
	 * Attack and health modifiers gathered from curios. Additions and base multipliers are summed,
	 * total multipliers are combined into one factor, so vanilla's
	 * ((base + addition) * (1 + multiplyBase)) * (1 + multiplyTotal) applies once.
	 */
	public static final class CurioBonuses {
		public double attackAddition;
		public double attackMultiplyBase;
		public double attackMultiplyTotal;
		public double healthAddition;
		public double healthMultiplyBase;
		public double healthMultiplyTotal;

		public boolean hasAttack() {
			return attackAddition != 0.0D || attackMultiplyBase != 0.0D || attackMultiplyTotal != 0.0D;
		}

		public boolean hasHealth() {
			return healthAddition != 0.0D || healthMultiplyBase != 0.0D || healthMultiplyTotal != 0.0D;
		}

		public boolean isEmpty() {
			return !hasAttack() && !hasHealth();
		}
	}

	/**
	 * Scan every Curios slot of {@code player} once and aggregate attack/health modifiers.
	 */
	public static CurioBonuses scanCurioBonuses(Player player) {
		CurioBonuses result = new CurioBonuses();
		Optional<ICuriosItemHandler> curiosOptional = CuriosApi.getCuriosInventory(player).resolve();
		if (curiosOptional.isEmpty()) {
			return result;
		}
		// Total multipliers compound rather than add, so they are kept as products starting at 1:
		// modifiers of 0.1 and 0.2 give 1.1 * 1.2 = 1.32, stored as 0.32 at the end.
		double attackTotalFactor = 1.0D;
		double healthTotalFactor = 1.0D;
		for (Map.Entry<String, ICurioStacksHandler> entry : curiosOptional.get().getCurios().entrySet()) {
			String slotId = entry.getKey();
			IDynamicStackHandler stacks = entry.getValue().getStacks();
			for (int i = 0; i < stacks.getSlots(); i++) {
				ItemStack stack = stacks.getStackInSlot(i);
				if (stack.m_41619_()) {
					continue;
				}
				Multimap<Attribute, AttributeModifier> modifiers;
				try {
					// Each stack gets a fresh random UUID and a SlotContext for its slot id and
					// index. A stack whose modifier lookup throws is skipped, so one failing curio
					// does not stop the scan.
					SlotContext slotContext = new SlotContext(slotId, player, i, false, false);
					modifiers = CuriosApi.getAttributeModifiers(slotContext, UUID.randomUUID(), stack);
				} catch (RuntimeException ignored) {
					continue;
				}
				for (Map.Entry<Attribute, AttributeModifier> modifierEntry : modifiers.entries()) {
					Attribute attribute = modifierEntry.getKey();
					AttributeModifier modifier = modifierEntry.getValue();
					double amount = modifier.m_22218_();
					// Only the two attributes that feed the attack and health fields are kept;
					// modifiers of any other attribute are ignored.
					if (Attributes.f_22281_.equals(attribute)) {
						switch (modifier.m_22217_()) {
							case ADDITION -> result.attackAddition += amount;
							case MULTIPLY_BASE -> result.attackMultiplyBase += amount;
							case MULTIPLY_TOTAL -> attackTotalFactor *= 1.0D + amount;
						}
					} else if (Attributes.f_22276_.equals(attribute)) {
						switch (modifier.m_22217_()) {
							case ADDITION -> result.healthAddition += amount;
							case MULTIPLY_BASE -> result.healthMultiplyBase += amount;
							case MULTIPLY_TOTAL -> healthTotalFactor *= 1.0D + amount;
						}
					}
				}
			}
		}
		// Turning the product back into a fraction lets callers treat all three components alike,
		// with zero meaning no effect.
		result.attackMultiplyTotal = attackTotalFactor - 1.0D;
		result.healthMultiplyTotal = healthTotalFactor - 1.0D;
		return result;
	}

	/**
	 * Each component is scaled by its ratio, the compounded total included: a total of 0.32 at
	 * ratio 0.5 becomes 0.16. Zero components remove their modifier through syncModifier, so an
	 * empty CurioBonuses clears all six.
	 */
	public static void applyBonusesToServant(LivingEntity servant, CurioBonuses bonuses) {
		double attackRatio = Config.read(Config.ITEMS.jadeAttunement.attackDamageToServantRatio);
		double healthRatio = Config.read(Config.ITEMS.jadeAttunement.maxHealthToServantRatio);

		// These are read before any modifier changes because reconcileHealthAfterGrowth compares
		// against the values from before the change.
		double oldMaxHealth = servant.m_21233_();
		float oldHealth = servant.m_21223_();

		syncModifier(servant, Attributes.f_22281_, SERVANT_ATTACK_ADD_UUID, "jade_servant_attack",
				bonuses.attackAddition * attackRatio, AttributeModifier.Operation.ADDITION);
		syncModifier(servant, Attributes.f_22281_, SERVANT_ATTACK_BASE_UUID, "jade_servant_attack_base",
				bonuses.attackMultiplyBase * attackRatio, AttributeModifier.Operation.MULTIPLY_BASE);
		syncModifier(servant, Attributes.f_22281_, SERVANT_ATTACK_TOTAL_UUID, "jade_servant_attack_total",
				bonuses.attackMultiplyTotal * attackRatio, AttributeModifier.Operation.MULTIPLY_TOTAL);
		syncModifier(servant, Attributes.f_22276_, SERVANT_HEALTH_ADD_UUID, "jade_servant_health",
				bonuses.healthAddition * healthRatio, AttributeModifier.Operation.ADDITION);
		syncModifier(servant, Attributes.f_22276_, SERVANT_HEALTH_BASE_UUID, "jade_servant_health_base",
				bonuses.healthMultiplyBase * healthRatio, AttributeModifier.Operation.MULTIPLY_BASE);
		syncModifier(servant, Attributes.f_22276_, SERVANT_HEALTH_TOTAL_UUID, "jade_servant_health_total",
				bonuses.healthMultiplyTotal * healthRatio, AttributeModifier.Operation.MULTIPLY_TOTAL);

		reconcileHealthAfterGrowth(servant, oldMaxHealth, oldHealth);
	}

	/**
	 * Writes zero under all six servant UUIDs, which removes each of them. Health is clamped only
	 * when the max-health value dropped and current health now exceeds it; growth leaves health
	 * alone.
	 */
	public static void clearBonusesFromServant(LivingEntity servant) {
		double oldMaxHealth = servant.m_21233_();
		syncModifier(servant, Attributes.f_22281_, SERVANT_ATTACK_ADD_UUID, "jade_servant_attack", 0.0D,
				AttributeModifier.Operation.ADDITION);
		syncModifier(servant, Attributes.f_22281_, SERVANT_ATTACK_BASE_UUID, "jade_servant_attack_base", 0.0D,
				AttributeModifier.Operation.MULTIPLY_BASE);
		syncModifier(servant, Attributes.f_22281_, SERVANT_ATTACK_TOTAL_UUID, "jade_servant_attack_total", 0.0D,
				AttributeModifier.Operation.MULTIPLY_TOTAL);
		syncModifier(servant, Attributes.f_22276_, SERVANT_HEALTH_ADD_UUID, "jade_servant_health", 0.0D,
				AttributeModifier.Operation.ADDITION);
		syncModifier(servant, Attributes.f_22276_, SERVANT_HEALTH_BASE_UUID, "jade_servant_health_base", 0.0D,
				AttributeModifier.Operation.MULTIPLY_BASE);
		syncModifier(servant, Attributes.f_22276_, SERVANT_HEALTH_TOTAL_UUID, "jade_servant_health_total", 0.0D,
				AttributeModifier.Operation.MULTIPLY_TOTAL);
		if (servant.m_21233_() < oldMaxHealth && servant.m_21223_() > servant.m_21233_()) {
			servant.m_21153_(servant.m_21233_());
		}
	}

	// Distinct UUIDs for the servant health/attack attribute modifiers.
	private static final UUID SERVANT_ATTACK_ADD_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000011");
	private static final UUID SERVANT_ATTACK_BASE_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000012");
	private static final UUID SERVANT_ATTACK_TOTAL_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000013");
	private static final UUID SERVANT_HEALTH_ADD_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000021");
	private static final UUID SERVANT_HEALTH_BASE_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000022");
	private static final UUID SERVANT_HEALTH_TOTAL_UUID = UUID.fromString("6f1a5d2c-9b7e-4a10-9c31-000000000023");

	/**
	 * When max health grows from a positive old value and health is positive, health is scaled to
	 * keep its ratio: health 10 of max 20, growing to 30, becomes 10 * 30 / 20 = 15. In any other
	 * change, shrinkage included, health is only lowered to the new max if it is above it. Nothing
	 * happens when the max is unchanged or not positive.
	 */
	private static void reconcileHealthAfterGrowth(LivingEntity servant, double oldMaxHealth, float oldHealth) {
		double newMaxHealth = servant.m_21233_();
		if (newMaxHealth <= 0.0D || Double.compare(oldMaxHealth, newMaxHealth) == 0) {
			return;
		}
		if (newMaxHealth > oldMaxHealth && oldMaxHealth > 0.0D && oldHealth > 0.0F) {
			servant.m_21153_((float) (oldHealth * newMaxHealth / oldMaxHealth));
		} else if (servant.m_21223_() > newMaxHealth) {
			servant.m_21153_((float) newMaxHealth);
		}
	}
}

/*
 * Declares the balance values for the geomancy foci and the player crystal spirit as range-checked
 * Forge config entries. The constructor writes into two builders: the spirit's health goes to the
 * entity builder, and every other value goes to the spell builder, in one section per focus. Each
 * section is pushed with a dotted path and popped by the same depth. Both builders therefore end
 * at the level they started at before the shared focus timings are built.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Focus costs, casting times, cooldowns and crystal spirit summon settings. */
public final class FocusBalanceConfig {
	/**
	 * Soul cost plus preparation and cooldown times in ticks for one focus; the same three values
	 * recur for several foci below.
	 */
	public final ForgeConfigSpec.IntValue crystallizationSoulCost;
	public final ForgeConfigSpec.IntValue crystallizationCastTicks;
	public final ForgeConfigSpec.IntValue crystallizationCooldownTicks;

	/**
	 * Lives under the entity builder at entities.crystal_spirit.health, apart from the spirit's
	 * other values, which sit under the spell builder.
	 */
	public final ForgeConfigSpec.DoubleValue crystalSpiritHealth;
	public final ForgeConfigSpec.IntValue crystalSpiritSoulCost;
	public final ForgeConfigSpec.IntValue crystalSpiritCastTicks;
	public final ForgeConfigSpec.IntValue crystalSpiritCooldownTicks;

	public final ForgeConfigSpec.IntValue arcaneTowerSoulCost;
	public final ForgeConfigSpec.IntValue arcaneTowerCastTicks;
	public final ForgeConfigSpec.IntValue arcaneTowerCooldownTicks;

	public final ForgeConfigSpec.IntValue starfallSoulCost;
	public final ForgeConfigSpec.IntValue starfallCastTicks;
	public final ForgeConfigSpec.IntValue starfallCooldownTicks;

	/**
	 * Summon counts per staff level, each limited to 1..7; at levels 0 and 1 the descriptions give
	 * an even chance between the low and high count.
	 */
	public final ForgeConfigSpec.IntValue crystalSpiritTier0LowCount;
	public final ForgeConfigSpec.IntValue crystalSpiritTier0HighCount;
	public final ForgeConfigSpec.IntValue crystalSpiritTier1LowCount;
	public final ForgeConfigSpec.IntValue crystalSpiritTier1HighCount;
	public final ForgeConfigSpec.IntValue crystalSpiritTier2Count;
	public final ForgeConfigSpec.IntValue crystalSpiritBaseLevel;
	public final ForgeConfigSpec.IntValue crystalSpiritLevelPerPotency;
	public final ForgeConfigSpec.IntValue crystalSpiritMaxLevel;

	/**
	 * The statue foci define only a soul cost, with no cast or cooldown entries.
	 */
	public final ForgeConfigSpec.IntValue statueGuardSoulCost;
	public final ForgeConfigSpec.IntValue statueCavalrySoulCost;
	public final ForgeConfigSpec.IntValue statueGolemSoulCost;
	public final ForgeConfigSpec.IntValue crystalSpiritLifetimeTicks;
	public final ForgeConfigSpec.DoubleValue crystalSpiritAbsorptionHealFraction;
	public final ForgeConfigSpec.IntValue crystalSpiritCleanseCount;
	public final ForgeConfigSpec.DoubleValue crystalSpiritProtectedDamageMultiplier;
	public final FocusConfig timings;
	public final ForgeConfigSpec.IntValue personalCourtSoulCost;
	public final ForgeConfigSpec.IntValue personalCourtCastTicks;
	public final ForgeConfigSpec.IntValue personalCourtCooldownTicks;

	/**
	 * Paths pushed here are relative to each builder's current level; the caller keeps both
	 * builders and builds their specs.
	 */
	public FocusBalanceConfig(ForgeConfigSpec.Builder spell, ForgeConfigSpec.Builder entity) {
		// A dotted push opens one level per segment, so this opens two levels; the pop(2) below
		// must match, or later entries would nest under crystal_spirit.
		entity.comment("--- Player Crystal Spirit ---", "--- 玩家晶灵 ---").push("entities.crystal_spirit");
		crystalSpiritHealth = entity
			.comment("Maximum health of newly summoned player crystal spirits.", "玩家新召唤晶灵的最大生命。")
			.defineInRange("health", 6.0, 1.0, 1024.0);
		entity.pop(2);
		// Three segments are pushed, so pop(3) closes this section; every later spell section
		// follows the same push-three, pop-three pattern.
		spell.comment("Crystallization Focus", "晶化聚晶").push("spells.geomancy.crystallization");
		crystallizationSoulCost = spell.comment("Crystallization Focus soul cost.", "晶化聚晶的灵魂消耗。")
			.defineInRange("soulCost", 256, 0, 100_000_000);
		crystallizationCastTicks = spell.comment("Crystallization Focus preparation time, in ticks.", "晶化聚晶的准备时间，单位游戏刻。")
			.defineInRange("castTicks", 40, 0, 72_000);
		// The lower bound is 2 ticks, whereas the other cooldowns here accept 0. The default of
		// 2400 ticks is 2 minutes at 20 ticks a second, and the 72_000 cap on tick values is one
		// hour.
		crystallizationCooldownTicks = spell.comment("Crystallization Focus cooldown, in ticks.", "晶化聚晶的冷却时间，单位游戏刻。")
			.defineInRange("cooldownTicks", 2400, 2, 72_000);
		spell.pop(3);

		spell.comment("Crystal Spirit Focus", "晶灵聚晶").push("spells.geomancy.crystal_spirit");
		crystalSpiritSoulCost = spell.comment("Crystal Spirit Focus soul cost.", "晶灵聚晶的灵魂消耗。")
			.defineInRange("soulCost", 256, 0, 100_000_000);
		crystalSpiritCastTicks = spell.comment("Crystal Spirit Focus preparation time, in ticks.", "晶灵聚晶的准备时间，单位游戏刻。")
			.defineInRange("castTicks", 40, 0, 72_000);
		crystalSpiritCooldownTicks = spell.comment("Crystal Spirit Focus cooldown, in ticks.", "晶灵聚晶的冷却时间，单位游戏刻。")
			.defineInRange("cooldownTicks", 1200, 0, 72_000);
		crystalSpiritTier0LowCount = spell.comment("Staff level 0: lower summon count (50% chance).", "法杖0级时，较少一组的晶灵召唤数量（50%概率）。")
			.defineInRange("tier0LowCount", 1, 1, 7);
		crystalSpiritTier0HighCount = spell.comment("Staff level 0: higher summon count (50% chance).", "法杖0级时，较多一组的晶灵召唤数量（50%概率）。")
			.defineInRange("tier0HighCount", 2, 1, 7);
		crystalSpiritTier1LowCount = spell.comment("Staff level 1: lower summon count (50% chance).", "法杖1级时，较少一组的晶灵召唤数量（50%概率）。")
			.defineInRange("tier1LowCount", 3, 1, 7);
		crystalSpiritTier1HighCount = spell.comment("Staff level 1: higher summon count (50% chance).", "法杖1级时，较多一组的晶灵召唤数量（50%概率）。")
			.defineInRange("tier1HighCount", 4, 1, 7);
		crystalSpiritTier2Count = spell.comment("Summon count at staff level 2 or higher.", "法杖2级及以上时的晶灵召唤数量。")
			.defineInRange("tier2Count", 7, 1, 7);
		crystalSpiritBaseLevel = spell.comment("Base level of newly summoned crystal spirits.", "玩家新召唤晶灵的基础等级。")
			.defineInRange("baseLevel", 1, 1, 10);
		crystalSpiritLevelPerPotency = spell.comment("Crystal spirit levels added per Potency level.", "每级强效增加的晶灵等级。")
			.defineInRange("levelPerPotency", 1, 0, 9);
		crystalSpiritMaxLevel = spell.comment("Maximum level of newly summoned crystal spirits.", "新召唤晶灵的等级上限。")
			.defineInRange("maxLevel", 10, 1, 10);
		// The default equals the maximum (900 ticks, 45 seconds of loaded time), so the config can
		// shorten the lifetime but not extend it.
		crystalSpiritLifetimeTicks = spell.comment("Lifetime of newly summoned crystal spirits, in loaded game ticks.", "新召唤晶灵的寿命，按实体加载期间的游戏刻计。")
			.defineInRange("lifetimeTicks", 900, 1, 900);
		// Per its description, an owner with 20 max health gets 4 health back at the default 0.2.
		crystalSpiritAbsorptionHealFraction = spell.comment("Health restored on absorption, as a fraction of the owner's maximum health.", "成功吸收时，按主人当前最大生命回复的比例。")
			.defineInRange("absorptionHealFraction", 0.2, 0.0, 1.0);
		crystalSpiritCleanseCount = spell.comment("Maximum number of harmful effects removed on absorption.", "吸收时最多移除的负面效果种类数。")
			.defineInRange("cleanseCount", 3, 0, 64);
		// As described, 0.25 turns an 8-damage hit into 2 while the owner wears the listed gear;
		// 1.0 leaves damage unchanged.
		crystalSpiritProtectedDamageMultiplier = spell.comment("Crystal spirit incoming-damage multiplier with a Geomancer Set or both Sage Laurel and Sage Robe equipped by the owner.", "主人穿戴地卜套装，或同时装备贤者桂冠与贤者长袍时，晶灵的承伤倍率。")
			.defineInRange("protectedDamageMultiplier", 0.25, 0.0, 1.0);
		spell.pop(3);

		spell.comment("Arcane Tower Focus", "奥术之塔聚晶").push("spells.geomancy.arcane_tower");
		arcaneTowerSoulCost = spell.comment("Arcane Tower Focus soul cost.", "奥术之塔聚晶的灵魂消耗。")
			.defineInRange("soulCost", 256, 0, 100_000_000);
		arcaneTowerCastTicks = spell.comment("Arcane Tower Focus preparation time, in ticks.", "奥术之塔聚晶的准备时间，单位游戏刻。")
			.defineInRange("castTicks", 10, 0, 72_000);
		arcaneTowerCooldownTicks = spell.comment("Arcane Tower Focus cooldown, in ticks.", "奥术之塔聚晶的冷却时间，单位游戏刻。")
			.defineInRange("cooldownTicks", 1800, 0, 72_000);
		spell.pop(3);

		spell.comment("Starfall Focus", "星落聚晶").push("spells.geomancy.starfall");
		// Starfall's defaults, 25000 soul and 120 ticks (6 seconds) of preparation, sit far above
		// the 256-cost foci.
		starfallSoulCost = spell.comment("Starfall Focus soul cost.", "星落聚晶的灵魂消耗。")
			.defineInRange("soulCost", 25000, 0, 100_000_000);
		starfallCastTicks = spell.comment("Starfall Focus preparation time, in ticks.", "星落聚晶的准备时间，单位游戏刻。")
			.defineInRange("castTicks", 120, 0, 72_000);
		starfallCooldownTicks = spell.comment("Starfall Focus cooldown, in ticks.", "星落聚晶的冷却时间，单位游戏刻。")
			.defineInRange("cooldownTicks", 2400, 0, 72_000);
		spell.pop(3);

		spell.comment("Guard Focus", "禁卫聚晶").push("spells.geomancy.statue_guard");
		statueGuardSoulCost = spell.comment("Guard Focus soul cost.", "禁卫聚晶的灵魂消耗。")
			.defineInRange("soulCost", 96, 0, 100_000_000);
		spell.pop(3);

		spell.comment("Break Formation Focus", "破阵聚晶").push("spells.geomancy.statue_cavalry");
		statueCavalrySoulCost = spell.comment("Break Formation Focus soul cost.", "破阵聚晶的灵魂消耗。")
			.defineInRange("soulCost", 96, 0, 100_000_000);
		spell.pop(3);

		spell.comment("Golem Focus", "魔像聚晶").push("spells.geomancy.statue_golem");
		statueGolemSoulCost = spell.comment("Golem Focus soul cost.", "魔像聚晶的灵魂消耗。")
			.defineInRange("soulCost", 256, 0, 100_000_000);
		spell.pop(3);

		// The fields use a personalCourt prefix while the path says otherworld; the stored config
		// only ever shows the otherworld path.
		spell.comment("Otherworld Focus", "彼界聚晶").push("spells.geomancy.otherworld");
		personalCourtSoulCost = spell.comment("Otherworld Focus soul cost.", "彼界聚晶的灵魂消耗。")
			.defineInRange("soulCost", 50, 0, 100_000_000);
		personalCourtCastTicks = spell.comment("Otherworld Focus preparation time, in ticks.", "彼界聚晶的准备时间，单位游戏刻。")
			.defineInRange("castTicks", 16, 0, 72_000);
		personalCourtCooldownTicks = spell.comment("Otherworld Focus cooldown, in ticks.", "彼界聚晶的冷却时间，单位游戏刻。")
			.defineInRange("cooldownTicks", 10, 0, 72_000);
		spell.pop(3);
		// This is built only after the last pop(3), so FocusConfig gets the spell builder back at
		// its starting level rather than inside a focus section.
		timings = new FocusConfig(spell);
	}
}

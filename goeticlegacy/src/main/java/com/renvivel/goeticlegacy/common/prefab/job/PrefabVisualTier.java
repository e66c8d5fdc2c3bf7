/*
 * Picks how heavy a prefab job's effects should be, and how many preroll ticks a deployment gets
 * at each tier. The tier comes from the prefab's rarity, from a retraction's block volume and task
 * count, or from a stored name.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;

public enum PrefabVisualTier {
	LIGHT(40),
	STANDARD(100),
	EPIC(500);

	private final int deploymentPrerollTicks;

	PrefabVisualTier(int deploymentPrerollTicks) {
		this.deploymentPrerollTicks = deploymentPrerollTicks;
	}

	public int deploymentPrerollTicks() {
		return this.deploymentPrerollTicks;
	}

	/**
	 * A null rarity counts as the lightest tier.
	 */
	public static PrefabVisualTier forRarity(PrefabRarity rarity) {
		if (rarity == null) {
			return LIGHT;
		}
		return switch (rarity) {
			case INITIATE, COMMON -> LIGHT;
			case UNCOMMON, RARE -> STANDARD;
			case EPIC, TRANSCENDENT -> EPIC;
		};
	}

	/**
	 * Either limit alone is enough for EPIC, but LIGHT needs both to be small. A volume of 4000
	 * with 2 tasks gives STANDARD.
	 */
	public static PrefabVisualTier forRetraction(long blockVolume, int taskCount) {
		if (blockVolume >= 32_768 || taskCount >= 24) {
			return EPIC;
		}
		if (blockVolume < 2_048 && taskCount < 4) {
			return LIGHT;
		}
		return STANDARD;
	}

	public static PrefabVisualTier forRetraction(BlueprintOrigin origin, PrefabVisualTier deploymentTier,
			long blockVolume, int taskCount) {
		// Prefab and starter blueprints reuse their deployment tier, and any other origin is sized
		// by the numbers.
		if (origin == BlueprintOrigin.PREFAB || origin == BlueprintOrigin.STARTER) {
			return deploymentTier;
		}
		return forRetraction(blockVolume, taskCount);
	}

	/**
	 * valueOf needs the exact constant name, so "light" or an unknown name returns the fallback,
	 * as do null and blank input.
	 */
	public static PrefabVisualTier parseOrDefault(String value, PrefabVisualTier fallback) {
		if (value == null || value.isBlank()) {
			return fallback;
		}
		try {
			return valueOf(value);
		} catch (IllegalArgumentException ignored) {
			return fallback;
		}
	}
}

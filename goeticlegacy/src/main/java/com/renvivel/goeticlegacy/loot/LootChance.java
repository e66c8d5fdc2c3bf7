/*
 * Maps each loot roll to a supplier of its common-config DoubleValue, and `chance()` reads that
 * value through `Config.read` on every call, so config changes show up on the next roll without
 * caching. `id()` and `byId` convert between constants and lower-case ids. The static helpers read
 * related integer settings the same way: the gale charge count range and the three wand grade
 * weights.
 */
package com.renvivel.goeticlegacy.loot;

import com.renvivel.goeticlegacy.Config;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;

/**
 * Loot roll chances, each read from its matching common-config field whenever
 * it is asked for.
 */
public enum LootChance {
	/**
	 * Each lambda runs only when `chance()` is called, so the config section is looked up then,
	 * not when the enum is initialized.
	 */
	WIND_BOOK(() -> Config.BOOKS.windBook.treasureChance),
	WIND_UMBRELLA(() -> Config.LOOT_ACQUISITION.windUmbrellaChance),
	FAN_SUPPLY(() -> Config.LOOT_ACQUISITION.galePlumeFanSupplyChance),
	FAN_TREASURE(() -> Config.LOOT_ACQUISITION.galePlumeFanTreasureChance),
	GALE_CHARGE(() -> Config.LOOT_ACQUISITION.galeChargeChance),
	SOARING_SUPPLY(() -> Config.LOOT_ACQUISITION.soaringSupplyChance),
	SOARING_TREASURE(() -> Config.LOOT_ACQUISITION.soaringTreasureChance),
	JADE_AMULET(() -> Config.ITEMS.jadeAmulet.lootChance),
	SCULK_HEART(() -> Config.ITEMS.sculkHeart.lootChance),
	SPIDER_BOOK(() -> Config.BOOKS.spiderSpecimenBook.lootChance),
	GEOMANCY(() -> Config.LOOT_ACQUISITION.geomancyChance),
	AMETHYST(() -> Config.LOOT_ACQUISITION.amethystChance),
	GOLDEN_BOOK(() -> Config.LOOT_ACQUISITION.goldenBookChance),
	TEARS_END(() -> Config.LOOT_ACQUISITION.tearsEndChance),
	TEARS_END_TREASURE(() -> Config.LOOT_ACQUISITION.tearsEndTreasureChance),
	NIHIL_APPLE(() -> Config.LOOT_ACQUISITION.nihilAppleChance),
	WAND_POWER(() -> Config.LOOT_ACQUISITION.wandPowerChance),
	ILL_WILL(() -> Config.LOOT_ACQUISITION.illWillChance),
	ECHO_ORDINARY(() -> Config.PREFAB_LOOT.vanillaChestChance),
	ECHO_GOETY(() -> Config.PREFAB_LOOT.goetyChestChance),
	ECHO_POUCH(() -> Config.PREFAB_LOOT.treasurePouchChance),
	NIHIL_BOTTLE(() -> Config.LOOT_ACQUISITION.nihilBottleChance),
	NIHIL_BOTTLE_TERMINAL(() -> Config.LOOT_ACQUISITION.nihilBottleTerminalChance),
	CRONE_GOLDEN_CARD(() -> Config.LOOT_ACQUISITION.croneGoldenCardChance),
	SHACK_TREASURE_GOLDEN_CARD(() -> Config.LOOT_ACQUISITION.shackTreasureGoldenCardChance),
	SHACK_LOOT_GOLDEN_CARD(() -> Config.LOOT_ACQUISITION.shackLootGoldenCardChance);

	/** Accessor for this roll's config value. */
	private final Supplier<ForgeConfigSpec.DoubleValue> field;

	LootChance(Supplier<ForgeConfigSpec.DoubleValue> field) {
		this.field = field;
	}

	public double chance() {
		// SCULK_HEART is forced to 0.0 whenever the mod `enigmaticlegacy` is not loaded, whatever
		// its configured chance. Every other constant returns its config value unchanged.
		if (this == SCULK_HEART && !ModList.get().isLoaded("enigmaticlegacy")) {
			return 0.0D;
		}
		return Config.read(field);
	}

	/** Stable lower-case id. */
	public String id() {
		// Locale.ROOT keeps the result independent of the default locale. Under a Turkish locale,
		// a plain `toLowerCase` would turn 'I' into a dotless i.
		return name().toLowerCase(java.util.Locale.ROOT);
	}

	public static LootChance byId(String id) {
		// Reverses `id()`, for example "gale_charge" becomes GALE_CHARGE. `Enum.valueOf` throws
		// IllegalArgumentException for an unknown id, and a null id fails on `toUpperCase`.
		return valueOf(id.toUpperCase(java.util.Locale.ROOT));
	}

	public static <T> T read(ForgeConfigSpec.ConfigValue<T> value) {
		return Config.read(value);
	}

	/** Returns the gale charge drop count range as {@code {min, max}}. */
	public static int[] chargeRange() {
		int first = Config.read(Config.LOOT_ACQUISITION.galeChargeMinCount);
		int second = Config.read(Config.LOOT_ACQUISITION.galeChargeMaxCount);
		// Orders the pair so a config with min 5 and max 2 still yields {2, 5} rather than an
		// inverted range.
		return new int[] {Math.min(first, second), Math.max(first, second)};
	}

	/** Returns the wand grade weights: {@code I, II, III}. */
	public static int[] wandWeights() {
		return new int[] {
				Config.read(Config.LOOT_ACQUISITION.wandWeightI),
				Config.read(Config.LOOT_ACQUISITION.wandWeightII),
				Config.read(Config.LOOT_ACQUISITION.wandWeightIII)
		};
	}
}

/*
 * Maps each loot rule to a config double read through a supplier, so every chance() call returns
 * the current config value rather than one fixed at enum construction. Rules round-trip through
 * their lowercase enum names via id() and byId(). The static helpers read the Gale Charge count
 * range and the three Wand of Power level weights. The loot modifiers, the chance condition and
 * the display snapshot all get their numbers from here.
 */
package com.renvivel.goeticlegacy.loot;

import com.renvivel.goeticlegacy.Config;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;

/// Loot chance rules backed by config values, with their serialized IDs and read accessors.
public enum LootChance {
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
    VOID_APPLE(() -> Config.LOOT_ACQUISITION.voidAppleChance),
    WAND_POWER(() -> Config.LOOT_ACQUISITION.wandPowerChance),
    ILL_WILL(() -> Config.LOOT_ACQUISITION.illWillChance),
    ECHO_ORDINARY(() -> Config.PREFAB_LOOT.vanillaChestChance),
    ECHO_GOETY(() -> Config.PREFAB_LOOT.goetyChestChance),
    ECHO_POUCH(() -> Config.PREFAB_LOOT.treasurePouchChance);

    /**
     * The supplier is only evaluated inside chance(), so the Config fields are looked up on each
     * read and not when the enum constants are built.
     */
    private final Supplier<ForgeConfigSpec.DoubleValue> field;
    LootChance(Supplier<ForgeConfigSpec.DoubleValue> field) { this.field = field; }
    /// Returns the configured chance; the Sculk Heart rule is disabled when Enigmatic Legacy is not loaded.
    public double chance() {
        // Any other rule, or SCULK_HEART with that mod present, returns the configured value
        // unchanged.
        return this == SCULK_HEART && !ModList.get().isLoaded("enigmaticlegacy")
                ? 0.0 : Config.read(field);
    }
    /**
     * FAN_SUPPLY becomes "fan_supply". byId upper-cases its input back, so "Fan_Supply" also
     * resolves, and an unknown ID throws IllegalArgumentException from valueOf.
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }
    public static LootChance byId(String id) { return valueOf(id.toUpperCase(Locale.ROOT)); }
    public static <T> T read(ForgeConfigSpec.ConfigValue<T> value) { return Config.read(value); }
    /// Returns min/max in order after tolerating an inverted authored range.
    public static int[] chargeRange() {
        int first = Config.read(Config.LOOT_ACQUISITION.galeChargeMinCount);
        int second = Config.read(Config.LOOT_ACQUISITION.galeChargeMaxCount);
        // A config of min 8 and max 3 yields {3, 8}, so callers can always assume element 0 is no
        // greater than element 1.
        return new int[]{Math.min(first, second), Math.max(first, second)};
    }
    public static int[] wandWeights() {
        // Index 0, 1 and 2 hold the weights for levels I, II and III, and callers sum them to get
        // the total.
        return new int[]{
            Config.read(Config.LOOT_ACQUISITION.wandWeightI),
            Config.read(Config.LOOT_ACQUISITION.wandWeightII),
            Config.read(Config.LOOT_ACQUISITION.wandWeightIII)};
    }
}

/*
 * Maps each loot roll to a supplier of its chance setting and reads that setting when asked. The
 * supplier delays touching the config holders until a roll needs its value. The Sculk Heart chance
 * is forced to zero unless the enigmaticlegacy mod is loaded. Ids convert to and from lowercase
 * enum names. Static helpers read the Gale Charge count range and the three wand weights.
 */
package com.renvivel.goeticlegacy.loot;

import com.renvivel.goeticlegacy.Config;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;

/** Loot roll chances. Each path has exactly one config field. */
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
    NIHIL_APPLE(() -> Config.LOOT_ACQUISITION.nihilAppleChance),
    WAND_POWER(() -> Config.LOOT_ACQUISITION.wandPowerChance),
    ILL_WILL(() -> Config.LOOT_ACQUISITION.illWillChance),
    ECHO_ORDINARY(() -> Config.PREFAB_LOOT.vanillaChestChance),
    ECHO_GOETY(() -> Config.PREFAB_LOOT.goetyChestChance),
    ECHO_POUCH(() -> Config.PREFAB_LOOT.treasurePouchChance),
    NIHIL_BOTTLE(() -> Config.LOOT_ACQUISITION.nihilBottleChance),
    NIHIL_BOTTLE_TERMINAL(() -> Config.LOOT_ACQUISITION.nihilBottleTerminalChance);

    /**
     * Points at the config value for this roll rather than holding it, so each chance() call reads
     * the current setting.
     */
    private final Supplier<ForgeConfigSpec.DoubleValue> field;

    LootChance(Supplier<ForgeConfigSpec.DoubleValue> field) {
        this.field = field;
    }

    public double chance() {
        // This gate runs before the config read, so a configured Sculk Heart chance never applies
        // when enigmaticlegacy is absent.
        if (this == SCULK_HEART && !ModList.get().isLoaded("enigmaticlegacy")) {
            return 0.0;
        }
        return Config.read(field);
    }

    /**
     * Lowercase with Locale.ROOT gives, for example, "tears_end_treasure" for TEARS_END_TREASURE
     * whatever the default locale.
     */
    public String id() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Reverses id(): "wind_book" becomes WIND_BOOK. An unknown id makes valueOf throw
     * IllegalArgumentException, and a null id throws before the lookup.
     */
    public static LootChance byId(String id) {
        return valueOf(id.toUpperCase(java.util.Locale.ROOT));
    }

    public static <T> T read(ForgeConfigSpec.ConfigValue<T> value) {
        return Config.read(value);
    }

    /**
     * Orders the two settings, so a min of 5 and a max of 2 still give [2, 5].
     */
    public static int[] chargeRange() {
        int first = Config.read(Config.LOOT_ACQUISITION.galeChargeMinCount);
        int second = Config.read(Config.LOOT_ACQUISITION.galeChargeMaxCount);
        return new int[]{Math.min(first, second), Math.max(first, second)};
    }

    /**
     * Index 0, 1 and 2 hold the weights for tiers I, II and III, in that order.
     */
    public static int[] wandWeights() {
        return new int[]{
                Config.read(Config.LOOT_ACQUISITION.wandWeightI),
                Config.read(Config.LOOT_ACQUISITION.wandWeightII),
                Config.read(Config.LOOT_ACQUISITION.wandWeightIII)
        };
    }
}

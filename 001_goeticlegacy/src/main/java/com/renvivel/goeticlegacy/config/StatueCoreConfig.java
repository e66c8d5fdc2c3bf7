/*
 * Builds a standalone spec in a "statueCore" section with seven integer prices for waking,
 * rebuilding and horse repair, plus how many heal pulses one soul buys.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class StatueCoreConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.IntValue WAKE_INFANTRY, WAKE_CAVALRY, WAKE_GOLEM;
    public static final ForgeConfigSpec.IntValue REBUILD_INFANTRY, REBUILD_CAVALRY, REBUILD_GOLEM, HORSE_REPAIR;
    public static final ForgeConfigSpec.IntValue HEAL_PULSES_PER_SOUL;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("statueCore");
        WAKE_INFANTRY = price(builder, "wakeInfantry", 10);
        WAKE_CAVALRY = price(builder, "wakeCavalry", 20);
        WAKE_GOLEM = price(builder, "wakeGolem", 30);
        REBUILD_INFANTRY = price(builder, "rebuildInfantry", 50);
        REBUILD_CAVALRY = price(builder, "rebuildCavalry", 100);
        REBUILD_GOLEM = price(builder, "rebuildGolem", 150);
        HORSE_REPAIR = price(builder, "repairHorse", 50);
        // At least 1 pulse per soul; with the default 2 and the 1% cap stated in the key comment,
        // one soul heals up to 2% of one member's maximum HP.
        HEAL_PULSES_PER_SOUL = builder.comment("One pulse heals at most 1% of one member's maximum HP. Paid unused pulses remain with the core.")
            .defineInRange("healPulsesPerSoul", 2, 1, 100);
        builder.pop();
        SPEC = builder.build();
    }

    /**
     * Gives every price the same bounds, 0 to 1,000,000, so a price of 0 passes the range check.
     */
    private static ForgeConfigSpec.IntValue price(ForgeConfigSpec.Builder builder, String key, int value) {
        return builder.defineInRange(key, value, 0, 1_000_000);
    }

    private StatueCoreConfig() {
    }
}

/*
 * Declares the spell-focus settings: one soaring-focus section and three statue-summon sections.
 * The three statue sections share one layout and differ only in path, titles and default cooldown.
 * Each section pushes its dotted path onto the shared builder, defines its integer values, and
 * then pops the same number of levels. This leaves the builder at its starting level for the next
 * section, so the order of construction sets the order of sections.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.Builder;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

public class FocusConfig {
    public final SoaringFocus soaringFocus;
    public final StatueSummon statueGuard;
    public final StatueSummon statueCavalry;
    public final StatueSummon statueGolem;

    public FocusConfig(ForgeConfigSpec.Builder b) {
        soaringFocus = new SoaringFocus(b);
        // Guard defaults to a 200-tick cooldown and the other two statues to 400, while all three
        // default to a 180-tick cast.
        statueGuard = new StatueSummon(b, "spells.geomancy.statue_guard", "Guard Focus", "禁卫聚晶", 200);
        statueCavalry = new StatueSummon(b, "spells.geomancy.statue_cavalry", "Break Formation Focus", "破阵聚晶", 400);
        statueGolem = new StatueSummon(b, "spells.geomancy.statue_golem", "Golem Focus", "魔像聚晶", 400);
    }

    public static class StatueSummon {
        public final IntValue castDurationTicks;
        public final IntValue cooldownTicks;

        private StatueSummon(Builder b, String path, String english, String chinese, int defaultCooldown) {
            b.comment("--- " + english + " ---", "--- " + chinese + " ---").push(path);

            // The cast time starts at 1 tick, so a statue summon can never be instant, unlike the
            // soaring focus.
            castDurationTicks = b.comment("Preparation time, in ticks.", "准备时间，单位游戏刻。").defineInRange("castDurationTicks", 180, 1, 72000);
            cooldownTicks = b.comment("Cooldown, in ticks.", "冷却时间，单位游戏刻。").defineInRange("cooldownTicks", defaultCooldown, 0, Integer.MAX_VALUE);
            // The path splits into three levels (spells, geomancy, statue_…), so three pops undo
            // it. A path of a different depth needs a matching count.
            b.pop(3);
        }
    }

    public static class SoaringFocus {

        public final IntValue soulCost;
        public final IntValue castDurationTicks;
        public final IntValue cooldownTicks;

        public SoaringFocus(ForgeConfigSpec.Builder b) {
            b.comment("--- Soaring Focus ---", "--- 腾跃聚晶 ---").push("spells.soaring");

            soulCost = b.comment("Base soul energy cost.", "基础灵魂消耗。")
                    .defineInRange("soulCost", 4, 0, Integer.MAX_VALUE);
            castDurationTicks = b.comment("Base preparation time in ticks; 0 is instant.", "准备时间，单位游戏刻；0为瞬发。")
                    .defineInRange("castDurationTicks", 0, 0, Integer.MAX_VALUE);
            cooldownTicks = b.comment("Cooldown, in game ticks.", "冷却时间，单位游戏刻。")
                    .defineInRange("cooldownTicks", 20, 0, Integer.MAX_VALUE);
            // Two pops match the two segments of spells.soaring.
            b.pop(2);
        }
    }
}

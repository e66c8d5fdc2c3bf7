/*
 * Defines focus settings under a single focus section, made of one soaring-focus group and three
 * stone-servant summon groups that write into the caller's builder in turn. Construction order
 * sets the layout: soaring_focus comes first, then statue_guard, statue_cavalry and statue_golem,
 * each pushed and popped inside focus. The public fields expose each group so its value handles
 * can be reached, for example statueGolem.cooldownTicks.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 聚晶配置设置，用于管理所有聚晶相关的可调节参数。
 */
public class FocusConfig {

    public final StatueSummon statueGuard;
    public final StatueSummon statueCavalry;
    public final StatueSummon statueGolem;
    public final SoaringFocus soaringFocus;

    public FocusConfig(ForgeConfigSpec.Builder builder) {
        builder.comment("---- 聚晶 ----",
                "本模组聚晶的独立数值，不读取 Goety 同类聚晶配置。")
                .push("focus");

        soaringFocus = new SoaringFocus(builder);
        // The three summon groups share the same keys and differ only in section name and in the
        // cooldown and summon-down defaults: guard 200 and 300, cavalry and golem 400 and 600.
        statueGuard = new StatueSummon(builder, "statue_guard", 200, 300);
        statueCavalry = new StatueSummon(builder, "statue_cavalry", 400, 600);
        statueGolem = new StatueSummon(builder, "statue_golem", 400, 600);

        builder.pop();
    }

    public static class SoaringFocus {
        public final ForgeConfigSpec.IntValue soulCost;
        public final ForgeConfigSpec.IntValue castDurationTicks;
        public final ForgeConfigSpec.IntValue cooldownTicks;

        public SoaringFocus(ForgeConfigSpec.Builder builder) {
            builder.comment("腾跃聚晶；时间单位为 tick（20 tick = 1 秒）。")
                    .push("soaring_focus");

            soulCost = builder.comment("基础灵魂消耗。")
                    .defineInRange("soulCost", 4, 0, Integer.MAX_VALUE);
            castDurationTicks = builder.comment("基础准备时间；0 为瞬发。")
                    .defineInRange("castDurationTicks", 0, 0, Integer.MAX_VALUE);
            cooldownTicks = builder.comment("基础冷却；仍受冷却属性及超出三级的强效缩减影响。")
                    .defineInRange("cooldownTicks", 20, 0, Integer.MAX_VALUE);

            builder.pop();
        }
    }

    public static class StatueSummon {
        public final ForgeConfigSpec.IntValue castDurationTicks;
        public final ForgeConfigSpec.IntValue cooldownTicks;
        public final ForgeConfigSpec.IntValue summonDownTicks;

        /**
         * Private, so only FocusConfig creates these groups. castDurationTicks is not a parameter,
         * so all three default to 180 ticks (9 seconds) with a floor of 1.
         */
        private StatueSummon(ForgeConfigSpec.Builder builder, String name, int cooldown, int summonDown) {
            builder.comment("Stone servant summoning; 20 ticks = 1 second.").push(name);
            castDurationTicks = builder.defineInRange("castDurationTicks", 180, 1, 72_000);
            cooldownTicks = builder.defineInRange("cooldownTicks", cooldown, 0, Integer.MAX_VALUE);
            summonDownTicks = builder.defineInRange("summonDownTicks", summonDown, 0, 72_000);
            builder.pop();
        }
    }
}

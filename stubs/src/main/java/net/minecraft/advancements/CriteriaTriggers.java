// Stand-in for net.minecraft.advancements.CriteriaTriggers (host/library type; only what the mod uses).
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.ConsumeItemTrigger;

public class CriteriaTriggers {
    public static final ConsumeItemTrigger f_10592_ = new ConsumeItemTrigger();
    public static final ConsumeItemTrigger CONSUME_ITEM = f_10592_;
}

/*
 * Makes ItemCooldowns$CooldownInstance implement LanternCooldownEntry, reading its endTime field
 * through a generated accessor so the cooldown clock can compute remaining ticks.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternCooldownEntry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.item.ItemCooldowns$CooldownInstance")
public interface LanternCooldownEntryMixin extends LanternCooldownEntry {
    @Accessor("endTime")
    @Override
    int goeticlegacy$endTime();
}

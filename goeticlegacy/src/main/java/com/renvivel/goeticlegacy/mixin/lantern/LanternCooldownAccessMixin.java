/*
 * Gives ItemCooldowns a remaining-ticks query by implementing LanternCooldownClock, reading its
 * shadowed cooldown map and tick counter.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternCooldownClock;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternCooldownEntry;

import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ItemCooldowns.class)
public abstract class LanternCooldownAccessMixin implements LanternCooldownClock {
    @Shadow @Final
    private Map<Item, ?> f_41515_;
    @Shadow
    private int f_41516_;

    @Override
    public int goeticlegacy$remaining(Item item) {
        // A missing item yields null, which fails the instanceof test and returns 0. The entries
        // match LanternCooldownEntry through the CooldownInstance mixin. For example, an endTime
        // of 120 at tick 100 gives 20, and at tick 130 it gives max(0, -10) = 0.
        Object entry = this.f_41515_.get(item);
        return entry instanceof LanternCooldownEntry clock
                ? Math.max(0, clock.goeticlegacy$endTime() - this.f_41516_)
                : 0;
    }
}

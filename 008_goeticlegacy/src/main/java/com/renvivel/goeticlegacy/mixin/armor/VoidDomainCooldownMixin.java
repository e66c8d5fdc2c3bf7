/*
 * Makes ItemCooldowns implement VoidDomainCooldownClock, so callers can ask how many ticks remain
 * on an item's cooldown. It reads the shadowed cooldown map and tick counter, and relies on
 * VoidDomainCooldownEntryMixin to make the map's entries expose their end time.
 */
package com.renvivel.goeticlegacy.mixin.armor;

import com.renvivel.goeticlegacy.common.item.armor.domain.VoidDomainCooldownClock;
import com.renvivel.goeticlegacy.common.item.armor.domain.VoidDomainCooldownEntry;

import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ItemCooldowns.class)
public abstract class VoidDomainCooldownMixin implements VoidDomainCooldownClock {
    @Shadow
    @Final
    private Map<Item, ?> f_41515_;

    @Shadow
    private int f_41516_;

    @Override
    public int goeticlegacy$voidRemaining(Item item) {
        Object entry = f_41515_.get(item);
        // If the end time is 120 and the counter is 100, this yields 20; if the counter is 130, it
        // is clamped to 0. A missing entry, or one that does not implement the interface, also
        // yields 0.
        return entry instanceof VoidDomainCooldownEntry clock
                ? Math.max(0, clock.goeticlegacy$voidEndTime() - f_41516_)
                : 0;
    }
}

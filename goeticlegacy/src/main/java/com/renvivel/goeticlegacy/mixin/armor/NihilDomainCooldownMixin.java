/*
 * Makes every ItemCooldowns instance answer how many ticks remain on one item's cooldown. It looks
 * up the item's entry in the shadowed map and subtracts the shadowed counter from that entry's end
 * time. The entry's end time is read through the NihilDomainCooldownEntry accessor, so that
 * accessor mixin must also apply.
 */
package com.renvivel.goeticlegacy.mixin.armor;

import com.renvivel.goeticlegacy.common.item.armor.domain.NihilDomainCooldownClock;
import com.renvivel.goeticlegacy.common.item.armor.domain.NihilDomainCooldownEntry;

import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Reads the absolute cooldown expiry straight out of {@link ItemCooldowns}.
 */
@Mixin(ItemCooldowns.class)
public abstract class NihilDomainCooldownMixin implements NihilDomainCooldownClock {

    /**
     * Entry type is left as a wildcard; entries are recognized at runtime by the
     * NihilDomainCooldownEntry interface.
     */
    @Shadow @Final private Map<Item, ?> f_41515_;
    @Shadow private int f_41516_;

    @Override
    public int goeticlegacy$voidRemaining(Item item) {
        // A missing item gives null, which fails instanceof, so an item with no cooldown reports
        // 0.
        Object entry = f_41515_.get(item);
        // Clamped at zero: with end time 200 and counter 150 the result is 50, and with end time
        // 120 and counter 150 it is 0 rather than -30.
        return entry instanceof NihilDomainCooldownEntry cooldown
                ? Math.max(0, cooldown.goeticlegacy$voidEndTime() - f_41516_)
                : 0;
    }
}

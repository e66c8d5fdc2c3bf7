/*
 * Exposes the private endTime of Minecraft's per-item cooldown instance through
 * VoidDomainCooldownEntry, so any held cooldown entry can report its end tick.
 */
package com.renvivel.goeticlegacy.mixin.armor;

import com.renvivel.goeticlegacy.common.item.armor.domain.VoidDomainCooldownEntry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.item.ItemCooldowns$CooldownInstance")
public interface VoidDomainCooldownEntryMixin extends VoidDomainCooldownEntry {
    @Override
    @Accessor("endTime")
    int goeticlegacy$voidEndTime();
}

/*
 * Exposes the end time stored in each vanilla item cooldown entry through the mod's
 * NihilDomainCooldownEntry interface, so other code can read it.
 */
package com.renvivel.goeticlegacy.mixin.armor;

import com.renvivel.goeticlegacy.common.item.armor.domain.NihilDomainCooldownEntry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.item.ItemCooldowns$CooldownInstance")
public interface NihilDomainCooldownEntryMixin extends NihilDomainCooldownEntry {

    @Accessor("endTime")
    @Override
    int goeticlegacy$voidEndTime();
}

/*
 * Exposes the register method of Goety's BrewEffects, without remapping, as goeticlegacy$register,
 * so a BrewEffects instance cast to this interface can take an extra effect paired with an item.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.effects.brew.BrewEffect;
import com.Polarice3.Goety.common.effects.brew.BrewEffects;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(BrewEffects.class)
public interface BrewEffectsAccessor {
    @Invoker(value = "register", remap = false)
    void goeticlegacy$register(BrewEffect brewEffect, Item item);
}

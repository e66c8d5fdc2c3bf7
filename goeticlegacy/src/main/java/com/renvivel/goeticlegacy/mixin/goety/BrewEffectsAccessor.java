/*
 * Exposes BrewEffects' register(effect, ingredient) method to other mixins; remap is off so it is
 * looked up by its Goety name.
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
    void goeticlegacy$register(BrewEffect effect, Item ingredient);
}

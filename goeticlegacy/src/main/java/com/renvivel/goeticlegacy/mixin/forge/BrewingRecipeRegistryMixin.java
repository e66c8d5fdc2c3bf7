/*
 * Replaces the body of Forge's BrewingRecipeRegistry.addRecipe so that each addition to the static
 * recipe list happens while holding the registry class's monitor.
 */
package com.renvivel.goeticlegacy.mixin.forge;

import java.util.List;

import net.minecraftforge.common.brewing.BrewingRecipeRegistry;
import net.minecraftforge.common.brewing.IBrewingRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes brewing recipe additions synchronized without changing Forge's API.
 */
@Mixin(value = BrewingRecipeRegistry.class, remap = false)
public abstract class BrewingRecipeRegistryMixin {
    
    @Shadow
    private static List<IBrewingRecipe> recipes;
    
    @Inject(
            method = "addRecipe(Lnet/minecraftforge/common/brewing/IBrewingRecipe;)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void goeticlegacy$synchronizedAddRecipe(
            IBrewingRecipe recipe,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Setting the return value cancels the original body, so the list only changes inside this
        // block. The caller receives whatever List.add returns.
        synchronized (BrewingRecipeRegistry.class) {
            cir.setReturnValue(recipes.add(recipe));
        }
    }
}

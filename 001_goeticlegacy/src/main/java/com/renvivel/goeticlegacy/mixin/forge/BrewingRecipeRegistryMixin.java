/*
 * Right after Forge's brewing registry class initializer fills its static recipe list, replaces it
 * with a CopyOnWriteArrayList holding the same entries, so code iterating the recipes while others
 * are added works on a snapshot.
 */
package com.renvivel.goeticlegacy.mixin.forge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.common.brewing.BrewingRecipeRegistry;
import net.minecraftforge.common.brewing.IBrewingRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BrewingRecipeRegistry.class, remap = false)
public abstract class BrewingRecipeRegistryMixin {
    @Shadow
    private static List<IBrewingRecipe> recipes;

    @Inject(method = "<clinit>", at = @At("RETURN"))
    private static void goeticlegacy$publishConcurrentRecipes(CallbackInfo ci) {
        recipes = new CopyOnWriteArrayList<>(recipes);
    }
}

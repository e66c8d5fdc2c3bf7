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
 * Forge's {@link BrewingRecipeRegistry#addRecipe(IBrewingRecipe)} adds to a shared static list.
 * Keep registration on one lock so concurrent calls do not race on that list.
 */
@Mixin(value = BrewingRecipeRegistry.class, remap = false)
public abstract class BrewingRecipeRegistryMixin {

    /**
     * Shadows Forge's static recipe list so the injected handler can add to it directly instead of
     * running the original body.
     */
    @Shadow
    private static List<IBrewingRecipe> recipes;

    @Inject(
            method = "addRecipe(Lnet/minecraftforge/common/brewing/IBrewingRecipe;)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private static void goeticlegacy$synchronizedAddRecipe(IBrewingRecipe recipe, CallbackInfoReturnable<Boolean> cir) {
        // Locks on the registry class; any other code that touches the list must take this same
        // lock or the race remains. Setting the return value cancels the original add, so each
        // recipe is added once.
        synchronized (BrewingRecipeRegistry.class) {
            cir.setReturnValue(recipes.add(recipe));
        }
    }
}

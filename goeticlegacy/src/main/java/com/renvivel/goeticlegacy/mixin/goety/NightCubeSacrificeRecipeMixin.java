/*
 * Hands each recipe reload to NightCubeSacrificeRegistry.load at the head of RecipeManager.apply.
 * The manager, the raw recipe JSON map and the resource manager are passed before the manager's
 * own processing begins.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.google.gson.JsonElement;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRegistry;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.crafting.RecipeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RecipeManager.class)
public final class NightCubeSacrificeRecipeMixin {
    @Inject(method = "apply", at = @At("HEAD"))
    private void goeticlegacy$addSacrifices(
            Map<ResourceLocation, JsonElement> recipes,
            ResourceManager resources,
            ProfilerFiller profiler,
            CallbackInfo ci
    ) {
        // Because this runs at HEAD, load sees the recipe map before the original apply body reads
        // it.
        NightCubeSacrificeRegistry.load((RecipeManager) (Object) this, recipes, resources);
    }
}

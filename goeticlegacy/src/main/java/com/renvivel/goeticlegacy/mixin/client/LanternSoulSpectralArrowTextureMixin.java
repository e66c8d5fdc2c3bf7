/*
 * Swaps the texture of SpectralArrow renders to LanternSoulArrowTextures.DEATH_ARROW for arrows
 * that LanternSoulArrowTextures.apostle accepts.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.renvivel.goeticlegacy.client.lantern.LanternSoulArrowTextures;

import net.minecraft.client.renderer.entity.SpectralArrowRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.SpectralArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpectralArrowRenderer.class)
public abstract class LanternSoulSpectralArrowTextureMixin {
    @Inject(method = "getTextureLocation(Lnet/minecraft/world/entity/projectile/SpectralArrow;)Lnet/minecraft/resources/ResourceLocation;", at = @At("HEAD"), cancellable = true, require = 1)
    private void goeticlegacy$apostleTexture(SpectralArrow arrow, CallbackInfoReturnable<ResourceLocation> callback) {
        // Setting the return value at HEAD skips the renderer's own texture choice. Arrows that
        // apostle rejects keep the original texture.
        if (LanternSoulArrowTextures.apostle(arrow)) {
            callback.setReturnValue(LanternSoulArrowTextures.DEATH_ARROW);
        }
    }
}

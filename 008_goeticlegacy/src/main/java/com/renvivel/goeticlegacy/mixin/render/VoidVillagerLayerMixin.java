/*
 * Reroutes the villager profession layer's clothing draws through VoidBodyRenderTypes. While
 * VoidShaderReplay is collecting, the body may be captured. Otherwise the cutout type may be
 * swapped for another surface. Both branches pass the vanilla call a wrapper MultiBufferSource
 * that replaces only the native type, and any case they don't handle falls back to the unchanged
 * call.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.voidarmor.VoidShaderReplay;
import com.renvivel.goeticlegacy.client.visual.voidmark.VoidBodyRenderTypes;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VillagerProfessionLayer.class)
public abstract class VoidVillagerLayerMixin {
    /**
     * require, expect and allow are all 3, so exactly three renderColoredCutoutModel calls in
     * render must match.
     */
    @WrapOperation(
            method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;"
                    + "FFFFFF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/layers/VillagerProfessionLayer;"
                    + "renderColoredCutoutModel(Lnet/minecraft/client/model/EntityModel;Lnet/minecraft/resources/ResourceLocation;Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFF)V"
            ),
            require = 3,
            expect = 3,
            allow = 3
    )
    private void goeticlegacy$clothing(
            EntityModel<?> model, ResourceLocation texture, PoseStack poses, MultiBufferSource source, int light,
            LivingEntity entity, float red, float green, float blue, Operation<Void> original,
            @Local(argsOnly = true, ordinal = 2) float partial
    ) {
        // Rebuilds the clothing layer's render type from the texture, so the wrapper sources below
        // can spot it by identity.
        RenderType nativeType = RenderType.m_110458_(texture);
        if (VoidShaderReplay.collecting()) {
            // The wrapper handed to the vanilla call returns the owned consumer for the native
            // type and delegates every other type to the real source.
            if (VoidBodyRenderTypes.captureShaderBody(nativeType, texture, entity, poses, partial,
                    source.m_6299_(nativeType),
                    owned -> original.call(model, texture, poses,
                            (MultiBufferSource) type -> type == nativeType ? owned : source.m_6299_(type),
                            light, entity, red, green, blue))) {
                return;
            }
        } else {
            RenderType selected = VoidBodyRenderTypes.surface(nativeType, texture, entity, poses, partial);
            if (selected != nativeType) {
                // Only requests for the native type are redirected to the selected type, and the
                // rest go to the source unchanged.
                original.call(model, texture, poses, (MultiBufferSource) type ->
                        source.m_6299_(type == nativeType ? selected : type), light, entity, red, green, blue);
                return;
            }
        }
        // Reached when captureShaderBody returns false or when surface keeps the native type.
        original.call(model, texture, poses, source, light, entity, red, green, blue);
    }
}

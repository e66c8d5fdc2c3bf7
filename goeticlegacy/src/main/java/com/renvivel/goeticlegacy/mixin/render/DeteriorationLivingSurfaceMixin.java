/*
 * Routes every LivingEntityRenderer.render call through a wrapped buffer source. The texture
 * location is read first from the renderer's own m_5478_ for this entity. It is then passed, with
 * the entity and a false flag, to GeomancyBodyBuffers.wrap, and the original render runs with that
 * wrapped source in place of the caller's. All other arguments pass through unchanged.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.render.geomancy.GeomancyBodyBuffers;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LivingEntityRenderer.class)
public abstract class DeteriorationLivingSurfaceMixin {
    @WrapMethod(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V")
    private void goeticlegacy$deteriorationSurface(LivingEntity entity, float entityYaw, float partialTick,
        PoseStack poseStack, MultiBufferSource buffer, int packedLight, Operation<Void> original) {
        ResourceLocation texture = ((EntityRenderer<LivingEntity>) (Object) this).m_5478_(entity);

        original.call(entity, entityYaw, partialTick, poseStack,
            GeomancyBodyBuffers.wrap(buffer, texture, entity, false), packedLight);
    }
}

/*
 * Sends the villager clothing draws through NihilBodyRenderTypes; require, expect and allow of 3
 * mean exactly three renderColoredCutoutModel call sites must match. While NihilShaderReplay is
 * collecting, captureShaderBody may take the draw using a consumer it supplies. Otherwise surface
 * picks an output type, and the draw is redirected when that type differs. All other cases draw
 * the clothing unchanged.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.visual.nihilarmor.NihilShaderReplay;
import com.renvivel.goeticlegacy.client.visual.nihilmark.NihilBodyRenderTypes;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VillagerProfessionLayer.class)
public abstract class NihilVillagerLayerMixin {
    @WrapOperation(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/layers/"
                    + "VillagerProfessionLayer;renderColoredCutoutModel("
                    + "Lnet/minecraft/client/model/EntityModel;"
                    + "Lnet/minecraft/resources/ResourceLocation;"
                    + "Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;"
                    + "ILnet/minecraft/world/entity/LivingEntity;FFF)V"),
            require = 3, expect = 3, allow = 3)
    private void goeticlegacy$clothing(
            EntityModel<?> model,
            ResourceLocation texture,
            PoseStack stack,
            MultiBufferSource vanillaBuffers,
            int packedLight,
            LivingEntity entity,
            float red,
            float green,
            float blue,
            Operation<Void> original,
            @Local(argsOnly = true, ordinal = 2) float partialTick) {
        // The lambdas below compare requested types to this object by identity.
        RenderType vanillaType = RenderType.m_110458_(texture);
        if (NihilShaderReplay.collecting()) {
            VertexConsumer vanillaConsumer = vanillaBuffers.m_6299_(vanillaType);
            // The wrapped source answers a request for vanillaType with the capture consumer and
            // fetches every other type from the real buffers. If captureShaderBody returns false,
            // control falls to the plain vanilla draw at the end, without trying surface.
            if (NihilBodyRenderTypes.captureShaderBody(vanillaType, texture, entity, stack,
                    partialTick, vanillaConsumer,
                    consumer -> original.call(model, texture, stack,
                            (MultiBufferSource) type -> type == vanillaType ? consumer
                                    : vanillaBuffers.m_6299_(type),
                            packedLight, entity, red, green, blue))) return;
        } else {
            RenderType outputType = NihilBodyRenderTypes.surface(vanillaType, texture, entity,
                    stack, partialTick);
            // Only a request for vanillaType is swapped to outputType; other types pass through to
            // the real buffers.
            if (outputType != vanillaType) {
                original.call(model, texture, stack,
                        (MultiBufferSource) logicalType -> vanillaBuffers.m_6299_(
                                logicalType == vanillaType ? outputType : logicalType),
                        packedLight, entity, red, green, blue);
                return;
            }
        }
        original.call(model, texture, stack, vanillaBuffers, packedLight, entity, red, green, blue);
    }
}

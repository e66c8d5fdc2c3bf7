/*
 * Lets HumanoidArmorLayer send vanilla humanoid armour through NihilBodyRenderTypes whenever
 * NihilSwordCombatVisuals reports a body for the wearer. The render wrap stores the entity and
 * partial tick in two instance fields for the length of the layer's render. The renderModel wrap
 * reads them, because renderModel's own arguments carry neither. The previous values are restored
 * in finally, so nested or throwing renders leave the fields as they found them.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.visual.nihilmark.NihilBodyRenderTypes;
import com.renvivel.goeticlegacy.client.visual.nihilswordcombat.NihilSwordCombatVisuals;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeableArmorItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(HumanoidArmorLayer.class)
public abstract class NihilSwordArmorLayerMixin {
    /**
     * Null outside a render call; the renderModel wrap treats null as no owner and draws vanilla.
     */
    @Unique
    private LivingEntity goeticlegacy$weaponOwner;
    @Unique
    private float goeticlegacy$weaponPartial;

    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V")
    private void goeticlegacy$weaponScope(
            PoseStack stack,
            MultiBufferSource buffers,
            int packedLight,
            LivingEntity entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float pageTime,
            float headYaw,
            float headPitch,
            Operation<Void> original
    ) {
        // Saving and restoring instead of clearing keeps an outer render's owner intact if this
        // layer's render is entered again before it returns.
        LivingEntity previousOwner = goeticlegacy$weaponOwner;
        float previousPartial = goeticlegacy$weaponPartial;
        goeticlegacy$weaponOwner = entity;
        goeticlegacy$weaponPartial = partialTick;
        try {
            original.call(stack, buffers, packedLight, entity, limbSwing, limbSwingAmount,
                    partialTick, pageTime, headYaw, headPitch);
        } finally {
            goeticlegacy$weaponOwner = previousOwner;
            goeticlegacy$weaponPartial = previousPartial;
        }
    }

    @WrapOperation(method = "renderModel(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/item/ArmorItem;Lnet/minecraft/client/model/Model;ZFFFLnet/minecraft/resources/ResourceLocation;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/Model;"
                    + "renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V"))
    private void goeticlegacy$weaponArmor(
            Model model,
            PoseStack stack,
            VertexConsumer vanillaConsumer,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha,
            Operation<Void> original,
            @Local(argsOnly = true) MultiBufferSource buffers,
            @Local(argsOnly = true) ArmorItem item,
            @Local(argsOnly = true) ResourceLocation texture
    ) {
        LivingEntity entity = goeticlegacy$weaponOwner;
        // The class checks are exact, so subclasses of ArmorItem or DyeableArmorItem, and
        // HumanoidModel classes outside the net.minecraft.client.model package, all take the plain
        // vanilla draw at the end.
        if (entity != null && (item.getClass() == ArmorItem.class
                || item.getClass() == DyeableArmorItem.class)
                && model instanceof HumanoidModel<?>
                && model.getClass().getPackageName().equals("net.minecraft.client.model")
                && NihilSwordCombatVisuals.body(entity, goeticlegacy$weaponPartial).present()) {
            // captureShaderBody gets the first chance, with a callback that draws into the
            // consumer it supplies. If it declines, surface picks a type: when surface returns
            // vanillaType the consumer vanilla already obtained is reused; otherwise a new one
            // comes from buffers for the returned type.
            RenderType vanillaType = RenderType.m_110431_(texture);
            if (!NihilBodyRenderTypes.captureShaderBody(vanillaType, texture, entity, stack,
                    goeticlegacy$weaponPartial, vanillaConsumer, captured -> original.call(model, stack,
                            captured, packedLight, packedOverlay, red, green, blue, alpha))) {
                RenderType type = NihilBodyRenderTypes.surface(vanillaType, texture, entity, stack,
                        goeticlegacy$weaponPartial);
                original.call(model, stack, type == vanillaType ? vanillaConsumer
                                : buffers.m_6299_(type), packedLight, packedOverlay, red, green, blue, alpha);
            }
            // Returns so the model is not drawn a second time by the fallback below.
            return;
        }
        original.call(model, stack, vanillaConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}

/*
 * Lets the void-sword body effect restyle vanilla armor drawn by HumanoidArmorLayer. The wrapped
 * render call records the entity and partial tick in two fields. The renderToBuffer wrapper inside
 * renderModel reads those fields to decide whether to reroute the armor's vertices. The fields
 * only hold a value while render is on the stack.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.visual.voidmark.VoidBodyRenderTypes;
import com.renvivel.goeticlegacy.client.visual.voidswordcombat.VoidSwordCombatVisuals;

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
public abstract class VoidSwordArmorLayerMixin {
    /**
     * Null outside a render call, which makes the armor wrapper fall through to vanilla.
     */
    @Unique
    private LivingEntity goeticlegacy$weaponOwner;
    /**
     * Partial tick of the render call in progress, passed along with the owner to the body
     * lookups.
     */
    @Unique
    private float goeticlegacy$weaponPartial;

    @WrapMethod(
            method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;"
                    + "FFFFFF)V"
    )
    private void goeticlegacy$weaponScope(
            PoseStack poses,
            MultiBufferSource source,
            int light,
            LivingEntity entity,
            float limbPosition,
            float limbSpeed,
            float partial,
            float ageInTicks,
            float yaw,
            float pitch,
            Operation<Void> original
    ) {
        // Previous values are saved and put back in finally, so a nested render on the same layer
        // instance restores the outer call's owner and partial.
        LivingEntity previous = goeticlegacy$weaponOwner;
        float previousPartial = goeticlegacy$weaponPartial;
        goeticlegacy$weaponOwner = entity;
        goeticlegacy$weaponPartial = partial;
        try {
            original.call(poses, source, light, entity, limbPosition, limbSpeed, partial, ageInTicks, yaw, pitch);
        } finally {
            goeticlegacy$weaponOwner = previous;
            goeticlegacy$weaponPartial = previousPartial;
        }
    }

    @WrapOperation(
            method = "renderModel(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/item/ArmorItem;"
                    + "Lnet/minecraft/client/model/Model;ZFFFLnet/minecraft/resources/ResourceLocation;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/model/Model;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;"
                            + "Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V"
            )
    )
    private void goeticlegacy$weaponArmor(
            Model model,
            PoseStack poses,
            VertexConsumer consumer,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha,
            Operation<Void> original,
            @Local(argsOnly = true) MultiBufferSource source,
            @Local(argsOnly = true) ArmorItem armor,
            @Local(argsOnly = true) ResourceLocation texture
    ) {
        LivingEntity entity = goeticlegacy$weaponOwner;
        // Vanilla drawing is kept when no owner is recorded, when the armor's class is not exactly
        // ArmorItem or DyeableArmorItem (a subclass of ArmorItem fails the check), when the model
        // is not a HumanoidModel or its class lies outside net.minecraft.client.model, or when no
        // body is present for the entity.
        if (entity == null
                || armor.getClass() != ArmorItem.class && armor.getClass() != DyeableArmorItem.class
                || !(model instanceof HumanoidModel<?>)
                || !model.getClass().getPackageName().equals("net.minecraft.client.model")
                || !VoidSwordCombatVisuals.body(entity, goeticlegacy$weaponPartial).present()) {
            original.call(model, poses, consumer, light, overlay, red, green, blue, alpha);
            return;
        }
        // Rebuilds the render type from the armor texture, to compare it with the type the body
        // helpers select.
        RenderType type = RenderType.m_110431_(texture);
        // A true result means captureShaderBody took over the draw, possibly running the lambda
        // with a consumer it supplies, so nothing more is drawn here.
        if (VoidBodyRenderTypes.captureShaderBody(type, texture, entity, poses, goeticlegacy$weaponPartial, consumer,
                owned -> original.call(model, poses, owned, light, overlay, red, green, blue, alpha))) return;
        // When surface returns the same instance, the original consumer is reused. Otherwise a
        // buffer for the selected type is taken from the source.
        RenderType selected = VoidBodyRenderTypes.surface(type, texture, entity, poses, goeticlegacy$weaponPartial);
        original.call(model, poses, selected == type ? consumer : source.m_6299_(selected),
                light, overlay, red, green, blue, alpha);
    }
}

/*
 * Replaces the normal render of a living entity while NihilDeathVisuals reports a present frame
 * for it. Non-living entities, and living ones without a frame, render as usual. With a frame, the
 * entity is either drawn posed by NihilDeathVisuals or not drawn at all. observe is called on
 * every living-entity render before frame is queried.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.nihilarmor.NihilShaderReplay;
import com.renvivel.goeticlegacy.client.visual.nihilmark.NihilDeathVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(EntityRenderDispatcher.class)
public abstract class NihilDeathRenderMixin {
    @WrapMethod(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V")
    private void goeticlegacy$voidDeath(Entity entity, double x, double y, double z, float yaw,
                                        float partialTick, PoseStack stack, MultiBufferSource buffers,
                                        int packedLight, Operation<Void> original) {
        if (!(entity instanceof LivingEntity living)) {
            original.call(entity, x, y, z, yaw, partialTick, stack, buffers, packedLight);
            return;
        }
        NihilDeathVisuals.observe(living);
        var frame = NihilDeathVisuals.frame(living, partialTick);
        if (!frame.present()) {
            original.call(entity, x, y, z, yaw, partialTick, stack, buffers, packedLight);
            return;
        }
        var renderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
        // The entity is drawn neither by vanilla nor posed in any of these cases: the frame is
        // finished, the renderer is not a LivingEntityRenderer, a mirror capture is running, both
        // pack() and shadow() are true (the && groups those two), or admit refuses.
        if (frame.finished() || !((Object) renderer instanceof LivingEntityRenderer<?, ?>)
            || MirrorReflectionRenderer.isCapturing()
            || NihilShaderReplay.pack() && NihilShaderReplay.shadow()
            || !NihilDeathVisuals.admit(living)) return;
        // f_20919_ is zeroed only for the call and restored in finally. The stack's m_85850_ value
        // is kept so the finally loop can pop with m_85849_ until it matches again, undoing the
        // push and anything pose() or the render left behind, even on a throw.
        int death = living.f_20919_;
        var pose = stack.m_85850_();
        stack.m_85836_();
        try {
            stack.m_85837_(x, y, z);
            NihilDeathVisuals.pose(stack, living, frame);
            living.f_20919_ = 0;
            // The translation is already on the stack, so the original gets zero offsets; passing
            // x, y, z again would offset the model twice.
            original.call(entity, 0.0, 0.0, 0.0, yaw, partialTick, stack, buffers, packedLight);
        } finally {
            living.f_20919_ = death;
            while (stack.m_85850_() != pose) stack.m_85849_();
        }
    }
}

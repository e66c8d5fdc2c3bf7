/*
 * Wraps EntityRenderDispatcher.render so a living entity in its void-death state is drawn through
 * VoidDeathVisuals instead of at its plain position. Non-living entities and entities with no
 * present frame render unchanged. A present frame either hides the entity or draws it through a
 * pushed pose. The pose stack and the entity's death timer are restored in a finally block.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.voidarmor.VoidShaderReplay;
import com.renvivel.goeticlegacy.client.visual.voidmark.VoidDeathVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(EntityRenderDispatcher.class)
public abstract class VoidDeathRenderMixin {
    @WrapMethod(
            method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V"
    )
    private void goeticlegacy$voidDeath(
            Entity entity,
            double x,
            double y,
            double z,
            float yaw,
            float partial,
            PoseStack poses,
            MultiBufferSource source,
            int light,
            Operation<Void> original
    ) {
        // Only LivingEntity carries the death state, so every other entity goes straight to
        // vanilla.
        if (!(entity instanceof LivingEntity living)) {
            original.call(entity, x, y, z, yaw, partial, poses, source, light);
            return;
        }
        // Observe is called on every render of a living entity, before the frame is queried.
        VoidDeathVisuals.observe(living);
        VoidDeathVisuals.Frame frame = VoidDeathVisuals.frame(living, partial);
        if (!frame.present()) {
            original.call(entity, x, y, z, yaw, partial, poses, source, light);
            return;
        }
        EntityRenderer<?> renderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
        // Returning draws nothing at all. That happens when the frame is finished, when the
        // renderer is not a LivingEntityRenderer, during a mirror capture, when pack() and
        // shadow() both hold (&& binds tighter than ||), or when admit refuses the entity.
        if (frame.finished()
                || !(renderer instanceof LivingEntityRenderer<?, ?>)
                || MirrorReflectionRenderer.isCapturing()
                || VoidShaderReplay.pack() && VoidShaderReplay.shadow()
                || !VoidDeathVisuals.admit(living)) {
            return;
        }

        // Saved before the timer is cleared so the finally block can put back the real value.
        int deathTime = living.f_20919_;
        // Remembers the current top entry so the finally block can pop back to it, even if pose
        // pushed extra levels or the call threw.
        PoseStack.Pose entry = poses.m_85850_();
        poses.m_85836_();
        try {
            // The translation is applied here, which is why the wrapped call below receives 0, 0,
            // 0 as its coordinates.
            poses.m_85837_(x, y, z);
            VoidDeathVisuals.pose(poses, living, frame);
            // The death timer is cleared for the wrapped render and restored afterwards.
            living.f_20919_ = 0;
            original.call(entity, 0.0, 0.0, 0.0, yaw, partial, poses, source, light);
        } finally {
            living.f_20919_ = deathTime;
            while (poses.m_85850_() != entry) poses.m_85849_();
        }
    }
}

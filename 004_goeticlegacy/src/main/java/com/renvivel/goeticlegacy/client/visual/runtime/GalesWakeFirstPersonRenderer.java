/*
 * Draws the Gale's Wake first-person view: skinned player arms posed by the
 * GalesWakeFirstPersonPose rig, the held blade placed by the rig's blade matrix, and then slash
 * ribbons from GalesWakeAuthoredSlash. render returns false without drawing when a precondition
 * fails, and true once the arms and blade are drawn. The clip index and progress come from
 * GalesWakePoseState and are used by every stage, so arms, blade and ribbons stay in step. Each
 * stage is timed into a numbered GalesWakePerformanceProbe slot, 0 to 5. When a shader pack is
 * active, ribbons go to GalesWakeHandReplay instead of being emitted here.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeClient;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateCharge;
import com.renvivel.goeticlegacy.common.item.wind.GalesWakeItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class GalesWakeFirstPersonRenderer {
    private GalesWakeFirstPersonRenderer() {}

    public static boolean render(LocalPlayer player, PoseStack pose, MultiBufferSource.BufferSource buffers, int light) {
        // Nothing is drawn while a mirror reflection is being captured.
        if (MirrorReflectionRenderer.isCapturing()) return false;
        var minecraft = Minecraft.m_91087_();
        var rig = GalesWakeFirstPersonPose.current();
        // Any failed check returns false before a buffer is touched. Among the checks: the rig
        // must be loaded, the held item must be a GalesWakeItem, and GalesWakePoseState must
        // report this player's id as active.
        if (rig == null || player != minecraft.f_91074_ || minecraft.m_91288_() != player || !minecraft.f_91066_.m_92176_().m_90612_()
                || !player.m_6084_() || player.m_5833_() || player.m_6117_() || player.m_6047_()
                || player.m_6069_() || player.m_21255_() || !(player.m_21205_().m_41720_() instanceof GalesWakeItem)
                || !player.m_21206_().m_41619_() || !GalesWakePoseState.active(player.m_20148_())) return false;
        if (!(minecraft.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer)) return false;
        var model = (PlayerModel<AbstractClientPlayer>) renderer.m_7200_();
        // Unless m_20145_ holds for the player, both arm meshes must have faces. An empty mesh
        // aborts before any arm is drawn, so one arm is never shown alone.
        if (!player.m_20145_() && (GalesWakeSkinArm.mesh(model.f_102812_).faces().isEmpty()
                || GalesWakeSkinArm.mesh(model.f_102811_).faces().isEmpty())) return false;
        int clip = GalesWakePoseState.stage();
        float progress = GalesWakePoseState.progress();
        GalesWakePerformanceProbe.poseSample(clip, progress);
        // thirdPersonArm is true for HumanoidArm.LEFT, and it is passed to the rig calls as their
        // mirrored flag.
        boolean thirdPersonArm = player.m_5737_() == HumanoidArm.LEFT;
        GalesWakePerformanceProbe.hand(buffers);
        long start = GalesWakePerformanceProbe.start();
        // There are two passes. With thirdPersonArm false, upper=false gives left=false (the right
        // arm) and upper=true gives the left arm. With thirdPersonArm true, the two sides swap.
        for (boolean upper : new boolean[]{false, true}) {
            boolean left = upper != thirdPersonArm;
            var arm = left ? model.f_102812_ : model.f_102811_;
            var sleeve = left ? model.f_103374_ : model.f_103375_;
            if (player.m_20145_()) continue;
            // The arm and its sleeve share one consumer built from the player's skin-texture
            // render type.
            var consumer = buffers.m_6299_(RenderType.m_110473_(player.m_108560_()));
            GalesWakeSkinArm.render(arm, pose, consumer, light, rig, upper, clip, progress, thirdPersonArm);
            if (player.m_36170_(left ? PlayerModelPart.LEFT_SLEEVE : PlayerModelPart.RIGHT_SLEEVE)) {
                GalesWakeSkinArm.render(sleeve, pose, consumer, light, rig, upper, clip, progress, thirdPersonArm);
            }
        }
        GalesWakePerformanceProbe.end(0, start);
        start = GalesWakePerformanceProbe.start();
        // The push is paired with the pop in finally, so an exception thrown while drawing the
        // item cannot leave the shared pose stack unbalanced.
        pose.m_85836_();
        try {
            apply(pose, rig.bladeMatrix(clip, progress, thirdPersonArm));
            var itemRenderer = minecraft.m_91291_();
            var item = player.m_21205_();
            var model3D = itemRenderer.m_174264_(item, player.m_9236_(), player, player.m_19879_());
            // The display-context transform is written to a scratch PoseStack that is then
            // dropped, so only the returned model is kept. Drawing with ItemDisplayContext.NONE
            // leaves the placement to bladeMatrix.
            var model3D2 = model3D.applyTransform(thirdPersonArm ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                    : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(), thirdPersonArm);
            itemRenderer.m_115143_(item, ItemDisplayContext.NONE, false, pose, buffers, light, OverlayTexture.f_118083_, model3D2);
            GalesWakeUltimateCharge.renderHand(player, pose, buffers);
        } finally {
            pose.m_85849_();
        }
        GalesWakePerformanceProbe.end(1, start);
        start = GalesWakePerformanceProbe.start();
        buffers.m_109911_();
        GalesWakePerformanceProbe.end(2, start);
        var attack = GalesWakeClient.localAttack();
        // The arms and blade are already drawn at this point, so a missing local attack or a
        // suppressed ribbon still returns true.
        if (attack == null || GalesWakePerformanceProbe.suppressRibbon()) return true;
        start = GalesWakePerformanceProbe.start();
        var draws = GalesWakeAuthoredSlash.build(rig, clip, progress, thirdPersonArm);
        GalesWakePerformanceProbe.end(3, start);
        start = GalesWakePerformanceProbe.start();
        // Boolean.TRUE.equals treats a null detector result as no shader pack.
        boolean shaderPack = Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
        GalesWakePerformanceProbe.end(4, start);
        if (shaderPack) {
            // In this branch the ribbons are captured with the current pose matrix for later
            // replay, and nothing is emitted into buffers.
            GalesWakeHandReplay.capture(pose.m_85850_().m_252922_(), draws);
            return true;
        }
        start = GalesWakePerformanceProbe.start();
        // Each draw gets its own ribbon render type, keyed by its texture and additive flag.
        // m_109912_ is called on that same type right after its vertices are emitted.
        for (var draw : draws) {
            var layer = draw.style().material();
            var ribbon = ModRenderTypes.galesWakeRibbon(layer.texture(), layer.additive());
            GalesWakeRibbonMaterial.emit(buffers.m_6299_(ribbon), pose.m_85850_().m_252922_(), draw.vertices(), layer);
            buffers.m_109912_(ribbon);
        }
        GalesWakePerformanceProbe.end(5, start);
        return true;
    }

    /**
     * Besides multiplying the pose by the matrix, this multiplies the top entry's normal matrix by
     * the inverse-transpose from JOML normal(). That keeps lighting normals correct if the blade
     * matrix carries non-uniform or negative scale.
     */
    private static void apply(PoseStack pose, Matrix4f matrix) {
        pose.m_252931_(matrix);
        pose.m_85850_().m_252943_().mul(matrix.normal(new Matrix3f()));
    }
}

/*
 * Replaces first-person hand rendering for the local player while the Gale's Wake item and its
 * pose state are active, returning false to defer to vanilla in every other case. Once the guards
 * pass, it draws the skin arms and sleeves posed by the current rig sample. Next it draws the held
 * item under the rig's blade matrix along with the charge effect, flushes the buffers, and builds
 * ribbon draws when a local attack exists. With a shader pack active, the ribbon draws go to
 * GalesWakeHandReplay with the current pose matrix instead of being drawn. Each stage is timed
 * through the performance probe in slots 0 to 5.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeClient;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateCharge;
import com.renvivel.goeticlegacy.common.item.wind.GalesWakeItem;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the player arms, the held blade and its ribbon in first person.
 */
public final class GalesWakeFirstPersonRenderer {

    private GalesWakeFirstPersonRenderer() {
    }

    /** @return false to let vanilla render the arm/item normally */
    public static boolean render(
            LocalPlayer player,
            PoseStack pose,
            MultiBufferSource.BufferSource buffers,
            int light) {
        // While a mirror reflection is capturing, vanilla handles the hand.
        if (MirrorReflectionRenderer.isCapturing()) return false;
        Minecraft mc = Minecraft.m_91087_();
        GalesWakeFirstPersonPose rig = GalesWakeFirstPersonPose.current();
        if (rig == null) return false;
        // Any mismatch in the player, camera-entity or option checks leaves the hand to vanilla.
        if (player != mc.f_91074_
                || mc.m_91288_() != player
                || !mc.f_91066_.m_92176_().m_90612_()) {
            return false;
        }
        if (!player.m_6084_() || player.m_5833_()) return false;
        if (player.m_6117_() || player.m_6047_() || player.m_6069_() || player.m_21255_()) return false;
        // The custom path runs only with a GalesWakeItem in the first stack, the second stack
        // passing m_41619_, and an active pose state for this player's id.
        if (!(player.m_21205_().m_41720_() instanceof GalesWakeItem)
                || !player.m_21206_().m_41619_()
                || !GalesWakePoseState.active(player.m_20148_())) return false;

        if (!(mc.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer)) {
            return false;
        }
        PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();
        boolean invisible = player.m_20145_();
        // Unless the player is invisible, both arm meshes need faces. An empty mesh falls back to
        // vanilla rather than drawing a missing arm.
        if (!invisible
                && (GalesWakeSkinArm.mesh(model.f_102812_).faces().isEmpty()
                || GalesWakeSkinArm.mesh(model.f_102811_).faces().isEmpty())) {
            return false;
        }
        // clip and progress are read once and passed to the arms, blade and ribbon, so every part
        // poses from the same sample.
        int clip = GalesWakePoseState.stage();
        float progress = GalesWakePoseState.progress();
        GalesWakePerformanceProbe.poseSample(clip, progress);
        // Left-armed players get the mirrored rig.
        boolean mirror = player.m_5737_() == HumanoidArm.LEFT;
        GalesWakePerformanceProbe.hand(buffers);
        long probe = GalesWakePerformanceProbe.start();
        for (boolean sourceLeft : new boolean[] {false, true}) {
            // physicalLeft is sourceLeft flipped when mirrored: with mirror true, sourceLeft false
            // selects the left arm and sleeve parts while the rig is still sampled for the source
            // right side.
            boolean physicalLeft = sourceLeft != mirror;
            ModelPart arm = physicalLeft ? model.f_102812_ : model.f_102811_;
            ModelPart sleeve = physicalLeft ? model.f_103374_ : model.f_103375_;
            // Same check as invisible: the arms are skipped, but the blade and ribbon are still
            // drawn.
            if (player.m_20145_()) continue;
            // Arm and sleeve go into the same consumer; the sleeve is added only when the player
            // shows that sleeve part.
            VertexConsumer vertices = buffers.m_6299_(RenderType.m_110473_(player.m_108560_()));
            GalesWakeSkinArm.render(arm, pose, vertices, light, rig, sourceLeft, clip, progress, mirror);
            if (player.m_36170_(physicalLeft ? PlayerModelPart.LEFT_SLEEVE
                    : PlayerModelPart.RIGHT_SLEEVE)) {
                GalesWakeSkinArm.render(sleeve, pose, vertices, light, rig, sourceLeft, clip, progress, mirror);
            }
        }
        GalesWakePerformanceProbe.end(0, probe);

        probe = GalesWakePerformanceProbe.start();
        ItemStack stack = player.m_21205_();
        // The push is matched by the pop in finally, so the blade matrix never leaks into later
        // draws even if item rendering throws.
        pose.m_85836_();
        try {
            apply(pose, rig.bladeMatrix(clip, progress, mirror));
            ItemRenderer itemRenderer = mc.m_91291_();
            BakedModel baked = itemRenderer.m_174264_(stack, player.m_9236_(), player, player.m_19879_());
            // The display-context transform is applied to a throwaway PoseStack and the result
            // drawn with ItemDisplayContext.NONE, so only the rig's blade matrix places the item;
            // mirror picks the left-hand context.
            BakedModel selected = baked.applyTransform(
                    mirror ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                    new PoseStack(), mirror);
            itemRenderer.m_115143_(stack, ItemDisplayContext.NONE, false, pose, buffers,
                    light, OverlayTexture.f_118083_, selected);
            GalesWakeUltimateCharge.renderHand(player, pose, buffers);
        } finally {
            pose.m_85849_();
        }
        GalesWakePerformanceProbe.end(1, probe);
        probe = GalesWakePerformanceProbe.start();
        // Buffered arm and blade geometry goes through m_109911_, timed as probe slot 2, before
        // any ribbon work starts.
        buffers.m_109911_();
        GalesWakePerformanceProbe.end(2, probe);

        GalesWakeAttackState.Attack attack = GalesWakeClient.localAttack();
        if (attack != null && !GalesWakePerformanceProbe.suppressRibbon()) {
            /*
             * With a shader pack active the ribbon draws are handed to the
             * hand replay instead of being drawn here.
             */
            probe = GalesWakePerformanceProbe.start();
            List<GalesWakeAuthoredSlash.Draw> draws =
                    GalesWakeAuthoredSlash.build(rig, clip, progress, mirror);
            GalesWakePerformanceProbe.end(3, probe);
            probe = GalesWakePerformanceProbe.start();
            // Boolean.TRUE.equals treats a null detector result as no shader pack.
            boolean shaderActive = Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
            GalesWakePerformanceProbe.end(4, probe);
            if (shaderActive) {
                // The replay receives the current pose matrix and the stack's m_41790_ value;
                // returning here skips probe slot 5.
                GalesWakeHandReplay.capture(pose.m_85850_().m_252922_(), draws, stack.m_41790_());
                return true;
            }
            probe = GalesWakePerformanceProbe.start();
            for (GalesWakeAuthoredSlash.Draw draw : draws) {
                // Each draw picks its palette layer from its style's material and the stack's
                // m_41790_ value, and its render type is ended right after its vertices are
                // emitted.
                GalesWakeRibbonMaterial.Layer layer = GalesWakeRibbonMaterial.palette(
                        draw.style().material(), stack.m_41790_());
                RenderType type = ModRenderTypes.galesWakeRibbon(layer.texture(), layer.additive());
                GalesWakeRibbonMaterial.emit(
                        buffers.m_6299_(type), pose.m_85850_().m_252922_(), draw.vertices(), layer);
                buffers.m_109912_(type);
            }
            GalesWakePerformanceProbe.end(5, probe);
        }
        return true;
    }

    /**
     * Positions go through m_252931_, while normals are multiplied by the matrix's normal matrix,
     * the inverse transpose of its 3x3 part, so they stay perpendicular under non-uniform scale.
     */
    private static void apply(PoseStack pose, Matrix4f matrix) {
        pose.m_252931_(matrix);
        pose.m_85850_().m_252943_().mul(matrix.normal(new Matrix3f()));
    }
}

/*
 * Holds one first-person hand frame captured during one render pass and draws it later through a
 * private buffer source. capture bakes the current global model-view matrix into the supplied pose
 * and stores a defensive copy with the projection, draws, level and player. renderPending consumes
 * that single pending snapshot, whether or not it draws, so each capture replays at most once. The
 * snapshot is dropped when the level or player objects differ from the captured ones, or when any
 * other guard fails. clear discards a frame that should not be replayed.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/** Replays a captured first-person hand frame in a later render pass. */
public final class GalesWakeHandReplay {
    /**
     * The single frame waiting for replay; a newer capture overwrites an unreplayed one.
     */
    private static Snapshot pending;

    private GalesWakeHandReplay() {
    }

    public static void clear() {
        pending = null;
    }

    static void capture(
            Matrix4f modelViewPose, List<GalesWakeAuthoredSlash.Draw> draws, boolean enchantedGlint) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The live model-view matrix is copied before multiplying, so the global matrix stays
        // untouched and the stored pose already contains it.
        pending = new Snapshot(new Matrix4f(RenderSystem.getModelViewMatrix()).mul(modelViewPose),
                RenderSystem.getProjectionMatrix(), draws, minecraft.f_91073_, minecraft.f_91074_,
                enchantedGlint);
    }

    public static void renderPending() {
        Snapshot frame = pending;
        // Cleared before the guards so a rejected or failed frame is never retried on a later
        // call.
        pending = null;
        Minecraft minecraft = Minecraft.m_91087_();
        // Level and player are compared by identity, so a frame captured before a world or player
        // change is discarded.
        if (frame == null || frame.draws().isEmpty() || minecraft.f_91073_ != frame.level()
                || minecraft.f_91074_ != frame.player() || minecraft.f_91074_ == null
                || minecraft.m_91288_() != minecraft.f_91074_
                || !minecraft.f_91066_.m_92176_().m_90612_()
                || !GalesWakeCombat.eligible(minecraft.f_91074_)
                || GalesWakeRibbonShaders.shader() == null) {
            return;
        }

        long start = GalesWakePerformanceProbe.start();
        try (EffectRenderState ignored = new EffectRenderState()) {
            minecraft.m_91385_().m_83947_(true);
            RenderSystem.getProjectionMatrix().set(frame.projection());
            // The pose already includes the captured model-view, so the global one is reset to
            // identity to avoid applying it twice.
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.applyModelViewMatrix();
            // Draws are emitted in list order, and each type is passed back to BUFFERS straight
            // after its vertices.
            for (GalesWakeAuthoredSlash.Draw draw : frame.draws()) {
                GalesWakeRibbonMaterial.Layer layer = GalesWakeRibbonMaterial.palette(
                        draw.style().material(), frame.enchanted());
                RenderType type = ModRenderTypes.galesWakeRibbon(layer.texture(), layer.additive());
                GalesWakeRibbonMaterial.emit(
                        BUFFERS.m_6299_(type), frame.pose(), draw.vertices(), layer);
                BUFFERS.m_109912_(type);
            }
        } finally {
            // Runs even if emitting throws, so the blend mode reset and the probe's end call under
            // id 6 always happen.
            GalesWakeRibbonShaders.blendMode(false);
            RenderSystem.applyModelViewMatrix();
            GalesWakePerformanceProbe.end(6, start);
        }
    }

    record Snapshot(Matrix4f pose, Matrix4f projection, List<GalesWakeAuthoredSlash.Draw> draws,
            Object level, Object player, boolean enchanted) {
        /**
         * Convenience form that records the frame as not enchanted.
         */
        Snapshot(Matrix4f pose, Matrix4f projection, List<GalesWakeAuthoredSlash.Draw> draws,
                Object level, Object player) {
            this(pose, projection, draws, level, player, false);
        }

        /**
         * Copies both matrices and the draw list so later changes by the caller cannot alter a
         * stored frame; List.copyOf also rejects a null list or null elements.
         */
        Snapshot {
            pose = new Matrix4f(pose);
            projection = new Matrix4f(projection);
            draws = List.copyOf(draws);
        }
    }

    /**
     * Shared by every replay, backed by one 65536-byte builder.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(65536));
}

/*
 * Holds one first-person wake draw captured earlier in the frame and draws it once later through a
 * private buffer. capture stores a Snapshot: the pose premultiplied by the current model-view, the
 * projection, the draw list, and the client's f_91073_ and f_91074_ references. renderPending
 * takes the snapshot and clears the slot. It drops the snapshot if the client state no longer
 * matches or any gate fails. Otherwise it draws each ribbon with an identity model-view, flushing
 * each render type as it goes. clear discards a capture that should not be shown.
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

/** Replays a captured first-person wake draw later in the frame. */
public final class GalesWakeHandReplay {
    /**
     * Single slot shared by capture, clear and renderPending; a second capture before the replay
     * overwrites the first.
     */
    private static Snapshot pending;

    /**
     * The level and player are kept as plain Objects because they are only compared by identity
     * against the client's current values.
     */
    record Snapshot(
        Matrix4f pose,
        Matrix4f projection,
        List<GalesWakeAuthoredSlash.Draw> draws,
        Object level,
        Object player
    ) {
        /**
         * Copies both matrices and the list, so later changes to the RenderSystem matrices or the
         * caller's list do not reach the snapshot; List.copyOf also rejects a null list or null
         * elements.
         */
        Snapshot {
            pose = new Matrix4f(pose);
            projection = new Matrix4f(projection);
            draws = List.copyOf(draws);
        }
    }

    // Private buffer for the replayed wake ribbons.
    private static final MultiBufferSource.BufferSource BUFFERS =
        MultiBufferSource.m_109898_(new BufferBuilder(65536));

    private GalesWakeHandReplay() {}

    /**
     * Discards any pending capture so the next renderPending draws nothing.
     */
    public static void clear() {
        pending = null;
    }

    /**
     * The model-view is folded into the pose here, so the replay can reset the model-view to
     * identity and still place vertices where they were captured.
     */
    static void capture(Matrix4f pose, List<GalesWakeAuthoredSlash.Draw> draws) {
        Minecraft mc = Minecraft.m_91087_();
        pending = new Snapshot(
            new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose),
            RenderSystem.getProjectionMatrix(),
            draws,
            mc.f_91073_,
            mc.f_91074_
        );
    }

    public static void renderPending() {
        Snapshot frame = pending;
        // The slot is emptied before any check, so a snapshot is drawn at most once even when a
        // gate rejects it or the draw throws.
        pending = null;
        Minecraft mc = Minecraft.m_91087_();
        // Skips the replay when the level or player changed since capture, the player is null or
        // not the m_91288_ entity, the m_92176_ check fails, the player is not eligible, or the
        // ribbon shader is not loaded.
        if (frame == null
            || frame.draws.isEmpty()
            || mc.f_91073_ != frame.level
            || mc.f_91074_ != frame.player
            || mc.f_91074_ == null
            || mc.m_91288_() != mc.f_91074_
            || !mc.f_91066_.m_92176_().m_90612_()
            || !GalesWakeCombat.eligible(mc.f_91074_)
            || GalesWakeRibbonShaders.shader() == null) {
            return;
        }

        long probe = GalesWakePerformanceProbe.start();
        try (EffectRenderState ignored = new EffectRenderState()) {
            // Draw into the main render target.
            mc.m_91385_().m_83947_(true);
            // Restores the captured projection, since it may differ from the one active at this
            // later point in the frame.
            RenderSystem.getProjectionMatrix().set(frame.projection);
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.applyModelViewMatrix();
            for (GalesWakeAuthoredSlash.Draw draw : frame.draws) {
                GalesWakeRibbonMaterial.Layer layer = draw.style().material();
                RenderType type = ModRenderTypes.galesWakeRibbon(
                    layer.texture(),
                    layer.additive()
                );
                GalesWakeRibbonMaterial.emit(
                    BUFFERS.m_6299_(type),
                    frame.pose,
                    draw.vertices(),
                    layer
                );
                // Ending the batch right after each draw keeps the draws in list order, even when
                // consecutive draws use different texture or additive settings.
                BUFFERS.m_109912_(type);
            }
        } finally {
            // The finally block runs even if a draw throws, so the blend mode, model-view upload
            // and performance probe (slot 6) are always closed out.
            GalesWakeRibbonShaders.blendMode(false);
            RenderSystem.applyModelViewMatrix();
            GalesWakePerformanceProbe.end(6, probe);
        }
    }
}

/*
 * Draws the wind-attack ribbon trails of nearby players once per rendered frame, driven by three
 * world render stages in order. AFTER_SKY resets the pending frame, records the current level and
 * partial tick, and starts a GalesWakeWeaponSocket frame with the camera pose and position.
 * AFTER_PARTICLES captures a WorldVisualFrame, and AFTER_LEVEL consumes it, drawing only if the
 * level still matches the one recorded at AFTER_SKY. Static fields carry state between these
 * callbacks, and clear() drops it when the level is gone or the client logs out.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeClient;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackState;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakeSlashAdapter {
    /**
     * Private batching source with its own 65536-byte builder, so ribbon draws are flushed here
     * and not mixed into the game's shared buffers.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(65536));
    /**
     * Frame captured at AFTER_PARTICLES and consumed (then nulled) at AFTER_LEVEL; null means
     * nothing to draw this frame.
     */
    private static WorldVisualFrame pending;
    /**
     * Level recorded at AFTER_SKY; AFTER_LEVEL compares it by identity to skip a frame whose level
     * changed mid-frame.
     */
    private static Object level;
    /**
     * Partial tick from AFTER_SKY, reused later in the frame to sample attack progress at the same
     * instant.
     */
    private static float partial;

    private GalesWakeSlashAdapter() {
    }

    /**
     * True while the local player has an attack known to GalesWakeClient.
     */
    public static boolean attacking() {
        return GalesWakeClient.localAttack() != null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Mirror reflection passes run the stages again; returning here keeps them from resetting
        // or consuming this frame's state.
        if (MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            clear();
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            pending = null;
            level = mc.f_91073_;
            partial = event.getPartialTick();
            // When this camera check holds, the local player's socket is cleared, matching the
            // filter in renderRibbon that drops the local player under the same check.
            if (mc.f_91066_.m_92176_().m_90612_() && mc.m_91288_() instanceof Player player) {
                GalesWakeWeaponSocket.clear(player.m_20148_());
            }
            GalesWakeWeaponSocket.beginFrame(mc.f_91073_, event.getPoseStack().m_85850_().m_252922_(),
                    event.getCamera().m_90583_(), partial);
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            pending = WorldVisualFrame.from(event);
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            var frame = pending;
            pending = null;
            // A null frame means AFTER_PARTICLES did not run since the last AFTER_SKY, so no
            // ribbon is drawn.
            if (frame != null && level == mc.f_91073_) {
                renderRibbon(frame);
            }
        }
    }

    public static void renderRibbon(WorldVisualFrame frame) {
        // Checks run cheapest-first: the performance probe, a missing level, then a shader that is
        // not loaded yet.
        if (GalesWakePerformanceProbe.suppressRibbon()) {
            return;
        }
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || GalesWakeRibbonShaders.shader() == null) {
            return;
        }
        var camera = new Vec3(frame.cameraX(), frame.cameraY(), frame.cameraZ());
        var self = mc.m_91288_();
        // 2304 is 48 squared; the same m_20238_ measure both filters and sorts, so at most the 16
        // nearest candidates that have an attack, pass eligibility and have a socket trail are
        // drawn.
        List<AbstractClientPlayer> players = mc.f_91073_.m_6907_().stream()
                .filter(candidate -> candidate.m_20238_(camera) < 2304D
                        && GalesWakeClient.attack(candidate.m_20148_()) != null
                        && GalesWakeCombat.eligible(candidate)
                        && (candidate != self || !mc.f_91066_.m_92176_().m_90612_())
                        && GalesWakeWeaponSocket.trail(candidate.m_20148_(),
                        candidate.m_5737_() == HumanoidArm.LEFT) != null)
                .sorted(Comparator.comparingDouble(candidate -> candidate.m_20238_(camera)))
                .limit(16)
                .toList();
        // Returning before the try block avoids touching render state when there is nothing to
        // draw.
        if (players.isEmpty()) {
            return;
        }

        try (EffectRenderState ignored = new EffectRenderState()) {
            mc.m_91385_().m_83947_(true);
            // Projection comes from the captured frame, and model-view is identity because emit
            // receives frame.view() for the vertices.
            RenderSystem.getProjectionMatrix().set(frame.projection());
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.applyModelViewMatrix();
            for (var player : players) {
                GalesWakeAttackState.Attack attack = GalesWakeClient.attack(player.m_20148_());
                var left = player.m_5737_() == HumanoidArm.LEFT;
                var trail = GalesWakeWeaponSocket.trail(player.m_20148_(), left);
                // Skips a trail built for a different attack, by serial, stage or start, so a
                // stale socket trail is never drawn against the current attack.
                if (trail == null || !trail.matches(attack.serial(), attack.stage(), attack.start())) {
                    continue;
                }
                var instant = GalesWakeClient.now(partial);
                var elapsed = attack.progress(instant);
                // Each draw gets its own palette from its style material and the held item, so
                // consecutive draws may use different render types.
                for (var draw : trail.build((float) elapsed, camera, left)) {
                    var layer = GalesWakeRibbonMaterial.palette(
                            draw.style().material(),
                            player.m_21205_().m_41790_());
                    RenderType render = ModRenderTypes.galesWakeRibbon(layer.texture(), layer.additive());
                    GalesWakeRibbonMaterial.emit(
                            BUFFERS.m_6299_(render), frame.view(), draw.vertices(), layer);
                    // Flushing each render type right after emitting sends its vertices while this
                    // method's matrices and state are still set.
                    BUFFERS.m_109912_(render);
                }
            }
        } finally {
            // Runs even if a draw throws, so the blend mode is switched off and the model-view
            // matrix is re-applied.
            GalesWakeRibbonShaders.blendMode(false);
            RenderSystem.applyModelViewMatrix();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Called when the level is null and on logout; also clears every socket so no trail survives
     * into another session.
     */
    public static void clear() {
        pending = null;
        level = null;
        GalesWakeWeaponSocket.clearAll();
    }
}

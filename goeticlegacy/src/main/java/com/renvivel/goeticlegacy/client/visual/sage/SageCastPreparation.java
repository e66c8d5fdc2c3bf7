/*
 * Shows the charge-up of Sage casters preparing a ray spell on the client in three layers: a
 * runtime effect per caster, a batch of charge points, and a screen pressure composite for the
 * nearest caster. Each frame, nearby picks up to eight casters in range. The AFTER_PARTICLES pass
 * starts, updates or stops one Flow per caster in FLOWS, and the AFTER_LEVEL pass draws the charge
 * points. The screen composite comes from renderScreen, which standaloneScreen calls only when
 * GalesWakeUltimateClient does not report owning the world tail. All state is tied to owner, and a
 * level change, logout or clear stops every flow.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualAssetService;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateCharge;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateClient;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateComposition;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateImpact;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec3;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectDefinition;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectInstance;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeCutPreview;
import com.renvivel.goeticlegacy.client.visual.runtime.RuntimeParameters;
import com.renvivel.goeticlegacy.client.visual.runtime.VisualRuntimeBootstrap;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageSpellId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Charge visuals for nearby Sage casters preparing a ray spell. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageCastPreparation {
    /**
     * One charge effect for a Sage. start is the action start game time the effect was built for,
     * and effect is null when starting it failed, which stops the same cast from retrying every
     * frame.
     */
    private record Flow(long start, EffectDefinition definition, EffectInstance effect) {
        /**
         * A failed flow holds no effect, so there is nothing to stop.
         */
        void close() { if (effect != null) effect.stop(); }
    }

    /**
     * Keyed by Sage UUID. Entries for casters that nearby no longer returns are closed at the end
     * of each AFTER_PARTICLES pass.
     */
    private static final Map<UUID, Flow> FLOWS = new HashMap<>();
    /**
     * The client level that FLOWS belongs to. While it is null, every render path returns early.
     */
    private static ClientLevel owner;
    /**
     * Colour passed to each charge effect as its jadeTint vector.
     */
    private static final VisualVec3 PINK = new VisualVec3(1.0F, 0.48F, 0.92F);

    private SageCastPreparation() {}

    /**
     * Only these two spells show charge visuals.
     */
    private static boolean chargeRay(SageSpellId spell) {
        return spell == SageSpellId.BURROWING_RAY
            || spell == SageSpellId.CORRUPTION_RAY;
    }

    /**
     * A Sage counts as preparing when it passes three entity-state checks, is in its combat phase
     * with a charge ray selected, and time lies in [actionStart, min(release, actionEnd)). A
     * negative action start rules it out. With start 100, release 140 and end 160, times from 100
     * up to just under 140 qualify.
     */
    private static boolean preparing(SageEntity sage, double time) {
        return sage.m_6084_() && !sage.m_213877_() && !sage.m_20145_()
            && sage.isCombatPhase() && chargeRay(sage.currentSpell())
            && sage.castReleaseGameTime() > time
            && sage.actionStartGameTime() >= 0L
            && time >= sage.actionStartGameTime()
            && sage.actionEndGameTime() > time;
    }

    /**
     * Keeps preparing Sages whose m_82557_ value against the camera is under 48*48 = 2304. They
     * are ordered by that value, ascending, and capped at eight.
     */
    private static List<SageEntity> nearby(double time, Vec3 camera) {
        if (owner == null) return List.of();
        ArrayList<SageEntity> result = new ArrayList<>();
        for (Entity entity : owner.m_104735_())
            if (entity instanceof SageEntity sage && preparing(sage, time)
                && sage.m_20182_().m_82557_(camera) < 48.0 * 48.0)
                result.add(sage);
        // Sorting before truncation keeps the closest casters when more than eight qualify.
        result.sort(Comparator.comparingDouble(sage ->
            sage.m_20182_().m_82557_(camera)));
        return result.subList(0, Math.min(8, result.size()));
    }

    /**
     * Converts the angle in degrees from Mth.m_14189_ to radians and maps it to the horizontal
     * unit vector (-sin, 0, cos). Yaw 0 gives +Z and yaw 90 gives -X.
     */
    private static Vec3 forward(SageEntity sage, float partialTick) {
        double yaw = Mth.m_14189_(partialTick, sage.f_20884_, sage.f_20883_)
            * Math.PI / 180.0;
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    /**
     * The charge point sits 0.22 blocks along forward and 1.25 blocks above the m_20318_ position
     * at partialTick.
     */
    private static Vec3 anchor(SageEntity sage, float partialTick) {
        return sage.m_20318_(partialTick)
            .m_82549_(forward(sage, partialTick).m_82490_(0.22))
            .m_82520_(0.0, 1.25, 0.0);
    }

    /**
     * Maps the wind-up onto a 0..3 clock, where action start gives 0 and release gives 3. With
     * start 100, release 140 and time 120, age is 20*3/40 = 1.5. The divisor is positive for any
     * Sage that passed preparing, since that check needs release > time >= start.
     */
    private static double age(SageEntity sage, double time) {
        return (time - sage.actionStartGameTime()) * 3.0
            / (sage.castReleaseGameTime() - sage.actionStartGameTime());
    }

    /**
     * Runs at HIGH priority for every level stage, but only AFTER_PARTICLES and AFTER_LEVEL do
     * work.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Flows from another level are stale, so they are all closed before the new level is
        // adopted.
        if (owner != mc.f_91073_) { clear(); owner = mc.f_91073_; }
        // Nothing is advanced or drawn while m_91265_ returns non-null or a mirror reflection is
        // being captured.
        if (owner == null || mc.m_91265_() != null
            || MirrorReflectionRenderer.isCapturing()) return;

        double time = owner.m_46467_() + (double) event.getPartialTick();
        List<SageEntity> casters =
            nearby(time, event.getCamera().m_90583_());
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // Casters seen this frame. Any other entry in FLOWS is closed after the loop.
            HashSet<UUID> seen = new HashSet<>();
            // Fetched every frame and compared by reference below, so a changed definition
            // restarts every flow.
            EffectDefinition definition =
                GalesWakeUltimateCharge.coarseDefinition();
            for (SageEntity sage : casters) {
                seen.add(sage.m_20148_());
                Flow flow = FLOWS.get(sage.m_20148_());
                // A flow is discarded when it belongs to an earlier cast, uses an older
                // definition, or its effect has stopped. A failed placeholder with a null effect
                // is discarded only by the first two.
                if (flow != null && (flow.start() != sage.actionStartGameTime()
                    || flow.definition() != definition
                    || flow.effect() != null && flow.effect().isStopped())) {
                    flow.close(); FLOWS.remove(sage.m_20148_()); flow = null;
                }
                // Without a definition, or while runtime production is inactive, no flow is
                // created. The caster is already in seen, so a still-valid flow is kept.
                if (definition == null
                    || !VisualRuntimeBootstrap.productionActive()) continue;
                if (flow == null) {
                    try {
                        // The effect is scheduled from the action start and lives for the wind-up
                        // length plus two ticks, so start 100 and release 140 give 42.
                        var parameters = new RuntimeParameters()
                            .scalar("seed", 0.37F)
                            .vector("jadeTint", PINK);
                        EffectInstance effect = EffectInstance.start(
                            GfbsVisualAssetService.runtime().world(), owner,
                            sage.actionStartGameTime(), definition,
                            parameters,
                            (int) (sage.castReleaseGameTime()
                                - sage.actionStartGameTime()) + 2);
                        flow = new Flow(sage.actionStartGameTime(), definition,
                            effect);
                        FLOWS.put(sage.m_20148_(), flow);
                    } catch (RuntimeException failure) {
                        // A placeholder with a null effect records the failure for this cast. It
                        // is replaced once the cast start or the definition changes.
                        FLOWS.put(sage.m_20148_(), new Flow(
                            sage.actionStartGameTime(), definition, null));
                        LogUtils.getLogger().warn(
                            "Sage charge flow unavailable for this cast", failure);
                        continue;
                    }
                }
                // Placeholder flows draw nothing.
                if (flow.effect() == null) continue;
                Vec3 fwd = forward(sage, event.getPartialTick());
                // Each frame the effect moves to the current anchor, turns about Y by
                // atan2(-fwd.x, -fwd.z) and scales by 2.5. orbClock follows the 0..3 age clock.
                flow.effect().parameters()
                    .transform(VisualTransform.at(
                        anchor(sage, event.getPartialTick()))
                    .withRotation(new Quaternionf().rotationY(
                        (float) Math.atan2(-fwd.f_82479_, -fwd.f_82481_)))
                    .withScale(2.5F))
                    .scalar("orbClock", (float) age(sage, time));
            }
            // Casters that stopped preparing, left range or dropped out of the nearest eight have
            // their effects stopped here.
            FLOWS.entrySet().removeIf(entry -> {
                if (seen.contains(entry.getKey())) return false;
                entry.getValue().close(); return true;
            });
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
            || casters.isEmpty()) return;

        // All casters share one batch, and try-with-resources closes EffectRenderState even if
        // drawing throws.
        try (EffectRenderState state = new EffectRenderState()) {
            com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix()
                .set(event.getProjectionMatrix());
            // The model-view is rotation only, built from camera pitch and from yaw plus 180
            // degrees. The camera position is passed to drawChargePoints instead of being applied
            // as a translation.
            com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix()
                .set(new Matrix4f()
                    .rotate(Axis.f_252529_.m_252977_(event.getCamera()
                        .m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera()
                        .m_90590_() + 180.0F)));
            // With depth testing on and depth writes off, scene depth still hides points, but the
            // points write no depth. Culling is off and standard alpha blending applies.
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
            com.mojang.blaze3d.systems.RenderSystem.disableCull();
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem
                .defaultBlendFunc();
            com.mojang.blaze3d.systems.RenderSystem
                .setShader(GameRenderer::m_172811_);

            // One TRIANGLES buffer collects every caster's geometry and is uploaded once after the
            // loop.
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.f_85815_);
            // Each caster uses the same 2.5 scale as its runtime effect, with colour 0xFFB9EF.
            for (SageEntity sage : casters)
                GalesWakeUltimateCharge.drawChargePoints(buffer,
                    anchor(sage, event.getPartialTick()),
                    forward(sage, event.getPartialTick()),
                    event.getCamera().m_90583_(), age(sage, time), 2.5,
                    0xFFB9EF);
            BufferUploader.m_231202_(buffer.m_231175_());
        }
    }

    /** Draws the pressure composite when Gales Wake does not own the world tail. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void standaloneScreen(RenderLevelStageEvent event) {
        // LOWEST priority lets the HIGH-priority render handler refresh owner for this event
        // first.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
            || GalesWakeUltimateClient.ownsWorldTail(
                Minecraft.m_91087_().f_91073_)) return;
        renderScreen(event);
    }

    /** Renders the screen-space charge pressure for the nearest preparing Sage. */
    public static void renderScreen(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns unless owner already matches the current level, which render sets when it adopts
        // a level.
        if (owner == null || owner != mc.f_91073_
            || mc.m_91265_() != null) return;
        double time = owner.m_46467_() + (double) event.getPartialTick();
        // nearby is sorted already, so findFirst yields the closest caster.
        SageEntity ray = nearby(time, event.getCamera().m_90583_()).stream()
            .filter(sage -> chargeRay(sage.currentSpell()))
            .findFirst().orElse(null);
        // Called before the early returns, so the composition learns it is idle as soon as no
        // caster qualifies.
        GalesWakeUltimateComposition.releaseIfIdle(ray != null);
        if (ray == null || GalesWakeCutPreview.spatialColorDisplacedThisFrame())
            return;
        // The age clock and the screen effect scale go into evaluateCharge. The sample's pressure,
        // progress and phase then drive renderPressure at the anchor with 1.45F.
        float local = (float) age(ray, time);
        GalesWakeUltimateImpact.Sample sample =
            GalesWakeUltimateImpact.evaluateCharge(local,
                GalesWakeUltimateClient.screenEffectScale());
        GalesWakeUltimateComposition.renderPressure(event,
            anchor(ray, event.getPartialTick()), 1.45F,
            sample.airPressure(), sample.chargeProgress(),
            sample.pressurePhase());
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Only entities leaving the tracked level count, and their flow is stopped at once instead
        // of on the next frame.
        if (event.getLevel() != owner) return;
        Flow flow = FLOWS.remove(event.getEntity().m_20148_());
        if (flow != null) flow.close();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Stops every effect, forgets the level and reports the composition idle. The next render call
     * adopts whichever level is current.
     */
    public static void clear() {
        FLOWS.values().forEach(Flow::close);
        FLOWS.clear();
        owner = null;
        GalesWakeUltimateComposition.releaseIfIdle(false);
    }
}

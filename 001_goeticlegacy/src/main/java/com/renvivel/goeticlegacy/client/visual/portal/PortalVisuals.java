/*
 * Client-side registry and renderer for portal visuals. Public calls that open, close, move or
 * query portals run on the client thread and forward to one shared PortalSession, stamped with the
 * current level's game time. The client tick advances the session, the structured gate cues and
 * the sage tower sweep and hit grid. It also drops cached gate meshes when the level changes.
 * Rendering spans three stages: AFTER_SKY discards any captured frame, AFTER_PARTICLES captures a
 * WorldVisualFrame, and AFTER_LEVEL consumes that frame once to draw portal interiors, sage tower
 * effects and structured gate blocks.
 */
package com.renvivel.goeticlegacy.client.visual.portal;

import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.visual.PrefabVisualDirector;
import com.renvivel.goeticlegacy.client.prefab.visual.RetractShardRenderer;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateClient;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.client.visual.sage.starfall.StarfallChargeBase;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerCasting;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerFrames;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerFunctions;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerHitGrid;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerPressure;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerShards;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerSpellVisuals;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerSweep;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class PortalVisuals {

    /**
     * One session holds every portal. frame and frameLevel carry the AFTER_PARTICLES capture to
     * the AFTER_LEVEL draw, and cacheLevel records which level the gate mesh cache belongs to.
     */
    private static final PortalSession SESSION = new PortalSession();
    private static WorldVisualFrame frame;
    private static ClientLevel frameLevel, cacheLevel;

    private PortalVisuals() {}
    /**
     * Every public entry point calls this first, so a call from any other thread fails with
     * IllegalStateException before shared state is touched.
     */
    private static void clientThread() { if (!Minecraft.m_91087_().m_18695_()) throw new IllegalStateException("Portal visuals require client thread"); }

    /**
     * Shorthand that opens a portal with the ORDINARY style.
     */
    public static long open(ClientLevel level, Vec3 anchor, double yaw, PortalPreset preset, PortalMount mount, int ticks) {
        return open(level, anchor, yaw, preset, mount, PortalStyle.ORDINARY, ticks);
    }
    /**
     * Rejects a level that is not the client's current one, so portal times always come from the
     * world being rendered; returns the id the session assigns.
     */
    public static long open(ClientLevel level, Vec3 anchor, double yaw, PortalPreset preset, PortalMount mount, PortalStyle style, int ticks) {
        clientThread();
        if (level != Minecraft.m_91087_().f_91073_) throw new IllegalArgumentException("Portal world is not current");
        return SESSION.open(level, level.m_46467_(), anchor, yaw, preset, mount, style, ticks);
    }

    /**
     * Structured gates always use BOSS_LARGE, GROUNDED and STRUCTURED_SUMMON; only the variant
     * depends on the caster id, and the lifetime is a tick count from now.
     */
    public static long openStructured(ClientLevel level, Vec3 anchor, double yaw, UUID casterId, int ticks) {
        clientThread();
        if (level != Minecraft.m_91087_().f_91073_) throw new IllegalArgumentException("Portal world is not current");
        StructuredGateVariant variant = StructuredGateVariant.choose(casterId);
        return SESSION.open(level, level.m_46467_(), anchor, yaw, PortalPreset.BOSS_LARGE,
                PortalMount.GROUNDED, PortalStyle.STRUCTURED_SUMMON, ticks, variant);
    }

    /**
     * Same as the tick-count form, but the lifetime is an absolute window of game times; the
     * current game time is still passed so the session can place the portal inside that window.
     */
    public static long openStructured(ClientLevel level, Vec3 anchor, double yaw, UUID casterId,
                                      long createdGameTime, long endGameTime) {
        clientThread();
        if (level != Minecraft.m_91087_().f_91073_) throw new IllegalArgumentException("Portal world is not current");
        StructuredGateVariant variant = StructuredGateVariant.choose(casterId);
        return SESSION.openAt(level, level.m_46467_(), anchor, yaw, PortalPreset.BOSS_LARGE,
                PortalMount.GROUNDED, PortalStyle.STRUCTURED_SUMMON, createdGameTime, endGameTime, variant);
    }

    /**
     * With no current level this returns false without touching the session.
     */
    public static boolean close(long portalId) {
        clientThread();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null && SESSION.close(level, level.m_46467_(), portalId);
    }

    public static boolean move(long portalId, Vec3 anchor, double yaw) {
        clientThread();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null && SESSION.move(level, level.m_46467_(), portalId, anchor, yaw);
    }

    /**
     * Scans the entries the session reports as active at the current game time and matches on id.
     */
    public static boolean exists(long portalId) {
        clientThread();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null && SESSION.active(level, level.m_46467_()).stream().anyMatch(e -> e.id() == portalId);
    }

    /**
     * Resets every piece of shared state: portals, gate meshes, gate cues, the captured frame and
     * the sage sweep and hit grid. Logout also routes here.
     */
    public static void clear() {
        clientThread();
        SESSION.clear(); StructureGateRenderer.clear(); StructuredGateCues.clear();
        cacheLevel = null; frame = null; frameLevel = null;
        SageTowerSweep.clear(); SageTowerHitGrid.clear();
    }

    /**
     * Runs only in the END phase. A null level is still passed on, with time 0, so each system can
     * react to having no world.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        SESSION.tick(level, level == null ? 0.0 : level.m_46467_());
        StructuredGateCues.tick(level, SESSION.active(level, level == null ? 0.0 : level.m_46467_()));
        SageTowerSweep.tick(level);
        SageTowerHitGrid.tick(level);
        // A level switch, including to or from null, invalidates the gate meshes and any frame
        // captured for the old level.
        if (cacheLevel != level) { StructureGateRenderer.clear(); cacheLevel = level; frame = null; frameLevel = null; }
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    /**
     * LOWEST priority makes this handler run after other subscribers at each render stage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        // While a mirror reflection is being captured, this returns before touching frame, so a
        // reflection pass never replaces or consumes the main view's capture.
        if (MirrorReflectionRenderer.isCapturing()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Clearing at AFTER_SKY means a frame captured during an earlier render can never be drawn
        // in this one.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            frame = null; frameLevel = null;
        }
        if (mc.f_91073_ == null) { frame = null; frameLevel = null; return; }
        // Only the capture happens at this stage; drawing waits for AFTER_LEVEL.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            frame = WorldVisualFrame.from(event);
            frameLevel = mc.f_91073_;
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // When ownsWorldTail reports true, this handler draws nothing; renderAfterComposition
        // stays public as the drawing entry.
        if (GalesWakeUltimateClient.ownsWorldTail(mc.f_91073_)) return;
        renderAfterComposition(event);
    }

    /**
     * The captured frame is taken and cleared at once, so each capture is drawn at most once. A
     * missing frame, a frame from another level, or a non-null m_91265_ result ends the call with
     * nothing drawn.
     */
    public static void renderAfterComposition(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (MirrorReflectionRenderer.isCapturing()) return;
        Minecraft mc = Minecraft.m_91087_();
        WorldVisualFrame worldFrame = frame;
        ClientLevel worldLevel = frameLevel;
        frame = null; frameLevel = null;
        if (worldFrame == null || worldLevel != mc.f_91073_ || mc.m_91265_() != null) return;
        // Time is in fractional ticks: game time 1000 with partial tick 0.25 gives 1000.25, and
        // the later now / 20.0 (20 ticks per second) turns that into 50.0125 seconds.
        double now = worldLevel.m_46467_() + event.getPartialTick();
        List<PortalSession.Entry> active = SESSION.active(worldLevel, now);
        ShaderInstance interior = PortalShaders.get("interior");
        ShaderInstance outer = PortalShaders.get("outer");
        // If either portal shader is unavailable, only the block geometry of structured gates is
        // drawn.
        if (interior == null || outer == null) { StructureGateRenderer.render(event, active, now); return; }
        Vec3 camera = new Vec3(worldFrame.cameraX(), worldFrame.cameraY(), worldFrame.cameraZ());
        List<PortalRenderer.Draw> draws = new java.util.ArrayList<>();
        for (PortalSession.Entry e : active) {
            // Structured gates are measured from their ground anchor; other styles are measured
            // from their center.
            Vec3 worldAnchor = e.style() == PortalStyle.STRUCTURED_SUMMON ? e.anchor() : e.center();
            Vec3 rel = worldAnchor.m_82546_(camera);
            // skip portals farther than 128 blocks
            if (rel.m_82556_() > 16384.0) continue;
            // A null mesh, for example when a gate asset failed to load, or an invisible one skips
            // the portal.
            PortalMesh.Frame mesh = e.style() == PortalStyle.STRUCTURED_SUMMON ? StructureGateRenderer.frame(e, now)
                    : PortalMesh.at(e.preset(), e.mount(), e.style(), e.openingAge(now), e.motionTime(now));
            if (mesh == null || !mesh.visible()) continue;
            // Structured gates fade with their motion energy; other styles always draw at full
            // strength 1.0, and anything at or below 0.001 is skipped.
            float opening = e.style() == PortalStyle.STRUCTURED_SUMMON
                    ? StructuredGateMotion.energy(e, now) : 1.0F;
            if (opening <= 0.001F) continue;
            float yaw = (float) e.yaw();
            // The model matrix places the portal relative to the camera, which keeps float
            // translations small, then turns it about Y by the portal's yaw.
            Matrix4f model = new Matrix4f().translation((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_)
                    .rotateY(yaw);
            // camera position expressed in the portal's rotated local space
            Vec3 local = camera.m_82546_(worldAnchor);
            // Worked case: with yaw π/2, s = 1 and c = 0, so a camera offset (x, y, z) becomes
            // (-z, y, x).
            double s = Math.sin(e.yaw()), c = Math.cos(e.yaw());
            local = new Vec3(c * local.f_82479_ - s * local.f_82481_, local.f_82480_, s * local.f_82479_ + c * local.f_82481_);
            // Each draw carries the full projection × view × model matrix, the camera in local
            // space, the motion time, whether the portal is structured, and its opening strength.
            draws.add(new PortalRenderer.Draw(mesh, new Matrix4f(worldFrame.projection())
                    .mul(worldFrame.view()).mul(model), local, e.motionTime(now),
                    e.style() == PortalStyle.STRUCTURED_SUMMON, opening));
        }
        // Sage tower effects are collected every frame, independent of whether any portal exists.
        List<SageTowerFrames.Frame> sageTowers = SageTowerFrames.collect(worldLevel, worldFrame, now);
        List<SageTowerCasting.Cast> sageCasts = SageTowerCasting.collect(worldLevel, sageTowers, now);
        StarfallChargeBase.Samples starfallCharge = StarfallChargeBase.collect(worldLevel, worldFrame, now);
        // Pressure sources merge tower casts with starfall charge. Shard draws merge tower shards,
        // starfall shards, retract shards and prefab construction ingress into one list.
        List<SageTowerPressure.Source> sagePressure = new java.util.ArrayList<>(SageTowerPressure.sources(sageCasts, now));
        sagePressure.addAll(starfallCharge.pressure());
        List<SageTowerShards.Draw> sageDraws = new java.util.ArrayList<>(SageTowerShards.collect(sageTowers, sageCasts, now / 20.0));
        sageDraws.addAll(starfallCharge.shards());
        sageDraws.addAll(RetractShardRenderer.collect(worldFrame, event.getPartialTick()));
        sageDraws.addAll(PrefabVisualDirector.constructionIngress(worldFrame, event.getPartialTick()));
        List<SageTowerSweep.Draw> sageSweeps = SageTowerSweep.collect(worldLevel, sageTowers);
        List<SageTowerHitGrid.Draw> sageHits = SageTowerHitGrid.collect(worldLevel, sageTowers, now);
        List<SageTowerFunctions.Band> sageFunctions = SageTowerFunctions.collect(worldLevel, worldFrame, now, event.getPartialTick());
        // When no part of the batch has anything to draw, the effect state and batch setup are
        // skipped and only gate blocks are rendered.
        if (!StructuredGateCues.visible(active, now) && draws.isEmpty() && sageDraws.isEmpty()
                && sageSweeps.isEmpty() && sageHits.isEmpty() && sageFunctions.isEmpty() && sageCasts.isEmpty()
                && sagePressure.isEmpty()) {
            StructureGateRenderer.render(event, active, now);
            return;
        }
        // try-with-resources closes the effect state and the portal batch even if a pass throws.
        try (EffectRenderState state = new EffectRenderState();
             PortalRenderer.Batch sharedMain = PortalRenderer.prepare(draws, interior, outer)) {
            mc.m_91385_().m_83947_(true);
            // The callback receives the shared noise and crack textures. It hands them to the
            // portal batch and builds each sage pass with them before returning one combined pass.
            RiftMainRenderer.renderSurfaceBatch(mc.m_91385_(), (noiseTex, crackTex) -> {
                sharedMain.textures(noiseTex, crackTex);
                RiftMainRenderer.BatchPass sageMain = SageTowerShards.passes(
                        sageDraws, noiseTex, crackTex, now / 20.0f);
                RiftMainRenderer.BatchPass sweepMain = SageTowerSweep.passes(sageSweeps, now / 20.0f);
                RiftMainRenderer.BatchPass hitMain = SageTowerHitGrid.passes(sageHits);
                RiftMainRenderer.BatchPass castMain = SageTowerSpellVisuals.passes(
                        sageCasts, now, noiseTex);
                RiftMainRenderer.BatchPass functionMain = SageTowerFunctions.passes(
                        sageFunctions, noiseTex, crackTex, now / 20.0f);
                // Only portals and shards contribute bodies. Every system contributes emission,
                // with structured gate cues drawn first.
                return new RiftMainRenderer.BatchPass() {
                    @Override public void bodies(boolean scissor) {
                        sharedMain.bodies(scissor);
                        sageMain.bodies(scissor);
                    }
                    @Override public void emission(boolean scissor) {
                        StructuredGateCues.emission(active, now, worldFrame, scissor);
                        sharedMain.emission(scissor); sageMain.emission(scissor);
                        sweepMain.emission(scissor); hitMain.emission(scissor);
                        functionMain.emission(scissor); castMain.emission(scissor);
                    }
                    // In this overload the render flag, not a scissor flag, is what reaches the
                    // gate cues.
                    @Override public void emission(boolean render, boolean cuttingPlaneOnly) {
                        StructuredGateCues.emission(active, now, worldFrame, render);
                        sharedMain.emission(render, cuttingPlaneOnly);
                        sageMain.emission(render, cuttingPlaneOnly);
                        sweepMain.emission(render, cuttingPlaneOnly);
                        hitMain.emission(render, cuttingPlaneOnly);
                        functionMain.emission(render, cuttingPlaneOnly);
                        castMain.emission(render, cuttingPlaneOnly);
                    }
                };
            });
            // Pressure is drawn after the surface batch, while the effect state is still open.
            SageTowerPressure.renderSources(sagePressure, worldFrame);
        }
        // Gate block geometry is drawn last, after the effect state and portal batch have closed.
        StructureGateRenderer.render(event, active, now);
    }
}

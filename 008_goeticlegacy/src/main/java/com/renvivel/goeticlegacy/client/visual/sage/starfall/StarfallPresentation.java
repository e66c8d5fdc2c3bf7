/*
 * Draws the client-side visuals of the starfall spell: the sky, ground seals, the light column,
 * meteors with their impacts, landing warning rings, and lingering pools with floating dust. Two
 * level-stage listeners drive everything. ground() draws pool residue after block entities when no
 * shader pack is active. render() runs after the level: it scans the entity list once, draws the
 * non-batched pieces, builds meteor meshes once in view space, and hands a callback to
 * ProjectileEffectBatch that runs for the ordinary and emissive passes, with a single ordinary
 * pass as fallback. Static caches (a per-frame pool snapshot, a pool field texture, surface tiles
 * and side walls) are shared between both listeners and cleared on resource reload and logout.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.render.SphereGeometry;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.projectile.GlowGeometry;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;
import com.renvivel.goeticlegacy.client.visual.projectile.TrailPath;
import com.renvivel.goeticlegacy.common.axis.SageThunderWarning;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallPoolEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallRainFlight;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallSkyScope;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class StarfallPresentation {
    /**
     * Vertex positions of the sky dome, three floats per vertex, read through INDICES in sky().
     * The dome is drawn with the view rotation only and no camera offset, so it stays centred on
     * the viewer.
     */
    private static final float[] SPHERE =
            SphereGeometry.generateVertices(32, 16, 100.0F);
    /**
     * Triangle list into SPHERE; each entry selects one vertex, so the dome is sent as
     * INDICES.length unshared vertices.
     */
    private static final int[] INDICES =
            SphereGeometry.generateIndices(32, 16);

    /**
     * Fixed sky direction the shower streams from. rain() and prepareSkyRain() move streaks away
     * from it, rainRevealed() measures angles against it, and nearRain() places meteor sources
     * along it.
     */
    private static final Vec3 RADIANT =
            new Vec3(-0.48, 0.68, -0.56).m_82541_();
    /**
     * Tints passed to GlowGeometry, MeteorMesh and colored() as red, green and blue; alpha always
     * travels separately with each call.
     */
    private static final GlowGeometry.Palette WHITE =
            new GlowGeometry.Palette(0.82F, 0.92F, 1.0F);
    private static final GlowGeometry.Palette BLUE =
            new GlowGeometry.Palette(0.39F, 0.78F, 1.0F);
    private static final GlowGeometry.Palette WARM_WHITE =
            new GlowGeometry.Palette(1.0F, 0.92F, 0.78F);
    private static final GlowGeometry.Palette DUST =
            new GlowGeometry.Palette(0.52F, 0.43F, 0.48F);

    private static final ResourceLocation BEAM_MAIN = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/effect/meteor_r2/trail73.png");
    private static final ResourceLocation BEAM_NOISE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/effect/meteor_r2/windy.png");
    private static final ResourceLocation BEAM_GRADIENT = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/effect/meteor_r2/b01/gradient_004.png");
    private static final ResourceLocation BEAM_DETAIL = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/effect/meteor_r2/b01/tx_noise_30.png");
    /**
     * Sprite bound to texture unit 0 by poolDust() for every dust particle quad.
     */
    private static final ResourceLocation POOL_DUST = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/effect/starfall/pool_dust.png");
    /**
     * Packed field texture for the current pool set. cachedFields() rebuilds it whenever the level
     * changes or matches() rejects the pool list, and the code that replaces it is responsible for
     * closing the old one.
     */
    private static PoolFieldTexture cachedPoolFields;
    /**
     * Level that cachedPoolFields was built for, compared by identity in cachedFields(); held
     * weakly so this static cache does not keep a left level reachable.
     */
    private static WeakReference<Object> cachedLevel = new WeakReference<>(null);
    /**
     * Merged top quads of all pool surfaces, valid only while cachedSurfaceTilesOwner is the field
     * texture currently in use.
     */
    private static List<SurfaceTile> cachedSurfaceTiles = List.of();
    /**
     * Side walls of the pools, refreshed by residue() at most every 10 game ticks and read by
     * drawResidueGeometry().
     */
    private static List<StarfallPoolSides.Side> cachedSurfaceSides = List.of();
    /**
     * True when some pool surface has a step of more than 250 thousandths of a block between
     * neighbours; this turns on the depth prepass in residueGroup().
     */
    private static boolean cachedSurfaceNeedsDepth;
    /**
     * Game tick of the last side rebuild; Long.MIN_VALUE forces a rebuild on the next residue()
     * call.
     */
    private static long cachedSidesTick = Long.MIN_VALUE;
    /**
     * Per-frame memo for visiblePools(): the level, game tick and exact camera coordinates of the
     * last scan. ground() and render() in the same frame therefore share one pass over the entity
     * list.
     */
    private static Object framePoolLevel;
    private static long framePoolGameTime = Long.MIN_VALUE;
    private static double framePoolCameraX;
    private static double framePoolCameraY;
    private static double framePoolCameraZ;
    /**
     * The memoized list itself. Callers get this same instance back, and residue() sorts it in
     * place, so the memo is reordered too.
     */
    private static List<StarfallPoolEntity> framePoolSnapshot = List.of();

    // Visual-only debug impact position and its start tick.
    private static Vec3 debugImpact;
    /**
     * Game time of the debug replay in ticks. Negative infinity keeps the debug window in render()
     * closed until debugImpact() sets a start.
     */
    private static double debugImpactStart = Double.NEGATIVE_INFINITY;
    private static final double BEAM_HEIGHT = 68.0;
    /**
     * Radius in blocks of the column shell at scale 1. columnPass() multiplies it by each pass's
     * scale, and motes() spreads particles from 0.92 to 2.47 times it.
     */
    private static final double BEAM_RADIUS = 7.0;
    /**
     * Angular segments of each column shell. Each segment becomes two triangles, so one pass sends
     * 48 × 6 = 288 vertices.
     */
    private static final int COLUMN_SIDES = 48;
    /**
     * Rising particles drawn around the column in a single batch by motes().
     */
    private static final int COLUMN_MOTES = 420;

    private StarfallPresentation() {}

    /**
     * Replays one landing impact at the given distance along the player's view.
     */
    public static void debugImpact(Minecraft mc, double distance) {
        // Needs both a level and a player; without them the call does nothing and any earlier
        // replay keeps running.
        if (mc.f_91073_ == null
                || mc.f_91074_ == null) {
            return;
        }
        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 hit = eye.m_82549_(
                mc.f_91074_.m_20154_().m_82490_(distance));

        // Keep the impact on the player's level.
        debugImpact = new Vec3(hit.f_82479_,
                mc.f_91074_.m_20186_(), hit.f_82481_);
        // Stored as whole game ticks. render() compares it with the fractional frame time and
        // shows the replay for 52 ticks, the 2.6 seconds that renderImpact() animates.
        debugImpactStart = mc.f_91073_.m_46467_();
    }

    /**
     * Drops every pool-related cache so the next frame rebuilds from scratch; called after a
     * resource reload and on logout. The old texture is closed through recordRenderCall, so the GL
     * delete is queued for the render thread.
     */
    private static void clearPoolCache() {
        StarfallPoolFog.clear();
        PoolFieldTexture old = cachedPoolFields;
        cachedPoolFields = null;
        cachedSurfaceTiles = List.of();
        cachedSurfaceSides = List.of();
        cachedSidesTick = Long.MIN_VALUE;
        // Clearing the owner as well makes residue() rebuild the tiles even if a new texture
        // happened to compare equal.
        cachedSurfaceTilesOwner = null;
        cachedSurfaceNeedsDepth = false;
        cachedLevel = new WeakReference<>(null);
        framePoolLevel = null;
        framePoolGameTime = Long.MIN_VALUE;
        framePoolSnapshot = List.of();
        if (old != null) {
            RenderSystem.recordRenderCall(old::close);
        }
    }

    /**
     * Collects live pools whose squared distance to the camera is under 16384, i.e. within 128
     * blocks. The result is memoized per level, game tick and camera position, so ground() and
     * render() reuse one scan when the camera has not moved. Any change in the camera's
     * coordinates, even a fractional one, forces a fresh scan.
     */
    private static List<StarfallPoolEntity> visiblePools(Minecraft mc,
                                                         Vec3 camera) {
        long gameTime = mc.f_91073_.m_46467_();
        // Setting the system property starfall.disablePoolFrameCache to true bypasses the memo and
        // rescans on every call.
        if (!Boolean.getBoolean("starfall.disablePoolFrameCache") && framePoolLevel == mc.f_91073_
                && framePoolGameTime == gameTime
                && framePoolCameraX == camera.f_82479_
                && framePoolCameraY == camera.f_82480_
                && framePoolCameraZ == camera.f_82481_) {
            return framePoolSnapshot;
        }
        List<StarfallPoolEntity> pools = new ArrayList<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof StarfallPoolEntity pool
                    && pool.live()
                    && pool.m_20238_(camera) < 128.0 * 128.0) {
                pools.add(pool);
            }
        }
        framePoolLevel = mc.f_91073_;
        framePoolGameTime = gameTime;
        framePoolCameraX = camera.f_82479_;
        framePoolCameraY = camera.f_82480_;
        framePoolCameraZ = camera.f_82481_;
        // The stored list is the same object that is returned, so a later sort in residue() also
        // reorders the memo.
        framePoolSnapshot = pools;
        return pools;
    }

    /**
     * Registered on the mod bus, separately from the outer class, which listens on the default
     * game bus for render and logout events.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // The listener does not clear anything itself; it queues clearPoolCache() on the
            // client through execute.
            event.registerReloadListener((ResourceManagerReloadListener)
                    manager -> Minecraft.m_91087_().execute(
                            StarfallPresentation::clearPoolCache));
        }
    }

    /**
     * Draws pool residue at AFTER_BLOCK_ENTITIES. LOWEST priority puts it after other listeners of
     * the same event, and every other stage returns at once.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ground(RenderLevelStageEvent event) {
        if (event.getStage()
                != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }

        // Fog is captured even when a shader pack is active.
        StarfallPoolFog.capture(event.getCamera());

        // With a shader pack the residue is drawn later, in the level pass.
        if (Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        // Only pools within 128 blocks of the camera.
        Vec3 camera = event.getCamera().m_90583_();
        List<StarfallPoolEntity> pools = visiblePools(mc, camera);
        if (pools.isEmpty()) {
            return;
        }

        // Rotation-only view built from camera pitch and yaw. Every vertex below is written
        // relative to the camera, so the matrix needs no translation.
        Matrix4f view = new Matrix4f()
                .rotateX((float) Math.toRadians(
                        event.getCamera().m_90589_()))
                .rotateY((float) Math.toRadians(
                        event.getCamera().m_90590_() + 180.0F));
        // StarfallPoolCamera.view may adjust the matrix for pool drawing; render() makes the same
        // call for poolView, so both paths draw pools alike.
        view = StarfallPoolCamera.view(event, view);

        try (EffectRenderState saved = EffectRenderState.world()) {
            // The model view is reset and the projection copied from the event, because the
            // vertices already carry the view transform.
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            // Time is passed in ticks with the partial tick added. Emission is false because this
            // path draws the ordinary residue only.
            residue(pools, mc.f_91073_.m_46467_() + event.getPartialTick(),
                    view, camera, false, StarfallPoolFog.current(event.getCamera()));
        }
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy",
            value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void entities(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(ModEntities.SAGE_STARFALL.get(), InvisibleRenderer::new);
            event.registerEntityRenderer(ModEntities.STARFALL_POOL.get(), InvisibleRenderer::new);
        }

        private static final class InvisibleRenderer<T extends Entity> extends EntityRenderer<T> {
            InvisibleRenderer(EntityRendererProvider.Context context) {
                super(context);
            }

            /**
             * Returns null; the empty m_7392_ below never asks for a texture.
             */
            @Override
            public ResourceLocation m_5478_(T entity) {
                return null;
            }

            @Override
            public void m_7392_(
                    T entity,
                    float yaw,
                    float partial,
                    PoseStack pose,
                    MultiBufferSource buffers,
                    int light
            ) {
            }
        }
    }


    /**
     * Main pass at AFTER_LEVEL, ahead of other listeners because of HIGHEST priority. It scans the
     * level once for starfall scenes, sky meteors and sky warnings. It then draws the sky,
     * shader-pack residue, warning rings and pool dust directly, and hands meteors, impacts and
     * emissive residue to the effect batch.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        StarfallPoolFog.Snapshot poolFog = StarfallPoolFog.current(event.getCamera());
        // Current time in game ticks including the partial tick. Scene timing below subtracts
        // scene.started() and divides by 20 to get seconds.
        double now = mc.f_91073_.m_46467_() + event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        Matrix4f view = new Matrix4f()
                .rotateX((float) Math.toRadians(event.getCamera().m_90589_()))
                .rotateY((float) Math.toRadians(event.getCamera().m_90590_() + 180.0F));
        // Copied, because the batch callback and the fallback both capture this matrix.
        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        Matrix4f poolView = StarfallPoolCamera.view(event, view);

        List<SageStarfallEntity> scenes = new ArrayList<>();
        List<StarfallPoolEntity> pools = visiblePools(mc, camera);
        // Nearby sky meteors and warnings, each capped at 24 within 256 blocks.
        List<MeteorEntity> skyMeteors = new ArrayList<>();
        List<SageThunderWarning.Projection> skyWarnings = new ArrayList<>();
        // Scope and ordering are judged from the player's eye when a player exists, otherwise from
        // the camera, so a detached camera still ranks scenes by the player's position.
        Vec3 viewer = mc.f_91074_ == null ? camera
                : mc.f_91074_.m_146892_();
        // A single pass over the entity list fills all three lists.
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof SageStarfallEntity scene
                    && StarfallSkyScope.applicable(scene, viewer, now)) {
                scenes.add(scene);
            }
            if (entity instanceof MeteorEntity meteor
                    && meteor.bossLanding() != null
                    && meteor.m_20238_(camera) < 256.0 * 256.0
                    && skyMeteors.size() < 24) {
                skyMeteors.add(meteor);
            }
            // A warning counts only with a sky entry point, since skyBirths() builds its source
            // and approach path from it.
            if (entity instanceof SageThunderWarning carrier
                    && carrier.sageWarning() != null
                    && carrier.sageWarning().skyEntry() != null
                    && entity.m_20238_(camera) < 256.0 * 256.0
                    && skyWarnings.size() < 24) {
                skyWarnings.add(carrier.sageWarning());
            }
        }

        // Basis for camera-facing billboards: right from the yaw plus 90 degrees, look from the
        // camera (or −Z when it has none), and up from right and look.
        Vec3 right = Vec3.m_82498_(0.0F, event.getCamera().m_90590_() + 90.0F);
        Vec3 look = event.getCamera().m_253058_() == null
                ? new Vec3(0.0, 0.0, -1.0)
                : new Vec3(event.getCamera().m_253058_());
        Vec3 up = right.m_82537_(look).m_82541_();
        // The debug replay is active for 52 ticks after debugImpactStart; before that time, or
        // with no debug point, it is off.
        boolean debug = debugImpact != null
                && now >= debugImpactStart
                && now - debugImpactStart < 52.0;
        // Nothing to draw without scenes, pools or an active debug impact.
        if (scenes.isEmpty() && pools.isEmpty() && !debug) {
            return;
        }

        // Nearest scene first by squared distance to the viewer, with the UUID as tie-break so the
        // order stays stable between frames. Index 0 alone drives sky(), rain() and nearRain().
        scenes.sort(Comparator.comparingDouble(
                (SageStarfallEntity s) -> s.m_20238_(viewer))
                .thenComparing(Entity::m_20148_));

        // Drawn outside the batch: the nearest scene's sky, the residue when a shader pack is
        // active (ground() skipped it then), the warning rings and the pool dust.
        try (EffectRenderState ignored = EffectRenderState.world()) {
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.getProjectionMatrix().set(projection);
            if (!scenes.isEmpty()) {
                sky(scenes.get(0), now, view);
            }
            if (Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
                residue(pools, now, poolView, camera, false, poolFog);
            }
            warnings(scenes, now, view, camera);
            poolDust(pools, now, poolView, camera, right, up, poolFog);
        }
        // Without the meteor shader nothing below can draw, the debug replay included.
        if (StarfallShaders.meteor == null) {
            return;
        }

        // Meteor frames are prepared once and shared by the ordinary and
        // emissive passes.
        List<MeteorFrame> meteorFrames = prepareMeteors(
                scenes, now, view, camera, right, up, look);
        // The debug point is sampled only when no scene exists, matching the debug draws below,
        // and its elapsed time is passed in seconds.
        List<StarfallImpactField.Hit> impactFields = StarfallImpactField.sample(
                scenes,
                now,
                debug && scenes.isEmpty() ? debugImpact : null,
                (now - debugImpactStart) / 20.0);

        // Runs when the batch declines the submission: one ordinary pass of the meteors and the
        // debug impact, with no impact fields, no pressure and no emissive residue.
        Runnable fallback = () -> {
            draw(scenes, skyMeteors, skyWarnings, now, view, projection, camera, right, up, look,
                    meteorFrames, false);
            if (debug && scenes.isEmpty()) {
                debugImpactRender(now - debugImpactStart, debugImpact,
                        view, projection, camera, right, up, look, false);
            }
        };
        // The callback receives emission false for the ordinary pass and true for the emissive
        // one. Field and pressure draws join only the ordinary pass, and emissive residue only the
        // emissive one. The last argument is true when impact fields or scenes exist.
        if (!ProjectileEffectBatch.trySubmit(List.of(), emission -> {
            if (!emission) {
                StarfallImpactField.draw(impactFields, view, projection, camera);
            }
            draw(scenes, skyMeteors, skyWarnings, now, view, projection, camera, right, up, look,
                    meteorFrames, emission);
            if (debug && scenes.isEmpty()) {
                debugImpactRender(now - debugImpactStart, debugImpact,
                        view, projection, camera, right, up, look, emission);
            }
            if (!emission) {
                StarfallImpactField.drawPressure(impactFields, view, projection, camera);
            }
            if (emission) {
                // A fresh state scope with identity model view and the frame projection, set again
                // after draw() has changed the GL state.
                try (EffectRenderState saved = new EffectRenderState()) {
                    RenderSystem.getModelViewMatrix().identity();
                    RenderSystem.getProjectionMatrix().set(projection);
                    residue(pools, now, poolView, camera, true, poolFog);
                }
            }
        }, !impactFields.isEmpty() || !scenes.isEmpty())) {
            fallback.run();
        }
    }

    /**
     * Draws one impact at center with a 12-block radius, the radius at which renderImpact()'s
     * scale factor radius / 12 is 1. ticks is converted to seconds, and outside 0 to 2.6 seconds
     * nothing is drawn.
     */
    private static void debugImpactRender(double ticks, Vec3 center,
                                          Matrix4f view, Matrix4f projection, Vec3 camera,
                                          Vec3 right, Vec3 up, Vec3 look,
                                          boolean emission) {
        if (StarfallShaders.meteor == null) {
            return;
        }
        double elapsed = ticks / 20.0;

        if (elapsed < 0.0 || elapsed > 2.6) {
            return;
        }
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.getProjectionMatrix().set(projection);
            // Depth-tested but never written.
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // Purely additive blending for the impact glows.
            RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
            renderImpact(center, elapsed, 12.0, 0, elapsed,
                    view, camera, right, up, look, emission);
        }
    }

    /**
     * Smoothstep of time between start and end: 0 before start, 1 after end, and 3t² − 2t³ in
     * between. It also works with start greater than end, giving a ramp that rises as time falls;
     * smooth(40, 34, 37) gives t = 0.5 and a result of 0.5. Equal start and end divide by zero.
     */
    private static double smooth(double start, double end, double time) {
        double t = Math.max(0.0, Math.min(1.0,
                (time - start) / (end - start)));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Maps scene seconds to the ritual clock: slowed by 1.4 up to 9.8 s, then real time shifted
     * back by 2.8 s. Both branches give 7.0 at 9.8 s, so the clock has no jump; at 14 s it reads
     * 11.2.
     */
    private static double stage(double seconds) {
        return seconds <= 9.8 ? seconds / 1.4 : seconds - 2.8;
    }

    /**
     * Derives a stable value in [0, 1) from the scene UUID: the low 24 bits of the mixed bits
     * divided by 2^24.
     */
    private static float cometSeed(SageStarfallEntity scene) {
        UUID id = scene.m_20148_();
        long mixed = id.getMostSignificantBits()
                ^ Long.rotateLeft(id.getLeastSignificantBits(), 27);
        return (float) ((mixed & 0xFF_FFFFL) / 16_777_216.0);
    }

    /**
     * Uploads one comet event as two vec4 uniforms. name holds birth, cut, route offset and
     * lateral; name + "Style" holds width, history, gain and phase.
     */
    private static void cometEvent(ShaderInstance shader, String name,
                                   StarfallCometPlan.Event event) {
        shader.m_173356_(name).m_5805_((float) event.birth(),
                (float) event.cut(), (float) event.routeOffset(),
                (float) event.lateral());
        StarfallCometPlan.Style style = event.style();
        shader.m_173356_(name + "Style").m_5805_(
                (float) style.width(),
                (float) style.history(),
                (float) style.gain(),
                (float) style.phase());
    }

    /**
     * Draws the nearest scene's sky with the sky shader, either as a camera-centred dome or as one
     * fullscreen triangle. Nothing is drawn until reveal and retreat are both positive at the
     * scene's age in seconds.
     */
    private static void sky(SageStarfallEntity scene, double now,
                            Matrix4f view) {
        ShaderInstance shader = StarfallShaders.sky;
        if (shader == null) {
            return;
        }
        double seconds = (now - scene.started()) / 20.0;
        double reveal = scene.reveal(seconds);
        double retreat = scene.retreat(seconds);
        if (reveal <= 0.0 || retreat <= 0.0) {
            return;
        }
        // Depth-tested without writing depth, so terrain in front hides the sky and later effects
        // are not blocked by it.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(() -> shader);
        bindCelestial(shader);
        // Time is the staged ritual clock, while CometTime below uses raw seconds, so comet timing
        // is not slowed by stage().
        shader.m_173356_("Time").m_5985_((float) stage(seconds));
        shader.m_173356_("Reveal").m_5985_((float) reveal);
        shader.m_173356_("Retreat").m_5985_((float) retreat);
        shader.m_173356_("CometTime").m_5985_((float) seconds);
        shader.m_173356_("CometStrength").m_5985_((float) (reveal * retreat));
        float seed = cometSeed(scene);
        shader.m_173356_("CometSeed").m_5985_(seed);
        // The plan is seeded with the XOR of both UUID halves, a different mix from cometSeed(),
        // and also receives the finale flag.
        StarfallCometPlan plan = StarfallCometPlan.create(
                scene.m_20148_().getMostSignificantBits()
                        ^ scene.m_20148_().getLeastSignificantBits(), scene.finale());
        cometEvent(shader, "CometHero", plan.hero());
        cometEvent(shader, "CometPrelude", plan.prelude());
        cometEvent(shader, "CometEcho", plan.echo());
        cometEvent(shader, "CometSecondHero", plan.secondHero());
        cometEvent(shader, "CometSecondPrelude", plan.secondPrelude());
        cometEvent(shader, "CometSecondEcho", plan.secondEcho());
        // CometStart and CometCut repeat the hero event's birth and cut as single floats.
        shader.m_173356_("CometStart").m_5985_(
                (float) plan.hero().birth());
        shader.m_173356_("CometCut").m_5985_(
                (float) plan.hero().cut());
        // The system property starfall.skyFullscreen switches to the fullscreen path, which also
        // uploads the inverse view and projection.
        boolean fullscreen = Boolean.getBoolean(
                "starfall.skyFullscreen");
        shader.m_173356_("SkyFullscreen")
                .m_5985_(fullscreen ? 1.0F : 0.0F);
        if (fullscreen) {
            shader.m_173356_("SkyInverseView")
                    .m_5679_(new Matrix4f(view).invert());
            shader.m_173356_("SkyInverseProjection")
                    .m_5679_(new Matrix4f(projectionForSky()).invert());
        }
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.f_85814_);
        if (fullscreen) {
            // One oversized triangle covers the whole screen.
            b.m_5483_(-1.0, -1.0, 0.0).m_5752_();
            b.m_5483_(3.0, -1.0, 0.0).m_5752_();
            b.m_5483_(-1.0, 3.0, 0.0).m_5752_();
        } else {
            // Dome path: the model view carries the view rotation and the vertices are used as
            // they are; the model view is reset to identity after the upload.
            RenderSystem.getModelViewMatrix().set(view);
            for (int index : INDICES) {
                b.m_5483_(SPHERE[index * 3],
                        SPHERE[index * 3 + 1],
                        SPHERE[index * 3 + 2]).m_5752_();
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.getModelViewMatrix().identity();
    }

    private static Matrix4f projectionForSky() {
        // The caller has already bound the active projection.
        return RenderSystem.getProjectionMatrix();
    }

    /**
     * Looks up both sky textures on every call and binds each one as a named sampler and on an
     * explicit unit, 0 for the nebula and 1 for the cloud field.
     */
    private static void bindCelestial(ShaderInstance shader) {
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        int nebula = textures.m_118506_(ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", "textures/misc/nebula_field.png")).m_117963_();
        int cloud = textures.m_118506_(ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", "textures/misc/day_cloud_field.png")).m_117963_();
        shader.m_173350_("NebulaField", nebula);
        // Keep the texture units explicit.
        RenderSystem.setShaderTexture(0, nebula);
        shader.m_173350_("NightCloudField", cloud);
        RenderSystem.setShaderTexture(1, cloud);
    }


    /**
     * One pass of all scene-bound geometry, run once per batch pass with emission saying which
     * pass. Each scene gets its ritual, the finale seals when it is a finale, and the meteor
     * frames prepared for it. Sky links and births follow for all scenes, and rain only around the
     * nearest scene.
     */
    private static void draw(List<SageStarfallEntity> scenes, List<MeteorEntity> skyMeteors,
                             List<SageThunderWarning.Projection> skyWarnings,
                             double now, Matrix4f view, Matrix4f projection, Vec3 camera,
                             Vec3 right, Vec3 up, Vec3 look,
                             List<MeteorFrame> meteorFrames,
                             boolean emission) {
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.getProjectionMatrix().set(projection);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // Additive blending is the baseline here; hybridColumn(), sealRig() and renderImpact()
            // each set it back to ONE, ONE before returning.
            RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
            for (SageStarfallEntity scene : scenes) {
                double seconds = (now - scene.started()) / 20.0;
                double clock = stage(seconds);
                // Finale scenes run the ritual on seconds × 0.7 instead of the staged clock and
                // skip its ground rings, which finaleRitual() draws on its own timing.
                ritual(scene.ritualOrigin(),
                        scene.finale() ? seconds * 0.7 : clock,
                        view, camera, emission, !scene.finale());
            if (scene.finale()) {
                finaleRitual(scene, seconds, view, camera, emission);
            }
            for (MeteorFrame frame : meteorFrames) {
                // Frames are matched to scenes by reference, since MeteorFrame keeps the scene
                // object.
                if (frame.scene() == scene) {
                    drawMeteor(frame, view, camera, right, up, look, emission);
                }
            }
            }
            skyLinks(scenes, skyMeteors, now, view, camera, look, up, emission);
            skyBirths(scenes, skyWarnings, now, view, camera, right, up, look, emission);
            if (!scenes.isEmpty()) {
                // Both rain layers use the seconds since the nearest scene started.
                rain(scenes.get(0), (now - scenes.get(0).started()) / 20.0,
                        view, camera, right, up, look, emission);
                nearRain(scenes.get(0), (now - scenes.get(0).started()) / 20.0,
                        view, camera, right, up, look, emission);
            }
        }
    }

    /**
     * Draws short comet tails on boss-landing meteors whose sageVisualOwner matches a scene's
     * caster. The tail extends up to 22 blocks behind the head against the meteor's motion and
     * shortens as strength falls.
     */
    private static void skyLinks(List<SageStarfallEntity> scenes,
                                 List<MeteorEntity> meteors,
                                 double now,
                                 Matrix4f view,
                                 Vec3 camera,
                                 Vec3 look,
                                 Vec3 up,
                                 boolean emission) {
        for (MeteorEntity meteor : meteors) {
            UUID owner = meteor.sageVisualOwner();
            if (owner == null || meteor.m_213877_()) {
                continue;
            }
            SageStarfallEntity scene = scenes.stream()
                    .filter(s -> owner.equals(s.casterId()))
                    .findFirst()
                    .orElse(null);
            if (scene == null) {
                continue;
            }
            double seconds = (now - scene.started()) / 20.0;
            // Strength also fades out as meteor.f_19797_ goes from 10 to 24; below 0.01 the meteor
            // is skipped.
            double strength = scene.reveal(seconds) * scene.retreat(seconds)
                    * (1.0 - smooth(10.0, 24.0, meteor.f_19797_));
            if (strength < 0.01) {
                continue;
            }
            // The head is interpolated with the fractional part of the frame time as partial tick.
            Vec3 head = meteor.m_20318_(
                    (float) (now - Math.floor(now)));
            List<Vec3> path = new ArrayList<>(9);
            Vec3 incoming = meteor.m_20184_();
            if (incoming.m_82556_() < 0.01) {
                continue;
            }
            // Nine points from the head backward against incoming. Example: strength 0.5 puts the
            // last point 11 blocks behind the head.
            for (int i = 0; i <= 8; i++) {
                path.add(head.m_82546_(incoming.m_82490_(
                        i / 8.0 * 22.0 * strength)));
            }
            // Two ribbons, each in its own draw: a wide blue glow of half-width 0.55 and a thin
            // white core of 0.16.
            BufferBuilder b = beginMeteor(1, (float) seconds, (float) (strength * (emission ? 2.2 : 0.8)));
            cometRibbon(b, view, camera, path, look, up, 0.55, BLUE);
            BufferUploader.m_231202_(b.m_231175_());
            b = beginMeteor(1, (float) seconds, (float) (strength * (emission ? 2 : 1)));
            cometRibbon(b, view, camera, path, look, up, 0.16, WHITE);
            BufferUploader.m_231202_(b.m_231175_());
        }
    }

    /**
     * For each sky warning whose boss matches a scene caster, draws a source star during the last
     * 40 ticks before release. During the last 32 ticks it also draws the incoming body sliding
     * along StarfallRainFlight.approach.
     */
    private static void skyBirths(List<SageStarfallEntity> scenes,
                                  List<SageThunderWarning.Projection> warnings,
                                  double now,
                                  Matrix4f view,
                                  Vec3 camera,
                                  Vec3 right,
                                  Vec3 up,
                                  Vec3 look,
                                  boolean emission) {
        for (SageThunderWarning.Projection warning : warnings) {
            SageStarfallEntity scene = scenes.stream()
                    .filter(s -> warning.boss().equals(s.casterId()))
                    .findFirst()
                    .orElse(null);
            // Ticks left until release; warnings already released or more than 40 ticks away are
            // skipped.
            double remaining = warning.release() - now;
            if (scene == null || remaining < 0.0 || remaining > 40.0) {
                continue;
            }
            double seconds = (now - scene.started()) / 20.0;
            double strength = scene.reveal(seconds) * scene.retreat(seconds);
            Vec3 entry = warning.skyEntry();
            Vec3 landing = warning.point();
            Vec3 source = StarfallRainFlight.source(entry, landing);
            // The source pulse fades in as remaining drops from 40 to 34 and out as it drops from
            // 20 to 8. At remaining 30 it is 1.0; at 14 the second factor gives 1 − 0.5 = 0.5.
            double sourcePulse = smooth(40.0, 34.0, remaining)
                    * (1.0 - smooth(20.0, 8.0, remaining));
            BufferBuilder b = beginMeteor(4, (float) seconds, (float) (strength * (emission ? 3.0 : 1.2)));
            GlowGeometry.star(b, view, camera, source, right, up,
                    3.2, 1.0, BLUE, (float) sourcePulse);
            BufferUploader.m_231202_(b.m_231175_());

            // The approaching body only appears in the last 32 ticks.
            if (remaining > 32.0) {
                continue;
            }
            List<Vec3> path = new ArrayList<>(13);
            // Thirteen samples: path.get(0) is the current position and later points take
            // remaining values up to 7.8 ticks larger.
            for (int i = 0; i <= 12; i++) {
                path.add(StarfallRainFlight.approach(entry, landing,
                        remaining + i * 0.65));
            }
            b = beginMeteor(1, (float) seconds, (float) (strength * (emission ? 2.4 : 1.0)));
            cometRibbon(b, view, camera, path, look, up, 0.5, BLUE);
            BufferUploader.m_231202_(b.m_231175_());
            b = beginMeteor(0, (float) seconds, (float) (strength * (emission ? 3.0 : 1.2)));
            GlowGeometry.star(b, view, camera, path.get(0), right, up,
                    0.65, 1.0, WHITE, 1.0F);
            BufferUploader.m_231202_(b.m_231175_());
        }
    }

    /**
     * Draws the ground seals (non-finale scenes only), the gathering charge and, while power
     * exceeds 0.001, the 68-block light column. Power rises over clock 2.45 to 2.85 and falls over
     * 5.4 to 6.65.
     */
    private static void ritual(Vec3 origin, double clock, Matrix4f view,
                               Vec3 camera, boolean emission, boolean rings) {
        if (rings) {
            sealRig(origin, clock, false, view, camera, emission);
        }
        chargeGather(origin, clock, view, camera, emission);

        double power = smooth(2.45, 2.85, clock)
                * (1.0 - smooth(5.4, 6.65, clock));
        if (power < 0.001) {
            return;
        }
        double height = 68.0;
        hybridColumn(origin, height, power, clock, view, camera, emission);
    }


    /**
     * Particles spiral in toward the ritual origin between clock 0.1 and 2.82, with a core star at
     * the base. The two ramps overlap, so gather peaks below 1: at clock 2.2 it is about 0.97 ×
     * 0.85 ≈ 0.82.
     */
    private static void chargeGather(Vec3 origin, double clock, Matrix4f view,
                                     Vec3 camera, boolean emission) {
        double gather = smooth(0.1, 2.45, clock)
                * (1.0 - smooth(2.0, 2.82, clock));
        if (gather < 0.002 || StarfallShaders.meteor == null) {
            return;
        }
        Vec3 focus = origin.m_82520_(0.0, 0.35, 0.0);
        // Billboard basis facing the camera from focus. When the view runs straight up or down,
        // the sideways vector nearly vanishes and a fixed X axis is used instead.
        Vec3 center = camera.m_82546_(focus).m_82541_();
        Vec3 right = center.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 0.001) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = right.m_82537_(center).m_82541_();

        // Particles spiral inward toward the ritual origin.
        BufferBuilder halo = beginMeteor(4, (float) clock, emission ? 1.7F : 0.75F);
        for (int i = 0; i < 20; i++) {
            double seed = seed(i, 903);
            double angle = seed * Math.PI * 2.0
                    + clock * (0.55 + seed(i, 904) * 0.65);
            // The radius closes from 7.85 blocks at gather 0 to 0.35 at gather 1.
            double radius = 7.5 * (1.0 - gather) + 0.35;
            // Particles sit on seven levels chosen by i % 7, 0.48 apart from 0.22 upward, each
            // bobbing by 0.18.
            double y = 0.22 + (i % 7) * 0.48
                    + Math.sin(clock * 2.2 + i) * 0.18;
            Vec3 point = origin.m_82520_(Math.cos(angle) * radius,
                    y, Math.sin(angle) * radius);
            GlowGeometry.star(halo, view, camera, point, right, up,
                    0.13 + 0.07 * seed(i, 905), 0.8, BLUE,
                    (float) (gather * (0.55 + 0.45 * seed(i, 906))));
        }
        BufferUploader.m_231202_(halo.m_231175_());

        // Bright core at the column base.
        BufferBuilder core = beginMeteor(0, (float) clock, emission ? 1.35F : 0.6F);
        GlowGeometry.star(core, view, camera, focus,
                right, up, 0.45 + 0.35 * gather, 0.7, WHITE, (float) gather);
        BufferUploader.m_231202_(core.m_231175_());
    }

    /**
     * Noise texture for the column shader. columnPass() turns its texture term off when the lookup
     * resolves to the missing texture.
     */
    private static final ResourceLocation COLUMN_NOISE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/effect/meteor_r2/b01/starfall_column_noise.png");

    /**
     * Draws the light column as layered cylinder passes, an optional volume
     * fill and rising motes.
     */
    private static void hybridColumn(Vec3 origin, double height, double power,
                                     double clock, Matrix4f view, Vec3 camera,
                                     boolean emission) {
        if (StarfallShaders.column == null || power <= 0.001) {
            return;
        }
        // grow repeats ritual()'s power curve and scales the column height. fade follows only the
        // rise, so the column keeps full brightness while it shrinks.
        double rise = smooth(2.45, 2.8, clock);
        double grow = rise * (1.0 - smooth(5.4, 6.65, clock));
        double fade = rise;
        // 1 when the camera is inside the grown column, otherwise 0.
        double inside = (camera.f_82479_ - origin.f_82479_)
                * (camera.f_82479_ - origin.f_82479_)
                + (camera.f_82481_ - origin.f_82481_)
                * (camera.f_82481_ - origin.f_82481_) < 46.1041
                && camera.f_82480_ > origin.f_82480_
                && camera.f_82480_ < origin.f_82480_ + height * grow
                ? 1.0 : 0.0;
        // Straight alpha blending for the shells; the method ends by restoring the additive blend
        // that draw() relies on.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // The current cull face is saved and restored in finally, because the fill path switches
        // between front and back culling.
        int oldCullMode = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
        try {
            // With the volume fill the shell is split: back faces first at alpha 0.65 with front
            // faces culled, then the core, the volume, and the front faces at alpha 0.5 with back
            // faces culled, so the volume lands between the far and near walls. Without the fill,
            // a single unculled shell is drawn at alpha 0.98.
            boolean filling = StarfallColumnVolume.available(emission);
            if (filling) {
                RenderSystem.enableCull();
                GL11.glCullFace(GL11.GL_FRONT);
            }
            columnPass(origin, height, grow, fade, clock, camera, view,
                    1.0, filling ? 0.65F : 0.98F,
                    new float[]{0.56F, 0.68F, 0.95F},
                    1.0F, 0.9F, 1.0F, 1.0F, 0.0F, inside, emission);
            RenderSystem.disableCull();
            // Inner core at 0.38 of the radius (2.66 blocks), white, with emission 2.3 and no
            // detail, rim or texture.
            columnPass(origin, height, grow, fade, clock, camera, view,
                    0.38, 1.0F,
                    new float[]{1.0F, 1.0F, 1.0F},
                    2.3F, 0.0F, 0.0F, 0.0F, 0.0F, inside, emission);
            if (filling) {
                StarfallColumnVolume.draw(origin, height * grow, fade,
                        clock, camera, view, emission);
                RenderSystem.enableCull();
                GL11.glCullFace(GL11.GL_BACK);
                columnPass(origin, height, grow, fade, clock, camera, view,
                        1.0, 0.5F, new float[]{0.56F, 0.68F, 0.95F},
                        1.0F, 0.9F, 1.0F, 1.0F, 0.0F, inside, emission);
                RenderSystem.disableCull();
            }
        } finally {
            GL11.glCullFace(oldCullMode);
        }
        motes(origin, height, grow, fade, clock, camera, view, emission);
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
    }

    /**
     * Uploads the column uniforms and draws one open cylinder of COLUMN_SIDES segments whose
     * height is height × grow. scale widens the radius, detail above 0.5 selects uMode 1, and a
     * scale above 2 selects the soft mode.
     */
    private static void columnPass(Vec3 origin, double height, double grow,
                                   double fade, double time, Vec3 camera,
                                   Matrix4f view, double scale, float alpha,
                                   float[] color, float emission, float detail,
                                   float rim, float tex, float softPow,
                                   double inside, boolean emissionPass) {
        ShaderInstance shader = StarfallShaders.column;
        RenderSystem.setShader(() -> shader);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA,
                GL11.GL_ONE_MINUS_SRC_ALPHA);
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        textures.m_118506_(COLUMN_NOISE);
        DynamicTexture missing = MissingTextureAtlasSprite.m_118080_();
        // The second lookup falls back to the missing texture when COLUMN_NOISE is not usable;
        // hasNoise then scales uTexAmt to zero.
        AbstractTexture noiseTexture = textures.m_174786_(COLUMN_NOISE, missing);
        boolean hasNoise = noiseTexture != missing;
        int noise = noiseTexture.m_117963_();
        shader.m_173350_("uTex", noise);
        RenderSystem.setShaderTexture(0, noise);
        shader.m_173356_("uOffset").m_5889_(
                (float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_);
        shader.m_173356_("uCam").m_5889_(
                (float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_);
        shader.m_173356_("uRadius").m_5985_((float) BEAM_RADIUS);
        shader.m_173356_("uHeight").m_5985_((float) height);
        shader.m_173356_("uScale").m_5985_((float) scale);
        shader.m_173356_("uGrow").m_5985_((float) grow);
        shader.m_173356_("uAlpha").m_5985_(alpha);
        shader.m_173356_("uEmission").m_5985_(emission);
        shader.m_173356_("uTime").m_5985_((float) time);
        shader.m_173356_("uFade").m_5985_((float) fade);
        // The seed differs per pass: 7.48 for the shell at scale 1 and about 2.95 for the core at
        // 0.38.
        shader.m_173356_("uSeed").m_5985_((float) (scale * 7.31 + 0.17));
        shader.m_173356_("uDetail").m_5985_(detail);
        shader.m_173356_("uMode").m_5985_(detail > 0.5F ? 1.0F : 0.0F);
        shader.m_173356_("uSoftMode").m_5985_(scale > 2.0 ? 1.0F : 0.0F);
        shader.m_173356_("uSoftPow").m_5985_(softPow);
        shader.m_173356_("uInside").m_5985_((float) inside);
        shader.m_173356_("uRimAmt").m_5985_(rim);
        shader.m_173356_("uTexAmt").m_5985_(hasNoise ? tex : 0.0F);
        shader.m_173356_("uTexScale").m_5985_(12.0F);
        shader.m_173356_("uTexScroll").m_5985_(0.072F);
        shader.m_173356_("uLayerColor").m_5889_(color[0], color[1], color[2]);
        shader.m_173356_("uDisc").m_5985_(0.0F);
        shader.m_173356_("uRenderEmission").m_5985_(emissionPass ? 1.0F : 0.0F);

        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85818_);
        // Segment i spans angles a0 to a1 and becomes two triangles, b0–t0–t1 and b0–t1–b1. u runs
        // 0 to 1 around the cylinder, v is 0 at the base and 1 at the top.
        for (int i = 0; i < COLUMN_SIDES; i++) {
            double a0 = i * Math.PI * 2.0 / COLUMN_SIDES;
            double a1 = (i + 1) * Math.PI * 2.0 / COLUMN_SIDES;
            Vec3 b0 = columnPoint(origin, height, grow, scale, a0, 0.0);
            Vec3 t0 = columnPoint(origin, height, grow, scale, a0, 1.0);
            Vec3 b1 = columnPoint(origin, height, grow, scale, a1, 0.0);
            Vec3 t1 = columnPoint(origin, height, grow, scale, a1, 1.0);
            columnVertex(b, view, camera, b0, a0, 0.0);
            columnVertex(b, view, camera, t0, a0, 1.0);
            columnVertex(b, view, camera, t1, a1, 1.0);
            columnVertex(b, view, camera, b0, a0, 0.0);
            columnVertex(b, view, camera, t1, a1, 1.0);
            columnVertex(b, view, camera, b1, a1, 0.0);
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Point on the cylinder at angle and fractional height h, with radius BEAM_RADIUS × scale and
     * the top at origin.y + height × grow.
     */
    private static Vec3 columnPoint(Vec3 origin, double height, double grow,
                                    double scale, double angle, double h) {
        return new Vec3(
                origin.f_82479_ + Math.cos(angle) * BEAM_RADIUS * scale,
                origin.f_82480_ + h * height * grow,
                origin.f_82481_ + Math.sin(angle) * BEAM_RADIUS * scale);
    }

    /**
     * Writes a white, opaque, camera-relative vertex with u = angle / 2π and v = h.
     */
    private static void columnVertex(BufferBuilder b, Matrix4f view,
                                     Vec3 camera, Vec3 point,
                                     double angle, double h) {
        Vec3 p = point.m_82546_(camera);
        b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_,
                        (float) p.f_82481_)
                .m_6122_(1, 1, 1, 1)
                .m_7421_((float) (angle / (Math.PI * 2.0)), (float) h).m_5752_();
    }

    /**
     * COLUMN_MOTES star billboards rising around the column, each driven by fixed seeds. phase
     * advances 0.03 to 0.1 per unit of time per mote, so y climbs to 0.9 of the full height, not
     * the grown height, and then wraps.
     */
    private static void motes(Vec3 origin, double height, double grow,
                               double fade, double time, Vec3 camera,
                               Matrix4f view, boolean emissionPass) {
        Vec3 center = camera.m_82546_(origin).m_82541_();
        Vec3 right = center.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 0.001) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = right.m_82537_(center).m_82541_();
        BufferBuilder b = beginMeteor(0, (float) time, emissionPass ? 1.25F : 0.72F);
        for (int i = 0; i < COLUMN_MOTES; i++) {
            double phase = (seed(i, 31) + time * (0.6 + seed(i, 32) * 1.4) * 0.05) % 1.0;
            // Java's % keeps the sign of the dividend, so this guard maps a negative phase back
            // into [0, 1).
            if (phase < 0.0) {
                phase += 1.0;
            }
            double y = phase * height * 0.9;
            double angle = seed(i, 33) * Math.PI * 2.0;
            // The radius is 0.92 to 2.47 times BEAM_RADIUS, 6.44 to 17.29 blocks, so motes sit at
            // and beyond the shell.
            double radius = BEAM_RADIUS * (0.92 + seed(i, 34) * 1.55);
            Vec3 p = origin.m_82520_(Math.cos(angle) * radius,
                    y, Math.sin(angle) * radius);
            double size = 0.28 + seed(i, 35) * 0.55;
            double bright = 0.45 + seed(i, 36) * 0.75;
            // Brightness is scaled by fade × grow, so motes dim away as the column collapses.
            GlowGeometry.star(b, view, camera, p, right, up, size, 1.0,
                    WHITE, (float) (fade * grow * bright));
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void beamPass(int layer, double width, double phase,
                                 double depth, float alpha, double gain, Vec3 origin,
                                 double height, double clock, Matrix4f view, Vec3 camera) {
        if (width < 0.05 || alpha <= 0.002) {
            return;
        }
        BufferBuilder b = beginBeam((float) (clock + phase), (float) gain, layer);
        beamStrip(b, view, camera, origin, height, width, depth, alpha);
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void beamStrip(BufferBuilder b, Matrix4f view, Vec3 camera,
                                  Vec3 base, double height, double width,
                                  double depth, float alpha) {
        if (width < 0.05 || alpha <= 0.002) {
            return;
        }
        int segments = 9;
        Vec3[] path = new Vec3[segments + 1];
        Vec3[] sides = new Vec3[path.length];

        // Optional offset of the whole strip toward the camera.
        Vec3 viewAxis = depth == 0.0 ? null
                : camera.m_82546_(base.m_82520_(0.0, height * 0.5, 0.0)).m_82541_();
        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            double sway = Math.pow(t, 1.45);
            double dx = Math.sin(t * 1.15) * 0.30 * sway;
            double dz = Math.cos(t * 0.9) * 0.24 * sway;
            Vec3 point = new Vec3(base.f_82479_ + dx, base.f_82480_ + t * height,
                    base.f_82481_ + dz);
            if (viewAxis != null) {
                point = point.m_82549_(viewAxis.m_82490_(depth));
            }
            path[i] = point;
        }
        for (int i = 0; i <= segments; i++) {
            Vec3 tangent = path[Math.min(segments, i + 1)]
                    .m_82546_(path[Math.max(0, i - 1)]);
            Vec3 side = tangent.m_82537_(camera.m_82546_(path[i]));
            sides[i] = side.m_82556_() < 1.0E-5 ? new Vec3(1.0, 0.0, 0.0)
                    : side.m_82541_();
        }

        double half = width * 0.5;
        for (int i = 1; i <= segments; i++) {
            float v0 = (i - 1) / (float) segments;
            float v1 = i / (float) segments;
            Vec3 a = path[i - 1];
            Vec3 c = path[i];
            Vec3 sa = sides[i - 1].m_82490_(half);
            Vec3 sc = sides[i].m_82490_(half);
            beamVertex(b, view, camera, a.m_82546_(sa), alpha, 2.0F, v0);
            beamVertex(b, view, camera, a.m_82549_(sa), alpha, 3.0F, v0);
            beamVertex(b, view, camera, c.m_82549_(sc), alpha, 3.0F, v1);
            beamVertex(b, view, camera, c.m_82546_(sc), alpha, 2.0F, v1);
        }
    }

    private static void beamVertex(BufferBuilder b, Matrix4f view, Vec3 camera,
                                   Vec3 point, float alpha, float u, float v) {
        Vec3 p = point.m_82546_(camera);
        b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_,
                        (float) p.f_82481_)
                .m_85950_(1.0F, 1.0F, 1.0F,
                        Math.max(0.0F, Math.min(1.0F, alpha)))
                .m_7421_(u, v).m_5752_();
    }

    /**
     * Finale seals run on raw seconds with the longer finale exit times.
     */
    private static void finaleRitual(SageStarfallEntity scene, double seconds,
                                     Matrix4f view, Vec3 camera, boolean emission) {
        sealRig(scene.ritualOrigin(), seconds, true, view, camera, emission);
    }

    // half size, height, role, plate opacity, entry delay, yaw per second, tilt.
    private static final double[][] SEAL_RIG = {
        {14.0, 0.88, 0,  1.00, 0.00, 0.000,  0.000},
        {28.0, 0.25, 1,  0.75, 0.25, 0.000,  0.000},
        {11.0, 12.0, 2,  0.85, 1.05, 0.060, 0.000},
        {20.0, 34.0, 3, 1.00, 1.65, -0.045, 0.000},
        {32.0, 64.0, 4,  1.05, 2.30, 0.025,  0.000},
        {22.0, 34.0, 5, 0.50, 2.00, 0.070,  0.140},
        {22.0, 34.0, 5, 0.50, 2.15, -0.070, -0.140}
    };

    /**
     * Closing ramp per role. Plain rituals close roles 0 and 1 over 5.8 to 6.9 and the others over
     * 5.7 to 6.9. Finales close roles 0 and 1 over 8.8 to 9.9 and the rest over 10.8 to 12.0.
     */
    private static double sealExit(double clock, int role, boolean finale) {
        double end = finale ? (role < 2 ? 9.9 : 12.0) : 6.9;
        double start = end - (role < 2 ? 1.1 : 1.2);
        return smooth(start, end, clock);
    }

    /**
     * Draws each SEAL_RIG plate as a textured quad scaled by its entry and exit ramps. Nothing is
     * drawn before clock 0 or once clock reaches 6.9 (12.0 for finales), the same end times
     * sealExit() uses.
     */
    private static void sealRig(Vec3 origin, double clock, boolean finale,
                                Matrix4f view, Vec3 camera, boolean emission) {
        ShaderInstance shader = StarfallShaders.plate;
        if (shader == null || clock < 0.0 || clock >= (finale ? 12.0 : 6.9)) {
            return;
        }
        RenderSystem.enableBlend();
        // ONE, ONE_MINUS_SRC_ALPHA blending for the plates; the additive mode is restored at the
        // end.
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        for (double[] spec : SEAL_RIG) {
            int role = (int) spec[2];
            double closing = sealExit(clock, role, finale);
            // Each plate grows in over 1.1 of clock from its entry delay; role 3, for example,
            // enters from 1.65 to 2.75.
            double entering = smooth(spec[4], spec[4] + 1.1, clock);
            double scale = entering * (1.0 - closing);
            if (scale < 0.001) {
                continue;
            }
            RenderSystem.setShader(() -> shader);
            // Glyph and halo textures are looked up by role number for every plate on every frame
            // and bound as samplers and on units 0 and 1.
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                    "goeticlegacy",
                    "textures/effect/starfall/graphic_r04/role_" + role + ".png");
            AbstractTexture glyph = Minecraft.m_91087_().m_91097_()
                    .m_118506_(texture);
            shader.m_173350_("Glyph", glyph.m_117963_());
            RenderSystem.setShaderTexture(0, glyph.m_117963_());
            ResourceLocation haloId = ResourceLocation.fromNamespaceAndPath(
                    "goeticlegacy",
                    "textures/effect/starfall/graphic_r13/halo_" + role + ".png");
            AbstractTexture halo = Minecraft.m_91087_().m_91097_()
                    .m_118506_(haloId);
            shader.m_173350_("GlyphHalo", halo.m_117963_());
            RenderSystem.setShaderTexture(1, halo.m_117963_());
            shader.m_173356_("EmissionPass")
                    .m_5985_(emission ? 1.0F : 0.0F);
            shader.m_173356_("Time").m_5985_((float) clock);
            shader.m_173356_("Role").m_5985_(role);
            shader.m_173356_("BloomEnabled").m_5985_(
                    SpellVisualConfig.BLOOM.get() ? 1.0F : 0.0F);
            // Rotation is the yaw rate times the time since entry, plus up to 0.35 rad of
            // unwinding while entering and 0.45 rad while closing.
            double turn = spec[5] * Math.max(0.0, clock - spec[4])
                    + (1.0 - entering) * 0.35 + closing * 0.45;
            // Roles 0 and 1 lie just above the ground at 0.045; the others float at their table
            // height, up to 64 blocks for role 4.
            Vec3 center = origin.m_82520_(0.0,
                    role < 2 ? 0.045 : spec[1], 0.0);
            // Half-size at full scale is the table value × 1.16, with role 0 enlarged by a further
            // 1.12: 14 × 1.12 × 1.16 ≈ 18.19 blocks.
            sealQuad(center, spec[0] * scale * (role == 0 ? 1.12 : 1.0) * 1.16, turn, spec[6],
                    view, camera);
        }
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
    }

    /**
     * Quad of half-size half around center. With tilt 0, r and u lie in the horizontal plane,
     * rotated by turn; tilt lifts the plate out of that plane. r and u stay perpendicular for any
     * pair of angles.
     */
    private static void sealQuad(Vec3 center, double half, double turn,
                                 double tilt, Matrix4f view, Vec3 camera) {
        Vec3 r = new Vec3(Math.cos(turn), Math.sin(tilt) * Math.sin(turn),
                -Math.cos(tilt) * Math.sin(turn)).m_82490_(half);
        Vec3 u = new Vec3(-Math.sin(turn), Math.sin(tilt) * Math.cos(turn),
                -Math.cos(tilt) * Math.cos(turn)).m_82490_(half);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        textured(b, view, camera, center.m_82546_(r).m_82546_(u), 0, 0);
        textured(b, view, camera, center.m_82549_(r).m_82546_(u), 1, 0);
        textured(b, view, camera, center.m_82549_(r).m_82549_(u), 1, 1);
        textured(b, view, camera, center.m_82546_(r).m_82549_(u), 0, 1);
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void sealSleeve(Vec3 origin, double clock, double closing,
                                   Matrix4f view, Vec3 camera, boolean emission) {
        double scale = smooth(0.55, 1.45, clock) * (1.0 - closing);
        if (scale < 0.001) return;
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.blendFunc(GL11.GL_ONE,
                GL11.GL_ONE_MINUS_SRC_ALPHA);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        if (!emission) {
            for (int i = 0; i < 128; i++) {
                for (int j = 0; j < 4; j++) {
                    double a = (i + ((j == 1 || j == 2) ? 1 : 0))
                            * Math.PI * 2.0 / 128.0;
                    Vec3 p = origin.m_82520_(
                            Math.sin(a) * 12.95 * scale,
                            (j >= 2 ? 0.86 : 0.24) * scale,
                            Math.cos(a) * 12.95 * scale)
                            .m_82546_(camera);
                    b.m_252986_(view, (float) p.f_82479_,
                                    (float) p.f_82480_, (float) p.f_82481_)
                            .m_85950_(0.0296F, 0.0168F, 0.078F, 1.0F)
                            .m_5752_();
                }
            }
        }
        for (double y : new double[]{0.25, 0.86}) {
            for (int i = 0; i < 160; i++) {
                for (int cross = 0; cross < 6; cross++) {
                    for (int j = 0; j < 4; j++) {
                        double a = (i + ((j == 1 || j == 2) ? 1 : 0))
                                * Math.PI * 2.0 / 160.0;
                        double c = (cross + (j >= 2 ? 1 : 0))
                                * Math.PI * 2.0 / 6.0;
                        double radius = (12.95 + Math.cos(c) * 0.055) * scale;
                        Vec3 p = origin.m_82520_(Math.sin(a) * radius,
                                (y + Math.sin(c) * 0.055) * scale,
                                Math.cos(a) * radius).m_82546_(camera);
                        float light = emission ? 0.0F : 1.0F;
                        b.m_252986_(view, (float) p.f_82479_,
                                        (float) p.f_82480_, (float) p.f_82481_)
                                .m_85950_(0.287F, 0.181F, 0.807F, light)
                                .m_5752_();
                    }
                }
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Clamps age / 3 to [0, 1] as the blend factor from start to end: age 1.5 gives 0.5, and any
     * age past 3 stays at end.
     */
    private static Vec3 flight(Vec3 start, Vec3 end, double age) {
        return start.m_165921_(end, Math.max(0, Math.min(1, age / 3.0)));
    }

    /**
     * Everything drawMeteor() needs for one meteor, computed once per frame so the ordinary and
     * emissive passes replay identical meshes. cutHead and cutForward are the head and travel
     * direction in view space. groundNormal and groundD give the landing ground plane in view
     * space, or a zero normal with −1e6 for sky-only meteors.
     */
    private record MeteorFrame(SageStarfallEntity scene,
                               StarfallMeteorRecipe.Recipe recipe, Vec3 to, double age,
                               int variant, MeteorMesh[] meshes, float[] gains,
                               Vector3f cutHead, Vector3f cutForward,
                               Vector3f groundNormal, float groundD,
                               boolean skyOnly, double size) {}

    /**
     * Neutral white for trail layers whose palette code is "C".
     */
    private static final GlowGeometry.Palette PURE =
            new GlowGeometry.Palette(1.0F, 1.0F, 1.0F);

    private static final float BEAM_STRAND_FLOOR = 0.34F;

    /**
     * Fixed-size vertex store for quads already transformed into view space: nine floats per
     * vertex (position, RGBA, UV) and four vertices per quad. It holds exactly the requested
     * number of quads.
     */
    private static final class MeteorMesh {
        private final float[] vertices;
        private int used;

        MeteorMesh(int quads) {
            vertices = new float[quads * 4 * 9];
        }

        /**
         * Applies the affine part of m to the camera-relative point by hand, reading the
         * column-major entries, so draw() can write plain positions without a matrix.
         */
        void vertex(Matrix4f m, Vec3 camera, Vec3 point,
                    GlowGeometry.Palette c, float alpha, float u, float v) {
            double x = point.f_82479_ - camera.f_82479_;
            double y = point.f_82480_ - camera.f_82480_;
            double z = point.f_82481_ - camera.f_82481_;
            vertices[used++] = (float) (m.m00()*x + m.m10()*y + m.m20()*z + m.m30());
            vertices[used++] = (float) (m.m01()*x + m.m11()*y + m.m21()*z + m.m31());
            vertices[used++] = (float) (m.m02()*x + m.m12()*y + m.m22()*z + m.m32());
            vertices[used++] = c.red(); vertices[used++] = c.green();
            vertices[used++] = c.blue(); vertices[used++] = alpha;
            vertices[used++] = u; vertices[used++] = v;
        }

        /**
         * Replays the stored vertices; used counts floats, so the loop steps by 9.
         */
        void draw(BufferBuilder b) {
            for (int i = 0; i < used; i += 9) {
                b.m_5483_(vertices[i], vertices[i + 1], vertices[i + 2])
                        .m_85950_(vertices[i + 3], vertices[i + 4],
                                vertices[i + 5], vertices[i + 6])
                        .m_7421_(vertices[i + 7], vertices[i + 8]).m_5752_();
            }
        }
    }

    /**
     * One quad around head with half-extent radius along right and radius × stretch along up, UV
     * from 0 to 1.
     */
    private static MeteorMesh meteorStar(Matrix4f view, Vec3 camera, Vec3 head,
                                         Vec3 right, Vec3 up, double radius, double stretch,
                                         GlowGeometry.Palette color, float alpha) {
        MeteorMesh mesh = new MeteorMesh(1);
        Vec3 x = right.m_82490_(radius);
        Vec3 y = up.m_82490_(radius * stretch);
        mesh.vertex(view, camera, head.m_82546_(x).m_82546_(y), color, alpha, 0, 0);
        mesh.vertex(view, camera, head.m_82549_(x).m_82546_(y), color, alpha, 1, 0);
        mesh.vertex(view, camera, head.m_82549_(x).m_82549_(y), color, alpha, 1, 1);
        mesh.vertex(view, camera, head.m_82546_(x).m_82549_(y), color, alpha, 0, 1);
        return mesh;
    }

    /**
     * Builds a frame for every landing a scene plans, per round and slot, with variant round ×
     * perRound + slot. Finale scenes add their tracked landings for ten rounds as variants 100 +
     * round, and the nearest scene adds sky rain. prepareMeteor() returns null for meteors not in
     * flight, and those are dropped.
     */
    private static List<MeteorFrame> prepareMeteors(List<SageStarfallEntity> scenes, double now,
                                                    Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, Vec3 look) {
        List<MeteorFrame> frames = new ArrayList<>();
        // Meteor state is derived from each scene's landing plan.
        for (SageStarfallEntity scene : scenes) {
            double seconds = (now - scene.started()) / 20.0;
            for (int round = 0; round < scene.rounds(); round++) {
                for (int m = 0; m < scene.perRound(); m++) {
                    Vec3 to = scene.landing(round, m);
                    if (to != null) {
                        // Impact time in seconds since the scene started; the meteor appears three
                        // seconds before it.
                        MeteorFrame frame = prepareMeteor(scene, to,
                                scene.impactTick(round, m) / 20.0,
                                round * scene.perRound() + m, seconds,
                                view, camera, right, up, look);
                        if (frame != null) {
                            frames.add(frame);
                        }
                    }
                }
            }
            // Finale scenes add their tracked landings as variants 100 and up.
            if (scene.finale()) {
                for (int round = 0; round < 10; round++) {
                    for (Vec3 to : scene.trackedLandings(round)) {
                        MeteorFrame frame = prepareMeteor(scene, to,
                                scene.trackedImpactTick(round) / 20.0,
                                100 + round, seconds, view, camera, right, up, look);
                        if (frame != null) {
                            frames.add(frame);
                        }
                    }
                }
            }
        }
        if (!scenes.isEmpty()) {
            prepareSkyRain(frames, scenes.get(0), now,
                    view, camera, right, up, look);
        }
        return frames;
    }

    /**
     * Background meteors crossing the sky away from the radiant, from 8 s until half a second
     * before the sky ends. Events come from StarfallSkyRainPlan seeded by the scene UUID and are
     * revealed outward from the radiant as the spread grows from 0 at 8 s to 1 at 12 s.
     */
    private static void prepareSkyRain(List<MeteorFrame> frames, SageStarfallEntity scene, double now,
                                       Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, Vec3 look) {
        double seconds = (now - scene.started()) / 20.0;
        if (seconds < 8.0 || seconds > scene.skyTicks() / 20.0 - 0.5) {
            return;
        }
        long seed = scene.m_20148_().getMostSignificantBits()
                ^ scene.m_20148_().getLeastSignificantBits();
        for (StarfallSkyRainPlan.Event event : StarfallSkyRainPlan.sample(seed,
                seconds, StarfallShaders.meteorRecipe.trailSeconds())) {
            double az = event.azimuth();
            double el = event.elevation();
            Vec3 direction = new Vec3(Math.sin(az) * Math.cos(el),
                    Math.sin(el), Math.cos(az) * Math.cos(el));
            if (!rainRevealed(direction, smooth(8.0, 12.0, seconds))) {
                continue;
            }
            // The radiant's component across direction, pointing away from it: d(R·d) − R.
            Vec3 tangent = direction.m_82490_(RADIANT.m_82526_(direction))
                    .m_82546_(RADIANT);
            tangent = tangent.m_82541_();
            if (tangent.m_82556_() < 0.1) {
                continue;
            }
            // Start and end both lie 180 blocks from the camera, so these meteors travel on a
            // fixed shell around the viewer.
            Vec3 from = camera.m_82549_(direction.m_82490_(180.0));
            Vec3 to = camera.m_82549_(direction.m_82549_(
                    tangent.m_82490_(event.life() * event.speed()))
                    .m_82541_().m_82490_(180.0));
            // The SkyFlight age rescales the event's age onto the three-second flight, so half its
            // life gives age 1.5, and its gain also follows the scene's retreat. Variant 200 +
            // channel keeps these apart from planned (0 up) and tracked (100 up) meteors.
            MeteorFrame frame = prepareMeteor(scene, to, 0.0,
                    200 + event.channel(), seconds, view, camera, right, up, look,
                    new SkyFlight(from, event.age() * 3.0 / event.life(),
                            event.scale(), event.gain() * scene.retreat(seconds)));
            if (frame != null) {
                frames.add(frame);
            }
        }
    }

    /**
     * Overrides for sky-only meteors: start point, flight age, size and gain.
     */
    private record SkyFlight(Vec3 from, double age, double scale, double gain) {}

    /**
     * Planned and tracked meteors use the seeded direction and no sky overrides.
     */
    private static MeteorFrame prepareMeteor(SageStarfallEntity scene, Vec3 to,
                                             double impact, int variant, double seconds,
                                             Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, Vec3 look) {
        return prepareMeteor(scene, to, impact, variant, seconds,
                view, camera, right, up, look, null);
    }

    /**
     * Builds the meshes and shader inputs for one meteor. Planned meteors spawn three seconds
     * before impact, length blocks out along their seeded direction, and fly to the landing. After
     * arrival tau counts seconds since impact, the head fades and the trail drifts on. Returns
     * null before spawn or after the recipe's end.
     */
    private static MeteorFrame prepareMeteor(SageStarfallEntity scene, Vec3 to,
                                             double impact, int variant, double seconds,
                                             Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, Vec3 look,
                                             SkyFlight sky) {
        StarfallMeteorRecipe.Recipe p = StarfallShaders.meteorRecipe;
        // Example: impact at 12 s with the scene at 10 s gives age 1, the head one third of the
        // way down.
        double age = sky == null ? seconds - (impact - 3.0) : sky.age();
        double size = sky == null ? 1.0 : sky.scale();
        if (age < 0.0 || age > p.end()) {
            return null;
        }
        // Tracked finale meteors take their round from the impact time, floor((impact − 12) / 10)
        // clamped to 0..5. Others divide the variant by perRound: variant 9 with perRound 4 is
        // round 2, slot 1.
        int round = scene != null && scene.finale() && variant >= 100
                ? Math.max(0, Math.min(5,
                        (int) Math.floor((impact - 12.0) / 10.0)))
                : variant / (scene == null ? 3 : scene.perRound());
        // Planned meteors take their direction from the seeded plan; sky-only
        // entries use the radiant.
        Vec3 direction = sky == null
                ? StarfallMeteorPlan.direction(
                        scene == null ? new UUID(0L, 0L) : scene.m_20148_(),
                        scene != null && scene.playerCast(),
                        scene != null && scene.finale(),
                        round,
                        variant % (scene == null ? 3 : scene.perRound()),
                        variant)
                : RADIANT;
        // The approach length cycles with the variant through 180, 220 and 260 blocks, each
        // covered in three seconds.
        double length = 180 + variant % 3 * 40;
        double speed = length / 3.0;
        double tau = Math.max(0.0, age - 3.0);
        Vec3 from = sky == null ? to.m_82549_(direction.m_82490_(length)) : sky.from();
        // Sky-only meteors replace the radiant with the real geometry from their start to their
        // end.
        if (sky != null) {
            direction = from.m_82546_(to).m_82541_();
            length = from.m_82554_(to);
            speed = length / 3.0;
        }
        Vec3 head = flight(from, to, Math.min(age, 3.0));
        // Sideways axis for the trail's bend, built from the direction and world up.
        Vec3 bend = direction.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        Vec3 fwd = direction.m_82490_(-1.0);
        // After impact the whole trail slides along the travel direction by the recipe's drift.
        Vec3 movement = fwd.m_82490_(p.drift(tau, speed));

        // The first nose points lie ahead of the head (t < 0); then come segments + 1 points back
        // along the trail to t = 1.
        Vec3[] path = new Vec3[p.segments() + p.nose() + 1];
        Vec3[] sides = new Vec3[path.length];
        for (int i = 0; i < path.length; i++) {
            double t = (double) (i - p.nose()) / p.segments();
            double tn = Math.max(0.0, t);
            // The lateral bend is zero at and ahead of the head and grows toward the tail, scaled
            // by size.
            double w = 9.5 * Math.pow(tn, 1.5) * Math.sin(tn * 1.9)
                    + 2.2 * tn * tn * Math.sin(tn * 6.1 + 1.0);
            // Nose points extend forward from the head. Trail points replay the flight at earlier
            // times, t × trailSeconds back, using StarfallMeteorPlan.flight for planned meteors.
            Vec3 base = t < 0.0 ? head.m_82549_(fwd.m_82490_(-t * p.trailSeconds() * speed * p.scale()))
                    : sky == null
                    ? StarfallMeteorPlan.flight(from, to,
                    Math.min(age, 3.0) - t * p.trailSeconds())
                    : flight(from, to, Math.min(age, 3.0) - t * p.trailSeconds());
            path[i] = base.m_82549_(bend.m_82490_(w * size)).m_82549_(movement);
        }
        Vec3 previous = null;
        // Each side comes from the span between the neighbouring points, with the previous side
        // passed to TrailPath.side so successive sides are chained.
        for (int i = 0; i < path.length; i++) {
            sides[i] = previous = TrailPath.side(
                    path[Math.max(0, i - 1)]
                            .m_82546_(path[Math.min(path.length - 1, i + 1)]),
                    look, up, previous);
        }

        // Head star, halo and ball, then up to four trail layers.
        MeteorMesh[] meshes = new MeteorMesh[7];
        // Slots: 0 head star, 1 halo, 2 ball, 3 to 6 trail layers, so a recipe supplies at most
        // four layers. Unfilled slots stay null and drawMeteor() skips them.
        float[] gains = new float[7];
        double introSize = sky == null ? StarfallMeteorPlan.size(age) : 1.0;
        // Head opacity is 1 until impact (tau is 0 then) and fades out over the recipe's headFade
        // seconds afterwards.
        float headA = (float) (1.0 - smooth(0.0, p.headFade(), tau));
        if (headA > 0.004F) {
            // The head star spins: right and up are rotated by spin, and the size is the same on
            // both axes.
            double spin = p.spin(age, variant);
            Vec3 sr = right.m_82490_(Math.cos(spin)).m_82549_(up.m_82490_(Math.sin(spin)));
            Vec3 su = up.m_82490_(Math.cos(spin)).m_82546_(right.m_82490_(Math.sin(spin)));
            meshes[0] = meteorStar(view, camera, head, sr, su,
                    p.radius() * p.starScale() * p.pulseAt(age) * size * introSize,
                    1.0, WHITE, headA);
            gains[0] = p.starGain();
            // The halo axis follows the trail: the direction from head to path[8] with its part
            // along look removed, falling back to up when nothing is left. The path needs at least
            // nine points.
            Vec3 back = path[8].m_82546_(head);
            back = back.m_82546_(look.m_82490_(back.m_82526_(look)));
            if (back.m_82556_() < 1.0E-6) {
                back = up;
            }
            back = back.m_82541_();
            Vec3 across = look.m_82537_(back).m_82541_();
            meshes[1] = meteorStar(view, camera, head, across, back,
                    p.radius() * size * introSize, p.haloStretch(), BLUE, headA);
            meshes[2] = meteorStar(view, camera, head, across, back,
                    p.radius() * 0.34 * size * introSize, p.haloStretch(), WHITE, headA);
            // The ball gets three times the halo's gain.
            gains[1] = p.ballGain(); gains[2] = p.ballGain() * 3.0F;
        }

        for (int li = 0; li < p.layers().size(); li++) {
            StarfallMeteorRecipe.Layer l = p.layers().get(li);
            // Palette code "C" selects PURE, "W" selects WHITE, and any other code selects BLUE.
            GlowGeometry.Palette color = l.pal().equals("C") ? PURE
                    : l.pal().equals("W") ? WHITE : BLUE;
            MeteorMesh mesh = new MeteorMesh(path.length - 1);
            Vec3 lastOffset = null;
            Vec3 lastCenter = null; float lastAlpha = 0; float lastU = 1;
            for (int i = 0; i < path.length; i++) {
                // progress is 1 at the head, above 1 on nose points and 0 at the trail's end; u
                // clamps it to [0, 1].
                float progress = 1.0F - (float) (i - p.nose()) / p.segments();
                double u = Math.max(0, Math.min(1, progress));
                // The half-width blends from radius × hh at the head to tailWidth × scale × ht at
                // the tail with exponent k, then bulges by sin(πu) and wobbles with two sine waves
                // seeded by the layer index.
                double half = p.radius() * l.hh() + (p.tailWidth() * p.scale()
                        * l.ht() - p.radius() * l.hh()) * Math.pow(1 - u, l.k());
                half *= 1 + l.bulge() * Math.sin(Math.PI * u);
                double seed = (li + 1) * 2.7;
                half *= 1 + l.wob() * (0.62 * Math.sin(u * 17.3 + seed)
                        + 0.38 * Math.sin(u * 41.7 + seed * 2.1));
                Vec3 offset = sides[i].m_82490_(half * size * introSize);
                // Each layer's centre drifts sideways toward the tail by drift × scale × size × (1
                // − u)^1.6.
                Vec3 center = path[i].m_82549_(sides[i]
                        .m_82490_(l.drift() * p.scale() * size * Math.pow(1 - u, 1.6)));
                // Alpha combines a fade-in from the tail end over fade, a cut-off for nose points
                // past progress 1.045, an optional lag cut near the head, the recipe's time fade
                // and, for planned meteors, StarfallMeteorPlan.tailReveal.
                float alpha = (float) (smooth(0, l.fade(), progress)
                        * (1 - smooth(1, 1.045, progress))
                        * (l.lag() > 0 ? 1 - smooth(1 - l.lag(), 1, progress) : 1)
                        * p.fade(age, progress, l)
                        * (sky == null
                                ? StarfallMeteorPlan.tailReveal(age, progress,
                                        p.trailSeconds())
                                : 1.0));
                // Each quad joins the previous point to this one, so i = 0 only records state. u
                // is 2 and 3 across the strip and v is progress.
                if (i > 0) {
                    mesh.vertex(view, camera, lastCenter.m_82546_(lastOffset),
                            color, lastAlpha, 2, lastU);
                    mesh.vertex(view, camera, lastCenter.m_82549_(lastOffset),
                            color, lastAlpha, 3, lastU);
                    mesh.vertex(view, camera, center.m_82549_(offset),
                            color, alpha, 3, progress);
                    mesh.vertex(view, camera, center.m_82546_(offset),
                            color, alpha, 2, progress);
                }
                lastOffset = offset; lastCenter = center;
                lastAlpha = alpha; lastU = progress;
            }
            meshes[li + 3] = mesh;
            gains[li + 3] = p.tailGain() * l.g();
        }
        // Head and direction are moved into view space for the shader's cut uniforms; the
        // direction uses transformDirection, so translation is ignored.
        Vector3f headV = new Vector3f((float) (head.f_82479_ - camera.f_82479_),
                (float) (head.f_82480_ - camera.f_82480_),
                (float) (head.f_82481_ - camera.f_82481_));
        view.transformPosition(headV);
        Vector3f forwardV = new Vector3f((float) fwd.f_82479_,
                (float) fwd.f_82480_, (float) fwd.f_82481_);
        view.transformDirection(forwardV);
        // Ground plane in view space: the normal comes from world up, and groundD = n·p for the
        // landing point p.
        Vector3f ground = new Vector3f(0.0F, 1.0F, 0.0F);
        view.transformDirection(ground);
        Vector3f groundP = new Vector3f((float) (to.f_82479_ - camera.f_82479_),
                (float) (to.f_82480_ - camera.f_82480_),
                (float) (to.f_82481_ - camera.f_82481_));
        view.transformPosition(groundP);
        // Sky-only meteors scale every gain by their event gain, planned ones by
        // StarfallMeteorPlan.gain(age).
        if (sky != null) {
            for (int i = 0; i < gains.length; i++) {
                gains[i] *= (float) sky.gain();
            }
        } else {
            for (int i = 0; i < gains.length; i++) {
            gains[i] *= (float) StarfallMeteorPlan.gain(age);
            }
        }
        return new MeteorFrame(scene, p, to, age, variant, meshes, gains,
                headV, forwardV, sky == null ? ground : new Vector3f(),
                sky == null ? ground.dot(groundP) : -1.0E6F, sky != null, size);
    }

    /**
     * Replays a prepared frame: one draw per non-null mesh with a per-slot mode and gain, the
     * shared cut and ground uniforms, and per-layer uniforms for slots 3 onward. The emissive pass
     * raises the gain by 1.3. Planned meteors also draw their impact once age reaches three
     * seconds.
     */
    private static void drawMeteor(MeteorFrame frame, Matrix4f view, Vec3 camera,
                                   Vec3 right, Vec3 up, Vec3 look, boolean emission) {
        StarfallMeteorRecipe.Recipe p = frame.recipe();
        ShaderInstance sh = StarfallShaders.meteor;
        for (int i = 0; i < frame.meshes().length; i++) {
            MeteorMesh mesh = frame.meshes()[i];
            if (mesh == null) {
                continue;
            }
            // Mode 8 head star, 10 halo and ball, 9 trail layers.
            BufferBuilder b = beginMeteor(i == 0 ? 8 : (i < 3 ? 10 : 9),
                    (float) frame.age(), frame.gains()[i]
                            * (emission ? 1.3F : 1.0F));
            sh.m_173356_("uHeadP").m_142276_(frame.cutHead());
            sh.m_173356_("uFwdD").m_142276_(frame.cutForward());
            sh.m_173356_("uGroundN").m_142276_(frame.groundNormal());
            sh.m_173356_("uGroundD").m_5985_(frame.groundD());
            // Softness and cut distances scale with the recipe scale and the frame's size.
            sh.m_173356_("uGroundSoft").m_5985_((float) (0.15 * p.scale() * frame.size()));
            sh.m_173356_("uCutK").m_5985_((float) (p.cut() * p.scale() * frame.size()));
            sh.m_173356_("uCutS").m_5985_((float) (p.cutSoft() * p.scale() * frame.size()));
            sh.m_173356_("uSoft").m_5985_(1.1F);
            sh.m_173356_("uPow").m_5985_(0.85F);
            sh.m_173356_("uArmA").m_5985_(p.armA());
            sh.m_173356_("uArmC").m_5985_(p.armC());
            sh.m_173356_("uArmK").m_5985_(p.armK());
            sh.m_173356_("uCoreG").m_5985_(p.coreGain());
            if (i >= 3) {
                StarfallMeteorRecipe.Layer l = p.layers().get(i - 3);
                sh.m_173356_("uEdge").m_5985_(l.edge());
                sh.m_173356_("uPlate").m_5985_(l.plate());
                sh.m_173356_("uAcross").m_5985_(l.across());
                sh.m_173356_("uAlong").m_5985_(l.along());
                sh.m_173356_("uGrain").m_5985_(l.grain());
                sh.m_173356_("uDome").m_5985_(l.dome());
                sh.m_173356_("uCPow").m_5985_(l.cpow());
            }
            mesh.draw(b);
            BufferUploader.m_231202_(b.m_231175_());
        }
        if (!frame.skyOnly() && frame.age() >= 3.0) {
            renderImpact(frame.to(), frame.age() - 3.0, frame.scene().blastRadius(),
                    frame.variant(), frame.age(), view, camera, right, up, look, emission);
        }
    }

    /**
     * Animates one landing over 2.6 seconds: a white core star, a blue glow star, a ground disk
     * and, when the dust shader exists, the dust layer. impactAge keeps real elapsed time for the
     * condense-then-release switch at 0.075 and 0.09 s, while elapsed is slowed at the start.
     */
    private static void renderImpact(Vec3 to, double elapsed, double radius,
                                     int variant, double seconds, Matrix4f view, Vec3 camera,
                                     Vec3 right, Vec3 up, Vec3 look, boolean emission) {
        if (elapsed < 0.0 || elapsed > 2.6) return;
        // Dim impacts very close to the camera.
        float gate = (float) (0.45
                + 0.55 * Math.max(0.0, Math.min(1.0, (to.m_82554_(camera) - 2.0) / 16.0)));
        double impactAge = elapsed;
        // Hold back the early animation so the impact first condenses.
        elapsed -= (elapsed < 0.075
                ? elapsed * 0.88
                : 0.066) * (1.0 - smooth(0.18, 0.4, elapsed));
        // charge ramps over the first 0.075 s and release over the next 0.015 s. While condensing,
        // each value below blends from its charge form to its release form by release.
        double charge = smooth(0.0, 0.075, impactAge);
        double release = smooth(0.075, 0.09, impactAge);
        boolean condensing = impactAge < 0.09;
        double scale = radius / 12.0;
        // push approaches 1 quickly, reaching about 63% at 0.16 s.
        double push = 1.0 - Math.exp(-elapsed * 6.2);
        double flash = (1.0 - smooth(0.18, 0.85, elapsed)) * Math.exp(-elapsed * 0.45);
        double glow = Math.exp(-Math.max(0.0, elapsed - 0.18) * 1.1)
                * (1.0 - smooth(1.6, 2.6, elapsed));

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Additive blending weighted by source alpha for the glows; ONE, ONE is restored at the
        // end.
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        BufferBuilder b = beginMeteor(4, (float) seconds, emission ? 2.4F : 1.2F);
        // The core's height drops from 0.95 to 0.35 × scale as the blast settles.
        double coreY = 0.35 + 0.6 * Math.exp(-elapsed * 18.0);
        GlowGeometry.star(b, view, camera, to.m_82520_(0.0,
                        (condensing
                                ? 0.4 * (1.0 - release) + coreY * release
                                : coreY) * scale, 0.0),
                right, up,
                scale * (condensing
                        ? (2.1 - 0.3 * charge) * (1.0 - release)
                        + (3.6 + 0.8 * push) * release
                        : 3.6 + 0.8 * push),
                1.0, WHITE, (float) (gate * (condensing
                        ? (0.45 + 1.1 * charge) * (1.0 - release)
                        + (1.5 * flash + 0.32 * glow) * release
                        : 1.5 * flash + 0.32 * glow)));
        BufferUploader.m_231202_(b.m_231175_());

        b = beginMeteor(4, (float) seconds, emission ? 1.8F : 0.85F);
        GlowGeometry.star(b, view, camera, to.m_82520_(0.0,
                        (condensing
                                ? 0.45 * (1.0 - release) + 1.1 * release
                                : 1.1) * scale, 0.0),
                right, up,
                scale * (condensing
                        ? (3.2 - 0.45 * charge) * (1.0 - release)
                        + (5.5 + 4.5 * (1.0 - Math.exp(-elapsed * 12.0))) * release
                        : 5.5 + 4.5 * (1.0 - Math.exp(-elapsed * 12.0))),
                1.0, BLUE, (float) (gate * (condensing
                        ? (0.1 + 0.28 * charge) * (1.0 - release)
                        + (0.95 * flash + 0.2 * glow) * release
                        : 0.95 * flash + 0.2 * glow)));
        BufferUploader.m_231202_(b.m_231175_());

        // The ground disk uses the GameRenderer::m_172811_ shader; the emissive pass uses a dimmer
        // factor of 0.13 instead of 0.2.
        RenderSystem.setShader(GameRenderer::m_172811_);
        groundDisk(to.m_82520_(0, 0.045, 0), radius * (condensing
                        ? 0.09 * (1.0 - release) + (0.16 + 0.24 * push) * release
                        : 0.16 + 0.24 * push), view, camera,
                0.4F, 0.29F, 0.72F, (float) (gate
                        * (emission ? 0.13 : 0.2)
                        * (condensing
                                ? (0.12 + 0.18 * charge) * (1.0 - release)
                                + (flash + 0.2 * glow) * release
                                : flash + 0.2 * glow)));
        if (StarfallShaders.dust != null) {
            // The dust's release flag uses impactAge, so its wave waits for 0.075 s of real time
            // rather than of the slowed clock.
            dustLayer(to, elapsed, radius, gate, view, camera, right, up,
                    emission, impactAge >= 0.075);
        }
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
    }

    // Impact dust: a ground field, an expanding ground wave and twenty puffs.
    private static void dustLayer(Vec3 center, double elapsed, double radius,
                                  float gate, Matrix4f view, Vec3 camera,
                                  Vec3 right, Vec3 up, boolean emission,
                                  boolean released) {
        ShaderInstance shader = StarfallShaders.dust;
        // fade rises over the first 0.1 s and falls from 0.95 to 2.6 s; below 0.004 nothing is
        // drawn.
        double fade = (1 - smooth(0.95, 2.6, elapsed)) * smooth(0, 0.1, elapsed);
        if (fade < 0.004) return;
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA,
                GL11.GL_ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> shader);
        shader.m_173356_("uPhase").m_5985_((float) elapsed);
        shader.m_173356_("uEmissionPass").m_5985_(emission ? 1 : 0);
        // uSeed and uShape start at 0 for the ground field; uShape is later set to 3 for the wave
        // and 2 for the puffs.
        shader.m_173356_("uSeed").m_5985_(0);
        shader.m_173356_("uShape").m_5985_(0);

        // Flat ground field growing with the blast.
        double extent = radius * 1.38 * (1 - Math.exp(-elapsed * 6.2));
        // The centre is camera-relative and raised by 0.08. The quad spans ±extent, which
        // approaches 1.38 × radius as the blast spreads.
        Vec3 c = center.m_82546_(camera).m_82520_(0, 0.08, 0);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        float alpha = (float) (fade * 0.68 * gate);
        dustQuad(b, view, c.m_82520_(-extent, 0, -extent),
                c.m_82520_(extent, 0, -extent),
                c.m_82520_(extent, 0, extent),
                c.m_82520_(-extent, 0, extent), alpha, alpha);
        BufferUploader.m_231202_(b.m_231175_());

        // Expanding ground wave after release.
        if (released && elapsed < 0.7) {
            shader.m_173356_("uShape").m_5985_(3);
            // The wave travels out over 0.52 s to 1.07 × radius and fades out between 0.43 and 0.7
            // s.
            double travel = Math.min(1, elapsed / 0.52);
            double wr = radius * (0.05 + 1.02 * Math.pow(travel, 0.65));
            double ww = radius * (0.08 + 0.06 * travel);
            double height = 0.65 * (radius / 12.0)
                    * Math.exp(-elapsed * 2.0);
            b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.f_85818_);
            float waveA = (float) (gate * (1 - smooth(0.43, 0.7, elapsed))
                    * (0.44 + 0.26 * Math.exp(-elapsed * 3.0)));
            // 128 segments by two lanes. Lanes 0, 1 and 2 sit at −0.5, 0 and +0.5 of ww around wr,
            // and the middle lane is lifted by height, forming a raised ridge.
            for (int i = 0; i < 128; i++) {
                for (int j = 0; j < 2; j++) {
                    for (int k = 0; k < 4; k++) {
                        int segment = i + ((k == 1 || k == 2) ? 1 : 0);
                        int lane = j + (k >= 2 ? 1 : 0);
                        double angle = segment * Math.PI * 2.0 / 128.0;
                        double r = wr + (lane / 2.0 - 0.5) * ww
                                + Math.sin(angle * 11.0 + elapsed * 3.0)
                                * radius * 0.008;
                        Vec3 q = center.m_82546_(camera).m_82520_(
                                Math.cos(angle) * r,
                                0.055 + (lane == 1 ? height : 0),
                                Math.sin(angle) * r);
                        dustVertex(b, view, q, segment / 128f, lane / 2f, waveA);
                    }
                }
            }
            BufferUploader.m_231202_(b.m_231175_());
        }

        shader.m_173356_("uShape").m_5985_(2);
        Vec3[] positions = new Vec3[20];
        double[] widths = new double[20], heights = new double[20],
                attacks = new double[20];
        List<Integer> order = new ArrayList<>(20);
        // Twenty puffs: 0–11 outer, 12–16 middle and 17–19 inner. Outer puffs travel out to
        // 0.70–0.80 of the radius, middle ones to 0.39 and inner ones to 0.13.
        for (int i = 0; i < 20; i++) {
            boolean outer = i < 12;
            boolean middle = i >= 12 && i < 17;
            // Outer puffs start with a small random delay, inner ones with a fixed one.
            double a = Math.max(0.0,
                    elapsed - (outer ? seed(i, 506) * 0.055 : 0.02));
            double push = 1.0 - Math.exp(-a * (outer ? 5.2 : 3.2));
            double angle = i * 2.399963 + seed(i, 501) * 0.33;
            double d = outer
                    ? radius * (0.12 + (0.58 + 0.10 * seed(i, 502)) * push)
                    : radius * (middle ? 0.39 : 0.13) * push;
            double w = radius * (outer ? 0.21 + 0.055 * seed(i, 503)
                    : 0.23 + 0.03 * seed(i, 503)) * (0.35 + 0.65 * push);
            double h = w * (outer ? 0.48 + 0.15 * seed(i, 504)
                    : (middle ? 0.65 : 1.05));
            // Puffs also rise with elapsed time, inner ones about twice as fast as outer ones.
            positions[i] = center.m_82520_(Math.cos(angle) * d,
                    0.10 + h * 0.51
                            + elapsed * (outer ? 0.20 : 0.42) * (radius / 12.0),
                    Math.sin(angle) * d);
            widths[i] = w; heights[i] = h;
            attacks[i] = smooth(0, 0.07, a);
            order.add(i);
        }
        // Back to front.
        order.sort(Comparator.comparingDouble(
                (Integer i) -> positions[i].m_82557_(camera)).reversed());
        for (int i : order) {
            shader.m_173356_("uSeed").m_5985_((float) seed(i, 801));
            b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.f_85818_);
            // Each puff's billboard is rolled by up to ±0.17 rad.
            double turn = (seed(i, 507) - 0.5) * 0.34;
            Vec3 r = right.m_82490_(Math.cos(turn))
                    .m_82549_(up.m_82490_(Math.sin(turn)));
            Vec3 u = up.m_82490_(Math.cos(turn))
                    .m_82546_(right.m_82490_(Math.sin(turn)));
            // Height is passed as a stretch factor, heights / widths.
            GlowGeometry.star(b, view, camera, positions[i], r, u, widths[i],
                    heights[i] / widths[i], WHITE,
                    (float) (gate * (i < 12 ? 0.7 : 0.82)
                            * fade * attacks[i]));
            BufferUploader.m_231202_(b.m_231175_());
        }
        shader.m_173362_();
    }

    /**
     * Four corners with u = 1, 0, 0, 1 and v = 0, 0, 1, 1; the last two use topAlpha.
     */
    private static void dustQuad(BufferBuilder b, Matrix4f view,
                                 Vec3 a, Vec3 d, Vec3 c, Vec3 e,
                                 float alpha, float topAlpha) {
        dustVertex(b, view, a, 1, 0, alpha);
        dustVertex(b, view, d, 0, 0, alpha);
        dustVertex(b, view, c, 0, 1, topAlpha);
        dustVertex(b, view, e, 1, 1, topAlpha);
    }

    /**
     * point is already camera-relative; alpha is clamped to [0, 1].
     */
    private static void dustVertex(BufferBuilder b, Matrix4f view,
                                   Vec3 point, float u, float v, float alpha) {
        b.m_252986_(view, (float) point.f_82479_, (float) point.f_82480_,
                        (float) point.f_82481_)
                .m_85950_(1, 1, 1, Math.max(0, Math.min(1, alpha)))
                .m_7421_(u, v).m_5752_();
    }

    /**
     * Triangle fan with the centre at alpha a and 65 rim vertices at alpha 0, the last repeating
     * the first to close the circle, so the disk fades out to its edge.
     */
    private static void groundDisk(Vec3 c, double radius, Matrix4f view,
                                   Vec3 cam, float r, float g, float bl, float a) {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        Vec3 origin = c.m_82546_(cam);
        b.m_252986_(view, (float) origin.f_82479_,
                (float) origin.f_82480_, (float) origin.f_82481_)
                .m_85950_(r, g, bl, a).m_5752_();
        for (int i = 0; i <= 64; i++) {
            double a0 = i * Math.PI * 2.0 / 64.0;
            Vec3 p = c.m_82520_(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius).m_82546_(cam);
            b.m_252986_(view, (float) p.f_82479_,
                    (float) p.f_82480_, (float) p.f_82481_).m_85950_(r, g, bl, 0.0F).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Deterministic pseudo-random value in [0, 1) from an index and a salt, taken as the
     * fractional part of a scaled sine. Different salts give separate streams for the same index.
     */
    private static double seed(int i, int salt) {
        double n = Math.sin(i * 127.1 + salt * 311.7) * 43758.5453;
        return n - Math.floor(n);
    }

    /**
     * True when the angle between direction and RADIANT, as a fraction of π, is at most spread:
     * spread 0.5 reveals directions within 90 degrees and spread 1 reveals all. The dot product is
     * clamped so acos always gets a valid argument.
     */
    private static boolean rainRevealed(Vec3 direction, double spread) {
        double polar = Math.acos(Math.max(-1, Math.min(1, direction.m_82526_(RADIANT)))) / Math.PI;
        return polar <= spread;
    }

    /**
     * Distant shower of 88 streaks on a sphere of 110 blocks around the camera, drawn as one
     * ribbon batch and then one head batch using the same per-streak seeds. Each streak repeats on
     * its own period of 3.6 to 7.3 s and lives 1.2 to 2.6 s, and its trail lingers 0.6 s past its
     * head.
     */
    private static void rain(SageStarfallEntity scene, double seconds, Matrix4f view,
                             Vec3 camera, Vec3 right, Vec3 up, Vec3 look, boolean emission) {
        if (seconds < 8.0 || seconds > scene.skyTicks() / 20.0 - 0.5) return;
        double spread = smooth(8.0, 12.0, seconds);
        double exit = scene.retreat(seconds);
        BufferBuilder b = beginMeteor(1, (float) seconds, emission ? 2.4F : 2.0F);
        for (int i = 0; i < 88; i++) {
            double period = 3.6 + seed(i, 2) * 3.7;
            // The start is offset within the period. Example: period 5 and seed 0.4 add 2, so at 9
            // s the age is (1 + 2) % 5 = 3.
            double age = (seconds - 8.0 + seed(i, 3) * period) % period;
            double life = 1.2 + seed(i, 4) * 1.4;
            if (age > life + 0.6) continue;
            // Elevation from 0.18 to 1.31 rad keeps the streaks above the horizon.
            double az = seed(i, 5) * Math.PI * 2.0, el = 0.18 + seed(i, 6) * 1.13;
            Vec3 direction = new Vec3(Math.sin(az) * Math.cos(el), Math.sin(el), Math.cos(az) * Math.cos(el));
            if (!rainRevealed(direction, spread)) continue;
            // Streaks move away from the radiant.
            Vec3 tangent = RADIANT.m_82546_(direction.m_82490_(RADIANT.m_82526_(direction))).m_82541_().m_82490_(-1);
            if (tangent.m_82556_() < 0.1) tangent = new Vec3(Math.cos(az), 0.2, -Math.sin(az)).m_82541_();
            double speed = 0.1 + seed(i, 7) * 0.15;
            List<Vec3> path = new ArrayList<>();
            // Eleven stamps 0.055 s apart, clamped to [0, life], form the trail behind the current
            // position.
            for (int j = 0; j <= 10; j++) {
                double stamp = Math.max(0.0, Math.min(life, age - j * 0.055));
                Vec3 point = direction.m_82549_(tangent.m_82490_(stamp * speed)).m_82541_().m_82490_(110.0);
                path.add(camera.m_82549_(point));
            }
            float gain = (float) (exit * (1 - smooth(life, life + 0.6, age)) * (0.5 + seed(i, 8) * 0.5));
            // Every thirteenth streak, seven of the 88, is wider.
            GlowGeometry.ribbon(b, view, camera, path, look, up, null, i % 13 == 0 ? 0.36 : 0.21, WHITE, gain);
        }
        BufferUploader.m_231202_(b.m_231175_());
        // The second loop repeats the first's seeds for the head stars, which vanish at life
        // instead of at life + 0.6.
        b = beginMeteor(0, (float) seconds, emission ? 2.5F : 2.0F);
        for (int i = 0; i < 88; i++) {
            double period = 3.6 + seed(i, 2) * 3.7;
            double age = (seconds - 8.0 + seed(i, 3) * period) % period;
            double life = 1.2 + seed(i, 4) * 1.4;
            if (age > life) continue;
            double az = seed(i, 5) * Math.PI * 2.0, el = 0.18 + seed(i, 6) * 1.13;
            Vec3 direction = new Vec3(Math.sin(az) * Math.cos(el), Math.sin(el), Math.cos(az) * Math.cos(el));
            if (!rainRevealed(direction, spread)) continue;
            Vec3 tangent = RADIANT.m_82546_(direction.m_82490_(RADIANT.m_82526_(direction))).m_82541_().m_82490_(-1);
            if (tangent.m_82556_() < 0.1) tangent = new Vec3(Math.cos(az), 0.2, -Math.sin(az)).m_82541_();
            Vec3 head = camera.m_82549_(direction.m_82549_(tangent.m_82490_(age * (0.1 + seed(i, 7) * 0.15))).m_82541_().m_82490_(110.0));
            GlowGeometry.star(b, view, camera, head, right, up, i % 13 == 0 ? 0.42 : 0.24, 1, WHITE, (float) exit);
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    // Nearby falling meteors around the ritual origin: trails, heads and
    // ground flashes for the low ones.
    private static void nearRain(SageStarfallEntity scene, double seconds,
                                 Matrix4f view, Vec3 camera, Vec3 right, Vec3 up,
                                 Vec3 look, boolean emission) {
        // Nearby meteors start two seconds after the distant rain and stop at the same point.
        if (seconds < 10.0 || seconds > scene.skyTicks() / 20.0 - 0.5) return;
        double exit = scene.retreat(seconds);
        // One pass each for trails, heads and ground flashes.
        for (int pass = 0; pass < 3; pass++) {
            // Mode 1 for trails and 4 for heads and flashes. Each pass loops over all sixteen
            // meteors and recomputes their seeded state.
            BufferBuilder b = beginMeteor(pass == 0 ? 1 : 4,
                    (float) seconds, emission ? 2.0F : 1.0F);
            for (int i = 0; i < 16; i++) {
                double period = 9.0 + seed(i, 44) * 9.0;
                // Each meteor repeats every 9 to 18 s and falls for 2.2 to 4 s.
                double age = (seconds - 10.0 + seed(i, 45) * period) % period;
                double life = 2.2 + seed(i, 46) * 1.8;
                // Every third meteor, six of the sixteen, ends 2 blocks above the origin and gets
                // a ground flash; the rest end 36 to 96 blocks up.
                boolean low = i % 3 == 0;
                double az = seed(i, 47) * Math.PI * 2.0;
                double range = 64.0 + seed(i, 48) * 100.0;
                Vec3 end = scene.ritualOrigin().m_82520_(Math.sin(az) * range,
                        low ? 2.0 : 36.0 + seed(i, 49) * 60.0,
                        Math.cos(az) * range);
                // Sources sit 100 to 190 blocks back along RADIANT, and each meteor is revealed by
                // the direction from the camera to its source.
                Vec3 from = end.m_82549_(RADIANT.m_82490_(100.0 + seed(i, 50) * 90.0));
                if (!rainRevealed(from.m_82546_(camera).m_82541_(),
                        smooth(8.0, 12.0, seconds)))
                    continue;
                Vec3 direction = from.m_82546_(end).m_82541_();
                Vec3 side = direction.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                double width = low ? 1.15 : 0.65;
                float brightness = (float) (exit * (low ? 1.7 : 0.8));
                if (pass == 0 && age < life + 0.35) {
                    List<Vec3> path = new ArrayList<>();
                    // Fifteen trail points lag up to 0.8 s behind the head, with a small sideways
                    // curl that grows toward the tail.
                    for (int j = 0; j <= 14; j++) {
                        double t = j / 14.0;
                        double stamp = Math.max(0.0, Math.min(1.0, (age - t * 0.8) / life));
                        path.add(from.m_165921_(end, stamp)
                                .m_82549_(side.m_82490_(Math.sin(t * 2.5) * t * 1.8)));
                    }
                    GlowGeometry.ribbon(b, view, camera, path, look, up, null,
                            width, BLUE, brightness * (float) (1.0 - smooth(life,
                                    life + 0.35, age)));
                } else if (pass == 1 && age < life) {
                    GlowGeometry.star(b, view, camera,
                            from.m_165921_(end, age / life), right, up,
                            width * 0.75, 1.0, WHITE, brightness);
                } else if (pass == 2 && low && age >= life && age < life + 0.45) {
                    double elapsed = age - life;
                    GlowGeometry.star(b, view, camera, end, right, up,
                            2.0 + elapsed * 7.0, 1.0, BLUE,
                            brightness * (float) (1.0 - smooth(0.0, 0.45, elapsed)));
                }
            }
            BufferUploader.m_231202_(b.m_231175_());
        }
    }

    /**
     * Ribbon along path whose width profile is 0.08 + 0.92 sin(πp)^0.7 p^0.25: thin at both ends
     * and about 0.85 at p = 0.5. progress runs from 1 at the first point to 0 at the last, and
     * sides are chained through TrailPath.side. The path needs at least two points.
     */
    private static void cometRibbon(BufferBuilder b, Matrix4f view, Vec3 camera,
                                    List<Vec3> path, Vec3 look, Vec3 up,
                                    double width, GlowGeometry.Palette color) {
        Vec3 previous = null;
        Vec3 lastOffset = null; float lastProgress = 1;
        for (int i = 0; i < path.size(); i++) {
            float progress = 1.0F - (float) i / (path.size() - 1);
            Vec3 tangent = path.get(Math.max(0, i - 1))
                    .m_82546_(path.get(Math.min(path.size() - 1, i + 1)));
            previous = TrailPath.side(tangent, look, up, previous);
            double profile = 0.08 + 0.92
                    * Math.pow(Math.sin(Math.PI * progress), 0.7)
                    * Math.pow(progress, 0.25);
            Vec3 offset = previous.m_82490_(width * profile);
            if (i > 0) {
                colored(b, view, camera, path.get(i - 1).m_82546_(lastOffset),
                        color, 1, 2, lastProgress);
                colored(b, view, camera, path.get(i - 1).m_82549_(lastOffset),
                        color, 1, 3, lastProgress);
                colored(b, view, camera, path.get(i).m_82549_(offset),
                        color, 1, 3, progress);
                colored(b, view, camera, path.get(i).m_82546_(offset),
                        color, 1, 2, progress);
            }
            lastOffset = offset; lastProgress = progress;
        }
    }

    /**
     * Picks the shader by mode (the meteor shader for modes other than 3, 5 and 6), sets uMode,
     * uPhase and a grey ColorModulator of gain, and opens a QUADS buffer that the caller must
     * upload.
     */
    private static BufferBuilder beginMeteor(int mode, float time, float gain) {
        ShaderInstance shader = mode == 3 ? StarfallShaders.beam
                : (mode == 5 ? StarfallShaders.comet
                : (mode == 6 ? StarfallShaders.cometEmission : StarfallShaders.meteor));
        RenderSystem.setShader(() -> shader);
        if (mode == 3) {
            TextureManager textures = Minecraft.m_91087_().m_91097_();
            shader.m_173350_("BeamMain", textures.m_118506_(BEAM_MAIN).m_117963_());
            shader.m_173350_("BeamNoise", textures.m_118506_(BEAM_NOISE).m_117963_());
            shader.m_173350_("BeamGradient", textures.m_118506_(BEAM_GRADIENT).m_117963_());
            shader.m_173350_("BeamDetail", textures.m_118506_(BEAM_DETAIL).m_117963_());
        }
        shader.m_173356_("uMode").m_5985_(mode);
        shader.m_173356_("uPhase").m_5985_(time);
        shader.m_173356_("ColorModulator").m_5805_(gain, gain, gain, 1.0F);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        return b;
    }

    private static BufferBuilder beginBeam(float time, float gain, float layer) {
        BufferBuilder b = beginMeteor(3, time, gain);
        StarfallShaders.beam.m_173356_("uLayer").m_5985_(layer);
        StarfallShaders.beam.m_173356_("uStrand")
                .m_5985_(BEAM_STRAND_FLOOR);
        return b;
    }

    /**
     * Field texture that cachedSurfaceTiles was built for, compared by reference in residue().
     */
    private static PoolFieldTexture cachedSurfaceTilesOwner;

    /**
     * One surface quad at block (x, z) with its height in thousandths of a block, spanning width
     * blocks along x. Equality on all four parts lets the set drop identical tiles from
     * overlapping pools.
     */
    private record SurfaceTile(int x, int z, int height, int width) {
        SurfaceTile(int x, int z, int height) { this(x, z, height, 1); }
    }

    /**
     * Draws pool surfaces and side walls with the pool shader. It sorts the pools nearest first in
     * place, refreshes the field texture and its radii, rebuilds tiles when the texture changes
     * and sides every 10 ticks, then draws through residueGroup().
     */
    private static void residue(List<StarfallPoolEntity> pools, double now,
                                Matrix4f view, Vec3 camera, boolean emission,
                                StarfallPoolFog.Snapshot fog) {
        pools.sort(Comparator.comparingDouble(p -> p.m_20238_(camera)));

        if (pools.isEmpty() || StarfallShaders.pool == null) {
            return;
        }
        PoolFieldTexture fields = cachedFields(pools);
        fields.updateRadii(now);
        // The field texture goes on unit 4, separate from the noise and crack textures on units 2
        // and 3.
        RenderSystem.setShaderTexture(4, fields.id());

        // Surface tiles follow the terrain heights under each pool.
        if (cachedSurfaceTiles.isEmpty()
                || cachedSurfaceTilesOwner != fields) {
            cachedSurfaceTiles = buildSurfaceTiles(pools);
            cachedSurfaceTilesOwner = fields;
        }
        long tick = Minecraft.m_91087_().f_91073_.m_46467_();
        // Sides are rebuilt on first use, when game time runs backwards, or after 10 ticks.
        if (cachedSidesTick == Long.MIN_VALUE
                || tick < cachedSidesTick || tick - cachedSidesTick >= 10L) {
            // A LinkedHashSet drops walls produced twice by neighbouring pools and keeps build
            // order.
            Set<StarfallPoolSides.Side> sides =
                    new LinkedHashSet<>();
            // Side walls query block collision, so they are rebuilt at most
            // every 10 game ticks.
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level != null) {
                for (StarfallPoolEntity pool : pools) {
                    // The grid origin is eight blocks before the pool's block in x and z, matching
                    // buildSurfaceTiles().
                    sides.addAll(StarfallPoolSides.build(pool.surface(),
                            Mth.m_14107_(pool.m_20185_()) - 8,
                            Mth.m_14107_(pool.m_20189_()) - 8,
                            StarfallPoolSides.collision(level)));
                }
            }
            cachedSurfaceSides = List.copyOf(sides);
            cachedSidesTick = tick;
        }
        residueGroup(pools, now, view, camera, emission, fields,
                cachedSurfaceTiles, cachedSurfaceNeedsDepth, fog);

    }

    /**
     * Returns the field texture for this pool list, rebuilding it when the level differs from the
     * one it was built for or matches() fails. A level change closes the old texture through
     * recordRenderCall, while an ordinary rebuild closes it at once. Every rebuild clears the tile
     * and side caches and re-evaluates the depth prepass.
     */
    private static PoolFieldTexture cachedFields(List<StarfallPoolEntity> pools) {
        Object level = Minecraft.m_91087_().f_91073_;
        if (cachedPoolFields != null && cachedLevel.get() != level) {
            PoolFieldTexture old = cachedPoolFields;
            cachedPoolFields = null;
            cachedSurfaceTiles = List.of();
            cachedSurfaceSides = List.of();
            cachedSidesTick = Long.MIN_VALUE;
            cachedSurfaceTilesOwner = null;
            cachedSurfaceNeedsDepth = false;
            RenderSystem.recordRenderCall(old::close);
        }
        if (cachedPoolFields == null || !cachedPoolFields.matches(pools)) {
            if (cachedPoolFields != null) {
                cachedPoolFields.close();
            }
            cachedPoolFields = new PoolFieldTexture(pools);
            cachedLevel = new WeakReference<>(level);
            cachedSurfaceTiles = List.of();
            cachedSurfaceSides = List.of();
            cachedSidesTick = Long.MIN_VALUE;
            cachedSurfaceTilesOwner = null;
            // The system property starfall.disableDepthPrepass turns the prepass off regardless of
            // the terrain.
            cachedSurfaceNeedsDepth = !Boolean.getBoolean("starfall.disableDepthPrepass") && hasHeightDiscontinuity(pools);
        }
        return cachedPoolFields;
    }

    /**
     * Scans each pool's 17 × 17 height grid (289 entries, row-major by z) for a right or lower
     * neighbour more than 250 thousandths of a block away. Integer.MIN_VALUE cells hold no surface
     * and are skipped, and pools with any other grid size are ignored.
     */
    private static boolean hasHeightDiscontinuity(
            List<StarfallPoolEntity> pools) {
        for (StarfallPoolEntity pool : pools) {
            int[] heights = pool.surface();
            if (heights.length != 289) continue;
            for (int z = 0; z < 17; z++) {
                for (int x = 0; x < 17; x++) {
                    int h = heights[z * 17 + x];
                    if (h == Integer.MIN_VALUE) continue;
                    if (x < 16 && heights[z * 17 + x + 1]
                            != Integer.MIN_VALUE
                            && Math.abs(h - heights[
                            z * 17 + x + 1]) > 250) {
                        return true;
                    }
                    if (z < 16 && heights[(z + 1) * 17 + x]
                            != Integer.MIN_VALUE
                            && Math.abs(h - heights[
                            (z + 1) * 17 + x]) > 250) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Expands each 17 × 17 grid, centred on the pool's block, into a 21 × 21 tile field with a
     * two-tile margin; margin tiles copy the nearest grid cell. Tiles outside a 9-block circle
     * take their x sample from inside the circle's span on their row.
     */
    private static List<SurfaceTile> buildSurfaceTiles(
            List<StarfallPoolEntity> pools) {
        Set<SurfaceTile> tiles =
                new LinkedHashSet<>();
        for (StarfallPoolEntity pool : pools) {
            int x0 = Mth.m_14107_(pool.m_20185_()) - 8;
            int z0 = Mth.m_14107_(pool.m_20189_()) - 8;
            int[] heights = pool.surface();
            if (heights.length != 289) continue;
            for (int z = -2; z < 19; z++) {
                for (int x = -2; x < 19; x++) {
                    // Tiles just outside the grid reuse the nearest edge height.
                    int sx = Math.max(0, Math.min(16, x));
                    int sz = Math.max(0, Math.min(16, z));
                    // Outside the circular footprint, sample from within the
                    // circle's span on that row.
                    double dx = x0 + x + 0.5 - pool.m_20185_();
                    double dz = z0 + z + 0.5 - pool.m_20189_();
                    // Example: a pool at x 100.5, z 200.5 has x0 92 and z0 192. For the row sz 0,
                    // rowZ is −8, halfWidth is √17 ≈ 4.12, left is ceil(3.88) = 4 and right is
                    // floor(12.12) = 12, so sx is clamped to 4..12.
                    if (dx * dx + dz * dz > 81.0) {
                        double rowZ = z0 + sz + 0.5 - pool.m_20189_();
                        double halfWidth = Math.sqrt(Math.max(0.0, 81.0 - rowZ * rowZ));
                        int left = Math.max(0, (int) Math.ceil(pool.m_20185_() - halfWidth - x0 - 0.5));
                        int right = Math.min(16, (int) Math.floor(pool.m_20185_() + halfWidth - x0 - 0.5));
                        sx = Math.max(left, Math.min(right, sx));
                    }
                    int h = heights[sz * 17 + sx];
                    // Cells without a surface produce no tile.
                    if (h != Integer.MIN_VALUE) {
                        tiles.add(new SurfaceTile(
                                x0 + x, z0 + z, h));
                    }
                }
            }
        }
        return compactSurfaceTiles(tiles);
    }

    /**
     * Merges tiles into runs along x. Tiles arrive row by row with x increasing, so equal-height
     * neighbours are consecutive: (5, 3, h), (6, 3, h), (7, 3, h) become (5, 3, h, 3). A change of
     * row, height or a gap starts a new run.
     */
    private static List<SurfaceTile> compactSurfaceTiles(
            Set<SurfaceTile> tiles) {
        List<SurfaceTile> rows = new ArrayList<>();
        SurfaceTile run = null;
        for (SurfaceTile tile : tiles) {
            if (run != null && tile.z == run.z
                    && tile.height == run.height
                    && tile.x == run.x + run.width) {
                run = new SurfaceTile(run.x, run.z, run.height,
                        run.width + 1);
            } else {
                if (run != null) rows.add(run);
                run = tile;
            }
        }
        if (run != null) rows.add(run);
        return List.copyOf(rows);
    }

    /**
     * Leaving the server drops every pool cache and schedules the field texture for closing.
     */
    @SubscribeEvent
    public static void logout(
            ClientPlayerNetworkEvent.LoggingOut event) {
        clearPoolCache();
    }

    /**
     * Binds the pool shader's inputs (noise on unit 2, cracks on unit 3, fields, fog, camera and
     * inverse view) and draws the geometry once, or twice when a depth-only prepass is used.
     */
    private static void residueGroup(List<StarfallPoolEntity> pools,
                                     double now, Matrix4f view, Vec3 camera,
                                     boolean emission, PoolFieldTexture fields,
                                     List<SurfaceTile> tiles, boolean depthPrepass,
                                     StarfallPoolFog.Snapshot fog) {
        ShaderInstance shader = StarfallShaders.pool;
        if (shader == null) return;
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(() -> shader);
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        int noise = textures.m_118506_(ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", "textures/effect/rift_main/electric_noises.png")).m_117963_();
        int cracks = textures.m_118506_(ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", "textures/effect/rift_main/trail_cracked_hollow.png")).m_117963_();
        shader.m_173350_("Noise", noise);
        shader.m_173350_("Cracks", cracks);
        RenderSystem.setShaderTexture(2, noise);
        RenderSystem.setShaderTexture(3, cracks);
        // Age wraps every 24000 ticks and is given in seconds, so it stays within 0 to 1200.
        shader.m_173356_("Age").m_5985_((float) (now % 24000.0) / 20.0F);
        shader.m_173356_("CameraPos").m_5889_(
                (float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_);
        shader.m_173356_("InverseView").m_5679_(new Matrix4f(view).invert());
        shader.m_173356_("RenderEmission").m_5985_(emission ? 1.0F : 0.0F);
        fog.apply(shader);
        shader.m_173350_("PoolFieldTexture", fields.id());
        fields.applyUniforms(shader);
        int count = pools.size();
        shader.m_173356_("FieldCount").m_5985_(count);
        // Depth-only prepass for pools with steep height steps, so only the
        // nearest surface is shaded.
        if (depthPrepass) {
            // The prepass writes depth only, with GL_LESS. The colour pass then uses LEQUAL
            // without depth writes, so at each pixel only the surface that won the prepass is
            // shaded.
            RenderSystem.colorMask(false, false, false, false);
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            RenderSystem.depthFunc(GL11.GL_LESS);
            drawResidueGeometry(view, camera, tiles);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(false);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
        }
        RenderSystem.setShader(() -> shader);
        drawResidueGeometry(view, camera, tiles);
    }

    /**
     * Top quads span width blocks in x and one block in z at height / 1000 + 0.04, followed by the
     * cached side walls. Every UV is zero.
     */
    private static void drawResidueGeometry(Matrix4f view, Vec3 camera, List<SurfaceTile> tiles) {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        for (SurfaceTile tile : tiles) {
            for (int corner = 0; corner < 4; corner++) {
                double px = tile.x + ((corner == 1 || corner == 2) ? tile.width : 0);
                double pz = tile.z + ((corner >= 2) ? 1 : 0);
                b.m_252986_(view, (float) (px - camera.f_82479_),
                                (float) (tile.height / 1000.0 + 0.04 - camera.f_82480_),
                                (float) (pz - camera.f_82481_))
                        .m_7421_(0.0F, 0.0F).m_5752_();
            }
        }
        // Side walls along the pool's exposed edges.
        for (StarfallPoolSides.Side side : cachedSurfaceSides) {
            for (int corner = 0; corner < 4; corner++) {
                double along = corner == 1 || corner == 2
                        ? side.to() : side.from();
                double y = corner >= 2 ? side.top() : side.bottom();
                // Walls with xNormal lie in the plane x = plane and run along z; the others lie in
                // z = plane and run along x.
                double x = side.xNormal() ? side.plane() : along;
                double z = side.xNormal() ? along : side.plane();
                b.m_252986_(view,
                        (float) (x - camera.f_82479_),
                        (float) (y - camera.f_82480_),
                        (float) (z - camera.f_82481_))
                        .m_7421_(0.0F, 0.0F).m_5752_();
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    // Floating dust particles above the visible pools.
    private static void poolDust(List<StarfallPoolEntity> pools, double now,
                                 Matrix4f view, Vec3 camera, Vec3 right, Vec3 up,
                                 StarfallPoolFog.Snapshot fog) {
        // Dust particles above the pools, drawn in one batch with the pool-dust shader and the
        // pool fog.
        ShaderInstance shader = StarfallShaders.poolDust;
        if (pools.isEmpty() || shader == null) return;
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(() -> shader);
        shader.m_173356_("InverseView").m_5679_(new Matrix4f(view).invert());
        fog.apply(shader);
        RenderSystem.setShaderTexture(0, POOL_DUST);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Example: five pools give count 64, and slot 63 maps to pool 63 × 5 / 64 = 4; a single
        // pool gives 20 slots.
        int count = Math.min(64, pools.size() * 20);
        // Particles are spread evenly over the pools, at most 64 in total.
        for (int slot = count - 1; slot >= 0; slot--) {
            StarfallPoolEntity pool = pools.get((int) ((long) slot * pools.size()
                    / count));
            double shrink = pool.visualScale(now);
            if (shrink <= 0.0) continue;
            int[] heights = pool.surface();
            if (heights.length != 289) continue;
            // & binds looser than +, so the whole sum is masked to 32 bits. Entity id and slot
            // make each particle stable from frame to frame.
            long bits = pool.m_19879_() * 2654435769L + slot * 2246822507L & 0xFFFF_FFFFL;
            // phase comes from the low 16 bits and angle from the high 16 bits.
            double phase = (bits & 0xFFFFL) / 65536.0;
            double angle = ((bits >>> 16) & 0xFFFFL) * Math.PI * 2.0 / 65536.0;
            // The square root of a uniform value spreads points evenly over the disc of radius 6.9
            // instead of bunching them at the centre.
            double radius = 6.9 * Math.sqrt(((bits * 1664525L + 1013904223L) & 0xFFFFL)
                    / 65536.0);
            radius *= shrink;
            double x = pool.m_20185_() + Math.cos(angle) * radius;
            double z = pool.m_20189_() + Math.sin(angle) * radius;
            // Looks up the surface height in the grid cell under the particle, clamped to the
            // grid.
            int sx = Math.max(0, Math.min(16, Mth.m_14107_(x)
                    - Mth.m_14107_(pool.m_20185_()) + 8));
            int sz = Math.max(0, Math.min(16, Mth.m_14107_(z)
                    - Mth.m_14107_(pool.m_20189_()) + 8));
            int height = heights[sz * 17 + sx];
            if (height == Integer.MIN_VALUE) continue;
            // Each particle cycles every 1 / 0.23 ≈ 4.35 seconds, offset by its phase.
            double life = ((now / 20.0) * 0.23 + phase) % 1.0;
            // Particles rise from 0.25 to 2.0 blocks above the surface, scaled by shrink.
            double y = height / 1000.0 + (0.25 + life * 1.75) * shrink;
            x += Math.sin(life * 3.0 + phase * 17.0) * 0.23 * shrink;
            z += Math.cos(life * 2.0 + phase * 14.0) * 0.17 * shrink;
            double size = (0.95 + ((bits >>> 8) & 0xFFL) / 255.0 * 0.5)
                    * (0.65 + life * 0.6) * shrink;
            // sin(life × π) makes alpha zero at both ends of each cycle.
            float alpha = (float) ((0.46 + phase * 0.14)
                    * Math.sin(life * Math.PI));
            // Billboard corners are offset along the camera's right and up by half the size.
            for (int corner = 0; corner < 4; corner++) {
                float u = (corner == 1 || corner == 2) ? 1.0F : 0.0F;
                float v = corner >= 2 ? 1.0F : 0.0F;
                double rx = (u - 0.5) * size;
                double uy = (v - 0.5) * size;
                b.m_252986_(view,
                                (float) (x - camera.f_82479_ + right.f_82479_ * rx
                                        + up.f_82479_ * uy),
                                (float) (y - camera.f_82480_ + right.f_82480_ * rx
                                        + up.f_82480_ * uy),
                                (float) (z - camera.f_82481_ + right.f_82481_ * rx
                                        + up.f_82481_ * uy))
                        .m_7421_(u, v)
                        .m_85950_(0.57F, 0.38F, 0.66F, alpha)
                        .m_5752_();
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Flat landing rings shown between each landing's warning tick and its impact tick; alpha
     * fades in over 8 ticks and out over the last 6. Each landing gets an outer ring at the blast
     * radius and an inner one at the core radius, raised slightly differently so they do not share
     * a plane. Tracked finale landings use other colours and widths.
     */
    private static void warnings(List<SageStarfallEntity> scenes, double now,
                                 Matrix4f view, Vec3 camera) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.defaultBlendFunc();
        for (SageStarfallEntity scene : scenes) {
            for (int round = 0; round < scene.rounds(); round++) {
                for (int i = 0; i < scene.perRound(); i++) {
                    Vec3 center = scene.landing(round, i);
                    if (center == null) continue;
                    double impact = scene.started()
                            + scene.impactTick(round, i);
                    double warning = scene.started()
                            + scene.warningTick(round, i);
                    if (now >= impact || now < warning) continue;
                    float alpha = (float) (
                            smooth(warning, warning + 8.0, now)
                                    * (1.0 - smooth(impact - 6.0, impact, now)));
                    ring(center.m_82520_(0.0, 0.055, 0.0), scene.blastRadius(),
                            0.18, view, camera, 0.65F, 0.8F, 1.0F, alpha);
                    ring(center.m_82520_(0.0, 0.060, 0.0), scene.coreRadius(),
                            0.13, view, camera, 1.0F, 0.45F, 0.8F, alpha);
                }
            }
        }
        for (SageStarfallEntity scene : scenes) {
            if (!scene.finale()) continue;
            for (int round = 0; round < 10; round++) {
                for (Vec3 center : scene.trackedLandings(round)) {
                    double impact = scene.started()
                            + scene.trackedImpactTick(round);
                    double warning = scene.started()
                            + scene.trackedWarningTick(round);
                    if (now >= impact || now < warning) continue;
                    float alpha = (float) (
                            smooth(warning, warning + 8.0, now)
                                    * (1.0 - smooth(impact - 6.0, impact, now)));
                    ring(center.m_82520_(0.0, 0.055, 0.0), scene.blastRadius(),
                            0.22, view, camera, 0.95F, 0.55F, 1.0F, alpha);
                    ring(center.m_82520_(0.0, 0.060, 0.0), scene.coreRadius(),
                            0.15, view, camera, 1.0F, 0.8F, 0.95F, alpha);
                }
            }
        }
    }

    private static void shock(Vec3 center, double elapsed, float alpha,
                              Matrix4f view, Vec3 camera, float near) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        ring(center.m_82520_(0.0, 0.13, 0.0),
                Math.max(0.1, elapsed * (4.0F + 14.0F * near)), 0.22,
                view, camera, 0.77F, 0.75F, 1.0F, alpha);
    }

    /**
     * Flat ring of 96 quads from radius to radius + width at center's height, in one colour
     * throughout.
     */
    private static void ring(Vec3 center, double radius, double width,
                             Matrix4f view, Vec3 camera,
                             float red, float green, float blue, float alpha) {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < 96; i++) {
            for (int j = 0; j < 4; j++) {
                double angle = (i + ((j == 1 || j == 2) ? 1 : 0))
                        * Math.PI * 2.0 / 96.0;
                double r = radius + (j >= 2 ? width : 0.0);
                Vec3 p = center.m_82520_(
                        Math.cos(angle) * r, 0.0, Math.sin(angle) * r)
                        .m_82546_(camera);
                b.m_252986_(view, (float) p.f_82479_,
                                (float) p.f_82480_, (float) p.f_82481_)
                        .m_85950_(red, green, blue, alpha).m_5752_();
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Writes a camera-relative vertex with UV only; used for the seal plates.
     */
    private static void textured(BufferBuilder b, Matrix4f view, Vec3 camera,
                                 Vec3 position, float u, float v) {
        Vec3 p = position.m_82546_(camera);
        b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_,
                        (float) p.f_82481_).m_7421_(u, v).m_5752_();
    }

    /**
     * Writes a camera-relative vertex with colour and UV; cometRibbon() passes u 2 and 3 across
     * the strip.
     */
    private static void colored(BufferBuilder b, Matrix4f view, Vec3 camera,
                                Vec3 position, GlowGeometry.Palette color,
                                float alpha, float u, float v) {
        Vec3 p = position.m_82546_(camera);
        b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_,
                        (float) p.f_82481_)
                .m_85950_(color.red(), color.green(), color.blue(), alpha)
                .m_7421_(u, v).m_5752_();
    }
}

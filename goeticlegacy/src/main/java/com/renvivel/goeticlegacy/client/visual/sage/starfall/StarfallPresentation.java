/*
 * Draws the client-side starfall spell visuals from Forge level-render events: a sky dome with
 * comets, ritual seal plates, a light column, meteors with trails and impact bursts, sky rain,
 * warning rings and ground pools. The AFTER_LEVEL handler gathers nearby entities, builds meteor
 * and rain meshes once per frame, and hands a draw callback that takes an emission flag to
 * ProjectileEffectBatch, drawing directly if that is refused. Pool surfaces use a cached field
 * texture, tile list and vertex buffer, drawn at AFTER_BLOCK_ENTITIES or, under a shader pack, at
 * AFTER_LEVEL. All caches and scratch arrays are static and shared; invalidated GPU resources are
 * closed on the render thread.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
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
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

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
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class StarfallPresentation {
    /**
     * Sky sphere mesh of 32 by 16 segments at radius 100, used by sky() outside fullscreen mode.
     * SPHERE holds flat xyz triplets, so vertex k sits at SPHERE[k*3..k*3+2], and INDICES lists
     * vertex numbers in TRIANGLES order.
     */
    private static final float[] SPHERE = SphereGeometry.generateVertices(32, 16, 100.0f);
    private static final int[] INDICES = SphereGeometry.generateIndices(32, 16);
    /**
     * Fixed sky direction shared by the rain code: distant streaks travel away from it, near
     * meteors start along it from their landing points, sky-rain meteors use it as their base
     * direction, and rainRevealed measures angles from it with acos of a dot product, which
     * assumes unit length.
     */
    private static final Vec3 RADIANT = new Vec3(-0.48, 0.68, -0.56).m_82541_();

    /**
     * Vertex tints for glow quads and ribbons. prepareMeteor maps a recipe layer palette of "C" to
     * PURE, "W" to WHITE and any other value to BLUE.
     */
    private static final GlowGeometry.Palette WHITE = new GlowGeometry.Palette(0.82f, 0.92f, 1.0f);
    private static final GlowGeometry.Palette BLUE = new GlowGeometry.Palette(0.39f, 0.78f, 1.0f);
    private static final GlowGeometry.Palette WARM_WHITE = new GlowGeometry.Palette(1.0f, 0.92f, 0.78f);
    private static final GlowGeometry.Palette DUST = new GlowGeometry.Palette(0.52f, 0.43f, 0.48f);
    private static final GlowGeometry.Palette PURE = new GlowGeometry.Palette(1.0f, 1.0f, 1.0f);
    /**
     * Beam shader samplers; beginMeteor binds these four only when called with mode 3, which is
     * the mode beginBeam uses.
     */
    private static final ResourceLocation BEAM_MAIN = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/effect/meteor_r2/trail73.png");
    private static final ResourceLocation BEAM_NOISE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/effect/meteor_r2/windy.png");
    private static final ResourceLocation BEAM_GRADIENT = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/effect/meteor_r2/b01/gradient_004.png");
    private static final ResourceLocation BEAM_DETAIL = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/effect/meteor_r2/b01/tx_noise_30.png");
    /**
     * Sprite for the rising pool dust motes, bound to texture unit 0 by poolDust.
     */
    private static final ResourceLocation POOL_DUST = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/effect/starfall/pool_dust.png");

    /**
     * Cosine and sine of 96 equal steps around the circle. The arrays hold 97 entries so that
     * entry 96 repeats the angle 2π and ring() can read index i + 1 for its last segment without
     * wrapping.
     */
    private static final double[] RING_COS = new double[97];
    private static final double[] RING_SIN = new double[97];
    static {
        // Inclusive bound: i = 96 gives a = 2π, the closing entry.
        for (int i = 0; i <= 96; i++) {
            double a = Math.PI * 2.0 * i / 96.0;
            RING_COS[i] = Math.cos(a);
            RING_SIN[i] = Math.sin(a);
        }
    }

    // Precomputed unit-circle angles for the ground disk fan.
    private static final double[] DISK_COS = new double[65];
    private static final double[] DISK_SIN = new double[65];
    static {
        // Inclusive bound fills 65 entries: groundDisk emits one rim vertex per entry, and entry
        // 64 repeats entry 0's angle so the triangle fan closes.
        for (int i = 0; i <= 64; i++) {
            double a = Math.PI * 2.0 * i / 64.0;
            DISK_COS[i] = Math.cos(a);
            DISK_SIN[i] = Math.sin(a);
        }
    }

    // Precomputed unit-circle angles for the dust shock wave ring.
    private static final double[] DUST_WAVE_COS = new double[129];
    private static final double[] DUST_WAVE_SIN = new double[129];
    static {
        // 129 entries for 128 shock-wave segments; dustLayer indexes with s = i + 1 up to 128,
        // which repeats angle 2π.
        for (int i = 0; i <= 128; i++) {
            double a = Math.PI * 2.0 * i / 128.0;
            DUST_WAVE_COS[i] = Math.cos(a);
            DUST_WAVE_SIN[i] = Math.sin(a);
        }
    }

    // Per-card dust seeds and roll angles.
    private static final double[] DUST_CARD_SEED = new double[20];
    private static final int[] DUST_CARD_SEED_R = new int[20];
    private static final int[] DUST_CARD_SEED_G = new int[20];
    private static final int[] DUST_CARD_SEED_B = new int[20];
    private static final double[] DUST_CARD_TURN_COS = new double[20];
    private static final double[] DUST_CARD_TURN_SIN = new double[20];
    static {
        for (int i = 0; i < 20; i++) {
            // Each card's seed is a fixed function of its index, so every dust burst uses the same
            // card layout; seed() returns values in [0, 1).
            DUST_CARD_SEED[i] = seed(i, 801);
            // Spread a 24-bit seed across the vertex color bytes.
            int packed = packDustSeed24(DUST_CARD_SEED[i]);
            // Worked example: a seed of 0.5 packs to Math.round(8388607.5) = 8388608 = 0x800000,
            // giving R = 128, G = 0 and B = 0. Shifts bind tighter than &, so each line isolates
            // one byte.
            DUST_CARD_SEED_R[i] = packed >>> 16 & 0xff;
            DUST_CARD_SEED_G[i] = packed >>> 8 & 0xff;
            DUST_CARD_SEED_B[i] = packed & 0xff;
            // Roll angle in [-0.17, 0.17) radians; only its cosine and sine are kept, because
            // dustLayer needs nothing else to rotate each card's right and up vectors.
            double turn = (seed(i, 507) - 0.5) * 0.34;
            DUST_CARD_TURN_COS[i] = Math.cos(turn);
            DUST_CARD_TURN_SIN[i] = Math.sin(turn);
        }
    }

    /**
     * Maps a seed to an integer in 0..16_777_215 (0xFFFFFF), the range of three colour bytes.
     * Inputs below 0 or above 1 are clamped first; a NaN seed yields 0 because Math.round of NaN
     * is 0.
     */
    static int packDustSeed24(double seed) {
        double clamped = Math.max(0.0, Math.min(1.0, seed));
        return (int) Math.round(clamped * 16_777_215.0);
    }

    /**
     * Read access to a card's precomputed seed; cardIndex must be in 0..19 or an
     * ArrayIndexOutOfBoundsException follows.
     */
    static double dustCardSeed(int cardIndex) { return DUST_CARD_SEED[cardIndex]; }

    /**
     * Pool field texture built for the current pool list. cachedFields replaces it when the pools
     * no longer match or the level changes, and the old one is closed on the render thread.
     */
    private static PoolFieldTexture cachedPoolFields;
    /**
     * Level the field texture was built for, compared by identity in cachedFields. The weak
     * reference keeps this static field from holding an unloaded level in memory.
     */
    private static WeakReference<Object> cachedLevel = new WeakReference<>(null);
    /**
     * Surface tiles and side walls derived from the pools. cachedSurfaceTilesOwner records which
     * field texture the tiles were built from, so residue rebuilds them whenever the texture
     * instance changes. The side list and set hold the same sides; the set serves the equality
     * check in updateCachedSurfaceSides.
     */
    private static List<SurfaceTile> cachedSurfaceTiles = List.of();
    private static List<StarfallPoolSides.Side> cachedSurfaceSides = List.of();
    private static Set<StarfallPoolSides.Side> cachedSurfaceSideSet = Set.of();
    /**
     * Set by cachedFields from hasHeightDiscontinuity; switches on the depth prepass in
     * residueGroup.
     */
    private static boolean cachedSurfaceNeedsDepth;
    private static PoolFieldTexture cachedSurfaceTilesOwner;
    // Side walls are rebuilt at most every 10 ticks.
    private static long cachedSidesTick = Long.MIN_VALUE;
    /**
     * Static GPU buffer holding tile and side quads with coordinates relative to the
     * cachedResidueOrigin fields. cachedResidueDirty forces drawResidueGeometry to re-upload
     * before drawing; a cachedResidueQuadCount of 0 means there is nothing to draw.
     */
    private static VertexBuffer cachedResidueBuffer;
    private static boolean cachedResidueDirty = true;
    private static int cachedResidueQuadCount;
    private static double cachedResidueOriginX;
    private static double cachedResidueOriginY;
    private static double cachedResidueOriginZ;
    /**
     * Incremented on each invalidation of the residue geometry, whether by new tiles, new sides, a
     * new field texture or a released buffer; tests read it through cachedResidueRevision().
     */
    private static long cachedResidueRevision;
    /**
     * Matrices reused by drawResidueGeometry and residueGroup each frame instead of allocating new
     * ones; both are overwritten with set() before use.
     */
    private static final org.joml.Matrix4f RESIDUE_MODEL_VIEW = new org.joml.Matrix4f();
    private static final org.joml.Matrix4f RESIDUE_INVERSE_VIEW = new org.joml.Matrix4f();
    /**
     * Per-frame cache for visiblePools, keyed by level identity, game tick and exact camera
     * coordinates. Both stage handlers call visiblePools in a frame, so the second call reuses the
     * first call's list.
     */
    private static Object framePoolLevel;
    private static long framePoolGameTime = Long.MIN_VALUE;
    private static double framePoolCameraX;
    private static double framePoolCameraY;
    private static double framePoolCameraZ;
    private static List<StarfallPoolEntity> framePoolSnapshot = List.of();
    /**
     * Test impact set by debugImpact(). render() draws it for 52 ticks after debugImpactStart, and
     * only while no starfall scene is visible.
     */
    private static Vec3 debugImpact;
    private static double debugImpactStart = Double.NEGATIVE_INFINITY;
    /**
     * Light column dimensions in blocks: 68 high with radius 7, built from 48 wall segments and
     * surrounded by 420 motes.
     */
    private static final double BEAM_HEIGHT = 68.0;
    private static final double BEAM_RADIUS = 7.0;
    private static final int COLUMN_SIDES = 48;
    private static final int COLUMN_MOTES = 420;
    /**
     * Column noise texture; columnPass sends uTexAmt as 0 when it resolves to the missing texture,
     * so the column still draws without it.
     */
    private static final ResourceLocation COLUMN_NOISE = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/effect/meteor_r2/b01/starfall_column_noise.png");

    /**
     * Drops the residue buffer and marks the geometry for rebuild. The field is cleared before
     * closing, so no later draw can reach a closed buffer. GL objects must be freed on the render
     * thread, so a call from any other thread queues the close with recordRenderCall.
     */
    private static void releaseResidueBuffer() {
        VertexBuffer oldBuffer = cachedResidueBuffer;
        cachedResidueBuffer = null;
        // A detached buffer must be rebuilt before the next draw.
        cachedResidueDirty = true;
        cachedResidueQuadCount = 0;
        cachedResidueRevision++;
        if (oldBuffer == null) return;
        if (RenderSystem.isOnRenderThread()) oldBuffer.close();
        else RenderSystem.recordRenderCall(oldBuffer::close);
    }

    /**
     * Resets every pool cache to its empty state, including the fog and the per-frame pool
     * snapshot. References are cleared before the old texture is closed, and the close is deferred
     * to the render thread when called from elsewhere. Used by resource reloads, logout and level
     * unload.
     */
    private static void clearPoolCache() {
        StarfallPoolFog.clear();
        PoolFieldTexture old = cachedPoolFields;
        cachedPoolFields = null;
        cachedSurfaceTiles = List.of();
        cachedSurfaceSides = List.of();
        cachedSurfaceSideSet = Set.of();
        cachedSidesTick = Long.MIN_VALUE;
        cachedSurfaceTilesOwner = null;
        cachedSurfaceNeedsDepth = false;
        cachedLevel = new WeakReference<>(null);
        framePoolLevel = null;
        framePoolGameTime = Long.MIN_VALUE;
        framePoolSnapshot = List.of();
        releaseResidueBuffer();
        if (old == null) {
            return;
        }
        if (RenderSystem.isOnRenderThread()) {
            old.close();
        } else {
            RenderSystem.recordRenderCall(old::close);
        }
    }

    /** Live pools near the camera, sorted by distance and cached per tick and camera position. */
    private static List<StarfallPoolEntity> visiblePools(Minecraft mc, Vec3 camera) {
        // The snapshot is reused only when the level object, game tick and every camera coordinate
        // match exactly; setting the system property starfall.disablePoolFrameCache to true
        // bypasses it. Callers receive the shared list and must not modify it.
        long gameTime = mc.f_91073_.m_46467_();
        if (!Boolean.getBoolean("starfall.disablePoolFrameCache")
                && framePoolLevel == mc.f_91073_
                && framePoolGameTime == gameTime
                && framePoolCameraX == camera.f_82479_
                && framePoolCameraY == camera.f_82480_
                && framePoolCameraZ == camera.f_82481_) {
            return framePoolSnapshot;
        }
        List<StarfallPoolEntity> pools = new ArrayList<>();
        // Keeps live pools whose m_20238_ against the camera is below 16_384, which is 128
        // squared.
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof StarfallPoolEntity pool && pool.live()
                    && pool.m_20238_(camera) < 16_384) pools.add(pool);
        }
        // Nearest first; poolDust relies on this order when it walks its motes from the last pool
        // to the first.
        if (pools.size() > 1) pools.sort(java.util.Comparator.comparingDouble(p -> p.m_20238_(camera)));
        // Key fields and list are replaced together, so a hit always returns the list built for
        // that key.
        framePoolLevel = mc.f_91073_;
        framePoolGameTime = gameTime;
        framePoolCameraX = camera.f_82479_;
        framePoolCameraY = camera.f_82480_;
        framePoolCameraZ = camera.f_82481_;
        framePoolSnapshot = pools;
        return pools;
    }

    /** Resource reloads drop the cached pool textures and geometry. */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        /**
         * Registers a reload listener that posts clearPoolCache to the client thread with execute,
         * so the cache is cleared there rather than on the thread running the reload.
         */
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) manager ->
                    Minecraft.m_91087_().execute(StarfallPresentation::clearPoolCache));
        }
    }

    /**
     * Draws pool surfaces without emission after block entities, at the lowest priority. Fog is
     * captured before the shader-pack check so render() can read StarfallPoolFog.current later in
     * the frame even when this handler draws nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ground(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        StarfallPoolFog.capture(event.getCamera());
        // Boolean.TRUE.equals treats a null detector result as no shader pack.
        if (Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        List<StarfallPoolEntity> pools = visiblePools(mc, camera);
        if (pools.isEmpty()) return;
        // Rotation-only view built from camera pitch and yaw plus 180 degrees. Every vertex in
        // this class is made camera-relative before this matrix is applied, so it carries no
        // translation.
        Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(event.getCamera().m_90589_()))
                .rotateY((float) Math.toRadians(event.getCamera().m_90590_() + 180.0f));
        view = StarfallPoolCamera.view(event, view);
        // Model-view is reset to identity and the projection replaced inside the try block; the
        // EffectRenderState is closed when the block exits, including through an exception.
        try (EffectRenderState saved = EffectRenderState.world()) {
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            // now is in ticks plus the partial tick, so it moves smoothly between game ticks.
            residue(pools, mc.f_91073_.m_46467_() + (double) event.getPartialTick(), view, camera,
                    false, StarfallPoolFog.current(event.getCamera()));
        }
    }

    /**
     * Places a test impact distance blocks along the player's look, taking x and z from that point
     * and y from the player's m_20186_. The start is stored in whole game ticks and compared with
     * the partial-tick time in render().
     */
    public static void debugImpact(Minecraft mc, double distance) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 hit = eye.m_82549_(mc.f_91074_.m_20154_().m_82490_(distance));
        debugImpact = new Vec3(hit.f_82479_, mc.f_91074_.m_20186_(), hit.f_82481_);
        debugImpactStart = mc.f_91073_.m_46467_();
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        @SuppressWarnings("unchecked")
        public static void entities(EntityRenderersEvent.RegisterRenderers event) {
            // Both entities get a renderer that draws nothing; their visuals come only from this
            // class's stage handlers.
            event.registerEntityRenderer(
                    ModEntities.SAGE_STARFALL.get(), InvisibleRenderer::new);
            // Pools render through StarfallShaders.pool; the entity provides geometry and lifetime only.
            event.registerEntityRenderer(
                    ModEntities.STARFALL_POOL.get(), InvisibleRenderer::new);
        }
    }

    /**
     * Entity renderer with an empty render method and a null texture, so the entity contributes no
     * geometry of its own.
     */
    private static final class InvisibleRenderer<T extends Entity> extends EntityRenderer<T> {
        InvisibleRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        /**
         * Returns null; the render method below emits no vertices, so no texture is sampled.
         */
        @Override
        public ResourceLocation m_5478_(T entity) {
            return null;
        }

        @Override
        public void m_7392_(T entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        }
    }

    /**
     * Main pass at AFTER_LEVEL with the highest priority. It collects scenes, meteors and
     * warnings, draws the sky, the pool surface under a shader pack, warning rings and pool dust
     * directly, then builds meteor and rain meshes and submits the additive draws.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Reads the fog snapshot that ground() captured earlier in the frame.
        StarfallPoolFog.Snapshot poolFog = StarfallPoolFog.current(event.getCamera());
        // Time in ticks; scene code converts it to seconds by dividing (now - started) by 20.
        double now = mc.f_91073_.m_46467_() + (double) event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(event.getCamera().m_90589_()))
                .rotateY((float) Math.toRadians(event.getCamera().m_90590_() + 180.0f));
        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        Matrix4f poolView = StarfallPoolCamera.view(event, view);
        // Scenes must pass StarfallSkyScope.applicable for the viewer; landing meteors and sky
        // warnings are kept when their m_20238_ is under 65_536 (256 squared), at most 24 of each.
        List<SageStarfallEntity> scenes = new ArrayList<>();
        List<StarfallPoolEntity> pools = visiblePools(mc, camera);
        List<MeteorEntity> skyMeteors = new ArrayList<>();
        List<SageThunderWarning.Projection> skyWarnings = new ArrayList<>();
        // Viewer is the player's eye when a player exists, otherwise the camera.
        Vec3 viewer = mc.f_91074_ == null ? camera : mc.f_91074_.m_146892_();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof SageStarfallEntity scene
                    && StarfallSkyScope.applicable(scene, viewer, now)) scenes.add(scene);
            if (entity instanceof MeteorEntity meteor && meteor.bossLanding() != null
                    && meteor.m_20238_(camera) < 65_536
                    && skyMeteors.size() < 24) skyMeteors.add(meteor);
            if (entity instanceof SageThunderWarning carrier
                    && carrier.sageWarning() != null
                    && carrier.sageWarning().skyEntry() != null
                    && entity.m_20238_(camera) < 65_536
                    && skyWarnings.size() < 24) skyWarnings.add(carrier.sageWarning());
        }
        // Billboard basis: right from the camera yaw plus 90 degrees, look from the camera's
        // m_253058_ with (0, 0, -1) when that is null, and up derived from right and look.
        Vec3 right = Vec3.m_82498_(0.0f, event.getCamera().m_90590_() + 90.0f);
        Vec3 look = event.getCamera().m_253058_() == null
                ? new Vec3(0, 0, -1) : new Vec3(event.getCamera().m_253058_());
        Vec3 up = right.m_82537_(look).m_82541_();
        // 52 ticks equals the 2.6 s after which renderImpact stops drawing.
        boolean debug = debugImpact != null && now >= debugImpactStart && now - debugImpactStart < 52.0;
        if (scenes.isEmpty() && pools.isEmpty() && !debug) return;
        // Sorted by m_20238_ to the viewer, then by UUID so equal distances still give a fixed
        // order; scenes.get(0) alone drives the sky, the sky rain and the streak rain.
        scenes.sort(java.util.Comparator
                .comparingDouble((SageStarfallEntity scene) -> scene.m_20238_(viewer))
                .thenComparing(Entity::m_20148_));
        // These draws happen once, outside the emission passes handled by ProjectileEffectBatch
        // below.
        try (EffectRenderState ignored = EffectRenderState.world()) {
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.getProjectionMatrix().set(projection);
            if (!scenes.isEmpty()) sky(scenes.get(0), now, view);
            // With a shader pack active the pool surface is drawn here instead of in ground().
            if (Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive()))
                residue(pools, now, poolView, camera, false, poolFog);
            warnings(scenes, now, view, camera);
            poolDust(pools, now, poolView, camera, right, up, poolFog);
        }
        // Everything after this needs the meteor shader; the sky, rings and dust above do not.
        if (StarfallShaders.meteor == null) return;
        // Meshes are built once here and replayed by draw() in each pass the callback runs.
        List<MeteorFrame> meteorFrames = prepareMeteors(scenes, now, view, camera, right, up, look);
        RainFrame rainFrame = prepareRain(scenes, now, view, camera, right, up, look);
        // The debug impact feeds the impact field only when no scene is visible, with its elapsed
        // time converted from ticks to seconds.
        List<StarfallImpactField.Hit> impactFields = StarfallImpactField.sample(
                scenes, now, debug && scenes.isEmpty() ? debugImpact : null,
                (now - debugImpactStart) / 20.0);
        // Used when ProjectileEffectBatch.trySubmit returns false: one non-emission draw with no
        // impact field and no pool emission.
        Runnable fallback = () -> {
            draw(scenes, skyMeteors, skyWarnings, now, view, projection, camera, right, up,
                    look, meteorFrames, rainFrame, false);
            if (debug && scenes.isEmpty()) debugImpactRender(now - debugImpactStart,
                    debugImpact, view, projection, camera, right, up, look, false);
        };
        // The callback's flag selects the pass. Without emission it draws the impact field before
        // and its pressure after the meteors; with emission it also draws the pool surface again
        // with its emission flag set. The final argument is true when there is an impact field or
        // a scene.
        if (!ProjectileEffectBatch.trySubmit(List.of(), emission -> {
            if (!emission) StarfallImpactField.draw(impactFields, view, projection, camera);
            draw(scenes, skyMeteors, skyWarnings, now, view, projection, camera, right, up,
                    look, meteorFrames, rainFrame, emission);
            if (debug && scenes.isEmpty()) debugImpactRender(now - debugImpactStart,
                    debugImpact, view, projection, camera, right, up, look, emission);
            if (!emission) StarfallImpactField.drawPressure(impactFields, view, projection, camera);
            if (emission) {
                try (EffectRenderState saved = new EffectRenderState()) {
                    RenderSystem.getModelViewMatrix().identity();
                    RenderSystem.getProjectionMatrix().set(projection);
                    residue(pools, now, poolView, camera, true, poolFog);
                }
            }
        }, !impactFields.isEmpty() || !scenes.isEmpty())) fallback.run();
    }

    /**
     * Draws the test impact with radius 12 and variant 0; ticks are converted to seconds and the
     * effect is skipped outside 0..2.6 s, the same window renderImpact uses.
     */
    private static void debugImpactRender(double ticks, Vec3 center, Matrix4f view,
            Matrix4f projection, Vec3 camera, Vec3 right, Vec3 up, Vec3 look,
            boolean emission) {
        if (StarfallShaders.meteor == null) return;
        double elapsed = ticks / 20.0;
        if (elapsed < 0.0 || elapsed > 2.6) return;
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.getProjectionMatrix().set(projection);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
            renderImpact(center, elapsed, 12.0, 0, elapsed, view, camera, right, up, look, emission);
        }
    }

    /**
     * Smoothstep from start to end: 0 before start, 1 after end, 3t² - 2t³ between. Example:
     * smooth(2.45, 2.85, 2.65) has t = 0.5 and returns 0.5. start may exceed end, and the result
     * then rises as time falls from start toward end, as skyBirths uses; start must differ from
     * end.
     */
    private static double smooth(double start, double end, double time) {
        double t = Math.max(0.0, Math.min(1.0, (time - start) / (end - start)));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Example: 7.0 s maps to 5.0; 9.8 s maps to 7.0 through either branch, so the clock does not
     * jump; 12.0 s maps to 9.2.
     */
    private static double stage(double ageSeconds) {
        // Slowed clock for the first 9.8 s, then real time from the same value.
        return ageSeconds <= 9.8 ? ageSeconds / 1.4 : ageSeconds - 2.8;
    }

    /** Stable 24-bit seed per scene. */
    private static float cometSeed(SageStarfallEntity scene) {
        // Mixes the UUID halves, keeps the low 24 bits and divides by 2^24, giving a value in [0,
        // 1). Example: low bits 0x800000 give 0.5.
        java.util.UUID id = scene.m_20148_();
        long mixed = id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 27);
        return (float) ((mixed & 0xFF_FFFFL) / 16_777_216.0);
    }

    /**
     * Sends one comet event as two four-float uniforms named name and name + "Style".
     */
    private static void cometEvent(ShaderInstance shader, String name, StarfallCometPlan.Event event) {
        shader.m_173356_(name).m_5805_((float) event.birth(), (float) event.cut(),
                (float) event.routeOffset(), (float) event.lateral());
        StarfallCometPlan.Style style = event.style();
        shader.m_173356_(name + "Style").m_5805_((float) style.width(), (float) style.history(),
                (float) style.gain(), (float) style.phase());
    }

    /**
     * Draws the sky for one scene. Nothing is drawn until reveal and retreat are both positive;
     * depth is tested but not written, so the sky never hides geometry drawn after it.
     */
    private static void sky(SageStarfallEntity scene, double now, Matrix4f view) {
        ShaderInstance shader = StarfallShaders.sky;
        if (shader == null) return;
        double seconds = (now - scene.started()) / 20.0;
        double reveal = scene.reveal(seconds);
        double retreat = scene.retreat(seconds);
        if (reveal <= 0.0 || retreat <= 0.0) return;
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(() -> shader);
        bindCelestial(shader);
        // Time runs on the stage clock while CometTime uses real seconds, so comets keep real-time
        // pacing during the slowed first 9.8 s.
        shader.m_173356_("Time").m_5985_((float) stage(seconds));
        shader.m_173356_("Reveal").m_5985_((float) reveal);
        shader.m_173356_("Retreat").m_5985_((float) retreat);
        shader.m_173356_("CometTime").m_5985_((float) seconds);
        // Comet uniforms exist only in the full sky shader.
        if (StarfallShaders.isFullSky(shader)) {
            shader.m_173356_("CometStrength").m_5985_((float) (reveal * retreat));
            float seed = cometSeed(scene);
            shader.m_173356_("CometSeed").m_5985_(seed);
            // The plan is seeded from the scene UUID, so each frame rebuilds the same comets.
            StarfallCometPlan plan = StarfallCometPlan.create(scene.m_20148_().getMostSignificantBits()
                    ^ scene.m_20148_().getLeastSignificantBits(), scene.finale());
            cometEvent(shader, "CometHero", plan.hero());
            cometEvent(shader, "CometPrelude", plan.prelude());
            cometEvent(shader, "CometEcho", plan.echo());
            cometEvent(shader, "CometSecondHero", plan.secondHero());
            cometEvent(shader, "CometSecondPrelude", plan.secondPrelude());
            cometEvent(shader, "CometSecondEcho", plan.secondEcho());
            shader.m_173356_("CometStart").m_5985_((float) plan.hero().birth());
            shader.m_173356_("CometCut").m_5985_((float) plan.hero().cut());
        }
        // The system property starfall.skyFullscreen switches to a screen-space triangle, for
        // which the shader receives the inverse view and projection; both inverses are taken on
        // copies.
        boolean fullscreen = Boolean.getBoolean("starfall.skyFullscreen");
        shader.m_173356_("SkyFullscreen").m_5985_(fullscreen ? 1.0f : 0.0f);
        if (fullscreen) {
            shader.m_173356_("SkyInverseView").m_5679_(new org.joml.Matrix4f(view).invert());
            shader.m_173356_("SkyInverseProjection").m_5679_(new org.joml.Matrix4f(projectionForSky()).invert());
        }
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
        if (fullscreen) {
            // One oversized triangle covers the whole screen.
            b.m_5483_(-1.0f, -1.0f, 0.0f).m_5752_();
            b.m_5483_(3.0f, -1.0f, 0.0f).m_5752_();
            b.m_5483_(-1.0f, 3.0f, 0.0f).m_5752_();
        } else {
            // The sky sphere is drawn around the camera with the rotation-only view.
            RenderSystem.getModelViewMatrix().set(view);
            // Each index selects an xyz triplet from SPHERE.
            for (int index : INDICES) {
                b.m_5483_(SPHERE[index * 3], SPHERE[index * 3 + 1], SPHERE[index * 3 + 2]).m_5752_();
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
        // Model-view goes back to identity so later draws, which apply the view matrix themselves,
        // are not rotated twice.
        RenderSystem.getModelViewMatrix().identity();
    }

    /**
     * Returns RenderSystem's live projection matrix, which render() set just before; sky() copies
     * it before inverting so the shared matrix is left unchanged.
     */
    private static Matrix4f projectionForSky() {
        return RenderSystem.getProjectionMatrix();
    }

    /**
     * Binds the nebula and cloud fields both by sampler name and to texture units 0 and 1.
     */
    private static void bindCelestial(ShaderInstance shader) {
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        int nebula = textures.m_118506_(ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", "textures/misc/nebula_field.png")).m_117963_();
        int cloud = textures.m_118506_(ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", "textures/misc/day_cloud_field.png")).m_117963_();
        shader.m_173350_("NebulaField", nebula);
        RenderSystem.setShaderTexture(0, nebula);
        shader.m_173350_("NightCloudField", cloud);
        RenderSystem.setShaderTexture(1, cloud);
    }

    /**
     * One pass of the additive effects: blend ONE, ONE with depth tested but not written. For each
     * scene it draws the ritual, the finale seal rig when the scene is a finale, and that scene's
     * meteors; then the sky links, sky births and rain for all scenes.
     */
    private static void draw(List<SageStarfallEntity> scenes, List<MeteorEntity> skyMeteors,
                             List<SageThunderWarning.Projection> skyWarnings, double now,
                             Matrix4f view, Matrix4f projection, Vec3 camera, Vec3 right,
                             Vec3 up, Vec3 look, List<MeteorFrame> meteorFrames, RainFrame rainFrame,
                             boolean emission) {
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.getProjectionMatrix().set(projection);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
            for (SageStarfallEntity scene : scenes) {
                double seconds = (now - scene.started()) / 20.0;
                double clock = stage(seconds);
                // Finale scenes run the ritual on real seconds times 0.7 and skip its seal rings,
                // since finaleRitual draws the finale rig; other scenes use the stage clock with
                // rings.
                ritual(scene.ritualOrigin(), scene.finale() ? seconds * 0.7 : clock, view, camera, emission, !scene.finale());
                if (scene.finale()) finaleRitual(scene, seconds, view, camera, emission);
                for (MeteorFrame frame : meteorFrames) {
                    if (frame.scene() == scene) drawMeteor(frame, view, camera, right, up, look, emission);
                }
            }
            skyLinks(scenes, skyMeteors, now, view, camera, look, up, emission);
            skyBirths(scenes, skyWarnings, now, view, camera, right, up, look, emission);
            if (rainFrame != null) {
                rain(rainFrame, emission);
                nearRain(rainFrame, emission);
            }
        }
    }

    /**
     * Draws blue and white streaks behind landing meteors whose sageVisualOwner matches a visible
     * scene's caster. Strength follows the scene's reveal and retreat and fades as the meteor's
     * f_19797_ goes from 10 to 24; below 0.01 nothing is drawn.
     */
    private static void skyLinks(List<SageStarfallEntity> scenes, List<MeteorEntity> meteors,
                                 double now, Matrix4f view, Vec3 camera, Vec3 look, Vec3 up,
                                 boolean emission) {
        for (MeteorEntity meteor : meteors) {
            java.util.UUID owner = meteor.sageVisualOwner();
            if (owner == null || meteor.m_213877_()) continue;
            SageStarfallEntity scene = scenes.stream()
                    .filter(s -> owner.equals(s.casterId())).findFirst().orElse(null);
            if (scene == null) continue;
            double seconds = (now - scene.started()) / 20.0;
            double strength = scene.reveal(seconds) * scene.retreat(seconds)
                    * (1.0 - smooth(10.0, 24.0, meteor.f_19797_));
            if (strength < 0.01) continue;
            // now - floor(now) is the partial tick used to interpolate the head position.
            Vec3 head = meteor.m_20318_((float) (now - Math.floor(now)));
            List<Vec3> path = new ArrayList<>(9);
            Vec3 incoming = meteor.m_20184_();
            if (incoming.m_82556_() < 0.01) continue;
            // Nine points step back from the head against the meteor's motion vector; with
            // strength 1 the steps are 2.75 blocks, ending 22 blocks back.
            for (int i = 0; i <= 8; i++) path.add(head.m_82546_(incoming.m_82490_(i / 8.0 * 22.0 * strength)));
            // Wide blue ribbon first, then a narrower white core over it; the emission pass raises
            // both gains.
            BufferBuilder b = beginMeteor(1, (float) seconds, (float) (strength * (emission ? 2.2 : 0.8)));
            cometRibbon(b, view, camera, path, look, up, 0.55, BLUE);
            BufferUploader.m_231202_(b.m_231175_());
            b = beginMeteor(1, (float) seconds, (float) (strength * (emission ? 2 : 1)));
            cometRibbon(b, view, camera, path, look, up, 0.16, WHITE);
            BufferUploader.m_231202_(b.m_231175_());
        }
    }

    /**
     * Shows each sky warning's source star and incoming streak, matched to a scene by boss id.
     * Only the last 40 ticks before release are drawn: the source star from 40 ticks, the streak
     * and its head from 32.
     */
    private static void skyBirths(List<SageStarfallEntity> scenes,
                                  List<SageThunderWarning.Projection> warnings,
                                  double now, Matrix4f view, Vec3 camera, Vec3 right, Vec3 up,
                                  Vec3 look, boolean emission) {
        for (SageThunderWarning.Projection warning : warnings) {
            SageStarfallEntity scene = scenes.stream()
                    .filter(s -> warning.boss().equals(s.casterId()))
                    .findFirst().orElse(null);
            double remaining = warning.release() - now;
            if (scene == null || remaining < 0.0 || remaining > 40.0) continue;
            double seconds = (now - scene.started()) / 20.0;
            double strength = scene.reveal(seconds) * scene.retreat(seconds);
            Vec3 entry = warning.skyEntry();
            Vec3 landing = warning.point();
            Vec3 source = StarfallRainFlight.source(entry, landing);
            // Pulse rises as remaining falls from 40 to 34 ticks and fades from 20 to 8. Example:
            // remaining 30 gives 1 × (1 - 0) = 1; remaining 14 gives t = 0.5 in the second smooth,
            // so 1 × 0.5 = 0.5.
            double sourcePulse = smooth(40.0, 34.0, remaining)
                    * (1.0 - smooth(20.0, 8.0, remaining));
            BufferBuilder b = beginMeteor(4, (float) seconds,
                    (float) (strength * (emission ? 3.0 : 1.2)));
            GlowGeometry.star(b, view, camera, source, right, up, 3.2, 1.0, BLUE,
                    (float) sourcePulse);
            BufferUploader.m_231202_(b.m_231175_());
            if (remaining > 32.0) continue;
            List<Vec3> path = new ArrayList<>(13);
            // Thirteen samples from the current approach position back along the route, 0.65 ticks
            // apart, so the streak covers 7.8 ticks of travel; path.get(0) is the head.
            for (int i = 0; i <= 12; i++) {
                path.add(StarfallRainFlight.approach(entry, landing, remaining + i * 0.65));
            }
            b = beginMeteor(1, (float) seconds,
                    (float) (strength * (emission ? 2.4 : 1.0)));
            cometRibbon(b, view, camera, path, look, up, 0.5, BLUE);
            BufferUploader.m_231202_(b.m_231175_());
            b = beginMeteor(0, (float) seconds,
                    (float) (strength * (emission ? 3.0 : 1.2)));
            GlowGeometry.star(b, view, camera, path.get(0), right, up, 0.65, 1.0, WHITE, 1.0f);
            BufferUploader.m_231202_(b.m_231175_());
        }
    }

    /**
     * The column exists only while power is above 0.001: it ramps up between clock 2.45 and 2.85
     * and back down between 5.4 and 6.65.
     */
    private static void ritual(Vec3 origin, double clock, Matrix4f view, Vec3 camera, boolean emission, boolean rings) {
        if (rings) sealRig(origin, clock, false, view, camera, emission);
        chargeGather(origin, clock, view, camera, emission);
        double power = smooth(2.45, 2.85, clock) * (1.0 - smooth(5.4, 6.65, clock));
        if (power < 0.001) return;
        hybridColumn(origin, BEAM_HEIGHT, power, clock, view, camera, emission);
    }

    /** Motes spiralling in toward the focus before the column rises. */
    private static void chargeGather(Vec3 origin, double clock, Matrix4f view, Vec3 camera, boolean emission) {
        // The envelope rises over clock 0.1..2.45 and closes over 2.0..2.82, so the motes vanish
        // as the column starts at 2.45..2.85.
        double gather = smooth(0.1, 2.45, clock) * (1.0 - smooth(2.0, 2.82, clock));
        if (gather < 0.002 || StarfallShaders.meteor == null) return;
        Vec3 focus = origin.m_82520_(0.0, 0.35, 0.0);
        Vec3 toCamera = camera.m_82546_(focus).m_82541_();
        // Billboard basis facing the camera; the x axis replaces right when its squared length
        // falls below 1.0E-3.
        Vec3 right = toCamera.m_82537_(new Vec3(0, 1, 0));
        right = right.m_82556_() < 1.0E-3 ? new Vec3(1, 0, 0) : right.m_82541_();
        Vec3 up = right.m_82537_(toCamera).m_82541_();
        BufferBuilder halo = beginMeteor(4, (float) clock, emission ? 1.7f : 0.75f);
        for (int i = 0; i < 20; i++) {
            double seed = seed(i, 903);
            double angle = seed * Math.PI * 2.0 + clock * (0.55 + seed(i, 904) * 0.65);
            // Radius closes in as gather grows: 7.85 blocks at gather 0, 0.35 at gather 1. Heights
            // fall on seven rows 0.48 apart from 0.22 upward, bobbing by 0.18.
            double radius = 7.5 * (1.0 - gather) + 0.35;
            double y = 0.22 + (i % 7) * 0.48 + Math.sin(clock * 2.2 + i) * 0.18;
            Vec3 point = origin.m_82520_(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
            GlowGeometry.star(halo, view, camera, point, right, up, 0.13 + 0.07 * seed(i, 905), 0.8, BLUE,
                    (float) (gather * (0.55 + 0.45 * seed(i, 906))));
        }
        BufferUploader.m_231202_(halo.m_231175_());
        BufferBuilder core = beginMeteor(0, (float) clock, emission ? 1.35f : 0.6f);
        GlowGeometry.star(core, view, camera, focus, right, up, 0.45 + 0.35 * gather, 0.7, WHITE, (float) gather);
        BufferUploader.m_231202_(core.m_231175_());
    }

    /**
     * Draws the light column with the column shader. inside is 1.0 when the camera is within 6.79
     * blocks of the axis horizontally and between the base and the grown top. Additive blending is
     * set again at the end because the draws that follow in draw() expect it.
     */
    private static void hybridColumn(Vec3 origin, double height, double power, double clock, Matrix4f view, Vec3 camera,
                                     boolean emission) {
        if (StarfallShaders.column == null || power <= 0.001) return;
        double attack = smooth(2.45, 2.8, clock);
        double grow = attack * (1.0 - smooth(5.4, 6.65, clock));
        double fade = attack;
        double inside = (camera.f_82479_ - origin.f_82479_) * (camera.f_82479_ - origin.f_82479_)
                + (camera.f_82481_ - origin.f_82481_) * (camera.f_82481_ - origin.f_82481_) < 6.79 * 6.79
                && camera.f_82480_ > origin.f_82480_ && camera.f_82480_ < origin.f_82480_ + height * grow ? 1.0 : 0.0;
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // glCullFace is changed directly, so the previous mode is read here and restored in
        // finally even if a pass throws.
        int oldCullMode = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
        try{
        boolean filling = StarfallColumnVolume.available(emission);
        // With the volume fill, back faces go first and front faces are drawn after it.
        if (filling) {
            RenderSystem.enableCull();
            GL11.glCullFace(GL11.GL_FRONT);
        }
        // Outer shell: with the volume fill, front faces are culled and this pass draws at alpha
        // 0.65; without it, a single double-sided pass at 0.98.
        columnPass(origin, height, grow, fade, clock, camera, view, 1.0, filling ? 0.65f : 0.98f,
                new float[]{0.56f, 0.68f, 0.95f}, 1.0f, 0.9f, 1.0f, 1.0f, 0.0f, inside, emission);
        RenderSystem.disableCull();
        // Inner core at 0.38 of the radius, white and with zero detail, so columnPass sends uMode
        // 0 for it.
        columnPass(origin, height, grow, fade, clock, camera, view, 0.38, 1.0f,
                new float[]{1.0f, 1.0f, 1.0f}, 2.3f, 0.0f, 0.0f, 0.0f, 0.0f, inside, emission);
        if (filling) {
            // The volume fill uses the grown height; then the front faces of the outer shell draw
            // over it at alpha 0.5.
            StarfallColumnVolume.draw(origin, height * grow, fade, clock, camera, view, emission);
            RenderSystem.enableCull();
            GL11.glCullFace(GL11.GL_BACK);
            columnPass(origin, height, grow, fade, clock, camera, view, 1.0, 0.5f,
                    new float[]{0.56f, 0.68f, 0.95f}, 1.0f, 0.9f, 1.0f, 1.0f, 0.0f, inside, emission);
            RenderSystem.disableCull();
        }
        }finally{GL11.glCullFace(oldCullMode);}
        // Motes draw after the cull mode is restored.
        motes(origin, height, grow, fade, clock, camera, view, emission);
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
    }

    /**
     * Uploads this pass's uniforms and emits the column wall. Derived uniforms: uSeed = scale ×
     * 7.31 + 0.17, giving 7.48 for scale 1.0 and about 2.948 for 0.38; uMode is 1 when detail
     * exceeds 0.5; uSoftMode is 1 when scale exceeds 2.
     */
    private static void columnPass(Vec3 origin, double height, double grow, double fade, double time, Vec3 camera,
                                   Matrix4f view, double scale, float alpha, float[] color, float emission,
                                   float detail, float rim, float tex, float softPow, double inside,
                                   boolean emissionPass) {
        ShaderInstance shader = StarfallShaders.column;
        RenderSystem.setShader(() -> shader);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        textures.m_118506_(COLUMN_NOISE);
        DynamicTexture missing = MissingTextureAtlasSprite.m_118080_();
        AbstractTexture noiseTexture = textures.m_174786_(COLUMN_NOISE, missing);
        // hasNoise is false when the lookup returned the missing texture, and uTexAmt is then sent
        // as 0.
        boolean hasNoise = noiseTexture != missing;
        int noise = noiseTexture.m_117963_();
        shader.m_173350_("uTex", noise);
        RenderSystem.setShaderTexture(0, noise);
        shader.m_173356_("uOffset").m_5889_((float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_);
        shader.m_173356_("uCam").m_5889_((float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_);
        shader.m_173356_("uRadius").m_5985_((float) BEAM_RADIUS);
        shader.m_173356_("uHeight").m_5985_((float) height);
        shader.m_173356_("uScale").m_5985_((float) scale);
        shader.m_173356_("uGrow").m_5985_((float) grow);
        shader.m_173356_("uAlpha").m_5985_(alpha);
        shader.m_173356_("uEmission").m_5985_(emission);
        shader.m_173356_("uTime").m_5985_((float) time);
        shader.m_173356_("uFade").m_5985_((float) fade);
        shader.m_173356_("uSeed").m_5985_((float) (scale * 7.31 + 0.17));
        shader.m_173356_("uDetail").m_5985_(detail);
        shader.m_173356_("uMode").m_5985_(detail > 0.5f ? 1.0f : 0.0f);
        shader.m_173356_("uSoftMode").m_5985_(scale > 2.0 ? 1.0f : 0.0f);
        shader.m_173356_("uSoftPow").m_5985_(softPow);
        shader.m_173356_("uInside").m_5985_((float) inside);
        shader.m_173356_("uRimAmt").m_5985_(rim);
        shader.m_173356_("uTexAmt").m_5985_(hasNoise ? tex : 0.0f);
        shader.m_173356_("uTexScale").m_5985_(12.0f);
        shader.m_173356_("uTexScroll").m_5985_(0.072f);
        shader.m_173356_("uLayerColor").m_5889_(color[0], color[1], color[2]);
        shader.m_173356_("uDisc").m_5985_(0.0f);
        shader.m_173356_("uRenderEmission").m_5985_(emissionPass ? 1.0f : 0.0f);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85818_);
        // Each of the 48 segments is two triangles, six vertices, so a pass emits 288 vertices; u
        // runs around the column from 0 to 1 and v from 0 at the base to 1 at the top.
        final int sides = COLUMN_SIDES;
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2.0 * i / sides;
            double a1 = Math.PI * 2.0 * (i + 1) / sides;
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
     * Point on the column wall at an angle and height fraction h: radius BEAM_RADIUS × scale, 7
     * blocks at scale 1.0 and 2.66 at 0.38, and h × height × grow above the origin.
     */
    private static Vec3 columnPoint(Vec3 origin, double height, double grow, double scale, double angle, double h) {
        return new Vec3(origin.f_82479_ + Math.cos(angle) * BEAM_RADIUS * scale,
                origin.f_82480_ + h * height * grow,
                origin.f_82481_ + Math.sin(angle) * BEAM_RADIUS * scale);
    }

    /**
     * Writes a camera-relative white vertex with u = angle / 2π, so the last segment reaches u =
     * 1.
     */
    private static void columnVertex(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 point,
                                     double angle, double h) {
        Vec3 p = point.m_82546_(camera);
        b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(1, 1, 1, 1)
                .m_7421_((float) (angle / (Math.PI * 2.0)), (float) h)
                .m_5752_();
    }

    /**
     * Draws 420 motes rising through the column. Each mote loops its phase upward at its own
     * speed; y reaches 0.9 of the full height regardless of grow, while brightness scales with
     * fade × grow.
     */
    private static void motes(Vec3 origin, double height, double grow, double fade, double time, Vec3 camera,
                              Matrix4f view, boolean emissionPass) {
        Vec3 toCamera = camera.m_82546_(origin).m_82541_();
        Vec3 right = toCamera.m_82537_(new Vec3(0, 1, 0));
        right = right.m_82556_() < 1.0E-3 ? new Vec3(1, 0, 0) : right.m_82541_();
        Vec3 up = right.m_82537_(toCamera).m_82541_();
        BufferBuilder b = beginMeteor(0, (float) time, emissionPass ? 1.25f : 0.72f);
        for (int i = 0; i < COLUMN_MOTES; i++) {
            double phase = (seed(i, 31) + time * (0.6 + seed(i, 32) * 1.4) * 0.05) % 1.0;
            // Java's % keeps the sign of the dividend, so a negative time would leave a negative
            // phase; this wraps it into [0, 1).
            if (phase < 0.0) phase += 1.0;
            double y = phase * height * 0.9;
            double angle = seed(i, 33) * Math.PI * 2.0;
            // Radius from 0.92 to 2.47 times BEAM_RADIUS, 6.44 to about 17.3 blocks, so motes sit
            // just inside and outside the wall.
            double radius = BEAM_RADIUS * (0.92 + seed(i, 34) * 1.55);
            Vec3 p = origin.m_82520_(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
            double size = 0.28 + seed(i, 35) * 0.55;
            double bright = 0.45 + seed(i, 36) * 0.75;
            GlowGeometry.star(b, view, camera, p, right, up, size, 1.0, WHITE, (float) (fade * grow * bright));
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Draws one beam ribbon layer; ribbons narrower than 0.05 or with alpha at or below 0.002 are
     * skipped.
     */
    private static void beamPass(int layer, double width, double phase, double depth, float alpha, double gain,
                                 Vec3 origin, double height, double clock, Matrix4f view, Vec3 camera) {
        if (width < 0.05 || alpha <= 0.002) return;
        BufferBuilder b = beginBeam((float) (clock + phase), (float) gain, layer);
        beamStrip(b, view, camera, origin, height, width, depth, alpha);
        BufferUploader.m_231202_(b.m_231175_());
    }

    /** A gently swaying camera-facing ribbon from the base up to the given height. */
    private static void beamStrip(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 base, double height, double width,
                                  double depth, float alpha) {
        if (width < 0.05 || alpha <= 0.002) return;
        // Ten path points; sway grows as t^1.45, so the base stays put and the top drifts by
        // sin(1.15) × 0.30 ≈ 0.274 in x and cos(0.9) × 0.24 ≈ 0.149 in z.
        final int segments = 9;
        Vec3[] path = new Vec3[segments + 1];
        Vec3[] sides = new Vec3[segments + 1];
        // A non-zero depth pushes the strip along the axis toward the camera.
        Vec3 viewAxis = depth == 0.0 ? null
                : camera.m_82546_(base.m_82520_(0.0, height * 0.5, 0.0)).m_82541_();
        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            double sway = Math.pow(t, 1.45);
            double dx = Math.sin(t * 1.15) * 0.30 * sway;
            double dz = Math.cos(t * 0.9) * 0.24 * sway;
            Vec3 pt = new Vec3(base.f_82479_ + dx, base.f_82480_ + t * height, base.f_82481_ + dz);
            if (viewAxis != null) pt = pt.m_82549_(viewAxis.m_82490_(depth));
            path[i] = pt;
        }
        for (int i = 0; i <= segments; i++) {
            // End points use one-sided differences; each side vector is formed from the tangent
            // and the direction to the camera, falling back to the x axis when degenerate.
            Vec3 tangent = path[Math.min(segments, i + 1)].m_82546_(path[Math.max(0, i - 1)]);
            Vec3 side = tangent.m_82537_(camera.m_82546_(path[i]));
            sides[i] = side.m_82556_() < 1.0e-5 ? new Vec3(1, 0, 0) : side.m_82541_();
        }
        double half = width * 0.5;
        // One quad per segment: u is 2 on one edge and 3 on the other, the same edge marks the
        // meteor and comet ribbons use, and v runs from 0 at the base to 1 at the top.
        for (int i = 1; i <= segments; i++) {
            float v0 = (i - 1) / (float) segments;
            float v1 = i / (float) segments;
            Vec3 a = path[i - 1];
            Vec3 c = path[i];
            Vec3 sa = sides[i - 1].m_82490_(half);
            Vec3 sc = sides[i].m_82490_(half);
            beamVertex(b, view, camera, a.m_82546_(sa), alpha, 2.0f, v0);
            beamVertex(b, view, camera, a.m_82549_(sa), alpha, 3.0f, v0);
            beamVertex(b, view, camera, c.m_82549_(sc), alpha, 3.0f, v1);
            beamVertex(b, view, camera, c.m_82546_(sc), alpha, 2.0f, v1);
        }
    }

    /**
     * Alpha is clamped to 0..1 before it is written.
     */
    private static void beamVertex(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 point, float alpha, float u,
                                   float v) {
        Vec3 p = point.m_82546_(camera);
        b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(1.0f, 1.0f, 1.0f, Math.max(0.0f, Math.min(1.0f, alpha))).m_7421_(u, v).m_5752_();
    }

    /**
     * The finale runs the seal rig on real seconds, so it lasts until 12 s instead of 6.9.
     */
    private static void finaleRitual(SageStarfallEntity scene, double seconds, Matrix4f view,
                                     Vec3 camera, boolean emission) {
        sealRig(scene.ritualOrigin(), seconds, true, view, camera, emission);
    }

    /**
     * Exit curve per seal role. Non-finale scenes close every role by 6.9 s; finale roles 0 and 1
     * close by 9.9 s and the rest by 12.0 s. Roles below 2 fade over 1.1 s, others over 1.2 s.
     * Example: finale role 3 closes between 10.8 and 12.0.
     */
    private static double sealExit(double clock, int role, boolean finale) {
        double end = finale ? role < 2 ? 9.9 : 12.0 : 6.9;
        double start = end - (role < 2 ? 1.1 : 1.2);
        return smooth(start, end, clock);
    }

    /** Rows: half size, height, role, unused, entry time, spin rate, tilt. */
    private static final double[][] SEAL_RIG = {
            {14.0, 0.88, 0.0, 1.0, 0.00, 0.000, 0.000},
            {28.0, 0.25, 1.0, 0.75, 0.25, 0.000, 0.000},
            {11.0, 12.0, 2.0, 0.85, 1.05, 0.060, 0.000},
            {20.0, 34.0, 3.0, 1.00, 1.65, -0.045, 0.000},
            {32.0, 64.0, 4.0, 1.05, 2.30, 0.025, 0.000},
            {22.0, 34.0, 5.0, 0.50, 2.00, 0.070, 0.140},
            {22.0, 34.0, 5.0, 0.50, 2.15, -0.070, -0.140},
    };

    /**
     * Draws the seal plates listed in SEAL_RIG. Each row grows in over 1.1 s from its entry time
     * and shrinks by sealExit; rows with scale under 0.001 are skipped. Blending is ONE,
     * ONE_MINUS_SRC_ALPHA for the plates and set back to ONE, ONE at the end.
     */
    private static void sealRig(Vec3 origin, double clock, boolean finale, Matrix4f view,
                                Vec3 camera, boolean emission) {
        ShaderInstance shader = StarfallShaders.plate;
        if (shader == null || clock < 0.0 || clock >= (finale ? 12.0 : 6.9)) return;
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        for (double[] spec : SEAL_RIG) {
            int role = (int) spec[2];
            double closing = sealExit(clock, role, finale);
            double entering = smooth(spec[4], spec[4] + 1.1, clock);
            double scale = entering * (1.0 - closing);
            if (scale < 0.001) continue;
            RenderSystem.setShader(() -> shader);
            // Glyph and halo textures are chosen by role number, one pair for each role in
            // SEAL_RIG.
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/effect/starfall/graphic_r04/role_" + role + ".png");
            AbstractTexture glyph = Minecraft.m_91087_().m_91097_().m_118506_(texture);
            shader.m_173350_("Glyph", glyph.m_117963_());
            RenderSystem.setShaderTexture(0, glyph.m_117963_());
            ResourceLocation haloId = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/effect/starfall/graphic_r13/halo_" + role + ".png");
            AbstractTexture halo = Minecraft.m_91087_().m_91097_().m_118506_(haloId);
            shader.m_173350_("GlyphHalo", halo.m_117963_());
            RenderSystem.setShaderTexture(1, halo.m_117963_());
            shader.m_173356_("EmissionPass").m_5985_(emission ? 1.0f : 0.0f);
            shader.m_173356_("Time").m_5985_((float) clock);
            shader.m_173356_("Role").m_5985_(role);
            shader.m_173356_("BloomEnabled")
                    .m_5985_(SpellVisualConfig.BLOOM.get() ? 1.0f : 0.0f);
            // Rotation: spin rate times seconds since entry, plus up to 0.35 rad of unwinding
            // while entering and up to 0.45 rad more while closing.
            double turn = spec[5] * Math.max(0.0, clock - spec[4]) + (1.0 - entering) * 0.35 + closing * 0.45;
            // Roles 0 and 1 lie 0.045 above the ground; the others float at their row height.
            Vec3 center = origin.m_82520_(0.0, role < 2 ? 0.045 : spec[1], 0.0);
            // Example: role 0 fully entered has half size 14 × 1.12 × 1.16 ≈ 18.19 blocks; role 4
            // gets 32 × 1.16 = 37.12.
            sealQuad(center, spec[0] * scale * (role == 0 ? 1.12 : 1.0) * 1.16, turn, spec[6], view, camera);
        }
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
    }

    private static void sealQuad(Vec3 center, double half, double turn, double tilt,
                                 Matrix4f view, Vec3 camera) {
        // Horizontal quad spun by turn, then tilted about its own x axis.
        Vec3 r = new Vec3(Math.cos(turn), Math.sin(tilt) * Math.sin(turn), -Math.cos(tilt) * Math.sin(turn)).m_82490_(half);
        Vec3 u = new Vec3(-Math.sin(turn), Math.sin(tilt) * Math.cos(turn), -Math.cos(tilt) * Math.cos(turn)).m_82490_(half);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Corners in order (-r, -u), (+r, -u), (+r, +u), (-r, +u) with UVs 0..1; with tilt 0 both
        // axes lie in the horizontal plane and the quad spans 2 × half on each side.
        textured(b, view, camera, center.m_82546_(r).m_82546_(u), 0.0f, 0.0f);
        textured(b, view, camera, center.m_82549_(r).m_82546_(u), 1.0f, 0.0f);
        textured(b, view, camera, center.m_82549_(r).m_82549_(u), 1.0f, 1.0f);
        textured(b, view, camera, center.m_82546_(r).m_82549_(u), 0.0f, 1.0f);
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Draws a plain-coloured sleeve: 128 wall quads of radius 12.95 between heights 0.24 and 0.86,
     * only outside the emission pass, plus two seam tubes of 160 × 6 quads with tube radius 0.055
     * at heights 0.25 and 0.86. All sizes scale with the grow-in curve times 1 - closing.
     */
    private static void sealSleeve(Vec3 origin, double clock, double closing, Matrix4f view,
                                   Vec3 camera, boolean emission) {
        double scale = smooth(0.55, 1.45, clock) * (1.0 - closing);
        if (scale < 0.001) return;
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        final int seals = 128;
        final int seam = 160;
        if (!emission) {
        for (int i = 0; i < seals; i++)
            for (int j = 0; j < 4; j++) {
                // Corner order per quad: j = 0 and 3 at step i, j = 1 and 2 at step i + 1; j 0 and
                // 1 at the bottom, 2 and 3 at the top.
                double a = Math.PI * 2.0 * (i + (j == 1 || j == 2 ? 1 : 0)) / seals;
                Vec3 p = origin.m_82520_(Math.sin(a) * 12.95 * scale, (j >= 2 ? 0.8600 : 0.2400) * scale, Math.cos(a) * 12.95 * scale)
                        .m_82546_(camera);
                b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                        .m_85950_(0.0296f, 0.0168f, 0.0780f, 1.0f).m_5752_();
            }
        }
        for (double y : new double[]{0.2500, 0.8600})
            for (int i = 0; i < seam; i++)
                for (int cross = 0; cross < 6; cross++)
                    for (int j = 0; j < 4; j++) {
                        double a = Math.PI * 2.0 * (i + (j == 1 || j == 2 ? 1 : 0)) / seam;
                        // c walks the tube's cross-section in six steps; j at 2 and 3 takes the
                        // next step, so each quad spans one step around the ring and one around
                        // the tube.
                        double c = Math.PI * 2.0 * (cross + (j >= 2 ? 1 : 0)) / 6;
                        double radius = (12.95 + Math.cos(c) * 0.055) * scale;
                        Vec3 p = origin.m_82520_(Math.sin(a) * radius, (y + Math.sin(c) * 0.055) * scale, Math.cos(a) * radius)
                                .m_82546_(camera);
                        b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                                .m_85950_(0.2870f, 0.1810f, 0.8070f, emission ? 0.0f : 1.0f).m_5752_();
                    }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Head position after age seconds of a 3 s flight: t = age / 3 clamped to [0, 1] and passed to
     * m_165921_; age 1.5 gives t = 0.5.
     */
    private static Vec3 flight(Vec3 start, Vec3 end, double age) {
        double t = Math.max(0.0, Math.min(1.0, age / 3.0));
        return start.m_165921_(end, t);
    }

    /**
     * Per-meteor data built once per frame: meshes 0 to 2 are the head star, blue halo and white
     * core, 3 onward one ribbon per recipe layer, with gains holding each mesh's gain. The
     * view-space head, forward and ground plane feed the meteor shader's cut uniforms. There are
     * seven slots, so prepareMeteor relies on at most four recipe layers.
     */
    private record MeteorFrame(SageStarfallEntity scene, StarfallMeteorRecipe.Recipe recipe,
                               Vec3 to, double age, int variant, MeteorMesh[] meshes,
                               float[] gains, org.joml.Vector3f cutHead,
                               org.joml.Vector3f cutForward, org.joml.Vector3f groundNormal,
                               float groundD, boolean skyOnly, double size) {}

    /**
     * CPU-side vertex list replayed into a BufferBuilder, so one mesh serves every pass. Each
     * vertex is nine floats: view-transformed x, y, z, then r, g, b, a, then u, v; used counts
     * floats.
     */
    private static final class MeteorMesh {
        private float[] vertices;
        private int used;
        MeteorMesh(int vertexCount) {
            // Room for at least four vertices, 36 floats.
            vertices = new float[Math.max(4, vertexCount) * 9];
        }
        boolean isEmpty() { return used == 0; }

        /**
         * Grows the array to fit extraFloats more, at least doubling. Example: 36 floats with used
         * 36 and 9 requested grows to max(72, 45) = 72.
         */
        private void ensure(int extraFloats) {
            if (used + extraFloats <= vertices.length) return;
            int next = vertices.length;
            while (next < used + extraFloats) next = Math.max(next * 2, used + extraFloats);
            vertices = java.util.Arrays.copyOf(vertices, next);
        }

        void vertex(org.joml.Matrix4f m, Vec3 camera, Vec3 point,
                    GlowGeometry.Palette c, float alpha, float u, float v) {
            vertex(m, camera.f_82479_, camera.f_82480_, camera.f_82481_,
                    point.f_82479_, point.f_82480_, point.f_82481_, c, alpha, u, v);
        }

        /** Allocation-free variant taking raw camera and point coordinates. */
        void vertex(org.joml.Matrix4f m, double cx, double cy, double cz,
                    double px, double py, double pz,
                    GlowGeometry.Palette c, float alpha, float u, float v) {
            ensure(9);
            double x = px - cx, y = py - cy, z = pz - cz;
            vertices[used++] = (float) (m.m00() * x + m.m10() * y + m.m20() * z + m.m30());
            vertices[used++] = (float) (m.m01() * x + m.m11() * y + m.m21() * z + m.m31());
            vertices[used++] = (float) (m.m02() * x + m.m12() * y + m.m22() * z + m.m32());
            vertices[used++] = c.red();
            vertices[used++] = c.green();
            vertices[used++] = c.blue();
            vertices[used++] = Math.max(0.0f, Math.min(1.0f, alpha));
            vertices[used++] = u;
            vertices[used++] = v;
        }

        /**
         * Adds one quad centred on the point; r and u are half extents already scaled by the
         * caller, with UVs from (0, 0) to (1, 1).
         */
        void star(org.joml.Matrix4f view, Vec3 camera, double px, double py, double pz,
                  double rx, double ry, double rz, double ux, double uy, double uz,
                  GlowGeometry.Palette color, float alpha) {
            double cx = camera.f_82479_, cy = camera.f_82480_, cz = camera.f_82481_;
            vertex(view, cx, cy, cz, px - rx - ux, py - ry - uy, pz - rz - uz, color, alpha, 0, 0);
            vertex(view, cx, cy, cz, px + rx - ux, py + ry - uy, pz + rz - uz, color, alpha, 1, 0);
            vertex(view, cx, cy, cz, px + rx + ux, py + ry + uy, pz + rz + uz, color, alpha, 1, 1);
            vertex(view, cx, cy, cz, px - rx + ux, py - ry + uy, pz - rz + uz, color, alpha, 0, 1);
        }

        /**
         * Positions were transformed when stored, so they are written without a matrix; the
         * model-view must be identity, as draw() and render() set it.
         */
        void draw(BufferBuilder b) {
            float[] v = vertices;
            for (int i = 0; i < used; i += 9) {
                b.m_5483_(v[i], v[i + 1], v[i + 2])
                        .m_85950_(v[i + 3], v[i + 4], v[i + 5], v[i + 6])
                        .m_7421_(v[i + 7], v[i + 8]).m_5752_();
            }
        }
    }

    // Reusable path and side scratch arrays; the meteor ones grow on demand.
    private static double[] meteorPathX = new double[64];
    private static double[] meteorPathY = new double[64];
    private static double[] meteorPathZ = new double[64];
    /**
     * meteorSide stores three doubles per path point, so it is kept at three times the length of
     * the path arrays. The RAIN arrays hold 16 points, enough for the 15-point near-meteor ribbons
     * in prepareRain. All are static and overwritten by each meteor or ribbon, so two preparations
     * must not run at once.
     */
    private static double[] meteorSide = new double[192];
    private static final double[] RAIN_PATH_X = new double[16];
    private static final double[] RAIN_PATH_Y = new double[16];
    private static final double[] RAIN_PATH_Z = new double[16];
    private static final double[] RAIN_OFF_X = new double[16];
    private static final double[] RAIN_OFF_Y = new double[16];
    private static final double[] RAIN_OFF_Z = new double[16];
    /**
     * Output slot for computeSide within appendTaperedRibbon.
     */
    private static final double[] RAIN_SIDE_TMP = new double[3];
    private static final float[] RAIN_PROG = new float[16];
    /**
     * Sent as uStrand by beginBeam.
     */
    private static final float BEAM_STRAND_FLOOR = 0.34f;

    /**
     * Unit side vector of a ribbon for the given tangent, perpendicular to the look direction and kept on the same
     * side as the previous one; degenerate cases fall back to the previous side, up, and the coordinate axes.
     */
    static void computeSide(double tx, double ty, double tz,
                            double lx, double ly, double lz,
                            double ux, double uy, double uz,
                            boolean hasPrev, double px, double py, double pz,
                            double[] out, int off) {
        // A zero-length tangent has no direction: reuse the previous side, or +x for the first
        // point.
        double tLenSq = tx * tx + ty * ty + tz * tz;
        if (tLenSq < 1.0e-8) {
            if (hasPrev) {
                out[off] = px; out[off + 1] = py; out[off + 2] = pz;
            } else {
                out[off] = 1.0; out[off + 1] = 0.0; out[off + 2] = 0.0;
            }
            return;
        }
        double invT = 1.0 / Math.sqrt(tLenSq);
        double dx = tx * invT, dy = ty * invT, dz = tz * invT;
        // s = d × look, perpendicular to both the tangent and the look direction. Example: d = (0,
        // 1, 0) and look = (0, 0, -1) give s = (-1, 0, 0).
        double sx = dy * lz - dz * ly;
        double sy = dz * lx - dx * lz;
        double sz = dx * ly - dy * lx;
        double sLenSq = sx * sx + sy * sy + sz * sz;
        // When the tangent runs almost along the look direction the cross product is short and
        // unstable; with a previous side available, its part perpendicular to the tangent is used
        // instead so the ribbon does not flip.
        if (sLenSq < 0.05 * 0.05 && hasPrev) {
            double dot = px * dx + py * dy + pz * dz;
            sx = px - dx * dot; sy = py - dy * dot; sz = pz - dz * dot;
            sLenSq = sx * sx + sy * sy + sz * sz;
            if (sLenSq < 1.0e-8) {
                out[off] = px; out[off + 1] = py; out[off + 2] = pz;
                return;
            }
        }
        // Further fallbacks for a still-degenerate side: tangent × up, then d × x axis (0, dz,
        // -dy), then d × z axis (dy, -dx, 0).
        if (sLenSq < 1.0e-8) {
            sx = dy * uz - dz * uy;
            sy = dz * ux - dx * uz;
            sz = dx * uy - dy * ux;
            sLenSq = sx * sx + sy * sy + sz * sz;
        }
        if (sLenSq < 1.0e-8) {
            sx = 0.0; sy = dz; sz = -dy; sLenSq = sx * sx + sy * sy + sz * sz;
        }
        if (sLenSq < 1.0e-8) {
            sx = dy; sy = -dx; sz = 0.0; sLenSq = sx * sx + sy * sy + sz * sz;
        }
        if (sLenSq < 1.0e-8) {
            if (hasPrev) {
                out[off] = px; out[off + 1] = py; out[off + 2] = pz;
            } else {
                out[off] = 1.0; out[off + 1] = 0.0; out[off + 2] = 0.0;
            }
            return;
        }
        double invS = 1.0 / Math.sqrt(sLenSq);
        sx *= invS; sy *= invS; sz *= invS;
        // Keeps the side in the same half-space as the previous one so consecutive quads do not
        // twist. Continuing the example, a previous side (1, 0, 0) has dot -1 with (-1, 0, 0), so
        // the result becomes (1, 0, 0).
        if (hasPrev && px * sx + py * sy + pz * sz < 0.0) {
            sx = -sx; sy = -sy; sz = -sz;
        }
        out[off] = sx; out[off + 1] = sy; out[off + 2] = sz;
    }

    /**
     * Only grows; the new arrays start zeroed and the old contents are dropped, which
     * prepareMeteor allows because it refills them before reading.
     */
    private static void ensureMeteorScratch(int n) {
        if (n <= meteorPathX.length) return;
        meteorPathX = new double[n];
        meteorPathY = new double[n];
        meteorPathZ = new double[n];
        meteorSide = new double[n * 3];
    }

    /**
     * One-quad mesh; stretch lengthens the up axis relative to radius, which the halo and core use
     * to elongate along the trail.
     */
    private static MeteorMesh meteorStar(org.joml.Matrix4f view, Vec3 camera, Vec3 head,
                                         Vec3 right, Vec3 up, double radius,
                                         double stretch, GlowGeometry.Palette color, float alpha) {
        MeteorMesh mesh = new MeteorMesh(4);
        double ry = radius * stretch;
        mesh.star(view, camera, head.f_82479_, head.f_82480_, head.f_82481_,
                right.f_82479_ * radius, right.f_82480_ * radius, right.f_82481_ * radius,
                up.f_82479_ * ry, up.f_82480_ * ry, up.f_82481_ * ry, color, alpha);
        return mesh;
    }

    /**
     * Builds frames for every scene. Regular landings use variant round × perRound + m; finale
     * tracked landings over 10 rounds use 100 + round; sky-rain meteors of the nearest scene use
     * 200 + channel. Impact ticks are converted to seconds, and frames outside their lifetime come
     * back null and are dropped.
     */
    private static List<MeteorFrame> prepareMeteors(List<SageStarfallEntity> scenes, double now, Matrix4f view,
                                                     Vec3 camera, Vec3 right, Vec3 up, Vec3 look) {
        List<MeteorFrame> frames = new ArrayList<>();
        for (SageStarfallEntity scene : scenes) {
            double seconds = (now - scene.started()) / 20.0;
            for (int round = 0; round < scene.rounds(); round++) {
                for (int m = 0; m < scene.perRound(); m++) {
                    Vec3 to = scene.landing(round, m);
                    if (to == null) continue;
                    MeteorFrame frame = prepareMeteor(scene, to, scene.impactTick(round, m) / 20.0,
                            round * scene.perRound() + m, seconds, view, camera, right, up, look);
                    if (frame != null) frames.add(frame);
                }
            }
            if (scene.finale()) for (int round = 0; round < 10; round++) {
                for (Vec3 to : scene.trackedLandings(round)) {
                    MeteorFrame frame = prepareMeteor(scene, to, scene.trackedImpactTick(round) / 20.0,
                            100 + round, seconds, view, camera, right, up, look);
                    if (frame != null) frames.add(frame);
                }
            }
        }
        if (!scenes.isEmpty()) prepareSkyRain(frames, scenes.get(0), now, view, camera, right, up, look);
        return frames;
    }

    /** Sky meteors streaking away from the radiant, drawn with the regular meteor renderer. */
    private static void prepareSkyRain(List<MeteorFrame> frames, SageStarfallEntity scene,
                                       double now, Matrix4f view, Vec3 camera,
                                       Vec3 right, Vec3 up, Vec3 look) {
        double seconds = (now - scene.started()) / 20.0;
        // Sky rain runs from 8 s until half a second before the scene's sky ends.
        if (seconds < 8.0 || seconds > scene.skyTicks() / 20.0 - 0.5) return;
        long seed = scene.m_20148_().getMostSignificantBits() ^ scene.m_20148_().getLeastSignificantBits();
        for (StarfallSkyRainPlan.Event event : StarfallSkyRainPlan.sample(
                seed, seconds, StarfallShaders.meteorRecipe.trailSeconds())) {
            // Direction from azimuth and elevation: x = sin(az)cos(el), y = sin(el), z =
            // cos(az)cos(el). Events outside the revealed cone are skipped, and the cone widens
            // from 8 to 12 s.
            double az = event.azimuth();
            double el = event.elevation();
            Vec3 direction = new Vec3(Math.sin(az) * Math.cos(el),
                    Math.sin(el), Math.cos(az) * Math.cos(el));
            if (!rainRevealed(direction, smooth(8.0, 12.0, seconds))) continue;
            Vec3 tangent = direction.m_82490_(RADIANT.m_82526_(direction))
                    .m_82546_(RADIANT).m_82541_();
            if (tangent.m_82556_() < 0.1) continue;
            // Both end points sit 180 blocks from the camera: from along direction, to along
            // direction shifted by the tangent times life × speed.
            Vec3 from = camera.m_82549_(direction.m_82490_(180.0));
            Vec3 to = camera.m_82549_(direction.m_82549_(
                    tangent.m_82490_(event.life() * event.speed())).m_82541_().m_82490_(180.0));
            // The event age is rescaled so its life maps onto the 3 s flight prepareMeteor
            // assumes; half the life gives age 1.5. Its gain also follows the scene's retreat.
            MeteorFrame frame = prepareMeteor(scene, to, 0.0, 200 + event.channel(), seconds,
                    view, camera, right, up, look, new SkyFlight(from, event.age() * 3.0 / event.life(),
                            event.scale(), event.gain() * scene.retreat(seconds)));
            if (frame != null) frames.add(frame);
        }
    }

    /**
     * Sky-rain flight: start point, flight age on the 3 s scale, size scale and gain.
     */
    private record SkyFlight(Vec3 from, double age, double scale, double gain) {}

    /**
     * Landing meteor without a sky flight.
     */
    private static MeteorFrame prepareMeteor(SageStarfallEntity scene, Vec3 to, double impact,
                                             int variant, double seconds, Matrix4f view, Vec3 camera,
                                             Vec3 right, Vec3 up, Vec3 look) {
        return prepareMeteor(scene, to, impact, variant, seconds, view, camera, right, up, look, null);
    }

    private static MeteorFrame prepareMeteor(SageStarfallEntity scene, Vec3 to, double impact,
                                             int variant, double seconds, Matrix4f view, Vec3 camera,
                                             Vec3 right, Vec3 up, Vec3 look, SkyFlight sky) {
        StarfallMeteorRecipe.Recipe p = StarfallShaders.meteorRecipe;
        // A landing meteor's age counts from 3 s before impact. Example: impact at 12 s and
        // seconds 10.5 give age 1.5, halfway down. Frames before age 0 or after the recipe's end
        // are not built.
        double age = sky == null ? seconds - (impact - 3.0) : sky.age();
        double size = sky == null ? 1.0 : sky.scale();
        if (age < 0.0 || age > p.end()) return null;

        // Finale tracked variants take their round from the impact time: floor((impact - 12) / 10)
        // clamped to 0..5, so impact at 37 s gives round 2. Others divide the variant by perRound,
        // using 3 when there is no scene.
        int round = scene != null && scene.finale() && variant >= 100
                ? Math.max(0, Math.min(5, (int) Math.floor((impact - 12.0) / 10.0)))
                : variant / (scene == null ? 3 : scene.perRound());
        Vec3 direction = sky == null ? StarfallMeteorPlan.direction(
                scene == null ? new java.util.UUID(0, 0) : scene.m_20148_(),
                scene != null && scene.playerCast(),
                scene != null && scene.finale(), round, variant % (scene == null ? 3 : scene.perRound()), variant)
                : RADIANT;
        // Approach length 180, 220 or 260 blocks by variant % 3, covered in 3 s: speeds of 60,
        // about 73.3 and about 86.7 blocks per second.
        double length = 180 + (variant % 3) * 40;
        double speed = length / 3.0;
        // Seconds since landing; 0 during the flight.
        double tau = Math.max(0.0, age - 3.0);
        Vec3 from = sky == null ? to.m_82549_(direction.m_82490_(length)) : sky.from();
        if (sky != null) {
            // Sky flights replace the direction, length and speed with values from their own end
            // points.
            direction = from.m_82546_(to).m_82541_();
            length = from.m_82554_(to);
            speed = length / 3.0;
        }
        Vec3 head = flight(from, to, Math.min(age, 3.0));
        Vec3 bend = direction.m_82537_(new Vec3(0, 1, 0)).m_82541_();

        Vec3 fwd = direction.m_82490_(-1.0);
        // After landing the whole path drifts by the recipe's drift along the reversed direction.
        double moveX = fwd.f_82479_ * p.drift(tau, speed);
        double moveY = fwd.f_82480_ * p.drift(tau, speed);
        double moveZ = fwd.f_82481_ * p.drift(tau, speed);

        // Path indices below nose lie ahead of the head (tail < 0); index nose is the head and the
        // last index is the end of the trail.
        int pathLen = p.segments() + p.nose() + 1;
        ensureMeteorScratch(pathLen);
        double[] pxArr = meteorPathX, pyArr = meteorPathY, pzArr = meteorPathZ, sideArr = meteorSide;
        double clampedAge = Math.min(age, 3.0);
        double trailSec = p.trailSeconds();
        for (int i = 0; i < pathLen; i++) {
            double tail = (double) (i - p.nose()) / p.segments();
            double tn = Math.max(0.0, tail);
            // Sideways wiggle of the trail: 0 at the head and growing toward the tail. Example: at
            // tn = 1 it is 9.5 × sin(1.9) + 2.2 × sin(7.1) ≈ 8.99 + 1.60 = 10.59 blocks, times
            // size.
            double w = (9.5 * Math.pow(tn, 1.5) * Math.sin(tn * 1.9)
                    + 2.2 * tn * tn * Math.sin(tn * 6.1 + 1.0)) * size;
            double bx, by, bz;
            if (tail < 0.0) {
                // Nose points extend past the head along the reversed direction by -tail ×
                // trailSeconds × speed × scale.
                double ext = (-tail) * trailSec * speed * p.scale();
                bx = head.f_82479_ + fwd.f_82479_ * ext;
                by = head.f_82480_ + fwd.f_82480_ * ext;
                bz = head.f_82481_ + fwd.f_82481_ * ext;
            } else if (sky == null) {
                // A trail point is where the head was tail × trailSeconds earlier.
                Vec3 base = StarfallMeteorPlan.flight(from, to, clampedAge - tail * trailSec);
                bx = base.f_82479_; by = base.f_82480_; bz = base.f_82481_;
            } else {
                // Sky flights interpolate linearly between their end points.
                double tFrac = Math.max(0.0, Math.min(1.0, (clampedAge - tail * trailSec) / 3.0));
                bx = from.f_82479_ + (to.f_82479_ - from.f_82479_) * tFrac;
                by = from.f_82480_ + (to.f_82480_ - from.f_82480_) * tFrac;
                bz = from.f_82481_ + (to.f_82481_ - from.f_82481_) * tFrac;
            }
            pxArr[i] = bx + bend.f_82479_ * w + moveX;
            pyArr[i] = by + bend.f_82480_ * w + moveY;
            pzArr[i] = bz + bend.f_82481_ * w + moveZ;
        }

        double lx = look.f_82479_; double ly = look.f_82480_; double lz = look.f_82481_;
        double ux = up.f_82479_;  double uy = up.f_82480_;  double uz = up.f_82481_;
        for (int i = 0; i < pathLen; i++) {
            // Each side uses the difference between neighbouring points, one-sided at the ends,
            // and chains from the previous side through computeSide.
            int a = Math.max(0, i - 1);
            int bIdx = Math.min(pathLen - 1, i + 1);
            boolean hasPrev = i > 0;
            int prevOff = (i - 1) * 3;
            computeSide(
                    pxArr[a] - pxArr[bIdx], pyArr[a] - pyArr[bIdx], pzArr[a] - pzArr[bIdx],
                    lx, ly, lz, ux, uy, uz,
                    hasPrev,
                    hasPrev ? sideArr[prevOff] : 0.0,
                    hasPrev ? sideArr[prevOff + 1] : 0.0,
                    hasPrev ? sideArr[prevOff + 2] : 0.0,
                    sideArr, i * 3);
        }

        MeteorMesh[] meshes = new MeteorMesh[7];
        float[] gains = new float[7];
        double introSize = sky == null ? StarfallMeteorPlan.size(age) : 1.0;

        // Head quads fade out over headFade seconds after landing; during the flight tau is 0 and
        // headA is 1.
        float headA = (float) (1.0 - smooth(0.0, p.headFade(), tau));
        if (headA > 0.004f) {
            double spin = p.spin(age, variant);
            // Spinning basis for the head star within the camera plane.
            Vec3 sr = right.m_82490_(Math.cos(spin)).m_82549_(up.m_82490_(Math.sin(spin)));
            Vec3 su = up.m_82490_(Math.cos(spin)).m_82546_(right.m_82490_(Math.sin(spin)));
            meshes[0] = meteorStar(view, camera, head, sr, su,
                    p.radius() * p.starScale() * p.pulseAt(age) * size * introSize,
                    1.0, WHITE, headA);
            gains[0] = p.starGain();
            // The halo axis points from the head toward path point 8, adjusted by look, with up
            // used when it vanishes; the path must have at least nine points.
            Vec3 back = new Vec3(pxArr[8] - head.f_82479_, pyArr[8] - head.f_82480_, pzArr[8] - head.f_82481_);
            back = back.m_82546_(look.m_82490_(back.m_82526_(look)));
            if (back.m_82556_() < 1.0e-6) back = up;
            back = back.m_82541_();
            Vec3 across = look.m_82537_(back).m_82541_();
            // Blue halo and white core stretched along the trail; the core gets triple gain.
            meshes[1] = meteorStar(view, camera, head, across, back,
                    p.radius() * size * introSize, p.haloStretch(), BLUE, headA);
            meshes[2] = meteorStar(view, camera, head, across, back,
                    p.radius() * 0.34 * size * introSize, p.haloStretch(), WHITE, headA);
            gains[1] = p.ballGain();
            gains[2] = p.ballGain() * 3.0f;
        }

        double camX = camera.f_82479_, camY = camera.f_82480_, camZ = camera.f_82481_;
        for (int li = 0; li < p.layers().size(); li++) {
            StarfallMeteorRecipe.Layer l = p.layers().get(li);
            GlowGeometry.Palette color = l.pal().equals("C") ? PURE : l.pal().equals("W") ? WHITE : BLUE;
            MeteorMesh mesh = new MeteorMesh((pathLen - 1) * 4);
            double lastOx = 0.0, lastOy = 0.0, lastOz = 0.0;
            double lastCx = 0.0, lastCy = 0.0, lastCz = 0.0;
            float lastAlpha = 0.0f;
            float lastU = 1.0f;
            double seed = (li + 1) * 2.7;
            double headHalf = p.radius() * l.hh();
            double tailHalf = p.tailWidth() * p.scale() * l.ht();
            double driftScale = l.drift() * p.scale() * size;
            double sizeIntro = size * introSize;
            for (int i = 0; i < pathLen; i++) {
                // progress is 1 at the head, 0 at the trail end and above 1 in the nose; u clamps
                // it to [0, 1] for the width profile.
                float progress = 1.0f - (float) (i - p.nose()) / p.segments();
                double u = Math.max(0.0f, Math.min(1.0f, progress));
                // Width runs from headHalf at u = 1 to tailHalf at u = 0, then gets a bulge toward
                // the middle and a two-frequency wobble seeded by the layer index.
                double half = headHalf + (tailHalf - headHalf) * Math.pow(1.0 - u, l.k());
                half *= 1.0 + l.bulge() * Math.sin(Math.PI * u);
                half *= 1.0 + l.wob() * (0.62 * Math.sin(u * 17.3 + seed) + 0.38 * Math.sin(u * 41.7 + seed * 2.1));
                int sOff = i * 3;
                double sx = sideArr[sOff], sy = sideArr[sOff + 1], sz = sideArr[sOff + 2];
                double hs = half * sizeIntro;
                double ox = sx * hs, oy = sy * hs, oz = sz * hs;
                // The centre line drifts sideways, more toward the tail, following (1 - u)^1.6.
                double ds = driftScale * Math.pow(1.0 - u, 1.6);
                double cx = pxArr[i] + sx * ds, cy = pyArr[i] + sy * ds, cz = pzArr[i] + sz * ds;
                // Alpha combines the layer's fade-in from the tail, a cut for nose points past
                // progress 1.045, an optional lag near the head, the recipe fade and, for landing
                // meteors, the tail reveal.
                float alpha = (float) (smooth(0.0, l.fade(), progress) * (1.0 - smooth(1.0, 1.045, progress))
                        * (l.lag() > 0.0 ? 1.0 - smooth(1.0 - l.lag(), 1.0, progress) : 1.0)
                        * p.fade(age, progress, l)
                        * (sky == null ? StarfallMeteorPlan.tailReveal(age, progress, trailSec) : 1.0));
                // From the second point on, one quad joins the previous and current
                // cross-sections, edges marked by u 2 and 3 with v = progress.
                if (i > 0) {
                    mesh.vertex(view, camX, camY, camZ, lastCx - lastOx, lastCy - lastOy, lastCz - lastOz, color, lastAlpha, 2.0f, lastU);
                    mesh.vertex(view, camX, camY, camZ, lastCx + lastOx, lastCy + lastOy, lastCz + lastOz, color, lastAlpha, 3.0f, lastU);
                    mesh.vertex(view, camX, camY, camZ, cx + ox, cy + oy, cz + oz, color, alpha, 3.0f, progress);
                    mesh.vertex(view, camX, camY, camZ, cx - ox, cy - oy, cz - oz, color, alpha, 2.0f, progress);
                }
                lastOx = ox; lastOy = oy; lastOz = oz;
                lastCx = cx; lastCy = cy; lastCz = cz;
                lastAlpha = alpha;
                lastU = progress;
            }
            meshes[3 + li] = mesh;
            gains[3 + li] = p.tailGain() * l.g();
        }
        // Head, forward direction and ground plane are put into view space for the shader's cut
        // and ground fade. The plane uses the view-space up normal with d = normal · landing
        // point; sky frames get a zero normal and d = -1e6.
        org.joml.Vector3f headV = new org.joml.Vector3f((float) (head.f_82479_ - camera.f_82479_),
                (float) (head.f_82480_ - camera.f_82480_), (float) (head.f_82481_ - camera.f_82481_));
        view.transformPosition(headV);
        org.joml.Vector3f forwardV = new org.joml.Vector3f((float) fwd.f_82479_, (float) fwd.f_82480_, (float) fwd.f_82481_);
        view.transformDirection(forwardV);
        org.joml.Vector3f ground = new org.joml.Vector3f(0.0f, 1.0f, 0.0f);
        view.transformDirection(ground);
        org.joml.Vector3f groundP = new org.joml.Vector3f((float) (to.f_82479_ - camera.f_82479_),
                (float) (to.f_82480_ - camera.f_82480_), (float) (to.f_82481_ - camera.f_82481_));
        view.transformPosition(groundP);
        // Sky frames scale every gain by the event gain; landing meteors by
        // StarfallMeteorPlan.gain(age).
        if (sky != null) for (int i = 0; i < gains.length; i++) gains[i] *= (float) sky.gain();
        else for (int i = 0; i < gains.length; i++) gains[i] *= (float) StarfallMeteorPlan.gain(age);
        return new MeteorFrame(scene, p, to, age, variant, meshes, gains,
                headV, forwardV, sky == null ? ground : new org.joml.Vector3f(),
                sky == null ? ground.dot(groundP) : -1.0e6f, sky != null, size);
    }

    /**
     * Sets the per-frame meteor uniforms, then draws each non-empty mesh with mode 8 for the head
     * star, 10 for halo and core, 9 for trail layers. beginMeteor selects StarfallShaders.meteor
     * for these modes, so the uniforms set on sh apply; layer uniforms are set after beginMeteor
     * for each trail. Landing meteors add the impact once age reaches 3 s.
     */
    private static void drawMeteor(MeteorFrame frame, Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, Vec3 look,
                                   boolean emission) {
        StarfallMeteorRecipe.Recipe p = frame.recipe();
        ShaderInstance sh = StarfallShaders.meteor;
        sh.m_173356_("uHeadP").m_142276_(frame.cutHead());
        sh.m_173356_("uFwdD").m_142276_(frame.cutForward());
        sh.m_173356_("uGroundN").m_142276_(frame.groundNormal());
        sh.m_173356_("uGroundD").m_5985_(frame.groundD());
        sh.m_173356_("uGroundSoft").m_5985_((float) (0.15 * p.scale() * frame.size()));
        sh.m_173356_("uCutK").m_5985_((float) (p.cut() * p.scale() * frame.size()));
        sh.m_173356_("uCutS").m_5985_((float) (p.cutSoft() * p.scale() * frame.size()));
        sh.m_173356_("uSoft").m_5985_(1.1f);
        sh.m_173356_("uPow").m_5985_(0.85f);
        sh.m_173356_("uArmA").m_5985_(p.armA());
        sh.m_173356_("uArmC").m_5985_(p.armC());
        sh.m_173356_("uArmK").m_5985_(p.armK());
        sh.m_173356_("uCoreG").m_5985_(p.coreGain());
        for (int i = 0; i < frame.meshes().length; i++) {
            MeteorMesh mesh = frame.meshes()[i];
            if (mesh == null || mesh.isEmpty()) continue;
            BufferBuilder b = beginMeteor(i == 0 ? 8 : i < 3 ? 10 : 9, (float) frame.age(),
                    frame.gains()[i] * (emission ? 1.3f : 1.0f));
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
     * Draws the impact burst: a white core star, a larger blue bloom, a purple ground disk and,
     * when the dust shader is loaded, the dust layer. Nothing is drawn outside 0..2.6 s.
     */
    private static void renderImpact(Vec3 to, double elapsed, double radius, int variant, double seconds,
                                     Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, Vec3 look,
                                     boolean emission) {
        if (elapsed < 0 || elapsed > 2.6) return;
        // Gate dims impacts near the camera: 0.45 within 2 blocks, rising to 1 at 18. Example: 10
        // blocks gives 0.45 + 0.55 × 0.5 = 0.725.
        float gate = (float) (0.45 + 0.55 * Math.max(0.0, Math.min(1.0,
                (to.m_82554_(camera) - 2.0) / 16.0)));
        // The flash condenses for 0.075 s, releases by 0.09 s, and the effect clock lags early on.
        double clock = elapsed;
        // Example: at 0.05 s elapsed becomes 0.05 - 0.044 = 0.006; from 0.075 s it trails by 0.066
        // until the lag fades out between 0.18 and 0.4 s; at 0.5 s there is no lag.
        elapsed -= (elapsed < 0.075 ? elapsed * 0.88 : 0.066) * (1.0 - smooth(0.18, 0.4, elapsed));
        // charge and release cross-fade the condensing shape into the burst shape; after 0.09 s
        // only the burst formulas apply.
        double charge = smooth(0.0, 0.075, clock);
        double release = smooth(0.075, 0.09, clock);
        boolean condensing = clock < 0.09;
        // Sizes scale with radius / 12, so a radius of 12 uses the base sizes.
        double scale = radius / 12.0;
        // push saturates quickly, about 0.955 at 0.5 s; flash fades by 0.85 s; glow decays after
        // 0.18 s and is gone by 2.6 s.
        double push = 1.0 - Math.exp(-elapsed * 6.2);
        double flash = (1.0 - smooth(0.18, 0.85, elapsed)) * Math.exp(-elapsed * 0.45);
        double glow = Math.exp(-Math.max(0.0, elapsed - 0.18) * 1.1) * (1.0 - smooth(1.6, 2.6, elapsed));
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);

        BufferBuilder b = beginMeteor(4, (float) seconds, emission ? 2.4f : 1.2f);
        // The core drops from 0.95 to 0.35 blocks (times scale) above the ground as the burst
        // settles.
        double coreY = 0.35 + 0.6 * Math.exp(-elapsed * 18.0);
        GlowGeometry.star(b, view, camera, to.m_82520_(0.0,
                        (condensing ? 0.4 * (1.0 - release) + coreY * release : coreY) * scale, 0.0), right, up,
                scale * (condensing
                        ? (2.1 - 0.3 * charge) * (1.0 - release) + (3.6 + 0.8 * push) * release
                        : 3.6 + 0.8 * push), 1.0, WHITE, (float) (gate * (
                        condensing
                                ? (0.45 + 1.1 * charge) * (1.0 - release) + (1.5 * flash + 0.32 * glow) * release
                                : 1.5 * flash + 0.32 * glow)));
        BufferUploader.m_231202_(b.m_231175_());
        b = beginMeteor(4, (float) seconds, emission ? 1.8f : 0.85f);
        GlowGeometry.star(b, view, camera, to.m_82520_(0.0,
                        (condensing ? 0.45 * (1.0 - release) + 1.1 * release : 1.1) * scale, 0.0), right, up,
                scale * (condensing
                        ? (3.2 - 0.45 * charge) * (1.0 - release)
                        + (5.5 + 4.5 * (1.0 - Math.exp(-elapsed * 12.0))) * release
                        : 5.5 + 4.5 * (1.0 - Math.exp(-elapsed * 12.0))), 1.0, BLUE, (float) (gate * (
                        condensing
                                ? (0.10 + 0.28 * charge) * (1.0 - release) + (0.95 * flash + 0.20 * glow) * release
                                : 0.95 * flash + 0.20 * glow)));
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.setShader(GameRenderer::m_172811_);
        // Purple ground disk just above the landing point, growing with push; the emission pass
        // uses the lower 0.13 alpha factor.
        groundDisk(to.m_82520_(0.0, 0.045, 0.0), radius * (condensing
                        ? 0.09 * (1.0 - release) + (0.16 + 0.24 * push) * release : 0.16 + 0.24 * push),
                view, camera, 0.40f, 0.29f, 0.72f, (float) (gate * (emission ? 0.13 : 0.20) * (
                        condensing
                                ? (0.12 + 0.18 * charge) * (1.0 - release) + (flash + 0.2 * glow) * release
                                : flash + 0.2 * glow)));
        if (StarfallShaders.dust != null) {
            // The last argument is true once the flash has released at 0.075 s, which enables the
            // shock wave ring.
            dustLayer(to, elapsed, radius, gate, view, camera, right, up, emission, clock >= 0.075);
        }
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
    }

    /**
     * Impact dust drawn with the dust shader in alpha blending: a flat ground stain, a shock-wave
     * ring right after release, and 20 billboard cards. The overall fade rises over 0.1 s and
     * falls from 0.95 to 2.6 s.
     */
    private static void dustLayer(Vec3 center, double elapsed, double radius, float gate, Matrix4f view,
                                  Vec3 camera, Vec3 right, Vec3 up, boolean emission, boolean released) {
        ShaderInstance shader = StarfallShaders.dust;
        double fade = (1.0 - smooth(0.95, 2.60, elapsed)) * smooth(0.0, 0.10, elapsed);
        if (fade < 0.004) return;
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> shader);
        shader.m_173356_("uPhase").m_5985_((float) elapsed);
        shader.m_173356_("uEmissionPass").m_5985_(emission ? 1.0f : 0.0f);
        shader.m_173356_("uSeed").m_5985_(0.0f);
        shader.m_173356_("uShape").m_5985_(0.0f);
        // Flat, expanding ground stain.
        double extent = radius * 1.38 * (1.0 - Math.exp(-elapsed * 6.2));
        // Positions are camera-relative here, 0.08 above the centre, so dustQuad and dustVertex
        // apply only the view. Example: radius 12 at 0.5 s gives an extent of 12 × 1.38 × 0.955 ≈
        // 15.8 blocks each way.
        Vec3 c = center.m_82546_(camera).m_82520_(0.0, 0.08, 0.0);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        float alpha = (float) (fade * 0.68 * gate);
        dustQuad(b, view, c.m_82520_(-extent, 0.0, -extent), c.m_82520_(extent, 0.0, -extent),
                c.m_82520_(extent, 0.0, extent), c.m_82520_(-extent, 0.0, extent), alpha, alpha);
        BufferUploader.m_231202_(b.m_231175_());

        double relX = center.f_82479_ - camera.f_82479_;
        double relY = center.f_82480_ - camera.f_82480_;
        double relZ = center.f_82481_ - camera.f_82481_;
        // Expanding shock wave ring after the release.
        if (released && elapsed < 0.70) {
            shader.m_173356_("uShape").m_5985_(3.0f);
            // The ring reaches full travel at 0.52 s. Its mid radius grows from 0.05 to 1.07 ×
            // radius (12.84 blocks for radius 12), its width from 0.08 to 0.14 × radius, and its
            // crest height decays.
            double travel = Math.min(1.0, elapsed / 0.52);
            double wr = radius * (0.05 + 1.02 * Math.pow(travel, 0.65));
            double ww = radius * (0.08 + 0.06 * travel);
            double height = 0.65 * (radius / 12.0) * Math.exp(-elapsed * 2.0);
            b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            float waveA = Math.max(0.0f, Math.min(1.0f, (float)
                    (gate * (1.0 - smooth(0.43, 0.70, elapsed)) * (0.44 + 0.26 * Math.exp(-elapsed * 3.0)))));
            final int wrSegs = 128;
            // Two lanes: the inner edge on the ground, the raised crest, and the outer edge.
            for (int i = 0; i < wrSegs; i++) {
                for (int j = 0; j < 2; j++) {
                    for (int k = 0; k < 4; k++) {
                        int s = i + (k == 1 || k == 2 ? 1 : 0);
                        // lane is 0, 1 or 2: inner edge, crest and outer edge at wr - ww/2, wr and
                        // wr + ww/2, with a small 11-lobe wobble; only lane 1 is raised.
                        int lane = j + (k >= 2 ? 1 : 0);
                        double ang = Math.PI * 2.0 * s / wrSegs;
                        double r = wr + (lane / 2.0 - 0.5) * ww
                                + Math.sin(ang * 11.0 + elapsed * 3.0) * radius * 0.008;
                        b.m_252986_(view, (float) (relX + DUST_WAVE_COS[s] * r),
                                (float) (relY + 0.055 + (lane == 1 ? height : 0.0)),
                                (float) (relZ + DUST_WAVE_SIN[s] * r))
                                .m_85950_(1f, 1f, 1f, waveA)
                                .m_7421_((float) s / wrSegs, lane / 2f).m_5752_();
                    }
                }
            }
            BufferUploader.m_231202_(b.m_231175_());
        }
        // Billboarded dust cards, seeded through the vertex color and drawn back to front.
        shader.m_173356_("uShape").m_5985_(2.0f);
        shader.m_173356_("uSeed").m_5985_(-1.0f);
        try {
            final int count = 20;
            double[] px = new double[count], py = new double[count], pz = new double[count];
            double[] widths = new double[count], heights = new double[count];
            double[] attacks = new double[count];
            int[] order = new int[count];
            double radiusScale = radius / 12.0;
            for (int i = 0; i < count; i++) {
                // Cards 0..11 form the outer ring, 12..16 the middle and 17..19 the inner group;
                // outer cards start up to 0.055 s late, the others 0.02 s late.
                boolean outer = i < 12;
                boolean middle = i >= 12 && i < 17;
                double a = Math.max(0.0, elapsed - (outer ? seed(i, 506) * 0.055 : 0.02));
                double push = 1.0 - Math.exp(-a * (outer ? 5.2 : 3.2));
                // Each card's angle advances 2.399963 radians per index plus up to 0.33 of jitter.
                double angle = i * 2.399963 + seed(i, 501) * 0.33;
                // Outer cards travel from 0.12 to 0.70..0.80 × radius as push grows; middle and
                // inner cards end at 0.39 and 0.13 × radius.
                double d = outer ? radius * (0.12 + (0.58 + 0.10 * seed(i, 502)) * push)
                        : radius * (middle ? 0.39 : 0.13) * push;
                double w = radius * (outer ? 0.21 + 0.055 * seed(i, 503)
                        : 0.23 + 0.03 * seed(i, 503)) * (0.35 + 0.65 * push);
                double h = w * (outer ? 0.48 + 0.15 * seed(i, 504)
                        : middle ? 0.65 : 1.05);
                double dx = relX + Math.cos(angle) * d;
                // The card centre sits half its height above a 0.10 offset so its bottom starts
                // near the ground, and it rises over time, inner cards faster.
                double dy = relY + 0.10 + h * 0.51 + elapsed * (outer ? 0.20 : 0.42) * radiusScale;
                double dz = relZ + Math.sin(angle) * d;
                px[i] = dx; py[i] = dy; pz[i] = dz;
                widths[i] = w; heights[i] = h;
                attacks[i] = smooth(0.0, 0.07, a);
                order[i] = i;
            }
            // Cards are drawn farthest first so alpha blending layers them in depth order.
            sortDustCardsByViewDepth(px, py, pz, view, order);
            b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            double rvx = right.f_82479_, rvy = right.f_82480_, rvz = right.f_82481_;
            double uvx = up.f_82479_, uvy = up.f_82480_, uvz = up.f_82481_;
            for (int k = 0; k < count; k++) {
                int i = order[k];
                // Roll each card within the camera plane by its own angle.
                double ct = DUST_CARD_TURN_COS[i], st = DUST_CARD_TURN_SIN[i];
                double w = widths[i], h = heights[i];
                // The card's right and up axes are the camera's, rotated by the card's roll.
                double rx = (rvx * ct + uvx * st) * w;
                double ry = (rvy * ct + uvy * st) * w;
                double rz = (rvz * ct + uvz * st) * w;
                double ux = (uvx * ct - rvx * st) * h;
                double uy = (uvy * ct - rvy * st) * h;
                double uz = (uvz * ct - rvz * st) * h;
                int sr = DUST_CARD_SEED_R[i], sg = DUST_CARD_SEED_G[i], sb = DUST_CARD_SEED_B[i];
                float cardAlpha = Math.max(0.0f, Math.min(1.0f,
                        (float) (gate * (i < 12 ? 0.70 : 0.82) * fade * attacks[i])));
                // Alpha goes into the colour's byte channel as 0..255; cardAlpha is already
                // clamped so it fits.
                int sa = (int) (cardAlpha * 255.0f);
                double cx = px[i], cy = py[i], cz = pz[i];
                b.m_252986_(view, (float) (cx - rx - ux), (float) (cy - ry - uy), (float) (cz - rz - uz))
                        .m_6122_(sr, sg, sb, sa).m_7421_(0.0f, 0.0f).m_5752_();
                b.m_252986_(view, (float) (cx + rx - ux), (float) (cy + ry - uy), (float) (cz + rz - uz))
                        .m_6122_(sr, sg, sb, sa).m_7421_(1.0f, 0.0f).m_5752_();
                b.m_252986_(view, (float) (cx + rx + ux), (float) (cy + ry + uy), (float) (cz + rz + uz))
                        .m_6122_(sr, sg, sb, sa).m_7421_(1.0f, 1.0f).m_5752_();
                b.m_252986_(view, (float) (cx - rx + ux), (float) (cy - ry + uy), (float) (cz - rz + uz))
                        .m_6122_(sr, sg, sb, sa).m_7421_(0.0f, 1.0f).m_5752_();
            }
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            // uSeed is reset in finally so later draws with this shader get 0 even if a card draw
            // throws.
            shader.m_173356_("uSeed").m_5985_(0.0f);
            shader.m_173362_();
        }
    }

    /** Insertion-sorts the card indices from farthest to nearest in view space. */
    static void sortDustCardsByViewDepth(double[] px, double[] py, double[] pz, Matrix4f view, int[] order) {
        // Depth is -(third row of the rotation · point): the view matrix has no translation and
        // points are camera-relative, so this is the distance along the view direction. Depths are
        // stored by card index, so order must hold indices valid for px, py and pz.
        int n = order.length;
        double[] viewDepth = new double[n];
        double m02 = view.m02(), m12 = view.m12(), m22 = view.m22();
        for (int i = 0; i < n; i++) {
            int idx = order[i];
            viewDepth[idx] = -(m02 * px[idx] + m12 * py[idx] + m22 * pz[idx]);
        }
        // Insertion sort by descending depth; equal depths keep their previous order. Example:
        // depths 1, 5, 3 for cards 0, 1, 2 give the order 1, 2, 0.
        for (int i = 1; i < n; i++) {
            int idx = order[i];
            double key = viewDepth[idx];
            int j = i - 1;
            while (j >= 0 && viewDepth[order[j]] < key) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = idx;
        }
    }

    /**
     * UVs: a (1, 0), d (0, 0), c (0, 1), e (1, 1); the first two corners take alpha and the last
     * two topAlpha.
     */
    private static void dustQuad(BufferBuilder b, Matrix4f view, Vec3 a, Vec3 d, Vec3 c, Vec3 e,
                                 float alpha, float topAlpha) {
        dustVertex(b, view, a, 1.0f, 0.0f, alpha);
        dustVertex(b, view, d, 0.0f, 0.0f, alpha);
        dustVertex(b, view, c, 0.0f, 1.0f, topAlpha);
        dustVertex(b, view, e, 1.0f, 1.0f, topAlpha);
    }

    /**
     * point must already be camera-relative; alpha is clamped to 0..1.
     */
    private static void dustVertex(BufferBuilder b, Matrix4f view, Vec3 point, float u, float v, float alpha) {
        b.m_252986_(view, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(1.0f, 1.0f, 1.0f, Math.max(0.0f, Math.min(1.0f, alpha)))
                .m_7421_(u, v).m_5752_();
    }

    /**
     * Soft disk: the centre vertex carries the alpha and the 65 rim vertices alpha 0, so it fades
     * outward; rim index 64 closes the fan at angle 2π.
     */
    private static void groundDisk(Vec3 center, double radius, Matrix4f view, Vec3 camera,
                                   float red, float green, float blue, float alpha) {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        double ox = center.f_82479_ - camera.f_82479_, oy = center.f_82480_ - camera.f_82480_,
                oz = center.f_82481_ - camera.f_82481_;
        b.m_252986_(view, (float) ox, (float) oy, (float) oz).m_85950_(red, green, blue, alpha).m_5752_();
        for (int i = 0; i <= 64; i++) {
            b.m_252986_(view, (float) (ox + DISK_COS[i] * radius), (float) oy,
                    (float) (oz + DISK_SIN[i] * radius)).m_85950_(red, green, blue, 0.0f).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Deterministic pseudo-random value in [0, 1) from the fractional part of a scaled sine; the
     * same i and salt always give the same number, which keeps motes, cards and streaks stable
     * between frames.
     */
    private static double seed(int i, int salt) {
        double n = Math.sin(i * 127.1 + salt * 311.7) * 43_758.5453;
        return n - Math.floor(n);
    }

    /** True when the unit direction lies within the revealed cone around the radiant. */
    private static boolean rainRevealed(double dx, double dy, double dz, double spread) {
        double dot = dx * RADIANT.f_82479_ + dy * RADIANT.f_82480_
                + dz * RADIANT.f_82481_;
        // Angle from the radiant divided by π: 0 along it, 1 opposite. Example: spread 0.5 reveals
        // directions within 90 degrees. The dot is clamped so rounding cannot push acos outside
        // its domain.
        double polar = Math.acos(Math.max(-1.0, Math.min(1.0, dot))) / Math.PI;
        return polar <= spread;
    }

    private static boolean rainRevealed(Vec3 direction, double spread) {
        return rainRevealed(direction.f_82479_, direction.f_82480_, direction.f_82481_, spread);
    }

    /**
     * Rain meshes built once per frame; the near meshes are null before 10 s.
     */
    private record RainFrame(float seconds, MeteorMesh rainRibbons, MeteorMesh rainStars,
                             MeteorMesh nearRibbons, MeteorMesh nearStars) {}

    /** Appends a camera-facing ribbon along the path, tapering from head to tail. */
    private static void appendTaperedRibbon(MeteorMesh mesh, Matrix4f view, Vec3 camera,
                                            int count, double[] px, double[] py, double[] pz,
                                            Vec3 look, Vec3 up, double width,
                                            GlowGeometry.Palette color, float alpha) {
        // At least two points are needed, and a path shorter than 1.0e-4 blocks in total is
        // skipped.
        if (count < 2) return;
        double total = 0.0;
        for (int i = 1; i < count; i++) {
            double dx = px[i] - px[i - 1], dy = py[i] - py[i - 1], dz = pz[i] - pz[i - 1];
            total += Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        if (total < 1.0e-4) return;
        double distance = 0.0;
        double lx = look.m_7096_(), ly = look.m_7098_(), lz = look.m_7094_();
        double ux = up.m_7096_(), uy = up.m_7098_(), uz = up.m_7094_();
        double prevX = 0.0, prevY = 0.0, prevZ = 0.0;
        boolean hasPrev = false;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                double dx = px[i] - px[i - 1], dy = py[i] - py[i - 1], dz = pz[i] - pz[i - 1];
                distance += Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            // prog falls by arc length from 1 at the first point to 0 at the last; count must not
            // exceed 16, the size of RAIN_PROG and the RAIN_OFF arrays.
            float prog = (float) (1.0 - distance / total);
            RAIN_PROG[i] = prog;
            int a = Math.max(0, i - 1);
            int bIdx = Math.min(count - 1, i + 1);
            computeSide(px[a] - px[bIdx], py[a] - py[bIdx], pz[a] - pz[bIdx],
                    lx, ly, lz, ux, uy, uz,
                    hasPrev, prevX, prevY, prevZ, RAIN_SIDE_TMP, 0);
            prevX = RAIN_SIDE_TMP[0];
            prevY = RAIN_SIDE_TMP[1];
            prevZ = RAIN_SIDE_TMP[2];
            hasPrev = true;
            // Width profile: full width at the head, 2.5 % at the tail. Example: prog 0.5 gives
            // 0.025 + 0.975 × 0.33 ≈ 0.347.
            double profile = 0.025 + 0.975 * Math.pow(prog, 1.6);
            double scale = width * profile;
            RAIN_OFF_X[i] = prevX * scale;
            RAIN_OFF_Y[i] = prevY * scale;
            RAIN_OFF_Z[i] = prevZ * scale;
        }
        double cx = camera.f_82479_, cy = camera.f_82480_, cz = camera.f_82481_;
        // Quads between consecutive points, edges marked by u 2 and 3 with v = prog; one alpha for
        // the whole ribbon.
        for (int i = 1; i < count; i++) {
            double ax = px[i - 1], ay = py[i - 1], az = pz[i - 1];
            double aox = RAIN_OFF_X[i - 1], aoy = RAIN_OFF_Y[i - 1], aoz = RAIN_OFF_Z[i - 1];
            double bx = px[i], by = py[i], bz = pz[i];
            double box = RAIN_OFF_X[i], boy = RAIN_OFF_Y[i], boz = RAIN_OFF_Z[i];
            float p0 = RAIN_PROG[i - 1], p1 = RAIN_PROG[i];
            mesh.vertex(view, cx, cy, cz, ax - aox, ay - aoy, az - aoz, color, alpha, 2, p0);
            mesh.vertex(view, cx, cy, cz, ax + aox, ay + aoy, az + aoz, color, alpha, 3, p0);
            mesh.vertex(view, cx, cy, cz, bx + box, by + boy, bz + boz, color, alpha, 3, p1);
            mesh.vertex(view, cx, cy, cz, bx - box, by - boy, bz - boz, color, alpha, 2, p1);
        }
    }

    /**
     * Builds the rain meshes for the nearest scene between 8 s and half a second before its sky
     * ends: 88 distant streaks on a sky shell and, from 10 s, 16 near meteors. Everything is faded
     * by the scene's retreat.
     */
    private static RainFrame prepareRain(List<SageStarfallEntity> scenes, double now, Matrix4f view,
                                         Vec3 camera, Vec3 right, Vec3 up, Vec3 look) {
        if (scenes.isEmpty()) return null;
        SageStarfallEntity scene = scenes.get(0);
        double seconds = (now - scene.started()) / 20.0;
        double maxSeconds = scene.skyTicks() / 20.0 - 0.5;
        if (seconds < 8 || seconds > maxSeconds) return null;
        double spread = smooth(8, 12, seconds);
        double exit = scene.retreat(seconds);
        MeteorMesh rainRibbons = new MeteorMesh(512);
        MeteorMesh rainStars = new MeteorMesh(160);
        double camX = camera.f_82479_, camY = camera.f_82480_, camZ = camera.f_82481_;
        double rx = right.m_7096_(), ry = right.m_7098_(), rz = right.m_7094_();
        double ux = up.m_7096_(), uy = up.m_7098_(), uz = up.m_7094_();
        // Distant streaks on a 110-block sky shell around the camera.
        for (int i = 0; i < 88; i++) {
            // Each streak repeats with its own period of 3.6 to 7.3 s and offset; it flies for 1.2
            // to 2.6 s and fades over a further 0.6 s, then waits for its next cycle. Elevation
            // spans 0.18 to 1.31 radians.
            double period = 3.6 + seed(i, 2) * 3.7;
            double age = (seconds - 8.0 + seed(i, 3) * period) % period;
            double life = 1.2 + seed(i, 4) * 1.4;
            if (age > life + 0.6) continue;
            double az = seed(i, 5) * Math.PI * 2.0;
            double el = 0.18 + seed(i, 6) * 1.13;
            double cosEl = Math.cos(el);
            double dx = Math.sin(az) * cosEl;
            double dy = Math.sin(el);
            double dz = Math.cos(az) * cosEl;
            if (!rainRevealed(dx, dy, dz, spread)) continue;
            double speed = 0.1 + seed(i, 7) * 0.15;
            double tx, ty, tz, inv;
            {
                // Direction of travel: away from the radiant, tangent to the sky shell.
                double rDotD = RADIANT.f_82479_ * dx + RADIANT.f_82480_ * dy + RADIANT.f_82481_ * dz;
                tx = RADIANT.f_82479_ - dx * rDotD;
                ty = RADIANT.f_82480_ - dy * rDotD;
                tz = RADIANT.f_82481_ - dz * rDotD;
                double tLenSq = tx * tx + ty * ty + tz * tz;
                if (tLenSq > 1.0e-12) {
                    // The negative factor flips the radiant's tangential part, so streaks move
                    // away from the radiant. When that part vanishes, a fixed direction based on
                    // azimuth is used instead.
                    inv = -1.0 / Math.sqrt(tLenSq);
                    tx *= inv; ty *= inv; tz *= inv;
                } else {
                    tx = 0.0; ty = 0.0; tz = 0.0;
                }
                if (tx * tx + ty * ty + tz * tz < 0.1) {
                    double fx = Math.cos(az), fy = 0.2, fz = -Math.sin(az);
                    double fInv = 1.0 / Math.sqrt(fx * fx + fy * fy + fz * fz);
                    tx = fx * fInv; ty = fy * fInv; tz = fz * fInv;
                }
            }
            // Eleven samples 0.055 s apart along the streak, each pushed back onto the 110-block
            // shell; travel is clamped to the streak's life.
            for (int j = 0; j <= 10; j++) {
                double s = Math.max(0.0, Math.min(life, age - j * 0.055)) * speed;
                double x = dx + tx * s, y = dy + ty * s, z = dz + tz * s;
                double lenSq = x * x + y * y + z * z;
                inv = lenSq > 1.0e-12 ? 110.0 / Math.sqrt(lenSq) : 0.0;
                RAIN_PATH_X[j] = camX + x * inv;
                RAIN_PATH_Y[j] = camY + y * inv;
                RAIN_PATH_Z[j] = camZ + z * inv;
            }
            // Streak gain fades with the cycle and varies per streak; every 13th streak is wider
            // and gets a bigger head star, and head stars show only while the streak flies.
            float gain = (float) (exit * (1.0 - smooth(life, life + 0.6, age)) * (0.5 + seed(i, 8) * 0.5));
            appendTaperedRibbon(rainRibbons, view, camera, 11, RAIN_PATH_X, RAIN_PATH_Y, RAIN_PATH_Z,
                    look, up, i % 13 == 0 ? 0.36 : 0.21,
                    WHITE, gain);
            if (age <= life) {
                double star = i % 13 == 0 ? 0.42 : 0.24;
                rainStars.star(view, camera, RAIN_PATH_X[0], RAIN_PATH_Y[0], RAIN_PATH_Z[0],
                        rx * star, ry * star, rz * star, ux * star, uy * star, uz * star, WHITE, (float) exit);
            }
        }

        MeteorMesh nearRibbons = null, nearStars = null;
        if (seconds >= 10) {
            // Nearby meteors falling from the radiant toward points around the ritual; low ones burst on landing.
            nearRibbons = new MeteorMesh(256);
            nearStars = new MeteorMesh(64);
            Vec3 origin = scene.ritualOrigin();
            // Each near meteor cycles every 9 to 18 s and flies for 2.2 to 4.0 s. Every third is
            // low: it ends 2 blocks above the ritual origin and bursts for 0.45 s after landing;
            // the others end 36 to 96 blocks up. End points lie 64 to 164 blocks from the origin
            // horizontally.
            for (int i = 0; i < 16; i++) {
                double period = 9.0 + seed(i, 44) * 9.0;
                double age = (seconds - 10.0 + seed(i, 45) * period) % period;
                double life = 2.2 + seed(i, 46) * 1.8;
                boolean low = i % 3 == 0;
                boolean needRibbon = age < life + 0.35;
                boolean needHead = age < life;
                boolean needBurst = low && age >= life && age < life + 0.45;
                if (!(needRibbon || needHead || needBurst)) continue;
                double azimuth = seed(i, 47) * Math.PI * 2.0;
                double range = 64.0 + seed(i, 48) * 100.0;
                double ex = origin.m_7096_() + Math.sin(azimuth) * range;
                double ey = origin.m_7098_() + (low ? 2.0 : 36.0 + seed(i, 49) * 60.0);
                double ez = origin.m_7094_() + Math.cos(azimuth) * range;
                double fromDist = 100.0 + seed(i, 50) * 90.0;
                // The start point lies 100 to 190 blocks from the end along RADIANT; the reveal
                // check uses the direction from the camera to that start.
                double fx = ex + RADIANT.f_82479_ * fromDist, fy = ey + RADIANT.f_82480_ * fromDist, fz = ez + RADIANT.f_82481_ * fromDist;
                double fcX = fx - camX, fcY = fy - camY, fcZ = fz - camZ;
                double fcLenSq = fcX * fcX + fcY * fcY + fcZ * fcZ;
                if (fcLenSq < 1.0e-12) continue;
                double fcInv = 1.0 / Math.sqrt(fcLenSq);
                if (!rainRevealed(fcX * fcInv, fcY * fcInv, fcZ * fcInv, spread)) continue;
                double dirX = fx - ex, dirY = fy - ey, dirZ = fz - ez;
                double dirInv = 1.0 / Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
                dirX *= dirInv; dirY *= dirInv; dirZ *= dirInv;
                // Horizontal side vector for the sideways bend of the trail.
                double sX = -dirZ, sZ = dirX;
                double sLen = Math.sqrt(sX * sX + sZ * sZ);
                if (sLen > 1.0e-12) { sX /= sLen; sZ /= sLen; } else { sX = 0.0; sZ = 0.0; }
                double width = low ? 1.15 : 0.65;
                float brightness = (float) (exit * (low ? 1.7 : 0.8));
                if (needRibbon) {
                    // Fifteen points trace where the head was over the last 0.8 s, bending
                    // sideways by up to sin(2.5) × 1.8 ≈ 1.08 blocks at the tail.
                    for (int j = 0; j <= 14; j++) {
                        double t = j / 14.0;
                        double stamp = Math.max(0.0, Math.min(1.0, (age - t * 0.8) / life));
                        double bend = Math.sin(t * 2.5) * t * 1.8;
                        RAIN_PATH_X[j] = fx + (ex - fx) * stamp + sX * bend;
                        RAIN_PATH_Y[j] = fy + (ey - fy) * stamp;
                        RAIN_PATH_Z[j] = fz + (ez - fz) * stamp + sZ * bend;
                    }
                    appendTaperedRibbon(nearRibbons, view, camera, 15, RAIN_PATH_X, RAIN_PATH_Y, RAIN_PATH_Z,
                            look, up, width, BLUE, brightness * (float) (1.0 - smooth(life, life + 0.35, age)));
                }
                if (needHead) {
                    double f = age / life;
                    double star = width * 0.75;
                    nearStars.star(view, camera, fx + (ex - fx) * f, fy + (ey - fy) * f, fz + (ez - fz) * f,
                            rx * star, ry * star, rz * star, ux * star, uy * star, uz * star, WHITE, brightness);
                }
                if (needBurst) {
                    double elapsed = age - life;
                    // The burst grows from 2 blocks by 7 per second and fades over 0.45 s.
                    double star = 2.0 + elapsed * 7.0;
                    nearStars.star(view, camera, ex, ey, ez, rx * star, ry * star, rz * star,
                            ux * star, uy * star, uz * star, BLUE, brightness * (float) (1.0 - smooth(0.0, 0.45, elapsed)));
                }
            }
        }
        return new RainFrame((float) seconds, rainRibbons, rainStars, nearRibbons, nearStars);
    }

    /**
     * Replays the distant streaks with mode 1 and their head stars with mode 0; empty meshes are
     * skipped.
     */
    private static void rain(RainFrame frame, boolean emission) {
        if (!frame.rainRibbons().isEmpty()) {
            BufferBuilder b = beginMeteor(1, frame.seconds(), emission ? 2.4f : 2.0f);
            frame.rainRibbons().draw(b);
            BufferUploader.m_231202_(b.m_231175_());
        }
        if (!frame.rainStars().isEmpty()) {
            BufferBuilder b = beginMeteor(0, frame.seconds(), emission ? 2.5f : 2.0f);
            frame.rainStars().draw(b);
            BufferUploader.m_231202_(b.m_231175_());
        }
    }

    /**
     * Near meshes are null before 10 s, so both are checked before replaying.
     */
    private static void nearRain(RainFrame frame, boolean emission) {
        if (frame.nearRibbons() != null && !frame.nearRibbons().isEmpty()) {
            BufferBuilder b = beginMeteor(1, frame.seconds(), emission ? 2.0f : 1.0f);
            frame.nearRibbons().draw(b);
            BufferUploader.m_231202_(b.m_231175_());
        }
        if (frame.nearStars() != null && !frame.nearStars().isEmpty()) {
            BufferBuilder b = beginMeteor(4, frame.seconds(), emission ? 2.0f : 1.0f);
            frame.nearStars().draw(b);
            BufferUploader.m_231202_(b.m_231175_());
        }
    }

    /**
     * Camera-facing comet ribbon over a list of points, head first. Sides come from TrailPath.side
     * chained from the previous one; the path needs at least two points, since progress divides by
     * size - 1.
     */
    private static void cometRibbon(BufferBuilder b, Matrix4f view, Vec3 camera,
                                    List<Vec3> path, Vec3 look, Vec3 up, double width,
                                    GlowGeometry.Palette color) {
        Vec3 previous = null;
        Vec3 lastOffset = null;
        float lastProgress = 1.0f;
        for (int i = 0; i < path.size(); i++) {
            float progress = 1.0f - i / (float) (path.size() - 1);
            Vec3 tangent = path.get(Math.max(0, i - 1)).m_82546_(path.get(Math.min(path.size() - 1, i + 1)));
            previous = TrailPath.side(tangent, look, up, previous);
            // Narrow at both ends, widest toward the head.
            double profile = 0.08 + 0.92
                    * Math.pow(Math.sin(Math.PI * progress), 0.7)
                    * Math.pow(progress, 0.25);
            // Example: progress 0.5 gives 0.08 + 0.92 × 1 × 0.5^0.25 ≈ 0.854 of the width; both
            // ends fall to 0.08.
            Vec3 offset = previous.m_82490_(width * profile);
            if (i > 0) {
                colored(b, view, camera, path.get(i - 1).m_82546_(lastOffset), color, 1.0f, 2.0f, lastProgress);
                colored(b, view, camera, path.get(i - 1).m_82549_(lastOffset), color, 1.0f, 3.0f, lastProgress);
                colored(b, view, camera, path.get(i).m_82549_(offset), color, 1.0f, 3.0f, progress);
                colored(b, view, camera, path.get(i).m_82546_(offset), color, 1.0f, 2.0f, progress);
            }
            lastOffset = offset;
            lastProgress = progress;
        }
    }

    /**
     * Selects the shader by mode: 3 beam, 5 comet, 6 comet emission, any other the meteor shader;
     * mode is sent as uMode. gain multiplies RGB through ColorModulator. Returns a builder begun
     * in QUADS mode that the caller must finish and upload.
     */
    private static BufferBuilder beginMeteor(int mode, float time, float gain) {
        ShaderInstance shader = mode == 3 ? StarfallShaders.beam
                : mode == 5 ? StarfallShaders.comet : mode == 6 ? StarfallShaders.cometEmission : StarfallShaders.meteor;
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
        shader.m_173356_("ColorModulator").m_5805_(gain, gain, gain, 1.0f);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        return b;
    }

    /**
     * Beam variant of beginMeteor that also sends the layer and the strand floor.
     */
    private static BufferBuilder beginBeam(float time, float gain, float layer) {
        BufferBuilder b = beginMeteor(3, time, gain);
        StarfallShaders.beam.m_173356_("uLayer").m_5985_(layer);
        StarfallShaders.beam.m_173356_("uStrand").m_5985_(BEAM_STRAND_FLOOR);
        return b;
    }

    /** A run of equal-height surface tiles along x; height is in thousandths of a block. */
    private record SurfaceTile(int x, int z, int height, int width) {
        /**
         * Single-cell tile.
         */
        SurfaceTile(int x, int z, int height) {
            this(x, z, height, 1);
        }
    }

    /**
     * Draws the pool surface. The field texture is created or reused, its radii updated for now
     * and bound to unit 4; tiles are rebuilt whenever the texture instance changes; side walls are
     * rebuilt on the first call, when the tick goes backwards, or once 10 ticks have passed.
     */
    private static void residue(List<StarfallPoolEntity> pools, double now, Matrix4f view,
                                 Vec3 camera, boolean emission, StarfallPoolFog.Snapshot fog) {
        if (pools.isEmpty() || StarfallShaders.pool == null) return;
        PoolFieldTexture fields = cachedFields(pools);
        fields.updateRadii(now);
        RenderSystem.setShaderTexture(4, fields.id());
        if (cachedSurfaceTilesOwner != fields) {
            cachedSurfaceTiles = buildSurfaceTiles(pools);
            cachedSurfaceTilesOwner = fields;
            cachedResidueDirty = true;
            cachedResidueRevision++;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        long tick = level.m_46467_();
        if (cachedSidesTick == Long.MIN_VALUE
                || tick < cachedSidesTick || tick - cachedSidesTick >= 10L) {
            // A LinkedHashSet merges walls shared by overlapping pools while keeping their
            // first-seen order for the list copy.
            java.util.LinkedHashSet<StarfallPoolSides.Side> sides = new java.util.LinkedHashSet<>();
            var collision = StarfallPoolSides.collision(level);
            for (StarfallPoolEntity pool : pools) {
                // Each pool's 17 × 17 grid starts 8 blocks below its floored x and z.
                sides.addAll(StarfallPoolSides.build(pool.surface(),
                        Mth.m_14107_(pool.m_20185_()) - 8,
                        Mth.m_14107_(pool.m_20189_()) - 8, collision));
            }
            updateCachedSurfaceSides(sides);
            cachedSidesTick = tick;
        }
        residueGroup(pools, now, view, camera, emission, fields, cachedSurfaceTiles, cachedSurfaceNeedsDepth, fog);
    }

    /** Returns whether the side walls changed and the residue geometry needs re-meshing. */
    static boolean updateCachedSurfaceSides(Set<StarfallPoolSides.Side> sides) {
        // Set.equals ignores order, so the same walls in a new order cause no re-mesh. The copies
        // keep later changes to the caller's set out of the cache.
        if (sides.equals(cachedSurfaceSideSet)) return false;
        cachedSurfaceSideSet = Set.copyOf(sides);
        cachedSurfaceSides = List.copyOf(sides);
        cachedResidueDirty = true;
        cachedResidueRevision++;
        return true;
    }

    /** Package-private for tests. */
    static long cachedResidueRevision() { return cachedResidueRevision; }

    /**
     * Clears the side cache for tests and restarts the revision counter at 0.
     */
    static void resetSideCacheForTest() {
        cachedSurfaceSideSet = Set.of();
        cachedSurfaceSides = List.of();
        cachedResidueDirty = true;
        cachedResidueRevision = 0L;
    }

    /** Creates the replacement, commits it, then closes the previous resource. */
    static <T extends AutoCloseable> T replaceFieldResource(T previous, Supplier<T> factory,
                                                            Runnable onCommit) {
        // If factory throws, onCommit does not run and previous is not closed, so the caller keeps
        // its old resource.
        T next = factory.get();
        onCommit.run();
        if (previous != null) {
            try {
                previous.close();
            } catch (Exception ignored) {
                // Close failures of the old resource are ignored.
            }
        }
        return next;
    }

    /**
     * Returns the field texture for the pool list, rebuilding it when the level changed or the
     * pools no longer match.
     */
    private static PoolFieldTexture cachedFields(List<StarfallPoolEntity> pools) {
        Object level = Minecraft.m_91087_().f_91073_;
        // A level change invalidates the cached textures and geometry.
        if (cachedPoolFields != null && cachedLevel.get() != level) {
            // Same reset as clearPoolCache minus the fog and the frame snapshot; the texture is
            // closed on the render thread.
            PoolFieldTexture old = cachedPoolFields;
            cachedPoolFields = null;
            cachedSurfaceTiles = List.of();
            cachedSurfaceSides = List.of();
            cachedSurfaceSideSet = Set.of();
            cachedSidesTick = Long.MIN_VALUE;
            cachedSurfaceTilesOwner = null;
            cachedSurfaceNeedsDepth = false;
            releaseResidueBuffer();
            if (RenderSystem.isOnRenderThread()) old.close();
            else RenderSystem.recordRenderCall(old::close);
        }
        if (cachedPoolFields == null || !cachedPoolFields.matches(pools)) {
            // The depth prepass is decided before the new texture is built and stored in the
            // commit step; the system property starfall.disableDepthPrepass turns it off.
            boolean needsDepth = !Boolean.getBoolean("starfall.disableDepthPrepass")
                    && hasHeightDiscontinuity(pools);
            cachedPoolFields = replaceFieldResource(cachedPoolFields,
                    () -> new PoolFieldTexture(pools),
                    () -> {
                        // Runs only after the new texture exists: records the level and clears
                        // tiles and sides so residue rebuilds them for it.
                        cachedLevel = new WeakReference<>(level);
                        cachedSurfaceTiles = List.of();
                        cachedSurfaceSides = List.of();
                        cachedSurfaceSideSet = Set.of();
                        cachedSidesTick = Long.MIN_VALUE;
                        cachedSurfaceTilesOwner = null;
                        cachedResidueDirty = true;
                        cachedResidueRevision++;
                        cachedSurfaceNeedsDepth = needsDepth;
                    });
        }
        return cachedPoolFields;
    }

    /** True when neighbouring surface heights differ by more than a quarter block. */
    private static boolean hasHeightDiscontinuity(List<StarfallPoolEntity> pools) {
        // Heights are in thousandths, so 250 is a quarter block; Integer.MIN_VALUE marks cells
        // without a surface and is never compared. Only right and lower neighbours are checked,
        // which covers every adjacent pair once.
        for (StarfallPoolEntity pool : pools) {
            int[] heights = pool.surface();
            // Only full 17 × 17 grids (289 cells) are checked.
            if (heights.length != 289) continue;
            for (int z = 0; z < 17; z++) {
                for (int x = 0; x < 17; x++) {
                    int height = heights[z * 17 + x];
                    if (height == Integer.MIN_VALUE) continue;
                    if (x + 1 < 17) {
                        int neighbor = heights[z * 17 + x + 1];
                        if (neighbor != Integer.MIN_VALUE && Math.abs(height - neighbor) > 250) return true;
                    }
                    if (z + 1 < 17) {
                        int neighbor = heights[(z + 1) * 17 + x];
                        if (neighbor != Integer.MIN_VALUE && Math.abs(height - neighbor) > 250) return true;
                    }
                }
            }
        }
        return false;
    }

    /** Surface tiles over each pool's 17×17 field plus a two-cell margin, clamped to the circular footprint. */
    private static List<SurfaceTile> buildSurfaceTiles(List<StarfallPoolEntity> pools) {
        // A LinkedHashSet drops duplicate tiles where pools overlap at the same height and keeps
        // row-major order, which compactSurfaceTiles needs.
        Set<SurfaceTile> tiles = new java.util.LinkedHashSet<>();
        for (StarfallPoolEntity pool : pools) {
            int x0 = Mth.m_14107_(pool.m_20185_()) - 8;
            int z0 = Mth.m_14107_(pool.m_20189_()) - 8;
            int[] heights = pool.surface();
            if (heights.length != 289) continue;
            // Cells -2..18 cover the grid plus a two-cell margin; cells beyond the grid sample its
            // nearest edge.
            for (int z = -2; z < 19; z++) {
                for (int x = -2; x < 19; x++) {
                    int sx = Math.max(0, Math.min(16, x));
                    int sz = Math.max(0, Math.min(16, z));
                    // Outside the radius, sample the nearest cell inside the circle on the same row.
                    double dx = x0 + x + 0.5 - pool.m_20185_();
                    double dz = z0 + z + 0.5 - pool.m_20189_();
                    // 81 is 9 squared. Example: a pool at x 100.5, z 200.5 gives x0 92 and z0 192;
                    // row z = 0 has rowZ = -8, halfWidth = √17 ≈ 4.12, left = 4 and right = 12, so
                    // cell x = 0 samples column 4.
                    if (dx * dx + dz * dz > 81.0) {
                        double rowZ = z0 + sz + 0.5 - pool.m_20189_();
                        double halfWidth = Math.sqrt(Math.max(0.0,
                                81.0 - rowZ * rowZ));
                        int left = Math.max(0, (int) Math.ceil(
                                pool.m_20185_() - halfWidth - x0 - 0.5));
                        int right = Math.min(16, (int) Math.floor(
                                pool.m_20185_() + halfWidth - x0 - 0.5));
                        sx = Math.max(left, Math.min(right, sx));
                    }
                    int height = heights[sz * 17 + sx];
                    // Cells without a surface produce no tile.
                    if (height == Integer.MIN_VALUE) continue;
                    tiles.add(new SurfaceTile(x0 + x, z0 + z, height));
                }
            }
        }
        return compactSurfaceTiles(tiles);
    }

    /** Merges consecutive equal-height tiles of a row into single runs. */
    private static List<SurfaceTile> compactSurfaceTiles(Set<SurfaceTile> tiles) {
        // Merging needs the tiles of a row to arrive in increasing x, as buildSurfaceTiles adds
        // them. Example: (5, 3, h), (6, 3, h), (7, 3, h) become one run (5, 3, h, 3).
        List<SurfaceTile> rows = new ArrayList<>();
        SurfaceTile run = null;
        for (SurfaceTile tile : tiles) {
            if (run != null && tile.z == run.z && tile.height == run.height
                    && tile.x == run.x + run.width) {
                run = new SurfaceTile(run.x, run.z, run.height, run.width + 1);
                continue;
            }
            if (run != null) rows.add(run);
            run = tile;
        }
        if (run != null) rows.add(run);
        return List.copyOf(rows);
    }

    /**
     * Leaving a server clears every pool cache.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearPoolCache();
    }

    /**
     * Returns early when the level fails its m_5776_ check; otherwise the cache is cleared when
     * the client has no level or the unloading level is the current one, directly on the render
     * thread or through execute.
     */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (!event.getLevel().m_5776_()) return;
        LevelAccessor level = event.getLevel();
        Runnable clear = () -> {
            ClientLevel current = Minecraft.m_91087_().f_91073_;
            if (current == null || current == level) clearPoolCache();
        };
        if (RenderSystem.isOnRenderThread()) clear.run(); else Minecraft.m_91087_().execute(clear);
    }

    /**
     * Binds the pool shader's textures and uniforms and draws the surface geometry, with an
     * optional depth-only pass first. That pass writes the nearest residue depth with GL_LESS and
     * colour writes off; the colour pass then uses GL_LEQUAL, so only fragments at or in front of
     * that depth blend. State is restored in finally even if the depth draw throws.
     */
    private static void residueGroup(List<StarfallPoolEntity> pools, double now, Matrix4f view,
                                     Vec3 camera, boolean emission, PoolFieldTexture fields,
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
        // Age wraps now at 24_000 ticks before converting to seconds, so it stays below 1200.
        shader.m_173356_("Age").m_5985_((float) (now % 24_000.0) / 20.0f);
        shader.m_173356_("CameraPos").m_5889_(
                (float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_);
        // The inverse view is computed into a reused matrix.
        shader.m_173356_("InverseView").m_5679_(RESIDUE_INVERSE_VIEW.set(view).invert());
        shader.m_173356_("RenderEmission").m_5985_(emission ? 1.0f : 0.0f);
        fog.apply(shader);
        shader.m_173350_("PoolFieldTexture", fields.id());
        fields.applyUniforms(shader);
        int count = pools.size();
        shader.m_173356_("FieldCount").m_5985_(count);
        if (depthPrepass) {
            RenderSystem.colorMask(false, false, false, false);
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            RenderSystem.depthFunc(GL11.GL_LESS);
            shader.m_173356_("DepthOnly").m_5985_(1.0f);
            try { drawResidueGeometry(view, camera, tiles); }
            finally {
                shader.m_173356_("DepthOnly").m_5985_(0.0f);
                RenderSystem.colorMask(true, true, true, true);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.depthMask(false);
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
            }
        } else shader.m_173356_("DepthOnly").m_5985_(0.0f);
        // The shader is set again before the colour pass.
        RenderSystem.setShader(() -> shader);
        drawResidueGeometry(view, camera, tiles);
    }

    /**
     * Builds and uploads the quads for tiles and sides. Positions are relative to an origin taken
     * from the first tile, or the first side when there are no tiles, which keeps the float
     * coordinates small. With nothing to draw it records 0 quads and clears the dirty flag without
     * touching the buffer.
     */
    private static void uploadResidueGeometry(List<SurfaceTile> tiles,
                                              List<StarfallPoolSides.Side> sides) {
        int totalQuads = tiles.size() + sides.size();
        if (totalQuads == 0) {
            cachedResidueQuadCount = 0;
            cachedResidueDirty = false;
            return;
        }
        double ox, oy, oz;
        if (!tiles.isEmpty()) {
            SurfaceTile first = tiles.get(0);
            ox = first.x; oy = Math.floor(first.height / 1000.0); oz = first.z;
        } else {
            StarfallPoolSides.Side first = sides.get(0);
            ox = Math.floor(first.xNormal() ? first.plane() : first.from());
            oy = Math.floor(first.bottom());
            oz = Math.floor(first.xNormal() ? first.from() : first.plane());
        }
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        // building tracks whether the builder still needs ending if something throws.
        boolean building = false;
        try {
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            building = true;
            for (SurfaceTile tile : tiles) {
                // Tiles sit 0.04 above their surface height. Example: height 64_500 with origin y
                // 64 gives y = 0.54.
                float y = (float) (tile.height / 1000.0 + 0.04 - oy);
                float x0 = (float) (tile.x - ox), x1 = (float) (tile.x + tile.width - ox);
                float z0 = (float) (tile.z - oz), z1 = (float) (tile.z + 1 - oz);
                b.m_5483_(x0, y, z0).m_7421_(0.0f, 0.0f).m_5752_();
                b.m_5483_(x1, y, z0).m_7421_(0.0f, 0.0f).m_5752_();
                b.m_5483_(x1, y, z1).m_7421_(0.0f, 0.0f).m_5752_();
                b.m_5483_(x0, y, z1).m_7421_(0.0f, 0.0f).m_5752_();
            }
            for (StarfallPoolSides.Side side : sides) {
                float y0 = (float) (side.bottom() - oy);
                float y1 = (float) (side.top() - oy);
                if (side.xNormal()) {
                    float px = (float) (side.plane() - ox);
                    float z0 = (float) (side.from() - oz), z1 = (float) (side.to() - oz);
                    b.m_5483_(px, y0, z0).m_7421_(0.0f, 0.0f).m_5752_();
                    b.m_5483_(px, y0, z1).m_7421_(0.0f, 0.0f).m_5752_();
                    b.m_5483_(px, y1, z1).m_7421_(0.0f, 0.0f).m_5752_();
                    b.m_5483_(px, y1, z0).m_7421_(0.0f, 0.0f).m_5752_();
                } else {
                    float pz = (float) (side.plane() - oz);
                    float x0 = (float) (side.from() - ox), x1 = (float) (side.to() - ox);
                    b.m_5483_(x0, y0, pz).m_7421_(0.0f, 0.0f).m_5752_();
                    b.m_5483_(x1, y0, pz).m_7421_(0.0f, 0.0f).m_5752_();
                    b.m_5483_(x1, y1, pz).m_7421_(0.0f, 0.0f).m_5752_();
                    b.m_5483_(x0, y1, pz).m_7421_(0.0f, 0.0f).m_5752_();
                }
            }
            BufferBuilder.RenderedBuffer rendered = b.m_231175_();
            building = false;
            boolean handedToUpload = false;
            try {
                // The buffer is created once with STATIC usage and reused by later uploads.
                if (cachedResidueBuffer == null) {
                    cachedResidueBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                }
                cachedResidueBuffer.m_85921_();
                handedToUpload = true; // The upload takes ownership of the rendered buffer.
                cachedResidueBuffer.m_231221_(rendered);
                cachedResidueQuadCount = totalQuads;
                cachedResidueOriginX = ox;
                cachedResidueOriginY = oy;
                cachedResidueOriginZ = oz;
                cachedResidueDirty = false;
            } finally {
                // Runs whether or not the upload succeeded; the rendered buffer is released here
                // only if it was never handed to the upload.
                VertexBuffer.m_85931_();
                if (!handedToUpload) rendered.m_231200_();
            }
        } catch (RuntimeException failure) {
            // On a failure the builder is ended and discarded, the buffer released and the
            // exception rethrown, so the next draw rebuilds from scratch.
            try {
                if (building) b.m_231175_().m_231200_();
            } finally {
                releaseResidueBuffer();
            }
            throw failure;
        }
    }

    /** Draws the cached residue buffer, re-uploading it first when dirty or lost. */
    private static void drawResidueGeometry(Matrix4f view, Vec3 camera,
                                            List<SurfaceTile> tiles) {
        // Re-upload when marked dirty, or when quads exist but the buffer has been released.
        if (cachedResidueDirty || cachedResidueQuadCount > 0 && cachedResidueBuffer == null) {
            uploadResidueGeometry(tiles, cachedSurfaceSides);
        }
        if (cachedResidueQuadCount == 0 || cachedResidueBuffer == null) return;
        ShaderInstance shader = StarfallShaders.pool;
        if (shader == null) return;
        // Vertices are origin-relative, so the model-view adds origin minus camera. Example:
        // origin x 1000 with camera x 998.5 translates by 1.5.
        RESIDUE_MODEL_VIEW.set(view).translate(
                (float) (cachedResidueOriginX - camera.f_82479_),
                (float) (cachedResidueOriginY - camera.f_82480_),
                (float) (cachedResidueOriginZ - camera.f_82481_));
        try {
            cachedResidueBuffer.m_85921_();
            cachedResidueBuffer.m_253207_(RESIDUE_MODEL_VIEW, RenderSystem.getProjectionMatrix(), shader);
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Up to 64 rising dust motes, 20 per pool, alpha blended with the dust sprite.
     */
    private static void poolDust(List<StarfallPoolEntity> pools, double now, Matrix4f view,
                                 Vec3 camera, Vec3 right, Vec3 up, StarfallPoolFog.Snapshot fog) {
        ShaderInstance shader = StarfallShaders.poolDust;
        if (pools.isEmpty() || shader == null) return;
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(() -> shader);
        shader.m_173356_("InverseView").m_5679_(new org.joml.Matrix4f(view).invert());
        fog.apply(shader);
        RenderSystem.setShaderTexture(0, POOL_DUST);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        int count = Math.min(64, pools.size() * 20);
        // Rising dust motes spread over the pools, each with a hashed position and phase.
        for (int i = count - 1; i >= 0; i--) {
            // Motes are split over pools in blocks: with two pools count is 40, i 0..19 picks pool
            // 0 and 20..39 pool 1. Walking i downward emits the farther pools first because pools
            // are sorted nearest first.
            StarfallPoolEntity pool = pools.get((int) ((long) i * pools.size() / count));
            double shrink = pool.visualScale(now);
            if (shrink <= 0) continue;
            int[] heights = pool.surface();
            if (heights.length != 289) continue;
            // Addition binds tighter than &, so the sum is masked to 32 bits. Low 16 bits give the
            // phase, the next 16 the angle, and a further mixed 16 bits the radius, whose square
            // root spreads motes evenly over a disk of radius 6.9 × shrink.
            long bits = pool.m_19879_() * 2654435769L + i * 2246822507L & 0xFFFF_FFFFL;
            double phase = (bits & 0xFFFF) / 65_536.0, angle = ((bits >>> 16) & 0xFFFF) * Math.PI * 2.0 / 65_536.0;
            double radius = 6.9 * Math.sqrt(((bits * 1_664_525L + 1_013_904_223L) & 0xFFFF) / 65_536.0) * shrink;
            double x = pool.m_20185_() + Math.cos(angle) * radius, z = pool.m_20189_() + Math.sin(angle) * radius;
            // The surface height comes from the grid cell under the mote, clamped to the 17 × 17
            // grid.
            int sx = Math.max(0, Math.min(16,
                    Mth.m_14107_(x) - Mth.m_14107_(pool.m_20185_()) + 8));
            int sz = Math.max(0, Math.min(16,
                    Mth.m_14107_(z) - Mth.m_14107_(pool.m_20189_()) + 8));
            int height = heights[sz * 17 + sx];
            if (height == Integer.MIN_VALUE) continue;
            // Each mote cycles every 1 / 0.23 ≈ 4.35 s, rising from 0.25 to 2.0 blocks above the
            // surface times shrink, growing, and fading in and out with sin(life × π).
            double life = ((now / 20.0) * 0.23 + phase) % 1.0;
            double y = height / 1000.0 + (0.25 + life * 1.75) * shrink;
            x += Math.sin(life * 3.0 + phase * 17.0) * 0.23 * shrink;
            z += Math.cos(life * 2.0 + phase * 14.0) * 0.17 * shrink;
            double size = (0.95 + ((bits >>> 8) & 0xFF) / 255.0 * 0.50) * (0.65 + life * 0.60) * shrink;
            float alpha = (float) ((0.46 + phase * 0.14) * Math.sin(life * Math.PI));
            // Corners 0..3 map to UV (0, 0), (1, 0), (1, 1), (0, 1), offset from the centre along
            // the camera's right and up.
            for (int corner = 0; corner < 4; corner++) {
                float u = corner == 1 || corner == 2 ? 1.0f : 0.0f;
                float v = corner >= 2 ? 1.0f : 0.0f;
                double rx = (u - 0.5) * size, uy = (v - 0.5) * size;
                b.m_252986_(view, (float) (x - camera.f_82479_ + right.f_82479_ * rx + up.f_82479_ * uy),
                                (float) (y - camera.f_82480_ + right.f_82480_ * rx + up.f_82480_ * uy),
                                (float) (z - camera.f_82481_ + right.f_82481_ * rx + up.f_82481_ * uy))
                        .m_7421_(u, v).m_85950_(0.57f, 0.38f, 0.66f, alpha).m_5752_();
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Draws warning rings for landings between their warning and impact ticks: fade in over 8
     * ticks, fade out over the last 6. Each landing gets a blast-radius ring and a core-radius
     * ring at slightly different heights; finale tracked landings use wider, pinker rings.
     */
    private static void warnings(List<SageStarfallEntity> scenes, double now, Matrix4f view, Vec3 camera) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.defaultBlendFunc();
        for (SageStarfallEntity scene : scenes) {
            for (int round = 0; round < scene.rounds(); round++) {
                for (int m = 0; m < scene.perRound(); m++) {
                    Vec3 center = scene.landing(round, m);
                    if (center == null) continue;
                    double impact = scene.started() + scene.impactTick(round, m);
                    double warning = scene.started() + scene.warningTick(round, m);
                    if (now >= impact || now < warning) continue;
                    float alpha = (float) (smooth(warning, warning + 8, now)
                            * (1.0 - smooth(impact - 6, impact, now)));
                    ring(center.m_82520_(0.0, 0.055, 0.0), scene.blastRadius(), 0.18, view, camera, 0.65f, 0.8f, 1.0f, alpha);
                    ring(center.m_82520_(0.0, 0.06, 0.0), scene.coreRadius(), 0.13, view, camera, 1.0f, 0.45f, 0.8f, alpha);
                }
            }
        }
        for (SageStarfallEntity scene : scenes) {
            if (!scene.finale()) continue;
            for (int round = 0; round < 10; round++) {
                for (Vec3 center : scene.trackedLandings(round)) {
                    double impact = scene.started() + scene.trackedImpactTick(round);
                    double warning = scene.started() + scene.trackedWarningTick(round);
                    if (now >= impact || now < warning) continue;
                    float alpha = (float) (smooth(warning, warning + 8, now)
                            * (1.0 - smooth(impact - 6, impact, now)));
                    ring(center.m_82520_(0.0, 0.055, 0.0), scene.blastRadius(), 0.22,
                            view, camera, 0.95f, 0.55f, 1.0f, alpha);
                    ring(center.m_82520_(0.0, 0.06, 0.0), scene.coreRadius(), 0.15,
                            view, camera, 1.0f, 0.8f, 0.95f, alpha);
                }
            }
        }
    }

    /**
     * Ring expanding at 4 to 18 blocks per unit of elapsed depending on near, never below radius
     * 0.1.
     */
    private static void shock(Vec3 center, double elapsed, float alpha, Matrix4f view, Vec3 camera, float near) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        ring(center.m_82520_(0.0, 0.13, 0.0), Math.max(0.1, elapsed * (4.0f + 14.0f * near)),
                0.22, view, camera, 0.77f, 0.75f, 1.0f, alpha);
    }

    /**
     * Flat annulus of 96 quads from radius to radius + width at the centre's height. Example:
     * radius 12 and width 0.18 span 12 to 12.18 blocks.
     */
    private static void ring(Vec3 center, double radius, double width, Matrix4f view, Vec3 camera,
                             float red, float green, float blue, float alpha) {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        double ox = center.f_82479_ - camera.f_82479_, oy = center.f_82480_ - camera.f_82480_,
                oz = center.f_82481_ - camera.f_82481_;
        double outer = radius + width;
        for (int i = 0; i < 96; i++) {
            double c0 = RING_COS[i], s0 = RING_SIN[i], c1 = RING_COS[i + 1], s1 = RING_SIN[i + 1];
            b.m_252986_(view, (float) (ox + c0 * radius), (float) oy, (float) (oz + s0 * radius)).m_85950_(red, green, blue, alpha).m_5752_();
            b.m_252986_(view, (float) (ox + c1 * radius), (float) oy, (float) (oz + s1 * radius)).m_85950_(red, green, blue, alpha).m_5752_();
            b.m_252986_(view, (float) (ox + c1 * outer), (float) oy, (float) (oz + s1 * outer)).m_85950_(red, green, blue, alpha).m_5752_();
            b.m_252986_(view, (float) (ox + c0 * outer), (float) oy, (float) (oz + s0 * outer)).m_85950_(red, green, blue, alpha).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Vertex with position and UV only, made camera-relative before the view is applied.
     */
    private static void textured(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 position, float u, float v) {
        Vec3 p = position.m_82546_(camera);
        b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_7421_(u, v).m_5752_();
    }

    /**
     * Vertex with colour, alpha and UV, made camera-relative before the view is applied.
     */
    private static void colored(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 position,
                                GlowGeometry.Palette color, float alpha, float u, float v) {
        Vec3 p = position.m_82546_(camera);
        b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(color.red(), color.green(), color.blue(), alpha).m_7421_(u, v).m_5752_();
    }
}

package com.renvivel.goeticlegacy.client.megastructure;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.personalcourt.ClientSkyConfig;
import com.renvivel.goeticlegacy.client.prefab.WorldBoxRenderer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class MegastructureProxyRenderer {

    /**
     * Horizontal range (blocks) for proxy candidates; also the end of the
     * proxy fog ramp.
     */
    private static final double PROXY_MAX = 2200.0;
    /**
     * Angular-diameter cull band: proxies smaller than ~1.5 degrees or larger
     * than ~34 degrees are not drawn.
     */
    private static final double MIN_ANGULAR_DIAMETER = Math.toRadians(1.5);
    private static final double MAX_ANGULAR_DIAMETER = Math.toRadians(34.0);
    /**
     * Cap on how many anchor instances refresh keeps, passed to topByImportance.
     */
    private static final int MAX_STABLE_PROXIES = 12;
    /**
     * Minimum wall-clock interval between proxy list rebuilds while the camera has not moved far.
     */
    private static final long REFRESH_MS = 500L;
    /**
     * Block distance on either horizontal axis that forces a rebuild before REFRESH_MS elapses;
     * e.g. walking from x=100 to x=165 (65 blocks) triggers one.
     */
    private static final int MOVE_REFRESH = 64;
    /**
     * Rock palette shared by every proxy face; per-face mottle modulates
     * around it.
     */
    private static final float[] ROCK_BASE = {0.34F, 0.25F, 0.48F};

    /**
     * Far plane used only while proxy meshes are being drawn.
     */
    private static final float PROXY_FAR_PLANE = 2712.0f;

    /**
     * The dead star ring is an open torus arc around the body, leaned about
     * a hashed axis by a hashed tilt.
     */
    private static final int RING_MAIN_SEG = 18;
    private static final int RING_TUBE_SEG = 6;
    /**
     * Swept angle of the torus in radians; it is less than a full turn of 2π, which leaves a gap
     * whose two ends capRingEnd closes at angles 0 and RING_ARC.
     */
    private static final double RING_ARC = 4.586725274241098;
    /** Fractured continent outer-rim segment count. */
    private static final int CONTINENT_SEG = 12;
    /**
     * Loaded-chunk ratio up to which the proxy stays fully opaque; takeoverFade maps ratios from
     * here to TAKEOVER_FADE_END onto fades from 0 to 1.
     */
    private static final double TAKEOVER_FADE_START = 0.08;
    /**
     * Ratio at and above which fade reaches 1, so a structure whose sampled area is at least 35
     * percent loaded is no longer drawn as a proxy.
     */
    private static final double TAKEOVER_FADE_END = 0.35;
    /**
     * Extra horizontal distance past the render distance inside which the chunk-load check runs;
     * beyond it fade stays 0 and no chunks are queried.
     */
    private static final double TAKEOVER_SCAN = 512.0;

    /** Base regular octahedron, faces wound outward (counter-clockwise). */
    private static final float[][] OCTA_VERTS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1},
    };
    /**
     * Each triple indexes OCTA_VERTS; the first four fan around the +Y apex (index 2) and the last
     * four around -Y (index 3).
     */
    private static final int[][] OCTA_TRIS = {
            {2, 4, 0}, {2, 1, 4}, {2, 5, 1}, {2, 0, 5},
            {3, 0, 4}, {3, 4, 1}, {3, 1, 5}, {3, 5, 0},
    };

    /**
     * The octahedron subdivided once: 6 verts / 8 faces -> 18 verts / 32
     * faces. Edge midpoints are shared between neighbouring faces, so a
     * per-vertex displacement keeps the deformed solid watertight.
     */
    private static final float[][] SUBD_VERTS;
    /**
     * Filled once by the static block below; SUBD_VERTS keeps the six original corners at indices
     * 0 to 5 and appends the midpoints after them.
     */
    private static final int[][] SUBD_TRIS;
    static {
        // Seeding the list with the original corners keeps their indices valid in the new
        // triangles; midVertex appends each new midpoint.
        List<float[]> vs = new ArrayList<>(Arrays.asList(OCTA_VERTS));
        List<int[]> tris = new ArrayList<>();
        // Keyed by undirected edge, so a midpoint shared by two faces is created once; the 12
        // edges give 6 + 12 = 18 vertices.
        Map<Long, Integer> midCache = new HashMap<>();
        for (int[] t : OCTA_TRIS) {
            int a = midVertex(midCache, vs, t[0], t[1]);
            int b = midVertex(midCache, vs, t[1], t[2]);
            int c = midVertex(midCache, vs, t[2], t[0]);
            // Each source triangle splits into three corner triangles and a centre one in the
            // source's winding order, so the 8 faces become 32 that are still wound outward.
            tris.add(new int[] {t[0], a, c});
            tris.add(new int[] {t[1], b, a});
            tris.add(new int[] {t[2], c, b});
            tris.add(new int[] {a, b, c});
        }
        SUBD_VERTS = vs.toArray(new float[0][]);
        SUBD_TRIS = tris.toArray(new int[0][]);
    }

    /**
     * Upper bound per axis on sampled chunk positions, so one takeover check queries at most 7 × 7
     * = 49 chunks however large the structure is.
     */
    private static final int TAKEOVER_GRID_MAX = 7;
    /**
     * Lifetime of a cached fade; within it takeoverFade returns the stored value without touching
     * chunks.
     */
    private static final long TAKEOVER_CACHE_MS = 250L;
    /**
     * Keyed by instance group id, so all instances that share a group share one fade; emptied on a
     * level change, on reaching 64 entries and by clearProxyCaches.
     */
    private static final Map<Long, CachedFade> TAKEOVER_CACHE = new HashMap<>();
    /**
     * Identity hash of the level whose fades are cached; a different level empties TAKEOVER_CACHE.
     */
    private static int lastFadeLevelId = 0;

    /**
     * One cached fade together with the wall-clock time it was computed.
     */
    private record CachedFade(long timestampMs, double fade) {}

    /**
     * The value -1 makes the next refresh run whatever the movement, since now minus -1 is far
     * beyond REFRESH_MS.
     */
    private static long lastRefresh = -1L;
    /**
     * Last refresh position in whole blocks; Integer.MAX_VALUE marks that none has happened yet.
     */
    private static int lastCx = Integer.MAX_VALUE;
    private static int lastCz = Integer.MAX_VALUE;
    /**
     * Anchor instances from the last refresh; empty until a layout arrives and after any clear,
     * which makes renderInternal return early.
     */
    private static List<MegastructureField.Instance> proxyCache = List.of();
    /**
     * Last synced world layout; seed/version pairs are the cache key for the
     * proxy fields.
     */
    private static Layout layout;
    /**
     * Record equality on seed and version lets updateLayout detect a real change.
     */
    private record Layout(long seed, int version) {}

    /**
     * Holds only static members and is never instantiated.
     */
    private MegastructureProxyRenderer() {}

    /** A changed layout drops the proxies. */
    public static void updateLayout(long seed, int version) {
        // A first call always counts as a change, since a record never equals the null starting
        // value.
        Layout next = new Layout(seed, version);
        if (!next.equals(layout)) {
            layout = next;
            // Drops cached proxies and fades, so the next frame rebuilds from the new layout.
            clearProxyCaches();
        }
    }

    /** A stale layout must not paint into the next world or an unsynced server. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // With layout null, refresh returns at once and proxyCache stays empty, so nothing draws
        // until updateLayout is called again.
        layout = null;
        clearProxyCaches();
    }

    /**
     * Puts every cache field back to its starting sentinel, which refresh and takeoverFade read as
     * nothing cached yet.
     */
    private static void clearProxyCaches() {
        proxyCache = List.of();
        lastRefresh = -1L;
        lastCx = Integer.MAX_VALUE;
        lastCz = Integer.MAX_VALUE;
        TAKEOVER_CACHE.clear();
        lastFadeLevelId = 0;
    }

    /**
     * Main world pass: view bob is reapplied only when a shader pack is reported active;
     * Boolean.TRUE.equals treats any other result, null included, as inactive.
     */
    public static void render(RenderLevelStageEvent event) {
        renderInternal(event.getCamera(), event.getProjectionMatrix(), event.getPartialTick(), Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive()), null, null);
    }

    /**
     * Reflection pass for a mirror: it never applies view bob, and it passes the mirror plane so
     * proxies far behind it are dropped.
     */
    public static void renderForMirror(net.minecraft.client.Camera reflectionCamera, org.joml.Matrix4f baseProjection, float partialTick, Vec3 planePoint, Vec3 planeNormal) {
        renderInternal(reflectionCamera, baseProjection, partialTick, false, planePoint, planeNormal);
    }

    /**
     * The two trailing vectors are both set for the mirror pass and both null otherwise; if either
     * is null the plane test is skipped.
     */
    private static void renderInternal(net.minecraft.client.Camera cam, org.joml.Matrix4f projectionMatrix, float partialTick, boolean applyShaderPackViewBob, Vec3 mirrorCeilingPoint, Vec3 mirrorCeilingDown) {
        if (!ClientSkyConfig.lodProxy())
            return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null)
            return;

        // Only the camera's horizontal position steers refresh; the height is read separately for
        // the distance test and the shader.
        double px = cam.m_90583_().f_82479_;
        double pz = cam.m_90583_().f_82481_;
        // Refresh runs before the empty check, so a missing or stale list is rebuilt first.
        refresh(px, pz);
        if (proxyCache.isEmpty())
            return;

        // The options value times 16 serves as the render distance in blocks; e.g. 12 gives 192,
        // and structures nearer than that are left to real terrain.
        double blockDist = mc.f_91066_.m_231984_().m_231551_() * 16.0;
        double camY = cam.m_90583_().f_82480_;
        List<VisibleProxy> visible = selectVisible(level, px, camY, pz, blockDist);
        // Mirror pass only: a proxy is dropped when its centre lies more than one scale length on
        // the negative side of the plane along mirrorCeilingDown; e.g. with scale 50, a signed
        // depth of -60 removes it and -40 keeps it.
        if (mirrorCeilingPoint != null && mirrorCeilingDown != null && !visible.isEmpty()) {
            visible.removeIf(vp -> {
                MegastructureField.Instance inst = vp.instance();
                double signedDepth = (inst.x() - mirrorCeilingPoint.f_82479_) * mirrorCeilingDown.f_82479_
                        + (inst.y() - mirrorCeilingPoint.f_82480_) * mirrorCeilingDown.f_82480_
                        + (inst.z() - mirrorCeilingPoint.f_82481_) * mirrorCeilingDown.f_82481_;
                return signedDepth < -inst.scale();
            });
        }
        if (visible.isEmpty())
            return;
        // Farthest first, so with blending on, nearer translucent proxies are composited over
        // farther ones.
        visible.sort(Comparator.comparingDouble(VisibleProxy::distance).reversed());

        // Paired with restoreMatrices both on the missing-shader return and at the normal end.
        WorldBoxRenderer.MatrixContext ctx = WorldBoxRenderer.prepareMatrices(cam, projectionMatrix);
        if (applyShaderPackViewBob) {
            // Multiplies the bob onto the model-view matrix after prepareMatrices, so it acts on
            // the matrices used for this pass.
            applyViewBob(mc, partialTick);
        }
        // Copy of the projection taken before extendFarPlane changes it in place; the shader
        // receives this unextended matrix.
        org.joml.Matrix4f originalProjection = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix());
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder b = tess.m_85915_();

        ShaderInstance shader = ModShaders.getMegastructureProxyShader();
        // Without the shader nothing is drawn, but the prepareMatrices step must still be undone.
        if (shader == null) {
            WorldBoxRenderer.restoreMatrices(ctx);
            return;
        }
        RenderSystem.setShader(() -> shader);
        // Each uniform may be absent, so each is null-checked and set on its own.
        if (ModShaders.megastructureProxyCameraPos != null) {
            ModShaders.megastructureProxyCameraPos.m_5889_((float) px, (float) camY, (float) pz);
        }
        if (ModShaders.megastructureProxyFogRange != null) {
            // Fog ramp starts at half the current render distance and ends at
            // the proxy range.
            ModShaders.megastructureProxyFogRange.m_7971_(
                    (float) (blockDist * 0.5), (float) PROXY_MAX);
        }
        // Day/night lighting from the game time.
        float gameTime = level.m_46467_() + partialTick;
        // Night blend and sun direction both come from gameTime, which includes partialTick so
        // they move smoothly between ticks.
        if (ModShaders.megastructureProxyNightBlend != null) {
            ModShaders.megastructureProxyNightBlend.m_5985_(
                    com.renvivel.goeticlegacy.client.mindmirror.MindCourtSkyTime.nightBlend(gameTime));
        }
        if (ModShaders.megastructureProxySunDirection != null) {
            ModShaders.megastructureProxySunDirection.m_5889_(
                    com.renvivel.goeticlegacy.client.mindmirror.MindCourtSkyTime.sunX(gameTime),
                    com.renvivel.goeticlegacy.client.mindmirror.MindCourtSkyTime.sunY(gameTime),
                    com.renvivel.goeticlegacy.client.mindmirror.MindCourtSkyTime.sunZ(gameTime));
        }
        if (ModShaders.megastructureProxyOriginalProjMat != null) {
            ModShaders.megastructureProxyOriginalProjMat.m_5679_(originalProjection);
        }

        // Blending is needed because each proxy's alpha is 1 minus its fade.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Culling relies on the outward winding of the meshes; capRingEnd emits each cap in both
        // windings so that one of them survives.
        RenderSystem.enableCull();
        // Real depth testing (and depth writes) so terrain occludes the proxy.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515); // GL_LEQUAL

        // Push the far plane out while the proxies are drawn so distant faces
        // are not clipped.
        extendFarPlane(RenderSystem.getProjectionMatrix(), mc.f_91063_.m_172790_(), PROXY_FAR_PLANE);
        // Depth writes stay on so overlapping proxies in the same batch hide each other.
        RenderSystem.depthMask(true);

        // One batch of independent triangles holds every visible proxy, so each face must emit
        // exactly three vertices.
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_166851_);
        for (VisibleProxy vp : visible) {
            addProxyMesh(b, vp.instance(), vp.fade(), px, camY, pz, blockDist);
        }
        // A single upload and draw for the whole batch, using the shader and state set above.
        BufferUploader.m_231202_(b.m_231175_());

        // Resets depth, cull and blend state after the draw, leaving blending off.
        WorldBoxRenderer.restoreMatrices(ctx);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.depthFunc(515); // GL_LEQUAL
    }

    /**
     * Remaps the projection's clip-space depth from [near, oldFar] to
     * [near, newFar]. Does nothing when oldFar is not finite, not beyond the
     * near plane, or already at least newFar.
     */
    private static void extendFarPlane(org.joml.Matrix4f projection, float oldFar, float newFar) {
        // Fixed near plane; only depth matters, because the x and y terms of the two perspectives
        // below cancel in the product.
        float near = 0.05f;
        // Skips infinite, degenerate or already large far values; e.g. an oldFar of 512 is pushed
        // out to 2712, while 3000 is left alone.
        if (!Float.isFinite(oldFar) || oldFar <= near || oldFar >= newFar) {
            return;
        }
        org.joml.Matrix4f oldPerspective = new org.joml.Matrix4f().setPerspective(1.0f, 1.0f, near, oldFar);
        org.joml.Matrix4f newPerspective = new org.joml.Matrix4f().setPerspective(1.0f, 1.0f, near, newFar);
        // The new perspective times the inverse old one maps old clip space to new;
        // left-multiplied onto the real projection it leaves the x, y and w rows untouched and
        // rewrites z as a mix of the old z and w rows.
        org.joml.Matrix4f depthRemap = newPerspective.mul(oldPerspective.invert());
        // Writes into the caller's matrix in place, which here is the live RenderSystem
        // projection.
        projection.set(depthRemap.mul(new org.joml.Matrix4f(projection)));
    }

    /**
     * Replicates the walking view-bob directly onto the model-view matrix,
     * when view bobbing is enabled and the camera entity is a player.
     */
    private static void applyViewBob(Minecraft mc, float pt) {
        // Returns unchanged when the bob option is off or the camera entity is not a Player.
        if (!mc.f_91066_.m_231830_().m_231551_()
                || !(mc.m_91288_() instanceof Player player)) {
            return;
        }
        float f = player.f_19787_ - player.f_19867_;
        float swung = -(player.f_19787_ + f * pt);
        float bob = Mth.m_14179_(pt, player.f_36099_, player.f_36100_);
        // A translation then Z and X rotations, with 0.017453292 converting degrees to radians;
        // bob scales all four, so a bob of 0 gives an identity matrix.
        org.joml.Matrix4f bobMat = new org.joml.Matrix4f()
            .translate(Mth.m_14031_(swung * (float) Math.PI) * bob * 0.5f,
                       -Math.abs(Mth.m_14089_(swung * (float) Math.PI) * bob), 0.0f)
            .rotateZ(Mth.m_14031_(swung * (float) Math.PI) * bob * 3.0f * 0.017453292F)
            .rotateX(Math.abs(Mth.m_14089_(swung * (float) Math.PI - 0.2f) * bob) * 5.0f * 0.017453292F);
        // The bob is applied before the existing model-view, and the product is copied into the
        // live matrix rather than replacing it.
        org.joml.Matrix4f updatedModelView = bobMat.mul(new org.joml.Matrix4f(RenderSystem.getModelViewMatrix()));
        RenderSystem.getModelViewMatrix().set(updatedModelView);
    }

    /**
     * Carries the computed distance and fade, so sorting and drawing need not recompute them.
     */
    private record VisibleProxy(MegastructureField.Instance instance, double distance, double angularDiameter, double fade) {}

    /**
     * Returns a new mutable list, so the caller may filter it and sort it again.
     */
    private static List<VisibleProxy> selectVisible(ClientLevel level, double camX, double camY, double camZ, double blockDist) {
        List<VisibleProxy> candidates = new ArrayList<>();
        for (MegastructureField.Instance inst : proxyCache) {
            // Only anchors of the three kinds that addProxyMesh has builders for are drawn.
            if (inst.role() != MegastructureField.Role.ANCHOR) continue;
            MegastructureField.ProxyKind kind = inst.proxyKind();
            if (kind != MegastructureField.ProxyKind.OCTAHEDRON
                    && kind != MegastructureField.ProxyKind.DEAD_STAR_RING
                    && kind != MegastructureField.ProxyKind.FRACTURED_CONTINENT) continue;
            double dx = inst.x() - camX;
            double dy = inst.y() - camY;
            double dz = inst.z() - camZ;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Instances whose centre is within one block of the camera are skipped.
            if (distance < 1.0) continue;
            // Only structures beyond the render distance and within the proxy
            // range get a proxy.
            if (horizontal <= blockDist || horizontal > PROXY_MAX) continue;
            // With the band at 1.5 and 34 degrees (about 0.026 and 0.593 radians), a size outside
            // it is dropped.
            double angularDiameter = MegastructureField.angularDiameter(inst, distance);
            if (angularDiameter < MIN_ANGULAR_DIAMETER || angularDiameter > MAX_ANGULAR_DIAMETER) continue;
            double fade = 0.0;
            // Only the near band queries chunks; e.g. at render distance 192, a structure 600
            // blocks away horizontally is checked (600 ≤ 704), while one 800 away keeps fade 0.
            if (horizontal <= blockDist + TAKEOVER_SCAN) {
                fade = takeoverFade(level, inst);
                // A fade this close to 1 gives an alpha near 0, so the proxy is skipped rather
                // than drawn invisibly.
                if (fade >= 0.999) continue;
            }
            candidates.add(new VisibleProxy(inst, distance, angularDiameter, fade));
        }
        // Farthest first; renderInternal sorts again in the same order after the mirror filter.
        candidates.sort((a, b) -> Double.compare(b.distance(), a.distance()));
        return candidates;
    }

    private static double takeoverFade(ClientLevel level, MegastructureField.Instance inst) {
        // Fades from one world must not be reused in another, so a new level identity empties the
        // cache.
        int levelId = System.identityHashCode(level);
        if (levelId != lastFadeLevelId) {
            TAKEOVER_CACHE.clear();
            lastFadeLevelId = levelId;
        }
        long now = System.currentTimeMillis();
        long key = inst.groupId();
        CachedFade cached = TAKEOVER_CACHE.get(key);
        // A hit younger than 250 ms is returned as is; older entries are recomputed and
        // overwritten.
        if (cached != null && (now - cached.timestampMs()) < TAKEOVER_CACHE_MS) {
            return cached.fade();
        }
        // Chunk bounds of the radius footprint; floor keeps negative coordinates right, e.g. x =
        // -5 gives chunk -1.
        int minCX = (int) Math.floor((inst.x() - inst.radius()) / 16.0);
        int maxCX = (int) Math.floor((inst.x() + inst.radius()) / 16.0);
        int minCZ = (int) Math.floor((inst.z() - inst.radius()) / 16.0);
        int maxCZ = (int) Math.floor((inst.z() + inst.radius()) / 16.0);
        int spanX = maxCX - minCX + 1;
        int spanZ = maxCZ - minCZ + 1;
        // Happens only for a negative radius, which is treated as not taken over at all.
        if (spanX <= 0 || spanZ <= 0) return 0.0;
        // Samples up to seven evenly spread columns and rows; e.g. x 1000 with radius 300 spans
        // chunks 43 to 81 (39 wide), so the columns are 43 + round(ix·38/6), running from 43 to
        // 81.
        int nx = Math.min(TAKEOVER_GRID_MAX, spanX);
        int nz = Math.min(TAKEOVER_GRID_MAX, spanZ);
        int loaded = 0;
        int total = nx * nz;
        for (int ix = 0; ix < nx; ix++) {
            int cx = nx == 1 ? minCX : minCX + (int) Math.round((double) ix * (spanX - 1) / (nx - 1));
            for (int iz = 0; iz < nz; iz++) {
                int cz = nz == 1 ? minCZ : minCZ + (int) Math.round((double) iz * (spanZ - 1) / (nz - 1));
                // Counts sampled positions for which the level returns a non-null chunk at the
                // given status.
                if (level.m_6522_(cx, cz, ChunkStatus.f_62326_, false) != null) {
                    loaded++;
                }
            }
        }
        double ratio = (double) loaded / total;
        // E.g. 10 of 49 loaded is a ratio of 0.204, giving (0.204 - 0.08) / 0.27 ≈ 0.46; ratios up
        // to 0.08 give 0 and ratios from 0.35 up give 1.
        double fade = Mth.m_14008_((ratio - TAKEOVER_FADE_START) / (TAKEOVER_FADE_END - TAKEOVER_FADE_START), 0.0, 1.0);
        // Bounds memory by dropping every entry once 64 are held, rather than evicting just one.
        if (TAKEOVER_CACHE.size() >= 64) {
            TAKEOVER_CACHE.clear();
        }
        TAKEOVER_CACHE.put(key, new CachedFade(now, fade));
        return fade;
    }

    private static void refresh(double px, double pz) {
        Layout current = layout;
        // With no layout, proxyCache is left as it is, and it is empty whenever layout is null.
        if (current == null) return;
        long now = System.currentTimeMillis();
        // Whole-block position, not chunk, so MOVE_REFRESH is measured in blocks.
        int cx = (int) Math.floor(px);
        int cz = (int) Math.floor(pz);
        boolean moved = Math.abs(cx - lastCx) > MOVE_REFRESH || Math.abs(cz - lastCz) > MOVE_REFRESH;
        // Skips unless 500 ms have passed or the camera moved more than 64 blocks on either axis.
        if (now - lastRefresh < REFRESH_MS && !moved) {
            return;
        }
        // Timestamp and position are stored before the rebuild, so a failed build is not retried
        // until the next interval or move.
        lastRefresh = now;
        lastCx = cx;
        lastCz = cz;
        // Candidates come from forArea with a radius argument of 2200, narrowed to anchors and
        // then to at most 12 by topByImportance, which bounds the per-frame work in selectVisible.
        List<MegastructureField.Instance> anchorCandidates = MegastructureField.filterByRole(
                MegastructureField.forArea(current.seed(), cx, cz, (int) PROXY_MAX, current.version()),
                MegastructureField.Role.ANCHOR);
        proxyCache = MegastructureField.topByImportance(anchorCandidates, MAX_STABLE_PROXIES);
    }

    // ---- mesh building ---------------------------------------------------

    /** Dispatch to a per-{@link MegastructureField.ProxyKind} proxy; every other kind is the octahedron body. */
    private static void addProxyMesh(BufferBuilder b, MegastructureField.Instance inst, double fade, double camX, double camY, double camZ, double blockDist) {
        // Any kind other than the two named cases, octahedron included, falls to the octahedron
        // builder; selectVisible lets only the three meshed kinds through.
        switch (inst.proxyKind()) {
            case DEAD_STAR_RING -> addDeadStarRing(b, inst, fade, camX, camY, camZ, blockDist);
            case FRACTURED_CONTINENT -> addFracturedContinent(b, inst, fade, camX, camY, camZ, blockDist);
            default -> addOctahedron(b, inst, fade, camX, camY, camZ, blockDist);
        }
    }

    /** Dead star ring: the deformed octahedron rock body ringed by a torus arc. */
    private static void addDeadStarRing(BufferBuilder b, MegastructureField.Instance inst, double fade, double camX, double camY, double camZ, double blockDist) {
        // Body first, then the ring; both derive from the same instance, so shape and colours stay
        // the same between frames.
        addOctahedron(b, inst, fade, camX, camY, camZ, blockDist);
        addRingTorus(b, inst, fade, camX, camY, camZ, blockDist);
    }

    /**
     * Fractured continent: a top + bottom island face swept around a bounded
     * outer face with seeded per-sector radius modulation, so archipelago fields
     * read as jagged chunks rather than circular shapes. Height noise is
     * sampled once at the centre and once per rim vertex.
     */
    private static void addFracturedContinent(BufferBuilder b, MegastructureField.Instance inst, double fade, double camX, double camY, double camZ, double blockDist) {
        // Same seed as the other builders, XORed below with different constants to give
        // independent noise fields.
        long seed = seedOf(inst);
        double r = inst.scale();
        // Slab half-thickness grows with scale; e.g. scale 200 gives 50 blocks above and below the
        // surface and a heightAmp of 40.
        double thickness = 20.0 + r * 0.15;
        double heightAmp = r * 0.2;
        double cx = inst.x();
        double cy = inst.y();
        double cz = inst.z();
        int seg = CONTINENT_SEG;
        // Centre height uses a fixed sample point, so it depends only on the seed; fbmProxy stays
        // within -1 to 1, so the offset stays within heightAmp.
        double centerSurf = fbmProxy(100.0, 0.0, seed ^ 0x5EED0011L) * heightAmp;
        // Top/bottom vertex rings: index 0 = centre, 1..seg = rim.
        double[][] up = new double[seg + 1][];
        double[][] low = new double[seg + 1][];
        up[0] = new double[] {cx, cy + centerSurf + thickness, cz};
        low[0] = new double[] {cx, cy + centerSurf - thickness, cz};
        // Rim vertices sit at 12 evenly spaced angles, 30 degrees apart, starting on +X.
        for (int i = 0; i < seg; i++) {
            double a = (double) i / seg * Math.PI * 2.0;
            double dirX = Math.cos(a);
            double dirZ = Math.sin(a);
            // Angular/seeded radius modulation -> jagged sector boundaries.
            double shape = 0.55 + 0.45 * (0.5 + 0.5 * fbmProxy(dirX * r * 0.004, dirZ * r * 0.004, seed ^ 0x5EED0022L));
            double rad = r * shape;
            // Surface height per rim vertex comes from a separate noise field; top and bottom
            // share it, so the slab keeps a constant thickness.
            double surf = fbmProxy(dirX * rad * 0.008 + 100.0, dirZ * rad * 0.008, seed ^ 0x5EED0033L) * heightAmp;
            double wx = cx + dirX * rad;
            double wz = cz + dirZ * rad;
            up[i + 1] = new double[] {wx, cy + surf + thickness, wz};
            low[i + 1] = new double[] {wx, cy + surf - thickness, wz};
        }
        double[] upN = {0, 1, 0};
        double[] dnN = {0, -1, 0};
        // Each sector emits four triangles (top, bottom and two sides), 48 for the whole
        // continent.
        for (int i = 0; i < seg; i++) {
            // nextI is the rim vertex at angle i and wrapNext the following one, so for i = 11
            // wrapNext is 1 and the last sector closes the loop.
            int nextI = i + 1;
            int wrapNext = ((i + 1) % seg) + 1; // 1..seg (wrap back to first rim vertex)
            // Top face (slightly deformed circle of triangles).
            emitRingFace(b, inst, up[0], up[wrapNext], up[nextI], upN, seed, fade);
            // Bottom face (reversed winding so it faces downward).
            emitRingFace(b, inst, low[0], low[nextI], low[wrapNext], dnN, seed, fade);
            // Side wall: outward-facing normal from centre -> rim of this sector.
            double nx = up[nextI][0] - cx;
            // The normal uses only the sector's first rim vertex, so both side triangles of a
            // sector share one horizontal normal.
            double nz = up[nextI][2] - cz;
            double nl = Math.sqrt(nx * nx + nz * nz);
            // The normal is left unnormalised only when the rim vertex coincides with the centre.
            if (nl > 1.0e-6) { nx /= nl; nz /= nl; }
            double[] side = {nx, 0, nz};
            // These two triangles form the quad between the sector's top and bottom rim edges.
            emitRingFace(b, inst, up[nextI], up[wrapNext], low[wrapNext], side, seed, fade);
            emitRingFace(b, inst, up[nextI], low[wrapNext], low[nextI], side, seed, fade);
        }
    }

    /** The dead star's band as an open torus arc, leaned about a hashed axis. */
    private static void addRingTorus(BufferBuilder b, MegastructureField.Instance inst, double fade, double camX, double camY, double camZ, double blockDist) {
        // The seed only tints the faces here; the ring's placement comes from hash01 of the
        // position.
        long seed = seedOf(inst);
        // Centreline radius is 1.55 scales and tube radius 0.16 scales; e.g. scale 100 gives 155
        // and 16 blocks.
        double ringR = inst.scale() * 1.55;
        double tubeR = inst.scale() * 0.16;
        // Tilt angle and axis are hashed from the instance position.
        double hTilt = hash01(inst.x() * 7.31 + inst.z() * 3.17 + inst.y() * 5.91 + 101.0);
        // Tilt lies between 0.21 and 0.61 radians, since hash01 returns values in [0, 1).
        double tilt = 0.21 + hTilt * 0.40;
        double hx = hash01(inst.x() * 11.7 + inst.z() * 2.3 + inst.y() * 8.9 + 303.0) - 0.5;
        double hy = hash01(inst.x() * 5.1 + inst.z() * 13.7 + inst.y() * 4.3 + 707.0) - 0.5;
        double hz = hash01(inst.x() * 9.9 + inst.z() * 6.1 + inst.y() * 12.7 + 909.0) - 0.5;
        // Each axis component lies in [-0.5, 0.5) before it is divided by al.
        double al = Math.sqrt(hx * hx + hy * hy + hz * hz);
        if (al < 1.0e-6) { hy = 1.0; }
        double[] axis = {hx / al, hy / al, hz / al};
        // Cosine and sine are computed once and reused by every rotateVec call for this ring.
        double c = Math.cos(tilt);
        double s = Math.sin(tilt);
        // 18 arc steps by 6 tube steps make 108 quads, two triangles each.
        for (int i = 0; i < RING_MAIN_SEG; i++) {
            double phi1 = RING_ARC * i / RING_MAIN_SEG;
            double phi2 = RING_ARC * (i + 1) / RING_MAIN_SEG;
            for (int j = 0; j < RING_TUBE_SEG; j++) {
                double th1 = Math.PI * 2.0 * j / RING_TUBE_SEG;
                double th2 = Math.PI * 2.0 * (j + 1) / RING_TUBE_SEG;
                double[] p00 = ringPoint(inst, ringR, tubeR, phi1, th1, axis, c, s);
                double[] p01 = ringPoint(inst, ringR, tubeR, phi1, th2, axis, c, s);
                double[] p10 = ringPoint(inst, ringR, tubeR, phi2, th1, axis, c, s);
                double[] p11 = ringPoint(inst, ringR, tubeR, phi2, th2, axis, c, s);
                // One flat normal per quad, taken at the middle of its arc and tube angles.
                double[] n = ringNormal(phi1 + (phi2 - phi1) / 2.0, th1 + (th2 - th1) / 2.0, axis, c, s);
                emitRingFace(b, inst, p00, p01, p11, n, seed, fade);
                emitRingFace(b, inst, p00, p11, p10, n, seed, fade);
            }
        }
        // Open ring: cap both cut ends so it reads as a closed band.
        capRingEnd(b, inst, ringR, tubeR, 0.0, axis, c, s, seed, fade);
        // The second cap sits at the far end of the swept arc, matching the one at angle 0.
        capRingEnd(b, inst, ringR, tubeR, RING_ARC, axis, c, s, seed, fade);
    }

    /**
     * Fan of triangles from the tube's cross-section centre to its rim at arc angle phi.
     */
    private static void capRingEnd(BufferBuilder b, MegastructureField.Instance inst, double ringR, double tubeR, double phi, double[] axis, double c, double s, long seed, double fade) {
        int seg = RING_TUBE_SEG;
        double[] ctr = rotateVec(ringR * Math.cos(phi), 0, ringR * Math.sin(phi), axis, c, s);
        double cx = inst.x() + ctr[0], cy = inst.y() + ctr[1], cz = inst.z() + ctr[2];
        // Direction of the centreline at phi, rotated like the points, used as the cap normal.
        double[] tan = rotateVec(-Math.sin(phi), 0, Math.cos(phi), axis, c, s);
        double nl = Math.sqrt(tan[0] * tan[0] + tan[1] * tan[1] + tan[2] * tan[2]);
        if (nl > 1.0e-6) { tan[0] /= nl; tan[1] /= nl; tan[2] /= nl; }
        // seg + 1 rim points let the fan close, since the last point at 2π repeats the first.
        double[][] rim = new double[seg + 1][];
        for (int i = 0; i <= seg; i++) {
            double th = Math.PI * 2.0 * i / seg;
            rim[i] = ringPoint(inst, ringR, tubeR, phi, th, axis, c, s);
        }
        // Emits the cap twice with opposite winding and normal, so whichever side faces out
        // survives back-face culling; one loop thus serves both ends.
        for (int side = 0; side < 2; side++) {
            double sf = side == 0 ? 1.0 : -1.0;
            double[] n = {tan[0] * sf, tan[1] * sf, tan[2] * sf};
            for (int i = 0; i < seg; i++) {
                emitRingFace(b, inst, new double[] {cx, cy, cz}, rim[i + 1 - side], rim[i + side], n, seed, fade);
            }
        }
    }

    /**
     * Takes the point at arc angle phi on a circle of radius ringR in the XZ plane, offsets it by
     * tubeR along the tube direction at theta, then leans it by the rotation and moves it to the
     * instance centre.
     */
    private static double[] ringPoint(MegastructureField.Instance inst, double ringR, double tubeR, double phi, double theta, double[] axis, double c, double s) {
        double cx = ringR * Math.cos(phi);
        double cz = ringR * Math.sin(phi);
        double ox = Math.cos(phi) * Math.cos(theta);
        double oy = Math.sin(theta);
        double oz = Math.sin(phi) * Math.cos(theta);
        double[] r = rotateVec(cx + ox * tubeR, oy * tubeR, cz + oz * tubeR, axis, c, s);
        return new double[] {inst.x() + r[0], inst.y() + r[1], inst.z() + r[2]};
    }

    /**
     * Same offset direction as ringPoint without translation; its length is 1 for any angles, and
     * rotation keeps it so.
     */
    private static double[] ringNormal(double phi, double theta, double[] axis, double c, double s) {
        double ox = Math.cos(phi) * Math.cos(theta);
        double oy = Math.sin(theta);
        double oz = Math.sin(phi) * Math.cos(theta);
        return rotateVec(ox, oy, oz, axis, c, s);
    }

    /** Rodrigues rotation about the axis {@code ax}. */
    private static double[] rotateVec(double x, double y, double z, double[] ax, double c, double s) {
        // Same formula as rotate, but with c and s passed in so one pair can serve many points.
        double t = 1.0 - c;
        double qx = ax[0], qy = ax[1], qz = ax[2];
        double rx = (t * qx * qx + c) * x + (t * qx * qy - s * qz) * y + (t * qx * qz + s * qy) * z;
        double ry = (t * qx * qy + s * qz) * x + (t * qy * qy + c) * y + (t * qy * qz - s * qx) * z;
        double rz = (t * qx * qz - s * qy) * x + (t * qy * qz + s * qx) * y + (t * qz * qz + c) * z;
        return new double[] {rx, ry, rz};
    }

    /** Emit one rock face with hashed colour mottle and a flat normal. */
    private static void emitRingFace(BufferBuilder b, MegastructureField.Instance inst, double[] a, double[] bb, double[] c, double[] n, long seed, double fade) {
        // The mottle hashes the x and y of the three corners plus the seed; z takes no part in it.
        double m = hash01(a[0] * 3.7 + bb[0] * 7.3 + c[0] * 11.9 + a[1] * 5.3 + bb[1] * 9.1 + c[1] * 13.7 + seed);
        // Brightness factor in [0.9, 1.1), so colours vary by about 10 percent around ROCK_BASE.
        float mottle = (float) (0.9 + 0.2 * m);
        float r = ROCK_BASE[0] * mottle;
        float g = ROCK_BASE[1] * mottle;
        float bl = ROCK_BASE[2] * mottle;
        // Fully opaque at fade 0 and fully transparent at fade 1.
        float ta = (float) (1.0 - fade);
        vertex(b, a[0], a[1], a[2], r, g, bl, ta, n[0], n[1], n[2]);
        vertex(b, bb[0], bb[1], bb[2], r, g, bl, ta, n[0], n[1], n[2]);
        vertex(b, c[0], c[1], c[2], r, g, bl, ta, n[0], n[1], n[2]);
    }

    /**
     * The octahedron proxy body (also the dead star's core). Each face is
     * emitted with a flat normal and a small per-face colour mottle around
     * the rock palette.
     */
    private static void addOctahedron(BufferBuilder b, MegastructureField.Instance inst, double fade, double camX, double camY, double camZ, double blockDist) {
        // Builds the irregular body from SUBD_VERTS, rotating each vertex by the instance rotation
        // before displacing it.
        long seed = seedOf(inst);
        // Hashed radial displacement of the subdivided vertices makes the
        // body an irregular rock. Vertices are shared with all faces that
        // touch them, so one displaced position per vertex keeps the deformed
        // solid watertight.
        double[][] verts = new double[SUBD_VERTS.length][];
        for (int i = 0; i < SUBD_VERTS.length; i++) {
            double[] p = rotate(SUBD_VERTS[i], inst);
            // The hash takes the rotated position, so the displacement pattern turns with the
            // shape.
            double h = hash01(p[0] * 12.9898 + p[1] * 78.233 + p[2] * 37.719 + seed);
            // Displacement amplitude grows with scale up to 180 and then caps; e.g. scale 90 gives
            // 0.0675, scaling each vertex by a factor in [0.865, 1.135).
            double amp = 0.055 + 0.025 * Math.min(1.0, inst.scale() / 180.0);
            double s = 1.0 + (h - 0.5) * 2.0 * amp;
            verts[i] = new double[] {p[0] * s, p[1] * s, p[2] * s};
        }
        // All 32 subdivided triangles are emitted; emitFace scales and translates the unit-space
        // vertices.
        for (int[] tri : SUBD_TRIS) {
            emitFace(b, inst, verts, tri, ROCK_BASE, seed, fade, camX, camY, camZ, blockDist);
        }
    }

    /**
     * verts are in unit space around the origin; each corner is scaled by inst.scale() and moved
     * to the instance centre only when emitted.
     */
    private static void emitFace(BufferBuilder b, MegastructureField.Instance inst, double[][] verts, int[] t, float[] base, long seed, double fade, double camX, double camY, double camZ, double blockDist) {
        double[] v0 = verts[t[0]];
        double[] v1 = verts[t[1]];
        double[] v2 = verts[t[2]];
        double cx = inst.x(), cy = inst.y(), cz = inst.z();
        double r = inst.scale();

        // Flat face normal: normalized cross(v1 - v0, v2 - v0).
        double mx = cx + (v0[0] + v1[0] + v2[0]) / 3.0 * r;
        double my = cy + (v0[1] + v1[1] + v2[1]) / 3.0 * r;
        double mz = cz + (v0[2] + v1[2] + v2[2]) / 3.0 * r;
        // The normal is taken from the unscaled vertices, since uniform scaling does not change
        // its direction.
        double e1x = v1[0] - v0[0], e1y = v1[1] - v0[1], e1z = v1[2] - v0[2];
        double e2x = v2[0] - v0[0], e2y = v2[1] - v0[1], e2z = v2[2] - v0[2];
        double nx = e1y * e2z - e1z * e2y;
        double ny = e1z * e2x - e1x * e2z;
        double nz = e1x * e2y - e1y * e2x;
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate triangle keeps its near-zero normal instead of dividing by zero.
        if (nl > 1.0e-6) {
            nx /= nl;
            ny /= nl;
            nz /= nl;
        }

        // Per-face hashed colour mottle around the palette.
        double m = hash01(v0[0] * 3.7 + v1[0] * 7.3 + v2[0] * 11.9 + v0[1] * 5.3 + v1[1] * 9.1 + v2[1] * 13.7 + seed);
        // Same mottle hash and range as emitRingFace, so octahedron and ring faces match in tone.
        float mottle = (float) (0.9 + 0.2 * m);
        float cr = base[0] * mottle;
        float cg = base[1] * mottle;
        float cb = base[2] * mottle;
        // One alpha shared by all three corners of the face.
        float ca = (float) (1.0 - fade);
        vertex(b, cx + v0[0] * r, cy + v0[1] * r, cz + v0[2] * r, cr, cg, cb, ca, nx, ny, nz);
        vertex(b, cx + v1[0] * r, cy + v1[1] * r, cz + v1[2] * r, cr, cg, cb, ca, nx, ny, nz);
        vertex(b, cx + v2[0] * r, cy + v2[1] * r, cz + v2[2] * r, cr, cg, cb, ca, nx, ny, nz);
    }

    /**
     * The chained calls take position, colour and normal in turn; each call produces one vertex of
     * the current triangle.
     */
    private static void vertex(BufferBuilder b, double x, double y, double z, float r, float g, float bl, float a, double nx, double ny, double nz) {
        b.m_5483_(x, y, z).m_85950_(r, g, bl, a).m_5601_((float) nx, (float) ny, (float) nz).m_5752_();
    }

    /**
     * Mixes the position, the integer-truncated scale and the type ordinal into one long, so
     * instances that differ in these usually get different seeds.
     */
    private static long seedOf(MegastructureField.Instance inst) {
        long h = Double.doubleToLongBits(inst.x() * 1.7 + inst.y() * 3.1 + inst.z() * 5.3);
        h ^= ((long) inst.scale()) * -7046029254386353131L;
        h ^= inst.type().ordinal() * -4658895280553007687L;
        return h;
    }

    /**
     * Returns the fractional part of a scaled sine, a value in [0, 1) that changes sharply for
     * nearby inputs.
     */
    private static double hash01(double x) {
        double s = Math.sin(x) * 43758.5453123;
        return s - Math.floor(s);
    }

    /** Smooth 2D value noise in [0, 1]. */
    private static double valueNoise2(double x, double z, long seed) {
        // floor keeps negative coordinates in the correct cell.
        int xi = (int) Math.floor(x);
        int zi = (int) Math.floor(z);
        double xf = x - xi;
        double zf = z - zi;
        // Smoothstep weights give zero slope at cell edges; e.g. xf 0.5 gives u 0.5, and xf 0.25
        // gives 0.156.
        double u = xf * xf * (3.0 - 2.0 * xf);
        double v = zf * zf * (3.0 - 2.0 * zf);
        double a = hash2(xi, zi, seed);
        double b = hash2(xi + 1, zi, seed);
        double c = hash2(xi, zi + 1, seed);
        double d = hash2(xi + 1, zi + 1, seed);
        // Bilinear blend of the four corner hashes; it stays in [0, 1) because every weight is
        // non-negative.
        return a + (b - a) * u + (c - a) * v + (a - b - c + d) * u * v;
    }

    /**
     * Three octaves at amplitudes 0.5, 0.25 and 0.125 with doubling frequency; dividing by their
     * sum, 0.875, keeps the result in [-1, 1).
     */
    private static double fbmProxy(double x, double z, long seed) {
        double sum = 0.0;
        double amp = 0.5;
        double freq = 1.0;
        double norm = 0.0;
        for (int o = 0; o < 3; o++) {
            // Each octave shifts the seed by 1013, so the octaves are not scaled copies of one
            // another.
            sum += amp * (valueNoise2(x * freq, z * freq, seed + o * 1013L) * 2.0 - 1.0);
            norm += amp;
            amp *= 0.5;
            freq *= 2.0;
        }
        return sum / norm;
    }

    /**
     * Integer hash of a lattice point: the coordinates are multiplied by constants, XORed with the
     * seed, then mixed by shifts and multiplies.
     */
    private static double hash2(int x, int z, long seed) {
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ seed;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits times 2^-53 give a double in [0, 1).
        return ((h >>> 11) * (1.0 / (1L << 53)));
    }

    /** Rotates a unit-sphere vertex by the instance's axis-angle rotation. */
    private static double[] rotate(float[] v, MegastructureField.Instance inst) {
        // Rodrigues rotation by inst.angle() about (ax, ay, az); it is a pure rotation only when
        // that axis has unit length.
        double qx = inst.ax();
        double qy = inst.ay();
        double qz = inst.az();
        double a = inst.angle();
        double c = Math.cos(a);
        double s = Math.sin(a);
        double t = 1.0 - c;
        double x = v[0], y = v[1], z = v[2];
        double rx = (t * qx * qx + c) * x + (t * qx * qy - s * qz) * y + (t * qx * qz + s * qy) * z;
        double ry = (t * qx * qy + s * qz) * x + (t * qy * qy + c) * y + (t * qy * qz - s * qx) * z;
        double rz = (t * qx * qz - s * qy) * x + (t * qy * qz + s * qx) * y + (t * qz * qz + c) * z;
        return new double[] {rx, ry, rz};
    }

    /** Edge midpoint vertex, de-duplicated by the undirected edge. */
    private static int midVertex(Map<Long, Integer> cache, List<float[]> vs, int i, int j) {
        // Ordering the pair gives edges (a, b) and (b, a) the same key; lo * 1000 + hi stays
        // unique while indices are below 1000.
        int lo = Math.min(i, j);
        int hi = Math.max(i, j);
        long key = lo * 1000L + hi;
        Integer e = cache.get(key);
        if (e != null) return e;
        float[] a = vs.get(i);
        float[] b = vs.get(j);
        float mx = (a[0] + b[0]) / 2f;
        float my = (a[1] + b[1]) / 2f;
        float mz = (a[2] + b[2]) / 2f;
        // The new midpoint is appended, so its index is the list size minus one.
        vs.add(new float[] {mx, my, mz});
        int idx = vs.size() - 1;
        cache.put(key, idx);
        return idx;
    }
}

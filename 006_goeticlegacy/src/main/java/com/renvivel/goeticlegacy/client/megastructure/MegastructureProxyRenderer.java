package com.renvivel.goeticlegacy.client.megastructure;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.mindmirror.MindCourtSkyTime;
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

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-side LOD proxies for far megastructures.
 *
 * <p>Only distant {@link MegastructureField.Role#ANCHOR} bodies with a proxy
 * shape (octahedra, dead-star rings, fractured continents) are drawn here.
 */
@OnlyIn(Dist.CLIENT)
public final class MegastructureProxyRenderer {

    /**
     * Horizontal cutoff in blocks. It is both the proxy search radius and the fog end distance.
     */
    private static final double PROXY_MAX = 2200.0;
    /**
     * Minimum on-screen angular diameter (radians), 1.5°. Bodies smaller
     * than this on screen are not drawn at all.
     */
    private static final double MIN_ANGULAR_DIAMETER = Math.toRadians(1.5);
    /**
     * Maximum on-screen angular diameter before the proxy is dropped.
     * Otherwise a large body could grow huge once the player is standing
     * almost on top of it and cover the screen.
     */
    private static final double MAX_ANGULAR_DIAMETER = Math.toRadians(34.0);
    /**
     * Cap on how many anchors refresh keeps, ranked by importance.
     */
    private static final int MAX_STABLE_PROXIES = 12;
    /**
     * Time-based refresh interval. A move of more than MOVE_REFRESH blocks on either axis also
     * forces a refresh.
     */
    private static final long REFRESH_MS = 500L;
    private static final int MOVE_REFRESH = 64;

    // Base rock color.
    private static final float[] ROCK_BASE = new float[] { 0.34F, 0.25F, 0.48F };
    /**
     * Kept above PROXY_MAX so a body's extent past its center still lands in front of the far
     * plane.
     */
    private static final float PROXY_FAR_PLANE = 2712.0F;

    /**
     * Dead-star ring torus tessellation. The ring extends to roughly
     * (1.55 + 0.16) × scale = 1.71 × scale from the body center.
     */
    private static final int RING_MAIN_SEG = 18;
    private static final int RING_TUBE_SEG = 6;
    // Sweep of the broken ring arc, ~263°.
    private static final double RING_ARC = 4.586725274241098;

    /**
     * Continent ring segments. Higher = smoother perimeter. 12 keeps the
     * silhouette irregular enough to read as a landmass, while the
     * top + bottom faces close the slab into a real lathe form.
     */
    private static final int CONTINENT_SEG = 12;

    /**
     * Loaded-footprint fraction where the fade begins. Example: a ratio of 0.2 gives (0.2 − 0.08)
     * / 0.27 ≈ 0.44 fade.
     */
    private static final double TAKEOVER_FADE_START = 0.08;
    private static final double TAKEOVER_FADE_END = 0.35;
    /**
     * The takeover fade is only evaluated for bodies within this many blocks beyond render
     * distance. Farther ones always get fade 0.
     */
    private static final double TAKEOVER_SCAN = 512.0;

    // Unit octahedron
    private static final float[][] OCTA_VERTS = {
            { 1F, 0F, 0F }, { -1F, 0F, 0F }, { 0F, 1F, 0F },
            { 0F, -1F, 0F }, { 0F, 0F, 1F }, { 0F, 0F, -1F }
    };
    private static final int[][] OCTA_TRIS = {
            { 2, 4, 0 }, { 2, 1, 4 }, { 2, 5, 1 }, { 2, 0, 5 },
            { 3, 0, 4 }, { 3, 4, 1 }, { 3, 1, 5 }, { 3, 5, 0 }
    };
    /**
     * One-level subdivided octahedron: 6 base verts + 12 midpoints = 18
     * verts, 32 triangles. Computed once in the static initializer so
     * addOctahedron() does not re-subdivide the mesh per frame.
     */
    private static final float[][] SUBD_VERTS;
    private static final int[][] SUBD_TRIS;
    static {
        // Starts with the 6 base vertices. midVertex appends the edge midpoints after them.
        List<float[]> vs = new ArrayList<>(Arrays.asList(OCTA_VERTS));
        List<int[]> tris = new ArrayList<>();
        // Shared edges are looked up here, so each of the 12 edges gets exactly one midpoint
        // instead of one per adjacent triangle.
        Map<Long, Integer> midCache = new HashMap<>();
        for (int[] t : OCTA_TRIS) {
            int a = midVertex(midCache, vs, t[0], t[1]);
            int b = midVertex(midCache, vs, t[1], t[2]);
            int c = midVertex(midCache, vs, t[2], t[0]);
            // Each triangle is split into 3 corner triangles plus the middle one, all keeping the
            // parent's winding: 8 × 4 = 32 triangles.
            tris.add(new int[] { t[0], a, c });
            tris.add(new int[] { t[1], b, a });
            tris.add(new int[] { t[2], c, b });
            tris.add(new int[] { a, b, c });
        }
        SUBD_VERTS = vs.toArray(new float[0][]);
        SUBD_TRIS = tris.toArray(new int[0][]);
    }

    /**
     * -1 makes the time check pass on the very first call, so the cache always fills on the first
     * frame.
     */
    private static long lastRefresh = -1L;
    private static int lastCx = Integer.MAX_VALUE;
    private static int lastCz = Integer.MAX_VALUE;
    private static List<MegastructureField.Instance> proxyCache = List.of();
    /**
     * 0 means "not synced". worldSeed then falls back to the integrated server's seed.
     */
    private static long syncedSeed = 0L;

    private MegastructureProxyRenderer() {
    }

    public static void setSyncedSeed(long seed) {
        syncedSeed = seed;
    }

    public static void render(RenderLevelStageEvent event) {
        if (!ClientSkyConfig.lodProxy()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }

        Camera cam = event.getCamera();
        double px = cam.m_90583_().f_82479_;
        double pz = cam.m_90583_().f_82481_;
        refresh(mc, level, px, pz);
        if (proxyCache.isEmpty()) {
            return;
        }

        double blockDist = mc.f_91066_.m_231984_().m_231551_().intValue() * 16.0;
        double camY = cam.m_90583_().f_82480_;
        List<VisibleProxy> visible = selectVisible(level, px, camY, pz, blockDist);
        if (visible.isEmpty()) {
            return;
        }
        // Paint far-to-near so accidental 3D overlap resolves as
        // "front silhouette wins".
        visible.sort(Comparator.comparingDouble(VisibleProxy::distance).reversed());

        WorldBoxRenderer.MatrixContext ctx = WorldBoxRenderer.prepareMatrices(event);
        // With a shader pack active, re-apply the view-bob transform so the
        // proxies line up with the bobbed world.
        if (Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
            applyViewBob(mc, event.getPartialTick());
        }
        // Copy taken before extendFarPlane mutates the live projection, so the shader still
        // receives the unextended matrix.
        Matrix4f originalProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder builder = tess.m_85915_();
        ShaderInstance proxyShader = ModShaders.getMegastructureProxyShader();
        // prepareMatrices and possibly applyViewBob have already changed the matrices, so they
        // must be restored before bailing out.
        if (proxyShader == null) {
            WorldBoxRenderer.restoreMatrices(ctx);
            return;
        }
        RenderSystem.setShader(() -> proxyShader);
        if (ModShaders.megastructureProxyCameraPos != null) {
            ModShaders.megastructureProxyCameraPos.m_5889_((float) px, (float) camY, (float) pz);
        }
        if (ModShaders.megastructureProxyFogRange != null) {
            ModShaders.megastructureProxyFogRange.m_7971_(
                    (float) (blockDist * 0.5),
                    (float) PROXY_MAX);
        }
        // Game time plus partial tick gives the sky functions a smooth per-frame value.
        float shaderTime = level.m_46467_() + event.getPartialTick();
        if (ModShaders.megastructureProxyNightBlend != null) {
            ModShaders.megastructureProxyNightBlend.m_5985_(
                    MindCourtSkyTime.nightBlend(shaderTime));
        }
        if (ModShaders.megastructureProxySunDirection != null) {
            ModShaders.megastructureProxySunDirection.m_5889_(
                    MindCourtSkyTime.sunX(shaderTime),
                    MindCourtSkyTime.sunY(shaderTime),
                    MindCourtSkyTime.sunZ(shaderTime));
        }
        if (ModShaders.megastructureProxyOriginalProjMat != null) {
            ModShaders.megastructureProxyOriginalProjMat.m_5679_(originalProjection);
        }
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Cull back faces so the proxy reads as solid rather than a translucent
        // volume.
        RenderSystem.enableCull();
        // Write depth so the proxy occludes the terrain horizon behind it,
        // and temporarily extend only the far plane so the proxy can draw
        // past the normal chunk render distance.
        RenderSystem.enableDepthTest();
        // 515 is GL_LEQUAL, so equal-depth fragments still pass.
        RenderSystem.depthFunc(515);
        // This mutates RenderSystem's projection in place. restoreMatrices below must run on every
        // path after this point.
        extendFarPlane(RenderSystem.getProjectionMatrix(), mc.f_91063_.m_172790_(), PROXY_FAR_PLANE);
        RenderSystem.depthMask(true);

        builder.m_166779_(
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.f_166851_);
        for (VisibleProxy proxy : visible) {
            addProxyMesh(builder, proxy.instance(), proxy.fade(), px, camY, pz, blockDist);
        }
        // All visible proxies go into one TRIANGLES batch, which is why the far-to-near sort above
        // matters for blending.
        BufferUploader.m_231202_(builder.m_231175_());
        WorldBoxRenderer.restoreMatrices(ctx);
        // Put the depth, cull, blend and depth-func state back so later stages start from the
        // usual defaults.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.depthFunc(515);
    }

    private static void extendFarPlane(Matrix4f projection, float oldFar, float newFar) {
        final float near = 0.05F;
        // Leave the matrix alone if the current far plane is unusable (non-finite or not beyond
        // near) or already reaches newFar. A remap in that case would shrink the range or divide
        // by a degenerate matrix.
        if (!Float.isFinite(oldFar) || oldFar <= near || oldFar >= newFar) {
            return;
        }
        Matrix4f oldPerspective = new Matrix4f().setPerspective(1.0F, 1.0F, near, oldFar);
        Matrix4f newPerspective = new Matrix4f().setPerspective(1.0F, 1.0F, near, newFar);
        // Same fov and aspect in both matrices, so newPerspective × inverse(oldPerspective)
        // differs from identity only in the depth rows. Left-multiplying remaps clip depth from
        // the old far plane to the new one and leaves x/y projection untouched.
        Matrix4f depthRemap = newPerspective.mul(oldPerspective.invert());
        projection.set(depthRemap.mul(new Matrix4f(projection)));
    }

    /**
     * Apply Minecraft's view-bob transform directly onto the RenderSystem
     * modelview matrix. Does nothing if view bobbing is off or the camera
     * entity is not a player.
     */
    private static void applyViewBob(Minecraft mc, float partialTick) {
        if (!mc.f_91066_.m_231830_().m_231551_()) return;
        if (!(mc.m_91288_() instanceof Player player)) return;
        float walkDelta = player.f_19787_ - player.f_19867_;
        float phase = -(player.f_19787_ + walkDelta * partialTick);
        float amplitude = net.minecraft.util.Mth.m_14179_(partialTick, player.f_36099_, player.f_36100_);
        org.joml.Matrix4f bob = new org.joml.Matrix4f()
                .translate(
                        net.minecraft.util.Mth.m_14031_(phase * (float) Math.PI) * amplitude * 0.5F,
                        -Math.abs(net.minecraft.util.Mth.m_14089_(phase * (float) Math.PI) * amplitude),
                        0.0F)
                .rotateZ(net.minecraft.util.Mth.m_14031_(phase * (float) Math.PI) * amplitude * 3.0F
                        * ((float) Math.PI / 180.0F))
                .rotateX(Math.abs(net.minecraft.util.Mth.m_14089_(phase * (float) Math.PI - 0.2F)
                        * amplitude) * 5.0F * ((float) Math.PI / 180.0F));
        // Result is bob × current modelview.
        bob.mul(new org.joml.Matrix4f(RenderSystem.getModelViewMatrix()));
        RenderSystem.getModelViewMatrix().set(bob);
    }

    private record VisibleProxy(
            MegastructureField.Instance instance,
            double distance,
            double angularDiameter,
            double fade) {
    }

    /**
     * Picks the bodies that are large enough on screen to deserve a LOD
     * proxy. Compares on-screen angular size rather than pure distance,
     * since per-type scales vary widely. Anything too small or too large
     * on screen is skipped.
     */
    private static List<VisibleProxy> selectVisible(
            ClientLevel level,
            double camX, double camY, double camZ,
            double blockDist) {
        List<VisibleProxy> candidates = new ArrayList<>();
        for (MegastructureField.Instance inst : proxyCache) {
            if (inst.role() != MegastructureField.Role.ANCHOR) {
                continue;
            }
            MegastructureField.ProxyKind proxyKind = inst.proxyKind();
            if (proxyKind != MegastructureField.ProxyKind.OCTAHEDRON
                    && proxyKind != MegastructureField.ProxyKind.DEAD_STAR_RING
                    && proxyKind != MegastructureField.ProxyKind.FRACTURED_CONTINENT) {
                continue;
            }
            double dx = inst.x() - camX;
            double dy = inst.y() - camY;
            double dz = inst.z() - camZ;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Bodies inside chunk render distance are skipped because real terrain covers them
            // there. distance < 1 keeps angularDiameter away from a near-zero divisor.
            if (distance < 1.0 || horizontal <= blockDist || horizontal > PROXY_MAX) {
                continue;
            }
            double angular = MegastructureField.angularDiameter(inst, distance);
            if (angular < MIN_ANGULAR_DIAMETER || angular > MAX_ANGULAR_DIAMETER) {
                continue;
            }
            // Smooth takeover fade — near the view distance, fade the proxy's
            // alpha out as the loaded chunk fraction of its footprint rises
            // from ~8% to ~35%.
            double fade = 0.0;
            if (horizontal <= blockDist + TAKEOVER_SCAN) {
                fade = takeoverFade(level, inst);
                // Near-complete coverage drops the proxy instead of drawing it at almost zero
                // alpha.
                if (fade >= 0.999) {
                    // Fully replaced by loaded chunks — skip the proxy
                    // entirely so it never z-fights with real geometry.
                    continue;
                }
            }
            candidates.add(new VisibleProxy(inst, distance, angular, fade));
        }
        // Farthest first. render sorts the same way again before drawing.
        candidates.sort((a, b) -> Double.compare(b.distance(), a.distance()));
        return candidates;
    }

    /**
     * Continuous takeover fade in [0..1]: 0 = render the proxy at full alpha,
     * 1 = live chunks cover the footprint enough that the proxy should be
     * gone. Linear ramp between {@link #TAKEOVER_FADE_START} loaded fraction
     * (fade-out begins) and {@link #TAKEOVER_FADE_END} (fully faded). Below
     * the start threshold a partially-synced body still draws its full
     * silhouette; above the end threshold the LOD is invisible.
     */
    private static double takeoverFade(ClientLevel level, MegastructureField.Instance inst) {
        // Footprint is the chunk square covering x ± radius, z ± radius. Example: x = 0, radius =
        // 40 gives chunks −3..2, so 6 × 6 = 36 chunks.
        int minCX = (int) Math.floor((inst.x() - inst.radius()) / 16.0);
        int maxCX = (int) Math.floor((inst.x() + inst.radius()) / 16.0);
        int minCZ = (int) Math.floor((inst.z() - inst.radius()) / 16.0);
        int maxCZ = (int) Math.floor((inst.z() + inst.radius()) / 16.0);
        int total = (maxCX - minCX + 1) * (maxCZ - minCZ + 1);
        // Guards the division below against a degenerate footprint, such as a negative radius.
        if (total <= 0) {
            return 0.0;
        }
        int loaded = 0;
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                if (level.m_6522_(cx, cz, ChunkStatus.f_62326_, false) != null) {
                    loaded++;
                }
            }
        }
        double ratio = (double) loaded / total;
        double span = TAKEOVER_FADE_END - TAKEOVER_FADE_START;
        // Linear map from TAKEOVER_FADE_START..TAKEOVER_FADE_END onto 0..1, clamped at both ends.
        return Mth.m_14008_((ratio - TAKEOVER_FADE_START) / span, 0.0, 1.0);
    }

    private static void refresh(Minecraft mc, ClientLevel level, double px, double pz) {
        long now = System.currentTimeMillis();
        int cx = (int) Math.floor(px);
        int cz = (int) Math.floor(pz);
        // Compares block coordinates, not chunk coordinates, against MOVE_REFRESH.
        boolean moved = Math.abs(cx - lastCx) > MOVE_REFRESH || Math.abs(cz - lastCz) > MOVE_REFRESH;
        if (now - lastRefresh < REFRESH_MS && !moved) {
            return;
        }
        lastRefresh = now;
        lastCx = cx;
        lastCz = cz;

        long seed = worldSeed(mc);
        // With no known seed the field cannot be generated, so proxies are cleared rather than
        // left stale.
        if (seed == 0L) {
            proxyCache = List.of();
            return;
        }
        List<MegastructureField.Instance> anchors = MegastructureField.filterByRole(
                MegastructureField.forArea(seed, cx, cz, (int) PROXY_MAX),
                MegastructureField.Role.ANCHOR);
        proxyCache = MegastructureField.topByImportance(anchors, MAX_STABLE_PROXIES);
    }

    private static long worldSeed(Minecraft mc) {
        if (syncedSeed != 0L) {
            return syncedSeed;
        }
        MinecraftServer server = mc.m_91092_();
        return server != null ? server.m_129910_().m_246337_().m_245499_() : 0L;
    }

    private static void addProxyMesh(BufferBuilder buffer, MegastructureField.Instance inst,
            double fade, double camX, double camY, double camZ, double fogStart) {
        switch (inst.proxyKind()) {
            case DEAD_STAR_RING -> addDeadStarRing(buffer, inst, fade, camX, camY, camZ, fogStart);
            case FRACTURED_CONTINENT -> addFracturedContinent(buffer, inst, fade, camX, camY, camZ, fogStart);
            default -> addOctahedron(buffer, inst, fade, camX, camY, camZ, fogStart);
        }
    }

    // Dead star: the octahedron core plus its broken ring.
    private static void addDeadStarRing(BufferBuilder buffer, MegastructureField.Instance inst,
            double fade, double camX, double camY, double camZ, double fogStart) {
        addOctahedron(buffer, inst, fade, camX, camY, camZ, fogStart);
        addRingTorus(buffer, inst, fade, camX, camY, camZ, fogStart);
    }

    /**
     * Large, desolate continent far-away LOD: a wide irregular slab carved
     * out of mottled stone. Distinct visual silhouette from the octahedron
     * (broad horizontal slab vs. compact gem), which is what makes the LOD
     * pool read as a landscape of varied bodies rather than a forest of
     * near-identical diamonds.
     */
    private static void addFracturedContinent(BufferBuilder buffer, MegastructureField.Instance inst,
            double fade, double camX, double camY, double camZ, double fogStart) {
        long seed = seedOf(inst);
        double r = inst.scale();
        // Slab half-thickness: 20 blocks plus 15% of scale.
        double thickness = 20.0 + r * 0.15;
        // Height amplitude of the surface relief, 20% of scale.
        double heightAmp = r * 0.20;
        double cx = inst.x();
        double cy = inst.y();
        double cz = inst.z();

        int seg = CONTINENT_SEG;

        // Center surface height using fbm so the top has mountain bumps.
        double centerSurf = fbmProxy(100.0, 0.0, seed ^ 0x5EED0011L) * heightAmp;
        // Index 0 holds the center hub of each face fan. Indices 1..seg hold the perimeter.
        double[][] up = new double[seg + 1][];
        double[][] low = new double[seg + 1][];
        up[0] = new double[] { cx, cy + centerSurf + thickness, cz };
        low[0] = new double[] { cx, cy + centerSurf - thickness, cz };

        for (int i = 0; i < seg; i++) {
            double a = (double) i / seg * Math.PI * 2.0;
            double dirX = Math.cos(a);
            double dirZ = Math.sin(a);
            // Horizontal silhouette: border radius wobbled by fbm so the
            // perimeter reads as an organic landmass outline, not a
            // perfect circle. Min 0.55 keeps every section meaningfully wide.
            double shape = 0.55 + 0.45 * (0.5 + 0.5
                    * fbmProxy(dirX * r * 0.004, dirZ * r * 0.004, seed ^ 0x5EED0022L));
            double rad = r * shape;
            // Top surface height — same fbm but a different seed so the
            // top is decorrelated from the silhouette.
            double surf = fbmProxy(
                    dirX * rad * 0.008 + 100.0,
                    dirZ * rad * 0.008,
                    seed ^ 0x5EED0033L) * heightAmp;

            double wx = cx + dirX * rad;
            double wz = cz + dirZ * rad;
            up[i + 1] = new double[] { wx, cy + surf + thickness, wz };
            low[i + 1] = new double[] { wx, cy + surf - thickness, wz };
        }

        // Top face (upward normal).
        double[] upN = new double[] { 0, 1, 0 };
        // Bottom face (downward normal).
        double[] dnN = new double[] { 0, -1, 0 };

        for (int i = 0; i < seg; i++) {
            int i1 = (i + 1);
            // Wraps the last segment back to perimeter vertex 1. Example, seg = 12: i = 11 gives
            // i1 = 12, i2 = 1.
            int i2 = ((i + 1) % seg) + 1;
            // Top fan around up[0]: (center, ring_i2, ring_i1).
            emitRingFace(buffer, inst, up[0], up[i2], up[i1], upN, seed, fade);
            // Bottom fan with reversed winding: (center, ring_i1, ring_i2).
            emitRingFace(buffer, inst, low[0], low[i1], low[i2], dnN, seed, fade);
            // Side wall quad (i1,i2 ring) → two triangles, outward normal.
            double nx = up[i1][0] - cx;
            double nz = up[i1][2] - cz;
            double nl = Math.sqrt(nx * nx + nz * nz);
            // A zero-length horizontal offset would otherwise divide by zero. The unnormalized
            // vector is kept in that case.
            if (nl > 1e-6) {
                nx /= nl;
                nz /= nl;
            }
            double[] side = new double[] { nx, 0, nz };
            emitRingFace(buffer, inst, up[i1], up[i2], low[i2], side, seed, fade);
            emitRingFace(buffer, inst, up[i1], low[i2], low[i1], side, seed, fade);
        }
    }

    /**
     * Broken ring of the dead-star form: a torus swept over ~263° with both
     * cut ends capped, on a hash-derived tilted axis.
     */
    private static void addRingTorus(BufferBuilder buffer, MegastructureField.Instance inst,
            double fade, double camX, double camY, double camZ, double fogStart) {
        long seed = seedOf(inst);
        // Ring and tube radii follow the instance scale.
        double ringR = inst.scale() * 1.55;
        double tubeR = inst.scale() * 0.16;

        // Tilt angle and rotation axis come from independent position hashes.
        double hAlpha = hash01(inst.x() * 7.31 + inst.z() * 3.17 + inst.y() * 5.91 + 101.0);
        // Tilt is 0.21..0.61 radians, because hash01 is in [0, 1).
        double tilt = 0.21 + hAlpha * 0.4;
        double hx = hash01(inst.x() * 11.7 + inst.z() * 2.30 + inst.y() * 8.90 + 303.0) - 0.5;
        double hy = hash01(inst.x() * 5.10 + inst.z() * 13.7 + inst.y() * 4.30 + 707.0) - 0.5;
        double hz = hash01(inst.x() * 9.90 + inst.z() * 6.10 + inst.y() * 12.7 + 909.0) - 0.5;
        double al = Math.sqrt(hx * hx + hy * hy + hz * hz);
        if (al < 1e-6) {
            hy = 1.0;
        }
        // rotateVec assumes a unit axis, so the hashed vector is normalized here.
        double[] axis = { hx / al, hy / al, hz / al };
        double c = Math.cos(tilt);
        double s = Math.sin(tilt);

        for (int i = 0; i < RING_MAIN_SEG; i++) {
            // Each main segment spans RING_ARC / 18 ≈ 0.255 rad. The remaining ~97° of the circle
            // stays open.
            double phi1 = i * RING_ARC / RING_MAIN_SEG;
            double phi2 = (i + 1) * RING_ARC / RING_MAIN_SEG;
            for (int j = 0; j < RING_TUBE_SEG; j++) {
                double th1 = Math.PI * 2.0 * j / RING_TUBE_SEG;
                double th2 = Math.PI * 2.0 * (j + 1) / RING_TUBE_SEG;
                double[] p00 = ringPoint(inst, ringR, tubeR, phi1, th1, axis, c, s);
                double[] p01 = ringPoint(inst, ringR, tubeR, phi1, th2, axis, c, s);
                double[] p10 = ringPoint(inst, ringR, tubeR, phi2, th1, axis, c, s);
                double[] p11 = ringPoint(inst, ringR, tubeR, phi2, th2, axis, c, s);
                // One normal per quad, taken at the quad's mid-angle on the tube surface.
                double[] n = ringNormal(phi1 + (phi2 - phi1) / 2.0, th1 + (th2 - th1) / 2.0, axis, c, s);
                emitRingFace(buffer, inst, p00, p01, p11, n, seed, fade);
                emitRingFace(buffer, inst, p00, p11, p10, n, seed, fade);
            }
        }

        // Cap both cut ends of the arc, at phi=0 and phi=RING_ARC.
        capRingEnd(buffer, inst, ringR, tubeR, 0.0, axis, c, s, seed, fade);
        capRingEnd(buffer, inst, ringR, tubeR, RING_ARC, axis, c, s, seed, fade);
    }

    /**
     * single disc-cap for one of the two cut ends of the bisected
     * torus. the end-face is a planar disc perpendicular to the main-circle
     * tangent at the cut point, with the tube cross-section as its rim.
     * Two ends, two calls.
     */
    private static void capRingEnd(BufferBuilder buffer, MegastructureField.Instance inst,
            double ringR, double tubeR, double phi, double[] axis, double c, double s,
            long seed, double fade) {
        int seg = RING_TUBE_SEG;
        // Disc center: a point on the main-circle at this end.
        double[] ctr = rotateVec(ringR * Math.cos(phi), 0.0, ringR * Math.sin(phi), axis, c, s);
        double cx = inst.x() + ctr[0];
        double cy = inst.y() + ctr[1];
        double cz = inst.z() + ctr[2];
        // Tangent at this end (d/dphi of position in ring-local + local→world).
        double[] tan = rotateVec(-Math.sin(phi), 0.0, Math.cos(phi), axis, c, s);
        double nl = Math.sqrt(tan[0] * tan[0] + tan[1] * tan[1] + tan[2] * tan[2]);
        if (nl > 1e-6) {
            tan[0] /= nl;
            tan[1] /= nl;
            tan[2] /= nl;
        }
        // Rim vertices around the cut at this end.
        double[][] rim = new double[seg + 1][];
        // seg + 1 rim points. The last one repeats angle 2π, so the fan closes without modular
        // indexing.
        for (int i = 0; i <= seg; i++) {
            double th = Math.PI * 2.0 * i / seg;
            rim[i] = ringPoint(inst, ringR, tubeR, phi, th, axis, c, s);
        }
        // Cap faces both flat-normal directions so the disc stays visible
        // from either side as the camera moves.
        for (int side = 0; side < 2; side++) {
            // Second pass flips the normal so lighting works from whichever side the cap is seen.
            double sf = side == 0 ? 1.0 : -1.0;
            double[] n = { tan[0] * sf, tan[1] * sf, tan[2] * sf };
            for (int i = 0; i < seg; i++) {
                emitRingFace(buffer, inst,
                        new double[] { cx, cy, cz },
                        rim[i + 1 - side],
                        rim[i + side],
                        n, seed, fade);
            }
        }
    }

    private static double[] ringPoint(MegastructureField.Instance inst,
            double ringR, double tubeR, double phi, double theta,
            double[] axis, double c, double s) {
        double cx = ringR * Math.cos(phi);
        double cz = ringR * Math.sin(phi);
        double ox = Math.cos(phi) * Math.cos(theta);
        double oy = Math.sin(theta);
        double oz = Math.sin(phi) * Math.cos(theta);
        // The tube offset is radial in the ring plane (through cos θ) plus vertical (through sin
        // θ), before tilting. Points stay relative to the body center until the final add.
        double[] r = rotateVec(cx + ox * tubeR, oy * tubeR, cz + oz * tubeR, axis, c, s);
        return new double[] { inst.x() + r[0], inst.y() + r[1], inst.z() + r[2] };
    }

    private static double[] ringNormal(double phi, double theta,
            double[] axis, double c, double s) {
        double ox = Math.cos(phi) * Math.cos(theta);
        double oy = Math.sin(theta);
        double oz = Math.sin(phi) * Math.cos(theta);
        return rotateVec(ox, oy, oz, axis, c, s);
    }

    private static double[] rotateVec(double x, double y, double z,
            double[] ax, double c, double s) {
        // Rodrigues axis–angle rotation matrix with c = cos, s = sin of the angle. The axis must
        // be unit length.
        double t = 1 - c;
        double qx = ax[0], qy = ax[1], qz = ax[2];
        double rx = (t * qx * qx + c) * x + (t * qx * qy - s * qz) * y + (t * qx * qz + s * qy) * z;
        double ry = (t * qx * qy + s * qz) * x + (t * qy * qy + c) * y + (t * qy * qz - s * qx) * z;
        double rz = (t * qx * qz - s * qy) * x + (t * qy * qz + s * qx) * y + (t * qz * qz + c) * z;
        return new double[] { rx, ry, rz };
    }

    private static void emitRingFace(BufferBuilder buffer, MegastructureField.Instance inst,
            double[] v0, double[] v1, double[] v2, double[] nrm, long seed, double fade) {
        // subtle mottled variation matching emitFace below.
        double m = hash01(v0[0] * 3.7 + v1[0] * 7.3 + v2[0] * 11.9 + v0[1] * 5.3
                + v1[1] * 9.1 + v2[1] * 13.7 + seed);
        float mottle = (float) (0.9 + 0.2 * m);
        float rCol = ROCK_BASE[0] * mottle;
        float gCol = ROCK_BASE[1] * mottle;
        float blCol = ROCK_BASE[2] * mottle;
        // Alpha is the inverse of the takeover fade: fade 0 gives opaque, fade 1 gives invisible.
        float aCol = (float) (1.0 - fade);
        vertex(buffer, v0[0], v0[1], v0[2], rCol, gCol, blCol, aCol, nrm[0], nrm[1], nrm[2]);
        vertex(buffer, v1[0], v1[1], v1[2], rCol, gCol, blCol, aCol, nrm[0], nrm[1], nrm[2]);
        vertex(buffer, v2[0], v2[1], v2[2], rCol, gCol, blCol, aCol, nrm[0], nrm[1], nrm[2]);
    }

    /**
     * Solid octahedron LOD (proxyKind=OCTAHEDRON, also the default shape):
     * a subdivided octahedron with hash-jittered vertices, reading as a
     * compact gem-shaped landmass.
     */
    private static void addOctahedron(BufferBuilder buffer, MegastructureField.Instance inst,
            double fade, double camX, double camY, double camZ, double fogStart) {
        long seed = seedOf(inst);

        double[][] verts = new double[SUBD_VERTS.length][];
        for (int i = 0; i < SUBD_VERTS.length; i++) {
            float[] p = SUBD_VERTS[i];
            double[] rotated = rotate(p, inst);
            // The hash input is the rotated unit-space position plus the body seed, so the jitter
            // is stable across frames.
            double h = hash01(rotated[0] * 12.9898 + rotated[1] * 78.233 + rotated[2] * 37.719 + seed);
            // Jitter amplitude grows from 0.055 to 0.08 as scale rises to 180. Example, scale 90:
            // amp = 0.0675, so radius factors fall in 0.9325..1.0675.
            double amp = 0.055 + 0.025 * Math.min(1.0, inst.scale() / 180.0);
            double s = 1.0 + (h - 0.5) * 2.0 * amp;
            verts[i] = new double[] {
                    rotated[0] * s, rotated[1] * s, rotated[2] * s
            };
        }

        for (int[] tri : SUBD_TRIS) {
            emitFace(buffer, inst, verts, tri, ROCK_BASE, seed, fade, camX, camY, camZ, fogStart);
        }
    }

    private static void emitFace(BufferBuilder buffer, MegastructureField.Instance inst,
            double[][] verts, int[] tri, float[] base, long seed, double fade,
            double camX, double camY, double camZ, double fogStart) {
        double[] v0 = verts[tri[0]];
        double[] v1 = verts[tri[1]];
        double[] v2 = verts[tri[2]];

        double cx = inst.x();
        double cy = inst.y();
        double cz = inst.z();
        double r = inst.scale();

        double mx = cx + (v0[0] + v1[0] + v2[0]) / 3.0 * r;
        double my = cy + (v0[1] + v1[1] + v2[1]) / 3.0 * r;
        double mz = cz + (v0[2] + v1[2] + v2[2]) / 3.0 * r;

        double e1x = v1[0] - v0[0], e1y = v1[1] - v0[1], e1z = v1[2] - v0[2];
        double e2x = v2[0] - v0[0], e2y = v2[1] - v0[1], e2z = v2[2] - v0[2];
        // The normal is computed in unit space. Uniform scaling and translation do not change its
        // direction.
        double nx = e1y * e2z - e1z * e2y;
        double ny = e1z * e2x - e1x * e2z;
        double nz = e1x * e2y - e1y * e2x;
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl > 1e-6) {
            nx /= nl;
            ny /= nl;
            nz /= nl;
        }

        // Mottled stone shading: each face multiplies the rock-base color by
        // a per-face pseudo-random brightness in [0.9..1.1], which reads as
        // natural rock variation.
        double m = hash01(v0[0] * 3.7 + v1[0] * 7.3 + v2[0] * 11.9 + v0[1] * 5.3
                + v1[1] * 9.1 + v2[1] * 13.7 + seed);
        // hash01 is in [0, 1), so brightness stays within [0.9, 1.1).
        float mottle = (float) (0.9 + 0.2 * m);
        float rCol = base[0] * mottle;
        float gCol = base[1] * mottle;
        float bCol = base[2] * mottle;
        float aCol = (float) (1.0 - fade);

        // Unit-space vertices are scaled by the instance scale and moved to the body center here.
        vertex(buffer, cx + v0[0] * r, cy + v0[1] * r, cz + v0[2] * r, rCol, gCol, bCol, aCol, nx, ny, nz);
        vertex(buffer, cx + v1[0] * r, cy + v1[1] * r, cz + v1[2] * r, rCol, gCol, bCol, aCol, nx, ny, nz);
        vertex(buffer, cx + v2[0] * r, cy + v2[1] * r, cz + v2[2] * r, rCol, gCol, bCol, aCol, nx, ny, nz);
    }

    private static void vertex(BufferBuilder buffer, double x, double y, double z,
            float red, float green, float blue, float alpha,
            double nx, double ny, double nz) {
        buffer.m_5483_(x, y, z)
                .m_85950_(red, green, blue, alpha)
                .m_5601_((float) nx, (float) ny, (float) nz)
                .m_5752_();
    }

    private static long seedOf(MegastructureField.Instance inst) {
        // Mixes position bits, truncated scale and type ordinal, so equal positions with different
        // types get different seeds.
        long h = Double.doubleToLongBits(inst.x() * 1.7 + inst.y() * 3.1 + inst.z() * 5.3);
        h ^= (long) inst.scale() * 0x9E3779B97F4A7C15L;
        h ^= ((long) inst.type().ordinal()) * 0xBF58476D1CE4E5B9L;
        return h;
    }

    private static double hash01(double x) {
        // Fractional part of a scaled sine: a cheap pseudo-random value in [0, 1).
        double s = Math.sin(x) * 43758.5453123;
        return s - Math.floor(s);
    }

    private static double fbmProxy(double x, double z, long seed) {
        double sum = 0;
        double amp = 0.5;
        double freq = 1.0;
        double norm = 0;
        for (int o = 0; o < 3; o++) {
            sum += amp * (valueNoise2(x * freq, z * freq, seed + o * 1013L) * 2 - 1);
            norm += amp;
            amp *= 0.5;
            freq *= 2.0;
        }
        // norm is 0.5 + 0.25 + 0.125 = 0.875, which rescales the three octaves back into [−1, 1].
        return sum / norm;
    }

    private static double valueNoise2(double x, double z, long seed) {
        int xi = (int) Math.floor(x);
        int zi = (int) Math.floor(z);
        double xf = x - xi;
        double zf = z - zi;
        // Smoothstep weights give zero slope at the lattice points, so there are no visible
        // creases.
        double u = xf * xf * (3 - 2 * xf);
        double v = zf * zf * (3 - 2 * zf);
        double a = hash2(xi, zi, seed);
        double b = hash2(xi + 1, zi, seed);
        double c = hash2(xi, zi + 1, seed);
        double d = hash2(xi + 1, zi + 1, seed);
        // Bilinear blend of the four corner hashes, written in expanded form.
        return a + (b - a) * u + (c - a) * v + (a - b - c + d) * u * v;
    }

    private static double hash2(int x, int z, long seed) {
        long h = (long) x * 0x9E3779B97F4A7C15L ^ (long) z * 0xC6BC279692B5CC83L ^ seed;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits times 2⁻⁵³ yield a double in [0, 1).
        return (h >>> 11) * (1.0 / 9007199254740992.0);
    }

    private static double[] rotate(float[] v, MegastructureField.Instance inst) {
        // Same axis–angle matrix as rotateVec, using the instance's own axis and angle.
        double qx = inst.ax(), qy = inst.ay(), qz = inst.az();
        double a = inst.angle();
        double c = Math.cos(a), s = Math.sin(a), t = 1.0 - c;
        double x = v[0], y = v[1], z = v[2];
        double rx = (t * qx * qx + c) * x + (t * qx * qy - s * qz) * y + (t * qx * qz + s * qy) * z;
        double ry = (t * qx * qy + s * qz) * x + (t * qy * qy + c) * y + (t * qy * qz - s * qx) * z;
        double rz = (t * qx * qz - s * qy) * x + (t * qy * qz + s * qx) * y + (t * qz * qz + c) * z;
        return new double[] { rx, ry, rz };
    }

    private static int midVertex(Map<Long, Integer> cache, List<float[]> vs, int i, int j) {
        int lo = Math.min(i, j);
        int hi = Math.max(i, j);
        // Order-independent edge key, so (i, j) and (j, i) hit the same midpoint. Unique only
        // while indices stay below 1000; this mesh uses at most 18.
        long key = lo * 1000L + hi;
        Integer e = cache.get(key);
        if (e != null) {
            return e;
        }
        float[] a = vs.get(i);
        float[] b = vs.get(j);
        // Midpoints are not pushed out to a sphere, so the subdivided mesh keeps the flat
        // octahedron faces.
        float mx = (a[0] + b[0]) / 2f;
        float my = (a[1] + b[1]) / 2f;
        float mz = (a[2] + b[2]) / 2f;
        vs.add(new float[] { mx, my, mz });
        int idx = vs.size() - 1;
        cache.put(key, idx);
        return idx;
    }
}

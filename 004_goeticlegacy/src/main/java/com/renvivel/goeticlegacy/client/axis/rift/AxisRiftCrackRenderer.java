/*
 * Draws the rift visuals within 72 blocks of the camera in two full passes. The first pass lays a
 * flat, near-black strip along each connected crack segment. The second pass builds textured rock
 * rims on both sides of each segment, plus lifted, tilted ground plates. Before drawing rims, the
 * rock pass records every segment's opening as an Aperture, and rockQuad cuts those openings out
 * of faces belonging to other branches so crossing rims do not cover each other's fault. Both
 * passes use the same node order and the same per-visual closing factor, and render state and
 * matrices are restored in the finally block.
 */
package com.renvivel.goeticlegacy.client.axis.rift;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.prefab.WorldBoxRenderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders the rift cracks as a dark fault with rock rims, plus the lifted ground plates.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class AxisRiftCrackRenderer {
    /**
     * Only static handlers live here, so the class is never instantiated.
     */
    private AxisRiftCrackRenderer() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Every other stage returns at once, so drawing happens only at AFTER_LEVEL.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        net.minecraft.world.phys.Vec3 camera = event.getCamera().m_90583_();
        List<AxisRiftVisualStore.Visual> visuals = AxisRiftVisualStore.visible(
                new AxisRiftVisualStore.Vec3View(camera.f_82479_, camera.f_82480_, camera.f_82481_),
                72.0);
        // Returns before touching render state when no visual has a segment (two or more nodes) or
        // a plate, since nothing would be drawn.
        if (visuals.stream().noneMatch(visual -> visual.cracks().size() > 1
                || !visual.plates().isEmpty())) return;
        // Fractional tick time, compared against the node and plan tick fields so the opening and
        // closing curves move smoothly between ticks.
        double now = (double) mc.f_91073_.m_46467_() + event.getPartialTick();
        WorldBoxRenderer.MatrixContext matrices = WorldBoxRenderer.prepareMatrices(event);
        // Drawing runs inside try so the finally block restores depth mask, culling, blending and
        // matrices even if a draw call throws.
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            // The two rim sides below use the same vertex order with mirrored offsets, so their
            // winding differs; with culling on, one side would vanish.
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Pass false is the dark fill in a position-colour format; pass true is the textured
            // rock using the block atlas. Each pass begins and uploads its own buffer.
            for (boolean rock : new boolean[]{false, true}) {
                if (rock) {
                    RenderSystem.setShader(GameRenderer::m_172820_);
                    RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
                } else RenderSystem.setShader(GameRenderer::m_172811_);
                BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
                buffer.m_166779_(VertexFormat.Mode.QUADS,
                        rock ? DefaultVertexFormat.f_85819_ : DefaultVertexFormat.f_85815_);
                // Both budgets reset per pass, so each pass caps at 384 drawn segments and 192
                // plate cells across all visuals combined.
                int budget = 384;
                int plateBudget = 192;
                for (AxisRiftVisualStore.Visual visual : visuals) {
                    // Closing factor: 1 until expireTick, then ramping to 0 over 8 ticks. With
                    // expireTick 100 and now 104, close is (108-104)/8 = 0.5; after 108 it goes
                    // negative.
                    double close = Math.min(1.0, (visual.plan().expireTick() + 8 - now) / 8.0);
                    // A positive endTick adds a second 8-tick ramp ending at endTick (endTick 200,
                    // now 196 gives 0.5), and the smaller of the two factors wins.
                    if (visual.endTick() > 0) close = Math.min(close, (visual.endTick() - now) / 8.0);
                    // Sorting by branch, then station, places the nodes of each branch next to one
                    // another; connected() then decides whether each adjacent pair forms a
                    // segment.
                    List<AxisRiftVisualStore.CrackNode> nodes = visual.cracks().stream()
                            .sorted(Comparator.comparingInt(AxisRiftVisualStore.CrackNode::branch)
                                    .thenComparingInt(AxisRiftVisualStore.CrackNode::station))
                            .toList();
                    // Yields one factor per node index, multiplied into that node's opening below;
                    // the flag turns true 12 ticks after wave one.
                    double[] terrainEnds = AxisRiftTerrainEnds.factors(nodes, now
                            >= visual.plan().waveOneTick() + 12);
                    // Openings of each crack segment, cut out of the rock faces of other branches.
                    List<Aperture> apertures = new ArrayList<>();
                    // Only the rock pass builds apertures, because only rockQuad reads them. The
                    // opening formula matches the drawing loop, but the cutoff here is 0.001
                    // instead of 0.005.
                    if (rock) for (int j = 1; j < nodes.size(); j++) {
                        AxisRiftVisualStore.CrackNode p = nodes.get(j - 1), q = nodes.get(j);
                        if (!AxisRiftTerrainEnds.connected(p, q)) continue;
                        double wp = width(p) * AxisRiftFaultShape.opening(
                                p.bornTick(), p.deepenTick(), now, close)
                                * AxisRiftFaultShape.taper(p.branch(), p.station());
                        double wq = width(q) * AxisRiftFaultShape.opening(
                                q.bornTick(), q.deepenTick(), now, close)
                                * AxisRiftFaultShape.taper(q.branch(), q.station());
                        wp *= terrainEnds[j - 1]; wq *= terrainEnds[j];
                        if (Math.max(wp, wq) < 0.001) continue;
                        net.minecraft.world.phys.Vec3 f2 = visual.plan().forward();
                        // Forward rotated a quarter turn in the horizontal plane: forward (1,0,0)
                        // gives side (0,0,-1), so offsets along side widen the crack sideways.
                        net.minecraft.world.phys.Vec3 side2 =
                                new net.minecraft.world.phys.Vec3(f2.f_82481_, 0, -f2.f_82479_);
                        // The polygon spans the full fault width at node height. groundY is the
                        // mean of the two end heights, which rockQuad compares against each face's
                        // height.
                        apertures.add(new Aperture(p.branch(), (p.y() + q.y()) * 0.5, List.of(
                                point(p, side2, -wp, 0), point(q, side2, -wq, 0),
                                point(q, side2, wq, 0), point(p, side2, wp, 0))));
                    }
                    // Budget falls only after a segment is actually drawn; skipped pairs do not
                    // count against it.
                    for (int i = 1; i < nodes.size() && budget > 0; i++) {
                        AxisRiftVisualStore.CrackNode a = nodes.get(i - 1), b = nodes.get(i);
                        if (!AxisRiftTerrainEnds.connected(a, b)) continue;
                        double oa = AxisRiftFaultShape.opening(a.bornTick(), a.deepenTick(), now, close)
                                * AxisRiftFaultShape.taper(a.branch(), a.station());
                        double ob = AxisRiftFaultShape.opening(b.bornTick(), b.deepenTick(), now, close)
                                * AxisRiftFaultShape.taper(b.branch(), b.station());
                        oa *= terrainEnds[i - 1]; ob *= terrainEnds[i];
                        if (Math.max(oa, ob) < 0.005) continue;
                        net.minecraft.world.phys.Vec3 f =
                                visual.plan().forward(), side = new net.minecraft.world.phys.Vec3(f.f_82481_, 0, -f.f_82479_);
                        double wa = width(a) * oa, wb = width(b) * ob;
                        if (!rock) {
                            // The strip sits 0.022 above the nodes. Its sprite is null, so only
                            // position and colour are written, matching the fill pass's vertex
                            // format.
                            quad(buffer, point(a, side, -wa, 0.022), point(b, side, -wb, 0.022),
                                    point(b, side, wb, 0.022), point(a, side, wa, 0.022),
                                    null, 0.018f, 0.014f, 0.012f);
                        } else {
                            // Samples the block 0.05 below node a; both materials for the whole
                            // segment come from the a end.
                            BlockPos surfacePos = BlockPos.m_274561_(a.x(), a.y() - 0.05, a.z());
                            AxisRiftSurfaceMaterial rim = AxisRiftSurfaceMaterial.resolve(
                                    mc, a.state(), surfacePos, Direction.UP);
                            AxisRiftSurfaceMaterial base = AxisRiftSurfaceMaterial.resolve(
                                    mc, a.state(), surfacePos, Direction.DOWN);
                            TextureAtlasSprite top = rim.sprite();
                            // Scales a 0..15 reading to a 0.42..1.0 brightness: 15 gives 1.0, 0
                            // gives 0.42, 7.5 gives 0.71.
                            float light = 0.42f + 0.58f * mc.f_91073_.m_46803_(surfacePos.m_7494_()) / 15f;
                            float red = rim.red(light), green = rim.green(light), blue = rim.blue(light);
                            // Each side gets two faces. The top runs from the outer shoulder at
                            // height 0.025 to a raised inner edge, then a wall drops to 0.48 of
                            // the half-width. The sign -1 side is shaded 0.40, the +1 side 0.58.
                            for (int sign : new int[]{-1, 1}) {
                                net.minecraft.world.phys.Vec3 ia =
                                        point(a, side, sign * wa, height(a, now, oa, sign));
                                net.minecraft.world.phys.Vec3 ib =
                                        point(b, side, sign * wb, height(b, now, ob, sign));
                                // The outer edge reaches past the half-width by shoulder ×
                                // opening, so the rim widens as the crack opens.
                                rockQuad(buffer, point(a, side, sign * (wa + shoulder(a, sign) * oa), 0.025),
                                        point(b, side, sign * (wb + shoulder(b, sign) * ob), 0.025),
                                        ib, ia, top, red, green, blue, a.branch(), apertures);
                                float sideShade = sign < 0 ? 0.40f : 0.58f;
                                rockQuad(buffer, ia, ib, point(b, side, sign * wb * 0.48, 0.025),
                                        point(a, side, sign * wa * 0.48, 0.025), base.sprite(),
                                        base.red(light * sideShade), base.green(light * sideShade),
                                        base.blue(light * sideShade), a.branch(), apertures);
                            }
                        }
                        budget--;
                    }
                    // Plates are drawn only in the rock pass; plateBudget is checked before each
                    // plate and consumed per cell.
                    if (rock) for (AxisRiftVisualStore.PlateNode plate : visual.plates()) {
                        if (plateBudget <= 0) break;
                        AxisRiftSurfaceMaterial rim = AxisRiftSurfaceMaterial.resolve(
                                mc, plate.state(), plate.floor(), Direction.UP);
                        AxisRiftSurfaceMaterial base = AxisRiftSurfaceMaterial.resolve(
                                mc, plate.state(), plate.floor(), Direction.DOWN);
                        TextureAtlasSprite top = rim.sprite();
                        float light = 0.42f + 0.58f * mc.f_91073_.m_46803_(plate.floor().m_7494_()) / 15f;
                        int cellIndex = 0;
                        for (List<net.minecraft.world.phys.Vec3> cell : plate.cells()) {
                            // The post-decrement charges every cell, including cells skipped below
                            // for too little lift; cellIndex likewise advances for every cell.
                            if (plateBudget-- <= 0) break;
                            int index = cellIndex++;
                            double lift = AxisRiftPlateShape.displacement(plate.bornTick(),
                                    plate.deepenTick(), now, visual.plan().openTick(), close, index);
                            if (lift < 0.0001) continue;
                            net.minecraft.world.phys.Vec3 center = net.minecraft.world.phys.Vec3.f_82478_;
                            for (net.minecraft.world.phys.Vec3 point : cell) center = center.m_82549_(point);
                            // Centroid as the plain average of the cell's points.
                            center = center.m_82490_(1.0 / cell.size());
                            // Per-cell angle from the cell index and the low 8 bits of the floor
                            // position's long value: index 2 with low bits 10 gives 4.8 + 1.3 =
                            // 6.1.
                            double twist = index * 2.4 + (plate.floor().m_121878_() & 255L) * 0.13;
                            List<net.minecraft.world.phys.Vec3> upper = new ArrayList<>();
                            for (net.minecraft.world.phys.Vec3 point : cell) {
                                // The factor passed here falls from 1 to 0.93 as lift rises from 0
                                // to 0.12, and stays at 0.93 beyond that.
                                net.minecraft.world.phys.Vec3 inset = center.m_165921_(point,
                                        1.0 - 0.07 * Math.min(1.0, lift / 0.12));
                                // Projects the point's offset onto the twist direction, so one
                                // side of the plate rises by up to 0.65 × lift more than the
                                // other. Cell coordinates are offsets added to the floor block's x
                                // and z.
                                double rotated = (inset.f_82479_ - center.f_82479_) * Math.cos(twist)
                                        + (inset.f_82481_ - center.f_82481_) * Math.sin(twist);
                                upper.add(new net.minecraft.world.phys.Vec3(
                                        plate.floor().m_123341_() + inset.f_82479_,
                                        plate.y() + 0.008 + lift * (1.0 + 0.65 * rotated),
                                        plate.floor().m_123343_() + inset.f_82481_));
                            }
                            // Shade lies between 0.71 and 0.95 depending on the twist.
                            float shade = (float) (0.83 + 0.12 * Math.cos(twist));
                            float red = rim.red(light * shade), green = rim.green(light * shade),
                                    blue = rim.blue(light * shade);
                            // Fan triangulation from vertex 0; each triangle is sent as a quad
                            // with its last vertex repeated because the buffer is in QUADS mode.
                            // plate.y() is passed as the ground height so aperture filtering uses
                            // the plate base, not its lifted top.
                            for (int k = 1; k + 1 < upper.size(); k++) rockQuad(buffer,
                                    upper.get(0), upper.get(k), upper.get(k + 1), upper.get(k + 1),
                                    top, red, green, blue, -1, apertures, plate.y());
                            // One wall per edge, with the modulo wrapping the last point back to
                            // the first; walls drop to just above plate.y() and use half the top's
                            // brightness.
                            for (int k = 0; k < upper.size(); k++) {
                                net.minecraft.world.phys.Vec3 a = upper.get(k);
                                net.minecraft.world.phys.Vec3 b = upper.get((k + 1) % upper.size());
                                rockQuad(buffer, a, b,
                                        new net.minecraft.world.phys.Vec3(b.f_82479_, plate.y() + 0.008, b.f_82481_),
                                        new net.minecraft.world.phys.Vec3(a.f_82479_, plate.y() + 0.008, a.f_82481_),
                                        base.sprite(), base.red(light * shade * 0.5f),
                                        base.green(light * shade * 0.5f),
                                        base.blue(light * shade * 0.5f), -1, apertures, plate.y());
                            }
                        }
                    }
                }
                // Finishes and uploads everything collected in this pass in one draw.
                BufferUploader.m_231202_(buffer.m_231175_());
            }
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            WorldBoxRenderer.restoreMatrices(matrices);
        }
    }

    /**
     * The bounding box is cached so rockQuad can reject distant apertures before running polygon
     * subtraction.
     */
    private record Aperture(int branch, double groundY,
                            List<net.minecraft.world.phys.Vec3> polygon,
                            double minX, double maxX, double minZ, double maxZ) {
        /**
         * An empty polygon gets a zero box.
         */
        Aperture(int branch, double groundY, List<net.minecraft.world.phys.Vec3> polygon) {
            this(branch, groundY, polygon,
                    polygon.stream().mapToDouble(p -> p.f_82479_).min().orElse(0),
                    polygon.stream().mapToDouble(p -> p.f_82479_).max().orElse(0),
                    polygon.stream().mapToDouble(p -> p.f_82481_).min().orElse(0),
                    polygon.stream().mapToDouble(p -> p.f_82481_).max().orElse(0));
        }
    }

    /**
     * Uses the lowest corner height as the face's ground height.
     */
    private static void rockQuad(BufferBuilder b, net.minecraft.world.phys.Vec3 a,
                                 net.minecraft.world.phys.Vec3 c,
                                 net.minecraft.world.phys.Vec3 d,
                                 net.minecraft.world.phys.Vec3 e,
                                 TextureAtlasSprite sprite, float red, float green,
                                 float blue, int branch, List<Aperture> apertures) {
        rockQuad(b, a, c, d, e, sprite, red, green, blue, branch, apertures,
                Math.min(Math.min(a.f_82480_, c.f_82480_), Math.min(d.f_82480_, e.f_82480_)));
    }

    private static void rockQuad(BufferBuilder b, net.minecraft.world.phys.Vec3 a,
                                 net.minecraft.world.phys.Vec3 c,
                                 net.minecraft.world.phys.Vec3 d,
                                 net.minecraft.world.phys.Vec3 e,
                                 TextureAtlasSprite sprite, float red, float green,
                                 float blue, int branch, List<Aperture> apertures,
                                 double groundY) {
        // Starts with the whole quad. Each overlapping aperture replaces the current pieces with
        // what remains after subtraction, and the method returns if nothing is left.
        List<List<net.minecraft.world.phys.Vec3>> pieces = List.of(List.of(a, c, d, e));
        double minX = Math.min(Math.min(a.f_82479_, c.f_82479_), Math.min(d.f_82479_, e.f_82479_));
        double maxX = Math.max(Math.max(a.f_82479_, c.f_82479_), Math.max(d.f_82479_, e.f_82479_));
        double minZ = Math.min(Math.min(a.f_82481_, c.f_82481_), Math.min(d.f_82481_, e.f_82481_));
        double maxZ = Math.max(Math.max(a.f_82481_, c.f_82481_), Math.max(d.f_82481_, e.f_82481_));
        for (Aperture aperture : apertures) {
            // An aperture is skipped when it shares the face's branch, lies more than 0.55 away
            // vertically, or has a box that does not overlap; touching edges count as no overlap.
            if (aperture.branch == branch
                    || Math.abs(aperture.groundY - groundY) > 0.55
                    || aperture.maxX <= minX || aperture.minX >= maxX
                    || aperture.maxZ <= minZ || aperture.minZ >= maxZ) continue;
            List<List<net.minecraft.world.phys.Vec3>> next = new ArrayList<>();
            for (List<net.minecraft.world.phys.Vec3> piece : pieces) {
                next.addAll(AxisRiftJunctionClip.subtract(piece, aperture.polygon));
            }
            pieces = next;
            if (pieces.isEmpty()) return;
        }
        // Each remaining polygon is drawn as a fan of triangles sent as degenerate quads.
        for (List<net.minecraft.world.phys.Vec3> piece : pieces) for (int i = 1;
                i + 1 < piece.size(); i++) AxisRiftRockSurface.draw(b, piece.get(0), piece.get(i),
                piece.get(i + 1), piece.get(i + 1), sprite, red, green, blue);
    }

    private static double width(AxisRiftVisualStore.CrackNode n) {
        // Branch 0 keeps full width, branch 1 gets 0.60, and any other branch gets 0.43. At
        // station 0 the trunk width is 0.245 + 0.07·sin 0.7 ≈ 0.290.
        double trunkTaper = n.branch() == 0 ? 1.0 : (n.branch() == 1 ? 0.60 : 0.43);
        return trunkTaper * (0.245 + 0.07 * Math.sin(n.station() * 0.19 + 0.7)
                + 0.035 * Math.sin(n.station() * 0.43));
    }

    private static double height(AxisRiftVisualStore.CrackNode n, double now, double open, int s) {
        // A negative deepenTick falls back to bornTick.
        long deepened = n.deepenTick() >= 0 ? n.deepenTick() : n.bornTick();
        // The rim bump decays linearly to 0 over 9 ticks: 3 ticks after deepening it is 0.667.
        double rim = Math.max(0, 1 - (now - deepened) / 9.0);
        double noise = 0.5 + 0.5 * Math.sin(n.station() * 0.25 + (s < 0 ? 0.4 : 2.8));
        // At open 0 the result is 0.025, matching the shoulder height so the rim lies flat. At
        // open 1 with noise and rim both 1 it reaches 0.29.
        return 0.025 + open * (0.035 + 0.10 * noise * noise + 0.13 * rim);
    }

    private static double shoulder(AxisRiftVisualStore.CrackNode n, int s) {
        // Ranges from 0.18 to 0.31 along the crack; the sign shifts the phase so the two sides
        // differ.
        return 0.18 + 0.13 * (0.5 + 0.5 * Math.sin(n.station() * 0.21 + s * 1.6));
    }

    private static net.minecraft.world.phys.Vec3 point(AxisRiftVisualStore.CrackNode n,
                                                       net.minecraft.world.phys.Vec3 side,
                                                       double offset, double height) {
        // Moves offset units along side from the node and adds height to the node's y.
        return new net.minecraft.world.phys.Vec3(n.x() + side.f_82479_ * offset, n.y() + height,
                n.z() + side.f_82481_ * offset);
    }

    private static void quad(BufferBuilder b, net.minecraft.world.phys.Vec3 a,
                             net.minecraft.world.phys.Vec3 c, net.minecraft.world.phys.Vec3 d,
                             net.minecraft.world.phys.Vec3 e, TextureAtlasSprite s,
                             float rr, float gg, float bb) {
        // Textured quads go to AxisRiftRockSurface; untextured ones write four position-colour
        // vertices, and their u and v arguments are then unused.
        if (s != null) {
            AxisRiftRockSurface.draw(b, a, c, d, e, s, rr, gg, bb);
            return;
        }
        vertex(b, a, s, 0, 0, rr, gg, bb);
        vertex(b, c, s, 0, 8, rr, gg, bb);
        vertex(b, d, s, 8, 8, rr, gg, bb);
        vertex(b, e, s, 8, 0, rr, gg, bb);
    }

    private static void vertex(BufferBuilder b, net.minecraft.world.phys.Vec3 p,
                               TextureAtlasSprite s, int u, int v, float r, float g, float blue) {
        b.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_);
        // Texture coordinates are written only when a sprite is given, so the vertex matches the
        // format of the pass that calls it.
        if (s != null) b.m_7421_(s.m_118367_(u), s.m_118393_(v));
        b.m_85950_(r, g, blue, 1f).m_5752_();
    }
}

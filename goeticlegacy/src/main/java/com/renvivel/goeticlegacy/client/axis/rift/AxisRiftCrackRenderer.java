/*
 * Each frame, at the AFTER_LEVEL stage, collects rift visuals within 72 blocks of the camera. It
 * works out each visual's close factor and per-node terrain end factors once, then makes two
 * passes with one buffer each: an untextured pass for dark crack fills and a textured pass for
 * rock lips, inner walls and lifted blocks. In the rock pass, each face is first cut by the open
 * footprints (apertures) of other branches. A budget per pass limits how many segments and blocks
 * are drawn. The finally block restores blend, cull, depth-mask and matrix state.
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

// Draws rift cracks as a dark fill plus rock lips, and the loose blocks pushed up around them.
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class AxisRiftCrackRenderer {

    private AxisRiftCrackRenderer() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        List<AxisRiftVisualStore.Visual> visuals = AxisRiftVisualStore.visible(
                new AxisRiftVisualStore.Vec3View(camera.f_82479_, camera.f_82480_, camera.f_82481_),
                72.0);
        // Nothing to draw unless some visual has a crack segment or a loose block.
        if (visuals.stream().noneMatch(v -> v.cracks().size() > 1 || !v.blocks().isEmpty())) {
            return;
        }
        // Game time plus the partial tick, so pulses and ramps move smoothly between ticks.
        double now = mc.f_91073_.m_46467_() + (double) event.getPartialTick();
        // Holds the per-visual values that both passes reuse, so they are computed only once per
        // frame.
        record FrameVisual(AxisRiftVisualStore.Visual visual, double close,
                           double[] terrainEnds) {
        }
        List<FrameVisual> frames = new ArrayList<>(visuals.size());
        for (AxisRiftVisualStore.Visual visual : visuals) {
            // Stays at 1 until expireTick and then falls to 0 eight ticks later; now = expireTick
            // + 4 gives 0.5. It keeps falling below zero after that, so callers clamp it.
            double close = Math.min(1, (visual.plan().expireTick() + 8 - now) / 8.0);
            // A positive endTick can start the fade earlier, with the same 8-tick ramp.
            if (visual.endTick() > 0) {
                close = Math.min(close, (visual.endTick() - now) / 8.0);
            }
            // The flag turns true 12 ticks after waveOneTick. The factors are read per node, by
            // the same index as cracks.
            frames.add(new FrameVisual(visual, close,
                    AxisRiftTerrainEnds.factors(visual.cracks(), now >= visual.plan().waveOneTick()
                            + 12L)));
        }

        // One workspace is shared by every surface draw in both passes of this frame.
        AxisRiftRockSurface.Workspace workspace = new AxisRiftRockSurface.Workspace();
        // Paired with restoreMatrices in the finally block, so the matrices come back even if
        // drawing throws.
        WorldBoxRenderer.MatrixContext matrices = WorldBoxRenderer.prepareMatrices(event);
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            // The two banks are built by mirroring the offsets, which flips their winding, so
            // culling stays off to keep both visible.
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            // First pass draws the untextured crack fill, second pass the textured rock.
            for (boolean rock : new boolean[]{false, true}) {
                // The shader must match the vertex format begun below: the rock pass carries
                // texture coordinates, while the fill pass writes only position and colour.
                if (rock) {
                    RenderSystem.setShader(GameRenderer::m_172820_);
                    RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
                } else {
                    RenderSystem.setShader(GameRenderer::m_172811_);
                }
                BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
                buffer.m_166779_(VertexFormat.Mode.QUADS,
                        rock ? DefaultVertexFormat.f_85819_ : DefaultVertexFormat.f_85815_);
                // budget counts crack segments across all visuals in this pass and resets for the
                // next pass; blockBudget is spent only in the rock pass.
                int budget = 384;
                int blockBudget = 512;

                for (FrameVisual frame : frames) {
                    AxisRiftVisualStore.Visual visual = frame.visual();
                    double close = frame.close();
                    List<AxisRiftVisualStore.CrackNode> nodes = visual.cracks();
                    double[] terrainEnds = frame.terrainEnds();

                    // Footprints of the open crack segments; rock faces of other
                    // branches are cut where they overlap them.
                    List<Aperture> apertures = new ArrayList<>();
                    // Apertures only cut rock faces, so the fill pass skips building them.
                    if (rock) {
                        for (int j = 1; j < nodes.size(); j++) {
                            AxisRiftVisualStore.CrackNode p = nodes.get(j - 1);
                            AxisRiftVisualStore.CrackNode q = nodes.get(j);
                            if (!AxisRiftTerrainEnds.connected(p, q)) {
                                continue;
                            }
                            // Half-width at each end is the base width times opening and taper,
                            // then scaled by that node's terrain end factor; segments whose wider
                            // end is under 0.001 leave no aperture.
                            double wp = width(p)
                                    * AxisRiftFaultShape.opening(p.bornTick(), p.deepenTick(), now, close)
                                    * AxisRiftFaultShape.taper(p.branch(), p.station());
                            double wq = width(q)
                                    * AxisRiftFaultShape.opening(q.bornTick(), q.deepenTick(), now, close)
                                    * AxisRiftFaultShape.taper(q.branch(), q.station());
                            wp *= terrainEnds[j - 1];
                            wq *= terrainEnds[j];
                            if (Math.max(wp, wq) < 0.001) {
                                continue;
                            }
                            Vec3 direction = visual.plan().forward();
                            // Horizontal perpendicular to the plan's forward, (z, 0, −x); every
                            // segment uses the plan's direction, not its own heading.
                            Vec3 normal = new Vec3(direction.f_82481_, 0, -direction.f_82479_);
                            // The ground height is the mean of the two node heights. The polygon
                            // lies at node height and spans ±width across the segment.
                            apertures.add(new Aperture(p.branch(), (p.y() + q.y()) * 0.5,
                                    List.of(point(p, normal, -wp, 0),
                                            point(q, normal, -wq, 0),
                                            point(q, normal, wq, 0),
                                            point(p, normal, wp, 0))));
                        }
                    }

                    // Stops early once budget reaches zero, which may leave later visuals undrawn
                    // in this pass.
                    for (int i = 1; i < nodes.size() && budget > 0; i++) {
                        AxisRiftVisualStore.CrackNode a = nodes.get(i - 1);
                        AxisRiftVisualStore.CrackNode b = nodes.get(i);
                        if (!AxisRiftTerrainEnds.connected(a, b)) {
                            continue;
                        }
                        double oa = AxisRiftFaultShape.opening(a.bornTick(), a.deepenTick(), now, close)
                                * AxisRiftFaultShape.taper(a.branch(), a.station());
                        double ob = AxisRiftFaultShape.opening(b.bornTick(), b.deepenTick(), now, close)
                                * AxisRiftFaultShape.taper(b.branch(), b.station());
                        oa *= terrainEnds[i - 1];
                        ob *= terrainEnds[i];
                        // This threshold is on the opening factor, not on the width, unlike the
                        // 0.001 width check above.
                        if (Math.max(oa, ob) < 0.005) {
                            continue;
                        }
                        Vec3 f = visual.plan().forward();
                        Vec3 side = new Vec3(f.f_82481_, 0, -f.f_82479_);
                        double wa = width(a) * oa;
                        double wb = width(b) * ob;
                        // The fill sits 0.022 above the nodes in a near-black colour with no
                        // sprite, and costs one budget unit per segment.
                        if (!rock) {
                            quad(workspace, buffer, point(a, side, -wa, 0.022), point(b, side, -wb, 0.022),
                                    point(b, side, wb, 0.022), point(a, side, wa, 0.022),
                                    null, 0.018f, 0.014f, 0.012f);
                            budget--;
                            continue;
                        }
                        // Sampled 0.05 below node a, so the whole segment takes a's material and
                        // light.
                        BlockPos pos = BlockPos.m_274561_(a.x(), a.y() - 0.05, a.z());
                        AxisRiftSurfaceMaterial surface = AxisRiftSurfaceMaterial.resolve(mc, a.state(), pos, Direction.UP);
                        AxisRiftSurfaceMaterial substrate = AxisRiftSurfaceMaterial.resolve(mc, a.state(), pos, Direction.DOWN);
                        TextureAtlasSprite sprite = surface.sprite();
                        // Maps the level value read at the block above pos from 0–15 onto
                        // 0.42–1.0; for example, 15 gives 1.0 and 0 gives 0.42.
                        float light = 0.42f + 0.58f * mc.f_91073_.m_46803_(pos.m_7494_()) / 15.0f;
                        float r = surface.red(light);
                        float g = surface.green(light);
                        float blue = surface.blue(light);
                        // −1 and +1 build the two banks of the crack from the same formulas,
                        // mirrored across the centre line.
                        for (int sign : new int[]{-1, 1}) {
                            Vec3 ia = point(a, side, sign * wa, height(a, now, oa, sign));
                            Vec3 ib = point(b, side, sign * wb, height(b, now, ob, sign));
                            // Lip from the shoulder up to the raised inner edge, then the
                            // darker inner wall back down toward the crack's centre.
                            rockQuad(workspace, buffer,
                                    point(a, side, sign * (wa + shoulder(a, sign) * oa), 0.025),
                                    point(b, side, sign * (wb + shoulder(b, sign) * ob), 0.025),
                                    ib, ia, sprite, r, g, blue, a.branch(), apertures);
                            // The −1 bank's inner wall is darker (0.40) than the +1 bank's (0.58),
                            // and the wall uses the DOWN-face material.
                            float shade = sign < 0 ? 0.40f : 0.58f;
                            rockQuad(workspace, buffer, ia, ib,
                                    point(b, side, sign * wb * 0.48, 0.025),
                                    point(a, side, sign * wa * 0.48, 0.025),
                                    substrate.sprite(), substrate.red(light * shade),
                                    substrate.green(light * shade), substrate.blue(light * shade),
                                    a.branch(), apertures);
                        }
                        budget--;
                    }

                    if (rock) {
                        // Each block is checked against the frustum, then skipped if its lift is
                        // near zero, if the level's m_46805_ check on its floor fails, or if the
                        // block now at the floor differs from the recorded state.
                        for (AxisRiftVisualStore.BlockNode block : visual.blocks()) {
                            if (blockBudget <= 0) {
                                break;
                            }
                            if (!event.getFrustum().m_113029_(AxisRiftBlockShape.renderBounds(
                                    block.floor(), block.y()))) {
                                continue;
                            }
                            double lift = AxisRiftBlockShape.lift(block.bornTick(),
                                    block.deepenTick(), now, visual.plan().openTick(),
                                    close, block.seed());
                            if (lift < 0.0001 || !mc.f_91073_.m_46805_(block.floor())
                                    || !mc.f_91073_.m_8055_(block.floor()).equals(block.state())) {
                                continue;
                            }
                            renderBlock(workspace, buffer, block, lift, mc);
                            blockBudget--;
                        }
                    }
                }

                // Uploads and draws everything this pass collected in one call, after all visuals.
                BufferUploader.m_231202_(buffer.m_231175_());
            }
        } finally {
            // Depth testing is left enabled; only the mask, cull, blend and matrices are reset.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            WorldBoxRenderer.restoreMatrices(matrices);
        }
    }

    /**
     * Branch 0 is full width, branch 1 is 0.60 and deeper branches are 0.43. The base wobbles
     * between about 0.14 and 0.35 along the station; for example, branch 0 at station 0 gives
     * 0.245 + 0.07·sin 0.7 ≈ 0.290.
     */
    private static double width(AxisRiftVisualStore.CrackNode n) {
        double scale = n.branch() == 0 ? 1.0 : n.branch() == 1 ? 0.60 : 0.43;
        return scale * (0.245 + 0.070 * Math.sin(n.station() * 0.19 + 0.7)
                + 0.035 * Math.sin(n.station() * 0.43));
    }

    /**
     * Builds a one-tall box from the seed's size, centred on the floor column plus small offsets,
     * raised by lift and turned by yaw, pitch and roll. It draws the top and four sides, but no
     * bottom. Branch −1 with no apertures means nothing is clipped.
     */
    private static void renderBlock(AxisRiftRockSurface.Workspace workspace, BufferBuilder buffer,
                                    AxisRiftVisualStore.BlockNode block, double lift, Minecraft mc) {
        double yaw = AxisRiftBlockShape.angle(block.seed());
        double halfX = AxisRiftBlockShape.width(block.seed()) * 0.5;
        double halfZ = AxisRiftBlockShape.depth(block.seed()) * 0.5;
        double centerX = block.floor().m_123341_() + 0.5 + AxisRiftBlockShape.offset(block.seed(), 61);
        double centerZ = block.floor().m_123343_() + 0.5 + AxisRiftBlockShape.offset(block.seed(), 73);
        // Local y runs from −0.5 to 0.5, so before tilting the top sits exactly lift above
        // block.y.
        double centerY = block.y() - 0.5 + lift;
        double pitch = AxisRiftBlockShape.pitch(block.seed());
        double roll = AxisRiftBlockShape.roll(block.seed());

        Vec3[] local = new Vec3[]{
                // Bottom face.
                new Vec3(-halfX, -0.5, -halfZ), new Vec3(halfX, -0.5, -halfZ),
                new Vec3(halfX, -0.5, halfZ), new Vec3(-halfX, -0.5, halfZ),
                // Top face.
                new Vec3(-halfX, 0.5, -halfZ), new Vec3(halfX, 0.5, -halfZ),
                new Vec3(halfX, 0.5, halfZ), new Vec3(-halfX, 0.5, halfZ)
        };
        Vec3[] transformed = new Vec3[local.length];
        for (int i = 0; i < local.length; i++) {
            transformed[i] = transform(local[i], centerX, centerY, centerZ,
                    yaw, pitch, roll);
        }

        BlockPos pos = block.floor();
        AxisRiftSurfaceMaterial surface = AxisRiftSurfaceMaterial.resolve(
                mc, block.state(), pos, Direction.UP);
        float light = 0.42f + 0.58f * mc.f_91073_.m_46803_(pos.m_7494_()) / 15.0f;
        // yaw stays within ±0.18, so this shade stays close to 0.96.
        float topShade = (float) (0.86 + 0.10 * Math.cos(yaw));
        List<Aperture> noClip = List.of();
        rockQuad(workspace, buffer, transformed[4], transformed[5], transformed[6], transformed[7],
                surface.sprite(), surface.red(light * topShade),
                surface.green(light * topShade), surface.blue(light * topShade),
                -1, noClip, block.y());
        for (int i = 0; i < 4; i++) {
            // &3 wraps index 3 back to 0, closing the ring of side faces.
            int next = (i + 1) & 3;
            float sideShade = i < 2 ? 0.42f : 0.56f;
            Direction face = switch (i) {
                case 0 -> Direction.NORTH;
                case 1 -> Direction.EAST;
                case 2 -> Direction.SOUTH;
                default -> Direction.WEST;
            };
            AxisRiftSurfaceMaterial side = AxisRiftSurfaceMaterial.resolve(mc, block.state(), pos, face);
            // Each side runs from the top edge down to the matching bottom edge; faces 0 and 1 are
            // darker than 2 and 3.
            rockQuad(workspace, buffer,
                    transformed[i + 4], transformed[next + 4], transformed[next], transformed[i],
                    side.sprite(), side.red(light * sideShade),
                    side.green(light * sideShade), side.blue(light * sideShade),
                    -1, noClip, block.y());
        }
    }

    /**
     * Rotates about Y by yaw, then in the Y–Z plane by pitch, then in the X–Y plane by roll, and
     * finally translates to the centre. Changing this order changes the resulting pose.
     */
    private static Vec3 transform(Vec3 p, double cx, double cy, double cz,
                                  double yaw, double pitch, double roll) {
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double x = p.f_82479_ * cosYaw - p.f_82481_ * sinYaw;
        double z = p.f_82479_ * sinYaw + p.f_82481_ * cosYaw;

        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        double y = p.f_82480_ * cosPitch - z * sinPitch;
        z = p.f_82480_ * sinPitch + z * cosPitch;

        double cosRoll = Math.cos(roll);
        double sinRoll = Math.sin(roll);
        double rolledX = x * cosRoll - y * sinRoll;
        double rolledY = x * sinRoll + y * cosRoll;
        return new Vec3(cx + rolledX, cy + rolledY, cz + z);
    }

    /**
     * The stored bounding box lets rockQuad reject far apertures before running polygon
     * subtraction; an empty polygon gets a zero box.
     */
    private record Aperture(int branch, double groundY, List<Vec3> polygon,
                            double minX, double maxX, double minZ, double maxZ) {
        Aperture(int branch, double groundY, List<Vec3> polygon) {
            this(branch, groundY, polygon,
                    polygon.stream().mapToDouble(p -> p.f_82479_).min().orElse(0),
                    polygon.stream().mapToDouble(p -> p.f_82479_).max().orElse(0),
                    polygon.stream().mapToDouble(p -> p.f_82481_).min().orElse(0),
                    polygon.stream().mapToDouble(p -> p.f_82481_).max().orElse(0));
        }
    }

    /**
     * Uses the quad's lowest y as its ground height when matching apertures.
     */
    private static void rockQuad(AxisRiftRockSurface.Workspace workspace, BufferBuilder buffer,
                                 Vec3 a, Vec3 b, Vec3 c, Vec3 d, TextureAtlasSprite sprite, float r,
                                 float g, float blue, int branch, List<Aperture> apertures) {
        rockQuad(workspace, buffer, a, b, c, d, sprite, r, g, blue, branch, apertures,
                Math.min(Math.min(a.f_82480_, b.f_82480_), Math.min(c.f_82480_, d.f_82480_)));
    }

    /**
     * Apertures are skipped when they share the face's branch, sit more than 0.55 away in ground
     * height, or have a bounding box that does not overlap the quad's (edges that only touch count
     * as apart). Each remaining aperture is subtracted from every current piece, and the method
     * returns once nothing is left. The leftover polygons are fanned from their first vertex, each
     * triangle sent as a quad with its last vertex repeated; a pentagon, for example, becomes
     * three fans.
     */
    private static void rockQuad(AxisRiftRockSurface.Workspace workspace, BufferBuilder buffer,
                                 Vec3 a, Vec3 b, Vec3 c, Vec3 d, TextureAtlasSprite sprite, float r,
                                 float g, float blue, int branch, List<Aperture> apertures, double groundY) {
        if (apertures.isEmpty()) {
            AxisRiftRockSurface.draw(workspace, buffer, a, b, c, d, sprite, r, g, blue);
            return;
        }
        List<List<Vec3>> pieces = List.of(List.of(a, b, c, d));
        double minX = Math.min(Math.min(a.f_82479_, b.f_82479_), Math.min(c.f_82479_, d.f_82479_));
        double maxX = Math.max(Math.max(a.f_82479_, b.f_82479_), Math.max(c.f_82479_, d.f_82479_));
        double minZ = Math.min(Math.min(a.f_82481_, b.f_82481_), Math.min(c.f_82481_, d.f_82481_));
        double maxZ = Math.max(Math.max(a.f_82481_, b.f_82481_), Math.max(c.f_82481_, d.f_82481_));
        for (Aperture aperture : apertures) {
            if (aperture.branch == branch
                    || Math.abs(aperture.groundY - groundY) > 0.55
                    || aperture.maxX <= minX || aperture.minX >= maxX
                    || aperture.maxZ <= minZ || aperture.minZ >= maxZ) {
                continue;
            }
            List<List<Vec3>> next = new ArrayList<>();
            for (List<Vec3> piece : pieces) {
                next.addAll(AxisRiftJunctionClip.subtract(piece, aperture.polygon));
            }
            pieces = next;
            if (pieces.isEmpty()) {
                return;
            }
        }
        for (List<Vec3> piece : pieces) {
            for (int i = 1; i + 1 < piece.size(); i++) {
                AxisRiftRockSurface.draw(workspace, buffer,
                        piece.get(0), piece.get(i), piece.get(i + 1), piece.get(i + 1),
                        sprite, r, g, blue);
            }
        }
    }

    /**
     * pulse uses the deepen tick if there is one, otherwise the born tick, and fades over 9 ticks.
     * local varies along the station, with a different phase per side. For example, open 1, local
     * 1 and pulse 0 give 0.025 + 0.035 + 0.10 = 0.16, while open 0 still leaves 0.025.
     */
    private static double height(AxisRiftVisualStore.CrackNode n, double now, double open, int sign) {
        long latest = n.deepenTick() >= 0 ? n.deepenTick() : n.bornTick();
        double pulse = Math.max(0, 1.0 - (now - latest) / 9.0);
        double local = 0.5 + 0.5 * Math.sin(n.station() * 0.25 + (sign < 0 ? 0.4 : 2.8));

        return 0.025 + open * (0.035 + 0.10 * local * local + 0.13 * pulse);
    }

    /**
     * Extra outward reach of the lip, between 0.18 and 0.31; the caller scales it by opening.
     */
    private static double shoulder(AxisRiftVisualStore.CrackNode n, int sign) {
        return 0.18 + 0.13 * (0.5 + 0.5 * Math.sin(n.station() * 0.21 + sign * 1.6));
    }

    /**
     * Moves offset along the horizontal side vector and adds height to the node's y.
     */
    private static Vec3 point(AxisRiftVisualStore.CrackNode n, Vec3 side, double offset, double height) {
        return new Vec3(n.x() + side.f_82479_ * offset, n.y() + height,
                n.z() + side.f_82481_ * offset);
    }

    /**
     * With a sprite this hands off to the shared rock surface drawer; with null it writes four raw
     * position-colour vertices, and the 0/8 texture corners are ignored.
     */
    private static void quad(AxisRiftRockSurface.Workspace workspace, BufferBuilder b, Vec3 a, Vec3 c, Vec3 d,
                             Vec3 e, TextureAtlasSprite s, float r, float g, float blue) {
        if (s != null) {
            AxisRiftRockSurface.draw(workspace, b, a, c, d, e, s, r, g, blue);
            return;
        }
        vertex(b, a, s, 0, 0, r, g, blue);
        vertex(b, c, s, 0, 8, r, g, blue);
        vertex(b, d, s, 8, 8, r, g, blue);
        vertex(b, e, s, 8, 0, r, g, blue);
    }

    /**
     * Texture coordinates are written only when a sprite is given, so each call must match the
     * vertex format of the current pass; alpha is always 1.
     */
    private static void vertex(BufferBuilder b, Vec3 p, TextureAtlasSprite s, int u, int v,
                               float r, float g, float blue) {
        b.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_);
        if (s != null) {
            b.m_7421_(s.m_118367_(u), s.m_118393_(v));
        }
        b.m_85950_(r, g, blue, 1.0f).m_5752_();
    }

}

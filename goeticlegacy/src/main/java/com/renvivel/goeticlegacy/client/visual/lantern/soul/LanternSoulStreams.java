/*
 * Renders lantern soul visuals as camera-facing stream ribbons and billboard smoke puffs, in a
 * world pass at the AFTER_PARTICLES stage and a hand pass through renderHands. beginLevel runs
 * first in a frame and issues a fresh depthToken. captureHandDepth then snapshots the main
 * target's depth under that token, and the hand pass looks the snapshot up again through forFrame.
 * Both passes share one static BufferBuilder and the two shaders stored by Shaders.register. The
 * first runtime failure sets reported, which stops all capture and drawing until clear resets it.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.WorldDepthSnapshot;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulVisual;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.LoggerFactory;

/** Draws the soul streams and smoke of lantern capture, recall and activation visuals. */
public final class LanternSoulStreams {

    /**
     * Event holder for shader loading; render returns early until both callbacks have stored their
     * instance.
     */
    public static final class Shaders {
        private Shaders() {
        }

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            // Each callback stores the loaded instance in its static field, so a later
            // registration replaces the previous one.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("goeticlegacy", "lantern_soul_stream"),
                            DefaultVertexFormat.f_85818_),
                    shader -> stream = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("goeticlegacy", "lantern_soul_smoke"),
                            DefaultVertexFormat.f_85818_),
                    shader -> smoke = shader);
        }
    }

    private static ShaderInstance stream;
    private static ShaderInstance smoke;
    /**
     * Shared by every stream and smoke draw; 1 << 18 is 262,144 bytes of initial capacity, and
     * fail may swap in a new builder.
     */
    private static BufferBuilder builder = new BufferBuilder(1 << 18);
    /**
     * Captured and looked up with depthToken; beginLevel invalidates it at the start of each level
     * frame.
     */
    private static final WorldDepthSnapshot HAND_DEPTH = new WorldDepthSnapshot();
    /**
     * Replaced by a new Object in beginLevel, so its identity marks the current frame; clear sets
     * it to null.
     */
    private static Object depthToken;
    /**
     * Set on the first failure; blocks capture and rendering and limits the warning to one log
     * line until clear.
     */
    private static boolean reported;
    /**
     * Set before capture is attempted, so releaseDepth closes the snapshot even when capture threw
     * partway.
     */
    private static boolean depthAllocated;

    private LanternSoulStreams() {
    }

    /**
     * Must run before captureHandDepth and renderHands in a frame, so capture and lookup use this
     * frame's token.
     */
    public static void beginLevel() {
        LanternSoulBloom.beginFrame();
        HAND_DEPTH.invalidate();
        depthToken = new Object();
    }

    /**
     * Snapshots depth only when the local player owns a live capture, recall or recent burst; with
     * no such view the snapshot is freed.
     */
    public static void captureHandDepth() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (reported || !LanternSoulRenderFrame.current() || minecraft.f_91074_ == null
                || !minecraft.f_91066_.m_92176_().m_90612_()
                || minecraft.m_91288_() != minecraft.f_91074_
                || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        // A burst counts only during its first 24 ticks after startedAt, and released views
        // (releasedAt >= 0) never count.
        boolean demand = LanternSoulVisualState.views().stream().anyMatch(v ->
                (v.packet().mode() == PacketLanternSoulVisual.Mode.CAPTURE
                        || v.packet().mode() == PacketLanternSoulVisual.Mode.RECALL
                        || v.burst() && minecraft.f_91073_.m_46467_() - v.packet().startedAt() < 24)
                        && v.packet().player().equals(minecraft.f_91074_.m_20148_())
                        && v.releasedAt() < 0);
        if (!demand) {
            releaseDepth();
            return;
        }
        RenderTarget main = minecraft.m_91385_();
        // Requires a full viewport, the main target bound for drawing, and an area of at most 3840
        // x 2160 = 8,294,400 pixels; the long casts keep the product from overflowing int.
        if (!LanternSoulRenderFrame.fullViewport(main.f_83915_, main.f_83916_)
                || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.f_83920_
                || (long) main.f_83915_ * (long) main.f_83916_ > 3_840L * 2_160L) {
            return;
        }
        try {
            depthAllocated = true;
            HAND_DEPTH.capture(main, depthToken);
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    /**
     * World pass; views that belong in the hand pass are filtered out inside render.
     */
    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            render(false, event.getPartialTick());
        }
    }

    /**
     * Hand pass; draws nothing unless a snapshot exists for the current depthToken.
     */
    public static void renderHands(float partialTick) {
        render(true, partialTick);
    }

    /**
     * Walks the views, skips released, unready or distant ones, and draws at most 8 per pass.
     * Recall and capture views build a LanternSoulCapturePath and draw stream plus smoke, while
     * other burst views go to LanternSoulActivationExchange.
     */
    private static void render(boolean hands, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (reported || stream == null || smoke == null || !LanternSoulRenderFrame.current()
                || minecraft.f_91073_ == null || minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_()
                || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        List<LanternSoulVisualState.View> views = LanternSoulVisualState.views();
        if (views.isEmpty() || !LanternSoulRenderFrame.matchesViewport()) {
            return;
        }
        RenderTarget handDepth = hands ? HAND_DEPTH.forFrame(minecraft.m_91385_(), depthToken) : null;
        // The hand pass needs this frame's snapshot and the main target still bound for drawing;
        // otherwise it returns before any bloom or state change.
        if (hands && (handDepth == null || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
                != minecraft.m_91385_().f_83920_)) {
            return;
        }
        int count = 0;
        if (hands) {
            LanternSoulBloom.beginHands(handDepth);
        }
        // All state changes below happen inside this try-with-resources block, which closes saved
        // on every exit, failure included.
        try (EffectRenderState saved = new EffectRenderState()) {
            if (handDepth != null) {
                handDepth.m_83947_(true);
            }
            RenderSystem.getModelViewMatrix().set(LanternSoulRenderFrame.view());
            RenderSystem.getProjectionMatrix().set(LanternSoulRenderFrame.projection());
            RenderSystem.enableDepthTest();
            // Depth test stays on with depth writes off, so nearer geometry hides the effect but
            // the ribbons and puffs write no depth of their own.
            RenderSystem.depthMask(false);
            // Ribbons and billboards may face either way, so culling is disabled.
            RenderSystem.disableCull();
            RenderSystem.disableScissor();
            RenderSystem.disableColorLogicOp();
            RenderSystem.disablePolygonOffset();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.colorMask(true, true, true, true);

            for (LanternSoulVisualState.View view : views) {
                PacketLanternSoulVisual packet = view.packet();
                boolean capture = packet.mode() == PacketLanternSoulVisual.Mode.CAPTURE;
                boolean recall = packet.mode() == PacketLanternSoulVisual.Mode.RECALL;
                // Captures without an appearance are skipped because their size may be read from
                // it below; views that are neither capture, recall nor burst are skipped too.
                if (view.releasedAt() >= 0 || capture && packet.appearance() == null
                        || !capture && !recall && !view.burst()) {
                    continue;
                }
                Player owner = minecraft.f_91073_.m_46003_(packet.player());
                if (owner == null || !LanternSoulVisualState.sourcePresent(owner, packet)) {
                    continue;
                }
                boolean first = owner == minecraft.m_91288_() && minecraft.f_91066_.m_92176_().m_90612_();
                // The world pass keeps only views with first false and the hand pass only those
                // with first true, so no view is drawn twice; owners beyond 64 * 64 = 4096 by
                // m_82557_ are skipped.
                if (hands != first || owner.m_20182_().m_82557_(LanternSoulRenderFrame.camera()) > 64 * 64) {
                    continue;
                }
                LanternSoulAnchors.Sample anchor = LanternSoulAnchors.select(
                        packet.player(), packet.vessel(), first, !capture);
                if (anchor == null || anchor.resolved == null) {
                    continue;
                }
                // Seconds since startedAt; e.g. 30 ticks later with partialTick 0.5 gives 30.5 /
                // 20 = 1.525.
                double seconds = (minecraft.f_91073_.m_46467_() + (double) partialTick - packet.startedAt()) / 20.0;
                if (recall) {
                    // A recall lasts 2.2 s; ++count comes last, so views outside that window use
                    // no slot.
                    if (seconds < 0 || seconds >= 2.2 || ++count > 8) {
                        continue;
                    }
                    // Stretches the 2.2 s recall onto the 0 to 5.45 clock of
                    // LanternSoulCaptureTiming; e.g. 1.1 s maps to 2.725.
                    double clock = seconds * 5.45 / 2.2;
                    LanternSoulCaptureTiming timing = LanternSoulCaptureTiming.at(clock);
                    // Without an appearance the source is 0.8 x 1.8 x 0.8, and the origin is
                    // raised by 0.48 of the height (0.864 for that default).
                    Vec3 sourceSize = packet.appearance() != null
                            ? new Vec3(packet.appearance().width(), packet.appearance().height(),
                            packet.appearance().width())
                            : new Vec3(0.8, 1.8, 0.8);
                    Vec3 sourceOrigin = packet.origin().m_82520_(0, sourceSize.f_82480_ * .48, 0);
                    // A recall path carries no trail, so List.of() supplies no historical bodies.
                    LanternSoulCapturePath path = new LanternSoulCapturePath(
                            new LanternSoulCapturePath.Source(sourceOrigin, sourceSize, 1),
                            anchor.resolved.body(), List.of(), clock);
                    drawStream(path, timing, clock + 1);
                    drawSmoke(path, timing, clock + 1);
                    continue;
                }
                if (!capture) {
                    // Activation bursts last 0.94 s; the exchange is given absolute ticks rather
                    // than seconds.
                    if (seconds < 0 || seconds >= .94 || ++count > 8) {
                        continue;
                    }
                    LanternSoulActivationExchange.draw(
                            view, owner, anchor, minecraft.f_91073_.m_46467_() + (double) partialTick);
                    continue;
                }
                LanternSoulCaptureTiming timing = LanternSoulCaptureTiming.at(seconds);
                // Skipped while flow is at most 0.002 or the window between tail and head is
                // empty.
                if (timing.flow() <= .002 || timing.head() <= timing.tail()) {
                    continue;
                }
                // Uses break, so once a ninth view is counted no later view of any mode is
                // examined.
                if (++count > 8) {
                    break;
                }
                // The mesh size takes precedence; otherwise the appearance width serves for both x
                // and z, and any non-positive extent skips the view.
                LanternSoulGhostMeshes.Mesh mesh = LanternSoulGhostMeshes.get(packet);
                Vec3 size = mesh != null ? mesh.size
                        : new Vec3(packet.appearance().width(), packet.appearance().height(),
                        packet.appearance().width());
                if (size.f_82479_ <= 0 || size.f_82480_ <= 0 || size.f_82481_ <= 0) {
                    continue;
                }
                // The origin drifts with peel: at peel 1 it moves by (-0.12, 0.52, 0.35).
                Vec3 sourceOrigin = packet.origin().m_82520_(-.12 * timing.peel(), .52 * timing.peel(),
                        .35 * timing.peel());
                List<LanternSoulCapturePath.HistoricalBody> bodies = new ArrayList<>();
                // History samples without a resolved body are dropped; their times are divided by
                // 20, like anchor.time below.
                for (LanternSoulAnchors.Sample trail : LanternSoulAnchors.history(anchor.key)) {
                    if (trail.resolved != null) {
                        bodies.add(new LanternSoulCapturePath.HistoricalBody(
                                trail.time / 20.0, trail.resolved.body().center));
                    }
                }
                LanternSoulCapturePath path = new LanternSoulCapturePath(
                        new LanternSoulCapturePath.Source(sourceOrigin, size, 1), anchor.resolved.body(),
                        bodies, anchor.time / 20.0);
                double clock = seconds + 1;
                drawStream(path, timing, clock);
                drawSmoke(path, timing, clock);
            }
            if (hands) {
                LanternSoulBloom.endHands();
            }
        } catch (RuntimeException failure) {
            fail(failure);
        } finally {
            if (hands) {
                LanternSoulBloom.discardHands();
            }
        }
    }

    /**
     * Draws a ribbon of 220 quads between timing.tail and timing.head, each widened sideways by
     * width().
     */
    private static void drawStream(LanternSoulCapturePath path, LanternSoulCaptureTiming timing, double clock) {
        RenderSystem.setShader(() -> stream);
        stream.m_173356_("Clock").m_5985_((float) clock);
        stream.m_173356_("Power").m_5985_((float) timing.flow());
        LanternSoulBloom.draw(stream, builder, () -> {
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            int segments = 220;
            for (int index = 0; index < segments; index++) {
                // Segment ends split tail..head evenly; with tail 0.2 and head 0.64, segment 0
                // spans 0.2 to 0.202.
                double ua = mix(timing.tail(), timing.head(), index / (double) segments);
                double ub = mix(timing.tail(), timing.head(), (index + 1) / (double) segments);
                Vec3 a = path.point(ua);
                Vec3 b = path.point(ub);
                // Built from the direction to the camera and the segment direction, so the
                // ribbon's width lies across the view.
                Vec3 side = LanternSoulRenderFrame.camera().m_82546_(a).m_82537_(b.m_82546_(a)).m_82541_();
                double wa = width(ua, path.bodyStart, timing, clock);
                double wb = width(ub, path.bodyStart, timing, clock);
                vertex(a.m_82549_(side.m_82490_(wa)), ua, 0, 1, 1);
                vertex(a.m_82549_(side.m_82490_(-wa)), ua, 1, 1, 1);
                vertex(b.m_82549_(side.m_82490_(-wb)), ub, 1, 1, 1);
                vertex(b.m_82549_(side.m_82490_(wb)), ub, 0, 1, 1);
            }
            BufferUploader.m_231202_(builder.m_231175_());
        });
    }

    /**
     * Base width tapers from 0.170 to 0.075 along u and is scaled between 0.48 and 1.0 by two
     * moving sines. It is further scaled by smooth terms over 0.045 after tail and before head,
     * and blended toward 0.42 from bodyStart - 0.040 to bodyStart + 0.025.
     */
    private static double width(double u, double bodyStart, LanternSoulCaptureTiming timing, double t) {
        return mix(.170, .075, u)
                * (.74 + .18 * Math.sin(u * 39 - t * 4) + .08 * Math.sin(u * 81 - t * 6))
                * smooth(timing.tail(), timing.tail() + .045, u)
                * (1 - smooth(timing.head() - .045, timing.head(), u))
                * mix(1, .42, smooth(bodyStart - .040, bodyStart + .025, u));
    }

    /**
     * One smoke billboard; depth is m_82557_ to the camera and is used only for sorting, while
     * phase sets the in-plane rotation.
     */
    private record Puff(Vec3 point, double size, double seed, double alpha, double depth, double phase) {
    }

    /**
     * Places up to 52 puffs at evenly spread positions that scroll along the path with t, offsets
     * each around the path, and draws them far to near as rotated camera-facing quads.
     */
    private static void drawSmoke(LanternSoulCapturePath path, LanternSoulCaptureTiming timing, double t) {
        ArrayList<Puff> puffs = new ArrayList<>(52);
        Vec3 camera = LanternSoulRenderFrame.camera();
        for (int index = 0; index < 52; index++) {
            // Index times 0.618... spreads the samples over 0 to 1 and t * 0.115 scrolls them;
            // e.g. index 2 at t 0 gives u 0.236.
            double u = fract(index * .61803398875 + t * .115);
            if (u < timing.tail() || u > timing.head()) {
                continue;
            }
            Vec3 point = path.point(u);
            // Tangent from a central difference clamped to 0..1.
            Vec3 tangent = path.point(Math.min(1, u + .0001))
                    .m_82546_(path.point(Math.max(0, u - .0001))).m_82541_();
            Vec3 radial = tangent.m_82537_(new Vec3(0, 1, 0));
            // Falls back to the x axis when radial is near zero length, which avoids normalizing a
            // degenerate vector.
            if (radial.m_82556_() < .001) {
                radial = new Vec3(1, 0, 0);
            }
            radial = radial.m_82541_();
            Vec3 vertical = tangent.m_82537_(radial).m_82541_();
            double near = smooth(path.bodyStart - .035, path.bodyStart + .025, u);
            double angle = index * 2.39996 + t * 1.9 + u * 16;
            // Radius shrinks from 0.220 to 0.130 along u, toward 0.34 of that near the body, and
            // pulses between 0.40 and 1.0 of that per puff.
            double orbit = mix(.220, .130, u) * mix(1, .340, near)
                    * (.70 + .30 * Math.sin(index * 1.7 + t * .7));
            point = point.m_82549_(radial.m_82490_(Math.cos(angle) * orbit))
                    .m_82549_(vertical.m_82490_(Math.sin(angle) * orbit));
            // Fades over 0.080 next to tail and head, against 0.045 for the stream.
            double fade = smooth(timing.tail(), timing.tail() + .080, u)
                    * (1 - smooth(timing.head() - .080, timing.head(), u));
            // Size goes from 0.270 to 0.170 along u, toward 0.46 near the body, times 0.78 to 1.20
            // per puff.
            double size = mix(.270, .170, u) * mix(1, .46, near)
                    * (.78 + .42 * fract(index * .381966));
            // Alpha is fade times flow times 0.610; seed reuses the same fraction that scales
            // size.
            puffs.add(new Puff(point, size, fract(index * .381966), fade * timing.flow() * .610,
                    point.m_82557_(camera), angle));
        }
        if (puffs.isEmpty()) {
            return;
        }
        // Sorted far to near because depth writes are off, so draw order alone decides how puffs
        // overlap.
        puffs.sort(Comparator.comparingDouble(Puff::depth).reversed());
        // Inverting the view matrix turns view-space x and y axes into world-space camera right
        // and up.
        Matrix4f inverse = LanternSoulRenderFrame.view().invert();
        Vector3f cameraRight = inverse.transformDirection(new Vector3f(1, 0, 0)).normalize();
        Vector3f cameraUp = inverse.transformDirection(new Vector3f(0, 1, 0)).normalize();
        Vec3 right = new Vec3(cameraRight.x, cameraRight.y, cameraRight.z);
        Vec3 up = new Vec3(cameraUp.x, cameraUp.y, cameraUp.z);
        RenderSystem.setShader(() -> smoke);
        smoke.m_173356_("Clock").m_5985_((float) t);
        LanternSoulBloom.draw(smoke, builder, () -> {
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            for (Puff puff : puffs) {
                // Each puff is rotated within the camera plane by phase * 0.23 radians.
                double c = Math.cos(puff.phase() * .23);
                double s = Math.sin(puff.phase() * .23);
                Vec3 localRight = right.m_82490_(c).m_82549_(up.m_82490_(s));
                Vec3 localUp = up.m_82490_(c).m_82549_(right.m_82490_(-s));
                // Corners run around the quad; height is 0.82 of width and corner values -1..1 map
                // to texture coordinates 0..1.
                for (int[] corner : new int[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
                    vertex(puff.point().m_82549_(localRight.m_82490_(corner[0] * puff.size()))
                                    .m_82549_(localUp.m_82490_(corner[1] * puff.size() * .820)),
                            (corner[0] + 1) * .5, (corner[1] + 1) * .5, puff.seed(), puff.alpha());
                }
            }
            BufferUploader.m_231202_(builder.m_231175_());
        });
    }

    /**
     * Positions are written relative to the camera; red and alpha become the first two of the four
     * floats passed to m_85950_, followed by 0 and 1.
     */
    private static void vertex(Vec3 point, double u, double v, double red, double alpha) {
        Vec3 relative = point.m_82546_(LanternSoulRenderFrame.camera());
        builder.m_5483_(relative.f_82479_, relative.f_82480_, relative.f_82481_)
                .m_85950_((float) red, (float) alpha, 0, 1)
                .m_7421_((float) u, (float) v)
                .m_5752_();
    }

    /**
     * Linear blend: t 0 gives a, t 1 gives b, and values outside 0..1 extrapolate.
     */
    private static double mix(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Fraction taken with floor, so -0.25 gives 0.75.
     */
    private static double fract(double value) {
        return value - Math.floor(value);
    }

    private static double smooth(double a, double b, double value) {
        return LanternSoulScreenMist.smooth(a, b, value);
    }

    private static void fail(RuntimeException failure) {
        // A failure can leave the builder between begin and end. Finish it
        // when possible; otherwise replace it so later frames can still draw.
        if (builder.m_85732_()) {
            try {
                builder.m_231175_().m_231200_();
                builder.m_85730_();
            } catch (RuntimeException cleanup) {
                builder = new BufferBuilder(1 << 18);
                failure.addSuppressed(cleanup);
            }
        }
        if (!reported) {
            reported = true;
            LoggerFactory.getLogger(LanternSoulStreams.class).warn("Skipped soul stream layer", failure);
        }
    }

    private static void releaseDepth() {
        if (depthAllocated) {
            // Keep the surrounding render state intact while freeing the snapshot.
            try (EffectRenderState ignored = new EffectRenderState()) {
                HAND_DEPTH.close();
            }
        }
        // Cleared even when nothing was allocated, so repeated calls do nothing further.
        depthAllocated = false;
    }

    /**
     * Frees the snapshot, drops the token until the next beginLevel, and re-enables drawing after
     * a logged failure.
     */
    public static void clear() {
        releaseDepth();
        depthToken = null;
        reported = false;
    }
}

/*
 * Draws translucent ghost copies of a soul mesh after particles, one per soul visual view, with
 * per-view state keyed by the packet's receipt id. Each frame the render handler prunes Track
 * state whose receipt has no view, then branches on mode: RECALL fades the mesh at its origin,
 * CAPTURE peels it upward on a timing curve, and the remaining active modes play an optional
 * burst, record the owner's motion into a trail, and draw a silhouette band plus two delayed
 * echoes. Shaders must be registered through Shaders before anything draws. A runtime failure
 * abandons the frame, resets the shared builder and turns the layer off until clear().
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulVisual;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

public final class LanternSoulGhostRenderer {
    /**
     * Both stay null until RegisterShadersEvent fills them; render does nothing without the ghost
     * shader, and drawBand skips the band without the outline.
     */
    private static ShaderInstance shader, outline;

    /**
     * One builder is shared by every draw in a frame; if a failure leaves it broken, render
     * replaces it with one of the same 512 * 1024 = 524288 byte capacity.
     */
    private static BufferBuilder builder = new BufferBuilder(512 * 1024);
    /**
     * Entries are created lazily by track() or by a CAPTURE view, and removed once their receipt
     * no longer appears among the current views.
     */
    private static final Map<UUID, Track> TRACKS = new HashMap<>();
    /**
     * Set after the first failure; while true, render returns at once, so a broken layer logs one
     * warning and stays off until clear().
     */
    private static boolean reported;

    private LanternSoulGhostRenderer() {
    }

    /**
     * Each shader gets its own vertex format, which must match the format that draw and
     * drawBandGeometry begin their buffers with.
     */
    public static final class Shaders {
        private Shaders() {
        }

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("goeticlegacy", "lantern_soul_ghost"),
                    DefaultVertexFormat.f_85812_), value -> shader = value);
            event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("goeticlegacy", "lantern_soul_outline"),
                    DefaultVertexFormat.f_85815_), value -> outline = value);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Work happens once per frame, at the after-particles stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || shader == null || reported) return;
        Minecraft mc = Minecraft.m_91087_();
        // Skipped during the mirror capture pass, so reflections show no ghosts and the trail is
        // not sampled a second time in the same frame.
        if (MirrorReflectionRenderer.isCapturing()) return;
        // When the level or local player is missing, or the player check fails, every track is
        // dropped and the layer is re-armed.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()) {
            clear();
            return;
        }
        // Time in ticks including the partial tick; the ages below divide by 20 to get seconds.
        double now = mc.f_91073_.m_46467_() + event.getPartialTick();
        List<LanternSoulVisualState.View> views = LanternSoulVisualState.views();
        HashSet<UUID> ids = new HashSet<>();
        for (LanternSoulVisualState.View view : views) ids.add(view.packet().receipt());
        // Pruning comes before the empty check, so finished souls lose their trails even when
        // nothing is left to draw.
        TRACKS.keySet().removeIf(id -> !ids.contains(id));
        if (views.isEmpty()) return;
        int instances = 0;
        // Try-with-resources closes the render state even when a draw throws.
        try (EffectRenderState ignored = EffectRenderState.world()) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            for (LanternSoulVisualState.View view : views) {
                PacketLanternSoulVisual p = view.packet();
                Player owner = mc.f_91073_.m_46003_(p.player());
                Track previous = TRACKS.get(p.receipt());
                // Released or captured souls keep the mesh they started with
                LanternSoulGhostMeshes.Mesh mesh = previous != null && (view.releasedAt() >= 0L || p.mode() == PacketLanternSoulVisual.Mode.CAPTURE)
                        ? previous.mesh : LanternSoulGhostMeshes.get(p);
                if (owner == null || mesh == null) continue;
                // Owners beyond 64 blocks of the camera are skipped; the comparison is against 64
                // * 64 = 4096.
                if (owner.m_20182_().m_82557_(event.getCamera().m_90583_()) > 64.0 * 64.0) continue;
                double age = Math.max(0.0, (now - p.startedAt()) / 20.0);
                // Counted only for views past the mesh and distance checks, so at most eight souls
                // are drawn per frame and the ninth ends the loop.
                if (++instances > 8) break;
                double release = view.releaseFactor(now);
                if (p.mode() == PacketLanternSoulVisual.Mode.RECALL) {
                    if (mesh == null || age >= 2.2) continue;
                    // progress runs from 0 to 1 over 2.2 seconds; at progress 0.5 the opacity is
                    // 0.72 * 0.5 * 0.825 = 0.297 before release, and energy falls from 1.62 at the
                    // start toward 0.22.
                    double progress = smooth(0.0, 2.2, age);
                    float bodyYaw = p.appearance() != null ? p.appearance().bodyYaw() : p.yaw();
                    double opacity = 0.72 * (1.0 - progress) * (1.0 - progress * 0.35) * release;
                    draw(event, mesh, p.origin(), bodyYaw, 1.0, opacity, 0.22 + 1.4 * (1.0 - progress), age * 3.1 + 1.0, progress);
                    continue;
                }
                if (p.mode() == PacketLanternSoulVisual.Mode.CAPTURE) {
                    // The track is stored here only so that frames after release keep the first
                    // mesh; putIfAbsent never replaces it.
                    TRACKS.putIfAbsent(p.receipt(), new Track(p.origin(), 1F, mesh));
                    // Capture age stops at the release time, so a released capture holds its pose
                    // and only the release factor changes it.
                    double captureAge = Math.max(0.0, ((view.releasedAt() < 0L ? now : Math.min(now, view.releasedAt())) - p.startedAt()) / 20.0);
                    if (captureAge >= 3.55 || release <= 0.001) continue;
                    LanternSoulCaptureTiming phase = LanternSoulCaptureTiming.at(captureAge);
                    // At full peel the origin moves by -0.12 and +0.35 horizontally and +0.52
                    // upward.
                    Vec3 origin = p.origin().m_82520_(-0.12 * phase.peel(), 0.52 * phase.peel(), 0.35 * phase.peel());
                    draw(event, mesh, origin, p.appearance().bodyYaw(), 1.0,
                            0.72 * smooth(0.0, 0.5, captureAge) * release, 0.1, captureAge + 1.0, phase.cut());
                    continue;
                }
                if (p.mode() == PacketLanternSoulVisual.Mode.STOP) continue;
                // The first call fixes the burst point and scale from the owner as seen in that
                // frame.
                Track track = track(view, owner, mesh);
                if (view.burst() && age < 1.15) {
                    // Alpha fades in over 0.1 s and out between 0.45 and 1.15 s; energy adds a
                    // spike centred at 0.16 s with width 0.065 s, giving alpha * 2.7 at 0.16 s and
                    // about alpha * 0.62 by 0.3 s.
                    double alpha = 0.72 * smooth(0.0, 0.10, age) * (1.0 - smooth(0.45, 1.15, age)) * release;
                    double energy = alpha * (0.6 + 2.1 * Math.exp(-Math.pow((age - 0.16) / 0.065, 2.0)));
                    // Smoke is drawn before and after the body (last argument false, then true),
                    // around a body enlarged to 2.6 times the track scale.
                    LanternSoulActivationExchange.burstSmoke(event, view, mesh, track.frozenBurst, track.scale, alpha, false);
                    draw(event, mesh, track.frozenBurst, p.yaw(), track.scale * 2.6, alpha, energy, age + 1.0, 0.0);
                    LanternSoulActivationExchange.burstSmoke(event, view, mesh, track.frozenBurst, track.scale, alpha, true);
                }
                // Souls with nothing remaining stop here, except ACTIVATE, which keeps its trail
                // for the first 1.2 seconds.
                if (p.remaining() <= 0 && (p.mode() != PacketLanternSoulVisual.Mode.ACTIVATE || age >= 1.20)) continue;
                // After release the trail is frozen, so the position comes from the last recorded
                // sample and no longer follows the owner.
                Vec3 position = view.releasedAt() >= 0L && !track.history.isEmpty() ? track.history.getLast().position()
                        : owner.m_20318_(event.getPartialTick());
                float yaw = Mth.m_14189_(event.getPartialTick(), owner.f_19859_, owner.m_146908_());
                // A teleport, a time jump or a long gap starts the trail over
                if (view.releasedAt() < 0L && !track.history.isEmpty()
                        && (position.m_82557_(track.history.getLast().position()) > 64.0
                        || now < track.history.getLast().time() || now - track.history.getLast().time() > 3.0)) track.history.clear();
                // A sample is stored only when at least 0.15 ticks have passed since the last one,
                // so a high frame rate does not flood the deque.
                if (view.releasedAt() < 0L && (track.history.isEmpty() || now - track.history.getLast().time() >= 0.15))
                    track.history.addLast(new Motion(now, position, yaw));
                // Keeps at most 64 samples and none older than 8 ticks, which still covers the
                // 5.6-tick delay of the second echo and the 6.8-tick band.
                if (view.releasedAt() < 0L) while (track.history.size() > 64 || !track.history.isEmpty() && now - track.history.getFirst().time() > 8.0)
                    track.history.removeFirst();
                // History is updated before this check, so the local player's trail stays
                // continuous even while its drawing is skipped.
                if (owner == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) continue;
                drawBand(event, view, mesh, track, now);
                // Two echoes trail by 0.10 s and 0.28 s, which is 2 and 5.6 ticks, with peak
                // alphas 0.44 and 0.25.
                double[] delays = {0.10, 0.28};
                double[] alphas = {0.44, 0.25};
                for (int i = 0; i < 2; i++) {
                    // After release the stored echoes and strengths are replayed unchanged, so the
                    // afterimages hold still while release fades them.
                    if (view.releasedAt() < 0L) {
                        Motion sampled = sample(track.history, now - delays[i] * 20.0);
                        track.lastEchoes[i] = sampled;
                        // Strength grows with how far the owner now is from the sampled point,
                        // ramping between 0.025 and 0.16 blocks, so an owner standing still leaves
                        // no echo.
                        track.lastStrength[i] = sampled == null ? 0.0
                                : alphas[i] * smooth(0.025, 0.16, position.m_82554_(sampled.position()));
                    }
                    Motion old = track.lastEchoes[i];
                    if (old == null) continue;
                    double alpha = track.lastStrength[i] * release;
                    if (alpha > 0.001) draw(event, mesh, old.position(), old.yaw(), track.scale, alpha, 0.0, age + 1.0, 0.0);
                }
            }
        } catch (RuntimeException failure) {
            // A throw can leave the builder mid-build; finishing and dropping that buffer lets the
            // next frame begin, and if even that fails a fresh builder takes its place.
            if (builder.m_85732_()) {
                try {
                    builder.m_231175_().m_231200_();
                    builder.m_85730_();
                } catch (RuntimeException ignored) {
                    builder = new BufferBuilder(512 * 1024);
                }
            }
            if (!reported) {
                reported = true;
                LoggerFactory.getLogger(LanternSoulGhostRenderer.class).warn("Skipped soul ghost layer", failure);
            }
        }
    }

    record Burst(Vec3 position, float scale) {
    }

    /**
     * Gives other effects the same frozen point and scale the burst uses, creating the track if it
     * does not exist yet.
     */
    static Burst burst(LanternSoulVisualState.View view, Player owner, LanternSoulGhostMeshes.Mesh mesh) {
        Track track = track(view, owner, mesh);
        return new Burst(track.frozenBurst, track.scale);
    }

    /**
     * Scale is the smaller of owner height * 1.15 over mesh height and owner width * 1.7 over the
     * wider horizontal extent; an owner 1.8 tall and 0.6 wide with a mesh 2 tall and 1 wide gives
     * min(1.035, 1.02) = 1.02. The burst point sits 1.3 * height / 1.8 behind the origin along the
     * packet yaw, 1.3 blocks for a height of 1.8.
     */
    private static Track track(LanternSoulVisualState.View view, Player owner, LanternSoulGhostMeshes.Mesh mesh) {
        return TRACKS.computeIfAbsent(view.packet().receipt(), ignored -> {
            float fit = (float) Math.min(owner.m_20206_() * 1.15 / mesh.size.f_82480_,
                    owner.m_20205_() * 1.7 / Math.max(mesh.size.f_82479_, mesh.size.f_82481_));
            double yaw = Math.toRadians(view.packet().yaw());
            double rear = 1.3 * owner.m_20206_() / 1.8;
            return new Track(view.packet().origin().m_82520_(Math.sin(yaw) * rear, 0.0, -Math.cos(yaw) * rear), fit, mesh);
        });
    }

    /**
     * Interpolates linearly between the last sample at or before time and the first after it,
     * relying on history being in time order, which render keeps by clearing it when time runs
     * backward. Returns null if time is before every sample and the newest sample if after all;
     * samples at 10 and 12 with time 11 give t = 0.5 and the midpoint.
     */
    private static Motion sample(ArrayDeque<Motion> history, double time) {
        Motion before = null, after = null;
        for (Motion row : history)
            if (row.time() <= time) before = row;
            else {
                after = row;
                break;
            }
        if (before == null) return null;
        if (after == null) return before;
        double t = (time - before.time()) / (after.time() - before.time());
        return new Motion(time, before.position().m_165921_(after.position(), t), Mth.m_14189_((float) t, before.yaw(), after.yaw()));
    }

    private static void drawBand(RenderLevelStageEvent event, LanternSoulVisualState.View view,
                                 LanternSoulGhostMeshes.Mesh mesh, Track track, double now) {
        // The band is drawn inside a bloom pass with the outline shader.
        if (outline == null || mesh.edges.isEmpty()) return;
        LanternSoulBloom.draw(outline, builder, () -> drawBandGeometry(event, view, mesh, track, now));
    }

    // Sweeps the mesh silhouette edges along the recorded trail into fading quads
    private static void drawBandGeometry(RenderLevelStageEvent event, LanternSoulVisualState.View view,
                                         LanternSoulGhostMeshes.Mesh mesh, Track track, double now) {
        if (outline == null || mesh.edges.isEmpty()) return;
        RenderSystem.setShader(() -> outline);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // The band covers the last 6.8 ticks in ten slices of 0.68 ticks each, clamped to the
        // start time and cut off at release.
        double tail = 6.8;
        double clock = (now - view.packet().startedAt()) / 20.0 + 1.0;
        boolean any = false;
        for (int i = 0; i < 10; i++) {
            double ta = Math.max(view.packet().startedAt(), now - tail + i * tail / 10), tb = Math.max(view.packet().startedAt(), now - tail + (i + 1) * tail / 10);
            if (view.releasedAt() >= 0L) tb = Math.min(tb, view.releasedAt());
            if (tb <= ta) continue;
            Motion startSample = sample(track.history, ta), endSample = sample(track.history, tb);
            if (startSample == null || endSample == null) continue;
            Vec3 travel = endSample.position().m_82546_(startSample.position());
            // A slice with no movement gives no direction to test edges against.
            if (travel.m_82556_() < 1e-8) continue;
            // Travel is turned into mesh space by the sample's yaw, the inverse of the turn root()
            // applies, so it can be compared with the mesh's face normals.
            Vec3 localTravel = rotate(travel, Math.toRadians(startSample.yaw()));
            // Alpha is 0.13 at the present and falls to 0 at 6.8 ticks back; 3.4 ticks back gives
            // 0.13 * 0.5^0.9, about 0.07.
            double alphaA = 0.13 * Math.pow(Math.max(0.0, 1.0 - (now - ta) / tail), 0.9), alphaB = 0.13 * Math.pow(Math.max(0.0, 1.0 - (now - tb) / tail), 0.9);
            for (LanternSoulGhostMeshes.Mesh.Edge edge : mesh.edges) {
                double da = edge.normalA().m_82526_(localTravel), db = edge.normalB().m_82526_(localTravel);
                // Only edges whose adjacent faces point to opposite sides of the motion form the silhouette
                if (Math.abs(da) + Math.abs(db) < 1.0e-10 || da >= 0.0 == db >= 0.0) continue;
                any = true;
                // Each quad joins the edge at the slice start to the same edge at its end, so the
                // older side gets the fainter alphaA.
                bandVertex(event, root(edge.a(), startSample, track.scale), alphaA, clock);
                bandVertex(event, root(edge.b(), startSample, track.scale), alphaA, clock);
                bandVertex(event, root(edge.b(), endSample, track.scale), alphaB, clock);
                bandVertex(event, root(edge.a(), endSample, track.scale), alphaB, clock);
            }
        }
        // The buffer is always finished to close the build; it is uploaded only if some quad was
        // added and dropped otherwise.
        BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
        if (any) BufferUploader.m_231202_(rendered);
        else rendered.m_231200_();
    }

    private static Vec3 root(Vec3 p, Motion motion, float scale) {
        // Carries a mesh-space point into the world by scaling it, turning it by the negated yaw,
        // then moving it to the sample position.
        return rotate(p.m_82490_(scale), Math.toRadians(-motion.yaw())).m_82549_(motion.position());
    }

    private static Vec3 rotate(Vec3 p, double yaw) {
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        // Rotates about the vertical axis and leaves the second component alone; turning by a and
        // then by -a gives the point back.
        return new Vec3(cos * p.f_82479_ + sin * p.f_82481_, p.f_82480_, -sin * p.f_82479_ + cos * p.f_82481_);
    }

    private static void bandVertex(RenderLevelStageEvent event, Vec3 p, double alpha, double clock) {
        // jade is a wave that moves over position and clock, smoothed over -0.5..0.5, blending the
        // colour from a near-black base up to 0.045, 0.34, 0.09, mostly green.
        double jade = smooth(-0.5, 0.5, Math.sin(p.f_82480_ * 7.0 - clock * 4.8 + p.f_82479_ * 2.0));
        Vec3 relative = p.m_82546_(event.getCamera().m_90583_());
        Vector3f v = event.getPoseStack().m_85850_().m_252922_().transformPosition(new Vector3f((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_));
        builder.m_5483_(v.x, v.y, v.z).m_85950_((float) (0.003 + 0.041999999999999996 * jade), (float) (0.009 + 0.331 * jade),
                (float) (0.006 + 0.08399999999999999 * jade), (float) alpha).m_5752_();
    }

    private static void draw(RenderLevelStageEvent event, LanternSoulGhostMeshes.Mesh mesh, Vec3 origin, float yaw,
                             double scale, double opacity, double energy, double clock, double cut) {
        // Near-invisible draws are skipped; the shader gets half the opacity passed in.
        if (opacity < 0.001) return;
        Vec3 offset = origin.m_82546_(event.getCamera().m_90583_());
        // Pose, then the origin relative to the camera, then a turn by -yaw, then a uniform scale:
        // the same order root() uses for band points.
        Matrix4f root = new Matrix4f(event.getPoseStack().m_85850_().m_252922_()).translate((float) offset.f_82479_, (float) offset.f_82480_, (float) offset.f_82481_)
                .rotateY((float) Math.toRadians(-yaw)).scale((float) scale);
        shader.m_173356_("BodyMatrix").m_5679_(root);
        shader.m_173356_("Opacity").m_5985_((float) (opacity * 0.5));
        shader.m_173356_("Energy").m_5985_((float) energy);
        shader.m_173356_("Clock").m_5985_((float) clock);
        shader.m_173356_("Cut").m_5985_((float) cut);
        RenderSystem.setShader(() -> shader);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // Each part binds its own texture and is drawn in its own bloom pass.
        for (LanternSoulGhostMeshes.Part part : mesh.parts) {
            shader.m_173350_("Source", Minecraft.m_91087_().m_91097_().m_118506_(part.texture()).m_117963_());
            LanternSoulBloom.draw(shader, builder, () -> {
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                mesh.emit(part, builder);
                BufferUploader.m_231202_(builder.m_231175_());
            });
        }
    }

    private record Motion(double time, Vec3 position, float yaw) {
    }

    private static double smooth(double a, double b, double value) {
        return LanternSoulScreenMist.smooth(a, b, value);
    }

    /**
     * frozenBurst, scale and mesh are fixed when the track is made; history and the echo arrays
     * change each frame until release.
     */
    private static final class Track {
        final Vec3 frozenBurst;
        final float scale;
        final LanternSoulGhostMeshes.Mesh mesh;
        final ArrayDeque<Motion> history = new ArrayDeque<>();
        final Motion[] lastEchoes = new Motion[2];
        final double[] lastStrength = new double[2];

        Track(Vec3 frozenBurst, float scale, LanternSoulGhostMeshes.Mesh mesh) {
            this.frozenBurst = frozenBurst;
            this.scale = scale;
            this.mesh = mesh;
        }
    }

    /**
     * Drops every trail and re-arms the layer after a logged failure.
     */
    public static void clear() {
        TRACKS.clear();
        reported = false;
    }
}

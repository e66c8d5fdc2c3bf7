/*
 * Draws a twisting ribbon and a swarm of smoke puffs along a path that runs between a target
 * position and the card held in a player's hand. Each packet passed to receive queues a
 * TransferInstance in a shared, bounded deque. At the after-particles stage of each frame,
 * collectDrawable prunes expired entries and entries from other dimensions, refreshes each hand
 * anchor, and builds an arc-length path for at most eight entries. drawStream and drawSmoke then
 * fill the shared BufferBuilder with quads through two shaders, both of which must be registered
 * before anything draws. Release transfers walk the same path in reverse, and one render failure
 * stops all drawing until clear runs.
 */
package com.renvivel.goeticlegacy.client.render.cards;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.network.cards.PacketDoomCardVfx;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.slf4j.LoggerFactory;

/** Ribbon streams and smoke puffs moving between a servant and the held card. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class DoomCardTransferVfx {
    private DoomCardTransferVfx() {}

    /**
     * Cap on queued transfers; receive evicts the oldest entries to stay under it.
     */
    private static final int MAX_ACTIVE = 24;
    /**
     * Entries past this count still age and expire but are not drawn that frame.
     */
    private static final int MAX_RENDERED_PER_FRAME = 8;
    private static final int RIBBON_SEGMENTS = 180;
    private static final int SMOKE_PUFFS = 52;
    /**
     * Split evenly across the four path curves, giving 50 samples each.
     */
    private static final int PATH_SAMPLES = 200;
    /**
     * Seconds over which the 4.55-unit effect clock runs for a capture; release uses the next
     * constant.
     */
    private static final double CAPTURE_DURATION_SECONDS = 1.55D;
    private static final double RELEASE_DURATION_SECONDS = 1.35D;
    /**
     * 64 blocks squared; an entry is culled only when both the target and the anchor are farther
     * than this.
     */
    private static final double MAX_DISTANCE_SQR = 4096.0D;

    /**
     * Oldest entry first: receive appends at the tail and collectDrawable removes entries that
     * have expired or changed dimension.
     */
    private static final Deque<TransferInstance> ACTIVE = new ArrayDeque<>();
    /**
     * Set by the registration callbacks below; onRenderLevelStage returns early while either
     * shader is still null.
     */
    private static ShaderInstance streamShader;
    private static ShaderInstance smokeShader;
    /**
     * Shared by both draw passes; handleFailure replaces it when its own cleanup fails.
     */
    private static BufferBuilder builder = new BufferBuilder(131072);
    /**
     * Once set, every frame skips drawing and no further warnings are logged until clear resets
     * it.
     */
    private static boolean reportedFailure;

    /**
     * Registers both shaders on the mod bus with the same vertex format that the draw passes pass
     * when they begin the builder.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy", "doom_card_stream"),
                    DefaultVertexFormat.f_85818_),
                    shader -> streamShader = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy", "doom_card_smoke"),
                    DefaultVertexFormat.f_85818_),
                    shader -> smokeShader = shader);
        }
    }

    /**
     * Ignores the packet when no level is loaded, when the packet's dimension differs, or when the
     * owner is not found. The starting anchor uses the third-person pose at partial tick 1, so the
     * path has a card endpoint before the first frame refreshes it. The level's tick count at
     * receipt becomes the start time.
     */
    public static void receive(PacketDoomCardVfx packet) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || !level.m_46472_().m_135782_().equals(packet.dimension())) return;
        Player owner = level.m_46003_(packet.playerId());
        if (owner == null) return;
        Vec3 initialAnchor = resolveThirdPersonAnchor(owner, packet.offhand(), 1.0f);
        while (ACTIVE.size() >= MAX_ACTIVE) ACTIVE.removeFirst();
        ACTIVE.addLast(new TransferInstance(packet.release(), packet.playerId(), packet.dimension(),
                packet.targetPos(), packet.targetWidth(), packet.targetHeight(), packet.tier(),
                packet.offhand(), level.m_46467_(), initialAnchor));
    }

    /**
     * Runs only at AFTER_PARTICLES, after all guards pass, and does nothing while
     * MirrorReflectionRenderer reports that it is capturing.
     */
    @SubscribeEvent public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || reportedFailure
                || streamShader == null || smokeShader == null || ACTIVE.isEmpty()
                || MirrorReflectionRenderer.isCapturing()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) return;
        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.m_90583_();
        float partialTick = event.getPartialTick();
        ResourceLocation currentDim = level.m_46472_().m_135782_();
        // Combines the current model-view matrix with the event pose to form the world view. Its
        // inverse supplies the camera's right and up axes in world space, which are used to
        // billboard the smoke.
        Matrix4f worldView = new Matrix4f(RenderSystem.getModelViewMatrix())
                .mul(event.getPoseStack().m_85850_().m_252922_());
        Matrix4f inverseView = new Matrix4f(worldView).invert();
        // Returns before touching any render state if either matrix holds NaN or infinity.
        if (!worldView.isFinite() || !inverseView.isFinite()) return;
        Vector3f camRightF = inverseView.transformDirection(new Vector3f(1, 0, 0)).normalize();
        Vector3f camUpF = inverseView.transformDirection(new Vector3f(0, 1, 0)).normalize();
        Vec3 camRight = new Vec3(camRightF.x, camRightF.y, camRightF.z);
        Vec3 camUp = new Vec3(camUpF.x, camUpF.y, camUpF.z);
        ListToDraw drawList = collectDrawable(level, mc, currentDim, camera, cameraPos, partialTick);
        if (drawList.items.isEmpty()) return;

        // Every state change below happens inside the EffectRenderState scope, and any
        // RuntimeException from drawing goes to handleFailure.
        try (EffectRenderState ignored = EffectRenderState.world()) {
            RenderSystem.getModelViewMatrix().set(worldView);
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.enableDepthTest();
            // Depth is tested but not written, so the translucent ribbon and the puffs never hide
            // one another. This is why drawSmoke sorts its puffs itself.
            RenderSystem.depthMask(false);
            // The ribbon's side vector can flip from one segment to the next, so both faces must
            // stay visible.
            RenderSystem.disableCull();
            RenderSystem.disableScissor();
            RenderSystem.disableColorLogicOp();
            RenderSystem.disablePolygonOffset();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.colorMask(true, true, true, true);
            // For each entry, the stream is drawn before its smoke.
            for (DrawableEntry entry : drawList.items) {
                drawStream(entry, cameraPos);
                drawSmoke(entry, cameraPos, camRight, camUp);
            }
        } catch (RuntimeException failure) {
            handleFailure(failure);
        }
    }

    @SubscribeEvent public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
    @SubscribeEvent public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) clear();
    }
    /**
     * Also clears the failure flag, so drawing resumes after logout or a level unload.
     */
    public static void clear() { ACTIVE.clear(); reportedFailure = false; }

    /**
     * Walks ACTIVE in insertion order. Removal happens here through the iterator, and only entries
     * that pass every check become DrawableEntry values.
     */
    private static ListToDraw collectDrawable(ClientLevel level, Minecraft mc,
            ResourceLocation currentDim, Camera camera, Vec3 cameraPos, float partialTick) {
        ListToDraw result = new ListToDraw();
        Iterator<TransferInstance> it = ACTIVE.iterator();
        while (it.hasNext()) {
            TransferInstance inst = it.next();
            // An entry from another dimension is dropped for good, not just skipped.
            if (!inst.dimension.equals(currentDim)) { it.remove(); continue; }
            double duration = inst.release ? RELEASE_DURATION_SECONDS : CAPTURE_DURATION_SECONDS;
            // Age in seconds from ticks plus the partial tick. Example: start tick 1000, now tick
            // 1015 with partial 0.5, gives (1015.5 - 1000) / 20 = 0.775 s.
            double age = (level.m_46467_() + (double) partialTick - inst.localStartTick) / 20.0D;
            // Entries that appear to start more than a second in the future are discarded. A
            // smaller negative age is clamped to zero.
            if (age < -1.0D || age >= duration) { it.remove(); continue; }
            if (age < 0.0D) age = 0.0D;
            // Uses continue rather than break, so entries beyond the draw cap are still pruned.
            if (result.items.size() >= MAX_RENDERED_PER_FRAME) continue;

            Player owner = level.m_46003_(inst.playerId);
            // When the owner is missing or not alive, the last known anchor is kept and the stream
            // keeps aiming there.
            if (owner != null && owner.m_6084_()) {
                // First person applies when the owner is the camera entity and the perspective
                // check passes; the anchor then follows the camera.
                boolean firstPerson = owner == mc.m_91288_()
                        && mc.f_91066_.m_92176_().m_90612_();
                inst.lastAnchor = firstPerson
                        ? resolveFirstPersonAnchor(owner, inst.offhand, camera)
                        : resolveThirdPersonAnchor(owner, inst.offhand, partialTick);
            }
            if (inst.targetPos.m_82557_(cameraPos) > MAX_DISTANCE_SQR
                    && inst.lastAnchor.m_82557_(cameraPos) > MAX_DISTANCE_SQR) continue;

            // Maps age across the duration onto a 0–4.55 clock. Example: a capture at 0.775 s
            // gives 0.775 / 1.55 * 4.55 = 2.275. Timing.at then yields flow 1, head 1 and tail 0,
            // so the whole path is visible.
            double normalizedClock = age / duration * 4.55D;
            Timing timing = Timing.at(normalizedClock);
            // Skips entries that are nearly faded out, and entries whose visible window has
            // collapsed.
            if (timing.flow <= 0.002D || timing.head <= timing.tail) continue;
            TransferPath path = buildPath(inst, normalizedClock);
            if (path == null) continue;
            // Tier 1 maps to 0, tier 3 to 0.5, and tier 5 or above to 1. Tiers below 1 clamp to 0.
            float tierBoost = Mth.m_14036_((inst.tier - 1) / 4.0F, 0.0F, 1.0F);
            // The shaders receive the clock shifted by +1.
            result.items.add(new DrawableEntry(path, timing, normalizedClock + 1.0, tierBoost, inst.release));
        }
        return result;
    }

    /**
     * sideSign is +1 when the arm is RIGHT and the card is in the main hand, or the arm is not
     * RIGHT and the card is in the offhand; otherwise it is -1. The anchor sits 0.62 ahead of the
     * camera, 0.28 to the side and 0.2 down.
     */
    private static Vec3 resolveFirstPersonAnchor(Player owner, boolean offhand, Camera camera) {
        double sideSign = owner.m_5737_() == HumanoidArm.RIGHT ^ offhand ? 1.0D : -1.0D;
        Vector3f lookF = camera.m_253058_();
        Vector3f upF = camera.m_253028_();
        Vec3 look = new Vec3(lookF.x, lookF.y, lookF.z);
        Vec3 up = new Vec3(upF.x, upF.y, upF.z);
        // The right axis is look × up, falling back to +X if the two are parallel.
        Vec3 right = safeNormalize(look.m_82537_(up), new Vec3(1, 0, 0));
        return camera.m_90583_()
                .m_82549_(look.m_82490_(0.62D))
                .m_82549_(right.m_82490_(sideSign * 0.28D))
                .m_82549_(up.m_82490_(-0.20D));
    }

    /**
     * Interpolates the owner's position and body yaw by partialTick, then places the anchor 0.34
     * below the height the owner reports, 0.45 forward and 0.36 to the side. A yaw of 0 gives
     * forward (0,0,1) and right (-1,0,0).
     */
    private static Vec3 resolveThirdPersonAnchor(Player owner, boolean offhand, float partialTick) {
        double sideSign = owner.m_5737_() == HumanoidArm.RIGHT ^ offhand ? 1.0D : -1.0D;
        double px = Mth.m_14139_(partialTick, owner.f_19854_, owner.m_20185_());
        double py = Mth.m_14139_(partialTick, owner.f_19855_, owner.m_20186_());
        double pz = Mth.m_14139_(partialTick, owner.f_19856_, owner.m_20189_());
        double yawRad = Math.toRadians(Mth.m_14189_(partialTick, owner.f_20884_, owner.f_20883_));
        Vec3 forward = new Vec3(-Math.sin(yawRad), 0, Math.cos(yawRad));
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        return new Vec3(px, py + owner.m_20192_() - 0.34D, pz)
                .m_82549_(forward.m_82490_(0.45D))
                .m_82549_(right.m_82490_(sideSign * 0.36D));
    }

    /**
     * Chains four curves: a coil around the target, a sagging bridge, a small coil around the
     * card, and a short finish into the anchor. The chain is then sampled into a cumulative-length
     * table. Returns null when the total length is non-finite or essentially zero.
     */
    @Nullable private static TransferPath buildPath(TransferInstance inst, double clock) {
        Vec3 servantOrigin = inst.targetPos;
        Vec3 cardAnchor = inst.lastAnchor;
        Vec3 horiz = new Vec3(cardAnchor.f_82479_ - servantOrigin.f_82479_, 0,
                cardAnchor.f_82481_ - servantOrigin.f_82481_);
        // Horizontal direction from the target to the card. It falls back to +X when the card is
        // straight above the target.
        Vec3 toward = safeNormalize(horiz, new Vec3(1, 0, 0));
        Vec3 side = new Vec3(-toward.f_82481_, 0, toward.f_82479_);
        // Enforces a minimum coil radius of 0.42 and a minimum coil height of 0.6, whatever the
        // target's size.
        double radius = Math.max(0.42D, inst.targetWidth * 0.48D);
        double height = Math.max(0.6D, inst.targetHeight);
        Curve servantCoil = new Curve() {
            public Vec3 point(double u) {
                // Makes 1.04 turns, ending at angle -π/2, which places the end point at -side *
                // 0.82 * radius. Height rises from 0.14 to 0.76 of the target height.
                double angle = -Math.PI / 2.0D - Math.PI * 2.08D * (1.0D - u);
                return servantOrigin.m_82549_(toward.m_82490_(Math.cos(angle) * radius))
                        .m_82549_(side.m_82490_(Math.sin(angle) * radius * 0.82D))
                        .m_82520_(0, height * (0.14D + 0.62D * u), 0);
            }
            // Exact derivative of point with respect to u, normalised. The bridge uses it to leave
            // the coil smoothly.
            public Vec3 tangent(double u) {
                double angle = -Math.PI / 2.0D - Math.PI * 2.08D * (1.0D - u);
                double rate = Math.PI * 2.08D;
                return safeNormalize(toward.m_82490_(-Math.sin(angle) * radius * rate)
                        .m_82549_(side.m_82490_(Math.cos(angle) * radius * 0.82D * rate))
                        .m_82520_(0, height * 0.62D, 0), new Vec3(0, 1, 0));
            }
        };

        Vec3 incoming = servantOrigin.m_82546_(cardAnchor);
        // Angle of the target direction as seen from the card. The card coil therefore begins on
        // the side facing the incoming stream, near angle π when the two are level.
        double startAngle = Math.atan2(incoming.m_82526_(side), incoming.m_82526_(toward));
        double cardRadius = 0.13D, cardHalfY = 0.16D;
        Curve cardCoil = new Curve() {
            public Vec3 point(double u) {
                // Makes about 0.725 of a turn at radius 0.13, rising from -0.088 to +0.08 around
                // the anchor.
                double angle = startAngle + u * Math.PI * 1.45D;
                return cardAnchor.m_82549_(toward.m_82490_(Math.cos(angle) * cardRadius))
                        .m_82549_(side.m_82490_(Math.sin(angle) * cardRadius))
                        .m_82520_(0, cardHalfY * (-0.55D + 1.05D * u), 0);
            }
            public Vec3 tangent(double u) {
                double angle = startAngle + u * Math.PI * 1.45D;
                double rate = Math.PI * 1.45D;
                return safeNormalize(toward.m_82490_(-Math.sin(angle) * cardRadius * rate)
                        .m_82549_(side.m_82490_(Math.cos(angle) * cardRadius * rate))
                        .m_82520_(0, cardHalfY * 1.05D, 0), new Vec3(0, 1, 0));
            }
        };

        // Control handles follow the coil tangents at the joins. For a 10-block gap they are 1.15
        // and 0.55 long (caps); for a 2-block gap they are 0.54 and 0.28.
        Vec3 a = servantCoil.point(1.0D), b = cardCoil.point(0.0D);
        double dist = a.m_82554_(b);
        // The second handle is negated so the bridge arrives along the card coil's starting
        // direction.
        Curve cubicBridge = cubic(a, a.m_82549_(servantCoil.tangent(1.0D).m_82490_(Math.min(1.15D, dist * 0.27D))),
                b.m_82549_(cardCoil.tangent(0.0D).m_82490_(-Math.min(0.55D, dist * 0.14D))), b);
        // Sag and sway grow with distance and are weighted by sin²(πu). Both the weight and its
        // slope are zero at the ends, so the joins stay continuous while the middle droops and
        // swings with the clock.
        double sag = Math.min(0.36D, dist * 0.07D);
        double sway = Math.sin(clock * 0.72D + 0.6D) * Math.min(0.11D, dist * 0.025D);
        Curve bridge = new Curve() {
            public Vec3 point(double u) {
                double env = Math.sin(Math.PI * u);
                env *= env;
                return cubicBridge.point(u).m_82549_(side.m_82490_(sway * env)).m_82520_(0, -sag * env, 0);
            }
            public Vec3 tangent(double u) {
                // At the ends the offsets vanish, so the cubic's own tangent is returned. Inside,
                // a central difference of ±0.001 is used.
                if (u <= 0.0D || u >= 1.0D) return cubicBridge.tangent(u);
                return safeNormalize(point(Math.min(1.0D, u + 0.001D)).m_82546_(point(Math.max(0.0D, u - 0.001D))), toward);
            }
        };

        Vec3 c = cardCoil.point(1.0D);
        // Final approach whose last control point lies 0.04 below the anchor, so the curve settles
        // into it from below.
        Curve finish = cubic(c, c.m_82549_(cardCoil.tangent(1.0D).m_82490_(0.06D)), cardAnchor.m_82520_(0, -0.04D, 0), cardAnchor);
        Curve[] curves = new Curve[] { servantCoil, bridge, cardCoil, finish };
        Vec3[] samples = new Vec3[PATH_SAMPLES + 1];
        double[] lengths = new double[PATH_SAMPLES + 1];
        samples[0] = curves[0].point(0.0D);
        // Sample 50 ends the target coil, 100 ends the bridge, 150 ends the card coil and 200 ends
        // the finish. Sample 51, for example, is the bridge at u = 0.02.
        int perCurve = PATH_SAMPLES / curves.length;
        for (int i = 1; i <= PATH_SAMPLES; i++) {
            int curveIdx = Math.min(curves.length - 1, (i - 1) / perCurve);
            double localU = (double) (i - curveIdx * perCurve) / perCurve;
            samples[i] = curves[curveIdx].point(Math.min(1.0D, localU));
            // Summed chord lengths approximate arc length, so TransferPath can move along the path
            // at an even speed.
            lengths[i] = lengths[i - 1] + samples[i].m_82554_(samples[i - 1]);
        }
        double total = lengths[PATH_SAMPLES];
        if (!Double.isFinite(total) || total <= 1.0e-6D) return null;
        // Fraction of the total length at which the card coil begins, which is the end of the
        // bridge at sample 100.
        double cardStart = lengths[perCurve * 2] / total;
        return new TransferPath(samples, lengths, total, cardStart, inst.release);
    }

    /**
     * Builds 180 quads covering the path between timing.tail and timing.head. Each quad's side
     * vector is perpendicular to both the segment and the direction to the camera, so the ribbon
     * faces the viewer; the previous side is reused when that is degenerate. Texture u carries the
     * path position and v marks the ribbon edge (0 or 1). The colour channels carry tierBoost, 1
     * and 0.
     */
    private static void drawStream(DrawableEntry entry, Vec3 cameraPos) {
        TransferPath path = entry.path;
        Timing timing = entry.timing;
        double clock = entry.clock;
        RenderSystem.setShader(() -> streamShader);
        streamShader.m_173356_("Clock").m_5985_((float) clock);
        streamShader.m_173356_("Power").m_5985_((float) timing.flow);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        Vec3 lastSide = new Vec3(0, 1, 0);
        for (int i = 0; i < RIBBON_SEGMENTS; i++) {
            double ua = mix(timing.tail, timing.head, (double) i / RIBBON_SEGMENTS);
            double ub = mix(timing.tail, timing.head, (double) (i + 1) / RIBBON_SEGMENTS);
            Vec3 a = path.point(ua), b = path.point(ub);
            Vec3 side = safeNormalize(cameraPos.m_82546_(a).m_82537_(b.m_82546_(a)), lastSide);
            lastSide = side;
            double wa = ribbonWidth(ua, path, timing, clock), wb = ribbonWidth(ub, path, timing, clock);
            emitVertex(a.m_82549_(side.m_82490_(wa)), cameraPos, ua, 0, entry.tierBoost, 1, 0);
            emitVertex(a.m_82549_(side.m_82490_(-wa)), cameraPos, ua, 1, entry.tierBoost, 1, 0);
            emitVertex(b.m_82549_(side.m_82490_(-wb)), cameraPos, ub, 1, entry.tierBoost, 1, 0);
            emitVertex(b.m_82549_(side.m_82490_(wb)), cameraPos, ub, 0, entry.tierBoost, 1, 0);
        }
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * The base width narrows from 0.18 to 0.075 near the card and is then multiplied by a further
     * narrowing factor down to 0.44. Two travelling sines vary the width between 0.48× and 1.0×,
     * and the last 0.05 of each end tapers to zero. Example: far from the card at wave peak the
     * width is 0.18; at the card it is 0.033.
     */
    private static double ribbonWidth(double u, TransferPath path, Timing timing, double t) {
        double cardProximity = path.cardProximity(u);
        double base = mix(0.18D, 0.075D, cardProximity);
        double wave = 0.74D + 0.18D * Math.sin(u * 39.0D - t * 4.2D)
                + 0.08D * Math.sin(u * 81.0D - t * 6.4D);
        double ends = smooth(timing.tail, timing.tail + 0.05D, u) * (1.0D - smooth(timing.head - 0.05D, timing.head, u));
        return base * wave * ends * mix(1.0D, 0.44D, cardProximity);
    }

    /**
     * Places 52 candidate puffs at golden-ratio-spaced path fractions that drift at 0.135 per
     * clock unit, keeping only those between tail and head. Each puff orbits the path in the plane
     * across its tangent and becomes a camera-facing quad.
     */
    private static void drawSmoke(DrawableEntry entry, Vec3 cameraPos, Vec3 camRight, Vec3 camUp) {
        TransferPath path = entry.path;
        Timing timing = entry.timing;
        double t = entry.clock;
        ArrayList<Puff> puffs = new ArrayList<>(SMOKE_PUFFS);
        for (int i = 0; i < SMOKE_PUFFS; i++) {
            double u = fract(i * 0.61803398875D + t * 0.135D);
            if (u < timing.tail || u > timing.head) continue;
            Vec3 p = path.point(u);
            Vec3 tangent = safeNormalize(path.point(Math.min(1.0D, u + 0.002D))
                    .m_82546_(path.point(Math.max(0.0D, u - 0.002D))), new Vec3(0, 1, 0));
            // The radial axis is tangent × up, falling back to +X when the path runs vertically.
            Vec3 radial = tangent.m_82537_(new Vec3(0, 1, 0));
            if (radial.m_82556_() < 0.001D) radial = new Vec3(1, 0, 0); else radial = radial.m_82541_();
            Vec3 binormal = safeNormalize(tangent.m_82537_(radial), new Vec3(0, 0, 1));
            double nearCard = path.cardProximity(u);
            double phase = i * 2.39996D + t * 2.1D + u * 16.0D;
            // The orbit radius shrinks from 0.24 along the main path to 0.043 near the card.
            double spread = mix(0.24D, 0.12D, nearCard) * mix(1.0D, 0.36D, nearCard);
            double orbit = spread * (0.7D + 0.3D * Math.sin(i * 1.7D + t * 0.8D));
            p = p.m_82549_(radial.m_82490_(Math.cos(phase) * orbit))
                    .m_82549_(binormal.m_82490_(Math.sin(phase) * orbit));
            double fade = smooth(timing.tail, timing.tail + 0.08D, u)
                    * (1.0D - smooth(timing.head - 0.08D, timing.head, u));
            double seed = fract(i * 0.381966D);
            double size = mix(0.28D, 0.16D, nearCard) * mix(1.0D, 0.48D, nearCard)
                    * (0.78D + 0.42D * seed);
            // The opacity uses an 0.08 fade at each end, scaled by flow, capped at 0.68 and
            // clamped to 0–1.
            double alpha = Mth.m_14008_(fade * timing.flow * 0.68D, 0.0D, 1.0D);
            puffs.add(new Puff(p, size, seed, alpha, p.m_82557_(cameraPos), phase));
        }
        if (puffs.isEmpty()) return;
        // Sorts puffs farthest first. With depth writes off, blending order alone decides what
        // shows on top.
        puffs.sort(Comparator.comparingDouble(Puff::depth).reversed());

        RenderSystem.setShader(() -> smokeShader);
        smokeShader.m_173356_("Clock").m_5985_((float) t);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        for (Puff puff : puffs) {
            // Spins each billboard in the camera plane by its phase. The vertical half-extent is
            // 0.82 of the horizontal one.
            double c = Math.cos(puff.phase * 0.23D), sn = Math.sin(puff.phase * 0.23D);
            Vec3 axisA = camRight.m_82490_(c).m_82549_(camUp.m_82490_(sn));
            Vec3 axisB = camUp.m_82490_(c).m_82549_(camRight.m_82490_(-sn));
            // Texture uv marks the quad corner. The colour channels carry the seed, the alpha and
            // tierBoost.
            emitVertex(puff.point.m_82549_(axisA.m_82490_(-puff.size)).m_82549_(axisB.m_82490_(-puff.size * 0.82D)),
                    cameraPos, 0, 0, (float) puff.seed, (float) puff.alpha, entry.tierBoost);
            emitVertex(puff.point.m_82549_(axisA.m_82490_(puff.size)).m_82549_(axisB.m_82490_(-puff.size * 0.82D)),
                    cameraPos, 1, 0, (float) puff.seed, (float) puff.alpha, entry.tierBoost);
            emitVertex(puff.point.m_82549_(axisA.m_82490_(puff.size)).m_82549_(axisB.m_82490_(puff.size * 0.82D)),
                    cameraPos, 1, 1, (float) puff.seed, (float) puff.alpha, entry.tierBoost);
            emitVertex(puff.point.m_82549_(axisA.m_82490_(-puff.size)).m_82549_(axisB.m_82490_(puff.size * 0.82D)),
                    cameraPos, 0, 1, (float) puff.seed, (float) puff.alpha, entry.tierBoost);
        }
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * The position is written relative to cameraPos. r, g and b are clamped to 0–1 and the fourth
     * component is fixed at 1, so all per-vertex parameters reach the shaders through these slots.
     */
    private static void emitVertex(Vec3 worldPos, Vec3 cameraPos, double u, double v,
            float r, float g, float b) {
        Vec3 rel = worldPos.m_82546_(cameraPos);
        builder.m_5483_(rel.f_82479_, rel.f_82480_, rel.f_82481_)
                .m_85950_(Mth.m_14036_(r, 0, 1), Mth.m_14036_(g, 0, 1), Mth.m_14036_(b, 0, 1), 1)
                .m_7421_((float) u, (float) v).m_5752_();
    }

    /**
     * Cubic Bézier curve in Bernstein form. The tangent is the normalised derivative, falling back
     * to +Y where the derivative vanishes, for example when all four points coincide.
     */
    private static Curve cubic(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        return new Curve() {
            public Vec3 point(double u) {
                double v = 1.0D - u;
                return a.m_82490_(v * v * v).m_82549_(b.m_82490_(3.0D * v * v * u))
                        .m_82549_(c.m_82490_(3.0D * v * u * u)).m_82549_(d.m_82490_(u * u * u));
            }
            public Vec3 tangent(double u) {
                double v = 1.0D - u;
                Vec3 raw = b.m_82546_(a).m_82490_(3.0D * v * v)
                        .m_82549_(c.m_82546_(b).m_82490_(6.0D * v * u))
                        .m_82549_(d.m_82546_(c).m_82490_(3.0D * u * u));
                return safeNormalize(raw, new Vec3(0, 1, 0));
            }
        };
    }

    /**
     * Returns the fallback for zero-length, NaN or infinite input instead of dividing by a
     * near-zero length.
     */
    private static Vec3 safeNormalize(Vec3 v, Vec3 fallback) {
        double lenSqr = v.m_82556_();
        return !Double.isFinite(lenSqr) || lenSqr < 1.0e-10D ? fallback
                : v.m_82490_(1.0D / Math.sqrt(lenSqr));
    }
    private static double mix(double a, double b, double t) { return a + (b - a) * t; }
    private static double fract(double value) { return value - Math.floor(value); }
    /**
     * Hermite smoothstep clamped to 0–1. When the edges coincide or are reversed, it becomes a
     * hard step at edge0.
     */
    private static double smooth(double edge0, double edge1, double x) {
        if (edge1 <= edge0) return x < edge0 ? 0 : 1;
        double t = Mth.m_14008_((x - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }
    /**
     * When builder.m_85732_ is true, the pending batch is ended and the builder reset, so the next
     * frame can begin again. If that cleanup throws, a new 131072-byte builder replaces the old
     * one and the cleanup error is attached to the original as a suppressed exception.
     */
    private static void handleFailure(RuntimeException failure) {
        if (builder.m_85732_()) {
            try {
                builder.m_231175_().m_231200_();
                builder.m_85730_();
            } catch (RuntimeException cleanup) {
                builder = new BufferBuilder(131072);
                failure.addSuppressed(cleanup);
            }
        }
        // Logs only the first failure. The same flag stops all drawing until clear runs.
        if (!reportedFailure) {
            reportedFailure = true;
            LoggerFactory.getLogger(DoomCardTransferVfx.class)
                    .warn("Skipped Doom Card transfer VFX layer", failure);
        }
    }

    /**
     * Every field except lastAnchor is fixed at receipt. lastAnchor is replaced each frame while
     * the owner is alive.
     */
    private static final class TransferInstance {
        final boolean release;
        final UUID playerId;
        final ResourceLocation dimension;
        final Vec3 targetPos;
        final float targetWidth, targetHeight;
        final int tier;
        final boolean offhand;
        final long localStartTick;
        Vec3 lastAnchor;

        private TransferInstance(boolean release, UUID playerId, ResourceLocation dimension,
                Vec3 targetPos, float targetWidth, float targetHeight, int tier,
                boolean offhand, long localStartTick, Vec3 initialAnchor) {
            this.release = release;
            this.playerId = playerId;
            this.dimension = dimension;
            this.targetPos = targetPos;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            this.tier = tier;
            this.offhand = offhand;
            this.localStartTick = localStartTick;
            this.lastAnchor = initialAnchor;
        }
    }

    /**
     * Both methods take u in 0–1. The tangent is expected to be normalised.
     */
    private interface Curve {
        Vec3 point(double u);
        Vec3 tangent(double u);
    }

    private record DrawableEntry(TransferPath path, Timing timing, double clock,
            float tierBoost, boolean release) {}

    /**
     * head and tail are fractions along the path. head sweeps 0→1 over clock 0.05–1.55 and tail
     * follows over 2.55–4.35. flow fades in over 0.02–0.42 and out over 3.95–4.48. Example: at
     * clock 3.45, tail is 0.5 and head is 1, so only the second half shows.
     */
    private record Timing(double flow, double head, double tail) {
        static Timing at(double clock) {
            double flow = smooth(0.02D, 0.42D, clock)
                    * (1.0D - smooth(3.95D, 4.48D, clock));
            double head = smooth(0.05D, 1.55D, clock);
            double tail = smooth(2.55D, 4.35D, clock);
            return new Timing(flow, head, tail);
        }
    }

    /**
     * Maps an even-speed fraction onto the sampled path. For release, the fraction is mirrored so
     * the stream travels from the card toward the target.
     */
    private static final class TransferPath {
        private final Vec3[] samples;
        private final double[] lengths;
        private final double total, cardStart;
        private final boolean reverse;
        private TransferPath(Vec3[] samples, double[] lengths, double total,
                double cardStart, boolean reverse) {
            this.samples = samples;
            this.lengths = lengths;
            this.total = total;
            this.cardStart = cardStart;
            this.reverse = reverse;
        }
        Vec3 point(double u) {
            double rawU = reverse ? 1.0D - u : u;
            double distance = Mth.m_14008_(rawU, 0.0D, 1.0D) * total;
            int left = 0, right = PATH_SAMPLES;
            // Binary search that ends with lengths[left] < distance <= lengths[right], or at left
            // 0 and right 1 when distance is 0.
            while (right - left > 1) {
                int mid = (left + right) >>> 1;
                if (lengths[mid] < distance) left = mid; else right = mid;
            }
            double span = lengths[right] - lengths[left];
            // A zero-length span between repeated samples returns the left sample instead of
            // dividing by zero.
            double frac = span > 1.0e-10D ? (distance - lengths[left]) / span : 0.0D;
            return samples[left].m_165921_(samples[right], frac);
        }
        /**
         * Ramps from 0 to 1 across cardStart - 0.05 to cardStart + 0.03. Because the fraction is
         * mirrored for release, this still measures closeness to the card.
         */
        double cardProximity(double u) {
            double rawU = reverse ? 1.0D - u : u;
            return smooth(cardStart - 0.05D, cardStart + 0.03D, rawU);
        }
    }

    /**
     * depth is the squared distance to the camera and is used only for sorting.
     */
    private record Puff(Vec3 point, double size, double seed, double alpha,
            double depth, double phase) {}

    private static final class ListToDraw { final ArrayList<DrawableEntry> items = new ArrayList<>(4); }
}

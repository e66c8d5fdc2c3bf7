/*
 * Draws a client-side wind effect around players whose ultimate state is charging, cancelling or
 * has just been released. render clears GRIPS at the AFTER_SKY stage and, at AFTER_LEVEL, picks up
 * to eight of the nearest such players within 48 blocks. For each one it draws either the charge
 * cast or the short release burst into one shared triangle buffer, which is uploaded once per
 * frame. Grip positions arrive through captureGrip between those two stages and are read by the
 * drawing helpers; logout empties them. renderHand separately draws two mesh layers of an effect
 * resource onto the first-person hand while charging.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectDefinition;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectResources;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeWindPreview;
import com.renvivel.goeticlegacy.client.visual.runtime.MeshAssembly;
import com.renvivel.goeticlegacy.client.visual.runtime.ProceduralGeometry;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeUltimateState;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateState;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakeUltimateCharge {
    private GalesWakeUltimateCharge() {
    }

    /**
     * Packed 0xRRGGBB colours; vertex splits them into channels and the alpha is passed
     * separately.
     */
    private static final int JADE = 0x49dbc1;
    private static final int PALE = 0xb9fff0;
    /**
     * Holds the latest world-space grip per player UUID for the current frame. A missing entry
     * means no grip, so the upper arcs end at a fallback point near the chest.
     */
    private static final Map<UUID, Vec3> GRIPS = new HashMap<>();
    /**
     * Turned on or off by the debug command; both render and renderHand return early when it is
     * false.
     */
    private static boolean enabled = true;

    /**
     * A null position or one with any non-finite coordinate is dropped, so NaN never reaches the
     * geometry. A later call for the same player overwrites the earlier entry.
     */
    public static void captureGrip(UUID player, Vec3 worldGrip) {
        if (worldGrip != null && Double.isFinite(worldGrip.f_82479_)
                && Double.isFinite(worldGrip.f_82480_) && Double.isFinite(worldGrip.f_82481_))
            GRIPS.put(player, worldGrip);
    }

    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent e) {
        // The debug command is only registered outside production.
        if (FMLEnvironment.production) {
            return;
        }
        // Registers gl_galeswake_charge with on and off branches, and both branches go through
        // toggle.
        e.getDispatcher().register(Commands.m_82127_("gl_galeswake_charge")
                .then(Commands.m_82127_("on").executes(s -> toggle(s.getSource(), true)))
                .then(Commands.m_82127_("off").executes(s -> toggle(s.getSource(), false))));
    }

    /**
     * Sets the flag, sends the new state back as feedback, and returns 1, which Brigadier counts
     * as one success.
     */
    private static int toggle(CommandSourceStack s, boolean v) {
        enabled = v;
        s.m_288197_(() -> Component.m_237113_("Gale's Wake charge " + (enabled ? "on" : "off")), false);
        return 1;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent event) {
        // Returning before the stage checks also keeps a mirror pass from clearing GRIPS in the
        // middle of a frame.
        if (MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        // Grips are re-captured every frame, so drop last frame's positions early.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            GRIPS.clear();
            return;
        }
        // All drawing happens at AFTER_LEVEL; every other stage returns here.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !enabled) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91265_() != null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        // Game time in ticks plus the partial tick. State timestamps (start, draw, cancelAt) use
        // the same units, and dividing a difference by 20 gives seconds.
        double now = level.m_46467_() + event.getPartialTick();
        // The matrices are copied because the set calls below change the live RenderSystem
        // matrices in place; finally puts these copies back.
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f oldModel = new Matrix4f(RenderSystem.getModelViewMatrix());
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // GL setup and buffer begin are deferred until the first actor that is actually drawn. A
        // frame with nothing visible therefore changes no state, and finally restores state only
        // when this flag is true.
        boolean drawing = false;
        try {
            // Keeps living players with a visible state whose squared distance is under 48², sorts
            // them nearest first and caps the list at eight to bound the work per frame.
            List<AbstractClientPlayer> candidates = level.m_6907_().stream()
                    .filter(p -> p.m_6084_() && visible(GalesWakeUltimateClient.activeState(p.m_20148_()), now)
                            && camera.m_82557_(p.m_20318_(event.getPartialTick())) < 48 * 48)
                    .sorted(Comparator.comparingDouble(p -> camera.m_82557_(p.m_20318_(event.getPartialTick())))).limit(8)
                    .toList();
            for (AbstractClientPlayer actor : candidates) {
                PacketGalesWakeUltimateState state = GalesWakeUltimateClient.activeState(actor.m_20148_());
                // The local player is skipped when the options camera check holds; renderHand
                // draws that player's charge instead.
                if (state == null || !actor.m_6084_()
                        || actor == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
                    continue;
                }
                // A set draw time (draw ≥ 0) marks a release unless the phase is CANCEL. Otherwise
                // only the CHARGE and CANCEL phases are drawn. For example, draw = -1 in CHARGE
                // gives the cast.
                boolean release = state.draw() >= 0 && state.phase() != GalesWakeUltimateState.Phase.CANCEL;
                if (!release && state.phase() != GalesWakeUltimateState.Phase.CHARGE && state.phase() != GalesWakeUltimateState.Phase.CANCEL) {
                    continue;
                }
                // Seconds since the release. The burst lasts 0.22 s, which matches the 4.4-tick
                // window in visible. With draw at tick 100, now = 103.5 gives 0.175 s and is
                // drawn, while now = 104.4 gives 0.22 and is skipped.
                double releaseAge = release ? (now - state.draw()) / 20.0 : 0;
                if (release && (releaseAge < 0 || releaseAge >= 0.22)) {
                    continue;
                }
                // A release is anchored at the stored center; a cast follows the interpolated
                // player position. That is why the distance is checked again here.
                Vec3 center = release ? state.center() : actor.m_20318_(event.getPartialTick());
                double distance = camera.m_82557_(center);
                if (distance > 48 * 48) {
                    continue;
                }
                // Seconds since the start, frozen at cancelAt once one is set; a negative value
                // means not cancelled. With start 0, cancelAt 40 and now 60, age is (40 - 0) / 20
                // = 2.0.
                double age = (Math.min(now, state.cancelAt() >= 0 ? state.cancelAt() : now) - state.start()) / 20.0;
                // Eases from 1 to 0 over the 7 ticks after a cancel.
                double cancelFade = state.cancelAt() < 0 ? 1 : 1.0 - smooth((now - state.cancelAt()) / 7.0);
                // Fades in between 0.28 s and 0.93 s of charging; age 0.605 gives smooth(0.5) =
                // 0.5. A release replaces this with a fade from 1 to 0 across its 0.22 s.
                double amount = smooth((age - 0.28) / 0.65) * cancelFade;
                if (release) {
                    amount = 1.0 - smooth(releaseAge / 0.22);
                }
                // Nearly invisible actors are skipped so they never trigger the GL setup.
                if (amount < 0.002) {
                    continue;
                }
                // The model-view gets only the camera's pitch and yaw+180 rotation and no
                // translation, because quad already makes every vertex relative to the camera.
                // Depth test stays on but depth writes are off, so translucent layers don't hide
                // one another. Culling is off because strip winding depends on the view. The
                // buffer format must match vertex(), which writes only a position and a colour.
                if (!drawing) {
                    drawing = true;
                    RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
                    RenderSystem.getModelViewMatrix().set(new Matrix4f().rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                            .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180f)));
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthMask(false);
                    RenderSystem.disableCull();
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                    RenderSystem.setShader(GameRenderer::m_172811_);
                    buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
                }
                if (release) {
                    // Release fragments are drawn only within 32 blocks. Their age is the charge
                    // length up to the draw, so they continue from where they were, and releaseAge
                    // is used as exit to fling them.
                    if (distance < 32 * 32) {
                        drawFragments(buffer, level, actor, state, center, null, camera, Math.max(0, (state.draw() - state.start()) / 20.0),
                                amount, releaseAge, true);
                    }
                } else {
                    // The grip may be null. The detail flag adds fragments within 32 blocks, and
                    // exit counts seconds since a cancel (0 when none).
                    drawCast(buffer, level, actor, state, center, GRIPS.get(actor.m_20148_()), camera, age, amount, distance < 32 * 32,
                            state.cancelAt() < 0 ? 0 : Math.max(0, (now - state.cancelAt()) / 20.0));
                }
            }
            if (drawing) {
                // One upload covers every actor drawn this frame.
                BufferUploader.m_231202_(buffer.m_231175_());
            }
        } finally {
            // Runs even if drawing threw, but only undoes state that the setup actually changed.
            if (drawing) {
                RenderSystem.getProjectionMatrix().set(oldProjection);
                RenderSystem.getModelViewMatrix().set(oldModel);
                RenderSystem.depthMask(true);
                RenderSystem.enableCull();
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            }
        }
    }

    /**
     * CHARGE and CANCEL are always visible; a release is visible for 4.4 ticks after its draw
     * time, the same 0.22 s that render enforces.
     */
    private static boolean visible(PacketGalesWakeUltimateState s, double now) {
        return s != null && (s.phase() == GalesWakeUltimateState.Phase.CHARGE
                || s.phase() == GalesWakeUltimateState.Phase.CANCEL
                || s.draw() >= 0 && now >= s.draw() && now - s.draw() < 4.4);
    }

    /**
     * Builds a horizontal frame from the player's look, falling back to the state's look and then
     * to +Z when the vector is nearly vertical; right is its perpendicular in XZ. It draws three
     * ground spokes of 16 segments, two body strands of 14 and four upper arcs of 12. These fade
     * in from about 0.95 s, 0.65 s and 1.0 s of age respectively.
     */
    private static void drawCast(BufferBuilder b, ClientLevel level, Player actor, PacketGalesWakeUltimateState state, Vec3 center,
            Vec3 grip, Vec3 camera, double age, double intensity, boolean detail, double exit) {
        Vec3 look = actor.m_20154_();
        look = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (look.m_82556_() < 1.0E-2) {
            look = new Vec3(state.look().f_82479_, 0, state.look().f_82481_);
        }
        if (look.m_82556_() < 1.0E-2) {
            look = new Vec3(0, 0, 1);
        }
        look = look.m_82541_();
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
        // Goes from 0 to 1 over the first three seconds and speeds up the travelling pulses.
        double acceleration = smooth(age / 3.0);
        double ground = smooth((age - 0.95) / 0.45) * intensity;
        // The preview's inner radius is clamped to [6.1, 8.3].
        double inner = Math.max(6.1, Math.min(8.3, GalesWakeWindPreview.chargeInnerRadius(age)));
        // Ground-height cache for this call, shared by all three spokes.
        Map<Long, Double> absoluteY = new HashMap<>();
        for (int lane = -1; lane <= 1; lane++) {
            Vec3 previous = groundPoint(level, center, look, right, lane, 0, age, inner, absoluteY);
            for (int segment = 1; segment <= 16; segment++) {
                double u = segment / 16.0;
                Vec3 point = groundPoint(level, center, look, right, lane, u, age, inner, absoluteY);
                // The sine is clamped at 0 and raised to the sixth power to form narrow bright
                // pulses that travel along the spoke. A sine of 0.9 gives about 0.53, while 0.5
                // gives about 0.016.
                double packet = Math.pow(Math.max(0, Math.sin((u + age * (1.1 + acceleration * 0.6)) * Math.PI * 2)), 6);
                // Tapers to zero over the first 10% and last 12% of the spoke, so the strip has no
                // hard ends.
                double alpha = ground * (0.10 + 0.32 * packet) * smooth(u / 0.10) * smooth((1 - u) / 0.12);
                flatStrip(b, previous, point, 0.018 + 0.025 * packet, camera, JADE, alpha);
                previous = point;
            }
        }
        for (int hand : new int[] { -1, 1 }) {
            Vec3 previous = bodyPoint(center, right, look, hand, 0);
            for (int segment = 1; segment <= 14; segment++) {
                double u = segment / 14.0;
                Vec3 point = bodyPoint(center, right, look, hand, u);
                double lick = 0.55 + 0.45 * Math.sin((u * 1.8 + age * (1.2 + acceleration)) * Math.PI * 2);
                billboardStrip(b, previous, point, 0.025 + 0.014 * lick, camera, PALE, intensity * smooth((age - 0.65) / 0.55)
                        * (0.12 + 0.25 * lick));
                previous = point;
            }
            // Only a grip within 3 blocks of the center (squared distance under 9) is linked to
            // the strand tip; the upper arcs and fragments apply the same test.
            if (grip != null && grip.m_82557_(center) < 9) {
                Vec3 start = bodyPoint(center, right, look, hand, 1);
                billboardStrip(b, start, grip, 0.022, camera, JADE, intensity * smooth((age - 1.15) / 0.65) * 0.20);
            }
        }
        // The upper arcs fade in between 1.0 s and 1.7 s.
        double gathered = intensity * smooth((age - 1.0) / 0.7);
        for (int lane = 0; lane < 4; lane++) {
            Vec3 previous = upperPoint(center, right, look, grip, lane, 0, age);
            for (int segment = 1; segment <= 12; segment++) {
                double u = segment / 12.0;
                Vec3 point = upperPoint(center, right, look, grip, lane, u, age);
                // Makes the arc thin and faint at both ends.
                double tip = smooth(u / 0.18) * smooth((1 - u) / 0.28);
                billboardStrip(b, previous, point, 0.012 + 0.010 * tip, camera, JADE, gathered * tip
                        * (0.14 + 0.07 * Math.sin(age * 5 + u * 9 + lane)));
                previous = point;
            }
        }
        // Beyond 32 blocks the fragments are left out.
        if (!detail) {
            return;
        }
        drawFragments(b, level, actor, state, center, grip, camera, age, intensity, exit, false);
    }

    /**
     * Slides 48 diamond particles along the same paths that drawCast uses. A release takes its
     * look from the state, so the burst keeps the cast's direction even if the player turns. The
     * seed mixes the state serial with both halves of the UUID, so each cast and player gets its
     * own pattern, which stays the same from frame to frame.
     */
    private static void drawFragments(BufferBuilder b, ClientLevel level, Player actor, PacketGalesWakeUltimateState state, Vec3 center,
            Vec3 grip, Vec3 camera, double age, double intensity, double exit, boolean release) {
        Vec3 look = release ? state.look() : actor.m_20154_();
        look = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (look.m_82556_() < 1.0E-2) {
            look = new Vec3(0, 0, 1);
        }
        look = look.m_82541_();
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
        double inner = Math.max(6.1, Math.min(8.3, GalesWakeWindPreview.chargeInnerRadius(age)));
        Map<Long, Double> absoluteY = new HashMap<>();
        long serial = state.serial() ^ actor.m_20148_().getMostSignificantBits() ^ actor.m_20148_().getLeastSignificantBits();
        for (int fragment = 0; fragment < 48; fragment++) {
            // Each fragment has a fixed phase offset and a lifetime of 0.72 to 1.27 s, and u wraps
            // into [0, 1). With phase 0.4, lifetime 1.0 and age 0.9, progress is 1.3 and u is 0.3.
            double phase = hash(serial, fragment, 0);
            double lifetime = 0.72 + hash(serial, fragment, 1) * 0.55;
            double progress = age / lifetime + phase;
            double u = progress - Math.floor(progress);
            // Selects one of the four upper arcs for the upper-arc fragments.
            int layer = fragment % 4;
            // First 22 fragments ride the ground spokes, the next 16 the body, the rest the upper arcs.
            Vec3 point = fragment < 22
                    ? groundPoint(level, center, look, right, fragment % 3 - 1, u, age, inner, absoluteY)
                    : fragment < 38 ? bodyPoint(center, right, look, (fragment & 1) == 0 ? -1 : 1, u)
                    : upperPoint(center, right, look, grip, layer, u, age);
            // A release pushes fragments forward by 5 per second of exit, so at most 1.1 blocks at
            // 0.22 s, and spreads them wider. A cancel lets them drift backward and up more
            // gently. side lies in [-1, 1).
            if (exit > 0) {
                double side = hash(serial, fragment, 2) * 2 - 1;
                point = point.m_82549_(look.m_82490_((release ? 5.0 : -0.70) * exit))
                        .m_82549_(right.m_82490_(side * exit * (release ? 1.8 : 0.9)))
                        .m_82520_(0, exit * (release ? 0.80 : 0.35), 0);
            }
            // Fades at both ends of the wrap so fragments don't pop in or out.
            double fade = smooth(u / 0.18) * smooth((1 - u) / 0.20);
            double radius = fragment < 22 ? 0.018 : fragment < 38 ? 0.026 : 0.014;
            diamond(b, point, camera, radius, fragment % 5 == 0 ? PALE : JADE, intensity * fade
                    * (fragment < 22 ? 0.42 : 0.56));
        }
        if (!release && grip != null && grip.m_82557_(center) < 9) {
            // The grip marker appears only during a cast. It shrinks from 0.07 to 0.048 between
            // 2.6 s and 3.0 s and brightens over the first three seconds.
            diamond(b, grip, camera, 0.07 - 0.022 * smooth((age - 2.6) / 0.4), PALE, intensity * (0.42 + 0.34 * smooth(age / 3.0)));
        }
    }

    private static Vec3 groundPoint(ClientLevel level, Vec3 center, Vec3 look, Vec3 right, int spoke, double u, double age, double inner,
            Map<Long, Double> absoluteY) {
        // Spokes -1, 0 and 1 sit at -1.9, 0 and 1.9 rad. Spoke 0 points straight back along -look;
        // for spoke 1, cos ≈ -0.32 and sin ≈ 0.95 give about 0.32·look + 0.95·right. The radius
        // runs from inner at u = 0 down to 0.8 at u = 1, and the sideways wiggle is zero at both
        // ends.
        double angle = spoke * 1.9;
        Vec3 direction = look.m_82490_(-Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle)));
        double radius = inner + (0.8 - inner) * u;
        double filament = 0.12 * Math.sin(u * 10 + spoke * 2.1 + age * 2) * Math.sin(u * Math.PI);
        Vec3 point = center.m_82549_(direction.m_82490_(radius)).m_82549_(right.m_82490_(filament));
        int x = (int) Math.floor(point.f_82479_);
        int z = (int) Math.floor(point.f_82481_);
        // Ground heights are cached per block column for the current frame.
        long key = ((long) x << 32) ^ (z & 0xffffffffL);
        // Y is snapped to the ground surface; computeIfAbsent scans each column at most once per
        // call.
        double y = absoluteY.computeIfAbsent(key, unused -> groundY(level, x, z, center.f_82480_));
        return new Vec3(point.f_82479_, y, point.f_82481_);
    }

    private static Vec3 bodyPoint(Vec3 center, Vec3 right, Vec3 look, int hand, double u) {
        // hand -1 or 1 picks the side. The strand rises from 0.12 to 1.48 above the center and
        // narrows from 0.58 to 0.31 off the centerline, with a sine sway.
        double a = u * 1.7 + hand * 0.32;
        return center.m_82549_(right.m_82490_(hand * (0.58 - 0.27 * u) + 0.13 * Math.sin(a * 3)))
                .m_82549_(look.m_82490_(-0.16 + 0.22 * Math.sin(a))).m_82520_(0, 0.12 + 1.36 * u, 0);
    }

    private static Vec3 upperPoint(Vec3 center, Vec3 right, Vec3 look, Vec3 grip, int point, double u, double age) {
        // Lanes 0 to 3 sit at offsets -1.5, -0.5, 0.5 and 1.5. p0 is at shoulder height 1.15, and
        // the crest p1 is at 2.7, or 2.93 for odd lanes. p2 is a near grip or a fallback point at
        // 1.45; the cloth sway is zero at both ends.
        double side = point - 1.5;
        double cloth = 0.10 * Math.sin(age * 1.7 + u * 5 + point * 1.4);
        Vec3 p0 = center.m_82549_(right.m_82490_(side * 0.47)).m_82549_(look.m_82490_(-0.35)).m_82520_(0, 1.15, 0);
        Vec3 p1 = center.m_82549_(right.m_82490_(side * 0.65)).m_82549_(look.m_82490_(-0.65)).m_82520_(0, 2.7 + 0.23 * (point % 2), 0);
        Vec3 p2 = grip != null && grip.m_82557_(center) < 9 ? grip : center.m_82549_(right.m_82490_(side * 0.22))
                .m_82549_(look.m_82490_(-0.15)).m_82520_(0, 1.45, 0);
        // Quadratic Bezier from the shoulders over the crest to the grip.
        return p0.m_82490_((1 - u) * (1 - u)).m_82549_(p1.m_82490_(2 * u * (1 - u))).m_82549_(p2.m_82490_(u * u))
                .m_82549_(right.m_82490_(cloth * Math.sin(u * Math.PI)));
    }

    // Scans down from a few blocks above the reference height and picks the full-footprint surface closest to it.
    private static double groundY(ClientLevel level, int x, int z, double playerY) {
        // Starts 3 blocks above floor(playerY), capped below the build top, and checks at most
        // nine blocks, stopping at the build bottom. Blocks in either of the two tags and blocks
        // holding fluid are skipped, and only shapes at least 0.99 wide in both X and Z count.
        // Tops at 64 and 61 with playerY 64 give 64.035. With no match it returns playerY + 0.035,
        // and the small lift keeps strips above the surface.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x,
                Math.min(level.m_151558_() - 1, (int) Math.floor(playerY) + 3), z);
        double best = playerY + 0.035;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int dy = 0; dy < 9 && cursor.m_123342_() >= level.m_141937_(); dy++) {
            BlockState state = level.m_8055_(cursor);
            if (!state.m_204336_(BlockTags.f_13035_) && !state.m_204336_(BlockTags.f_13106_)
                    && level.m_6425_(cursor).m_76178_()) {
                VoxelShape shape = state.m_60812_(level, cursor);
                if (!shape.m_83281_() && shape.m_83215_().m_82362_() >= 0.99 && shape.m_83215_().m_82385_() >= 0.99) {
                    double top = cursor.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                    double distance = Math.abs(top - playerY);
                    if (distance < bestDistance) {
                        best = top + 0.035;
                        bestDistance = distance;
                    }
                }
            }
            cursor.m_122173_(Direction.DOWN);
        }
        return best;
    }

    /**
     * The ribbon's width lies horizontally, so it lies flat on the ground. Zero-length segments
     * and zero alpha draw nothing.
     */
    private static void flatStrip(BufferBuilder b, Vec3 a, Vec3 c, double width, Vec3 camera, int color, double alpha) {
        Vec3 direction = c.m_82546_(a);
        if (direction.m_82556_() < 1.0E-8 || alpha <= 0) {
            return;
        }
        Vec3 side = new Vec3(-direction.f_82481_, 0, direction.f_82479_).m_82541_().m_82490_(width);
        quad(b, a.m_82549_(side), a.m_82546_(side), c.m_82546_(side), c.m_82549_(side), camera, color, alpha);
    }

    /**
     * The cross product of the segment with the vector toward the camera turns the ribbon to face
     * the viewer. Segments pointing at the camera give a near-zero side and are skipped.
     */
    private static void billboardStrip(BufferBuilder b, Vec3 a, Vec3 c, double width, Vec3 camera, int color, double alpha) {
        Vec3 direction = c.m_82546_(a);
        if (direction.m_82556_() < 1.0E-8 || alpha <= 0) {
            return;
        }
        Vec3 side = direction.m_82537_(camera.m_82546_(a));
        if (side.m_82556_() < 1.0E-8) {
            return;
        }
        side = side.m_82541_().m_82490_(width);
        quad(b, a.m_82549_(side), a.m_82546_(side), c.m_82546_(side), c.m_82549_(side), camera, color, alpha);
    }

    /**
     * right = up × view is horizontal and up = view × right, so the four corners form a
     * camera-facing rhombus with half-diagonal radius. A view that is exactly vertical is skipped.
     */
    private static void diamond(BufferBuilder b, Vec3 center, Vec3 camera, double radius, int color, double alpha) {
        if (alpha <= 0) {
            return;
        }
        Vec3 view = camera.m_82546_(center);
        Vec3 right = new Vec3(0, 1, 0).m_82537_(view);
        if (right.m_82556_() < 1.0E-8) {
            return;
        }
        right = right.m_82541_().m_82490_(radius);
        Vec3 up = view.m_82537_(right).m_82541_().m_82490_(radius);
        quad(b, center.m_82549_(up), center.m_82549_(right), center.m_82546_(up), center.m_82546_(right), camera, color, alpha);
    }

    /**
     * Splits the quad into triangles (p0,p1,p2) and (p0,p2,p3) to fit TRIANGLES mode.
     * Camera-relative coordinates match the rotation-only model-view.
     */
    private static void quad(BufferBuilder b, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 camera, int color, double alpha) {
        vertex(b, p0.m_82546_(camera), color, alpha);
        vertex(b, p1.m_82546_(camera), color, alpha);
        vertex(b, p2.m_82546_(camera), color, alpha);
        vertex(b, p0.m_82546_(camera), color, alpha);
        vertex(b, p2.m_82546_(camera), color, alpha);
        vertex(b, p3.m_82546_(camera), color, alpha);
    }

    /**
     * Alpha is clamped to [0, 1] and scaled to 0–255, so 0.5 becomes 127.
     */
    private static void vertex(BufferBuilder b, Vec3 p, int color, double alpha) {
        b.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255,
                        (int) (Math.max(0, Math.min(1, alpha)) * 255))
                .m_5752_();
    }

    public static void renderHand(LocalPlayer player, PoseStack pose, MultiBufferSource.BufferSource buffers) {
        // Draws only during CHARGE before any draw time, and only if the effect resource exists
        // and has at least seven layers, because layers 5 and 6 are used. The outer push and pop
        // keep the caller's pose unchanged.
        if (!enabled) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        PacketGalesWakeUltimateState state = GalesWakeUltimateClient.activeState(player.m_20148_());
        if (state == null || state.phase() != GalesWakeUltimateState.Phase.CHARGE || state.draw() >= 0 || mc.f_91073_ == null) {
            return;
        }
        // Seconds since the charge started, using the client's partial tick.
        double age = (mc.f_91073_.m_46467_() + mc.m_91296_() - state.start()) / 20.0;
        ResourceLocation id = EffectResources.location("goeticlegacy:orb_revision_long");
        if (!EffectResources.ids().contains(id)) {
            return;
        }
        List<EffectDefinition.Layer> layers = EffectResources.require(id).layers();
        if (layers.size() <= 6) {
            return;
        }
        pose.m_85836_();
        pose.m_85837_(0, -0.796875, 0.00625);
        pose.m_85841_(0.72f, 0.72f, 0.72f);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
        // The pose's X and Y axes expressed in local space. Discs built from them end up facing
        // the screen once the pose is applied.
        Matrix4f invertedLocal = new Matrix4f(pose.m_85850_().m_252922_()).invert();
        Vector3f gazeRight = invertedLocal.transformDirection(new Vector3f(1, 0, 0)).normalize();
        Vector3f gazeUp = invertedLocal.transformDirection(new Vector3f(0, 1, 0)).normalize();
        for (int layerId = 5; layerId <= 6; layerId++) {
            for (MeshAssembly.Part part : ProceduralGeometry.assembly(layers.get(layerId).mesh()).parts()) {
                MeshAssembly.Pose sample = part.sample((float) age, 0.37f, 1, 0, false);
                // Parts with zero or negative scale on any axis are skipped.
                if (sample.sx() <= 0 || sample.sy() <= 0 || sample.sz() <= 0) {
                    continue;
                }
                // Layer 6 parts become glow discs; layer 5 parts are drawn as mesh under their own
                // pushed transform.
                if (layerId == 6) {
                    glowParticle(out, pose, sample, gazeRight, gazeUp);
                    continue;
                }
                pose.m_85836_();
                pose.m_252880_(sample.x(), sample.y(), sample.z());
                pose.m_252781_(sample.rotation());
                pose.m_85841_(sample.sx(), sample.sy(), sample.sz());
                int[] indices = part.indices();
                float[] positions = part.positions();
                // Each triangle is emitted as a quad with its last corner repeated.
                for (int i = 0; i < indices.length; i += 3) {
                    for (int v = 0; v < 4; v++) {
                        // v = 0..3 maps to corners 0, 1, 2, 2, and positions holds flat xyz
                        // triples, hence the factor of 3.
                        int vertex = indices[i + Math.min(v, 2)] * 3;
                        handVertex(out, pose, positions[vertex], positions[vertex + 1], positions[vertex + 2], 142, 246, 211, 190);
                    }
                }
                pose.m_85849_();
            }
        }
        pose.m_85849_();
    }

    /**
     * Two stacked discs: an outer one at full radius with centre alpha 110 and an inner one at
     * 0.38 of the radius with centre alpha 210. Each disc is 8 wedges, each sent as centre, edge
     * a, edge b, edge b to fill a quad, and the edges have alpha 0 so the glow fades outward.
     */
    private static void glowParticle(VertexConsumer out, PoseStack pose, MeshAssembly.Pose sample, Vector3f right, Vector3f up) {
        float r = 0.0275f * sample.sx();
        for (int layer = 0; layer < 2; layer++) {
            float radius = r * (layer == 0 ? 1.0f : 0.38f);
            int centerAlpha = layer == 0 ? 110 : 210;
            for (int side = 0; side < 8; side++) {
                float a = side * (float) Math.PI / 4.0f;
                float b = (side + 1) * (float) Math.PI / 4.0f;
                handVertex(out, pose, sample.x(), sample.y(), sample.z(), 185, 255, 240, centerAlpha);
                glowEdge(out, pose, sample, right, up, radius, a);
                glowEdge(out, pose, sample, right, up, radius, b);
                glowEdge(out, pose, sample, right, up, radius, b);
            }
        }
    }

    private static void glowEdge(VertexConsumer out, PoseStack pose, MeshAssembly.Pose sample, Vector3f right, Vector3f up, float radius, float angle) {
        // A point on the circle in the plane spanned by right and up, around the sample position.
        float x = sample.x() + radius * (right.x() * (float) Math.cos(angle) + up.x() * (float) Math.sin(angle));
        float y = sample.y() + radius * (right.y() * (float) Math.cos(angle) + up.y() * (float) Math.sin(angle));
        float z = sample.z() + radius * (right.z() * (float) Math.cos(angle) + up.z() * (float) Math.sin(angle));
        handVertex(out, pose, x, y, z, 185, 255, 240, 0);
    }

    private static void handVertex(VertexConsumer out, PoseStack pose, float x, float y, float z, int red, int green, int blue, int alpha) {
        // Uses the current top pose matrix, so pushes made by the caller apply.
        out.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_6122_(red, green, blue, alpha).m_5752_();
    }

    // Deterministic per-fragment value in [0, 1).
    private static double hash(long serial, int fragment, int salt) {
        // The same serial, fragment and salt always give the same value. The top 53 bits times
        // 2^-53 form the result.
        long x = serial ^ (fragment * -7046029254386353131L) ^ (salt * -4658895280553007687L);
        x ^= x >>> 30;
        x *= -4658895280553007687L;
        x ^= x >>> 27;
        x *= -7723592293110705685L;
        x ^= x >>> 31;
        return (x >>> 11) * 0x1.0p-53;
    }

    private static double smooth(double v) {
        // Clamps to [0, 1] and then applies smoothstep, which has zero slope at both ends; 0.25
        // gives 0.15625.
        v = Math.max(0, Math.min(1, v));
        return v * v * (3 - 2 * v);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops grips from the session that is ending.
        GRIPS.clear();
    }
}

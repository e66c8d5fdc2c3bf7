/*
 * Previews a ground wind effect around a point. Static fields hold one running preview whose phase
 * goes CHARGE, then DRAW, then FINISH, or to CANCEL from CHARGE or DRAW. The phase is advanced by
 * draw(), finish() and cancel(), or by the auto-start timers in the client tick handler. At each
 * AFTER_LEVEL render stage, the elapsed seconds and the phase age become smoothstep curves. One
 * triangle buffer is then filled with a full-ring shell and seven angular sectors, each a Surface
 * grid of angle columns by PROFILE rows. renderAuthoritative draws the same geometry from
 * caller-supplied tick stamps without touching the static state, and stop() clears that state when
 * the level changes, on logout or when a phase runs out.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakeWindPreview {
    /**
     * Bound to sampler 0 for the shell and for every sector.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/effect/gales_wake_wind_preview.png");
    /**
     * Read once from a system property when the class loads. It enables the tick handler's
     * auto-start and its timed draw and finish calls.
     */
    private static final boolean AUTO_START =
            Boolean.getBoolean("goeticlegacy.galeswakeWindAutoPreview");
    /**
     * Also read once from a system property. It drives the one-time server call in the tick
     * handler and, together with AUTO_START, the screenshots taken during render.
     */
    private static final boolean CAPTURE_ONCE =
            Boolean.getBoolean("goeticlegacy.galeswakeWindCaptureOnce");
    /**
     * Elapsed seconds since start, in ascending order. The diagnostic render takes one screenshot
     * each time elapsed time passes the next entry, so each entry fires at most once per start.
     */
    private static final double[] CAPTURE_TIMES = {
            0.55, 2.20, 3.40, 3.95, 5.22, 5.46, 5.73, 5.90, 6.30, 7.10
    };

    /**
     * Finish-phase age in seconds at which finishTravel and finishEnergy begin to rise.
     */
    private static final double SECOND_IMPACT = 0.63;

    /**
     * Tick at which the wind makes contact: the finish beat (10 ticks after the draw) plus 12.6 ticks.
     */
    public static double contactTick(long drawTick) {
        // 12.6 ticks at 20 ticks per second is 0.63 s, which is SECOND_IMPACT measured from the
        // finish start (draw + 10).
        return drawTick + 10L + 12.6D;
    }

    /**
     * Angular segments of the full-ring shell.
     */
    private static final int SHELL_STEPS = 192;
    /**
     * Angular segments inside one sector.
     */
    private static final int SECTOR_STEPS = 24;
    private static final int SECTOR_COUNT = 7;
    /**
     * Final sector width in radians once morph reaches 1. This is wider than the even share 2π/7 ≈
     * 0.898, so neighbouring sectors overlap by about 0.28 rad.
     */
    private static final double SECTOR_SPAN = 1.18D;
    /**
     * Per-sector morph offsets, one per sector, indexed by sector. Each is scaled by 0.05 in t, so
     * 0.18 delays that sector's morph by 0.009 of t.
     */
    private static final double[] DELAY = {-0.040D, 0.120D, 0.030D, 0.180D, 0.000D, 0.100D, -0.020D};

    /** Profile keys as (radial offset, height) pairs, outer side then inner side. */
    private static final double[][] KEYS = {
            {-2.80D, 0.035D}, {-2.10D, 0.070D}, {-1.50D, 0.170D}, {-1.00D, 0.340D},
            {-0.50D, 0.600D}, {0.00D, 0.900D}, {0.38D, 1.220D}, {0.70D, 1.160D},
            {0.94D, 0.880D}, {1.12D, 0.440D}, {1.27D, 0.045D},
            {1.27D, 0.035D}, {1.12D, 0.310D}, {0.94D, 0.650D}, {0.70D, 0.910D},
            {0.38D, 0.990D}, {0.00D, 0.720D}, {-0.50D, 0.470D}, {-1.00D, 0.260D},
            {-1.50D, 0.130D}, {-2.10D, 0.055D}, {-2.80D, 0.035D}
    };
    /**
     * Rows generated per key interval: the key itself plus one midpoint.
     */
    private static final int SUBSTEPS = 2;
    /**
     * 22 keys give 21 intervals × 2 + 1 = 43 rows.
     */
    private static final int PROFILE_COUNT = (KEYS.length - 1) * SUBSTEPS + 1;
    /**
     * Must come after KEYS, SUBSTEPS and PROFILE_COUNT, because static initializers run in text
     * order and profile() reads all three.
     */
    private static final double[][] PROFILE = profile();

    private enum Phase { CHARGE, DRAW, FINISH, CANCEL }

    /**
     * ownerLevel is non-null only while a local preview is running. center doubles as the render
     * gate.
     */
    private static ClientLevel ownerLevel;
    private static Vec3 center;
    private static long startTick;
    private static long phaseStartTick;
    private static Phase phase;
    /**
     * Wind age in seconds at the moment of cancel. Render freezes the wind's time at this value
     * for the whole CANCEL phase.
     */
    private static double cancelledWindAge;
    /**
     * Draw pull captured when finish() is called, so FINISH can ease it down from that value.
     */
    private static double drawPullAtFinish;
    private static int captureIndex;
    private static boolean captureTimeSet;
    /**
     * Counts only ticks on which every other auto-start condition held. start() never resets it.
     */
    private static int autoWarmupTicks;

    private GalesWakeWindPreview() {
    }

    /**
     * Resets the whole phase machine but leaves autoWarmupTicks untouched. The level's tick count
     * becomes both the wind start and the phase start.
     */
    public static void start(ClientLevel level, Vec3 origin) {
        ownerLevel = level;
        center = origin;
        startTick = level.m_46467_();
        phaseStartTick = startTick;
        phase = Phase.CHARGE;
        cancelledWindAge = 0.0D;
        drawPullAtFinish = 0.0D;
        captureIndex = 0;
        captureTimeSet = false;
    }

    /** Starts the opening draw. Returns {@code false} unless the preview is charging. */
    public static boolean draw() {
        // A stopped preview has a null phase, so this check also rejects calls after stop().
        if (phase != Phase.CHARGE || ownerLevel == null) {
            return false;
        }
        phase = Phase.DRAW;
        phaseStartTick = ownerLevel.m_46467_();
        return true;
    }

    /** Starts the finish beat. Returns {@code false} unless the preview is drawing. */
    public static boolean finish() {
        if (phase != Phase.DRAW || ownerLevel == null) {
            return false;
        }
        // Draw age in seconds: for example, 10 ticks after draw() gives drawOpening(0.5) = 1.0.
        drawPullAtFinish = drawOpening((ownerLevel.m_46467_() - phaseStartTick) / 20.0D);
        phase = Phase.FINISH;
        phaseStartTick = ownerLevel.m_46467_();
        return true;
    }

    /** Collapses the preview while it is charging or drawing. */
    public static boolean cancel() {
        if ((phase != Phase.CHARGE && phase != Phase.DRAW) || ownerLevel == null) {
            return false;
        }
        // Measured from the wind start, not the phase start, because the wind's own time is frozen
        // at this value.
        cancelledWindAge = (ownerLevel.m_46467_() - startTick) / 20.0D;
        phase = Phase.CANCEL;
        phaseStartTick = ownerLevel.m_46467_();
        return true;
    }

    /**
     * Clears only the fields the handlers test. Timing fields keep stale values until the next
     * start().
     */
    public static void stop() {
        ownerLevel = null;
        center = null;
        phase = null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, after the game's own tick work.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Ends the preview if the client left the owning level, has no player, or the effect
        // toggle was switched off.
        if (ownerLevel != null
                && (minecraft.f_91073_ != ownerLevel || minecraft.f_91074_ == null
                || !EffectDebugCommand.enabled())) {
            stop();
            return;
        }
        // Auto-starts a preview at the player after a short warmup when the system property is set.
        if (AUTO_START && EffectDebugCommand.enabled() && ownerLevel == null
                && minecraft.f_91073_ != null && minecraft.f_91074_ != null
                && minecraft.f_91080_ == null && minecraft.m_91265_() == null
                && GalesWakeWindPreviewShaders.shader() != null
                && ++autoWarmupTicks >= 60) {
            // Because the counter stays at 60 or more, a new preview starts on the first eligible
            // tick after the previous one stops.
            start(minecraft.f_91073_, minecraft.f_91074_.m_20182_());
        }
        if (ownerLevel == null) {
            return;
        }
        // Both ages are whole ticks divided by 20, with no partial tick. The render path adds that
        // partial tick.
        double windAge = (ownerLevel.m_46467_() - startTick) / 20.0D;
        double phaseAge = (ownerLevel.m_46467_() - phaseStartTick) / 20.0D;
        // The auto run draws at 3.5 s and finishes at 5.1 s. With 2.34 s of FINISH it ends near
        // 7.44 s, after the last capture time of 7.10 s.
        if (AUTO_START && phase == Phase.CHARGE && windAge >= 3.5D) {
            draw();
        }
        if (AUTO_START && phase == Phase.DRAW && windAge >= 5.1D) {
            finish();
        }
        // Fires at most once per start() and only when an integrated server exists.
        if (CAPTURE_ONCE && !captureTimeSet && minecraft.f_91073_ == ownerLevel
                && minecraft.m_91092_() != null) {
            captureTimeSet = true;
            IntegratedServer server = minecraft.m_91092_();
            // Queued on the server's own thread through execute rather than run on the client
            // thread.
            server.execute(() -> server.m_129783_().m_8615_(1000L));
        }
        // 2.34 s is where the finish exit fade ends (1.48 + 0.86), and 0.65 s is the full cancel
        // fade. Stopping here removes the effect only once it is fully faded.
        if ((phase == Phase.FINISH && phaseAge >= 2.34D)
                || (phase == Phase.CANCEL && phaseAge >= 0.65D)) {
            stop();
            if (AUTO_START && CAPTURE_ONCE) {
                minecraft.m_91395_();
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        stop();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // center is null whenever stop() has run, so no stopped preview reaches the geometry code.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || !EffectDebugCommand.enabled() || center == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Guards against rendering a preview that belongs to a level the client no longer shows.
        if (minecraft.f_91073_ != ownerLevel) {
            stop();
            return;
        }
        // The local preview uses a fixed look along +X/+Z. Its cut direction is atan2(1, 1) = π/4.
        render(event, center, new Vec3(1.0D, 0.0D, 1.0D).m_82541_(), startTick, phaseStartTick,
                phase, cancelledWindAge, drawPullAtFinish, true);
    }

    /** Renders the wind from server-stamped start, draw and cancel ticks (negative when not reached). */
    public static void renderAuthoritative(RenderLevelStageEvent event,
            Vec3 center,
            Vec3 look,
            long start,
            long draw,
            long cancel) {
        // Current time in fractional ticks, so phase boundaries are smooth between ticks.
        double now = (double) Minecraft.m_91087_().f_91073_.m_46467_() + event.getPartialTick();
        // The draw lasts 10 ticks, the same 10 that contactTick adds.
        long finish = draw < 0L ? -1L : draw + 10L;
        // Precedence: a cancel stamp wins, then no draw means CHARGE, then the 10-tick draw
        // window, then FINISH.
        Phase phase = cancel >= 0L ? Phase.CANCEL
                : draw < 0L ? Phase.CHARGE : now < finish ? Phase.DRAW : Phase.FINISH;
        long phaseStart = phase == Phase.CANCEL ? cancel : phase == Phase.CHARGE ? start
                : phase == Phase.DRAW ? draw : finish;
        // 46.8 ticks is 2.34 s, the same finish length the local tick handler allows.
        if (phase == Phase.FINISH && now - finish >= 46.8D) {
            return;
        }
        // drawOpening(0.5) = 1.0, the pull at the end of a full 10-tick draw. A cancel freezes the
        // wind's time at its age since start.
        render(event, center, look, start, phaseStart, phase,
                cancel < 0L ? 0.0D : (cancel - start) / 20.0D,
                draw < 0L ? 0.0D : drawOpening(0.5D), false);
    }

    private static void render(RenderLevelStageEvent event, Vec3 center, Vec3 look,
            long startTick, long phaseStartTick, Phase phase, double cancelledWindAge,
            double drawPullAtFinish, boolean diagnostic) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The shader may not be loaded yet; nothing is drawn until it is.
        ShaderInstance shader = GalesWakeWindPreviewShaders.shader();
        if (shader == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        // Compared squared: beyond 48 blocks, that is 2304 squared, nothing is drawn.
        if (camera.m_82557_(center) > 48.0D * 48.0D) {
            return;
        }
        double elapsedSeconds = (minecraft.f_91073_.m_46467_() - startTick + event.getPartialTick()) / 20.0D;
        double phaseAge = (minecraft.f_91073_.m_46467_() - phaseStartTick + event.getPartialTick()) / 20.0D;
        // In CANCEL the wind's shape stops evolving, while phaseAge keeps driving the fade-out.
        double seconds = phase == Phase.CANCEL ? cancelledWindAge : elapsedSeconds;
        double finishAge = phase == Phase.FINISH ? phaseAge : -1.0D;
        // The finish-only curves are all 0 outside FINISH because finishAge is -1 there.
        double contact = finishAge < 0.0D ? 0.0D : smooth((finishAge - 0.03D) / 0.60D);
        double merge = finishAge < 0.0D ? 0.0D : smooth((finishAge - 0.47D) / 0.48D);
        double finishTravel = finishAge < 0.0D ? 0.0D : smooth((finishAge - SECOND_IMPACT) / 0.72D);
        double finishEnergy = finishAge < 0.0D ? 0.0D
                : smooth((finishAge - SECOND_IMPACT) / 0.34D)
                        * (1.0D - smooth((finishAge - 1.35D) / 0.86D));
        double contactAlpha = finishAge < 0.0D ? 0.0D
                : 0.68D * smooth((finishAge - 0.02D) / 0.12D) * (1.0D - merge);
        // Shader time runs ahead of real time during the finish: up to 0.90 s extra from contact
        // and 1.65 s from finishTravel.
        double opticalTime = seconds + 0.90D * contact + 1.65D * finishTravel;
        // Normalised wind age: t reaches 1 at 2.4 s and stays there.
        double t = smoothClamp(seconds / 2.4D);
        double burst = smooth((t - 0.08D) / 0.13D);
        double fade = 1.0D - smooth((t - 0.72D) / 0.25D);
        double handoff = smooth((t - 0.14D) / 0.42D);
        double maintain = smooth((seconds - 1.75D) / 1.7D);
        // Exit is 1 outside FINISH and CANCEL. It fades from 1.48 to 2.34 s into FINISH and over
        // the first 0.65 s of CANCEL.
        double exit = phase == Phase.FINISH ? 1.0D - smooth((phaseAge - 1.48D) / 0.86D)
                : phase == Phase.CANCEL ? 1.0D - smooth(phaseAge / 0.65D) : 1.0D;
        // Pull follows the live opening curve during DRAW, then eases from the captured value to 0
        // over the first 0.22 s of FINISH.
        double drawPull = phase == Phase.DRAW ? drawOpening(phaseAge)
                : phase == Phase.FINISH ? drawPullAtFinish * (1.0D - smooth(phaseAge / 0.22D))
                : 0.0D;

        // In FINISH the shell uses the contact flash alpha instead of the charge burst. Before
        // that it fades out as handoff passes it to the sectors.
        double shellAlpha = finishAge >= 0.0D ? contactAlpha
                : 0.64D * burst * fade * exit * (1.0D - handoff);
        // Returns before any GL state change when both terms are under 0.002. For example, at 0 s,
        // t = 0 gives burst = 0.
        if (shellAlpha < 0.002D && burst * (fade + maintain * exit) < 0.002D) {
            return;
        }
        // Copies, because the getters return the live matrices that the next lines overwrite with
        // set().
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f savedView = new Matrix4f(RenderSystem.getModelViewMatrix());
        try {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            // Rotation only, with no translation. Vertex positions are already made
            // camera-relative in Surface.vertex.
            RenderSystem.getModelViewMatrix().set(new Matrix4f()
                    .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F)));

            RenderSystem.enableDepthTest();
            // Depth is tested but not written, so the overlapping transparent shell and sectors
            // blend rather than hide each other.
            RenderSystem.depthMask(false);
            // Culling is off so both faces of each open surface show.
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.setShaderTexture(0, TEXTURE);
            RenderSystem.setShader(() -> shader);
            // The uniform may be absent from the shader; it is only set when found.
            AbstractUniform effectTime = shader.m_173356_("EffectTime");
            if (effectTime != null) {
                effectTime.m_5985_((float) opticalTime);
            }

            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            // All surfaces share this one buffer, which is drawn once by the upload below.
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
            if (shellAlpha >= 0.002D) {
                drawShell(buffer, camera, center, seconds, finishAge, burst, contact, merge,
                        finishTravel, shellAlpha);
            }
            for (int sector = 0; sector < SECTOR_COUNT; sector++) {
                // Every sector is sent, but drawSector returns early for one whose alpha is under
                // 0.002.
                drawSector(buffer, camera, center, Math.atan2(look.f_82481_, look.f_82479_), seconds,
                        sector, burst, handoff, maintain, exit, drawPull,
                        finishTravel, finishEnergy, opticalTime);
            }
            BufferUploader.m_231202_(buffer.m_231175_());

            // Screenshots are taken only from the local preview path and only in an auto-start
            // capture run.
            if (diagnostic && AUTO_START && CAPTURE_ONCE && captureIndex < CAPTURE_TIMES.length
                    && elapsedSeconds >= CAPTURE_TIMES[captureIndex]) {
                final int index = captureIndex++;
                Screenshot.m_92295_(minecraft.f_91069_, String.format("gw-r19-%02d-%.2fs.png",
                        index, CAPTURE_TIMES[index]), minecraft.m_91385_(), message -> {});
            }
        } finally {
            // Reset runs even if drawing throws. Depth mask, cull, blend and blend function are
            // set to fixed defaults, not to whatever was in place before.
            shader.m_173362_();
            RenderSystem.getProjectionMatrix().set(savedProjection);
            RenderSystem.getModelViewMatrix().set(savedView);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    private static void drawSector(BufferBuilder buffer, Vec3 camera, Vec3 center,
            double cutDirection, double seconds, int sector,
            double burst, double handoff, double maintain, double exit, double drawPull,
            double finishTravel, double finishEnergy, double opticalTime) {
        double t = smoothClamp(seconds / 2.4D);
        // Each sector morphs from its slice of a ring into a spread fan, with its timing shifted
        // by DELAY.
        double morph = smooth((t - 0.14D
                - DELAY[sector] * 0.05D) / 0.42D);
        // Before handoff the alpha is 0.64 × burst × exit. Fully held (maintain 1) it is 0.44 × (1
        // + 0.55 × finishEnergy), up to 0.682.
        float alpha = (float) (burst * ((0.64D * (1.0D - handoff) + 0.52D * handoff)
                * (1.0D - maintain) + 0.44D * maintain * (1.0D + 0.55D * finishEnergy)) * exit);
        if (alpha < 0.002D) {
            return;
        }

        // Outward travel starts at t = 0.17 and completes at t = 0.75, about 1.8 s.
        double travel = easeOut(smoothClamp((t - 0.17D) / 0.58D));
        // The front starts at radius 1.55, pulls in to 1.0 by t = 0.13, then grows to 10.0 at t =
        // 1.
        double front = 1.55D - 0.55D * smooth(t / 0.13D) + 9.0D * travel;
        // Height scale: 0.2325 at burst 0 and 1.55 at full burst before maintain, falling to
        // 0.8525 once held.
        double lift = 1.55D * (0.15D + 0.85D * burst) * (0.55D + 0.45D * (1.0D - maintain));
        // Sector centres are spaced evenly, 2π/7 apart.
        double sectorCenter = sector * Math.PI * 2.0D / SECTOR_COUNT;
        Surface surface = new Surface(SECTOR_STEPS, PROFILE_COUNT);

        // SECTOR_STEPS + 1 columns, so both sector edges get vertices.
        for (int a = 0; a <= SECTOR_STEPS; a++) {
            double u = (double) a / SECTOR_STEPS;
            // Widens from an even share of the circle to SECTOR_SPAN as the sector morphs.
            double span = Math.PI * 2.0D / SECTOR_COUNT
                    + (SECTOR_SPAN - Math.PI * 2.0D / SECTOR_COUNT) * morph;
            double theta = sectorCenter + (u - 0.5D) * span
                    + 0.075D * Math.sin(sector * 1.7D) * morph;
            surface.angles[a] = (float) theta;
            // At full morph, alpha falls to 0 at both ends and is full across the middle 60% of
            // the sector.
            double openEdge = smooth(u / 0.20D) * (1.0D - smooth((u - 0.80D) / 0.20D));
            surface.edgeFade[a] = (float) (1.0D + (openEdge - 1.0D) * morph);
            double perimeter = 0.40D * Math.sin(3.0D * theta + 1.2D)
                    + 0.24D * Math.sin(7.0D * theta - 1.1D);
            // The wobble and crest depend only on the world angle, so shell and sectors line up
            // where they overlap.
            double crest = crest(theta);

            for (int j = 0; j < PROFILE_COUNT; j++) {
                double offset = PROFILE[j][0];
                double height = PROFILE[j][1];
                // The ripple envelope rises from offset -2.7 to -1.7 and falls from 0.5 to 1.25.
                double envelope = smooth((offset + 2.7D) / 1.0D)
                        * (1.0D - smooth((offset - 0.5D) / 0.75D));
                // A wave travelling with shader time. This local shadows the static phase field.
                double phase = offset * 2.1D - opticalTime * 6.0D + sector * 1.4D + theta * 2.0D;
                double packet = Math.sin(phase);
                // The angle to the cut direction is wrapped into −π..π so the sign says which side
                // of the cut a vertex is on.
                double delta = Math.atan2(Math.sin(theta - cutDirection),
                        Math.cos(theta - cutDirection));
                // The reach is 1 at the cut, about 0.37 at 0.42 rad away, and near 0 by 0.84 rad.
                // It also fades in from offset -2.5 to -1.2.
                double cutReach = Math.exp(-Math.pow(delta / 0.42D, 4.0D))
                        * smooth((offset + 2.5D) / 1.3D);
                double opening = drawPull * cutReach;
                // The signum term pushes vertices away from the cut on either side, parting the
                // wind by up to 0.22 rad.
                double angle = theta + (0.28D * offset + 0.045D * packet) * morph
                        + Math.signum(delta) * 0.22D * opening;
                // Only the trailing (negative) offsets stretch, by up to 1.55× once t passes 0.51
                // at full morph.
                double wakeOffset = offset < 0.0D
                        ? offset * (1.0D + 0.55D * smooth((t - 0.26D) / 0.25D) * morph) : offset;
                // The 0.12 floor keeps rows from collapsing through the centre.
                double pulseRadius = Math.max(0.12D, front + wakeOffset * (0.48D + 0.52D * travel)
                        + perimeter * burst
                        + (0.14D * packet + 0.19D * Math.sin(sector * 2.1D)) * envelope * morph);
                // For example, offset -2.8 with finishEnergy 0 gives 9.7 − 1.4 = 8.3, the radius
                // chargeInnerRadius settles at.
                double holdRadius = 9.7D + offset * (0.50D + 0.32D * finishEnergy)
                        + 0.10D * Math.sin(sector * 1.7D + seconds * 0.65D);
                // Blends from the moving pulse to the held ring by maintain, then pushes out by
                // 3.2 in the finish and by 0.38 at full opening.
                double radius = pulseRadius + (holdRadius - pulseRadius) * maintain
                        + 3.2D * finishTravel + 0.38D * opening;
                double liftVariation = 1.0D + (-0.14D + 0.14D * Math.sin(sector * 2.4D
                        + u * 2.2D)) * morph;
                double heightWave = 0.13D * Math.max(0.0D, packet) * envelope * lift * crest * morph;
                double pulseY = 0.025D + height * lift * crest * liftVariation + heightWave;
                double holdY = 0.025D + height * 1.08D * crest;
                // The 0.025 floor keeps every row just above the base plane.
                double y = Math.max(0.025D, pulseY + (holdY - pulseY) * maintain
                        + height * 0.65D * crest * finishEnergy + 0.42D * opening);
                surface.set(a, j, radius * Math.cos(angle), y, radius * Math.sin(angle));
                // At full opening a vertex fades to 28% alpha.
                surface.vertexFade[a * PROFILE_COUNT + j] = (float) (1.0D - 0.72D * opening);
            }
        }
        surface.emit(buffer, camera, center, alpha);
    }

    private static void drawShell(BufferBuilder buffer, Vec3 camera, Vec3 center,
            double seconds, double finishAge, double burst, double contact, double merge,
            double finishTravel, double alpha) {
        // Same travel, front and lift curves as drawSector, recomputed here from seconds.
        double t = smoothClamp(seconds / 2.4D);
        double travel = easeOut(smoothClamp((t - 0.17D) / 0.58D));
        double front = 1.55D - 0.55D * smooth(t / 0.13D) + 9.0D * travel;
        double lift = 1.55D * (0.15D + 0.85D * burst)
                * (0.55D + 0.45D * (1.0D - smooth((seconds - 1.75D) / 1.7D)));
        Surface surface = new Surface(SHELL_STEPS, PROFILE_COUNT);
        for (int a = 0; a <= SHELL_STEPS; a++) {
            // Column SHELL_STEPS lands at 2π, closing the ring with its own U of 1.
            double theta = a * Math.PI * 2.0D / SHELL_STEPS;
            surface.angles[a] = (float) theta;
            double perimeter = 0.40D * Math.sin(3.0D * theta + 1.2D)
                    + 0.24D * Math.sin(7.0D * theta - 1.1D);
            double crest = crest(theta);
            for (int j = 0; j < PROFILE_COUNT; j++) {
                double offset = PROFILE[j][0];
                double height = PROFILE[j][1];
                // In the finish, the radius grows from 1.25 to 9.7 as contact reaches 1, matching
                // the sectors' held base radius.
                double shape = finishAge >= 0.0D
                        ? 1.25D + 8.45D * contact + offset * (0.24D + 0.26D * contact
                                + 0.27D * merge) + 0.18D * perimeter + 3.2D * finishTravel
                        : front + offset * (0.48D + 0.52D * travel) + perimeter * burst;
                // Rows 10 to 32 are keys 5 to 16 and their midpoints: every row with offset ≥ 0,
                // the crest. Shear is full there and 35% elsewhere.
                boolean lip = j >= 10 && j <= 32;
                double shear = 0.07D * Math.sin(theta * 11.0D - travel * 8.0D + j / 2.0D * 0.18D)
                        * burst * (lip ? 1.0D : 0.35D);
                double radius = Math.max(0.12D, shape + shear);
                // The finish height rises with contact and merge instead of the charge lift.
                double y = finishAge >= 0.0D
                        ? 0.025D + height * (0.85D + 0.35D * contact + 0.45D * merge) * crest
                        : 0.025D + height * lift * crest;
                surface.set(a, j, radius * Math.cos(theta), Math.max(0.025D, y),
                        radius * Math.sin(theta));
            }
        }
        surface.emit(buffer, camera, center, (float) alpha);
    }

    /**
     * Rises from 0.08 s to 0.44 s and falls from 0.72 s to 1.42 s. At 0.5 s it is 1.0.
     */
    private static double drawOpening(double age) {
        return smooth((age - 0.08D) / 0.36D) * (1.0D - smooth((age - 0.72D) / 0.70D));
    }

    /** Inner radius of the charge wave at the given age in seconds. */
    public static double chargeInnerRadius(double seconds) {
        double t = smoothClamp(seconds / 2.4D);
        double travel = easeOut(smoothClamp((t - 0.17D) / 0.58D));
        double front = 1.55D - 0.55D * smooth(t / 0.13D) + 9.0D * travel;
        // The pulse radius of the outermost key (offset -2.8), without the perimeter and ripple
        // terms. At 0 s it is 1.55 − 2.8 × 0.48 = 0.206.
        double pulse = front - 2.8D * (0.48D + 0.52D * travel);
        double maintain = smooth((seconds - 1.75D) / 1.7D);
        // Blends to 8.30 as maintain goes from 0 to 1 between 1.75 s and 3.45 s.
        return pulse + (8.30D - pulse) * maintain;
    }

    /**
     * Lobes are combined with max rather than summed, so nearby peaks don't stack. The result
     * stays within 0.27..1.46.
     */
    private static double crest(double theta) {
        double lobe = 0.0D;
        for (double peak : new double[] {0.15D, 1.40D, 2.70D, 4.00D, 5.30D}) {
            // Wrapped angular distance, so a peak near 0 also affects angles near 2π.
            double d = Math.atan2(Math.sin(theta - peak), Math.cos(theta - peak));
            lobe = Math.max(lobe, Math.exp(-d * d / 0.27D));
        }
        return 0.34D + 1.05D * lobe + 0.07D * Math.sin(11.0D * theta - 2.0D);
    }

    /**
     * Row i*2 is key i and row i*2+1 its midpoint: for example, row 1 is {-2.45, 0.0525}.
     */
    private static double[][] profile() {
        double[][] values = new double[PROFILE_COUNT][2];
        for (int i = 0; i < KEYS.length - 1; i++) {
            for (int step = 0; step < SUBSTEPS; step++) {
                double f = step / (double) SUBSTEPS;
                values[i * SUBSTEPS + step][0] = KEYS[i][0] + (KEYS[i + 1][0] - KEYS[i][0]) * f;
                values[i * SUBSTEPS + step][1] = KEYS[i][1] + (KEYS[i + 1][1] - KEYS[i][1]) * f;
            }
        }
        // The last key is cloned so that PROFILE rows never share arrays with KEYS.
        values[PROFILE_COUNT - 1] = KEYS[KEYS.length - 1].clone();
        return values;
    }

    /**
     * Clamps to 0..1. Every curve in this class passes through it.
     */
    private static double smoothClamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static double smooth(double value) {
        double t = smoothClamp(value);
        // Smoothstep of the clamped value: 0.25 gives 0.15625 and 0.5 gives 0.5.
        return t * t * (3.0D - 2.0D * t);
    }

    private static double easeOut(double value) {
        // Cubic ease-out with no clamping of its own; callers pass clamped values. 0.5 gives
        // 0.875.
        return 1.0D - Math.pow(1.0D - value, 3.0D);
    }

    /** Packed positions and fades for one triangulated surface. */
    private static final class Surface {
        private final int angularSteps;
        private final int profileCount;
        private final double[] positions;
        private final float[] angles;
        private final float[] edgeFade;
        private final float[] vertexFade;

        private Surface(int angularSteps, int profileCount) {
            this.angularSteps = angularSteps;
            this.profileCount = profileCount;
            // Flat x,y,z triples indexed by (a × profileCount + j) × 3, with one more column than
            // steps.
            this.positions = new double[(angularSteps + 1) * profileCount * 3];
            this.angles = new float[angularSteps + 1];
            this.edgeFade = new float[angularSteps + 1];
            this.vertexFade = new float[(angularSteps + 1) * profileCount];
            // Fades default to 1, so the shell, which never sets them, draws at full surface
            // alpha.
            Arrays.fill(edgeFade, 1.0F);
            Arrays.fill(vertexFade, 1.0F);
        }

        private void set(int a, int j, double x, double y, double z) {
            int at = (a * profileCount + j) * 3;
            positions[at] = x;
            positions[at + 1] = y;
            positions[at + 2] = z;
        }

        private void emit(BufferBuilder buffer, Vec3 camera, Vec3 center, float alpha) {
            // Two triangles per grid cell. The shell emits 192 × 42 × 6 = 48384 vertices.
            for (int a = 0; a < angularSteps; a++) {
                for (int j = 0; j < profileCount - 1; j++) {
                    vertex(buffer, camera, center, a, j, alpha);
                    vertex(buffer, camera, center, a + 1, j, alpha);
                    vertex(buffer, camera, center, a, j + 1, alpha);

                    vertex(buffer, camera, center, a + 1, j, alpha);
                    vertex(buffer, camera, center, a + 1, j + 1, alpha);
                    vertex(buffer, camera, center, a, j + 1, alpha);
                }
            }
        }

        private void vertex(BufferBuilder buffer, Vec3 camera, Vec3 center, int a, int j,
                float alpha) {
            int at = (a * profileCount + j) * 3;
            // 0 at the outer tail row and 1 at the last inner row.
            float section = (float) j / (profileCount - 1);
            // Stored positions are relative to the centre. Subtracting the camera matches the
            // rotation-only model-view.
            double worldX = center.f_82479_ + positions[at] - camera.f_82479_;
            double worldY = center.f_82480_ + positions[at + 1] - camera.f_82480_;
            double worldZ = center.f_82481_ + positions[at + 2] - camera.f_82481_;
            // The two values after the position map the angle to 0..1 and the offset -2.8..1.27 to
            // 0..1 (4.07 = 2.8 + 1.27). The next four are 1, section, 1 and the faded alpha.
            buffer.m_5483_(worldX, worldY, worldZ)
                    .m_7421_(angles[a] / (float) (Math.PI * 2.0D),
                            (float) ((PROFILE[j][0] + 2.8D) / 4.07D))
                    .m_85950_(1.0F, section, 1.0F,
                            alpha * edgeFade[a] * vertexFade[a * profileCount + j])
                    .m_5752_();
        }
    }
}

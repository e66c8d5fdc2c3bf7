/*
 * Draws the client-side visuals that tie sage arcane towers to their owners. For each frame,
 * `sources` picks up to eight tower controllers near the camera, each paired with a matching orb
 * node and a living owner. `circles` draws a summoning circle under towers in SUMMON mode during
 * the after-particles stage. `collect` turns LOCK and HEAL towers into camera-relative `Band`
 * records, and `passes` hands those bands to a rift batch pass that draws them with one of two
 * static shaders. Those shaders are set only by `Shaders.register`, and any band whose shader is
 * still null is skipped.
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.WorldBoxRenderer;
import com.renvivel.goeticlegacy.client.render.ArcaneCircleRenderer;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftOuterShells;
import com.renvivel.goeticlegacy.client.visual.portal.PortalShaders;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageStatueSummonService;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageTowerEncounter;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageTowerProtectionCycle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageTowerFunctions {
    private static final Vec3 PINK = new Vec3(1.08, 0.34, 0.92);
    private static final Vec3 GOLD = new Vec3(1.2, 0.5, 0.1);
    private static final Vec3 PORTAL = new Vec3(0.58, 0.12, 1.18);
    /**
     * Assigned by the registration callback in `Shaders`; the emission pass uses this one only for
     * PORTAL bands and `healShader` for every other material.
     */
    private static ShaderInstance linkShader;
    private static ShaderInstance healShader;

    /**
     * Pairs a controller node with its orb and owner; `orb` falls back to the controller itself
     * when no matching orb exists, so it is never null.
     */
    private record Source(SageArcaneTowerNodeEntity core, SageArcaneTowerNodeEntity orb, LivingEntity owner) {}
    /**
     * Selects the shader, the width profile along the band and, for RECEPTION, a camera-facing
     * quad instead of a strip.
     */
    public enum Material { PORTAL, HEAL, SUMMON, RECEPTION }
    /**
     * Points and camera are stored relative to the first point, and `mvp` already includes the
     * translation to that point, so the mesh is built from small float coordinates.
     */
    public record Band(Matrix4f mvp, List<Vec3> points, Vec3 camera, float width, float intensity, Vec3 color,
                       Material material, boolean softEnd) {
        /**
         * Defaults to a PORTAL link with no tapered end.
         */
        public Band(Matrix4f mvp, List<Vec3> points, Vec3 camera, float width, float intensity, Vec3 color) {
            this(mvp, points, camera, width, intensity, color, Material.PORTAL, false);
        }
        /**
         * Maps the boolean to HEAL or PORTAL, again without a tapered end.
         */
        public Band(Matrix4f mvp, List<Vec3> points, Vec3 camera, float width, float intensity, Vec3 color,
                    boolean healing) {
            this(mvp, points, camera, width, intensity, color, healing ? Material.HEAL : Material.PORTAL, false);
        }
        public boolean healing() { return material == Material.HEAL; }
    }

    private SageTowerFunctions() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            // Clearing both fields first means a reload never keeps the previous instances. If
            // loading a shader throws, the fields stay null and the emission pass skips those
            // bands; a failure on the first shader also leaves the second unregistered.
            linkShader = null; healShader = null;
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            id("sage_tower_link"), PortalShaders.FORMAT), value -> linkShader = value);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            id("sage_tower_heal"), PortalShaders.FORMAT), value -> healShader = value);
        }
    }

    /**
     * A node counts only if it passes the three entity state checks, carries tower, owner and
     * phase ids, has a positive `availableUntil`, and its `expiresAt` is still later than `now`.
     */
    private static boolean valid(SageArcaneTowerNodeEntity node, double now) {
        return node.m_6084_() && !node.m_213877_() && !node.m_20145_() && node.towerId() != null
                && node.ownerId() != null && node.phaseId() != null && node.availableUntil() > 0L
                && node.expiresAt() > now;
    }

    /**
     * `now` is level time in ticks plus the partial tick, so expiry compares against a fractional
     * tick.
     */
    private static List<Source> sources(ClientLevel level, Vec3 camera, double now) {
        List<SageArcaneTowerNodeEntity> nodes = new ArrayList<>(); Map<UUID, LivingEntity> owners = new HashMap<>();
        // Owners are keyed by UUID so each controller can look up its owner directly. Only sage
        // entities and players that pass the same three state checks are kept.
        for (Entity entity : level.m_104735_()) {
            if (entity instanceof SageArcaneTowerNodeEntity sage && valid(sage, now)) nodes.add(sage);
            if (entity instanceof LivingEntity living && (living instanceof SageEntity || living instanceof Player) && living.m_6084_() && !living.m_213877_() && !living.m_20145_())
                owners.put(living.m_20148_(), living);
        }
        List<Source> result = new ArrayList<>();
        // Keeps controllers whose `m_20238_` value to the camera is at most 96 squared, sorted
        // from smallest to largest, and takes at most the first eight.
        for (SageArcaneTowerNodeEntity core : SageTowerFrames.controllers(nodes).stream()
                .filter(value -> value.m_20238_(camera) <= 96.0 * 96.0)
                .sorted(Comparator.comparingDouble(value -> value.m_20238_(camera))).limit(8).toList()) {
            LivingEntity owner = owners.get(core.ownerId());
            // A controller with no owner present, or with an owner whose `m_20280_` value exceeds
            // 48 squared, produces no visuals.
            if (owner == null || owner.m_20280_(core) > 48.0 * 48.0) continue;
            // The orb must agree with the controller on tower, owner, phase, core entity id,
            // expiry tick and mode; the first match in entity order wins.
            SageArcaneTowerNodeEntity orb = nodes.stream()
                    .filter(node -> node.role() == SageArcaneTowerNodeEntity.Role.ORB &&
                            Objects.equals(core.towerId(), node.towerId()) &&
                            Objects.equals(core.ownerId(), node.ownerId()) &&
                            Objects.equals(core.phaseId(), node.phaseId()) &&
                            Objects.equals(core.coreEntityId(), node.coreEntityId()) &&
                            core.expiresAt() == node.expiresAt() && core.mode().equals(node.mode())).findFirst().orElse(null);
            result.add(new Source(core, orb == null ? core : orb, owner));
        }
        return result;
    }

    /**
     * Uses a pulse interval of 120.
     */
    public static boolean towerGate(UUID tower, SageStatueSummonService.Gate gate, double now) {
        return towerGate(tower, gate, now, 120);
    }

    /**
     * The gate must be a tower gate, `now` must lie in [start, end), and its id must equal the
     * pulse id for slot start / interval; for example, a start of 240 with interval 120 checks
     * slot 2.
     */
    static boolean towerGate(UUID tower, SageStatueSummonService.Gate gate, double now, int interval) {
        return gate.tower() && gate.start() <= now && now < gate.end()
                && gate.id().equals(SageTowerEncounter.summoningPulse(tower, gate.start() / interval));
    }

    /**
     * Narrows the tower gate to the first 60 ticks after its start.
     */
    public static boolean summoningLink(UUID tower, SageStatueSummonService.Gate gate, double now) {
        return towerGate(tower, gate, now) && now < gate.start() + 60;
    }

    @SubscribeEvent
    public static void circles(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                // Skip while a mirror reflection is being captured.
                || MirrorReflectionRenderer.isCapturing()) return;
        Minecraft mc = Minecraft.m_91087_();
        ShaderInstance shader = ArcaneCircleRenderer.shader(ArcaneCircleRenderer.Style.SUMMON);
        // Nothing is drawn without a client level, a loaded SUMMON circle shader and a null
        // `m_91265_()`.
        if (mc.f_91073_ == null || shader == null || mc.m_91265_() != null) return;
        double now = mc.f_91073_.m_46467_() + (double) event.getPartialTick();
        List<Source> sources = sources(mc.f_91073_, event.getCamera().m_90583_(), now);
        // Returning before any render state is saved avoids the matrix setup on frames with no
        // summoning tower.
        if (sources.stream().noneMatch(source -> source.core().mode().equals("SUMMON"))) return;
        try (EffectRenderState saved = new EffectRenderState()) {
            // The matrices are restored in `finally`, so a throwing draw cannot leave them
            // altered. The saved render state is closed when the outer block ends.
            WorldBoxRenderer.MatrixContext matrices = WorldBoxRenderer.prepareMatrices(event);
            try { for (Source source : sources) if (source.core().mode().equals("SUMMON")) {
                SageArcaneTowerNodeEntity core = source.core();
                // The circle sits 1.04 above the tower's ground point, with half-size 4.3 and
                // opacity 0.34. Its start time is `now` minus the core's `f_19797_`.
                Vec3 floor = SageTowerFrames.ground(core).m_82520_(0.0, 1.04, 0.0);
                ArcaneCircleRenderer.draw(shader, floor, 4.3, now, now - core.f_19797_, core.expiresAt(), 0.34F);
            } } finally { WorldBoxRenderer.restoreMatrices(matrices); }
        }
    }
    private static void circle(ShaderInstance shader, Vec3 center, double half,
                               double now, double start, float opacity) {
        ArcaneCircleRenderer.draw(shader, center, half, now, start, opacity);
    }
    private static final int CIRCLE_EXPANSION_TICKS = 60;

    /**
     * Returns nothing for a source whose mode is neither LOCK with support active nor HEAL, or
     * whose first-person view visibility has fallen to zero.
     */
    public static List<Band> collect(ClientLevel level, WorldVisualFrame frame, double now, float partialTick) {
        Vec3 camera = new Vec3(frame.cameraX(), frame.cameraY(), frame.cameraZ()); List<Band> result = new ArrayList<>();
        for (Source source : sources(level, camera, now)) {
            SageArcaneTowerNodeEntity core = source.core();
            LivingEntity owner = source.owner();
            boolean firstPerson = firstPersonOwner(owner);
            // Only the local first-person owner fades with camera pitch; every other view uses
            // full visibility.
            float viewVisibility = firstPerson ? ownerViewVisibility() : 1.0F;
            if (viewVisibility <= 0.0F) continue;
            Vec3 target = ownerTarget(owner, partialTick);
            // LOCK draws a portal-style link only while `supportUntil` is positive. Brightness is
            // 0.72 plus 0.8 times the protection flash, scaled by the protection cycle's opacity.
            if (core.mode().equals("LOCK") && core.supportUntil() > 0L) {
                float strength = (0.72F + core.protectionFlash(partialTick) * 0.8F)
                        * SageTowerProtectionCycle.opacity(core.activatedAt(), now);
                // In first person the line is split into 49 points so the soft-end taper follows
                // its smooth curve; a two-point line would only narrow linearly between its ends.
                List<Vec3> points = firstPerson ? ownerLine(source.orb().displayCenter(), target)
                        : List.of(source.orb().displayCenter(), target);
                // The first-person link is thinner (0.08 against 0.32) and dimmer (0.4 of the
                // alpha) so it does not cover the view.
                float lineWidth = firstPerson ? 0.08F : 0.32F;
                float lineAlpha = strength * (firstPerson ? 0.4F : 1.0F) * viewVisibility;
                add(result, frame, camera, points, lineWidth, lineAlpha, PORTAL,
                        Material.PORTAL, firstPerson);
                continue;
            }
            if (!core.mode().equals("HEAL")) continue;
            // Age counts from 10 ticks before `supportUntil`. The pulse is sin(age / 28 * pi) for
            // ages 0 to 28 and zero outside that window. For example, at `now == supportUntil` the
            // age is 10 and the pulse is about 0.90; the peak falls at age 14.
            double age = now - core.supportUntil() + 10.0;
            float pulse = age >= 0.0 && age < 28.0
                    ? (float) Math.sin(age / 28.0 * Math.PI) : 0.0F;
            List<Vec3> points = healingArc(source.orb().displayCenter(), target);
            float lineWidth = firstPerson ? 0.16F : 0.6F;
            float lineAlpha = (firstPerson ? 0.38F : 0.92F) * viewVisibility;
            add(result, frame, camera, points, lineWidth, lineAlpha, PINK, Material.HEAL, firstPerson);
            if (!firstPerson) {
                // Reception glow at the owner, brightened by the heal pulse.
                add(result, frame, camera, List.of(target), 0.83F, 0.3F + 0.3F * pulse,
                        new Vec3(0.95, 0.2, 0.68), Material.RECEPTION);
                if (pulse > 0.0F) {
                    // Rising arrival burst, pulled slightly toward the camera.
                    Vec3 arrival = target.m_82520_(0.0, -0.7 + (age / 28.0) * 1.45, 0.0)
                            .m_82549_(camera.m_82546_(target).m_82541_().m_82490_(0.32));
                    add(result, frame, camera, List.of(arrival), 0.65F, 0.26F * pulse,
                            new Vec3(0.78, 0.2, 0.66), Material.RECEPTION);
                }
            }
        }
        return result;
    }

    /**
     * True only for a player owner who is the client's `m_91288_` entity while the options camera
     * check passes.
     */
    static boolean firstPersonOwner(LivingEntity owner) {
        Minecraft minecraft = Minecraft.m_91087_();
        return owner instanceof Player
                && owner == minecraft.m_91288_() && minecraft.f_91066_.m_92176_().m_90612_();
    }

    /// Fades out as the camera pitches down past 50 degrees; zero at 85 degrees and beyond.
    static float ownerViewVisibility() {
        float pitch = Minecraft.m_91087_().f_91063_.m_109153_().m_90589_();
        // With `t` clamped to [0, 1], the result is one minus smoothstep(t). For example, at a
        // pitch of 67.5 `t` is 0.5, so visibility is 0.5.
        float t = Math.max(0.0F, Math.min(1.0F, (pitch - 50.0F) / 35.0F));
        return 1.0F - t * t * (3.0F - 2.0F * t);
    }

    static Vec3 ownerTarget(LivingEntity owner, float partialTick) {
        // Middle of the owner's bounding box.
        return owner.m_20318_(partialTick).m_82520_(0.0, owner.m_20206_() * 0.5, 0.0);
    }

    /**
     * Returns 49 evenly spaced points, at fractions i / 48 from start to end, with both ends
     * included.
     */
    static List<Vec3> ownerLine(Vec3 start, Vec3 end) {
        List<Vec3> points = new ArrayList<>(49);
        for (int i = 0; i <= 48; i++) points.add(start.m_165921_(end, i / 48.0));
        return points;
    }

    /// Full width beyond 2.5 blocks from the end, narrowing smoothly to 12% at the tip.
    static double ownerTaper(double distanceToEnd) {
        // Example: at 1.25 blocks from the tip `t` is 0.5, smoothstep gives 0.5, and the factor is
        // 0.12 + 0.44 = 0.56.
        double t = Math.min(1.0, Math.max(0.0, distanceToEnd / 2.5));
        return 0.12 + 0.88 * t * t * (3.0 - 2.0 * t);
    }

    private static void add(List<Band> result, WorldVisualFrame frame, Vec3 camera, List<Vec3> points,
                            float width, float intensity, Vec3 color) {
        add(result, frame, camera, points, width, intensity, color, Material.PORTAL);
    }
    private static void add(List<Band> result, WorldVisualFrame frame, Vec3 camera, List<Vec3> points,
                            float width, float intensity, Vec3 color, Material material) {
        add(result, frame, camera, points, width, intensity, color, material, false);
    }
    private static void add(List<Band> result, WorldVisualFrame frame, Vec3 camera, List<Vec3> points,
                            float width, float intensity, Vec3 color, Material material, boolean softEnd) {
        // Bounds start from the first point, so `points` must not be empty.
        AABB bounds = new AABB(points.get(0), points.get(0));
        for (Vec3 point : points) bounds = bounds.m_82367_(new AABB(point, point));
        // Bounds are inflated by the band width plus 0.3 so that the edges of a strip or glow just
        // outside its points are not culled too early.
        if (!frame.frustum().m_113029_(bounds.m_82400_(width + 0.3))) return;
        Vec3 origin = points.get(0); Vec3 relative = origin.m_82546_(camera);
        // Computes projection times view, translated by the origin's offset from the camera. This
        // pairs with the origin-relative points below, so vertex coordinates stay small far from
        // the world origin.
        Matrix4f mvp = new Matrix4f(frame.projection()).mul(frame.view())
                .translate((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_);
        // The camera is moved into the same origin-relative space so that `mesh` can face each
        // segment toward it.
        result.add(new Band(mvp, points.stream().map(value -> value.m_82546_(origin)).toList(),
                camera.m_82546_(origin), width, intensity, color, material, softEnd));
    }

    public static List<Vec3> healingArc(Vec3 start, Vec3 end) {
        // The side vector is the horizontal perpendicular (-dz, 0, dx). When start and end are
        // vertically aligned it has no length, so the x axis is used instead.
        Vec3 delta = end.m_82546_(start); Vec3 side = new Vec3(-delta.f_82481_, 0.0, delta.f_82479_).m_82541_();
        if (side.m_82556_() < 1.0E-3) side = new Vec3(1.0, 0.0, 0.0);
        List<Vec3> points = new ArrayList<>(49);
        // The bow is sin(pi * t), so the arc leaves and meets the endpoints exactly. At the
        // midpoint it bulges 0.35 sideways and 0.75 upward.
        for (int i = 0; i <= 48; i++) { double t = i / 48.0; double bow = Math.sin(t * Math.PI);
            points.add(start.m_165921_(end, t).m_82549_(side.m_82490_(0.35 * bow)).m_82520_(0.0, 0.75 * bow, 0.0)); }
        return points;
    }

    public static List<Vec3> summoningArc(Vec3 start, Vec3 end) {
        Vec3 delta = end.m_82546_(start);
        // Cubic Bezier: one control point near the start, one raised above the end.
        Vec3 first = start.m_82520_(delta.f_82479_ * 0.4, 0.3, delta.f_82481_ * 0.4);
        // Each point below uses the Bernstein weights u^3, 3u^2 t, 3u t^2 and t^3. At t = 0 the
        // arc is exactly at start and at t = 1 exactly at end, across 49 samples.
        Vec3 second = end.m_82520_(0.0, 3.25, 0.0);
        List<Vec3> points = new ArrayList<>(49);
        for (int i = 0; i <= 48; i++) {
            double t = i / 48.0; double u = 1.0 - t;
            points.add(start.m_82490_(u * u * u).m_82549_(first.m_82490_(3.0 * u * u * t))
                    .m_82549_(second.m_82490_(3.0 * u * t * t)).m_82549_(end.m_82490_(t * t * t)));
        }
        return points;
    }

    /**
     * `progress` is the point's index fraction along the band, from 0 to 1.
     */
    private static double width(Band band, double progress) {
        // HEAL bulges in the middle. At the ends the factor is 0.18 / 0.6 = 0.3 of the width, and
        // at progress 0.5 it is 0.6 / 0.6, the full width.
        if (band.material() == Material.HEAL) return band.width() * (0.18 + 0.42 * Math.pow(
                Math.sin(Math.PI * progress), 0.7)) / 0.6;
        // SUMMON starts at 0.24 / 0.44, about 0.55 of the width, and swells to about 0.79 near the
        // middle. The p^4 term holds the end at 0.34 / 0.44, about 0.77.
        if (band.material() == Material.SUMMON) return band.width()
                * (0.24 + 0.10 * Math.sin(Math.PI * progress) + 0.10 * Math.pow(progress, 4.0)) / 0.44;
        return band.width();
    }

    /**
     * Only the emission stage draws; the bodies stage does nothing. `seconds` drives the shader
     * time, while `noise` and `cracks` are sampler ids bound per band.
     */
    public static RiftMainRenderer.BatchPass passes(List<Band> bands, int noise, int cracks, double seconds) {
        return new RiftMainRenderer.BatchPass() {
            @Override public void bodies(boolean srgb) {}
            @Override public void emission(boolean srgb) {
                // Depth is tested but not written, so overlapping translucent bands do not hide
                // one another. Culling is off so the strips show from both sides.
                if (bands.isEmpty()) return; RenderSystem.enableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull();
                for (Band band : bands) {
                    // HEAL, SUMMON and RECEPTION share the flow shader and are told apart by the
                    // Mode uniform (0, 1 or 2). PORTAL alone uses the link shader.
                    boolean flow = band.material() != Material.PORTAL;
                    ShaderInstance s = flow ? healShader : linkShader; if (s == null) continue;
                    // Link time runs at 0.35 of the flow shader's speed.
                    s.m_173356_("OutputSrgb").m_5985_(srgb ? 1F : 0F); s.m_173356_("Time").m_5985_((float) seconds * (flow ? 1F : 0.35F));
                    s.m_173356_("RiftMvp").m_5679_(band.mvp()); s.m_173356_("Opacity").m_5985_(band.intensity());
                    if (flow) {
                        Vec3 c = band.color(); s.m_173356_("Color").m_5889_((float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_);
                        s.m_173350_("Noise", noise);
                        s.m_173356_("Mode").m_5985_(band.material() == Material.SUMMON ? 1F
                                : band.material() == Material.RECEPTION ? 2F : 0F);
                        mesh(band, s); continue;
                    }
                    s.m_173350_("Noise", noise); s.m_173350_("Cracks", cracks);
                    s.m_173356_("PortalMode").m_5985_(1F);
                    s.m_173356_("CameraLocal").m_5889_((float) band.camera().f_82479_, (float) band.camera().f_82480_, (float) band.camera().f_82481_);
                    // Sums the segment lengths so the contour rectangle spans the whole strip,
                    // from -w to w across and 0 to length along it, matching the coordinates
                    // `vertex` writes for portal bands.
                    float length = 0F;
                    for (int i = 1; i < band.points().size(); i++) length += band.points().get(i).m_82554_(band.points().get(i - 1));
                    s.m_173356_("Count").m_142617_(4); float w = band.width();
                    s.m_173356_("Contour[0]").m_7971_(-w, 0F); s.m_173356_("Contour[1]").m_7971_(w, 0F);
                    s.m_173356_("Contour[2]").m_7971_(w, length); s.m_173356_("Contour[3]").m_7971_(-w, length);
                    // Draws the same mesh once per outer shell, from the last shell to the first,
                    // each time with that shell's offset, alpha, edge, rim, scale and crack
                    // settings.
                    for (int index = RiftOuterShells.SHELLS.size() - 1; index >= 0; index--) {
                        RiftOuterShells.Shell shell = RiftOuterShells.SHELLS.get(index);
                        s.m_173356_("ShellOffset").m_5985_(shell.offset()); s.m_173356_("ShellAlpha").m_5985_(shell.alpha());
                        s.m_173356_("EdgeInner").m_5985_(shell.inner()); s.m_173356_("EdgeOuter").m_5985_(shell.outer());
                        s.m_173356_("Rim").m_5985_(shell.rim()); s.m_173356_("TexScale").m_5985_(shell.scale());
                        s.m_173356_("CrackMix").m_5985_(shell.cracks());
                        Vec3 c = band.color(); s.m_173356_("Color").m_5889_((float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_);
                        // The hot colour is derived from the band colour; for the portal purple
                        // (0.58, 0.12, 1.18) it comes out as about (1.74, 0.74, 2.36).
                        s.m_173356_("Hot").m_5889_((float) c.f_82479_ * 2.4F + 0.35F, (float) c.f_82480_ * 2.4F + 0.45F, (float) c.f_82481_ * 1.9F + 0.12F);
                        mesh(band, s);
                    }
                }
            }
        };
    }

    /**
     * Every vertex writes a position followed by four three-float vectors in this order: strip
     * coordinates, the normal twice, then (0, 0, 1).
     */
    private static void mesh(Band band, ShaderInstance shader) {
        RenderSystem.setShader(() -> shader); BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, PortalShaders.FORMAT);
        // RECEPTION uses only the first point and draws a square with half-size equal to the
        // width, turned to face the camera.
        if (band.material() == Material.RECEPTION) {
            Vec3 center = band.points().get(0), normal = band.camera().m_82546_(center).m_82541_();
            // The side vector is the world up axis crossed with the view normal. It falls back to
            // the x axis when the camera is directly above or below the point.
            Vec3 side = new Vec3(0.0, 1.0, 0.0).m_82537_(normal).m_82541_();
            if (side.m_82556_() < 1.0E-3) side = new Vec3(1.0, 0.0, 0.0);
            Vec3 up = normal.m_82537_(side).m_82541_();
            // Two triangles cover the corners (-1,-1), (1,-1), (1,1) and (-1,1), which are written
            // as the first vector so the shader can shape the glow.
            for (int index : new int[]{0, 1, 2, 0, 2, 3}) {
                double x = index == 0 || index == 3 ? -1.0 : 1.0, y = index < 2 ? -1.0 : 1.0;
                Vec3 point = center.m_82549_(side.m_82490_(x * band.width())).m_82549_(up.m_82490_(y * band.width()));
                b.m_5483_(point.f_82479_, point.f_82480_, point.f_82481_); vector(b, new Vec3(x, y, 0));
                vector(b, normal); vector(b, normal); vector(b, new Vec3(0, 0, 1)); b.m_5752_();
            }
            BufferUploader.m_231202_(b.m_231175_()); return;
        }
        double length = 0.0;
        for (int i = 1; i < band.points().size(); i++) {
            Vec3 start = band.points().get(i - 1), end = band.points().get(i);
            // Segments shorter than 1.0E-4 are skipped before `length` grows, so they add nothing
            // to the distance along the strip.
            Vec3 tangent = end.m_82546_(start).m_82541_(); double span = start.m_82554_(end); if (span < 1.0E-4) continue;
            // Each segment is faced toward the camera from its own midpoint, so a curved strip
            // keeps turning its face to the viewer.
            Vec3 normal = band.camera().m_82546_(start.m_165921_(end, 0.5)).m_82541_();
            // When the tangent points along the view direction, the side vector comes from the
            // world up axis instead, and finally from the x axis.
            Vec3 side = tangent.m_82537_(normal).m_82541_(); if (side.m_82556_() < 1.0E-3) side = tangent.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            if (side.m_82556_() < 1.0E-3) side = new Vec3(1, 0, 0);
            // `from` and `to` are distances along the strip so far; they become the second strip
            // coordinate that the shaders use along the band.
            double from = length, to = length + span;
            // The width is sampled at both segment ends, so the profile from `width` is
            // interpolated linearly inside each segment.
            double startWidth = width(band, (i - 1.0) / (band.points().size() - 1.0));
            double endWidth = width(band, i / (band.points().size() - 1.0));
            // A soft end narrows toward the final point using the distance to it; this is only
            // visible because first-person links are split into many points.
            if (band.softEnd()) {
                Vec3 tip = band.points().get(band.points().size() - 1);
                startWidth *= ownerTaper(start.m_82554_(tip)); endWidth *= ownerTaper(end.m_82554_(tip));
            }
            boolean flow = band.material() != Material.PORTAL;
            // Two triangles per segment make a quad from -width to +width about the centre line.
            vertex(b, start, side, normal, -startWidth, from, flow); vertex(b, end, side, normal, -endWidth, to, flow); vertex(b, end, side, normal, endWidth, to, flow);
            vertex(b, start, side, normal, -startWidth, from, flow); vertex(b, end, side, normal, endWidth, to, flow); vertex(b, start, side, normal, startWidth, from, flow);
            length += span;
        }
        BufferUploader.m_231202_(b.m_231175_());
    }
    /**
     * `healing` is true for every non-PORTAL material, not only HEAL.
     */
    private static void vertex(BufferBuilder b, Vec3 p, Vec3 side, Vec3 normal, double width,
                               double length, boolean healing) {
        Vec3 q = p.m_82549_(side.m_82490_(width)); b.m_5483_(q.f_82479_, q.f_82480_, q.f_82481_);
        // Flow shaders receive only the sign of the offset (-1 or +1 across the strip). The portal
        // shader receives the signed width itself, which matches its contour range.
        vector(b, new Vec3(healing ? Math.signum(width) : width, length, 0.0));
        vector(b, normal); vector(b, normal); vector(b, new Vec3(0, 0, 1)); b.m_5752_(); }
    /**
     * Writes the three components as floats at offsets 0, 4 and 8, then calls `m_5751_` to finish
     * the element.
     */
    private static void vector(BufferBuilder b, Vec3 v) { b.m_5832_(0, (float) v.f_82479_); b.m_5832_(4, (float) v.f_82480_); b.m_5832_(8, (float) v.f_82481_); b.m_5751_(); }
}

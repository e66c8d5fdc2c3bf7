/*
 * Drives client-side meteor effects: each client tick collects nearby meteor entities, keeps one
 * Visual per entity UUID with its trail history, and moves a Visual into a terminal state when an
 * impact packet arrives or the entity disappears. Render builds screen warps and hands a draw
 * callback to ProjectileEffectBatch, which calls draw once per emission flag. VISUALS, TERMINAL,
 * SPARKS and currentLevel are shared static state, all wiped by level() whenever the client level
 * object changes. debugCast spawns a test meteor through a queued server task, and Registration
 * gives the meteor entity type a renderer.
 */
package com.renvivel.goeticlegacy.client.visual.meteor;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.client.visual.projectile.GlowGeometry;
import com.renvivel.goeticlegacy.client.visual.projectile.GlowSparkPool;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectilePostEffects;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileShaders;
import com.renvivel.goeticlegacy.client.visual.projectile.TrailPath;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;
import com.renvivel.goeticlegacy.network.meteor.PacketMeteorImpact;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registered on the client event bus so the annotated tick handler receives client tick events.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class MeteorVisuals {

    private static final double DEFAULT_DEBUG_SPEED = 0.03;
    private static final int DEFAULT_DEBUG_LIFETIME = 200;
    private static final double MIN_DEBUG_SPEED = 0.001;
    private static final double MAX_DEBUG_SPEED = 1.15;
    private static final int MIN_DEBUG_LIFETIME = 40;
    private static final int MAX_DEBUG_LIFETIME = 200;
    /**
     * Compared against squared distances, so 16384 is a 128-block radius for collecting, keeping
     * and drawing effects.
     */
    private static final double MAX_EFFECT_DISTANCE_SQ = 16384.0;
    /**
     * Volatile so values written by the setters are visible to whichever thread later reads them
     * in debugCast.
     */
    private static volatile double debugSpeed = DEFAULT_DEBUG_SPEED;
    private static volatile int debugLifetime = DEFAULT_DEBUG_LIFETIME;
    /**
     * Keyed by meteor UUID in insertion order; entries survive across ticks until their impact or
     * lost timer runs out in tick.
     */
    private static final Map<UUID, Visual> VISUALS = new LinkedHashMap<>();
    /**
     * Ids that already impacted, mapped to the client game time they were recorded; tick skips
     * these ids so a lingering entity cannot restart a finished visual.
     */
    private static final Map<UUID, Long> TERMINAL = new LinkedHashMap<>();
    /**
     * One spark pool holds both trail sheds and impact bursts; it is ticked in tick and drawn only
     * during the strong pass of drawTier.
     */
    private static final GlowSparkPool SPARKS = new GlowSparkPool();
    private static final GlowGeometry.Palette PALETTE =
            new GlowGeometry.Palette(0.52F, 0.72F, 1.0F);
    private static ClientLevel currentLevel;

    /**
     * Per-meteor state shared by tick, impact, render and draw; born, impact and lost are
     * game-time stamps where -1 means the event has not happened.
     */
    private static final class Visual {
        final UUID id;
        final long seed;
        final TrailPath trail = new TrailPath();
        /**
         * Fed and sampled only while MeteorR2Renderer.enabled() is true; otherwise trail and
         * frozen carry the streak.
         */
        final MeteorR2Trail r2Trail = new MeteorR2Trail();
        MeteorEntity entity;
        Vec3 position;
        Vec3 velocity = new Vec3(0, 0, 1);
        Vec3 normal = new Vec3(0, 1, 0);
        /**
         * Ribbon side vector returned by the last non-emission draw, passed back into the next
         * ribbon and beam calls as the previous side.
         */
        Vec3 side;
        double born;
        double impact = -1;
        double lost = -1;
        boolean block;
        /**
         * Set after release so the impact burst fires once even though the Visual stays for many
         * more ticks.
         */
        boolean impactSparks;
        /**
         * Number of trail sparks already shed; tick stops shedding at 3.
         */
        int shed;
        int tier;
        /**
         * Trail snapshot taken at impact or loss; drawTier trims it instead of sampling the live
         * trail.
         */
        List<Vec3> frozen = List.of();

        Visual(UUID id, Vec3 position, double born) {
            this.id = id;
            this.position = position;
            this.born = born;
            // XOR of both UUID halves gives each meteor a stable seed, so its shed timing, spark
            // jitter and head tilt repeat identically every frame.
            this.seed = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        }
    }

    /**
     * Compares by reference, so repeated calls with the same level, including null twice, keep all
     * state; any change drops every visual, terminal id, spark and batched effect.
     */
    private static void level(ClientLevel level) {
        if (currentLevel == level) {
            return;
        }
        VISUALS.clear();
        TERMINAL.clear();
        SPARKS.clear();
        ProjectileEffectBatch.clear();
        currentLevel = level;
    }

    public static void setDebugSlow() {
        debugSpeed = DEFAULT_DEBUG_SPEED;
        debugLifetime = DEFAULT_DEBUG_LIFETIME;
    }

    /**
     * Clamps into [0.001, 1.15]; for example 2.0 becomes 1.15 and 0 becomes 0.001.
     */
    public static void setDebugSpeed(double speed) {
        debugSpeed = Math.max(MIN_DEBUG_SPEED, Math.min(MAX_DEBUG_SPEED, speed));
    }

    /**
     * Clamps into [40, 200] ticks; 10 becomes 40 and 500 becomes 200.
     */
    public static void setDebugLifetime(int ticks) {
        debugLifetime = Math.max(MIN_DEBUG_LIFETIME, Math.min(MAX_DEBUG_LIFETIME, ticks));
    }

    public static String debugStatus() {
        return String.format(
                java.util.Locale.ROOT,
                "debugSpeed=%.3f blocks/tick; debugLifetime=%d ticks",
                debugSpeed,
                debugLifetime);
    }

    /**
     * Returns false when either client value is null; otherwise it queues a task and returns true
     * before the task runs, so true means only that the cast was scheduled.
     */
    public static boolean debugCast(Minecraft mc) {
        if (mc.m_91092_() == null || mc.f_91074_ == null) {
            return false;
        }
        // Only the id crosses into the task, which resolves the player again and quits silently if
        // none is found.
        UUID playerId = mc.f_91074_.m_20148_();
        // Speed and lifetime are copied now, so setter calls made after queuing do not change this
        // cast.
        double speed = debugSpeed;
        int lifetime = debugLifetime;
        mc.m_91092_().execute(() -> {
            ServerPlayer owner = mc.m_91092_().m_6846_().m_11259_(playerId);
            if (owner == null) {
                return;
            }
            net.minecraft.world.phys.Vec3 direction = owner.m_20154_().m_82541_();
            MeteorEntity meteor = ModEntities.METEOR.get().m_20615_(owner.m_284548_());
            if (meteor == null) {
                return;
            }
            meteor.m_5602_(owner);
            // Placed 1.4 blocks along the normalized direction from the owner's reference point,
            // moving at direction times speed blocks per tick.
            meteor.m_146884_(owner.m_146892_().m_82549_(direction.m_82490_(1.4)));
            meteor.configure(0.0F);
            meteor.configureCombat(1, 0.0, 0, 0, null);
            meteor.configureDebugLifetime(lifetime);
            meteor.m_20256_(direction.m_82490_(speed));
            meteor.enableAutoAcquisition(owner.m_146892_(), direction, 32);
            owner.m_284548_().m_7967_(meteor);
        });
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Called before the null check, so leaving a level clears state even when the new level is
        // null.
        level(mc.f_91073_);
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        double now = mc.f_91073_.m_46467_();
        SPARKS.tick(mc.f_91073_);
        // Terminal ids older than 100 ticks are forgotten.
        TERMINAL.entrySet().removeIf(entry -> now - entry.getValue() > 100);
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        List<MeteorEntity> entities = new ArrayList<>();
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof MeteorEntity meteor && !e.m_213877_()
                    && e.m_20238_(camera) < MAX_EFFECT_DISTANCE_SQ) {
                entities.add(meteor);
            }
        }
        // Nearest first, so the MAX_VISUALS cap below admits the closest meteors.
        entities.sort(Comparator.comparingDouble(candidate -> candidate.m_20238_(camera)));
        int admitted = 0;
        for (MeteorEntity entity : entities) {
            // The counter rises for every candidate, including terminal or already impacted ones,
            // so with a cap of 8 only the 8 nearest meteors are ever considered.
            if (admitted++ >= SpellVisualConfig.MAX_VISUALS.get()) {
                break;
            }
            if (TERMINAL.containsKey(entity.m_20148_())) {
                continue;
            }
            Visual v = VISUALS.get(entity.m_20148_());
            if (v == null) {
                // A second cap counts all stored visuals, including fading ones, so a new meteor
                // waits until an old one is removed.
                if (VISUALS.size() >= SpellVisualConfig.MAX_VISUALS.get()) {
                    continue;
                }
                v = new Visual(entity.m_20148_(), entity.m_20182_(), entity.born());
                VISUALS.put(v.id, v);
            }
            // Impacted visuals keep their frozen packet state and ignore further entity updates.
            if (v.impact >= 0.0) {
                continue;
            }
            v.tier = entity.visualTier();
            v.entity = entity;
            v.position = entity.m_20182_();
            v.velocity = entity.m_20184_();
            // Seeing the entity again cancels a pending loss.
            v.lost = -1.0;
            // Uses the same three coordinate fields that render interpolates from, so trail points
            // line up with the drawn head.
            v.trail.add(new Vec3(entity.f_19790_, entity.f_19791_, entity.f_19792_));
            if (MeteorR2Renderer.enabled()) {
                v.r2Trail.add(
                        new Vec3(entity.f_19790_, entity.f_19791_, entity.f_19792_),
                        now);
            }
            double age = now - v.born;
            // Shed i fires at age 6 + floorMod(seed, 5) + 9i; with floorMod 2 the sparks appear at
            // ages 8, 17 and 26. floorMod keeps the offset in 0..4 even for negative seeds.
            if (v.shed < 3 && age >= 6 + Math.floorMod(v.seed, 5) + v.shed * 9) {
                List<Vec3> path = v.trail.sample(v.position, 5.5);
                if (path.size() > 1) {
                    // Seeding with seed plus shed × 997 makes each shed's jitter fixed but
                    // different from the others.
                    Random random = new Random(v.seed + v.shed * 997L);
                    Vec3 p = path.get(path.size() / 2);
                    // Spark starts mid-trail, drifting backward at 0.035 of the velocity, up by
                    // 0.02, with sideways jitter in [-0.03, 0.03).
                    SPARKS.add(p, v.velocity.m_82490_(-0.035)
                            .m_82520_(random.nextDouble() * 0.06 - 0.03, 0.02,
                                    random.nextDouble() * 0.06 - 0.03), 7,
                            (float) byTier(v.tier, 0.045, 0.075, 0.075), PALETTE);
                }
                v.shed++;
            }
        }
        // Second pass expires visuals; entries may be removed here only through the iterator.
        Iterator<Visual> iterator = VISUALS.values().iterator();
        while (iterator.hasNext()) {
            Visual v = iterator.next();
            if (v.impact >= 0) {
                // The burst waits 3 ticks after the possibly backdated impact time, then sets
                // impactSparks so it never repeats.
                if (!v.impactSparks && now - v.impact >= 3.0) {
                    release(v);
                    v.impactSparks = true;
                }
                // Impacted visuals live 26 ticks, or 32 with the R2 renderer so its trail has time
                // to fade.
                if (now - v.impact >= (MeteorR2Renderer.enabled() ? 32 : 26)) {
                    iterator.remove();
                }
                continue;
            }
            // The entity reference may be from an earlier tick, so a removed flag or the last
            // position leaving range counts as lost.
            if (v.entity == null || v.entity.m_213877_()
                    || v.position.m_82557_(camera) > MAX_EFFECT_DISTANCE_SQ) {
                // The loss time and frozen trail are captured only on the first lost tick.
                if (v.lost < 0.0) {
                    v.lost = now;
                    v.frozen = v.trail.sample(v.position, 5.5);
                    if (MeteorR2Renderer.enabled()) {
                        v.r2Trail.add(v.position, now);
                    }
                }
                if (now - v.lost >= (MeteorR2Renderer.enabled() ? 32 : 6)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Ignored for another dimension, an id already terminal, a packet more than 40 ticks old, or a
     * position beyond 128 blocks.
     */
    public static void impact(PacketMeteorImpact packet) {
        Minecraft mc = Minecraft.m_91087_();
        level(mc.f_91073_);
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(packet.dimension())
                || TERMINAL.containsKey(packet.id())) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        if (now - packet.tick() > 40
                || packet.position().m_82557_(mc.f_91063_.m_109153_().m_90583_()) > MAX_EFFECT_DISTANCE_SQ) {
            return;
        }
        TERMINAL.put(packet.id(), now);
        // Past 512 entries the oldest-inserted id is evicted, since LinkedHashMap iterates in
        // insertion order.
        if (TERMINAL.size() > 512) {
            TERMINAL.remove(TERMINAL.keySet().iterator().next());
        }
        Visual v = VISUALS.get(packet.id());
        if (v == null) {
            if (VISUALS.size() >= SpellVisualConfig.MAX_VISUALS.get()) {
                return;
            }
            // With no existing Visual, one is created at the impact point, born now, so impacts of
            // unseen meteors still show if the cap allows.
            v = new Visual(packet.id(), packet.position(), now);
            VISUALS.put(v.id, v);
        }
        v.position = packet.position();
        v.velocity = packet.velocity();
        v.normal = packet.normal().m_82541_();
        v.tier = packet.tier();
        v.block = packet.block();
        // Backdates impact by the packet delay clamped to [0, 2]; now 1000 and tick 997 give delay
        // 3, clamped to 2, so impact is 998. A future tick clamps to 0.
        v.impact = now - Math.min(2, Math.max(0, now - packet.tick()));
        v.entity = null;
        v.lost = -1.0;
        if (MeteorR2Renderer.enabled()) {
            v.r2Trail.freeze(v.position, v.impact, v.velocity);
        }
        // Keeps only trail points at or behind the impact point along velocity (dot product ≤ 0),
        // so the frozen streak does not pass through the hit surface; index 0 is replaced by the
        // impact position itself.
        List<Vec3> path = v.trail.sample(v.position, 5.5);
        List<Vec3> clipped = new ArrayList<>();
        clipped.add(v.position);
        for (int i = 1; i < path.size(); i++) {
            if (path.get(i).m_82546_(v.position).m_82526_(v.velocity) <= 0.0) {
                clipped.add(path.get(i));
            }
        }
        v.frozen = List.copyOf(clipped);
    }

    private static void release(Visual v) {
        // XOR with a fixed constant gives a spark sequence distinct from the shed sequence seeded
        // from the same value.
        Random random = new Random(v.seed ^ 0x6d6574656f72L);
        Vec3 direction = v.normal.m_82541_();
        Vec3 side = TrailPath.side(direction, new Vec3(0, 1, 0), new Vec3(1, 0, 0), null);
        Vec3 up = direction.m_82537_(side).m_82541_();
        for (int i = 0; i < 14; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Each spark leans off the normal by a lateral spread in [0.6, 1.4) at a random angle,
            // then is normalized and scaled to a speed in [0.24, 0.50).
            double spread = 0.6 + random.nextDouble() * 0.8;
            Vec3 velocity = direction.m_82549_(side.m_82490_(Math.cos(angle) * spread))
                    .m_82549_(up.m_82490_(Math.sin(angle) * spread)).m_82541_()
                    .m_82490_(0.24 + random.nextDouble() * 0.26);
            // For block hits, v - n(d × 1.12) turns an inward normal component d into -0.12d; d =
            // -0.2 becomes +0.024, a slight outward drift.
            if (v.block && velocity.m_82526_(v.normal) < 0.0) {
                velocity = velocity.m_82546_(v.normal.m_82490_(velocity.m_82526_(v.normal) * 1.12));
            }
            // Sparks start 0.15 along the normal with a lifetime of 26 to 34 and a tier size plus
            // up to 0.16.
            SPARKS.addImpact(
                    v.position.m_82549_(direction.m_82490_(0.15)), velocity,
                    26 + random.nextInt(9),
                    (float) byTier(v.tier, 0.15, 0.22, 0.38) + random.nextFloat() * 0.16F,
                    PALETTE);
        }
    }

    /**
     * Returns early with no level, nothing to draw, or no glow shader; now includes the partial
     * tick so fades and ages move smoothly between ticks.
     */
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        level(mc.f_91073_);
        if (mc.f_91073_ == null || (VISUALS.isEmpty() && SPARKS.isEmpty())
                || ProjectileShaders.glow == null) {
            return;
        }
        float partial = event.getPartialTick();
        double now = mc.f_91073_.m_46467_() + partial;
        Vec3 camera = event.getCamera().m_90583_();
        // View rotation built from the camera's two angle getters, the second offset by 180
        // degrees; right, up and look are the camera axes in world space.
        Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(event.getCamera().m_90589_()))
                .rotateY((float) Math.toRadians(event.getCamera().m_90590_() + 180.0F));
        Vec3 right = vec(new Vector3f(1, 0, 0).rotate(event.getCamera().m_253121_()));
        Vec3 up = vec(new Vector3f(0, 1, 0).rotate(event.getCamera().m_253121_()));
        Vec3 look = vec(event.getCamera().m_253058_());
        List<ProjectilePostEffects.Warp> warps = new ArrayList<>();
        for (Visual v : VISUALS.values()) {
            // Only live visuals are interpolated between the stored coordinate fields and the
            // current position; terminal ones keep their fixed position.
            if (v.impact < 0.0 && v.lost < 0.0 && v.entity != null) {
                v.position = new Vec3(v.entity.f_19790_, v.entity.f_19791_, v.entity.f_19792_)
                        .m_165921_(v.entity.m_20182_(), partial);
            }
            float distance = (float) v.position.m_82554_(camera);
            // Warps stop at 32 blocks, although draw still renders visuals out to 128.
            if (distance > 32.0F) {
                continue;
            }
            // Strength falls with distance and tier; at 20 blocks tier 1 gives (1 - 0.5) × 0.25 =
            // 0.125, and at the 32-block limit the distance factor is still 0.2.
            float strength = (1.0F - distance / 40.0F)
                    * (float) byTier(v.tier, 0.10, 0.25, 1.0);
            if (v.impact >= 0) {
                float age = (float) (now - v.impact);
                // Impact warp lasts 10 ticks on a sine curve that peaks at age 5 with 1.8 times
                // strength.
                if (age >= 0 && age < 10) {
                    warps.add(new ProjectilePostEffects.Warp(
                            v.position.m_82549_(v.normal.m_82490_(0.03)), Vec3.f_82478_,
                            (float) byTier(v.tier, 0.8, 1.1, 3.2),
                            strength * (float) Math.sin(age * Math.PI / 10.0) * 1.8F, true));
                }
            } else if (v.lost < 0.0 && !MeteorR2Renderer.enabled()) {
                warps.add(new ProjectilePostEffects.Warp(v.position, v.velocity,
                        (float) byTier(v.tier, 0.45, 0.7, 2.2), strength * 1.25F, false));
            }
        }
        // The callback gets each pass's emission flag, and the camera values computed above stay
        // fixed across passes.
        ProjectileEffectBatch.submit(warps,
                emission -> draw(view, camera, right, up, look, partial, now, emission));
    }

    private static Vec3 vec(Vector3f v) {
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Tier 2 is strong, tier 0 plain, and any other value, including negative ones, falls back to
     * normal.
     */
    private static double byTier(int tier, double plain, double normal, double strong) {
        return tier == 2 ? strong : tier == 0 ? plain : normal;
    }

    /**
     * The R2 streak is drawn only in the non-emission pass; both tier passes then run, strong last
     * so sparks draw after everything else.
     */
    private static void draw(Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, Vec3 look,
                             float partial, double now, boolean emission) {
        if (MeteorR2Renderer.enabled() && !emission) {
            BufferBuilder b = MeteorR2Renderer.begin();
            for (Visual v : VISUALS.values()) {
                if (v.position.m_82557_(camera) > MAX_EFFECT_DISTANCE_SQ) {
                    continue;
                }
                // Impact time takes precedence over loss time as the terminal stamp; -1 means
                // still in flight and sampling runs to now.
                double terminal = v.impact >= 0 ? v.impact : v.lost;
                // The argument is 0 at 0.12 blocks from the camera and 1 at 0.77 blocks.
                float near = MeteorTiming.smooth(
                        ((float) v.position.m_82554_(camera) - 0.12F) / 0.65F);
                double scale = byTier(v.tier, 0.65, 1.0, 1.5);
                List<MeteorR2Trail.Point> r2Path = v.r2Trail.sample(
                        v.position, terminal >= 0 ? terminal : now, now);
                MeteorR2Renderer.trail(
                        b, view, camera, up, r2Path, now, v.born, scale, near, terminal);
                MeteorR2Renderer.softLayers(
                        b, view, camera, right, up, r2Path, now, v.born, scale, near,
                        terminal, v.seed);
                // The head is hidden after impact, fades linearly over 2.4 ticks after loss (1.2
                // ticks lost gives 0.5), and otherwise ramps in over the first 2 ticks.
                float headFade = v.impact >= 0
                        ? 0.0F
                        : (v.lost >= 0
                        ? Math.max(0.0F, 1.0F - (float) (now - v.lost) / 2.4F)
                        : MeteorTiming.smooth((float) (now - v.born) / 2.0F));
                if (headFade > 0.0F) {
                    MeteorR2Renderer.head(
                            b, view, camera, v.position, right, up, scale, near * headFade);
                }
            }
            MeteorR2Renderer.end(b);
        }
        drawTier(view, camera, right, up, look, partial, now, emission, false);
        drawTier(view, camera, right, up, look, partial, now, emission, true);
    }

    /**
     * Depth is tested but not written, and blending adds source onto destination scaled by one
     * minus source colour, so overlapping glows brighten rather than hide each other.
     */
    private static void drawTier(Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, Vec3 look,
                                 float partial, double now, boolean emission, boolean strong) {
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthFunc(515);
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR);
        var shader = ProjectileShaders.glow;
        // Effect time in seconds within a repeating 24000-tick cycle; now 24010 gives 10 / 20 =
        // 0.5.
        shader.m_173356_("EffectTime").m_5985_((float) (now % 24000.0) / 20.0F);
        shader.m_173356_("Emission").m_5985_(emission ? 1.0F : 0.0F);
        shader.m_173356_("BodyStrength").m_5985_(strong ? 1.0F : 0.0F);
        shader.m_173356_("CoreColor").m_5889_(0.96F, 0.98F, 1.0F);
        shader.m_173356_("OuterColor").m_5889_(0.28F, 0.39F, 0.65F);
        com.mojang.blaze3d.systems.RenderSystem.setShader(() -> shader);
        BufferBuilder b =
                com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        b.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85818_);
        for (Visual v : VISUALS.values()) {
            // Parsed as (tier == 2) != strong, so the strong pass takes only tier 2 and the other
            // pass takes every other tier.
            if (v.tier == 2 != strong || v.position.m_82557_(camera) > MAX_EFFECT_DISTANCE_SQ) {
                continue;
            }
            float age = (float) (now - v.born);
            float impactAge = v.impact < 0 ? -1 : (float) (now - v.impact);
            float lostAge = v.lost < 0 ? -1 : (float) (now - v.lost);
            float nearFade = MeteorTiming.smooth(
                    ((float) v.position.m_82554_(camera) - 0.12F) / 0.65F);
            // Terminal visuals shrink their trail by MeteorTiming.trail of their terminal age;
            // live ones keep the full length.
            float tail = impactAge >= 0 ? MeteorTiming.trail(impactAge)
                    : (lostAge >= 0 ? MeteorTiming.trail(lostAge) : 1.0F);
            if (!MeteorR2Renderer.enabled()) {
                // Terminal visuals trim the frozen snapshot; live ones sample the trail, growing
                // to 5.5 blocks over the first 3 ticks of age.
                List<Vec3> path = impactAge >= 0 || lostAge >= 0
                        ? clipped(v.frozen, 5.5 * tail)
                        : v.trail.sample(v.position, 5.5 * MeteorTiming.smooth(age / 3.0F));
                Vec3 side = GlowGeometry.ribbon(b, view, camera, path, look, up, v.side,
                        byTier(v.tier, 0.13, 0.22, 0.65), PALETTE, tail * 0.78F * nearFade);
                // Only the non-emission pass writes the side back, so the emission pass does not
                // overwrite it.
                if (!emission) {
                    v.side = side;
                }
            }
            // Lost meteors draw only their fading trail, with no head or impact star.
            if (lostAge >= 0) {
                continue;
            }
            if (impactAge >= 0) {
                // The star size curve runs at half the impact age; once it reaches zero nothing
                // more is drawn for that visual.
                float size = MeteorTiming.impactSize(impactAge / 2.0F);
                if (size <= 0.0F) {
                    continue;
                }
                Vec3 impactRight =
                        TrailPath.side(v.normal, up, right, null);
                Vec3 impactUp = v.normal.m_82537_(impactRight).m_82541_();
                // The star sits slightly off the surface, 0.018 for block hits and 0.025
                // otherwise.
                Vec3 center = v.position.m_82549_(v.normal.m_82490_(v.block ? 0.018 : 0.025));
                double impactStar = byTier(v.tier, 0.22, 0.825, 2.4);
                GlowGeometry.star(b, view, camera, center, impactRight, impactUp,
                        impactStar * size, 0.6,
                        PALETTE, impactAge < 8 ? 1.0F
                                : 1.0F - MeteorTiming.smooth((impactAge - 8.0F) / 10.0F));
                continue;
            }
            // With R2 enabled the head was already drawn in draw, so the star and beam are
            // skipped.
            if (MeteorR2Renderer.enabled()) {
                continue;
            }
            // Per-meteor tilt in [-0.09, 0.09) radians plus a ±0.015 wobble; floorMod 250 gives
            // (0.25 - 0.5) × 0.18 = -0.045.
            double angle = (Math.floorMod(v.seed, 1000) / 1000.0 - 0.5) * 0.18
                    + Math.sin(age * 0.08) * 0.015;
            // Rotates the camera right and up axes by that angle within the view plane.
            Vec3 r = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 u = up.m_82490_(Math.cos(angle)).m_82546_(right.m_82490_(Math.sin(angle)));
            // Head grows from half size to full over the first 2 ticks.
            float growth = 0.5F + 0.5F * MeteorTiming.smooth(age / 2.0F);
            GlowGeometry.star(b, view, camera, v.position, r, u,
                    byTier(v.tier, 0.18, 0.375, 1.125) * growth, 0.57, PALETTE, 0.9F * nearFade);
            Vec3 direction = v.velocity.m_82541_();
            Vec3 axialSide = TrailPath.side(direction, look, up, v.side);
            // Beam runs from 0.10 ahead of the head to 1.20 behind it along the velocity; two
            // ribbons are drawn on it, the second passing axialSide where the first passes look
            // and no previous side.
            List<Vec3> beam = List.of(v.position.m_82549_(direction.m_82490_(0.10)),
                    v.position.m_82546_(direction.m_82490_(1.20)));
            GlowGeometry.ribbon(b, view, camera, beam, look, up, axialSide,
                    byTier(v.tier, 0.07, 0.12, 0.38), PALETTE, 0.65F * nearFade);
            GlowGeometry.ribbon(b, view, camera, beam, axialSide, up, null,
                    byTier(v.tier, 0.06, 0.10, 0.30), PALETTE, 0.45F * nearFade);
        }
        // Sparks are drawn once per callback, only in the strong pass.
        if (strong) {
            SPARKS.draw(b, view, camera, right, up, partial);
        }
        com.mojang.blaze3d.vertex.BufferUploader.m_231202_(b.m_231175_());
        shader.m_173362_();
    }

    /**
     * Rebuilds a TrailPath by adding the snapshot's points from last to index 1, then samples it
     * from index 0 as the head up to length; an empty list is returned unchanged.
     */
    private static List<Vec3> clipped(List<Vec3> points, double length) {
        if (points.isEmpty()) {
            return points;
        }
        TrailPath path = new TrailPath();
        for (int i = points.size() - 1; i >= 1; i--) {
            path.add(points.get(i));
        }
        return path.sample(points.get(0), length);
    }

    /**
     * Registered on the mod bus; the renderer supplies only a texture location.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer((EntityType) ModEntities.METEOR.get(),
                    context -> new EntityRenderer<MeteorEntity>(context) {
                @Override
                public ResourceLocation m_5478_(MeteorEntity entity) {
                    return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
                }
            });
        }
    }
}

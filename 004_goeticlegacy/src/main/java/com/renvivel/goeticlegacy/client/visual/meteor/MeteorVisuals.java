/*
 * Keeps client-side state for meteor entities and draws their glowing trails, head stars, impact
 * bursts and screen warps. Each client tick gathers nearby meteor entities nearest-first and
 * admits them into VISUALS up to the configured cap. It records a trail for each and sheds a few
 * sparks along it. Impact packets mark a visual as hit, freeze its trail behind the hit point and
 * block re-admission through TERMINAL; hit and lost visuals then fade over fixed tick windows and
 * are removed. Rendering collects warps and hands ProjectileEffectBatch a draw callback, while
 * every entry point first clears all state when the client level object changes.
 */
package com.renvivel.goeticlegacy.client.visual.meteor;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class MeteorVisuals {
    /**
     * Keyed by meteor UUID and kept in insertion order, so visuals are drawn in admission order.
     * Both insertion paths check MAX_VISUALS first.
     */
    private static final Map<UUID, Visual> VISUALS = new LinkedHashMap<>();
    // Meteors whose impact has already been shown, keyed to the game time it arrived
    private static final Map<UUID, Long> TERMINAL = new LinkedHashMap<>();
    /**
     * One pool holds both trail sparks and impact sparks. It is ticked in tick() and drawn only in
     * the tier-2 pass.
     */
    private static final GlowSparkPool SPARKS = new GlowSparkPool();
    private static final GlowGeometry.Palette PALETTE = new GlowGeometry.Palette(0.52f, 0.72f, 1f);
    /**
     * Compared by identity in level() to detect a level switch, including a switch to or from
     * null.
     */
    private static ClientLevel currentLevel;

    /**
     * Per-meteor state. born, impact and lost are times on the same clock as now, with -1 meaning
     * the event has not happened. XOR-ing the UUID halves gives a seed that is stable across
     * ticks, so spark offsets and the star tilt do not flicker.
     */
    private static final class Visual {
        final UUID id;
        final long seed;
        final TrailPath trail = new TrailPath();
        MeteorEntity entity;
        /**
         * side starts null and is then cached from the ribbon call, which keeps the ribbon
         * orientation continuous between frames. velocity defaults to +Z and normal to +Y until
         * real values arrive.
         */
        Vec3 position, velocity = new Vec3(0, 0, 1), normal = new Vec3(0, 1, 0), side;
        double born, impact = -1, lost = -1;
        boolean block;
        boolean impactSparks;
        /**
         * Number of trail sparks already emitted, at most 3.
         */
        int shed;
        int tier;
        /**
         * Trail snapshot used once the meteor is lost or has hit. After an impact, element 0 is
         * the impact point.
         */
        List<Vec3> frozen = List.of();

        Visual(UUID id, Vec3 position, double born) {
            this.id = id;
            this.position = position;
            this.born = born;
            seed = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        }
    }

    /**
     * Clears everything before storing the new level, so visuals from an old level are never drawn
     * in a new one. tick, impact and render all call this first, so whichever runs first after a
     * switch does the reset.
     */
    private static void level(ClientLevel level) {
        if (currentLevel == level)
            return;
        VISUALS.clear();
        TERMINAL.clear();
        SPARKS.clear();
        ProjectileEffectBatch.clear();
        currentLevel = level;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The work runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END)
            return;
        Minecraft mc = Minecraft.m_91087_();
        // Called before the null check so that leaving the world also clears state.
        level(mc.f_91073_);
        if (mc.f_91073_ == null || mc.m_91104_())
            return;
        double now = mc.f_91073_.m_46467_();
        SPARKS.tick(mc.f_91073_);
        // TERMINAL entries expire 100 ticks after arrival. After that, an entity with the same id
        // could be admitted again.
        TERMINAL.entrySet().removeIf(e -> now - e.getValue() > 100);
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        List<MeteorEntity> entities = new ArrayList<>();
        for (var e : mc.f_91073_.m_104735_())
            if (e instanceof MeteorEntity m && !e.m_213877_() && e.m_20238_(camera) < 16384)
                entities.add(m);
        // Nearest-first order means the cap keeps the closest meteors.
        entities.sort(Comparator.comparingDouble(e -> e.m_20238_(camera)));
        int admitted = 0;
        for (var entity : entities) {
            // admitted counts every candidate, including terminal or already-hit ones. With a cap
            // of N, only the N nearest entities are looked at at all.
            if (admitted++ >= SpellVisualConfig.MAX_VISUALS.get())
                break;
            if (TERMINAL.containsKey(entity.m_20148_()))
                continue;
            Visual v = VISUALS.get(entity.m_20148_());
            if (v == null) {
                // VISUALS may still hold fading visuals. When it is full, a newly seen meteor
                // waits until those are removed.
                if (VISUALS.size() >= SpellVisualConfig.MAX_VISUALS.get())
                    continue;
                v = new Visual(entity.m_20148_(), entity.m_20182_(), entity.born());
                VISUALS.put(v.id, v);
            }
            // Once hit, entity updates are ignored so the packet's position and normal stay fixed.
            if (v.impact >= 0)
                continue;
            v.tier = entity.visualTier();
            v.entity = entity;
            v.position = entity.m_20182_();
            v.velocity = entity.m_20184_();
            // Clearing lost lets a meteor that comes back into range resume as live, provided its
            // visual has not been removed yet.
            v.lost = -1;
            // The trail takes the f_19790_/f_19791_/f_19792_ coordinates, the same base render
            // interpolates from.
            v.trail.add(new Vec3(entity.f_19790_, entity.f_19791_, entity.f_19792_));
            double age = now - v.born;
            // Shed up to three sparks from the middle of the trail at staggered ages
            if (v.shed < 3 && age >= 6 + Math.floorMod(v.seed, 5) + v.shed * 9) {
                // For example, with floorMod(seed, 5) = 2 the sparks are due at ages 8, 17 and 26.
                // shed rises even when the sampled path is too short, so a missed spark is not
                // retried.
                var path = v.trail.sample(v.position, 5.5);
                if (path.size() > 1) {
                    // Seeding from the seed and the spark index makes each spark's jitter
                    // repeatable.
                    var random = new Random(v.seed + v.shed * 997L);
                    var p = path.get(path.size() / 2);
                    // Velocity is a small backward share of the meteor velocity, plus sideways
                    // jitter in ±0.03 and a lift of 0.02. Lifetime is 7 and size comes from the
                    // tier.
                    SPARKS.add(p, v.velocity.m_82490_(-0.035)
                            .m_82520_(random.nextDouble() * 0.06 - 0.03, 0.02, random.nextDouble() * 0.06 - 0.03),
                            7, (float) byTier(v.tier, 0.045, 0.075, 0.075), PALETTE);
                }
                v.shed++;
            }
        }
        // Second pass ages out visuals that have hit or been lost.
        var it = VISUALS.values().iterator();
        while (it.hasNext()) {
            var v = it.next();
            if (v.impact >= 0) {
                // Impact sparks fire once, 3 ticks after the impact time, and the visual is
                // removed at 26 ticks.
                if (!v.impactSparks && now - v.impact >= 3) {
                    release(v);
                    v.impactSparks = true;
                }
                if (now - v.impact >= 26)
                    it.remove();
            } else if ((v.entity == null || v.entity.m_213877_()) || v.position.m_82557_(camera) > 16384) {
                if (v.lost < 0) {
                    v.lost = now;
                    v.frozen = v.trail.sample(v.position, 5.5);
                }
                if (now - v.lost >= 6)
                    it.remove();
            }
        }
    }

    /**
     * Called with a server impact packet. It is ignored without a level, for another dimension,
     * for an id already in TERMINAL, when more than 40 ticks old, or beyond the distance limit.
     */
    public static void impact(PacketMeteorImpact packet) {
        Minecraft mc = Minecraft.m_91087_();
        level(mc.f_91073_);
        if (mc.f_91073_ == null
                || !mc.f_91073_.m_46472_().m_135782_().equals(packet.dimension())
                || TERMINAL.containsKey(packet.id()))
            return;
        long now = mc.f_91073_.m_46467_();
        if (now - packet.tick() > 40
                || packet.position().m_82557_(mc.f_91063_.m_109153_().m_90583_()) > 16384)
            return;
        // Recorded before the VISUALS capacity check. So even when no visual can be created,
        // tick() skips this entity for 100 ticks.
        TERMINAL.put(packet.id(), now);
        // Past 512 entries, the oldest insertion (the first key) is evicted.
        if (TERMINAL.size() > 512)
            TERMINAL.remove(TERMINAL.keySet().iterator().next());
        Visual v = VISUALS.get(packet.id());
        if (v == null) {
            if (VISUALS.size() >= SpellVisualConfig.MAX_VISUALS.get())
                return;
            // A meteor never seen alive gets a fresh visual at the packet position, born now.
            v = new Visual(packet.id(), packet.position(), now);
            VISUALS.put(v.id, v);
        }
        v.position = packet.position();
        v.velocity = packet.velocity();
        v.normal = packet.normal().m_82541_();
        v.tier = packet.tier();
        v.block = packet.block();
        // Backdate the impact by up to two ticks of network delay
        v.impact = now - Math.min(2, Math.max(0, now - packet.tick()));
        // Example: now 1000 and packet tick 995 gives a delay of 5, clamped to 2, so impact is 998
        // and the sparks fire at 1001. A packet tick ahead of now clamps the delay to 0. Nulling
        // entity stops render from interpolating the position.
        v.entity = null;
        v.lost = -1;
        // position already holds the packet position here, so the sample is measured from the
        // impact point.
        var path = v.trail.sample(v.position, 5.5);
        var clipped = new ArrayList<Vec3>();
        clipped.add(v.position);
        // Keep only trail points behind the impact point
        for (int i = 1; i < path.size(); i++)
            if (path.get(i).m_82546_(v.position).m_82526_(v.velocity) <= 0)
                clipped.add(path.get(i));
        // Element 0 of path is skipped and replaced by the impact point. A point is kept when its
        // offset from impact has a non-positive dot product with velocity. The copy is
        // unmodifiable.
        v.frozen = List.copyOf(clipped);
    }

    /**
     * Emits 14 impact sparks spread around the surface normal. XOR-ing with a fixed constant keeps
     * this randomness separate from the trail sparks of the same meteor.
     */
    private static void release(Visual v) {
        var random = new Random(v.seed ^ 0x6d6574656f72L);
        var direction = v.normal.m_82541_();
        // side and up form a basis perpendicular to direction, used to tilt each spark around it.
        var side = TrailPath.side(direction, new Vec3(0, 1, 0), new Vec3(1, 0, 0), null);
        var up = direction.m_82537_(side).m_82541_();
        for (int i = 0; i < 14; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Tilt factor is 0.6–1.4 before normalising, and the speed after normalising is
            // 0.24–0.5.
            double spread = 0.6 + random.nextDouble() * 0.8;
            var velocity = direction.m_82549_(side.m_82490_(Math.cos(angle) * spread))
                    .m_82549_(up.m_82490_(Math.sin(angle) * spread)).m_82541_()
                    .m_82490_(0.24 + random.nextDouble() * 0.26);
            // For block hits, a velocity pointing into the surface loses 1.12 times its normal
            // component, so it ends slightly outward. For example, a component of -0.1 becomes
            // +0.012.
            if (v.block && velocity.m_82526_(v.normal) < 0)
                velocity = velocity.m_82546_(v.normal.m_82490_(velocity.m_82526_(v.normal) * 1.12));
            // Sparks start 0.15 off the surface along the normal and live 26–34 ticks.
            SPARKS.addImpact(v.position.m_82549_(direction.m_82490_(0.15)), velocity, 26 + random.nextInt(9),
                    (float) byTier(v.tier, 0.15, 0.22, 0.38) + random.nextFloat() * 0.16f, PALETTE);
        }
    }

    /**
     * Returns early with no level, nothing to draw, or no glow shader. Otherwise it builds the
     * view rotation and camera axes once, collects warps, and defers geometry to draw().
     */
    public static void render(RenderLevelStageEvent event) {
        var mc = Minecraft.m_91087_();
        level(mc.f_91073_);
        if (mc.f_91073_ == null || (VISUALS.isEmpty() && SPARKS.isEmpty()) || ProjectileShaders.glow == null)
            return;
        float partial = event.getPartialTick();
        double now = mc.f_91073_.m_46467_() + partial;
        Vec3 camera = event.getCamera().m_90583_();
        var view = new Matrix4f()
                .rotateX((float) Math.toRadians(event.getCamera().m_90589_()))
                .rotateY((float) Math.toRadians(event.getCamera().m_90590_() + 180f));
        Vec3 right = vec(new Vector3f(1, 0, 0).rotate(event.getCamera().m_253121_()));
        Vec3 up = vec(new Vector3f(0, 1, 0).rotate(event.getCamera().m_253121_()));
        Vec3 look = vec(event.getCamera().m_253058_());
        var warps = new ArrayList<ProjectilePostEffects.Warp>();
        for (var v : VISUALS.values()) {
            // Only live visuals interpolate by the partial tick; hit or lost ones keep their last
            // position.
            if (v.impact < 0 && v.lost < 0 && v.entity != null)
                v.position = new Vec3(v.entity.f_19790_, v.entity.f_19791_, v.entity.f_19792_)
                        .m_165921_(v.entity.m_20182_(), partial);
            float distance = (float) v.position.m_82554_(camera);
            // No warp past 32. Strength falls linearly from 1 at distance 0 to 0.2 at 32, times a
            // tier weight.
            if (distance > 32)
                continue;
            float strength = (1 - distance / 40f) * (float) byTier(v.tier, 0.10, 0.25, 1.0);
            if (v.impact >= 0) {
                float age = (float) (now - v.impact);
                // An impact warp lasts 10 ticks on a sine envelope peaking at age 5. There
                // strength is multiplied by 1.8.
                if (age >= 0 && age < 10)
                    warps.add(new ProjectilePostEffects.Warp(v.position.m_82549_(v.normal.m_82490_(0.03)),
                            Vec3.f_82478_, (float) byTier(v.tier, 0.80, 1.1, 3.2),
                            strength * (float) Math.sin(age * Math.PI / 10) * 1.8f, true));
            } else if (v.lost < 0) {
                // A live meteor's warp is oriented along its velocity.
                warps.add(new ProjectilePostEffects.Warp(v.position, v.velocity,
                        (float) byTier(v.tier, 0.45, 0.7, 2.2), strength * 1.25f, false));
            }
        }
        // The callback receives an emission flag, which draw() forwards to the shader's Emission
        // uniform.
        ProjectileEffectBatch.submit(warps,
                emission -> draw(view, camera, right, up, look, partial, now, emission));
    }

    private static Vec3 vec(Vector3f v) {
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Tier 2 picks strong and tier 0 picks plain; any other value, including 1 or negatives, picks
     * normal.
     */
    private static double byTier(int tier, double plain, double normal, double strong) {
        return tier == 2 ? strong : tier == 0 ? plain : normal;
    }

    /**
     * Two passes keep tier-2 visuals in their own batch with BodyStrength 1. Sparks ride along
     * with that second pass.
     */
    private static void draw(Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, Vec3 look, float partial, double now,
            boolean emission) {
        drawTier(view, camera, right, up, look, partial, now, emission, false);
        drawTier(view, camera, right, up, look, partial, now, emission, true);
    }

    private static void drawTier(Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, Vec3 look, float partial,
            double now, boolean emission, boolean strong) {
        // Depth is tested but not written, with additive-style blending, so overlapping glows
        // brighten rather than hide each other.
        RenderSystem.enableDepthTest();
        // GL_LEQUAL
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // GL_ONE, GL_ONE_MINUS_SRC_COLOR
        RenderSystem.blendFunc(1, 769);
        var shader = ProjectileShaders.glow;
        // The time wraps every 24000 and is then divided by 20.
        shader.m_173356_("EffectTime").m_5985_((float) (now % 24000) / 20);
        shader.m_173356_("Emission").m_5985_(emission ? 1f : 0f);
        shader.m_173356_("BodyStrength").m_5985_(strong ? 1f : 0f);
        shader.m_173356_("CoreColor").m_5889_(0.96f, 0.98f, 1f);
        shader.m_173356_("OuterColor").m_5889_(0.28f, 0.39f, 0.65f);
        RenderSystem.setShader(() -> shader);
        var b = Tesselator.m_85913_().m_85915_();
        // One QUADS buffer per pass collects every ribbon, star and spark and is uploaded once at
        // the end.
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        for (var v : VISUALS.values()) {
            // Skips visuals belonging to the other tier pass or past the distance limit.
            if (((v.tier == 2) != strong) || v.position.m_82557_(camera) > 16384)
                continue;
            float age = (float) (now - v.born);
            float impactAge = v.impact < 0 ? -1 : (float) (now - v.impact);
            float lostAge = v.lost < 0 ? -1 : (float) (now - v.lost);
            // The smooth argument is 0 at distance 0.12 and 1 at 0.77, fading geometry right at
            // the camera.
            float nearFade = MeteorTiming.smooth(((float) v.position.m_82554_(camera) - 0.12f) / 0.65f);
            // tail shrinks with time since impact or loss, and is 1 while live.
            float tail = impactAge >= 0 ? MeteorTiming.trail(impactAge)
                    : lostAge >= 0 ? MeteorTiming.trail(lostAge) : 1f;
            // Hit or lost visuals redraw their frozen trail cut to 5.5 * tail. A live trail
            // lengthens over its first few ticks through smooth(age / 3).
            var path = impactAge >= 0 || lostAge >= 0 ? clipped(v.frozen, 5.5 * tail)
                    : v.trail.sample(v.position, 5.5 * MeteorTiming.smooth(age / 3f));
            var side = GlowGeometry.ribbon(b, view, camera, path, look, up, v.side,
                    byTier(v.tier, 0.13, 0.22, 0.65), PALETTE, tail * 0.78f * nearFade);
            // side is stored only from the non-emission pass, so both passes share one orientation
            // per frame.
            if (!emission)
                v.side = side;
            // Lost visuals draw only their fading trail.
            if (lostAge >= 0)
                continue;
            if (impactAge >= 0) {
                // impactSize is given half the age, so the star evolves at half speed. It is
                // skipped once the size is not positive.
                float size = MeteorTiming.impactSize(impactAge / 2);
                if (size <= 0)
                    continue;
                var impactRight = TrailPath.side(v.normal, up, right, null);
                var impactUp = v.normal.m_82537_(impactRight).m_82541_();
                var center = v.position.m_82549_(v.normal.m_82490_(v.block ? 0.018 : 0.025));
                double impactStar = byTier(v.tier, 0.22, 0.825, 2.4);
                // Opacity holds for 8 ticks, then falls through smooth over the next 10.
                GlowGeometry.star(b, view, camera, center, impactRight, impactUp,
                        impactStar * size, 0.60, PALETTE,
                        impactAge < 8 ? 1 : 1 - MeteorTiming.smooth((impactAge - 8) / 10));
            } else {
                // The head star tilt is a fixed per-meteor offset within ±0.09 radians from the
                // seed, plus a 0.015 wobble.
                double angle = ((Math.floorMod(v.seed, 1000) / 1000.0) - 0.5) * 0.18
                        + Math.sin(age * 0.08) * 0.015;
                var r = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
                var u = up.m_82490_(Math.cos(angle)).m_82546_(right.m_82490_(Math.sin(angle)));
                // The star is scaled from half size toward full as smooth(age / 2) rises.
                float growth = 0.5f + 0.5f * MeteorTiming.smooth(age / 2f);
                GlowGeometry.star(b, view, camera, v.position, r, u,
                        byTier(v.tier, 0.18, 0.375, 1.125) * growth, 0.57, PALETTE, 0.90f * nearFade);
                Vec3 direction = v.velocity.m_82541_();
                Vec3 axialSide = TrailPath.side(direction, look, up, v.side);
                // The short beam runs from 0.10 ahead of the head to 1.2 behind it. It is drawn as
                // two ribbons with different facing arguments.
                List<Vec3> beam = List.of(v.position.m_82549_(direction.m_82490_(0.10)),
                        v.position.m_82546_(direction.m_82490_(1.2)));
                GlowGeometry.ribbon(b, view, camera, beam, look, up, axialSide,
                        byTier(v.tier, 0.07, 0.12, 0.38), PALETTE, 0.65f * nearFade);
                GlowGeometry.ribbon(b, view, camera, beam, axialSide, up, null,
                        byTier(v.tier, 0.06, 0.10, 0.30), PALETTE, 0.45f * nearFade);
            }
        }
        // Sparks are drawn only in the strong pass, so once per draw() call.
        if (strong)
            SPARKS.draw(b, view, camera, right, up, partial);
        BufferUploader.m_231202_(b.m_231175_());
        shader.m_173362_();
    }

    /**
     * Rebuilds a TrailPath by adding the points from last back to index 1, then samples it with
     * points[0] as the head and the given length. An empty list is returned as is.
     */
    private static List<Vec3> clipped(List<Vec3> points, double length) {
        if (points.isEmpty())
            return points;
        var path = new TrailPath();
        for (int i = points.size() - 1; i >= 1; i--)
            path.add(points.get(i));
        return path.sample(points.get(0), length);
    }

    /**
     * On the mod bus, gives the meteor entity type a renderer that overrides only the texture
     * lookup, returning a plain white texture.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(ModEntities.METEOR.get(),
                    context -> new EntityRenderer<MeteorEntity>(context) {
                        @Override
                        public ResourceLocation m_5478_(MeteorEntity entity) {
                            return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
                        }
                    });
        }
    }
}

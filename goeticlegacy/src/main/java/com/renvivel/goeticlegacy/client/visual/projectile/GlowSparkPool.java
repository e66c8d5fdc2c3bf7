/*
 * Holds sparks, each with a position, velocity, age, life, size and palette. add and addImpact
 * admit new sparks under several limits, tick ages, moves and collides them against blocks, and
 * draw turns each into a star quad. The spawned counter ties add to tick: every admitted spark
 * raises it and tick resets it to 0, so the limits in add apply per tick. Turning sparks off in
 * SpellVisualConfig empties the pool on the next tick.
 */
package com.renvivel.goeticlegacy.client.visual.projectile;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Short-lived drifting glow motes for the spell-effect renderers. Each
 tick can add only a small number of sparks and the pool has a configured
 cap. */
public final class GlowSparkPool {
    /**
     * Upper bound on sparks admitted between two ticks at any particle setting; Decreased lowers
     * it to 12.
     */
    private static final int MAX_SPAWNS_PER_TICK = 24;

    private static final class Spark {
        /**
         * position, previous and velocity change in tick; previous keeps the value from before the
         * latest move, so draw can place the spark between the two using partialTick.
         */
        Vec3 position;
        Vec3 previous;
        Vec3 velocity;
        int age;
        final int life;
        final float size;
        final GlowGeometry.Palette palette;

        Spark(Vec3 position, Vec3 velocity, int life, float size,
              GlowGeometry.Palette palette) {
            this.position = this.previous = position;
            this.velocity = velocity;
            this.life = life;
            this.size = size;
            this.palette = palette;
        }
    }

    private final List<Spark> sparks = new ArrayList<>();
    private int spawned;

    public void add(Vec3 position, Vec3 velocity, int life, float size,
                    GlowGeometry.Palette palette) {
        add(position, velocity, life, size, palette, false);
    }

    public void addImpact(Vec3 position, Vec3 velocity, int life, float size,
                          GlowGeometry.Palette palette) {
        add(position, velocity, life, size, palette, true);
    }

    private void add(Vec3 position, Vec3 velocity, int life, float size,
                     GlowGeometry.Palette palette, boolean impact) {
        // Checks run in order: sparks off, per-tick budget spent, pool at MAX_SPARKS; then the
        // camera-position test against 64 * 64 = 4096, then the particle setting.
        if (!SpellVisualConfig.SPARKS.get() || spawned >= MAX_SPAWNS_PER_TICK
                || sparks.size() >= SpellVisualConfig.MAX_SPARKS.get()) return;
        var minecraft = Minecraft.m_91087_();
        if (position.m_82557_(minecraft.f_91063_.m_109153_().m_90583_())
                > 64 * 64) return;
        var particles = minecraft.f_91066_.m_231929_().m_231551_();
        // On Minimal only the first few impact sparks of a tick are kept.
        if (particles == ParticleStatus.MINIMAL && !(impact && spawned < 4)) return;
        // Worked: on Decreased the 13th spark of a tick is rejected, impact or not.
        if (particles == ParticleStatus.DECREASED && spawned >= 12) return;
        sparks.add(new Spark(position, velocity, life, size, palette));
        spawned++;
    }

    public void tick(ClientLevel level) {
        // Reset before the config check, so the budget renews every tick even while sparks are
        // off.
        spawned = 0;
        if (!SpellVisualConfig.SPARKS.get()) {
            sparks.clear();
            return;
        }

        // Age is raised before the life test, so a spark with life 1 is removed on its first tick
        // without moving.
        sparks.removeIf(spark -> ++spark.age >= spark.life);
        for (Spark spark : sparks) {
            spark.previous = spark.position;
            Vec3 next = spark.position.m_82549_(spark.velocity);
            // Only block colliders count here and fluids are ignored (Fluid.NONE); no entity is
            // given.
            BlockHitResult hit = level.m_45547_(new ClipContext(spark.position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            // On a miss the spark takes the full step and its velocity goes through
            // m_82490_(0.91); on a hit it is placed from the hit result offset by 0.015 and its
            // velocity becomes Vec3.f_82478_.
            if (hit.m_6662_() == HitResult.Type.MISS) {
                spark.position = next;
                spark.velocity = spark.velocity.m_82490_(0.91);
            } else {
                spark.position = hit.m_82450_().m_82549_(
                        Vec3.m_82528_(hit.m_82434_().m_122436_()).m_82490_(0.015));
                spark.velocity = Vec3.f_82478_;
            }
        }
    }

    public void draw(BufferBuilder quads, Matrix4f pose, Vec3 camera,
                     Vec3 right, Vec3 up, float partialTick) {
        for (Spark spark : sparks) {
            // Sparks past 64 * 64 are skipped for drawing but kept in the pool.
            if (spark.position.m_82557_(camera) > 64 * 64) continue;
            // Worked: age 5, life 20 and partialTick 0.5 give life 0.725, a size factor of 0.65 +
            // 0.35 * 0.725 ≈ 0.904 and alpha 1; alpha stays 1 until life drops under 0.5.
            float life = Math.max(0f, 1f
                    - (spark.age + partialTick) / spark.life);
            Vec3 center = spark.previous.m_165921_(spark.position, partialTick);
            GlowGeometry.star(quads, pose, camera, center, right, up,
                    spark.size * (0.65f + 0.35f * life), 0.75,
                    spark.palette, Math.min(1f, life * 2f));
        }
    }

    public boolean isEmpty() { return sparks.isEmpty(); }
    public int size() { return sparks.size(); }

    /**
     * Unlike removal through tick, this also resets the per-tick budget.
     */
    public void clear() {
        sparks.clear();
        spawned = 0;
    }
}

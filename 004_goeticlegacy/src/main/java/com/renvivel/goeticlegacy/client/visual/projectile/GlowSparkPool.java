/*
 * Keeps a list of short-lived sparks that move each client tick and are drawn as quads through
 * GlowGeometry.star. add and addImpact append sparks under a per-tick spawn budget. tick resets
 * that budget, ages sparks and moves them with block collision, and draw places each one between
 * its last two positions. The spawned counter is shared by add and tick, so the budget counts per
 * tick only while tick runs every tick.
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

public final class GlowSparkPool {
    private static final class Spark {
        /**
         * previous keeps the position from before the latest move so draw can interpolate; both
         * fields start at the spawn point.
         */
        Vec3 previous, position, velocity;
        final int life; final float size; final GlowGeometry.Palette palette; int age;
        Spark(Vec3 p, Vec3 v, int life, float size, GlowGeometry.Palette palette) {
            this.previous = this.position = p; this.velocity = v; this.life = life; this.size = size; this.palette = palette;
        }
    }

    private final List<Spark> sparks = new ArrayList<>();
    /**
     * Spawns since the last tick; tick and clear reset it to zero.
     */
    private int spawned;

    public void add(Vec3 position, Vec3 velocity, int life, float size, GlowGeometry.Palette palette) {
        add(position, velocity, life, size, palette, false);
    }

    public void addImpact(Vec3 position, Vec3 velocity, int life, float size, GlowGeometry.Palette palette) {
        add(position, velocity, life, size, palette, true);
    }

    // Spawns are capped per tick and thinned out further by the particle setting.
    private void add(Vec3 position, Vec3 velocity, int life, float size, GlowGeometry.Palette palette, boolean impact) {
        // There are three hard limits: the SPARKS switch, 24 spawns per tick and the MAX_SPARKS
        // total.
        if (!SpellVisualConfig.SPARKS.get() || spawned >= 24 || sparks.size() >= SpellVisualConfig.MAX_SPARKS.get()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Spawns beyond the 64*64 threshold from the camera position are dropped.
        if (position.m_82557_(mc.f_91063_.m_109153_().m_90583_()) > 64.0 * 64.0) return;
        // Under MINIMAL only impact sparks pass, at most 4 per tick; DECREASED allows 12, and any
        // other setting keeps the cap of 24.
        if (mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL && (!impact || spawned >= 4)) return;
        if (mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.DECREASED && spawned >= 12) return;
        sparks.add(new Spark(position, velocity, life, size, palette));
        spawned++;
    }

    public void tick(ClientLevel level) {
        spawned = 0;
        if (!SpellVisualConfig.SPARKS.get()) {
            sparks.clear();
            return;
        }
        // age is incremented inside the removal test, so a spark with life 10 is removed on its
        // tenth tick after moving nine times.
        sparks.removeIf(s -> ++s.age >= s.life);
        for (Spark spark : sparks) {
            spark.previous = spark.position;
            Vec3 next = spark.position.m_82549_(spark.velocity);
            // The move from the current position to the next one is tested against block
            // colliders, and fluids are ignored.
            BlockHitResult hit = level.m_45547_(new ClipContext(spark.position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // Stick to the hit surface, nudged slightly off it.
                spark.position = hit.m_82450_().m_82549_(Vec3.m_82528_(hit.m_82434_().m_122436_()).m_82490_(0.015));
                // Zero velocity keeps a stuck spark in place for the rest of its life.
                spark.velocity = Vec3.f_82478_;
            } else {
                spark.position = next;
                // Drag of 0.91 per tick: a speed of 1.0 becomes 0.91, then about 0.83.
                spark.velocity = spark.velocity.m_82490_(0.91);
            }
        }
    }

    public void draw(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, float partial) {
        for (Spark s : sparks) {
            if (s.position.m_82557_(camera) > 64.0 * 64.0) continue;
            // This is the fraction of life left. For example, age 5, partial 0.5 and life 10 give
            // 0.45, which scales size by 0.8075 and sets alpha to 0.9. Alpha stays at 1 until half
            // the life is used.
            float life = Math.max(0.0F, 1.0F - (s.age + partial) / s.life);
            GlowGeometry.star(b, view, camera, s.previous.m_165921_(s.position, partial), right, up, s.size * (0.65F + 0.35F * life), 0.75, s.palette, Math.min(1.0F, life * 2.0F));
        }
    }

    public boolean isEmpty() { return sparks.isEmpty(); }
    public void clear() { sparks.clear(); spawned = 0; }
}

/*
 * Keeps up to MAX_WAVES hit waves for one tower, plus a short local flash at the latest hit, on a
 * clock that never moves backward.
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class SageTowerHitTimeline {
   public static final int WAVE_TICKS = 36;
   public static final int MERGE_TICKS = 10;
   public static final int LOCAL_TICKS = 8;
   public static final int MAX_WAVES = 2;
   private final List<Wave> waves = new ArrayList(MAX_WAVES);
   private double localStart = Double.NEGATIVE_INFINITY;
   private double clock = Double.NEGATIVE_INFINITY;
   private Vec3 localOrigin = Vec3.f_82478_;
   private float localPower = 1.0F;

   /**
    * Non-finite input is ignored, and times earlier than the clock are raised to it. A hit within
    * MERGE_TICKS of the newest wave, or any hit while both slots are full, adds 0.22 to that
    * wave's power, capped at 2.2, and keeps its start and origin. Five merges take 1.0 to 2.1, and
    * a sixth is capped at 2.2. The local flash always moves to the new origin, with the resulting
    * wave's power.
    */
   public void hit(double now, Vec3 origin) {
      if (Double.isFinite(now) && Double.isFinite(origin.m_82556_())) {
         now = Math.max(now, this.clock);
         this.expire(now);
         SageTowerHitTimeline.Wave last = this.waves.isEmpty() ? null : this.waves.get(this.waves.size() - 1);
         if (last != null && (now - last.start() < MERGE_TICKS || this.waves.size() == MAX_WAVES)) {
            last = new SageTowerHitTimeline.Wave(last.start(), last.origin(), Math.min(2.2F, last.power() + 0.22F));
            this.waves.set(this.waves.size() - 1, last);
         } else {
            last = new SageTowerHitTimeline.Wave(now, origin, 1.0F);
            this.waves.add(last);
         }

         this.localStart = now;
         this.localOrigin = origin;
         this.localPower = last.power();
      }
   }

   /**
    * Drops waves that are WAVE_TICKS or more old, then returns an unmodifiable copy.
    */
   public List<SageTowerHitTimeline.Wave> sample(double now) {
      this.expire(now);
      return List.copyOf(this.waves);
   }

   /**
    * Non-null only during the LOCAL_TICKS that follow the latest hit.
    */
   public SageTowerHitTimeline.Wave local(double now) {
      return now >= this.localStart && now - this.localStart < LOCAL_TICKS ? new SageTowerHitTimeline.Wave(this.localStart, this.localOrigin, this.localPower) : null;
   }

   private void expire(double now) {
      if (Double.isFinite(now)) {
         this.clock = Math.max(this.clock, now);
         this.waves.removeIf((wave) -> {
            return this.clock - wave.start() >= WAVE_TICKS;
         });
      }
   }

   public static record Wave(double start, Vec3 origin, float power) {
      public Wave(double start, Vec3 origin, float power) {
         this.start = start;
         this.origin = origin;
         this.power = power;
      }

      public double start() {
         return this.start;
      }

      public Vec3 origin() {
         return this.origin;
      }

      public float power() {
         return this.power;
      }
   }
}

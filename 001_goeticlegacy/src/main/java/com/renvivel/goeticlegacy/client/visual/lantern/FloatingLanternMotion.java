/*
 * Simulates a lantern that floats around a moving body, for client-side rendering. Each tick call
 * either sets up the state, carries the lamp across a large jump, or runs six fixed substeps of
 * step. A substep eases an anchor toward the body and builds a goal from a slowly swept arc, a
 * trailing spot and a hover wobble. It then drives the lamp toward that goal with a damped spring,
 * bounded by an ellipsoid, a set of boxes and a leash. Each tick stores a Frame, and sample blends
 * the previous and current frames for a partial tick.
 */
package com.renvivel.goeticlegacy.client.visual.lantern;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FloatingLanternMotion {
   /**
    * One substep lasts 1/120 of a time unit, so the six substeps of a tick add 0.05 to every
    * clock.
    */
   private static final double DT = 0.008333333333333333;
   private static final double LAMP_RADIUS = 0.5116990521014155;
   /**
    * Box centres in the body's local frame; the matching half extents in BODY_HALF share the same
    * index and feed the clearance test in safeHorizontal.
    */
   private static final Vec3[] BODY_CENTERS = new Vec3[]{
      v(0.0, 0.12, 0.0), v(0.0, 0.675, 0.0), v(-0.35, 0.1, 0.0), v(0.35, 0.1, 0.0), v(-0.125, -0.54, 0.0), v(0.125, -0.54, 0.0)
   };
   private static final Vec3[] BODY_HALF = new Vec3[]{
      v(0.24, 0.32, 0.13),
      v(0.225, 0.225, 0.215),
      v(0.1, 0.33, 0.12),
      v(0.1, 0.33, 0.12),
      v(0.108, 0.34, 0.12),
      v(0.108, 0.34, 0.12)
   };
   /**
    * Control points of the sweep path, given relative to the body before rotation by yaw.
    */
   private static final Vec3[] ARC = new Vec3[]{v(1.04, 0.2, -0.24), v(0.95, 0.23, -0.72), v(0.35, 0.3, -1.2), v(-0.55, 0.23, -1.1), v(-1.04, 0.16, -0.28)};
   private final boolean dark;
   private final double phaseSeed;
   private Vec3 player;
   private Vec3 previousPlayer;
   private Vec3 anchor;
   private Vec3 lamp;
   private Vec3 velocity = Vec3.f_82478_;
   private Vec3 relative = Vec3.f_82478_;
   private Vec3 acceleration = Vec3.f_82478_;
   private Vec3 filteredVelocity = Vec3.f_82478_;
   private Vec3 lean = Vec3.f_82478_;
   private Vec3 leanVelocity = Vec3.f_82478_;
   private Quaternionf pose = new Quaternionf();
   private Quaternionf safetyPose = new Quaternionf();
   private Quaternionf attitude = new Quaternionf();
   private double time;
   private double hoverClock;
   private double hoverPhase;
   private double hoverWet;
   private double flameClock;
   private double flameWet;
   private double yaw;
   private FloatingLanternMotion.Frame previous;
   private FloatingLanternMotion.Frame current;

   /**
    * Only the low 16 bits of the seed count, giving a phase in [0, 1); for example, seed 0x18000
    * keeps 0x8000 and gives 0.5.
    */
   public FloatingLanternMotion(boolean dark, long seed) {
      this.dark = dark;
      this.phaseSeed = (seed & 65535L) / 65536.0;
   }

   public void tick(Vec3 center, Quaternionf rotation, double immersion) {
      // A non-finite centre or rotation drops the whole tick, leaving every field unchanged.
      if (finite(center) && Float.isFinite(rotation.x) && Float.isFinite(rotation.y) && Float.isFinite(rotation.z) && Float.isFinite(rotation.w)) {
         // The raw rotation is kept apart from the smoothed pose so that box clearance always uses
         // the latest body orientation.
         this.safetyPose.set(rotation);
         // The first valid tick sets up the state, with previous and current frames equal so that
         // sample has no gap to blend across.
         if (this.player == null) {
            this.anchor = this.player = this.previousPlayer = center;
            this.pose.set(rotation);
            Vector3f forward = rotation.transform(new Vector3f(0.0F, 0.0F, 1.0F));
            this.yaw = Math.atan2(forward.x, forward.z);
            this.time = this.phaseSeed * 72.0;
            this.hoverClock = this.phaseSeed * 19.0;
            this.hoverPhase = 0.35 + this.phaseSeed * Math.PI * 2.0;
            this.flameWet = this.hoverWet = clamp(immersion, 0.0, 1.0);
            this.flameClock = this.time;
            this.lamp = safeHorizontal(center.m_82549_(rotate(arc(this.time), this.yaw)).m_82549_(this.hover()), 0.0);
            this.current = this.frame();
            this.previous = this.current;
         } else {
            this.previous = this.current;
            this.previousPlayer = this.player;
            Vec3 start = this.player;
            Vec3 delta = center.m_82546_(start);
            // A jump of more than 8 blocks is treated as a teleport: carry the lamp along and reset the dynamics.
            if (delta.m_82556_() > 64.0) {
               // The lamp moves by the anchor's jump, not the body's jump, so it keeps its offset
               // from the anchor.
               this.lamp = this.lamp.m_82549_(center.m_82546_(this.anchor));
               this.anchor = this.player = this.previousPlayer = center;
               Vec3 zero = Vec3.f_82478_;
               this.leanVelocity = this.lean = this.filteredVelocity = this.acceleration = this.relative = this.velocity = zero;
               this.pose.set(rotation);
               this.lamp = safeHorizontal(this.lamp, 0.0);
               this.current = this.frame();
               this.previous = this.current;
            } else {
               // Six substeps per tick, interpolating the body position.
               for (int i = 1; i <= 6; i++) {
                  this.step(start.m_165921_(center, i / 6.0), rotation, clamp(immersion, 0.0, 1.0));
               }

               this.current = this.frame();
            }
         }
      }
   }

   private void step(Vec3 next, Quaternionf rotation, double wet) {
      // The step size is written out here rather than read from DT.
      this.time += 0.008333333333333333;
      Vec3 oldVelocity = this.velocity;
      Vec3 oldAnchor = this.anchor;
      Vec3 oldFiltered = this.filteredVelocity;
      // Speed of the body along this substep, in units per time unit.
      double rawSpeed = next.m_82554_(this.player) / 0.008333333333333333;
      this.player = next;
      // The anchor follows faster when the body moves fast: at rest the blend is about 0.08 per
      // substep, and at rawSpeed 4.3 the rate is 139 and the blend is about 0.69.
      this.anchor = this.anchor.m_165921_(this.player, 1.0 - Math.exp(-0.008333333333333333 * (10.0 + 30.0 * rawSpeed)));
      Vec3 transport = this.anchor.m_82546_(oldAnchor);
      Vec3 transportVelocity = transport.m_82490_(120.0);
      // This low-pass filter has a rate of 8 per time unit and smooths the anchor's velocity.
      this.filteredVelocity = this.filteredVelocity.m_165921_(transportVelocity, 1.0 - Math.exp(-0.06666666666666667));
      double horizontal = Math.hypot(this.filteredVelocity.f_82479_, this.filteredVelocity.f_82481_);
      // Below a horizontal speed of 0.35 the heading is too noisy, so yaw holds.
      if (horizontal > 0.35) {
         // angle() turns yaw the short way round, at a rate of 0.8 per time unit.
         this.yaw = this.yaw + angle(Math.atan2(this.filteredVelocity.f_82479_, this.filteredVelocity.f_82481_) - this.yaw) * (1.0 - Math.exp(-0.006666666666666667));
      }

      this.pose.slerp(rotation, (float)(1.0 - Math.exp(-0.041666666666666664)));
      this.hoverWet = mix(this.hoverWet, wet, 1.0 - Math.exp(-0.03333333333333333));
      // When wet, the hover clock and the hover phase both slow to 0.65 of their dry rate.
      this.hoverClock = this.hoverClock + 0.008333333333333333 * mix(1.0, 0.65, this.hoverWet);
      // The phase gains π every 3 to 6 time units, with the exact period set by noise, so a full
      // bob takes 6 to 12.
      this.hoverPhase = this.hoverPhase
         + 0.008333333333333333
            * mix(1.0, 0.65, this.hoverWet)
            * Math.PI
            / mix(3.0, 6.0, noise(this.hoverClock / 7.0, 23));
      double speed = this.filteredVelocity.m_82553_();
      // moving saturates at 0.7, so the arc always keeps some weight; a speed of 3.5 gives 0.5.
      double moving = clamp(speed / 7.0, 0.0, 0.7);
      // Above speed 0.2 this is a unit vector pointing against the motion; below that it shrinks
      // with speed.
      Vec3 behind = this.filteredVelocity.m_82490_(-1.0 / Math.max(0.2, speed));
      Vec3 goal = rotate(arc(this.time), this.yaw)
         .m_165921_(behind.m_82490_(1.1).m_82549_(rotate(v(0.9, 0.18, 0.0), this.yaw)), moving)
         .m_82549_(this.hover())
         .m_82549_(this.anchor);
      // The goal is pushed out of the body ellipsoid, cleared horizontally of the boxes, then
      // limited in how far it swings around the body.
      goal = this.route(safeHorizontal(outside(goal, 0.22), 0.07), transport);
      // Moving with the anchor first lets the spring below act only on the lamp's motion relative
      // to the anchor.
      this.lamp = this.lamp.m_82549_(transport);
      // A change in body velocity is partly taken out of the relative velocity, so the lamp lags
      // behind. The share falls from 0.55 to 0.12 as speed goes from 5 to 30.
      this.relative = this.relative.m_82546_(this.filteredVelocity.m_82546_(oldFiltered).m_82490_(mix(0.55, 0.12, smooth(5.0, 30.0, speed))));
      // Spring toward the goal, damping on relative velocity, and a stiff push out of a
      // 0.17-margin ellipsoid; being wet softens the spring and raises the damping.
      Vec3 force = goal.m_82546_(this.lamp)
         .m_82490_(mix(2.8, 1.9, wet))
         .m_82546_(this.relative.m_82490_(mix(2.8, 4.2, wet)))
         .m_82549_(outside(this.lamp, 0.17).m_82546_(this.lamp).m_82490_(28.0));
      Vec3 offset = this.lamp.m_82546_(this.anchor);
      double distance = offset.m_82553_();
      // Past 2.15 from the anchor a quadratic pull back begins; at a distance of 2.65 it adds 24 ×
      // 0.25 = 6.
      if (distance > 2.15) {
         force = force.m_82549_(offset.m_82541_().m_82490_(-24.0 * Math.pow(distance - 2.15, 2.0)));
      }

      // The force is capped at 7 and reaches the acceleration through a low-pass filter with a
      // rate of 5.
      this.acceleration = this.acceleration.m_165921_(limit(force, 7.0), 1.0 - Math.exp(-0.041666666666666664));
      // Semi-implicit Euler: velocity is updated first and then position, with the relative speed
      // capped at 2.4.
      this.relative = limit(this.relative.m_82549_(this.acceleration.m_82490_(0.008333333333333333)), 2.4);
      this.lamp = this.lamp.m_82549_(this.relative.m_82490_(0.008333333333333333));
      // A hard contact with the ellipsoid at margin 0.11 removes only the inward part of the
      // relative velocity, so the lamp can still slide along the surface.
      Vec3 corrected = outside(this.lamp, 0.11);
      Vec3 normal = corrected.m_82546_(this.lamp);
      if (normal.m_82556_() > 1.0E-16) {
         normal = normal.m_82541_();
         this.lamp = corrected;
         if (this.relative.m_82526_(normal) < 0.0) {
            this.relative = this.relative.m_82546_(normal.m_82490_(this.relative.m_82526_(normal)));
         }
      }

      offset = this.lamp.m_82546_(this.anchor);
      distance = offset.m_82553_();
      // The leash is hard at 3.2; only outward motion is cancelled.
      if (distance > 3.2) {
         normal = offset.m_82541_();
         this.lamp = this.anchor.m_82549_(normal.m_82490_(3.2));
         if (this.relative.m_82526_(normal) > 0.0) {
            this.relative = this.relative.m_82546_(normal.m_82490_(this.relative.m_82526_(normal)));
         }
      }

      // The box clearance runs last, so it wins over the leash; inward acceleration is also
      // removed here so it cannot build up against the boxes.
      corrected = safeHorizontal(this.lamp, 0.0);
      normal = corrected.m_82546_(this.lamp);
      if (normal.m_82556_() > 1.0E-16) {
         normal = normal.m_82541_();
         this.lamp = corrected;
         if (this.relative.m_82526_(normal) < 0.0) {
            this.relative = this.relative.m_82546_(normal.m_82490_(this.relative.m_82526_(normal)));
         }

         if (this.acceleration.m_82526_(normal) < 0.0) {
            this.acceleration = this.acceleration.m_82546_(normal.m_82490_(this.acceleration.m_82526_(normal)));
         }
      }

      this.velocity = transportVelocity.m_82549_(this.relative);
      // Horizontal relative velocity turned into tilt angles, capped at 0.22; a velocity of 1
      // along x gives a z tilt of 0.1.
      Vec3 tilt = limit(v(-this.relative.f_82481_, 0.0, this.relative.f_82479_).m_82490_(0.1), 0.22);
      Quaternionf target = new Quaternionf().rotationYXZ((float)(this.yaw * 0.25), (float)tilt.f_82479_, (float)tilt.f_82481_);
      this.attitude.slerp(target, (float)(1.0 - Math.exp(-0.008333333333333333 * mix(2.0, 1.4, wet))));
      this.flameWet = mix(this.flameWet, wet, 1.0 - Math.exp(-0.03333333333333333));
      // When wet, the flame clock slows to 0.48 of its dry rate.
      this.flameClock = this.flameClock + 0.008333333333333333 * mix(1.0, 0.48, this.flameWet);
      Vec3 worldAcceleration = limit(this.velocity.m_82546_(oldVelocity).m_82490_(120.0), 24.0);
      // The lean target points against both velocity and acceleration, with different gains for
      // the dark variant; only its horizontal part is kept, and it shrinks to 0.32 when wet.
      Vec3 targetLean = this.velocity.m_82490_(this.dark ? -0.55 : -0.7).m_82549_(worldAcceleration.m_82490_(this.dark ? -0.07 : -0.045));
      targetLean = limit(v(targetLean.f_82479_, 0.0, targetLean.f_82481_).m_82490_(mix(1.0, 0.32, this.flameWet)), 3.2);
      // A damped spring for lean, with stiffness 24 and damping 7.2, or 13 and 5.4 when dark,
      // integrated with the same step.
      this.leanVelocity = this.leanVelocity
         .m_82549_(
            targetLean.m_82546_(this.lean).m_82490_(this.dark ? 13.0 : 24.0).m_82546_(this.leanVelocity.m_82490_(this.dark ? 5.4 : 7.2)).m_82490_(0.008333333333333333)
         );
      this.lean = limit(this.lean.m_82549_(this.leanVelocity.m_82490_(0.008333333333333333)), 3.4);
   }

   /**
    * Returns null until the first valid tick. After that it blends the two frames, then clears the
    * box region again around the blended body position so that in-between frames do not cut into
    * the body.
    */
   public FloatingLanternMotion.Frame sample(float partialTick) {
      if (this.current == null) {
         return null;
      } else {
         double u = clamp(partialTick, 0.0, 1.0);
         return new FloatingLanternMotion.Frame(
            safeHorizontal(
               this.previous.position.m_165921_(this.current.position, u),
               0.0,
               this.previousPlayer.m_165921_(this.player, u)
            ),
            new Quaternionf(this.previous.rotation).slerp(this.current.rotation, (float)u),
            this.previous.lean.m_165921_(this.current.lean, u),
            mix(this.previous.clock, this.current.clock, u),
            mix(this.previous.wet, this.current.wet, u)
         );
      }
   }

   public FloatingLanternMotion.Frame latest() {
      return this.current;
   }

   public Vec3 relativeVelocity() {
      return this.relative;
   }

   /**
    * The attitude is copied because it is changed in place by slerp on later steps.
    */
   private FloatingLanternMotion.Frame frame() {
      return new FloatingLanternMotion.Frame(this.lamp, new Quaternionf(this.attitude), this.lean, this.flameClock, this.flameWet);
   }

   /**
    * Three sine wobbles with noise-varied phase and amplitude, the largest being vertical, all
    * scaled down to 0.65 when wet.
    */
   private Vec3 hover() {
      double c = this.hoverClock;
      return v(
            0.045 * Math.sin(this.hoverPhase * 0.47 + 0.8 + 0.25 * noise(c / 11.0, 3)),
            0.11 * mix(0.85, 1.15, noise(c / 9.0, 7)) * Math.sin(this.hoverPhase) + 0.012 * (2.0 * noise(c / 13.0, 11) - 1.0),
            0.035 * Math.sin(this.hoverPhase * 0.36 - 1.1 + 0.3 * noise(c / 12.0, 17))
         )
         .m_82490_(mix(1.0, 0.65, this.hoverWet));
   }

   // Pushes a point out of an ellipsoid around the body, oriented by the body pose.
   private Vec3 outside(Vec3 point, double margin) {
      // The point is brought into the body's local frame using the smoothed pose.
      Vec3 local = transform(point.m_82546_(this.player), new Quaternionf(this.pose).invert());
      double x = 0.52 + margin;
      double y = 1.03 + margin;
      double z = 0.34 + margin;
      // A value of d below 1 means the point is inside the ellipsoid; scaling local by 1/d puts it
      // on the surface, so with margin 0, local (0.26, 0, 0) gives d = 0.5 and becomes (0.52, 0,
      // 0).
      double d = Math.sqrt(
         local.f_82479_ * local.f_82479_ / (x * x) + local.f_82480_ * local.f_82480_ / (y * y) + local.f_82481_ * local.f_82481_ / (z * z)
      );
      if (d >= 1.0) {
         return point;
      } else {
         // A point at the centre has no direction, so it goes to the local +x surface point.
         local = d < 0.001 ? v(x, 0.0, 0.0) : local.m_82490_(1.0 / d);
         return transform(local, this.pose).m_82549_(this.player);
      }
   }

   private Vec3 safeHorizontal(Vec3 point, double extra) {
      return safeHorizontal(point, extra, this.player);
   }

   // Keeps a point horizontally clear of the body boxes, using their support distance along the offset direction.
   private Vec3 safeHorizontal(Vec3 point, double extra, Vec3 bodyCenter) {
      Vec3 offset = point.m_82546_(bodyCenter).m_82542_(1.0, 0.0, 1.0);
      // A point straight above or below the body gets +x as its direction.
      if (offset.m_82556_() < 1.0E-10) {
         offset = v(1.0, 0.0, 0.0);
      }

      double distance = offset.m_82553_();
      Vec3 normal = offset.m_82490_(1.0 / distance);
      Vec3 local = transform(normal, new Quaternionf(this.safetyPose).invert());
      double support = 0.0;

      for (int i = 0; i < BODY_CENTERS.length; i++) {
         Vec3 h = BODY_HALF[i];
         // The support distance of a box along a direction n is c·n + Σ|nᵢ|hᵢ. With no rotation,
         // along +x the largest is box 3 with 0.35 + 0.1 = 0.45, so the radius is about 1.12 plus
         // extra.
         support = Math.max(
            support,
            BODY_CENTERS[i].m_82526_(local) + Math.abs(local.f_82479_) * h.f_82479_ + Math.abs(local.f_82480_) * h.f_82480_ + Math.abs(local.f_82481_) * h.f_82481_
         );
      }

      double radius = support + 0.1 + 0.5116990521014155 + 0.06 + extra;
      return distance < radius ? point.m_82549_(normal.m_82490_(radius - distance)) : point;
   }

   // Limits how far the goal may swing around the body in one step.
   private Vec3 route(Vec3 goal, Vec3 transport) {
      // Bearings are measured around the body in the horizontal plane, from the position the lamp
      // will reach after transport.
      Vec3 from = this.lamp.m_82549_(transport).m_82546_(this.player);
      Vec3 to = goal.m_82546_(this.player);
      double start = Math.atan2(from.f_82481_, from.f_82479_);
      double turn = angle(Math.atan2(to.f_82481_, to.f_82479_) - start);
      // Turns up to 0.22 rad pass through unchanged; larger turns are limited to 0.38 rad, at the
      // larger of the two horizontal radii and at the goal's height.
      if (Math.abs(turn) <= 0.22) {
         return goal;
      } else {
         double next = start + clamp(turn, -0.38, 0.38);
         double radius = Math.max(Math.hypot(from.f_82479_, from.f_82481_), Math.hypot(to.f_82479_, to.f_82481_));
         return safeHorizontal(
            v(this.player.f_82479_ + radius * Math.cos(next), goal.f_82480_, this.player.f_82481_ + radius * Math.sin(next)),
            0.07
         );
      }
   }

   // Cubic Hermite spline along ARC, swept forward and back over a 72 second cycle.
   private static Vec3 arc(double t) {
      // Over a 72 unit cycle the path rests at the first point until 22, eases to the last point
      // by 29, and holds there until 57. It eases back by 64, then rests again; a negative t gives
      // a negative phase and so the first point.
      double phase = t % 72.0;
      double u = phase < 22.0
         ? 0.0
         : (
            phase < 29.0
               ? ease((phase - 22.0) / 7.0)
               : (phase < 57.0 ? 1.0 : (phase < 64.0 ? 1.0 - ease((phase - 57.0) / 7.0) : 0.0))
         );
      // With 5 points s runs from 0 to 4. At u = 1, i is capped at 3 with f = 1, giving ARC[4]; at
      // u = 0.5, i = 2 and f = 0, giving ARC[2].
      double s = u * (ARC.length - 1);
      int i = Math.min(ARC.length - 2, (int)s);
      double f = s - i;
      Vec3 p1 = ARC[i];
      Vec3 p2 = ARC[i + 1];
      // Past either end, a neighbour is mirrored through the endpoint, and the tangents are 0.35
      // times the chord between neighbours.
      Vec3 p0 = i > 0 ? ARC[i - 1] : p1.m_82490_(2.0).m_82546_(p2);
      Vec3 p3 = i + 2 < ARC.length ? ARC[i + 2] : p2.m_82490_(2.0).m_82546_(p1);
      Vec3 a = p2.m_82546_(p0).m_82490_(0.35);
      Vec3 b = p3.m_82546_(p1).m_82490_(0.35);
      return p1.m_82490_(2.0 * f * f * f - 3.0 * f * f + 1.0)
         .m_82549_(a.m_82490_(f * f * f - 2.0 * f * f + f))
         .m_82549_(p2.m_82490_(-2.0 * f * f * f + 3.0 * f * f))
         .m_82549_(b.m_82490_(f * f * f - f * f));
   }

   private static double noise(double t, int salt) {
      int i = (int)Math.floor(t);
      // Value noise: hashes at whole-number steps blended with ease, so the result is smooth and
      // lies in [0, 1).
      return mix(hash(i, salt), hash(i + 1, salt), ease(t - i));
   }

   private static double hash(int n, int salt) {
      double v = Math.sin(n * 127.1 + salt * 311.7) * 43758.5453;
      // Keeps the fractional part, which lies in [0, 1).
      return v - Math.floor(v);
   }

   public static double mix(double a, double b, double t) {
      return a + (b - a) * t;
   }

   public static double clamp(double x, double a, double b) {
      return Math.max(a, Math.min(b, x));
   }

   private static double smooth(double a, double b, double x) {
      x = clamp((x - a) / (b - a), 0.0, 1.0);
      // Smoothstep from a to b; smooth(5, 30, 17.5) = 0.5.
      return x * x * (3.0 - 2.0 * x);
   }

   private static double ease(double x) {
      x = clamp(x, 0.0, 1.0);
      // Quintic ease with zero slope and zero curvature at both ends; ease(0.5) = 0.5.
      return x * x * x * (x * (x * 6.0 - 15.0) + 10.0);
   }

   private static double angle(double a) {
      // Wraps an angle into (-π, π]; 3π/2 becomes -π/2.
      return Math.atan2(Math.sin(a), Math.cos(a));
   }

   private static Vec3 limit(Vec3 p, double max) {
      double s = p.m_82556_();
      // Comparing squared lengths avoids a square root when no change is needed; (3, 4, 0) with
      // max 2.5 becomes (1.5, 2, 0).
      return s > max * max ? p.m_82490_(max / Math.sqrt(s)) : p;
   }

   private static boolean finite(Vec3 p) {
      return Double.isFinite(p.f_82479_) && Double.isFinite(p.f_82480_) && Double.isFinite(p.f_82481_);
   }

   private static Vec3 rotate(Vec3 p, double a) {
      // Rotation about the vertical axis that maps +z to the yaw heading; with a = π/2, (0, 0, 1)
      // becomes (1, 0, 0).
      return v(p.f_82479_ * Math.cos(a) + p.f_82481_ * Math.sin(a), p.f_82480_, p.f_82481_ * Math.cos(a) - p.f_82479_ * Math.sin(a));
   }

   private static Vec3 transform(Vec3 p, Quaternionf q) {
      // The vector passes through float precision here.
      Vector3f r = q.transform(new Vector3f((float)p.f_82479_, (float)p.f_82480_, (float)p.f_82481_));
      return v(r.x, r.y, r.z);
   }

   private static Vec3 v(double x, double y, double z) {
      return new Vec3(x, y, z);
   }

   public record Frame(Vec3 position, Quaternionf rotation, Vec3 lean, double clock, double wet) {
      public Frame {
         // The quaternion is copied on the way in and again in rotation(), so no caller shares the
         // stored instance.
         rotation = new Quaternionf(rotation);
      }

      @Override
      public Quaternionf rotation() {
         return new Quaternionf(this.rotation);
      }
   }
}

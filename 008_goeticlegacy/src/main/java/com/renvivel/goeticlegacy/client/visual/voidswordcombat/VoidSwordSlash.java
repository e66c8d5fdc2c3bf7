package com.renvivel.goeticlegacy.client.visual.voidswordcombat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps a short history of one blade's edge and turns it into a fading ribbon of quads. Times must
 * be fed in order; a step back in time clears everything.
 */
final class VoidSwordSlash {

  /**
   * Seconds a sample stays visible. The trail shown covers LIFETIME times tailSpan.
   */
  static final double LIFETIME = 0.14D;
  private static final double CLOSE_SECONDS = 0.03D;
  private static final float START = 0.00F;
  private static final float END = 0.50F;
  private static final int MAX_SAMPLES = 32;

  private record Sample(double time, double[] edge) {}

  private final ArrayDeque<Sample> samples = new ArrayDeque<>();
  private boolean wasSwinging;
  private boolean spent;
  private float previousPhase;
  private double previousTime = Double.NEGATIVE_INFINITY;
  private double[] velocity;
  private double tailSpan = 1.0D;

  void clear() {
    this.samples.clear();
    this.wasSwinging = false;
    this.spent = false;
    this.previousPhase = 0.0F;
    this.previousTime = Double.NEGATIVE_INFINITY;
    this.velocity = null;
    this.tailSpan = 1.0D;
  }

  /**
   * edge holds three points of three coordinates. Indices 6..8 are the tracked point. Any
   * non-finite or wrongly sized input clears the state and returns an empty array.
   */
  double[] update(
      double time,
      float phase,
      boolean swinging,
      double[] edge,
      boolean firstPerson) {
    if (!Double.isFinite(time) || !Float.isFinite(phase) || edge.length != 9) {
      clear();
      return new double[0];
    }
    for (double value : edge) {
      if (!Double.isFinite(value)) {
        clear();
        return new double[0];
      }
    }
    if (time < this.previousTime) {
      clear();
    }
    // A new swing begins when swinging starts or the phase wraps back.
    if (swinging && (!this.wasSwinging || phase + 0.20F < this.previousPhase)) {
      this.samples.clear();
      this.velocity = null;
      this.spent = false;
      this.tailSpan = 1.0D;
    }
    this.previousTime = time;
    this.previousPhase = phase;
    this.wasSwinging = swinging;
    // Once spent, the slash stays spent until the next swing start resets it.
    if (!swinging || phase >= END) {
      this.spent = true;
    }
    // tailSpan only ever shrinks within a swing. Near the end it follows the phase: full up to
    // 0.42, zero at 0.50, and smooth(0.5) = 0.5 at phase 0.46.
    this.tailSpan = Math.min(this.tailSpan, smooth((END - phase) / 0.08D));
    if (swinging && !this.spent && phase >= START) {
      Sample last = this.samples.peekLast();
      double[] motion = last == null ? null : new double[] {
          edge[6] - last.edge[6],
          edge[7] - last.edge[7],
          edge[8] - last.edge[8]
      };
      double distance = motion == null ? 0.0D : dot(motion, motion);
      // A large jump restarts the trail instead of bridging it.
      if (distance > 4.0D) {
        // distance is squared, so this fires on a move of more than 2 units.
        this.samples.clear();
        this.velocity = null;
        this.tailSpan = 1.0D;
        last = null;
        motion = null;
      }
      // Reversing direction ends the slash.
      if (motion != null
          && this.velocity != null
          && dot(motion, this.velocity) < -0.10D * Math.sqrt(distance * dot(this.velocity, this.velocity))) {
        // Fires when this step and the last kept motion differ by more than about 95.7 degrees
        // (cosine below -0.10).
        this.spent = true;
      }
      // Shorten the tail as the blade decelerates.
      if (!this.spent
          && last != null
          && this.samples.size() >= 3
          && phase >= START + 0.10F) {
        Iterator<Sample> previous = this.samples.descendingIterator();
        previous.next();
        Sample before = previous.next();
        double step = time - last.time;
        double previousStep = last.time - before.time;
        // Equal timestamps would divide by zero below.
        if (step > 0.00001D && previousStep > 0.00001D) {
          double x = last.edge[6] - before.edge[6];
          double y = last.edge[7] - before.edge[7];
          double z = last.edge[8] - before.edge[8];
          double speed = Math.sqrt(distance) / step;
          double previousSpeed = Math.sqrt(x * x + y * y + z * z) / previousStep;
          if (previousSpeed > speed) {
            // Time left until the speed reaches zero if the current deceleration holds. Speeds 20
            // then 10 with 0.01 s steps give 0.01 s, and smooth(0.01 / 0.03) is about 0.26.
            double remaining =
                speed * (step + previousStep) * 0.5D / (previousSpeed - speed);
            this.tailSpan =
                Math.min(this.tailSpan, smooth(remaining / CLOSE_SECONDS));
          }
        }
      }
      if (this.tailSpan <= 0.000001D) {
        this.spent = true;
      }
      // A sample is kept only if time advanced and the point moved more than 1e-5, so stored times
      // strictly increase. The first sample is always kept.
      if (!this.spent && (last == null || (time > last.time && distance > 1.0E-10D))) {
        if (motion != null && distance > 1.0E-10D) {
          this.velocity = motion;
        }
        if (this.samples.size() >= MAX_SAMPLES) {
          this.samples.removeFirst();
        }
        this.samples.addLast(new Sample(time, edge.clone()));
      }
    }
    if (this.spent) {
      this.samples.clear();
      this.velocity = null;
      return new double[0];
    }
    // With tailSpan 0.5 the trail covers the last 0.07 s.
    double cutoff = time - LIFETIME * this.tailSpan;
    // Drop samples older than the cutoff, keeping one before it for interpolation.
    while (this.samples.size() > 1) {
      Iterator<Sample> iterator = this.samples.iterator();
      iterator.next();
      if (iterator.next().time > cutoff) {
        break;
      }
      this.samples.removeFirst();
    }
    if (this.samples.isEmpty() || this.samples.peekLast().time <= cutoff) {
      this.samples.clear();
      return new double[0];
    }
    if (this.samples.size() < 2) return new double[0];

    ArrayList<Sample> nodes = new ArrayList<>();
    Sample[] source = this.samples.toArray(Sample[]::new);
    for (int i = 0; i < source.length - 1; i++) {
      Sample a = source[i];
      Sample b = source[i + 1];
      // Only the first pair can straddle the cutoff, because pruning left the second sample newer
      // than it. The clipped start lands exactly on the cutoff.
      if (a.time < cutoff) a = between(a, b, (cutoff - a.time) / (b.time - a.time));
      if (nodes.isEmpty()) nodes.add(a);
      nodes.add(b);
    }
    if (nodes.size() == 2) nodes.add(1, between(nodes.get(0), nodes.get(1), 0.5D));

    // Resample the control points along a smooth curve.
    ArrayList<Sample> controls = nodes;
    nodes = new ArrayList<>(MAX_SAMPLES);
    for (int i = 0; i < MAX_SAMPLES; i++) {
      // With 3 controls, i = 31 gives at = 2, segment 1 and t = 1, which lands on the last
      // control. Neighbours are clamped at both ends.
      double at = i * (controls.size() - 1.0D) / (MAX_SAMPLES - 1.0D);
      int segment = Math.min(controls.size() - 2, (int) at);
      nodes.add(curve(
          controls.get(Math.max(0, segment - 1)),
          controls.get(segment),
          controls.get(segment + 1),
          controls.get(Math.min(controls.size() - 1, segment + 2)),
          at - segment));
    }

    double[] arc = new double[nodes.size()];
    for (int i = 1; i < nodes.size(); i++) {
      double[] a = nodes.get(i - 1).edge;
      double[] b = nodes.get(i).edge;
      double x = b[6] - a[6];
      double y = b[7] - a[7];
      double z = b[8] - a[8];
      arc[i] = arc[i - 1] + Math.sqrt(x * x + y * y + z * z);
    }
    double length = arc[arc.length - 1];
    // A zero-length curve would divide by zero in progress below.
    if (length < 1.0E-9D) {
      return new double[0];
    }

    // Each vertex: position (3), age, v.
    double[] result = new double[(nodes.size() - 1) * 2 * 4 * 5];
    int word = 0;
    for (int i = 0; i < nodes.size() - 1; i++) {
      for (int section = 0; section < 2; section++) {
        for (int corner = 0; corner < 4; corner++) {
          // Corners 0 and 1 sit on node i, and corners 2 and 3 on node i + 1. Corners 1 and 2 take
          // the next anchor up.
          int node = i + (corner >= 2 ? 1 : 0);
          Sample s = nodes.get(node);
          int anchor = section + (corner == 1 || corner == 2 ? 1 : 0);
          double v = anchor * 0.5D;
          double age = Math.max(0.0D, Math.min(1.0D, 1.0D - (time - s.time) / LIFETIME));
          double taper = Math.min(1.0D, age / 0.18D);
          double progress = arc[node] / length;
          // Width is zero at the oldest end and grows with the square of progress, eased in while
          // age is below 0.18. At progress 0.5 and full taper it is 0.25.
          double width = progress * progress * taper * taper * (3.0D - 2.0D * taper);
          for (int axis = 0; axis < 3; axis++) {
            // Anchor 2 is the tracked point itself, so those vertices never move. Width 0
            // collapses the other anchors onto it.
            result[word++] = s.edge[6 + axis]
                + (s.edge[anchor * 3 + axis] - s.edge[6 + axis]) * width;
          }
          result[word++] = age;
          result[word++] = v;
        }
      }
    }
    return result;
  }

  /**
   * Clamped smoothstep: 0 at or below 0, 1 at or above 1, 0.5 at 0.5.
   */
  private static double smooth(double value) {
    double t = Math.max(0.0D, Math.min(1.0D, value));
    return t * t * (3.0D - 2.0D * t);
  }

  private static double dot(double[] a, double[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }

  private static Sample between(Sample a, Sample b, double fraction) {
    double[] edge = new double[9];
    for (int i = 0; i < edge.length; i++) {
      edge[i] = a.edge[i] + (b.edge[i] - a.edge[i]) * fraction;
    }
    return new Sample(a.time + (b.time - a.time) * fraction, edge);
  }

  // Catmull-Rom interpolation between start and end.
  private static Sample curve(
      Sample previous,
      Sample start,
      Sample end,
      Sample next,
      double t) {
    double[] edge = new double[9];
    for (int axis = 0; axis < edge.length; axis++) {
      double a = previous.edge[axis] - start.edge[axis];
      double b = end.edge[axis] - start.edge[axis];
      double c = next.edge[axis] - start.edge[axis];
      // Gives start at t = 0 and end at t = 1. Time is blended linearly.
      edge[axis] = start.edge[axis]
          + 0.5D
              * t
              * (b - a + t * (2.0D * a + 4.0D * b - c + t * (-a - 3.0D * b + c)));
    }
    return new Sample(start.time + (end.time - start.time) * t, edge);
  }
}

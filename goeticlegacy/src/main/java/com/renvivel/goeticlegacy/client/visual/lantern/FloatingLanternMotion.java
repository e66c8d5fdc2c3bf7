/*
 * Simulates the client-side motion of lanterns that hover around a player and turns it into
 * interpolated render frames. Lamps advance one at a time through tick or together through
 * tickGroup. Each game tick is split into six fixed substeps of DT. Every substep eases an anchor
 * toward the player and builds a target from a looping arc, a bobbing hover offset and, for
 * groups, an even ring formation. A clamped spring then drives the lamp toward that target,
 * keeping it outside an ellipsoid and a set of boxes around the player's body. beginTick must run
 * before any step, and sample or sampleGroup read the previous and current frames those ticks
 * leave behind.
 */
package com.renvivel.goeticlegacy.client.visual.lantern;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds one lamp's full physics state; instances are mutated only by their own tick or by
 * tickGroup, and are read through sample, latest and relativeVelocity.
 */
public final class FloatingLanternMotion {
    public static final double MIN_LAMP_DISTANCE = 1.1033981042028311;
    /**
     * Substep length in seconds; six substeps of this size make up one tick, so a tick covers 0.05
     * seconds of simulated time.
     */
    private static final double DT = 1.0 / 120.0;
    private static final double LAMP_RADIUS = 0.5116990521014155;
    /**
     * Centres of the body boxes in the player's local frame; entry i pairs with BODY_HALF[i], so
     * both arrays must keep the same length and order.
     */
    private static final Vec3[] BODY_CENTERS = {
            vec(0.0, 0.12, 0.0), vec(0.0, 0.675, 0.0), vec(-0.35, 0.10, 0.0),
            vec(0.35, 0.10, 0.0), vec(-0.125, -0.54, 0.0), vec(0.125, -0.54, 0.0)};
    private static final Vec3[] BODY_HALF = {
            vec(0.240, 0.320, 0.130), vec(0.225, 0.225, 0.215), vec(0.100, 0.330, 0.120),
            vec(0.100, 0.330, 0.120), vec(0.108, 0.340, 0.120), vec(0.108, 0.340, 0.120)};
    /**
     * Control points for the idle path traced by arc(), in local space before the yaw rotation is
     * applied.
     */
    private static final Vec3[] ARC = {
            vec(1.04, 0.20, -0.24), vec(0.95, 0.23, -0.72), vec(0.35, 0.30, -1.20),
            vec(-0.55, 0.23, -1.10), vec(-1.04, 0.16, -0.28)};

    /**
     * Selects the softer, slower flame-lean constants in step().
     */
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
    /**
     * pose eases toward the player rotation each substep and is used by outside(). safetyPose is
     * the latest raw rotation and is used by safeHorizontal(). attitude is the lamp's own smoothed
     * tilt.
     */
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
    /**
     * The frames sample() interpolates between; both are null until the first beginTick, and
     * previous equals current on ticks that do not advance.
     */
    private Frame previous;
    private Frame current;
    /**
     * Ring-formation state written by tickGroup and placeNewLamp. A weight of 0 means the lamp
     * follows the solo arc only, which also makes the single-lamp shortcut in tickGroup possible.
     */
    private double formationAngle;
    private double formationTarget;
    private double formationWeight;
    private boolean formationReady;
    /**
     * Neighbour push that tickGroup recomputes before each substep and resets to zero afterwards,
     * so a plain tick() call adds nothing from it.
     */
    private Vec3 separationForce = Vec3.f_82478_;

    public static void tickGroup(
            List<FloatingLanternMotion> lamps, Vec3 player, Quaternionf rotation, double[] immersion) {
        // immersion is indexed in parallel with lamps, so a length mismatch is rejected before any
        // state changes.
        if (lamps.size() != immersion.length) {
            throw new IllegalArgumentException("Immersion count");
        }
        if (!finite(player) || !Float.isFinite(rotation.x) || !Float.isFinite(rotation.y)
                || !Float.isFinite(rotation.z) || !Float.isFinite(rotation.w)) {
            return;
        }
        // A lone lamp whose formation weight has fully decayed takes the plain tick path. A lone
        // lamp still fading out of formation stays here so the weight can keep easing toward zero.
        if (lamps.size() == 1 && lamps.get(0).formationWeight == 0.0) {
            lamps.get(0).tick(player, rotation, immersion[0]);
            return;
        }

        Vec3[] starts = new Vec3[lamps.size()];
        boolean[] advance = new boolean[lamps.size()];
        // The formation wobble is driven by the first lamp's clock as read before this tick's
        // substeps, so every lamp gets the same phase this tick.
        double clock = lamps.isEmpty() ? 0.0 : lamps.get(0).time;
        // New lamps spawn around the position the existing lamps last saw, so they join the group
        // where it is rather than where the player jumped to. If that point is more than 8 units
        // from the player, the current player position is used instead.
        Vec3 entry = lamps.stream()
                .filter(lamp -> lamp.player != null)
                .map(lamp -> lamp.player)
                .findFirst()
                .orElse(player);
        if (entry.m_82557_(player) > 64.0) {
            entry = player;
        }
        for (int i = 0; i < lamps.size(); i++) {
            FloatingLanternMotion lamp = lamps.get(i);
            // Spreads lamps evenly around the ring with a slow shared sway. For example, with 4
            // lamps, lamp 1 aims at π/2 plus up to 0.18 radians.
            lamp.formationTarget = Math.PI * 2.0 * i / lamps.size() + 0.18 * Math.sin(clock / 18.0);
            // A lamp seen for the first time in a multi-lamp group starts fully in formation. It
            // is initialised at the entry point and then moved to the least crowded slot.
            if (lamp.player == null && lamps.size() > 1) {
                lamp.formationAngle = lamp.formationTarget;
                lamp.formationWeight = 1.0;
                lamp.formationReady = true;
                lamp.beginTick(entry, rotation, immersion[i]);
                lamp.placeNewLamp(lamps, entry);
            }
            // Remembers where each lamp's player track starts so substeps can interpolate from
            // there to the new player position. For new lamps this is the entry point set by the
            // beginTick above.
            starts[i] = lamp.player == null ? player : lamp.player;
            // This second beginTick returns false for lamps that just teleported, which then skip
            // every substep.
            advance[i] = lamp.beginTick(player, rotation, immersion[i]);
        }

        // Six substeps per tick; neighbours push each other apart before every step.
        for (int substep = 1; substep <= 6; substep++) {
            Vec3[] positions = lamps.stream().map(lamp -> lamp.lamp).toArray(Vec3[]::new);
            for (int i = 0; i < lamps.size(); i++) {
                FloatingLanternMotion lamp = lamps.get(i);
                lamp.separationForce = Vec3.f_82478_;
                for (int k = 0; k < positions.length; k++) {
                    if (k == i) {
                        continue;
                    }
                    Vec3 delta = positions[i].m_82546_(positions[k]);
                    double distance = delta.m_82553_();
                    double safe = 1.4533981042028312;
                    // Only neighbours closer than the soft spacing get a push; exactly coincident
                    // ones are skipped because the direction would divide by zero.
                    if (!(distance > 1.0e-8 && distance < safe)) {
                        continue;
                    }
                    // The push grows linearly as lamps close in. For example, at distance 1.0 the
                    // push is 9 × (1.4534 − 1.0) ≈ 4.08 along the unit direction away from the
                    // neighbour.
                    lamp.separationForce = lamp.separationForce.m_82549_(delta.m_82490_(
                            9.0 * (safe - distance) / distance));
                }
                if (!advance[i]) {
                    continue;
                }
                if (!lamp.formationReady) {
                    lamp.formationAngle = lamp.formationTarget;
                    lamp.formationReady = true;
                }
                // Turns the formation angle toward its target by the shortest way round, using a
                // fixed fraction per substep.
                lamp.formationAngle += angle(lamp.formationTarget - lamp.formationAngle)
                        * (1.0 - Math.exp(-0.010833333333333334));
                // Eases the weight toward 1 when there are several lamps and toward 0 when alone,
                // with a time constant of half a second. Values below 1e-4 snap to exactly 0 so
                // the single-lamp shortcut can be reached.
                lamp.formationWeight = mix(lamp.formationWeight, lamps.size() > 1 ? 1.0 : 0.0,
                        1.0 - Math.exp(-DT * 2.0));
                if (lamp.formationWeight < 1.0e-4) {
                    lamp.formationWeight = 0.0;
                }
                // The player position is interpolated across the tick, so substep 3 sees the
                // halfway point between the start and the new position.
                lamp.step(starts[i].m_165921_(player, substep / 6.0), rotation, clamp(immersion[i], 0.0, 1.0));
            }
            Vec3[] resolved = lamps.stream().map(lamp -> lamp.lamp).toArray(Vec3[]::new);
            // After the soft forces, a hard pass enforces MIN_LAMP_DISTANCE on the resolved
            // positions around the interpolated entry point.
            separate(lamps, resolved, entry.m_165921_(player, substep / 6.0));
            for (int i = 0; i < lamps.size(); i++) {
                FloatingLanternMotion lamp = lamps.get(i);
                Vec3 correction = resolved[i].m_82546_(lamp.lamp);
                lamp.lamp = resolved[i];
                // If separation moved a lamp, any part of its relative velocity pointing against
                // that move is removed, so the next substep does not drive it straight back into
                // its neighbour.
                if (correction.m_82556_() > 1.0e-16) {
                    Vec3 normal = correction.m_82541_();
                    double inward = lamp.relative.m_82526_(normal);
                    if (inward < 0.0) {
                        lamp.relative = lamp.relative.m_82546_(normal.m_82490_(inward));
                    }
                }
            }
        }

        for (int i = 0; i < lamps.size(); i++) {
            FloatingLanternMotion lamp = lamps.get(i);
            lamp.separationForce = Vec3.f_82478_;
            lamp.current = lamp.frame();
            // Lamps that did not advance get previous equal to current, so sample() shows no
            // interpolation streak after a spawn or teleport.
            if (!advance[i]) {
                lamp.previous = lamp.current;
            }
        }
    }

    // Moves a freshly added lamp to the formation slot with the most room to its neighbours.
    private void placeNewLamp(List<FloatingLanternMotion> lamps, Vec3 player) {
        double bestAngle = formationAngle;
        // clearance is infinite when no other lamp has a position yet, so the first lamp keeps its
        // slot.
        double best = clearance(lamps, lamp);
        if (best >= 1.253398104202831) {
            return;
        }
        Vec3 bestPosition = lamp;
        // Tries the 31 other ring angles spaced evenly from the target and keeps whichever is
        // farthest from its nearest neighbour. Ties keep the earlier candidate.
        for (int i = 1; i < 32; i++) {
            double angle = formationTarget + Math.PI * 2.0 * i / 32.0;
            Vec3 offset = vec(1.35 * Math.cos(angle), 0.18, 1.35 * Math.sin(angle));
            Vec3 candidate = safeHorizontal(player.m_82549_(rotate(offset, yaw)).m_82549_(hover()), 0.0, player);
            double score = clearance(lamps, candidate);
            if (score > best) {
                bestAngle = angle;
                bestPosition = candidate;
                best = score;
            }
        }
        formationAngle = bestAngle;
        lamp = bestPosition;
        // Both frames are reset to the new spot so the first rendered frame does not slide in from
        // the old one.
        previous = current = frame();
    }

    /**
     * Returns the distance to the nearest other lamp that has a position, or positive infinity if
     * there is none.
     */
    private double clearance(List<FloatingLanternMotion> lamps, Vec3 candidate) {
        double best = Double.POSITIVE_INFINITY;
        for (FloatingLanternMotion other : lamps) {
            if (other != this && other.lamp != null) {
                best = Math.min(best, candidate.m_82554_(other.lamp));
            }
        }
        return best;
    }

    public static List<Frame> sampleGroup(List<FloatingLanternMotion> lamps, float delta) {
        if (lamps.isEmpty()) {
            return List.of();
        }
        // Any lamp that has not ticked yet makes the whole group unrenderable for this frame.
        Frame[] frames = lamps.stream().map(lamp -> lamp.sample(delta)).toArray(Frame[]::new);
        if (Arrays.stream(frames).anyMatch(Objects::isNull)) {
            return List.of();
        }
        Vec3[] positions = Arrays.stream(frames).map(Frame::position).toArray(Vec3[]::new);
        FloatingLanternMotion lead = lamps.get(0);
        // The lead lamp's interpolated player position is used for the body check on all lamps,
        // because separate() needs a single reference point.
        Vec3 player = lead.previousPlayer.m_165921_(lead.player, clamp(delta, 0.0, 1.0));
        separate(lamps, positions, player);
        for (int i = 0; i < frames.length; i++) {
            Frame source = frames[i];
            frames[i] = new Frame(positions[i], source.rotation(), source.lean(), source.clock(), source.wet());
        }
        return List.of(frames);
    }

    // Iteratively pushes overlapping lamps apart horizontally, keeping each clear of the body.
    private static void separate(
            List<FloatingLanternMotion> lamps, Vec3[] positions, Vec3 player) {
        // Runs at most 16 relaxation passes and stops early once a pass finds no pair closer than
        // MIN_LAMP_DISTANCE. A list of one lamp never enters the loop.
        for (int pass = 0; pass < 16 && positions.length > 1; pass++) {
            Vec3[] correction = new Vec3[positions.length];
            Arrays.fill(correction, Vec3.f_82478_);
            boolean overlapping = false;
            for (int i = 0; i < positions.length; i++) {
                for (int k = i + 1; k < positions.length; k++) {
                    Vec3 delta = positions[i].m_82546_(positions[k]);
                    double distance = delta.m_82553_();
                    if (distance >= MIN_LAMP_DISTANCE) {
                        continue;
                    }
                    overlapping = true;
                    // Pushes act only horizontally. Lamps stacked directly above each other get an
                    // index-derived direction instead, so coincident pairs do not all move the
                    // same way.
                    Vec3 direction = delta.m_82542_(1.0, 0.0, 1.0);
                    if (direction.m_82556_() < 1.0e-12) {
                        direction = rotate(vec(1.0, 0.0, 0.0), i * 2.399963 + k);
                    }
                    direction = direction.m_82541_();
                    double horizontal = Math.hypot(delta.f_82479_, delta.f_82481_);
                    // limit is the horizontal spacing that, combined with the vertical gap via
                    // Pythagoras, reaches a fixed squared spacing. Each lamp of the pair moves
                    // half the shortfall, plus a tiny margin, in opposite directions.
                    double limit = Math.sqrt(Math.max(0.0,
                            1.2174873763584018 - delta.f_82480_ * delta.f_82480_));
                    Vec3 push = direction.m_82490_((limit - horizontal + 1.0e-5) * 0.5);
                    correction[i] = correction[i].m_82549_(push);
                    correction[k] = correction[k].m_82546_(push);
                }
            }
            for (int i = 0; i < positions.length; i++) {
                // Every pass re-applies the body check, so separation can never push a lamp into
                // the player.
                positions[i] = lamps.get(i).safeHorizontal(positions[i].m_82549_(correction[i]), 0.0, player);
            }
            if (!overlapping) {
                break;
            }
        }
    }

    public FloatingLanternMotion(boolean dark, long seed) {
        this.dark = dark;
        // Keeps the low 16 bits of the seed as a fraction in [0, 1). For example, seed 0x18000
        // gives 0x8000 / 65536 = 0.5, which starts time at 36 seconds into the 72-second arc
        // cycle.
        phaseSeed = (seed & 0xffffL) / 65536.0;
    }

    public void tick(Vec3 player, Quaternionf rotation, double immersion) {
        // Read before beginTick, so on the very first call, when it is still null, beginTick
        // returns false and the interpolation below never runs.
        Vec3 startPlayer = this.player;
        if (!beginTick(player, rotation, immersion)) {
            return;
        }
        for (int i = 1; i <= 6; i++) {
            step(startPlayer.m_165921_(player, i / 6.0), rotation, clamp(immersion, 0.0, 1.0));
        }
        current = frame();
    }

    // Returns true when the lamp should be simulated this tick; false after spawning or teleporting.
    private boolean beginTick(Vec3 player, Quaternionf rotation, double immersion) {
        if (!finite(player) || !Float.isFinite(rotation.x) || !Float.isFinite(rotation.y)
                || !Float.isFinite(rotation.z) || !Float.isFinite(rotation.w)) {
            return false;
        }
        safetyPose.set(rotation);
        // The first valid call places the lamp beside the player, either at its formation slot or
        // at its arc point, and faces it along the player's forward direction. It returns false so
        // no physics runs on the spawn tick.
        if (this.player == null) {
            anchor = player;
            this.player = player;
            previousPlayer = player;
            pose.set(rotation);
            Vector3f forward = rotation.transform(new Vector3f(0.0f, 0.0f, 1.0f));
            yaw = Math.atan2(forward.x, forward.z);
            time = phaseSeed * 72.0;
            hoverClock = phaseSeed * 19.0;
            hoverPhase = 0.35 + phaseSeed * Math.PI * 2.0;
            hoverWet = flameWet = clamp(immersion, 0.0, 1.0);
            flameClock = time;
            lamp = safeHorizontal(player.m_82549_(rotate(
                    formationWeight > 0.0 ? formationOffset() : arc(time), yaw)).m_82549_(hover()), 0.0);
            current = frame();
            previous = current;
            return false;
        }
        previous = current;
        previousPlayer = this.player;
        Vec3 oldPlayer = this.player;
        Vec3 jump = player.m_82546_(oldPlayer);
        // A jump of more than 8 units is treated as a teleport. The lamp is moved by the same
        // offset, all velocities are zeroed and the tick is skipped.
        if (jump.m_82556_() > 64.0) {
            lamp = lamp.m_82549_(player.m_82546_(anchor));
            anchor = player;
            this.player = player;
            previousPlayer = player;
            leanVelocity = lean = filteredVelocity = acceleration = relative = velocity = Vec3.f_82478_;
            pose.set(rotation);
            lamp = safeHorizontal(lamp, 0.0);
            current = frame();
            previous = current;
            return false;
        }
        return true;
    }

    /**
     * Advances one substep. It follows the player with an anchor, blends idle, trailing and
     * formation targets, and integrates a clamped spring toward them. It then enforces the body
     * ellipsoid, the 3.2-unit tether and the body boxes, and finally updates tilt and the
     * flame-lean spring.
     */
    private void step(Vec3 player, Quaternionf rotation, double wet) {
        time += DT;
        Vec3 previousVelocity = velocity;
        Vec3 previousAnchor = anchor;
        Vec3 previousFilteredVelocity = filteredVelocity;
        Vec3 motion = player.m_82546_(this.player);
        double speed = motion.m_82553_() / DT;
        this.player = player;
        // The anchor catches up faster when the player moves faster. For example, at 0.1 units per
        // substep the speed is 12 per second, the rate is 370 and the blend is 1 − e^(−3.08) ≈
        // 0.95.
        double followRate = 10.0 + 30.0 * speed;
        anchor = anchor.m_165921_(this.player, 1.0 - Math.exp(-DT * followRate));
        Vec3 anchorDelta = anchor.m_82546_(previousAnchor);
        // Scaling by 120, which is 1/DT, turns the anchor's per-substep move into units per
        // second.
        Vec3 measured = anchorDelta.m_82490_(120.0);
        filteredVelocity = filteredVelocity.m_165921_(measured, 1.0 - Math.exp(-DT * 8.0));
        double horizontalSpeed = Math.hypot(filteredVelocity.f_82479_, filteredVelocity.f_82481_);
        // Yaw only turns toward the direction of travel above 0.35 units per second horizontally,
        // so standing still or jittering does not spin the lamp.
        if (horizontalSpeed > 0.35) {
            yaw += angle(Math.atan2(filteredVelocity.f_82479_, filteredVelocity.f_82481_) - yaw)
                    * (1.0 - Math.exp(-0.006666666666666667));
        }
        pose.slerp(rotation, (float) (1.0 - Math.exp(-0.041666666666666664)));
        hoverWet = mix(hoverWet, wet, 1.0 - Math.exp(-DT * 4.0));
        hoverClock += DT * mix(1.0, 0.65, hoverWet);
        hoverPhase += DT * mix(1.0, 0.65, hoverWet) * Math.PI
                / mix(3.0, 6.0, noise(hoverClock / 7.0, 23));
        double planarSpeed = filteredVelocity.m_82553_();
        // Up to 70% of the target shifts to a trailing spot behind the motion. For example, 3.5
        // units per second gives amount 0.5. backward has unit length above a speed of 0.2 and is
        // shorter below it.
        double amount = clamp(planarSpeed / 7.0, 0.0, 0.7);
        Vec3 backward = filteredVelocity.m_82490_(-1.0 / Math.max(0.2, planarSpeed));
        Vec3 calmTarget = rotate(arc(time), yaw).m_165921_(
                backward.m_82490_(1.1).m_82549_(rotate(vec(0.9, 0.18, 0.0), yaw)), amount)
                .m_82549_(hover()).m_82549_(anchor);
        if (formationWeight > 0.0) {
            Vec3 formationTarget = rotate(formationOffset(), yaw)
                    .m_82549_(backward.m_82490_(amount * 0.4))
                    .m_82549_(hover())
                    .m_82549_(anchor);
            calmTarget = calmTarget.m_165921_(formationTarget, formationWeight);
        }
        // Target clean-up order: first keep it outside a padded body ellipsoid, then push it clear
        // of the body boxes, then limit how far it may swing around the player.
        calmTarget = outside(calmTarget, 0.22);
        calmTarget = safeHorizontal(calmTarget, 0.07);
        calmTarget = route(calmTarget, anchorDelta);
        // The lamp is first carried along with the anchor, so the spring only has to work on its
        // offset from the anchor.
        Vec3 absolute = lamp.m_82549_(anchorDelta);
        // A sudden change in the player's filtered velocity kicks the lamp the other way. The kick
        // is strong below 5 units per second and weak above 30.
        Vec3 anchorOffset = relative.m_82546_(filteredVelocity.m_82546_(previousFilteredVelocity)
                .m_82490_(mix(0.55, 0.12, smooth(5.0, 30.0, planarSpeed))));
        // Spring toward the target, damping on the relative velocity, a stiff push out of the
        // ellipsoid and the neighbour push. Immersion softens the spring and raises the damping.
        Vec3 force = calmTarget.m_82546_(absolute).m_82490_(mix(2.8, 1.9, wet))
                .m_82546_(anchorOffset.m_82490_(mix(2.8, 4.2, wet)))
                .m_82549_(outside(absolute, 0.17).m_82546_(absolute).m_82490_(28.0))
                .m_82549_(separationForce);
        Vec3 deviation = absolute.m_82546_(anchor);
        double deviationLength = deviation.m_82553_();
        // A soft tether beyond 2.15 units pulls back with the square of the overshoot. For
        // example, at 2.65 the extra force is 24 × 0.25 = 6 toward the anchor.
        if (deviationLength > 2.15) {
            force = force.m_82549_(deviation.m_82541_().m_82490_(
                    -24.0 * Math.pow(deviationLength - 2.15, 2.0)));
        }
        // The clamped force, at most 7, is low-pass filtered before it is integrated, and the
        // speed is capped at 2.4 below.
        acceleration = acceleration.m_165921_(limit(force, 7.0), 1.0 - Math.exp(-0.041666666666666664));
        anchorOffset = limit(anchorOffset.m_82549_(acceleration.m_82490_(DT)), 2.4);
        lamp = absolute.m_82549_(anchorOffset.m_82490_(DT));
        Vec3 safe = outside(lamp, 0.11);
        Vec3 hullCorrection = safe.m_82546_(lamp);
        // After a hull push, only the inward part of the velocity is removed, so the lamp can
        // still slide along the ellipsoid.
        if (hullCorrection.m_82556_() > 1.0e-16) {
            Vec3 normal = hullCorrection.m_82541_();
            lamp = safe;
            if (anchorOffset.m_82526_(normal) < 0.0) {
                anchorOffset = anchorOffset.m_82546_(normal.m_82490_(anchorOffset.m_82526_(normal)));
            }
        }
        deviation = lamp.m_82546_(anchor);
        deviationLength = deviation.m_82553_();
        // A hard tether at 3.2 units snaps the lamp back onto a sphere around the anchor and
        // removes the outward velocity.
        if (deviationLength > 3.2) {
            Vec3 normal = deviation.m_82541_();
            lamp = anchor.m_82549_(normal.m_82490_(3.2));
            if (anchorOffset.m_82526_(normal) > 0.0) {
                anchorOffset = anchorOffset.m_82546_(normal.m_82490_(anchorOffset.m_82526_(normal)));
            }
        }
        // The final box check also removes inward acceleration, because the filtered acceleration
        // would otherwise keep pressing the lamp into the body on later substeps.
        Vec3 safeAbsolute = safeHorizontal(lamp, 0.0);
        Vec3 correction = safeAbsolute.m_82546_(lamp);
        if (correction.m_82556_() > 1.0e-16) {
            Vec3 normal = correction.m_82541_();
            lamp = safeAbsolute;
            if (anchorOffset.m_82526_(normal) < 0.0) {
                anchorOffset = anchorOffset.m_82546_(normal.m_82490_(anchorOffset.m_82526_(normal)));
            }
            if (acceleration.m_82526_(normal) < 0.0) {
                acceleration = acceleration.m_82546_(normal.m_82490_(acceleration.m_82526_(normal)));
            }
        }
        relative = anchorOffset;
        velocity = measured.m_82549_(anchorOffset);
        // The lamp tilts toward its sideways motion by at most 0.22 radians and turns with a
        // quarter of the yaw.
        Vec3 lookTilt = limit(vec(-anchorOffset.f_82481_, 0.0, anchorOffset.f_82479_).m_82490_(0.10), 0.22);
        Quaternionf baseTilt = new Quaternionf().rotationYXZ((float) (yaw * 0.25), (float) lookTilt.f_82479_, (float) lookTilt.f_82481_);
        attitude.slerp(baseTilt, (float) (1.0 - Math.exp(-DT * mix(2.0, 1.4, wet))));
        flameWet = mix(flameWet, wet, 1.0 - Math.exp(-DT * 4.0));
        flameClock += DT * mix(1.0, 0.48, flameWet);
        Vec3 lampAcceleration = velocity.m_82546_(previousVelocity).m_82490_(120.0);
        lampAcceleration = limit(lampAcceleration, 24.0);
        // The flame leans against velocity and acceleration, only horizontally, and less when
        // immersed. For example, full immersion scales the lean target to 32%.
        Vec3 flameTarget = velocity.m_82490_(dark ? -0.55 : -0.70)
                .m_82549_(lampAcceleration.m_82490_(dark ? -0.070 : -0.045));
        flameTarget = vec(flameTarget.f_82479_, 0.0, flameTarget.f_82481_).m_82490_(mix(1.0, 0.32, flameWet));
        flameTarget = limit(flameTarget, 3.20);
        // Damped spring for the flame lean, with a length cap of 3.4; the dark variant is softer
        // and less damped.
        leanVelocity = leanVelocity.m_82549_(flameTarget.m_82546_(lean)
                .m_82490_(dark ? 13.0 : 24.0)
                .m_82546_(leanVelocity.m_82490_(dark ? 5.4 : 7.2))
                .m_82490_(DT));
        lean = limit(lean.m_82549_(leanVelocity.m_82490_(DT)), 3.40);
    }

    public Frame sample(float partial) {
        // Returns null until the first valid beginTick has produced a frame.
        if (current == null) {
            return null;
        }
        double t = clamp(partial, 0.0, 1.0);
        return new Frame(
                safeHorizontal(previous.position.m_165921_(current.position, t), 0.0, previousPlayer.m_165921_(player, t)),
                new Quaternionf(previous.rotation).slerp(current.rotation, (float) t),
                previous.lean.m_165921_(current.lean, t), mix(previous.clock, current.clock, t),
                mix(previous.wet, current.wet, t));
    }

    public Frame latest() {
        return current;
    }

    public Vec3 relativeVelocity() {
        return relative;
    }

    private Frame frame() {
        return new Frame(lamp, new Quaternionf(attitude), lean, flameClock, flameWet);
    }

    public record Frame(Vec3 position, Quaternionf rotation, Vec3 lean, double clock, double wet) {
        /**
         * Rotations are copied on the way in and on the way out, so callers cannot change a stored
         * frame through the quaternion.
         */
        public Frame { rotation = new Quaternionf(rotation); }
        @Override public Quaternionf rotation() {
            return new Quaternionf(rotation);
        }
    }

    private Vec3 formationOffset() {
        return vec(1.35 * Math.cos(formationAngle), 0.18, 1.35 * Math.sin(formationAngle));
    }

    /**
     * Small three-axis bob driven by hoverPhase with slow noise. Full immersion scales it to 65%.
     */
    private Vec3 hover() {
        double clock = hoverClock;
        double x = 0.045 * Math.sin(hoverPhase * 0.47 + 0.8
                + 0.25 * noise(clock / 11.0, 3));
        double y = 0.11 * mix(0.85, 1.15, noise(clock / 9.0, 7)) * Math.sin(hoverPhase)
                + 0.012 * (2.0 * noise(clock / 13.0, 11) - 1.0);
        double z = 0.035 * Math.sin(hoverPhase * 0.36 - 1.10
                + 0.30 * noise(clock / 12.0, 17));
        return vec(x, y, z).m_82490_(mix(1.0, 0.65, hoverWet));
    }

    // Projects the point onto an ellipsoid around the player's body if it lies inside.
    private Vec3 outside(Vec3 candidate, double padding) {
        // The point is moved into the body's local frame using the smoothed pose, so the ellipsoid
        // turns with the player.
        Vec3 local = transform(candidate.m_82546_(player), new Quaternionf(pose).invert());
        double rx = 0.52 + padding, ry = 1.03 + padding, rz = 0.34 + padding;
        double value = Math.sqrt((local.f_82479_ * local.f_82479_) / (rx * rx)
                + (local.f_82480_ * local.f_82480_) / (ry * ry) + (local.f_82481_ * local.f_82481_) / (rz * rz));
        if (value >= 1.0) {
            return candidate;
        }
        // value is the ellipsoid norm, and dividing by it projects the point onto the surface
        // along its own ray. For example, local (0.26, 0, 0) with no padding gives 0.5 and moves
        // to (0.52, 0, 0). Points near the centre go to the +x edge.
        local = value < 1.0e-3 ? vec(rx, 0.0, 0.0) : local.m_82490_(1.0 / value);
        return transform(local, pose).m_82549_(player);
    }

    private Vec3 safeHorizontal(Vec3 candidate, double padding) {
        return safeHorizontal(candidate, padding, player);
    }

    // Pushes the point horizontally out of the body boxes' support in that direction.
    private Vec3 safeHorizontal(Vec3 candidate, double padding, Vec3 player) {
        Vec3 planar = candidate.m_82546_(player).m_82542_(1.0, 0.0, 1.0);
        if (planar.m_82556_() < 1.0e-10) {
            planar = vec(1.0, 0.0, 0.0);
        }
        double distance = planar.m_82553_();
        Vec3 horizontal = planar.m_82490_(1.0 / distance);
        // Uses the raw safetyPose, not the smoothed pose, so the boxes match the player's current
        // rotation.
        Vec3 localNormal = transform(horizontal, new Quaternionf(safetyPose).invert());
        double required = 0.0;
        for (int i = 0; i < BODY_CENTERS.length; i++) {
            Vec3 half = BODY_HALF[i];
            // This is the support distance of each box along the horizontal direction: the
            // centre's projection plus the half-extents weighted by the absolute normal
            // components. The largest over all boxes becomes the body's reach that way.
            required = Math.max(required, BODY_CENTERS[i].m_82526_(localNormal)
                    + Math.abs(localNormal.f_82479_) * half.f_82479_ + Math.abs(localNormal.f_82480_) * half.f_82480_
                    + Math.abs(localNormal.f_82481_) * half.f_82481_);
        }
        // A candidate closer than the reach plus margins is pushed straight out to that distance.
        // Height is left unchanged.
        required = required + 0.10 + LAMP_RADIUS + 0.06 + padding;
        return distance < required ? candidate.m_82549_(horizontal.m_82490_(required - distance)) : candidate;
    }

    // Limits how far around the player the goal may swing in one step.
    private Vec3 route(Vec3 goal, Vec3 inertia) {
        // Angles are measured around the player in the horizontal plane, from where inertia alone
        // would carry the lamp.
        Vec3 current = lamp.m_82549_(inertia).m_82546_(player);
        Vec3 wanted = goal.m_82546_(player);
        double currentAngle = Math.atan2(current.f_82481_, current.f_82479_);
        double wantedAngle = Math.atan2(wanted.f_82481_, wanted.f_82479_);
        double turn = angle(wantedAngle - currentAngle);
        // Turns up to 0.22 radians pass through unchanged. Larger ones move only 0.38 radians per
        // substep along a circle, so a 1.0 radian turn advances just 0.38. The radius is the
        // larger of the two radii, so the lamp swings around the player instead of passing through
        // it.
        if (Math.abs(turn) <= 0.22) {
            return goal;
        }
        double step = clamp(turn, -0.38, 0.38);
        double radius = Math.max(Math.hypot(current.f_82479_, current.f_82481_), Math.hypot(wanted.f_82479_, wanted.f_82481_));
        double nextAngle = currentAngle + step;
        Vec3 next = vec(player.f_82479_ + radius * Math.cos(nextAngle), goal.f_82480_,
                player.f_82481_ + radius * Math.sin(nextAngle));
        return safeHorizontal(next, 0.07);
    }

    // Hermite spline along ARC, dwelling at each end of a 72-second cycle.
    private static Vec3 arc(double time) {
        double local = time % 72.0;
        // The 72-second cycle holds at the first point until 22 seconds, eases to the last point
        // by 29, holds until 57, eases back by 64 and then holds again. For example, local time
        // 25.5 gives ease(0.5) = 0.5, which falls on ARC[2].
        double active = local < 22.0 ? 0.0
                : local < 29.0 ? ease((local - 22.0) / 7.0)
                        : local < 57.0 ? 1.0
                                : local < 64.0 ? 1.0 - ease((local - 57.0) / 7.0) : 0.0;
        double parameter = active * (ARC.length - 1);
        // Clamping the index keeps active = 1 on the last segment with f = 1, which returns the
        // final point exactly.
        int index = Math.min(ARC.length - 2, (int) parameter);
        double f = parameter - index;
        Vec3 p1 = ARC[index], p2 = ARC[index + 1];
        // Missing neighbours at either end are mirrored through the endpoint, so the end tangents
        // follow the first and last segments.
        Vec3 p0 = index > 0 ? ARC[index - 1] : p1.m_82490_(2.0).m_82546_(p2);
        Vec3 p3 = index + 2 < ARC.length ? ARC[index + 2] : p2.m_82490_(2.0).m_82546_(p1);
        // Tangents are 0.35 times the span across neighbours, a flatter curve than a Catmull-Rom
        // tangent of 0.5.
        Vec3 m1 = p2.m_82546_(p0).m_82490_(0.35);
        Vec3 m2 = p3.m_82546_(p1).m_82490_(0.35);
        return p1.m_82490_(2.0 * f * f * f - 3.0 * f * f + 1.0)
                .m_82549_(m1.m_82490_(f * f * f - 2.0 * f * f + f))
                .m_82549_(p2.m_82490_(-2.0 * f * f * f + 3.0 * f * f))
                .m_82549_(m2.m_82490_(f * f * f - f * f));
    }

    /**
     * Value noise: hashes for the two integer cells around the time are blended with ease(). The
     * result stays in [0, 1) and is continuous in time.
     */
    private static double noise(double time, int salt) {
        int cell = (int) Math.floor(time);
        return mix(hash(cell, salt), hash(cell + 1, salt), ease(time - cell));
    }

    /**
     * Returns the fractional part of a scaled sine, in [0, 1), that is fixed for each cell and
     * salt pair.
     */
    private static double hash(int value, int salt) {
        double input = value * 127.1 + salt * 311.7;
        double output = Math.sin(input) * 43758.5453;
        return output - Math.floor(output);
    }

    public static double mix(double a, double b, double t) {
        return a + (b - a) * t;
    }

    public static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Smoothstep. For example, smooth(5, 30, 17.5) = 0.5, and values outside the edges give 0 or
     * 1.
     */
    private static double smooth(double edge0, double edge1, double value) {
        value = clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Quintic ease whose first and second derivatives are zero at both ends; the input is clamped
     * to [0, 1] first.
     */
    private static double ease(double value) {
        value = clamp(value, 0.0, 1.0);
        return value * value * value * (value * (value * 6.0 - 15.0) + 10.0);
    }

    /**
     * Wraps any angle into [−π, π]. For example, 3π/2 becomes −π/2, so turns always take the short
     * way round.
     */
    private static double angle(double value) {
        return Math.atan2(Math.sin(value), Math.cos(value));
    }

    /**
     * Compares squared lengths to avoid a square root when no clamping is needed. For example, a
     * length of 10 with limit 7 is scaled by 0.7.
     */
    private static Vec3 limit(Vec3 vector, double limit) {
        double length = vector.m_82556_();
        return length > limit * limit ? vector.m_82490_(limit / Math.sqrt(length)) : vector;
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }

    /**
     * Rotates about the vertical axis by yaw, leaving y unchanged.
     */
    private static Vec3 rotate(Vec3 vector, double yaw) {
        return vec(vector.f_82479_ * Math.cos(yaw) + vector.f_82481_ * Math.sin(yaw), vector.f_82480_,
                vector.f_82481_ * Math.cos(yaw) - vector.f_82479_ * Math.sin(yaw));
    }

    /**
     * Goes through single-precision Vector3f, so results carry float rounding.
     */
    private static Vec3 transform(Vec3 vector, Quaternionf rotation) {
        Vector3f result = rotation.transform(new Vector3f((float) vector.f_82479_,
                (float) vector.f_82480_, (float) vector.f_82481_));
        return vec(result.x, result.y, result.z);
    }

    private static Vec3 vec(double x, double y, double z) {
        return new Vec3(x, y, z);
    }
}

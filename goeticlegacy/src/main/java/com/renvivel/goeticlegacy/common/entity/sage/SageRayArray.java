/*
 * Runs one sixfold ray attack for a SageEntity. On each server tick it checks that the sage still
 * holds the same spell and action. It then spreads six rays, 60 degrees apart around the vertical
 * axis, from the locked direction, and turns them slowly over a 240-tick window. It traces each
 * ray, publishes the paths for rendering, and pulses damage on every tenth tick. tick returns
 * false when the lock breaks, before start, or when publishing fails.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

final class SageRayArray {
    private final SageBeamService.Snapshot lock;
    private final long start;
    private final float facingYaw;
    private long lastPulse = Long.MIN_VALUE;
    /**
     * Updated on every valid tick, so the 4-block limit applies per tick rather than to the cast
     * position.
     */
    private Vec3 lastCasterPosition;
    SageRayArray(final SageBeamService.Snapshot lock, final long start, final float facingYaw) {
        this.lock = lock;
        this.start = start;
        this.facingYaw = facingYaw;
        this.lastCasterPosition = lock.casterAnchor();
    }
    /**
     * The starting yaw plus the sweep: 100 ticks after start adds 35 degrees, and the sweep stops
     * at 84 degrees.
     */
    float facingYaw(final long now) { return this.facingYaw + (float) rotationDegrees(now - this.start); }
    /**
     * Elapsed time is clamped to 0 through 240, then multiplied by 0.35 degrees per tick.
     */
    static double rotationDegrees(final long elapsed) { return Math.max(0L, Math.min(elapsed, 240L)) * 0.35; }
    /**
     * Rejects a null or non-finite base, one failing the horizontal-length check, and any elapsed
     * time outside 0 through 239. Each ray keeps the normalized base's vertical part and rotates
     * its horizontal part, so a base of (1, 0, 0) at elapsed 0 gives (1, 0, 0), (0.5, 0, 0.866),
     * and so on.
     */
    static List<Vec3> directions(final Vec3 base, final long elapsed) {
        if (base == null || !Double.isFinite(base.m_82556_()) || base.m_165925_() < 1.0E-4
            || elapsed < 0L || elapsed >= 240L) throw new IllegalArgumentException("invalid sixfold ray plan");
        final Vec3 forward = base.m_82541_();
        final var result = new ArrayList<Vec3>(6);
        final double offset = Math.toRadians(rotationDegrees(elapsed));
        for (int index = 0; index < 6; ++index) {
            final double angle = offset + index * Math.PI / 3.0;
            result.add(new Vec3(
                forward.f_82479_ * Math.cos(angle) - forward.f_82481_ * Math.sin(angle),
                forward.f_82480_,
                forward.f_82479_ * Math.sin(angle) + forward.f_82481_ * Math.cos(angle)
            ));
        }
        return List.copyOf(result);
    }
    static boolean damaging(final long elapsed) { return elapsed >= 0L && elapsed < 240L; }
    boolean tick(final ServerLevel level, final SageEntity sage, final long now) {
        if (sage.currentSpell() != SageSpellId.SIXFOLD_RAY_ARRAY || sage.m_21525_()
            || !sage.m_6084_() || sage.actionStartGameTime() != this.lock.actionStart()
            || sage.m_20182_().m_82557_(this.lastCasterPosition) > 16.0D) return false;
        this.lastCasterPosition = sage.m_20182_();
        // Measured from this array's own start, not the action start held in the lock.
        final long elapsed = now - this.start;
        if (elapsed < 0L) return false;
        if (!damaging(elapsed)) {
            // After the 240-tick window the drawn rays are cleared, but tick still returns true.
            sage.clearBeamProjection();
            return true;
        }
        final Vec3 orb = SageStaffOrigin.beam(sage);
        final List<SageBeamService.Snapshot> rays = directions(this.lock.direction(), elapsed).stream()
            .map(direction -> new SageBeamService.Snapshot(this.lock.caster(), this.lock.actionStart(), sage.m_20182_(),
                orb, direction, this.lock.context(), this.lock.target(), now)).toList();
        final List<SageBeamService.Path> paths = rays.stream().map(ray -> SageBeamService.trace(level, sage, ray)).toList();
        if (!sage.publishRayArray(new SageRayArrayProjection(paths, this.start, this.start + 240L))) return false;
        // Pulses at elapsed 0, 10, and so on up to 230, for 24 pulses in all. The lastPulse check
        // blocks a repeat within one tick, and all six rays share one receipt tag.
        if (elapsed % 10L == 0L && this.lastPulse != now) {
            final var receipt = new CompoundTag();
            for (int i = 0; i < rays.size(); ++i) SageBeamService.pulse(level, sage, rays.get(i), paths.get(i), receipt);
            this.lastPulse = now;
        }
        return true;
    }
}

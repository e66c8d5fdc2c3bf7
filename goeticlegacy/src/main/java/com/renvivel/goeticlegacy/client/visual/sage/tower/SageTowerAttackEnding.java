/*
 * Keeps a snapshot of each attacking orb's last beam so the beam can fade for DRAIN_TICKS after
 * its end instead of vanishing. Each frame, update scans the level and keeps at most eight nearby
 * ATTACK orbs that have a matching controller node. It drops stale snapshots and rewrites them
 * while the beam is live. tail hands a snapshot to the renderer only once the beam has ended and
 * the drain window is still open. The map and owning level are static, shared by all callers, and
 * reset whenever update receives a different level.
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

public final class SageTowerAttackEnding {
    public static final double DRAIN_TICKS = 6.0;
    /**
     * Level the stored paths belong to; tail rejects any orb whose m_9236_ differs from it.
     */
    private static ClientLevel owner;
    /**
     * Keyed by the orb's m_20148_ id; entries not touched by the latest update are removed at its
     * end.
     */
    private static final Map<UUID, Tracked> PATHS = new HashMap<>();

    public record Path(long charge,long release,long end,Vec3 start,Vec3 target){
        /**
         * Smoothed drain fraction: 0 at end, 1 at end + 6 ticks, and 0.5 at end + 3.
         */
        public double progress(double now){ return SageTowerCasting.smooth((now-end)/DRAIN_TICKS); }
        public Vec3 drainedStart(double now){ return start.m_165921_(target,progress(now)); }
        /**
         * Width follows (1 − p)^0.65, so it stays above the gain: at p = 0.5 width is about 0.64
         * while gain is 0.5.
         */
        public float width(double now){ return (float)Math.pow(1.0-progress(now),0.65); }
        public float gain(double now){ return (float)(1.0-progress(now)); }
    }

    private record Tracked(Path path,SageArcaneTowerNodeEntity entity,UUID tower,UUID ownerId,UUID phase,UUID core,long expiry){
        boolean matches(SageArcaneTowerNodeEntity orb){
            // Requires the very same entity instance, not just an equal id, plus unchanged
            // identity fields and expiry.
            return entity==orb&&Objects.equals(tower,orb.towerId())&&Objects.equals(ownerId,orb.ownerId())&&
                    Objects.equals(phase,orb.phaseId())&&Objects.equals(core,orb.coreEntityId())&&expiry==orb.expiresAt();
        }
    }

    private SageTowerAttackEnding(){}

    public static void clear(){ PATHS.clear(); owner=null; }
    public static void remove(UUID id){ PATHS.remove(id); }
    public static boolean retain(Path path,long charge,long release,long end,double now){
        // Holds from release until 6 ticks past end, if the orb reports the same timings or has
        // begun a new cycle. That new cycle must charge at or after the old end and release later
        // than now. With end 100 and now 103, a new charge at 104 releasing at 120 keeps the old
        // tail.
        return end>0L&&now>=path.release()&&now<path.end()+DRAIN_TICKS&&(charge==path.charge()&&release==path.release()&&end==path.end()||charge>=path.end()&&release>now);
    }

    public static void update(ClientLevel level, Vec3 camera, double now) {
        // A different level invalidates every stored path.
        if (owner != level) { clear(); owner = level; }
        var nodes = new ArrayList<SageArcaneTowerNodeEntity>();
        for (var e : level.m_104735_()) if (e instanceof SageArcaneTowerNodeEntity n) nodes.add(n);
        var seen = new HashSet<UUID>();
        // Orb candidates must be valid, in ATTACK mode, and have m_20238_ to the camera of at most
        // 96*96. They are taken nearest first, capped at eight.
        var orbs = nodes.stream()
                .filter(n -> n.role() == SageArcaneTowerNodeEntity.Role.ORB && valid(n, now)
                        && "ATTACK".equals(n.mode()) && n.m_20238_(camera) <= 96.0 * 96.0)
                .sorted(Comparator.comparingDouble(n -> n.m_20238_(camera)))
                .limit(8L).toList();
        for (var orb : orbs) {
            var core = SageTowerFrames.controllers(nodes.stream().filter(n -> valid(n, now)).toList())
                    .stream().filter(n -> Objects.equals(n.coreEntityId(), orb.coreEntityId()) && valid(n, now)
                            && Objects.equals(n.towerId(), orb.towerId()) && Objects.equals(n.ownerId(), orb.ownerId())
                            && Objects.equals(n.phaseId(), orb.phaseId()) && n.expiresAt() == orb.expiresAt()
                            && n.mode().equals(orb.mode()))
                    .findFirst().orElse(null);
            // An orb without a matching controller is not marked seen, so its path is removed at
            // the end.
            if (core == null) continue;
            UUID id = orb.m_20148_();
            seen.add(id);
            var old = PATHS.get(id);
            // An old snapshot survives only when the orb is unchanged and its current timings
            // still satisfy retain.
            if (old != null && (!old.matches(orb)
                    || !retain(old.path(), orb.chargeStart(), orb.beamStart(), orb.beamUntil(), now))) PATHS.remove(id);
            // While the beam is live the snapshot is rewritten on every update, so the drain
            // starts from the origin and end the orb reported last.
            if (orb.chargeStart() > 0L && orb.beamStart() > orb.chargeStart() && now >= orb.beamStart() && now < orb.beamUntil()) {
                PATHS.put(id, new Tracked(new Path(orb.chargeStart(), orb.beamStart(), orb.beamUntil(),
                        orb.beamOrigin(), orb.beamEnd()), orb, orb.towerId(), orb.ownerId(), orb.phaseId(),
                        orb.coreEntityId(), orb.expiresAt()));
            }
        }
        // Drops paths of orbs that were out of range, beyond the nearest eight, without a
        // controller or gone.
        PATHS.keySet().retainAll(seen);
    }

    private static boolean valid(SageArcaneTowerNodeEntity n, double now) {
        // A node counts only with tower, owner and phase ids set, a positive availableUntil and an
        // expiresAt still ahead of now.
        return n.m_6084_() && !n.m_213877_() && !n.m_20145_() && n.towerId() != null && n.ownerId() != null
                && n.phaseId() != null && n.availableUntil() > 0L && n.expiresAt() > now;
    }

    public static Path tail(SageArcaneTowerNodeEntity orb, double now) {
        if (owner != orb.m_9236_()) return null;
        var tracked = PATHS.get(orb.m_20148_());
        Path p = tracked != null && tracked.matches(orb) ? tracked.path() : null;
        // Returns nothing before the beam's end tick; during the beam SageTowerCasting reads the
        // live cast from the orb itself.
        return p != null && now >= p.end()
                && retain(p, orb.chargeStart(), orb.beamStart(), orb.beamUntil(), now) ? p : null;
    }
}

/*
 * Turns tower frames into the casts active at time now. For each frame, collect takes the first
 * ORB node and adds attack casts from the orb's live beam timing and from SageTowerAttackEnding's
 * tail. Only in SUMMON mode does it add summon casts from the core's gates and from the owner
 * sage's statue gates. Cast stores the start, release and end times, and smooth eases a clamped
 * fraction.
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageStatueSummonService;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class SageTowerCasting {
    public enum Kind { ACTIVATE, ATTACK, SUMMON }

    /**
     * Elapsed values are differences divided by 20: with start 100 and now 140, age is 2.0; with
     * release 160, releaseAge is 3.0.
     */
    public record Cast(SageTowerFrames.Frame frame, SageArcaneTowerNodeEntity orb, Kind kind, long start, long release, long end, Vec3 target) {
        public double age(double now) {
            return (now - start) / 20D;
        }

        public double releaseAge() {
            return (release - start) / 20D;
        }
    }

    private SageTowerCasting() {}

    public static List<Cast> collect(ClientLevel level, List<SageTowerFrames.Frame> frames, double now) {
        ArrayList<Cast> result = new ArrayList<>();
        for (SageTowerFrames.Frame frame : frames) {
            SageArcaneTowerNodeEntity orb = frame.nodes().stream()
                    .filter(n -> n.role() == SageArcaneTowerNodeEntity.Role.ORB)
                    .findFirst()
                    .orElse(null);
            // Needs chargeStart above zero, strictly increasing charge, beam and until times, and
            // now in [chargeStart, beamUntil). Charge 100, beam 160 and until 200 match now from
            // 100 up to just under 200.
            if (orb != null
                    && "ATTACK".equals(frame.core().mode())
                    && orb.chargeStart() > 0L
                    && orb.beamStart() > orb.chargeStart()
                    && orb.beamUntil() > orb.beamStart()
                    && now >= orb.chargeStart()
                    && now < orb.beamUntil())
                result.add(new Cast(frame, orb, Kind.ATTACK, orb.chargeStart(), orb.beamStart(), orb.beamUntil(), orb.beamEnd()));
            // The tail is checked whatever the mode and whether or not a live beam cast was added,
            // so one frame can yield two ATTACK casts.
            SageTowerAttackEnding.Path tail = orb == null ? null : SageTowerAttackEnding.tail(orb, now);
            if (tail != null)
                result.add(new Cast(frame, orb, Kind.ATTACK, tail.charge(), tail.release(), tail.end(), tail.target()));
            if (!"SUMMON".equals(frame.core().mode()))
                continue;
            // With no ORB node, the core itself is stored as the cast's node.
            if (orb == null)
                orb = frame.core();
            for (SageStatueSummonService.Gate gate : frame.core().summonGates()) {
                // Summon release is fixed at gate start plus 60.
                if (SageTowerFunctions.towerGate(frame.core().towerId(), gate, now))
                    result.add(new Cast(frame, orb, Kind.SUMMON, gate.start(), gate.start() + 60L, gate.end(),
                            SageStatueSummonService.circleCenter(gate).m_82520_(0D, 0.045D, 0D)));
            }
            // Only the first sage that matches the owner id and passes every state check
            // contributes. Its statue gates use towerGate with the extra 120 argument, and the
            // break ends the scan.
            for (Entity entity : level.m_104735_()) {
                if (entity instanceof SageEntity sage
                        && sage.m_20148_().equals(frame.core().ownerId())
                        && sage.m_6084_()
                        && !sage.m_213877_()
                        && !sage.m_20145_()
                        && sage.isCombatPhase()) {
                    for (SageStatueSummonService.Gate gate : sage.statueGates()) {
                        if (SageTowerFunctions.towerGate(frame.core().towerId(), gate, now, 120))
                            result.add(new Cast(frame, orb, Kind.SUMMON, gate.start(), gate.start() + 60L, gate.end(),
                                    SageStatueSummonService.circleCenter(gate).m_82520_(0D, 0.045D, 0D)));
                    }
                    break;
                }
            }
        }
        // The returned list is an unmodifiable copy.
        return List.copyOf(result);
    }

    /**
     * Clamps to [0,1], then applies 3t² − 2t³: 0.25 gives 0.15625, 0.5 gives 0.5, negatives give 0
     * and values above 1 give 1.
     */
    public static double smooth(double value) {
        double t = Math.max(0D, Math.min(1D, value));
        return t * t * (3D - 2D * t);
    }
}

/*
 * Builds the list of spell casts to draw for each tower frame. It reads live attack beams from the
 * tower's orb node and attack drain tails from SageTowerAttackEnding. Summon circles come from
 * gates of the controller node and of its owning sage. Each Cast carries a start, release and end
 * tick plus a world target, and age and releaseAge divide ticks by 20. Drain tails only appear
 * when SageTowerAttackEnding.update ran earlier in the same frame.
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageStatueSummonService;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

public final class SageTowerCasting {
    private SageTowerCasting(){}
    public enum Kind{ACTIVATE,ATTACK,SUMMON}
    public record Cast(SageTowerFrames.Frame frame,SageArcaneTowerNodeEntity orb,Kind kind,long start,long release,long end,Vec3 target){
        /**
         * Ticks divided by 20: with start 100 and now 140 this gives 2.0.
         */
        public double age(double now){return (now-start)/20.0;}
        public double releaseAge(){return (release-start)/20.0;}
    }

    public static List<Cast> collect(ClientLevel level, List<SageTowerFrames.Frame> frames, double now) {
        ArrayList<Cast> result = new ArrayList<>();
        for (var frame : frames) {
            SageArcaneTowerNodeEntity orb = frame.nodes().stream().filter(n -> n.role() == SageArcaneTowerNodeEntity.Role.ORB).findFirst().orElse(null);
            // A live attack needs chargeStart < beamStart < beamUntil and now inside [chargeStart,
            // beamUntil); with 100, 120 and 160 it covers now from 100 up to just below 160.
            if (orb != null && "ATTACK".equals(frame.core().mode()) && orb.chargeStart() > 0L
                    && orb.beamStart() > orb.chargeStart() && orb.beamUntil() > orb.beamStart()
                    && now >= orb.chargeStart() && now < orb.beamUntil())
                result.add(new Cast(frame, orb, Kind.ATTACK, orb.chargeStart(), orb.beamStart(), orb.beamUntil(), orb.beamEnd()));
            // The drain tail is checked even after a live attack was added. A new charge that
            // begins while the previous beam is still draining therefore yields two ATTACK casts
            // for the same frame.
            SageTowerAttackEnding.Path drain = orb == null ? null : SageTowerAttackEnding.tail(orb, now);
            if (drain != null) result.add(new Cast(frame, orb, Kind.ATTACK, drain.charge(), drain.release(), drain.end(), drain.target()));
            if (!"SUMMON".equals(frame.core().mode())) continue;
            // Summon casts fall back to the controller node so Cast.orb is never null.
            if (orb == null) orb = frame.core();
            // Gates from the controller node, then the first matching gate of the owning sage.
            for (var gate : frame.core().summonGates())
                if (SageTowerFunctions.towerGate(frame.core().towerId(), gate, now))
                    result.add(new Cast(frame, orb, Kind.SUMMON, gate.start(), gate.start() + 60L, gate.end(), SageStatueSummonService.circleCenter(gate).m_82520_(0.0, 0.045, 0.0)));
            // Only the first sage whose id equals the controller's ownerId is examined, and at
            // most one of its gates is added. That sage contributes nothing when its entity checks
            // fail or isCombatPhase is false.
            for (var e : level.m_104735_()) if (e instanceof SageEntity sage && sage.m_20148_().equals(frame.core().ownerId())
                    && sage.m_6084_() && !sage.m_213877_() && !sage.m_20145_() && sage.isCombatPhase()) {
                for (var gate : sage.statueGates()) if (SageTowerFunctions.towerGate(frame.core().towerId(), gate, now)) {
                    result.add(new Cast(frame, orb, Kind.SUMMON, gate.start(), gate.start() + 60L, gate.end(), SageStatueSummonService.circleCenter(gate).m_82520_(0.0, 0.045, 0.0)));
                    break;
                }
                break;
            }
        }
        // Returns an unmodifiable copy of the collected casts.
        return List.copyOf(result);
    }

    /**
     * Clamps to [0, 1], then applies 3t² − 2t³: 0.25 maps to 0.15625 and 0.5 stays 0.5.
     */
    public static double smooth(double value){ double t=Math.max(0d,Math.min(1d,value)); return t*t*(3d-2d*t); }
}

/*
 * Tracks player-cast starfall scenes within 128 units of the camera, one Charge per scene UUID,
 * and draws a seal at the caster's head each frame. Each call marks which scenes are still
 * present, records a stop time when charging ends, and treats a scene that vanished mid-charge as
 * cancelled. It then samples PlayerSealTimeline and passes the frame to SageSealVisuals. All state
 * is static and is cleared whenever the client level changes.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

final class PlayerSealVisuals {
    /**
     * Keyed by scene UUID; the insertion order makes submission follow first-seen order.
     */
    private static final Map<UUID, Charge> CHARGES = new LinkedHashMap<>();
    private static ClientLevel world;

    private static final class Charge {
        final UUID owner;
        final int ownerEntityId;
        final long start;
        final float duration;
        /**
         * Stop time in ticks; NaN means the charge is still running.
         */
        double stop = Double.NaN;
        boolean seen;
        boolean cancelled;

        Charge(SageStarfallEntity scene, int ownerEntityId) {
            owner = scene.casterId();
            this.ownerEntityId = ownerEntityId;
            start = scene.chargeStart();
            duration = scene.chargeTicks() / 20.0F;
        }
    }

    private PlayerSealVisuals() {
    }

    static void clear() {
        CHARGES.clear();
        world = null;
    }

    static void submit(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // A level change, including leaving to no level, drops every charge, so charges never
        // carry across levels.
        if (mc.f_91073_ != world) {
            clear();
            world = mc.f_91073_;
        }
        if (world == null) return;

        // Game time in ticks plus the partial tick; the start and stop fields use the same tick
        // scale.
        double now = world.m_46467_() + (double) event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        Matrix4f vp = new Matrix4f(event.getProjectionMatrix())
                .rotateX((float) Math.toRadians(event.getCamera().m_90589_()))
                .rotateY((float) Math.toRadians(event.getCamera().m_90590_() + 180.0F));

        // Mark and sweep: every charge is unmarked here, and the entity scan re-marks the ones
        // whose scene still exists.
        for (Charge charge : CHARGES.values()) charge.seen = false;
        for (Entity entity : world.m_104735_()) {
            if (!(entity instanceof SageStarfallEntity scene) || !scene.playerCast()
                    || scene.casterId() == null || scene.m_20238_(camera) > 128.0 * 128.0) continue;
            Charge charge = CHARGES.get(scene.m_20148_());
            if (charge == null) {
                // New charges need an active charging scene with positive ticks, room below 32
                // entries, and a start that is not stale; with chargeTicks 60, a scene older than
                // 100 ticks is ignored.
                if (!scene.charging() || scene.chargeTicks() <= 0 || CHARGES.size() >= 32
                        || now - scene.chargeStart() > scene.chargeTicks() + 40L) continue;
                Player owner = world.m_46003_(scene.casterId());
                if (owner == null || !owner.m_6084_()) continue;
                charge = new Charge(scene, owner.m_19879_());
                CHARGES.put(scene.m_20148_(), charge);
            }
            charge.seen = true;
            // A scene that stops charging while still present keeps cancelled false, so it plays
            // the completion tail.
            if (!scene.charging() && Double.isNaN(charge.stop)) charge.stop = now;
        }

        Iterator<Charge> iterator = CHARGES.values().iterator();
        while (iterator.hasNext()) {
            Charge charge = iterator.next();
            Player owner = world.m_46003_(charge.owner);
            // A charge is dropped if its owner is gone or dead, now resolves to a different entity
            // id, is out of range, or the clock is earlier than the start.
            if (owner == null || !owner.m_6084_() || owner.m_19879_() != charge.ownerEntityId
                    || owner.m_20238_(camera) > 128.0 * 128.0 || now < charge.start) {
                iterator.remove();
                continue;
            }
            // A scene that vanished before charging stopped is treated as cancelled, with the stop
            // time set to now.
            if (!charge.seen && Double.isNaN(charge.stop)) {
                charge.stop = now;
                charge.cancelled = true;
            }
            float tail = charge.cancelled ? PlayerSealTimeline.CANCEL_TAIL : PlayerSealTimeline.COMPLETE_TAIL;
            // -1 tells the timeline that the charge has not stopped.
            float stoppedFor = Double.isNaN(charge.stop) ? -1.0F : (float) ((now - charge.stop) / 20.0);
            // Removal once the tail has played out, or as a safety cap 40 ticks past the full
            // duration.
            if (stoppedFor >= tail || now - charge.start > charge.duration * 20.0F + 40.0F) {
                iterator.remove();
                continue;
            }

            float age = (float) ((now - charge.start) / 20.0);
            // After a stop, the age is frozen at the stop moment so the timeline holds its pose
            // while the tail plays.
            float stoppedAge = Double.isNaN(charge.stop) ? age : (float) ((charge.stop - charge.start) / 20.0);
            PlayerSealTimeline.Frame frame = PlayerSealTimeline.sample(
                    age, charge.duration, stoppedAge, stoppedFor, charge.cancelled);
            Vec3 position = owner.m_20318_(event.getPartialTick());
            // Head position relative to the camera, using the interpolated position plus the
            // owner's m_20192_() offset.
            Matrix4f head = new Matrix4f().translation(
                    (float) (position.f_82479_ - camera.f_82479_),
                    (float) (position.f_82480_ + owner.m_20192_() - camera.f_82480_),
                    (float) (position.f_82481_ - camera.f_82481_));
            // Set only when the owner is mc.m_91288_() and the options check passes.
            boolean inside = owner == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_();
            SageSealVisuals.submitPlayerHead(vp, head, (float) (now / 20.0), age, frame, inside);
        }
    }
}

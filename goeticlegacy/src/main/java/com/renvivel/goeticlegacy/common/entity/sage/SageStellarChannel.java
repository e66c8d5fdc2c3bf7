/*
 * Drives a meteor barrage at one locked target UUID: each tick it checks the target, eases its yaw
 * toward the Sage's, and launches at most one meteor from a formation slot anchored on the Sage. A
 * failed check or reaching the window's end stops the channel and sends one final cancelled
 * snapshot.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.common.axis.AxisMeteorFall;
import com.renvivel.goeticlegacy.common.axis.AxisStellarFormation;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.axis.PacketStellarCharge;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side state for one stellar channel: it owns the elapsed-tick clock,
 * consumes at most one shot per server tick, and publishes charge snapshots,
 * including completion and cancellation, to tracking clients.
 */
final class SageStellarChannel {
    final UUID target;
    final GeomancyCastContext context;
    final long started;
    final int duration;
    /**
     * Long.MIN_VALUE lets the first valid time pass the time <= lastConsumed test.
     */
    private long lastConsumed = Long.MIN_VALUE;
    private float yaw;
    /**
     * Once set by cancel, complete() stays true and later cancels send nothing.
     */
    private boolean stopped;

    SageStellarChannel(UUID target, GeomancyCastContext context, long started,
                       int duration, float yaw) {
        this.target = Objects.requireNonNull(target);
        this.context = Objects.requireNonNull(context);
        // Windows of 30 ticks or less are refused, along with a negative start or a non-finite
        // yaw.
        if (started < 0L || duration <= 30
                || !Float.isFinite(yaw)) throw new IllegalArgumentException("invalid stellar window");
        this.started = started;
        this.duration = duration;
        this.yaw = yaw;
    }

    /**
     * A tick counts as consumed even when it yields no slot, so a repeat call for the same time
     * returns -1. A slot is returned only if canComplete accepts its birth time against duration.
     */
    int consumeShot(long time) {
        if (stopped || time < started || time <= lastConsumed || complete(time)) return -1;
        lastConsumed = time;
        int age = (int) (time - started);
        int slot = AxisStellarFormation.slotForCastTime(age);
        return slot >= 0 && AxisStellarFormation.canComplete(
                AxisStellarFormation.birthAt(age, slot), duration) ? slot : -1;
    }

    /**
     * With started 100 and duration 40, this holds from time 140 onward.
     */
    boolean complete(long time) { return stopped || time - started >= duration; }

    void publishStart(SageEntity sage) { project(sage, 0, -1, false); }

    boolean tick(SageEntity sage, ServerLevel level, LivingEntity locked, long time) {
        if (complete(time) || !sage.isValidCastTarget(locked) || !target.equals(locked.m_20148_())) {
            cancel(sage);
            return false;
        }
        // Each tick yaw closes 30% of the gap to m_146908_, measured after Mth.m_14177_.
        yaw += Mth.m_14177_(sage.m_146908_() - yaw) * 0.30F;
        int bornSlot = consumeShot(time);
        int spirit = -1;
        if (bornSlot >= 0) {
            Vec3 origin = AxisStellarFormation.anchor(sage.m_20182_(), sage.m_20206_(), yaw, bornSlot);
            Vec3 aim = locked.m_20191_().m_82399_();
            // Aims from the slot anchor toward the centre of the target's box; a non-negative
            // result is passed to clients in the snapshot.
            spirit = AxisMeteorFall.launchBoss(level, sage, origin, aim.m_82546_(origin),
                    context, 11.0F, 1.8D, 1.5D, 100);
        }
        int age = (int) (time - started);
        // Snapshots are sent on launch ticks and otherwise on even ages, never at age 0, which
        // publishStart already sends.
        if (age > 0 && (spirit >= 0 || age % 2 == 0)) project(sage, age, spirit, false);
        return true;
    }

    void cancel(SageEntity sage) {
        if (stopped) return;
        stopped = true;
        // The age is clamped to 0..duration, so a cancel before the start or after the end still
        // reports a value inside the window.
        int age = (int) Math.max(0L, Math.min(duration, sage.m_9236_().m_46467_() - started));
        project(sage, age, -1, true);
    }

    private void project(SageEntity sage, int age, int spirit, boolean cancelled) {
        // Nothing is sent off a server level; packets go only to clients tracking the Sage.
        if (!(sage.m_9236_() instanceof ServerLevel level)) return;
        ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY.with(() -> sage),
                new PacketStellarCharge(level.m_46472_().m_135782_(), sage.m_20148_(), started,
                        age, duration, yaw, spirit, cancelled));
    }
}

/*
 * Streams one cast instance's combat events to the players the chunk map reports for chunks in a
 * fixed box. Calling observe with a current snapshot body refreshes the observer set: newcomers
 * receive the snapshot and departed players receive a TRACKING_LOST end. emit numbers each new
 * event and forwards it to the current observers. end or trackingLost closes the stream, after
 * which all four public operations do nothing. Observers are stored as UUIDs and looked up on the
 * server for every send, and a player now in another level is skipped.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.axis.PacketAxisCombat;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

public final class AxisCombatStream {
    public final ServerLevel level;
    public final UUID castId;
    public final UUID instanceId;
    private final AABB bounds;
    private final Set<UUID> observers = new HashSet<>();
    /**
     * Event counter written into each Header's eventIndex. It starts at the constructor's seed,
     * raised to 1 if smaller, so seeds of 0 and -5 both start it at 1.
     */
    private long sequence;
    private boolean closed;
    /**
     * Every emitted body is passed to record first. When a RiftPlan snapshot reaches a new
     * observer, the bodies from riftReplay.snapshot() are sent right after it.
     */
    private final AxisRiftReplay riftReplay = new AxisRiftReplay();

    public AxisCombatStream(final ServerLevel level, final UUID castId, final UUID instanceId, final AABB bounds, final long seed) {
        this.level = level;
        this.castId = castId;
        this.instanceId = instanceId;
        this.bounds = bounds;
        sequence = Math.max(1L, seed);
    }

    public long revision() {
        return sequence;
    }

    /**
     * Collects players from the chunk map for each chunk in bounds that passes m_7232_, using the
     * same floor-and-shift chunk math as AxisCombatGeometry.loaded. A player returned for several
     * chunks is counted once because the set ignores duplicates.
     */
    public void observe(final AxisCombatData.Body snapshot) {
        if (closed) {
            return;
        }

        final Set<ServerPlayer> loadedTrackers = new HashSet<>();
        final int minimumChunkX = (int) Math.floor(bounds.f_82288_) >> 4;
        final int maximumChunkX = (int) Math.floor(bounds.f_82291_) >> 4;
        final int minimumChunkZ = (int) Math.floor(bounds.f_82290_) >> 4;
        final int maximumChunkZ = (int) Math.floor(bounds.f_82293_) >> 4;
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; ++chunkX) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; ++chunkZ) {
                if (level.m_7232_(chunkX, chunkZ)) {
                    loadedTrackers.addAll(level.m_7726_().f_8325_.m_183262_(new ChunkPos(chunkX, chunkZ), false));
                }
            }
        }

        // New observers get the snapshot (plus any recorded rift facts); departed ones get a tracking-lost end
        final Set<UUID> trackingNow = new HashSet<>();
        for (final ServerPlayer player : loadedTrackers) {
            trackingNow.add(player.m_20148_());
            // Only players missing from the previous observer set receive the snapshot, so
            // repeated observe calls do not resend it to players already observing.
            if (!observers.contains(player.m_20148_())) {
                send(player, snapshot, true);
                if (snapshot instanceof AxisCombatData.RiftPlan) {
                    for (final AxisCombatData.Body replay : riftReplay.snapshot()) {
                        send(player, replay, true);
                    }
                }
            }
        }

        for (final UUID previous : observers) {
            if (!trackingNow.contains(previous)) {
                // A departed player who is no longer on the server, or is now in another level,
                // gets no message.
                final ServerPlayer lost = level.m_7654_().m_6846_().m_11259_(previous);
                if (lost != null && lost.m_284548_() == level) {
                    send(lost, new AxisCombatData.End(AxisCombatData.Reason.TRACKING_LOST, false, level.m_46467_(), false, 0L), false);
                }
            }
        }

        // The set is replaced wholesale, so a departed player is dropped even when no end message
        // could be delivered.
        observers.clear();
        observers.addAll(trackingNow);
    }

    /**
     * sequence is incremented before sending, so every observer's copy carries the new value, and
     * the same value is returned. For example, starting at 5, emit sends index 6 and returns 6. On
     * a closed stream it returns the current sequence without recording or sending anything.
     */
    public long emit(final AxisCombatData.Body body) {
        if (closed) {
            return sequence;
        }

        riftReplay.record(body);
        ++sequence;
        for (final UUID observerId : observers) {
            final ServerPlayer observer = level.m_7654_().m_6846_().m_11259_(observerId);
            if (observer != null && observer.m_284548_() == level) {
                send(observer, body, false);
            }
        }
        return sequence;
    }

    public void end(final AxisCombatData.Reason reason, final boolean superseded, final boolean burstStarted, final long burstTick) {
        if (closed) {
            return;
        }
        // emit must run before closed is set, because emit does nothing on a closed stream. The
        // End goes out with the next index and the current tick as cancelFromTick.
        emit(new AxisCombatData.End(reason, superseded, level.m_46467_(), burstStarted, burstTick));
        closed = true;
        observers.clear();
    }

    /**
     * Unlike end, this sends the TRACKING_LOST message directly rather than through emit. As a
     * result, sequence does not advance and riftReplay never receives it.
     */
    public void trackingLost() {
        if (closed) {
            return;
        }
        for (final UUID observerId : observers) {
            final ServerPlayer observer = level.m_7654_().m_6846_().m_11259_(observerId);
            if (observer != null && observer.m_284548_() == level) {
                send(observer, new AxisCombatData.End(AxisCombatData.Reason.TRACKING_LOST, false, level.m_46467_(), false, 0L), false);
            }
        }
        closed = true;
        observers.clear();
    }

    /**
     * Snapshot sends from observe reuse the current sequence without incrementing it. The header
     * seed is derived from instanceId alone; the constructor's seed only sets the starting
     * sequence.
     */
    private void send(final ServerPlayer observer, final AxisCombatData.Body body, final boolean snapshot) {
        final AxisCombatData.Header header = new AxisCombatData.Header(
            level.m_46472_().m_135782_(),
            castId,
            instanceId,
            sequence,
            level.m_46467_(),
            instanceId.getMostSignificantBits() ^ instanceId.getLeastSignificantBits(),
            snapshot
        );
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> observer), new PacketAxisCombat(header, body));
    }
}

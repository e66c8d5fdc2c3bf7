/*
 * Streams one effect instance's Body messages to the players tracking the chunks under its bounds.
 * observe recomputes that viewer set: newcomers get a snapshot, plus replayed rift facts when the
 * snapshot is a RiftPlan, and players who left get a TRACKING_LOST End. emit advances the sequence
 * and sends to current observers. end or trackingLost closes the stream, after which every public
 * call does nothing.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.axis.PacketAxisCombat;

import java.util.HashSet;
import java.util.Objects;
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
    /**
     * UUIDs of players who have already received a snapshot. emit reaches only these, so a player
     * gets no live messages until an observe call has included them.
     */
    private final Set<UUID> observers = new HashSet<>();
    /**
     * Starts at max(1, revision), so a revision of 0 or below gives 1. emit increments it before
     * sending, so the first emitted body carries revision + 1.
     */
    private long sequence;
    private boolean closed;
    private AxisCombatData.GravityPresentation gravityPresentation;
    /**
     * Every emitted body is passed to record here, and its snapshot() supplies the bodies resent
     * after a RiftPlan snapshot.
     */
    private final AxisRiftReplay riftReplay = new AxisRiftReplay();

    public AxisCombatStream(ServerLevel level, UUID cast, UUID instance,
                             AABB bounds, long revision) {
        this.level = level;
        this.castId = cast;
        this.instanceId = instance;
        this.bounds = bounds;
        this.sequence = Math.max(1, revision);
    }

    public long revision() { return sequence; }

    /**
     * Re-emits the whole plan only when its presentation differs from the last stored one,
     * compared by record equality. The stored value updates even when the stream is closed and
     * emit sends nothing.
     */
    public void refreshGravityPresentation(AxisCombatData.GravityPlan plan) {
        if (!Objects.equals(gravityPresentation, plan.presentation())) {
            gravityPresentation = plan.presentation();
            emit(plan);
        }
    }

    /**
     * Uses the same floor and >> 4 chunk walk as AxisCombatGeometry.loaded. Only chunks passing
     * m_7232_ contribute players, and a snapshot is sent without advancing the sequence.
     */
    public void observe(AxisCombatData.Body snapshot) {
        if (closed) return;
        Set<ServerPlayer> current = new HashSet<>();
        for (int x = (int) Math.floor(bounds.f_82288_) >> 4;
             x <= (int) Math.floor(bounds.f_82291_) >> 4; ++x) {
            for (int z = (int) Math.floor(bounds.f_82290_) >> 4;
                 z <= (int) Math.floor(bounds.f_82293_) >> 4; ++z) {
                if (level.m_7232_(x, z)) {
                    current.addAll(level.m_7726_().f_8325_
                            .m_183262_(new ChunkPos(x, z), false));
                }
            }
        }
        Set<UUID> ids = new HashSet<>();
        for (ServerPlayer player : current) {
            ids.add(player.m_20148_());
            if (!observers.contains(player.m_20148_())) {
                send(player, snapshot, true);
                if (snapshot instanceof AxisCombatData.RiftPlan) {
                    for (AxisCombatData.Body fact : riftReplay.snapshot()) {
                        send(player, fact, true);
                    }
                }
            }
        }
        // Players who left get a TRACKING_LOST End only if they are still found and still in this
        // level. The stream itself stays open.
        for (UUID id : observers) {
            if (!ids.contains(id)) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
                if (player != null && player.m_284548_() == level) {
                    send(player, new AxisCombatData.End(
                            AxisCombatData.Reason.TRACKING_LOST, false,
                            level.m_46467_(), false, 0), false);
                }
            }
        }
        // The set is replaced wholesale, so the next emit reaches exactly the players found in
        // this pass.
        observers.clear();
        observers.addAll(ids);
    }

    /**
     * The body is recorded and the sequence advanced even with no observers. A closed stream
     * records nothing and returns the sequence unchanged.
     */
    public long emit(AxisCombatData.Body body) {
        if (closed) return sequence;
        riftReplay.record(body);
        ++sequence;
        for (UUID id : observers) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            // Players who are offline or in another level are skipped but stay in observers until
            // the next observe.
            if (player != null && player.m_284548_() == level)
                send(player, body, false);
        }
        return sequence;
    }

    /**
     * The End is emitted before closed is set, because emit does nothing once the stream is
     * closed.
     */
    public void end(AxisCombatData.Reason reason, boolean cancel,
                    boolean burst, long burstIndex) {
        if (closed) return;
        emit(new AxisCombatData.End(reason, cancel, level.m_46467_(),
                burst, burstIndex));
        closed = true;
        observers.clear();
    }

    /**
     * Unlike end, this sends the End directly instead of through emit, so the sequence does not
     * advance and riftReplay does not record it.
     */
    public void trackingLost() {
        if (closed) return;
        for (UUID id : observers) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            if (player != null && player.m_284548_() == level) {
                send(player, new AxisCombatData.End(
                        AxisCombatData.Reason.TRACKING_LOST, false,
                        level.m_46467_(), false, 0), false);
            }
        }
        closed = true;
        observers.clear();
    }

    /**
     * The header is built at send time, so its eventIndex is the current sequence and its
     * serverTick is the current level tick. The packet goes to this one player through
     * PacketDistributor.PLAYER.
     */
    private void send(ServerPlayer player, AxisCombatData.Body body,
                      boolean snapshot) {
        AxisCombatData.Header h = new AxisCombatData.Header(
                level.m_46472_().m_135782_(), castId, instanceId,
                sequence, level.m_46467_(),
                instanceId.getMostSignificantBits()
                        ^ instanceId.getLeastSignificantBits(),
                snapshot);
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(
                () -> player), new PacketAxisCombat(h, body));
    }
}

/*
 * The contract through which a spirit's owner controls its lease. Spawning is a handshake in which
 * beginSpawn is followed by completeSpawn with the outcome. Later calls validate the lease, gate
 * and attempt absorption, and release the spirit with its terminal state. forOwner falls back to
 * Unwired when the owner is not a Provider or returns null, so callers always get a bridge.
 */
package com.renvivel.goeticlegacy.common.entity.earthspirit;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public interface EarthSpiritOwnerBridge {
    /**
     * UNWIRED is the status that the fallback bridge reports.
     */
    enum LeaseStatus {
        LIVE,
        WAIT,
        CONSUMED,
        INVALID,
        UNWIRED
    }

    interface Provider {
        EarthSpiritOwnerBridge earthSpiritOwnerBridge();
    }

    boolean beginSpawn(EarthSpiritLease lease, UUID spiritId);

    void completeSpawn(EarthSpiritLease lease, UUID spiritId, boolean accepted);

    LeaseStatus validate(EarthSpiritEntity spirit);

    boolean absorptionEnabled(EarthSpiritEntity spirit);

    EarthSpiritLifecycle.Absorption tryAbsorb(EarthSpiritEntity spirit);

    /**
     * Defaults to false, so an implementation must override it to let a spirit be consumed this
     * way.
     */
    default boolean consumeForStatue(EarthSpiritEntity spirit) {
        return false;
    }

    void release(EarthSpiritEntity spirit, EarthSpiritLifecycle.State reason);

    static EarthSpiritOwnerBridge forOwner(Entity owner) {
        if (owner instanceof Provider provider) {
            EarthSpiritOwnerBridge bridge = provider.earthSpiritOwnerBridge();
            if (bridge != null) {
                return bridge;
            }
        }
        return Unwired.INSTANCE;
    }

    /**
     * Refuses every spawn, reports UNWIRED, never enables absorption, answers WAIT to tryAbsorb
     * and ignores completeSpawn and release.
     */
    enum Unwired implements EarthSpiritOwnerBridge {
        INSTANCE;

        @Override
        public boolean beginSpawn(EarthSpiritLease lease, UUID spiritId) {
            return false;
        }

        @Override
        public void completeSpawn(EarthSpiritLease lease, UUID spiritId, boolean accepted) {
        }

        @Override
        public LeaseStatus validate(EarthSpiritEntity spirit) {
            return LeaseStatus.UNWIRED;
        }

        @Override
        public boolean absorptionEnabled(EarthSpiritEntity spirit) {
            return false;
        }

        @Override
        public EarthSpiritLifecycle.Absorption tryAbsorb(EarthSpiritEntity spirit) {
            return EarthSpiritLifecycle.Absorption.WAIT;
        }

        @Override
        public void release(EarthSpiritEntity spirit, EarthSpiritLifecycle.State reason) {
        }
    }
}

/*
 * An immutable lease binds a summoned earth spirit to an owner, an encounter, a phase, a dimension
 * and a capacity token until an expiry game time. It is written to NBT, and load returns null
 * instead of a lease for any tag that is malformed or fails validation.
 */
package com.renvivel.goeticlegacy.common.entity.earthspirit;

import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record EarthSpiritLease(UUID ownerId, UUID encounterId, int phaseId,
        String dimension, UUID capacityToken, long expiresAt) {
    /**
     * Requires non-null ids, a dimension that gives a non-null ResourceLocation.m_135820_ result,
     * phase 0 or 2, and an expiry strictly between 0 and Long.MAX_VALUE.
     */
    public boolean isValid() {
        return ownerId != null && encounterId != null && capacityToken != null
                && dimension != null && ResourceLocation.m_135820_(dimension) != null
                && (phaseId == 0 || phaseId == 2)
                && expiresAt > 0L && expiresAt < Long.MAX_VALUE;
    }

    /**
     * The expiry tick itself already counts as expired.
     */
    public boolean isExpired(long gameTime) {
        return gameTime >= expiresAt;
    }

    /**
     * Needs the exact phase; matchesRetainedOwner instead accepts an earlier phase that the active
     * phase still retains.
     */
    public boolean matchesOwner(UUID owner, String ownerDimension, int activePhaseId) {
        return isValid() && ownerId.equals(owner)
                && dimension.equals(ownerDimension)
                && phaseId == activePhaseId;
    }

    // Accepts a lease from an earlier phase whose summons the active phase retains.
    public boolean matchesRetainedOwner(UUID owner, String ownerDimension,
            SagePhase activePhase) {
        // A null active phase always fails.
        return activePhase != null && isValid() && ownerId.equals(owner)
                && dimension.equals(ownerDimension)
                && activePhase.retainsSummonFrom(phaseId);
    }

    /**
     * Key names and value kinds must stay in step with the type checks in load.
     */
    public void save(CompoundTag tag) {
        tag.m_128362_("Owner", ownerId);
        tag.m_128362_("Encounter", encounterId);
        tag.m_128405_("Phase", phaseId);
        tag.m_128359_("Dimension", dimension);
        tag.m_128362_("CapacityToken", capacityToken);
        tag.m_128356_("ExpiresAt", expiresAt);
    }

    /**
     * A missing or wrongly typed key, or values that fail isValid, give null, so callers must
     * handle null.
     */
    public static EarthSpiritLease load(CompoundTag tag) {
        // NBT type ids: 3 int, 8 string, 4 long.
        if (!tag.m_128403_("Owner") || !tag.m_128403_("Encounter")
                || !tag.m_128403_("CapacityToken") || !tag.m_128425_("Phase", 3)
                || !tag.m_128425_("Dimension", 8)
                || !tag.m_128425_("ExpiresAt", 4)) {
            return null;
        }
        EarthSpiritLease lease = new EarthSpiritLease(tag.m_128342_("Owner"),
                tag.m_128342_("Encounter"), tag.m_128451_("Phase"),
                tag.m_128461_("Dimension"), tag.m_128342_("CapacityToken"),
                tag.m_128454_("ExpiresAt"));
        return lease.isValid() ? lease : null;
    }
}

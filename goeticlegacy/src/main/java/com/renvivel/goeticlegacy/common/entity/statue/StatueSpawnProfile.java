/*
 * Spawn settings linking a statue's ownership mode, faction, target policy and activation reward.
 * The constructor forces owner-bound profiles to use owner-aligned faction and targeting, and
 * unbound profiles to use unbound ones. For those modes, only the reward can differ from the
 * presets.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import java.util.Objects;

public record StatueSpawnProfile(
        StatueOwnershipMode ownershipMode,
        StatueFaction faction,
        StatueTargetPolicy targetPolicy,
        StatueActivationReward activationReward) {
    /**
     * Neither preset grants a reward.
     */
    public static final StatueSpawnProfile OWNER_BOUND = new StatueSpawnProfile(
            StatueOwnershipMode.OWNER_BOUND,
            StatueFaction.OWNER_ALIGNED,
            StatueTargetPolicy.OWNER_ALIGNED_HOSTILE,
            StatueActivationReward.NONE);
    public static final StatueSpawnProfile UNBOUND = new StatueSpawnProfile(
            StatueOwnershipMode.UNBOUND,
            StatueFaction.UNBOUND,
            StatueTargetPolicy.UNBOUND_HOSTILE,
            StatueActivationReward.NONE);

    /**
     * A null component throws NullPointerException; a faction or policy that does not match the
     * mode throws IllegalArgumentException.
     */
    public StatueSpawnProfile {
        Objects.requireNonNull(ownershipMode, "ownershipMode");
        Objects.requireNonNull(faction, "faction");
        Objects.requireNonNull(targetPolicy, "targetPolicy");
        Objects.requireNonNull(activationReward, "activationReward");
        if (ownershipMode == StatueOwnershipMode.OWNER_BOUND
                && targetPolicy != StatueTargetPolicy.OWNER_ALIGNED_HOSTILE) {
            throw new IllegalArgumentException(
                    "owner-bound statues require owner-aligned targeting");
        }
        if (ownershipMode == StatueOwnershipMode.OWNER_BOUND
                && faction != StatueFaction.OWNER_ALIGNED) {
            throw new IllegalArgumentException(
                    "owner-bound statues require owner-aligned faction");
        }
        if (ownershipMode == StatueOwnershipMode.UNBOUND
                && targetPolicy != StatueTargetPolicy.UNBOUND_HOSTILE) {
            throw new IllegalArgumentException(
                    "unbound statues require unbound targeting");
        }
        if (ownershipMode == StatueOwnershipMode.UNBOUND
                && faction != StatueFaction.UNBOUND) {
            throw new IllegalArgumentException("unbound statues require unbound faction");
        }
    }

    public boolean requiresOwner() {
        return this.ownershipMode == StatueOwnershipMode.OWNER_BOUND;
    }

    /**
     * True for any reward other than NONE.
     */
    public boolean grantsSageReward() {
        return this.activationReward != StatueActivationReward.NONE;
    }
}

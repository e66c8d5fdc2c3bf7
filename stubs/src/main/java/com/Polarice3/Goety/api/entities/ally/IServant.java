// Stand-in for the Goety mod's com.Polarice3.Goety.api.entities.ally.IServant (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.entities.ally;

import com.Polarice3.Goety.api.entities.IOwned;

public interface IServant extends IOwned {
    int GUARDING_RANGE = 16;

    boolean isWandering();

    void setWandering(boolean wandering);

    boolean isStaying();

    void setStaying(boolean staying);

    default boolean isFollowing() {
        return !this.isWandering() && !this.isStaying();
    }

    default void setFollowing() {
        this.setWandering(false);
        this.setStaying(false);
    }

    default boolean canUpdateMove() {
        return true;
    }

    default boolean isCommanded() {
        return false;
    }
}

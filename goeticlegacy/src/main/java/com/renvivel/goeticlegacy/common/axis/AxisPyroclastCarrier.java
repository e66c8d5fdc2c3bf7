package com.renvivel.goeticlegacy.common.axis;

/** Role marker for projectiles carrying a Pyroclast projectile role. */
public interface AxisPyroclastCarrier {
    /**
     * The projectile's role is read and written through this accessor pair.
     */
    AxisCombatData.ProjectileRole axis$getRole();

    void axis$setRole(AxisCombatData.ProjectileRole role);
}

package com.renvivel.goeticlegacy.common.axis;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * A lightning trap that carries a Sage meteor warning: the Sage's id, the landing point, the
 * warning radius, the game time of the release and, for a meteor coming from the sky, its entry
 * point. Implemented on Goety's magic lightning trap by a mixin.
 */
public interface SageThunderWarning {
    /** The warning this trap carries, or null when it carries none. */
    @Nullable
    Projection sageWarning();

    void setSageWarning(@Nullable Projection projection);

    record Projection(UUID boss, Vec3 point, double radius, long release, @Nullable Vec3 skyEntry) {
    }
}

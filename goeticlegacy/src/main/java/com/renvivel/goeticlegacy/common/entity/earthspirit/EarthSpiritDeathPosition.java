package com.renvivel.goeticlegacy.common.entity.earthspirit;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class EarthSpiritDeathPosition {
    private EarthSpiritDeathPosition() {
    }

    // Decode a death anchor stored as a block position plus a local offset.
    public static Vec3 decode(BlockPos blockPosition, Vector3f localOffset) {
        // Adds the offset to the block coordinates: block (10, 64, -3) with offset (0.5, 0, 0.5)
        // gives (10.5, 64, -2.5).
        return new Vec3(
                (double) blockPosition.m_123341_() + localOffset.x(),
                (double) blockPosition.m_123342_() + localOffset.y(),
                (double) blockPosition.m_123343_() + localOffset.z());
    }
}

/*
 * Computes the box a structure covers after a StructureTransform by pushing the eight corners of
 * its source box through transformBlock and keeping each axis's minimum and maximum.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class StructureBounds {
    private StructureBounds() {
    }

    public static BoundingBox transformed(StructureTransform transform) {
        Vec3i size = transform.sourceSize();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        // Corners use size minus one because BoundingBox bounds are inclusive: a 5x3x2 source
        // gives corners from (0,0,0) to (4,2,1), and a side of 1 visits the same value twice.
        for (int x : new int[]{0, size.m_123341_() - 1}) {
            for (int y : new int[]{0, size.m_123342_() - 1}) {
                for (int z : new int[]{0, size.m_123343_() - 1}) {
                    BlockPos p = transform.transformBlock(new BlockPos(x, y, z));
                    minX = Math.min(minX, p.m_123341_());
                    minY = Math.min(minY, p.m_123342_());
                    minZ = Math.min(minZ, p.m_123343_());
                    maxX = Math.max(maxX, p.m_123341_());
                    maxY = Math.max(maxY, p.m_123342_());
                    maxZ = Math.max(maxZ, p.m_123343_());
                }
            }
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }
}

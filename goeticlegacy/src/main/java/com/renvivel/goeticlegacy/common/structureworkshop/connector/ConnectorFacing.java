/*
 * Decides which way a connector placed in a template box may face. outwardDirections lists the
 * faces of the box whose outer layer holds the cell. choose keeps the requested facing when it is
 * on that list, and next steps through the list to cycle facings.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.connector;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class ConnectorFacing {
    private ConnectorFacing() {}

    /**
     * Faces whose outer plane contains the connector cell.
     */
    public static List<Direction> outwardDirections(BlockPos position, AABB template) {
        List<Direction> result = new ArrayList<>(3);
        if (position.m_123341_() == (int) template.f_82288_) result.add(Direction.WEST);
        // The box's max corner is exclusive. For a box from x 0 to 8, a cell at x 7 gets EAST, and
        // a cell at x 0 gets WEST.
        if (position.m_123341_() == (int) template.f_82291_ - 1) result.add(Direction.EAST);
        if (position.m_123342_() == (int) template.f_82289_) result.add(Direction.DOWN);
        if (position.m_123342_() == (int) template.f_82292_ - 1) result.add(Direction.UP);
        if (position.m_123343_() == (int) template.f_82290_) result.add(Direction.NORTH);
        if (position.m_123343_() == (int) template.f_82293_ - 1) result.add(Direction.SOUTH);
        return List.copyOf(result);
    }

    public static Direction choose(BlockPos position, AABB template, Direction initialFacing) {
        List<Direction> valid = outwardDirections(position, template);
        if (valid.isEmpty()) return initialFacing;
        return valid.contains(initialFacing) ? initialFacing : valid.get(0);
    }

    public static Direction next(BlockPos position, AABB template, Direction current) {
        List<Direction> valid = outwardDirections(position, template);
        if (valid.isEmpty()) return current;
        int index = valid.indexOf(current);
        // Wraps around the list. With [WEST, DOWN], DOWN steps to index 2 % 2 = 0, giving WEST,
        // and a facing not on the list (index -1) restarts at WEST.
        return valid.get((index < 0 ? 0 : index + 1) % valid.size());
    }
}

// Stand-in for net.minecraft.commands.arguments.coordinates.Coordinates (host/library type; a typed position, possibly relative "~").
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Coordinates {
    private final double x;
    private final double y;
    private final double z;
    private final boolean relativeX;
    private final boolean relativeY;
    private final boolean relativeZ;

    public Coordinates(double x, boolean relativeX, double y, boolean relativeY, double z, boolean relativeZ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.relativeX = relativeX;
        this.relativeY = relativeY;
        this.relativeZ = relativeZ;
    }

    public Vec3 m_6955_(CommandSourceStack source) {
        Vec3 origin = source.m_81371_();
        return new Vec3(relativeX ? origin.f_82479_ + x : x, relativeY ? origin.f_82480_ + y : y, relativeZ ? origin.f_82481_ + z : z);
    }

    public BlockPos m_119568_(CommandSourceStack source) {
        return BlockPos.m_274446_(m_6955_(source));
    }
}

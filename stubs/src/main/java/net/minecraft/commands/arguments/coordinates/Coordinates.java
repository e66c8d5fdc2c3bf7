// Stand-in for net.minecraft.commands.arguments.coordinates.Coordinates (host/library type; a typed position, possibly relative "~").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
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

    /**
     * Reads "x y z": each part a number or "~" / "~n" relative to the source's position; whole numbers for a block
     * position, else a whole x or z stands for the block's centre.
     */
    public static Coordinates parse(StringReader reader, boolean blockPos) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean[] relative = new boolean[3];
        double[] value = new double[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw new CommandSyntaxException(new LiteralMessage("Incomplete (expected 3 coordinates)"), reader.getString(), start);
                }
                reader.skip();
            }
            // '^' local coordinates are not read here; Minecraft accepts them when all three parts
            // use them.
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) {
                reader.skip();
                if (!reader.canRead() || reader.peek() == ' ') continue;
            }
            int from = reader.getCursor();
            // For a block position even a relative offset must be whole here, so '~0.5' fails;
            // Minecraft reads it as a decimal offset.
            value[i] = blockPos ? reader.readInt() : reader.readDouble();
            if (!blockPos && !relative[i] && i != 1 && reader.getString().substring(from, reader.getCursor()).indexOf('.') < 0) {
                value[i] += 0.5D;
            }
        }
        return new Coordinates(value[0], relative[0], value[1], relative[1], value[2], relative[2]);
    }

    public Vec3 m_6955_(CommandSourceStack source) {
        Vec3 origin = source.m_81371_();
        return new Vec3(relativeX ? origin.f_82479_ + x : x, relativeY ? origin.f_82480_ + y : y, relativeZ ? origin.f_82481_ + z : z);
    }

    public BlockPos m_119568_(CommandSourceStack source) {
        return BlockPos.m_274446_(m_6955_(source));
    }
}

// Stand-in for net.minecraft.core.Direction (host/library type; only what the mod uses).
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, "up", Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, "north", Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, "south", Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, "west", Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, "east", Axis.X, new Vec3i(1, 0, 0));

    private static final Direction[] BY_3D = values();
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data3d;
    private final int opposite;
    private final int data2d;
    private final String name;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int opposite, int data2d, String name, Axis axis, Vec3i normal) {
        this.data3d = data3d;
        this.opposite = opposite;
        this.data2d = data2d;
        this.name = name;
        this.axis = axis;
        this.normal = normal;
    }

    public static Direction m_122376_(int index) {
        return BY_3D[Math.abs(index % BY_3D.length)];
    }

    public static Direction m_122407_(int index) {
        return BY_2D[Math.abs(index % BY_2D.length)];
    }

    public static Direction m_122364_(double yaw) {
        return m_122407_(Mth.m_14107_(yaw / 90.0D + 0.5D) & 3);
    }

    public static Direction m_122402_(String name) {
        if (name == null) return null;
        for (Direction direction : BY_3D) {
            if (direction.name.equals(name)) return direction;
        }
        return null;
    }

    public static Direction byName(String name) {
        return m_122402_(name);
    }

    public int m_122411_() {
        return data3d;
    }

    public int m_122416_() {
        return data2d;
    }

    public Direction m_122424_() {
        return m_122376_(opposite);
    }

    public Direction m_122427_() {
        switch (this) {
            case NORTH: return EAST;
            case EAST: return SOUTH;
            case SOUTH: return WEST;
            case WEST: return NORTH;
            default: throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        }
    }

    public int m_122429_() {
        return normal.m_123341_();
    }

    public int m_122430_() {
        return normal.m_123342_();
    }

    public int m_122431_() {
        return normal.m_123343_();
    }

    public int getStepX() {
        return m_122429_();
    }

    public int getStepY() {
        return m_122430_();
    }

    public int getStepZ() {
        return m_122431_();
    }

    public String m_122433_() {
        return name;
    }

    @Override
    public String m_7912_() {
        return name;
    }

    public Axis m_122434_() {
        return axis;
    }

    public float m_122435_() {
        return (data2d & 3) * 90;
    }

    public Vec3i m_122436_() {
        return normal;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Axis implements StringRepresentable {
        X("x"),
        Y("y"),
        Z("z");

        private final String name;

        Axis(String name) {
            this.name = name;
        }

        public boolean m_122479_() {
            return this != Y;
        }

        @Override
        public String m_7912_() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final Direction[] faces;

        Plane(Direction... faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return Arrays.asList(faces).iterator();
        }
    }
}

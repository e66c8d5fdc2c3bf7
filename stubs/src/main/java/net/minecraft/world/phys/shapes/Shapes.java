// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes (host type; only what the mod uses).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)));

    private Shapes() {
    }

    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    /**
     * A box whose min exceeds its max gives the empty shape here, while the game's box throws
     * IllegalArgumentException for it and gives empty only when an edge is zero or nearly so.
     */
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 >= x2 || y1 >= y2 || z1 >= z2) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape m_83110_(VoxelShape first, VoxelShape second) {
        List<AABB> all = new ArrayList<>(first.m_83299_());
        all.addAll(second.m_83299_());
        return new VoxelShape(all);
    }

    /** Whether the op applied to both shapes leaves any volume. */
    public static boolean m_83157_(VoxelShape first, VoxelShape second, BooleanOp op) {
        TreeSet<Double> xs = new TreeSet<>(), ys = new TreeSet<>(), zs = new TreeSet<>();
        for (VoxelShape shape : List.of(first, second)) {
            for (AABB b : shape.m_83299_()) {
                xs.add(b.minX); xs.add(b.maxX);
                ys.add(b.minY); ys.add(b.maxY);
                zs.add(b.minZ); zs.add(b.maxZ);
            }
        }
        Double[] x = xs.toArray(new Double[0]), y = ys.toArray(new Double[0]), z = zs.toArray(new Double[0]);
        for (int i = 0; i + 1 < x.length; i++) {
            for (int j = 0; j + 1 < y.length; j++) {
                for (int k = 0; k + 1 < z.length; k++) {
                    double cx = (x[i] + x[i + 1]) / 2.0D, cy = (y[j] + y[j + 1]) / 2.0D, cz = (z[k] + z[k + 1]) / 2.0D;
                    if (op.m_82701_(covers(first, cx, cy, cz), covers(second, cx, cy, cz))) return true;
                }
            }
        }
        return false;
    }

    /** Whether two face shapes together cover the whole unit face. */
    public static boolean m_83145_(VoxelShape first, VoxelShape second) {
        if (first == BLOCK || second == BLOCK) return true;
        if (first.m_83281_() && second.m_83281_()) return false;
        return !m_83157_(BLOCK, m_83110_(first, second), (a, b) -> a && !b);
    }

    private static boolean covers(VoxelShape shape, double x, double y, double z) {
        for (AABB b : shape.m_83299_()) if (b.m_82393_(x, y, z)) return true;
        return false;
    }
}

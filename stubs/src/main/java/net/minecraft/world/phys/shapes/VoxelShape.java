// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape (host type; a shape kept as a list of boxes, only what the mod uses).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    public boolean m_83281_() {
        return this.boxes.isEmpty();
    }

    public boolean isEmpty() {
        return m_83281_();
    }

    public List<AABB> m_83299_() {
        return this.boxes;
    }

    public AABB m_83215_() {
        if (this.boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB bounds = this.boxes.get(0);
        for (AABB box : this.boxes) bounds = bounds.m_82367_(box);
        return bounds;
    }

    public AABB bounds() {
        return m_83215_();
    }

    public double m_83297_(Direction.Axis axis) {
        if (this.boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = m_83215_();
        return axis == Direction.Axis.X ? b.maxX : axis == Direction.Axis.Y ? b.maxY : b.maxZ;
    }

    public double max(Direction.Axis axis) {
        return m_83297_(axis);
    }

    public double m_83288_(Direction.Axis axis) {
        if (this.boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        AABB b = m_83215_();
        return axis == Direction.Axis.X ? b.minX : axis == Direction.Axis.Y ? b.minY : b.minZ;
    }

    public double min(Direction.Axis axis) {
        return m_83288_(axis);
    }

    public VoxelShape m_83216_(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>(this.boxes.size());
        for (AABB box : this.boxes) moved.add(box.m_82386_(dx, dy, dz));
        return new VoxelShape(moved);
    }

    /** Ray from {@code from} to {@code to} against this shape placed at {@code pos}; null when it misses. */
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (this.boxes.isEmpty()) return null;
        Vec3 delta = to.m_82546_(from);
        if (delta.m_82556_() < 1.0E-7D) return null;
        Vec3 nudged = from.m_82549_(delta.m_82490_(0.001D));
        for (AABB box : this.boxes) {
            if (box.m_82338_(pos).m_82390_(nudged)) {
                return new BlockHitResult(nudged, facing(delta), pos, true);
            }
        }
        AABB best = null;
        Vec3 bestHit = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : this.boxes) {
            AABB placed = box.m_82338_(pos);
            var hit = placed.m_82371_(from, to);
            if (hit.isPresent() && from.m_82557_(hit.get()) < bestDist) {
                bestDist = from.m_82557_(hit.get());
                bestHit = hit.get();
                best = placed;
            }
        }
        if (best == null) return null;
        return new BlockHitResult(bestHit, faceOf(best, bestHit), pos, false);
    }

    /** The face a ray moving along {@code d} meets first: opposite to its dominant axis. */
    private static Direction facing(Vec3 d) {
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        // On a tie between axes this picks X before Y before Z. The game takes
        // Direction.getNearest and then its opposite, which prefers Y, then Z, then X, so a delta
        // of (1, 1, 0) gives WEST here but DOWN in the game.
        if (ax >= ay && ax >= az) return d.x > 0 ? Direction.WEST : Direction.EAST;
        if (ay >= az) return d.y > 0 ? Direction.DOWN : Direction.UP;
        return d.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    private static Direction faceOf(AABB box, Vec3 p) {
        double[] gaps = {Math.abs(p.x - box.minX), Math.abs(p.x - box.maxX), Math.abs(p.y - box.minY),
                Math.abs(p.y - box.maxY), Math.abs(p.z - box.minZ), Math.abs(p.z - box.maxZ)};
        Direction[] faces = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
        int best = 0;
        for (int i = 1; i < gaps.length; i++) if (gaps[i] < gaps[best]) best = i;
        return faces[best];
    }
}

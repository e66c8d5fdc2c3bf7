// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation (host type; only what the mod uses).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double f_26497_;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public void m_26517_(double speedModifier) {
        this.f_26497_ = speedModifier;
    }

    public Path m_7864_(BlockPos target, int accuracy) {
        return m_148222_(java.util.Set.of(target), 8, false, accuracy, (float) f_26494_.m_21133_(
                net.minecraft.world.entity.ai.attributes.Attributes.f_22277_));
    }

    /**
     * A walking path from the block the mob stands in towards the nearest of the targets: steps to
     * the four sides where the mob fits with a floor under it, dropping up to three blocks or climbing one, within
     * the follow range (plus the region offset) and a search budget of sixteen cells per block of
     * range. It ends at the first cell within the accuracy (blocks, counted along the axes) of a
     * target, or else at the cell that came closest.
     */
    protected Path m_148222_(java.util.Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy,
                             float followRange) {
        if (targets.isEmpty() || f_26494_.m_20186_() < f_26495_.m_141937_()) {
            return null;
        }
        BlockPos start = f_26494_.m_20183_();
        int range = (int) followRange + regionOffset;
        int budget = (int) (followRange * 16.0F);
        java.util.Map<BlockPos, BlockPos> cameFrom = new java.util.HashMap<>();
        java.util.Map<BlockPos, Double> cost = new java.util.HashMap<>();
        java.util.PriorityQueue<java.util.Map.Entry<BlockPos, Double>> open =
                new java.util.PriorityQueue<>(java.util.Map.Entry.comparingByValue());
        cost.put(start, 0.0D);
        open.add(java.util.Map.entry(start, distanceToTargets(start, targets)));
        BlockPos best = start;
        boolean reached = false;
        while (!open.isEmpty() && budget-- > 0) {
            BlockPos cell = open.poll().getKey();
            if (closestDistance(cell, targets, true) <= accuracy) {
                best = cell;
                reached = true;
                break;
            }
            if (distanceToTargets(cell, targets) < distanceToTargets(best, targets)) {
                best = cell;
            }
            for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                BlockPos next = landing(cell, cell.m_121945_(side));
                if (next == null || Math.abs(next.m_123341_() - start.m_123341_()) > range
                        || Math.abs(next.m_123342_() - start.m_123342_()) > range
                        || Math.abs(next.m_123343_() - start.m_123343_()) > range) {
                    continue;
                }
                double nextCost = cost.get(cell) + 1.0D + Math.abs(cell.m_123342_() - next.m_123342_());
                if (nextCost < cost.getOrDefault(next, Double.MAX_VALUE)) {
                    cost.put(next, nextCost);
                    cameFrom.put(next, cell);
                    open.add(java.util.Map.entry(next, nextCost + distanceToTargets(next, targets)));
                }
            }
        }
        java.util.LinkedList<net.minecraft.world.level.pathfinder.Node> nodes = new java.util.LinkedList<>();
        for (BlockPos cell = best; cell != null; cell = cameFrom.get(cell)) {
            nodes.addFirst(new net.minecraft.world.level.pathfinder.Node(cell.m_123341_(), cell.m_123342_(), cell.m_123343_()));
        }
        BlockPos end = best;
        BlockPos target = targets.stream().min(java.util.Comparator.comparingDouble(t -> t.m_123331_(end))).orElseThrow();
        return new Path(new java.util.ArrayList<>(nodes), target, reached);
    }

    /**
     * Where a mob stepping from a cell into the next ends up: there, or as far as three blocks lower, or one block
     * higher where it does not fit there (with room to jump above the cell it leaves); null if it does not fit.
     */
    private BlockPos landing(BlockPos from, BlockPos cell) {
        if (!fits(cell)) {
            return fits(cell.m_7494_()) && fits(from.m_7494_()) ? cell.m_7494_() : null;
        }
        for (int drop = 0; drop <= 3; drop++) {
            BlockPos at = cell.m_6625_(drop);
            if (!fits(at)) {
                return null;
            }
            if (!f_26495_.m_8055_(at.m_7495_()).m_60812_(f_26495_, at.m_7495_()).m_83281_()) {
                return at;
            }
        }
        return null;
    }

    /** Whether the mob's box, standing on the middle of the cell's floor, is clear of blocks. */
    private boolean fits(BlockPos cell) {
        double half = f_26494_.m_20205_() / 2.0D;
        return f_26495_.m_45756_(f_26494_, new net.minecraft.world.phys.AABB(cell.m_123341_() + 0.5D - half,
                cell.m_123342_(), cell.m_123343_() + 0.5D - half, cell.m_123341_() + 0.5D + half,
                cell.m_123342_() + f_26494_.m_20206_(), cell.m_123343_() + 0.5D + half).m_82406_(1.0E-7D));
    }

    private static double distanceToTargets(BlockPos cell, java.util.Set<BlockPos> targets) {
        return closestDistance(cell, targets, false);
    }

    private static double closestDistance(BlockPos cell, java.util.Set<BlockPos> targets, boolean alongAxes) {
        double closest = Double.MAX_VALUE;
        for (BlockPos target : targets) {
            closest = Math.min(closest, alongAxes ? cell.m_123333_(target) : Math.sqrt(cell.m_123331_(target)));
        }
        return closest;
    }

    public Path m_6570_(Entity target, int accuracy) {
        return m_7864_(target.m_20183_(), accuracy);
    }

    public boolean m_26519_(double x, double y, double z, double speedModifier) {
        return m_26536_(m_7864_(BlockPos.m_274561_(x, y, z), 1), speedModifier);
    }

    public boolean m_5624_(Entity target, double speedModifier) {
        return m_26536_(m_6570_(target, 1), speedModifier);
    }

    public boolean m_26536_(Path path, double speedModifier) {
        if (path == null) {
            this.f_26496_ = null;
            return false;
        }
        this.f_26496_ = path;
        this.f_26497_ = speedModifier;
        return true;
    }

    public Path m_26570_() {
        return f_26496_;
    }

    public boolean m_26571_() {
        return f_26496_ == null || f_26496_.m_77392_();
    }

    public boolean m_26577_() {
        return false;
    }

    public void m_26573_() {
        this.f_26496_ = null;
    }

    public void stop() {
        m_26573_();
    }

    public boolean m_6342_(BlockPos pos) {
        return !f_26495_.m_8055_(pos.m_7495_()).m_60795_();
    }

    /**
     * Follows the path: a node is passed once the mob stands within reach of its middle (half its
     * width, at least 0.75 less half its width, and within a block up or down), and the move
     * control is sent on to the next one.
     */
    public void m_7638_() {
        if (m_26571_()) {
            return;
        }
        double reach = f_26494_.m_20205_() > 0.75F ? f_26494_.m_20205_() / 2.0D : 0.75D - f_26494_.m_20205_() / 2.0D;
        Vec3 node = f_26496_.m_77380_(f_26494_);
        if (Math.abs(f_26494_.m_20185_() - node.f_82479_) < reach && Math.abs(f_26494_.m_20189_() - node.f_82481_) < reach
                && Math.abs(f_26494_.m_20186_() - node.f_82480_) < 1.0D) {
            f_26496_.m_77374_();
        }
        if (!m_26571_()) {
            Vec3 next = f_26496_.m_77380_(f_26494_);
            f_26494_.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, f_26497_);
        }
    }
}

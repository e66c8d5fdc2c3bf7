// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path (host type; only what the mod uses).
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A list of nodes to walk, the index of the next one, and whether the target is reached at its end. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    public Node m_77395_() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    /** Where an entity of this width stands on the node at the index. */
    public Vec3 m_77382_(Entity entity, int index) {
        Node node = nodes.get(index);
        double half = (int) (entity.m_20205_() + 1.0F) * 0.5;
        return new Vec3(node.f_77271_ + half, node.f_77272_, node.f_77273_ + half);
    }

    /** Goes on to the next node. */
    public void m_77374_() {
        nextNodeIndex++;
    }

    /** Where an entity of this width stands on the next node. */
    public Vec3 m_77380_(Entity entity) {
        return m_77382_(entity, nextNodeIndex);
    }

    public int m_77398_() {
        return nodes.size();
    }

    public int m_77399_() {
        return nextNodeIndex;
    }

    public boolean m_77403_() {
        return reached;
    }
}

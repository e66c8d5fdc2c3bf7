// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Node (host type; only what the mod uses).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/** One block cell of a path. */
public class Node {
    public final int f_77271_;
    public final int f_77272_;
    public final int f_77273_;

    public Node(int x, int y, int z) {
        this.f_77271_ = x;
        this.f_77272_ = y;
        this.f_77273_ = z;
    }

    public BlockPos m_77288_() {
        return new BlockPos(f_77271_, f_77272_, f_77273_);
    }
}

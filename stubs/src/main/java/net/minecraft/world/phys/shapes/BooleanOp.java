// Stand-in for Minecraft's net.minecraft.world.phys.shapes.BooleanOp (host type; only what the mod uses).
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    /** Both shapes (AND). */
    BooleanOp f_82689_ = (first, second) -> first && second;

    boolean m_82701_(boolean first, boolean second);
}

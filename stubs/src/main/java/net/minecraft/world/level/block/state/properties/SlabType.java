// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.SlabType (host type; only what the flow uses).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** Where a slab sits in its block: the upper half, the lower half, or both (a double slab). */
public enum SlabType implements StringRepresentable {
    TOP,
    BOTTOM,
    DOUBLE;

    @Override
    public String m_7912_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return m_7912_();
    }
}

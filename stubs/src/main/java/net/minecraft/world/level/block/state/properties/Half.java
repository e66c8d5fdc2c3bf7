// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Half (host type; only what the flow uses).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** The half of its block a block such as a stair sits in. */
public enum Half implements StringRepresentable {
    TOP,
    BOTTOM;

    @Override
    public String m_7912_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return m_7912_();
    }
}

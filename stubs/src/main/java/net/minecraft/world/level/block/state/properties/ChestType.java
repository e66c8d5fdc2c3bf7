// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.ChestType (host type; only what the mod uses).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum ChestType implements StringRepresentable {
    SINGLE,
    LEFT,
    RIGHT;

    @Override
    public String m_7912_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return m_7912_();
    }
}

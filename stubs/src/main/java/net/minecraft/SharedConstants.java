// Stand-in for net.minecraft.SharedConstants (host/library type; only what the mod uses).
package net.minecraft;

public class SharedConstants {
    /** The game version the mod is built for (1.20.1, world data version 3465). */
    private static final WorldVersion CURRENT = new WorldVersion("1.20.1", new WorldVersion.DataVersion(3465));

    public static WorldVersion m_183709_() {
        return CURRENT;
    }
}

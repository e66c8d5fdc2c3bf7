// Stand-in for net.minecraft.WorldVersion (host/library type; the game version and its world data version).
package net.minecraft;

public class WorldVersion {
    private final String name;  // e.g. "1.20.1"
    private final DataVersion dataVersion;

    public WorldVersion(String name, DataVersion dataVersion) {
        this.name = name;
        this.dataVersion = dataVersion;
    }

    public DataVersion m_183476_() {
        return dataVersion;
    }

    /** Stand-in for the world data version number (net.minecraft.world.level.storage.DataVersion). */
    public record DataVersion(int m_193006_) {
    }
}

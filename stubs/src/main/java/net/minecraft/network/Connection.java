// Stand-in for net.minecraft.network.Connection (host/library type; only what the mod uses).
package net.minecraft.network;

public class Connection {
    private final boolean memoryConnection;

    /** {@code memoryConnection}: both ends are in this process (integrated server). */
    public Connection(boolean memoryConnection) {
        this.memoryConnection = memoryConnection;
    }

    public boolean m_129536_() {
        return memoryConnection;
    }
}

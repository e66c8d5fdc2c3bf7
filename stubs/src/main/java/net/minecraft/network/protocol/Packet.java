// Stand-in for net.minecraft.network.protocol.Packet (host/library type; only what the mod uses).
// A message for a listener of type T: the packets the stand-in client acts on hand themselves to
// their listener; the others only carry their values and reach nothing.
package net.minecraft.network.protocol;

public interface Packet<T> {
    /** handle: the receiving side acts on the packet. */
    default void m_5797_(T listener) {
    }
}

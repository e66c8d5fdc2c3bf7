// Stand-in for net.minecraft.client.multiplayer.ServerData (host/library type; only what the mod uses).
package net.minecraft.client.multiplayer;

/** A server entry: its name and address. */
public class ServerData {
    public String f_105362_;
    public String f_105363_;

    public ServerData(String name, String ip) {
        this.f_105362_ = name;
        this.f_105363_ = ip;
    }
}

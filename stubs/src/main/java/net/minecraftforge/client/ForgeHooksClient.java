// Stand-in for net.minecraftforge.client.ForgeHooksClient (host/library type; only what the mod uses).
package net.minecraftforge.client;

public class ForgeHooksClient {
    public static class ClientEvents {
    }
}

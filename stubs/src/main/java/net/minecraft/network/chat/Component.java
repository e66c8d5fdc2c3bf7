// Stand-in for net.minecraft.network.chat.Component (host/library type; only what the mod uses).
package net.minecraft.network.chat;

public class Component {
    public static class Serializer {
    }
}

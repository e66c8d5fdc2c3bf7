// Stand-in for net.minecraft.network.chat.HoverEvent (host/library type; only what the mod uses).
package net.minecraft.network.chat;

public class HoverEvent {
    public static class Action {
    }
}

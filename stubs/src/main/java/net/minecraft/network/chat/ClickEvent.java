// Stand-in for net.minecraft.network.chat.ClickEvent (host/library type; only what the mod uses).
package net.minecraft.network.chat;

public class ClickEvent {
    public static class Action {
    }
}

// Stand-in for net.minecraft.client.gui.components.Button (host/library type; only what the mod uses).
package net.minecraft.client.gui.components;

public class Button {
    public static class OnPress {
    }
}

// Stand-in for net.minecraft.client.gui.components.events.GuiEventListener (host/library type; only what the mod uses).
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}

// Stand-in for net.minecraft.client.gui.components.Tooltip (host/library type; only what the mod uses).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Tooltip text of a widget (and its narration). */
public class Tooltip {
    private final Component message;
    private final Component narration;

    private Tooltip(Component message, Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message, message);
    }
}

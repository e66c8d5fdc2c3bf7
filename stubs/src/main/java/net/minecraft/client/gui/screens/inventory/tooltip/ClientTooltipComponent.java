// Stand-in for net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.client.gui.ClientTooltipComponentManager;
import org.joml.Matrix4f;

/** One part of a tooltip as drawn on the client: its size, its text part and its image part. */
public interface ClientTooltipComponent {
    /** A line of text. */
    static ClientTooltipComponent create(FormattedCharSequence text) {
        return new ClientTextTooltip(text);
    }

    /** An image part, made by the factory registered for its type; a type with none is refused. */
    static ClientTooltipComponent create(TooltipComponent component) {
        ClientTooltipComponent made = ClientTooltipComponentManager.createClientTooltipComponent(component);
        if (made == null) {
            throw new IllegalArgumentException("Unknown TooltipComponent");
        }
        return made;
    }

    int m_142103_();

    int m_142069_(Font font);

    default void renderText(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource buffers) {
    }

    default void m_183452_(Font font, int x, int y, GuiGraphics graphics) {
    }
}

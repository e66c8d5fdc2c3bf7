// Stand-in for net.minecraft.client.gui.components.MultiLineEditBox (host/library type; only what the mod uses).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A multi-line text area: its text, capped at the character limit. */
public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder,
                            Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    /**
     * A negative limit is not rejected here, unlike the game, which throws
     * IllegalArgumentException.
     */
    public void m_239313_(int limit) {
        this.characterLimit = limit;
        if (value.length() > limit) {
            value = value.substring(0, limit);
        }
    }

    public void m_240159_(String text) {
        this.value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
    }

    public String m_239249_() {
        return value;
    }
}

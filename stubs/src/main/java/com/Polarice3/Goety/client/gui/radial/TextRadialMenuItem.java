// Stand-in for the Goety mod's com.Polarice3.Goety.client.gui.radial.TextRadialMenuItem (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.gui.radial;

import net.minecraft.network.chat.Component;

/** A radial menu entry shown as a label. */
public class TextRadialMenuItem extends RadialMenuItem {
    private final Component text;

    public TextRadialMenuItem(GenericRadialMenu owner, Component text) {
        super(owner);
        this.text = text;
    }

    public Component getText() {
        return this.text;
    }

    // Drawing is not done by the stand-in.
    @Override
    public void draw(DrawingContext context) {
    }

    @Override
    public void drawTooltips(DrawingContext context) {
    }
}

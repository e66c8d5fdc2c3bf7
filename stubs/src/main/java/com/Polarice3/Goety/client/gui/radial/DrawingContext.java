// Stand-in for the Goety mod's com.Polarice3.Goety.client.gui.radial.DrawingContext (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.gui.radial;

import net.minecraft.client.gui.GuiGraphics;

/** Where a radial menu entry is drawn. */
public class DrawingContext {
    private final GuiGraphics guiGraphics;
    private final float x;
    private final float y;

    public DrawingContext(GuiGraphics guiGraphics, float x, float y) {
        this.guiGraphics = guiGraphics;
        this.x = x;
        this.y = y;
    }

    public GuiGraphics guiGraphics() {
        return this.guiGraphics;
    }

    public float x() {
        return this.x;
    }

    public float y() {
        return this.y;
    }
}

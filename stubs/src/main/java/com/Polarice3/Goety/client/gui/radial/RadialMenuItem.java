// Stand-in for the Goety mod's com.Polarice3.Goety.client.gui.radial.RadialMenuItem (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.gui.radial;

/** One entry of a radial menu. */
public abstract class RadialMenuItem {
    private final GenericRadialMenu owner;
    private boolean visible = true;
    private boolean hovered;

    public RadialMenuItem(GenericRadialMenu owner) {
        this.owner = owner;
    }

    public GenericRadialMenu getOwner() {
        return this.owner;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isHovered() {
        return this.hovered;
    }

    public void setHovered(boolean hovered) {
        this.hovered = hovered;
    }

    public abstract void draw(DrawingContext context);

    public abstract void drawTooltips(DrawingContext context);

    /** Runs the entry's action; true when the click was used. */
    public boolean onClick() {
        return false;
    }
}

// Stand-in for net.minecraft.client.MouseHandler (host/library type; only what the mod uses).
package net.minecraft.client;

/** Cursor position and button state as the host reports them. */
public class MouseHandler {
    public double xpos;
    public double ypos;
    public boolean leftPressed;
    public boolean mouseGrabbed;

    public double m_91589_() {
        return xpos;
    }

    public double m_91594_() {
        return ypos;
    }

    public boolean m_91560_() {
        return leftPressed;
    }

    public void m_91602_() {
        mouseGrabbed = false;
    }
}

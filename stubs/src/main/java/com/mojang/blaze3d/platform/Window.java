// Stand-in for com.mojang.blaze3d.platform.Window (host/library type; only what the mod uses).
package com.mojang.blaze3d.platform;

/** Window sizes as the host sets them; the GUI-scaled sizes follow the GUI scale. */
public final class Window {
    private final long window;
    private int screenWidth;
    private int screenHeight;
    private int framebufferWidth;
    private int framebufferHeight;
    private double guiScale = 1.0D;
    private int guiScaledWidth;
    private int guiScaledHeight;

    /**
     * Screen and framebuffer sizes are always equal here, and setSize keeps them so; in the game
     * GLFW can give a framebuffer larger than the window on scaled displays.
     */
    public Window(long window, int width, int height) {
        this.window = window;
        this.screenWidth = width;
        this.screenHeight = height;
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        m_85378_(1.0D);
    }

    public long m_85439_() {
        return window;
    }

    public long getWindow() {
        return m_85439_();
    }

    public void setSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        m_85378_(guiScale);
    }

    public void m_85378_(double scale) {
        this.guiScale = scale;
        int w = (int) (framebufferWidth / scale);
        int h = (int) (framebufferHeight / scale);
        this.guiScaledWidth = framebufferWidth / scale > w ? w + 1 : w;
        this.guiScaledHeight = framebufferHeight / scale > h ? h + 1 : h;
    }

    public int m_85441_() {
        return framebufferWidth;
    }

    public int m_85442_() {
        return framebufferHeight;
    }

    public int m_85443_() {
        return screenWidth;
    }

    public int m_85444_() {
        return screenHeight;
    }

    public int m_85445_() {
        return guiScaledWidth;
    }

    public int getGuiScaledWidth() {
        return m_85445_();
    }

    public int m_85446_() {
        return guiScaledHeight;
    }

    public int getGuiScaledHeight() {
        return m_85446_();
    }

    public double m_85449_() {
        return guiScale;
    }
}

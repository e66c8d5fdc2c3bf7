// Stand-in for com.mojang.blaze3d.vertex.Tesselator (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    /**
     * Starts at 256 bytes, while the game's tesselator starts far larger.
     */
    private final BufferBuilder builder = new BufferBuilder(256);

    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    public static Tesselator getInstance() {
        return m_85913_();
    }

    public BufferBuilder m_85915_() {
        return builder;
    }

    public BufferBuilder getBuilder() {
        return m_85915_();
    }

    public void m_85914_() {
        BufferUploader.m_231202_(builder.m_231175_());
    }
}

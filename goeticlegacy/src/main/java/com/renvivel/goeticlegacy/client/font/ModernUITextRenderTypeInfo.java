package com.renvivel.goeticlegacy.client.font;

/** Modern UI texture and mode state attached to a render type. */
public interface ModernUITextRenderTypeInfo {
    /**
     * The texture and mode are stored together and read back by the two getters.
     */
    void goeticlegacy$setModernUITextState(int texture, int mode);

    int goeticlegacy$getModernUITexture();

    int goeticlegacy$getModernUIMode();
}

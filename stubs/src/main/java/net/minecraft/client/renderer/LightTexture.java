// Stand-in for net.minecraft.client.renderer.LightTexture (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

import net.minecraft.world.level.dimension.DimensionType;

/** The lightmap texture; turning its layer on or off does nothing here. */
public class LightTexture implements AutoCloseable {
    public static final int FULL_BRIGHT = 15728880;

    /** Brightness curve of a light level (0-15); the dimension's ambient light is taken as none. */
    public static float m_234316_(DimensionType dimensionType, int lightLevel) {
        float level = lightLevel / 15.0F;
        return level / (4.0F - 3.0F * level);
    }

    public void m_109896_() {
    }

    @Override
    public void close() {
    }
}

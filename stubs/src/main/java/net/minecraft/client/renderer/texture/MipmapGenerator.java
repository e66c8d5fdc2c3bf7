// Stand-in for net.minecraft.client.renderer.texture.MipmapGenerator (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Builds mip levels by averaging each 2x2 block of the level above. */
public class MipmapGenerator {
    public static NativeImage[] m_246246_(NativeImage[] images, int levels) {
        if (levels + 1 <= images.length) {
            return images;
        }
        NativeImage[] result = new NativeImage[levels + 1];
        result[0] = images[0];
        for (int level = 1; level <= levels; level++) {
            if (level < images.length) {
                result[level] = images[level];
                continue;
            }
            NativeImage above = result[level - 1];
            NativeImage image = new NativeImage(Math.max(1, above.m_84982_() >> 1), Math.max(1, above.m_85084_() >> 1), false);
            for (int x = 0; x < image.m_84982_(); x++) {
                for (int y = 0; y < image.m_85084_(); y++) {
                    image.m_84988_(x, y, average(above, x * 2, y * 2));
                }
            }
            result[level] = image;
        }
        return result;
    }

    /**
     * A plain per-channel mean, while vanilla blends in gamma space and treats fully transparent
     * pixels specially.
     */
    private static int average(NativeImage image, int x, int y) {
        int x1 = Math.min(x + 1, image.m_84982_() - 1);
        int y1 = Math.min(y + 1, image.m_85084_() - 1);
        int[] colors = {image.m_84985_(x, y), image.m_84985_(x1, y), image.m_84985_(x, y1), image.m_84985_(x1, y1)};
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int sum = 0;
            for (int color : colors) {
                sum += color >>> shift & 0xFF;
            }
            result |= (sum / 4) << shift;
        }
        return result;
    }
}

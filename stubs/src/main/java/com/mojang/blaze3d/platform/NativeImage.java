// Stand-in for com.mojang.blaze3d.platform.NativeImage (host/library type; only what the mod uses).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/**
 * An RGBA image held in a Java int array (one ABGR int per pixel, as the game stores them).
 * PNG reading and writing go through javax.imageio; upload to a GPU does nothing.
 */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored and pixels always start at zero; a zero size gives an empty image and a
     * negative one a NegativeArraySizeException, where the game's NativeImage throws
     * IllegalArgumentException for any size not above zero.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) {
            throw new IOException("Could not read image: not a supported format");
        }
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.m_84988_(x, y, argbToAbgr(read.getRGB(x, y)));
            }
        }
        return image;
    }

    private static int argbToAbgr(int argb) {
        return (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16 & 0xFF);
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    private void check(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    public int m_84985_(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    public void m_85040_(int level, int x, int y, boolean autoClose) {
        if (autoClose) {
            close();
        }
    }

    public void m_85066_(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out.setRGB(x, y, argbToAbgr(m_84985_(x, y)));
            }
        }
        ImageIO.write(out, "png", path.toFile());
    }

    @Override
    public void close() {
        pixels = null;
    }
}

/*
 * Holds pixel offsets for the preview, the grid of 18-pixel cells and the extension slots, sampled
 * from a 512-pixel texture; it cannot be instantiated.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

/**
 * Pixel layout of the 320x194 Myriad Tesseract screen.
 */
public final class MyriadGuiLayout {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 194;
    public static final int TEXTURE_SIZE = 512;

    public static final int PREVIEW_X = 8, PREVIEW_Y = 18, PREVIEW_WIDTH = 104;
    public static final int GRID_X = 126, GRID_Y = 20, CELL = 18;
    public static final int EXTENSION_X = 284, EXTENSION_Y = 65;
    public static final int EXTENSION_PAIR_STEP = 36;

    private MyriadGuiLayout() {}
}

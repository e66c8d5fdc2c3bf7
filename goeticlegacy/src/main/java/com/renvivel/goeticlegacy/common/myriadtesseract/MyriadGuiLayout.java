/*
 * Pixel layout of the Myriad Tesseract screen on a 512-pixel texture: preview panel, 18-pixel grid
 * cells and extension slots placed in pairs 36 pixels apart.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

public final class MyriadGuiLayout {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 174;
    public static final int TEXTURE_SIZE = 512;

    public static final int PREVIEW_X = 8;
    public static final int PREVIEW_Y = 18;
    public static final int PREVIEW_WIDTH = 104;

    public static final int GRID_X = 126;
    public static final int GRID_Y = 20;
    public static final int CELL = 18;

    public static final int EXTENSION_X = 290;
    public static final int EXTENSION_Y = 65;
    public static final int EXTENSION_PAIR_STEP = 36;

    private MyriadGuiLayout() {}
}

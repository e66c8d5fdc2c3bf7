package com.renvivel.goeticlegacy.common.myriadtesseract;

/** 8-column coordinate made of a global row and a column. */
public record MyriadAddress(int globalRow, int column) {
    /**
     * A column is 0-7; the global row has no upper bound here.
     */
    public static final int COLUMNS = 8;

    public MyriadAddress {
        if (globalRow < 0 || column < 0 || column >= COLUMNS) {
            throw new IllegalArgumentException("Invalid Myriad Tesseract address: " + globalRow + "," + column);
        }
    }
}

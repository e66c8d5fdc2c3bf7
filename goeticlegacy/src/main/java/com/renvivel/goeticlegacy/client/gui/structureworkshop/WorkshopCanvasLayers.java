/*
 * Holds a single-layer filter over a structure height: layer -1 shows every Y, any other value
 * shows only that Y, and heights of 0 or 1 allow only -1.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

final class WorkshopCanvasLayers {
    private int height;
    private int layer = -1;

    void setHeight(int height) {
        this.height = Math.max(0, height);
        if (this.height <= 1) {
            layer = -1;
        } else if (layer >= this.height) {
            layer = this.height - 1;
        }
    }

    void reset() {
        layer = -1;
    }

    void step(int direction) {
        if (height <= 1 || direction == 0) {
            return;
        }
        // Cycles through all-layers, then 0..height-1: with height 3 and layer 2, step +1 gives
        // floorMod(4, 4) = 0, so layer -1.
        int range = height + 1;
        int index = Math.floorMod(layer + 1 + Integer.signum(direction), range);
        layer = index - 1;
    }

    boolean visible(int y) {
        return layer < 0 || layer == y;
    }

    boolean available() {
        return height > 1;
    }

    int layer() {
        return layer;
    }

    int height() {
        return height;
    }
}

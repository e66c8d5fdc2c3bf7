/*
 * Maps local X/Z positions of a sizeX by sizeZ footprint to screen points and back, within a
 * screen rectangle. project and unproject share one pipeline of centring, quarter-turn rotation,
 * fit-to-area scale times zoom, and pixel pan, so each undoes the other. setBounds, pan, zoomAt
 * and rotate all end in clampPan, which keeps part of the footprint on screen.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

final class WorkshopCanvasTransform {
    private double x;
    private double y;
    private double width = 1;
    private double height = 1;
    private double sizeX = 1;
    private double sizeZ = 1;
    private double zoom = 1;
    private double panX;
    private double panY;
    private int rotation;

    void setBounds(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        clampPan();
    }

    void setSize(int sizeX, int sizeZ) {
        // The view resets only when the footprint size changes; same-size updates keep zoom and
        // pan.
        if (this.sizeX != sizeX || this.sizeZ != sizeZ) {
            reset();
        }
        this.sizeX = Math.max(1, sizeX);
        this.sizeZ = Math.max(1, sizeZ);
    }

    double scale() {
        // Odd rotations swap which local axis runs across the screen.
        double localWidth = (rotation & 1) == 0 ? sizeX : sizeZ;
        double localDepth = (rotation & 1) == 0 ? sizeZ : sizeX;
        return Math.min(Math.max(1, width - 24) / localWidth, Math.max(1, height - 24) / localDepth) * zoom;
    }

    Point project(double localX, double localZ) {
        Point rotated = rotate(localX - sizeX / 2D, localZ - sizeZ / 2D, rotation);
        return new Point(x + width / 2D + panX + rotated.x * scale(), y + height / 2D + panY + rotated.z * scale());
    }

    Point unproject(double screenX, double screenY) {
        Point local = rotate((screenX - x - width / 2D - panX) / scale(), (screenY - y - height / 2D - panY) / scale(), -rotation);
        return new Point(local.x + sizeX / 2D, local.z + sizeZ / 2D);
    }

    static Point rotate(double x, double z, int rotation) {
        return switch (Math.floorMod(rotation, 4)) {
            // A quarter turn per step: rotation 1 sends (1, 0) to (0, 1); unproject passes the
            // negated rotation to turn back.
            case 1 -> new Point(-z, x);
            case 2 -> new Point(-x, -z);
            case 3 -> new Point(z, -x);
            default -> new Point(x, z);
        };
    }

    boolean contains(double screenX, double screenY) {
        return screenX >= x && screenX < x + width && screenY >= y && screenY < y + height;
    }

    void zoomAt(double factor, double screenX, double screenY) {
        if (!Double.isFinite(factor) || factor <= 0D || !Double.isFinite(screenX)
                || !Double.isFinite(screenY)) {
            return;
        }
        // The local point under the cursor is reprojected at the new zoom and the pan is moved by
        // the difference, so that point stays put unless clampPan pulls the pan back.
        Point local = unproject(screenX, screenY);
        zoom = Math.max(0.5D, Math.min(16D, zoom * factor));
        Point next = project(local.x, local.z);
        pan(screenX - next.x, screenY - next.z);
    }

    void pan(double dx, double dy) {
        if (!Double.isFinite(dx) || !Double.isFinite(dy)) {
            return;
        }
        panX += dx;
        panY += dy;
        clampPan();
    }

    private void clampPan() {
        double localWidth = (rotation & 1) == 0 ? sizeX : sizeZ;
        double localDepth = (rotation & 1) == 0 ? sizeZ : sizeX;
        // Pan limit at which the footprint's far edge sits 12 pixels inside the area's edge,
        // keeping at least 12 pixels of it visible: a 200-pixel-wide area and a 100-pixel-wide
        // footprint allow pan within ±138.
        double maxX = (width + localWidth * scale()) / 2D - 12D;
        double maxY = (height + localDepth * scale()) / 2D - 12D;
        panX = Math.max(-Math.max(0D, maxX), Math.min(Math.max(0D, maxX), panX));
        panY = Math.max(-Math.max(0D, maxY), Math.min(Math.max(0D, maxY), panY));
    }

    void rotate() {
        // & 3 wraps rotation 3 back to 0.
        rotation = (rotation + 1) & 3;
        clampPan();
    }

    void reset() {
        zoom = 1;
        panX = 0;
        panY = 0;
    }

    int rotation() {
        return rotation;
    }

    double zoom() {
        return zoom;
    }

    record Point(double x, double z) {
    }
}

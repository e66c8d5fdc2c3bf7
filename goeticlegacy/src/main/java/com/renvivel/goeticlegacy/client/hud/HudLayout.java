/*
 * Places a HUD element as a 0..1 point in a frame (the screen or the 182x22 hotbar box) plus a
 * pixel offset, pinned to the element point chosen by the anchor, with a scale and an enabled
 * flag. position turns this into a top-left pixel for a screen size, while moveTo, withReference
 * and legacy go from pixels back to fractions and offsets. Frames are rebuilt from the current
 * screen size, so layouts follow their edge or the hotbar on resize.
 */
package com.renvivel.goeticlegacy.client.hud;

public record HudLayout(Frame reference, double referenceX, double referenceY, double offsetX, double offsetY, Anchor elementAnchor, double scale, boolean enabled) {
    public enum Frame {
        SCREEN,
        HOTBAR
    }

    /**
     * Fractions of the element's scaled square that the reference point pins; CENTER_RIGHT is (1,
     * 0.5).
     */
    public enum Anchor {
        TOP_LEFT(0.0D, 0.0D),
        TOP_RIGHT(1.0D, 0.0D),
        CENTER_LEFT(0.0D, 0.5D),
        CENTER(0.5D, 0.5D),
        CENTER_RIGHT(1.0D, 0.5D),
        BOTTOM_LEFT(0.0D, 1.0D),
        BOTTOM_RIGHT(1.0D, 1.0D);

        final double x;
        final double y;

        Anchor(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public record Point(double x, double y) {
    }

    public record Bounds(double x, double y, double width, double height) {
        public boolean contains(double pointX, double pointY) {
            return pointX >= x && pointY >= y && pointX < x + width && pointY < y + height;
        }

        public Bounds at(Point point, double scale) {
            // Bounds relative to a top-left at scale 1 go to screen space: (2, 2, 10, 10) at (100,
            // 50), scale 2, becomes (104, 54, 20, 20).
            return new Bounds(point.x + x * scale, point.y + y * scale, width * scale, height * scale);
        }
    }

    /**
     * Non-finite numbers and null enums are rejected; reference is clamped to 0..1 and scale to
     * 0.5..2, while offsets stay unclamped.
     */
    public HudLayout {
        if (reference == null || elementAnchor == null || !Double.isFinite(referenceX) || !Double.isFinite(referenceY)
                || !Double.isFinite(offsetX) || !Double.isFinite(offsetY) || !Double.isFinite(scale)) {
            throw new IllegalArgumentException("Non-finite HUD layout or missing enum");
        }
        referenceX = clamp(referenceX, 0.0D, 1.0D);
        referenceY = clamp(referenceY, 0.0D, 1.0D);
        scale = clamp(scale, 0.5D, 2.0D);
    }

    /**
     * On a 427x240 screen the hotbar box starts at (122, 218).
     */
    public static Bounds frame(Frame frame, int screenWidth, int screenHeight) {
        return frame == Frame.HOTBAR
                ? new Bounds(screenWidth / 2 - 91, screenHeight - 22, 182.0D, 22.0D)
                : new Bounds(0.0D, 0.0D, screenWidth, screenHeight);
    }

    public Point position(int screenWidth, int screenHeight, double size) {
        Bounds frame = frame(reference, screenWidth, screenHeight);
        // Frame point plus offset is the anchor point; subtracting the anchor fraction of the
        // scaled size yields the top-left. SCREEN (1, 1), offset (-4, -15), BOTTOM_RIGHT, size 28
        // on 400x300 gives (368, 257).
        return new Point(frame.x + referenceX * frame.width + offsetX - elementAnchor.x * size * scale,
                frame.y + referenceY * frame.height + offsetY - elementAnchor.y * size * scale);
    }

    public HudLayout moveTo(double anchorScreenX, double anchorScreenY, int screenWidth, int screenHeight, double size) {
        Bounds frame = frame(reference, screenWidth, screenHeight);
        // Inverse of position, taking a top-left: on SCREEN the anchor point becomes the new
        // fraction with zero offset unless clamped, and on HOTBAR only the offset changes.
        // Top-left x 100, CENTER, size 28, width 400 gives referenceX 0.285.
        double anchorX = anchorScreenX + elementAnchor.x * size * scale - frame.x;
        double anchorY = anchorScreenY + elementAnchor.y * size * scale - frame.y;
        double nextReferenceX = reference == Frame.SCREEN
                ? clamp(anchorX / Math.max(1.0D, frame.width), 0.0D, 1.0D)
                : referenceX;
        double nextReferenceY = reference == Frame.SCREEN
                ? clamp(anchorY / Math.max(1.0D, frame.height), 0.0D, 1.0D)
                : referenceY;
        return new HudLayout(reference, nextReferenceX, nextReferenceY,
                anchorX - nextReferenceX * frame.width, anchorY - nextReferenceY * frame.height,
                elementAnchor, scale, enabled);
    }

    public HudLayout withReference(Frame nextReference, int screenWidth, int screenHeight, double size) {
        Point point = position(screenWidth, screenHeight, size);
        // Switches frame without moving the element: the current top-left is re-expressed through
        // moveTo.
        HudLayout layout = new HudLayout(nextReference, referenceX, referenceY, 0.0D, 0.0D, elementAnchor, scale, enabled);
        return layout.moveTo(point.x, point.y, screenWidth, screenHeight, size);
    }

    public HudLayout withScale(double nextScale) {
        // Offsets are kept, so the anchor point stays fixed and the top-left shifts as the scaled
        // size changes.
        return new HudLayout(reference, referenceX, referenceY, offsetX, offsetY, elementAnchor, nextScale, enabled);
    }

    public HudLayout withEnabled(boolean nextEnabled) {
        return new HudLayout(reference, referenceX, referenceY, offsetX, offsetY, elementAnchor, scale, nextEnabled);
    }

    public static Point contain(double anchorX, double anchorY, Bounds bounds, double scale, int screenWidth, int screenHeight) {
        double width = bounds.width * scale;
        double height = bounds.height * scale;
        // Keeps the centre of the scaled bounds 4 px inside each edge; max never drops below min.
        // Bounds width 28 on a 400-wide screen allows x from -10 to 382.
        double minX = 4.0D - bounds.x * scale - width / 2.0D;
        double maxX = Math.max(minX, screenWidth - 4 - bounds.x * scale - width / 2.0D);
        double minY = 4.0D - bounds.y * scale - height / 2.0D;
        double maxY = Math.max(minY, screenHeight - 4 - bounds.y * scale - height / 2.0D);
        return new Point(clamp(anchorX, minX, maxX), clamp(anchorY, minY, maxY));
    }

    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    // Converts a numbered position preset from the config into an anchored layout.
    public static HudLayout legacy(boolean holy, int preset, int screenWidth, int screenHeight, int rowHeight) {
        Frame frame = Frame.SCREEN;
        double x;
        double y;
        double frameX;
        double frameY;
        Anchor anchor;
        // x and y are the preset's top-left at scale 1; frame fractions and anchor pick which edge
        // it follows.
        if (!holy) {
            x = switch (preset) {
                case 2, 3 -> 4.0D;
                case 4 -> (int) (screenWidth * 0.55D) - 14;
                case 5 -> screenWidth / 2 - 91 - 28 - 29;
                case 6 -> screenWidth / 2 + 91 + 2;
                default -> screenWidth - 32;
            };
            y = switch (preset) {
                case 1, 3, 4 -> screenHeight / 2 - 14;
                case 5, 6 -> screenHeight - 25;
                default -> screenHeight - 43;
            };
            frameX = switch (preset) {
                case 2, 3, 5 -> 0.0D;
                case 4 -> 0.55D;
                default -> 1.0D;
            };
            frameY = preset == 0
                    || preset == 2
                    || preset < 0
                    || preset > 6 ? 1.0D : 0.5D;
            anchor = switch (preset) {
                case 1, 5 -> Anchor.CENTER_RIGHT;
                case 2 -> Anchor.BOTTOM_LEFT;
                case 3, 6 -> Anchor.CENTER_LEFT;
                case 4 -> Anchor.CENTER;
                default -> Anchor.BOTTOM_RIGHT;
            };
            if (preset == 5 || preset == 6) {
                frame = Frame.HOTBAR;
            }
        } else {
            x = switch (preset) {
                case 1, 3 -> screenWidth - 52;
                case 4 -> screenWidth / 2 - 91 - 48 - 6;
                case 5 -> screenWidth / 2 + 91 + 6;
                default -> 4.0D;
            };
            y = preset == 2 || preset == 3
                    ? rowHeight + 4
                    : screenHeight - 48 - rowHeight - 4;
            frameX = preset == 1 || preset == 3 || preset == 5 ? 1.0D : 0.0D;
            frameY = preset == 2 || preset == 3 ? 0.0D : 1.0D;
            anchor = switch (preset) {
                case 1, 4 -> Anchor.BOTTOM_RIGHT;
                case 2 -> Anchor.TOP_LEFT;
                case 3 -> Anchor.TOP_RIGHT;
                default -> Anchor.BOTTOM_LEFT;
            };
            if (preset == 4 || preset == 5) {
                frame = Frame.HOTBAR;
            }
        }

        Bounds frameBounds = frame(frame, screenWidth, screenHeight);
        int size = holy ? 48 : 28;
        // Offsets are the anchor point minus the frame point, so position at scale 1 returns (x,
        // y) again; the focus default on 400x300 gives offsets (-4, -15).
        return new HudLayout(frame, frameX, frameY,
                x + anchor.x * size - frameBounds.x - frameX * frameBounds.width,
                y + anchor.y * size - frameBounds.y - frameY * frameBounds.height,
                anchor, 1.0D, true);
    }
}

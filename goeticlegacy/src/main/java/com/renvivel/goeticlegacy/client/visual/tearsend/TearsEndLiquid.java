/*
 * Draws two animated falling drops with AWT into a 128x720 ARGB buffer and copies the result into
 * a NativeImage on each raster call. Each drop gets its own 64-pixel column: the drawing is
 * translated so that the drop's source x lands inside that column, and it is clipped to the
 * column. tear works out a drop's position and size from its age and outlines it with curves, plus
 * a fading trail; volume turns each outline into a shaded height map. The same buffer, Graphics2D
 * and NativeImage are reused across calls and released by close.
 */
package com.renvivel.goeticlegacy.client.visual.tearsend;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

final class TearsEndLiquid implements AutoCloseable {
    static final int WIDTH = 128;
    static final int HEIGHT = 720;

    private final BufferedImage strips;
    private final Graphics2D ink;
    private final NativeImage pixels;

    TearsEndLiquid() {
        strips = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        ink = strips.createGraphics();
        ink.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        pixels = new NativeImage(WIDTH, HEIGHT, false);
    }

    /**
     * Returns the same NativeImage every time, overwritten in place, so its contents must be used
     * before raster is called again. The Clear composite wipes the buffer to transparent, and
     * SrcOver then restores normal blending.
     */
    NativeImage raster(float time) {
        ink.setTransform(new AffineTransform());
        ink.setComposite(AlphaComposite.Clear);
        ink.fillRect(0, 0, WIDTH, HEIGHT);
        ink.setComposite(AlphaComposite.SrcOver);
        // Outside the open range from 0 to 6.4, nothing is drawn and a transparent image is
        // returned.
        if (time > 0f && time < 6.4f) {
            ink.setClip(0, 0, 64, HEIGHT);
            // A translation of -352 maps source x 384 to column x 32, the middle of the left
            // strip.
            ink.translate(-352, 0);
            tear(time, 384, 326, 0.90, 1.00, 0.55);
            ink.setTransform(new AffineTransform());
            ink.setClip(64, 0, 64, HEIGHT);
            ink.translate(-800, 0);
            // Here 896 - 800 = 96, the middle of the right strip; this drop starts at 1.22 instead
            // of 0.90 and is drawn at 0.87 scale.
            tear(time, 896, 345, 1.22, 0.87, 2.40);
        }
        ink.setTransform(new AffineTransform());
        // Clearing the clip matters because the clearing fillRect at the start of the next call is
        // clipped too, so a leftover clip would leave the left strip uncleared.
        ink.setClip(null);
        // Swap red and blue: AWT gives ARGB, NativeImage stores ABGR.
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++) {
                int argb = strips.getRGB(x, y);
                // For example, 0xFF112233 becomes 0xFF332211: alpha and green stay where they are.
                pixels.m_84988_(x, y, argb & 0xFF00FF00 | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16));
            }
        return pixels;
    }

    /**
     * t is the shared clock, sx and sy the point the drop hangs from, onset the time it starts,
     * scale its size factor, and phase an offset for its sideways drift and trail wobble.
     */
    private void tear(double t, double sx, double sy, double onset, double scale, double phase) {
        double age = t - onset;
        // A drop lives for 4.8 after its onset; the second drop ends at 6.02, inside the caller's
        // 6.4 window.
        if (age < 0 || age > 4.8) return;
        double grow = ease(age / 0.72);
        double fall = Math.max(0, age - 1.42);
        boolean attached = age < 1.42;
        double cy = sy + 4 + 19 * grow;
        // At age 0.72 this matches the growth value of sy + 23, and at age 1.42 it reaches sy +
        // 68, exactly where the free-fall formula starts, so the drop never jumps.
        if (age > 0.72) cy = sy + 23 + 45 * Math.pow(Math.min(1, (age - 0.72) / 0.70), 1.45);
        if (!attached) cy = sy + 68 + 68 * fall + 100 * fall * fall;
        // Drift stays zero until age 0.60, then approaches 3.2 * sin(phase); cx also leans 0.008
        // pixels for each pixel fallen.
        double drift = (1 - Math.exp(-Math.max(0, age - 0.60))) * 3.2 * Math.sin(phase);
        double cx = sx + drift + Math.max(0, cy - sy) * 0.008;
        double w = (4.8 + 7.0 * grow) * scale;
        double h = (7.0 + 15.5 * grow + Math.min(fall, 0.5) * 6.0) * scale;
        // The trail fades in between ages 0.85 and 1.30 and fades out between 2.4 and 4.5; ease
        // clamps its input, so the product is zero outside that span.
        double residue = (1 - ease((age - 2.4) / 2.1)) * ease((age - 0.85) / 0.45);
        if (residue > 0.001) {
            // The trail ends at cy minus 0.7 h while the drop is attached and 1.42 h once it is
            // free, never below y 750.
            double end = Math.min(750, cy - h * (attached ? 0.7 : 1.42));
            for (int j = 0; j < 3; j++) {
                // Three segments split the span from sy to end, with gray values 22, 18 and 14 and
                // widths 3.5, 2.85 and 2.2, both scaled; from age 2.5 each segment's end pulls
                // back by up to 2 pixels, and a segment that would invert is skipped.
                double start = sy + (end - sy) * j / 3;
                double stop = sy + (end - sy) * (j + 1) / 3 - 2 * ease((age - 2.5) / 1.2);
                if (stop < start) continue;
                Path2D path = new Path2D.Double();
                path.moveTo(sx + 0.7 * Math.sin(j + phase), start);
                path.curveTo(sx + 2.0, start + (stop - start) * 0.4, cx - 1.0, stop - 8, cx, stop);
                int value = (int) Math.round((22 - j * 4) * residue);
                ink.setColor(new Color(value, value, value, (int) Math.round(198.9 * residue)));
                ink.setStroke(new BasicStroke((float) ((3.5 - j * 0.65) * scale * residue), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                ink.draw(path);
            }
        }
        // Stop once the drop's top is below y 730, past the bottom of the image.
        if (cy - h > 730) return;
        Path2D path = new Path2D.Double();
        // Between ages 1.05 and 1.42, the moment of detaching, the neck narrows to 26 percent of
        // 3.9 * scale.
        double neck = 3.9 * scale * (1 - 0.74 * ease((age - 1.05) / 0.37));
        // While attached, the outline starts at the left neck point, runs around the body and is
        // closed by a small cap above sy; once detached, it starts and ends at the top tip.
        if (attached) {
            path.moveTo(sx - neck, sy);
            path.curveTo(sx - neck * 0.4, sy + 11, cx - w * 0.08, cy - h * 0.92, cx - w * 0.28, cy - h * 0.67);
        } else path.moveTo(cx - w * 0.12, cy - h * 1.02);
        path.curveTo(cx - w * 0.80, cy - h * 0.47, cx - w * 1.08, cy + h * 0.12, cx - w * 0.66, cy + h * 0.58);
        path.curveTo(cx - w * 0.32, cy + h * 0.91, cx + w * 0.36, cy + h * 0.90, cx + w * 0.73, cy + h * 0.46);
        path.curveTo(cx + w * 1.08, cy + h * 0.06, cx + w * 0.66, cy - h * 0.51, cx + w * 0.15, cy - h * 0.84);
        if (attached) {
            path.curveTo(cx + w * 0.04, cy - h * 0.96, sx + neck * 0.50, sy + 11, sx + neck, sy);
            path.curveTo(sx + neck * 0.65, sy - 3.5, sx - neck * 0.65, sy - 3.5, sx - neck, sy);
        } else path.quadTo(cx + w * 0.02, cy - h * 1.13, cx - w * 0.12, cy - h * 1.02);
        path.closePath();
        double top = attached ? sy - 6 : cy - h * 1.20;
        // The box pads the drop for the blur: w is at most 11.8 at scale 1, giving a width of
        // about 44.7, under volume's 64-pixel limit; depth follows the drop's width.
        volume(path, Math.min(sx, cx) - w * 1.3 - 4, top, w * 2.6 + 14, cy + h - top + 8, w * 0.88);
        // For 1.33 after detaching, a shrinking bead is left at the hanging point; remain reaches
        // zero at age 2.75.
        if (!attached && age < 2.75) {
            double remain = (1 - ease((age - 1.5) / 1.25)) * scale;
            volume(new Ellipse2D.Double(sx - 4 * remain, sy + 1 - 2.7 * remain, 8 * remain, 5.4 * remain),
                sx - 7, sy - 5, 14, 13, 7);
        }
    }

    /**
     * Fills the shape white in its own tile and finds each inside pixel's approximate distance to
     * the edge. It maps that distance to a height, blurs it, and writes it as gray while keeping
     * the fill's antialiased alpha, then draws the tile onto the strip at (x, y).
     */
    private void volume(Shape path, double x, double y, double width, double height, double depth) {
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bw = (int) Math.ceil(width), bh = (int) Math.ceil(height);
        // An empty box or one wider than 64 or taller than 800 pixels throws an
        // IllegalStateException instead of being drawn.
        if (bw <= 0 || bh <= 0 || bw > 64 || bh > 800) throw new IllegalStateException("r05 patch bounds");
        BufferedImage tile = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tile.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.translate(-bx, -by);
            g.setColor(Color.WHITE);
            g.fill(path);
        } finally {
            g.dispose();
        }
        float[] dist = new float[bw * bh], high = new float[dist.length], blurred = new float[dist.length];
        int[] rgba = tile.getRGB(0, 0, bw, bh, null, 0, bw);
        // Two-pass chamfer distance to the shape's edge, shaded as a height and blurred.
        for (int i = 0; i < dist.length; i++) dist[i] = (rgba[i] >>> 24) > 128 ? 10000f : 0f;
        // The forward pass uses the left, up, up-left and up-right neighbours; row 0 and the first
        // and last columns keep their starting value in this pass.
        for (int yy = 1; yy < bh; yy++)
            for (int xx = 1; xx < bw - 1; xx++) {
                int i = yy * bw + xx;
                if (dist[i] == 0) continue;
                dist[i] = Math.min(dist[i], Math.min(Math.min(dist[i - 1] + 1, dist[i - bw] + 1),
                    Math.min(dist[i - bw - 1] + 1.414f, dist[i - bw + 1] + 1.414f)));
            }
        // The backward pass mirrors it with the right and lower neighbours, so distances spread in
        // every direction.
        for (int yy = bh - 2; yy >= 0; yy--)
            for (int xx = bw - 2; xx > 0; xx--) {
                int i = yy * bw + xx;
                if (dist[i] == 0) continue;
                dist[i] = Math.min(dist[i], Math.min(Math.min(dist[i + 1] + 1, dist[i + bw] + 1),
                    Math.min(dist[i + bw - 1] + 1.414f, dist[i + bw + 1] + 1.414f)));
            }
        // Height is the square root of distance over depth, capped at 1; for example, with depth
        // 8, a pixel 2.15 from the edge gets sqrt(2 / 8) = 0.5.
        for (int i = 0; i < dist.length; i++) high[i] = (float) Math.min(1, Math.sqrt(Math.max(0, dist[i] - 0.15) / depth));
        // A separable 1-4-6-4-1 blur with weights summing to 16, done horizontally and then
        // vertically; pixels within two of the tile edge are not shaded and keep their white fill.
        int[] kernel = {1, 4, 6, 4, 1};
        for (int yy = 2; yy < bh - 2; yy++)
            for (int xx = 2; xx < bw - 2; xx++) {
                int i = yy * bw + xx;
                for (int k = -2; k <= 2; k++) blurred[i] += high[i + k] * kernel[k + 2] / 16f;
            }
        for (int yy = 2; yy < bh - 2; yy++)
            for (int xx = 2; xx < bw - 2; xx++) {
                int i = yy * bw + xx;
                float h = 0;
                for (int k = -2; k <= 2; k++) h += blurred[i + k * bw] * kernel[k + 2] / 16f;
                int v = Math.round(h * 255);
                // Keeps the fill's alpha and replaces red, green and blue with the gray value v.
                rgba[i] = rgba[i] & 0xFF000000 | v << 16 | v << 8 | v;
            }
        tile.setRGB(0, 0, bw, bh, rgba, 0, bw);
        ink.drawImage(tile, bx, by, null);
        tile.flush();
    }

    /**
     * Smoothstep: the input is clamped to 0..1 and mapped to 3x² − 2x³, so 0.5 gives 0.5 and 0.25
     * gives 0.15625.
     */
    private static double ease(double x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    @Override
    public void close() {
        // Releases the drawing context, the buffer and the native image; raster must not be called
        // afterwards.
        ink.dispose();
        strips.flush();
        pixels.close();
    }
}

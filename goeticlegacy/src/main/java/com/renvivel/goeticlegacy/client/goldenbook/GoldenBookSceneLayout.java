/*
 * Sizes the panel to the screen and builds the matrices that place the shelf and book models
 * inside the panel's clip window. The constructor fixes the panel scale and clip rectangle from
 * the screen size, and places the shelf and book in a 360-unit-high source frame. It then samples
 * both objects over their animation and fits their combined bounds into the window with one rig
 * matrix. shelf, shelfAtYaw and book apply per-frame time, reveal, yaw and raise on top of that
 * rig, and overFrontLock and inWindow give hit tests the panel's flat regions.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Screen layout of the golden book panel and the matrices that place the shelf and the book inside
 * its clipped window.
 */
final class GoldenBookSceneLayout {
    static final int PANEL_W = 176;
    static final int PANEL_H = 227;
    static final float BOOK_TILT_DEGREES = 80.0F;
    static final float SHELF_WIDTH = 184.0F;
    static final float BOOK_HEIGHT = 44.0F;
    static final float BOOK_GAP = 12.0F;
    static final float INVENTORY_GAP = 8.0F;
    static final float INVENTORY_SCALE = 1.25F;
    static final int FRONT_LOCK_WIDTH = 13;
    static final int FRONT_LOCK_HEIGHT = 12;

    private static final float SHELF_DROP = 4.0F;
    private static final float BOOK_LIFT = 12.0F;
    private static final float SHELF_WINDOW_SCALE = 0.8F;
    private static final float BOOK_WINDOW_SCALE = 0.75f;
    private static final float SHELF_MODEL_WIDTH = 48.0F;
    private static final float SHELF_MODEL_HEIGHT = 44.25F;
    private static final int SOURCE_WIDTH = 640;
    private static final int SOURCE_HEIGHT = 360;

    final float panelScale;
    final float panelX;
    final float panelY;
    final float clipLeft;
    final float clipTop;
    final float clipRight;
    final float clipBottom;
    private final float shelfScale;
    private final float shelfY;
    private final float bookY;
    private final Matrix4f rig;

    GoldenBookSceneLayout(int width, int height) {
        // Fits the 176 by 227 panel inside the screen less 24 on each axis, clamped to 0.01..1.25.
        // For example, a 427 by 240 screen gives min(216/227, 403/176), about 0.95.
        panelScale = Math.max(0.01F, Math.min(1.25F,
                Math.min((height - 24.0F) / PANEL_H,
                        (width - 24.0F) / PANEL_W)));
        panelX = width * 0.5F - PANEL_W * 0.5F * panelScale;
        // The panel is centred horizontally, with its bottom 12 above the screen's bottom edge.
        panelY = height - 12 - PANEL_H * panelScale;
        // The clip window is 160 by 131 panel units, inset 8 from the panel's top left corner.
        clipLeft = panelX + 8.0F * panelScale;
        clipTop = panelY + 8.0F * panelScale;
        clipRight = clipLeft + 160.0F * panelScale;
        clipBottom = clipTop + 131.0F * panelScale;

        // None of these values depend on width or height. inv is 1.25 and fixed is 176.5, fit is
        // (336 - 176.5) / 169.625, about 0.94, top works out to 12, and shelfScale is about 57.7.
        float inv = Math.max(0.01F, Math.min(INVENTORY_SCALE, Math.min(3.5F, 2.1818182F)));
        float fixed = 64.0F + 90.0F * inv;
        float shelfHeight = 169.625F;
        float fit = Math.max(0.01F, Math.min(1.0F, Math.min(3.347826F, (336.0F - fixed) / shelfHeight)));
        float top = Math.max(12.0F, (SOURCE_HEIGHT - fixed - shelfHeight * fit) * 0.5F);
        shelfScale = 61.333332F * fit;
        shelfY = top + shelfHeight * fit * 0.5F;
        bookY = top + shelfHeight * fit + BOOK_GAP + 22.0F;

        // Bound every shelf and book pose over the animation and fit the whole envelope into the clip window.
        Matrix4f pitch = new Matrix4f().rotateX(radians(8.0F));
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        // Eight samples 1.5 seconds apart span 12 seconds, which is one full period of shelfSway
        // and two of the vertical bob.
        for (int i = 0; i < 8; i++) {
            expandEnvelope(shelfWorld(i * 1.5, (float) shelfSway(i * 1.5)),
                    new Vector3f(-1.0F, -0.75F, -0.3125F), new Vector3f(2.0F, 2.015625F, 0.9375F), pitch, min, max);
            expandEnvelope(bookWorld(height, i * 1.5), new Vector3f(-0.206518F, 0.0F, 0.5621793F),
                    new Vector3f(1.206518F, 1.0F, 1.222503F), pitch, min, max);
        }
        Vector3f size = new Vector3f(max).sub(min), center = new Vector3f(max).add(min).mul(0.5F);
        // This is the scale that fits the envelope to the window on its tighter axis, multiplied
        // by 0.94 * 1.28, about 1.203. On that axis the envelope therefore spans about 1.2 times
        // the window.
        float fitted = Math.min((clipRight - clipLeft) / size.x, (clipBottom - clipTop) / size.y) * 0.94F * 1.28F;
        // Applied right to left: pitch, centre the envelope on the origin, scale, move to the
        // window centre relative to the screen centre at z 120, flip y so that model up is screen
        // up, and finally offset by half the screen.
        rig = new Matrix4f()
                .translate(width * 0.5F, height * 0.5F, 0.0F)
                .scale(1.0F, -1.0F, 1.0F)
                .translate((clipLeft + clipRight) * 0.5F - width * 0.5F,
                        height * 0.5F - (clipTop + clipBottom) * 0.5F, 120.0F)
                .scale(fitted)
                .translate(-center.x, -center.y, -center.z)
                .mul(pitch);
    }

    Matrix4f shelf(double seconds, float reveal, float yaw) {
        // Sway adds up to 12 degrees of yaw either way on a 12-second cycle.
        return shelfAtYaw(seconds, reveal, (float) (yaw + shelfSway(seconds)));
    }

    Matrix4f shelfAtYaw(double seconds, float reveal, float yaw) {
        Matrix4f m = shelfWorld(seconds, yaw);
        // Below full reveal, the shelf shrinks toward the transformed centre of its unit cube, so
        // a reveal of 0.5 halves its size about that point.
        if (reveal < 1.0f) {
            Vector3f anchor = m.transformPosition(new Vector3f(0.5f));
            m = new Matrix4f().translate(anchor).scale(reveal)
                    .translate(-anchor.x, -anchor.y, -anchor.z).mul(m);
        }
        // The drop is applied in screen space after the rig and moves the shelf down 4 panel
        // units. The window scale of 0.8 then shrinks the model about its own point (0.5,
        // 0.6328125, 0.3125).
        return new Matrix4f()
                .translation(0.0F, SHELF_DROP * panelScale, 0.0F)
                .mul(rig).mul(m)
                .translate(0.5f, 20.25f / 32.0f, 0.3125f)
                .scale(SHELF_WINDOW_SCALE)
                .translate(-0.5f, -20.25f / 32.0f, -0.3125f);
    }

    Matrix4f book(double seconds, float raise, int height) {
        // The lift is in screen space after the rig and moves the book up 12 panel units. A raise
        // below 1 lowers the book in world y before the rig, by 8 units at raise 0 and 4 at raise
        // 0.5.
        return new Matrix4f()
                .translation(0.0F, -BOOK_LIFT * panelScale, 0.0F)
                .mul(rig).translate(0.0F, -(1.0F - raise) * 8.0F, 0.0F)
                .mul(bookWorld(height, seconds)).translate(0.5f, 0.5f, 0.892341f)
                .scale(BOOK_WINDOW_SCALE)
                .translate(-0.5f, -0.5f, -0.892341f);
    }

    private Matrix4f shelfWorld(double seconds, float yaw) {
        return new Matrix4f()
                .translate(0.0F, SOURCE_HEIGHT * 0.5F - shelfY - 20.0F - (float) (2.0 * Math.sin(seconds * Math.PI / 3.0)), 150.0F)
                .scale(shelfScale).rotateY(radians(yaw)).translate(-0.5F, -0.5F, -0.5F);
    }

    static double shelfSway(double seconds) {
        // Yaw offset in degrees, ranging from -12 to 12 and peaking at 3 seconds.
        return 12.0 * Math.sin(seconds * Math.PI / 6.0);
    }

    float frontLockX() {
        return panelX + 144.0F * panelScale;
    }

    float frontLockY() {
        return panelY + 12.0F * panelScale;
    }

    boolean overFrontLock(double x, double y) {
        // A half-open box 13 by 12 panel units at panel offset (144, 12). hit returns -1 anywhere
        // over it.
        return x >= frontLockX() && x < frontLockX() + FRONT_LOCK_WIDTH * panelScale
                && y >= frontLockY() && y < frontLockY() + FRONT_LOCK_HEIGHT * panelScale;
    }

    private Matrix4f bookWorld(int height, double seconds) {
        return new Matrix4f()
                .translate(0.0F, SOURCE_HEIGHT * 0.5F - bookY - 5.0F - (float) (1.6 * Math.sin(seconds * Math.PI / 3.0 + 0.8)), 140.0F)
                .scale(89.375F)
                .rotateY((float) Math.PI)
                .rotateX(radians(BOOK_TILT_DEGREES))
                .translate(-0.5F, -0.5F, -54.0F / 64.0F);
    }

    private static void expandEnvelope(Matrix4f model, Vector3f lo, Vector3f hi, Matrix4f pitch,
                                       Vector3f min, Vector3f max) {
        // Passes the model-space box corners through model to get world bounds, pads those by 2 on
        // every side, then puts the padded corners through pitch into the running min and max.
        // Bits 0, 1 and 2 of i choose low or high for x, y and z.
        Vector3f a = new Vector3f(Float.POSITIVE_INFINITY), b = new Vector3f(Float.NEGATIVE_INFINITY);
        for (int i = 0; i < 8; i++) {
            Vector3f p = model.transformPosition(new Vector3f((i & 1) == 0 ? lo.x : hi.x, (i & 2) == 0 ? lo.y : hi.y, (i & 4) == 0 ? lo.z : hi.z));
            a.min(p);
            b.max(p);
        }
        a.sub(2.0F, 2.0F, 2.0F);
        b.add(2.0F, 2.0F, 2.0F);
        for (int i = 0; i < 8; i++) {
            Vector3f p = pitch.transformPosition(new Vector3f((i & 1) == 0 ? a.x : b.x, (i & 2) == 0 ? a.y : b.y, (i & 4) == 0 ? a.z : b.z));
            min.min(p);
            max.max(p);
        }
    }

    boolean inWindow(double x, double y) {
        // Half-open like the slot rectangles, with left and top inclusive.
        return x >= clipLeft && x < clipRight && y >= clipTop && y < clipBottom;
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }
}

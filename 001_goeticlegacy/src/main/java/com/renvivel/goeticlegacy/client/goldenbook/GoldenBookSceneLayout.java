/*
 * Computes, from the screen size, where the golden book panel, its clip window and the 3D
 * shelf-and-book scene sit on screen. The constructor fixes the panel and clip rectangle and
 * derives scene heights for the shelf and the book. It then samples both objects' motion to find
 * one bounding envelope and builds a single rig matrix that fits that envelope to the clip window.
 * shelf and book prefix that rig to the animated world placements for each frame. Every field is
 * final, so a new screen size needs a new instance.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class GoldenBookSceneLayout {

    static final int PANEL_W = 176, PANEL_H = 227;

    static final float BOOK_TILT_DEGREES = 80f;

    static final float SHELF_WIDTH = 184f, BOOK_HEIGHT = 44f, BOOK_GAP = 12f;
    static final float INVENTORY_GAP = 8f;
    static final float INVENTORY_SCALE = 1.25f;

    private static final int SOURCE_WIDTH = 640, SOURCE_HEIGHT = 360;

    final float panelScale;
    final float panelX, panelY;
    final float clipLeft, clipTop, clipRight, clipBottom;

    private final float shelfScale;
    private final float shelfY;
    private final float bookY;
    // Maps scene units to screen pixels.
    private final Matrix4f rig;

    GoldenBookSceneLayout(int screenWidth, int screenHeight) {
        // Example at 480x270: height gives 246/227 ≈ 1.084 and width gives 456/176 ≈ 2.59, so the
        // smaller 1.084 wins and stays under the 1.25 cap. That makes panelX = 240 - 88*1.084 ≈
        // 144.6.
        panelScale = Math.max(0.01f, Math.min(1.25f,
                Math.min((screenHeight - 24f) / PANEL_H, (screenWidth - 24f) / PANEL_W)));
        // The panel is centred horizontally and sits 12 px above the screen bottom.
        panelX = screenWidth * 0.5f - (PANEL_W / 2f) * panelScale;
        panelY = screenHeight - 12 - PANEL_H * panelScale;
        clipLeft = panelX + 8 * panelScale;
        clipTop = panelY + 8 * panelScale;
        // The clip window is 160 by 131 panel units, inset 8 from the panel's top-left corner, all
        // scaled by panelScale.
        clipRight = clipLeft + 20 * 8 * panelScale;
        clipBottom = clipTop + 131 * panelScale;

        // The min chain always yields 1.25, so the rest is constant. fixedHeight = 176.5 and fit =
        // 159.5/168 ≈ 0.949. sceneTop = max(12, 12) = 12, shelfScale ≈ 60.8, shelfY ≈ 91.75 and
        // bookY = 205.5, whatever the screen size.
        float inventoryScale = Math.max(0.01f, Math.min(1.25f, Math.min(3.5f, 2.1818182f)));
        float fixedHeight = 64f + 90f * inventoryScale;
        float fit = Math.max(0.01f, Math.min(1f, Math.min(3.347826f, (336f - fixedHeight) / 168f)));
        float sceneTop = Math.max(12f, (360f - fixedHeight - 168f * fit) * 0.5f);
        shelfScale = 64f * fit;
        shelfY = sceneTop + 168f * fit * 0.5f;
        bookY = sceneTop + 168f * fit + BOOK_GAP + BOOK_HEIGHT * 0.5f;

        // Sits last in the rig chain, so it is the first transform applied to a point, tilting the
        // scene 8 degrees about X.
        Matrix4f foreshortening = new Matrix4f().rotateX(radians(8f));
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        // Sample the motion across its period so the fit does not shift as it moves.
        for (int step = 0; step < 8; step++) {
            double seconds = step * 1.5;
            expandEnvelope(shelfWorld(screenHeight, seconds),
                    new Vector3f(-0.9375f, -0.8125f, -0.125f),
                    new Vector3f(1.9375f, 1.890166f, 1.125f),
                    foreshortening, min, max);
            expandEnvelope(bookWorld(screenHeight, seconds), new Vector3f(-0.206518f, 0f, 0.5621793f),
                    new Vector3f(1.206518f, 1f, 1.222503f), foreshortening, min, max);
        }
        Vector3f size = new Vector3f(max).sub(min);
        Vector3f center = new Vector3f(max).add(min).mul(0.5f);
        // Fit the envelope into the clip window with a small margin, then enlarge it.
        float scale = Math.min((clipRight - clipLeft) / size.x, (clipBottom - clipTop) / size.y)
                * 0.94f * 1.28f;

        // Applied to a point in reverse order, this gives screen x = clip centre x + scale*(x -
        // center.x) and screen y = clip centre y - scale*(y - center.y). Scene +y therefore points
        // up on screen, and depth is offset by 120.
        rig = new Matrix4f()
                .translate(screenWidth * 0.5f, screenHeight * 0.5f, 0f)
                .scale(1f, -1f, 1f)
                .translate((clipLeft + clipRight) * 0.5f - screenWidth * 0.5f,
                        screenHeight * 0.5f - (clipTop + clipBottom) * 0.5f, 120f)
                .scale(scale)
                .translate(-center.x, -center.y, -center.z)
                .mul(foreshortening);
    }

    // While revealing, the shelf is scaled about its centre by the reveal progress.
    Matrix4f shelf(double shelfSeconds, float revealProgress, int screenHeight) {
        Matrix4f model = shelfWorld(screenHeight, shelfSeconds);
        // At 1 or above the placement is untouched; at 0 the shelf collapses to its centre. The
        // centre is the placed midpoint of the unit cube.
        if (revealProgress < 1f) {
            Vector3f center = model.transformPosition(new Vector3f(0.5f));
            model = new Matrix4f().translate(center)
                    .scale(revealProgress)
                    .translate(-center.x, -center.y, -center.z)
                    .mul(model);
        }
        return new Matrix4f(rig).mul(model);
    }

    Matrix4f book(double bookSeconds, float openProgress, int screenHeight) {
        // The book starts lowered and rises into place as the progress reaches 1.
        return new Matrix4f(rig)
                .translate(0f, -(1f - openProgress) * 8f, 0f)
                .mul(bookWorld(screenHeight, bookSeconds));
    }

    /**
     * Bobs 2 units on a 6 s period and yaws ±12 degrees on a 12 s period. The unit cube is centred
     * on the origin before scaling, so the scale and the yaw act about its middle.
     */
    private Matrix4f shelfWorld(int screenHeight, double seconds) {
        return new Matrix4f()
                .translate(0f, 180f - shelfY - 20f
                        - (float) (2.0 * Math.sin(seconds * Math.PI / 3.0)), 150f)
                .scale(shelfScale)
                .rotateY(radians((float) (12.0 * Math.sin(seconds * Math.PI / 6.0))))
                .translate(-0.5f, -0.5f, -0.5f);
    }

    /**
     * Bobs 1.6 units on a 6 s period, 0.8 rad out of phase with the shelf. The book is turned 180
     * degrees about Y and tilted by BOOK_TILT_DEGREES.
     */
    private Matrix4f bookWorld(int screenHeight, double seconds) {
        return new Matrix4f()
                .translate(0f, 180f - bookY - 5f
                        - (float) (1.6 * Math.sin(seconds * Math.PI / 3.0 + 0.8)), 140f)
                .scale(89.375f)
                .rotateY((float) Math.PI)
                .rotateX(radians(BOOK_TILT_DEGREES))
                .translate(-0.5f, -0.5f, -0.84375f);
    }

    /**
     * into and out accumulate across calls, so they must start at +infinity and -infinity, as the
     * constructor sets them. Bits 0, 1 and 2 of each corner index choose min or max for x, y and
     * z.
     */
    private static void expandEnvelope(Matrix4f placement, Vector3f min, Vector3f max,
                                       Matrix4f foreshortening, Vector3f into, Vector3f out) {
        Vector3f localMin = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f localMax = new Vector3f(Float.NEGATIVE_INFINITY);
        for (int corner = 0; corner < 8; corner++) {
            Vector3f point = placement.transformPosition(new Vector3f(
                    (corner & 1) == 0 ? min.x : max.x,
                    (corner & 2) == 0 ? min.y : max.y,
                    (corner & 4) == 0 ? min.z : max.z));
            localMin.min(point);
            localMax.max(point);
        }
        // Pad by two units before projecting so rounding can never push a drawn
        // corner past the fitted box.
        localMin.sub(2f, 2f, 2f);
        localMax.add(2f, 2f, 2f);
        for (int corner = 0; corner < 8; corner++) {
            Vector3f point = foreshortening.transformPosition(new Vector3f(
                    (corner & 1) == 0 ? localMin.x : localMax.x,
                    (corner & 2) == 0 ? localMin.y : localMax.y,
                    (corner & 4) == 0 ? localMin.z : localMax.z));
            into.min(point);
            out.max(point);
        }
    }

    // Whether a screen point falls inside the clip window.
    boolean inWindow(double screenX, double screenY) {
        // The window is half-open: points exactly on the right or bottom edge count as outside.
        return screenX >= clipLeft && screenX < clipRight
                && screenY >= clipTop && screenY < clipBottom;
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }
}

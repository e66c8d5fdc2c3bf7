/*
 * Records what can be clicked on each frame of the golden book screen, and answers which menu
 * index lies under the mouse. beginFrame empties the target list and notes the open screen and the
 * world time. capture, captureBook and captureShelfFrame then add flat rectangles, 3D book boxes
 * and the shelf frame as they are drawn, and hit reads them back. All state is static, and
 * capture, captureBook and hit do nothing while the current screen differs from the one noted at
 * beginFrame.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookMenu;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public final class GoldenBookInput {
    /**
     * When book is null, the target is a flat rectangle given by left, top, right and bottom.
     * Otherwise the rectangle is all zeros, and the book box and the clip window decide the hit.
     */
    private record Target(int menuIndex, int left, int top, int right, int bottom, GoldenBookHitBox book,
                          GoldenBookSceneLayout clip) {
    }

    /**
     * Both capture methods stop at 48 entries, so any further targets in a frame are dropped.
     */
    private static final ArrayList<Target> targets = new ArrayList<>(48);
    private static GoldenBookScreen owner;
    private static GoldenBookHitBox shelfFrame;
    /**
     * World time at beginFrame, or 0 when there is no world. hit treats targets captured more than
     * 2 ticks earlier as stale.
     */
    private static long frameTick;

    private GoldenBookInput() {
    }

    private static GoldenBookMenu menu() {
        return Minecraft.m_91087_().f_91080_ instanceof GoldenBookScreen screen
                ? screen.m_6262_()
                : null;
    }

    private static boolean active() {
        return menu() != null;
    }

    public static void clear() {
        targets.clear();
        owner = null;
        shelfFrame = null;
        frameTick = 0L;
    }

    public static void beginFrame() {
        targets.clear();
        shelfFrame = null;
        Minecraft mc = Minecraft.m_91087_();
        owner = mc.f_91080_ instanceof GoldenBookScreen screen ? screen : null;
        frameTick = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
    }

    public static void capture(boolean inventory, int index, int left, int top, int right, int bottom) {
        Minecraft mc = Minecraft.m_91087_();
        if (!active() || owner != mc.f_91080_ || targets.size() >= 48) return;
        // Corners are sorted so that reversed input still gives a valid rectangle, and inventory
        // slots are mapped to their menu index first.
        targets.add(new Target(inventory ? GoldenBookMenu.inventoryMenuIndex(index) : index,
                Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom), null, null));
    }

    static void captureBook(int index, Matrix4f matrix, GoldenBookSceneLayout clip) {
        if (active() && owner == Minecraft.m_91087_().f_91080_
                && targets.size() < 48) {
            targets.add(new Target(index, 0, 0, 0, 0, new GoldenBookHitBox(matrix), clip));
        }
    }

    static void captureShelfFrame(Matrix4f matrix) {
        // Each call replaces the previous frame box, so the last call in a frame wins.
        shelfFrame = new GoldenBookHitBox(matrix);
    }

    /**
     * Flat slot rectangles win outright; otherwise the nearest book under the cursor is picked,
     * unless the shelf frame lies in front of it.
     */
    public static int hit(double x, double y, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (!active() || owner != mc.f_91080_ || width <= 0 || height <= 0) return -1;
        // With no world, or more than 2 ticks since beginFrame, nothing is hit.
        if (mc.f_91073_ == null || mc.f_91073_.m_46467_() - frameTick > 2L) return -1;
        if (owner.sceneLayout().overFrontLock(x, y)) return -1;

        int selected = -1;
        float nearest = Float.NEGATIVE_INFINITY;
        // The walk starts from the last captured target, so a later rectangle wins over an earlier
        // one it overlaps, and among books of equal depth the later capture is kept.
        for (int i = targets.size() - 1; i >= 0; i--) {
            Target target = targets.get(i);
            if (target.book == null) {
                // Rectangles are half-open: left and top are inclusive, right and bottom
                // exclusive.
                if (x >= target.left && x < target.right && y >= target.top && y < target.bottom) return target.menuIndex;
                continue;
            }
            // A book outside the clip window cannot be picked, even where its box extends past the
            // window.
            if (!target.clip.inWindow(x, y)) continue;
            float depth = target.book.depth(x, y);
            if (depth > nearest) {
                selected = target.menuIndex;
                nearest = depth;
            }
        }
        // The frame blocks the pick only when its depth is strictly nearer than the chosen book.
        // With no book selected, the result is -1 either way.
        return selected >= 0 && shelfFrame != null && shelfFrame.shelfFrameDepth(x, y) > nearest ? -1 : selected;
    }
}

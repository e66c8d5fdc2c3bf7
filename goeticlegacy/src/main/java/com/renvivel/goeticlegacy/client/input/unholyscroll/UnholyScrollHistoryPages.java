/*
 * Keeps the page index for the unholy scroll history and lets Alt+Z and Alt+X step through pages.
 * During a frame the renderer calls select, which records the page count. onRenderTick calls
 * beginFrame before the frame and sampleFrame after it, so key presses only act on frames where
 * select saw more than one page.
 */
package com.renvivel.goeticlegacy.client.input.unholyscroll;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class UnholyScrollHistoryPages {
    private static int page;
    private static int visiblePages;
    private static boolean renderingFrame;
    private static boolean nextHeld;
    private static boolean previousHeld;

    private UnholyScrollHistoryPages() {}

    /**
     * Clamps to the last page, e.g. page 4 with 3 pages gives 2, and zero pages gives 0. The count
     * and clamped page are stored only during a frame.
     */
    public static int select(int totalPages) {
        int clampedPage = Math.min(page, Math.max(0, totalPages - 1));
        if (renderingFrame) {
            visiblePages = totalPages;
            page = clampedPage;
        }
        return clampedPage;
    }

    static void beginFrame() {
        visiblePages = 0;
        renderingFrame = true;
    }

    static void sampleFrame() {
        Minecraft minecraft = Minecraft.m_91087_();
        long window = minecraft.m_91268_().m_85439_();
        boolean altDown = minecraft.m_91302_()
                && minecraft.f_91074_ != null
                && Screen.m_96639_();
        // 90 = Z (next page), 88 = X (previous page)
        finishFrame(altDown,
                InputConstants.m_84830_(window, 90),
                InputConstants.m_84830_(window, 88));
    }

    static void finishFrame(boolean altDown, boolean nextDown, boolean previousDown) {
        // Only a new press moves the page: with page 0 and 3 visible pages, pressing Z gives page
        // 1, and holding Z does not advance further.
        if (renderingFrame && altDown && visiblePages > 1) {
            if (nextDown && !nextHeld) {
                page = Math.min(page + 1, visiblePages - 1);
            }
            if (previousDown && !previousHeld) {
                page = Math.max(page - 1, 0);
            }
        }
        nextHeld = nextDown;
        previousHeld = previousDown;
        visiblePages = 0;
        renderingFrame = false;
    }

    static void clear() {
        page = 0;
        visiblePages = 0;
        renderingFrame = false;
        nextHeld = false;
        previousHeld = false;
    }
}

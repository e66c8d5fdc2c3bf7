package com.renvivel.goeticlegacy.client.prefab.creative;

import com.renvivel.goeticlegacy.client.diagnostics.ClientDiagnostics;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a vertical strip of blueprint category buttons on the left edge of the vanilla creative
 * inventory screen and intercepts their clicks. Active only while the custom Blueprint tab is open.
 *
 * The bar is truncated to the first 8 categories (no scrolling). Mouse-scroll over the bar is
 * pass-through so vanilla's creative item grid keeps scrolling.
 *
 * Item filtering is delegated to {@link BlueprintCategoryRegistry#filterItems(List)}; this class
 * only handles input/rendering — it does not maintain its own state for the active categories.
 */
public final class BlueprintCategoryBar {

    /**
     * Static-only holder: all state lives in static fields tied to the one screen passed to init.
     */
    private BlueprintCategoryBar() {}

    // Button size and gap between buttons.
    private static final int BTN_SIZE = 16;
    private static final int BTN_GAP = 2;
    /** Max categories shown; the bar does not scroll. */
    private static final int TOTAL_BTNS = 8;

    private static final Logger LOGGER = LoggerFactory.getLogger("BlueprintCategoryBar");

    // Strip position: just outside the GUI's left edge, starting near its top.
    private static final int BAR_X = -18;
    private static final int BAR_Y_START = 1;

    /** Draw a 1px separator after this many buttons so the first group is distinct. */
    private static final int SEP_AFTER = 3;

    // Sidebar + button colors.
    private static final int COL_SIDEBAR = 0x66000000;
    private static final int COL_SEP     = 0x80555555; // gray separator
    private static final int COL_HOVER   = 0x33FFFFFF;

    // State captured at GUI init/render.
    private static CreativeModeInventoryScreen screen;
    private static boolean tabActive;
    private static List<ItemStack> allItems;

    private static int hoveredIndex = -1;

    /**
     * Resets tab and hover so a newly built screen starts with the bar hidden until
     * setTabActive(true).
     */
    public static void init(CreativeModeInventoryScreen screen) {
        BlueprintCategoryBar.screen = screen;
        tabActive = false;
        hoveredIndex = -1;
    }

    public static void setTabActive(boolean active) {
        tabActive = active;
        // Defaults are registered the first time the tab opens; with an empty registry, render and
        // mouseClicked would both return early.
        if (active && BlueprintCategoryRegistry.CATEGORIES.isEmpty()) {
            BlueprintCategoryRegistry.registerDefaults();
        }
    }

    public static boolean isTabActive() {
        return tabActive;
    }

    /** Caches the unfiltered item list; subsequent filters operate on this cache. */
    public static void captureItems(List<ItemStack> items) {
        // Copied so later changes to the caller's list don't alter the cache; List.copyOf throws
        // on a null list or null elements.
        allItems = List.copyOf(items);
    }

    /** Render the strip. Only draws when the Blueprint tab is active. */
    public static void render(GuiGraphics g, int mouseX, int mouseY, int guiLeft, int guiTop) {
        if (!tabActive || screen == null) return;

        List<BlueprintCategory> cats = BlueprintCategoryRegistry.CATEGORIES;
        if (cats.isEmpty()) return;

        // Only the first 8 categories get a button; later ones can't be drawn or clicked here.
        int count = Math.min(cats.size(), TOTAL_BTNS);
        int bx0 = guiLeft + BAR_X;
        int by0 = guiTop + BAR_Y_START;

        // Hover is recomputed every frame, so a stale index never outlives the mouse leaving the
        // bar.
        hoveredIndex = -1;
        for (int i = 0; i < count; i++) {
            int bx = bx0;
            // Buttons sit at an 18px pitch: button 2 starts at by0 + 36 and ends at by0 + 52.
            int by = by0 + i * (BTN_SIZE + BTN_GAP);
            if (isInBounds(mouseX, mouseY, bx, by, BTN_SIZE, BTN_SIZE)) {
                hoveredIndex = i;
                break;
            }
        }


        // Subtle separator between the first group and the rest.
        if (SEP_AFTER < count) {
            // Lands in the 2px gap below button 2: by0 + 3 * 18 - 1 = by0 + 53. The guard means it
            // appears only when a 4th button exists.
            int sepY = by0 + SEP_AFTER * (BTN_SIZE + BTN_GAP) - 1;
            int w = BTN_SIZE;
            g.m_280509_(bx0, sepY, bx0 + w, sepY + 1, COL_SEP);
        }

        for (int i = 0; i < count; i++) {
            BlueprintCategory cat = cats.get(i);
            int bx = bx0;
            int by = by0 + i * (BTN_SIZE + BTN_GAP);
            drawButton(g, bx, by, cat, i == hoveredIndex);
        }

        // Tooltip for hovered button, drawn with the client's font.
        if (hoveredIndex >= 0 && hoveredIndex < cats.size()) {
            // Drawn after the buttons so the tooltip overlays them.
            g.m_280557_(Minecraft.m_91087_().f_91062_,
                    cats.get(hoveredIndex).getDisplayName(), mouseX, mouseY);
        }
    }

    private static void drawButton(GuiGraphics g, int x, int y, BlueprintCategory cat, boolean hovered) {
        boolean on = cat.isEnabled();
        int accent = cat.getAccentColor() != null ? cat.getAccentColor() : 0xCCFFFFFF;
        // Keeps the accent's RGB but forces alpha 0x66, e.g. 0xCCFFFFFF becomes 0x66FFFFFF.
        int borderDim = (accent & 0x00FFFFFF) | 0x66000000;

        // Colored accent strip on the left edge of the button when active.
        if (on) {
            // A one-pixel-wide strip two pixels left of the button, leaving a 1px gap before the
            // border.
            g.m_280509_(x - 2, y, x - 1, y + BTN_SIZE, accent);
        }

        // Background.
        g.m_280509_(x, y, x + BTN_SIZE, y + BTN_SIZE, on ? 0x88000000 : COL_SIDEBAR);

        // Border.
        int bc = on ? accent : borderDim;
        // The four 1px edges are drawn inside the 16x16 square, so the icon area is unchanged.
        g.m_280509_(x, y, x + BTN_SIZE, y + 1, bc);
        g.m_280509_(x, y + BTN_SIZE - 1, x + BTN_SIZE, y + BTN_SIZE, bc);
        g.m_280509_(x, y, x + 1, y + BTN_SIZE, bc);
        g.m_280509_(x + BTN_SIZE - 1, y, x + BTN_SIZE, y + BTN_SIZE, bc);

        // Only disabled buttons get the hover wash; enabled ones already show the full accent
        // border.
        if (hovered && !on) {
            g.m_280509_(x, y, x + BTN_SIZE, y + BTN_SIZE, COL_HOVER);
        }

        // Item icon in the button.
        g.m_280203_(cat.getIcon(), x, y);
    }

    /** Returns true if the click was consumed by the bar. */
    public static boolean mouseClicked(double mx, double my, int btn) {
        if (!tabActive || screen == null) return false;
        // Only button 0 is handled; other buttons are left to the screen.
        if (btn != 0) return false;

        List<BlueprintCategory> cats = BlueprintCategoryRegistry.CATEGORIES;
        if (cats.isEmpty()) return false;

        int count = Math.min(cats.size(), TOTAL_BTNS);

        // Must use the same origin as render, or clicks miss the drawn buttons.
        int bx0 = screen.getGuiLeft() + BAR_X;
        int by0 = screen.getGuiTop() + BAR_Y_START;

        for (int i = 0; i < count; i++) {
            int bx = bx0;
            int by = by0 + i * (BTN_SIZE + BTN_GAP);
            if (isInBounds(mx, my, bx, by, BTN_SIZE, BTN_SIZE)) {
                BlueprintCategory cat = cats.get(i);
                // Shift-click toggles independently. Plain click picks one category exclusively;
                // plain-clicking the *only* enabled category deselects it.
                if (!Screen.m_96638_()) {
                    if (BlueprintCategoryRegistry.isOnlyEnabled(cat)) {
                        BlueprintCategoryRegistry.clearAllSelections();
                    } else {
                        // Clearing first leaves exactly one category enabled.
                        BlueprintCategoryRegistry.clearAllSelections();
                        cat.setEnabled(true);
                    }
                } else {
                    cat.setEnabled(!cat.isEnabled());
                }
                // Every handled click refilters before reporting the click as consumed.
                updateItems();
                return true;
            }
        }

        return false;
    }

    /** No-op: bar does not scroll, so vanilla keeps its scroll over the item grid. */
    public static boolean mouseScrolled(double mx, double my, double delta) {
        return false;
    }

    /** Re-applies the filter against the cached item list, re-fills the picker menu, and reflows. */
    public static void updateItems() {
        // allItems is set only by captureItems or onBlueprintTabSelected, so clicks before either
        // are no-ops.
        if (screen == null || allItems == null) return;

        CreativeModeInventoryScreen.ItemPickerMenu picker = screen.m_6262_();
        List<ItemStack> filtered = BlueprintCategoryRegistry.filterItems(allItems);

        // Diagnostic: when filtered is empty but allItems is not, we have a registry-vs-pool
        // mismatch (cache stale or categories mis-tagged).
        if (ClientDiagnostics.blueprint()) {
            if (filtered.isEmpty() && !allItems.isEmpty()) {
                LOGGER.warn("updateItems: allItems.size={}, BUT filtered is EMPTY! " +
                        "Cache may be stale or categories misconfigured.", allItems.size());
            } else {
                LOGGER.info("updateItems: allItems.size={}, filtered.size={}", allItems.size(), filtered.size());
            }
            verifySlotState(picker, filtered);
        }

        // The contents are replaced in place, so the menu keeps its own list object.
        picker.f_98639_.clear();
        picker.f_98639_.addAll(filtered);
        picker.m_98642_(0.0F);

        // Reset the screen's scrollOffs too — otherwise it keeps showing rows from the prior
        // category's list.
        resetScreenScrollOffs();
    }

    /**
     * Force {@code CreativeModeInventoryScreen.scrollOffs = 0} via reflection. Without this, if
     * the old category was scrolled down, filling the picker with a shorter list leaves the
     * screen displaying an empty range until the user scrolls.
     */
    private static void resetScreenScrollOffs() {
        if (screen == null) return;
        try {
            // A failure is only logged. The picker is already refilled, but the screen keeps its
            // old offset.
            ObfuscationReflectionHelper.setPrivateValue(
                    CreativeModeInventoryScreen.class, screen, 0.0F, "f_98508_");
        } catch (Exception e) {
            LOGGER.warn("Failed to reset screen scrollOffs: {}", e.getMessage());
        }
    }

    /**
     * Diagnostic helper: scans the picker menu's first 45 slots and reports any "holes" — slots
     * that should contain an item by index (idx &lt; filtered.size) but are empty. Only called
     * while the blueprint diagnostics toggle is on.
     */
    private static void verifySlotState(CreativeModeInventoryScreen.ItemPickerMenu picker, List<ItemStack> filtered) {
        try {
            // Also bounded by the menu's slot count, so a smaller menu is never indexed past its
            // end.
            int visibleSlots = Math.min(picker.f_38839_.size(), 45);
            boolean hasHole = false;
            StringBuilder sb = new StringBuilder("Slot state after scrollTo(0):");
            for (int i = 0; i < visibleSlots; i++) {
                ItemStack slotStack = picker.f_38839_.get(i).m_7993_();
                // With the offset at 0, slot i should show filtered item i.
                boolean shouldHaveItem = i < filtered.size();
                boolean isEmpty = slotStack.m_41619_();
                if (shouldHaveItem && isEmpty) {
                    hasHole = true;
                    sb.append("\n  HOLE at slot ").append(i)
                      .append(" (expected index ").append(i).append(" of ").append(filtered.size()).append(")");
                }
            }
            sb.append("\n  filtered size=").append(filtered.size());
            if (hasHole) {
                sb.append("\n  first items:");
                for (int i = 0; i < Math.min(5, filtered.size()); i++) {
                    sb.append(" [").append(i).append("]=").append(filtered.get(i).m_41786_().getString());
                }
                LOGGER.warn(sb.toString());
            } else {
                LOGGER.info("verifySlotState: no holes ({} items in {} slots)", filtered.size(), visibleSlots);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to verify slot state: {}", e.getMessage());
        }
    }

    /** Captures the picker's current items when the Blueprint tab opens and applies the filter. */
    public static void onBlueprintTabSelected() {
        if (screen == null) return;
        CreativeModeInventoryScreen.ItemPickerMenu picker = screen.m_6262_();
        // Taken before updateItems replaces the picker contents; this snapshot becomes the cache
        // that later filters use.
        allItems = List.copyOf(picker.f_98639_);
        updateItems();
    }

    private static boolean isInBounds(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: a 16-wide button covers x to x + 15, so the 2px gaps never register a
        // hit.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}

/*
 * Draws a column of up to eight category buttons to the left of the creative screen's panel while
 * the blueprint tab is active, and turns left clicks on them into selection changes that refilter
 * the item picker. All state is static and shared: init binds the screen and resets flags,
 * setTabActive fills the registry with defaults on first activation, captureItems or
 * onBlueprintTabSelected take the unfiltered item snapshot, and updateItems replaces the picker's
 * items with the registry's filtered view of that snapshot and resets scrolling. render recomputes
 * hover each frame, while mouseClicked recomputes button bounds from the screen itself. Until init
 * sets a screen, rendering, clicks and updates do nothing.
 */
package com.renvivel.goeticlegacy.client.prefab.creative;

import com.renvivel.goeticlegacy.config.ClientConfig;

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
 * Вертикальная панель категорий чертежей (как вертикальные вкладки в GUI игры).
 * Рисуется рядом с основной панелью креативной вкладки.
 * Поддерживает множественный выбор с модификатором Shift.
 */
public final class BlueprintCategoryBar {

    private static final int BTN_SIZE = 16;
    private static final int BTN_GAP = 2;
    /**
     * Each button occupies 18 pixels vertically: a 16-pixel face plus a 2-pixel gap before the
     * next one.
     */
    private static final int BTN_STEP = BTN_SIZE + BTN_GAP;
    /**
     * Categories past the eighth are neither drawn nor clickable; the default registration
     * produces exactly eight (three fixed plus five rarities).
     */
    private static final int TOTAL_BTNS = 8;

    private static final Logger LOGGER = LoggerFactory.getLogger("BlueprintCategoryBar");

    /**
     * A negative offset puts the column outside the panel: buttons span guiLeft-18 to guiLeft-2,
     * and an enabled button's accent strip lands at guiLeft-20.
     */
    private static final int BAR_X = -18;
    private static final int BAR_Y_START = 1;
    /**
     * The separator goes between the third and fourth buttons, at by0 + 3*18 - 1 = by0+53, inside
     * the gap between button 2 (ending at by0+51) and button 3 (starting at by0+54).
     */
    private static final int SEP_AFTER = 3;

    private static final int COL_SIDEBAR = 0x66000000;
    private static final int COL_SEP = 0x80555555;
    private static final int COL_HOVER = 0x33FFFFFF;

    private static CreativeModeInventoryScreen screen;
    private static boolean tabActive;
    private static List<ItemStack> allItems;
    /**
     * -1 means no button is hovered; only render and init write it.
     */
    private static int hoveredIndex = -1;

    private BlueprintCategoryBar() {
    }

    // ================================================================
    // State management
    // ================================================================

    public static void init(CreativeModeInventoryScreen screen) {
        BlueprintCategoryBar.screen = screen;
        tabActive = false;
        hoveredIndex = -1;
    }

    public static void setTabActive(boolean active) {
        tabActive = active;
        // Lazy registration on first activation; registerDefaults also returns early when
        // categories already exist, so repeated calls add nothing.
        if (active && BlueprintCategoryRegistry.CATEGORIES.isEmpty()) {
            BlueprintCategoryRegistry.registerDefaults();
        }
    }

    public static boolean isTabActive() {
        return tabActive;
    }

    public static void captureItems(java.util.List<ItemStack> items) {
        // Snapshot of the unfiltered list; later filters always start from it, so narrowing and
        // then widening the selection brings items back.
        allItems = java.util.List.copyOf(items);
    }

    // ================================================================
    // Rendering
    // ================================================================

    public static void render(GuiGraphics g, int mouseX, int mouseY,
                               int guiLeft, int guiTop) {
        if (!tabActive || screen == null) return;

        List<BlueprintCategory> cats = BlueprintCategoryRegistry.CATEGORIES;
        if (cats.isEmpty()) return;

        int count = Math.min(cats.size(), TOTAL_BTNS);
        int bx0 = guiLeft + BAR_X;
        int by0 = guiTop + BAR_Y_START;

        // Reset before the hit test so the tooltip disappears once the mouse leaves the column.
        hoveredIndex = -1;
        for (int i = 0; i < count; i++) {
            int bx = bx0;
            int by = by0 + i * BTN_STEP;
            // Because bounds are half-open, the 2-pixel gaps hit nothing: at my = by0+17, button 0
            // ends before 16 and button 1 starts at 18.
            if (isInBounds(mouseX, mouseY, bx, by, BTN_SIZE, BTN_SIZE)) {
                hoveredIndex = i;
                break;
            }
        }

        if (SEP_AFTER < count) {
            int syy = by0 + SEP_AFTER * BTN_STEP - 1;
            g.m_280509_(bx0, syy, bx0 + BTN_SIZE, syy + 1, COL_SEP);
        }

        for (int i = 0; i < count; i++) {
            BlueprintCategory cat = cats.get(i);
            int bx = bx0;
            int by = by0 + i * BTN_STEP;
            drawButton(g, bx, by, cat, i == hoveredIndex);
        }

        // Drawn after every button so the tooltip sits on top of them.
        if (hoveredIndex >= 0 && hoveredIndex < cats.size()) {
            g.m_280557_(Minecraft.m_91087_().f_91062_,
                    cats.get(hoveredIndex).getDisplayName(), mouseX, mouseY);
        }
    }

    private static void drawButton(GuiGraphics g, int x, int y,
                                     BlueprintCategory cat, boolean hovered) {
        boolean on = cat.isEnabled();
        int accent = cat.getAccentColor() != null ? cat.getAccentColor() : 0xCCFFFFFF;
        // Keeps the accent's RGB but forces alpha to 0x66, e.g. 0xCC55FF55 becomes 0x6655FF55,
        // giving disabled buttons a faded border.
        int borderDim = (accent & 0x00FFFFFF) | 0x66000000;

        if (on) g.m_280509_(x - 2, y, x - 1, y + BTN_SIZE, accent);
        g.m_280509_(x, y, x + BTN_SIZE, y + BTN_SIZE, on ? 0x88000000 : COL_SIDEBAR);
        int bc = on ? accent : borderDim;
        g.m_280509_(x, y, x + BTN_SIZE, y + 1, bc);
        g.m_280509_(x, y + BTN_SIZE - 1, x + BTN_SIZE, y + BTN_SIZE, bc);
        g.m_280509_(x, y, x + 1, y + BTN_SIZE, bc);
        g.m_280509_(x + BTN_SIZE - 1, y, x + BTN_SIZE, y + BTN_SIZE, bc);
        // The hover highlight applies only to disabled buttons; enabled ones already show the full
        // accent border.
        if (hovered && !on) g.m_280509_(x, y, x + BTN_SIZE, y + BTN_SIZE, COL_HOVER);

        g.m_280203_(cat.getIcon(), x, y);
    }

    // ================================================================
    // Input handling
    // ================================================================

    public static boolean mouseClicked(double mx, double my, int btn) {
        // Only button 0 is handled; returning false lets the screen process other clicks normally.
        if (!tabActive || screen == null || btn != 0) return false;

        List<BlueprintCategory> cats = BlueprintCategoryRegistry.CATEGORIES;
        if (cats.isEmpty()) return false;

        int count = Math.min(cats.size(), TOTAL_BTNS);
        // Bounds come from the screen, so they match render only if render was given the same
        // guiLeft and guiTop.
        int bx0 = screen.getGuiLeft() + BAR_X;
        int by0 = screen.getGuiTop() + BAR_Y_START;

        for (int i = 0; i < count; i++) {
            int bx = bx0;
            int by = by0 + i * BTN_STEP;
            if (isInBounds(mx, my, bx, by, BTN_SIZE, BTN_SIZE)) {
                BlueprintCategory cat = cats.get(i);

                // With Shift held the clicked category is toggled while others keep their state,
                // which is how several categories get combined.
                if (Screen.m_96638_()) {
                    cat.setEnabled(!cat.isEnabled());
                } else if (BlueprintCategoryRegistry.isOnlyEnabled(cat)) {
                    BlueprintCategoryRegistry.clearAllSelections();
                } else {
                    // A plain click makes the clicked category the only selection.
                    BlueprintCategoryRegistry.clearAllSelections();
                    cat.setEnabled(true);
                }

                // Any change refilters immediately; returning true consumes the click.
                updateItems();
                return true;
            }
        }
        return false;
    }

    /**
     * Always false, so scroll events fall through to the screen.
     */
    public static boolean mouseScrolled(double mx, double my, double delta) {
        // Категории отображаются статично (максимум 8 в один столбец).
        return false;
    }

    // ================================================================
    // Items update
    // ================================================================

    public static void updateItems() {
        // Without a snapshot there is nothing to filter, so the picker is left untouched.
        if (screen == null || allItems == null) return;
        CreativeModeInventoryScreen.ItemPickerMenu picker =
                (CreativeModeInventoryScreen.ItemPickerMenu) screen.m_6262_();
        // filterItems may itself enable the first category when showAllWhenNoneSelected is false
        // and none is selected.
        java.util.List<ItemStack> filtered = BlueprintCategoryRegistry.filterItems(allItems);

        if (ClientConfig.BLUEPRINT_CATEGORY_DIAGNOSTICS.get()) {
            if (filtered.isEmpty() && !allItems.isEmpty()) {
                LOGGER.warn("updateItems: allItems.size={}, BUT filtered is EMPTY! Cache may be stale or categories misconfigured.",
                        allItems.size());
            } else {
                LOGGER.info("updateItems: allItems.size={}, filtered.size={}",
                        allItems.size(), filtered.size());
            }
            // Runs before the picker's items are replaced below, so slots are compared against the
            // new filtered list while still holding the previous contents.
            verifySlotState(picker, filtered);
        }

        // Полная замена набора предметов.
        picker.f_98639_.clear();
        picker.f_98639_.addAll(filtered);

        // Прокрутка сбрасывается до верха.
        picker.m_98642_(0.0F);

        // Сброс scrollOffs самого экрана.
        resetScreenScrollOffs();
    }

    /**
     * Принудительно сбрасывает private scrollOffs у CreativeModeInventoryScreen
     * через рефлексию.
     */
    private static void resetScreenScrollOffs() {
        if (screen == null) return;
        // A failure is only logged; the item list and picker scroll have already been updated at
        // that point.
        try {
            ObfuscationReflectionHelper.setPrivateValue(
                    CreativeModeInventoryScreen.class, screen, 0.0f, "f_98508_");
        }
        catch (Exception e) {
            LOGGER.warn("Failed to reset screen scrollOffs: {}", e.getMessage());
        }
    }

    /**
     * Диагностика - проверяет, что в первых filtered.size() видимых слотах нет "дырок".
     * Если дыра найдена - логирует предупреждение.
     */
    private static void verifySlotState(CreativeModeInventoryScreen.ItemPickerMenu picker,
            java.util.List<ItemStack> filtered) {
        try {
            // At most the first 45 slots are examined.
            int visibleSlots = Math.min(picker.f_38839_.size(), 45);
            boolean hasHole = false;
            StringBuilder sb = new StringBuilder("Slot state after scrollTo(0):");
            for (int i = 0; i < visibleSlots; i++) {
                ItemStack slotStack = picker.f_38839_.get(i).m_7993_();
                // Slot i should hold an item exactly when i is below the filtered count, e.g. with
                // 3 results, slots 0 to 2 must be non-empty.
                boolean shouldHaveItem = i < filtered.size();
                boolean isEmpty = slotStack.m_41619_();

                if (shouldHaveItem && isEmpty) {
                    hasHole = true;
                    sb.append("\n  HOLE at slot ")
                      .append(i)
                      .append(" (expected index ")
                      .append(i)
                      .append(" of ")
                      .append(filtered.size())
                      .append(")");
                }
            }
            sb.append("\n  filtered size=").append(filtered.size());
            if (hasHole) {
                sb.append("\n  first items:");
                // Lists up to five filtered item names to help identify which items are missing.
                for (int i = 0; i < Math.min(5, filtered.size()); i++) {
                    sb.append(" [").append(i).append("]=").append(filtered.get(i).m_41786_().getString());
                }
                LOGGER.warn(sb.toString());
            } else {
                LOGGER.info("verifySlotState: no holes ({} items in {} slots)",
                        filtered.size(), visibleSlots);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to verify slot state: {}", e.getMessage());
        }
    }

    /**
     * Снимает снимок текущего {@code picker.items} и заново применяет
     * к нему фильтр категорий.
     */
    public static void onBlueprintTabSelected() {
        if (screen == null) return;
        CreativeModeInventoryScreen.ItemPickerMenu picker =
                (CreativeModeInventoryScreen.ItemPickerMenu) screen.m_6262_();
        // The picker's current items become the new baseline, so this must run while it still
        // holds the tab's unfiltered contents; otherwise an earlier filter result is permanently
        // treated as the full set.
        allItems = java.util.List.copyOf(picker.f_98639_);
        updateItems();
    }

    // ================================================================
    // Helpers
    // ================================================================

    private static boolean isInBounds(double mx, double my,
                                       int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}

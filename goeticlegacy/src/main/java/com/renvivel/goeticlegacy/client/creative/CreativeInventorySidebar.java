/*
 * Adds a paged column of category tabs to the left of the creative inventory while one of the
 * mod's three tabs is open, and filters the item picker to the chosen category. select records the
 * active tab, or null for tabs it does not own, and every public method returns early on null.
 * Each owned tab keeps its own View of selected category, page and scroll, which view() and
 * categories() choose in the same way. apply refills the picker from the active tab's display
 * items through the selected category's filter and restores the clamped scroll. saveScroll copies
 * the screen's scroll offset back into the view so the next apply can restore it.
 */
package com.renvivel.goeticlegacy.client.creative;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.render.buffer.GuiItemDrawBoundary;
import com.renvivel.goeticlegacy.mixin.gui.CreativeModeInventoryScreenAccessor;
import com.renvivel.goeticlegacy.registries.ModTabs;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Paged category sidebar drawn to the left of the creative inventory for the mod's own tabs.
 * Selecting a category filters the items shown in the creative item picker.
 */
public final class CreativeInventorySidebar {
    /**
     * Tabs shown per page; the page count is the ceiling of categories / 4.
     */
    private static final int PAGE_SIZE = 4;

    private static final float TAB_ATLAS_SIZE = 256f;
    /**
     * The U span of 26 texels matches the 26 px tab height drawn on screen, because the tabs are
     * drawn transposed.
     */
    private static final float TAB_U0 = 26f / TAB_ATLAS_SIZE;
    private static final float TAB_U1 = 52f / TAB_ATLAS_SIZE;
    /**
     * Inactive tabs read 28 texels of V starting at 0, and the selected tab reads 32 starting at
     * 32.
     */
    private static final int TAB_INACTIVE_V = 0;
    private static final int TAB_ACTIVE_V = 32;

    private static final int NAV_SIZE = 11;
    /**
     * V offsets of the disabled, normal and hovered button rows in the widgets texture.
     */
    private static final int WIDGETS_DISABLED_V = 46;
    private static final int WIDGETS_NORMAL_V = 66;
    private static final int WIDGETS_HOVERED_V = 86;
    private static final int ARROW_ENABLED = 0xFFFFFFFF;
    private static final int ARROW_HOVERED = 0xFFFFFFA0;
    private static final int ARROW_DISABLED = 0xFFA0A0A0;
    private static final int ARROW_SHADOW = 0xFF3F3F3F;

    private final CreativeModeInventoryScreen screen;
    private final CreativeInventoryCategories.Definitions categories;
    private final View main = new View();
    /**
     * Besides the echoes tab, this state also serves BLUEPRINT_TAB, because view() falls back to
     * it for any owned tab that is neither main nor ruins.
     */
    private final View echoes = new View();
    private final View ruins = new View();
    /**
     * Null whenever a tab this class does not own is showing.
     */
    private CreativeModeTab active;

    private static final class View {
        /**
         * selected is an absolute index into the current category list, not an index within the
         * page.
         */
        int selected, page;
        float scroll;
    }

    public CreativeInventorySidebar(CreativeModeInventoryScreen screen) {
        this.screen = screen;
        this.categories = CreativeInventoryCategories.load();
    }

    public static boolean owns(CreativeModeTab tab) {
        return tab == ModTabs.MAIN_TAB.get() || tab == ModTabs.BLUEPRINT_TAB.get() || tab == ModTabs.RUIN_TAB.get();
    }

    public void saveScroll() {
        if (active != null) view().scroll = access().goetic$getScrollOffs();
    }

    public void select(CreativeModeTab tab) {
        active = owns(tab) ? tab : null;
        if (active != null) apply();
    }

    public void refresh() {
        if (active != null) apply();
    }

    /**
     * The label is appended after the tab name, and is bold on the blueprint tab. If the combined
     * text is wider than 164 px, only the label is returned.
     */
    public Component title(Component original) {
        if (active == null) return original;
        MutableComponent label = categories().get(view().selected).label().copy();
        if (active == ModTabs.BLUEPRINT_TAB.get()) label.withStyle(ChatFormatting.BOLD);
        Component combined = original.copy().append(" · ").append(label);
        return Minecraft.getInstance().font.width(combined) <= 164 ? combined : label;
    }

    private CreativeModeInventoryScreenAccessor access() {
        return (CreativeModeInventoryScreenAccessor) screen;
    }

    private View view() {
        return active == ModTabs.MAIN_TAB.get() ? main
                : active == ModTabs.RUIN_TAB.get() ? ruins : echoes;
    }

    private List<CreativeInventoryCategories.Category> categories() {
        return active == ModTabs.MAIN_TAB.get() ? categories.main()
                : active == ModTabs.RUIN_TAB.get() ? categories.ruins() : categories.echoes();
    }

    /**
     * Requires a non-null active tab and a selected index inside its category list. The picker's
     * list is cleared and refilled in display order with the stacks the filter accepts.
     */
    private void apply() {
        View state = view();
        Predicate<ItemStack> filter = categories().get(state.selected).filter();
        CreativeModeInventoryScreen.ItemPickerMenu menu =
                (CreativeModeInventoryScreen.ItemPickerMenu) ((Object) screen.getMenu());
        menu.items.clear();
        for (ItemStack stack : active.getDisplayItems()) {
            if (filter.test(stack)) menu.items.add(stack);
        }
        // If the filtered list is too short to scroll, the scroll resets to 0; otherwise it is
        // clamped to 0..1. It is then written to both the screen and the menu so the scrollbar and
        // the visible rows agree.
        state.scroll = menu.canScroll() ? Mth.clamp(state.scroll, 0f, 1f) : 0f;
        access().goetic$setScrollOffs(state.scroll);
        menu.scrollTo(state.scroll);
    }

    private boolean hit(double x, double y, int left, int top, int width, int height) {
        // Half-open on the right and bottom edges, so a point exactly at left + width misses.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    /**
     * Only the left button is handled. Tabs sit 29 px apart and are 26 px tall, so on page 1 the
     * third slot is index 6. Clicking the tab that is already selected still consumes the click
     * but skips apply.
     */
    public boolean click(double mouseX, double mouseY, int button) {
        if (active == null || button != 0) return false;
        int x = screen.getGuiLeft() - 28, y = screen.getGuiTop() + 4;
        View state = view();
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            int index = state.page * PAGE_SIZE + slot;
            if (index >= categories().size()) break;
            if (hit(mouseX, mouseY, x, y + slot * 29, 28, 26)) {
                if (state.selected != index) {
                    state.selected = index;
                    state.scroll = 0f;
                    apply();
                }
                return true;
            }
        }
        if (hit(mouseX, mouseY, x + 4, y + 117, NAV_SIZE, NAV_SIZE)) {
            page(-1);
            return true;
        }
        if (hit(mouseX, mouseY, x + 16, y + 117, NAV_SIZE, NAV_SIZE)) {
            page(1);
            return true;
        }
        return false;
    }

    public boolean wheel(double mouseX, double mouseY, double delta) {
        // The wheel only turns pages while the pointer is over the 28x128 sidebar strip; scrolling
        // up (positive delta) goes to the previous page.
        if (active == null || delta == 0.0 || !hit(mouseX, mouseY, screen.getGuiLeft() - 28,
                screen.getGuiTop() + 4, 28, 128)) return false;
        page(delta > 0 ? -1 : 1);
        return true;
    }

    private void page(int delta) {
        View state = view();
        // The last page index is (size - 1) / 4; for example, nine categories allow pages 0 to 2.
        // An empty list gives 0 through integer division, so the page stays 0.
        state.page = Mth.clamp(state.page + delta, 0, (categories().size() - 1) / PAGE_SIZE);
    }

    public void render(GuiGraphics graphics) {
        // Integer.MIN_VALUE coordinates fail every hit test, so nothing is drawn as hovered.
        render(graphics, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        if (active == null) return;
        View state = view();
        List<CreativeInventoryCategories.Category> cats = categories();
        int x = screen.getGuiLeft() - 28, y = screen.getGuiTop() + 4;

        // Reset blend and shader color before drawing the sidebar.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // The finally block restores the shader color and disables blending even if drawing
        // throws.
        try {
            // Draw the side tabs directly from the tab atlas, then the category icons.
            renderTransposedSideTabs(graphics, active.getTabsImage(), x, y, state, cats.size());
            for (int slot = 0; slot < PAGE_SIZE; slot++) {
                int index = state.page * PAGE_SIZE + slot;
                if (index >= cats.size()) break;
                // An offset of (8, 5) places the 16 px icon inside the 28x26 tab.
                graphics.renderItem(cats.get(index).icon(), x + 8, y + slot * 29 + 5);
            }

            // Immediate GUI item drawing may have changed the color state.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            boolean canPrev = state.page > 0;
            boolean canNext = state.page < (cats.size() - 1) / PAGE_SIZE;
            int prevX = x + 4, nextX = x + 16, navY = y + 117;
            renderNavButton(graphics, prevX, navY, canPrev,
                    hit(mouseX, mouseY, prevX, navY, NAV_SIZE, NAV_SIZE), true);
            renderNavButton(graphics, nextX, navY, canNext,
                    hit(mouseX, mouseY, nextX, navY, NAV_SIZE, NAV_SIZE), false);
            // Flushes the buffered nav-button draws while blending is still on, before the finally
            // block turns it off.
            graphics.flush();
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }
    }

    /**
     * Emits one textured quad per visible category on the current page, all in a single QUADS
     * batch. The selected tab is 32 px wide and the others are 28 px.
     */
    private static void renderTransposedSideTabs(
            GuiGraphics graphics,
            ResourceLocation tabsImage,
            int x,
            int y,
            View state,
            int totalCategories) {
        int start = state.page * PAGE_SIZE;
        if (start >= totalCategories) return;

        GuiItemDrawBoundary.beforeImmediate(graphics);
        RenderSystem.setShaderTexture(0, tabsImage);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);

        // The current pose is applied to the vertices so the quads follow the GUI's transforms.
        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder builder = Tesselator.getInstance().getBuilder();
        builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        try {
            for (int slot = 0; slot < PAGE_SIZE; slot++) {
                int index = start + slot;
                if (index >= totalCategories) break;

                boolean selected = index == state.selected;
                int width = selected ? 32 : 28;
                int vStart = selected ? TAB_ACTIVE_V : TAB_INACTIVE_V;
                // For the selected tab this gives V from 32/256 to 64/256; unselected tabs use
                // 0/256 to 28/256.
                float v0 = vStart / TAB_ATLAS_SIZE;
                float v1 = (vStart + width) / TAB_ATLAS_SIZE;
                int top = y + slot * 29;
                // With 29 px between slots, each 26 px tab leaves a 3 px gap below it.
                int bottom = top + 26;
                int right = x + width;

                // Transposed mapping: screen x follows the texture's V axis,
                // screen y follows its U axis.
                builder.vertex(matrix, x, top, 0f).uv(TAB_U0, v0).endVertex();
                builder.vertex(matrix, x, bottom, 0f).uv(TAB_U1, v0).endVertex();
                builder.vertex(matrix, right, bottom, 0f).uv(TAB_U1, v1).endVertex();
                builder.vertex(matrix, right, top, 0f).uv(TAB_U0, v1).endVertex();
            }
            BufferUploader.drawWithShader(builder.end());
        } catch (Throwable error) {
            if (builder.building()) builder.discard();
            throw error;
        }
    }

    private static void renderNavButton(GuiGraphics graphics, int bx, int by, boolean enabled, boolean hovered, boolean isPrev) {
        // Disabled takes priority over hovered when choosing the texture row.
        int v = !enabled ? WIDGETS_DISABLED_V : hovered ? WIDGETS_HOVERED_V : WIDGETS_NORMAL_V;
        // Nine-slices the button from a 200x20 region of the widgets texture at u 0 with 3 px
        // borders, scaling it down to 11x11.
        graphics.blitNineSliced(AbstractWidget.WIDGETS_LOCATION, bx, by, NAV_SIZE, NAV_SIZE, 3,
                200, 20, 0, v);
        if (enabled) {
            // Enabled arrows are drawn twice: first a dark copy shifted by (1, 1) as a shadow,
            // then the colored arrow on top. Disabled arrows get no shadow.
            fillArrow(graphics, bx + 1, by + 1, isPrev, ARROW_SHADOW);
            fillArrow(graphics, bx, by, isPrev, hovered ? ARROW_HOVERED : ARROW_ENABLED);
        } else {
            fillArrow(graphics, bx, by, isPrev, ARROW_DISABLED);
        }
    }

    /**
     * Draws a small left- or right-pointing chevron from three one-pixel-wide bars;
     * callers offset it by one pixel to draw a shadow pass.
     */
    private static void fillArrow(GuiGraphics graphics, int bx, int by, boolean isPrev, int color) {
        if (isPrev) {
            graphics.fill(bx + 4, by + 5, bx + 5, by + 6, color);
            graphics.fill(bx + 5, by + 4, bx + 6, by + 7, color);
            graphics.fill(bx + 6, by + 3, bx + 7, by + 8, color);
        } else {
            graphics.fill(bx + 4, by + 3, bx + 5, by + 8, color);
            graphics.fill(bx + 5, by + 4, bx + 6, by + 7, color);
            graphics.fill(bx + 6, by + 5, bx + 7, by + 6, color);
        }
    }

    /**
     * Shows the hovered tab's category label. Otherwise, over either nav button, it shows a
     * one-based page number and the page count.
     */
    public void tooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (active == null) return;
        int x = screen.getGuiLeft() - 28, y = screen.getGuiTop() + 4;
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            int index = view().page * PAGE_SIZE + slot;
            if (index >= categories().size()) break;
            if (hit(mouseX, mouseY, x, y + slot * 29, 28, 26)) {
                graphics.renderTooltip(Minecraft.getInstance().font, categories().get(index).label(), mouseX, mouseY);
                return;
            }
        }
        if (hit(mouseX, mouseY, x + 4, y + 117, NAV_SIZE, NAV_SIZE) || hit(mouseX, mouseY, x + 16, y + 117, NAV_SIZE, NAV_SIZE)) {
            // This rounds up, so nine categories give (9 + 3) / 4 = 3 pages.
            int pages = (categories().size() + PAGE_SIZE - 1) / PAGE_SIZE;
            graphics.renderTooltip(Minecraft.getInstance().font,
                    Component.translatable("creative_category.goeticlegacy.page", view().page + 1, pages), mouseX, mouseY);
        }
    }
}

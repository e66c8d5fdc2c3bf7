/*
 * Draws and drives a client container screen for a spell scroll: a left list shows either recorded
 * or unrecorded spells, and a right panel shows either overall usage statistics or the selected
 * spell's details, with two buttons below and an animated title. Init loads the full spell list,
 * the player's unlocked ids and a stat cache, then rebuildFilters derives the visible list. Each
 * frame the background pass draws the texture and button labels, and render draws the list, panel
 * and tooltips. The panels store their content heights, which the wheel handler later reads to
 * clamp scroll offsets. Clicks change the selection, flip the filter or ask the server to open the
 * focus menu.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import com.Polarice3.Goety.api.magic.SpellType;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu;
import com.renvivel.goeticlegacy.common.unholyscroll.SpellEntry;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollSpellCacheManager;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollStatCache;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketOpenUnholyScrollFocus;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

/**
 * 不神圣羊皮卷客户端 GUI。
 * 左侧为法术列表（已/未记录），右侧为详情面板（含默认统计面板）。
 * 已支持鼠标滚轮滚动：左侧列表滚动已/未记录列表，右侧悬停滚动详情或默认面板。
 */
public class UnholyScrollScreen extends AbstractContainerScreen<UnholyScrollMenu> {
    /**
     * Main background sheet, drawn from a 276x240 region of a 512x256 image in the background
     * pass.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/unholy_scroll_ui.png"
    );
    /**
     * Shared texture stretched behind both bottom buttons and behind the selected list row.
     */
    private static final ResourceLocation SLIDER_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy",
            "textures/gui/unholy_scroll_gui_slider.png"
    );

    // ==================== 布局参数 ====================

    private static final int BG_X_OFFSET = -20;
    /**
     * List geometry relative to the screen's left/top corner: row i of the visible window sits at
     * LIST_Y_OFFSET + i * ROW_HEIGHT, so eight rows span 144 pixels.
     */
    private static final int LIST_X_OFFSET = 16;
    private static final int LIST_Y_OFFSET = 42;
    private static final int VISIBLE_ROWS = 8;
    private static final int ROW_HEIGHT = 18;

    /**
     * Right panel box; the focus button's x works out to this same offset (256 - 106 - 15 - 15 =
     * 120), so the button lines up under the panel.
     */
    private static final int DETAIL_X_OFFSET = 120;
    private static final int DETAIL_Y_OFFSET = 39;
    private static final int DETAIL_WIDTH = 106;
    private static final int DETAIL_HEIGHT = 147;

    /**
     * Space above the scrolling text: the detail view uses 52 pixels for icon, name and status,
     * and the statistics view uses 16 for its title.
     */
    private static final int DETAIL_HEADER_HEIGHT = 52;
    private static final int DEFAULT_HEADER_HEIGHT = 16;
    /**
     * Visible height of the detail text area: 147 - 52 - 4 = 91 pixels. It matches
     * contentAreaBottom - contentAreaTop in renderSpellDetails, so scroll limits and drawing
     * agree.
     */
    private static final int DETAIL_SCROLL_AREA = DETAIL_HEIGHT - DETAIL_HEADER_HEIGHT - 4;

    /**
     * Both bottom buttons share this y; the left one starts at x 15 and spans 100 pixels, and the
     * right one's x is derived from the screen width.
     */
    private static final int BUTTON_X_OFFSET = 15;
    private static final int BUTTON_Y_OFFSET = 192;
    private static final int LEFT_BUTTON_WIDTH = 100;
    private static final int RIGHT_BUTTON_WIDTH = 106;

    private static final int BUTTON_HEIGHT = 16;
    /**
     * Every panel line advances by this amount, and the panel wheel step is also 11 pixels, so one
     * notch moves one line.
     */
    private static final int TEXT_LINE_HEIGHT = 11;

    /**
     * Every known spell, as loaded at init; filteredSpells is the subset whose unlocked state
     * equals showUnlocked, and all list and selection indices refer to filteredSpells.
     */
    private List<SpellEntry> displayedSpells;
    private List<SpellEntry> filteredSpells;
    /**
     * Spell ids the player has recorded, checked by spellId() for filtering, row colouring and the
     * detail status line.
     */
    private Set<String> unlockedSpells;

    /**
     * Draws the slider texture into the given box. It is shared by the two buttons and by the
     * selected-row highlight, which passes a box 2 pixels wider and 4 taller than a button.
     */
    private void renderButtonBg(GuiGraphics g, int x, int y, int width, int height) {
        g.m_280260_(SLIDER_TEXTURE, x, y, width, height,
                4, 200, 20, 0, 0);
    }


    /**
     * First filteredSpells index shown in the top row; wheel input keeps it between 0 and size -
     * 8.
     */
    private int listScrollOffset = 0;
    /**
     * Index into filteredSpells, or -1 for none; -1 makes the right panel show the statistics
     * view.
     */
    private int selectedIndex = -1;

    /**
     * true lists recorded spells, false lists unrecorded ones; flipped by the left button.
     */
    private boolean showUnlocked = true;

    /**
     * Pixel offsets and content heights for the two right-panel views. The heights are rewritten
     * on each render, so the wheel handler clamps against the last frame's values, and against 0
     * before the first frame.
     */
    private int detailScrollOffset = 0;
    private int detailContentHeight = 0;
    private int defaultScrollOffset = 0;
    private int defaultContentHeight = 0;

    private UnholyScrollStatCache statCache;

    /**
     * Fixes the container size at 256x249, which the layout offsets and the title centring assume.
     */
    public UnholyScrollScreen(UnholyScrollMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 256;
        this.f_97727_ = 249;
    }

    // ==================== 初始化 ====================

    @Override
    protected void m_7856_() {
        // Runs again whenever the screen is re-initialised, for example on resize, which reloads
        // data and resets filter, selection and scroll.
        super.m_7856_();
        this.displayedSpells = UnholyScrollSpellCacheManager.getAllSpells();
        this.unlockedSpells = UnholyScrollPlayerData.getUnlockedSpellIds();

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // Statistics come from the live client player when present, and otherwise from the
            // scroll stack held by the menu.
            this.statCache = UnholyScrollStatCache.buildFrom(mc.f_91074_, this.displayedSpells);
        } else {
            this.statCache = UnholyScrollStatCache.buildFrom(
                    this.f_97732_.getScrollStack(), this.displayedSpells
            );
        }

        // Must run after displayedSpells and unlockedSpells are set, because the filter reads
        // both.
        rebuildFilters();
    }

    // ==================== 背景渲染 ====================

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The background starts 20 pixels left of the container's left edge.
        int bgX = this.f_97735_ + BG_X_OFFSET;
        g.m_280163_(TEXTURE, bgX, this.f_97736_, 0, 0, 276, 240, 512, 256);

        // 左侧按钮（shared UI from slider texture）
        int buttonX = this.f_97735_ + BUTTON_X_OFFSET;
        int buttonY = this.f_97736_ + BUTTON_Y_OFFSET;

        renderButtonBg(g, buttonX, buttonY, LEFT_BUTTON_WIDTH, BUTTON_HEIGHT);

        // The label shows the current mode rather than the one a click would switch to; the
        // tooltip names the target mode.
        String buttonText = showUnlocked
                ? Component.m_237115_("unholyscroll.status_unlocked_short").getString()
                : Component.m_237115_("unholyscroll.status_locked_short").getString();

        int textWidth = this.f_96547_.m_92895_(buttonText);
        // Centres the label: with a 60-pixel label, textX = buttonX + (100 - 60) / 2 = buttonX +
        // 20.
        int textX = buttonX + (LEFT_BUTTON_WIDTH - textWidth) / 2;

        g.m_280056_(this.f_96547_,
                buttonText,
                textX,
                buttonY + 4,
                0xFFFFFF,
                false);

        // 右侧按钮
        int focusButtonX = this.f_97735_ + this.f_97726_ - RIGHT_BUTTON_WIDTH - BUTTON_X_OFFSET - 15;
        renderButtonBg(g, focusButtonX, buttonY, RIGHT_BUTTON_WIDTH, BUTTON_HEIGHT);

        String focusText = Component.m_237115_("button.unholy_scroll.focus_slot").getString();
        int focusTextWidth = this.f_96547_.m_92895_(focusText);
        int focusTextX = focusButtonX + (RIGHT_BUTTON_WIDTH - focusTextWidth) / 2;

        g.m_280056_(this.f_96547_,
                focusText,
                focusTextX,
                buttonY + 4,
                0xFFFFFF,
                false);
    }

    // ==================== 主渲染 ====================

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Order matters: dim backdrop, then the container (background pass, slots, labels), then
        // the list and panel on top, then button tooltips, and slot tooltips last so they sit
        // above everything.
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);

        this.renderSpellList(g, mouseX, mouseY);
        this.renderRightPanel(g, mouseX, mouseY);
        renderButtonTooltips(g, mouseX, mouseY);

        this.m_280072_(g, mouseX, mouseY);
    }

    // ==================== 法术列表 ====================

    private void renderSpellList(GuiGraphics g, int mouseX, int mouseY) {
        int startX = this.f_97735_ + LIST_X_OFFSET;
        int startY = this.f_97736_ + LIST_Y_OFFSET;

        // Draws at most eight rows starting at listScrollOffset and stops early when the filtered
        // list runs out.
        for (int i = 0; i < VISIBLE_ROWS; i++) {
            int index = i + this.listScrollOffset;
            if (index >= this.filteredSpells.size()) break;

            SpellEntry entry = this.filteredSpells.get(index);
            int rowY = startY + i * ROW_HEIGHT;
            // Because the filter matches showUnlocked, this equals showUnlocked for every row
            // shown.
            boolean unlocked = this.unlockedSpells.contains(entry.spellId());

            // 使用滑块纹理作为选中背景（仅在选中项）
            if (index == this.selectedIndex) {
                // The highlight box reaches 2 pixels beyond the row on the left and top and spans
                // a full 20 pixels of height, covering the 16-pixel row plus padding.
                this.renderButtonBg(g,
                        startX - 2,
                        rowY - 2,
                        LEFT_BUTTON_WIDTH + 2,
                        BUTTON_HEIGHT + 4
                );

                // 在按钮上方再叠一层半透明高亮
                g.m_280509_(
                        startX - 2,
                        rowY - 2,
                        startX - 2 + LEFT_BUTTON_WIDTH + 2,
                        rowY - 2 + BUTTON_HEIGHT + 4,
                        0x55AA44AA
                );
            }

            g.m_280480_(entry.focusStack(), startX, rowY);

            // Recorded spells show their name without the trailing focus word in white; unrecorded
            // ones show only a generic locked label in grey.
            int color = unlocked ? 0xFFFFFF : 0x666666;
            Component name = unlocked ? extractSpellPrefix(entry.displayName())
                    : Component.m_237115_("unholyscroll.status_locked");

            g.m_280614_(this.f_96547_, name, startX + 22, rowY + 4, color, false);

            // Hovering a row shows the focus item's own tooltip at the cursor.
            if (isMouseOverRow(mouseX, mouseY, startX, rowY)) {
                g.m_280153_(this.f_96547_, entry.focusStack(), mouseX, mouseY);
            }
        }
    }

    /**
     * Uses the same inclusive hit boxes as the click handler, so a tooltip appears exactly where a
     * click would act.
     */
    private void renderButtonTooltips(GuiGraphics g, int mouseX, int mouseY) {
        int buttonY = this.f_97736_ + BUTTON_Y_OFFSET;

        // 左侧按钮 tooltip（解锁/未解锁切换）
        int buttonX = this.f_97735_ + BUTTON_X_OFFSET;
        if (mouseX >= buttonX && mouseX <= buttonX + LEFT_BUTTON_WIDTH
                && mouseY >= buttonY && mouseY <= buttonY + BUTTON_HEIGHT) {

            Component tooltipText = showUnlocked
                    ? Component.m_237115_("unholyscroll.switch_to_locked")
                    : Component.m_237115_("unholyscroll.switch_to_unlocked");

            g.m_280557_(this.f_96547_, tooltipText, mouseX, mouseY);
        }

        // 右侧按钮 tooltip
        int focusButtonX = this.f_97735_ + this.f_97726_ - RIGHT_BUTTON_WIDTH - BUTTON_X_OFFSET - 15;
        if (mouseX >= focusButtonX && mouseX <= focusButtonX + RIGHT_BUTTON_WIDTH
                && mouseY >= buttonY && mouseY <= buttonY + BUTTON_HEIGHT) {

            // 根据配置开关显示不同的提示文本
            if (com.renvivel.goeticlegacy.Config.UNHOLY_SCROLL.enableFocusMenu.get()) {
                g.m_280557_(this.f_96547_,
                        Component.m_237115_("button.unholy_scroll.focus_slot.tooltip"),
                        mouseX, mouseY);
            } else {
                g.m_280557_(this.f_96547_,
                        Component.m_237115_("button.unholy_scroll.focus_slot.coming_soon"),
                        mouseX, mouseY);
            }
        }
    }

    // ==================== 右侧面板 ====================

    private void renderRightPanel(GuiGraphics g, int mouseX, int mouseY) {
        // A selection that no longer fits filteredSpells resolves to null, so the statistics view
        // is shown instead of failing.
        SpellEntry selected = getSelectedSpell();
        if (selected == null) {
            renderDefaultPanel(g);
        } else {
            renderSpellDetails(g, selected, mouseX, mouseY);
        }
    }

    // ==================== 默认统计面板 ====================

    private void renderDefaultPanel(GuiGraphics g) {
        int px = this.f_97735_ + DETAIL_X_OFFSET;
        int py = this.f_97736_ + DETAIL_Y_OFFSET;
        int cx = px + DETAIL_WIDTH / 2;

        // Translucent backing for the whole panel; the same box is used by the detail view.
        g.m_280509_(px, py, px + DETAIL_WIDTH, py + DETAIL_HEIGHT, 0x55222222);

        int headerBottom = py + DEFAULT_HEADER_HEIGHT;
        g.m_280653_(this.f_96547_,
                Component.m_237113_("✦ " + Component.m_237115_("tooltips.unholyscroll.stat_title").getString() + " ✦")
                        .m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE), cx, py + 3, 0xFFFFFF);

        g.m_280509_(px + 6, headerBottom - 1, px + DETAIL_WIDTH - 6, headerBottom, 0x66AAAAAA);

        List<ContentLine> lines = buildDefaultLines();
        // Each line takes 11 pixels, so for example 40 lines give 440 pixels of content.
        defaultContentHeight = lines.size() * TEXT_LINE_HEIGHT;

        int contentAreaTop = headerBottom;
        int contentAreaBottom = py + DETAIL_HEIGHT - 4;
        int contentAreaHeight = contentAreaBottom - contentAreaTop;
        // The visible area here is 127 pixels (147 - 16 - 4); with 440 pixels of content the
        // offset is clamped to 0..313, and short content gives a maximum of 0.
        int maxScroll = Math.max(0, defaultContentHeight - contentAreaHeight);
        defaultScrollOffset = Mth.m_14045_(defaultScrollOffset, 0, maxScroll);

        int scissorX1 = px, scissorY1 = contentAreaTop;
        int scissorX2 = px + DETAIL_WIDTH, scissorY2 = contentAreaBottom;
        // Clips the text to the content area, so lines that have scrolled partly out are cut at
        // the edges; it is undone after the loop.
        g.m_280588_(scissorX1, scissorY1, scissorX2, scissorY2);

        int lineY = contentAreaTop + 2 - defaultScrollOffset;
        for (ContentLine line : lines) {
            // Lines lying wholly above the clip top are skipped but still advance lineY, and the
            // loop stops at the first line whose top passes the clip bottom.
            if (lineY + TEXT_LINE_HEIGHT < scissorY1) {
                lineY += TEXT_LINE_HEIGHT;
                continue;
            }
            if (lineY > scissorY2) break;
            renderContentLine(g, line, px, lineY, cx);
            lineY += TEXT_LINE_HEIGHT;
        }

        g.m_280618_();

        // The scrollbar appears only when the content is taller than the 127-pixel area.
        if (defaultContentHeight > contentAreaHeight) {
            renderDefaultScrollbar(g, px, contentAreaTop, contentAreaBottom, maxScroll);
        }
    }

    /**
     * Builds the statistics view as label/value pairs of centred lines, with empty lines as
     * spacers that take height but draw nothing.
     */
    private List<ContentLine> buildDefaultLines() {
        List<ContentLine> lines = new ArrayList<>();
        int maxSpells = UnholyScrollItem.getMaxSpells();
        int unlocked = this.unlockedSpells.size();

        // ── 总体统计 ──
        lines.add(new ContentLine(Component.m_237115_("unholyscroll.panel_recorded_spells").getString(),
                0xCCCCCC, true));
        // The count turns red once recorded spells reach or exceed the configured maximum, and
        // green below it.
        lines.add(new ContentLine(unlocked + " / " + maxSpells,
                unlocked >= maxSpells ? 0xFF5555 : 0x55FF55, true));

        lines.add(new ContentLine(Component.m_237115_("unholyscroll.panel_total_casts").getString(),
                0xCCCCCC, true));
        lines.add(new ContentLine(String.valueOf(statCache.totalHistoryEntries), 0xFFFFFF, true));

        lines.add(new ContentLine(Component.m_237115_("unholyscroll.panel_unique_types").getString(),
                0xCCCCCC, true));
        lines.add(new ContentLine(String.valueOf(statCache.uniqueSpellCount), 0xFFFFFF, true));

        lines.add(new ContentLine("", 0, false));

        lines.add(new ContentLine(Component.m_237115_("unholyscroll.panel_soul_consumed").getString(),
                0xCCCCCC, true));
        lines.add(new ContentLine(String.valueOf(statCache.totalSoulConsumed), 0xFFFFFF, true));

        String totalSec = UnholyScrollStatCache.fmtTicks(statCache.totalCastDuration);
        lines.add(new ContentLine(Component.m_237115_("unholyscroll.panel_total_duration").getString(),
                0xCCCCCC, true));
        lines.add(new ContentLine(totalSec, 0xFFFFFF, true));

        String avgStr = UnholyScrollStatCache.fmtSeconds(statCache.avgCastDurationSeconds);
        lines.add(new ContentLine(Component.m_237115_("unholyscroll.panel_avg_duration").getString(),
                0xCCCCCC, true));
        lines.add(new ContentLine(avgStr, 0xFFFFFF, true));

        long daysUsed = statCache.getDaysUsed();
        lines.add(new ContentLine(Component.m_237115_("unholyscroll.panel_lifespan").getString(),
                0xCCCCCC, true));
        // A negative day count is shown as 0.
        lines.add(new ContentLine(
                String.valueOf(daysUsed >= 0 ? daysUsed : 0), 0xFFFFFF, true));

        lines.add(new ContentLine("", 0, false));

        // ── 全局加成 ──
        lines.add(new ContentLine(Component.m_237115_("unholyscroll.panel_stat_discounts").getString(),
                0xFF5555, true));

        lines.add(new ContentLine("", 0, false));

        // 读取全局加成配置
        double soulDiscountCoeff = Config.UNHOLY_SCROLL.soulDiscountCoefficient.get();
        double soulDiscountDivisor = Config.UNHOLY_SCROLL.soulDiscountDivisor.get();
        double castTimeDiscountCoeff = Config.UNHOLY_SCROLL.castTimeDiscountCoefficient.get();
        double castTimeDiscountDivisor = Config.UNHOLY_SCROLL.castTimeDiscountDivisor.get();

        // Capped linear value: total souls divided by the divisor, never above the coefficient.
        // With 500 souls, divisor 1000 and coefficient 0.3, min(0.5, 0.3) prints "0.30".
        double soulDiscountValue = Math.min(
                (double) statCache.totalSoulConsumed / soulDiscountDivisor,
                soulDiscountCoeff
        );
        lines.add(new ContentLine(
                Component.m_237115_("unholyscroll.panel_line_soul_discount").getString(),
                0xCCCCCC, true));
        lines.add(new ContentLine(String.format("%.2f", soulDiscountValue),
                0xFFFFFF, true));


        // Same capped form applied to total cast duration, displayed as the cooldown discount.
        double cooldownDiscountValue = Math.min(
                (double) statCache.totalCastDuration / castTimeDiscountDivisor,
                castTimeDiscountCoeff
        );
        lines.add(new ContentLine(
                Component.m_237115_("unholyscroll.panel_line_cooldown_discount").getString(),
                0xCCCCCC, true));
        lines.add(new ContentLine(String.format("%.2f", cooldownDiscountValue),
                0xFFFFFF, true));

        lines.add(new ContentLine("", 0, false));

        // ── 按类型法术分布（降序） ──
        lines.add(new ContentLine(Component.m_237115_("unholyscroll.panel_type_distribution").getString(),
                0xAA55AA, true));
        lines.add(new ContentLine("", 0, false));

        List<Map.Entry<String, Integer>> typeEntries = new ArrayList<>(statCache.countByType.entrySet());
        // Sorts type counts from highest to lowest; the sort is stable, so equal counts keep the
        // map's iteration order. The same sorted list drives both the distribution and the bonus
        // sections.
        typeEntries.sort((a, b) -> b.getValue() - a.getValue());

        for (var e : typeEntries) {
            String typeName = resolveTypeName(e.getKey()).getString();
            int cnt = e.getValue();
            lines.add(new ContentLine(typeName,
                    0xAAAAAA, true));
            lines.add(new ContentLine(String.valueOf(cnt),
                    0xCCCCCC, true));
        }

        lines.add(new ContentLine("", 0, false));

        // ── 按类型加成（降序） ──
        lines.add(new ContentLine(Component.m_237115_("unholyscroll.panel_type_bonuses").getString(),
                0xFF5555, true));

        lines.add(new ContentLine("", 0, false));

        double potencyCoeff = Config.UNHOLY_SCROLL.potencyCoefficient.get();
        double potencyDivisor = Config.UNHOLY_SCROLL.potencyDivisor.get();
        double discountCoeff = Config.UNHOLY_SCROLL.discountCoefficient.get();
        double discountDivisor = Config.UNHOLY_SCROLL.discountDivisor.get();

        for (var e : typeEntries) {
            String baseName = e.getKey();
            int count = e.getValue();

            // Saturating curves that approach the coefficient as the count grows. With count 10,
            // divisor 10 and coefficient 0.5: 0.5 * (1 - e^-1) ≈ 0.316, printed "0.32". The
            // discount uses the same form negated, so it prints as a negative number.
            double potencyBonus = potencyCoeff * (1.0 - Math.exp(-count / potencyDivisor));
            double discountBonus = -discountCoeff * (1.0 - Math.exp(-count / discountDivisor));

            String typeName = resolveTypeName(baseName).getString();
            lines.add(new ContentLine(typeName,
                    0xAAAAAA, true));

            lines.add(new ContentLine(
                    Component.m_237115_("unholyscroll.panel_line_potency").getString(),
                    0xCCCCCC, true));
            lines.add(new ContentLine(String.format("%.2f", potencyBonus), 0xFFFFFF, true));

            lines.add(new ContentLine(
                    Component.m_237115_("unholyscroll.panel_line_discount").getString(),
                    0xCCCCCC, true));
            lines.add(new ContentLine(String.format("%.2f", discountBonus), 0xFFFFFF, true));


            lines.add(new ContentLine("", 0, false));
        }

        return lines;
    }

    /** 右侧默认面板的滚动条（垂直，右侧） */
    private void renderDefaultScrollbar(GuiGraphics g, int px, int top, int bottom, int maxScroll) {
        // Track and visible area are both the content area height, giving thumbH = max(10, 127 *
        // 127 / (contentH + 1)). With 440 pixels of content that is 16129 / 441 = 36; at full
        // scroll, thumbY = top + (127 - 36) = top + 91.
        int trackH = bottom - top;
        int contentH = defaultContentHeight;
        int areaH = bottom - top;
        int thumbH = Math.max(10, trackH * areaH / (contentH + 1));
        // The long cast guards the multiply, and max(1, ...) avoids dividing by zero when nothing
        // scrolls.
        int thumbY = top + (int) ((long) (trackH - thumbH) * defaultScrollOffset / Math.max(1, maxScroll));
        int barX = px + DETAIL_WIDTH - 4;
        g.m_280509_(barX, top, barX + 3, bottom, 0x33FFFFFF);
        g.m_280509_(barX, thumbY, barX + 3, thumbY + thumbH, 0xAAFFFFFF);
    }

    /**
     * Uses the matching SpellType's display name, compared case-insensitively. Otherwise it
     * capitalises the first letter and lower-cases the rest of the raw key, so "abc" becomes
     * "Abc".
     */
    private Component resolveTypeName(String baseName) {
        for (SpellType t : SpellType.values()) {
            if (t.getBaseName().equalsIgnoreCase(baseName)) return t.getName();
        }
        if (baseName != null && !baseName.isEmpty()) {
            return Component.m_237113_(baseName.substring(0, 1).toUpperCase() + baseName.substring(1).toLowerCase());
        }
        return Component.m_237113_(baseName);
    }

    /** 提取法术名称前缀：去除末尾的 "聚晶"（中文）或 "focus" / " focus"（英文） */
    private Component extractSpellPrefix(Component fullName) {
        // Returns plain text built from the flattened string, so any styling on the original name
        // is dropped whenever a suffix is removed.
        String name = fullName.getString();
        // 中文：以“聚晶”结尾
        if (name.endsWith("聚晶")) {
            String prefix = name.substring(0, name.length() - 2);
            return Component.m_237113_(prefix);
        }
        // 英文：以 "Focus" / "focus" / " Focus" 等结尾（不区分大小写）
        String lower = name.toLowerCase();
        // The spaced form is checked first so " focus" is removed whole: "Fire Focus" becomes
        // "Fire", whereas the next check alone would leave a trailing space. "Firefocus" falls
        // through to the five-character cut and also becomes "Fire".
        if (lower.endsWith(" focus")) {
            // 移除 " focus" 六个字符
            String prefix = name.substring(0, name.length() - 6);
            return Component.m_237113_(prefix);
        }
        if (lower.endsWith("focus")) {
            // 移除 "Focus" 或 "focus" 五个字符
            String prefix = name.substring(0, name.length() - 5);
            return Component.m_237113_(prefix);
        }
        return fullName;
    }

    // ==================== 法术详情面板 ====================

    private void renderSpellDetails(GuiGraphics g, SpellEntry selected, int mouseX, int mouseY) {
        int px = this.f_97735_ + DETAIL_X_OFFSET;
        int py = this.f_97736_ + DETAIL_Y_OFFSET;
        int cx = px + DETAIL_WIDTH / 2;

        g.m_280509_(px, py, px + DETAIL_WIDTH, py + DETAIL_HEIGHT, 0x55222222);

        // The 16-pixel item icon is centred by shifting it left 8 from the panel centre; name and
        // status sit below it within the 52-pixel header.
        g.m_280480_(selected.focusStack(), cx - 8, py + 8);
        g.m_280653_(this.f_96547_, selected.displayName(), cx, py + 28, 0xFFFFFF);

        boolean unlocked = this.unlockedSpells.contains(selected.spellId());
        Component state = unlocked
                ? Component.m_237115_("unholyscroll.status_unlocked").m_130940_(net.minecraft.ChatFormatting.GREEN)
                : Component.m_237115_("unholyscroll.status_locked").m_130940_(net.minecraft.ChatFormatting.RED);
        g.m_280653_(this.f_96547_, state, cx, py + 40, 0xFFFFFF);

        int headerBottom = py + DETAIL_HEADER_HEIGHT;
        g.m_280509_(px + 4, headerBottom - 1, px + DETAIL_WIDTH - 4, headerBottom, 0x66AAAAAA);

        List<ContentLine> lines = buildDetailLines(selected);
        // The detail list always has 13 lines, so 143 pixels of content against the 91-pixel area
        // gives a scroll range of 0..52, and the scrollbar always shows.
        detailContentHeight = lines.size() * TEXT_LINE_HEIGHT;

        int contentAreaTop = headerBottom;
        int contentAreaBottom = py + DETAIL_HEIGHT - 4;
        int maxScroll = Math.max(0, detailContentHeight - DETAIL_SCROLL_AREA);
        detailScrollOffset = Mth.m_14045_(detailScrollOffset, 0, maxScroll);

        int scissorX1 = px, scissorY1 = contentAreaTop;
        int scissorX2 = px + DETAIL_WIDTH, scissorY2 = contentAreaBottom;
        g.m_280588_(scissorX1, scissorY1, scissorX2, scissorY2);

        // Detail text starts 4 pixels below the header line, while the statistics view starts 2
        // pixels below.
        int lineY = contentAreaTop + 4 - detailScrollOffset;
        for (ContentLine line : lines) {
            if (lineY + TEXT_LINE_HEIGHT < scissorY1) {
                lineY += TEXT_LINE_HEIGHT;
                continue;
            }
            if (lineY > scissorY2) break;
            renderContentLine(g, line, px, lineY, cx);
            lineY += TEXT_LINE_HEIGHT;
        }

        g.m_280618_();

        if (detailContentHeight > DETAIL_SCROLL_AREA) {
            renderDetailScrollbar(g, px, contentAreaTop, contentAreaBottom, maxScroll);
        }
    }

    // ==================== 构建详情行 ====================

    private List<ContentLine> buildDetailLines(SpellEntry selected) {
        List<ContentLine> lines = new ArrayList<>();
        // Per-spell stats for the selection; the lines below read castCount, firstTime and
        // lastTime from this result directly.
        UnholyScrollStatCache.SpellStat stat = statCache.getStat(selected.spellId());

        lines.add(new ContentLine(Component.m_237115_("unholyscroll.detail_type").getString(), 0x888888, true));
        lines.add(new ContentLine(selected.spellType().getName().getString(), 0xFFFFFF, true));
        lines.add(new ContentLine("", 0, false));

        lines.add(new ContentLine(Component.m_237115_("unholyscroll.detail_cast_count").getString(), 0x888888, true));
        lines.add(new ContentLine(String.valueOf(stat.castCount), 0xFFFFFF, true));
        lines.add(new ContentLine("", 0, false));

        lines.add(new ContentLine(Component.m_237115_("unholyscroll.detail_first_record").getString(), 0x888888, true));
        lines.add(new ContentLine(formatTime(stat.firstTime), 0xBBBBBB, true));

        lines.add(new ContentLine(Component.m_237115_("unholyscroll.detail_last_record").getString(), 0x888888, true));
        lines.add(new ContentLine(formatTime(stat.lastTime), 0xBBBBBB, true));
        lines.add(new ContentLine("", 0, false));

        lines.add(new ContentLine(Component.m_237115_("unholyscroll.detail_spell_id").getString(), 0x888888, true));
        // Shows the focus item's string form under the id label rather than spellId().
        String itemId = selected.focusStack().m_41720_().toString();
        lines.add(new ContentLine(itemId, 0x777777, true));

        return lines;
    }

    // ==================== 渲染内容行 ====================

    private record ContentLine(String text, int color, boolean centered) {}

    private void renderContentLine(GuiGraphics g, ContentLine line, int px, int lineY, int cx) {
        if (line.text().isEmpty()) return;
        if (line.centered()) {
            g.m_280653_(this.f_96547_, Component.m_237113_(line.text()), cx, lineY, line.color());
        } else {
            g.m_280056_(this.f_96547_, line.text(), px + 8, lineY, line.color(), false);
        }
    }

    /** 详情面板的滚动条（垂直，右侧） */
    private void renderDetailScrollbar(GuiGraphics g, int px, int top, int bottom, int maxScroll) {
        int trackH = bottom - top;
        int contentH = detailContentHeight;
        int areaH = DETAIL_SCROLL_AREA;
        // Same thumb arithmetic as the statistics bar, with the fixed 91-pixel area: for 143
        // pixels of content, thumbH = max(10, 91 * 91 / 144) = 57, which travels 34 pixels over
        // the 52-pixel scroll range.
        int thumbH = Math.max(10, trackH * areaH / (contentH + 1));
        int thumbY = top + (int) ((long) (trackH - thumbH) * detailScrollOffset / Math.max(1, maxScroll));
        int barX = px + DETAIL_WIDTH - 4;
        g.m_280509_(barX, top, barX + 3, bottom, 0x33FFFFFF);
        g.m_280509_(barX, thumbY, barX + 3, thumbY + thumbH, 0xAAFFFFFF);
    }

    // ==================== 输入处理 ====================

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Hit tests run in order: list rows, then the left toggle, then the focus button; the
        // first hit consumes the click.
        int startX = this.f_97735_ + LIST_X_OFFSET;
        int startY = this.f_97736_ + LIST_Y_OFFSET;

        // ===== 法术列表点击 =====
        for (int i = 0; i < VISIBLE_ROWS; i++) {
            int index = i + this.listScrollOffset;
            if (index >= this.filteredSpells.size()) break;

            int rowY = startY + i * ROW_HEIGHT;

            if (isMouseOverRow((int) mouseX, (int) mouseY, startX, rowY)) {
                // Clicking the selected row again clears the selection and returns to the
                // statistics view. Either way the detail scroll restarts at the top.
                if (this.selectedIndex == index) {
                    // 再次点击同一项 → 取消选中并返回默认页
                    this.selectedIndex = -1;
                    this.detailScrollOffset = 0;
                } else {
                    // 选中新项
                    this.selectedIndex = index;
                    this.detailScrollOffset = 0; // 重置详情滚动
                }
                return true;
            }
        }

        // ===== 左侧切换按钮 =====
        int buttonX = this.f_97735_ + BUTTON_X_OFFSET;
        int buttonY = this.f_97736_ + BUTTON_Y_OFFSET;
        if (mouseX >= buttonX && mouseX <= buttonX + LEFT_BUTTON_WIDTH
                && mouseY >= buttonY && mouseY <= buttonY + BUTTON_HEIGHT) {
            // Flipping the mode rebuilds the list, which also clears selection and scroll.
            this.showUnlocked = !this.showUnlocked;
            this.rebuildFilters();
            return true;
        }

        // ===== 右侧按钮逻辑 =====
        int focusButtonX = this.f_97735_ + this.f_97726_ - RIGHT_BUTTON_WIDTH - BUTTON_X_OFFSET - 15;
        if (mouseX >= focusButtonX && mouseX <= focusButtonX + RIGHT_BUTTON_WIDTH
                && mouseY >= buttonY && mouseY <= buttonY + BUTTON_HEIGHT) {

            if (com.renvivel.goeticlegacy.Config.UNHOLY_SCROLL.enableFocusMenu.get()) {
                com.renvivel.goeticlegacy.network.unholyscroll.PacketOpenUnholyScrollFocus.sendToServer();
            }
            // The click is consumed even when the focus menu is disabled, so it never reaches the
            // container underneath.
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // 如果鼠标在右侧详情/默认面板上，则滚动详情/默认面板
        if (isMouseOverDetailPanel((int) mouseX, (int) mouseY)) {
            SpellEntry selected = getSelectedSpell();
            if (selected == null) {
                // 147 - 16 - 4 = 127, the same visible height the statistics view uses when
                // drawing.
                int max = Math.max(0, defaultContentHeight - (DETAIL_HEIGHT - DEFAULT_HEADER_HEIGHT - 4));
                // Scrolling up (positive delta) lowers the offset; each whole notch moves 11
                // pixels.
                this.defaultScrollOffset -= (int) (delta * 11);
                this.defaultScrollOffset = Mth.m_14045_(this.defaultScrollOffset, 0, max);
            } else {
                int max = Math.max(0, this.detailContentHeight - DETAIL_SCROLL_AREA);
                this.detailScrollOffset -= (int) (delta * 11);
                this.detailScrollOffset = Mth.m_14045_(this.detailScrollOffset, 0, max);
            }
            return true;
        } else {
            // 否则滚动左侧法术列表
            int max = Math.max(0, this.filteredSpells.size() - VISIBLE_ROWS);
            this.listScrollOffset -= (int) delta;
            this.listScrollOffset = Mth.m_14045_(this.listScrollOffset, 0, max);
            return true;
        }
    }

    // ==================== 标题动画 ====================

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // Both animations are driven by the game clock in ticks.
        long gameTime = getGameTime();

        float floatPeriod = 40f;
        // 40-tick bob: the sine is scaled by 2 and truncated, so the title drifts within 2 pixels
        // either side of y = 8.
        float floatPhase = (gameTime % floatPeriod) / floatPeriod * (float) (2 * Math.PI);
        int yOffset = (int) (Math.sin(floatPhase) * 2);

        int animatedY = 8 + yOffset;

        float colorPeriod = 120f;
        // 120-tick pulse: t runs from 0 to 1 and back, fading the title between black and red. At
        // t = 0.5 the red channel is (int) 127.5 = 127.
        float t = (float) ((Math.sin((gameTime % colorPeriod) / colorPeriod * 2 * Math.PI) + 1) / 2);
        int color = lerpColor(0x000000, 0xFF0000, t);

        int textWidth = this.f_96547_.m_92852_(this.f_96539_);
        // Centres the title on the 256-pixel width and then shifts it 10 pixels left.
        int centerX = (this.f_97726_ - textWidth) / 2 - 20 + 10;

        g.m_280614_(this.f_96547_, this.f_96539_, centerX, animatedY, color, false);
        // Drawing the title a second time one pixel to the right thickens the strokes.
        g.m_280614_(this.f_96547_, this.f_96539_, centerX + 1, animatedY, color, false);
    }

    // ==================== 工具方法 ====================

    private boolean isMouseOverRow(int mouseX, int mouseY, int x, int y) {
        // Inclusive 100 by 16 box; rows are 18 apart, so the pixel row between two hit boxes hits
        // neither.
        return mouseX >= x && mouseX <= x + LEFT_BUTTON_WIDTH
                && mouseY >= y && mouseY <= y + BUTTON_HEIGHT;
    }

    private boolean isMouseOverDetailPanel(int mouseX, int mouseY) {
        int px = this.f_97735_ + DETAIL_X_OFFSET;
        int py = this.f_97736_ + DETAIL_Y_OFFSET;
        return mouseX >= px && mouseX <= px + DETAIL_WIDTH
                && mouseY >= py && mouseY <= py + DETAIL_HEIGHT;
    }

    /**
     * Null when nothing is selected or the index falls outside the current filtered list.
     */
    @Nullable
    private SpellEntry getSelectedSpell() {
        if (selectedIndex >= 0 && selectedIndex < filteredSpells.size()) {
            return filteredSpells.get(selectedIndex);
        }
        return null;
    }

    private void rebuildFilters() {
        // Keeps only spells whose unlocked state matches the current mode and preserves the order
        // of displayedSpells; the result is an unmodifiable list.
        this.filteredSpells = this.displayedSpells.stream()
                .filter(e -> this.showUnlocked == this.unlockedSpells.contains(e.spellId()))
                .toList();
        // Old indices do not carry over to the new list, so scroll, selection and detail scroll
        // are all reset.
        this.listScrollOffset = 0;
        this.selectedIndex = -1;
        this.detailScrollOffset = 0;
    }

    private String formatTime(long millis) {
        // Zero or negative timestamps mean no record and show a translated unknown label; anything
        // else prints only the date in the system zone, in ISO year-month-day form.
        if (millis <= 0) return Component.m_237115_("unholyscroll.detail_unknown").getString();
        LocalDateTime time = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDateTime();
        return time.toLocalDate().toString();
    }

    private long getGameTime() {
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            return this.f_96541_.f_91073_.m_46467_();
        }
        // Without a loaded level it falls back to wall-clock time at 50 ms per tick, so the
        // animations keep moving.
        return System.currentTimeMillis() / 50L;
    }

    /**
     * Interpolates each channel separately and truncates. The result always has a full alpha byte,
     * because the text drawing calls take colours with alpha.
     */
    private int lerpColor(int colorA, int colorB, float t) {
        int rA = (colorA >> 16) & 0xFF, gA = (colorA >> 8) & 0xFF, bA = colorA & 0xFF;
        int rB = (colorB >> 16) & 0xFF, gB = (colorB >> 8) & 0xFF, bB = colorB & 0xFF;
        int r = (int) (rA + (rB - rA) * t);
        int g = (int) (gA + (gB - gA) * t);
        int b = (int) (bA + (bB - bA) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}

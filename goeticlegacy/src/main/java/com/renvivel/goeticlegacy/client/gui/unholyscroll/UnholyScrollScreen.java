/*
 * Shows a two-page scroll screen: a spell list, split into unlocked or locked and filtered by
 * search, whose rows expand into an animated detail drawer, and a statistics page of bonuses,
 * history and per-school totals. m_7856_ loads the spells, a search index, the unlocked ids and a
 * stat cache, then builds the statistics lines. Rendering and the input overrides share the
 * filter, selection and animation fields. Every page is a StatLine list that renderStatLine draws
 * and linesHeight measures, so the two must agree. Opening the focus tab saves a SavedView in a
 * static field, which the next m_7856_ restores only after openAtSpells or openAtStatistics is
 * called.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import com.Polarice3.Goety.api.magic.SpellType;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu;
import com.renvivel.goeticlegacy.common.unholyscroll.SpellEntry;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollSpellCacheManager;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollStatCache;
import com.renvivel.goeticlegacy.config.UnholyScrollDisplayConfig;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketOpenUnholyScrollFocus;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class UnholyScrollScreen extends AbstractContainerScreen<UnholyScrollMenu> {
    /**
     * Fixed row height of the spell list and the statistics layout. Each Y constant below is an
     * offset added to f_97736_.
     */
    private static final int ROW_H = 20;
    private static final int LIST_Y = 57;
    private static final int LIST_BOTTOM = 177;
    private static final int SEARCH_Y = 179;
    private static final int SEARCH_H = 16;
    private static final int CONTENT_BOTTOM = 192;
    private static final int DETAIL_Y = 81;
    private static final int ANIM_MS = 250;
    /**
     * Page request read once by the next m_7856_: -1 means none, 0 the spell list, 1 statistics.
     * It is static so the request outlives this instance.
     */
    private static int requestedPage = -1;
    /**
     * Static so the view survives this screen being replaced. m_7856_ clears it whether or not it
     * is used.
     */
    @Nullable private static SavedView savedView;

    private final UnholyScrollScroller listScroll = new UnholyScrollScroller();
    private final UnholyScrollScroller detailScroll = new UnholyScrollScroller();
    private final UnholyScrollScroller statisticsScroll = new UnholyScrollScroller();

    /**
     * allSpells is the full catalogue. filteredSpells is the subset passing the lock filter and
     * the search, and all row indices refer to it.
     */
    private List<SpellEntry> allSpells = List.of();
    private List<SpellEntry> filteredSpells = List.of();
    /**
     * Pre-indexed search terms keyed by spell id, built once per initialisation so typing does not
     * re-index every spell.
     */
    private Map<String, UnholyScrollSearch.Terms> searchTerms = Map.of();
    private EditBox searchBox;
    private String searchQuery = "";
    private Set<String> unlockedSpells = Set.of();
    private UnholyScrollStatCache stats;
    private boolean showUnlocked = true;
    private boolean statisticsPage;
    /**
     * Selection is kept by id, not by index, so it can be looked up again in filteredSpells after
     * the list changes.
     */
    @Nullable private String selectedSpellId;
    /**
     * Selected row's Y relative to f_97736_, taken from the list scroll offset. It is the start
     * point of the header slide animation.
     */
    private int selectedRowY;
    /**
     * The expansion animation goes from animationFrom to animationTarget over 250 ms starting at
     * animationStarted (System.nanoTime).
     */
    private float animationFrom;
    private float animationTarget;
    private long animationStarted;
    private List<StatLine> statisticsLines = List.of();
    private List<StatLine> detailLines = List.of();

    public UnholyScrollScreen(UnholyScrollMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 276;
        f_97727_ = 240;
    }

    /**
     * Requests the statistics page for the next initialisation of this screen.
     */
    static void openAtStatistics() {
        // Any non-negative request also lets the next m_7856_ restore savedView.
        requestedPage = 1;
    }

    /**
     * Requests the spell list page for the next initialisation and, like openAtStatistics, enables
     * restoring the saved view.
     */
    static void openAtSpells() {
        requestedPage = 0;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The saved view is only used when a page was explicitly requested. Otherwise it is
        // discarded, and filter, search and scroll start fresh.
        SavedView previous = requestedPage >= 0 ? savedView : null;
        savedView = null;
        // With no request, previous is always null here, so the statistics page opens only after
        // openAtStatistics.
        statisticsPage = requestedPage == 1 || requestedPage == -1 && previous != null && previous.statistics;
        requestedPage = -1;
        allSpells = UnholyScrollSpellCacheManager.getAllSpells();
        Map<String, UnholyScrollSearch.Terms> indexed = new HashMap<>();
        // Indexes each spell under its display name with the focus suffix stripped, so searches
        // match the name shown in the list.
        for (SpellEntry spell : allSpells) indexed.put(spell.spellId(), UnholyScrollSearch.index(spellName(spell), spell.spellId()));
        searchTerms = indexed;
        unlockedSpells = UnholyScrollPlayerData.getUnlockedSpellIds();
        // Prefers statistics built from the live player. If there is none, it falls back to the
        // scroll item stack held by the menu.
        stats = f_96541_.f_91074_ != null
                ? UnholyScrollStatCache.buildFrom(f_96541_.f_91074_, allSpells)
                : UnholyScrollStatCache.buildFrom(f_97732_.getScrollStack(), allSpells);
        if (previous != null) {
            showUnlocked = previous.showUnlocked;
            searchQuery = previous.searchQuery;
        }
        // Search box position lines up with the clear-button hit box at f_97735_ + 216 used in
        // rendering and m_6375_.
        searchBox = new EditBox(f_96547_, f_97735_ + 42, f_97736_ + SEARCH_Y, 170, SEARCH_H, Component.m_237115_("unholyscrow.search"));
        searchBox.m_94182_(false);
        searchBox.m_94199_(64);
        searchBox.m_257771_(Component.m_237115_("unholyscrow.search"));
        searchBox.m_94144_(searchQuery);
        // Every edit stores the query and re-filters, and that also clears the selection and
        // collapses the drawer.
        searchBox.m_94151_(value -> {
            searchQuery = value;
            rebuildFilter();
        });
        m_142416_(searchBox);
        // rebuildFilter resets the selection and scrollers, so the saved selection and offsets
        // further down must be restored after this call.
        rebuildFilter();
        statisticsLines = buildStatistics();
        if (previous != null) {
            // Bounds are set before scrollTo so the restored offset is measured against the same
            // content heights that rendering uses. The list height is rows times 20.
            listScroll.bounds(f_97735_ + 239, f_97736_ + LIST_Y, 120, filteredSpells.size() * ROW_H);
            listScroll.scrollTo(previous.listOffset);
            statisticsScroll.bounds(f_97735_ + 239, f_97736_ + 59, 133, linesHeight(statisticsLines, 194));
            statisticsScroll.scrollTo(previous.statisticsOffset);
            selectedSpellId = previous.selectedSpellId;
            // If the saved spell no longer passes the filter, selectedSpell returns null and only
            // the scroll offsets are restored.
            SpellEntry selected = selectedSpell();
            if (selected != null) {
                detailLines = buildDetail(selected);
                selectedRowY = LIST_Y + filteredSpells.indexOf(selected) * ROW_H - listScroll.offset();
                // Making from and target equal pins expansion() to that value at once, with no
                // animation, whatever animationStarted holds.
                animationFrom = animationTarget = previous.expanded ? 1f : 0f;
                int detailTop = DETAIL_Y + ROW_H;
                // Uses the same region as renderExpandedDetail: it starts one row below DETAIL_Y
                // and ends 2 pixels above CONTENT_BOTTOM, so 192 - 101 - 2 = 89 pixels tall.
                detailScroll.bounds(f_97735_ + 239, f_97736_ + detailTop, Math.max(1, CONTENT_BOTTOM - detailTop - 2), linesHeight(detailLines, 190));
                detailScroll.scrollTo(previous.detailOffset);
            }
        }
    }

    /**
     * A spell is kept when its unlocked state equals showUnlocked and its indexed terms match the
     * query.
     */
    private void rebuildFilter() {
        filteredSpells = allSpells.stream()
                .filter(spell -> showUnlocked == unlockedSpells.contains(spell.spellId()))
                .filter(spell -> UnholyScrollSearch.matches(searchQuery, searchTerms.get(spell.spellId())))
                .toList();
        listScroll.reset();
        detailScroll.reset();
        selectedSpellId = null;
        // Setting both ends to 0 collapses the drawer instantly instead of animating it closed.
        animationTarget = 0f;
        animationFrom = 0f;
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        UnholyScrollChrome.background(g, f_97735_, f_97736_);
        // Panel behind the search row, drawn only while the box is visible, meaning spell page and
        // drawer fully closed.
        if (searchBox != null && searchBox.f_93624_) {
            g.m_280509_(f_97735_ + 35, f_97736_ + SEARCH_Y - 2, f_97735_ + 237, f_97736_ + CONTENT_BOTTOM + 5, 0xDD1B0C14);
            g.m_280509_(f_97735_ + 35, f_97736_ + SEARCH_Y - 2, f_97735_ + 237, f_97736_ + SEARCH_Y - 1, 0xFF74394D);
        }
    }

    @Override // Labels are drawn by the chrome instead.
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The search box appears only on the spell page while the drawer is fully closed (0.001
        // tolerates float error).
        searchBox.f_93624_ = !statisticsPage && expansion() <= 0.001f;
        // A hidden box gives up focus, and stops being the focused child, so key presses stop
        // going to it.
        if (!searchBox.f_93624_ && searchBox.m_93696_()) {
            searchBox.m_93692_(false);
            if (m_7222_() == searchBox) m_7522_(null);
        }
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (statisticsPage) renderStatistics(g, mouseX, mouseY);
        else renderSpells(g, mouseX, mouseY);
        // The clear glyph sits inside the box's right end and uses the same 16 by 16 hit area that
        // m_6375_ checks.
        if (searchBox.f_93624_ && !searchQuery.isEmpty()) {
            boolean hoverClear = inside(mouseX, mouseY, f_97735_ + 216, f_97736_ + SEARCH_Y, SEARCH_H, SEARCH_H);
            g.m_280056_(f_96547_, "×", f_97735_ + 220, f_97736_ + SEARCH_Y + 3, hoverClear ? 0xFFFFD8E1 : 0xFFA98B95, false);
        }
        UnholyScrollChrome.frame(g, f_97735_, f_97736_);

        // Title and navigation are drawn in a pose moved 300 along z, with buffered drawing
        // flushed before and after, so they layer above everything drawn earlier.
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        UnholyScrollChrome.title(g, f_96547_, f_97735_, f_97736_, gameTime());
        UnholyScrollChrome.navigation(g, f_96547_, f_97735_, f_97736_, mouseX, mouseY,
                statisticsPage ? 1 : 0, UnholyScrollDisplayConfig.focusMenuEnabled());
        g.m_280262_();
        g.m_280168_().m_85849_();

        // Spell tooltips are skipped on the statistics page because its lines have no item stacks.
        if (!statisticsPage) renderSpellTooltip(g, mouseX, mouseY);
        // Explains why the focus tab is disabled.
        if (!UnholyScrollDisplayConfig.focusMenuEnabled()
                && UnholyScrollChrome.tabAt(f_97735_, f_97736_, mouseX, mouseY) == 2)
            g.m_280557_(f_96547_, Component.m_237115_("unholyscrow.focus_disabled"), mouseX, mouseY);
        // Hovered slot tooltip is drawn last so it stays on top.
        m_280072_(g, mouseX, mouseY);
    }

    private void renderSpells(GuiGraphics g, int mouseX, int mouseY) {
        int x = f_97735_ + 35, y = f_97736_ + 37, barX = f_97735_ + 239;
        float expanded = expansion();

        // The 95 by 15 box at (35, 37) toggles between unlocked and locked spells. m_6375_ uses
        // the same rectangle.
        String filterKey = showUnlocked ? "unholyscrow.status_unlocked" : "unholyscrow.status_locked";
        boolean hover = inside(mouseX, mouseY, x, y, 95, 15);
        g.m_280509_(x, y, x + 95, y + 15, hover ? 0xA0432432 : 0x8821113B);
        g.m_280653_(f_96547_, Component.m_237115_(filterKey), x + 47, y + 3, 0xFFE5C9CF);
        String count = filteredSpells.size() + " / " + allSpells.size();
        g.m_280056_(f_96547_, count, f_97735_ + 234 - f_96547_.m_92895_(count), y + 3, 0xFFBFA6AE, false);

        // Bounds are refreshed every frame because the filtered count changes with search and
        // filter.
        listScroll.bounds(barX, f_97736_ + LIST_Y, 120, filteredSpells.size() * ROW_H);
        listScroll.advance();
        // While collapsed, the selected row's position follows the list scroll, so a later
        // expansion slides the header from where the row is now.
        if (expanded <= 0.001f && selectedSpellId != null) {
            for (int i = 0; i < filteredSpells.size(); i++) {
                if (filteredSpells.get(i).spellId().equals(selectedSpellId)) {
                    selectedRowY = LIST_Y + i * ROW_H - listScroll.offset();
                    break;
                }
            }
        }

        // Rows are clipped to the list area.
        g.m_280588_(f_97735_ + 32, f_97736_ + LIST_Y, f_97735_ + 244, f_97736_ + LIST_BOTTOM);
        if (expanded <= 0.001f) {
            for (int i = 0; i < filteredSpells.size(); i++) {
                SpellEntry spell = filteredSpells.get(i);
                int rowY = f_97736_ + LIST_Y + i * ROW_H - listScroll.offset();
                // Rows entirely above or below the area are skipped. With offset 0, row 6 starts
                // at LIST_Y + 120 = 177 = LIST_BOTTOM and is not drawn.
                if (rowY < f_97736_ + LIST_Y - ROW_H || rowY >= f_97736_ + LIST_BOTTOM) continue;
                // The selected row is left out here and drawn later above the drawer.
                if (spell.spellId().equals(selectedSpellId)) continue;
                renderSpellRow(g, spell, rowY, false, 0xFFDED5D7);
            }
        }
        g.m_280618_();

        if (filteredSpells.isEmpty() && expanded <= 0.001f)
            g.m_280653_(f_96547_, Component.m_237115_("unholyscrow.search.empty"), f_97735_ + 138, f_97736_ + 106, 0xFFAD929B);

        SpellEntry selected = selectedSpell();
        if (selected != null) {
            int rowY = selectedHeaderY(expanded);
            // During expansion the clip reaches CONTENT_BOTTOM so the header stays visible as it
            // slides.
            g.m_280588_(f_97735_ + 32, f_97736_ + LIST_Y, f_97735_ + 244, f_97736_ + (expanded <= 0.001f ? LIST_BOTTOM : CONTENT_BOTTOM));
            renderSpellRow(g, selected, rowY, true, 0xFFFBE6EC);
            g.m_280618_();
            // The drawer opens only in the later part of the expansion, after the header has
            // moved.
            renderExpandedDetail(g, selected, drawerProgress(expanded), mouseX, mouseY);
        }
        // The list scrollbar is hidden once expansion starts because the list rows are no longer
        // drawn.
        if (expanded <= 0.001f) listScroll.render(g, mouseX, mouseY);
    }

    private void renderSpellRow(GuiGraphics g, SpellEntry spell, int y, boolean selected, int color) {
        int x = f_97735_ + 35;
        if (selected) {
            g.m_280509_(x - 2, y - 1, f_97735_ + 237, y + ROW_H - 1, 0xBB3B1627);
            g.m_280509_(x - 2, y + ROW_H - 2, f_97735_ + 237, y + ROW_H - 1, 0xFF9C425F);
        }
        g.m_280480_(spell.focusStack(), x + 2, y + 1);
        boolean unlocked = unlockedSpells.contains(spell.spellId());
        int textX = x + 24;
        // Selected rows get 15 pixels less label width to leave room for the ▴ marker at f_97735_
        // + 225.
        int labelWidth = selected ? 158 : 173;
        String label = spellLabel(spell, labelWidth);
        g.m_280056_(f_96547_, label, textX, y + 5, unlocked ? color : 0xFF82757A, false);
        if (selected) g.m_280056_(f_96547_, "▴", f_97735_ + 225, y + 5, 0xFFFFB4C6, false);
    }

    /**
     * Locked spells hide their name and show only the localized locked status.
     */
    private String spellLabel(SpellEntry spell, int width) {
        if (!unlockedSpells.contains(spell.spellId()))
            return ellipsis(Component.m_237115_("unholyscrow.status_locked").getString(), width);
        String suffix = Component.m_237115_("unholyscrow.spell_suffix").getString();
        // The name is shortened to the width left after the suffix, so the suffix is never cut
        // off.
        return ellipsis(spellName(spell), Math.max(0, width - f_96547_.m_92895_(suffix))) + suffix;
    }

    /**
     * expanded is drawer progress from 0 to 1, not the raw expansion.
     */
    private void renderExpandedDetail(GuiGraphics g, SpellEntry selected, float expanded, int mouseX, int mouseY) {
        if (expanded <= 0f) return;
        int top = f_97736_ + DETAIL_Y;
        // The drawer's clip grows downward from DETAIL_Y. At progress 0.5, 111 * 0.5 = 55.5 rounds
        // to 56 pixels.
        int bottom = top + Math.round((CONTENT_BOTTOM - DETAIL_Y) * expanded);
        int x = f_97735_ + 35;
        g.m_280588_(f_97735_ + 32, top, f_97735_ + 244, bottom);
        g.m_280509_(x, top, f_97735_ + 237, f_97736_ + CONTENT_BOTTOM, 0xD51B0C14);

        int lineY = top + 5;
        boolean unlocked = unlockedSpells.contains(selected.spellId());
        g.m_280614_(f_96547_, Component.m_237115_(unlocked ? "unholyscrow.status_unlocked" : "unholyscrow.status_locked"),
                x + 6, lineY, unlocked ? 0xFF8BDD9B : 0xFFC98787, false);

        int scrollTop = top + ROW_H;
        detailScroll.bounds(f_97735_ + 239, scrollTop, Math.max(1, f_97736_ + CONTENT_BOTTOM - scrollTop - 2), linesHeight(detailLines, 190));
        detailScroll.advance();
        // A second, nested clip for the scrolling lines. It is popped together with the drawer
        // clip in the two pops below.
        g.m_280588_(f_97735_ + 34, scrollTop, f_97735_ + 243, f_97736_ + CONTENT_BOTTOM);
        // Each renderStatLine call returns the Y where the next line starts.
        int detailY = scrollTop - detailScroll.offset();
        for (StatLine line : detailLines) detailY = renderStatLine(g, line, detailY, x + 6, 190);
        g.m_280618_();
        g.m_280618_();
        // The scrollbar is drawn only once the drawer is almost fully open.
        if (expanded >= 0.99f) detailScroll.render(g, mouseX, mouseY);
    }

    private void renderSpellTooltip(GuiGraphics g, int mouseX, int mouseY) {
        float expanded = expansion();
        SpellEntry selected = selectedSpell();
        // With the drawer open, only the header gets a tooltip, and the early return keeps the
        // hidden rows under it from showing theirs.
        if (selected != null && expanded > 0.1f) {
            int rowY = selectedHeaderY(expanded);
            if (inside(mouseX, mouseY, f_97735_ + 35, rowY, 202, ROW_H)) {
                // Hovering the right end of the header, where the ▴ marker is, shows the spell id.
                // The rest of the header shows the focus item tooltip.
                if (mouseX >= f_97735_ + 216)
                    g.m_280557_(f_96547_, Component.m_237115_("unholyscrow.detail_spell_id").m_130946_(" " + selected.spellId()), mouseX, mouseY);
                else
                    g.m_280153_(f_96547_, selected.focusStack(), mouseX, mouseY);
            }
            return;
        }
        if (mouseX >= f_97735_ + 35 && mouseX < f_97735_ + 233 && mouseY >= f_97736_ + LIST_Y && mouseY < f_97736_ + LIST_BOTTOM) {
            // Maps the mouse to a row through the scroll offset. Example: 45 pixels below LIST_Y
            // with offset 10 gives (45 + 10) / 20 = row 2.
            int index = (mouseY - f_97736_ - LIST_Y + listScroll.offset()) / ROW_H;
            if (index >= 0 && index < filteredSpells.size()) g.m_280153_(f_96547_, filteredSpells.get(index).focusStack(), mouseX, mouseY);
        }
    }

    private void renderStatistics(GuiGraphics g, int mouseX, int mouseY) {
        int x = f_97735_ + 36, headingY = f_97736_ + 39;
        g.m_280614_(f_96547_, Component.m_237115_("unholyscrow.panel_recorded_spells"), x, headingY, 0xFFF0C2CF, false);
        // Shows the unlocked spell count against the item's maximum.
        String count = unlockedSpells.size() + " / " + UnholyScrollItem.getMaxSpells();
        g.m_280056_(f_96547_, count, f_97735_ + 233 - f_96547_.m_92895_(count), headingY, 0xFF8BDD9B, false);
        g.m_280509_(x, headingY + 14, f_97735_ + 237, headingY + 15, 0x996A3445);

        // Scroll area from 59 to 192, 133 pixels, the same as the bounds restored in m_7856_.
        int top = f_97736_ + 59, bottom = f_97736_ + CONTENT_BOTTOM;
        statisticsScroll.bounds(f_97735_ + 239, top, bottom - top, linesHeight(statisticsLines, 194));
        statisticsScroll.advance();
        g.m_280509_(f_97735_ + 32, top, f_97735_ + 244, bottom, 0x55130910);
        g.m_280588_(f_97735_ + 32, top, f_97735_ + 244, bottom);
        int lineY = top - statisticsScroll.offset();
        for (StatLine line : statisticsLines) lineY = renderStatLine(g, line, lineY, x, 194);
        g.m_280618_();
        statisticsScroll.render(g, mouseX, mouseY);
    }

    /**
     * Draws one line and returns the next line's Y. The height added for each kind must match
     * linesHeight, or the scroll range is wrong.
     */
    private int renderStatLine(GuiGraphics g, StatLine line, int y, int x, int width) {
        if (line.kind == LineKind.SECTION) {
            g.m_280056_(f_96547_, line.label, x, y + 5, 0xFFE39BAF, false);
            g.m_280509_(x, y + 18, x + width, y + 19, 0x885E3040);
            return y + ROW_H + 3;
        }
        if (line.kind == LineKind.SCHOOL) {
            g.m_280509_(x, y + 1, x + width, y + ROW_H - 3, 0x663C2330);
            g.m_280056_(f_96547_, line.label, x + 4, y + 4, 0xFFF0D8DE, false);
            return y + ROW_H;
        }
        // School values are indented by 8 and lose 8 of width.
        if (line.kind == LineKind.SCHOOL_VALUE) { x += 8; width -= 8; }
        int valueW = f_96547_.m_92895_(line.value), labelW = f_96547_.m_92895_(line.label);
        // Label and value share one 17-pixel row when both fit with a 9-pixel gap. For example, a
        // 120-pixel label and a 70-pixel value need 199, more than 194, so the label wraps.
        if (labelW + valueW + 9 <= width) {
            g.m_280056_(f_96547_, line.label, x, y + 3, 0xFFC3B6BA, false);
            g.m_280056_(f_96547_, line.value, x + width - valueW, y + 3, 0xFFF2E5E8, false);
            return y + 17;
        }
        int next = y + 2;
        // Wrapped label lines are 10 pixels apart, and the value goes on the row below them. Total
        // height is 2 + 10n + 15, matching linesHeight.
        for (FormattedCharSequence part : f_96547_.m_92923_(Component.m_237113_(line.label), width)) {
            g.m_280649_(f_96547_, part, x, next, 0xFFC3B6BA, false);
            next += 10;
        }
        // A value wider than the area starts at x instead of right-aligning into negative space.
        g.m_280056_(f_96547_, line.value, x + width - Math.min(valueW, width), next, 0xFFF2E5E8, false);
        return next + 15;
    }

    /**
     * Measures a line list exactly as renderStatLine lays it out: 23 per section, 20 per school
     * header, 17 per one-row value, or 10 per wrapped label line plus 17. It adds 3 of bottom
     * padding.
     */
    private int linesHeight(List<StatLine> lines, int width) {
        int h = 0;
        for (StatLine line : lines) {
            if (line.kind == LineKind.SECTION) h += ROW_H + 3;
            else if (line.kind == LineKind.SCHOOL) h += ROW_H;
            else {
                int available = width - (line.kind == LineKind.SCHOOL_VALUE ? 8 : 0);
                h += f_96547_.m_92895_(line.label) + f_96547_.m_92895_(line.value) + 9 <= available
                        ? 17 : f_96547_.m_92923_(Component.m_237113_(line.label), available).size() * 10 + 17;
            }
        }
        return h + 3;
    }

    private List<StatLine> buildDetail(SpellEntry spell) {
        // Per-spell totals come from the stat cache built in m_7856_.
        UnholyScrollStatCache.SpellStat stat = stats.getStat(spell.spellId());
        List<StatLine> lines = new ArrayList<>();
        lines.add(pair("unholyscrow.detail_type", spell.spellType().getName().getString()));
        lines.add(pair("unholyscrow.detail_cast_count", Long.toString(stat.castCount)));
        lines.add(pair("unholyscrow.detail_first_record", date(stat.firstTime)));
        lines.add(pair("unholyscrow.detail_last_record", date(stat.lastTime)));
        lines.add(pair("unholyscrow.panel_soul_consumed", Long.toString(stat.totalSoulConsumed)));
        lines.add(pair("unholyscrow.panel_total_duration", seconds(UnholyScrollStatCache.fmtTicks(stat.totalCastDuration))));
        return lines;
    }

    private List<StatLine> buildStatistics() {
        List<StatLine> lines = new ArrayList<>();
        lines.add(heading("unholyscrow.summary_effects"));
        // One bonus, computed from the unlocked spell count, is shown as both the luck and the
        // magic effect.
        double generalBonus = UnholyScrollItem.getBonus(unlockedSpells.size());
        lines.add(pair("unholyscrow.effect_luck", percent(generalBonus, false)));
        lines.add(pair("unholyscrow.effect_magic", percent(generalBonus, false)));
        // Soul-cost and cooldown discounts are computed from lifetime soul use and total cast
        // duration.
        lines.add(pair("unholyscrow.effect_soul_cost", percent(UnholyScrollItem.getSoulDiscount(stats.totalSoulConsumed), true)));
        lines.add(pair("unholyscrow.effect_cooldown", percent(UnholyScrollItem.getCooldownDiscount(stats.totalCastDuration), true)));
        lines.add(heading("unholyscrow.summary_history"));
        lines.add(pair("unholyscrow.panel_total_casts", Long.toString(stats.totalHistoryEntries)));
        // The unique-type line appears only when the recorded spell count differs from the
        // unlocked count.
        if (stats.uniqueSpellCount != unlockedSpells.size())
            lines.add(pair("unholyscrow.panel_unique_types", Integer.toString(stats.uniqueSpellCount)));
        lines.add(pair("unholyscrow.panel_soul_consumed", Long.toString(stats.totalSoulConsumed)));
        lines.add(pair("unholyscrow.panel_total_duration", seconds(UnholyScrollStatCache.fmtTicks(stats.totalCastDuration))));
        lines.add(pair("unholyscrow.panel_avg_duration", seconds(UnholyScrollStatCache.fmtSeconds(stats.avgCastDurationSeconds))));
        lines.add(pair("unholyscrow.summary_first_record", date(stats.earliestRecordTime)));

        // Schools are listed by descending spell count, each as a header followed by two indented
        // values.
        List<Map.Entry<String, Integer>> types = UnholyScrollPlayerData.countSpellsByType().entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())).toList();
        lines.add(heading("unholyscrow.panel_type_bonuses"));
        for (Map.Entry<String, Integer> entry : types) {
            int count = entry.getValue();
            String name = typeName(entry.getKey());
            lines.add(new StatLine(Component.m_237110_("unholyscrow.school_casts", name, count).getString(), "", LineKind.SCHOOL));
            lines.add(schoolPair("unholyscrow.panel_line_potency", "+" + number(UnholyScrollItem.getPotencyBonus(count))));
            lines.add(schoolPair("unholyscrow.effect_soul_cost", percent(UnholyScrollItem.getDiscountBonus(count), true)));
        }
        return lines;
    }

    private StatLine heading(String key) { return new StatLine(Component.m_237115_(key).getString(), "", LineKind.SECTION); }
    private StatLine pair(String key, String value) { return new StatLine(Component.m_237115_(key).getString(), value, LineKind.VALUE); }
    private StatLine schoolPair(String key, String value) { return new StatLine(Component.m_237115_(key).getString(), value, LineKind.SCHOOL_VALUE); }
    /**
     * Locale.ROOT keeps a dot decimal separator. number(1.5) gives "1.50".
     */
    private String number(double n) { return String.format(Locale.ROOT, "%.2f", n); }
    /**
     * Fractions become signed percentages: percent(0.125, true) gives "-12.5%" and percent(0.05,
     * false) gives "+5.0%".
     */
    private String percent(double n, boolean reduction) { return String.format(Locale.ROOT, "%s%.1f%%", reduction ? "-" : "+", n * 100.0); }
    private String seconds(String value) { return Component.m_237110_("unholyscrow.seconds", value).getString(); }

    /**
     * Matches a SpellType by base name, ignoring case, and shows its localized name. Unknown keys
     * are shown as given.
     */
    private String typeName(String baseName) {
        for (SpellType type : SpellType.values())
            if (type.getBaseName().equalsIgnoreCase(baseName))
                return ChatFormatting.m_126649_(type.getName().getString());
        return baseName;
    }

    /**
     * Drops a trailing two-character suffix, or " focus" in any case, from the item's display
     * name.
     */
    private String spellName(SpellEntry spell) {
        String name = spell.displayName().getString();
        if (name.endsWith("聚晶")) name = name.substring(0, name.length() - 2);
        else if (name.toLowerCase(Locale.ROOT).endsWith(" focus")) name = name.substring(0, name.length() - 6);
        return name;
    }

    /**
     * Reserves the width of "..." before trimming, so the result stays within width.
     */
    private String ellipsis(String text, int width) {
        if (f_96547_.m_92895_(text) <= width) return text;
        return f_96547_.m_92834_(text, width - f_96547_.m_92895_("...")) + "...";
    }

    /**
     * A time of zero or less counts as unknown. Otherwise it shows the ISO local date (yyyy-MM-dd)
     * in the system time zone.
     */
    private String date(long millis) {
        return millis <= 0 ? Component.m_237115_("unholyscrow.detail_unknown").getString()
                : Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    private long gameTime() {
        // Without a loaded level, it falls back to wall-clock time in 50 ms steps.
        return f_96541_.f_91073_ == null ? System.currentTimeMillis() / 50 : f_96541_.f_91073_.m_46467_();
    }

    /**
     * Linear time t runs over 250 ms and gets cubic ease-in-out: t = 0.25 eases to 0.0625 and t =
     * 0.75 to 0.9375. The eased value then goes from animationFrom to animationTarget.
     */
    private float expansion() {
        float t = Mth.m_14036_((System.nanoTime() - animationStarted) / 250_000_000f, 0f, 1f);
        float eased = t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
        return Mth.m_14179_(eased, animationFrom, animationTarget);
    }

    /**
     * The first 35% of expansion slides the header and the remaining 65% opens the drawer. At
     * 0.675 the header has arrived and the drawer is at (0.675 - 0.35) / 0.65 = 0.5.
     */
    private float headerProgress(float expansion) { return Mth.m_14036_(expansion / 0.35f, 0f, 1f); }
    private float drawerProgress(float expansion) { return Mth.m_14036_((expansion - 0.35f) / 0.65f, 0f, 1f); }
    private int selectedHeaderY(float expansion) {
        // The header Y slides from the row's list position up to LIST_Y.
        return f_97736_ + Math.round(Mth.m_14179_(headerProgress(expansion), selectedRowY, LIST_Y));
    }

    private void setExpanded(boolean open) {
        // Starts from the current value, so reversing mid-animation continues smoothly instead of
        // jumping.
        animationFrom = expansion();
        animationTarget = open ? 1f : 0f;
        animationStarted = System.nanoTime();
        // Closing cancels any detail scrollbar drag, because its scrollbar stops being drawn.
        if (!open) detailScroll.cancelDrag();
    }

    @Nullable
    private SpellEntry selectedSpell() {
        if (selectedSpellId == null) return null;
        // Null when the selected spell is not in the current filtered list.
        return filteredSpells.stream().filter(spell -> spell.spellId().equals(selectedSpellId)).findFirst().orElse(null);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here. Other buttons go straight to the superclass.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);
        int tab = UnholyScrollChrome.tabAt(f_97735_, f_97736_, mouseX, mouseY);
        if (tab >= 0) {
            // Tab 2 saves the whole view and asks the server to open the focus menu. savedView is
            // read back by the next m_7856_.
            if (tab == 2) {
                // A disabled focus tab only consumes the click.
                if (UnholyScrollDisplayConfig.focusMenuEnabled()) {
                    savedView = new SavedView(showUnlocked, statisticsPage, searchQuery, listScroll.offset(),
                            statisticsScroll.offset(), detailScroll.offset(), selectedSpellId,
                            selectedSpellId != null && animationTarget > 0f);
                    PacketOpenUnholyScrollFocus.sendToServer();
                }
            }
            // Switching pages cancels every drag, so a scrollbar from the old page does not keep
            // following the mouse.
            if (tab < 2) {
                statisticsPage = tab == 1;
                listScroll.cancelDrag(); detailScroll.cancelDrag(); statisticsScroll.cancelDrag();
            }
            return true;
        }
        if (statisticsPage) return statisticsScroll.click(mouseX, mouseY) || super.m_6375_(mouseX, mouseY, button);

        if (inside(mouseX, mouseY, f_97735_ + 35, f_97736_ + 37, 95, 15)) {
            showUnlocked = !showUnlocked;
            rebuildFilter();
            return true;
        }
        // The clear button empties the box, which runs the change listener, and puts keyboard
        // focus on the search box.
        if (searchBox.f_93624_ && !searchQuery.isEmpty() && inside(mouseX, mouseY, f_97735_ + 216, f_97736_ + SEARCH_Y, SEARCH_H, SEARCH_H)) {
            searchBox.m_94144_("");
            m_7522_(searchBox);
            searchBox.m_93692_(true);
            return true;
        }

        float expanded = expansion();
        // While the drawer is open or opening, clicks go to the detail scrollbar and then the
        // header, which toggles open or closed. Any other click in the content area is consumed so
        // rows hidden under the drawer are not picked.
        if (selectedSpell() != null && expanded > 0.01f) {
            if (detailScroll.click(mouseX, mouseY)) return true;
            int selectedY = selectedHeaderY(expanded);
            if (inside(mouseX, mouseY, f_97735_ + 35, selectedY, 202, ROW_H)) { setExpanded(animationTarget == 0f); return true; }
            if (inside(mouseX, mouseY, f_97735_ + 32, f_97736_ + LIST_Y, 212, CONTENT_BOTTOM - LIST_Y)) return true;
        }
        if (listScroll.click(mouseX, mouseY)) return true;
        if (inside(mouseX, mouseY, f_97735_ + 35, f_97736_ + LIST_Y, 198, LIST_BOTTOM - LIST_Y)) {
            // Same row mapping as the tooltip. Clicks below the last row fall through to the
            // superclass.
            int index = ((int) mouseY - f_97736_ - LIST_Y + listScroll.offset()) / ROW_H;
            if (index < filteredSpells.size()) {
                SpellEntry spell = filteredSpells.get(index);
                listScroll.scrollTo(listScroll.offset()); // Clamp after the scrolling dimension changes.
                selectedSpellId = spell.spellId();
                // The row position is recorded before expanding so the header animates from this
                // row.
                selectedRowY = LIST_Y + index * ROW_H - listScroll.offset();
                detailLines = buildDetail(spell);
                detailScroll.reset();
                setExpanded(true);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (statisticsPage) return statisticsScroll.wheel(mouseX, mouseY, delta) || super.m_6050_(mouseX, mouseY, delta);
        // While the drawer is partly open, the wheel is consumed and does nothing. When fully
        // open, it scrolls the details.
        if (selectedSpell() != null && expansion() > 0.01f)
            return expansion() >= 0.99f
                    ? (detailScroll.wheel(mouseX, mouseY, delta) || super.m_6050_(mouseX, mouseY, delta))
                    : true;
        return listScroll.wheel(mouseX, mouseY, delta) || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags are offered to the scrollers in turn, and the first that reports a drag takes it.
        if (button == 0 && (statisticsScroll.drag(mouseY) || detailScroll.drag(mouseY) || listScroll.drag(mouseY))) return true;
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Non-short-circuit | makes every scroller release even if an earlier one already reported
        // true.
        if (button == 0 && (statisticsScroll.release() | detailScroll.release() | listScroll.release())) return true;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the search box has focus it takes every key but Escape, so typing does not close the scroll.
        if (searchBox != null && searchBox.m_94204_() && keyCode != 256) {
            searchBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * The line kind sets the height and indentation used by both renderStatLine and linesHeight.
     */
    private enum LineKind { SECTION, SCHOOL, VALUE, SCHOOL_VALUE }
    private record StatLine(String label, String value, LineKind kind) {}
    /** Saved when the focus tab is opened and restored on the next initialisation. */
    private record SavedView(boolean showUnlocked, boolean statistics, String searchQuery, int listOffset,
                             int statisticsOffset, int detailOffset, String selectedSpellId, boolean expanded) {}
}

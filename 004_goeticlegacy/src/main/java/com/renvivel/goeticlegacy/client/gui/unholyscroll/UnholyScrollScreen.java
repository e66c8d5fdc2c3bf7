/*
 * Implements the scroll's book-style screen, with a spell page and a statistics page plus a third
 * tab that asks the server for the focus menu. On init the screen loads every spell, indexes each
 * one for search, loads the unlocked ids and builds the stat cache. It then filters the list and
 * precomputes the statistics lines. Rendering and the mouse handlers share the selection, the
 * drawer animation state and three scrollers. Before the focus packet is sent, the current view is
 * stored in the static savedView, and it is restored on the next init only if openAtStatistics or
 * openAtSpells was called first.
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
     * Row pitch of the spell list; list click and hover code divides by it to turn a y position
     * into a row index.
     */
    private static final int ROW_H = 20;
    /**
     * Vertical positions below are relative to the screen's top edge; the list band runs from
     * LIST_Y to LIST_BOTTOM, a 120-pixel view that holds six rows.
     */
    private static final int LIST_Y = 57;
    private static final int LIST_BOTTOM = 177;
    private static final int SEARCH_Y = 179;
    private static final int SEARCH_H = 16;
    private static final int CONTENT_BOTTOM = 192;
    /**
     * Top of the expanded detail drawer, 81, which leaves room for the selected row's header above
     * it.
     */
    private static final int DETAIL_Y = LIST_Y + 24;
    /**
     * Matches the 250_000_000 ns divisor used by expansion().
     */
    private static final int ANIM_MS = 250;

    /**
     * Page requested for the next init: -1 for none, 0 for spells, 1 for statistics. Init consumes
     * it and resets it to -1.
     */
    private static int requestedPage = -1;
    // View state kept while the focus menu is open, restored when returning to this screen
    @Nullable
    private static SavedView savedView;

    /**
     * Each page region has its own scroller so their offsets and drags don't interfere; the list
     * and detail scrollers share the same right-hand bar position.
     */
    private final UnholyScrollScroller listScroll = new UnholyScrollScroller();
    private final UnholyScrollScroller detailScroll = new UnholyScrollScroller();
    private final UnholyScrollScroller statisticsScroll = new UnholyScrollScroller();

    private List<SpellEntry> allSpells = List.of();
    private List<SpellEntry> filteredSpells = List.of();
    /**
     * Search index keyed by spell id and built once per init; a repeated id keeps only the last
     * entry.
     */
    private Map<String, UnholyScrollSearch.Terms> searchTerms = Map.of();
    private EditBox searchBox;
    private String searchQuery = "";
    private Set<String> unlockedSpells = Set.of();
    private UnholyScrollStatCache stats;
    /**
     * Filter mode compared with equality against the unlocked set, so each spell appears under
     * exactly one of the two modes.
     */
    private boolean showUnlocked = true;
    private boolean statisticsPage;
    @Nullable
    private String selectedSpellId;
    /**
     * Y of the selected row relative to the screen top, at the scroll offset last recorded; the
     * header animates from here up to LIST_Y.
     */
    private int selectedRowY;
    /**
     * Animation endpoints and start time (System.nanoTime) read by expansion(); 0 is collapsed and
     * 1 is the fully open drawer.
     */
    private float animationFrom;
    private float animationTarget;
    private long animationStarted;
    /**
     * Cached line lists; their heights are measured by linesHeight to size the matching scrollers.
     */
    private List<StatLine> statisticsLines = List.of();
    private List<StatLine> detailLines = List.of();

    public UnholyScrollScreen(UnholyScrollMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 276;
        this.f_97727_ = 240;
    }

    /**
     * Called before the screen is created so that init picks the statistics page and restores any
     * saved view.
     */
    static void openAtStatistics() {
        requestedPage = 1;
    }

    static void openAtSpells() {
        requestedPage = 0;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // A saved view is used only when a page was requested, and savedView is cleared either
        // way, so a saved state is applied at most once.
        SavedView previous = requestedPage >= 0 ? savedView : null;
        savedView = null;
        // The page is taken from the request, where 1 selects statistics.
        this.statisticsPage = requestedPage == 1 || requestedPage == -1 && previous != null && previous.statistics();
        requestedPage = -1;
        // Each spell is indexed by its trimmed display name and its id, so a query can match
        // either.
        this.allSpells = UnholyScrollSpellCacheManager.getAllSpells();
        Map<String, UnholyScrollSearch.Terms> indexed = new HashMap<>();
        for (SpellEntry spell : allSpells) indexed.put(spell.spellId(), UnholyScrollSearch.index(spellName(spell), spell.spellId()));
        this.searchTerms = indexed;
        this.unlockedSpells = UnholyScrollPlayerData.getUnlockedSpellIds();
        // Stats come from the local player when one exists, otherwise from the scroll item stack
        // held by the menu.
        this.stats = f_96541_.f_91074_ != null
                ? UnholyScrollStatCache.buildFrom(f_96541_.f_91074_, allSpells)
                : UnholyScrollStatCache.buildFrom(this.f_97732_.getScrollStack(), allSpells);
        if (previous != null) {
            this.showUnlocked = previous.showUnlocked();
            this.searchQuery = previous.searchQuery();
        }

        searchBox = new EditBox(this.f_96547_, this.f_97735_ + 42, this.f_97736_ + SEARCH_Y, 170, SEARCH_H,
                Component.m_237115_("unholyscroll.search"));
        searchBox.m_94182_(false);
        searchBox.m_94199_(64);
        searchBox.m_257771_(Component.m_237115_("unholyscroll.search"));
        searchBox.m_94144_(searchQuery);
        // Every text change updates the query and refilters, which also clears the selection and
        // resets the list and detail scrollers.
        searchBox.m_94151_(value -> {
            searchQuery = value;
            rebuildFilter();
        });
        this.m_142416_(searchBox);

        // Runs before the restore block because rebuildFilter resets the scrollers and selection
        // that the block then fills back in.
        rebuildFilter();
        statisticsLines = buildStatistics();
        if (previous != null) {
            // Bounds are set before scrollTo, from the same numbers render uses, so the restored
            // offset is applied against the current content height.
            listScroll.bounds(f_97735_ + 239, f_97736_ + LIST_Y, 120, filteredSpells.size() * ROW_H);
            listScroll.scrollTo(previous.listOffset());
            statisticsScroll.bounds(f_97735_ + 239, f_97736_ + 59, 133, linesHeight(statisticsLines, 194));
            statisticsScroll.scrollTo(previous.statisticsOffset());
            selectedSpellId = previous.selectedSpellId();
            SpellEntry selected = selectedSpell();
            if (selected != null) {
                detailLines = buildDetail(selected);
                // Recomputed from the spell's index in the newly filtered list and the restored
                // offset, because the filter may have changed its position.
                selectedRowY = LIST_Y + filteredSpells.indexOf(selected) * ROW_H - listScroll.offset();
                // With both endpoints equal, expansion() returns that value whatever the elapsed
                // time, so the drawer reopens with no animation.
                animationFrom = animationTarget = previous.expanded() ? 1 : 0;
                // detailTop is 101, giving a view height of 192 - 101 - 2 = 89, the same value
                // renderExpandedDetail computes each frame.
                int detailTop = DETAIL_Y + 20;
                detailScroll.bounds(f_97735_ + 239, f_97736_ + detailTop, Math.max(1, CONTENT_BOTTOM - detailTop - 2), linesHeight(detailLines, 190));
                detailScroll.scrollTo(previous.detailOffset());
            }
        }
    }

    private void rebuildFilter() {
        // Keeps spells whose unlocked state equals showUnlocked and whose search terms match the
        // query.
        filteredSpells = allSpells.stream()
                .filter(spell -> showUnlocked == unlockedSpells.contains(spell.spellId()))
                .filter(spell -> UnholyScrollSearch.matches(searchQuery, searchTerms.get(spell.spellId())))
                .toList();
        // The old offsets and selection may not fit the new list, so both scrollers reset and the
        // drawer collapses at once by zeroing both animation endpoints.
        listScroll.reset();
        detailScroll.reset();
        selectedSpellId = null;
        animationTarget = 0;
        animationFrom = 0;
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        UnholyScrollChrome.background(g, f_97735_, f_97736_);
        // Behind a visible search box, draws a dark band from 2 pixels above it to 2 pixels below,
        // with a 1-pixel accent line along its top.
        if (searchBox != null && searchBox.f_93624_) {
            g.m_280509_(f_97735_ + 35, f_97736_ + SEARCH_Y - 2, f_97735_ + 237, f_97736_ + SEARCH_Y + SEARCH_H + 2, 0xDD1B0C14);
            g.m_280509_(f_97735_ + 35, f_97736_ + SEARCH_Y - 2, f_97735_ + 237, f_97736_ + SEARCH_Y - 1, 0xFF74394D);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {}

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The box shows only on the spell page while the drawer is fully collapsed (expansion at
        // or below 0.001).
        searchBox.f_93624_ = !statisticsPage && expansion() <= 0.001f;
        // When the box becomes hidden while focused, its focus is dropped and, if it is the
        // screen's focused child, that is cleared too, so typing can't reach a hidden box.
        if (!searchBox.f_93624_ && searchBox.m_93696_()) {
            searchBox.m_93692_(false);
            if (m_7222_() == searchBox) m_7522_(null);
        }
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (statisticsPage) renderStatistics(g, mouseX, mouseY);
        else renderSpells(g, mouseX, mouseY);
        // The clear mark sits in a 16-wide hit area at x + 216, the same rectangle the click
        // handler tests, and brightens on hover.
        if (searchBox.f_93624_ && !searchQuery.isEmpty()) {
            boolean hoverClear = inside(mouseX, mouseY, f_97735_ + 216, f_97736_ + SEARCH_Y, 16, SEARCH_H);
            g.m_280056_(this.f_96547_, "×", f_97735_ + 220, f_97736_ + SEARCH_Y + 3,
                    hoverClear ? 0xFFFFD8E1 : 0xFFA98B95, false);
        }
        // The frame is drawn after the page content. The title and navigation are then drawn under
        // a pushed pose shifted 300 on z, which is popped afterwards.
        UnholyScrollChrome.frame(g, f_97735_, f_97736_);
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        UnholyScrollChrome.title(g, this.f_96547_, f_97735_, f_97736_, gameTime());
        UnholyScrollChrome.navigation(g, this.f_96547_, f_97735_, f_97736_, mouseX, mouseY, statisticsPage ? 1 : 0,
                Config.UNHOLY_SCROLL.enableFocusMenu.get());
        g.m_280262_();
        g.m_280168_().m_85849_();
        // Tooltips come last so they draw above the frame and tabs.
        if (!statisticsPage) renderSpellTooltip(g, mouseX, mouseY);
        // Tab index 2 is the focus tab; while the config disables it, hovering it shows an
        // explanation instead of opening anything.
        if (!Config.UNHOLY_SCROLL.enableFocusMenu.get() && UnholyScrollChrome.tabAt(f_97735_, f_97736_, mouseX, mouseY) == 2) {
            g.m_280557_(this.f_96547_, Component.m_237115_("unholyscroll.focus_disabled"), mouseX, mouseY);
        }
        this.m_280072_(g, mouseX, mouseY);
    }

    private void renderSpells(GuiGraphics g, int mouseX, int mouseY) {
        int x = f_97735_ + 35;
        int y = f_97736_ + 37;
        int barX = f_97735_ + 239;
        float expanded = expansion();
        String filterKey = showUnlocked ? "unholyscroll.status_unlocked" : "unholyscroll.status_locked";
        // The filter toggle occupies 95 by 15 at (35, 37); the click handler uses the same
        // rectangle to flip showUnlocked.
        boolean hover = inside(mouseX, mouseY, x, y, 95, 15);
        g.m_280509_(x, y, x + 95, y + 15, hover ? 0xA0432432 : 0x8821131B);
        g.m_280653_(this.f_96547_, Component.m_237115_(filterKey), x + 47, y + 3, 0xFFE5C9CF);
        String count = filteredSpells.size() + " / " + allSpells.size();
        g.m_280056_(this.f_96547_, count, f_97735_ + 234 - this.f_96547_.m_92895_(count), y + 3, 0xFFBFA6AE, false);

        // Bounds are refreshed each frame because the filtered count changes: 10 spells give
        // content of 200 pixels in a 120-pixel view.
        listScroll.bounds(barX, f_97736_ + LIST_Y, 120, filteredSpells.size() * ROW_H);
        listScroll.advance();
        // While collapsed, the selected row's stored Y follows the list scroll, so a later expand
        // or collapse slides from where the row is now.
        if (expanded <= 0.001f && selectedSpellId != null) {
            for (int i = 0; i < filteredSpells.size(); i++) {
                if (filteredSpells.get(i).spellId().equals(selectedSpellId)) {
                    selectedRowY = LIST_Y + i * ROW_H - listScroll.offset();
                    break;
                }
            }
        }

        g.m_280588_(f_97735_ + 32, f_97736_ + LIST_Y, f_97735_ + 244, f_97736_ + LIST_BOTTOM);
        if (expanded <= 0.001f) {
            for (int i = 0; i < filteredSpells.size(); i++) {
                SpellEntry spell = filteredSpells.get(i);
                int rowY = f_97736_ + LIST_Y + i * ROW_H - listScroll.offset();
                // Culls rows outside the band: at offset 50, rows 0 and 1 (at -50 and -30) are
                // skipped and row 2 at -10 is partly visible.
                if (rowY < f_97736_ + LIST_Y - ROW_H || rowY >= f_97736_ + LIST_BOTTOM) continue;
                // The selected row is skipped here and drawn later by itself, so it can slide
                // upward as the header.
                if (spell.spellId().equals(selectedSpellId)) continue;
                renderSpellRow(g, spell, rowY, false, 0xFFDED5D7);
            }
        }
        g.m_280618_();
        if (filteredSpells.isEmpty() && expanded <= 0.001f) {
            g.m_280653_(this.f_96547_, Component.m_237115_("unholyscroll.search.empty"),
                    f_97735_ + 138, f_97736_ + 106, 0xFFAD929B);
        }

        SpellEntry selected = selectedSpell();
        if (selected != null) {
            int rowY = selectedHeaderY(expanded);
            // Once expanding, the drawn area extends to CONTENT_BOTTOM because the header and
            // drawer cover the search strip.
            g.m_280588_(f_97735_ + 32, f_97736_ + LIST_Y, f_97735_ + 244, f_97736_ + (expanded <= 0.001f ? LIST_BOTTOM : CONTENT_BOTTOM));
            renderSpellRow(g, selected, rowY, true, 0xFFFBE6EC);
            g.m_280618_();
            // The drawer opens only during the later part of the animation; see drawerProgress.
            renderExpandedDetail(g, selected, drawerProgress(expanded), mouseX, mouseY);
        }
        if (expanded <= 0.001f) listScroll.render(g, mouseX, mouseY);
    }

    private void renderSpellRow(GuiGraphics g, SpellEntry spell, int y, boolean selected, int color) {
        int x = f_97735_ + 35;
        if (selected) {
            // Selected rows get a tinted background and a bottom rule, plus the arrow drawn
            // further on.
            g.m_280509_(x - 2, y - 1, f_97735_ + 237, y + 19, 0xBB3B1627);
            g.m_280509_(x - 2, y + 18, f_97735_ + 237, y + 19, 0xFF9C425F);
        }
        g.m_280480_(spell.focusStack(), x + 2, y + 1);
        boolean unlocked = unlockedSpells.contains(spell.spellId());
        int textX = x + 24;
        // The selected label is 15 pixels narrower to leave room for the arrow at x + 225.
        int labelWidth = selected ? 158 : 173;
        String label = spellLabel(spell, labelWidth);
        g.m_280056_(this.f_96547_, label, textX, y + 5, unlocked ? color : 0xFF82757A, false);
        if (selected) g.m_280056_(this.f_96547_, "▴", f_97735_ + 225, y + 5, 0xFFFFB4C6, false);
    }

    private String spellLabel(SpellEntry spell, int width) {
        // Locked spells show only the locked status text, never their name.
        if (!unlockedSpells.contains(spell.spellId())) {
            return ellipsis(Component.m_237115_("unholyscroll.status_locked").getString(), width);
        }
        String suffix = Component.m_237115_("unholyscroll.spell_suffix").getString();
        // The name is cut to leave room for the suffix: at width 173 with a 20-pixel suffix, the
        // name gets 153 pixels and the suffix is always appended whole.
        return ellipsis(spellName(spell), Math.max(0, width - this.f_96547_.m_92895_(suffix))) + suffix;
    }

    private void renderExpandedDetail(GuiGraphics g, SpellEntry selected, float expanded, int mouseX, int mouseY) {
        if (expanded <= 0) return;
        int top = f_97736_ + DETAIL_Y;
        // The drawer grows with progress over the 111 pixels from DETAIL_Y to CONTENT_BOTTOM; at
        // 0.5 that is Math.round(55.5) = 56.
        int bottom = top + Math.round((CONTENT_BOTTOM - DETAIL_Y) * expanded);
        int x = f_97735_ + 35;
        g.m_280588_(f_97735_ + 32, top, f_97735_ + 244, bottom);
        g.m_280509_(x, top, f_97735_ + 237, f_97736_ + CONTENT_BOTTOM, 0xD51B0C14);
        int lineY = top + 5;
        boolean unlocked = unlockedSpells.contains(selected.spellId());
        g.m_280614_(this.f_96547_, Component.m_237115_(
                        unlocked ? "unholyscroll.status_unlocked" : "unholyscroll.status_locked"),
                x + 6, lineY, unlocked ? 0xFF8BDD9B : 0xFFC98787, false);

        int scrollTop = top + 20;
        // Bounds are recomputed every frame from the same inputs used at init, so offsets saved
        // and restored stay consistent.
        detailScroll.bounds(f_97735_ + 239, scrollTop, Math.max(1, f_97736_ + CONTENT_BOTTOM - scrollTop - 2), linesHeight(detailLines, 190));
        detailScroll.advance();
        g.m_280588_(f_97735_ + 34, scrollTop, f_97735_ + 243, f_97736_ + CONTENT_BOTTOM);
        int detailY = scrollTop - detailScroll.offset();
        for (StatLine line : detailLines) detailY = renderStatLine(g, line, detailY, x + 6, 190);
        // Two closing calls match the two opening calls, the outer drawer region and the inner
        // scroll region.
        g.m_280618_();
        g.m_280618_();
        // The detail scrollbar appears only when the drawer is essentially fully open, the same
        // 0.99 threshold the wheel handler uses.
        if (expanded >= 0.99f) detailScroll.render(g, mouseX, mouseY);
    }

    private void renderSpellTooltip(GuiGraphics g, int mouseX, int mouseY) {
        float expanded = expansion();
        SpellEntry selected = selectedSpell();
        // Once the drawer is past 0.1, only the selected header gives tooltips: its right end from
        // x + 216 shows the spell id and the rest shows the item tooltip.
        if (selected != null && expanded > 0.1f) {
            int rowY = selectedHeaderY(expanded);
            if (inside(mouseX, mouseY, f_97735_ + 35, rowY, 202, ROW_H)) {
                if (mouseX >= f_97735_ + 216) {
                    g.m_280557_(this.f_96547_, Component.m_237115_("unholyscroll.detail_spell_id")
                            .m_130946_(" " + selected.spellId()), mouseX, mouseY);
                } else {
                    g.m_280153_(this.f_96547_, selected.focusStack(), mouseX, mouseY);
                }
            }
            return;
        }
        if (mouseX < f_97735_ + 35 || mouseX >= f_97735_ + 233 || mouseY < f_97736_ + LIST_Y || mouseY >= f_97736_ + LIST_BOTTOM) return;
        // Maps the cursor to a row: 45 pixels below LIST_Y with offset 10 gives (45 + 10) / 20 =
        // row 2.
        int index = (mouseY - f_97736_ - LIST_Y + listScroll.offset()) / ROW_H;
        if (index >= 0 && index < filteredSpells.size()) {
            g.m_280153_(this.f_96547_, filteredSpells.get(index).focusStack(), mouseX, mouseY);
        }
    }

    private void renderStatistics(GuiGraphics g, int mouseX, int mouseY) {
        int x = f_97735_ + 36;
        int headingY = f_97736_ + 39;
        g.m_280614_(this.f_96547_, Component.m_237115_("unholyscroll.panel_recorded_spells"), x, headingY, 0xFFF0C2CF, false);
        // Unlocked count against the item's maximum, drawn right-aligned so that it ends at x +
        // 233.
        String count = unlockedSpells.size() + " / " + UnholyScrollItem.getMaxSpells();
        g.m_280056_(this.f_96547_, count, f_97735_ + 233 - this.f_96547_.m_92895_(count), headingY, 0xFF8BDD9B, false);
        g.m_280509_(x, headingY + 14, f_97735_ + 237, headingY + 15, 0x996A3445);

        int top = f_97736_ + 59;
        int bottom = f_97736_ + CONTENT_BOTTOM;
        // The statistics view spans 59 to 192, 133 pixels high, matching the bounds init uses when
        // restoring an offset.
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
     * Draws one line and returns the Y of the next. Heights must match linesHeight: SECTION 23,
     * SCHOOL 20, one-row value 17.
     */
    private int renderStatLine(GuiGraphics g, StatLine line, int y, int x, int width) {
        if (line.kind() == LineKind.SECTION) {
            g.m_280056_(this.f_96547_, line.label(), x, y + 5, 0xFFE39BAF, false);
            g.m_280509_(x, y + 18, x + width, y + 19, 0x885E3040);
            return y + 23;
        }
        if (line.kind() == LineKind.SCHOOL) {
            g.m_280509_(x, y + 1, x + width, y + 17, 0x663C2330);
            g.m_280056_(this.f_96547_, line.label(), x + 4, y + 4, 0xFFF0D8DE, false);
            return y + 20;
        }
        // Values under a school are indented 8 pixels and lose that width, so the fit test below
        // uses the narrower space.
        if (line.kind() == LineKind.SCHOOL_VALUE) {
            x += 8;
            width -= 8;
        }
        int valueW = this.f_96547_.m_92895_(line.value());
        int labelW = this.f_96547_.m_92895_(line.label());
        // The label and right-aligned value share a row only when both widths plus a 9-pixel gap
        // fit.
        if (labelW + valueW + 9 <= width) {
            g.m_280056_(this.f_96547_, line.label(), x, y + 3, 0xFFC3B6BA, false);
            g.m_280056_(this.f_96547_, line.value(), x + width - valueW, y + 3, 0xFFF2E5E8, false);
            return y + 17;
        }
        // Label too wide: wrap it and put the value on the line below
        int next = y + 2;
        for (FormattedCharSequence part : this.f_96547_.m_92923_(Component.m_237113_(line.label()), width)) {
            g.m_280649_(this.f_96547_, part, x, next, 0xFFC3B6BA, false);
            next += 10;
        }
        g.m_280056_(this.f_96547_, line.value(), x + width - Math.min(valueW, width), next, 0xFFF2E5E8, false);
        // A wrapped label of n rows takes 2 + n*10 + 15 = n*10 + 17 pixels in total, which
        // linesHeight repeats; 2 rows come to 37.
        return next + 5 + 10;
    }

    /**
     * Measures the total height that renderStatLine will use for these lines at this width, plus 3
     * pixels of bottom padding, for scroller bounds.
     */
    private int linesHeight(List<StatLine> lines, int width) {
        int h = 0;
        for (StatLine line : lines) {
            if (line.kind() == LineKind.SECTION) h += 23;
            else if (line.kind() == LineKind.SCHOOL) h += 20;
            else {
                int available = width - (line.kind() == LineKind.SCHOOL_VALUE ? 8 : 0);
                h += this.f_96547_.m_92895_(line.label()) + this.f_96547_.m_92895_(line.value()) + 9 <= available
                        ? 17
                        : this.f_96547_.m_92923_(Component.m_237113_(line.label()), available).size() * 10 + 17;
            }
        }
        return h + 3;
    }

    /**
     * Builds six value rows for one spell from its cached stat; dates and durations pass through
     * the helpers below.
     */
    private List<StatLine> buildDetail(SpellEntry spell) {
        UnholyScrollStatCache.SpellStat stat = stats.getStat(spell.spellId());
        List<StatLine> lines = new ArrayList<>();
        lines.add(pair("unholyscroll.detail_type", spell.spellType().getName().getString()));
        lines.add(pair("unholyscroll.detail_cast_count", Long.toString(stat.castCount)));
        lines.add(pair("unholyscroll.detail_first_record", date(stat.firstTime)));
        lines.add(pair("unholyscroll.detail_last_record", date(stat.lastTime)));
        lines.add(pair("unholyscroll.panel_soul_consumed", Long.toString(stat.totalSoulConsumed)));
        lines.add(pair("unholyscroll.panel_total_duration", seconds(UnholyScrollStatCache.fmtTicks(stat.totalCastDuration))));
        return lines;
    }

    private List<StatLine> buildStatistics() {
        List<StatLine> lines = new ArrayList<>();
        lines.add(heading("unholyscroll.summary_effects"));
        // One bonus from the unlocked count is shown for both the luck and the magic rows.
        double generalBonus = UnholyScrollItem.getBonus(unlockedSpells.size());
        lines.add(pair("unholyscroll.effect_luck", percent(generalBonus, false)));
        lines.add(pair("unholyscroll.effect_magic", percent(generalBonus, false)));
        lines.add(pair("unholyscroll.effect_soul_cost", percent(UnholyScrollItem.getSoulDiscount(stats.totalSoulConsumed), true)));
        lines.add(pair("unholyscroll.effect_cooldown",
                percent(UnholyScrollItem.getCooldownDiscount(stats.totalCastDuration), true)));

        lines.add(heading("unholyscroll.summary_history"));
        lines.add(pair("unholyscroll.panel_total_casts", Long.toString(stats.totalHistoryEntries)));
        // The unique-type row is added only when it differs from the unlocked count, to avoid
        // repeating the same number.
        if (stats.uniqueSpellCount != unlockedSpells.size()) {
            lines.add(pair("unholyscroll.panel_unique_types", Integer.toString(stats.uniqueSpellCount)));
        }
        lines.add(pair("unholyscroll.panel_soul_consumed", Long.toString(stats.totalSoulConsumed)));
        lines.add(pair("unholyscroll.panel_total_duration", seconds(UnholyScrollStatCache.fmtTicks(stats.totalCastDuration))));
        lines.add(pair("unholyscroll.panel_avg_duration",
                seconds(UnholyScrollStatCache.fmtSeconds(stats.avgCastDurationSeconds))));
        lines.add(pair("unholyscroll.summary_first_record", date(stats.earliestRecordTime)));

        // Schools are sorted by count, highest first. Each adds a SCHOOL header and two indented
        // rows whose bonuses come from that count.
        List<Map.Entry<String, Integer>> types = UnholyScrollPlayerData.countSpellsByType().entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder())).toList();
        lines.add(heading("unholyscroll.panel_type_bonuses"));
        for (Map.Entry<String, Integer> entry : types) {
            int count = entry.getValue();
            String name = typeName(entry.getKey());
            lines.add(new StatLine(Component.m_237110_("unholyscroll.school_casts", name, count).getString(),
                    "", LineKind.SCHOOL));
            lines.add(schoolPair("unholyscroll.panel_line_potency",
                    "+" + number(UnholyScrollItem.getPotencyBonus(count))));
            lines.add(schoolPair("unholyscroll.effect_soul_cost",
                    percent(UnholyScrollItem.getDiscountBonus(count), true)));
        }
        return lines;
    }

    private StatLine heading(String key) {
        return new StatLine(Component.m_237115_(key).getString(), "", LineKind.SECTION);
    }

    private StatLine pair(String key, String value) {
        return new StatLine(Component.m_237115_(key).getString(), value, LineKind.VALUE);
    }

    private StatLine schoolPair(String key, String value) {
        return new StatLine(Component.m_237115_(key).getString(), value, LineKind.SCHOOL_VALUE);
    }

    /**
     * Two decimals with Locale.ROOT, so the decimal mark is always a dot: 1.5 gives "1.50".
     */
    private String number(double n) {
        return String.format(Locale.ROOT, "%.2f", n);
    }

    /**
     * Converts a fraction to a signed percent with one decimal: 0.125 as a reduction gives
     * "-12.5%", as a bonus "+12.5%".
     */
    private String percent(double n, boolean reduction) {
        return String.format(Locale.ROOT, reduction ? "-%.1f%%" : "+%.1f%%", n * 100);
    }

    private String seconds(String value) {
        return Component.m_237110_("unholyscroll.seconds", value).getString();
    }

    /**
     * Matches the stored base name against each SpellType ignoring case and returns its localized
     * name passed through ChatFormatting's helper. Unknown keys come back unchanged.
     */
    private String typeName(String baseName) {
        for (SpellType type : SpellType.values()) {
            if (type.getBaseName().equalsIgnoreCase(baseName)) {
                return ChatFormatting.m_126649_(type.getName().getString());
            }
        }
        return baseName;
    }

    /**
     * Trims a trailing two-character suffix, or a trailing " focus" in any case, so "Fireball
     * Focus" gives "Fireball".
     */
    private String spellName(SpellEntry spell) {
        String name = spell.displayName().getString();
        if (name.endsWith("聚晶")) name = name.substring(0, name.length() - 2);
        else if (name.toLowerCase(Locale.ROOT).endsWith(" focus")) name = name.substring(0, name.length() - 6);
        return name;
    }

    /**
     * Text that fits is returned as is; otherwise it is cut to the width minus the width of "..."
     * and the dots are appended, keeping the total within the width.
     */
    private String ellipsis(String text, int width) {
        if (this.f_96547_.m_92895_(text) <= width) return text;
        return this.f_96547_.m_92834_(text, width - this.f_96547_.m_92895_("...")) + "...";
    }

    /**
     * Zero or negative times mean no record; other times become a local date in the system zone,
     * printed in ISO form by LocalDate.
     */
    private String date(long millis) {
        return millis <= 0 ? Component.m_237115_("unholyscroll.detail_unknown").getString()
                : Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    /**
     * Without a loaded level, wall-clock milliseconds / 50 advance 20 per second, the same rate as
     * game ticks, so the title animation keeps moving.
     */
    private long gameTime() {
        return f_96541_.f_91073_ == null ? System.currentTimeMillis() / 50L : f_96541_.f_91073_.m_46467_();
    }

    // Cubic ease-in-out over 250 ms between animationFrom and animationTarget
    private float expansion() {
        // Elapsed time is clamped to 0..1, and the ease is symmetric: t = 0.25 gives 0.0625, t =
        // 0.75 gives 1 - 0.125 / 2 = 0.9375.
        float t = Mth.m_14036_((System.nanoTime() - animationStarted) / 250_000_000f, 0, 1);
        float eased = t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
        return Mth.m_14179_(eased, animationFrom, animationTarget);
    }

    /**
     * The header slides during the first 35% of the animation, and the drawer opens over the
     * remaining 65%. At expansion 0.5 the header is done and the drawer is at 0.15 / 0.65 ≈ 0.23.
     */
    private float headerProgress(float expansion) {
        return Mth.m_14036_(expansion / 0.35f, 0, 1);
    }

    private float drawerProgress(float expansion) {
        return Mth.m_14036_((expansion - 0.35f) / 0.65f, 0, 1);
    }

    /**
     * Interpolates the header between its list position and the top of the list as headerProgress
     * goes from 0 to 1.
     */
    private int selectedHeaderY(float expansion) {
        return f_97736_ + Math.round(Mth.m_14179_(headerProgress(expansion), selectedRowY, LIST_Y));
    }

    private void setExpanded(boolean open) {
        // Starting from the current value lets a reversal mid-animation continue smoothly instead
        // of jumping to an end.
        animationFrom = expansion();
        animationTarget = open ? 1 : 0;
        animationStarted = System.nanoTime();
        // Closing cancels any detail scrollbar drag, because that bar stops responding while the
        // drawer is closed.
        if (!open) detailScroll.cancelDrag();
    }

    @Nullable
    private SpellEntry selectedSpell() {
        if (selectedSpellId == null) return null;
        return filteredSpells.stream().filter(s -> s.spellId().equals(selectedSpellId)).findFirst().orElse(null);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here; other buttons go straight to the inherited handling.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);
        int tab = UnholyScrollChrome.tabAt(f_97735_, f_97736_, mouseX, mouseY);
        // A hit on any tab is consumed, including the disabled focus tab.
        if (tab >= 0) {
            if (tab == 2 && Config.UNHOLY_SCROLL.enableFocusMenu.get()) {
                // Stores the spell page's full view, with expanded taken from the animation
                // target, so a drawer that is still opening is restored as open.
                savedView = new SavedView(showUnlocked, statisticsPage, searchQuery, listScroll.offset(),
                        statisticsScroll.offset(), detailScroll.offset(), selectedSpellId,
                        selectedSpellId != null && animationTarget > 0);
                PacketOpenUnholyScrollFocus.sendToServer();
            }
            if (tab < 2) {
                statisticsPage = tab == 1;
                listScroll.cancelDrag();
                detailScroll.cancelDrag();
                statisticsScroll.cancelDrag();
            }
            return true;
        }
        if (statisticsPage) {
            // The statistics page reacts only to its scroller; other clicks fall through.
            return statisticsScroll.click(mouseX, mouseY) || super.m_6375_(mouseX, mouseY, button);
        }
        if (inside(mouseX, mouseY, f_97735_ + 35, f_97736_ + 37, 95, 15)) {
            showUnlocked = !showUnlocked;
            rebuildFilter();
            return true;
        }
        // Clearing the text also clears searchQuery and refilters through the responder, then
        // gives the box focus for new typing.
        if (searchBox.f_93624_ && !searchQuery.isEmpty()
                && inside(mouseX, mouseY, f_97735_ + 216, f_97736_ + SEARCH_Y, 16, SEARCH_H)) {
            searchBox.m_94144_("");
            m_7522_(searchBox);
            searchBox.m_93692_(true);
            return true;
        }

        float expanded = expansion();
        // With the drawer showing, the detail scroller wins first and a header click toggles it.
        // Any other click in the content area is swallowed, so rows hidden behind the drawer can't
        // be picked.
        if (selectedSpell() != null && expanded > 0.01f) {
            if (detailScroll.click(mouseX, mouseY)) return true;
            int selectedY = selectedHeaderY(expanded);
            if (inside(mouseX, mouseY, f_97735_ + 35, selectedY, 202, ROW_H)) {
                setExpanded(animationTarget == 0);
                return true;
            }
            if (inside(mouseX, mouseY, f_97735_ + 32, f_97736_ + LIST_Y, 212, CONTENT_BOTTOM - LIST_Y)) return true;
        }
        if (listScroll.click(mouseX, mouseY)) return true;
        if (inside(mouseX, mouseY, f_97735_ + 35, f_97736_ + LIST_Y, 198, LIST_BOTTOM - LIST_Y)) {
            // Uses the same row mapping as the hover tooltip; the bounds check keeps clicks below
            // the last row from selecting anything.
            int index = ((int) mouseY - f_97736_ - LIST_Y + listScroll.offset()) / ROW_H;
            if (index < filteredSpells.size()) {
                SpellEntry spell = filteredSpells.get(index);
                listScroll.scrollTo(listScroll.offset());
                selectedSpellId = spell.spellId();
                // Records where the row sits now, so the header animation starts from the clicked
                // row.
                selectedRowY = LIST_Y + index * ROW_H - listScroll.offset();
                // The detail lines are rebuilt and the detail scroller reset, since a newly chosen
                // spell starts at the top of its drawer.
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
        // Wheel input goes to the scroller of whatever is visible. While the drawer is still
        // moving it is swallowed, and once fully open only the detail scroller takes it.
        if (statisticsPage) return statisticsScroll.wheel(mouseX, mouseY, delta) || super.m_6050_(mouseX, mouseY, delta);
        if (selectedSpell() != null && expansion() > 0.01f) {
            if (expansion() >= 0.99f) return detailScroll.wheel(mouseX, mouseY, delta) || super.m_6050_(mouseX, mouseY, delta);
            return true;
        }
        return listScroll.wheel(mouseX, mouseY, delta) || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Checked in order, and the first scroller that reports an active drag consumes the event.
        if (button == 0 && (statisticsScroll.drag(mouseY) || detailScroll.drag(mouseY) || listScroll.drag(mouseY))) return true;
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Non-short-circuit so every scroller releases its drag
        if (button == 0 && statisticsScroll.release() | detailScroll.release() | listScroll.release()) return true;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Half-open rectangle: x = 35 with w = 95 accepts 35 through 129.999, so neighbouring areas
     * don't overlap.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * SECTION is a heading with a rule, SCHOOL is a school header band, VALUE is a label and value
     * pair, and SCHOOL_VALUE is an indented pair under a school.
     */
    private enum LineKind {SECTION, SCHOOL, VALUE, SCHOOL_VALUE}

    /**
     * Header kinds leave value empty; their heights don't depend on it.
     */
    private record StatLine(String label, String value, LineKind kind) {}

    /**
     * Snapshot of the spell page, list, statistics and detail offsets, and selection, held across
     * the focus menu and read once on the next init.
     */
    private record SavedView(boolean showUnlocked, boolean statistics, String searchQuery, int listOffset,
                             int statisticsOffset, int detailOffset, String selectedSpellId, boolean expanded) {}
}

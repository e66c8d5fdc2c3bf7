/*
 * Client screen that shows night cube contents as a paged grid of cards, filtered by tab and
 * search text. It also has a detail panel for one chosen entry and a scrolling info page for the
 * cube itself, built from config values. The constructor builds every entry from the content
 * handler, the equipped entries from the player's cube slots, and the valid sacrifice recipes from
 * config. applyFilters derives filteredEntries from these lists for the current tab and search
 * text. Rendering picks one view: cube info on the CUBE tab, the detail panel when selectedEntry
 * is set, otherwise the grid. The click handler repeats the page and panel geometry of the render
 * code and reuses the grid origin stored by the last render, so the two must change together.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.common.SacrificeRecipeConfig;
import com.renvivel.goeticlegacy.utils.ResearchScrollHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 夜之立方体功能百科界面。
 * <p>
 * 按标签浏览内容：已装备、全部、按 {@link NightCubeTooltip.SlotType} 分类的条目，
 * 以及立方体本体说明（含 {@link SacrificeRecipeConfig 自定义信仰收集列表}）。
 */
public class NightCubeEncyclopediaScreen extends Screen {

    // ========== 标签分类（顶层 Tab） ==========

    private enum Tab {
        /**
         * Tabs whose names equal a slot type's name act as filters, because applyFilters compares
         * the two names as strings; EQUIPPED, ALL and CUBE each take their own branch instead.
         */
        EQUIPPED,  // 已装备（立方体功能槽实时）
        ALL,
        SPELLSTONE,
        SCROLL,
        BOOK,
        CUBE;       // 夜之立方体本体（不读 entries，单独 render）

        /**
         * Builds the label as an icon prefix plus a translation key made from the lower-cased
         * constant name, e.g. BOOK gives "✿ " followed by "nightcube.encyclopedia.tab.book"; ALL
         * gets no icon.
         */
        Component getDisplayName() {
            String icon = switch (this) {
                case EQUIPPED -> "◈ ";
                case ALL -> "";
                case SPELLSTONE -> "◆ ";
                case SCROLL -> "✦ ";
                case BOOK -> "✿ ";
                case CUBE -> "⛃ ";
            };
            return Component.m_237113_(icon).m_7220_(
                    Component.m_237115_("nightcube.encyclopedia.tab." + name().toLowerCase())
            );
        }
    }

    // ========== 状态 ==========

    private final List<ContentEntry> allEntries = new ArrayList<>();
    /**
     * Replaced by each applyFilters call rather than edited; the grid, the page count and the
     * click-to-entry mapping all index into it.
     */
    private List<ContentEntry> filteredEntries = new ArrayList<>();
    /**
     * Refilled from the player's cube in the constructor and on each applyFilters call while on
     * EQUIPPED; isNightScrollEquipped reads this list too.
     */
    private final List<ContentEntry> equippedEntries = new ArrayList<>();
    private Tab currentTab = Tab.ALL;
    /**
     * Zero-based; renderListView clamps it each frame, so a list that shrank never leaves it past
     * the last page.
     */
    private int currentPage = 0;
    private int itemsPerRow = 0;
    private static final int COLS = 3;
    /**
     * When non-null, rendering and clicks switch to the detail panel; a click outside the panel
     * sets it back to null.
     */
    @Nullable
    private ContentEntry selectedEntry = null; // 目前查看的条目，null 表示列表视图

    private EditBox searchBox;
    private String searchFilter = "";
    private Button prevPageBtn;
    private Button nextPageBtn;

    /**
     * Grid origin saved by renderListView and read by the click handler, so a click is tested
     * against the layout drawn in the last frame.
     */
    private int gridStartX;
    private int gridStartY;
    /**
     * Card size and gaps in GUI pixels; one row step is 50 + 6 = 56 px and one column step is 110
     * + 6 = 116 px.
     */
    private static final int CELL_W = 110;
    private static final int CELL_H = 50;
    private static final int GAP_X = 6;
    private static final int GAP_Y = 6;

    // 月相/立方体说明视图滚动
    private int cubeScrollOffset = 0;
    /**
     * Upper bound for cubeScrollOffset, recomputed on every cube view render; it stays 0 until
     * that view has drawn once, so the wheel cannot scroll before then.
     */
    private int maxCubeScroll = 0;

    // 条目详情视图滚动
    private int detailScrollOffset = 0;
    /**
     * Recomputed from the wrapped text height on every detail render; it clamps wheel scrolling
     * and decides whether the "more below" hint shows.
     */
    private int maxDetailScroll = 0;

    // 自定义信仰收集配置（从 Config 解析一次）
    private final List<SacrificeRecipeConfig> validSacrificeRecipes = new ArrayList<>();

    // ========== 条目 ==========

    private static class ContentEntry {
        /**
         * Pairs a content with the stack shown for it and a tooltip filled once when the list is
         * built, so the text is not rebuilt each frame; slotType drives tab filtering, accent
         * colours and labels.
         */
        final INightCubeContent content;
        final ItemStack repStack;
        final NightCubeTooltip tooltip;
        final NightCubeTooltip.SlotType slotType;

        ContentEntry(INightCubeContent content, ItemStack repStack,
                     NightCubeTooltip tooltip, NightCubeTooltip.SlotType slotType) {
            this.content = content;
            this.repStack = repStack;
            this.tooltip = tooltip;
            this.slotType = slotType;
        }
    }

    // ========== 构造 ==========

    public NightCubeEncyclopediaScreen() {
        // Opens on the ALL tab; openEquipped is the entry point for starting on EQUIPPED.
        this(Tab.ALL);
    }

    private NightCubeEncyclopediaScreen(Tab startTab) {
        super(Component.m_237115_("nightcube.encyclopedia.title"));
        // Assigned before the lists are built, because buildContentList ends in applyFilters,
        // which reads currentTab.
        this.currentTab = startTab;
        buildContentList();
        buildEquippedList();
        buildSacrificeRecipeList();
    }

    /**
     * 打开时首选「已装备」标签，直接显示玩家立方体里的内容。
     */
    public static NightCubeEncyclopediaScreen openEquipped() {
        return new NightCubeEncyclopediaScreen(Tab.EQUIPPED);
    }

    // ========== 构建列表 ==========

    private void buildContentList() {
        allEntries.clear();
        // The client player may be null here; it is handed unchanged to each content's tooltip
        // builder.
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;

        // Tries up to three sources for a display stack, in order: the content's own stack, the
        // handler's representative stack, then ResearchScrollHelper's fallback when the item id's
        // path is a known substitute id. Contents still without a stack are left out of every tab.
        for (INightCubeContent content : NightCubeContentHandler.getAllContents()) {
            ItemStack repStack = content.getDisplayStack();
            if (repStack.m_41619_()) {
                repStack = NightCubeContentHandler.getRepresentativeStack(content);
            }
            // 仍无代表物品时，若为替身内容则改用回退显示物品
            if (repStack.m_41619_()) {
                String subId = content.getItemId() != null ? content.getItemId().m_135815_() : null;
                if (subId != null && ResearchScrollHelper.getContentBySubstituteId(subId) != null) {
                    repStack = ResearchScrollHelper.getFallbackDisplayStack(content);
                }
            }
            if (repStack.m_41619_()) continue;

            // The tooltip is filled with the same stack the card will show.
            NightCubeTooltip tooltip = new NightCubeTooltip();
            content.appendTooltip(player, repStack, tooltip);
            allEntries.add(new ContentEntry(content, repStack, tooltip, content.getSlotType()));
        }
        // Recomputes filteredEntries for the current tab; this also resets currentPage to 0.
        applyFilters();
    }

    private void buildEquippedList() {
        equippedEntries.clear();
        Minecraft mc = Minecraft.m_91087_();
        // With no player, or no cube found, the equipped list stays empty and the EQUIPPED tab
        // shows the empty message.
        if (mc.f_91074_ == null) return;
        Player player = mc.f_91074_;

        ItemStack cubeStack = NightCubeContentHandler.findPlayerNightCube(player);
        if (cubeStack.m_41619_()) return;

        var handler = NightCubeItem.getHandler(cubeStack);
        // Uses the smaller of the functional slot count and the handler's slot count, so
        // getStackInSlot is never asked for a slot past the end; e.g. 5 functional slots on a
        // 4-slot handler reads indices 0 to 3.
        int maxSlots = Math.min(handler.getFunctionalSlotCount(), handler.getSlots());

        for (int i = 0; i < maxSlots; i++) {
            ItemStack slotStack = handler.getStackInSlot(i);
            // Empty slots, and stacks the handler maps to no content, are skipped, so the list can
            // be shorter than maxSlots; each entry keeps the actual slot stack for its icon and
            // tooltip.
            if (slotStack.m_41619_()) continue;
            INightCubeContent content = NightCubeContentHandler.getContent(slotStack);
            if (content == null) continue;
            NightCubeTooltip tooltip = new NightCubeTooltip();
            content.appendTooltip(player, slotStack, tooltip);
            equippedEntries.add(new ContentEntry(content, slotStack, tooltip, content.getSlotType()));
        }
    }

    /**
     * 从 {@code Config.NIGHT_CUBE_RECIPES.sacrificeRecipes} 解析有效配置，跳过物品未注册的。
     * 这些记录展示在「立方体」标签下。
     */
    private void buildSacrificeRecipeList() {
        validSacrificeRecipes.clear();
        List<? extends String> rawList = Config.NIGHT_CUBE_RECIPES.sacrificeRecipes.get();
        for (String raw : rawList) {
            SacrificeRecipeConfig cfg = SacrificeRecipeConfig.parse(raw);
            // Strings that fail to parse are dropped without notice.
            if (cfg == null) continue;
            Item item = ForgeRegistries.ITEMS.getValue(cfg.itemId());
            // Drops ids that resolve to null or to the Items constant compared here, so the cube
            // view only lists registered items; this check runs once, when the screen is
            // constructed.
            if (item == null || item.equals(Items.f_41852_)) continue;
            validSacrificeRecipes.add(cfg);
        }
    }

    private void applyFilters() {
        // EQUIPPED rescans the cube on every call and ignores the search text, so the list shows
        // the current slot contents each time the tab is chosen or the text changes.
        if (currentTab == Tab.EQUIPPED) {
            buildEquippedList();
            filteredEntries = new ArrayList<>(equippedEntries);
        } else {
            // Other tabs keep entries whose slot type name equals the tab name (ALL keeps all),
            // then, if search text is present, keep only case-insensitive name matches; on CUBE
            // the result is computed but not shown, since that tab draws its own view.
            filteredEntries = allEntries.stream()
                .filter(e -> currentTab == Tab.ALL
                        || e.slotType.name().equals(currentTab.name()))
                .filter(e -> searchFilter.isEmpty() || matchesSearch(e))
                .collect(Collectors.toList());
        }
        // Any change of filter returns to the first page, so the page index cannot point past the
        // new list.
        currentPage = 0;
    }

    private boolean matchesSearch(ContentEntry entry) {
        // Lower-cased substring match on the display name, e.g. search "RING" matches an item
        // named "Night Ring".
        String name = entry.repStack.m_41786_().getString().toLowerCase();
        return name.contains(searchFilter.toLowerCase());
    }

    // ========== 初始化 ==========

    @Override
    protected void m_7856_() {
        // 关闭按钮
        this.m_142416_(Button.m_253074_(
                Component.m_237113_("✕").m_130940_(ChatFormatting.BOLD),
                btn -> this.m_7379_()
        ).m_252987_(this.f_96543_ - 22, 4, 18, 18).m_253136_());

        // 搜索框
        searchBox = new EditBox(this.f_96547_, this.f_96543_ / 2 - 60, 6, 120, 14,
                Component.m_237115_("nightcube.encyclopedia.search"));
        // Search text is capped at 24 characters; each edit refilters at once and jumps to page 0.
        searchBox.m_94199_(24);
        searchBox.m_94151_(text -> {
            searchFilter = text;
            applyFilters();
        });

        // 标签按钮
        int tabY = 26;
        int tabW = 48;
        int tabGap = 4;
        // Six tabs of 48 px with 4 px gaps span 6 × 48 + 5 × 4 = 308 px, centred by starting half
        // that width left of the screen middle.
        int totalTabW = Tab.values().length * tabW + (Tab.values().length - 1) * tabGap;
        int tabX = this.f_96543_ / 2 - totalTabW / 2;

        for (Tab tab : Tab.values()) {
            Button tabBtn = Button.m_253074_(
                    tab.getDisplayName(),
                    btn -> {
                        // Switching tabs hides the search box on CUBE, where it has no effect, and
                        // refilters for the new tab.
                        currentTab = tab;
                        boolean showContent = tab != Tab.CUBE;
                        searchBox.m_94194_(showContent);
                        applyFilters();
                    }
            ).m_252987_(tabX, tabY, tabW, 16).m_253136_();
            this.m_142416_(tabBtn);
            tabX += tabW + tabGap;
        }

        // Visibility is set again from currentTab because this setup runs again whenever the page
        // buttons rebuild the widgets.
        this.m_142416_(searchBox);
        searchBox.m_94194_(currentTab != Tab.CUBE);

        // 分页按钮
        int pageBtnY = this.f_96544_ - 30;
        // Page buttons change currentPage and rebuild the widgets; renderListView then clamps the
        // page and shows each button only when a page exists in its direction.
        prevPageBtn = Button.m_253074_(Component.m_237113_("◀"), btn -> {
            currentPage--;
            this.m_232761_();
        }).m_252987_(this.f_96543_ / 2 - 50, pageBtnY, 30, 16).m_253136_();
        // Starts hidden until the list view decides whether a previous or next page exists.
        prevPageBtn.f_93624_ = false;
        this.m_142416_(prevPageBtn);

        nextPageBtn = Button.m_253074_(Component.m_237113_("▶"), btn -> {
            currentPage++;
            this.m_232761_();
        }).m_252987_(this.f_96543_ / 2 + 20, pageBtnY, 30, 16).m_253136_();
        nextPageBtn.f_93624_ = false;
        this.m_142416_(nextPageBtn);
    }

    // ========== 渲染 ==========

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws the standard background, then the gradient, then the chosen view; super comes last
        // so buttons and the search box draw on top.
        this.m_280273_(guiGraphics);
        renderDarkBackground(guiGraphics);

        // The CUBE tab takes priority over a selected entry, so the detail panel only appears on
        // the other tabs.
        if (currentTab == Tab.CUBE) {
            renderCubeInfoView(guiGraphics, mouseX, mouseY);
        } else if (selectedEntry != null) {
            renderDetailView(guiGraphics, mouseX, mouseY);
        } else {
            renderListView(guiGraphics, mouseX, mouseY);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void renderDarkBackground(GuiGraphics guiGraphics) {
        // Vertical gradient over the whole screen, from dark blue at the top to near black at the
        // bottom.
        guiGraphics.m_280024_(0, 0, this.f_96543_, this.f_96544_,
                0xFF1A1A3A, 0xFF0A0A1A);
    }

    // ========== 立方体信息视图 ==========

    private void renderCubeInfoView(GuiGraphics g, int mouseX, int mouseY) {
        // Page buttons are hidden here because this view scrolls instead of paging.
        if (prevPageBtn != null) prevPageBtn.f_93624_ = false;
        if (nextPageBtn != null) nextPageBtn.f_93624_ = false;

        int x = 30;
        int maxW = this.f_96543_ - 60;
        int viewTop = 48;
        int viewBottom = this.f_96544_ - 30;
        int viewH = viewBottom - viewTop;

        // Clips drawing to the band between the tab row and the bottom margin; content starts at
        // viewTop minus the scroll offset, so scrolling slides it upward under the clip.
        g.m_280588_(0, viewTop, this.f_96543_, viewBottom);
        int y = viewTop - cubeScrollOffset;

        // 标题
        Component title = Component.m_237113_("⛃ ")
                .m_7220_(Component.m_237115_("nightcube.encyclopedia.cube.title"))
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
        g.m_280614_(this.f_96547_, title, this.f_96543_ / 2 - this.f_96547_.m_92852_(title) / 2, y, 0xFFFFAA00, true);
        y += 14;
        g.m_280509_(x, y, x + maxW, y + 1, 0x66444466);
        y += 8;

        // ---- 夜间全局 ----
        int magicDmg = (int)((double)Config.NIGHT_CUBE.magicDamageBonus.get() * 100);
        // Config fractions become whole percents by truncation, e.g. 0.255 shows 25; the two tick
        // values become seconds by integer division by 20, e.g. 610 ticks shows 30.
        int finalDmg = (int)((double)Config.NIGHT_CUBE.finalDamageMultiplier.get() * 100);
        int fakeNightSec = Config.NIGHT_CUBE.fakeNightDurationTicks.get() / 20;
        int cooldownSec = Config.NIGHT_CUBE.cooldownTicks.get() / 20;

        drawSectionTitle(g, x, y, "◈ " + Component.m_237115_("nightcube.encyclopedia.cube.section.night_bonus").getString(),
                ChatFormatting.DARK_AQUA);
        y += 12;

        // Suffix added to both damage values to mark them as applying at night.
        String nightOnly = " × " + Component.m_237115_("nightcube.item.night_cube.night_line1_suffix").getString();
        drawStatLine(g, x + 6, y, "✦ " + Component.m_237115_("nightcube.encyclopedia.cube.stat.magic_damage").getString(),
                "+" + magicDmg + "%" + nightOnly, 0xFFDDDDDD, 0xFFFFAA00);
        y += 12;
        drawStatLine(g, x + 6, y, "☽ " + Component.m_237115_("nightcube.encyclopedia.cube.stat.final_damage").getString(),
                "+" + finalDmg + "%" + nightOnly, 0xFFDDDDDD, 0xFF55FFFF);
        y += 12;

        // ---- 月相 ----
        boolean hasNightScroll = isNightScrollEquipped();
        // Every moon key switches to its enhanced variant when the equipped list holds the night
        // scroll; that list is the one built at construction or at the last EQUIPPED refresh.
        String moonTitleKey = hasNightScroll
                ? "nightcube.item.night_cube.moon_enhanced_title"
                : "nightcube.item.night_cube.moon_title";
        drawSectionTitle(g, x, y, "◈ " + Component.m_237115_(moonTitleKey).getString(), ChatFormatting.GOLD);
        y += 12;
        g.m_280614_(this.f_96547_, Component.m_237115_("nightcube.item.night_cube.moon_line1")
                .m_130940_(ChatFormatting.GRAY), x + 6, y, 0xFFAAAAAA, false);
        y += 10;
        // The new-moon line appears only when moon invisibility is enabled in config; when it is
        // absent, every later line sits 10 px higher.
        if (Config.NIGHT_CUBE.enableMoonInvisibility.get()) {
            String newMoonKey = hasNightScroll
                    ? "nightcube.item.night_cube.moon_new_enhanced"
                    : "nightcube.item.night_cube.moon_new";
            g.m_280614_(this.f_96547_, Component.m_237115_(newMoonKey)
                    .m_130940_(ChatFormatting.GRAY), x + 6, y, 0xFFAAAAAA, false);
            y += 10;
        }
        String fullKey = hasNightScroll ? "nightcube.item.night_cube.moon_full_enhanced" : "nightcube.item.night_cube.moon_full";
        String gibbousKey = hasNightScroll ? "nightcube.item.night_cube.moon_gibbous_enhanced" : "nightcube.item.night_cube.moon_gibbous";
        String quarterKey = hasNightScroll ? "nightcube.item.night_cube.moon_quarter_enhanced" : "nightcube.item.night_cube.moon_quarter";
        String crescentKey = hasNightScroll ? "nightcube.item.night_cube.moon_crescent_enhanced" : "nightcube.item.night_cube.moon_crescent";
        g.m_280614_(this.f_96547_, Component.m_237115_(fullKey).m_130940_(ChatFormatting.GRAY), x + 6, y, 0xFFAAAAAA, false);
        y += 10;
        g.m_280614_(this.f_96547_, Component.m_237115_(gibbousKey).m_130940_(ChatFormatting.GRAY), x + 6, y, 0xFFAAAAAA, false);
        y += 10;
        g.m_280614_(this.f_96547_, Component.m_237115_(quarterKey).m_130940_(ChatFormatting.GRAY), x + 6, y, 0xFFAAAAAA, false);
        y += 10;
        g.m_280614_(this.f_96547_, Component.m_237115_(crescentKey).m_130940_(ChatFormatting.GRAY), x + 6, y, 0xFFAAAAAA, false);
        y += 14;

        // ---- 主动技能 ----
        drawSectionTitle(g, x, y, "◈ " + Component.m_237115_("nightcube.encyclopedia.cube.section.active_skill").getString(),
                ChatFormatting.LIGHT_PURPLE);
        y += 12;
        drawStatLine(g, x + 6, y, Component.m_237115_("nightcube.encyclopedia.cube.stat.fake_night").getString(),
                fakeNightSec + " " + Component.m_237115_("nightcube.encyclopedia.cube.seconds").getString(),
                0xFFDDDDDD, 0xFFCC88FF);
        y += 10;
        drawStatLine(g, x + 6, y, Component.m_237115_("nightcube.encyclopedia.cube.stat.cooldown").getString(),
                cooldownSec + " " + Component.m_237115_("nightcube.encyclopedia.cube.seconds").getString(),
                0xFFDDDDDD, 0xFFCC88FF);
        y += 14;
        g.m_280614_(this.f_96547_, Component.m_237113_("   ").m_7220_(Component.m_237115_("nightcube.encyclopedia.cube.active.overworld"))
                .m_130940_(ChatFormatting.GRAY), x + 6, y, 0xFFAAAAAA, false);
        y += 10;
        g.m_280614_(this.f_96547_, Component.m_237113_("   ").m_7220_(Component.m_237115_("nightcube.encyclopedia.cube.active.other_dim"))
                .m_130940_(ChatFormatting.GRAY), x + 6, y, 0xFFAAAAAA, false);
        y += 14;

        // ---- 信仰收集 ----
        g.m_280509_(x, y, x + maxW, y + 1, 0x66444466);
        y += 8;
        drawSectionTitle(g, x, y, "◈ " + Component.m_237115_("nightcube.encyclopedia.cube.section.sacrifice_recipes").getString(),
                ChatFormatting.GOLD);
        y += 14;
        g.m_280614_(this.f_96547_, Component.m_237115_("nightcube.encyclopedia.cube.sacrifice_flavor")
                .m_130944_(ChatFormatting.ITALIC, ChatFormatting.GRAY), x + 6, y, 0xFFAAAAAA, false);
        y += 12;
        // Each valid recipe shows its item name and a use limit; a maxTimes of 0 or less shows
        // "∞", and 3 shows "x3". An id that no longer resolves falls back to the raw id text.
        if (validSacrificeRecipes.isEmpty()) {
            g.m_280614_(this.f_96547_, Component.m_237115_("nightcube.encyclopedia.cube.no_recipes")
                    .m_130940_(ChatFormatting.GRAY), x + 6, y, 0xFF888888, false);
            y += 10;
        } else {
            for (SacrificeRecipeConfig cfg : validSacrificeRecipes) {
                var item = ForgeRegistries.ITEMS.getValue(cfg.itemId());
                String itemName = item != null ? item.m_7626_(ItemStack.f_41583_).getString() : cfg.itemId().toString();
                String times = cfg.maxTimes() > 0 ? "x" + cfg.maxTimes() : "∞";
                drawStatLine(g, x + 6, y, "• " + itemName, times, 0xFFE0E0E0, 0xFFAAFFAA);
                y += 10;
            }
        }
        y += 6;
        g.m_280509_(x, y, x + maxW, y + 1, 0x66444466);
        y += 10;

        // y began at viewTop minus the offset, so adding the offset back gives the full content
        // height at any scroll position; e.g. 400 px of content in a 250 px band allows 150 px of
        // scroll.
        int totalContentHeight = y - viewTop + cubeScrollOffset;
        maxCubeScroll = Math.max(0, totalContentHeight - viewH);
        // Ends the clip started above; without it, all later drawing this frame, including the
        // widgets, would stay clipped.
        g.m_280618_();
    }

    /**
     * Draws bold, shadowed text whose formatting colour takes precedence over the plain colour
     * argument.
     */
    private void drawSectionTitle(GuiGraphics g, int x, int y, String text, ChatFormatting color) {
        g.m_280614_(this.f_96547_, Component.m_237113_(text).m_130944_(color, ChatFormatting.BOLD), x, y, 0xFFDDDDDD, true);
    }

    private void drawStatLine(GuiGraphics g, int x, int y, String label, String value,
                              int labelColor, int valueColor) {
        g.m_280056_(this.f_96547_, label, x, y, labelColor, false);
        // The value is right-aligned 10 px inside the cube view's content edge (30 px plus the
        // screen width minus 60), so it only lines up for callers that use that layout.
        int rightEdge = 30 + (this.f_96543_ - 60) - 10;
        int valW = this.f_96547_.m_92895_(value);
        g.m_280056_(this.f_96547_, value, rightEdge - valW, y, valueColor, false);
    }

    // ========== 列表（网格）视图 ==========

    private void renderListView(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Title at y 46, then a "shown / total" count at y 58; the total counts all entries even
        // when the EQUIPPED tab is active.
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_,
                this.f_96543_ / 2 - this.f_96547_.m_92852_(this.f_96539_) / 2, 46, 0xFFCCCCCC, false);

        String stats = filteredEntries.size() + " / " + allEntries.size();
        guiGraphics.m_280056_(this.f_96547_, stats,
                this.f_96543_ / 2 - this.f_96547_.m_92895_(stats) / 2, 58, 0xFF888888, false);

        // An empty list hides both page buttons and draws nothing else, leaving currentPage as it
        // was.
        if (filteredEntries.isEmpty()) {
            // 空列表 — 隐藏翻页按钮
            if (prevPageBtn != null) prevPageBtn.f_93624_ = false;
            if (nextPageBtn != null) nextPageBtn.f_93624_ = false;
            Component empty = Component.m_237115_("nightcube.encyclopedia.empty");
            guiGraphics.m_280614_(this.f_96547_, empty,
                    this.f_96543_ / 2 - this.f_96547_.m_92852_(empty) / 2,
                    this.f_96544_ / 2, 0xFF888888, false);
            return;
        }

        // Rows come from the space between the 74 px header and the 30 px footer, capped to 1 to
        // 3; e.g. a 240 px screen leaves 136 px, and 136 / 56 = 2 rows, so 6 cards per page.
        int availableHeight = this.f_96544_ - 30 - 74;
        int rowsPerPage = Math.max(1, Math.min(3, availableHeight / (CELL_H + GAP_Y)));
        int itemsPerPage = rowsPerPage * COLS;
        // Clamps to the last page, e.g. 10 entries at 9 per page gives at most page (10 - 1) / 9 =
        // 1, so a stale higher page shows the final cards instead of an invalid subList range.
        currentPage = Math.min(currentPage, (filteredEntries.size() - 1) / itemsPerPage);
        int start = currentPage * itemsPerPage;
        int end = Math.min(start + itemsPerPage, filteredEntries.size());
        List<ContentEntry> pageEntries = filteredEntries.subList(start, end);

        // 网格起始坐标
        gridStartX = this.f_96543_ / 2 - COLS * CELL_W / 2;
        // Both origin values are stored in fields so the click handler can rebuild the same card
        // rectangles.
        gridStartY = 68;

        for (int i = 0; i < pageEntries.size(); i++) {
            ContentEntry entry = pageEntries.get(i);
            int col = i % COLS;
            int row = i / COLS;
            int x = gridStartX + col * (CELL_W + GAP_X);
            int y = gridStartY + row * (CELL_H + GAP_Y);

            // Bounds are inclusive, the same test the click handler uses, so the highlighted card
            // is the one a click selects.
            boolean hovered = mouseX >= x && mouseX <= x + CELL_W
                    && mouseY >= y && mouseY <= y + CELL_H;

            renderGridCard(guiGraphics, entry, x, y, CELL_W, CELL_H, hovered);
        }

        // 分页
        int totalPages = Math.max(1,
                (filteredEntries.size() + itemsPerPage - 1) / itemsPerPage);
        // The page count rounds up and is at least 1; prev shows only after page 0, next only
        // before the last page, and both are moved to the footer each frame.
        String pageStr = (currentPage + 1) + " / " + totalPages;
        int pageBtnY = this.f_96544_ - 30;
        if (prevPageBtn != null) {
            prevPageBtn.f_93624_ = currentPage > 0;
            prevPageBtn.m_253211_(pageBtnY);
        }
        if (nextPageBtn != null) {
            nextPageBtn.f_93624_ = currentPage < totalPages - 1;
            nextPageBtn.m_253211_(pageBtnY);
        }
        guiGraphics.m_280137_(this.f_96547_, pageStr,
                this.f_96543_ / 2, pageBtnY + 4, 0xFFCCCCCC);
    }

    // ========== 鼠标交互 ==========

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // One wheel notch (delta 1) moves 12 px, and positive delta scrolls back toward the top;
        // the offset is clamped to 0 through the maximum from the last render.
        if (currentTab == Tab.CUBE) {
            cubeScrollOffset -= (int)(delta * 12);
            cubeScrollOffset = Math.max(0, Math.min(cubeScrollOffset, maxCubeScroll));
            return true;
        }
        if (selectedEntry != null) {
            detailScrollOffset -= (int)(delta * 12);
            detailScrollOffset = Math.max(0, Math.min(detailScrollOffset, maxDetailScroll));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the search box has focus, every key goes only to it and the screen's own key
        // handling is skipped.
        if (searchBox != null && searchBox.m_93696_()) {
            return searchBox.m_7933_(keyCode, scanCode, modifiers);
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters follow the same rule: with focus they reach only the search box.
        if (searchBox != null && searchBox.m_93696_()) {
            return searchBox.m_5534_(codePoint, modifiers);
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // On the CUBE tab, only widgets receive clicks; there are no cards or panel to hit.
        if (currentTab == Tab.CUBE) {
            return super.m_6375_(mouseX, mouseY, button);
        }

        // 详情视图中点击面板外返回列表
        if (selectedEntry != null) {
            // These numbers must match renderDetailView's panel; a click outside the panel closes
            // the detail view, and a click inside reaches only the widgets.
            int panelX = (int)(this.f_96543_ * 0.15);
            int panelY = 60;
            int panelW = (int)(this.f_96543_ * 0.7);
            int panelH = this.f_96544_ - 100;
            if (mouseX < panelX || mouseX > panelX + panelW
                    || mouseY < panelY || mouseY > panelY + panelH) {
                selectedEntry = null;
                return true;
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        // 先交给控件处理
        if (super.m_6375_(mouseX, mouseY, button)) return true;

        // Only left clicks pick cards; the rows-per-page formula repeats renderListView's, and the
        // grid origin comes from the last render, so indices match what is on screen.
        if (button == 0) {
            int rowsPerPage = Math.max(1, Math.min(3,
                    (this.f_96544_ - 30 - 74) / (CELL_H + GAP_Y)));
            int itemsPerPage = rowsPerPage * COLS;
            int start = currentPage * itemsPerPage;
            int end = Math.min(start + itemsPerPage, filteredEntries.size());

            // Walks the absolute indices of the current page, converting each to its column and
            // row within the page.
            for (int i = start; i < end; i++) {
                int pageIdx = i - start;
                int col = pageIdx % COLS;
                int row = pageIdx / COLS;
                int x = gridStartX + col * (CELL_W + GAP_X);
                int y = gridStartY + row * (CELL_H + GAP_Y);

                if (mouseX >= x && mouseX <= x + CELL_W
                        && mouseY >= y && mouseY <= y + CELL_H) {
                    selectedEntry = filteredEntries.get(i);
                    // Opening an entry starts its text at the top and plays a click sound.
                    detailScrollOffset = 0;
                    Minecraft.m_91087_().m_91106_().m_120367_(
                            SimpleSoundInstance.m_119752_(
                                    SoundEvents.f_11713_, 1.0f));
                    return true;
                }
            }
        }
        // No card was hit, so the click is reported as unhandled.
        return false;
    }

    // ========== 网格卡片渲染 ==========

    private void renderGridCard(GuiGraphics g, ContentEntry entry,
                                int x, int y, int w, int h, boolean hovered) {
        // 卡片背景
        int bgColor = hovered ? 0xCC333355 : 0xBB111122;
        int borderColor = hovered ? 0xCC6666AA : 0xCC333355;
        // A full rectangle in the border colour, then a background 1 px smaller on each side,
        // leaves a 1 px frame that brightens on hover.
        g.m_280509_(x, y, x + w, y + h, borderColor);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, bgColor);

        // 物品图标
        g.m_280480_(entry.repStack, x + 4, y + 4);

        // 插槽类型颜色条
        int accent = entry.slotType.getAccentColor() & 0x00FFFFFF;
        // The accent is masked to RGB and made fully opaque, so any alpha in the slot type colour
        // is ignored; the 2 px bar runs along the top inside the frame.
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 3, 0xFF000000 | accent);

        // 物品名称
        String name = entry.repStack.m_41786_().getString();
        // Names wider than 86 px (card width minus the 24 px icon column) are cut to 86 px and get
        // ".." appended.
        if (this.f_96547_.m_92895_(name) > w - 24) {
            name = this.f_96547_.m_92834_(name, w - 24) + "..";
        }
        g.m_280056_(this.f_96547_, name, x + 24, y + 6, 0xFFDDDDDD, true);

        // 插槽类型标签
        Component label = entry.slotType.getLabel();
        g.m_280614_(this.f_96547_, label, x + 6, y + 26, accent | 0xFF000000, false);

        // 简要预览：取第一行描述
        if (!entry.tooltip.getEntries().isEmpty()) {
            // The preview is the first line of the first tooltip entry, cut to the card width
            // minus 12 px with no marker; if there are no entries or lines, no preview is drawn.
            NightCubeTooltip.Entry firstEntry = entry.tooltip.getEntries().get(0);
            if (!firstEntry.lines.isEmpty()) {
                String preview = firstEntry.lines.get(0).getString();
                if (this.f_96547_.m_92895_(preview) > w - 12) {
                    preview = this.f_96547_.m_92834_(preview, w - 12);
                }
                g.m_280056_(this.f_96547_, preview, x + 4, y + 38, 0xFFAAAAAA, false);
            }
        }
    }

    // ========== 详情视图 ==========

    private void renderDetailView(GuiGraphics g, int mouseX, int mouseY) {
        // Guard for a direct call; the render dispatch already checks for null.
        if (selectedEntry == null) return;

        // 隐藏翻页按钮
        if (prevPageBtn != null) prevPageBtn.f_93624_ = false;
        if (nextPageBtn != null) nextPageBtn.f_93624_ = false;

        // 半透明遮罩
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xAA000000);

        // 详情面板（占屏幕宽 70%）
        int panelX = (int)(this.f_96543_ * 0.15);
        // The panel spans 15% to 85% of the screen width and runs from y 60 to 40 px above the
        // bottom; mouseClicked repeats these numbers for its outside test.
        int panelY = 60;
        int panelW = (int)(this.f_96543_ * 0.7);
        int panelH = this.f_96544_ - 100;

        g.m_280509_(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1,
                0xFF444466);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF111133);

        // 插槽类型颜色条
        int accent = selectedEntry.slotType.getAccentColor() & 0x00FFFFFF;
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + 4, 0xFF000000 | accent);

        // 返回提示
        Component backHint = Component.m_237115_("nightcube.encyclopedia.back_hint")
                .m_130940_(ChatFormatting.GRAY);
        g.m_280614_(this.f_96547_, backHint,
                panelX + panelW - this.f_96547_.m_92852_(backHint) - 8, panelY + 8,
                0xFF888888, false);

        // 物品图标 + 名称
        g.m_280480_(selectedEntry.repStack, panelX + 12, panelY + 14);
        // Draws the stack's decorations, such as a count, over the icon.
        g.m_280370_(this.f_96547_, selectedEntry.repStack, panelX + 12, panelY + 14);
        String itemName = selectedEntry.repStack.m_41786_().getString();
        g.m_280056_(this.f_96547_, itemName, panelX + 34, panelY + 18, 0xFFFFFFFF, true);

        // 插槽类型标签
        Component typeLabel = Component.m_237113_(selectedEntry.slotType.getIcon() + " ")
                .m_7220_(selectedEntry.slotType.getLabel());
        g.m_280614_(this.f_96547_, typeLabel, panelX + 34, panelY + 30,
                accent | 0xFF000000, false);

        // 分割线
        g.m_280509_(panelX + 12, panelY + 44, panelX + panelW - 12, panelY + 45, 0xFF444466);

        // 裁剪滚动区域
        int scrollTop = panelY + 48;
        int scrollBottom = panelY + panelH - 8;
        // Clips the description to the panel below the divider, 2 px in from each side.
        g.m_280588_(panelX + 2, scrollTop, panelX + panelW - 2, scrollBottom);

        // 描述区域（支持滚动）
        int ty = panelY + 52 - detailScrollOffset;
        // Text starts at panelY + 52 and moves up by the scroll offset; each wrapped line takes 10
        // px, so ty minus its start is the full text height.
        int textX = panelX + 14;
        int maxTextWidth = panelW - 28;
        int initialY = ty;

        for (NightCubeTooltip.Entry entry : selectedEntry.tooltip.getEntries()) {
            for (Component line : entry.lines) {
                List<FormattedCharSequence> wrapped =
                        this.f_96547_.m_92923_(line, maxTextWidth);
                // Each tooltip line is wrapped to the panel width minus 28 px, so one long line
                // can take several rows.
                for (var seq : wrapped) {
                    g.m_280649_(this.f_96547_, seq, textX, ty, 0xFFDDDDDD, true);
                    ty += 10;
                }
            }
        }

        int totalContentHeight = ty - initialY;
        int visibleHeight = scrollBottom - (panelY + 52);
        // The visible area runs from panelY + 52 to scrollBottom; e.g. 300 px of text in a 200 px
        // area allows 100 px of scroll.
        maxDetailScroll = Math.max(0, totalContentHeight - visibleHeight);

        g.m_280618_();

        // 滚动提示
        if (maxDetailScroll > 0 && detailScrollOffset < maxDetailScroll) {
            // The hint shows only while more text lies below, and it is drawn after the clip ends
            // so it is not cut off.
            Component moreHint = Component.m_237113_("▼ ")
                    .m_7220_(Component.m_237115_("nightcube.encyclopedia.scroll_hint"))
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            g.m_280614_(this.f_96547_, moreHint,
                    panelX + panelW / 2 - this.f_96547_.m_92852_(moreHint) / 2,
                    scrollBottom - 12, 0xFF888888, false);
        }
    }

    // ========== 其他 ==========

    @Override
    public boolean m_7043_() {
        // Returning false means the game is not paused while this screen is open.
        return false;
    }

    /** 已装备内容中是否含夜之卷轴 */
    private boolean isNightScrollEquipped() {
        // Compares full item ids against equippedEntries only; contents without an id are skipped.
        ResourceLocation nightScrollId = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "night_scroll");
        for (ContentEntry entry : equippedEntries) {
            ResourceLocation id = entry.content.getItemId();
            if (id != null && id.equals(nightScrollId)) {
                return true;
            }
        }
        return false;
    }
}

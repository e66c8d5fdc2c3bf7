/*
 * Presents a pickable list of entity types, items or loot-table ids, filtered by a typed query
 * and, for loot tables, by a category, and passes the chosen id to a Consumer before returning to
 * the owning TrialScreen. The constructor builds the Entry list once. rebuildResults then derives
 * the filtered list, clamps the scroll index first and recreates every widget, so each query edit,
 * category click or scroll rebuilds all buttons. Drawing reads the same filtered, first and rows
 * state to paint the list panel, scrollbar and status line. An entity choice is accepted only if
 * creating an instance of it yields a Mob.
 */
package com.renvivel.goeticlegacy.client.gui.trial;

import com.renvivel.goeticlegacy.network.trial.TrialNetwork;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/** Searchable selectors for registered entities, items and loot tables. */
public final class TrialRegistryScreen extends Screen {
    public enum Kind { ENTITY, ITEM, LOOT_TABLE }
    /**
     * LOOT_CAT_IDS and LOOT_CAT_NAMES are parallel arrays read by the same index when the category
     * buttons are laid out, so they must keep the same length and order; "all" is the one id that
     * turns category filtering off.
     */
    private static final String[] LOOT_CAT_IDS = {"equipment", "chests", "entities", "all"};
    private static final String[] LOOT_CAT_NAMES = {"推荐装备", "宝箱与秘库", "生物掉落", "全部(不含方块)"};

    private final TrialScreen owner;
    private final Kind kind;
    private final boolean allowClear;
    private final Consumer<String> select;
    private final List<Entry> entries;
    /**
     * Recomputed from entries by rebuildResults; the visible rows, the scrollbar and the status
     * counts all read it.
     */
    private List<Entry> filtered = List.of();
    private EditBox search;
    private String query = "";
    private String lootCat;
    private String message = "";
    /**
     * first is the index in filtered of the top visible row, and rows is how many rows fit the
     * current height; first is always clamped to 0..max(0, filtered.size() - rows).
     */
    private int first;
    private int rows;

    /**
     * Entity or item picker: the boolean picks ENTITY over ITEM, and no clear button is offered;
     * the custom ids and equipment preference only matter for loot tables.
     */
    TrialRegistryScreen(TrialScreen owner, boolean entity, Consumer<String> select) {
        this(owner, entity ? Kind.ENTITY : Kind.ITEM, List.of(), false, false, select);
    }

    static TrialRegistryScreen forLootTable(TrialScreen owner, List<String> tables, boolean preferEquipment,
            boolean allowClear, Consumer<String> select) {
        return new TrialRegistryScreen(owner, Kind.LOOT_TABLE, tables, preferEquipment, allowClear, select);
    }

    private TrialRegistryScreen(TrialScreen owner, Kind kind, List<String> customIds, boolean preferEquipment,
            boolean allowClear, Consumer<String> select) {
        super(Component.m_237113_(titleFor(kind, preferEquipment)));
        this.owner = owner;
        this.kind = kind;
        this.allowClear = allowClear;
        this.select = select;
        this.lootCat = preferEquipment ? "equipment" : "all";
        if (kind == Kind.LOOT_TABLE) {
            // Block tables are dropped before categorizing, so they never show up under any tab; a
            // loot entry uses its id as its name and keeps the caller's order.
            entries = customIds.stream().filter(id -> !isBlockDrop(id))
                    .map(id -> new Entry(id, id, categorizeLoot(id))).toList();
            // Falls back to all so the picker does not open on an empty equipment tab when no
            // table is classed as equipment.
            if (preferEquipment && entries.stream().noneMatch(e -> "equipment".equals(e.cat)))
                lootCat = "all";
        } else {
            boolean entity = kind == Kind.ENTITY;
            // Registry entries are sorted by display name, with the id breaking ties;
            // minecraft:air is removed from items only.
            entries = (entity ? ForgeRegistries.ENTITY_TYPES.getKeys() : ForgeRegistries.ITEMS.getKeys()).stream()
                    .filter(id -> entity || !id.toString().equals("minecraft:air"))
                    .map(id -> new Entry(id.toString(), name(entity, id.toString()), "all"))
                    .sorted(Comparator.comparing(Entry::name).thenComparing(Entry::id)).toList();
        }
    }

    private static String titleFor(Kind kind, boolean preferEquipment) {
        return switch (kind) {
            case ENTITY -> "选择怪物类型";
            case ITEM -> "选择物品";
            case LOOT_TABLE -> preferEquipment
                    ? "选择装备战利品表（已自动过滤方块表）"
                    : "选择战利品表（已自动过滤方块表）";
        };
    }

    /**
     * The namespace is stripped when present, so both "minecraft:blocks/stone" and "blocks/stone"
     * count as block drops.
     */
    private static boolean isBlockDrop(String id) {
        int c = id.indexOf(':');
        String p = c >= 0 ? id.substring(c + 1) : id;
        return p.startsWith("blocks/");
    }

    /**
     * Tests run in order and the first match wins: "chests/trial_gear" contains gear and becomes
     * equipment, not chests. A path matching nothing becomes "other", which only the all tab
     * shows.
     */
    private static String categorizeLoot(String id) {
        int c = id.indexOf(':');
        String p = c >= 0 ? id.substring(c + 1) : id;
        if (p.contains("equipment") || p.contains("gear") || p.contains("armor") || p.contains("weapon")
                || p.contains("gift"))
            return "equipment";
        if (p.startsWith("chests/") || p.contains("trial") || p.contains("vault") || p.contains("reward"))
            return "chests";
        if (p.startsWith("entities/")) return "entities";
        return "other";
    }

    /**
     * Static and package-visible; returns the registered entry's description text, falling back to
     * the raw string when it does not parse, is not registered, or the lookup gives null.
     */
    static String name(boolean entity, String raw) {
        ResourceLocation id = ResourceLocation.m_135820_(raw);
        if (id == null) return raw;
        if (entity) {
            if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) return raw;
            EntityType<?> value = ForgeRegistries.ENTITY_TYPES.getValue(id);
            return value == null ? raw : value.m_20676_().getString();
        }
        if (!ForgeRegistries.ITEMS.containsKey(id)) return raw;
        Item value = ForgeRegistries.ITEMS.getValue(id);
        return value == null ? raw : value.m_41466_().getString();
    }

    @Override
    protected void m_7856_() {
        int pad = 8;
        int searchY = kind == Kind.LOOT_TABLE ? 42 : 24;
        int listTop = searchY + 22;
        int listBottom = this.f_96544_ - 28;
        rows = Math.max(1, (listBottom - listTop) / 18);
        // Loot pickers leave 74 pixels for the typed-id button (70 wide plus a gap); the box is
        // never narrower than 80.
        int searchW = this.f_96543_ - pad * 2 - (kind == Kind.LOOT_TABLE ? 74 : 0);
        search = new EditBox(f_96547_, pad, searchY, Math.max(80, searchW), 16, Component.m_237113_("搜索"));
        search.m_94199_(256);
        search.m_257771_(Component.m_237113_(kind == Kind.LOOT_TABLE ? "搜索或直接输入 namespace:path..." : "搜索中文名称或资源 ID..."));
        search.m_94144_(query);
        // Every edit scrolls back to the top before refiltering.
        search.m_94151_(s -> { query = s; first = 0; rebuildResults(); });
        rebuildResults();
        m_264313_(search);
    }

    /**
     * Matching is a case-insensitive substring test on the id or the display name after trimming,
     * and an empty query keeps every entry of the active category. All widgets are then cleared
     * and added again, which is why the search box is re-added and refocused at the end.
     */
    private void rebuildResults() {
        String text = query.strip().toLowerCase(Locale.ROOT);
        filtered = entries.stream().filter(e -> {
            if (kind == Kind.LOOT_TABLE && !"all".equals(lootCat) && !lootCat.equals(e.cat)) return false;
            return text.isEmpty() || e.id.toLowerCase(Locale.ROOT).contains(text)
                    || e.name.toLowerCase(Locale.ROOT).contains(text);
        }).toList();
        // For example, 30 matches and 8 rows allow first from 0 to 22; if a narrower query leaves
        // 5 matches, first drops to 0.
        first = Math.max(0, Math.min(first, Math.max(0, filtered.size() - rows)));
        m_169413_();
        int pad = 8;
        if (kind == Kind.LOOT_TABLE) {
            int cx = pad;
            for (int i = 0; i < LOOT_CAT_IDS.length; i++) {
                String catId = LOOT_CAT_IDS[i];
                String label = LOOT_CAT_NAMES[i];
                // Category buttons run left to right with 4 pixels between them, each at least 44
                // wide or its label width plus 12; the active one is drawn accented.
                int bw = Math.max(44, f_96547_.m_92895_(label) + 12);
                boolean active = catId.equals(lootCat);
                m_142416_(new FlatButton(cx, 22, bw, 16, label, active, false, () -> {
                    lootCat = catId; first = 0; rebuildResults();
                }));
                cx += bw + 4;
            }
        }
        m_142416_(search);
        if (kind == Kind.LOOT_TABLE) {
            m_142416_(new FlatButton(f_96543_ - pad - 70, 42, 70, 16, "使用输入ID", false, false, this::useTypedLootId));
        }
        int listTop = (kind == Kind.LOOT_TABLE ? 42 : 24) + 22;
        int rowW = this.f_96543_ - pad * 2 - 8;
        // Only the visible slice from first to first + rows gets buttons, spaced 18 apart, with
        // labels trimmed to the row width minus 14.
        for (int i = first; i < Math.min(filtered.size(), first + rows); i++) {
            Entry e = filtered.get(i);
            int y = listTop + (i - first) * 18;
            String rawLabel = kind == Kind.LOOT_TABLE ? e.id : e.name + "  ·  " + e.id;
            String label = f_96547_.m_92834_(rawLabel, Math.max(40, rowW - 14));
            m_142416_(new FlatButton(pad, y, rowW, 17, label, false, true, () -> choose(e.id)));
        }
        int bx = this.f_96543_ - pad - 48;
        m_142416_(new FlatButton(bx, this.f_96544_ - 24, 48, 18, "取消", false, false, this::m_7379_));
        if (allowClear) {
            // Clear hands an empty string to the consumer and returns to the owner, without the
            // entity check that choose applies.
            m_142416_(new FlatButton(bx - 52, this.f_96544_ - 24, 48, 18, "清空", false, false, () -> {
                select.accept("");
                f_96541_.m_91152_(owner);
            }));
        }
        m_7522_(search);
    }

    /**
     * Accepts typed text only if it parses as a resource location and has an explicit colon; such
     * an id skips both the entry list and the block-table filter.
     */
    private void useTypedLootId() {
        String raw = query.strip();
        ResourceLocation parsed = ResourceLocation.m_135820_(raw);
        if (parsed != null && raw.contains(":")) {
            choose(raw);
        } else {
            message = "请输入有效的 namespace:path 资源 ID";
        }
    }

    /**
     * For entities, an instance is created from the type and m_146870_ is called on it at once.
     * Only a Mob passes; a missing type, a non-mob or a runtime exception sets a message and
     * returns, and then select is not called.
     */
    private void choose(String id) {
        if (kind == Kind.ENTITY) {
            try {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(id));
                Entity created = type == null ? null : type.m_20615_(f_96541_.f_91073_);
                boolean mob = created instanceof Mob;
                if (created != null) created.m_146870_();
                if (!mob) { message = "请选择生物实体；该选项无法作为试炼怪物"; return; }
            } catch (RuntimeException failure) { message = "无法创建该生物，请选择其他类型"; return; }
        }
        // The id reaches the consumer before the owner screen is restored.
        select.accept(id);
        f_96541_.m_91152_(owner);
    }

    /**
     * Forwards network views to the owner so its state keeps updating while this picker is shown.
     */
    public void receive(TrialNetwork.View view) {
        owner.receive(view);
    }

    @Override
    public void m_86600_() {
        // The owner is ticked along with the search box.
        owner.m_86600_();
        search.m_94120_();
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Enter submits a typed id only in loot mode and only once the trimmed query contains a
        // colon; any other key press goes to the default handling.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
                && kind == Kind.LOOT_TABLE && query.strip().contains(":")) {
            useTypedLootId(); return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override public boolean m_6050_(double x, double y, double delta) {
        // Each scroll step moves three entries, and a positive delta moves toward the top. For
        // example, first 10 with delta 1 becomes 7, clamped to the last full page, and the widgets
        // are rebuilt for the new slice.
        first = Math.max(0, Math.min(Math.max(0, filtered.size() - rows), first - (int) Math.signum(delta) * 3));
        rebuildResults();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int x, int y, float partial) {
        int pad = 8;
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x88000000);
        g.m_280509_(pad, 4, this.f_96543_ - pad, 20, 0xC806070B);
        g.m_280509_(pad, 4, pad + 2, 20, 0xFFC87CFF);
        g.m_280614_(f_96547_, f_96539_, pad + 7, 8, 0xFFF2ECFF, false);
        int listTop = (kind == Kind.LOOT_TABLE ? 42 : 24) + 22;
        int listH = rows * 18;
        g.m_280509_(pad, listTop, this.f_96543_ - pad, listTop + listH, 0xBE06070B);
        // The scrollbar appears only when matches outnumber rows. Thumb height scales with rows
        // over matches, with a minimum of 10, and its offset scales with first over the scroll
        // range. With listH 144, 8 rows and 32 matches the thumb is 36 tall, and first 12 places
        // it at listTop + 108 * 12 / 24 = listTop + 54.
        if (filtered.size() > rows) {
            int trackX = this.f_96543_ - pad - 5;
            g.m_280509_(trackX, listTop, trackX + 4, listTop + listH, 0x88000000);
            int thumbH = Math.max(10, listH * rows / filtered.size());
            int thumbY = listTop + (listH - thumbH) * first / Math.max(1, filtered.size() - rows);
            g.m_280509_(trackX, thumbY, trackX + 4, thumbY + thumbH, 0xCCD8D8E6);
        } else if (filtered.isEmpty()) {
            g.m_280137_(f_96547_, kind == Kind.LOOT_TABLE ? "无匹配项（可直接输入 ID 后点“使用输入ID”）" : "无匹配选项",
                    this.f_96543_ / 2, listTop + 20, 0xFFA0A4B8);
        }
        // The status panel stops 52 pixels short for the cancel button, and 52 more when the clear
        // button is present.
        g.m_280509_(pad, this.f_96544_ - 24, this.f_96543_ - pad - (allowClear ? 104 : 52), this.f_96544_ - 6, 0xC206070B);
        // A pending message replaces the range text and is drawn in another colour; for example,
        // first 0 with 8 rows and 30 matches reads 1–8 / 30.
        String status = !message.isEmpty() ? message
                : filtered.isEmpty() ? "0 项" : (first + 1) + "–" + Math.min(filtered.size(), first + rows) + " / "
                + filtered.size() + " · 滚轮翻页";
        g.m_280056_(f_96547_, f_96547_.m_92834_(status, Math.max(60, this.f_96543_ - 140)), pad + 6, this.f_96544_ - 19,
                message.isEmpty() ? 0xFFC4C7DA : 0xFFFCA5A5, false);
        // Widgets are drawn after the backgrounds so the buttons sit on top of them.
        super.m_88315_(g, x, y, partial);
    }

    /**
     * Returns to the owner screen; the cancel button calls this same method.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(owner); }
    @Override public boolean m_7043_() { return false; }

    /**
     * Button drawn with flat fills; accented buttons always show the side stripe, and others show
     * it only while f_93622_ is set. List rows use left-aligned labels, and every other button
     * centres its label.
     */
    private final class FlatButton extends Button {
        private final boolean accent;
        private final boolean leftAlign;
        FlatButton(int x, int y, int w, int h, String label, boolean accent, boolean leftAlign, Runnable action) {
            super(x, y, w, h, Component.m_237113_(label), b -> action.run(), Button.f_252438_);
            this.accent = accent;
            this.leftAlign = leftAlign;
        }
        @Override protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            int bg = accent ? 0xCC7B3EC2 : f_93622_ ? 0x2EFFFFFF : 0xB806070B;
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, bg);
            if (accent || f_93622_) g.m_280509_(m_252754_(), m_252907_(), m_252754_() + 2, m_252907_() + f_93619_, 0xFFC87CFF);
            String txt = m_6035_().getString();
            int ty = m_252907_() + (f_93619_ - 8) / 2;
            if (leftAlign)
                g.m_280056_(TrialRegistryScreen.this.f_96547_, txt, m_252754_() + 6, ty, f_93622_ ? 0xFFFFFFFF : 0xFFE4E6F2, false);
            else
                g.m_280137_(TrialRegistryScreen.this.f_96547_, txt, m_252754_() + f_93618_ / 2, ty, 0xFFFFFFFF);
        }
    }

    /**
     * id is the value handed to select, name is shown and searched, and cat is a loot category, or
     * "all" for registry entries.
     */
    private record Entry(String id, String name, String cat) {}
}

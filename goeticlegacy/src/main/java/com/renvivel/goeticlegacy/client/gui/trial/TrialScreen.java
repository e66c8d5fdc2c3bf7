/*
 * Builds a client-side editor for the trial definition attached to the tool stack in one of the
 * player's hands. The layout has a sidebar of pages, a scrollable column of rows for the selected
 * page, a raw JSON page and a footer of action buttons. Row callbacks mutate the in-memory JSON
 * draft and usually call rebuild, which reruns the layout method so every row, badge and widget is
 * regenerated from the draft. The draft travels to and from the server through send and receive;
 * at most one open or apply request is outstanding, and saved/revision record the last
 * server-confirmed state. The periodic update closes the screen once the held tool no longer
 * matches, and polls the server for status.
 */
package com.renvivel.goeticlegacy.client.gui.trial;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.common.trial.TrialDefinition;
import com.renvivel.goeticlegacy.common.trial.TrialTool;
import com.renvivel.goeticlegacy.network.trial.TrialNetwork;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

public final class TrialScreen extends Screen {
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final int SCRIM = -1039792373;
    private static final int SCRIM_HOVER = 587202559;
    private static final int ACCENT = -3638017;
    /**
     * ROW_H is the height of every non-gap row and of the widgets placed in it; GAP_H separates
     * sections. The scroll arithmetic in buildRowsForNav, m_6050_ and m_88315_ sums
     * RowItem.height, so a row's height must come only from that field.
     */
    private static final int ROW_H = 18;
    private static final int GAP_H = 5;

    /**
     * Sidebar entry. Group entries are captions painted directly in m_88315_ and never get a
     * button. Other entries with an action become a SidebarButton, and their id is compared with
     * nav to mark the current page.
     */
    private record SidebarItem(boolean isGroup, String id, String label, String badge, int accent, Runnable action,
                               String hint) {}
    private record MiniAction(String label, boolean danger, String hint, Runnable action) {}
    /**
     * One content row. buildWidgets receives the row's top y and its usable width and adds that
     * row's widgets; customPainter draws the row's background and text at paint time. Either may
     * be null, and gap rows carry neither and never supply a hover hint.
     */
    private record RowItem(int height, boolean isGap, String hint,
                           BiConsumer<Integer, Integer> buildWidgets, RowPainter customPainter) {}

    @FunctionalInterface
    private interface RowPainter { void paint(GuiGraphics g, int x, int y, int w, int h, int mx, int my); }

    /**
     * hand, slot, tool, binding and target pin the screen to the exact stack it was opened from.
     * receive drops replies that do not match, m_86600_ closes the screen when the live stack
     * drifts, and every action sent carries these values.
     */
    private final InteractionHand hand;
    private final int slot;
    private final UUID tool;
    private final UUID binding;
    private final BlockPos target;
    /**
     * Working copy that every row callback edits in place. It stays null until the first accepted
     * open reply; while it is null only the status message, the sidebar captions and the last
     * footer button are usable.
     */
    private JsonObject draft;
    /**
     * Compact toString form of the last server-confirmed JSON. changed() compares draft.toString()
     * against it, so both sides must stay in compact Gson form, never PRETTY output.
     */
    private String saved = "";
    private String message = "";
    private boolean messageIsError;
    private String serverStatus = "";
    private String hoverHint = "";
    /**
     * Starts at -1 and is replaced from each accepted open or apply reply; it is sent with every
     * action.
     */
    private int revision = -1;
    /**
     * Doubles as a first-layout flag, where 0 means the initial open has not been sent yet, and as
     * the tick counter behind the periodic read request.
     */
    private int poll;
    /**
     * submittedAction names the outstanding open or apply request and is empty when none is
     * pending. submittedDraft holds draftStamp() taken at send time; receive compares the two to
     * decide whether a reply may overwrite the draft.
     */
    private String submittedAction = "";
    private String submittedDraft = "";
    /**
     * Selected page: basic, space, rewards, templates, json, or wave:N with a zero-based wave
     * index.
     */
    private String nav = "basic";
    private int sidebarScroll;
    private int contentScroll;
    /**
     * Keys have the form "waveIndex:groupIndex", so expansion belongs to a position rather than a
     * group. After waves or groups are moved or deleted, whichever group lands in that slot shows
     * expanded.
     */
    private final Set<String> expandedTimingKeys = new HashSet<>();
    /**
     * Reward entries stashed when final rewards are switched off and restored when they are
     * switched back on. The stash is cleared whenever the draft is replaced, so entries from
     * another draft are never restored.
     */
    private JsonArray disabledRewards;

    /**
     * Layout metrics recomputed by every m_7856_ run. Row painters and the footer in m_88315_ read
     * the same values, so layout and painting stay aligned only while nothing else changes them.
     */
    private int pad = 6;
    private int sidebarW;
    private int contentX;
    private int contentW;
    private int contentTop;
    private int contentBottom;
    private int footerY;
    /**
     * sidebarItems and rows describe every entry, visible or not, and only the visible slice gets
     * widgets. activeEditBoxes collects the text boxes of the visible rows so m_86600_ can call
     * m_94120_ on each of them.
     */
    private final List<SidebarItem> sidebarItems = new ArrayList<>();
    private final List<RowItem> rows = new ArrayList<>();
    private final List<EditBox> activeEditBoxes = new ArrayList<>();
    private MultiLineEditBox jsonBox;
    /**
     * Text of the JSON box carried across a relayout; buildJsonPage consumes it once and clears
     * it.
     */
    private String pendingJsonText;

    /**
     * Captures the tool identity from the stack in the given hand. slot is the inventory's
     * f_35977_ for the main hand and 40 otherwise, the same rule m_86600_ checks later. No request
     * is sent here; the first layout sends open. When the stack has no bound position, target
     * stays null and an error message replaces the editor.
     */
    public TrialScreen(InteractionHand hand) {
        super(Component.m_237113_("\u8bd5\u70bc\u5237\u602a\u7b3c"));
        this.hand = hand;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        this.slot = hand == InteractionHand.MAIN_HAND ? player.m_150109_().f_35977_ : 40;
        this.tool = TrialTool.id(player.m_21120_(hand));
        this.target = TrialTool.boundPos(player.m_21120_(hand));
        this.binding = TrialTool.binding(player.m_21120_(hand));
        if (target == null) {
            message = "\u5c1a\u672a\u951a\u5b9a\u5237\u602a\u7b3c\uff1a\u8bf7\u5148\u5207\u201c\u7ed1\u5b9a\u5237\u602a\u7b3c\u201d\u53f3\u952e\u8bd5\u70bc\u6838\u5fc3";
            messageIsError = true;
        } else {
            message = "\u6b63\u5728\u8bfb\u53d6\u5237\u602a\u7b3c\u914d\u7f6e...";
            messageIsError = false;
        }
    }

    @Override
    protected void m_7856_() {
        // When layout runs with a live JSON box, the unsaved box text is stashed in
        // pendingJsonText so buildJsonPage can restore it. rebuild() stashes and nulls jsonBox
        // itself, so this carry-over only happens for other callers of m_7856_.
        if (jsonBox != null) {
            pendingJsonText = jsonBox.m_239249_();
            jsonBox = null;
        }
        // Each layout starts from empty lists and regenerates rows and widgets from draft. Any
        // state that must survive a relayout therefore has to live in a field or in the draft
        // itself.
        activeEditBoxes.clear();
        sidebarItems.clear();
        rows.clear();
        pad = 6;
        // Worked example with a width of 400: the sidebar takes 22%, so 88 px clamped to 82..126;
        // contentX = 6 + 88 + 6 = 100; contentW = max(120, 400 - 100 - 6) = 294. The footer sits
        // 24 px above the bottom edge, and content stops 4 px above the footer.
        sidebarW = Math.max(82, Math.min(126, this.f_96543_ * 22 / 100));
        contentX = pad + sidebarW + 6;
        contentW = Math.max(120, this.f_96543_ - contentX - pad);
        contentTop = pad;
        footerY = this.f_96544_ - 24;
        contentBottom = footerY - 4;

        // The sidebar is built even without a draft, though its buttons are then disabled. The
        // rows and the JSON page need a draft, so they are skipped until one arrives.
        buildSidebar();
        if (draft != null) {
            if ("json".equals(nav)) buildJsonPage();
            else buildRowsForNav();
        }
        buildBottomBar();
        // poll becomes 1 here and m_86600_ keeps incrementing it, so only the very first layout
        // sends open and later relayouts never resend it.
        if (poll == 0) {
            poll = 1;
            send("open", "");
        }
    }

    /**
     * While the JSON page stays shown, the box text is stashed into pendingJsonText before jsonBox
     * is dropped; otherwise it is not carried over.
     */
    private void rebuild() {
        if (jsonBox != null && "json".equals(nav)) pendingJsonText = jsonBox.m_239249_();
        jsonBox = null;
        // m_169413_ runs before the layout is redone, and every build method then adds its widgets
        // again from scratch.
        this.m_169413_();
        m_7856_();
    }

    /**
     * Leaving the JSON page commits the box text first. If the text does not parse or validate,
     * the switch is cancelled and the error stays in the footer, so an invalid box is never
     * silently discarded. Scroll resets because each page has its own row heights.
     */
    private void switchNav(String next) {
        if ("json".equals(nav) && !commitJsonBoxIfPresent()) return;
        this.nav = next;
        this.contentScroll = 0;
        rebuild();
    }

    private void buildSidebar() {
        int y = contentTop;
        int availH = Math.max(18, contentBottom - contentTop);
        // Each sidebar slot is 16 px tall; with 200 px available, 12 slots are visible.
        int visibleSlots = Math.max(1, availH / 16);

        sidebarItems.add(new SidebarItem(true, "", "\u25c6 \u8bd5\u70bc", "", ACCENT, null, ""));
        sidebarItems.add(new SidebarItem(false, "basic", "\u57fa\u7840\u4e0e\u89c4\u5219", "", ACCENT, () -> switchNav("basic"),
                "\u8bd5\u70bc\u540d\u79f0\u3001\u89c6\u542c\u4e3b\u9898\u3001\u89e6\u53d1\u65b9\u5f0f\u3001\u53c2\u4e0e\u89c4\u5219\u4e0e\u5237\u602a\u901a\u7528\u7b56\u7565"));

        // Badges are recomputed from the draft at each layout: the count of spawn locations, the
        // count of final reward entries or a fixed marker when rewards are disabled, and the count
        // of templates.
        String locBadge = draft != null && draft.has("spawn_locations")
                ? Integer.toString(draft.getAsJsonObject("spawn_locations").size()) : "";
        sidebarItems.add(new SidebarItem(false, "space", "\u573a\u5730\u4e0e\u70b9\u4f4d", locBadge, -13058568, () -> switchNav("space"),
                "\u6218\u6597\u533a\uff08\u8303\u56f4\u534a\u5f84/\u65b9\u6846\uff09\u3001\u89e6\u53d1\u533a\u3001\u5956\u52b1\u70b9\u4e0e\u5237\u602a\u70b9\u4f4d"));

        String rewBadge = "";
        if (draft != null && draft.has("rewards")) {
            JsonObject r = draft.getAsJsonObject("rewards");
            rewBadge = r.has("enabled") && r.get("enabled").getAsBoolean()
                ? Integer.toString(r.getAsJsonArray("entries").size()) : "\u5173";
        }
        sidebarItems.add(new SidebarItem(false, "rewards", "\u901a\u5173\u5956\u52b1", rewBadge, -13773633, () -> switchNav("rewards"),
                "\u5168\u90e8\u6ce2\u6b21\u5b8c\u6210\u540e\u53d1\u653e\u7684\u7ec8\u5c40\u5956\u52b1"));

        sidebarItems.add(new SidebarItem(true, "", "\u2694 \u6ce2\u6b21", "", ACCENT, null, ""));
        if (draft != null && draft.has("waves")) {
            JsonArray waves = draft.getAsJsonArray("waves");
            // One entry per wave. idx is copied so each lambda switches to its own index. A blank
            // or missing name falls back to a numbered label, and a non-null boss adds a badge.
            for (int i = 0; i < waves.size(); i++) {
                int idx = i;
                JsonObject w = waves.get(i).getAsJsonObject();
                String wName = w.has("name") && !w.get("name").getAsString().isBlank()
                    ? w.get("name").getAsString() : "\u7b2c " + (i + 1) + " \u6ce2";
                boolean hasBoss = w.has("boss") && !w.get("boss").isJsonNull();
                sidebarItems.add(new SidebarItem(false, "wave:" + i, (i + 1) + " \u00b7 " + wName,
                    hasBoss ? "\u2605" : "", ACCENT, () -> switchNav("wave:" + idx),
                    "\u7f16\u8f91\u7b2c " + (i + 1) + " \u6ce2\uff08\u5185\u90e8 ID: wave_" + (i + 1) + "\uff09"));
            }
            // The add-wave entry's id never equals nav, so it is never drawn as selected. It
            // exists only when the draft has a waves array.
            sidebarItems.add(new SidebarItem(false, "$add_wave", "\uff0b \u65b0\u589e\u6ce2\u6b21", "", -4614424, this::addWave,
                "\u5728\u672b\u5c3e\u65b0\u589e\u4e00\u6ce2\u5e76\u81ea\u52a8\u6309\u987a\u5e8f\u7f16\u53f7\u4e3a wave_N"));
        }

        sidebarItems.add(new SidebarItem(true, "", "\u25c8 \u602a\u7269\u5e93", "", -757066, null, ""));
        String tmplBadge = draft != null && draft.has("mob_templates")
                ? Integer.toString(draft.getAsJsonObject("mob_templates").size()) : "";
        sidebarItems.add(new SidebarItem(false, "templates", "\u602a\u7269\u6a21\u677f", tmplBadge, -757066,
                () -> switchNav("templates"), "\u53ef\u8de8\u6ce2\u6b21\u590d\u7528\u7684\u7cbe\u82f1/\u81ea\u5b9a\u4e49\u602a\u7269\u6a21\u677f"));

        sidebarItems.add(new SidebarItem(true, "", "\u2261 \u5de5\u5177", "", -7035976, null, ""));
        sidebarItems.add(new SidebarItem(false, "json", "\u5bfc\u5165\u4e0e JSON", "", -7035976, () -> switchNav("json"),
                "\u590d\u5236 JSON\u3001\u7c98\u8d34\u5bfc\u5165\u3001\u5bfc\u51fa\u672c\u5730\u6587\u4ef6\u6216\u76f4\u63a5\u67e5\u770b\u539f\u59cb\u6587\u6863"));

        // Clamps the scroll to items - visibleSlots; for example, 20 items with 12 visible slots
        // allow an offset of 0..8.
        sidebarScroll = Math.max(0, Math.min(sidebarScroll, Math.max(0, sidebarItems.size() - visibleSlots)));
        for (int i = sidebarScroll; i < Math.min(sidebarItems.size(), sidebarScroll + visibleSlots); i++) {
            SidebarItem item = sidebarItems.get(i);
            int iy = y + (i - sidebarScroll) * 16;
            // Only the visible slice gets buttons, and group captions get none. m_88315_ paints
            // the captions with the same slot arithmetic, so the two loops must stay aligned.
            if (!item.isGroup && item.action != null) {
                boolean active = item.id.equals(nav);
                boolean enabled = draft != null;
                SidebarButton btn = new SidebarButton(pad, iy, sidebarW, 16,
                    item.label, item.badge, active, item.accent, item.hint, item.action);
                btn.f_93623_ = enabled;
                m_142416_(btn);
            }
        }
    }

    private void buildRowsForNav() {
        if ("basic".equals(nav)) buildBasicRows();
        else if ("space".equals(nav)) buildSpaceRows();
        else if ("rewards".equals(nav)) buildRewardsRows();
        else if ("templates".equals(nav)) buildTemplatesRows();
        else if (nav.startsWith("wave:")) {
            // A malformed index falls back to 0 and an out-of-range one is clamped; wave:9 with
            // three waves becomes wave:2. nav is rewritten so the sidebar highlight and later
            // rebuilds agree. With no waves nothing is built and the scroll pass below is skipped.
            int idx = 0;
            try { idx = Integer.parseInt(nav.substring(5)); }
            catch (NumberFormatException ignored) {}
            JsonArray waves = draft.getAsJsonArray("waves");
            if (waves.isEmpty()) return;
            idx = Math.max(0, Math.min(idx, waves.size() - 1));
            nav = "wave:" + idx;
            buildWaveRows(idx);
        }

        int totalH = 0;
        for (RowItem r : rows) totalH += r.height;
        int viewH = Math.max(18, contentBottom - contentTop);
        // Scroll is clamped to totalH - viewH; rows summing to 300 px in a 200 px view allow
        // 0..100. When content overflows, 7 px on the right are kept free for the scrollbar drawn
        // in m_88315_.
        contentScroll = Math.max(0, Math.min(contentScroll, Math.max(0, totalH - viewH)));
        int rowAreaW = contentW - (totalH > viewH ? 7 : 0);
        int curY = contentTop - contentScroll;
        for (RowItem item : rows) {
            int nextY = curY + item.height;
            // Only rows lying wholly inside the view get widgets. A row cut by either edge is
            // neither built nor painted, so it disappears until scrolled fully in. m_88315_
            // repeats this exact walk for painting and hover hints.
            if (curY >= contentTop && nextY <= contentBottom) {
                if (item.buildWidgets != null) item.buildWidgets.accept(curY, rowAreaW);
            }
            curY = nextY;
        }
    }

    /**
     * Basic page. Text rows write into the draft on every change without rebuilding; cycle, toggle
     * and stepper rows mutate the draft and then rebuild so their labels refresh.
     */
    private void buildBasicRows() {
        addTextRow("\u8bd5\u70bc\u540d\u79f0", str(draft, "name", "\u57fa\u7840\u8bd5\u70bc"),
            v -> draft.addProperty("name", v),
            "\u663e\u793a\u5728\u9876\u90e8\u8fdb\u5ea6\u6761\u4e0e\u63d0\u793a\u4e2d\u7684\u6807\u9898");
        String theme = str(draft, "visual_theme", "arcane");
        addCycleRow("\u89c6\u542c\u4e3b\u9898", themeLabel(theme), () -> {
            // Cycles through TrialDefinition.VISUAL_THEMES. A stored theme missing from that list
            // gives indexOf -1, so the next choice is the first entry.
            int next = (TrialDefinition.VISUAL_THEMES.indexOf(theme) + 1) % TrialDefinition.VISUAL_THEMES.size();
            draft.addProperty("visual_theme", TrialDefinition.VISUAL_THEMES.get(next));
            rebuild();
        }, "\u5207\u6362\u5f00\u573a\u3001\u5237\u602a\u5149\u67f1\u3001Boss \u53cc\u77f3\u95e8\u4f20\u9001\u95e8\u4e0e\u97f3\u6548\u4e3b\u9898");

        JsonObject trig = draft.getAsJsonObject("trigger");
        String tType = str(trig, "type", "interact");
        addCycleRow("\u5f00\u542f\u65b9\u5f0f", triggerLabel(tType), () -> {
            // An unknown trigger type likewise advances to the first entry, player_enter.
            // configureTrigger strips the keys of the previous type before the rebuild.
            List<String> order = List.of("player_enter", "interact", "altar", "redstone");
            String next = order.get((order.indexOf(tType) + 1) % order.size());
            configureTrigger(next);
            rebuild();
        }, "\u9009\u62e9\u5982\u4f55\u542f\u52a8\u8bd5\u70bc\uff1a\u8fdb\u533a\u57df\u3001\u53f3\u952e\u6838\u5fc3\u3001\u53f3\u952e\u8fdc\u7aef\u796d\u575b\u6216\u7ea2\u77f3\u4fe1\u53f7");
        addIntRow("\u6700\u5c11\u5f00\u542f\u4eba\u6570", numInt(trig, "min_players", 1), 1, 64, "\u4eba",
            v -> trig.addProperty("min_players", v),
            "\u6b63\u5f0f\u5f00\u542f\u6240\u9700\u6700\u5c11\u53c2\u4e0e\u4eba\u6570");

        // Offering rows exist only for interact and altar triggers. Turning the toggle on installs
        // a consumed offering of one gold ingot as the default.
        if ("interact".equals(tType) || "altar".equals(tType)) {
            boolean hasOffering = trig.has("offering") && trig.get("offering").isJsonObject();
            addToggleRow("\u9700\u8981\u796d\u54c1\u624d\u80fd\u5f00\u542f", hasOffering, "", next -> {
                if (next) {
                    JsonObject o = new JsonObject();
                    o.addProperty("item", "minecraft:gold_ingot");
                    o.addProperty("count", 1);
                    o.addProperty("consume", true);
                    trig.add("offering", o);
                } else trig.remove("offering");
                rebuild();
            }, "\u5f00\u542f\u65f6\u8981\u6c42\u4ea4\u4e92\u624b\u6301\u6709\u6307\u5b9a\u7269\u54c1");
            if (hasOffering) {
                JsonObject off = trig.getAsJsonObject("offering");
                String itemId = str(off, "item", "minecraft:gold_ingot");
                addPickerRow("\u796d\u54c1\u7269\u54c1", TrialRegistryScreen.name(false, itemId), false,
                    () -> openRegistry(false, id -> { off.addProperty("item", id); rebuild(); }),
                    "\u70b9\u51fb\u641c\u7d22\u6240\u9700\u796d\u54c1\u7269\u54c1");
                addIntRow("\u796d\u54c1\u6570\u91cf", numInt(off, "count", 1), 1, 64, "\u4e2a",
                    v -> off.addProperty("count", v), "\u6d88\u8017\u6216\u6821\u9a8c\u7684\u7269\u54c1\u6570\u91cf");
                addToggleRow("\u5f00\u542f\u65f6\u6d88\u8017\u796d\u54c1", bool(off, "consume", true), "", v -> { off.addProperty("consume", v); rebuild(); },
                    "\u5173\u95ed\u65f6\u4ec5\u6821\u9a8c\u6301\u6709\uff0c\u4e0d\u6d88\u8017\u7269\u54c1");
            }
        }

        addGap();
        JsonObject part = draft.getAsJsonObject("participation");
        String gmMode = gamemodeChoice(part);
        addCycleRow("\u5141\u8bb8\u53c2\u6218\u6a21\u5f0f", gamemodeLabel(gmMode), () -> {
            // gamemodeChoice reduces the stored array to both, survival or adventure. Cycling
            // rewrites the whole array; from adventure the next choice is both, giving
            // ["survival","adventure"].
            List<String> order = List.of("both", "survival", "adventure");
            String next = order.get((order.indexOf(gmMode) + 1) % order.size());
            JsonArray arr = new JsonArray();
            if ("both".equals(next) || "survival".equals(next)) arr.add("survival");
            if ("both".equals(next) || "adventure".equals(next)) arr.add("adventure");
            part.add("gamemodes", arr);
            rebuild();
        }, "\u51b3\u5b9a\u54ea\u4e9b\u6e38\u620f\u6a21\u5f0f\u7684\u73a9\u5bb6\u4f1a\u88ab\u8ba1\u5165\u53c2\u6218");
        addToggleRow("\u5141\u8bb8\u4e2d\u9014\u52a0\u5165", bool(part, "allow_join_in_progress", true), "", v -> { part.addProperty("allow_join_in_progress", v); rebuild(); },
            "\u5f00\u542f\u540e\u8bd5\u70bc\u5f00\u59cb\u518d\u8fdb\u573a\u5730\u7684\u73a9\u5bb6\u4e5f\u53ef\u52a0\u5165\u5e76\u9886\u5956");
        addIntRow("\u79bb\u573a\u5bbd\u9650", numInt(part, "empty_grace_seconds", 30), 0, 3600, "\u79d2",
            v -> part.addProperty("empty_grace_seconds", v), "\u5168\u5458\u79bb\u5f00\u6218\u6597\u533a\u540e\u5012\u8ba1\u65f6\u591a\u4e45\u5224\u5b9a\u5931\u8d25");

        JsonObject life = draft.getAsJsonObject("lifecycle");
        String repeat = str(life, "repeat_mode", "once");
        addCycleRow("\u91cd\u590d\u65b9\u5f0f", repeatLabel(repeat), () -> {
            // Switching to cooldown keeps an existing cooldown_seconds or seeds 60, and any other
            // mode removes the key. The cooldown row below therefore appears only for cooldown.
            List<String> order = List.of("once", "cooldown", "manual");
            String next = order.get((order.indexOf(repeat) + 1) % order.size());
            life.addProperty("repeat_mode", next);
            if ("cooldown".equals(next)) life.addProperty("cooldown_seconds", numInt(life, "cooldown_seconds", 60));
            else life.remove("cooldown_seconds");
            rebuild();
        }, "\u901a\u5173\u540e\u4ec5\u4e00\u6b21\u3001\u51b7\u5374\u91cd\u5f00\uff0c\u8fd8\u662f\u624b\u52a8\u91cd\u7f6e\u91cd\u5f00");
        if ("cooldown".equals(repeat)) {
            addIntRow("\u91cd\u5f00\u51b7\u5374", numInt(life, "cooldown_seconds", 60), 0, 86400, "\u79d2",
                v -> life.addProperty("cooldown_seconds", v), "\u901a\u5173\u540e\u9700\u7b49\u5f85\u591a\u4e45\u65b9\u53ef\u518d\u6b21\u5f00\u542f");
        }
        addToggleRow("\u5931\u8d25\u540e\u53ef\u91cd\u8bd5", bool(life, "retry_after_failure", true), "", v -> { life.addProperty("retry_after_failure", v); rebuild(); },
            "\u5173\u95ed\u540e\u5931\u8d25\u9700\u7ba1\u7406\u5458\u624b\u52a8\u91cd\u7f6e");

        addGap();
        JsonObject policy = draft.getAsJsonObject("spawn_policy");
        addIntRow("\u573a\u4e0a\u540c\u65f6\u5b58\u6d3b\u4e0a\u9650", numInt(policy, "max_alive_total", 8), 1, 256, "\u53ea",
            v -> policy.addProperty("max_alive_total", v), "\u6574\u573a\u8bd5\u70bc\u540c\u65f6\u5b58\u5728\u7684\u602a\u7269\u4e0a\u9650");
        String defPlace = str(policy, "default_placement", "grounded");
        addCycleRow("\u9ed8\u8ba4\u843d\u811a\u70b9\u68c0\u67e5", placementLabel(defPlace), () -> {
            // An unknown default placement restarts the cycle at grounded, the first entry.
            List<String> order = List.of("grounded", "collision_only", "natural");
            policy.addProperty("default_placement", order.get((order.indexOf(defPlace) + 1) % order.size()));
            rebuild();
        }, "\u9700\u5b9e\u4f53\u5730\u9762\uff08\u517c\u5bb9\u534a\u7816\u53f0\u9636\uff09/ \u4ec5\u9632\u5361\u5899 / \u81ea\u7136\u751f\u6210\u6761\u4ef6");
        addIntRow("\u5237\u602a\u53d7\u963b\u8d85\u65f6", numInt(policy, "blocked_timeout_seconds", 30), 1, 3600, "\u79d2",
            v -> policy.addProperty("blocked_timeout_seconds", v), "\u70b9\u4f4d\u6301\u7eed\u88ab\u963b\u6321\u8d85\u8fc7\u6b64\u65f6\u95f4\u5219\u6682\u505c\u62a5\u9519");
        addToggleRow("\u602a\u7269\u6389\u843d\u7269\u54c1", bool(policy, "drop_items", false), "", v -> { policy.addProperty("drop_items", v); rebuild(); },
            "\u5173\u95ed\u65f6\u540c\u65f6\u62e6\u622a\u5927\u8d24\u8005\u9057\u7269\u7b49\u7279\u6b8a\u6b7b\u4ea1\u6389\u843d");
        addToggleRow("\u602a\u7269\u6389\u843d\u7ecf\u9a8c", bool(policy, "drop_experience", false), "", v -> { policy.addProperty("drop_experience", v); rebuild(); },
            "\u5efa\u8bae\u5173\u95ed\uff0c\u6539\u7528\u5404\u6ce2\u201c\u6e05\u6ce2\u5956\u52b1\u7ecf\u9a8c\u201d\u7edf\u4e00\u53d1\u653e");
    }

    private void buildSpaceRows() {
        // The whole draft is parsed only to surface its validation message as a banner above the
        // rows. Only IllegalArgumentException is caught here, and the page is built either way.
        try { TrialDefinition.parse(draft.toString()); }
        catch (IllegalArgumentException ex) { addWarnBanner("\u26a0 " + ex.getMessage()); addGap(); }
        JsonObject arena = draft.getAsJsonObject("arena");
        // An arena counts as radius-shaped when shape says so, or when it has radius but no area
        // object, so documents lacking a shape key still open the right editor.
        boolean isRadius = "radius".equals(str(arena, "shape", "")) || arena.has("radius") && !arena.has("area");
        addSectionHeader("\u6218\u6597\u533a", -13058568, List.of());
        addCycleRow("\u6218\u6597\u533a\u5f62\u6001", isRadius ? "\u8303\u56f4\u534a\u5f84\uff08\u63a8\u8350\uff09" : "\u81ea\u5b9a\u4e49\u65b9\u6846\uff08\u9884\u5236\u63a8\u62c9\uff09", () -> {
            // Radius to box clamps the radius into 3..12 and height_up into 4..12. Radius 14 with
            // height_up 12 becomes min (-12,0,-12) and max (12,12,12). Box back to radius always
            // seeds 14, 12 and 2 and drops the box.
            if (isRadius) {
                arena.addProperty("shape", "box");
                int r = Math.min(12, Math.max(3, numInt(arena, "radius", 6)));
                int heightUp = Math.min(12, Math.max(4, numInt(arena, "height_up", 8)));
                arena.remove("radius"); arena.remove("height_up"); arena.remove("height_down");
                JsonObject b = new JsonObject();
                b.add("min", TrialTool.pos(new BlockPos(-r, 0, -r)));
                b.add("max", TrialTool.pos(new BlockPos(r, heightUp, r)));
                arena.add("area", b);
            } else {
                arena.addProperty("shape", "radius"); arena.remove("area");
                arena.addProperty("radius", 14); arena.addProperty("height_up", 12); arena.addProperty("height_down", 2);
            }
            rebuild();
        }, "\u8303\u56f4\u534a\u5f84\u653e\u4e0b\u53bb\u5373\u53ef\u7528\uff1b\u81ea\u5b9a\u4e49\u65b9\u6846\u53ef\u7528\u8c03\u8bd5\u68d2 3\u00d73\u00d73 \u516d\u9762\u63a8\u62c9\u7cbe\u786e\u8d34\u5899");
        if (isRadius) {
            addIntRow("\u6c34\u5e73\u534a\u5f84", numInt(arena, "radius", 14), 2, 64, "\u683c",
                v -> { arena.addProperty("radius", v); rebuild(); }, "\u4ee5\u8bd5\u70bc\u6838\u5fc3\u4e3a\u5706\u5fc3\u7684\u6c34\u5e73\u6218\u6597\u8303\u56f4");
            addIntRow("\u5411\u4e0a\u9ad8\u5ea6", numInt(arena, "height_up", 12), 2, 64, "\u683c",
                v -> { arena.addProperty("height_up", v); rebuild(); }, "\u5efa\u8bae \u226510 \u683c\uff0c\u907f\u514d\u5927\u8d24\u8005\u6216\u98de\u884c\u602a\u649e\u9876\u88ab\u62c9\u56de");
            addIntRow("\u5411\u4e0b\u6df1\u5ea6", numInt(arena, "height_down", 2), 0, 32, "\u683c",
                v -> { arena.addProperty("height_down", v); rebuild(); }, "\u5411\u4e0b\u517c\u5bb9\u5730\u677f\u51f9\u5751\u4e0e\u53f0\u9636");
        } else {
            JsonObject box = arena.getAsJsonObject("area");
            BlockPos min = readPos(box.get("min"), new BlockPos(-5, 0, -5));
            BlockPos max = readPos(box.get("max"), new BlockPos(5, 8, 5));
            // Dimensions count blocks inclusively: min x -5 and max x 5 give dx = 11. The label is
            // built once, so it refreshes only on rebuild, which coordinate edits do not trigger.
            int dx = Math.abs(max.m_123341_() - min.m_123341_()) + 1;
            int dy = Math.abs(max.m_123342_() - min.m_123342_()) + 1;
            int dz = Math.abs(max.m_123343_() - min.m_123343_()) + 1;
            addCoordRow("\u8d77\u70b9 (" + dx + "\u00d7" + dy + "\u00d7" + dz + ")", min, p -> box.add("min", TrialTool.pos(p)),
                "\u76f8\u5bf9\u6838\u5fc3\u5750\u6807\uff1b\u4e5f\u53ef\u7528\u8c03\u8bd5\u68d2\u201c\u7f16\u8f91\u6218\u6597\u533a\u201d\u5728\u4e16\u754c\u91cc\u76f4\u63a5\u6eda\u8f6e\u63a8\u62c9");
            addCoordRow("\u7ec8\u70b9", max, p -> box.add("max", TrialTool.pos(p)), "\u76f8\u5bf9\u6838\u5fc3\u5750\u6807\uff08\u987b \u2265 \u8d77\u70b9\uff09");
        }

        addGap();
        addSectionHeader("\u89e6\u53d1\u533a\u4e0e\u5173\u952e\u70b9", -11870592, List.of());
        JsonObject trig = draft.getAsJsonObject("trigger");
        String tType = str(trig, "type", "interact");
        if ("player_enter".equals(tType)) {
            // Without follow_arena, the trigger follows the arena unless it already has its own
            // area. Turning following off creates a default box from (-3,0,-3) to (3,4,3).
            boolean follow = trig.has("follow_arena") ? bool(trig, "follow_arena", true) : !trig.has("area");
            addToggleRow("\u89e6\u53d1\u533a\u8ddf\u968f\u6218\u6597\u533a", follow, follow ? "\u8fdb\u573a\u5373\u5f00\u6253" : "\u81ea\u5b9a\u4e49\u5c0f\u8303\u56f4", next -> {
                trig.addProperty("follow_arena", next);
                if (next) trig.remove("area");
                else {
                    JsonObject b = new JsonObject();
                    b.add("min", TrialTool.pos(new BlockPos(-3, 0, -3)));
                    b.add("max", TrialTool.pos(new BlockPos(3, 4, 3)));
                    trig.add("area", b);
                }
                rebuild();
            }, "\u5f00\u542f\u540e\u8e0f\u5165\u6218\u6597\u533a\u5373\u89e6\u53d1\uff0c\u65e0\u9700\u518d\u753b\u7b2c\u4e8c\u4e2a\u6846");
            if (!follow && trig.has("area") && trig.get("area").isJsonObject()) {
                JsonObject t = trig.getAsJsonObject("area");
                addCoordRow("\u89e6\u53d1\u533a\u8d77\u70b9", readPos(t.get("min"), new BlockPos(-3, 0, -3)), p -> t.add("min", TrialTool.pos(p)),
                    "\u81ea\u5b9a\u4e49\u89e6\u53d1\u533a\u5fc5\u987b\u4f4d\u4e8e\u6218\u6597\u533a\u5185");
                addCoordRow("\u89e6\u53d1\u533a\u7ec8\u70b9", readPos(t.get("max"), new BlockPos(3, 4, 3)), p -> t.add("max", TrialTool.pos(p)),
                    "\u4e5f\u53ef\u7528\u8c03\u8bd5\u68d2\u201c\u7f16\u8f91\u89e6\u53d1\u533a\u201d\u76f4\u63a5\u516d\u9762\u63a8\u62c9");
            }
        } else if ("altar".equals(tType) && trig.has("point") && trig.get("point").isJsonObject()) {
            JsonObject pt = trig.getAsJsonObject("point");
            addCoordRow("\u8fdc\u7aef\u796d\u575b\uff0864\u683c\u5185\uff09", readPos(pt.get("offset"), new BlockPos(0, 0, -6)),
                p -> pt.add("offset", TrialTool.pos(p)), "\u53ef\u653e\u5728\u6218\u6597\u533a\u5916\uff08\u95e8\u5916\u8d70\u5eca\uff09\uff0c\u8ddd\u6838\u5fc3 64 \u683c\u5185\u5373\u53ef");
        }
        // The reward drop point row appears on this page for every trigger type, alongside the
        // copy on the rewards page.
        JsonObject rewPt = draft.getAsJsonObject("rewards").getAsJsonObject("point");
        addCoordRow("\u5956\u52b1\u6389\u843d\u70b9", readPos(rewPt.get("offset"), new BlockPos(0, 1, 2)),
            p -> rewPt.add("offset", TrialTool.pos(p)), "\u901a\u5173\u5956\u52b1\u53ca\u9ed8\u8ba4\u6ce2\u6b21\u5956\u52b1\u7684\u6389\u843d\u5750\u6807");

        JsonObject locs = draft.getAsJsonObject("spawn_locations");
        List<String> keys = new ArrayList<>(locs.keySet());
        // Locations are listed in the key order of the JSON object. Titles number them from 1 and
        // fall back to the key when no name is set.
        for (int i = 0; i < keys.size(); i++) {
            addGap();
            String key = keys.get(i);
            JsonObject loc = locs.getAsJsonObject(key);
            String customName = str(loc, "name", "");
            String title = "\u5237\u602a\u70b9 " + (i + 1) + " \u00b7 " + (customName.isEmpty() ? key : customName);
            List<MiniAction> acts = new ArrayList<>();
            // Delete is offered only while more than one location exists. It refuses while any
            // wave group or boss lists the key in its locations array.
            if (keys.size() > 1) acts.add(new MiniAction("\u5220\u9664", true, "\u79fb\u9664\u6b64\u5237\u602a\u70b9", () -> {
                if (isLocationReferenced(key)) {
                    setMsg("\u8be5\u5237\u602a\u70b9\u6b63\u88ab\u6ce2\u6b21\u9009\u7528\uff0c\u8bf7\u5148\u5728\u6ce2\u6b21\u4e2d\u53d6\u6d88\u9009\u7528", true);
                    return;
                }
                locs.remove(key);
                setMsg("\u5df2\u79fb\u9664\u5237\u602a\u70b9 " + (customName.isEmpty() ? key : customName), false);
                rebuild();
            }));
            addSectionHeader(title, -340971, acts);
            addTextRow("\u663e\u793a\u540d\u79f0", customName, v -> {
                // A blank name removes the key instead of storing an empty string; other text is
                // trimmed.
                if (v.isBlank()) loc.remove("name"); else loc.addProperty("name", v.trim());
            }, "\u76f4\u63a5\u663e\u793a\u5728\u4e16\u754c 3D \u9ec4\u6846\u6807\u7b7e\u4e0e\u6ce2\u6b21\u9009\u70b9\u5217\u8868\u91cc");
            String lType = str(loc, "type", "point");
            addCycleRow("\u70b9\u4f4d\u5f62\u5f0f", "point".equals(lType) ? "\u56fa\u5b9a\u70b9\u4f4d" : "\u533a\u57df\u968f\u673a", () -> {
                // Switching form keeps the position. A point's offset becomes both min and max of
                // a one-block box; a box's min becomes a point's offset with yaw and pitch reset
                // to 0.
                if ("point".equals(lType)) {
                    BlockPos cur = readPos(loc.get("offset"), BlockPos.f_121853_);
                    loc.addProperty("type", "box");
                    loc.remove("offset"); loc.remove("yaw"); loc.remove("pitch");
                    loc.add("min", TrialTool.pos(cur)); loc.add("max", TrialTool.pos(cur));
                } else {
                    BlockPos cur = readPos(loc.get("min"), BlockPos.f_121853_);
                    loc.addProperty("type", "point");
                    loc.remove("min"); loc.remove("max");
                    loc.add("offset", TrialTool.pos(cur)); loc.addProperty("yaw", 0); loc.addProperty("pitch", 0);
                }
                rebuild();
            }, "\u56fa\u5b9a\u70b9\u4f4d\u5237\u5728\u7cbe\u786e\u5355\u683c\uff1b\u533a\u57df\u968f\u673a\u5728\u65b9\u6846\u5185\u968f\u673a\u627e\u843d\u811a\u70b9");
            if ("point".equals(lType)) {
                addCoordRow("\u76f8\u5bf9\u5750\u6807", readPos(loc.get("offset"), BlockPos.f_121853_), p -> loc.add("offset", TrialTool.pos(p)),
                    "\u76f8\u5bf9\u6838\u5fc3\u5750\u6807\uff08\u4e5f\u53ef\u76f4\u63a5\u7528\u8c03\u8bd5\u68d2\u5728\u4e16\u754c\u91cc\u53f3\u952e\u6807\u70b9\uff09");
            } else {
                addCoordRow("\u533a\u57df\u8d77\u70b9", readPos(loc.get("min"), BlockPos.f_121853_), p -> loc.add("min", TrialTool.pos(p)), "\u5237\u602a\u533a\u57df\u8d77\u70b9");
                addCoordRow("\u533a\u57df\u7ec8\u70b9", readPos(loc.get("max"), BlockPos.f_121853_), p -> loc.add("max", TrialTool.pos(p)), "\u5237\u602a\u533a\u57df\u7ec8\u70b9");
            }
        }
        addGap();
        addGhostRow("\uff0b \u65b0\u589e\u5237\u602a\u70b9", () -> {
            // New points are capped at 256, take the first free marked_N key, and start at offset
            // (2,0,0).
            if (locs.size() >= 256) { setMsg("\u6700\u591a 256 \u4e2a\u5237\u602a\u70b9", true); return; }
            String id = nextMapId(locs, "marked_");
            JsonObject l = new JsonObject();
            l.addProperty("type", "point");
            l.add("offset", TrialTool.pos(new BlockPos(2, 0, 0)));
            l.addProperty("yaw", 0);
            l.addProperty("pitch", 0);
            locs.add(id, l);
            setMsg("\u5df2\u65b0\u589e\u5237\u602a\u70b9 " + id, false);
            rebuild();
        }, "\u65b0\u589e\u4e00\u4e2a\u5237\u602a\u70b9\uff0c\u6216\u5173\u95ed\u754c\u9762\u540e\u76f4\u63a5\u7528\u8c03\u8bd5\u68d2\u5728\u4e16\u754c\u53f3\u952e\u6807\u8bb0");
    }

    /**
     * Wave page for an index already clamped by buildRowsForNav. The header actions test from this
     * wave, swap it with a neighbour, or delete it while more than one wave remains.
     */
    private void buildWaveRows(int idx) {
        JsonArray waves = draft.getAsJsonArray("waves");
        JsonObject w = waves.get(idx).getAsJsonObject();
        String wName = str(w, "name", "\u7b2c " + (idx + 1) + " \u6ce2");
        List<MiniAction> waveActs = new ArrayList<>();
        waveActs.add(new MiniAction("\u4ec5\u6d4b\u672c\u6ce2", false, "\u8df3\u8fc7\u524d\u9762\u6ce2\u6b21\uff0c\u76f4\u63a5\u4ece\u5f53\u524d\u8fd9\u4e00\u6ce2\u5f00\u59cb\u6d4b\u8bd5", () -> test(idx)));
        if (idx > 0) waveActs.add(new MiniAction("\u4e0a\u79fb", false, "\u4e0e\u4e0a\u4e00\u6ce2\u4ea4\u6362\u987a\u5e8f\uff08\u81ea\u52a8\u91cd\u6574 ID\uff09", () -> moveWave(idx, -1)));
        if (idx < waves.size() - 1) waveActs.add(new MiniAction("\u4e0b\u79fb", false, "\u4e0e\u4e0b\u4e00\u6ce2\u4ea4\u6362\u987a\u5e8f\uff08\u81ea\u52a8\u91cd\u6574 ID\uff09", () -> moveWave(idx, 1)));
        if (waves.size() > 1) waveActs.add(new MiniAction("\u5220\u9664", true, "\u5220\u9664\u672c\u6ce2\u5e76\u91cd\u6574\u6ce2\u6b21\u7f16\u53f7", () -> removeWave(idx)));
        addSectionHeader("\u7b2c " + (idx + 1) + " \u6ce2 \u00b7 " + wName, ACCENT, waveActs);
        addTextRow("\u6ce2\u6b21\u540d\u79f0", wName, v -> w.addProperty("name", v), "\u663e\u793a\u5728\u9876\u90e8\u8fdb\u5ea6\u6761\u4e0a\u7684\u6ce2\u6b21\u6807\u9898");

        // A missing or non-object completion is treated as clear. Cycling builds a fresh
        // completion object; non-clear types keep the existing duration or seed 30 seconds.
        JsonObject comp = w.has("completion") && w.get("completion").isJsonObject() ? w.getAsJsonObject("completion") : null;
        String cType = comp == null ? "clear" : str(comp, "type", "clear");
        addCycleRow("\u8fc7\u5173\u6761\u4ef6", completionLabel(cType), () -> {
            List<String> order = List.of("clear", "survive", "clear_and_time");
            String next = order.get((order.indexOf(cType) + 1) % order.size());
            JsonObject c = new JsonObject(); c.addProperty("type", next);
            if (!"clear".equals(next)) c.addProperty("duration_seconds", comp != null ? numInt(comp, "duration_seconds", 30) : 30);
            w.add("completion", c);
            rebuild();
        }, "\u51b3\u5b9a\u672c\u6ce2\u5982\u4f55\u5224\u5b9a\u5b8c\u6210\u5e76\u8fdb\u5165\u4e0b\u4e00\u6ce2");
        // The duration row needs an existing completion object, so it appears only after a rebuild
        // that follows a cycle.
        if (!"clear".equals(cType) && comp != null) {
            addIntRow("\u76ee\u6807\u6301\u7eed\u65f6\u95f4", numInt(comp, "duration_seconds", 30), 1, 3600, "\u79d2",
                v -> comp.addProperty("duration_seconds", v), "\u9700\u575a\u6301\u7684\u79d2\u6570");
        }
        addIntRow("\u5f00\u6ce2\u51c6\u5907\u5ef6\u8fdf", numInt(w, "start_delay_seconds", 2), 0, 120, "\u79d2",
            v -> w.addProperty("start_delay_seconds", v), "\u5237\u602a\u524d\u70b9\u4f4d\u5149\u67f1\u9884\u544a\u4e0e\u5012\u8ba1\u65f6\u7684\u79d2\u6570");
        addIntRow("\u6e05\u6ce2\u540e\u4f11\u606f", numInt(w, "rest_seconds", 0), 0, 120, "\u79d2",
            v -> w.addProperty("rest_seconds", v), "\u672c\u6ce2\u6e05\u7a7a\u540e\u95f4\u9694\u591a\u4e45\u518d\u8fdb\u4e0b\u4e00\u6ce2");
        // A value of 0 or less removes the exp key instead of storing 0.
        addIntRow("\u6e05\u6ce2\u5956\u52b1\u7ecf\u9a8c", numInt(w, "exp", 0), 0, 10000, "\u70b9",
            v -> { if (v <= 0) w.remove("exp"); else w.addProperty("exp", v); }, "\u672c\u6ce2\u6e05\u7a7a\u540e\u76f4\u63a5\u53d1\u7ed9\u6240\u6709\u53c2\u6218\u73a9\u5bb6\u7684\u7ecf\u9a8c\u503c");

        // When spawns is missing, a detached empty array stands in. The add-group row attaches it
        // to the wave before adding, so later copies and deletes touch the stored array.
        JsonArray spawns = w.has("spawns") && w.get("spawns").isJsonArray() ? w.getAsJsonArray("spawns") : new JsonArray();
        boolean hasBoss = w.has("boss") && w.get("boss").isJsonObject();
        for (int si = 0; si < spawns.size(); si++) {
            addGap();
            int groupIndex = si;
            JsonObject s = spawns.get(si).getAsJsonObject();
            // A group uses a template only when template is a non-blank string; otherwise its
            // entity is shown, defaulting to zombie.
            boolean usesTmpl = s.has("template") && !s.get("template").isJsonNull()
                && !s.get("template").getAsString().isBlank();
            String mobLabel = usesTmpl ? templateDisplay(s.get("template").getAsString())
                : TrialRegistryScreen.name(true, str(s, "entity", "minecraft:zombie"));
            List<MiniAction> gActs = new ArrayList<>();
            gActs.add(new MiniAction("\u590d\u5236", false, "\u590d\u5236\u6b64\u5237\u602a\u7ec4", () -> {
                if (spawns.size() >= 64) { setMsg("\u5355\u6ce2\u6700\u591a 64 \u7ec4\u602a", true); return; }
                JsonObject copy = s.deepCopy();
                copy.addProperty("id", nextArrayId(spawns, "group_"));
                spawns.add(copy);
                rebuild();
            }));
            // Delete is offered when the wave has a boss or more than one group, so a wave without
            // a boss keeps at least one group. The boss toggle below enforces the reverse case.
            if (spawns.size() > (hasBoss ? 0 : 1)) gActs.add(new MiniAction("\u5220\u9664", true, "\u79fb\u9664\u6b64\u5237\u602a\u7ec4", () -> {
                spawns.remove(groupIndex);
                rebuild();
            }));
            addSectionHeader("\u5237\u602a\u7ec4 " + (si + 1) + " \u00b7 " + mobLabel, -10443270, gActs);
            addCycleRow("\u51fa\u602a\u65b9\u5f0f", usesTmpl ? "\u9009\u7528\u602a\u7269\u6a21\u677f" : "\u76f4\u63a5\u9009\u602a\u7269", () -> {
                // Template to direct copies the template's entity, or zombie when it is missing.
                // Direct to template drops entity, nbt and placement and picks the first template
                // key; with no templates the cycle stops with a message and no rebuild.
                if (usesTmpl) {
                    String ent = "minecraft:zombie";
                    JsonObject tmpls = draft.getAsJsonObject("mob_templates");
                    if (tmpls != null && tmpls.has(s.get("template").getAsString()))
                        ent = str(tmpls.getAsJsonObject(s.get("template").getAsString()), "entity", ent);
                    s.remove("template"); s.addProperty("entity", ent);
                } else {
                    JsonObject tmpls = draft.getAsJsonObject("mob_templates");
                    if (tmpls == null || tmpls.size() == 0) {
                        setMsg("\u5c1a\u65e0\u602a\u7269\u6a21\u677f\uff0c\u53ef\u5148\u5728\u5de6\u4fa7\u65b0\u5efa\u6a21\u677f", true);
                        return;
                    }
                    s.remove("entity"); s.remove("nbt"); s.remove("placement");
                    s.addProperty("template", tmpls.keySet().iterator().next());
                }
                rebuild();
            }, "\u666e\u901a\u6742\u5175\u53ef\u76f4\u63a5\u9009\u602a\u7269\u514d\u5efa\u6a21\u677f\uff1b\u5e26\u7279\u6b8a NBT \u7684\u7cbe\u82f1\u602a\u53ef\u9009\u7528\u6a21\u677f");
            if (usesTmpl) {
                String curT = s.get("template").getAsString();
                addCycleRow("\u9009\u7528\u6a21\u677f", templateDisplay(curT), () -> {
                    // Advances to the next template key with wraparound. A current key that has
                    // been removed gives indexOf -1, so the first key is chosen.
                    ArrayList<String> keys = new ArrayList<>(draft.getAsJsonObject("mob_templates").keySet());
                    if (!keys.isEmpty()) { s.addProperty("template", keys.get((keys.indexOf(curT) + 1) % keys.size())); rebuild(); }
                }, "\u70b9\u51fb\u5207\u6362\u5df2\u521b\u5efa\u7684\u602a\u7269\u6a21\u677f");
            } else {
                String curEnt = str(s, "entity", "minecraft:zombie");
                addPickerRow("\u602a\u7269\u7c7b\u578b", TrialRegistryScreen.name(true, curEnt), false,
                    () -> openRegistry(true, id -> { s.addProperty("entity", id); rebuild(); }), "\u70b9\u51fb\u641c\u7d22\u602a\u7269\u7c7b\u578b");
                String eq = str(s, "equipment", "");
                addPickerRow("\u9644\u52a0\u88c5\u5907\u8868", eq.isEmpty() ? "\u672a\u8bbe\u7f6e" : shortLoot(eq), eq.isEmpty(),
                    () -> openLoot(true, true, id -> {
                        if (id.isBlank()) s.remove("equipment"); else s.addProperty("equipment", id);
                        rebuild();
                    }), "\u6309\u88c5\u5907\u69fd\u4f4d\u81ea\u52a8\u7a7f\u6234\u6b66\u5668\u62a4\u7532\uff08\u9ed8\u8ba4\u9690\u85cf\u65b9\u5757\u6389\u843d\u8868\uff09");
            }
            addPickerRow("\u51fa\u602a\u70b9\u4f4d", locationsSummary(s), false,
                () -> openLocationsPicker(s), "\u6253\u5f00\u591a\u9009\u7a97\u53e3\u52fe\u9009\u5237\u602a\u70b9\uff08\u652f\u6301\u4e00\u952e\u5168\u9009\uff09");
            // These rows keep count >= max_alive >= batch_size. Lowering count from 5 to 2 with
            // max_alive 3 and batch 2 rewrites max_alive to 2 and leaves batch at 2; the max_alive
            // stepper is itself bounded by count.
            int count = numInt(s, "count", 1);
            int maxAlive = Math.min(count, numInt(s, "max_alive", count));
            int batch = Math.min(maxAlive, numInt(s, "batch_size", 1));
            addIntRow("\u672c\u7ec4\u603b\u6570\u91cf", count, 1, 256, "\u53ea", v -> {
                s.addProperty("count", v);
                if (numInt(s, "max_alive", v) > v) s.addProperty("max_alive", v);
                if (numInt(s, "batch_size", 1) > v) s.addProperty("batch_size", v);
                rebuild();
            }, "\u672c\u6ce2\u8be5\u7ec4\u603b\u5171\u8981\u5237\u51fa\u591a\u5c11\u53ea\u602a");
            addIntRow("\u540c\u65f6\u5b58\u6d3b\u4e0a\u9650", maxAlive, 1, count, "\u53ea", v -> {
                s.addProperty("max_alive", v);
                if (numInt(s, "batch_size", 1) > v) s.addProperty("batch_size", v);
                rebuild();
            }, "\u8be5\u7ec4\u602a\u5728\u573a\u4e0a\u540c\u65f6\u6700\u591a\u5b58\u6d3b\u6570\u91cf");

            // Timing details stay collapsed by default. The summary row shows the current batch,
            // delay, interval and required flag, so collapsed groups still show their values.
            String expKey = idx + ":" + si;
            boolean expanded = expandedTimingKeys.contains(expKey);
            int initDelay = numInt(s, "initial_delay_seconds", 0);
            int interval = numInt(s, "interval_seconds", 2);
            boolean req = bool(s, "required_for_completion", true);
            String summary = (expanded ? "\u25be " : "\u25b8 ") + "\u66f4\u591a\u5237\u602a\u8282\u594f\uff08\u6bcf\u6279 " + batch + " \u00b7 \u5ef6\u8fdf "
                + initDelay + "\u79d2 \u00b7 \u95f4\u9694 " + interval + "\u79d2 \u00b7 " + (req ? "\u5fc5\u6740" : "\u975e\u5fc5\u6740") + "\uff09";
            addCollapseRow(summary, () -> {
                if (expanded) expandedTimingKeys.remove(expKey); else expandedTimingKeys.add(expKey);
                rebuild();
            }, "\u70b9\u51fb\u5c55\u5f00\u5fae\u8c03\u6bcf\u6279\u5237\u51fa\u91cf\u3001\u5ef6\u8fdf\u3001\u95f4\u9694\u53ca\u662f\u5426\u5fc5\u6740");
            if (expanded) {
                addIntRow("\u6bcf\u6279\u5237\u51fa\u6570\u91cf", batch, 1, maxAlive, "\u53ea",
                    v -> { s.addProperty("batch_size", v); rebuild(); }, "\u6bcf\u6b21\u89e6\u53d1\u5237\u602a\u5237\u51fa\u7684\u53ea\u6570");
                addIntRow("\u7ec4\u5185\u9996\u6b21\u5ef6\u8fdf", initDelay, 0, 300, "\u79d2",
                    v -> { s.addProperty("initial_delay_seconds", v); rebuild(); }, "\u5f00\u6ce2\u540e\u7b49\u5f85\u51e0\u79d2\u518d\u5f00\u59cb\u5237\u8fd9\u7ec4\u602a");
                addIntRow("\u6279\u6b21\u5237\u602a\u95f4\u9694", interval, 1, 300, "\u79d2",
                    v -> { s.addProperty("interval_seconds", v); rebuild(); }, "\u6bcf\u4e24\u6279\u5237\u602a\u4e4b\u95f4\u7684\u51b7\u5374\u79d2\u6570");
                addToggleRow("\u6e05\u573a\u5fc5\u987b\u51fb\u8d25", req, "", v -> { s.addProperty("required_for_completion", v); rebuild(); },
                    "\u5173\u95ed\u540e\u4e0d\u51fb\u6740\u6b64\u7ec4\u4e5f\u80fd\u8fc7\u5173");
            }
        }

        addGap();
        addGhostRow("\uff0b \u5728\u672c\u6ce2\u6dfb\u52a0\u4e00\u7ec4\u602a\u7269", () -> {
            if (!w.has("spawns")) w.add("spawns", spawns);
            if (spawns.size() >= 64) { setMsg("\u5355\u6ce2\u6700\u591a 64 \u7ec4\u602a", true); return; }
            JsonObject g = new JsonObject();
            g.addProperty("id", nextArrayId(spawns, "group_"));
            g.addProperty("entity", "minecraft:zombie");
            JsonArray locs = new JsonArray(); locs.add(firstLocationKey()); g.add("locations", locs);
            g.addProperty("count", 3); g.addProperty("max_alive", 3); g.addProperty("batch_size", 1);
            g.addProperty("initial_delay_seconds", 0); g.addProperty("interval_seconds", 2);
            g.addProperty("required_for_completion", true);
            spawns.add(g);
            rebuild();
        }, "\u540c\u6ce2\u6df7\u7f16\u591a\u79cd\u602a\u7269\uff0c\u65e0\u9700\u65b0\u5efa\u6a21\u677f");

        addGap();
        // Turning the boss off is refused while the wave has no groups, so a wave never ends up
        // empty. Turning it on seeds a single sage at the first spawn location, with portal and
        // after_mobs on.
        addAccentToggleRow("\u6ce2\u6b21 Boss", hasBoss, hasBoss ? "\u5df2\u542f\u7528" : "\u672a\u542f\u7528", -495247, next -> {
            if (!next) {
                if (spawns.isEmpty()) { setMsg("\u8bf7\u5148\u4fdd\u7559\u81f3\u5c11\u4e00\u4e2a\u666e\u901a\u5237\u602a\u7ec4\u518d\u5173\u95ed Boss", true); return; }
                w.remove("boss");
            } else {
                JsonObject b = new JsonObject();
                b.addProperty("entity", "goeticlegacy:sage");
                JsonArray bl = new JsonArray(); bl.add(firstLocationKey()); b.add("locations", bl);
                b.addProperty("count", 1); b.addProperty("portal", true); b.addProperty("after_mobs", true);
                w.add("boss", b);
            }
            rebuild();
        }, "\u5f00\u542f\u540e\u4e3a\u672c\u6ce2\u914d\u7f6e\u538b\u8f74 Boss\uff0c\u652f\u6301\u5927\u8d24\u8005\u540c\u6b3e\u53cc\u53d8\u4f53\u77f3\u95e8\u4f20\u9001\u95e8");
        if (hasBoss) {
            JsonObject b = w.getAsJsonObject("boss");
            boolean bUsesTmpl = b.has("template") && !b.get("template").isJsonNull()
                && !b.get("template").getAsString().isBlank();
            addCycleRow("Boss \u6765\u6e90", bUsesTmpl ? "\u9009\u7528\u602a\u7269\u6a21\u677f" : "\u76f4\u63a5\u9009\u602a\u7269", () -> {
                // Mirrors the group source cycle, except that going back to a direct pick always
                // restores the default boss entity rather than the template's entity.
                if (bUsesTmpl) {
                    b.remove("template"); b.addProperty("entity", "goeticlegacy:sage");
                } else {
                    JsonObject tmpls = draft.getAsJsonObject("mob_templates");
                    if (tmpls == null || tmpls.size() == 0) { setMsg("\u5c1a\u65e0\u602a\u7269\u6a21\u677f", true); return; }
                    b.remove("entity"); b.remove("nbt"); b.remove("placement");
                    b.addProperty("template", tmpls.keySet().iterator().next());
                }
                rebuild();
            }, "\u76f4\u63a5\u9009\u751f\u7269\u6216\u590d\u7528\u602a\u7269\u6a21\u677f");
            if (bUsesTmpl) {
                String curT = b.get("template").getAsString();
                addCycleRow("Boss \u6a21\u677f", templateDisplay(curT), () -> {
                    ArrayList<String> keys = new ArrayList<>(draft.getAsJsonObject("mob_templates").keySet());
                    if (!keys.isEmpty()) { b.addProperty("template", keys.get((keys.indexOf(curT) + 1) % keys.size())); rebuild(); }
                }, "\u5207\u6362 Boss \u4f7f\u7528\u7684\u6a21\u677f");
            } else {
                String curEnt = str(b, "entity", "goeticlegacy:sage");
                addPickerRow("Boss \u602a\u7269", TrialRegistryScreen.name(true, curEnt), false,
                    () -> openRegistry(true, id -> { b.addProperty("entity", id); rebuild(); }), "\u70b9\u51fb\u641c\u7d22 Boss \u751f\u7269\u7c7b\u578b");
            }
            addPickerRow("Boss \u51fa\u573a\u70b9", locationsSummary(b), false,
                () -> openLocationsPicker(b), "\u9009\u62e9 Boss \u51fa\u73b0\u7684\u4f4d\u7f6e");
            addToggleRow("\u53cc\u53d8\u4f53\u77f3\u95e8\u4f20\u9001\u95e8\u767b\u573a", bool(b, "portal", true), "", v -> { b.addProperty("portal", v); rebuild(); },
                "\u5f00\u542f\u65f6 Boss \u767b\u573a\u6253\u5f00\u5927\u8d24\u8005\u540c\u6b3e 7\u00d77\u00d73 \u77f3\u95e8\u88c2\u9699\uff08\u4e24\u79cd\u53d8\u4f53\uff09");
            addToggleRow("\u6e05\u5b8c\u672c\u6ce2\u5c0f\u602a\u540e\u538b\u8f74", bool(b, "after_mobs", false), "", v -> { b.addProperty("after_mobs", v); rebuild(); },
                "\u5f00\u542f\u540e\u7b49\u5f85\u666e\u901a\u5fc5\u6740\u5c0f\u602a\u6e05\u5b8c\u518d\u5f00\u77f3\u95e8\u5237\u51fa Boss");
        }

        addGap();
        // Per-wave rewards count as on only when the object exists and enabled is true. Switching
        // off removes the whole object; switching on seeds shared_once with two emeralds.
        boolean hasWR = w.has("rewards") && w.get("rewards").isJsonObject()
            && bool(w.getAsJsonObject("rewards"), "enabled", false);
        addAccentToggleRow("\u672c\u6ce2\u72ec\u7acb\u5956\u52b1", hasWR, hasWR ? "\u672c\u6ce2\u5373\u523b\u53d1\u5956" : "\u9ed8\u8ba4\u6700\u540e\u7edf\u4e00\u7ed3\u7b97",
            -13773633, next -> {
            if (!next) w.remove("rewards");
            else {
                JsonObject wr = new JsonObject(); wr.addProperty("enabled", true);
                wr.addProperty("allocation", "shared_once");
                JsonArray entries = new JsonArray();
                JsonObject e = new JsonObject();
                e.addProperty("type", "item"); e.addProperty("item", "minecraft:emerald"); e.addProperty("count", 2);
                entries.add(e); wr.add("entries", entries); w.add("rewards", wr);
            }
            rebuild();
        }, "\u9ed8\u8ba4\u5173\u95ed\uff08\u5168\u90e8\u6253\u5b8c\u7edf\u4e00\u7ed3\u7b97\uff09\uff1b\u5f00\u542f\u540e\u672c\u6ce2\u6e05\u7a7a\u5373\u523b\u6389\u843d\u9636\u6bb5\u5956\u52b1");
        if (hasWR) {
            JsonObject wr = w.getAsJsonObject("rewards");
            String alloc = str(wr, "allocation", "shared_once");
            addCycleRow("\u672c\u6ce2\u5956\u52b1\u5206\u914d", allocationLabel(alloc), () -> {
                wr.addProperty("allocation", "shared_once".equals(alloc) ? "per_participant" : "shared_once");
                rebuild();
            }, "\u5168\u961f\u5171\u4eab\u4e00\u4efd\uff0c\u6216\u6bcf\u4f4d\u53c2\u6218\u73a9\u5bb6\u4e00\u4efd");
            buildRewardEntries(wr.getAsJsonArray("entries"), "\u672c\u6ce2\u5956\u52b1", -15419226);
        }
    }

    /**
     * Templates page. A missing or non-object mob_templates leaves only the add row.
     */
    private void buildTemplatesRows() {
        JsonObject tmpls = draft.has("mob_templates") && draft.get("mob_templates").isJsonObject()
            ? draft.getAsJsonObject("mob_templates") : null;
        if (tmpls != null) {
            List<String> keys = new ArrayList<>(tmpls.keySet());
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) addGap();
                String key = keys.get(i);
                JsonObject tmpl = tmpls.getAsJsonObject(key);
                String customName = str(tmpl, "name", "");
                String entityId = str(tmpl, "entity", "minecraft:zombie");
                String title = "\u6a21\u677f " + (i + 1) + " \u00b7 " + (customName.isEmpty()
                    ? TrialRegistryScreen.name(true, entityId) : customName);
                List<MiniAction> acts = new ArrayList<>();
                // Copies are capped at 128 and take the first free mob_N key. A custom name gets a
                // suffix appended, so copy and original stay distinguishable.
                acts.add(new MiniAction("\u590d\u5236", false, "\u590d\u5236\u6b64\u6a21\u677f", () -> {
                    if (tmpls.size() >= 128) { setMsg("\u6700\u591a 128 \u4e2a\u6a21\u677f", true); return; }
                    String newKey = nextMapId(tmpls, "mob_");
                    JsonObject copy = tmpl.deepCopy();
                    if (!customName.isEmpty()) copy.addProperty("name", customName + " \u526f\u672c");
                    tmpls.add(newKey, copy);
                    rebuild();
                }));
                // Delete is offered only while more than one template exists. It refuses while any
                // group or boss names the key.
                if (keys.size() > 1) acts.add(new MiniAction("\u5220\u9664", true, "\u79fb\u9664\u6b64\u6a21\u677f", () -> {
                    if (isTemplateReferenced(key)) {
                        setMsg("\u8be5\u6a21\u677f\u6b63\u88ab\u6ce2\u6b21\u4f7f\u7528\uff0c\u8bf7\u5148\u66f4\u6362\u6ce2\u6b21\u9009\u7528", true);
                        return;
                    }
                    tmpls.remove(key);
                    rebuild();
                }));
                addSectionHeader(title, -757066, acts);
                addTextRow("\u663e\u793a\u540d\u79f0", customName, v -> {
                    if (v.isBlank()) tmpl.remove("name"); else tmpl.addProperty("name", v.trim());
                }, "\u7ed9\u5efa\u7b51\u5e08\u770b\u7684\u6613\u8bfb\u540d\uff0c\u4e0d\u5f71\u54cd\u602a\u7269\u5934\u9876\u540d");
                addPickerRow("\u602a\u7269\u7c7b\u578b", TrialRegistryScreen.name(true, entityId), false,
                    () -> openRegistry(true, id -> {
                        tmpl.addProperty("entity", id);
                        // When the entity changes and nbt is exactly that fixed default tag
                        // string, nbt is reset to {} so those tags do not carry over to the new
                        // mob. Any other nbt is kept.
                        if (!id.equals(entityId) && tmpl.has("nbt")
                            && "{IsBaby:0b,CanPickUpLoot:0b}".equals(str(tmpl, "nbt", "")))
                            tmpl.addProperty("nbt", "{}");
                        rebuild();
                    }), "\u70b9\u51fb\u641c\u7d22\u602a\u7269\uff08\u66f4\u6362\u7c7b\u578b\u65f6\u4f1a\u81ea\u52a8\u6e05\u7406\u9ed8\u8ba4\u50f5\u5c38\u6b8b\u7559 NBT\uff09");
                String eq = str(tmpl, "equipment", "");
                addPickerRow("\u88c5\u5907\u6218\u5229\u54c1\u8868", eq.isEmpty() ? "\u672a\u8bbe\u7f6e" : shortLoot(eq), eq.isEmpty(),
                    () -> openLoot(true, true, id -> {
                        if (id.isBlank()) tmpl.remove("equipment"); else tmpl.addProperty("equipment", id);
                        rebuild();
                    }), "\u6309\u88c5\u5907\u69fd\u4f4d\u81ea\u52a8\u7a7f\u6234\u62a4\u7532\u6b66\u5668\uff08\u9ed8\u8ba4\u81ea\u52a8\u8fc7\u6ee4\u65b9\u5757\u8868\uff09");
                // A missing or JSON-null placement shows as the "null" state, which the cycle
                // stores as JsonNull; the other three states store strings.
                String pl = tmpl.has("placement") && !tmpl.get("placement").isJsonNull()
                    ? tmpl.get("placement").getAsString() : "null";
                addCycleRow("\u843d\u811a\u70b9\u68c0\u67e5", placementLabel(pl), () -> {
                    List<String> order = List.of("null", "grounded", "collision_only", "natural");
                    String next = order.get((order.indexOf(pl) + 1) % order.size());
                    if ("null".equals(next)) tmpl.add("placement", JsonNull.INSTANCE);
                    else tmpl.addProperty("placement", next);
                    rebuild();
                }, "\u8986\u76d6\u5168\u5c40\u843d\u811a\u70b9\u8bbe\u7f6e\uff0c\u5982\u5927\u8d24\u8005\u53ef\u5355\u72ec\u8bbe\u4e3a\u201c\u4ec5\u9632\u5361\u5899\u201d");
                // "{}" is shown as an empty box, blank input stores "{}" again, and other input is
                // trimmed.
                String curNbt = str(tmpl, "nbt", "{}");
                addTextRow("\u9644\u52a0\u6570\u636e (NBT)", "{}".equals(curNbt) ? "" : curNbt,
                    v -> tmpl.addProperty("nbt", v.isBlank() ? "{}" : v.trim()),
                    "\u7559\u7a7a\u5373\u9ed8\u8ba4\u5c5e\u6027\uff1b\u63a8\u8350\u4f7f\u7528\u8c03\u8bd5\u68d2\u201c\u91c7\u96c6\u602a\u7269\u201d\u7cbe\u7b80\u751f\u6210");
            }
        }
        addGap();
        addGhostRow("\uff0b \u65b0\u589e\u602a\u7269\u6a21\u677f", () -> {
            // The add row creates mob_templates when it is missing or of the wrong type, then
            // applies the same 128 cap as copying.
            JsonObject map = draft.has("mob_templates") && draft.get("mob_templates").isJsonObject()
                ? draft.getAsJsonObject("mob_templates") : new JsonObject();
            draft.add("mob_templates", map);
            if (map.size() >= 128) { setMsg("\u6700\u591a 128 \u4e2a\u6a21\u677f", true); return; }
            String id = nextMapId(map, "mob_");
            JsonObject t = new JsonObject();
            t.addProperty("entity", "minecraft:zombie");
            t.addProperty("nbt", "{}");
            t.add("placement", JsonNull.INSTANCE);
            map.add(id, t);
            rebuild();
        }, "\u521b\u5efa\u53ef\u8de8\u6ce2\u6b21\u590d\u7528\u7684\u602a\u7269\u6a21\u677f\uff08\u666e\u901a\u6742\u5175\u4e5f\u53ef\u5728\u6ce2\u6b21\u91cc\u76f4\u63a5\u9009\u602a\uff09");
    }

    private void buildRewardsRows() {
        JsonObject rew = draft.getAsJsonObject("rewards");
        boolean enabled = bool(rew, "enabled", false);
        addAccentToggleRow("\u542f\u7528\u901a\u5173\u5956\u52b1", enabled, enabled ? "\u5168\u90e8\u6ce2\u6b21\u6e05\u7a7a\u540e\u53d1\u5956" : "\u5df2\u5173\u95ed",
            -13773633, next -> {
            rew.addProperty("enabled", next);
            // Turning rewards off stashes a copy of the entries and empties the array. Turning
            // them on restores a copy of the stash, or seeds one emerald when nothing was stashed.
            if (!next) { disabledRewards = rew.getAsJsonArray("entries").deepCopy();
                rew.add("entries", new JsonArray()); }
            else rew.add("entries", disabledRewards != null && !disabledRewards.isEmpty()
                ? disabledRewards.deepCopy()
                : JsonParser.parseString("[{\"type\":\"item\",\"item\":\"minecraft:emerald\",\"count\":1}]").getAsJsonArray());
            rebuild();
        }, "\u5f00\u5173\u5168\u90e8\u6ce2\u6b21\u7ed3\u675f\u540e\u7684\u7ec8\u5c40\u6218\u5229\u54c1\u7ed3\u7b97");
        if (enabled) {
            String alloc = str(rew, "allocation", "shared_once");
            addCycleRow("\u4efd\u6570\u5206\u914d", allocationLabel(alloc), () -> {
                rew.addProperty("allocation", "shared_once".equals(alloc) ? "per_participant" : "shared_once");
                rebuild();
            }, "\u5168\u961f\u5171\u4eab\u4e00\u4efd\uff0c\u6216\u6309\u53c2\u6218\u4eba\u6570\u6bcf\u4eba\u4e00\u4efd");
            JsonObject pt = rew.getAsJsonObject("point");
            addCoordRow("\u6389\u843d\u4f4d\u7f6e", readPos(pt.get("offset"), new BlockPos(0, 1, 2)),
                p -> pt.add("offset", TrialTool.pos(p)), "\u7ec8\u5c40\u5956\u52b1\u6389\u843d\u7684\u76f8\u5bf9\u5750\u6807");
            buildRewardEntries(rew.getAsJsonArray("entries"), "\u901a\u5173\u5956\u52b1", -13773633);
        }
    }

    /**
     * Shared by final and per-wave rewards. entries is the live array inside the draft, so edits
     * land in whichever rewards object was passed. Delete appears only while more than one entry
     * exists.
     */
    private void buildRewardEntries(JsonArray entries, String prefix, int accent) {
        for (int i = 0; i < entries.size(); i++) {
            addGap();
            int idx = i;
            JsonObject e = entries.get(i).getAsJsonObject();
            String type = str(e, "type", "item");
            String disp = "item".equals(type)
                ? TrialRegistryScreen.name(false, str(e, "item", "minecraft:emerald"))
                : shortLoot(str(e, "table", ""));
            List<MiniAction> acts = entries.size() > 1
                ? List.of(new MiniAction("\u5220\u9664", true, "\u79fb\u9664\u6b64\u5956\u52b1\u6761\u76ee", () -> { entries.remove(idx); rebuild(); }))
                : List.of();
            addSectionHeader(prefix + " " + (i + 1) + " \u00b7 " + disp, accent, acts);
            addCycleRow("\u5956\u52b1\u5f62\u5f0f", "item".equals(type) ? "\u6307\u5b9a\u7269\u54c1" : "\u6218\u5229\u54c1\u8868", () -> {
                // Every type-specific key is removed first so no item fields linger on a loot
                // entry, or the reverse; then the new type's defaults are seeded.
                for (String k : List.of("item", "count", "nbt", "table", "rolls")) e.remove(k);
                if ("item".equals(type)) { e.addProperty("type", "loot_table");
                    e.addProperty("table", "minecraft:chests/simple_dungeon"); e.addProperty("rolls", 1); }
                else { e.addProperty("type", "item"); e.addProperty("item", "minecraft:emerald"); e.addProperty("count", 1); }
                rebuild();
            }, "\u81ea\u7531\u6df7\u642d\u6218\u5229\u54c1\u8868\u4e0e\u56fa\u5b9a\u7269\u54c1");
            if ("item".equals(type)) {
                String itemId = str(e, "item", "minecraft:emerald");
                addPickerRow("\u5956\u52b1\u7269\u54c1", TrialRegistryScreen.name(false, itemId), false,
                    () -> openRegistry(false, id -> { e.addProperty("item", id); rebuild(); }), "\u70b9\u51fb\u641c\u7d22\u7269\u54c1");
                addIntRow("\u6570\u91cf", numInt(e, "count", 1), 1, 4096, "\u4e2a",
                    v -> { e.addProperty("count", v); rebuild(); }, "\u6bcf\u4efd\u6389\u843d\u7684\u6570\u91cf");
            } else {
                String tbl = str(e, "table", "minecraft:chests/simple_dungeon");
                addPickerRow("\u6218\u5229\u54c1\u8868", shortLoot(tbl), false,
                    () -> openLoot(false, false, id -> { e.addProperty("table", id); rebuild(); }),
                    "\u9ed8\u8ba4\u9690\u85cf\u65b9\u5757\u6389\u843d\u8868\uff0c\u652f\u6301\u5206\u7c7b\u641c\u7d22\u6216\u76f4\u63a5\u624b\u8f93\u8d44\u6e90 ID");
                addIntRow("\u62bd\u53d6\u6b21\u6570", numInt(e, "rolls", 1), 1, 64, "\u6b21",
                    v -> { e.addProperty("rolls", v); rebuild(); }, "\u4ece\u8be5\u6218\u5229\u54c1\u8868\u8fde\u7eed\u62bd\u53d6\u7684\u6b21\u6570");
            }
        }
        addGap();
        addGhostRow("\uff0b \u65b0\u589e\u5956\u52b1\u6761\u76ee", () -> {
            // Capped at 64 entries. New entries start as one roll of a vanilla dungeon chest
            // table.
            if (entries.size() >= 64) { setMsg("\u6700\u591a 64 \u6761\u5956\u52b1", true); return; }
            JsonObject e = new JsonObject();
            e.addProperty("type", "loot_table");
            e.addProperty("table", "minecraft:chests/simple_dungeon");
            e.addProperty("rolls", 1);
            entries.add(e);
            rebuild();
        }, "\u7ee7\u7eed\u6dfb\u52a0\u66f4\u591a\u6218\u5229\u54c1\u8868\u6216\u6307\u5b9a\u7269\u54c1");
    }

    private void buildJsonPage() {
        int barH = 18;
        // The three buttons share contentW. The first two are each max(46, (contentW - 8) / 3) and
        // the third takes the rest; contentW 294 gives 95, 95 and 96 with 4 px gaps.
        int bw = Math.max(46, (contentW - 8) / 3);
        m_142416_(new FlatActionButton(contentX, contentTop, bw, barH, "\u590d\u5236 JSON", false, false,
            "\u590d\u5236\u5f53\u524d\u5b8c\u6574\u914d\u7f6e\u5230\u526a\u8d34\u677f", () -> exchange(false)));
        m_142416_(new FlatActionButton(contentX + bw + 4, contentTop, bw, barH, "\u7c98\u8d34\u5bfc\u5165", false, false,
            "\u4ece\u526a\u8d34\u677f\u5bfc\u5165\u5e76\u6821\u9a8c\u914d\u7f6e\u8349\u7a3f", () -> exchange(true)));
        m_142416_(new FlatActionButton(contentX + (bw + 4) * 2, contentTop, contentW - (bw + 4) * 2, barH,
            "\u5bfc\u51fa\u672c\u5730", false, false, "\u4fdd\u5b58\u5230 goeticlegacy/trials/trial-*.json", this::exportFile));
        int boxY = contentTop + barH + 4;
        int boxH = Math.max(30, contentBottom - boxY - 12);
        jsonBox = new MultiLineEditBox(f_96547_, contentX, boxY, contentW, boxH,
            Component.m_237113_("\u7c98\u8d34\u8bd5\u70bc JSON"), Component.m_237113_("\u8bd5\u70bc JSON"));
        jsonBox.m_239313_(262_144);
        // Restores text carried over from the last layout, or else shows the pretty draft.
        // pendingJsonText is cleared so the carried text is used only once.
        jsonBox.m_240159_(pendingJsonText != null ? pendingJsonText : PRETTY.toJson(draft));
        pendingJsonText = null;
        m_142416_(jsonBox);
    }

    private void buildBottomBar() {
        boolean dirty = changed();
        // The first button switches to stop, drawn as a danger button, whenever serverStatus
        // contains a fixed marker substring.
        boolean testing = serverStatus.contains("\u6d4b\u8bd5");
        String[] labels   = { testing ? "\u505c\u6b62" : "\u6d4b\u8bd5", "\u91cd\u7f6e", "\u91cd\u8bfb", dirty ? "\u5e94\u7528*" : "\u5e94\u7528", "\u5b8c\u6210" };
        String[] hints    = {
            testing ? "\u505c\u6b62\u5f53\u524d\u6d4b\u8bd5\u5e76\u6e05\u7406\u6d4b\u8bd5\u602a\u7269" : "\u4ece\u7b2c 1 \u6ce2\u8d77\u8bd5\u8dd1\u5df2\u4fdd\u5b58\u914d\u7f6e\uff08\u65e0\u6389\u843d\u4e0e\u5956\u52b1\uff09",
            "\u6e05\u9664\u8bd5\u70bc\u901a\u5173\u8bb0\u5f55\u4e0e\u51b7\u5374\uff0c\u4e0d\u6539\u8bbe\u8ba1\u914d\u7f6e",
            "\u653e\u5f03\u672c\u5730\u672a\u5e94\u7528\u8349\u7a3f\uff0c\u91cd\u65b0\u4ece\u670d\u52a1\u7aef\u8bfb\u53d6",
            "\u6821\u9a8c\u5e76\u4fdd\u5b58\u8349\u7a3f\u5230\u4e16\u754c\u4e2d\u7684\u8bd5\u70bc\u5237\u602a\u7b3c",
            "\u5173\u95ed\u914d\u7f6e\u754c\u9762",
        };
        boolean[] primaries = { false, false, false, dirty, false };
        boolean[] dangers   = { testing, false, false, false, false };
        // Without a draft only the last button, which calls m_7379_, is active.
        boolean[] actives   = { draft != null, draft != null, draft != null, draft != null, true };

        Runnable[] actions = {
            testing ? () -> send("stop", "") : () -> test(0),
            this::confirmReset,
            this::reload,
            this::apply,
            this::m_7379_,
        };

        int gap = 3;
        int[] widths = new int[labels.length];
        int totalBtnsW = 0;
        for (int i = 0; i < labels.length; i++) {
            // Each button is its label width plus 10, at least 32 px. The row is right-aligned so
            // the last button ends pad pixels from the right edge.
            widths[i] = Math.max(32, f_96547_.m_92895_(labels[i]) + 10);
            totalBtnsW += widths[i] + (i > 0 ? gap : 0);
        }
        int bx = this.f_96543_ - pad - totalBtnsW;
        for (int i = 0; i < labels.length; i++) {
            FlatActionButton btn = new FlatActionButton(bx, footerY, widths[i], 18,
                labels[i], primaries[i], dangers[i], hints[i], actions[i]);
            btn.f_93623_ = actives[i];
            m_142416_(btn);
            bx += widths[i] + gap;
        }
    }

    /**
     * Spacer rows have no widgets and no painter; they only add GAP_H to the scroll height.
     */
    private void addGap() {
        rows.add(new RowItem(GAP_H, true, "", null, null));
    }

    private void addWarnBanner(String text) {
        rows.add(new RowItem(ROW_H, false, text, null, (g, x, y, w, h, mx, my) -> {
            g.m_280509_(x, y, x + w, y + h, -665186280);
            g.m_280509_(x, y, x + 2, y + h, -495247);
            g.m_280056_(f_96547_, f_96547_.m_92834_(text, Math.max(40, w - 10)),
                x + 6, y + 5, -79158, false);
        }));
    }

    /**
     * Mini buttons are placed right to left from 4 px inside the row's right edge, each label
     * width + 8 with 3 px between. The painter reserves label width + 11 per action, the same
     * total, so the truncated title never runs under them.
     */
    private void addSectionHeader(String title, int accent, List<MiniAction> actions) {
        rows.add(new RowItem(ROW_H, false, "", (y, w) -> {
            int rx = contentX + w - 4;
            for (int i = actions.size() - 1; i >= 0; i--) {
                MiniAction a = actions.get(i);
                int bw = f_96547_.m_92895_(a.label) + 8;
                rx -= bw;
                m_142416_(new MiniLinkButton(rx, y + 2, bw, 14, a.label, a.danger, a.hint, a.action));
                rx -= 3;
            }
        }, (g, x, y, w, h, mx, my) -> {
            g.m_280509_(x, y, x + w, y + h, -838202348);
            g.m_280509_(x, y, x + 2, y + h, accent);
            g.m_280509_(x, y + h - 1, x + w, y + h, 452984831);
            int actionsW = 0;
            for (MiniAction a : actions) actionsW += f_96547_.m_92895_(a.label) + 11;
            g.m_280056_(f_96547_, f_96547_.m_92834_(title, Math.max(40, w - actionsW - 12)),
                x + 6, y + 5, -791809, false);
        }));
    }

    /**
     * Plain toggle rows use a zero accent, which OculusRowButton treats as no left stripe.
     */
    private void addToggleRow(String label, boolean value, String subNote, Consumer<Boolean> onToggle, String hint) {
        addAccentToggleRow(label, value, subNote, 0, onToggle, hint);
    }

    private void addAccentToggleRow(String label, boolean value, String subNote, int leftAccent,
                                    Consumer<Boolean> onToggle, String hint) {
        rows.add(new RowItem(ROW_H, false, hint, (y, w) -> {
            // The button reports !value, the opposite of the state captured at layout. Each toggle
            // callback rebuilds after a change, so the captured value is fresh on the next click.
            m_142416_(new OculusRowButton(contentX, y, w, ROW_H, label, subNote,
                value, true, false, leftAccent, hint, () -> onToggle.accept(!value)));
        }, null));
    }

    private void addCycleRow(String label, String displayVal, Runnable onCycle, String hint) {
        rows.add(new RowItem(ROW_H, false, hint, (y, w) -> {
            // The value text gets a trailing marker character, and the row's action runs the cycle
            // directly.
            m_142416_(new OculusRowButton(contentX, y, w, ROW_H, label,
                displayVal + " \u25be", false, false, false, 0, hint, onCycle));
        }, null));
    }

    private void addPickerRow(String label, String displayVal, boolean muted, Runnable onOpen, String hint) {
        rows.add(new RowItem(ROW_H, false, hint, (y, w) -> {
            // Picker rows end their value with a different marker, which OculusRowButton detects
            // through endsWith to colour picker values apart from cycle values.
            m_142416_(new OculusRowButton(contentX, y, w, ROW_H, label,
                displayVal + " \u25b8", false, false, muted, 0, hint, onOpen));
        }, null));
    }

    private void addCollapseRow(String label, Runnable onToggle, String hint) {
        rows.add(new RowItem(ROW_H, false, hint, (y, w) -> {
            // Collapse rows pass muted with an empty value, which OculusRowButton uses to dim the
            // label.
            m_142416_(new OculusRowButton(contentX, y, w, ROW_H, label, "",
                false, false, true, 0, hint, onToggle));
        }, null));
    }

    private void addGhostRow(String label, Runnable onClick, String hint) {
        rows.add(new RowItem(ROW_H, false, hint, (y, w) -> {
            m_142416_(new GhostRowButton(contentX, y, w, ROW_H, label, hint, onClick));
        }, null));
    }

    private void addTextRow(String label, String val, Consumer<String> onChange, String hint) {
        rows.add(new RowItem(ROW_H, false, hint, (y, w) -> {
            // The edit box takes 46% of the row width, clamped to 70..168 px, and is
            // right-aligned; 294 px gives 135 px. The painter recomputes the same width so the
            // label truncates just before the box.
            int boxW = Math.max(70, Math.min(168, w * 46 / 100));
            EditBox box = new EditBox(f_96547_, contentX + w - boxW - 4, y + 2, boxW, 14, Component.m_237113_(label));
            box.m_94199_(4096);
            box.m_94144_(val == null ? "" : val);
            // The responder writes every change straight into the draft. Since there is no
            // rebuild, titles built from this value refresh only on the next relayout.
            box.m_94151_(onChange);
            m_142416_(box);
            activeEditBoxes.add(box);
        }, (g, x, y, w, h, mx, my) -> {
            boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
            g.m_280509_(x, y, x + w, y + h, hov ? -837544416 : SCRIM);
            int boxW = Math.max(70, Math.min(168, w * 46 / 100));
            g.m_280056_(f_96547_, f_96547_.m_92834_(label, Math.max(30, w - boxW - 14)),
                x + 6, y + 5, -1250060, false);
        }));
    }

    private void addIntRow(String label, int val, int min, int max, String unit, IntConsumer onChange, String hint) {
        rows.add(new RowItem(ROW_H, false, hint, (y, w) -> {
            int unitW = unit.isEmpty() ? 0 : f_96547_.m_92895_(unit) + 3;
            int plusX = contentX + w - 4 - unitW - 14;
            int valW = 28;
            int minusX = plusX - valW - 14;
            // Each step passes val minus or plus 1, or 5 when m_96638_() returns true, clamped to
            // min..max, then rebuilds so val is current. For example, val 3 with min 1 and a step
            // of 5 gives 1.
            m_142416_(new StepperBtn(minusX, y + 2, 14, 14, "\u2212", hint, () -> {
                int step = m_96638_() ? 5 : 1;
                onChange.accept(Math.max(min, val - step)); rebuild();
            }));
            m_142416_(new StepperBtn(plusX, y + 2, 14, 14, "+", hint, () -> {
                int step = m_96638_() ? 5 : 1;
                onChange.accept(Math.min(max, val + step)); rebuild();
            }));
        }, (g, x, y, w, h, mx, my) -> {
            boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
            g.m_280509_(x, y, x + w, y + h, hov ? -837544416 : SCRIM);
            int unitW = unit.isEmpty() ? 0 : f_96547_.m_92895_(unit) + 3;
            // These offsets mirror plusX and minusX in the widget builder, so the number is
            // centred in the 28 px gap between the two stepper buttons.
            int rightBlockW = unitW + 14 + 28 + 14 + 8;
            g.m_280056_(f_96547_, f_96547_.m_92834_(label, Math.max(30, w - rightBlockW - 6)),
                x + 6, y + 5, -1250060, false);
            int valCenter = x + w - 4 - unitW - 14 - 14;
            g.m_280137_(f_96547_, Integer.toString(val), valCenter, y + 5, -460545);
            if (!unit.isEmpty()) {
                g.m_280056_(f_96547_, unit, x + w - 4 - unitW + 2, y + 5, -6380872, false);
            }
        }));
    }

    private void addCoordRow(String label, BlockPos pos, Consumer<BlockPos> onChange, String hint) {
        rows.add(new RowItem(ROW_H, false, hint, (y, w) -> {
            int labelW = 10;
            int groupGap = 6;
            // The three boxes share 56% of the row width: for w 294, (164 - 42) / 3 = 40, clamped
            // to 34, giving a stride of 50 and a total of 144 px. The painter recomputes the same
            // numbers to place the X/Y/Z captions.
            int boxW = Math.max(24, Math.min(34, ((w * 56 / 100) - (labelW * 3 + groupGap * 2)) / 3));
            int stride = labelW + boxW + groupGap;
            int totalW = 3 * (labelW + boxW) + 2 * groupGap;
            int startX = contentX + w - totalW - 4;
            // All three boxes share cur, so editing X and then Y yields a position carrying both
            // edits.
            int[] cur = { pos.m_123341_(), pos.m_123342_(), pos.m_123343_() };
            for (int axis = 0; axis < 3; axis++) {
                int a = axis;
                int bx = startX + axis * stride + labelW;
                EditBox eb = new EditBox(f_96547_, bx, y + 2, boxW, 14,
                    Component.m_237113_(axis == 0 ? "X" : axis == 1 ? "Y" : "Z"));
                eb.m_94199_(5);
                eb.m_94144_(Integer.toString(cur[a]));
                eb.m_94151_(s -> {
                    try {
                        // Values clamp to -512..512, so typing 600 stores 512. Unparsable text,
                        // such as a lone minus sign, is ignored. onChange fires only when the
                        // value changes, and nothing rebuilds.
                        int v = Math.max(-512, Math.min(512, Integer.parseInt(s.trim())));
                        if (v != cur[a]) { cur[a] = v; onChange.accept(new BlockPos(cur[0], cur[1], cur[2])); }
                    } catch (NumberFormatException ignored) {}
                });
                m_142416_(eb);
                activeEditBoxes.add(eb);
            }
        }, (g, x, y, w, h, mx, my) -> {
            boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
            g.m_280509_(x, y, x + w, y + h, hov ? -837544416 : SCRIM);
            int labelW = 10;
            int groupGap = 6;
            int boxW = Math.max(24, Math.min(34, ((w * 56 / 100) - (labelW * 3 + groupGap * 2)) / 3));
            int stride = labelW + boxW + groupGap;
            int totalW = 3 * (labelW + boxW) + 2 * groupGap;
            int startX = x + w - totalW - 4;
            g.m_280056_(f_96547_, f_96547_.m_92834_(label, Math.max(28, startX - x - 8)),
                x + 6, y + 5, -1250060, false);
            String[] names = { "X", "Y", "Z" };
            for (int axis = 0; axis < 3; axis++) {
                g.m_280056_(f_96547_, names[axis], startX + axis * stride, y + 5, -6775630, false);
            }
        }));
    }

    /**
     * Commits the JSON box first because the sidebar can call this while the JSON page is shown.
     * Capped at 64 waves. The new wave holds one zombie group at the first spawn location. Ids are
     * renumbered, and the page then moves to the new last wave.
     */
    private void addWave() {
        if (draft == null || !commitJsonBoxIfPresent()) return;
        JsonArray waves = draft.getAsJsonArray("waves");
        if (waves.size() >= 64) { setMsg("\u6700\u591a 64 \u6ce2", true); return; }
        int n = waves.size() + 1;
        JsonObject w = new JsonObject();
        w.addProperty("id", "wave_" + n);
        w.addProperty("name", "\u7b2c " + n + " \u6ce2");
        w.addProperty("start_delay_seconds", 2);
        w.addProperty("rest_seconds", 0);
        JsonObject comp = new JsonObject();
        comp.addProperty("type", "clear");
        w.add("completion", comp);
        JsonArray sp = new JsonArray();
        JsonObject g = new JsonObject();
        g.addProperty("id", "group_1");
        g.addProperty("entity", "minecraft:zombie");
        JsonArray locs = new JsonArray(); locs.add(firstLocationKey()); g.add("locations", locs);
        g.addProperty("count", 3); g.addProperty("max_alive", 3); g.addProperty("batch_size", 1);
        g.addProperty("initial_delay_seconds", 0); g.addProperty("interval_seconds", 2);
        g.addProperty("required_for_completion", true);
        sp.add(g);
        w.add("spawns", sp);
        waves.add(w);
        TrialDefinition.normalizeWaveIds(draft);
        nav = "wave:" + (waves.size() - 1);
        contentScroll = 0;
        setMsg("\u5df2\u65b0\u589e\u7b2c " + waves.size() + " \u6ce2\uff08ID: wave_" + waves.size() + "\uff09", false);
        rebuild();
    }

    private void removeWave(int idx) {
        // The last remaining wave is never removed. nav is clamped afterwards; removing index 3 of
        // four waves lands on wave:2. Ids are renumbered after the removal.
        JsonArray waves = draft.getAsJsonArray("waves"); if (waves.size() <= 1) return;
        waves.remove(idx); TrialDefinition.normalizeWaveIds(draft);
        nav = "wave:" + Math.min(idx, waves.size() - 1); contentScroll = 0;
        setMsg("\u5df2\u5220\u9664\u8be5\u6ce2\u6b21\u5e76\u91cd\u6574\u7f16\u53f7", false); rebuild();
    }

    private void moveWave(int idx, int delta) {
        JsonArray waves = draft.getAsJsonArray("waves");
        // Moves outside 0..size-1 do nothing. Otherwise the two elements swap, ids are renumbered,
        // and the page follows the moved wave.
        int next = idx + delta;
        if (next < 0 || next >= waves.size()) return;
        JsonElement tmp = waves.get(idx); waves.set(idx, waves.get(next)); waves.set(next, tmp);
        TrialDefinition.normalizeWaveIds(draft); nav = "wave:" + next;
        setMsg("\u5df2\u79fb\u81f3\u7b2c " + (next + 1) + " \u6ce2\uff08ID \u5df2\u540c\u6b65\u4e3a wave_" + (next + 1) + "\uff09", false); rebuild();
    }

    private void configureTrigger(String type) {
        JsonObject t = draft.getAsJsonObject("trigger");
        // Clears point, area and follow_arena before setting up the new type. player_enter follows
        // the arena by default and altar gets a point at (0,0,-4). The offering is dropped for
        // types that cannot use it.
        t.addProperty("type", type); t.remove("point"); t.remove("area"); t.remove("follow_arena");
        if ("player_enter".equals(type)) t.addProperty("follow_arena", true);
        if ("altar".equals(type)) { JsonObject p = new JsonObject(); p.add("offset", TrialTool.pos(new BlockPos(0, 0, -4))); t.add("point", p); }
        if (!"interact".equals(type) && !"altar".equals(type)) t.remove("offering");
    }

    private void openRegistry(boolean entity, Consumer<String> onPick) {
        // Refuses while an open or apply reply is pending. The picker receives this screen as its
        // parent and reports the chosen id to onPick.
        if (!submittedAction.isEmpty()) { setMsg("\u6b63\u5728\u7b49\u5f85\u4fdd\u5b58\u7ed3\u679c\uff0c\u8bf7\u7a0d\u5019", true); return; }
        this.f_96541_.m_91152_(new TrialRegistryScreen(this, entity, onPick));
    }
    private void openLoot(boolean preferEquip, boolean allowClear, Consumer<String> onPick) {
        if (!submittedAction.isEmpty()) { setMsg("\u6b63\u5728\u7b49\u5f85\u4fdd\u5b58\u7ed3\u679c\uff0c\u8bf7\u7a0d\u5019", true); return; }
        this.f_96541_.m_91152_(TrialRegistryScreen.forLootTable(this,
            TrialClientEvents.lootTables(), preferEquip, allowClear, onPick));
    }

    /**
     * Builds one choice per spawn location in key order, numbered from 1. The coordinate text is
     * the offset JSON, or a fixed marker for box locations. A group without a locations array
     * starts with every key ticked, and the result always writes an explicit array.
     */
    private void openLocationsPicker(JsonObject spawnObj) {
        JsonObject locs = draft.getAsJsonObject("spawn_locations");
        List<TrialLocationsScreen.Choice> choices = new ArrayList<>();
        int i = 0;
        for (String key : locs.keySet()) {
            i++;
            JsonObject o = locs.getAsJsonObject(key);
            String custom = str(o, "name", "");
            String title = custom.isEmpty() ? "\u5237\u602a\u70b9 " + i + " (" + key + ")" : custom;
            String coord = o.has("offset") ? o.get("offset").toString() : "\u533a\u57df";
            choices.add(new TrialLocationsScreen.Choice(key, title, coord));
        }
        List<String> current = new ArrayList<>();
        if (spawnObj.has("locations") && spawnObj.get("locations").isJsonArray())
            for (JsonElement e : spawnObj.getAsJsonArray("locations")) current.add(e.getAsString());
        else current.addAll(locs.keySet());
        this.f_96541_.m_91152_(new TrialLocationsScreen(this, choices, current, next -> {
            JsonArray arr = new JsonArray();
            next.forEach(arr::add); spawnObj.add("locations", arr); rebuild();
        }));
    }

    /**
     * Returns true when there is no box. Otherwise the text must be a JSON object that
     * TrialDefinition.parse accepts, and draft becomes the parsed JSON. Any RuntimeException puts
     * its message in the footer and returns false, so callers stop.
     */
    private boolean commitJsonBoxIfPresent() {
        if (jsonBox == null) return true;
        try {
            JsonElement parsed = JsonParser.parseString(jsonBox.m_239249_());
            if (!parsed.isJsonObject()) throw new IllegalArgumentException("JSON \u9700\u8981\u5bf9\u8c61");
            JsonObject replacement = TrialDefinition.parse(parsed.toString()).json();
            // A replacement that differs from the current draft invalidates the reward stash.
            if (!replacement.equals(draft)) disabledRewards = null;
            draft = replacement; pendingJsonText = null; return true;
        } catch (RuntimeException e) {
            setMsg("JSON \u683c\u5f0f\u9519\u8bef\uff1a" + e.getMessage(), true); return false;
        }
    }

    /**
     * Commits the box, validates the draft locally, and sends it as PRETTY text. A validation
     * failure only sets the message; nothing is sent.
     */
    private void apply() {
        if (!commitJsonBoxIfPresent()) return;
        try { TrialDefinition.parse(draft.toString()); send("apply", PRETTY.toJson(draft)); }
        catch (RuntimeException e) { setMsg(e.getMessage(), true); }
    }
    /**
     * Refuses while changes are unsaved. Wave 0 sends an empty payload and any later wave sends
     * its index as text, so test(0) and the footer button send the same request.
     */
    private void test(int startWave) {
        if (changed()) { setMsg("\u8bf7\u5148\u70b9\u201c\u5e94\u7528\u201d\u4fdd\u5b58\u8349\u7a3f\uff0c\u518d\u6d4b\u8bd5", true); return; }
        send("test", startWave > 0 ? Integer.toString(startWave) : "");
    }
    private void reload() {
        // With unsaved changes a confirmation comes first. Either answer returns to this screen,
        // and only a discard sends open, whose reply replaces the draft through receive.
        if (changed()) this.f_96541_.m_91152_(new Confirmation(this, discard -> {
            this.f_96541_.m_91152_(this);
            if (discard) send("open", "");
        }, Component.m_237113_("\u91cd\u65b0\u8bfb\u53d6\u5e76\u653e\u5f03\u8349\u7a3f\uff1f"),
            Component.m_237113_("\u672a\u5e94\u7528\u7684\u4fee\u6539\u5c06\u88ab\u670d\u52a1\u5668\u914d\u7f6e\u66ff\u6362\u3002")));
        else send("open", "");
    }
    private void confirmReset() {
        // Always asks for confirmation. Either answer returns to this screen before any reset is
        // sent.
        this.f_96541_.m_91152_(new Confirmation(this, reset -> {
            this.f_96541_.m_91152_(this);
            if (reset) send("reset", "");
        }, Component.m_237113_("\u91cd\u7f6e\u8bd5\u70bc\u8fdb\u5ea6\uff1f"),
            Component.m_237113_("\u5f53\u524d\u8bd5\u70bc\u5c06\u505c\u6b62\uff0c\u5b8c\u6210\u8bb0\u5f55\u548c\u51b7\u5374\u5c06\u6e05\u9664\uff1b\u8bbe\u8ba1\u914d\u7f6e\u4fdd\u7559\u3002")));
    }

    private void exchange(boolean importing) {
        try {
            if (importing) {
                // Import reads text from f_91068_ with m_90876_ and must pass
                // TrialDefinition.parse; the result replaces the draft and clears the stash, the
                // carried box text and the box itself. The copy branch writes PRETTY text to the
                // same object with m_90911_, so a copy and then an import round-trips.
                TrialDefinition def = TrialDefinition.parse(f_96541_.f_91068_.m_90876_());
                draft = def.json(); disabledRewards = null; pendingJsonText = null; jsonBox = null;
                contentScroll = 0;
                setMsg("\u5df2\u5bfc\u5165\u8349\u7a3f\uff1b\u70b9\u51fb\u53f3\u4e0b\u89d2\u201c\u5e94\u7528\u201d\u540e\u751f\u6548", false); rebuild();
            } else if (commitJsonBoxIfPresent()) {
                f_96541_.f_91068_.m_90911_(PRETTY.toJson(draft));
                setMsg("\u5b8c\u6574 JSON \u5df2\u590d\u5236\u5230\u526a\u8d34\u677f", false);
            }
        } catch (RuntimeException e) { setMsg(e.getMessage(), true); }
    }

    private void exportFile() {
        if (!commitJsonBoxIfPresent()) return;
        try {
            TrialDefinition def = TrialDefinition.parse(draft.toString());
            Path dir = f_96541_.f_91069_.toPath().resolve("goeticlegacy/trials");
            Files.createDirectories(dir);
            // The file name embeds the current millisecond time. CREATE_NEW means an existing file
            // with that name fails instead of being overwritten, and the failure shows as the
            // error message. The written text is def.text(), not the PRETTY draft.
            Path file = dir.resolve("trial-" + System.currentTimeMillis() + ".json");
            Files.writeString(file, def.text(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            setMsg("\u5df2\u5bfc\u51fa\uff1a" + file.getFileName(), false);
        } catch (Exception e) { setMsg("\u4fdd\u5b58\u5931\u8d25\uff1a" + e.getMessage(), true); }
    }

    /**
     * True when the compact draft differs from saved, or when the JSON box text no longer equals
     * PRETTY(draft), so unsaved typing in the box also counts.
     */
    private boolean changed() {
        return draft != null && (!draft.toString().equals(saved)
            || jsonBox != null && !jsonBox.m_239249_().equals(PRETTY.toJson(draft)));
    }
    /**
     * Combines the compact draft and the box text with a NUL separator, so an edit to either one
     * changes the stamp.
     */
    private String draftStamp() {
        return (draft == null ? "" : draft.toString()) + "\0" + (jsonBox == null ? "" : jsonBox.m_239249_());
    }
    private void send(String action, String payload) {
        // Nothing is sent while the tool id equals TrialNetwork.NO_TOOL. open and apply are
        // refused while another of them is pending and otherwise record the stamp and action.
        // Other actions, such as read, test, stop and reset, are sent without that bookkeeping.
        if (tool.equals(TrialNetwork.NO_TOOL)) {
            setMsg("\u8c03\u8bd5\u68d2\u6b63\u5728\u540c\u6b65\uff0c\u8bf7\u5173\u95ed\u540e\u91cd\u8bd5", true); return;
        }
        if (action.equals("apply") || action.equals("open")) {
            if (!submittedAction.isEmpty()) { setMsg("\u6b63\u5728\u7b49\u5f85\u4e0a\u4e00\u6b21\u8bfb\u53d6\u6216\u4fdd\u5b58\u7ed3\u679c", true); return; }
            submittedDraft = draftStamp(); submittedAction = action;
        }
        TrialNetwork.CHANNEL.sendToServer(new TrialNetwork.Action(
            hand, slot, tool, binding, target, revision, action, payload));
    }
    public void receive(TrialNetwork.View view) {
        // Replies for another hand, slot, tool or target are dropped. read only refreshes
        // serverStatus. Any other action besides open and apply updates the status and message and
        // rebuilds so the footer reflects it.
        if (view.hand() != hand || view.slot() != slot
            || !tool.equals(view.tool()) || !Objects.equals(target, view.target())) return;
        if (view.action().equals("read")) { serverStatus = view.message(); return; }
        if (!view.action().equals("open") && !view.action().equals("apply")) {
            serverStatus = view.message();
            setMsg(view.message(), !view.accepted());
            rebuild();
            return;
        }
        // Only the reply to the pending request is used, and it clears the pending state. A
        // rejection shows the server message and leaves draft, saved and revision untouched.
        if (!view.action().equals(submittedAction)) return;
        submittedAction = "";
        if (!view.accepted()) { setMsg(view.message(), true); return; }
        serverStatus = view.message();
        // When the stamp differs, the user edited after submitting. revision and saved advance but
        // the local draft is kept, so changed() still reports the newer edits against the
        // just-saved version.
        if (!draftStamp().equals(submittedDraft)) {
            revision = view.revision();
            saved = JsonParser.parseString(view.json()).toString();
            setMsg("\u5df2\u4fdd\u5b58\uff1b\u4fdd\u7559\u4e86\u63d0\u4ea4\u540e\u7ee7\u7eed\u7f16\u8f91\u7684\u8349\u7a3f", false);
            return;
        }
        // Otherwise the server JSON becomes both draft and saved. The stash, the carried text and
        // the box are discarded; an accepted open clears the message and an accepted apply shows a
        // success message.
        try {
            draft = JsonParser.parseString(view.json()).getAsJsonObject();
            saved = draft.toString(); revision = view.revision();
            disabledRewards = null; pendingJsonText = null; jsonBox = null;
            setMsg(view.action().equals("apply") ? "\u914d\u7f6e\u5df2\u6821\u9a8c\u5e76\u4fdd\u5b58" : "", false); rebuild();
        } catch (RuntimeException e) { setMsg("\u65e0\u6cd5\u8bfb\u53d6\u914d\u7f6e\uff1a" + e.getMessage(), true); }
    }
    /**
     * A null text becomes empty. The message persists until replaced and outranks hover hints in
     * the footer.
     */
    private void setMsg(String text, boolean err) { message = text == null ? "" : text; messageIsError = err; }

    @Override
    public void m_86600_() {
        // Closes the screen by setting it to null when the player or f_91073_ is null, the
        // player's m_6084_() is false, TrialTool.allowed fails, the slot rule from the constructor
        // gives another slot, or the stack's id, binding or bound position differ.
        if (f_96541_.f_91074_ == null || f_96541_.f_91073_ == null || !f_96541_.f_91074_.m_6084_()
            || !TrialTool.allowed(f_96541_.f_91074_)
            || slot != (hand == InteractionHand.MAIN_HAND
            ? f_96541_.f_91074_.m_150109_().f_35977_ : 40)
            || !tool.equals(TrialTool.id(f_96541_.f_91074_.m_21120_(hand)))
            || !binding.equals(TrialTool.binding(f_96541_.f_91074_.m_21120_(hand)))
            || !Objects.equals(target, TrialTool.boundPos(f_96541_.f_91074_.m_21120_(hand)))) {
            f_96541_.m_91152_(null);
            return;
        }
        // Every 40th call sends read once a draft exists. Each visible edit box then gets
        // m_94120_.
        if (++poll % 40 == 0 && draft != null) send("read", "");
        activeEditBoxes.forEach(EditBox::m_94120_);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Wheel over the sidebar moves one slot per notch, whatever the size of delta.
        if (x >= pad && x <= pad + sidebarW && y >= contentTop && y <= contentBottom) {
            int visibleSlots = Math.max(1, (contentBottom - contentTop) / 16);
            int next = Math.max(0, Math.min(Math.max(0, sidebarItems.size() - visibleSlots),
                sidebarScroll - (int) Math.signum(delta)));
            if (next != sidebarScroll) { sidebarScroll = next; rebuild(); }
            return true;
        }
        // Content scrolls 36 px per notch and only when no JSON box exists; on the JSON page the
        // event falls through to super. A 300 px column in a 200 px view takes three notches to
        // move from 0 to 100.
        if ((jsonBox == null && draft != null) && x >= contentX && y >= contentTop && y <= contentBottom) {
            int totalH = 0; for (RowItem r : rows) totalH += r.height;
            int viewH = Math.max(18, contentBottom - contentTop);
            int next = Math.max(0, Math.min(Math.max(0, totalH - viewH),
                contentScroll - (int) Math.signum(delta) * 36));
            if (next != contentScroll) { contentScroll = next; rebuild(); }
            return true;
        }
        return super.m_6050_(x, y, delta);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 1207959552);
        // hoverHint is reset each frame. Row painters set it first, then the buttons drawn by
        // super overwrite it. The footer text is painted after super so it sees the final value.
        hoverHint = "";

        g.m_280509_(pad, contentTop, pad + sidebarW, contentBottom, SCRIM);
        int visibleSlots = Math.max(1, (contentBottom - contentTop) / 16);
        for (int i = sidebarScroll; i < Math.min(sidebarItems.size(), sidebarScroll + visibleSlots); i++) {
            SidebarItem item = sidebarItems.get(i);
            // Draws the group captions that buildSidebar skipped, using the same slot arithmetic,
            // with an underline as wide as the caption.
            if (item.isGroup) {
                int iy = contentTop + (i - sidebarScroll) * 16;
                g.m_280056_(f_96547_, item.label, pad + 6, iy + 5, -1648897, false);
                int uw = f_96547_.m_92895_(item.label);
                g.m_280509_(pad + 6, iy + 14, pad + 6 + uw, iy + 15, 1726404351);
            }
        }

        if (draft == null) {
            g.m_280509_(contentX, contentTop, contentX + contentW, contentBottom, SCRIM);
            g.m_280137_(f_96547_, message, contentX + contentW / 2, contentTop + 28,
                messageIsError ? -219739 : -2039056);
        } else if (!"json".equals(nav)) {
            int totalH = 0; for (RowItem r : rows) totalH += r.height;
            int viewH = Math.max(18, contentBottom - contentTop);
            int rowAreaW = contentW - (totalH > viewH ? 7 : 0);
            int curY = contentTop - contentScroll;
            // Repeats the walk in buildRowsForNav exactly, so painters and hover hints cover the
            // same rows that received widgets.
            for (RowItem item : rows) {
                int nextY = curY + item.height;
                if (curY >= contentTop && nextY <= contentBottom) {
                    if (item.customPainter != null)
                        item.customPainter.paint(g, contentX, curY, rowAreaW, item.height, mx, my);
                    if (!item.isGap && !item.hint.isEmpty() &&
                        mx >= contentX && mx < contentX + rowAreaW && my >= curY && my < nextY)
                        hoverHint = item.hint;
                }
                curY = nextY;
            }
            if (totalH > viewH) {
                int tx = contentX + contentW - 5;
                g.m_280509_(tx, contentTop, tx + 4, contentBottom, -2013265920);
                // The thumb height is viewH squared over totalH, at least 12. With viewH 200,
                // totalH 400 and scroll 100, the thumb is 100 px tall, starting 50 px below
                // contentTop.
                int thumbH = Math.max(12, viewH * viewH / totalH);
                int thumbY = contentTop + (viewH - thumbH) * contentScroll / Math.max(1, totalH - viewH);
                g.m_280509_(tx, thumbY, tx + 4, thumbY + thumbH, -858203930);
            }
        }
        super.m_88315_(g, mx, my, partialTick);

        // The footer strip ends 4 px left of the leftmost button whose y equals footerY, which
        // matches only footer buttons, not the JSON page buttons at contentTop.
        int btnsStartX = this.f_96543_ - pad;
        for (GuiEventListener child : this.m_6702_()) {
            if (child instanceof FlatActionButton fab && fab.m_252907_() == footerY) {
                btnsStartX = Math.min(btnsStartX, fab.m_252754_());
            }
        }
        int stripW = Math.max(40, btnsStartX - pad - 4);
        g.m_280509_(pad, footerY, pad + stripW, footerY + 18, SCRIM);
        String leftText; int leftColor;
        // Precedence is message, then hover hint, then server status. Messages persist, so hover
        // hints show only while the message is empty, for example after an accepted open cleared
        // it.
        if (!message.isEmpty()) {
            leftText = message;
            leftColor = messageIsError ? -219739 : -7934036;
        } else if (!hoverHint.isEmpty()) {
            leftText = hoverHint;
            leftColor = -2565400;
        } else {
            String base = serverStatus.isEmpty() ? "\u5c31\u7eea" : serverStatus;
            leftText = base + (changed() ? " \u00b7 \u6709\u672a\u4fdd\u5b58\u6539\u52a8" : "");
            leftColor = changed() ? -1452545 : -3618088;
        }
        g.m_280056_(f_96547_, f_96547_.m_92834_(leftText, Math.max(20, stripW - 10)),
            pad + 5, footerY + 5, leftColor, false);
    }

    /**
     * Sidebar button. f_93623_ carries the enabled flag set by buildSidebar, and disabled entries
     * are drawn in the dim colour. The label is truncated to leave room for the badge, which is
     * drawn in the entry's accent colour at the right edge.
     */
    private final class SidebarButton extends Button {
        private final String badge;
        private final boolean selected;
        private final int accent;
        private final String hint;
        SidebarButton(int x, int y, int w, int h, String label, String badge,
                      boolean selected, int accent, String hint, Runnable action) {
            super(x, y, w, h, Component.m_237113_(label), b -> action.run(), f_252438_);
            this.badge = badge; this.selected = selected; this.accent = accent; this.hint = hint;
        }
        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            if (f_93622_ && !hint.isEmpty()) hoverHint = hint;
            if (selected) {
                g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 617118975);
                g.m_280509_(m_252754_(), m_252907_() + 1, m_252754_() + 2, m_252907_() + f_93619_ - 1, accent);
            } else if (f_93622_ && f_93623_) {
                g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 385875967);
            }
            int badgeW = badge.isEmpty() ? 0 : TrialScreen.this.f_96547_.m_92895_(badge) + 5;
            String txt = TrialScreen.this.f_96547_.m_92834_(
                m_6035_().getString(), Math.max(20, f_93618_ - 12 - badgeW));
            int col = !f_93623_ ? -10065800
                : selected || f_93622_ ? -1 : -3749674;
            g.m_280056_(TrialScreen.this.f_96547_, txt, m_252754_() + 7, m_252907_() + 4, col, false);
            if (!badge.isEmpty())
                g.m_280056_(TrialScreen.this.f_96547_, badge, m_252754_() + f_93618_ - badgeW, m_252907_() + 4, accent, false);
        }
    }

    /**
     * Shared button for toggle, cycle, picker and collapse rows. Room is reserved on the right for
     * the check box (toggles) and the value text, capped at half the width; the label is truncated
     * to what remains.
     */
    private final class OculusRowButton extends Button {
        private final String rightVal;
        private final boolean checked;
        private final boolean isToggle;
        private final boolean mutedVal;
        private final int leftAccent;
        private final String hint;
        OculusRowButton(int x, int y, int w, int h, String label, String rightVal,
                        boolean checked, boolean isToggle, boolean mutedVal,
                        int leftAccent, String hint, Runnable action) {
            super(x, y, w, h, Component.m_237113_(label), b -> action.run(), f_252438_);
            this.rightVal = rightVal; this.checked = checked; this.isToggle = isToggle;
            this.mutedVal = mutedVal; this.leftAccent = leftAccent; this.hint = hint;
        }
        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            if (f_93622_ && !hint.isEmpty()) hoverHint = hint;
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_,
                f_93622_ ? -837281242 : SCRIM);
            if (leftAccent != 0)
                g.m_280509_(m_252754_(), m_252907_(), m_252754_() + 2, m_252907_() + f_93619_, leftAccent);
            int rightSpace = isToggle ? 18 : 6;
            if (!rightVal.isEmpty())
                rightSpace += Math.min(f_93618_ / 2, TrialScreen.this.f_96547_.m_92895_(rightVal)) + 8;
            String lbl = TrialScreen.this.f_96547_.m_92834_(
                m_6035_().getString(), Math.max(24, f_93618_ - rightSpace - 8));
            // The label is dimmed only when mutedVal is set and rightVal is empty, the combination
            // addCollapseRow uses.
            g.m_280056_(TrialScreen.this.f_96547_, lbl, m_252754_() + 6, m_252907_() + 5,
                mutedVal && rightVal.isEmpty() ? -6117698 : -1250060, false);
            if (isToggle) {
                int bx = m_252754_() + f_93618_ - 16, by = m_252907_() + 4;
                g.m_280509_(bx, by, bx + 10, by + 10, -571806988);
                g.m_280509_(bx + 1, by + 1, bx + 9, by + 9, -16119022);
                if (checked)
                    g.m_280509_(bx + 2, by + 2, bx + 8, by + 8, ACCENT);
                if (!rightVal.isEmpty()) {
                    String note = TrialScreen.this.f_96547_.m_92834_(rightVal, f_93618_ / 2 - 20);
                    g.m_280056_(TrialScreen.this.f_96547_, note,
                        bx - TrialScreen.this.f_96547_.m_92895_(note) - 5, m_252907_() + 5, -6775888, false);
                }
            } else if (!rightVal.isEmpty()) {
                String val = TrialScreen.this.f_96547_.m_92834_(rightVal, Math.max(30, f_93618_ / 2));
                // Muted values use the muted colour; values ending in the picker marker get the
                // picker colour; the rest use the plain colour.
                int vCol = mutedVal ? -6907472 : rightVal.endsWith("\u25b8") ? -1452545 : -1;
                g.m_280056_(TrialScreen.this.f_96547_, val,
                    m_252754_() + f_93618_ - TrialScreen.this.f_96547_.m_92895_(val) - 6, m_252907_() + 5, vCol, false);
            }
        }
    }

    /**
     * Full-width add row with thin top and bottom lines and a centred label. Like every button
     * here, it publishes its hint when f_93622_ is true.
     */
    private final class GhostRowButton extends Button {
        private final String hint;
        GhostRowButton(int x, int y, int w, int h, String label, String hint, Runnable action) {
            super(x, y, w, h, Component.m_237113_(label), b -> action.run(), f_252438_);
            this.hint = hint;
        }
        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            if (f_93622_ && !hint.isEmpty()) hoverHint = hint;
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_,
                f_93622_ ? 650673407 : -1727658229);
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, 654311423);
            g.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_, 654311423);
            g.m_280653_(TrialScreen.this.f_96547_, m_6035_(),
                m_252754_() + f_93618_ / 2, m_252907_() + 5, f_93622_ ? -1 : -3629313);
        }
    }

    /**
     * Small text-like button in section headers; danger actions get a distinct colour and hover
     * fill.
     */
    private final class MiniLinkButton extends Button {
        private final boolean danger;
        private final String hint;
        MiniLinkButton(int x, int y, int w, int h, String label,
                       boolean danger, String hint, Runnable action) {
            super(x, y, w, h, Component.m_237113_(label), b -> action.run(), f_252438_);
            this.danger = danger; this.hint = hint;
        }
        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            if (f_93622_ && !hint.isEmpty()) hoverHint = hint;
            if (f_93622_)
                g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_,
                    danger ? 1155284043 : SCRIM_HOVER);
            int col = danger ? (f_93622_ ? -1 : -219739)
                : f_93622_ ? -1 : -3623448;
            g.m_280653_(TrialScreen.this.f_96547_, m_6035_(),
                m_252754_() + f_93618_ / 2, m_252907_() + 3, col);
        }
    }

    /**
     * 14 px button used by the integer rows for their two step directions.
     */
    private final class StepperBtn extends Button {
        private final String hint;
        StepperBtn(int x, int y, int w, int h, String label, String hint, Runnable action) {
            super(x, y, w, h, Component.m_237113_(label), b -> action.run(), f_252438_);
            this.hint = hint;
        }
        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            if (f_93622_ && !hint.isEmpty()) hoverHint = hint;
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_,
                f_93622_ ? 1439202559 : 385875967);
            g.m_280653_(TrialScreen.this.f_96547_, m_6035_(),
                m_252754_() + f_93618_ / 2, m_252907_() + 3, -1);
        }
    }

    /**
     * First spawn location key in object order, or "start" when there are none; new groups, waves
     * and bosses use it as their only location.
     */
    private String firstLocationKey() {
        JsonObject locs = draft.getAsJsonObject("spawn_locations");
        return locs == null || locs.size() == 0 ? "start" : locs.keySet().iterator().next();
    }
    /**
     * Custom template name if set, else the registry name of its entity. An unknown key is
     * returned as is.
     */
    private String templateDisplay(String key) {
        JsonObject tmpls = draft.has("mob_templates") && draft.get("mob_templates").isJsonObject()
            ? draft.getAsJsonObject("mob_templates") : null;
        if (tmpls != null && tmpls.has(key)) {
            JsonObject o = tmpls.getAsJsonObject(key);
            String custom = str(o, "name", "");
            return custom.isEmpty() ? TrialRegistryScreen.name(true, str(o, "entity", key)) : custom;
        }
        return key;
    }
    /**
     * A group with a non-null locations array listing at least as many entries as there are
     * locations is summarised as all of them. Otherwise names are joined; unnamed keys show their
     * 1-based position, so with keys [a,b,c] and [c] the result shows 3. A missing or JSON-null
     * array also counts as all.
     */
    private String locationsSummary(JsonObject spawnObj) {
        JsonObject all = draft.getAsJsonObject("spawn_locations");
        if (spawnObj.has("locations") && !spawnObj.get("locations").isJsonNull()) {
            JsonArray arr = spawnObj.getAsJsonArray("locations");
            if (arr.size() >= all.size()) return "\u5168\u90e8 " + all.size() + " \u4e2a\u5237\u602a\u70b9";
            List<String> names = new ArrayList<>();
            List<String> keys = new ArrayList<>(all.keySet());
            for (JsonElement e : arr) {
                String k = e.getAsString();
                JsonObject o = all.has(k) ? all.getAsJsonObject(k) : null;
                String custom = o != null ? str(o, "name", "") : "";
                names.add(custom.isEmpty() ? "\u70b9" + (keys.indexOf(k) + 1) : custom);
            }
            return String.join("\u3001", names);
        }
        return "\u5168\u90e8 " + all.size() + " \u4e2a\u5237\u602a\u70b9";
    }
    /**
     * Scans every wave's groups and boss for a template field equal to key.
     */
    private boolean isTemplateReferenced(String key) {
        for (JsonElement we : draft.getAsJsonArray("waves")) {
            JsonObject w = we.getAsJsonObject();
            if (w.has("spawns")) for (JsonElement se : w.getAsJsonArray("spawns")) {
                if (key.equals(str(se.getAsJsonObject(), "template", ""))) return true;
            }
            if (w.has("boss") && w.get("boss").isJsonObject()
                && key.equals(str(w.getAsJsonObject("boss"), "template", ""))) return true;
        }
        return false;
    }
    /**
     * Scans every wave's group and boss locations arrays for key. Groups without a locations array
     * do not count as referencing anything.
     */
    private boolean isLocationReferenced(String key) {
        for (JsonElement we : draft.getAsJsonArray("waves")) {
            JsonObject w = we.getAsJsonObject();
            if (w.has("spawns")) for (JsonElement se : w.getAsJsonArray("spawns")) {
                JsonObject s = se.getAsJsonObject();
                if (s.has("locations")) for (JsonElement le : s.getAsJsonArray("locations"))
                    if (key.equals(le.getAsString())) return true;
            }
            if (w.has("boss") && w.get("boss").isJsonObject()) {
                JsonObject b = w.getAsJsonObject("boss");
                if (b.has("locations")) for (JsonElement le : b.getAsJsonArray("locations"))
                    if (key.equals(le.getAsString())) return true;
            }
        }
        return false;
    }

    /**
     * Drops the namespace: minecraft:chests/simple_dungeon becomes chests/simple_dungeon. A null
     * or blank id gives a fixed placeholder.
     */
    private static String shortLoot(String id) {
        if (id == null || id.isBlank()) return "\u672a\u8bbe\u7f6e";
        int c = id.indexOf(':');
        return c >= 0 ? id.substring(c + 1) : id;
    }
    /**
     * Unknown values fall to the default label, matching the cycles that treat unknown values as a
     * fresh start.
     */
    private static String themeLabel(String v) {
        return switch (v) {
            case "soul" -> "\u51a5\u9b42\u9752\u7130"; case "void" -> "\u865a\u7a7a\u8bd5\u70bc";
            case "vanilla" -> "\u539f\u7248\u7cbe\u81f4"; case "none" -> "\u9759\u9ed8\u5173\u95ed"; default -> "\u79d8\u6cd5\u7d2b\u91d1";
        };
    }
    private static String triggerLabel(String v) {
        return switch (v) {
            case "player_enter" -> "\u8fdb\u5165\u533a\u57df\u5f00\u542f";
            case "redstone" -> "\u7ea2\u77f3\u4fe1\u53f7"; case "altar" -> "\u53f3\u952e\u8fdc\u7aef\u796d\u575b";
            default -> "\u53f3\u952e\u5237\u602a\u7b3c";
        };
    }
    private static String gamemodeLabel(String v) {
        return switch (v) { case "survival" -> "\u4ec5\u751f\u5b58"; case "adventure" -> "\u4ec5\u5192\u9669"; default -> "\u751f\u5b58\u4e0e\u5192\u9669"; };
    }
    private static String repeatLabel(String v) {
        return switch (v) { case "cooldown" -> "\u51b7\u5374\u540e\u91cd\u5f00";
            case "manual" -> "\u624b\u52a8\u91cd\u7f6e\u91cd\u5f00"; default -> "\u4ec5\u5b8c\u6210\u4e00\u6b21"; };
    }
    private static String allocationLabel(String v) {
        return "per_participant".equals(v) ? "\u6bcf\u4f4d\u53c2\u4e0e\u8005\u4e00\u4efd" : "\u5168\u961f\u5171\u4eab\u4e00\u4efd";
    }
    private static String placementLabel(String v) {
        return switch (v) {
            case "grounded" -> "\u9700\u5b9e\u4f53\u5730\u9762";
            case "collision_only" -> "\u4ec5\u9632\u5361\u5899";
            case "natural" -> "\u81ea\u7136\u751f\u6210\u6761\u4ef6";
            default -> "\u8ddf\u968f\u9ed8\u8ba4";
        };
    }
    private static String completionLabel(String v) {
        return switch (v) {
            case "survive" -> "\u575a\u6301\u6307\u5b9a\u65f6\u95f4";
            case "clear_and_time" -> "\u51fb\u6740\u5e76\u575a\u6301\u65f6\u95f4";
            default -> "\u51fb\u8d25\u5168\u90e8\u76ee\u6807";
        };
    }
    /**
     * Survival and adventure together give both, survival alone gives survival, and anything else,
     * including a missing or empty array, reads as adventure.
     */
    private static String gamemodeChoice(JsonObject part) {
        boolean s = false, a = false;
        if (part != null && part.has("gamemodes") && part.get("gamemodes").isJsonArray())
            for (JsonElement e : part.getAsJsonArray("gamemodes")) {
                if ("survival".equals(e.getAsString())) s = true;
                if ("adventure".equals(e.getAsString())) a = true;
            }
        return s && a ? "both" : s ? "survival" : "adventure";
    }
    /**
     * Smallest n from 1 whose prefix+n key is free, so gaps are refilled: with only mob_2 present
     * the result is mob_1.
     */
    private static String nextMapId(JsonObject map, String prefix) {
        int n = 1; while (map.has(prefix + n)) n++; return prefix + n;
    }
    /**
     * Same rule applied to the id fields of array elements; elements without an id are ignored.
     */
    private static String nextArrayId(JsonArray arr, String prefix) {
        Set<String> used = new HashSet<>();
        for (JsonElement e : arr)
            if (e.isJsonObject() && e.getAsJsonObject().has("id"))
                used.add(e.getAsJsonObject().get("id").getAsString());
        int n = 1; while (used.contains(prefix + n)) n++; return prefix + n;
    }
    /**
     * Any JSON primitive is returned as text, numbers and booleans included; nulls, objects and
     * arrays give the default.
     */
    private static String str(JsonObject o, String key, String def) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive()
            ? o.get(key).getAsString() : def;
    }
    /**
     * Only JSON numbers count, and they are rounded, so 2.6 reads as 3. A numeric string gives the
     * default.
     */
    private static int numInt(JsonObject o, String key, int def) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive()
            && o.get(key).getAsJsonPrimitive().isNumber()
            ? (int) Math.round(o.get(key).getAsDouble()) : def;
    }
    /**
     * Only real JSON booleans count; the string "true" gives the default.
     */
    private static boolean bool(JsonObject o, String key, boolean def) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive()
            && o.get(key).getAsJsonPrimitive().isBoolean() ? o.get(key).getAsBoolean() : def;
    }
    /**
     * Needs an array of exactly three elements; anything else gives the default.
     */
    private static BlockPos readPos(JsonElement e, BlockPos def) {
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != 3) return def;
        JsonArray a = e.getAsJsonArray();
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    /**
     * Button for the footer and the JSON page. primary, danger and f_93623_ choose the fill, and a
     * hover underline shows only while the button is enabled.
     */
    private final class FlatActionButton extends Button {
        private final boolean primary;
        private final boolean danger;
        private final String hint;
        FlatActionButton(int x, int y, int w, int h, String label, boolean primary,
                         boolean danger, String hint, Runnable action) {
            super(x, y, w, h, Component.m_237113_(label), b -> action.run(), f_252438_);
            this.primary = primary; this.danger = danger; this.hint = hint;
        }
        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            if (f_93622_ && !hint.isEmpty()) hoverHint = hint;
            // A label starting with the same text as the apply label in buildBottomBar is
            // highlighted whenever changed() is true, and its star is recomputed at paint time, so
            // the apply button stays current between rebuilds.
            boolean highlightPrimary = primary
                || m_6035_().getString().startsWith("\u5e94\u7528") && TrialScreen.this.changed();
            int bg;
            if (!f_93623_)            bg = 1996883723;
            else if (highlightPrimary) bg = f_93622_ ? -425700120 : -864272702;
            else if (danger)        bg = f_93622_ ? -857981877 : -1433788886;
            else                    bg = f_93622_ ? 822083583 : SCRIM;
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, bg);
            if (f_93622_ && f_93623_)
                g.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_,
                    danger ? -495247 : ACCENT);
            int col = !f_93623_ ? -10065798 : -1;
            String txt = m_6035_().getString().startsWith("\u5e94\u7528")
                ? (TrialScreen.this.changed() ? "\u5e94\u7528*" : "\u5e94\u7528") : m_6035_().getString();
            g.m_280137_(TrialScreen.this.f_96547_, txt, m_252754_() + f_93618_ / 2, m_252907_() + 5, col);
        }
    }

    @Override
    public void m_7379_() {
        // With unsaved changes the close goes through a confirmation. Discarding sets the screen
        // to null; declining returns to this editor.
        if (changed()) {
            this.f_96541_.m_91152_(new Confirmation(this, discard -> this.f_96541_.m_91152_(discard ? null : this),
                Component.m_237113_("\u653e\u5f03\u672a\u5e94\u7528\u7684\u8349\u7a3f\uff1f"),
                Component.m_237113_("\u5df2\u5e94\u7528\u7684\u914d\u7f6e\u5df2\u4fdd\u5b58\u5728\u4e16\u754c\u4e2d\u3002")));
        } else { this.f_96541_.m_91152_(null); }
    }
    @Override public boolean m_7043_() { return false; }

    /**
     * Confirmation dialog that keeps its owner alive. Replies passed to receive and each tick are
     * forwarded, so the owner still processes responses and its m_86600_ can close everything if
     * the held tool changes. The private constructor leaves creation to TrialScreen.
     */
    public static final class Confirmation extends ConfirmScreen {
        private final TrialScreen owner;

        private Confirmation(TrialScreen owner, Consumer<Boolean> callback,
                             Component title, Component message) {
            super(callback::accept, title, message);
            this.owner = owner;
        }
        public void receive(TrialNetwork.View view) { owner.receive(view); }
        @Override
        public void m_86600_() {
            super.m_86600_();
            owner.m_86600_();
        }
        @Override
        public boolean m_7043_() { return false; }
    }
}

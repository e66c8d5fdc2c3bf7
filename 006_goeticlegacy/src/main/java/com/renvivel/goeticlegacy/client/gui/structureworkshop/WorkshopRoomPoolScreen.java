/*
 * Shows the entries of one room pool and lets the player add, reweigh, toggle or remove them by
 * sending workshop actions to the server. The pool detail comes from WorkshopCatalogClientCache;
 * when it is absent, a pool request is sent and only a back button is built. The nullable
 * addingClosure field switches m_7856_ between the entry list and the extension or closure choice
 * list. Each edit is sent with the cached revision. m_86600_ compares the cache's generation with
 * the value stored at the last build and calls m_232761_ when they differ.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopObjectAction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

public final class WorkshopRoomPoolScreen extends Screen {
    private static final int PAGE_SIZE = 18;
    private final UUID poolId;
    /**
     * Null selects the entry list; true lists choices that close a branch; false lists choices
     * that extend one.
     */
    private Boolean addingClosure;
    /**
     * Offsets are indexes of the first visible row or problem. They are clamped or wrapped again
     * on each build because the pool can shrink between builds.
     */
    private int choiceOffset;
    private int entryOffset;
    private int problemOffset;
    /**
     * Starts at -1 and is overwritten with the cache generation at the end of every m_7856_, so
     * m_86600_ only reacts to changes made after the last build.
     */
    private long generation = -1L;

    public WorkshopRoomPoolScreen(UUID poolId) {
        super(Component.m_237115_("gui.goeticlegacy.structure_workshop.pool.title"));
        this.poolId = poolId;
    }

    @Override
    protected void m_7856_() {
        int x = left();
        int y = top(); int w = panelWidth(); int h = panelHeight();
        CompoundTag detail = WorkshopCatalogClientCache.detail(poolId);
        if (detail == null) {
            WorkshopCatalogClientCache.request(PacketWorkshopCatalogRequest.Kind.POOL, 0, PAGE_SIZE, poolId);
            // The generation is stored here too, so a later change in the cache's generation makes
            // m_86600_ call m_232761_.
            addBack(x, y, w, h); generation = WorkshopCatalogClientCache.generation(); return;
        }
        if (addingClosure == null) initEntries(detail, x, y, w, h);
        else initChoiceList(detail, x, y, w, h);
        generation = WorkshopCatalogClientCache.generation();
    }

    private void initEntries(CompoundTag detail, int x, int y, int w, int h) {
        // The two add buttons split the panel width, with at least 80 px each; a 760 px panel
        // gives (760-30)/2 = 365 px per button.
        int action = Math.max(80, (w - 30) / 2);
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.pool.add_extension_short"), b -> {
            addingClosure = false; choiceOffset = 0; m_232761_();
        }).m_252987_(x + 10, y + 36, action, 18).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.pool.add_closure_short"), b -> {
            addingClosure = true; choiceOffset = 0; m_232761_();
        }).m_252987_(x + 15 + action, y + 36, action, 18).m_253136_());
        List<CompoundTag> entries = orderedEntries(detail.m_128469_("Pool").m_128437_("Entries", 10));
        boolean compact = w < 520; int recordHeight = compact ? 44 : 27;
        int rows = Math.max(1, (h - 132) / recordHeight);
        // The offset is pulled back so the last page stays full, for example 15 entries with 9
        // rows gives at most 6. This also covers a focus jump that pointed near the end.
        entryOffset = Math.min(entryOffset, Math.max(0, entries.size() - rows));
        for (int index = entryOffset; index < Math.min(entries.size(), entryOffset + rows); index++) {
            CompoundTag entry = entries.get(index);
            int rowY = y + 70 + (index - entryOffset) * recordHeight;
            int controlY = compact ? rowY + 20 : rowY;
            int minusX = compact ? x + 12 : x + w - 254;
            int weightX = compact ? x + 36 : x + w - 230;
            int plusX = compact ? x + 96 : x + w - 170;
            int repeatX = compact ? x + 120 : x + w - 146;
            // Weight steps stay within 1 to 1,000,000, and the current unique flag is passed along
            // so a weight change keeps it.
            this.m_142416_(Button.m_253074_(Component.m_237113_("−"), b ->
                    update(entry, Math.max(1, entry.m_128451_("Weight") - 1), unique(entry)))
                    .m_252987_(minusX, controlY, 20, 18).m_253136_());
            Button weight = Button.m_253074_(Component.m_237110_("gui.goeticlegacy.structure_workshop.pool.weight_short", entry.m_128451_("Weight")), b -> {})
                    .m_252987_(weightX, controlY, 56, 18).m_253136_(); weight.f_93623_ = false; this.m_142416_(weight);
            this.m_142416_(Button.m_253074_(Component.m_237113_("+"), b ->
                    update(entry, Math.min(1_000_000, entry.m_128451_("Weight") + 1), unique(entry)))
                    .m_252987_(plusX, controlY, 20, 18).m_253136_());
            // Toggling sends the same weight with the unique flag inverted. update then builds or
            // clears the key.
            this.m_142416_(Button.m_253074_(Component.m_237115_(unique(entry) ?
                    "gui.goeticlegacy.structure_workshop.pool.once" : "gui.goeticlegacy.structure_workshop.pool.repeat"),
                    b -> update(entry, entry.m_128451_("Weight"), !unique(entry)))
                    .m_252987_(repeatX, controlY, compact ? 92 : 80, 18).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.pool.remove_short"),
                    b -> remove(entry)).m_252987_(x + w - 62, controlY, 50, 18).m_253136_());
        }
        ListTag problems = detail.m_128437_("Problems", 8);
        if (!problems.isEmpty()) {
            // floorMod wraps the stored problem index into the current list size, which can differ
            // from the size seen at the last build.
            problemOffset = Math.floorMod(problemOffset, problems.size()); int dx = x + w - 122; int dy = y + h - 62;
            this.m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> changeProblem(-1, problems.size())).m_252987_(dx, dy, 20, 18).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> changeProblem(1, problems.size())).m_252987_(dx + 24, dy, 20, 18).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.problem.focus"),
                    b -> focusProblem(detail)).m_252987_(dx + 48, dy, 62, 18).m_253136_());
        }
        addBack(x, y, w, h);
    }

    private void initChoiceList(CompoundTag detail, int x, int y, int w, int h) {
        List<CompoundTag> choices = choices(detail, Boolean.TRUE.equals(addingClosure));
        // Choice rows are 23 px apart; a 400 px panel fits (400-102)/23 = 12.
        int rows = Math.max(1, (h - 102) / 23); int end = Math.min(choices.size(), choiceOffset + rows);
        for (int index = choiceOffset; index < end; index++) {
            CompoundTag choice = choices.get(index); CompoundTag connector = choice.m_128469_("Connector");
            String identity = choice.m_128461_("ModuleName") + " · " + connector.m_128461_("Id");
            // The connector type is appended only when it is not blank.
            if (!connector.m_128461_("Type").isBlank()) identity += "  [" + connector.m_128461_("Type") + "]";
            // addingClosure is non-null here because m_7856_ only calls this method in one of the
            // adding modes.
            Component label = Component.m_237113_(identity + (addingClosure ?
                    "  ·  用于结束分支" : "  ·  可以继续扩展"));
            this.m_142416_(Button.m_253074_(label, b -> add(choice))
                    .m_252987_(x + 20, y + 58 + (index - choiceOffset) * 23, w - 40, 18).m_253136_());
        }
        Button up = Button.m_253074_(Component.m_237113_("↑"), b -> {
            choiceOffset = Math.max(0, choiceOffset - rows); m_232761_();
        }).m_252987_(x + 20, y + h - 30, 24, 18).m_253136_(); up.f_93623_ = choiceOffset > 0; this.m_142416_(up);
        Button down = Button.m_253074_(Component.m_237113_("↓"), b -> {
            choiceOffset = Math.min(Math.max(0, choices.size() - rows), choiceOffset + rows); m_232761_();
        }).m_252987_(x + 48, y + h - 30, 24, 18).m_253136_(); down.f_93623_ = end < choices.size(); this.m_142416_(down);
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.cancel"), b -> {
            addingClosure = null; choiceOffset = 0; m_232761_();
        }).m_252987_(x + w - 108, y + h - 30, 88, 18).m_253136_());
    }

    private void add(CompoundTag choice) {
        CompoundTag connector = choice.m_128469_("Connector");
        // A new entry starts with weight 1 and an empty key, so it is repeatable. It is marked
        // terminal when the closure list is shown.
        send(PacketWorkshopObjectAction.Action.UPSERT_POOL_ENTRY, choice.m_128342_("ModuleId"),
                connector.m_128461_("Id"), 1, Boolean.TRUE.equals(addingClosure), "");
        // Resetting the mode here makes the next build show the entry list again.
        addingClosure = null; choiceOffset = 0;
    }

    private void update(CompoundTag entry, int weight, boolean unique) {
        // A non-empty key marks the entry as usable only once
        String key = unique ? "unique_" + entry.m_128342_("ModuleProject").toString().replace("-", "") +
                "_" + entry.m_128461_("EntryConnector") : "";
        send(PacketWorkshopObjectAction.Action.UPSERT_POOL_ENTRY, entry.m_128342_("ModuleProject"),
                entry.m_128461_("EntryConnector"), weight, entry.m_128471_("Terminal"), key);
    }

    private void remove(CompoundTag entry) {
        // The weight 1 and the empty key are filler here. Module, connector and the terminal flag
        // pick the entry to remove.
        send(PacketWorkshopObjectAction.Action.REMOVE_POOL_ENTRY, entry.m_128342_("ModuleProject"),
                entry.m_128461_("EntryConnector"), 1, entry.m_128471_("Terminal"), "");
    }

    private void send(PacketWorkshopObjectAction.Action action, UUID module, String connector,
            int weight, boolean terminal, String key) {
        CompoundTag detail = WorkshopCatalogClientCache.detail(poolId);
        // The revision of the cached detail goes out with every action, or -1 when no detail is
        // cached.
        long revision = detail == null ? -1L : detail.m_128454_("Revision");
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(action, poolId.toString(), "",
                module.toString(), connector, "", weight, 0, 0, 0, 0, terminal, key, revision));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g); int x = left(); int y = top(); int w = panelWidth(); int h = panelHeight();
        g.m_280509_(x, y, x + w, y + h, 0xF0181C21);
        CompoundTag detail = WorkshopCatalogClientCache.detail(poolId);
        g.m_280614_(f_96547_, detail == null ? Component.m_237113_("...") :
                Component.m_237113_(detail.m_128461_("Name")), x + 12, y + 12, 0xE8EDF2, false);
        if (addingClosure != null) {
            g.m_280653_(f_96547_, Component.m_237115_(addingClosure ?
                    "gui.goeticlegacy.structure_workshop.pool.add_closure" :
                    "gui.goeticlegacy.structure_workshop.pool.add_extension"), x + w / 2, y + 34, 0x7FEFFF);
        } else if (detail != null) {
            // The help line is drawn only when the panel is at least 620 px wide, where it fits to
            // the right of the add buttons.
            if (w >= 620) g.m_280614_(f_96547_, Component.m_237115_(
                    "gui.goeticlegacy.structure_workshop.pool.list_help"), x + 314, y + 41, 0xB7C2CC, false);
            // Drawing repeats the ordering and row math of initEntries, so text lines up with the
            // buttons built for the same entryOffset.
            List<CompoundTag> entries = orderedEntries(detail.m_128469_("Pool").m_128437_("Entries", 10));
            boolean compact = w < 520; int recordHeight = compact ? 44 : 27;
            int rows = Math.max(1, (h - 132) / recordHeight);
            if (entries.isEmpty()) {
                g.m_280653_(f_96547_, Component.m_237115_(
                        "gui.goeticlegacy.structure_workshop.pool.empty_help"), x + w / 2, y + h / 2, 0x77838D);
            }
            for (int index = entryOffset; index < Math.min(entries.size(), entryOffset + rows); index++) {
                CompoundTag entry = entries.get(index); int rowY = y + 70 + (index - entryOffset) * recordHeight;
                g.m_280509_(x + 12, rowY - 2, x + w - 10, rowY + (compact ? 40 : 20),
                        entry.m_128471_("Terminal") ? 0x40305B4D : 0x40344049);
                String role = entry.m_128471_("Terminal") ? "[结束分支] " : "[继续扩展] ";
                String identity = WorkshopUiText.connectorIdentity(detail, entry.m_128342_("ModuleProject"),
                        entry.m_128461_("EntryConnector"));
                // In wide mode, 282 px on the right are left for the controls. The text is trimmed
                // to fit, but never to less than 20 px.
                int textWidth = compact ? w - 36 : w - 282;
                g.m_280614_(f_96547_, Component.m_237113_(f_96547_.m_92834_(role + identity,
                        Math.max(20, textWidth))), x + 18, rowY + 5,
                        entry.m_128471_("Terminal") ? 0x5DD6A8 : 0xCDD5DC, false);
            }
            if (detail.m_128437_("Problems", 8).isEmpty()) {
                g.m_280614_(f_96547_, Component.m_237115_(
                        "gui.goeticlegacy.structure_workshop.no_problems"),
                        x + 12, y + h - 47, 0x5DD6A8, false);
            } else renderProblem(g, detail, x, y, w, h);
        }
        // The super call comes last so buttons draw over the panel and the row backgrounds.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void focusProblem(CompoundTag detail) {
        ListTag problems = detail.m_128437_("Problems", 8);
        if (problems.isEmpty()) return;
        // Problem strings are split into at most three parts: part 1 must parse as a module UUID
        // and part 2 is a connector, which may itself contain '|'. Fewer parts means there is
        // nothing to focus.
        String[] parts = problems.m_128778_(Math.floorMod(problemOffset, problems.size())).split("\\|", 3);
        if (parts.length < 3) return;
        try {
            UUID module = UUID.fromString(parts[1]);
            List<CompoundTag> entries = orderedEntries(detail.m_128469_("Pool").m_128437_("Entries", 10));
            for (int index = 0; index < entries.size(); index++) {
                CompoundTag entry = entries.get(index);
                if (entry.m_128342_("ModuleProject").equals(module) &&
                        entry.m_128461_("EntryConnector").equals(parts[2])) {
                    // The matching entry's index becomes the scroll offset; initEntries may then
                    // clamp it so it lands lower on a full last page.
                    entryOffset = index; m_232761_(); return;
                }
            }
        } catch (IllegalArgumentException ignored) {}
    }

    private void changeProblem(int delta, int count) {
        // floorMod wraps both ways, so with 3 problems, stepping back from index 0 gives 2.
        problemOffset = Math.floorMod(problemOffset + delta, count); m_232761_();
    }

    private void renderProblem(GuiGraphics g, CompoundTag detail, int x, int y, int w, int h) {
        ListTag problems = detail.m_128437_("Problems", 8);
        // The index is wrapped again because the list may have changed since the buttons were
        // built. The counter is shown one-based, as in "1 / 3".
        int index = Math.floorMod(problemOffset, problems.size()); int px = x + 12;
        int py = y + h - 68; int pw = w - 136;
        g.m_280509_(px - 2, py - 2, x + w - 10, py + 30, 0x603D3024);
        g.m_280554_(f_96547_, WorkshopUiText.problem(detail, problems.m_128778_(index)),
                px, py, Math.max(40, pw), 0xFFF2CC60);
        g.m_280614_(f_96547_, Component.m_237113_(index + 1 + " / " + problems.size()),
                x + w - 116, py + 21, 0xFF9EABB5, false);
    }

    private void addBack(int x, int y, int w, int h) {
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.back"),
                b -> this.f_96541_.m_91152_(new WorkshopProjectCatalogScreen()))
                .m_252987_(x + w - 100, y + h - 28, 88, 18).m_253136_());
    }

    @Override public void m_86600_() { super.m_86600_(); if (generation != WorkshopCatalogClientCache.generation()) m_232761_(); }
    @Override public boolean m_6050_(double x, double y, double delta) {
        CompoundTag detail = WorkshopCatalogClientCache.detail(poolId);
        // A zero delta or a missing detail leaves the event unhandled.
        if (detail == null || delta == 0.0) return false;
        if (addingClosure != null) {
            List<CompoundTag> choices = choices(detail, Boolean.TRUE.equals(addingClosure));
            int rows = Math.max(1, (panelHeight() - 102) / 23);
            // The wheel moves one row at a time, up for positive delta, and is clamped to 0
            // through count minus rows. It uses the same row formulas as the two build methods.
            choiceOffset = Math.max(0, Math.min(Math.max(0, choices.size() - rows),
                    choiceOffset + (delta > 0 ? -1 : 1)));
        } else {
            int count = orderedEntries(detail.m_128469_("Pool").m_128437_("Entries", 10)).size();
            int rows = Math.max(1, (panelHeight() - 132) / (panelWidth() < 520 ? 44 : 27));
            entryOffset = Math.max(0, Math.min(Math.max(0, count - rows),
                    entryOffset + (delta > 0 ? -1 : 1)));
        }
        m_232761_(); return true;
    }
    @Override public boolean m_7043_() { return false; }
    /**
     * The panel is at most 760 by 400 px with a 10 px margin on each side. It never drops below 1,
     * which keeps the row math positive on tiny windows.
     */
    private int panelWidth() { return Math.max(1, Math.min(760, this.f_96543_ - 20)); }
    private int panelHeight() { return Math.max(1, Math.min(400, this.f_96544_ - 20)); }
    /**
     * left and top centre the panel in the screen.
     */
    private int left() { return (this.f_96543_ - panelWidth()) / 2; }
    private int top() { return (this.f_96544_ - panelHeight()) / 2; }
    /**
     * A blank UniqueKey, whether missing or whitespace, counts as repeatable.
     */
    private static boolean unique(CompoundTag entry) { return !entry.m_128461_("UniqueKey").isBlank(); }
    // Extension entries first, then closing entries
    private static List<CompoundTag> orderedEntries(ListTag values) {
        List<CompoundTag> result = new ArrayList<>();
        for (boolean terminal : new boolean[] { false, true }) {
            for (int index = 0; index < values.size(); index++) {
                // Two passes keep the stored order within each group. Each entry matches exactly
                // one pass, so none is dropped or duplicated.
                if (values.m_128728_(index).m_128471_("Terminal") == terminal) {
                    result.add(values.m_128728_(index));
                }
            }
        }
        return result;
    }
    // Choices without remaining outputs can only close a branch
    private static List<CompoundTag> choices(CompoundTag detail, boolean terminal) {
        List<CompoundTag> result = new ArrayList<>(); ListTag values = detail.m_128437_("Choices", 10);
        for (int index = 0; index < values.size(); index++) {
            CompoundTag choice = values.m_128728_(index);
            // A choice with RemainingOutputs of 0 appears only in the closure list; any other
            // count, even a negative one, goes to the extension list.
            if ((choice.m_128451_("RemainingOutputs") == 0) == terminal) result.add(choice);
        }
        return result;
    }
}

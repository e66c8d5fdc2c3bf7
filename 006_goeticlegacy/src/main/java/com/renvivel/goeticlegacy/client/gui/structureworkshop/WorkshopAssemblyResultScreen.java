/*
 * Shows the outcome of one assembly preview, read from WorkshopCatalogClientCache by assembly id,
 * and sends preview actions for that id to the server. If the detail is not cached yet, init asks
 * for it and builds only the back button. tick then compares the cache generation saved at init
 * with the current one and rebuilds, so the phase buttons appear once data arrives. Rendering puts
 * status lines in a left column and a scrollable module tree in a right column, and mouse
 * scrolling moves the tree's first visible row.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopObjectAction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

public final class WorkshopAssemblyResultScreen extends Screen {
    private final UUID assemblyId;
    /**
     * Index of the first selection row drawn in the tree, kept within 0..total-visible by the
     * scroll handler.
     */
    private int offset;
    /**
     * Cache generation seen when the widgets were last built; tick rebuilds whenever the cache
     * reports a different value.
     */
    private long generation = -1L;

    public WorkshopAssemblyResultScreen(UUID assemblyId) {
        super(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.results"));
        this.assemblyId = assemblyId;
    }

    @Override
    protected void m_7856_() {
        int left = left(), top = top(), width = panelWidth(), height = panelHeight();
        CompoundTag detail = WorkshopCatalogClientCache.detail(assemblyId);
        if (detail == null) {
            request();
            addBack(left, top, width, height);
            // Saving the generation after the request lets tick notice when the requested detail
            // lands and rebuild with the phase buttons.
            generation = WorkshopCatalogClientCache.generation();
            return;
        }
        CompoundTag preview = detail.m_128469_("Preview");
        String phase = preview.m_128461_("Phase");
        int y = top + height - 30;
        // Three phase buttons share the width left after 130 px, at least 20 each; a 760 px panel
        // gives (760-130)/3 = 210, placed at left+10, left+224 and left+438 with 4 px gaps, ending
        // before the back button at left+660.
        int size = Math.max(20, (width - 130) / 3);
        // Visit and clean appear for READY, ACCEPTED or FAILED, approve only for READY; any other
        // phase leaves just the back button.
        if (phase.equals("READY") || phase.equals("ACCEPTED") || phase.equals("FAILED")) {
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.visit"),
                b -> send(PacketWorkshopObjectAction.Action.TELEPORT_ASSEMBLY_PREVIEW))
                .m_252987_(left + 10, y, size, 18).m_253136_());
        }
        if (phase.equals("READY")) {
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.approve"),
                b -> send(PacketWorkshopObjectAction.Action.APPROVE_ASSEMBLY_PREVIEW))
                .m_252987_(left + 14 + size, y, size, 18).m_253136_());
        }
        if (phase.equals("READY") || phase.equals("ACCEPTED") || phase.equals("FAILED")) {
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.clean"),
                b -> send(PacketWorkshopObjectAction.Action.CLEAN_ASSEMBLY_PREVIEW))
                .m_252987_(left + 18 + size * 2, y, size, 18).m_253136_());
        }
        addBack(left, top, width, height);
        generation = WorkshopCatalogClientCache.generation();
    }

    private void send(PacketWorkshopObjectAction.Action action) {
        // The assembly id travels as the first string field; the remaining strings, numbers and
        // flag are sent empty, zero and false.
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(action,
            assemblyId.toString(), "", "", "", "", 0, 0, 0, 0, 0, false, ""));
    }

    private void addBack(int left, int top, int width, int height) {
        m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.back"),
            b -> f_96541_.m_91152_(new WorkshopAssemblyScreen(assemblyId)))
            .m_252987_(left + width - 100, top + height - 30, 88, 18).m_253136_());
    }

    private void request() {
        WorkshopCatalogClientCache.request(PacketWorkshopCatalogRequest.Kind.ASSEMBLY, 0, 18, assemblyId);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first, then the panel and text, and super last so the buttons
        // sit on top.
        m_280273_(graphics);
        int left = left(), top = top(), width = panelWidth(), height = panelHeight();
        graphics.m_280509_(left, top, left + width, top + height, 0xf0181c21);
        CompoundTag detail = WorkshopCatalogClientCache.detail(assemblyId);
        graphics.m_280614_(f_96547_, f_96539_, left + 12, top + 12, 0xe8edf2, false);
        if (detail != null) {
            renderResult(graphics, detail, left, top, width, height);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderResult(GuiGraphics graphics, CompoundTag detail, int left, int top, int width, int height) {
        CompoundTag preview = detail.m_128469_("Preview");
        // The left column is a third of the panel, clamped to 120..220 px; a 760 px panel gives
        // 253, clamped to 220.
        int split = left + Math.max(120, Math.min(220, width / 3));
        graphics.m_280509_(split, top + 34, split + 1, top + height - 38, 0xff39424a);
        graphics.m_280614_(f_96547_, Component.m_237113_(detail.m_128461_("Name")),
            left + 12, top + 34, 0x7fefff, false);
        graphics.m_280614_(f_96547_, Component.m_237110_(
            "gui.goeticlegacy.structure_workshop.assembly.result_status",
            WorkshopUiText.phase(preview.m_128461_("Phase"))), left + 12, top + 54,
            preview.m_128451_("Conflicts") == 0 ? 0x5dd6a8 : 0xff6b6b, false);
        graphics.m_280614_(f_96547_, Component.m_237110_(
            "gui.goeticlegacy.structure_workshop.assembly.result_seed",
            preview.m_128454_("Seed")), left + 12, top + 72, 0xcdd5dc, false);
        graphics.m_280614_(f_96547_, Component.m_237110_(
            "gui.goeticlegacy.structure_workshop.assembly.result_rotation",
            rotationName(preview.m_128461_("Rotation"))), left + 12, top + 88, 0xcdd5dc, false);
        graphics.m_280614_(f_96547_, Component.m_237110_(
            "gui.goeticlegacy.structure_workshop.assembly.result_counts",
            preview.m_128451_("ModuleCount"), preview.m_128451_("MaxDepth"),
            preview.m_128451_("Total")), left + 12, top + 104, 0xcdd5dc, false);
        graphics.m_280614_(f_96547_, Component.m_237110_(
            "gui.goeticlegacy.structure_workshop.assembly.result_conflicts",
            preview.m_128451_("Conflicts")), left + 12, top + 120,
            preview.m_128451_("Conflicts") == 0 ? 0x5dd6a8 : 0xff6b6b, false);
        // The fingerprint notice wraps within the left column, 24 px narrower than it, green when
        // the preview's fingerprint is current and red when stale.
        graphics.m_280554_(f_96547_, Component.m_237115_(
            preview.m_128471_("CurrentFingerprint")
                ? "gui.goeticlegacy.structure_workshop.assembly.fingerprint_current"
                : "gui.goeticlegacy.structure_workshop.assembly.fingerprint_stale"),
            left + 12, top + 142, split - left - 24,
            preview.m_128471_("CurrentFingerprint") ? 0x5dd6a8 : 0xff6b6b);
        // The error text is drawn only when present, wrapped like the fingerprint notice.
        if (!preview.m_128461_("Error").isBlank()) {
            graphics.m_280554_(f_96547_, Component.m_237113_(preview.m_128461_("Error")),
                left + 12, top + 178, split - left - 24, 0xff6b6b);
        }

        int x = split + 12;
        graphics.m_280614_(f_96547_, Component.m_237115_(
            "gui.goeticlegacy.structure_workshop.assembly.module_tree"), x, top + 36,
            0x7fefff, false);
        // Type 10 is the NBT compound tag type, so only compound entries are read as selections.
        ListTag selections = preview.m_128437_("Selections", 10);
        // Names are gathered for every selection, not just visible rows, so a route line can name
        // a parent that has scrolled out of view.
        Map<Integer, String> names = new HashMap<>();
        for (int i = 0; i < selections.size(); i++) {
            CompoundTag selection = selections.m_128728_(i);
            names.put(selection.m_128451_("PlacementIndex"),
                moduleName(detail, selection.m_128461_("Module")));
        }
        // Each row takes 30 px with 90 px reserved; a 390 px panel fits (390-90)/30 = 10 rows. The
        // scroll handler uses the same formula, so the two must change together.
        int rows = Math.max(1, (height - 90) / 30);
        int end = Math.min(selections.size(), offset + rows);
        int rowWidth = left + width - x - 16;
        for (int i = offset; i < end; i++) {
            CompoundTag selection = selections.m_128728_(i);
            int placement = selection.m_128451_("PlacementIndex");
            // A negative placement index falls back to the row's list position for its label and
            // name lookup.
            int index = placement >= 0 ? placement : i;
            int parent = selection.m_128451_("ParentPlacementIndex");
            String module = names.getOrDefault(index, moduleName(detail, selection.m_128461_("Module")));
            int rowY = top + 56 + (i - offset) * 30;
            // A negative parent marks the root row, labelled as the start module; other rows gain
            // an end-branch tag when Closure is set, which also turns the row green.
            String primary = parent < 0
                ? "#" + index + "  起始模块：" + module
                : "#" + index + "  " + module
                    + (selection.m_128471_("Closure") ? "  [结束分支]" : "");
            // The label is cut to the row width so long module names do not run past the panel
            // edge.
            graphics.m_280614_(f_96547_, Component.m_237113_(f_96547_.m_92834_(primary, rowWidth)),
                x, rowY, selection.m_128471_("Closure") ? 0x5dd6a8 : 0xcdd5dc, false);
            if (parent >= 0) {
                // The second line shows parent name and connector leading to this module and its
                // entry connector, falling back to "#parent" when the parent has no known name.
                String route = names.getOrDefault(parent, "#" + parent)
                    + " · " + selection.m_128461_("ParentConnector")
                    + "  →  " + module + " · " + selection.m_128461_("EntryConnector");
                graphics.m_280614_(f_96547_, Component.m_237113_(f_96547_.m_92834_(route, rowWidth - 10)),
                    x + 10, rowY + 13, 0xff8f9ba5, false);
            }
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        CompoundTag detail = WorkshopCatalogClientCache.detail(assemblyId);
        if (detail == null) {
            // Without cached detail the scroll is not consumed and offset stays unchanged.
            return false;
        }
        int total = detail.m_128469_("Preview").m_128437_("Selections", 10).size();
        int visible = Math.max(1, (panelHeight() - 90) / 30);
        // Scrolling up moves one row back, down one row forward, clamped to 0..total-visible; with
        // 15 selections and 10 visible rows the offset stays within 0..5, and it stays 0 when all
        // rows fit.
        offset = Math.max(0, Math.min(Math.max(0, total - visible), offset + (scrollY > 0 ? -1 : 1)));
        return true;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // A changed generation means the cache was refreshed, so the widgets are rebuilt to match
        // the new phase.
        if (generation != WorkshopCatalogClientCache.generation()) {
            m_232761_();
        }
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    /**
     * The panel is at most 760x390, keeps a 20 px margin on small screens and is at least 1 px;
     * left and top centre it.
     */
    private int panelWidth() { return Math.max(1, Math.min(760, f_96543_ - 20)); }
    private int panelHeight() { return Math.max(1, Math.min(390, f_96544_ - 20)); }
    private int left() { return (f_96543_ - panelWidth()) / 2; }
    private int top() { return (f_96544_ - panelHeight()) / 2; }

    private static String moduleName(CompoundTag detail, String module) {
        // Only the text after the last slash is used; if it parses as a UUID it is looked up as a
        // module name, otherwise the raw text is shown.
        int slash = module.lastIndexOf('/');
        String id = slash < 0 ? module : module.substring(slash + 1);
        try {
            return WorkshopUiText.moduleName(detail, UUID.fromString(id));
        } catch (IllegalArgumentException ex) {
            return id;
        }
    }

    private static String rotationName(String rotation) {
        // The four rotation constants map to fixed display labels, and any other value is shown
        // unchanged.
        return switch (rotation) {
            case "NONE" -> "不旋转";
            case "CLOCKWISE_90" -> "顺时针 90°";
            case "CLOCKWISE_180" -> "旋转 180°";
            case "COUNTERCLOCKWISE_90" -> "逆时针 90°";
            default -> rotation;
        };
    }
}

/*
 * Shows the outcome of an assembly preview, read from the client catalog cache, in three tabs: the
 * selection tree, world placement facts and a checklist. m_7856_ rebuilds every widget from the
 * cached detail; while the detail is absent it sends a catalog request and shows only a loading
 * line and a back button. The cache generation is recorded after each build, and m_86600_ calls
 * m_232761_ whenever it moves, so cache updates refresh the screen. Approve and clean go through
 * submitEdit with a test for the state they should reach.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopObjectAction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class WorkshopAssemblyResultScreen extends WorkshopObjectEditorScreen {
    private enum View { TREE, WORLD, CHECKS }

    private final UUID assemblyId;
    private final Screen parent;
    /**
     * Selection indexes whose children are hidden in the tree; it lives on the screen instance, so
     * collapsing survives rebuilds and tab switches.
     */
    private final Set<Integer> collapsed = new HashSet<>();
    private View view = View.TREE;
    /**
     * Cached catalog detail, null until it arrives; everything past the loading path reads its
     * Preview compound.
     */
    private CompoundTag detail;
    /**
     * Cache generation seen at the last build, compared in m_86600_ to decide whether to call
     * m_232761_.
     */
    private long generation = -1L;
    /**
     * Rows of the tree view; renderContent draws its connector lines from this list.
     */
    private List<WorkshopSampleTree.Node> nodes = List.of();
    /**
     * Content y of the first tree row; initTree and renderContent both assume 19-pixel rows from
     * here.
     */
    private int treeY;

    public WorkshopAssemblyResultScreen(UUID assemblyId) {
        this(assemblyId, null);
    }

    public WorkshopAssemblyResultScreen(UUID assemblyId, Screen parent) {
        super(text("assembly.results"));
        this.assemblyId = assemblyId;
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        WorkshopClientEvents.rememberWorkbench(this);
        beginEditor();
        // Cleared here so only a TREE build refills it; other views and the loading state then
        // draw no connectors.
        nodes = List.of();
        detail = WorkshopCatalogClientCache.detail(assemblyId);
        if (detail == null) {
            // Requests this assembly's detail; until the cache answers and its generation changes,
            // only the loading text and back button appear.
            WorkshopCatalogClientCache.request(PacketWorkshopCatalogRequest.Kind.ASSEMBLY, 0, 18, assemblyId);
            finishEditor(paragraph(text("workspace.loading"), 0, Palette.current().textSub));
            footer(0, 1, text("back"), ModernButton.Variant.NAV, this::m_7379_);
            generation = WorkshopCatalogClientCache.generation();
            return;
        }
        String[] labels = {"sample.tree", "sample.world", "sample.checks"};
        // The tab index doubles as the ordinal into View.values(), so labels must stay in TREE,
        // WORLD, CHECKS order.
        for (int index = 0; index < labels.length; index++) {
            View target = View.values()[index];
            tab(index, labels.length, text(labels[index]), view == target, () -> {
                view = target;
                // Switching view scrolls back to the top before calling m_232761_.
                viewport.scrollTo(0);
                m_232761_();
            });
        }

        CompoundTag preview = detail.m_128469_("Preview");
        String phase = preview.m_128461_("Phase");
        int y = paragraph(text("assembly.result_status", WorkshopUiText.phase(phase)), 0, Palette.current().primaryBottom);
        // Progress counts appear only while building or in any CLEANING_ phase.
        if (phase.equals("BUILDING") || phase.startsWith("CLEANING_")) {
            y = paragraph(text("job_progress", preview.m_128451_("Current"), preview.m_128451_("Total")), y, Palette.current().textSub);
        }
        if (!preview.m_128461_("Error").isBlank()) {
            y = paragraph(WorkshopUiText.taskError(preview.m_128461_("Error")), y, Palette.current().dangerText);
        }
        y = switch (view) {
            case TREE -> initTree(preview, y);
            case WORLD -> initWorld(preview, y);
            case CHECKS -> initChecks(preview, y);
        };
        finishEditor(y);

        // placed covers READY, ACCEPTED and FAILED; it gates visit and, together with no pending
        // edit, clean.
        boolean placed = phase.equals("READY") || phase.equals("ACCEPTED") || phase.equals("FAILED");
        footer(0, 4, text("assembly.visit"), ModernButton.Variant.NAV, () -> {
            send(PacketWorkshopObjectAction.Action.TELEPORT_ASSEMBLY_PREVIEW);
            f_96541_.m_91152_(null);
        }).f_93623_ = placed;
        // Approve also needs no pending edit, zero conflicts and a true CurrentFingerprint flag;
        // the CHECKS tab reports the same conflict and fingerprint conditions.
        footer(1, 4, text("assembly.approve"), ModernButton.Variant.PRIMARY,
                () -> send(PacketWorkshopObjectAction.Action.APPROVE_ASSEMBLY_PREVIEW))
                .f_93623_ = !editWaiting() && phase.equals("READY") && preview.m_128451_("Conflicts") == 0 && preview.m_128471_("CurrentFingerprint");
        footer(2, 4, text("assembly.clean"), ModernButton.Variant.NAV,
                () -> send(PacketWorkshopObjectAction.Action.CLEAN_ASSEMBLY_PREVIEW))
                .f_93623_ = placed && !editWaiting();
        footer(3, 4, text("back"), ModernButton.Variant.NAV, this::m_7379_);
        generation = WorkshopCatalogClientCache.generation();
    }

    private int initTree(CompoundTag preview, int y) {
        // Selections is read as a list of compound tags (NBT type 10), and the build receives the
        // collapsed set.
        nodes = WorkshopSampleTree.build(preview.m_128437_("Selections", 10), collapsed);
        if (nodes.isEmpty()) {
            return paragraph(text("sample.empty"), y, Palette.current().textSub);
        }
        treeY = y;
        for (WorkshopSampleTree.Node node : nodes) {
            // The 18-pixel toggle button sits at the indent; the label button starts 22 pixels
            // further right and takes the rest of the viewport width.
            int x = indent(node.depth());
            if (node.expandable()) {
                contentButton(Component.m_237113_(collapsed.contains(node.index()) ? "+" : "-"), x, y,
                        18, ModernButton.Variant.NAV, () -> toggle(node.index()));
            }
            CompoundTag selection = node.selection();
            Component label = Component.m_237113_("#" + node.index() + " " + moduleName(selection.m_128461_("Module")));
            // Connector text is appended only when the selection records an entry connector;
            // closure and missing-parent markers follow, separated by " · ", the latter turning
            // the whole label red.
            if (!selection.m_128461_("EntryConnector").isBlank()) {
                label = label.m_6881_().m_7220_(text("sample.edge", selection.m_128461_("ParentConnector"), selection.m_128461_("EntryConnector")));
            }
            if (selection.m_128471_("Closure")) {
                label = label.m_6881_().m_130946_(" · ").m_7220_(text("pool.closures"));
            }
            if (node.invalidParent()) {
                label = label.m_6881_().m_130946_(" · ").m_7220_(text("sample.parent_missing")).m_130940_(ChatFormatting.RED);
            }
            // Clicking the label acts like the +/- button, but only on expandable rows.
            contentButton(label, x + 22, y, viewport.width() - x - 22, ModernButton.Variant.NAV, () -> {
                if (node.expandable()) {
                    toggle(node.index());
                }
            });
            // Fixed 19-pixel row pitch, which renderContent relies on.
            y += 19;
        }
        return y;
    }

    private void toggle(int index) {
        // Set.add returns false when the index is already collapsed, so it is removed instead,
        // making this a toggle.
        if (!collapsed.add(index)) {
            collapsed.remove(index);
        }
        m_232761_();
    }

    private int initWorld(CompoundTag preview, int y) {
        y = paragraph(text("assembly.result_seed", preview.m_128454_("Seed")), y, Palette.current().text);
        y = paragraph(text("assembly.result_rotation", rotationName(preview.m_128461_("Rotation"))), y, Palette.current().text);
        y = paragraph(text("assembly.result_counts", preview.m_128451_("ModuleCount"), preview.m_128451_("MaxDepth"),
                preview.m_128451_("Total")), y, Palette.current().text);
        CompoundTag pos = preview.m_128469_("Target");
        y = paragraph(text("sample.position", pos.m_128451_("X"), pos.m_128451_("Y"), pos.m_128451_("Z")), y, Palette.current().text);
        return paragraph(Component.m_237113_(preview.m_128461_("Dimension")), y, Palette.current().textSub);
    }

    private int initChecks(CompoundTag preview, int y) {
        String phase = preview.m_128461_("Phase");
        // FAILED does not count as completed here, so a failed preview shows generated and
        // conflicts as pending while visit and clean stay enabled.
        boolean completed = phase.equals("READY") || phase.equals("ACCEPTED") || phase.equals("CLEANED");
        y = check("generated", completed, y);
        y = check("conflicts", completed && preview.m_128451_("Conflicts") == 0, y);
        // The fingerprint check ignores the phase.
        y = check("current", preview.m_128471_("CurrentFingerprint"), y);
        y = check("approved", phase.equals("ACCEPTED") || phase.equals("CLEANED"), y);
        return paragraph(text("sample.visual_pending"), y, Palette.current().textSub);
    }

    private int check(String key, boolean passed, int y) {
        // Passed checks use primaryBottom and pending ones dangerText.
        return paragraph(text("sample.check", text("sample.check." + key),
                text(passed ? "sample.pass" : "sample.pending")), y,
                passed ? Palette.current().primaryBottom : Palette.current().dangerText);
    }

    @Override
    protected void renderContent(GuiGraphics graphics) {
        super.renderContent(graphics);
        // For each row with a parent row, draws a vertical line at the parent toggle's middle
        // (indent + 9) from the parent row's bottom (+18) to this row's middle (+9), then a
        // horizontal line to this row's indent + 18. Subtracting the viewport offset makes the
        // lines scroll with the rows. Example: treeY 40, parent at row 0 depth 0, child at row 2
        // depth 1 gives a vertical span from content y 58 to 87 and a horizontal run to x 28.
        for (int index = 0; index < nodes.size(); index++) {
            WorkshopSampleTree.Node node = nodes.get(index);
            if (node.parentRow() < 0) {
                continue;
            }
            int x = viewport.x() + indent(nodes.get(node.parentRow()).depth()) + 9;
            int top = viewport.y() - viewport.offset() + treeY + node.parentRow() * 19 + 18;
            int bottom = viewport.y() - viewport.offset() + treeY + index * 19 + 9;
            graphics.m_280509_(x, top, x + 1, bottom + 1, Palette.current().borderDim);
            graphics.m_280509_(x, bottom, viewport.x() + indent(node.depth()) + 18, bottom + 1, Palette.current().borderDim);
        }
    }

    private int indent(int depth) {
        // 10 pixels per depth, capped at a third of the viewport: at width 240, depth 5 gives 50
        // and depth 12 gives 80.
        return Math.min(depth * 10, viewport.width() / 3);
    }

    private void send(PacketWorkshopObjectAction.Action action) {
        // Teleport goes straight to the server; the other actions are handed to submitEdit along
        // with a test on the next detail.
        Runnable send = () -> ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(action,
                assemblyId.toString(), "", "", "", "", 0, 0, 0, 0, 0, false, ""));
        if (action == PacketWorkshopObjectAction.Action.TELEPORT_ASSEMBLY_PREVIEW) {
            send.run();
            return;
        }
        // Snapshot of the preview taken before sending, used to tell whether a later detail still
        // describes the same preview.
        CompoundTag current = detail.m_128469_("Preview").m_6426_();
        submitEdit(detail, false, next -> {
            CompoundTag preview = next.m_128469_("Preview");
            // A changed seed or target means a different preview, so that detail does not count as
            // the result.
            if (preview.m_128454_("Seed") != current.m_128454_("Seed")
                    || !preview.m_128469_("Target").equals(current.m_128469_("Target"))) {
                return false;
            }
            String phase = preview.m_128461_("Phase");
            // Approve counts as done at ACCEPTED or CLEANED; clean counts as done at any CLEANING_
            // phase, CLEANED or DISCARDED.
            return action == PacketWorkshopObjectAction.Action.APPROVE_ASSEMBLY_PREVIEW
                    ? phase.equals("ACCEPTED") || phase.equals("CLEANED")
                    : phase.startsWith("CLEANING_") || phase.equals("CLEANED") || phase.equals("DISCARDED");
        }, send);
    }

    private String moduleName(String resource) {
        // Uses the text after the last slash; if it parses as a UUID the name comes from
        // WorkshopUiText.moduleName, otherwise the segment itself is shown, so "pool/gate" shows
        // "gate".
        int slash = resource.lastIndexOf('/');
        String raw = slash < 0 ? resource : resource.substring(slash + 1);
        try {
            return WorkshopUiText.moduleName(detail, UUID.fromString(raw));
        } catch (IllegalArgumentException ignored) {
            return raw;
        }
    }

    private static String rotationName(String raw) {
        // Maps rotation names to clockwise degrees; any other value shows "?".
        return switch (raw) {
            case "CLOCKWISE_90" -> "90";
            case "CLOCKWISE_180" -> "180";
            case "COUNTERCLOCKWISE_90" -> "270";
            case "NONE" -> "0";
            default -> "?";
        };
    }

    /**
     * Falls back to f_96539_ while the detail is still loading.
     */
    @Override protected Component objectName() { return detail == null ? f_96539_ : Component.m_237113_(detail.m_128461_("Name")); }
    @Override protected UUID objectId() { return assemblyId; }
    @Override protected PacketWorkshopCatalogRequest.Kind objectKind() { return PacketWorkshopCatalogRequest.Kind.ASSEMBLY; }
    @Override protected Component breadcrumbSource() { return text("catalog.kind.assembly"); }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (generation != WorkshopCatalogClientCache.generation()) {
            m_232761_();
        }
    }

    @Override
    public void m_7379_() {
        // Returns to the screen this was opened from, or to a new WorkshopAssemblyScreen for the
        // same assembly when none was given.
        f_96541_.m_91152_(parent == null ? new WorkshopAssemblyScreen(assemblyId) : parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static Component text(String suffix, Object... args) {
        return Component.m_237110_("gui.goeticlegacy.structure_workshop." + suffix, args);
    }
}

/*
 * Edits one structure assembly on the client through seven views: rule tree, simulated layout map,
 * module list, a module's exits, the binding of one exit to a room pool, problems, and generation
 * limits. Every view is laid out from one detail tag read from WorkshopCatalogClientCache. m_7856_
 * rebuilds all widgets from that tag for the current view. The tick handler triggers a rebuild
 * through m_232761_ whenever the cache generation moves, so server replies appear without a manual
 * refresh. Edits go out as PacketWorkshopObjectAction through submitEdit, paired with a predicate
 * that spots the change in an assembly snapshot. Pool creation is instead confirmed by polling the
 * pool list for a new entry with the typed name.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernTextField;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.common.structureworkshop.RecursiveAssemblyPlanner;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopAssemblyProject;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopConnector;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopModuleDefinition;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopRoomPool;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopObjectAction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Rotation;

/**
 * Relies on WorkshopObjectEditorScreen's viewport, paragraph, row, button and edit-submission
 * helpers. Every layout method here returns the next free y in scrolled content coordinates, and
 * the caller feeds that into the next helper.
 */
public final class WorkshopAssemblyScreen extends WorkshopObjectEditorScreen {
    /**
     * Three limit presets. Each row holds MaxDepth, MaxModules, HorizontalRadius, VerticalRadius
     * and CollisionRetries, in the order that matchesLimits, initSettings and saveLimits index
     * them. For example, preset 1 means depth 8, 64 modules, horizontal radius 160, vertical
     * radius 48 and 6 retries.
     */
    private static final int[][] LIMITS = {{4, 24, 80, 24, 4}, {8, 64, 160, 48, 6}, {16, 192, 320, 96, 12}};

    private final UUID assemblyId;
    @Nullable
    private final Screen parent;
    /**
     * Kept in a field rather than a widget, so a rebuild redraws the same view. A new screen opens
     * on the tree.
     */
    private View view = View.TREE;
    /**
     * Keys of tree nodes whose children are hidden. The set is handed to WorkshopRuleTree.build
     * and toggled by the +/- buttons. Because it survives rebuilds, collapsing persists while the
     * screen is open.
     */
    private final Set<String> collapsed = new HashSet<>();
    /**
     * Pools already requested in the current invalidation generation. It lets each rebuild ask for
     * a missing pool at most once instead of sending a request every rebuild.
     */
    private final Set<UUID> requestedPools = new HashSet<>();
    /**
     * Invalidation generation that requestedPools was filled under. When the cache reports a
     * different value, the set is cleared so pools can be requested again.
     */
    private long invalidation = -1L;
    /**
     * Flattened tree rows in display order, where node.parent() is an index into this list. It is
     * reset to empty on every init and filled only by initTree, so renderContent draws connecting
     * lines only in the tree view.
     */
    private List<WorkshopRuleTree.Node> treeNodes = List.of();
    private final WorkshopAssemblyMap simulationMap = new WorkshopAssemblyMap();
    /**
     * Null unless the last initMap produced a plan. Rendering, hover, click and scroll handling
     * for the map all check this before touching simulationMap.
     */
    private RecursiveAssemblyPlanner.Result simulation;
    /**
     * Seed handed to the planner; the reroll button increments it, so each click gives a new
     * deterministic layout.
     */
    private long simulationSeed;
    /**
     * Top of the map area in content coordinates; syncMapArea converts it to screen coordinates
     * using the current scroll offset.
     */
    private int mapY;
    private int mapHeight;
    /**
     * True only while a left-button drag that started inside the map is in progress; any mouse
     * release clears it.
     */
    private boolean mapDragging;
    /**
     * Content height of the framed exits block drawn by renderContent. The value -1 means no
     * frame, and it is reset on each init.
     */
    private int connectorGroupHeight = -1;
    /**
     * Content y of the first tree row, which renderContent uses to place the lines between rows.
     */
    private int treeY;
    /**
     * Saved tree scroll offset, restored when switching back to the tree view or re-entering the
     * screen from a pool screen.
     */
    private int treeScroll;
    private String selectedTreeKey;
    private UUID selectedModule;
    private String selectedConnector;
    /**
     * Recreated on every binding-view init; the previous instance is read only to carry its draft
     * text over.
     */
    private ModernTextField newPoolName;
    /**
     * Name of a pool whose creation was requested. It is non-null only while waiting for that pool
     * to appear in detail, and it disables the create button meanwhile.
     */
    private String createdPoolName;
    /**
     * Ticks spent waiting for the created pool. After 200 the wait is abandoned.
     */
    private int createWaitTicks;
    private boolean poolCreateUnconfirmed;
    /**
     * Pool ids present just before CREATE_POOL was sent. The tick handler treats only ids outside
     * this set as the new pool.
     */
    private Set<UUID> poolsBeforeCreate = Set.of();
    /**
     * Cache generation seen at the last init. The tick handler rebuilds when it differs.
     */
    private long generation = -1L;
    /**
     * Catalog detail for this assembly; null until the cache has it.
     */
    private net.minecraft.nbt.CompoundTag detail;

    public WorkshopAssemblyScreen(UUID assemblyId) {
        this(assemblyId, null);
    }

    public WorkshopAssemblyScreen(UUID assemblyId, @Nullable Screen parent) {
        super(Component.m_237115_(
                "gui.goeticlegacy.structure_workshop.assembly.title"));
        this.assemblyId = assemblyId;
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        WorkshopClientEvents.rememberWorkbench(this);
        beginEditor();
        treeNodes = List.of();
        // Cleared here so the exits frame only draws after initConnectors measures it in this same
        // rebuild.
        connectorGroupHeight = -1;
        // A new invalidation generation means earlier pool requests may be stale, so forget them
        // and allow fresh requests.
        if (invalidation != WorkshopCatalogClientCache.invalidationGeneration()) {
            requestedPools.clear();
            invalidation = WorkshopCatalogClientCache.invalidationGeneration();
        }
        detail = WorkshopCatalogClientCache.detail(assemblyId);
        // No detail yet: request it, show only a loading paragraph and a back button, and record
        // the generation so m_86600_ rebuilds once the reply lands in the cache.
        if (detail == null) {
            WorkshopCatalogClientCache.request(
                    PacketWorkshopCatalogRequest.Kind.ASSEMBLY, 0, 18,
                    assemblyId);
            finishEditor(paragraph(text("workspace.loading"), 0, Palette.current().textSub));
            footer(0, 1, text("back"), ModernButton.Variant.NAV, this::m_7379_);
            generation = WorkshopCatalogClientCache.generation();
            return;
        }
        net.minecraft.nbt.CompoundTag assembly = detail.m_128469_("Assembly");
        // The selected module vanished or was never set (module returns an empty tag for null or
        // unknown ids), so fall back to the root and clear the exit. If even the root is unknown,
        // views that need a module drop back to the module list.
        if (module(selectedModule).m_128456_()) {
            selectedModule = assembly.m_128342_("RootModule");
            selectedConnector = null;
            if ((view == View.CONNECTORS || view == View.BINDING)
                    && module(selectedModule).m_128456_()) {
                view = View.MODULES;
            }
        }
        // Labels in View ordinal order; only the first five views get tabs.
        String[] tabs = {"tree.title", "simulation.title", "assembly.modules_short",
                "assembly.exits_short", "workspace.problems"};
        for (int i = 0; i < tabs.length; i++) {
            // Tab i maps to the enum constant at ordinal i, so reordering View would relabel or
            // misroute tabs. BINDING and SETTINGS come after PROBLEMS and are reached only through
            // buttons.
            View target = View.values()[i];
            tab(i, tabs.length, text(tabs[i]), view == target, () -> switchView(target));
        }
        // Each view builder adds its widgets and returns the content height it used, which
        // finishEditor takes as the scrollable extent.
        int y = switch (view) {
            case TREE -> initTree();
            case MAP -> initMap();
            case MODULES -> initModules(assembly);
            case CONNECTORS -> initConnectors(assembly);
            case BINDING -> initBinding(assembly);
            case PROBLEMS -> initProblems();
            case SETTINGS -> initSettings(assembly);
        };
        finishEditor(y);
        footer(0, 3, text("assembly.settings"), ModernButton.Variant.NAV,
                () -> switchView(View.SETTINGS));
        net.minecraft.nbt.CompoundTag preview = detail.m_128469_("Preview");
        String phase = preview.m_128461_("Phase");
        // A new preview may only be started when none exists or the previous one was cleaned or
        // discarded. Any other phase makes the same button open the results screen instead.
        boolean canGenerate = phase.isBlank() || phase.equals("CLEANED") || phase.equals("DISCARDED");
        footer(1, 3, text(canGenerate ? "assembly.generate" : "assembly.results"),
                ModernButton.Variant.PRIMARY, () -> {
                    if (canGenerate) {
                        send(PacketWorkshopObjectAction.Action.START_ASSEMBLY_PREVIEW, null, "", null, 0);
                        // Starting a preview closes this screen (setScreen(null)) right after
                        // sending the request.
                        f_96541_.m_91152_(null);
                    } else {
                        f_96541_.m_91152_(new WorkshopAssemblyResultScreen(assemblyId, this));
                    }
                }).f_93623_ = !canGenerate || !editWaiting();
        footer(2, 3, text("back"), ModernButton.Variant.NAV, this::m_7379_);
        // Recorded after the build so the next tick only rebuilds on newer cache data.
        generation = WorkshopCatalogClientCache.generation();
    }

    /**
     * Builds the rule tree from the assembly detail plus whichever referenced pool details are
     * cached at the revision the assembly lists. It lays out one 19-pixel row per node: an
     * optional 18-pixel expand toggle at the node's indent, then a selectable row 22 pixels
     * further right.
     */
    private int initTree() {
        int y = paragraph(text("tree.rules"), 0, Palette.current().textSub);
        // Only cached pool details whose Revision equals the revision in the assembly's summary
        // are used. A stale cached copy is treated like a missing one, so the tree can report it
        // as needed.
        Map<UUID, net.minecraft.nbt.CompoundTag> pools = new HashMap<>();
        net.minecraft.nbt.ListTag summaries = detail.m_128437_("Pools", 10);
        for (int i = 0; i < summaries.size(); i++) {
            net.minecraft.nbt.CompoundTag summary = summaries.m_128728_(i);
            UUID id = summary.m_128342_("Id");
            net.minecraft.nbt.CompoundTag cached = WorkshopCatalogClientCache.detail(id);
            if (cached != null && cached.m_128454_("Revision") == summary.m_128454_("Revision")) {
                pools.put(id, cached);
            }
        }
        WorkshopRuleTree.Result tree = WorkshopRuleTree.build(detail, pools,
                collapsed);
        treeNodes = tree.nodes();
        treeY = y;
        // requestedPools.add returns false for ids already asked for, so each needed pool is
        // requested once per invalidation generation even though the tree is rebuilt often.
        for (UUID id : tree.neededPools()) {
            if (requestedPools.add(id)) {
                WorkshopCatalogClientCache.request(
                        PacketWorkshopCatalogRequest.Kind.POOL, 0, 18,
                        id);
            }
        }
        for (WorkshopRuleTree.Node node : treeNodes) {
            int indent = treeIndent(node.depth());
            if (node.expandable()) {
                contentButton(Component.m_237113_(collapsed.contains(node.key()) ? "+" : "-"),
                        indent, y, 18, ModernButton.Variant.NAV, () -> {
                            // Toggle: add fails when the key is already collapsed, in which case
                            // it is removed instead, then the tree is rebuilt with the new
                            // visibility.
                            if (!collapsed.add(node.key())) {
                                collapsed.remove(node.key());
                            }
                            m_232761_();
                        });
            }
            Component label = treeLabel(node);
            // Row width subtracts the indent and the 22-pixel toggle slot so rows end at the
            // viewport's right edge whatever their depth.
            ModernButton row = ModernButton.create(label, b -> selectNode(node))
                    .bounds(0, 0, viewport.width() - indent - 22, 18)
                    .variant(node.key().equals(selectedTreeKey)
                            ? ModernButton.Variant.NAV_SELECTED : ModernButton.Variant.NAV)
                    .build();
            row.m_257544_(Tooltip.m_257550_(label.m_6881_().m_130946_("\n")
                    .m_7220_(text("tree.shared_rules"))));
            // NOTE rows only mark a limit and have nothing to open, so their buttons stay
            // inactive.
            row.f_93623_ = node.kind() != WorkshopRuleTree.Kind.NOTE;
            addContentWidget(row, indent + 22, y);
            // The 19-pixel step and the 18-pixel toggle size are also assumed by renderContent
            // when it draws the tree lines; change them together.
            y += 19;
        }
        return y;
    }

    /**
     * Simulates the assembly on the client and shows the result as a pannable, zoomable map.
     * Planning only runs once every pool reachable from the root is cached at its current
     * revision; until then the view shows a loading message and requests the missing pools.
     */
    private int initMap() {
        // Cleared first so that on loading, on exceptions, or when leaving the map, the render and
        // input handlers ignore the previous plan.
        simulation = null;
        int half = (viewport.width() - 4) / 2;
        contentButton(text("simulation.reroll"), 0, 0, half, ModernButton.Variant.DEFAULT,
                () -> {
                    // A new seed gives a different layout. resetView recentres the map before the
                    // rebuild replans.
                    simulationSeed++;
                    simulationMap.resetView();
                    m_232761_();
                });
        contentButton(text("simulation.fit"), half + 4, 0, viewport.width() - half - 4,
                ModernButton.Variant.NAV, simulationMap::resetView);
        // Content below the row of reroll and fit buttons starts at y 23.
        int y = 23;
        try {
            WorkshopAssemblyProject assembly = WorkshopAssemblyProject.load(detail.m_128469_("Assembly"));
            Map<UUID, WorkshopModuleDefinition> modules = new HashMap<>();
            Map<UUID, String> names = new HashMap<>();
            net.minecraft.nbt.ListTag moduleValues = detail.m_128437_("Modules", 10);
            for (int i = 0; i < moduleValues.size(); i++) {
                net.minecraft.nbt.CompoundTag value = moduleValues.m_128728_(i);
                UUID id = value.m_128342_("Id");
                modules.put(id, WorkshopModuleDefinition.load(value.m_128469_("Module")));
                names.put(id, value.m_128461_("Name"));
            }
            // Revision each pool is expected at, taken from the assembly's pool summaries; a
            // cached pool counts only if it matches.
            Map<UUID, Long> revisions = new HashMap<>();
            net.minecraft.nbt.ListTag summaries = detail.m_128437_("Pools", 10);
            for (int i = 0; i < summaries.size(); i++) {
                net.minecraft.nbt.CompoundTag pool = summaries.m_128728_(i);
                revisions.put(pool.m_128342_("Id"), pool.m_128454_("Revision"));
            }
            Map<UUID, WorkshopRoomPool> pools = new HashMap<>();
            ArrayDeque<UUID> pending = new ArrayDeque<>();
            Set<UUID> seenModules = new HashSet<>();
            Set<UUID> seenPools = new HashSet<>();
            pending.add(assembly.rootModule());
            boolean loading = false;
            // Walk the modules reachable from the root, collecting the pools their exits use
            while (!pending.isEmpty()) {
                UUID id = pending.removeFirst();
                // seenModules stops revisits when pools share modules or form cycles, so the walk
                // ends on any graph.
                if (!seenModules.add(id)) continue;
                WorkshopModuleDefinition module = modules.get(id);
                // Modules referenced by a pool but absent from the assembly detail contribute no
                // exits and are skipped.
                if (module == null) continue;
                for (WorkshopConnector connector : module.connectors()) {
                    // Entry connectors are where a module attaches to its parent, so only other
                    // connectors lead onward.
                    if (connector.role() == WorkshopConnector.Role.ENTRY) {
                        continue;
                    }
                    // An explicit binding for this module and exit overrides the connector's
                    // default pool; a closed binding means the exit leads nowhere.
                    WorkshopAssemblyProject.Binding binding = assembly.bindings().stream()
                            .filter(value -> value.moduleProject().equals(id)
                                    && value.connectorId().equals(connector.id()))
                            .findFirst()
                            .orElse(null);
                    if (binding != null && binding.closed()) continue;
                    UUID poolId = binding == null ? connector.defaultPool().orElse(null)
                            : binding.poolId();
                    // seenPools ensures each pool is loaded or requested once even when several
                    // exits share it.
                    if (poolId != null && seenPools.add(poolId)) {
                        net.minecraft.nbt.CompoundTag cached = WorkshopCatalogClientCache.detail(poolId);
                        // The pool counts as usable only when its cached Revision matches the
                        // summary. Only then are its candidate modules queued, so the walk grows
                        // as more pools become cached.
                        if (cached != null && revisions.containsKey(poolId)
                                && cached.m_128454_("Revision") == revisions.get(poolId)) {
                            WorkshopRoomPool pool = WorkshopRoomPool.load(cached.m_128469_("Pool"));
                            pools.put(poolId, pool);
                            pool.entries().forEach(entry -> pending.addLast(entry.moduleProject()));
                        } else if (revisions.containsKey(poolId)) {
                            loading = true;
                            if (requestedPools.add(poolId)) {
                                WorkshopCatalogClientCache.request(
                                        PacketWorkshopCatalogRequest.Kind.POOL,
                                        0, 18, poolId);
                            }
                        }
                    }
                }
            }
            // Any reachable pool still loading aborts planning, so a partial pool set never
            // produces a misleading plan. The arriving pool bumps the cache generation and the
            // tick handler rebuilds.
            if (loading) {
                return paragraph(text("simulation.loading"), y, Palette.current().textSub);
            }
            // Planned at the origin with no rotation, so the map shows the assembly in its own
            // coordinates.
            simulation = RecursiveAssemblyPlanner.plan(assembly, modules, pools,
                    BlockPos.f_121853_, Rotation.NONE, simulationSeed);
            simulationMap.setLayout(simulation, names);
            y = paragraph(text("simulation.status", simulation.placements().size(),
                    simulation.failures().size()), y, simulation.complete()
                    ? Palette.current().primaryBottom : Palette.current().dangerText);
            // Only the first failure's reason is shown, looked up under a key built from the
            // lower-cased enum name.
            if (!simulation.complete()) {
                y = paragraph(text("simulation.failure."
                                + simulation.failures().get(0).reason().name().toLowerCase(Locale.ROOT)), y,
                        Palette.current().dangerText);
            }
            mapY = y + 3;
            // The map fills the rest of the viewport but is never shorter than 96 pixels. For
            // example, with a viewport height of 200 and mapY 40, the height is max(96, 157) =
            // 157.
            mapHeight = Math.max(96, viewport.height() - mapY - 3);
            return mapY + mapHeight;
        } catch (RuntimeException failure) {
            return paragraph(text("simulation.unavailable"), y, Palette.current().dangerText);
        }
    }

    /**
     * Ten pixels per level, capped at a third of the viewport width so deep rows keep room for
     * their label. For example, at width 300 the cap is 100, so depth 12 indents 100 rather than
     * 120.
     */
    private int treeIndent(int depth) {
        return Math.min(depth * 10, Math.max(0, viewport.width() / 3));
    }

    /**
     * Formats a node's text by kind, appends its state name unless NORMAL, then colours it.
     * Problem states (OPEN, MISSING, INCOMPATIBLE, EMPTY) are red; closed or terminal nodes are
     * green; others keep the default colour.
     */
    private Component treeLabel(WorkshopRuleTree.Node node) {
        Component label = switch (node.kind()) {
            case MODULE -> text("tree.root", node.name());
            case EXIT -> text("tree.exit", node.connector(),
                    WorkshopUiText.connectorType(node.name()));
            case POOL -> text("tree.pool", node.name());
            case CANDIDATE -> text("tree.candidate", node.name(), node.connector(),
                    node.weight(), text(node.terminal() ? "pool.closures" : "pool.extensions"));
            case NOTE -> text("tree.limit");
        };
        if (node.state() != WorkshopRuleTree.State.NORMAL) {
            label = label.m_6881_().m_130946_(" · ").m_7220_(text("tree.state." + node.state().name().toLowerCase(Locale.ROOT)));
        }
        if (node.state() == WorkshopRuleTree.State.OPEN
                || node.state() == WorkshopRuleTree.State.MISSING
                || node.state() == WorkshopRuleTree.State.INCOMPATIBLE
                || node.state() == WorkshopRuleTree.State.EMPTY) {
            label = label.m_6881_().m_130940_(ChatFormatting.RED);
        } else if (node.state() == WorkshopRuleTree.State.CLOSED || node.terminal()) {
            label = label.m_6881_().m_130940_(ChatFormatting.GREEN);
        }
        return label;
    }

    /**
     * Routes a clicked tree row to the place where its problem or content is edited. Missing or
     * incompatible candidates open their pool focused on that candidate. A missing root module
     * opens the module list. Pools open their editor, or the exit binding when the pool is
     * missing. Exits open their binding. Any other node carrying a module opens that module's
     * exits.
     */
    private void selectNode(WorkshopRuleTree.Node node) {
        selectedTreeKey = node.key();
        if (node.kind() == WorkshopRuleTree.Kind.CANDIDATE
                && (node.state() == WorkshopRuleTree.State.MISSING
                || node.state() == WorkshopRuleTree.State.INCOMPATIBLE)) {
            // The tree scroll is saved before leaving for another screen, so returning lands on
            // the same rows.
            treeScroll = viewport.offset();
            f_96541_.m_91152_(new WorkshopRoomPoolScreen(node.pool(), this)
                    .focusCandidate(node.module(), node.connector()));
        } else if (node.kind() == WorkshopRuleTree.Kind.MODULE
                && node.state() == WorkshopRuleTree.State.MISSING) {
            switchView(View.MODULES);
        } else if (node.kind() == WorkshopRuleTree.Kind.POOL) {
            treeScroll = viewport.offset();
            if (node.state() != WorkshopRuleTree.State.MISSING) {
                f_96541_.m_91152_(new WorkshopRoomPoolScreen(node.pool(), this));
            } else {
                selectedModule = node.module();
                selectedConnector = node.connector();
                switchView(View.BINDING);
            }
        } else if (node.kind() == WorkshopRuleTree.Kind.EXIT) {
            selectedModule = node.module();
            selectedConnector = node.connector();
            switchView(View.BINDING);
        } else if (node.module() != null) {
            selectedModule = node.module();
            selectedConnector = null;
            switchView(View.CONNECTORS);
        }
    }

    @Override
    protected void renderContent(GuiGraphics graphics) {
        // Draws a translucent panel with a one-pixel border behind the exits block. Its top
        // follows the scroll offset, so the frame moves with the content it surrounds.
        if (view == View.CONNECTORS && connectorGroupHeight > 0) {
            int left = viewport.x();
            int top = viewport.y() - viewport.offset();
            graphics.m_280509_(left, top, left + viewport.width(),
                    top + connectorGroupHeight, 0xBB253941);
            graphics.m_280656_(left, left + viewport.width() - 1, top, 0xFF879A7A);
            graphics.m_280656_(left, left + viewport.width() - 1,
                    top + connectorGroupHeight - 1, 0xFF879A7A);
            graphics.m_280315_(left, top, top + connectorGroupHeight - 1, 0xFF879A7A);
            graphics.m_280315_(left + viewport.width() - 1, top,
                    top + connectorGroupHeight - 1, 0xFF879A7A);
        }
        // Widgets draw after the frame so they sit on top of it. The map draws after the widgets,
        // at the area recomputed from the current scroll.
        super.renderContent(graphics);
        if (view == View.MAP && simulation != null) {
            syncMapArea();
            simulationMap.render(graphics);
        }
        // For each child row, a vertical line runs down from beneath the parent's toggle (parent
        // row top + 18) to the child's row centre (+9), then a horizontal line runs to the child's
        // toggle slot. Both use the 19-pixel row pitch laid out by initTree.
        for (int i = 0; i < treeNodes.size(); i++) {
            WorkshopRuleTree.Node node = treeNodes.get(i);
            if (node.parent() < 0) continue;
            WorkshopRuleTree.Node parent = treeNodes.get(node.parent());
            // +9 puts the vertical line in the middle of the parent's 18-pixel toggle column.
            int x = viewport.x() + treeIndent(parent.depth()) + 9;
            int top = viewport.y() - viewport.offset() + treeY + node.parent() * 19 + 18;
            int bottom = viewport.y() - viewport.offset() + treeY + i * 19 + 9;
            graphics.m_280509_(x, top, x + 1, bottom + 1, Palette.current().borderDim);
            graphics.m_280509_(x, bottom, viewport.x() + treeIndent(node.depth()) + 18,
                    bottom + 1, Palette.current().borderDim);
        }
    }

    /**
     * Converts mapY from content to screen coordinates. It must run before any hit test or draw,
     * since scrolling moves the map without a rebuild.
     */
    private void syncMapArea() {
        simulationMap.setArea(viewport.x(), viewport.y() - viewport.offset() + mapY,
                viewport.width(), mapHeight);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The hovered-placement tooltip is drawn after the rest of the screen so it sits on top,
        // and only while the pointer is inside the viewport.
        if (view == View.MAP && simulation != null && viewport.isOver(mouseX, mouseY)) {
            Component hovered = simulationMap.hovered(mouseX, mouseY);
            if (hovered != null) graphics.m_280557_(f_96547_, hovered, mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A left click inside the map selects what lies under the pointer and starts a drag;
        // clicks elsewhere fall through to the normal widgets.
        if (view == View.MAP && simulation != null && button == 0) {
            syncMapArea();
            if (simulationMap.contains(mouseX, mouseY)) {
                simulationMap.select(mouseX, mouseY);
                mapDragging = true;
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx,
                           double dy) {
        // Pans only for drags that began on the map, so dragging from a widget or scrollbar is
        // left to the superclass.
        if (view == View.MAP && mapDragging && button == 0) {
            simulationMap.pan(dx, dy);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Cleared for any button and before delegating, so a release anywhere ends map panning.
        mapDragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel zooms around the pointer while it is over the map; elsewhere it scrolls the
        // viewport as usual.
        if (view == View.MAP && simulation != null) {
            syncMapArea();
            if (simulationMap.contains(mouseX, mouseY)) {
                simulationMap.zoomAt(mouseX, mouseY, delta);
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Lists every module in the assembly with its size and role. Each row has a selectable label
     * on the left and two buttons in a 128-pixel column on the right: a 48-pixel exits button and,
     * 4 pixels further on, a 76-pixel root button.
     */
    private int initModules(net.minecraft.nbt.CompoundTag assembly) {
        int y = paragraph(text("assembly.current_root_name",
                        WorkshopUiText.moduleName(detail, assembly.m_128342_("RootModule"))), 0,
                Palette.current().primaryBottom);
        net.minecraft.nbt.ListTag modules = detail.m_128437_("Modules", 10);
        for (int i = 0; i < modules.size(); i++) {
            net.minecraft.nbt.CompoundTag module = modules.m_128728_(i);
            UUID id = module.m_128342_("Id");
            boolean root = id.equals(assembly.m_128342_("RootModule"));
            int rowY = y;
            int actionsX = viewport.width() - 128;
            y = choiceRow(Component.m_237113_(module.m_128461_("Name") + " · ")
                            .m_7220_(moduleSummary(module, root)), y, actionsX - 4,
                    id.equals(selectedModule), () -> {
                        selectedModule = id;
                        selectedConnector = null;
                        m_232761_();
                    });
            contentButton(text("assembly.exits_short"), actionsX, rowY, 48,
                    ModernButton.Variant.NAV, () -> {
                        selectedModule = id;
                        selectedConnector = null;
                        switchView(View.CONNECTORS);
                    });
            // The root button is inactive on the current root and while an edit is pending.
            // Elsewhere it asks the server to make this module the root.
            contentButton(text(root ? "assembly.current_root" : "assembly.set_root"),
                    actionsX + 52, rowY, 76, ModernButton.Variant.NAV,
                    () -> send(PacketWorkshopObjectAction.Action.SET_ROOT, id, "", null, 0)).f_93623_
                    = !root && !editWaiting();
        }
        return y;
    }

    /**
     * Shows the selected module, the state of the assembly's last preview if any, and one row per
     * non-entry connector with its current binding target. Clicking a row opens that exit's
     * binding. The returned height, plus 5 pixels, becomes the framed block height.
     */
    private int initConnectors(net.minecraft.nbt.CompoundTag assembly) {
        net.minecraft.nbt.CompoundTag module = module(selectedModule);
        int y = paragraphInset(Component.m_237113_(module.m_128461_("Name")), 8,
                Palette.current().primaryBottom, 8);
        y = paragraphInset(moduleSummary(module,
                selectedModule.equals(assembly.m_128342_("RootModule"))), y,
                Palette.current().textSub, 8);
        net.minecraft.nbt.CompoundTag preview = detail.m_128469_("Preview");
        // An empty Preview tag means no preview exists, so phase, staleness and error lines are
        // skipped.
        if (!preview.m_128456_()) {
            y = paragraphInset(text("assembly.result_status",
                            WorkshopUiText.phase(preview.m_128461_("Phase"))), y,
                    Palette.current().textSub, 8);
            // CurrentFingerprint false signals the preview was built from different data than the
            // assembly now has, shown as a warning.
            if (!preview.m_128471_("CurrentFingerprint")) {
                y = paragraphInset(text("assembly.fingerprint_stale"), y,
                        Palette.current().dangerText, 8);
            }
            if (!preview.m_128461_("Error").isBlank()) {
                y = paragraphInset(WorkshopUiText.taskError(
                        preview.m_128461_("Error")), y, Palette.current().dangerText, 8);
            }
        }
        List<net.minecraft.nbt.CompoundTag> connectors = outputConnectors(module);
        if (connectors.isEmpty()) {
            y = paragraphInset(text("assembly.no_exits"), y,
                    Palette.current().textSub, 8);
            connectorGroupHeight = y + 5;
            return connectorGroupHeight;
        }
        for (net.minecraft.nbt.CompoundTag connector : connectors) {
            String id = connector.m_128461_("Id");
            y = choiceRowInset(Component.m_237113_(id + "  ["
                            + WorkshopUiText.connectorType(connector.m_128461_("Type"))
                            + "] · " + bindingTarget(assembly, selectedModule, id)), y, 8,
                    viewport.width() - 16, id.equals(selectedConnector), () -> {
                        selectedConnector = id;
                        switchView(View.BINDING);
                    });
        }
        connectorGroupHeight = y + 5;
        return connectorGroupHeight;
    }

    /**
     * Configures one exit. It offers closing the exit, clearing its binding, creating a new pool,
     * and a row per pool in the assembly with bind and edit buttons. The pool the exit currently
     * resolves to is marked as bound and its bind button disabled.
     */
    private int initBinding(net.minecraft.nbt.CompoundTag assembly) {
        // Reachable without a selected exit (for example after a rebuild cleared it), in which
        // case only a hint is shown.
        if (selectedConnector == null) {
            return paragraph(text("assembly.no_selected_exit"), 0, Palette.current().textSub);
        }
        int y = paragraph(Component.m_237113_(WorkshopUiText.connectorIdentity(
                detail, selectedModule, selectedConnector)), 0, Palette.current().primaryBottom);
        y = paragraph(text("tree.shared_rules"), y, Palette.current().textSub);
        y = paragraph(text("assembly.rule_target",
                bindingTarget(assembly, selectedModule, selectedConnector)), y,
                Palette.current().textSub);
        // Two buttons share the width with a 4-pixel gap. For example, width 300 gives a half of
        // 148, and the second button starts at 152 with width 148.
        int half = (viewport.width() - 4) / 2;
        contentButton(text("assembly.close_connector"), 0, y, half, ModernButton.Variant.DEFAULT,
                () -> send(PacketWorkshopObjectAction.Action.CLOSE_BINDING, selectedModule,
                        selectedConnector, null, 0)).f_93623_ = !editWaiting();
        contentButton(text("assembly.clear_binding"), half + 4, y, viewport.width() - half - 4,
                ModernButton.Variant.DANGER, () -> send(PacketWorkshopObjectAction.Action.REMOVE_BINDING,
                        selectedModule, selectedConnector, null, 0)).f_93623_ = !editWaiting();
        y += 21;
        int nameWidth = viewport.width() - 68;
        // The text field is recreated on each rebuild, so the typed draft is copied from the old
        // instance before it is replaced.
        String draft = newPoolName == null ? "" : newPoolName.m_94155_();
        newPoolName = new ModernTextField(f_96547_, 0, 0, nameWidth, text("tree.new_pool"));
        newPoolName.m_94199_(64);
        newPoolName.m_94144_(draft);
        newPoolName.m_257771_(text("tree.new_pool"));
        addContentWidget(newPoolName, 0, y);
        // Disabled while an edit is pending or a creation is already being awaited, which prevents
        // duplicate CREATE_POOL requests.
        contentButton(text("tree.create_pool"), nameWidth + 4, y, 64,
                ModernButton.Variant.DEFAULT, this::createPool).f_93623_ = !editWaiting()
                && createdPoolName == null;
        y += 24;
        if (createdPoolName != null) {
            y = paragraph(text("workflow.name_saving"), y, Palette.current().textSub);
        } else if (poolCreateUnconfirmed) {
            y = paragraph(text("assembly.pool_create_unconfirmed"), y, Palette.current().dangerText);
        }
        net.minecraft.nbt.ListTag pools = detail.m_128437_("Pools", 10);
        if (pools.isEmpty()) {
            return paragraph(text("assembly.no_pools"), y, Palette.current().textSub);
        }
        for (int i = 0; i < pools.size(); i++) {
            net.minecraft.nbt.CompoundTag pool = pools.m_128728_(i);
            UUID id = pool.m_128342_("Id");
            // Compares against the resolved pool, so a row also shows as bound when the exit only
            // uses its connector's default.
            boolean bound = id.equals(currentPool(assembly));
            int rowY = y;
            int actionsX = viewport.width() - 116;
            y = labelRow(Component.m_237113_(pool.m_128461_("Name")), y, actionsX - 4);
            Button bind = contentButton(text(bound ? "assembly.bound_pool" : "assembly.bind_pool"),
                    actionsX, rowY, 52, ModernButton.Variant.DEFAULT,
                    () -> send(PacketWorkshopObjectAction.Action.UPSERT_BINDING, selectedModule,
                            selectedConnector, id, 0));
            bind.f_93623_ = !bound && !editWaiting();
            bind.m_257544_(Tooltip.m_257550_(text("assembly.bind_named_pool",
                    pool.m_128461_("Name"), selectedConnector)));
            Button edit = contentButton(text("assembly.edit_pool_short"), actionsX + 56, rowY,
                    60, ModernButton.Variant.NAV, () -> f_96541_.m_91152_(
                            new WorkshopRoomPoolScreen(id, this)));
            edit.m_257544_(Tooltip.m_257550_(text("assembly.edit_named_pool",
                    pool.m_128461_("Name"))));
        }
        return y;
    }

    /**
     * Resolves the pool the selected exit uses. A closed binding means none, an explicit PoolId
     * wins, and otherwise the connector's DefaultPool applies; null when neither gives a pool.
     */
    private UUID currentPool(net.minecraft.nbt.CompoundTag assembly) {
        net.minecraft.nbt.CompoundTag binding = WorkshopRuleTree.binding(assembly, selectedModule, selectedConnector);
        if (binding.m_128471_("Closed")) return null;
        if (binding.m_128403_("PoolId")) return binding.m_128342_("PoolId");
        net.minecraft.nbt.CompoundTag connector = WorkshopUiText.connector(detail, selectedModule, selectedConnector);
        return connector.m_128403_("DefaultPool") ? connector.m_128342_("DefaultPool") : null;
    }

    /**
     * Requests a new pool with the stripped name and records what is needed to recognise it later.
     * The tick handler then looks for exactly one pool, absent from poolsBeforeCreate, with that
     * name.
     */
    private void createPool() {
        String name = newPoolName.m_94155_().strip();
        // Blank names, an outstanding creation, or a pending edit make the click a no-op.
        if (name.isEmpty() || createdPoolName != null || editWaiting()) return;
        Set<UUID> ids = new HashSet<>();
        net.minecraft.nbt.ListTag pools = detail.m_128437_("Pools", 10);
        for (int i = 0; i < pools.size(); i++) {
            ids.add(pools.m_128728_(i).m_128342_("Id"));
        }
        poolsBeforeCreate = ids;
        createdPoolName = name;
        createWaitTicks = 0;
        poolCreateUnconfirmed = false;
        // Sent directly rather than through submitEdit, so no revision is attached and
        // confirmation relies on the tick handler's polling.
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(
                PacketWorkshopObjectAction.Action.CREATE_POOL, "", name, "", "",
                "", 0, 0, 0, 0, 0, false, ""));
    }

    /**
     * Lists each problem string with a focus button, active only when problemTarget can resolve
     * the problem to an existing module.
     */
    private int initProblems() {
        // Tag type 8 reads the list as strings.
        net.minecraft.nbt.ListTag problems = detail.m_128437_("Problems", 8);
        if (problems.isEmpty()) {
            return paragraph(text("no_problems"), 0, Palette.current().primaryBottom);
        }
        int y = paragraph(text("problem_count", problems.size()), 0, Palette.current().dangerText);
        for (int i = 0; i < problems.size(); i++) {
            String problem = problems.m_128778_(i);
            y = paragraph(WorkshopUiText.problem(detail, problem), y, Palette.current().dangerText);
            Button locate = contentButton(text("problem.focus"), 0, y, viewport.width(),
                    ModernButton.Variant.DEFAULT, () -> focusProblem(problem));
            locate.f_93623_ = problemTarget(problem) != null;
            y += 21;
        }
        return y;
    }

    /**
     * Shows the active preset and each stored limit value. The button cycles to the next preset
     * modulo the preset count; for example preset 2 wraps to 0.
     */
    private int initSettings(net.minecraft.nbt.CompoundTag assembly) {
        int y = paragraph(text("assembly.generation_settings"), 0, Palette.current().primaryBottom);
        // Limits matching no preset are reported as preset 1, so the next click applies preset 2.
        int preset = presetFor(assembly);
        contentButton(text("assembly.preset_cycle", text("assembly.preset_name." + preset)), 0, y,
                viewport.width(), ModernButton.Variant.DEFAULT,
                () -> saveLimits((preset + 1) % LIMITS.length)).f_93623_ = !editWaiting();
        y += 21;
        net.minecraft.nbt.CompoundTag limits = assembly.m_128469_("Limits");
        String[] keys = {"depth", "modules", "horizontal", "vertical", "retries"};
        String[] fields = {"MaxDepth", "MaxModules", "HorizontalRadius", "VerticalRadius", "CollisionRetries"};
        for (int i = 0; i < keys.length; i++) {
            y = paragraph(text("assembly.limit." + keys[i], limits.m_128451_(fields[i])),
                    y, Palette.current().text);
        }
        return y;
    }

    /**
     * Returns the role alone unless Size holds exactly three ints, which are then shown as the
     * module's dimensions.
     */
    private Component moduleSummary(net.minecraft.nbt.CompoundTag module, boolean root) {
        int[] size = module.m_128469_("Module").m_128465_("Size");
        Component role = text(root ? "assembly.current_root" : "assembly.modules_short");
        return size.length == 3 ? text("assembly.module_summary", size[0],
                size[1], size[2], role) : role;
    }

    /**
     * Remembers the tree's scroll when leaving it and restores it when returning; every other view
     * opens scrolled to the top. It then rebuilds for the new view.
     */
    private void switchView(View target) {
        if (view == View.TREE) treeScroll = viewport.offset();
        view = target;
        viewport.scrollTo(target == View.TREE ? treeScroll : 0);
        m_232761_();
    }

    /**
     * Opens the module's exits when the problem names no connector, and that exit's binding when
     * it does.
     */
    private void focusProblem(String problem) {
        ProblemTarget target = problemTarget(problem);
        if (target == null) return;
        selectedModule = target.module();
        selectedConnector = target.connector();
        switchView(selectedConnector == null ? View.CONNECTORS : View.BINDING);
    }

    @Nullable
    private ProblemTarget problemTarget(String problem) {
        // The limit of 3 keeps any further | characters inside the connector part.
        String[] parts = problem.split("\\|", 3);
        if (parts.length < 2) return null;
        try {
            UUID id = UUID.fromString(parts[1]);
            if (parts[0].equals("MISSING_POOL")) {
                net.minecraft.nbt.ListTag bindings = detail.m_128469_("Assembly").m_128437_("Bindings", 10);
                for (int i = 0; i < bindings.size(); i++) {
                    net.minecraft.nbt.CompoundTag binding = bindings.m_128728_(i);
                    UUID moduleId = binding.m_128342_("ModuleProject");
                    if (!binding.m_128471_("Closed") && binding.m_128403_("PoolId")
                            && id.equals(binding.m_128342_("PoolId"))
                            && !module(moduleId).m_128456_()) {
                        return new ProblemTarget(moduleId, binding.m_128461_("ConnectorId"));
                    }
                }
                return null;
            }
            // For example, "KIND|<module uuid>|north" yields that module with connector "north",
            // while "KIND|<module uuid>" yields a null connector.
            return module(id).m_128456_() ? null :
                    new ProblemTarget(id, parts.length > 2 ? parts[2] : null);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private record ProblemTarget(UUID module, @Nullable String connector) {
    }

    /**
     * Linear search of the detail's module list. An empty tag stands for not found or not loaded,
     * and callers test that with m_128456_ rather than null.
     */
    private net.minecraft.nbt.CompoundTag module(UUID id) {
        if (id == null || detail == null) return new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.ListTag values = detail.m_128437_("Modules", 10);
        for (int i = 0; i < values.size(); i++) {
            if (values.m_128728_(i).m_128342_("Id").equals(id)) {
                return values.m_128728_(i);
            }
        }
        return new net.minecraft.nbt.CompoundTag();
    }

    /**
     * Describes where an exit leads, as plain text for embedding in row labels. An explicit
     * binding (closed or a named pool) comes first, then the connector's default pool, otherwise
     * unconfigured.
     */
    private String bindingTarget(net.minecraft.nbt.CompoundTag assembly, UUID module, String connector) {
        net.minecraft.nbt.ListTag values = assembly.m_128437_("Bindings", 10);
        for (int i = 0; i < values.size(); i++) {
            net.minecraft.nbt.CompoundTag value = values.m_128728_(i);
            if (value.m_128342_("ModuleProject").equals(module)
                    && value.m_128461_("ConnectorId").equals(connector)) {
                return value.m_128471_("Closed")
                        ? text("assembly.closed").getString()
                        : text("assembly.pool_target",
                                WorkshopUiText.poolName(detail,
                                        value.m_128342_("PoolId"))).getString();
            }
        }
        net.minecraft.nbt.CompoundTag port = WorkshopUiText.connector(detail, module, connector);
        if (port.m_128403_("DefaultPool")) {
            return text("assembly.pool_target",
                    WorkshopUiText.poolName(detail, port.m_128342_("DefaultPool"))).getString();
        }
        return text("assembly.unconfigured").getString();
    }

    /**
     * Keeps every connector whose Role is not ENTRY, including ones with no Role stored.
     */
    private static List<net.minecraft.nbt.CompoundTag> outputConnectors(
            net.minecraft.nbt.CompoundTag module) {
        List<net.minecraft.nbt.CompoundTag> result = new ArrayList<>();
        net.minecraft.nbt.ListTag values = module.m_128469_("Module")
                .m_128437_("Connectors", 10);
        for (int i = 0; i < values.size(); i++) {
            if (!values.m_128728_(i).m_128461_("Role").equals("ENTRY")) {
                result.add(values.m_128728_(i));
            }
        }
        return result;
    }

    /**
     * Sends an assembly action carrying the detail revision it was based on (-1 without detail).
     * Nothing is sent while another edit is pending. Starting a preview goes out immediately.
     * Every other action goes through submitEdit with a predicate that tells, from an assembly
     * snapshot, whether the change has taken effect.
     */
    private void send(PacketWorkshopObjectAction.Action action, UUID module,
                      String connector, UUID pool, int first) {
        long revision = detail == null ? -1L : detail.m_128454_("Revision");
        Runnable send = () -> ModNetwork.INSTANCE.sendToServer(
                new PacketWorkshopObjectAction(action, assemblyId.toString(),
                        "", module == null ? "" : module.toString(), connector,
                        pool == null ? "" : pool.toString(), first, 0, 0, 0, 0,
                        false, "", revision));
        if (editWaiting()) {
            return;
        }
        if (action == PacketWorkshopObjectAction.Action.START_ASSEMBLY_PREVIEW) {
            send.run();
            return;
        }
        // Each predicate mirrors its action. SET_ROOT needs the root to equal the module.
        // UPSERT_BINDING needs an open binding to the chosen pool. CLOSE_BINDING needs Closed.
        // REMOVE_BINDING needs the binding tag to be empty.
        submitEdit(detail, true, snapshot -> {
            net.minecraft.nbt.CompoundTag assembly = snapshot.m_128469_("Assembly");
            if (action == PacketWorkshopObjectAction.Action.SET_ROOT) {
                return assembly.m_128403_("RootModule")
                        && assembly.m_128342_("RootModule").equals(module);
            }
            net.minecraft.nbt.CompoundTag binding = WorkshopRuleTree.binding(assembly, module, connector);
            return switch (action) {
                case UPSERT_BINDING -> !binding.m_128471_("Closed")
                        && binding.m_128403_("PoolId")
                        && binding.m_128342_("PoolId").equals(pool);
                case CLOSE_BINDING -> binding.m_128471_("Closed");
                case REMOVE_BINDING -> binding.m_128456_();
                // Any other action never counts as applied.
                default -> false;
            };
        }, send);
    }

    /**
     * Sends the chosen preset's five values with the current revision. The edit counts as applied
     * once a snapshot's limits equal that preset exactly.
     */
    private void saveLimits(int preset) {
        int[] value = LIMITS[preset];
        long revision = detail == null ? -1L : detail.m_128454_("Revision");
        submitEdit(detail, true, snapshot -> matchesLimits(
                snapshot.m_128469_("Assembly"), preset),
                () -> ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(
                        PacketWorkshopObjectAction.Action.SET_LIMITS, assemblyId.toString(),
                        "", "", "", "", value[0], value[1], value[2], value[3],
                        value[4], false, "", revision)));
    }

    /**
     * First preset whose values all match; preset 1 when none do.
     */
    private static int presetFor(net.minecraft.nbt.CompoundTag assembly) {
        for (int i = 0; i < LIMITS.length; i++) {
            if (matchesLimits(assembly, i)) return i;
        }
        return 1;
    }

    /**
     * All five limits must match; a missing Limits tag reads as zeros, which equal no preset.
     */
    private static boolean matchesLimits(net.minecraft.nbt.CompoundTag assembly,
                                         int preset) {
        net.minecraft.nbt.CompoundTag limits = assembly.m_128469_("Limits");
        int[] value = LIMITS[preset];
        return limits.m_128451_("MaxDepth") == value[0]
                && limits.m_128451_("MaxModules") == value[1]
                && limits.m_128451_("HorizontalRadius") == value[2]
                && limits.m_128451_("VerticalRadius") == value[3]
                && limits.m_128451_("CollisionRetries") == value[4];
    }

    /**
     * Prefixes every key with the structure workshop namespace and passes the arguments through
     * for formatting.
     */
    private static Component text(String suffix, Object... args) {
        return Component.m_237110_("gui.goeticlegacy.structure_workshop." + suffix, args);
    }

    @Override
    protected Component objectName() {
        // Falls back to the screen title until the detail has loaded.
        return detail == null ? f_96539_ : Component.m_237113_(detail.m_128461_("Name"));
    }

    @Override
    protected UUID objectId() {
        return assemblyId;
    }

    @Override
    protected PacketWorkshopCatalogRequest.Kind objectKind() {
        return PacketWorkshopCatalogRequest.Kind.ASSEMBLY;
    }

    @Override
    protected Component breadcrumbSource() {
        // Sub-views report the tree as their source, matching m_7379_, which returns them to the
        // tree.
        return view == View.BINDING || view == View.SETTINGS || view == View.CONNECTORS
                ? text("tree.title") : super.breadcrumbSource();
    }

    /**
     * Each tick rebuilds when the cache generation changed, which also refreshes detail. It then
     * checks whether a requested pool has appeared.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (generation != WorkshopCatalogClientCache.generation()) m_232761_();
        if (createdPoolName != null && detail != null) {
            net.minecraft.nbt.ListTag pools = detail.m_128437_("Pools", 10);
            List<UUID> matches = new ArrayList<>();
            for (int i = 0; i < pools.size(); i++) {
                net.minecraft.nbt.CompoundTag pool = pools.m_128728_(i);
                if (!poolsBeforeCreate.contains(pool.m_128342_("Id"))
                        && createdPoolName.equals(pool.m_128461_("Name"))) {
                    matches.add(pool.m_128342_("Id"));
                }
            }
            // Exactly one new pool with the name confirms the creation: the field is cleared and
            // the new pool opens in its editor. Zero or several matches keep waiting.
            if (matches.size() == 1) {
                createdPoolName = null;
                if (newPoolName != null) newPoolName.m_94144_("");
                f_96541_.m_91152_(new WorkshopRoomPoolScreen(matches.get(0), this));
            } else if (++createWaitTicks >= 200) {
                createdPoolName = null;
                poolCreateUnconfirmed = true;
                m_232761_();
            }
        }
    }

    @Override
    public void m_7379_() {
        // Escape or back from a sub-view returns to the tree. From any other view it leaves for
        // the parent screen, or the project catalog when none was given.
        if (view == View.BINDING || view == View.SETTINGS || view == View.CONNECTORS) {
            switchView(View.TREE);
        } else {
            f_96541_.m_91152_(parent == null ? new WorkshopProjectCatalogScreen() : parent);
        }
    }

    /**
     * The first five constants are the tab order used by m_7856_. BINDING and SETTINGS must stay
     * after them to remain tab-less.
     */
    private enum View {
        TREE, MAP, MODULES, CONNECTORS, PROBLEMS, BINDING, SETTINGS
    }
}

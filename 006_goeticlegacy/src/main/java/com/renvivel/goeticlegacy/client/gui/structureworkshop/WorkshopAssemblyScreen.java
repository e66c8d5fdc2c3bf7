/*
 * Client screen for editing one workshop assembly, built from the NBT detail that
 * WorkshopCatalogClientCache holds for assemblyId and that request() asks for when it is absent.
 * m_7856_ lays out either a three-column editor (modules, the selected module's output connectors,
 * pool bindings) or a limits-preset settings view, and m_88315_ draws the matching text from the
 * same cached detail. Each edit goes to the server as a PacketWorkshopObjectAction carrying the
 * cached Revision, and the screen never writes to the cache itself. Instead, m_86600_ calls
 * m_232761_ whenever the cache generation differs from the one recorded at the last m_7856_ build.
 * Selection and scroll offsets are instance fields, clamped against the current lists whenever
 * m_7856_ lays out the editor.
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

public final class WorkshopAssemblyScreen extends Screen {
    /**
     * Page size sent with the ASSEMBLY catalog request, which always starts at offset 0.
     */
    private static final int PAGE_SIZE = 18;
    // Presets: MaxDepth, MaxModules, HorizontalRadius, VerticalRadius, CollisionRetries
    private static final int[][] LIMITS = {
            {4, 24, 80, 24, 4},
            {8, 64, 160, 48, 6},
            {16, 192, 320, 96, 12}
    };

    /**
     * Identity of the assembly; every cache lookup and every packet is keyed by it.
     */
    private final UUID assemblyId;
    /**
     * Module project whose connectors the centre column lists; it is null until the first build
     * with detail, which defaults it to RootModule.
     */
    private UUID selectedModule;
    /**
     * Connector id within selectedModule; the binding column appears only when this and
     * selectedModule are both set. It is cleared whenever another module row is picked.
     */
    private String selectedConnector;
    /**
     * Index of the first visible row in the module, connector and pool lists; layout and scrolling
     * clamp these so the last page stays full.
     */
    private int moduleOffset;
    private int connectorOffset;
    private int poolOffset;
    /**
     * Index into Problems, always read modulo the list size, so any value, even a negative one,
     * maps to a valid entry.
     */
    private int problemOffset;
    /**
     * When true, the limits-preset view replaces the editor in both layout and drawing.
     */
    private boolean settings;
    /**
     * Sent as the int argument of every preview action.
     */
    private int rotation;
    /**
     * Cache generation seen at the last m_7856_ build; it holds -1 only before the first build.
     */
    private long generation = -1L;

    public WorkshopAssemblyScreen(UUID assemblyId) {
        super(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.title"));
        this.assemblyId = assemblyId;
    }

    /**
     * Lays out widgets from the cached detail. Without detail it only requests it and adds the
     * back button, but still records the generation so that m_86600_ notices when the cache later
     * changes.
     */
    @Override
    protected void m_7856_() {
        int x = left();
        int y = top();
        int w = panelWidth();
        int h = panelHeight();
        CompoundTag detail = WorkshopCatalogClientCache.detail(assemblyId);
        if (detail == null) {
            request();
            addBack(x, y, w, h);
            generation = WorkshopCatalogClientCache.generation();
            return;
        }
        CompoundTag assembly = detail.m_128469_("Assembly");
        // The first build with detail selects the root module; later builds keep whatever the user
        // picked.
        if (selectedModule == null) {
            selectedModule = assembly.m_128342_("RootModule");
        }
        if (settings) {
            initSettings(assembly, x, y, w, h);
        } else {
            initEditor(detail, assembly, x, y, w, h);
        }
        generation = WorkshopCatalogClientCache.generation();
    }

    /**
     * Builds the three columns. With w=790 the side columns clamp to 142 and 174, leaving
     * centerWidth = 790-142-174-20 = 454. With h=400 the panel fits (400-116)/22 = 12 module rows,
     * (400-202)/34 = 5 connector rows and (400-154)/22 = 11 pool rows.
     */
    private void initEditor(CompoundTag detail, CompoundTag assembly, int x, int y, int w, int h) {
        int leftWidth = leftWidth(w);
        int rightWidth = rightWidth(w);
        int cx = x + leftWidth + 10;
        int centerWidth = w - leftWidth - rightWidth - 20;
        int rx = x + w - rightWidth + 8;
        ListTag modules = detail.m_128437_("Modules", 10);
        int moduleRows = Math.max(1, (h - 116) / 22);
        // Keeps the window inside the list. For example, 30 modules with 12 rows allow offsets
        // 0..18, and a stale offset drops back if the list shrank since the last build.
        moduleOffset = Math.min(moduleOffset, Math.max(0, modules.size() - moduleRows));
        for (int i = moduleOffset; i < Math.min(modules.size(), moduleOffset + moduleRows); i++) {
            CompoundTag module = modules.m_128728_(i);
            UUID id = module.m_128342_("Id");
            // The root module's row is marked with a "* " prefix.
            String prefix = id.equals(assembly.m_128342_("RootModule")) ? "* " : "";
            // Picking a module resets the connector selection and the connector and pool offsets,
            // since those referred to the previous module.
            Button row = Button.m_253074_(Component.m_237113_(prefix + module.m_128461_("Name")), b -> {
                        selectedModule = id;
                        selectedConnector = null;
                        connectorOffset = 0;
                        poolOffset = 0;
                        m_232761_();
                    })
                    .m_252987_(x + 8, y + 50 + (i - moduleOffset) * 22, leftWidth - 16, 18)
                    .m_253136_();
            // f_93623_ is false only for the row of the currently selected module.
            row.f_93623_ = !id.equals(selectedModule);
            m_142416_(row);
        }
        // module() yields an empty tag when selectedModule is not among Modules, which skips both
        // the connector list and the set-root button.
        CompoundTag module = module(detail, selectedModule);
        if (!module.m_128456_()) {
            // Only non-ENTRY connectors are listed. Rows are 34 apart so renderEditor can draw
            // each binding target beneath its 18-high button.
            List<CompoundTag> connectors = outputConnectors(module.m_128469_("Module").m_128437_("Connectors", 10));
            int connectorRows = Math.max(1, (h - 202) / 34);
            connectorOffset = Math.min(connectorOffset, Math.max(0, connectors.size() - connectorRows));
            for (int i = connectorOffset; i < Math.min(connectors.size(), connectorOffset + connectorRows); i++) {
                CompoundTag connector = connectors.get(i);
                String id = connector.m_128461_("Id");
                String type = WorkshopUiText.connectorType(connector.m_128461_("Type"));
                Button button = Button.m_253074_(Component.m_237113_(id + "  [" + type + "]"), b -> {
                            selectedConnector = id;
                            m_232761_();
                        })
                        .m_252987_(cx + 12, y + 120 + (i - connectorOffset) * 34, Math.max(20, centerWidth - 24), 18)
                        .m_253136_();
                button.f_93623_ = !id.equals(selectedConnector);
                m_142416_(button);
            }
            // Set-root is offered only while a non-root module is selected.
            if (!selectedModule.equals(assembly.m_128342_("RootModule"))) {
                m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.set_root"),
                        b -> send(PacketWorkshopObjectAction.Action.SET_ROOT, selectedModule, "", null, 0, false))
                        .m_252987_(cx + 12, y + 82, Math.max(20, centerWidth - 24), 18)
                        .m_253136_());
            }
        }
        // Pool controls need both a module and a connector to target.
        if (selectedConnector != null && selectedModule != null) {
            ListTag pools = detail.m_128437_("Pools", 10);
            int capacity = Math.max(1, (h - 154) / 22);
            // rows is the pool count capped by capacity, so the close and clear buttons sit right
            // after the last listed pool. For example, 3 pools put close at y+146 and clear at
            // y+168.
            int rows = Math.min(capacity, pools.size());
            poolOffset = Math.min(poolOffset, Math.max(0, pools.size() - rows));
            for (int i = poolOffset; i < Math.min(pools.size(), poolOffset + rows); i++) {
                CompoundTag pool = pools.m_128728_(i);
                // Each pool button binds the selected connector to that pool's Id.
                m_142416_(Button.m_253074_(Component.m_237110_("gui.goeticlegacy.structure_workshop.assembly.bind_pool", pool.m_128461_("Name")),
                                b -> send(PacketWorkshopObjectAction.Action.UPSERT_BINDING, selectedModule, selectedConnector, pool.m_128342_("Id"), 0, false))
                        .m_252987_(rx, y + 80 + (i - poolOffset) * 22, rightWidth - 16, 18)
                        .m_253136_());
            }
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.close_connector"),
                            b -> send(PacketWorkshopObjectAction.Action.CLOSE_BINDING, selectedModule, selectedConnector, null, 0, false))
                    .m_252987_(rx, y + 80 + rows * 22, rightWidth - 16, 18)
                    .m_253136_());
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.clear_binding"),
                            b -> send(PacketWorkshopObjectAction.Action.REMOVE_BINDING, selectedModule, selectedConnector, null, 0, false))
                    .m_252987_(rx, y + 102 + rows * 22, rightWidth - 16, 18)
                    .m_253136_());
        }
        int footer = y + h - 28;
        // The results-screen button appears only when the detail carries a non-empty Preview.
        if (!detail.m_128469_("Preview").m_128456_()) {
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.results"),
                            b -> f_96541_.m_91152_(new WorkshopAssemblyResultScreen(assemblyId)))
                    .m_252987_(x + w - 196, y + 8, 88, 18)
                    .m_253136_());
        }
        m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.settings"), b -> {
                    settings = true;
                    m_232761_();
                })
                .m_252987_(x + 8, footer, 98, 18)
                .m_253136_());
        // Preview controls fill the footer between the settings button (x+8, 98 wide) and the back
        // button (x+w-104); w=790 gives them 566 pixels starting at x+112.
        addPreviewButtons(detail, x + 112, footer, w - 224);
        // Problems is a list of strings (tag type 8), unlike the compound lists (type 10) read
        // elsewhere.
        ListTag problems = detail.m_128437_("Problems", 8);
        if (!problems.isEmpty()) {
            // Normalises the stored index against the current count; for example, index 5 with 3
            // problems becomes 2.
            problemOffset = Math.floorMod(problemOffset, problems.size());
            int controlsX = cx + centerWidth - 84;
            int controlsY = y + h - 62;
            // The arrow buttons wrap through the problems via changeProblem, and the third button
            // selects the module and connector named by the current problem.
            m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> changeProblem(-1, problems.size()))
                    .m_252987_(controlsX, controlsY, 20, 18)
                    .m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> changeProblem(1, problems.size()))
                    .m_252987_(controlsX + 24, controlsY, 20, 18)
                    .m_253136_());
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.problem.focus"), b -> focusProblem(detail))
                    .m_252987_(controlsX + 48, controlsY, 36, 18)
                    .m_253136_());
        }
        addBack(x, y, w, h);
    }

    /**
     * In the settings view, one button shows the preset that matches the stored limits and, when
     * clicked, sends the next preset's limits; back returns to the editor view.
     */
    private void initSettings(CompoundTag assembly, int x, int y, int w, int h) {
        int preset = presetFor(assembly);
        m_142416_(Button.m_253074_(Component.m_237110_("gui.goeticlegacy.structure_workshop.assembly.preset_cycle",
                        Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.preset_name." + preset)),
                        b -> saveLimits((preset + 1) % LIMITS.length))
                .m_252987_(x + w / 2 - 120, y + 66, 240, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.back"), b -> {
                    settings = false;
                    m_232761_();
                })
                .m_252987_(x + w / 2 - 70, y + h - 34, 140, 18)
                .m_253136_());
    }

    /**
     * Chooses preview controls by Phase. Blank, CLEANED or DISCARDED offer generate, and READY
     * splits the width into visit and approve halves (566 wide gives 281 and 283). Any other phase
     * offers only clean.
     */
    private void addPreviewButtons(CompoundTag detail, int x, int y, int width) {
        CompoundTag preview = detail.m_128469_("Preview");
        String phase = preview.m_128461_("Phase");
        int half = Math.max(1, width / 2);
        if (phase.isBlank() || phase.equals("CLEANED") || phase.equals("DISCARDED")) {
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.generate"),
                            b -> preview(PacketWorkshopObjectAction.Action.START_ASSEMBLY_PREVIEW))
                    .m_252987_(x, y, width, 18)
                    .m_253136_());
        } else if (phase.equals("READY")) {
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.visit_and_check"),
                            b -> preview(PacketWorkshopObjectAction.Action.TELEPORT_ASSEMBLY_PREVIEW))
                    .m_252987_(x, y, half - 2, 18)
                    .m_253136_());
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.approve"),
                            b -> preview(PacketWorkshopObjectAction.Action.APPROVE_ASSEMBLY_PREVIEW))
                    .m_252987_(x + half, y, Math.max(20, width - half), 18)
                    .m_253136_());
        } else {
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.clean"),
                            b -> preview(PacketWorkshopObjectAction.Action.CLEAN_ASSEMBLY_PREVIEW))
                    .m_252987_(x, y, width, 18)
                    .m_253136_());
        }
    }

    /**
     * Back always opens WorkshopProjectCatalogScreen, in both views and while detail is still
     * missing.
     */
    private void addBack(int x, int y, int w, int h) {
        m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.back"),
                        b -> f_96541_.m_91152_(new WorkshopProjectCatalogScreen()))
                .m_252987_(x + w - 104, y + h - 28, 96, 18)
                .m_253136_());
    }

    /**
     * Sends SET_LIMITS with the preset row's five values in the order of the LIMITS columns,
     * leaving the module, connector and pool fields empty.
     */
    private void saveLimits(int preset) {
        int[] value = LIMITS[preset];
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(PacketWorkshopObjectAction.Action.SET_LIMITS, assemblyId.toString(),
                "", "", "", "", value[0], value[1], value[2], value[3], value[4], false, "", revision()));
    }

    /**
     * Shared packet builder: a null module or pool becomes an empty string, the four remaining
     * ints are zero, and the cached revision is attached.
     */
    private void send(PacketWorkshopObjectAction.Action action, UUID module, String connector, UUID pool, int first, boolean flag) {
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopObjectAction(action, assemblyId.toString(), "",
                module == null ? "" : module.toString(), connector, pool == null ? "" : pool.toString(), first, 0, 0, 0, 0,
                flag, "", revision()));
    }

    /**
     * Revision of the cached detail at send time, or -1 when nothing is cached.
     */
    private long revision() {
        CompoundTag detail = WorkshopCatalogClientCache.detail(assemblyId);
        return detail == null ? -1L : detail.m_128454_("Revision");
    }

    /**
     * Preview actions carry rotation as their int. Only START_ASSEMBLY_PREVIEW also calls m_7379_
     * after sending.
     */
    private void preview(PacketWorkshopObjectAction.Action action) {
        send(action, null, "", null, rotation, false);
        if (action == PacketWorkshopObjectAction.Action.START_ASSEMBLY_PREVIEW) {
            m_7379_();
        }
    }

    private void request() {
        WorkshopCatalogClientCache.request(PacketWorkshopCatalogRequest.Kind.ASSEMBLY, 0, PAGE_SIZE, assemblyId);
    }

    /**
     * Draws the panel and the title ("..." until detail exists), then either the limits summary
     * for the settings view or the editor text.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int x = left();
        int y = top();
        int w = panelWidth();
        int h = panelHeight();
        graphics.m_280509_(x, y, x + w, y + h, 0xF0181C21);
        CompoundTag detail = WorkshopCatalogClientCache.detail(assemblyId);
        graphics.m_280614_(f_96547_, detail == null ? Component.m_237113_("...") : Component.m_237113_(detail.m_128461_("Name")), x + 10, y + 12, 0xE8EDF2, false);
        if (settings) {
            graphics.m_280653_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.generation_settings"),
                    x + w / 2, y + 38, 0x7FEFFF);
            if (detail != null) {
                renderLimits(graphics, detail.m_128469_("Assembly").m_128469_("Limits"), x + w / 2, y + 106);
            }
            graphics.m_280653_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.settings_help"),
                    x + w / 2, y + 212, 0xB7C2CC);
        } else if (detail != null) {
            renderEditor(graphics, detail, x, y, w, h);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Recomputes the same column geometry as initEditor so the text lines up with the buttons
     * added there; both methods must change together.
     */
    private void renderEditor(GuiGraphics graphics, CompoundTag detail, int x, int y, int w, int h) {
        int leftWidth = leftWidth(w);
        int rightWidth = rightWidth(w);
        int cx = x + leftWidth + 10;
        int centerWidth = w - leftWidth - rightWidth - 20;
        int rx = x + w - rightWidth + 8;
        graphics.m_280509_(x + leftWidth, y + 34, x + leftWidth + 1, y + h - 36, 0xFF39424A);
        graphics.m_280509_(x + w - rightWidth, y + 34, x + w - rightWidth + 1, y + h - 36, 0xFF39424A);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.modules"), x + 8, y + 34, 0x7FEFFF, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.overview"), cx, y + 34, 0x7FEFFF, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.binding"), rx, y + 34, 0x7FEFFF, false);
        CompoundTag module = module(detail, selectedModule);
        if (!module.m_128456_()) {
            CompoundTag definition = module.m_128469_("Module");
            int[] size = definition.m_128465_("Size");
            int bw = Math.max(8, centerWidth - 16);
            int bh = 36;
            int bx = cx + 8;
            int by = y + 54;
            graphics.m_280509_(bx, by, bx + bw, by + bh, 0x5036444D);
            graphics.m_280656_(bx, bx + bw, by, 0xFF778C99);
            graphics.m_280656_(bx, bx + bw, by + bh, 0xFF778C99);
            // Size appears as AxBxC only when the stored array has exactly three entries.
            String header = module.m_128461_("Name") + (size.length == 3 ? "  " + size[0] + "x" + size[1] + "x" + size[2] : "");
            // The root module gets an extra tag appended to its header.
            if (selectedModule.equals(detail.m_128469_("Assembly").m_128342_("RootModule"))) {
                header += "  [\u8d77\u59cb\u6a21\u5757]";
            }
            graphics.m_280653_(f_96547_, Component.m_237113_(header), cx + centerWidth / 2, by + 14, 0xE8EDF2);
        }

        ListTag problems = detail.m_128437_("Problems", 8);
        if (problems.isEmpty()) {
            graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.no_problems"), cx, y + h - 48, 0x5DD6A8, false);
        } else {
            // The counter uses 1-based numbering, so index 0 of 4 prints 1/4.
            int index = Math.floorMod(problemOffset, problems.size());
            int py = y + h - 68;
            graphics.m_280509_(cx - 2, py - 2, cx + centerWidth, py + 30, 0x603D3024);
            // The wrap width leaves about 92 pixels free at the right, where the problem buttons
            // and the counter sit.
            graphics.m_280554_(f_96547_, WorkshopUiText.problem(detail, problems.m_128778_(index)), cx, py, Math.max(40, centerWidth - 92), 0xFFF2CC60);
            graphics.m_280614_(f_96547_, Component.m_237113_((index + 1) + "/" + problems.size()), cx + centerWidth - 82, py + 21, 0xFF9EABB5, false);
        }

        if (!module.m_128456_()) {
            List<CompoundTag> connectors = outputConnectors(module.m_128469_("Module").m_128437_("Connectors", 10));
            int rows = Math.max(1, (h - 202) / 34);
            // Iterates over the same window as initEditor, so each target line lands 21 pixels
            // under its connector button.
            for (int i = connectorOffset; i < Math.min(connectors.size(), connectorOffset + rows); i++) {
                CompoundTag connector = connectors.get(i);
                String target = bindingTarget(detail.m_128469_("Assembly"), selectedModule, connector.m_128461_("Id"), detail);
                graphics.m_280614_(f_96547_, Component.m_237113_("  \u2192 " + target), cx + 18, y + 141 + (i - connectorOffset) * 34,
                        0xFF9EABB5, false);
            }
        }
        if (selectedConnector == null) {
            graphics.m_280554_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.select_connector"),
                    rx, y + 54, rightWidth - 16, 0xB7C2CC);
        }
    }

    /**
     * Picks up cache updates: any generation change since the last m_7856_ build, including the
     * arrival of detail that was missing, triggers m_232761_.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (generation != WorkshopCatalogClientCache.generation()) {
            m_232761_();
        }
    }

    /**
     * Scrolls the column under the mouse by one row per event, and a positive delta moves toward
     * the top. It returns false, leaving the event unhandled, in the settings view, without
     * detail, or for a zero delta.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        CompoundTag detail = WorkshopCatalogClientCache.detail(assemblyId);
        if (settings || detail == null || delta == 0.0D) {
            return false;
        }
        int w = panelWidth();
        int x = left();
        int leftWidth = leftWidth(w);
        int rightWidth = rightWidth(w);
        int step = delta > 0.0D ? -1 : 1;
        // Regions follow the column dividers: left of x+leftWidth is modules, from x+w-rightWidth
        // onward is pools, and the rest is connectors. Each region uses the same row formula as
        // initEditor.
        if (mouseX < x + leftWidth) {
            int rows = Math.max(1, (panelHeight() - 116) / 22);
            int count = detail.m_128437_("Modules", 10).size();
            // The offset stays within 0..count-rows; with fewer items than rows it stays 0.
            moduleOffset = Math.max(0, Math.min(Math.max(0, count - rows), moduleOffset + step));
        } else if (mouseX >= x + w - rightWidth) {
            int rows = Math.max(1, (panelHeight() - 154) / 22);
            int count = detail.m_128437_("Pools", 10).size();
            poolOffset = Math.max(0, Math.min(Math.max(0, count - rows), poolOffset + step));
        } else {
            CompoundTag module = module(detail, selectedModule);
            int rows = Math.max(1, (panelHeight() - 202) / 34);
            int count = module.m_128456_() ? 0 : outputConnectors(module.m_128469_("Module").m_128437_("Connectors", 10)).size();
            connectorOffset = Math.max(0, Math.min(Math.max(0, count - rows), connectorOffset + step));
        }
        m_232761_();
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * The panel is the screen size minus a 20-pixel margin, capped at 790x400 and never below 1.
     */
    private int panelWidth() {
        return Math.max(1, Math.min(790, f_96543_ - 20));
    }

    private int panelHeight() {
        return Math.max(1, Math.min(400, f_96544_ - 20));
    }

    /**
     * Centres the panel; an odd leftover pixel rounds down.
     */
    private int left() {
        return (f_96543_ - panelWidth()) / 2;
    }

    private int top() {
        return (f_96544_ - panelHeight()) / 2;
    }

    /**
     * A third of the panel after the fixed space, clamped to 88..142; for example, w=400 gives
     * (400-96)/3 = 101.
     */
    private static int leftWidth(int panelWidth) {
        return Math.max(88, Math.min(142, (panelWidth - 96) / 3));
    }

    /**
     * Same scheme clamped to 96..174; for example, w=400 gives (400-88)/3 = 104.
     */
    private static int rightWidth(int panelWidth) {
        return Math.max(96, Math.min(174, (panelWidth - 88) / 3));
    }

    /**
     * Keeps every connector whose Role is not ENTRY, in list order; only these get rows and
     * bindings in the editor.
     */
    private static List<CompoundTag> outputConnectors(ListTag values) {
        List<CompoundTag> result = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            if (!values.m_128728_(i).m_128461_("Role").equals("ENTRY")) {
                result.add(values.m_128728_(i));
            }
        }
        return result;
    }

    /**
     * Wraps in both directions; for example, delta -1 at index 0 with 4 problems gives 3.
     */
    private void changeProblem(int delta, int count) {
        problemOffset = Math.floorMod(problemOffset + delta, count);
        m_232761_();
    }

    /**
     * Moves the selection to the module and connector named by the current problem.
     */
    private void focusProblem(CompoundTag detail) {
        ListTag problems = detail.m_128437_("Problems", 8);
        if (problems.isEmpty()) {
            return;
        }
        // Problem entries are "CODE|moduleId|connectorId"
        String[] parts = problems.m_128778_(Math.floorMod(problemOffset, problems.size())).split("\\|", 3);
        // Entries without a module part, and MISSING_POOL entries, are ignored.
        if (parts.length < 2 || parts[0].equals("MISSING_POOL")) {
            return;
        }
        // A malformed UUID throws IllegalArgumentException, which is caught so the click does
        // nothing. A well-formed id not found in Modules is ignored too, and a two-part entry
        // clears the connector selection.
        try {
            UUID module = UUID.fromString(parts[1]);
            if (!module(detail, module).m_128456_()) {
                selectedModule = module;
                selectedConnector = parts.length > 2 ? parts[2] : null;
                connectorOffset = 0;
                m_232761_();
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Linear search of Modules by Id. A null id or no match returns a fresh empty tag, which
     * callers test for emptiness rather than null.
     */
    private static CompoundTag module(CompoundTag detail, UUID id) {
        if (id == null) {
            return new CompoundTag();
        }
        ListTag values = detail.m_128437_("Modules", 10);
        for (int i = 0; i < values.size(); i++) {
            if (values.m_128728_(i).m_128342_("Id").equals(id)) {
                return values.m_128728_(i);
            }
        }
        return new CompoundTag();
    }

    /**
     * Describes where a connector leads, using the first binding that matches both module and
     * connector: closed text, the bound pool's name, or unconfigured when nothing matches.
     */
    private static String bindingTarget(CompoundTag assembly, UUID module, String connector, CompoundTag detail) {
        ListTag values = assembly.m_128437_("Bindings", 10);
        for (int i = 0; i < values.size(); i++) {
            CompoundTag value = values.m_128728_(i);
            if (value.m_128342_("ModuleProject").equals(module) && value.m_128461_("ConnectorId").equals(connector)) {
                if (value.m_128471_("Closed")) {
                    return Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.closed").getString();
                }
                return Component.m_237110_("gui.goeticlegacy.structure_workshop.assembly.pool_target",
                        WorkshopUiText.poolName(detail, value.m_128342_("PoolId"))).getString();
            }
        }
        return Component.m_237115_("gui.goeticlegacy.structure_workshop.assembly.unconfigured").getString();
    }

    /**
     * Returns the index of the LIMITS row equal to all five stored values. Custom limits fall back
     * to 1, so the cycle button then sends preset 2.
     */
    private static int presetFor(CompoundTag assembly) {
        CompoundTag limits = assembly.m_128469_("Limits");
        for (int i = 0; i < LIMITS.length; i++) {
            int[] value = LIMITS[i];
            if (limits.m_128451_("MaxDepth") == value[0] && limits.m_128451_("MaxModules") == value[1]
                    && limits.m_128451_("HorizontalRadius") == value[2] && limits.m_128451_("VerticalRadius") == value[3]
                    && limits.m_128451_("CollisionRetries") == value[4]) {
                return i;
            }
        }
        return 1;
    }

    private void renderLimits(GuiGraphics graphics, CompoundTag limits, int centerX, int y) {
        String[] lines = {
                Component.m_237110_("gui.goeticlegacy.structure_workshop.assembly.limit.depth", limits.m_128451_("MaxDepth")).getString(),
                Component.m_237110_("gui.goeticlegacy.structure_workshop.assembly.limit.modules", limits.m_128451_("MaxModules")).getString(),
                Component.m_237110_("gui.goeticlegacy.structure_workshop.assembly.limit.horizontal", limits.m_128451_("HorizontalRadius")).getString(),
                Component.m_237110_("gui.goeticlegacy.structure_workshop.assembly.limit.vertical", limits.m_128451_("VerticalRadius")).getString(),
                Component.m_237110_("gui.goeticlegacy.structure_workshop.assembly.limit.retries", limits.m_128451_("CollisionRetries")).getString()};
        for (int i = 0; i < lines.length; i++) {
            graphics.m_280653_(f_96547_, Component.m_237113_(lines[i]), centerX, y + i * 18, 0xCDD5DC);
        }
    }
}

/*
 * Base screen for catalog object editors. It draws the panel header with the object's kind, name
 * and save status, hosts a scrollable body, and tracks edits sent to the server. beginEditor
 * computes the layout, resets the viewport and clears the recorded rows, so it must run before the
 * row helpers or rendering. The helpers record text and buttons at content y positions and return
 * the next y, and finishEditor sets the scroll height. submitEdit hands an edit to
 * WorkshopSaveState, and each tick checks the cached detail against the edit's predicate,
 * re-requesting snapshots and rebuilding widgets as the status changes.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Shared chrome for catalog object editors. */
abstract class WorkshopObjectEditorScreen extends WorkshopScrollableScreen {
    /**
     * Stays null until beginEditor runs; rendering and the tab and footer helpers read it.
     */
    protected WorkshopWorkbenchLayout.Editor layout;
    private final List<TextBlock> textBlocks = new ArrayList<>();
    private final List<RowLabel> rowLabels = new ArrayList<>();
    private final WorkshopSaveState saveState = new WorkshopSaveState();
    /**
     * Set on each submitEdit and tested against every later cached detail to see whether the
     * server snapshot shows the edit.
     */
    private Predicate<CompoundTag> expectedSnapshot;
    private int headerNameX;
    private int headerNameWidth;

    protected WorkshopObjectEditorScreen(Component title) {
        super(title);
    }

    protected void beginEditor() {
        layout = WorkshopWorkbenchLayout.editor(f_96543_, f_96544_);
        WorkshopWorkbenchLayout.Area body = layout.body();
        resetViewport(body.x(), body.y(), body.width(), body.height());
        textBlocks.clear();
        rowLabels.clear();
        Component saveText = saveText();
        // The refresh button sits 30 px from the panel's right edge and is 20 px wide. The header
        // name gets the space between its own left inset and that button, less 12 px. Example: a
        // panel at x 100 with width 300 gives refreshX 370, headerNameX 112 and a name width of
        // 246.
        int refreshX = layout.panel().x() + layout.panel().width() - 30;
        ModernButton refresh = ModernButton.create(Component.m_237113_("↻"), b -> requestSnapshot())
                .bounds(refreshX, layout.panel().y() + 7, 20, 18)
                .variant(ModernButton.Variant.NAV).centered().build();
        // The tooltip joins the current save status with its matching help text. It is built only
        // here, so it changes only when the widgets are rebuilt.
        refresh.m_257544_(Tooltip.m_257550_(saveText.m_6881_().m_130946_(" · ").m_7220_(Component.m_237115_(
                "gui.goeticlegacy.structure_workshop.save.help." + saveState.status().name().toLowerCase(Locale.ROOT)))));
        m_142416_(refresh);
        headerNameX = layout.panel().x() + 12;
        headerNameWidth = Math.max(1, refreshX - headerNameX - 12);
    }

    protected int paragraph(Component text, int y, int color) {
        return paragraphInset(text, y, color, 0);
    }

    protected int paragraphInset(Component text, int y, int color, int inset) {
        // Clamped to 1 so a large inset cannot produce a zero or negative wrap width.
        int wrapWidth = Math.max(1, viewport.width() - inset * 2);
        textBlocks.add(new TextBlock(text, y, color, inset, wrapWidth));
        // Counts at least one row, so empty text still takes up a line. Example: text wrapping to
        // 2 lines at y 40 returns 40 + 18 + 3 = 61.
        int rows = Math.max(1, f_96547_.m_92923_(text, wrapWidth).size());
        // 9 is the font's line height
        return y + rows * 9 + 3;
    }

    protected Button contentButton(Component label, int x, int y, int width, ModernButton.Variant variant,
            Runnable action) {
        // Bounds start at 0,0 because addContentWidget places the button at the content x and y.
        Button button = ModernButton.create(label, b -> action.run()).bounds(0, 0, width, 18)
                .variant(variant).centered().build();
        button.m_257544_(Tooltip.m_257550_(label));
        return addContentWidget(button, x, y);
    }

    protected int choiceRow(Component label, int y, boolean selected, Runnable action) {
        return choiceRow(label, y, viewport.width(), selected, action);
    }

    protected int choiceRow(Component label, int y, int width, boolean selected, Runnable action) {
        return choiceRowInset(label, y, 0, width, selected, action);
    }

    protected int choiceRowInset(Component label, int y, int inset, int width, boolean selected, Runnable action) {
        Button button = ModernButton.create(label, b -> action.run()).bounds(0, 0, width, 18)
                .variant(selected ? ModernButton.Variant.NAV_SELECTED : ModernButton.Variant.NAV).build();
        button.m_257544_(Tooltip.m_257550_(label));
        addContentWidget(button, inset, y);
        // Rows are 18 px tall with a 1 px gap, so each row advances y by 19; labelRow uses the
        // same spacing.
        return y + 19;
    }

    protected int labelRow(Component text, int y, int width) {
        rowLabels.add(new RowLabel(text, y, width));
        return y + 19;
    }

    protected void tab(int index, int count, Component label, boolean selected, Runnable action) {
        fixedButton(layout.tab(index, count), label,
                selected ? ModernButton.Variant.TAB_SELECTED : ModernButton.Variant.TAB, action);
    }

    protected Button footer(int index, int count, Component label, ModernButton.Variant variant, Runnable action) {
        return fixedButton(layout.footer(index, count), label, variant, action);
    }

    private Button fixedButton(WorkshopWorkbenchLayout.Area area, Component label,
            ModernButton.Variant variant, Runnable action) {
        Button button = ModernButton.create(label, b -> action.run())
                .bounds(area.x(), area.y(), area.width(), area.height())
                .variant(variant).centered().build();
        button.m_257544_(Tooltip.m_257550_(label));
        return m_142416_(button);
    }

    protected void finishEditor(int contentHeight) {
        viewport.setContentHeight(contentHeight);
        viewport.applyTranslation();
    }

    protected abstract Component objectName();
    protected abstract UUID objectId();
    protected abstract PacketWorkshopCatalogRequest.Kind objectKind();
    protected Component breadcrumbSource() {
        return Component.m_237115_("gui.goeticlegacy.structure_workshop.breadcrumb.center");
    }
    protected Component headerKind() {
        return Component.m_237115_("gui.goeticlegacy.structure_workshop.catalog.kind."
                + objectKind().name().toLowerCase(Locale.ROOT));
    }

    protected boolean editWaiting() {
        return saveState.waiting();
    }

    protected void submitEdit(CompoundTag current, boolean revisionConflict,
            Predicate<CompoundTag> observedEdit, Runnable send) {
        // A second edit is ignored while one is still awaiting its snapshot, and so is an edit
        // with no current snapshot to take its revision from.
        if (editWaiting() || current == null) return;
        expectedSnapshot = observedEdit;
        // Starts tracking from the cache's detail response for this object as it stands before
        // sending, together with the revision the edit was based on and whether a revision
        // conflict was reported.
        saveState.begin(WorkshopCatalogClientCache.detailResponse(objectId()),
                current.m_128454_("Revision"), revisionConflict);
        send.run();
        // Requesting a fresh snapshot right after sending lets tick see the server's result, and
        // the widget rebuild lets status-dependent text refresh.
        requestSnapshot();
        m_232761_();
    }

    private void requestSnapshot() {
        // Asks the cache for this object's kind with arguments 0 and 18 plus its id.
        WorkshopCatalogClientCache.request(objectKind(), 0, 18, objectId());
    }

    private Component saveText() {
        return Component.m_237115_("gui.goeticlegacy.structure_workshop.save."
                + saveState.status().name().toLowerCase(Locale.ROOT));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        WorkshopSaveState.Status before = saveState.status();
        CompoundTag detail = WorkshopCatalogClientCache.detail(objectId());
        // Observes only while the save state is tracking and a cached detail exists. The predicate
        // decides whether that detail already reflects the edit.
        if (expectedSnapshot != null && detail != null && saveState.tracking()) {
            saveState.observe(WorkshopCatalogClientCache.detailResponse(objectId()),
                    detail.m_128454_("Revision"),
                    expectedSnapshot.test(detail));
        }
        // When the save state's tick reports true, another snapshot is requested.
        if (saveState.tick()) requestSnapshot();
        // Widgets are rebuilt only when the status actually changed during this tick, so an
        // unchanged status costs no rebuild.
        if (before != saveState.status()) m_232761_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        WorkshopWorkbenchSurface.drawBackground(graphics, layout.panel());
        graphics.m_280614_(f_96547_, headerKind(), headerNameX, layout.panel().y() + 7,
                Palette.current().primaryBottom, false);
        Component status = saveText();
        // The status is right-aligned 36 px inside the panel edge. It is drawn only if it clears
        // the kind label by more than 10 px, so on narrow panels it is hidden instead of
        // overlapping.
        int statusX = layout.panel().x() + layout.panel().width() - 36 - f_96547_.m_92852_(status);
        if (statusX > headerNameX + f_96547_.m_92852_(headerKind()) + 10)
            graphics.m_280614_(f_96547_, status, statusX, layout.panel().y() + 12, Palette.current().textSub, false);
        // The name is cut to headerNameWidth so it never runs under the refresh button.
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(objectName().getString(), headerNameWidth),
                headerNameX, layout.panel().y() + 18, Palette.current().text, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Label tooltips appear only while the pointer is over the scroll viewport.
        if (!viewport.isOver(mouseX, mouseY)) return;
        for (RowLabel row : rowLabels) {
            // Rows store content y, so the scroll offset is subtracted to get the on-screen y.
            int rowY = viewport.y() - viewport.offset() + row.y();
            if (mouseX >= viewport.x() && mouseX < viewport.x() + row.width()
                    && mouseY >= rowY && mouseY < rowY + 18
                    && f_96547_.m_92852_(row.text()) > row.width()) {
                graphics.m_280557_(f_96547_, row.text(), mouseX, mouseY);
                return;
            }
        }
    }

    @Override
    protected void renderContent(GuiGraphics graphics) {
        // Text blocks are drawn word-wrapped at the width captured when they were added. Row
        // labels are truncated to their row width and drawn 4 px down inside the 18 px row.
        for (TextBlock block : textBlocks) {
            graphics.m_280554_(f_96547_, block.text(), viewport.x() + block.inset(),
                    viewport.y() - viewport.offset() + block.y(), block.width(), block.color());
        }
        for (RowLabel row : rowLabels) {
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(row.text().getString(), row.width()),
                    viewport.x(), viewport.y() - viewport.offset() + row.y() + 4, Palette.current().text, false);
        }
    }

    /**
     * Opening an editor does not pause the game.
     */
    @Override public boolean m_7043_() { return false; }

    /**
     * y is relative to the top of the scrollable content, not the screen.
     */
    private record TextBlock(Component text, int y, int color, int inset, int width) {
    }

    private record RowLabel(Component text, int y, int width) {
    }
}

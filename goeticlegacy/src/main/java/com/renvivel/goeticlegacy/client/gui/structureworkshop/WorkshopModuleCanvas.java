/*
 * Draws a top-down plot of a structure module's footprint, with grid, anchor and connector ports,
 * and lets the user select ports, pan, zoom, rotate the view and step through vertical layers.
 * setArea places the widget and passes the plot rectangle to a WorkshopCanvasTransform, which does
 * every model-to-screen projection. setData supplies dimensions and ports, and controls() builds
 * the toolbar buttons for the caller to place. The selection is kept as a port id and is looked up
 * again among the visible ports on each use, so it carries across data refreshes. Editing a port
 * is handed to the consumer given at construction.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.client.gui.widgets.RoundedPanelRenderer;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class WorkshopModuleCanvas extends AbstractWidget {
    private final WorkshopCanvasTransform transform = new WorkshopCanvasTransform();
    private final WorkshopCanvasLayers layers = new WorkshopCanvasLayers();
    /**
     * Receives the selected port from the edit button or from a confirming key press.
     */
    private final Consumer<WorkshopModuleCanvasData.Port> edit;
    private WorkshopModuleCanvasData data;
    /**
     * Id of the selected port, or null. It is matched by id among visible ports only, so an id
     * with no visible match behaves as no selection.
     */
    private String selectedId;
    /**
     * True only after a press that hit no port, so dragging on a port selects it without panning.
     */
    private boolean dragging;
    private double lastX;
    private double lastY;
    /**
     * Kept so updateControls can switch the buttons; each stays null until controls() has run.
     */
    private ModernButton editButton;
    private ModernButton previousLayerButton;
    private ModernButton nextLayerButton;

    WorkshopModuleCanvas(Consumer<WorkshopModuleCanvasData.Port> edit) {
        // Starts as a 1x1 rectangle; setArea supplies the real bounds.
        super(0, 0, 1, 1, text("title"));
        this.edit = edit;
    }

    void setArea(WorkshopWorkbenchLayout.Area area) {
        m_252865_(area.x());
        m_253211_(area.y());
        m_93674_(area.width());
        setHeight(area.height());
        // The plot is the widget inset 4 px left and right, starting plotTop below the top edge
        // and ending footerHeight above the bottom edge.
        transform.setBounds(m_252754_() + 4, m_252907_() + plotTop(), m_5711_() - 8,
                m_93694_() - plotTop() - footerHeight());
        // A drag that spans a resize would pan from a stale lastX/lastY, so it is cancelled.
        dragging = false;
    }

    void setData(WorkshopModuleCanvasData value) {
        // True for the first data and whenever the target changes. Only then is the port at the
        // target auto-selected, so a refresh with the same target keeps the user's choice.
        boolean targetChanged = data == null || !Objects.equals(data.target(), value.target());
        data = value;
        layers.setHeight(data.sizeY());
        transform.setSize(data.sizeX(), data.sizeZ());
        // Drops a remembered id that no visible port carries any more.
        if (selectedId != null && selected() == null) {
            selectedId = null;
        }
        // If several ports share the target position, the first in list order wins. The id is set
        // even when that port's layer is hidden, in which case selected() still returns null.
        if (targetChanged && data.target() != null) {
            data.ports().stream().filter(port -> port.position().equals(data.target())).findFirst()
                    .ifPresent(port -> selectedId = port.id());
        }
        updateControls();
    }

    void resetLayers() {
        layers.reset();
        selectedId = null;
        updateControls();
    }

    /**
     * Each call builds new buttons and replaces the stored references. Positions come from the
     * current bounds and dense(), so setArea must run first.
     */
    List<AbstractWidget> controls() {
        List<AbstractWidget> result = new ArrayList<>();
        // 0.8 and 1.25 are reciprocals, so one zoom out followed by one zoom in restores the
        // scale.
        result.add(control("-", "zoom_out", 0, () -> zoom(0.8)));
        result.add(control("+", "zoom_in", 1, () -> zoom(1.25)));
        result.add(control("\u21bb", "rotate_view", 2, transform::rotate));
        result.add(control("\u2299", "center", 3, transform::reset));
        editButton = control("\u270e", "edit_port", 4, () -> {
            if (selected() != null) edit.accept(selected());
        });
        editButton.f_93623_ = selected() != null && !selected().id().isBlank();
        result.add(editButton);
        previousLayerButton = control("<", "layer_previous", 5, () -> changeLayer(-1));
        nextLayerButton = control(">", "layer_next", 6, () -> changeLayer(1));
        result.add(previousLayerButton);
        result.add(nextLayerButton);
        updateControls();
        return result;
    }

    /**
     * Clears the selection because the selected port may not be visible on the new layer.
     */
    private void changeLayer(int direction) {
        layers.step(direction);
        selectedId = null;
        updateControls();
    }

    private void updateControls() {
        if (editButton != null) editButton.f_93623_ = selected() != null && !selected().id().isBlank();
        if (previousLayerButton != null) previousLayerButton.f_93623_ = layers.available();
        if (nextLayerButton != null) nextLayerButton.f_93623_ = layers.available();
    }

    /**
     * Buttons are 18x18 and 22 px apart. Index 6 therefore ends at 6 + 6*22 + 18 = 156 px from the
     * left edge, which is why the compact layer label starts at 162. The y offset is 6 in dense
     * mode and 23 otherwise, leaving room for the title row.
     */
    private ModernButton control(String symbol, String key, int index, Runnable action) {
        ModernButton button = ModernButton.create(Component.m_237113_(symbol), b -> action.run())
                .bounds(m_252754_() + 6 + index * 22, m_252907_() + (dense() ? 6 : 23), 18, 18).build();
        button.m_257544_(Tooltip.m_257550_(text(key)));
        return button;
    }

    /**
     * Widgets shorter than 140 px switch to the compact header and footer layout.
     */
    private boolean dense() {
        return m_93694_() < 140;
    }

    /**
     * Height of the header above the plot. For example, a 200 px tall widget is not dense, so its
     * plot is 200 - 47 - 35 = 118 px tall.
     */
    private int plotTop() {
        return dense() ? 30 : 47;
    }

    private int footerHeight() {
        return dense() ? 22 : 35;
    }

    /**
     * Zooms about the centre of the plot rectangle rather than the widget centre, so the header
     * and footer heights are excluded.
     */
    private void zoom(double factor) {
        transform.zoomAt(factor, m_252754_() + m_5711_() / 2.0,
                m_252907_() + plotTop() + (m_93694_() - plotTop() - footerHeight()) / 2.0);
    }

    /**
     * Yields null when selectedId is null, because equals(null) is false for every port id.
     */
    private WorkshopModuleCanvasData.Port selected() {
        return visiblePorts().stream().filter(port -> port.id().equals(selectedId)).findFirst().orElse(null);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Palette palette = Palette.current();
        Font font = Minecraft.m_91087_().f_91062_;
        RoundedPanelRenderer.fillAndStroke(graphics, m_252754_(), m_252907_(), m_5711_(), m_93694_(), 4, 1,
                palette.navBg, palette.border, palette.border);
        // A negative layer means all layers are shown. Otherwise the layer is shown 1-based, e.g.
        // layer 0 of height 5 reads as 1 of 5.
        Component level = layers.layer() < 0 ? text("layer_all")
                : text(dense() ? "layer_compact" : "layer_number", layers.layer() + 1, layers.height());
        // Rotation counts quarter turns, e.g. 3 becomes "270°".
        String view = transform.rotation() * 90 + "\u00b0";
        if (!dense()) {
            // The level label is capped at half the width. The title gets the rest minus 18 px of
            // padding, with a floor of 1.
            int levelWidth = Math.min(font.m_92852_(level), m_5711_() / 2);
            graphics.m_280056_(font, font.m_92834_(m_6035_().getString(), Math.max(1, m_5711_() - levelWidth - 18)),
                    m_252754_() + 6, m_252907_() + 7, palette.textSub, false);
            graphics.m_280056_(font, font.m_92834_(level.getString(), levelWidth),
                    m_252754_() + m_5711_() - levelWidth - 6, m_252907_() + 7, palette.textSub, false);
            graphics.m_280056_(font, view, m_252754_() + m_5711_() - font.m_92895_(view) - 6, m_252907_() + 27,
                    palette.textSub, false);
        } else {
            graphics.m_280056_(font, font.m_92834_(level.getString(), Math.max(1, m_5711_() - 168)),
                    m_252754_() + 162, m_252907_() + 10, palette.textSub, false);
        }
        // With nothing to plot, the tooltip is cleared as well, so a stale port tooltip cannot
        // remain.
        if (data == null || !data.hasBounds()) {
            graphics.m_280554_(font, text("empty"), m_252754_() + 10, m_252907_() + plotTop() + 5,
                    m_5711_() - 20, palette.textDim);
            m_257544_(null);
            return;
        }
        // This call and the one in finally bracket the plot drawing, so the closing call runs even
        // if drawing throws.
        graphics.m_280588_(m_252754_() + 4, m_252907_() + plotTop(),
                m_252754_() + m_5711_() - 4, m_252907_() + m_93694_() - footerHeight());
        try {
            // The two opposite corners are projected and then sorted by min/max, because rotation
            // can swap which corner lands top-left.
            WorkshopCanvasTransform.Point a = transform.project(0, 0);
            WorkshopCanvasTransform.Point b = transform.project(data.sizeX(), data.sizeZ());
            int minX = (int) Math.round(Math.min(a.x(), b.x()));
            int maxX = (int) Math.round(Math.max(a.x(), b.x()));
            int minY = (int) Math.round(Math.min(a.z(), b.z()));
            int maxY = (int) Math.round(Math.max(a.z(), b.z()));
            graphics.m_280509_(minX, minY, maxX, maxY, 0x452A4A55);
            // Each edge is horizontal or vertical on screen under quarter-turn rotation, which is
            // all line() can draw.
            line(graphics, a, transform.project(data.sizeX(), 0), palette.primaryTop);
            line(graphics, transform.project(data.sizeX(), 0), b, palette.primaryTop);
            line(graphics, b, transform.project(0, data.sizeZ()), palette.primaryTop);
            line(graphics, transform.project(0, data.sizeZ()), a, palette.primaryTop);
            // Clamping to 1 stops the loops from never advancing on a zero or negative cell size.
            // Grid lines are drawn only when they fall at least 5 px apart, e.g. cell 4 is skipped
            // at scale 1 but drawn at scale 1.25.
            int cell = Math.max(1, data.cellSize());
            if (cell * transform.scale() >= 5) {
                for (int x = cell; x < data.sizeX(); x += cell) {
                    line(graphics, transform.project(x, 0), transform.project(x, data.sizeZ()), palette.border);
                }
                for (int z = cell; z < data.sizeZ(); z += cell) {
                    line(graphics, transform.project(0, z), transform.project(data.sizeX(), z), palette.border);
                }
            }
            // The anchor crosshair sits at the block centre (+0.5) and is drawn only when the
            // anchor's layer is visible.
            if (data.anchor() != null && layers.visible(data.anchor().m_123342_())) {
                WorkshopCanvasTransform.Point point = transform.project(
                        data.anchor().m_123341_() + 0.5, data.anchor().m_123343_() + 0.5);
                int x = (int) Math.round(point.x());
                int y = (int) Math.round(point.z());
                graphics.m_280656_(x - 5, x + 5, y, 0xFFFFC857);
                graphics.m_280315_(x, y - 5, y + 5, 0xFFFFC857);
            }
            // Unselected ports are drawn first and the selected one last, so its frame lies on top
            // of overlapping ports.
            for (WorkshopModuleCanvasData.Port port : data.ports()) {
                if (layers.visible(port.position().m_123342_()) && !port.id().equals(selectedId)) {
                    drawPort(graphics, port);
                }
            }
            if (selected() != null) drawPort(graphics, selected());
        } finally {
            graphics.m_280618_();
        }
        WorkshopModuleCanvasData.Port selected = selected();
        Component identity = selected == null
                ? text("size", data.sizeX(), data.sizeY(), data.sizeZ())
                : Component.m_237113_(selected.id().isBlank() ? "?" : selected.id());
        // COMPLETE shows the total port count, or visible/total when a single layer is shown.
        Component status = switch (data.portsState()) {
            case UNCOMPILED -> text("ports_uncompiled");
            case LOADING -> text("ports_loading");
            case STALE -> text("ports_stale");
            case COMPLETE -> layers.layer() < 0 ? text("ports_count", data.ports().size())
                    : text("ports_on_layer", visiblePorts().size(), data.ports().size());
        };
        // The compact footer joins identity and status on one line and keeps space for the
        // rotation label on the right.
        if (dense()) {
            graphics.m_280056_(font, font.m_92834_(identity.getString() + " \u00b7 " + status.getString(),
                    m_5711_() - font.m_92895_(view) - 18), m_252754_() + 6, m_252907_() + m_93694_() - 15,
                    palette.textDim, false);
            graphics.m_280056_(font, view, m_252754_() + m_5711_() - font.m_92895_(view) - 6,
                    m_252907_() + m_93694_() - 15, palette.textSub, false);
        } else {
            graphics.m_280056_(font, font.m_92834_(identity.getString(), m_5711_() - 12),
                    m_252754_() + 6, m_252907_() + m_93694_() - 29, palette.text, false);
            graphics.m_280056_(font, font.m_92834_(status.getString(), m_5711_() - 12),
                    m_252754_() + 6, m_252907_() + m_93694_() - 15, palette.textDim, false);
        }
        // The tooltip describes the hovered port, or falls back to the port status when the mouse
        // is over no port.
        WorkshopModuleCanvasData.Port hovered = hit(mouseX, mouseY, false);
        m_257544_(Tooltip.m_257550_(hovered == null ? status : portDescription(hovered)));
    }

    private void drawPort(GuiGraphics graphics, WorkshopModuleCanvasData.Port port) {
        WorkshopCanvasTransform.Point point = transform.project(
                port.position().m_123341_() + 0.5, port.position().m_123343_() + 0.5);
        int x = (int) Math.round(point.x());
        int y = (int) Math.round(point.z());
        // Validity is checked first, so an out-of-bounds port shows the danger colour whatever its
        // role.
        int color = !port.valid(data.sizeX(), data.sizeY(), data.sizeZ()) ? Palette.current().dangerText
                : port.role() == null ? Palette.current().textDim
                : port.role() == WorkshopConnector.Role.ENTRY ? 0xFF5DD6A8
                : port.role() == WorkshopConnector.Role.EXIT ? 0xFFFFC857 : 0xFFB38CFF;
        // The selection frame is a 13 px square outline centred on the port.
        if (port.id().equals(selectedId)) {
            graphics.m_280656_(x - 6, x + 6, y - 6, Palette.current().text);
            graphics.m_280656_(x - 6, x + 6, y + 6, Palette.current().text);
            graphics.m_280315_(x - 6, y - 6, y + 6, Palette.current().text);
            graphics.m_280315_(x + 6, y - 6, y + 6, Palette.current().text);
        }
        if (port.role() == null) {
            graphics.m_280056_(Minecraft.m_91087_().f_91062_, "?", x - 2, y - 4, color, false);
        } else if (port.role() == WorkshopConnector.Role.ENTRY) {
            graphics.m_280509_(x - 3, y - 3, x + 4, y + 4, color);
        } else {
            // EXIT ports form a triangle whose half-width grows from 0 at row -3 to 3 at row 3.
            // Other roles form a diamond whose half-width is 3 - |row|, widest at row 0.
            for (int row = -3; row <= 3; row++) {
                int half = port.role() == WorkshopConnector.Role.EXIT ? (row + 3) / 2 : 3 - Math.abs(row);
                graphics.m_280509_(x - half, y + row, x + half + 1, y + row + 1, color);
            }
        }
        // Facings that pass this test get an arrow turned with the view. Others get a + or - label
        // by the sign of m_122430_().
        if (port.facing().m_122434_().m_122479_()) {
            WorkshopCanvasTransform.Point direction = WorkshopCanvasTransform.rotate(
                    port.facing().m_122429_(), port.facing().m_122431_(), transform.rotation());
            int dx = (int) direction.x();
            int dy = (int) direction.z();
            // For dx=1, dy=0 this draws a bar from x to x+10, 1 px tall, plus a 1-by-3 crosspiece
            // at x+8 spanning y-1 to y+1.
            graphics.m_280509_(x + Math.min(0, dx * 10), y + Math.min(0, dy * 10),
                    x + Math.max(1, dx * 10), y + Math.max(1, dy * 10), color);
            graphics.m_280509_(x + dx * 8 - Math.abs(dy), y + dy * 8 - Math.abs(dx),
                    x + dx * 8 + Math.abs(dy) + 1, y + dy * 8 + Math.abs(dx) + 1, color);
        } else {
            graphics.m_280056_(Minecraft.m_91087_().f_91062_, port.facing().m_122430_() > 0 ? "+" : "-",
                    x + 6, y - 4, color, false);
        }
    }

    /**
     * Draws vertically when the x values match; otherwise it draws a horizontal line at y1 and
     * ignores y2.
     */
    private static void line(GuiGraphics graphics, WorkshopCanvasTransform.Point start,
                             WorkshopCanvasTransform.Point end, int color) {
        int x1 = (int) Math.round(start.x());
        int y1 = (int) Math.round(start.z());
        int x2 = (int) Math.round(end.x());
        int y2 = (int) Math.round(end.z());
        if (x1 == x2) {
            graphics.m_280315_(x1, Math.min(y1, y2), Math.max(y1, y2), color);
        } else {
            graphics.m_280656_(Math.min(x1, x2), Math.max(x1, x2), y1, color);
        }
    }

    /**
     * A port counts as hit when its projected centre lies inside the plot and within 7 px of the
     * mouse on both axes. With cycle set, a hit list that contains the selection returns the next
     * match, wrapping around, so repeated clicks step through stacked ports. Otherwise the
     * selection is preferred, then the first match.
     */
    private WorkshopModuleCanvasData.Port hit(double mouseX, double mouseY, boolean cycle) {
        if (data == null || !transform.contains(mouseX, mouseY)) return null;
        List<WorkshopModuleCanvasData.Port> matches = visiblePorts().stream().filter(port -> {
            WorkshopCanvasTransform.Point point = transform.project(
                    port.position().m_123341_() + 0.5, port.position().m_123343_() + 0.5);
            return transform.contains(point.x(), point.z())
                    && Math.abs(mouseX - point.x()) <= 7 && Math.abs(mouseY - point.z()) <= 7;
        }).toList();
        if (matches.isEmpty()) return null;
        if (cycle) {
            for (int i = 0; i < matches.size(); i++) {
                if (matches.get(i).id().equals(selectedId)) {
                    return matches.get((i + 1) % matches.size());
                }
            }
        }
        return matches.stream().filter(port -> port.id().equals(selectedId)).findFirst().orElse(matches.get(0));
    }

    private List<WorkshopModuleCanvasData.Port> visiblePorts() {
        return data == null ? List.of() : data.ports().stream()
                .filter(port -> layers.visible(port.position().m_123342_())).toList();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || !f_93624_ || button != 0 || !transform.contains(mouseX, mouseY)) return false;
        WorkshopModuleCanvasData.Port port = hit(mouseX, mouseY, true);
        selectedId = port == null ? null : port.id();
        updateControls();
        dragging = port == null;
        lastX = mouseX;
        lastY = mouseY;
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (!dragging || button != 0) return false;
        transform.pan(mouseX - lastX, mouseY - lastY);
        lastX = mouseX;
        lastY = mouseY;
        return true;
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        boolean result = dragging;
        dragging = false;
        return result;
    }

    @Override
    public void m_93692_(boolean focused) {
        super.m_93692_(focused);
        // Losing focus ends a drag, so no release event is needed to stop panning.
        if (!focused) dragging = false;
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Non-finite or zero deltas are ignored, so no zoom factor can become NaN or 1.
        if (!f_93623_ || !f_93624_ || !transform.contains(x, y) || !Double.isFinite(delta) || delta == 0) {
            return false;
        }
        // When Screen.m_96638_() holds and layers can be stepped, scrolling changes the layer
        // instead of zooming.
        if (Screen.m_96638_() && layers.available()) {
            changeLayer(delta > 0 ? 1 : -1);
            return true;
        }
        // Delta is clamped to ±4, so the factor ranges from 1.2^-4 to about 2.07. For example,
        // delta 10 zooms by 1.2^4 = 2.0736.
        transform.zoomAt(Math.pow(1.2, Math.max(-4, Math.min(4, delta))), x, y);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!f_93623_ || !m_93696_() || data == null) return false;
        // Confirming keys open the editor only for a selected port with a non-blank id.
        if ((key == 257 || key == 335) && selected() != null && !selected().id().isBlank()) {
            edit.accept(selected());
            return true;
        }
        int step = key == 262 || key == 264 ? 1 : key == 263 || key == 265 ? -1 : 0;
        List<WorkshopModuleCanvasData.Port> visible = visiblePorts();
        if (step == 0 || visible.isEmpty()) return false;
        int index = visible.indexOf(selected());
        // With no selection, a forward step picks index 0 and a backward step picks the last port.
        // For example, with size 4, index 0 + (-1) gives floorMod 3.
        if (index < 0) index = step > 0 ? -1 : 0;
        selectedId = visible.get(Math.floorMod(index + step, visible.size())).id();
        updateControls();
        return true;
    }

    private Component portDescription(WorkshopModuleCanvasData.Port port) {
        // Locale.ROOT keeps the lowercased key the same in every system locale.
        Component role = port.role() == null ? text("port_unknown")
                : Component.m_237115_("gui.goeticlegacy.structure_workshop.connector.role."
                + port.role().name().toLowerCase(Locale.ROOT));
        return text("port_detail", port.id().isBlank() ? "?" : port.id(), role, port.type(),
                port.position().m_123341_(), port.position().m_123342_(),
                port.position().m_123343_(),
                Component.m_237115_("gui.goeticlegacy.structure_workshop.canvas.facing."
                        + port.facing().m_122433_()))
                .m_7220_(port.valid(data.sizeX(), data.sizeY(), data.sizeZ())
                        ? Component.m_237119_()
                        : Component.m_237113_("\n").m_7220_(text("port_invalid")));
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        // Narrates the selected port's details, or the canvas title when no port is selected.
        out.m_169146_(NarratedElementType.TITLE,
                selected() == null ? m_6035_() : portDescription(selected()));
    }

    private static MutableComponent text(String key, Object... args) {
        // Every canvas translation key shares this prefix, and args fill the placeholders.
        return Component.m_237110_("gui.goeticlegacy.structure_workshop.canvas." + key, args);
    }
}

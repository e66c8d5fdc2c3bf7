/*
 * Draws a top-down X/Z map of an assembly's placements inside a screen rectangle and answers hover
 * and click hit tests against it. setLayout stores the placements and their combined X/Z extent.
 * scale, screenX and screenY fit that extent into the rectangle less a 24-pixel margin, then apply
 * zoom and a pixel pan. render and hit share that mapping, so the box painted last (highest index)
 * is also the one hit first where boxes overlap. The area fields start at zero until setArea is
 * called.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.common.structureworkshop.RecursiveAssemblyPlanner;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

final class WorkshopAssemblyMap {
    /**
     * Order matters: render paints in list order, hit searches from the end, and each placement's
     * parentPlacementIndex points into this same list.
     */
    private List<RecursiveAssemblyPlanner.Placement> placements = List.of();
    /**
     * Maps project id to display name; an id with no entry shows as "?" in both box labels and
     * tooltips.
     */
    private Map<UUID, String> names = Map.of();
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Index of the highlighted placement, or -1 for none.
     */
    private int selected = -1;
    private double zoom = 1;
    /**
     * Pan is in screen pixels and is added after scaling, so it does not change when the layout
     * extent changes.
     */
    private double panX;
    private double panY;
    /**
     * Combined extent of all placements; the max values are one past the last block, so maxX -
     * minX is the block count along X.
     */
    private int minX;
    private int maxX;
    private int minZ;
    private int maxZ;

    void setArea(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    void setLayout(RecursiveAssemblyPlanner.Result result, Map<UUID, String> names) {
        placements = result.placements();
        this.names = Map.copyOf(names);
        // Keeps an old selection only if it is still a valid index; an empty list turns it into
        // -1.
        selected = Math.min(selected, placements.size() - 1);
        // On an empty list these sentinels are left as they are; render returns before using them
        // and hit finds no placement.
        minX = minZ = Integer.MAX_VALUE;
        maxX = maxZ = Integer.MIN_VALUE;
        for (RecursiveAssemblyPlanner.Placement placement : placements) {
            BoundingBox bounds = placement.bounds();
            minX = Math.min(minX, bounds.m_162395_());
            minZ = Math.min(minZ, bounds.m_162398_());
            // Box coordinates are inclusive, as the size arithmetic in hovered shows, so +1 makes
            // the upper edge exclusive: a box spanning X 4 to 7 gives maxX 8 and a width of 4.
            maxX = Math.max(maxX, bounds.m_162399_() + 1);
            maxZ = Math.max(maxZ, bounds.m_162401_() + 1);
        }
    }

    /**
     * Restores zoom and pan only; the selection and layout are kept.
     */
    void resetView() {
        zoom = 1;
        panX = panY = 0;
    }

    boolean contains(double screenX, double screenY) {
        return screenX >= x && screenX < x + width && screenY >= y && screenY < y + height;
    }

    void zoomAt(double mouseX, double mouseY, double amount) {
        double old = zoom;
        // Each unit of amount multiplies zoom by 1.2, clamped to 0.25..8: from zoom 1, amount 2
        // gives 1.44, and amount -10 stops at 0.25.
        zoom = Math.max(0.25D, Math.min(8D, zoom * Math.pow(1.2D, amount)));
        // Keeps the point under the cursor fixed. Pan minus the cursor's offset from the area
        // centre is scaled by new/old zoom, then the offset is added back. When the clamp leaves
        // zoom unchanged, pan is unchanged.
        panX = (panX - (mouseX - x - width / 2D)) * zoom / old + (mouseX - x - width / 2D);
        panY = (panY - (mouseY - y - height / 2D)) * zoom / old + (mouseY - y - height / 2D);
    }

    void pan(double dx, double dy) {
        panX += dx;
        panY += dy;
    }

    void select(double mouseX, double mouseY) {
        selected = hit(mouseX, mouseY);
    }

    /**
     * Returns null when the pointer is outside the area or over no box. The tooltip gets the
     * 1-based index, the module name, the inclusive sizes along the three axes, and the placement
     * depth.
     */
    Component hovered(double mouseX, double mouseY) {
        int index = hit(mouseX, mouseY);
        if (index < 0) {
            return null;
        }
        RecursiveAssemblyPlanner.Placement placement = placements.get(index);
        BoundingBox bounds = placement.bounds();
        return Component.m_237110_("gui.goeticlegacy.structure_workshop.simulation.module_tooltip",
                index + 1,
                names.getOrDefault(placement.moduleProject(), "?"),
                bounds.m_162399_() - bounds.m_162395_() + 1,
                bounds.m_162400_() - bounds.m_162396_() + 1,
                bounds.m_162401_() - bounds.m_162398_() + 1,
                placement.depth());
    }

    void render(GuiGraphics graphics) {
        Palette palette = Palette.current();
        graphics.m_280509_(x, y, x + width, y + height, palette.navBg);
        graphics.m_280656_(x, x + width - 1, y, palette.borderDim);
        graphics.m_280656_(x, x + width - 1, y + height - 1, palette.borderDim);
        graphics.m_280315_(x, y, y + height - 1, palette.borderDim);
        graphics.m_280315_(x + width - 1, y, y + height - 1, palette.borderDim);
        if (placements.isEmpty()) {
            return;
        }
        // Parent links are drawn before any box so boxes paint over them. Each link is an elbow: a
        // horizontal segment along the parent's centre row to the child's centre column, then a
        // vertical one to the child's centre. A parent index outside the list draws nothing.
        for (int index = 0; index < placements.size(); index++) {
            RecursiveAssemblyPlanner.Placement placement = placements.get(index);
            int parent = placement.parentPlacementIndex();
            if (parent < 0 || parent >= placements.size()) {
                continue;
            }
            BoundingBox a = placements.get(parent).bounds();
            BoundingBox b = placement.bounds();
            int ax = screenX((a.m_162395_() + a.m_162399_() + 1) / 2D);
            int ay = screenY((a.m_162398_() + a.m_162401_() + 1) / 2D);
            int bx = screenX((b.m_162395_() + b.m_162399_() + 1) / 2D);
            int by = screenY((b.m_162398_() + b.m_162401_() + 1) / 2D);
            graphics.m_280656_(Math.min(ax, bx), Math.max(ax, bx), ay, palette.primaryBottom);
            graphics.m_280315_(bx, Math.min(ay, by), Math.max(ay, by), palette.primaryBottom);
        }
        for (int index = 0; index < placements.size(); index++) {
            RecursiveAssemblyPlanner.Placement placement = placements.get(index);
            BoundingBox bounds = placement.bounds();
            int left = screenX(bounds.m_162395_());
            int right = screenX(bounds.m_162399_() + 1);
            int top = screenY(bounds.m_162398_());
            int bottom = screenY(bounds.m_162401_() + 1);
            // Boxes wholly outside the area are skipped; partly visible ones are clipped to one
            // pixel inside the frame.
            if (right < x || left > x + width || bottom < y || top > y + height) {
                continue;
            }
            left = Math.max(x + 1, left);
            // Forces each drawn box to at least 2 pixels wide and tall so tiny placements stay
            // visible at low zoom.
            right = Math.min(x + width - 1, Math.max(left + 2, right));
            top = Math.max(y + 1, top);
            bottom = Math.min(y + height - 1, Math.max(top + 2, bottom));
            // Colour precedence: the selection, then terminal placements, then the first
            // placement, then alternating colours by depth parity.
            int fill = index == selected ? 0xDD568AAC
                    : placement.terminal() ? 0xBB397763
                    : index == 0 ? 0xBB8A6951
                    : placement.depth() % 2 == 0 ? 0xBB45677C : 0xBB596179;
            graphics.m_280509_(left, top, right, bottom, fill);
            graphics.m_280656_(left, right - 1, top, palette.text);
            graphics.m_280656_(left, right - 1, bottom - 1, palette.text);
            graphics.m_280315_(left, top, bottom - 1, palette.text);
            graphics.m_280315_(right - 1, top, bottom - 1, palette.text);
            String label = names.getOrDefault(placement.moduleProject(), "?");
            // A label is drawn only in boxes at least 26 by 12 pixels, 3 pixels in from the
            // top-left corner, with the label and the box width less 6 passed to the font call.
            if (right - left >= 26 && bottom - top >= 12) {
                graphics.m_280056_(Minecraft.m_91087_().f_91062_,
                        Minecraft.m_91087_().f_91062_.m_92834_(label, right - left - 6),
                        left + 3, top + 3, palette.text, false);
            }
        }
    }

    private int hit(double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY)) {
            return -1;
        }
        // Searches from the last index down, matching render's paint order, so the topmost
        // overlapping box wins. It tests the unclipped box, so a box widened to the 2-pixel
        // minimum in render is hit only within its true extent.
        for (int index = placements.size() - 1; index >= 0; index--) {
            BoundingBox bounds = placements.get(index).bounds();
            if (mouseX >= screenX(bounds.m_162395_()) && mouseX < screenX(bounds.m_162399_() + 1)
                    && mouseY >= screenY(bounds.m_162398_()) && mouseY < screenY(bounds.m_162401_() + 1)) {
                return index;
            }
        }
        return -1;
    }

    private double scale() {
        // Takes the smaller of the two fit ratios so the whole extent fits, with Math.max(1, ...)
        // guarding a zero extent and a floor of 0.01. Example: a 224x124 area and a 50x20 extent
        // give min(200/50, 100/20) = 4 pixels per block at zoom 1.
        return Math.max(0.01D, Math.min((width - 24D) / Math.max(1, maxX - minX),
                (height - 24D) / Math.max(1, maxZ - minZ))) * zoom;
    }

    private int screenX(double value) {
        // The centre of the extent lands on the area centre plus pan; screenY maps Z the same way,
        // so larger Z values sit lower on screen.
        return (int) Math.round(x + width / 2D + panX + (value - (minX + maxX) / 2D) * scale());
    }

    private int screenY(double value) {
        return (int) Math.round(y + height / 2D + panY + (value - (minZ + maxZ) / 2D) * scale());
    }
}

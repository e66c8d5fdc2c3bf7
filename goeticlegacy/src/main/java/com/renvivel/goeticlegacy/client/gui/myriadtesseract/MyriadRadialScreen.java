/*
 * Shows a radial wheel of the servants stored in one row of a held Myriad Tesseract, with one
 * sector per distinct servant, spinning model previews and fading info panels. The constructor and
 * each non-zero scroll call rebuild(). rebuild resolves the row's eight columns, drops repeated
 * entry keys and records the source column of each sector in visibleColumns, so sector index i
 * maps to visibleColumns.get(i). Each tick the screen dismisses itself once the player is gone, is
 * dead or no longer holds the item. Releasing the radial key clicks the hovered sector, and
 * selecting or scrolling updates the stack locally and sends a matching packet to the server.
 */
package com.renvivel.goeticlegacy.client.gui.myriadtesseract;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.client.gui.radial.DrawingContext;
import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.IRadialMenuHost;
import com.Polarice3.Goety.client.gui.radial.RadialMenuItem;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.input.GoeticLegacyKeyRouter;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.myriadtesseract.EsotericTesseractAdapter;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAddress;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadStorageResolver;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class MyriadRadialScreen extends Screen
{
    /**
     * The held stack. A click writes the chosen column straight into its tag and also sends the
     * SELECT_COLUMN packet.
     */
    private final ItemStack myriad;
    private final GenericRadialMenu menu;
    private final ServantPreviewCache previews = new ServantPreviewCache();
    /**
     * The row being browsed. It starts from the stack's normalised active row and is replaced by
     * cycleRow's result on each scroll.
     */
    private int row;
    /**
     * Latches on the first tick that sees the radial key up, so a release calls clickItem only
     * once for the life of this screen.
     */
    private boolean releaseProcessed;
    /**
     * Column of each real sector, in menu order. It stays empty when only the placeholder sector
     * exists, and the render code uses that to skip hover panels and flying models.
     */
    private final List<Integer> visibleColumns = new ArrayList<>();

    public MyriadRadialScreen(ItemStack stack)
    {
        super(Component.m_237115_("gui.goeticlegacy.myriad.radial"));
        this.myriad = stack;
        this.row = MyriadStorageResolver.normalizeActiveRow(stack);
        this.menu = new GenericRadialMenu(Minecraft.m_91087_(), Goety.location("textures/gui/focus_wheel.png"), new IRadialMenuHost()
        {
            @Override
            public void renderTooltip(GuiGraphics guiGraphics, ItemStack stack, int x, int y)
            {
            }

            @Override
            public Screen getScreen()
            {
                return MyriadRadialScreen.this;
            }

            @Override
            public Font getFontRenderer()
            {
                return MyriadRadialScreen.this.f_96547_;
            }
        })
        {
            // Clicking outside the wheel closes the menu. The next tick sees isClosed() and
            // dismisses the screen.
            public void onClickOutside()
            {
                this.close();
            }
        };
        // Must run after row is set, because rebuild resolves columns of that row.
        this.rebuild();
    }

    private void rebuild()
    {
        this.menu.clear();
        this.visibleColumns.clear();

        // A servant spanning several columns gets only one sector
        Set<String> seen = new HashSet<>();
        // Highlighting compares entry keys, not columns. If a servant covers columns 2 to 4 and
        // the stored selection is 3, entryKeyAt(3) returns the same key as the sector built at
        // column 2, so that sector still shows as selected.
        String selectedKey = entryKeyAt(MyriadTesseractItem.selectedColumn(this.myriad));

        // Scans all eight columns of the row, lowest first, so a multi-column servant's sector is
        // tied to the first column it covers.
        for (int column = 0; column < 8; column++)
        {
            // Per-iteration copy that the anonymous item captures for drawing and clicking.
            int selectedColumn = column;
            var resolved = MyriadStorageResolver.resolve(this.myriad, new MyriadAddress(this.row, selectedColumn));
            EsotericTesseractAdapter.Entry entry = resolved == null ? null : EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot());
            // Skips empty columns, and any column whose entry key was already added by an earlier
            // column of the same servant.
            if (entry == null || !seen.add(entry.key()))
            {
                continue;
            }

            String key = entry.key();
            this.visibleColumns.add(column);
            RadialMenuItem item = new RadialMenuItem(this.menu)
            {
                @Override
                public void draw(DrawingContext context)
                {
                    ServantPreview preview = MyriadRadialScreen.this.previews.get(MyriadRadialScreen.this.myriad, MyriadRadialScreen.this.row, selectedColumn);
                    // Scale factor for the model size. Hovered gives 1.3, selected multiplies by
                    // 0.78, and hovered plus selected gives 1.014, so a 18 by 24 base becomes
                    // about 18.3 by 24.3.
                    float base = this.isHovered() ? 1.3F : 1F;
                    boolean selected = key.equals(selectedKey);
                    if (selected)
                    {
                        base *= 0.78F;
                    }

                    if (preview != null)
                    {
                        if (selected)
                        {
                            // The ring is drawn before the model so the model overlays it. It sits
                            // one pixel below the model's base at y + 7.
                            MyriadRadialScreen.drawGroundSelectionRing(context.guiGraphics(), context.x(), context.y() + 8, this.isHovered() ? 1.18F : 1F);
                        }
                        ServantPreviewRenderer.render(context.guiGraphics(), preview, context.x(), context.y() + 7, 18F * base, 24F * base, MyriadRadialScreen.previewTurn(), 1F);
                    }
                }

                @Override
                public void drawTooltips(DrawingContext context)
                {
                }

                @Override
                public boolean onClick()
                {
                    ServantPreview selectedPreview = MyriadRadialScreen.this.previews.get(MyriadRadialScreen.this.myriad, MyriadRadialScreen.this.row, selectedColumn);
                    // A column whose preview cannot be built closes the wheel without changing the
                    // selection.
                    if (selectedPreview == null)
                    {
                        MyriadRadialScreen.this.menu.close();
                        return false;
                    }
                    // Updates the local stack first so the centre preview and highlight follow the
                    // choice at once. The packet then carries the same column to the server.
                    MyriadRadialScreen.this.myriad.m_41784_().m_128405_("selectedColumn", selectedColumn);
                    ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.SELECT_COLUMN, selectedColumn));
                    MyriadRadialScreen.this.menu.close();
                    return true;
                }
            };
            item.setVisible(true);
            this.menu.add(item);
        }

        // Keeps at least one sector in the wheel when the row holds no servants.
        if (this.visibleColumns.isEmpty())
        {
            this.addEmptyPlaceholderSector();
        }
    }

    /**
     * Resolves the column the same way rebuild does. It returns an empty string when the address
     * or the covering entry resolves to null.
     */
    private String entryKeyAt(int column)
    {
        var resolved = MyriadStorageResolver.resolve(this.myriad, new MyriadAddress(this.row, column));
        EsotericTesseractAdapter.Entry entry = resolved == null ? null : EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot());
        return entry == null ? "" : entry.key();
    }

    /**
     * An inert sector that draws nothing. Clicking it only closes the menu and reports false.
     */
    private void addEmptyPlaceholderSector()
    {
        RadialMenuItem item = new RadialMenuItem(this.menu)
        {
            @Override
            public void draw(DrawingContext context)
            {
            }

            @Override
            public void drawTooltips(DrawingContext context)
            {
            }

            @Override
            public boolean onClick()
            {
                MyriadRadialScreen.this.menu.close();
                return false;
            }
        };
        item.setVisible(true);
        this.menu.add(item);
    }

    public void m_86600_()
    {
        super.m_86600_();
        this.menu.tick();
        Minecraft mc = Minecraft.m_91087_();
        // The player null check must come first, because isHeld dereferences the player without
        // checking it. Holding the item in either hand keeps the screen open.
        if (mc.f_91074_ == null || !mc.f_91074_.m_6084_() || !MyriadRadialScreen.isHeld(mc))
        {
            mc.m_91152_(null);
            return;
        }

        // Opening relies on the radial key being held. The first tick that finds it physically up
        // triggers the same click as choosing the hovered sector.
        if (!GoeticLegacyKeyRouter.isRadialKeyPhysicallyDown() && !this.releaseProcessed)
        {
            this.releaseProcessed = true;
            this.menu.clickItem();
        }

        // Covers a close from clickItem, from a sector click, or from a click outside the wheel.
        if (this.menu.isClosed())
        {
            mc.m_91152_(null);
        }
    }

    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.menu.draw(guiGraphics, partialTick, mouseX, mouseY);
        // While the opening animation runs, the models are drawn by renderAnimatedSectorModels so
        // they fly in with the wheel.
        if (!this.menu.isReady() && !this.menu.isClosed())
        {
            this.renderAnimatedSectorModels(guiGraphics);
        }

        // The large centre model and the left panel always show the stored selected column, not
        // the hovered sector.
        int selected = MyriadTesseractItem.selectedColumn(this.myriad);
        ServantPreview hovered = this.previews.get(this.myriad, this.row, selected);
        if (hovered != null)
        {
            // Fade factor: 1 once the menu is ready, otherwise the menu's animation progress.
            float progress = this.menu.isReady() ? 1.0F : this.menu.animProgress;
            float turn = MyriadRadialScreen.previewTurn();
            ServantPreviewRenderer.render(guiGraphics, hovered, this.f_96543_ / 2F, this.f_96544_ / 2F + 17F, 26F, 36F, turn, progress);
            // The left panel spans from centre − 178 to centre − 70, mirroring the hover panel
            // that starts at centre + 70.
            ServantInfoRenderer.panel(guiGraphics, hovered, this.f_96543_ / 2 - 178, this.f_96544_ / 2 - 47, 108, this.row, selected, progress);
        }

        float progress = this.menu.isReady() ? 1.0F : this.menu.animProgress;
        int hoveredItem = this.menu.getHovered();
        // A negative index, or one past visibleColumns, shows no hover panel. This includes the
        // placeholder sector when the list is empty.
        if (hoveredItem >= 0 && hoveredItem < this.visibleColumns.size())
        {
            ServantPreview inspected = this.previews.get(this.myriad, this.row, this.visibleColumns.get(hoveredItem));
            ServantInfoRenderer.hoverPanel(guiGraphics, inspected, this.f_96543_ / 2 + 70, this.f_96544_ / 2 - 28, 108, progress);
        }

        // At zero alpha the row label is skipped entirely. Otherwise the alpha goes into the top
        // byte of the gold colour.
        int alpha = MyriadRadialScreen.safeTextAlpha(progress);
        if (alpha != 0)
        {
            // Shows the row one-based, so row 0 reads as 1.
            guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("gui.goeticlegacy.myriad.row", this.row + 1), this.f_96543_ / 2, this.f_96544_ / 2 - 80, (alpha << 24) | 0x00E8C96A);
        }

        guiGraphics.m_280262_();
    }

    /**
     * Draws a flat elliptical band as 32 quads, each spanning 11.25 degrees. At scale 1 the outer
     * edge is 12.5 by 3.8 and the inner edge is 9.5 by 2.2. At the hovered scale of 1.18 the outer
     * edge grows to 14.75 by about 4.48. The outer edge has alpha 190 and the inner edge 105, so
     * the band fades inward.
     */
    private static void drawGroundSelectionRing(GuiGraphics guiGraphics, float centerX, float footY, float scale)
    {
        float outerRadiusX = 12.5F * scale;
        float outerRadiusY = 3.8F * scale;
        float innerRadiusX = 9.5F * scale;
        float innerRadiusY = 2.2F * scale;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int segments = 32;
        for (int i = 0; i < segments; i++)
        {
            double a0 = Math.PI * 2F * i / segments;
            double a1 = Math.PI * 2F * (i + 1) / segments;
            // Vertex order outer a0, inner a0, inner a1, outer a1 walks the quad's corners in
            // sequence.
            groundRingVertex(buffer, centerX, footY, outerRadiusX, outerRadiusY, a0, 190);
            groundRingVertex(buffer, centerX, footY, innerRadiusX, innerRadiusY, a0, 105);
            groundRingVertex(buffer, centerX, footY, innerRadiusX, innerRadiusY, a1, 105);
            groundRingVertex(buffer, centerX, footY, outerRadiusX, outerRadiusY, a1, 190);
        }
        Tesselator.m_85913_().m_85914_();
        RenderSystem.disableBlend();
    }

    private static void groundRingVertex(BufferBuilder buffer, float centerX, float footY, float radiusX, float radiusY, double angle, int alpha)
    {
        // Uses z 5 and the same gold (232, 201, 106) as the 0xE8C96A text colour.
        buffer.m_5483_(centerX + Math.cos(angle) * radiusX, footY + Math.sin(angle) * radiusY, 5D)
              .m_6122_(232, 201, 106, alpha)
              .m_5752_();
    }

    /**
     * Index 0 maps to 1.5π, which is straight up because GUI y grows downward. With count 4, index
     * 1 maps to 2π, which points right, so sectors advance clockwise from the top.
     */
    private static double angleFor(double index, int count)
    {
        return ((index / count) + 0.25D) * Math.PI * 2D + Math.PI;
    }

    private void renderAnimatedSectorModels(GuiGraphics guiGraphics)
    {
        int count = this.visibleColumns.size();
        if (count == 0)
        {
            return;
        }

        float progress = this.menu.animProgress;
        // The radius grows with progress but never drops below 4.5. The yOffset slides the models
        // up from half a screen below. At progress 0.5 the radius is 22.5 and the offset is a
        // quarter of the screen height.
        float radius = 45F * Math.max(0.1F, progress);
        float yOffset = (1.0F - progress) * this.f_96544_ / 2F;
        float turn = MyriadRadialScreen.previewTurn();
        for (int i = 0; i < count; i++)
        {
            double angle = MyriadRadialScreen.angleFor(i, count);
            ServantPreview preview = this.previews.get(this.myriad, this.row, this.visibleColumns.get(i));
            ServantPreviewRenderer.render(guiGraphics, preview, this.f_96543_ / 2F + (float) Math.cos(angle) * radius, this.f_96544_ / 2F + yOffset + (float) Math.sin(angle) * radius + 7F, 18F, 24F, turn, progress);
        }
    }

    private static float previewTurn()
    {
        // Ramps from 0 to just under 360 and wraps every 36000 clock units. Every preview uses the
        // same value, so they all turn in step.
        return (Util.m_137550_() % 36000L) * 0.01F;
    }

    public boolean m_6050_(double mouseX, double mouseY, double amount)
    {
        // A zero scroll is consumed without changing rows.
        if (amount == 0)
        {
            return true;
        }
        // Scrolling up (positive amount) steps the row by −1 and scrolling down by +1. The local
        // cycle, the server packet and the rebuild all use that one direction.
        int direction = amount > 0 ? -1 : 1;
        this.row = MyriadStorageResolver.cycleRow(this.myriad, direction);
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.CYCLE_ROW, direction));
        this.rebuild();
        return true;
    }

    /**
     * Returns 0 when nothing should be drawn. Otherwise it floors at 4, because the game's font
     * renderer treats a colour alpha below 4 as fully opaque, and a nearly faded label would flash
     * solid. For example, progress 0.01 rounds to 3 and is raised to 4.
     */
    private static int safeTextAlpha(float progress)
    {
        if (progress <= 0F)
        {
            return 0;
        }
        return Math.max(4, Math.min(255, Math.round(progress * 255F)));
    }

    private static boolean isHeld(Minecraft mc)
    {
        return mc.f_91074_.m_21205_().m_41720_() instanceof MyriadTesseractItem || mc.f_91074_.m_21206_().m_41720_() instanceof MyriadTesseractItem;
    }

    /**
     * Returns false so the wheel does not pause a single-player game.
     */
    public boolean m_7043_()
    {
        return false;
    }
}

/*
 * On each draw the screen asks StructurePreviewCache for the stack's VIEWER-quality preview and
 * keeps no preview state of its own, so the miniature appears on the first frame after the cache
 * can supply it. A null result draws the loading line at mid-screen. Otherwise an info line goes
 * under the title and EchoTooltipVoxelRenderer fills the area below, tinted by the stack's rarity.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.renvivel.goeticlegacy.client.prefab.EchoTooltipVoxelRenderer;
import com.renvivel.goeticlegacy.client.prefab.StructurePreviewCache;
import com.renvivel.goeticlegacy.client.tooltip.TooltipRenderContext;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewData;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewQuality;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Full-screen view of the building an echo or construction design holds: the miniature at viewer
 * quality, turning in the middle of the screen, with its size and block count. Until the server
 * has sent the preview a waiting line is shown instead.
 */
public class BuildingViewerScreen extends Screen {
    private final ItemStack stack;

    public BuildingViewerScreen(ItemStack stack) {
        super(stack.m_41786_());
        this.stack = stack.m_41777_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFF1EAF9);
        StructurePreviewData preview = StructurePreviewCache.getOrRequest(stack, StructurePreviewQuality.VIEWER);
        if (preview == null) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.blueprint.viewer_loading"),
                    this.f_96543_ / 2, this.f_96544_ / 2, 0xFFBFA8D0);
        } else {
            String size = preview.sizeX() + " × " + preview.sizeY() + " × " + preview.sizeZ();
            // With stats, a 5 by 3 by 7 preview holding 80 blocks reads "5 × 3 × 7 · 80"; when
            // stats() is null only the size is shown.
            String info = preview.stats() == null ? size : size + " · " + preview.stats().totalBlockCount();
            graphics.m_280653_(this.f_96547_, Component.m_237113_(info), this.f_96543_ / 2, 26, 0xFFAF9DBB);
            // Only PrefabBlueprintItem stacks carry an effective rarity; any other item is drawn
            // as COMMON.
            PrefabRarity rarity = stack.m_41720_() instanceof PrefabBlueprintItem
                    ? PrefabBlueprintItem.getEffectivePrefabRarity(stack) : PrefabRarity.COMMON;
            // The render box runs from 20 to f_96543_ - 20 across and from 40 to f_96544_ - 20
            // down, which leaves the top 40 px to the title at y 12 and the info line at y 26.
            EchoTooltipVoxelRenderer.renderCentered(new TooltipRenderContext(graphics, stack, 20.0F, 40.0F,
                    this.f_96543_ - 20.0F, this.f_96544_ - 20.0F, 0.0F, 0.0F, 0.0F, 1.0F,
                    TooltipRenderContext.Pipeline.VANILLA), preview, rarity);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

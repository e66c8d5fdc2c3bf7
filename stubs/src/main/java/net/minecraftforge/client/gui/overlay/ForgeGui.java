// Stand-in for Forge's net.minecraftforge.client.gui.overlay.ForgeGui (host type; the game's HUD, drawn as Forge's layers).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui extends Gui {
    /** Height taken on the left and right above the hotbar by the layers drawn so far. */
    public int leftHeight;
    public int rightHeight;

    public void renderArmor(GuiGraphics guiGraphics, int width, int height) {
    }

    /**
     * The HUD: Forge's RenderGuiEvent.Pre (cancelled: nothing drawn), each layer in order after its
     * RenderGuiOverlayEvent.Pre (cancelled: that layer is skipped) and before its Post, then RenderGuiEvent.Post.
     */
    @Override
    public void m_280421_(GuiGraphics guiGraphics, float partialTick) {
        var window = Minecraft.m_91087_().m_91268_();
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(window, guiGraphics, partialTick))) {
            return;
        }
        for (NamedGuiOverlay overlay : GuiOverlayManager.getOverlays()) {
            if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, guiGraphics, partialTick, overlay))) {
                overlay.overlay().render(this, guiGraphics, partialTick, guiGraphics.m_280182_(), guiGraphics.m_280206_());
                MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, guiGraphics, partialTick, overlay));
            }
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(window, guiGraphics, partialTick));
    }
}

// Stand-in for Forge's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay (host type; only the vanilla HUD layers the mod names).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** The layers in drawing order; of them only the boss bars' draws something here (unless the GUI is hidden). */
public enum VanillaGuiOverlay {
    HOTBAR("hotbar", (gui, graphics, partialTick, width, height) -> { }),
    CROSSHAIR("crosshair", (gui, graphics, partialTick, width, height) -> { }),
    BOSS_EVENT_PROGRESS("boss_event_progress", (gui, graphics, partialTick, width, height) -> {
        if (!Minecraft.m_91087_().f_91066_.f_92062_) {
            gui.m_93090_().render(graphics);
        }
    });

    private final ResourceLocation id;
    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String id, IGuiOverlay overlay) {
        this.id = new ResourceLocation("minecraft", id);
        this.type = new NamedGuiOverlay(this.id, overlay);
    }

    public ResourceLocation id() {
        return id;
    }

    public NamedGuiOverlay type() {
        return type;
    }
}

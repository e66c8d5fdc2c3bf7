// Stand-in for net.minecraft.client.gui.Gui (host/library type; only what the mod uses).
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** The in-game HUD: boss bars, the chat and the message shown above the hotbar. */
public class Gui {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessageString;

    /** render: the HUD, drawn by the game's layers (Forge's GUI draws them; this one has none). */
    public void m_280421_(GuiGraphics guiGraphics, float partialTick) {
    }

    public BossHealthOverlay m_93090_() {
        return bossOverlay;
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Shows the message above the hotbar (in place of the one shown before). */
    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessageString = message;
    }

    /** The message last shown above the hotbar; null when none was. */
    public Component overlayMessage() {
        return overlayMessageString;
    }
}

// Stand-in for net.minecraft.client.multiplayer.chat.ChatListener (host type; where the client puts the messages the server sends).
package net.minecraft.client.multiplayer.chat;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatListener {
    private final Minecraft minecraft;

    public ChatListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A system message from the server: above the hotbar when it is an overlay, else in the chat. */
    public void handleSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            minecraft.f_91065_.setOverlayMessage(message, false);
        } else {
            minecraft.f_91065_.getChat().addMessage(message);
        }
    }
}

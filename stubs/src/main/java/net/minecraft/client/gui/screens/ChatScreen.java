// Stand-in for Minecraft's net.minecraft.client.gui.screens.ChatScreen (host type; the chat box whose line the player sends with Enter).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String input;

    /** The chat opened with the line in its box (typing into it is left out: the stand-in has no character callback). */
    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
        this.input = initial;
    }

    /** Enter (or the keypad's) sends the line and closes the chat; other keys as any screen takes them. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 257 && keyCode != 335) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        handleChatInput(input, true);
        f_96541_.m_91152_(null);
        return true;
    }

    /**
     * A sent line, trimmed: one starting with "/" is a command, which the client's connection sends (the rest of the line);
     * an empty line nothing, and a chat message to the other players is left out (the stand-in has no chat).
     */
    public boolean handleChatInput(String line, boolean addToRecentChat) {
        line = line.trim();
        if (line.startsWith("/")) {
            f_96541_.m_91403_().sendCommand(line.substring(1));
        }
        return true;
    }
}

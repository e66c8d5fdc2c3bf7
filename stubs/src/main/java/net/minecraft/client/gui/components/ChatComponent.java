// Stand-in for net.minecraft.client.gui.components.ChatComponent (host type; the chat on the HUD and the messages it received).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> allMessages = new ArrayList<>();

    /** Adds a received message; the chat keeps the newest first. */
    public void addMessage(Component message) {
        allMessages.add(0, message);
    }

    /** The messages received, newest first. */
    public List<Component> messages() {
        return Collections.unmodifiableList(allMessages);
    }
}

// Stand-in for Forge's net.minecraftforge.client.ClientCommandHandler (host type; the client's own commands, run from the chat before the server's).
package net.minecraftforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;

public class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    /** The client joined a server: a new tree of client commands, which the mods fill on RegisterClientCommandsEvent. */
    public static void join() {
        commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
    }

    /**
     * A command the player sent from the chat (the line after its "/"): false when its first word names no client
     * command (it is the server's); else it runs here as the local player (op level 0: the stand-in client is not
     * told its level), its messages and a syntax error (in red) going to the chat, and true.
     */
    public static boolean runCommand(String command) {
        Minecraft minecraft = Minecraft.m_91087_();
        CommandSource chat = new CommandSource() {
            @Override
            public void m_213846_(Component message) {
                minecraft.f_91065_.getChat().addMessage(message);
            }

            @Override
            public boolean m_6999_() {
                return true;
            }

            @Override
            public boolean m_7028_() {
                return true;
            }
        };
        CommandSourceStack source = new CommandSourceStack(chat, minecraft.f_91074_.m_20182_(), null, 0, null, minecraft.f_91074_);
        String name = command.split(" ", 2)[0];
        if (commands.getRoot().getChildren().stream().noneMatch(node -> node.getName().equals(name) && node.canUse(source))) {
            return false;
        }
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        }
        return true;
    }
}

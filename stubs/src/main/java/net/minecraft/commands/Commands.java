// Stand-in for net.minecraft.commands.Commands (host/library type; only what the mod uses).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * A server's commands as its data load makes them: the game's own that the stand-in has (/reload, op
     * level 2: the server's data packs loaded again; /teleport and /tp), then Forge's RegisterCommandsEvent for
     * the mods' commands.
     */
    public Commands() {
        dispatcher.register(m_82127_("reload").requires(source -> source.m_6761_(2)).executes(context -> {
            context.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237115_("commands.reload.success"), true);
            context.getSource().m_81377_().reloadResources();
            return 0;
        }));
        net.minecraft.server.commands.TeleportCommand.register(dispatcher);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.RegisterCommandsEvent(dispatcher));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return m_82127_(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}

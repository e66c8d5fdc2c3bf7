/*
 * Registers /goeticlegacy mirror <value> for permission level 2 and up. It sends a mind mirror
 * transition packet with a value from 0 to 1 to the calling player.
 */
package com.renvivel.goeticlegacy.event.command;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.renvivel.goeticlegacy.network.mindmirror.PacketMindMirrorTransition;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * No modid is given, unlike the other subscribers in this package.
 */
@Mod.EventBusSubscriber
public final class MindMirrorTestCommand {

    private MindMirrorTestCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Brigadier merges this goeticlegacy literal with the one AwakeningCommand registers, so
        // both subcommands share one root.
        event.getDispatcher().register(
            LiteralArgumentBuilder.<CommandSourceStack>literal("goeticlegacy")
                .then(Commands.m_82127_("mirror")
                    .requires(src -> src.m_6761_(2))
                    .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0.0f, 1.0f))
                        .executes(ctx -> {
                            float val = FloatArgumentType.getFloat(ctx, "value");
                            CommandSourceStack src = ctx.getSource();
                            Entity entity = src.m_81373_();
                            // A non-player sender, such as the console, gets no packet and no
                            // feedback, yet the command still reports success.
                            if (entity instanceof ServerPlayer player) {
                                PacketMindMirrorTransition.sendToPlayer(player, val);
                                // Passing true also reports the change to other operators. The §
                                // codes color the chat text.
                                src.m_288197_(
                                    () -> Component.m_237113_("§7[Mirror] reflectiveness = §b" + val),
                                    true);
                            }
                            return 1;
                        }))));
    }
}

/*
 * Registers the command goeticlegacy mirror with a float argument named value, limited to OP
 * permission. When the sender is a player, it sends that player a PacketMindMirrorTransition
 * carrying the value and echoes the value back as feedback.
 */
package com.renvivel.goeticlegacy.event.command;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.renvivel.goeticlegacy.network.mindmirror.PacketMindMirrorTransition;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class MindMirrorTestCommand {
    private MindMirrorTestCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("goeticlegacy")
                .then(Commands.m_82127_("mirror")
                    .requires(src -> src.m_6761_(2)) // 要求 OP 权限
                    .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0.0f, 1.0f))
                        .executes(ctx -> {
                            float val = FloatArgumentType.getFloat(ctx, "value");
                            CommandSourceStack src = ctx.getSource();
                            Entity entity = src.m_81373_();
                            // A sender that is not a ServerPlayer, such as the console, gets no
                            // packet and no feedback, yet the command still returns 1.
                            if (entity instanceof ServerPlayer serverPlayer) {
                                PacketMindMirrorTransition.sendToPlayer(serverPlayer, val);
                                // The §7 and §b codes are Minecraft formatting codes that color
                                // the label gray and the value aqua.
                                src.m_288197_(() -> Component.m_237113_("§7[Mirror] reflectiveness = §b" + val), true);
                            }
                            return 1;
                        })
                    )
                )
        );
    }
}

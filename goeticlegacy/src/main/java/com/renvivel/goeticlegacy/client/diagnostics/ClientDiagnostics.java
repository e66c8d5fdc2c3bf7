/*
 * Adds a client-only command, goeticdiagnostics, whose blueprint and mirror branches each take on
 * or off. Each branch sets a matching static flag that other code reads through blueprint() and
 * mirror(). Both flags are cleared whenever the client player logs in or out, so a setting lasts
 * for one connection at most.
 */
package com.renvivel.goeticlegacy.client.diagnostics;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class ClientDiagnostics {
    /**
     * Off by default and again after each login or logout.
     */
    private static boolean blueprint;
    private static boolean mirror;

    private ClientDiagnostics() {}

    public static boolean blueprint() {
        return blueprint;
    }

    public static boolean mirror() {
        return mirror;
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        var root = LiteralArgumentBuilder.<CommandSourceStack>literal("goeticdiagnostics");
        // Builds the same on and off pair for each name; name and value are captured per
        // iteration, so each executor sets one flag to one fixed value.
        for (String name : new String[] { "blueprint", "mirror" }) {
            var branch = LiteralArgumentBuilder.<CommandSourceStack>literal(name);
            for (boolean value : new boolean[] { true, false }) {
                branch.then(LiteralArgumentBuilder.<CommandSourceStack>literal(value ? "on" : "off")
                        .executes(context -> {
                            if (name.equals("blueprint")) blueprint = value;
                            else mirror = value;
                            // The message echoes the new setting, e.g. "Goetic mirror diagnostics:
                            // on".
                            context.getSource().m_288197_(() -> Component.m_237113_("Goetic " + name + " diagnostics: " + (value ? "on" : "off")), false);
                            // One is Brigadier's count for a single successful run.
                            return 1;
                        }));
            }
            root.then(branch);
        }
        event.getDispatcher().register(root);
    }

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        blueprint = false;
        mirror = false;
    }
}

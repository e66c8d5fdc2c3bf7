/*
 * Forwards the night cube definitions, enter, tick and exit calls to NightCubeEvents only when the
 * kubejs mod is loaded. Callers elsewhere can use these methods without checking for KubeJS
 * themselves. NightCubeEvents, whose fields use KubeJS types, is never touched when KubeJS is
 * absent.
 */
package com.renvivel.goeticlegacy.compat.kubejs;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

public final class NightCubeEffectBridge {
    private NightCubeEffectBridge() {
    }

    public static void definitions(MinecraftServer server) {
        if (ModList.get().isLoaded("kubejs")) {
            NightCubeEvents.definitions(server);
        }
    }

    public static void enter(
            Player player, ItemStack cube, ItemStack content, ResourceLocation id,
            int slot, long revision) {
        if (ModList.get().isLoaded("kubejs")) {
            NightCubeEvents.enter(player, cube, content, id, slot, revision);
        }
    }

    public static void tick(
            Player player, ItemStack cube, ItemStack content, ResourceLocation id,
            int slot, long revision) {
        if (ModList.get().isLoaded("kubejs")) {
            NightCubeEvents.tick(player, cube, content, id, slot, revision);
        }
    }

    /**
     * Unlike enter and tick, the caller supplies the reason here, and scripts receive it as the
     * event's reason string.
     */
    public static void exit(
            Player player, ItemStack cube, ItemStack content, ResourceLocation id,
            int slot, String reason, long revision) {
        if (ModList.get().isLoaded("kubejs")) {
            NightCubeEvents.exit(player, cube, content, id, slot, reason, revision);
        }
    }
}

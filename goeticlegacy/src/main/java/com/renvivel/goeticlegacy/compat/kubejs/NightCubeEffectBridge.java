/*
 * Forwards night cube lifecycle calls (definitions, enter, tick, exit) to NightCubeEvents, but
 * only when the kubejs mod is loaded, so callers can invoke these static methods whether or not
 * KubeJS is installed. Each method checks ModList first and only then touches NightCubeEvents,
 * which references KubeJS event types.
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

    public static void enter(Player player, ItemStack cube, ItemStack content, ResourceLocation id, int slot,
            long revision) {
        if (ModList.get().isLoaded("kubejs")) {
            NightCubeEvents.enter(player, cube, content, id, slot, revision);
        }
    }

    /**
     * Unlike the other methods, this one null-checks ModList.get(), so it returns false instead of
     * dereferencing null when no mod list is available.
     */
    public static boolean hasTickListeners() {
        return ModList.get() != null && ModList.get().isLoaded("kubejs") && NightCubeEvents.hasTickListeners();
    }

    public static void tick(Player player, ItemStack cube, ItemStack content, ResourceLocation id, int slot,
            long revision) {
        if (ModList.get().isLoaded("kubejs")) {
            NightCubeEvents.tick(player, cube, content, id, slot, revision);
        }
    }

    public static void exit(Player player, ItemStack cube, ItemStack content, ResourceLocation id, int slot,
            String reason, long revision) {
        if (ModList.get().isLoaded("kubejs")) {
            NightCubeEvents.exit(player, cube, content, id, slot, reason, revision);
        }
    }
}

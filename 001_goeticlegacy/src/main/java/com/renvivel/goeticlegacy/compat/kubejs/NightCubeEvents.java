/*
 * Declares the NightCubeEvents script event group and posts its events: one server event for
 * definitions and three for effect phases. The three effect handlers share NightCubeEffectEventJS
 * and differ only in the phase and reason strings each method passes. Those pairs are enter with
 * equipped, tick with active, and exit with a reason supplied by the caller.
 */
package com.renvivel.goeticlegacy.compat.kubejs;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.script.ScriptType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class NightCubeEvents {
    public static final EventGroup GROUP = EventGroup.of("NightCubeEvents");
    /**
     * Posted with a NightCubeDefinitionsEventJS so that listening scripts can define or remove
     * entries and sacrifices for the given server.
     */
    public static final EventHandler DEFINITIONS =
            GROUP.server("definitions", () -> NightCubeDefinitionsEventJS.class);
    public static final EventHandler EQUIPPED =
            GROUP.server("equipped", () -> NightCubeEffectEventJS.class);
    public static final EventHandler TICK =
            GROUP.server("tick", () -> NightCubeEffectEventJS.class);
    public static final EventHandler UNEQUIPPED =
            GROUP.server("unequipped", () -> NightCubeEffectEventJS.class);

    private NightCubeEvents() {
    }

    public static void definitions(MinecraftServer server) {
        // The event object is built only when some script listens, so a server with no listeners
        // skips the allocation entirely.
        if (DEFINITIONS.hasListeners()) {
            DEFINITIONS.post(ScriptType.SERVER, new NightCubeDefinitionsEventJS(server));
        }
    }

    public static void enter(
            Player player, ItemStack cube, ItemStack content, ResourceLocation id,
            int slot, long revision) {
        // A Player that is not a ServerPlayer, such as a client-side player, produces no event,
        // and neither does a call when no listeners are registered.
        if (player instanceof ServerPlayer && EQUIPPED.hasListeners()) {
            EQUIPPED.post(ScriptType.SERVER, new NightCubeEffectEventJS(
                    player, cube, content, id, slot, "enter", "equipped", revision));
        }
    }

    public static void tick(
            Player player, ItemStack cube, ItemStack content, ResourceLocation id,
            int slot, long revision) {
        if (player instanceof ServerPlayer && TICK.hasListeners()) {
            TICK.post(ScriptType.SERVER, new NightCubeEffectEventJS(
                    player, cube, content, id, slot, "tick", "active", revision));
        }
    }

    public static void exit(
            Player player, ItemStack cube, ItemStack content, ResourceLocation id,
            int slot, String reason, long revision) {
        if (player instanceof ServerPlayer && UNEQUIPPED.hasListeners()) {
            UNEQUIPPED.post(ScriptType.SERVER, new NightCubeEffectEventJS(
                    player, cube, content, id, slot, "exit", reason, revision));
        }
    }
}

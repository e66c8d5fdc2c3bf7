/*
 * Declares a KubeJS event group named NightCubeEvents with four server-side handlers and posts
 * events to them. definitions carries the server; equipped, tick and unequipped each carry a
 * NightCubeEffectEventJS built from the player, cube stack, content stack, id, slot, a phase
 * string, a reason string and a revision. Each post happens only for a ServerPlayer and only when
 * the handler has listeners, so no event object is allocated when no script subscribes.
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
    /**
     * The group name and each handler name below are the identifiers that scripts subscribe to.
     */
    public static final EventGroup GROUP = EventGroup.of("NightCubeEvents");
    public static final EventHandler DEFINITIONS = GROUP.server("definitions",
            () -> NightCubeDefinitionsEventJS.class);
    /**
     * EQUIPPED, TICK and UNEQUIPPED all use the same event class; what tells them apart inside a
     * script is the phase and reason strings passed to its constructor.
     */
    public static final EventHandler EQUIPPED = GROUP.server("equipped", () -> NightCubeEffectEventJS.class);
    public static final EventHandler TICK = GROUP.server("tick", () -> NightCubeEffectEventJS.class);
    public static final EventHandler UNEQUIPPED = GROUP.server("unequipped", () -> NightCubeEffectEventJS.class);

    private NightCubeEvents() {
    }

    public static void definitions(MinecraftServer server) {
        if (DEFINITIONS.hasListeners()) {
            DEFINITIONS.post(ScriptType.SERVER, new NightCubeDefinitionsEventJS(server));
        }
    }

    public static void enter(Player player, ItemStack cube, ItemStack content, ResourceLocation id, int slot,
            long revision) {
        // The instanceof check makes calls for non-server players a no-op, and checking
        // hasListeners first skips building the event object when nothing listens.
        if (player instanceof ServerPlayer && EQUIPPED.hasListeners()) {
            EQUIPPED.post(ScriptType.SERVER,
                    new NightCubeEffectEventJS(player, cube, content, id, slot, "enter", "equipped", revision));
        }
    }

    /**
     * Exposed so callers can decide whether per-tick work is worth doing at all before calling
     * tick.
     */
    public static boolean hasTickListeners() {
        return TICK.hasListeners();
    }

    public static void tick(Player player, ItemStack cube, ItemStack content, ResourceLocation id, int slot,
            long revision) {
        if (player instanceof ServerPlayer && TICK.hasListeners()) {
            TICK.post(ScriptType.SERVER,
                    new NightCubeEffectEventJS(player, cube, content, id, slot, "tick", "active", revision));
        }
    }

    public static void exit(Player player, ItemStack cube, ItemStack content, ResourceLocation id, int slot,
            String reason, long revision) {
        if (player instanceof ServerPlayer && UNEQUIPPED.hasListeners()) {
            UNEQUIPPED.post(ScriptType.SERVER,
                    new NightCubeEffectEventJS(player, cube, content, id, slot, "exit", reason, revision));
        }
    }
}

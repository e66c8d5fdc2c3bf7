/*
 * Exposes static night cube helpers to scripts. Each helper takes resource IDs as strings, parses
 * them with id, and delegates to the entry registry, the entry service, the sacrifice registry,
 * the progress data or the API. Entries and sacrifices are published as JSON objects, and removal
 * uses the same publish call with a body that only sets remove to true. The string-argument define
 * overloads build that JSON from the item, slot type, NBT, holder flag and condition strings, and
 * throw when called off the server thread.
 */
package com.renvivel.goeticlegacy.compat.kubejs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeApi;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryRegistry;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeProgress;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRegistry;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class NightCubeBindings {
    private NightCubeBindings() {
    }

    public static boolean isActive(ServerPlayer player, String entry) {
        return NightCubeApi.isActive(player, id(entry));
    }

    public static void recordSoulCaptured(ServerPlayer player, String entityType) {
        NightCubeApi.recordSoulCaptured(player, id(entityType));
    }

    public static boolean define(MinecraftServer server, String entry, JsonObject json) {
        return NightCubeEntryRegistry.publishDefinition(server, id(entry), json, true);
    }

    /**
     * Builds a JSON body with remove set to true and sends it through the JsonObject define, so
     * removal follows the same publish path as a definition.
     */
    public static boolean remove(MinecraftServer server, String entry) {
        JsonObject json = new JsonObject();
        json.addProperty("remove", true);
        return define(server, entry, json);
    }

    public static boolean defineSacrifice(MinecraftServer server, String recipe, JsonObject json) {
        return NightCubeSacrificeRegistry.define(server, id(recipe), json, true);
    }

    public static boolean removeSacrifice(MinecraftServer server, String recipe) {
        JsonObject json = new JsonObject();
        json.addProperty("remove", true);
        return defineSacrifice(server, recipe, json);
    }

    public static boolean isUnlocked(ServerPlayer player, String entry) {
        return NightCubeEntryService.isUnlocked(player, id(entry));
    }

    /**
     * Reads the unlocked set straight from the player's persistent data rather than going through
     * NightCubeEntryService.
     */
    public static Set<String> unlocked(ServerPlayer player) {
        return NightCubeProgress.unlocked(player.getPersistentData());
    }

    public static boolean unlock(ServerPlayer player, String entry) {
        return NightCubeEntryService.unlock(player, id(entry));
    }

    public static int unlockAll(ServerPlayer player) {
        return NightCubeEntryService.unlockAll(player);
    }

    public static boolean lock(ServerPlayer player, String entry) {
        return NightCubeEntryService.lock(player, id(entry));
    }

    public static boolean reset(ServerPlayer player) {
        return NightCubeEntryService.reset(player);
    }

    public static boolean signal(ServerPlayer player, String entry, String condition) {
        return NightCubeEntryService.signal(player, id(entry), id(condition));
    }

    /**
     * Script-facing overload that takes a player. A null player throws before the player's server
     * is read and passed on to the server overload.
     */
    public static boolean define(ServerPlayer player, String entry, String item, String slotType,
                                 String nbt, boolean firstHolder, String... conditions) {
        if (player == null) {
            throw new IllegalArgumentException("NightCube.define requires a server player or server");
        }
        return define(player.f_8924_, entry, item, slotType, nbt, firstHolder, conditions);
    }

    public static boolean define(MinecraftServer server, String entry, String item, String slotType,
                                 String nbt, boolean firstHolder, String... conditions) {
        if (server == null) {
            throw new IllegalArgumentException("NightCube.define requires a running server");
        }
        if (!server.m_18695_()) {
            throw new IllegalStateException("NightCube.define requires the server thread");
        }
        // While the registry reports that it is already publishing for this server, this returns
        // false without building or publishing anything.
        if (NightCubeEntryRegistry.isPublishing(server)) {
            return false;
        }
        ResourceLocation entryId = id(entry);
        JsonObject json = new JsonObject();
        json.addProperty("id", entryId.toString());
        json.addProperty("item", id(item).toString());
        json.addProperty("slot_type", slotType);
        json.addProperty("first_holder", firstHolder);
        // A null or blank NBT string leaves the nbt key out of the JSON instead of writing an
        // empty value.
        if (nbt != null && !nbt.isBlank()) {
            json.addProperty("nbt", nbt);
        }
        JsonArray advancements = new JsonArray();
        JsonArray signals = new JsonArray();
        boolean acquired = false;
        // Without explicit conditions the entry unlocks once the item is acquired.
        if (conditions == null || conditions.length == 0) {
            acquired = true;
        } else {
            // Each condition must be the literal acquired, or advancement: followed by an ID, or
            // signal: followed by an ID. For the prefixed forms the prefix is stripped and the
            // rest is parsed with id. For example, the conditions acquired,
            // advancement:minecraft:story/mine_stone and signal:example:ritual give acquired true,
            // advancements [minecraft:story/mine_stone] and signals [example:ritual]. Any other
            // string throws, and nothing is published.
            for (String condition : conditions) {
                if ("acquired".equals(condition)) {
                    acquired = true;
                } else if (condition.startsWith("advancement:")) {
                    advancements.add(id(condition.substring("advancement:".length())).toString());
                } else if (condition.startsWith("signal:")) {
                    signals.add(id(condition.substring("signal:".length())).toString());
                } else {
                    throw new IllegalArgumentException("Invalid NightCube condition: " + condition);
                }
            }
        }
        json.addProperty("acquired", acquired);
        // Empty arrays are left out, so a definition with only the acquired condition carries no
        // advancements key and no signals key.
        if (!advancements.isEmpty()) {
            json.add("advancements", advancements);
        }
        if (!signals.isEmpty()) {
            json.add("signals", signals);
        }
        return NightCubeEntryRegistry.publishDefinition(server, entryId, json, true);
    }

    /**
     * m_135820_ yields null for a string it cannot parse, and that null becomes an
     * IllegalArgumentException naming the value. As a result, every binding that takes an ID fails
     * immediately on a bad one.
     */
    private static ResourceLocation id(String value) {
        ResourceLocation id = ResourceLocation.m_135820_(value);
        if (id == null) {
            throw new IllegalArgumentException("Invalid NightCube resource ID: " + value);
        }
        return id;
    }
}

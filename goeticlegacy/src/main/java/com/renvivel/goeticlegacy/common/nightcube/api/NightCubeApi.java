package com.renvivel.goeticlegacy.common.nightcube.api;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryRegistry;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRegistry;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Main public API for the Night Cube content system.
 *
 * <p>Use this class to query active content states and to define or remove
 * entries and sacrifice profiles at runtime. The query methods only answer
 * when called on the server thread.
 */
public final class NightCubeApi {

    /**
     * Static entry points only; never instantiated.
     */
    private NightCubeApi() {}

    /**
     * Returns {@code true} if the Night Cube carried by {@code player} has the given
     * entry functioning. Returns {@code false} when not called on the server thread.
     */
    public static boolean isActive(ServerPlayer player, ResourceLocation contentId) {
        // Null arguments answer "not active" rather than throwing.
        if (player == null || contentId == null) return false;
        // The server-thread check comes before any inventory lookup, so other threads get false
        // without reading player state.
        if (!player.f_8924_.m_18695_()) return false;
        ItemStack cube = NightCubeContentHandler.findPlayerNightCube(player);
        // An empty stack from the lookup means no Night Cube is carried.
        if (cube.m_41619_()) return false;
        return NightCubeContentHandler.isEntryFunctioning(cube, player, contentId);
    }

    /**
     * Returns a copy of the first functioning slot entry whose content ID matches the given key, if any.
     * The player must be carrying a Night Cube and the call must be made on the server thread.
     */
    public static Optional<NightCubeContentHandler.SlotEntry> activeContent(ServerPlayer player, ResourceLocation contentId) {
        if (player == null || contentId == null) return Optional.empty();
        if (!player.f_8924_.m_18695_()) return Optional.empty();
        ItemStack cube = NightCubeContentHandler.findPlayerNightCube(player);
        if (cube.m_41619_()) return Optional.empty();
        // Only the first match in slot order is returned, even when several slots hold the same
        // content ID.
        return NightCubeContentHandler.getFunctioningContents(cube, player).stream()
                .filter(e -> contentId.equals(e.content().getContentId()))
                .findFirst()
                .map(e -> new NightCubeContentHandler.SlotEntry(
                        e.content(), e.stack().m_41777_(), e.slotIndex()));
    }

    /**
     * Defines or overrides a Night Cube entry at runtime.
     *
     * @return the result of {@link NightCubeEntryRegistry#publishDefinition}.
     */
    public static boolean define(MinecraftServer server, ResourceLocation entryId, JsonObject json) {
        // Returns whatever the registry reports, unchanged.
        return NightCubeEntryRegistry.publishDefinition(server, entryId, json, false);
    }

    /**
     * Removes a runtime definition for the given entry ID by publishing a removal definition.
     */
    public static boolean remove(MinecraftServer server, ResourceLocation entryId) {
        // Removal is not a separate path: a definition holding only "remove": true goes through
        // define, so it returns the same result.
        JsonObject removal = new JsonObject();
        removal.addProperty("remove", true);
        return define(server, entryId, removal);
    }

    /**
     * Defines or overrides a Night Cube sacrifice profile at runtime.
     *
     * @return the result of {@link NightCubeSacrificeRegistry#define}.
     */
    public static boolean defineSacrifice(MinecraftServer server, ResourceLocation profileId, JsonObject json) {
        return NightCubeSacrificeRegistry.define(server, profileId, json, false);
    }

    /**
     * Removes a runtime sacrifice profile by publishing a removal definition.
     */
    public static boolean removeSacrifice(MinecraftServer server, ResourceLocation profileId) {
        // Same removal form as for entries, sent through defineSacrifice.
        JsonObject removal = new JsonObject();
        removal.addProperty("remove", true);
        return defineSacrifice(server, profileId, removal);
    }

    /**
     * Records a captured soul of the given entity type for Night Cube tracking.
     *
     * @param player       the player who captured the soul.
     * @param entityTypeId the registry ID of the entity type.
     */
    public static void recordSoulCaptured(ServerPlayer player, ResourceLocation entityTypeId) {
        // Recorded under the "soul_captured" event key; the arguments are passed on without checks
        // here.
        NightCubeEntryService.entityRecorded(player, entityTypeId, "soul_captured");
    }
}

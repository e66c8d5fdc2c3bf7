/*
 * Records NightCube entry progress for server players and unlocks entries once their conditions
 * hold. Item acquisition, signals, advancements, and entity kills or soul captures each become
 * condition strings such as "signal:<id>" or "killed:<type>". NightCubeProgress writes these into
 * the player's persistent data, keyed by entry id, and each affected definition is then
 * re-evaluated. Definitions come from the current NightCubeEntryRegistry snapshot for the player's
 * server. Mutating calls first pass requireThread, which checks for the server thread, runs
 * NightCubeRetirement.player, and refuses player data that NightCubeProgress does not support.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import com.renvivel.goeticlegacy.common.nightcube.NightCubeRetirement;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;

import java.util.List;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class NightCubeEntryService {
    private NightCubeEntryService() {}

    /**
     * Called when an item reaches a player. It returns quietly for non-server players, empty
     * stacks or calls off the server thread, where the mutating methods below would throw instead.
     */
    public static void acquired(Player player, ItemStack actual) {
        if (!(player instanceof ServerPlayer serverPlayer) || actual.m_41619_()) return;
        if (!serverPlayer.f_8924_.m_18695_()) return;
        NightCubeRetirement.player(serverPlayer);
        List<NightCubeEntryDefinition> matches = NightCubeEntryRegistry.get(serverPlayer.f_8924_).matching(actual);
        if (matches.isEmpty()) return;
        // The first-holder marker is written only after some definition matches, so stacks no
        // entry cares about stay untagged. The inventory call on the next line runs only when this
        // call wrote a new marker.
        NightCubeFirstHolder.Observation holder = NightCubeFirstHolder.observe(actual.m_41784_(), player.m_20148_());
        if (holder.newlyMarked()) player.m_150109_().m_6596_();
        for (NightCubeEntryDefinition definition : matches) {
            // Entries that need the first holder are skipped when another player marked the stack
            // first or the marker is invalid. A stack this same player marked earlier still
            // qualifies on later pickups.
            if (definition.firstHolderRequired() && !holder.satisfiesFirstHolder()) continue;
            // Each required condition is recorded only where the definition says this stack
            // fulfils it, so one stack can satisfy some of an entry's conditions and not others.
            for (String fact : definition.requiredConditions()) if (definition.recordsAcquisition(actual, fact)) NightCubeProgress.record(player.getPersistentData(), definition.id().toString(), fact);
            // Backfills advancements the player already has, so one completed before the item was
            // acquired still counts toward the entry.
            recordCompletedAdvancements(serverPlayer, definition);
            evaluate(serverPlayer, definition);
        }
    }

    /**
     * Runs retirement but not the thread or support checks of requireThread, and reads progress
     * without changing it.
     */
    public static boolean isUnlocked(ServerPlayer player, ResourceLocation entryId) {
        NightCubeRetirement.player(player);
        return NightCubeProgress.isUnlocked(player.getPersistentData(), entryId.toString());
    }

    /**
     * Throws IllegalArgumentException for an id missing from the current snapshot. Otherwise it
     * returns whatever NightCubeProgress.unlock reports.
     */
    public static boolean unlock(ServerPlayer player, ResourceLocation entryId) {
        requireThread(player); requireEntry(player, entryId);
        return NightCubeProgress.unlock(player.getPersistentData(), entryId.toString());
    }

    public static int unlockAll(ServerPlayer player) {
        requireThread(player); int changed = 0;
        // Every definition goes through unlock, which repeats the thread check and lookup. The
        // count is the number of those calls that returned true.
        for (NightCubeEntryDefinition definition : NightCubeEntryRegistry.entries(player.f_8924_)) if (unlock(player, definition.id())) changed++;
        return changed;
    }

    /**
     * The id is not looked up in the registry, so an entry no longer defined can still be locked.
     * Contents are resynchronized only when progress actually changed.
     */
    public static boolean lock(ServerPlayer player, ResourceLocation entryId) {
        requireThread(player); boolean changed = NightCubeProgress.lock(player.getPersistentData(), entryId.toString());
        if (changed) NightCubeContentHandler.synchronizeContents(player);
        return changed;
    }

    public static boolean reset(ServerPlayer player) {
        requireThread(player); boolean changed = NightCubeProgress.reset(player.getPersistentData());
        if (changed) NightCubeContentHandler.synchronizeContents(player);
        return changed;
    }

    /**
     * Accepts only signals listed as conditions of that entry. For example, signalId
     * goeticlegacy:bell becomes "signal:goeticlegacy:bell".
     */
    public static boolean signal(ServerPlayer player, ResourceLocation entryId, ResourceLocation signalId) {
        requireThread(player); NightCubeEntryDefinition definition = requireEntry(player, entryId);
        String condition = "signal:" + signalId;
        if (!definition.requiredConditions().contains(condition)) throw new IllegalArgumentException("Signal is not a condition of entry " + entryId + ": " + signalId);
        boolean changed = NightCubeProgress.record(player.getPersistentData(), entryId.toString(), condition);
        // evaluate is the left operand, so it always runs. The result is true when the record
        // changed or evaluate returned true.
        return evaluate(player, definition) || changed;
    }

    /**
     * Scans every entry in the snapshot and records the condition only on entries that list it.
     * The advancement id itself is not validated.
     */
    public static void advancementEarned(ServerPlayer player, ResourceLocation advancementId) {
        requireThread(player);
        String condition = "advancement:" + advancementId;
        for (NightCubeEntryDefinition definition : NightCubeEntryRegistry.entries(player.f_8924_)) {
            if (!definition.requiredConditions().contains(condition)) continue;
            NightCubeProgress.record(player.getPersistentData(), definition.id().toString(), condition);
            evaluate(player, definition);
        }
    }

    /**
     * For example, action "killed" with entity type minecraft:zombie gives condition
     * "killed:minecraft:zombie". Only those two actions and registered entity types are accepted.
     */
    public static void entityRecorded(ServerPlayer player, ResourceLocation entityType, String action) {
        requireThread(player);
        if (!"killed".equals(action) && !"soul_captured".equals(action)) throw new IllegalArgumentException("Entity action must be killed or soul_captured");
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(entityType)) throw new IllegalArgumentException("Unknown entity type: " + entityType);
        String condition = action + ":" + entityType;
        for (NightCubeEntryDefinition definition : NightCubeEntryRegistry.entries(player.f_8924_)) {
            if (!definition.requiredConditions().contains(condition)) continue;
            NightCubeProgress.record(player.getPersistentData(), definition.id().toString(), condition);
            evaluate(player, definition);
        }
    }

    public static void login(ServerPlayer player) { NightCubeRetirement.carried(player); }

    /**
     * Strips the "advancement:" prefix to get the id. A condition is recorded only when the server
     * has that advancement and the player's progress check on it passes.
     */
    private static void recordCompletedAdvancements(ServerPlayer player, NightCubeEntryDefinition definition) {
        for (String condition : definition.requiredConditions()) if (condition.startsWith("advancement:")) {
            ResourceLocation id = ResourceLocation.m_135820_(condition.substring("advancement:".length()));
            Advancement advancement = player.f_8924_.m_129889_().m_136041_(id);
            if (advancement != null && player.m_8960_().m_135996_(advancement).m_8193_()) NightCubeProgress.record(player.getPersistentData(), definition.id().toString(), condition);
        }
    }

    /**
     * Tests each leaf fact of the condition tree singly against stored progress. Unlock is
     * attempted only when the whole tree is satisfied, so false means either the conditions are
     * unmet or unlock returned false.
     */
    private static boolean evaluate(ServerPlayer player, NightCubeEntryDefinition definition) {
        return definition.conditions().satisfied(fact -> NightCubeProgress.satisfies(player.getPersistentData(), definition.id().toString(), Set.of(fact)))
                && NightCubeProgress.unlock(player.getPersistentData(), definition.id().toString());
    }

    /**
     * Looks the id up in the current snapshot only, so entries dropped by the last reload count as
     * unknown.
     */
    private static NightCubeEntryDefinition requireEntry(ServerPlayer player, ResourceLocation id) {
        NightCubeEntryDefinition definition = NightCubeEntryRegistry.get(player.f_8924_).entries().get(id);
        if (definition == null) throw new IllegalArgumentException("Unknown NightCube entry: " + id);
        return definition;
    }

    /**
     * The thread check comes first, so retirement never runs off the server thread. The support
     * check runs after retirement.
     */
    private static void requireThread(ServerPlayer player) {
        if (!player.f_8924_.m_18695_()) throw new IllegalStateException("NightCube mutation requires server thread");
        NightCubeRetirement.player(player);
        if (!NightCubeProgress.isSupported(player.getPersistentData()))
            throw new IllegalStateException("Unsupported NightCube player progress; preserved without rewriting");
    }
}

/*
 * Records night cube progress for each player in their persistent data. Facts are stored as
 * strings under each entry id, such as "advancement:<id>", "signal:<id>", "killed:<type>" or
 * "soul_captured:<type>". After facts are recorded, the entry's condition tree is checked against
 * them and the entry is unlocked once it is satisfied. Most mutating calls first require the
 * server thread and supported progress data, and throw otherwise. Lock and reset also
 * resynchronize the player's contents when something changed.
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
    private NightCubeEntryService() {
    }


    /**
     * Unlike the other mutators, this returns quietly instead of throwing for non-server players,
     * empty stacks or calls off the server thread.
     */
    public static void acquired(Player player, ItemStack actual) {
        if (!(player instanceof ServerPlayer serverPlayer) || actual.m_41619_()) {
            return;
        }

        if (!serverPlayer.f_8924_.m_18695_()) {
            return;
        }

        NightCubeRetirement.player(serverPlayer);

        List<NightCubeEntryDefinition> matches =
                NightCubeEntryRegistry.get(serverPlayer.f_8924_).matching(actual);
        if (matches.isEmpty()) {
            return;
        }

        NightCubeFirstHolder.Observation holder =
                NightCubeFirstHolder.observe(actual.m_41784_(), player.m_20148_());

        // The first-holder mark is written into the stack's tag, so the inventory is flagged as
        // changed so that the modified stack gets picked up.
        if (holder.newlyMarked()) {
            player.m_150109_().m_6596_();
        }

        for (NightCubeEntryDefinition definition : matches) {
            // Entries that demand a first holder are skipped for this stack unless the observation
            // says this player qualifies.
            if (definition.firstHolderRequired() && !holder.satisfiesFirstHolder()) {
                continue;
            }

            for (String fact : definition.requiredConditions()) {
                // Only the facts the definition says this particular stack records are stored;
                // other required conditions wait for their own events.
                if (definition.recordsAcquisition(actual, fact)) {
                    NightCubeProgress.record(
                            player.getPersistentData(),
                            definition.id().toString(),
                            fact
                    );
                }
            }

            // Advancements that were already completed are recorded here so that an entry needing
            // both an item and an older advancement can unlock on pickup.
            recordCompletedAdvancements(serverPlayer, definition);

            evaluate(serverPlayer, definition);
        }
    }

    public static boolean isUnlocked(ServerPlayer player, ResourceLocation entryId) {
        // Even this read runs retirement first, so the answer reflects the player's data after
        // that step.
        NightCubeRetirement.player(player);
        return NightCubeProgress.isUnlocked(player.getPersistentData(), entryId.toString());
    }

    public static boolean unlock(ServerPlayer player, ResourceLocation entryId) {
        requireThread(player);
        // An unknown entry id throws before anything is written.
        requireEntry(player, entryId);
        return NightCubeProgress.unlock(player.getPersistentData(), entryId.toString());
    }

    public static int unlockAll(ServerPlayer player) {
        requireThread(player);
        int changed = 0;
        for (NightCubeEntryDefinition definition :
                NightCubeEntryRegistry.entries(player.f_8924_)) {
            if (unlock(player, definition.id())) {
                changed++;
            }
        }
        return changed;
    }

    public static boolean lock(ServerPlayer player, ResourceLocation entryId) {
        requireThread(player);
        // Unlike unlock, no registry lookup is done, so any id string is passed straight to the
        // progress store.
        boolean changed =
                NightCubeProgress.lock(player.getPersistentData(), entryId.toString());
        if (changed) {
            NightCubeContentHandler.synchronizeContents(player);
        }
        return changed;
    }

    public static boolean reset(ServerPlayer player) {
        requireThread(player);
        boolean changed = NightCubeProgress.reset(player.getPersistentData());
        if (changed) {
            NightCubeContentHandler.synchronizeContents(player);
        }
        return changed;
    }

    public static boolean signal(
            ServerPlayer player,
            ResourceLocation entryId,
            ResourceLocation signalId
    ) {
        requireThread(player);
        NightCubeEntryDefinition definition = requireEntry(player, entryId);
        // For example, the signal goeticlegacy:bell becomes the fact "signal:goeticlegacy:bell",
        // which must appear in the entry's required conditions or an exception is thrown.
        String condition = "signal:" + signalId;
        if (!definition.requiredConditions().contains(condition)) {
            throw new IllegalArgumentException(
                    "Signal is not a condition of entry " + entryId + ": " + signalId
            );
        }

        boolean changed = NightCubeProgress.record(
                player.getPersistentData(),
                entryId.toString(),
                condition
        );
        // evaluate is placed first so it always runs; the result is true if either the record or
        // the unlock reported a change.
        return evaluate(player, definition) || changed;
    }

    public static void advancementEarned(ServerPlayer player, ResourceLocation advancementId) {
        requireServerThread(player);
        String condition = "advancement:" + advancementId;
        // This cheap scan needs only the thread check; the full requireThread, including
        // retirement and the support check that may throw, runs only when some entry uses this
        // advancement.
        if (NightCubeEntryRegistry.entries(player.f_8924_).stream().noneMatch(
                definition -> definition.requiredConditions().contains(condition)
        )) {
            return;
        }

        requireThread(player);

        for (NightCubeEntryDefinition definition : NightCubeEntryRegistry.entries(player.f_8924_)) {
            if (definition.requiredConditions().contains(condition)) {
                NightCubeProgress.record(
                        player.getPersistentData(),
                        definition.id().toString(),
                        condition
                );
                evaluate(player, definition);
            }
        }
    }

    public static void entityRecorded(
            ServerPlayer player,
            ResourceLocation entityType,
            String action
    ) {
        requireThread(player);

        // Any action other than the two accepted names, or an entity type missing from the
        // registry, throws before progress is touched.
        if (!"killed".equals(action) && !"soul_captured".equals(action)) {
            throw new IllegalArgumentException("Entity action must be killed or soul_captured");
        }
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(entityType)) {
            throw new IllegalArgumentException("Unknown entity type: " + entityType);
        }

        // For example, "killed" with minecraft:zombie becomes the fact "killed:minecraft:zombie".
        String condition = action + ":" + entityType;
        for (NightCubeEntryDefinition definition : NightCubeEntryRegistry.entries(player.f_8924_)) {
            if (!definition.requiredConditions().contains(condition)) {
                continue;
            }
            NightCubeProgress.record(
                    player.getPersistentData(),
                    definition.id().toString(),
                    condition
            );
            evaluate(player, definition);
        }
    }

    public static void login(ServerPlayer player) {
        NightCubeRetirement.carried(player);
    }

    private static void recordCompletedAdvancements(
            ServerPlayer player,
            NightCubeEntryDefinition definition
    ) {
        for (String condition : definition.requiredConditions()) {
            if (!condition.startsWith("advancement:")) {
                continue;
            }

            // The text after the prefix is parsed as an id; advancements the server does not know
            // are skipped, and only completed ones are recorded.
            ResourceLocation id = ResourceLocation.m_135820_(
                    condition.substring("advancement:".length())
            );
            Advancement advancement = player.f_8924_.m_129889_().m_136041_(id);
            if (advancement != null
                    && player.m_8960_().m_135996_(advancement).m_8193_()) {
                NightCubeProgress.record(
                        player.getPersistentData(),
                        definition.id().toString(),
                        condition
                );
            }
        }
    }

    private static boolean evaluate(
            ServerPlayer player,
            NightCubeEntryDefinition definition
    ) {
        // Each fact is checked on its own as a one-element set against the stored progress, and
        // the condition tree combines the results; because of &&, unlock only runs when the tree
        // is satisfied, and its result becomes the return value.
        return definition.conditions().satisfied(fact -> NightCubeProgress.satisfies(
                player.getPersistentData(),
                definition.id().toString(),
                Set.of(fact)
        )) && NightCubeProgress.unlock(
                player.getPersistentData(),
                definition.id().toString()
        );
    }

    private static NightCubeEntryDefinition requireEntry(
            ServerPlayer player,
            ResourceLocation id
    ) {
        NightCubeEntryDefinition definition =
                NightCubeEntryRegistry.get(player.f_8924_).entries().get(id);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown NightCube entry: " + id);
        }
        return definition;
    }

    /**
     * Order matters: the thread is checked first, retirement runs next, and only then is the
     * progress format checked; unsupported data throws instead of being rewritten.
     */
    private static void requireThread(ServerPlayer player) {
        requireServerThread(player);
        NightCubeRetirement.player(player);
        if (!NightCubeProgress.isSupported(player.getPersistentData())) {
            throw new IllegalStateException(
                    "Unsupported NightCube player progress; preserved without rewriting"
            );
        }
    }

    private static void requireServerThread(ServerPlayer player) {
        if (!player.f_8924_.m_18695_()) {
            throw new IllegalStateException("NightCube mutation requires server thread");
        }
    }
}

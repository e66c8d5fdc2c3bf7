/*
 * Runs the sage arena chart ritual in two phases that are linked through a compound stored in the
 * altar's persistent data under PENDING. When the ritual starts, the player's plot is allocated,
 * an arena candidate is located near the plot center, and a site is prepared. The site's island
 * and center are then stashed on the altar, or the ritual is stopped if no site can be found. When
 * the ritual finishes, the stashed island is activated. Success yields a stone book that gives the
 * coordinates. Failure returns one activation item and drops copies of the consumed ingredients. A
 * third handler cancels a sage joining a level unless SageArenaService admits it.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.arena.SageArenaData;
import com.renvivel.goeticlegacy.common.entity.sage.arena.SageArenaLocator;
import com.renvivel.goeticlegacy.common.entity.sage.arena.SageArenaService;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.stonebook.StoneBookData;
import com.renvivel.goeticlegacy.event.ritual.RitualFinishedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualStartedEvent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Ritual hooks for the sage arena chart and the guard on sage spawns. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class SageArenaEvents {
    private static final ResourceLocation RECIPE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "ritual/sage_arena_chart");
    /**
     * Key of the altar data compound that carries the prepared site from started to finished.
     */
    private static final String PENDING = "GoeticSageChart";

    private SageArenaEvents() {}

    @SubscribeEvent
    public static void started(RitualStartedEvent event) {
        if (!RECIPE.equals(event.getRecipeId()) || !(event.getPlayer() instanceof ServerPlayer player)) return;
        ServerLevel court = player.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        // The plot is allocated before the court and arena checks below, so it is obtained even
        // when no site is found.
        PersonalCourtSavedData.PlotEntry plot =
                PersonalCourtSavedData.get(player.m_284548_()).allocate(player.m_20148_());
        // The lookup is skipped, leaving the candidate null, when the court level is absent or its
        // arena data does not report healthy().
        SageArenaLocator.Candidate candidate = court == null || !SageArenaData.get(court).healthy()
                ? null : SageArenaLocator.locate(court, PersonalCourtSavedData.center(plot));
        SageArenaData.Site site = candidate == null ? null
                : SageArenaData.get(court).prepare(candidate.island(), candidate.center());
        if (site == null) {
            // Removing any earlier stash ensures that finished cannot activate a site left over
            // from a previous ritual.
            event.getAltar().getPersistentData().m_128473_(PENDING);
            event.getAltar().stopRitual(false);
            player.m_5661_(Component.m_237115_("message.goeticlegacy.sage_arena.not_found"), true);
            return;
        }
        CompoundTag pending = new CompoundTag();
        pending.m_128362_("Island", site.island());
        // The center is stored as a single long, but finished reads only "Island" and takes the
        // center from the Site that activate returns.
        pending.m_128356_("Center", site.center().m_121878_());
        event.getAltar().getPersistentData().m_128365_(PENDING, pending);
        event.getAltar().m_6596_();
    }

    @SubscribeEvent
    public static void finished(RitualFinishedEvent event) {
        if (!RECIPE.equals(event.getRecipeId()) || !(event.getPlayer() instanceof ServerPlayer player)) return;
        ServerLevel court = player.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        CompoundTag pending = event.getAltar().getPersistentData().m_128469_(PENDING);
        // Activation is tried only when the stash has an "Island" entry. Otherwise site stays null
        // and the refund path below runs.
        SageArenaData.Site site = court == null || !pending.m_128403_("Island") ? null
                : SageArenaData.get(court).activate(pending.m_128342_("Island"));
        if (site == null) {
            // The result is a one-item copy of the activation item, which gives it back to the
            // player.
            event.setResult(event.getActivationItem().m_255036_(1));
            // The stacks are copied before consumedIngredients is cleared, so the refund survives
            // the clear. Clearing the list also keeps it from being reused.
            List<ItemStack> refund = event.getAltar().consumedIngredients.stream()
                    .map(ItemStack::m_41777_).toList();
            event.getAltar().consumedIngredients.clear();
            event.getAltar().getPersistentData().m_128473_(PENDING);
            event.getAltar().m_6596_();
            // Empty stacks are skipped. Each drop is a further copy, spawned at the center of the
            // altar block and one block above it.
            for (ItemStack consumed : refund) if (!consumed.m_41619_()) {
                Containers.m_18992_(event.getLevel(), event.getPos().m_123341_() + .5D,
                        event.getPos().m_123342_() + 1D, event.getPos().m_123343_() + .5D,
                        consumed.m_41777_());
            }
            player.m_5661_(Component.m_237115_("book.goeticlegacy.sage_arena.failed"), false);
            return;
        }
        BlockPos center = site.center();
        // The first page shows the arena center's x, y and z. The second page holds the challenge
        // text.
        ItemStack book = StoneBookData.create(Component.m_237115_("book.goeticlegacy.sage_arena.title"),
                List.of(Component.m_237110_("book.goeticlegacy.sage_arena.location",
                        center.m_123341_(), center.m_123342_(), center.m_123343_()),
                        Component.m_237115_("book.goeticlegacy.sage_arena.challenge")),
                player.m_217043_());
        event.setResult(book);
        // The stash is cleared on success as well, so a later finish event without a new start
        // cannot activate this island again.
        event.getAltar().getPersistentData().m_128473_(PENDING);
        event.getAltar().m_6596_();
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Only SageEntity instances joining a ServerLevel are checked; all other joins pass
        // untouched.
        if (event.getEntity() instanceof SageEntity sage && event.getLevel() instanceof ServerLevel server
                && !SageArenaService.admitted(sage, server)) event.setCanceled(true);
    }
}

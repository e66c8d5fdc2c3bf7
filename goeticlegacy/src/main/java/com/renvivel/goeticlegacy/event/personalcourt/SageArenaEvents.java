/*
 * Runs the sage arena chart ritual from start to finish. On start it picks a search origin (the
 * altar inside the personal court dimension, otherwise the player's plot center), asks the locator
 * for a candidate in the court level, reserves a site through the arena data and stores that site
 * on the altar. If no site can be reserved, the ritual is stopped. On finish that stored marker
 * activates the site: success returns a stone book with the site's coordinates, and failure hands
 * back the activation item and drops the consumed ingredients. Separately, sage entities joining a
 * server level are cancelled unless the arena service admits them.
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Chart event wiring. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class SageArenaEvents {
    private static final ResourceLocation RECIPE = ResourceLocation.fromNamespaceAndPath(
        "goeticlegacy", "ritual/sage_arena_chart");
    /**
     * Key in the altar's persistent data that carries the reserved site from started to finished;
     * both handlers remove it once they are done with it.
     */
    private static final String PENDING = "GoeticSageChart";

    private SageArenaEvents() {}

    /** Searches from the altar inside the personal court; otherwise from the plot center. */
    public static BlockPos searchOrigin(boolean inPersonalCourt, BlockPos altarPos,
                                        BlockPos plotCenter) {
        // immutable() keeps a mutable position passed by the caller from changing the returned
        // origin later.
        if (inPersonalCourt) return altarPos.immutable();
        // Outside the court with no plot entry this returns null, which started reports as "not
        // found".
        return plotCenter != null ? plotCenter.immutable() : null;
    }

    /** Resolves the search origin from the dimension the ritual was performed in. */
    public static BlockPos searchOrigin(ResourceKey<Level> ritualDimension, BlockPos altarPos,
                                        PersonalCourtSavedData.PlotEntry plot) {
        // A missing plot entry becomes a null plot center, so the origin is null unless the ritual
        // ran in the court dimension.
        return searchOrigin(PersonalCourtSavedData.LEVEL_KEY.equals(ritualDimension),
            altarPos, plot != null ? PersonalCourtSavedData.center(plot) : null);
    }

    /** Selects and reserves the arena site when the chart ritual starts. */
    @SubscribeEvent
    public static void started(RitualStartedEvent event) {
        if (!RECIPE.equals(event.getRecipeId())) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        ServerLevel court = player.server.getLevel(PersonalCourtSavedData.LEVEL_KEY);
        PersonalCourtSavedData.PlotEntry plot = PersonalCourtSavedData.get(player.serverLevel()).get(player.getUUID());
        BlockPos origin = searchOrigin(event.getLevel().dimension(), event.getPos(), plot);
            // The locator runs only when the court level is loaded, an origin exists and the arena
            // data reports healthy; any other case leaves the candidate null.
            SageArenaLocator.Candidate candidate = court == null || origin == null
                ? null
                : SageArenaData.get(court).healthy()
                    ? SageArenaLocator.locate(court, origin) : null;
            // A located candidate still yields no site if prepare returns null, and that is
            // handled the same as nothing being found.
            SageArenaData.Site site = candidate == null ? null
                : SageArenaData.get(court).prepare(candidate.island(), candidate.center());
            if (site == null) {
            // Removes any marker left from an earlier run so finished cannot activate a stale
            // island.
            event.getAltar().getPersistentData().remove(PENDING);
            event.getAltar().stopRitual(false);
            player.displayClientMessage(Component.translatable(
                "message.goeticlegacy.sage_arena.not_found"), true);
            return;
        }
        // Stores the island id and the center packed as a long; finished reads only the island id.
        CompoundTag marker = new CompoundTag();
        marker.putUUID("Island", site.island());
        marker.putLong("Center", site.center().asLong());
        event.getAltar().getPersistentData().put(PENDING, marker);
        // Marks the altar's block entity as changed so the new marker is saved with it.
        event.getAltar().setChanged();
    }

    /** Activates after success or restores consumed input after failure. */
    @SubscribeEvent
    public static void finished(RitualFinishedEvent event) {
        if (!RECIPE.equals(event.getRecipeId())) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        ServerLevel court = player.server.getLevel(PersonalCourtSavedData.LEVEL_KEY);
        // getCompound returns an empty tag when the key is absent, so hasUUID fails and the refund
        // path runs.
        CompoundTag marker = event.getAltar().getPersistentData().getCompound(PENDING);
        SageArenaData.Site site = court == null || !marker.hasUUID("Island") ? null
            : SageArenaData.get(court).activate(marker.getUUID("Island"));
        if (site == null) {
            event.setResult(event.getActivationItem().copyWithCount(1));
            // Copies are taken before the list is cleared so the refund survives the clear.
            List<ItemStack> refund = event.getAltar().consumedIngredients.stream()
                .map(ItemStack::copy).toList();
            event.getAltar().consumedIngredients.clear();
            event.getAltar().getPersistentData().remove(PENDING);
            event.getAltar().setChanged();
            for (ItemStack consumed : refund) {
                // Empty stacks are skipped; each drop is centered on the altar block and one block
                // above it.
                if (!consumed.isEmpty()) Containers.dropItemStack(event.getLevel(),
                    event.getPos().getX() + 0.5D, event.getPos().getY() + 1.0D,
                    event.getPos().getZ() + 0.5D, consumed.copy());
            }
            player.displayClientMessage(Component.translatable(
                "book.goeticlegacy.sage_arena.failed"), false);
            return;
        }
        BlockPos location = site.center();
        // The book holds a location line with the site center's coordinates and a separate
        // challenge line.
        ItemStack book = StoneBookData.create(
            Component.translatable("book.goeticlegacy.sage_arena.title"),
            List.of(
                Component.translatable(
                    "book.goeticlegacy.sage_arena.location", location.getX(),
                    location.getY(), location.getZ()),
                Component.translatable("book.goeticlegacy.sage_arena.challenge")),
            player.getRandom());
        event.setResult(book);
        // The marker is removed after success so a later finish cannot activate the same island
        // again.
        event.getAltar().getPersistentData().remove(PENDING);
        event.getAltar().setChanged();
    }

    /** Cancels server-side sage joins that the arena service does not admit. */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Client-side joins never reach the admission check because only a ServerLevel passes the
        // pattern test.
        if (event.getEntity() instanceof SageEntity sage
            && event.getLevel() instanceof ServerLevel level
            && !SageArenaService.admitted(sage, level)) event.setCanceled(true);
    }
}

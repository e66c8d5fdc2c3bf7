/*
 * Holds golden-scroll results on the server until the player opens a menu containing the container
 * that stored the scroll, then turns them into packets for that player alone. stage appends an
 * Opening to a per-player list, pruning stale entries and keeping at most eight. take runs from
 * the container-open event: it matches fresh same-dimension entries against the menu's slots and
 * removes each one it converts. A server-tick handler expires entries past the 40-tick window, and
 * logout discards the player's list; stage callers must use the instance from
 * GoldenRewardDelivery.get(server).openings() for the handlers to see their entries.
 */
package com.renvivel.goeticlegacy.common.goldenscroll;

import com.renvivel.goeticlegacy.common.dice.GoldenRoll;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketGoldenScrollOpening;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Delivers a golden opening only to the inventory that stored the scroll.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GoldenScrollOpening {
    /**
     * One pending result. source is compared by reference against menu slots, tick drives
     * freshness, dimension must equal the player's when taken, and started is copied into the
     * packet unchanged.
     */
    private record Opening(Container source, UUID receipt, int points, int extraRolls,
                           GoldenRoll.Die die, int first, int second, GoldenRoll.Reroll reroll,
                           boolean doomForced, boolean swallowed, boolean warded,
                           int doomDelta, int doomBefore, List<Integer> doomContainerSlots,
                           List<ItemStack> placedBottles,
                           int tick, ResourceLocation dimension, long started) {}

    /**
     * Per-player queues in staging order, keyed by player UUID. An entry is removed when its list
     * empties in take or expire, or on logout.
     */
    private final Map<UUID, List<Opening>> waiting = new HashMap<>();

    /**
     * Fresh means 0 to 40 ticks have passed, inclusive. An opening staged at 100 is fresh through
     * 140 and stale at 141; a now below the staged tick also counts as stale.
     */
    private static boolean fresh(int now, int then) {
        int elapsed = now - then;
        return elapsed >= 0 && elapsed <= 40;
    }

    public void stage(ServerPlayer player, Container source, UUID receipt,
                       int points, int extraRolls, GoldenRoll.Die die) {
        // Without a Result the doom delta is derived: a null die or a COIN gives 0, and any other
        // die gives 1 when its severity for these points is positive, else 0. The points are also
        // passed as first, second is -1 and doomBefore is 0.
        int delta = die == null || die == GoldenRoll.Die.COIN
                ? 0
                : die.severity(points) > 0 ? 1 : 0;
        stage(player, source, receipt, points, extraRolls, die, points, -1,
                GoldenRoll.Reroll.NONE, false, false, false, delta, 0,
                List.of(), List.of());
    }

    public void stage(ServerPlayer player, Container source, UUID receipt,
                       GoldenRoll.Result result, int extraRolls,
                       boolean doomForced, boolean swallowed, boolean warded, int doomDelta) {
        // doomBefore is 1 when doom was forced and 0 otherwise.
        stage(player, source, receipt, result, extraRolls, doomForced,
                swallowed, warded, doomDelta, doomForced ? 1 : 0, List.of(), List.of());
    }

    public void stage(ServerPlayer player, Container source, UUID receipt,
                       GoldenRoll.Result result, int extraRolls,
                       boolean doomForced, boolean swallowed, boolean warded,
                       int doomDelta, int doomBefore) {
        stage(player, source, receipt, result, extraRolls, doomForced, swallowed,
                warded, doomDelta, doomBefore, List.of(), List.of());
    }

    public void stage(ServerPlayer player, Container source, UUID receipt,
                       GoldenRoll.Result result, int extraRolls,
                       boolean doomForced, boolean swallowed, boolean warded,
                       int doomDelta, int doomBefore, List<Integer> doomContainerSlots,
                       List<ItemStack> placedBottles) {
        // Unpacks the Result into value, die, both rolls and reroll for the full overload.
        stage(player, source, receipt, result.value(), extraRolls, result.die(), result.first(),
                result.second(), result.reroll(), doomForced, swallowed, warded, doomDelta,
                doomBefore, doomContainerSlots, placedBottles);
    }

    public void stage(ServerPlayer player, Container source, UUID receipt,
                       int points, int extraRolls, GoldenRoll.Die die,
                       int first, int second, GoldenRoll.Reroll reroll,
                       boolean doomForced, boolean swallowed, boolean warded, int doomDelta,
                       int doomBefore) {
        stage(player, source, receipt, points, extraRolls, die, first, second, reroll,
                doomForced, swallowed, warded, doomDelta, doomBefore, List.of(), List.of());
    }

    public void stage(ServerPlayer player, Container source, UUID receipt,
                       int points, int extraRolls, GoldenRoll.Die die,
                       int first, int second, GoldenRoll.Reroll reroll,
                       boolean doomForced, boolean swallowed, boolean warded, int doomDelta,
                       int doomBefore, List<Integer> doomContainerSlots,
                       List<ItemStack> placedBottles) {
        // Stale openings are pruned on every stage, before the size cap is checked.
        List<Opening> list = waiting.computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>());
        list.removeIf(opening -> !fresh(player.f_8924_.m_129921_(), opening.tick));
        // Caps each player at eight entries. With eight fresh entries already waiting, the oldest,
        // at index 0, is dropped to make room.
        if (list.size() >= 8) list.remove(0);
        // doomContainerSlots is copied immutably. placedBottles goes into a new list holding the
        // same ItemStack references, which the identity match in take relies on. The tick,
        // dimension and started values are captured at staging time.
        list.add(new Opening(source, receipt, points, extraRolls, die, first, second, reroll,
                doomForced, swallowed, warded, doomDelta, doomBefore,
                doomContainerSlots == null ? List.of() : List.copyOf(doomContainerSlots),
                placedBottles == null ? List.of() : new ArrayList<>(placedBottles),
                player.f_8924_.m_129921_(), player.m_9236_().m_46472_().m_135782_(),
                player.m_9236_().m_46467_()));
    }

    /**
     * Matches by reference, so only the exact stack objects recorded at staging count and another
     * stack of the same item does not.
     */
    private static boolean containsIdentity(List<ItemStack> stacks, ItemStack target) {
        for (ItemStack stack : stacks) {
            if (stack == target) {
                return true;
            }
        }
        return false;
    }

    /** Also accepts a double chest whose halves include the source container. */
    public List<PacketGoldenScrollOpening> take(ServerPlayer player, AbstractContainerMenu menu) {
        // Returns an empty list when nothing is waiting. Otherwise each opening is dropped if
        // stale or in another dimension, kept for a later menu if its source is absent, or
        // converted and removed.
        List<PacketGoldenScrollOpening> results = new ArrayList<>();
        List<Opening> list = waiting.get(player.m_20148_());
        if (list == null) return results;

        Iterator<Opening> iterator = list.iterator();
        while (iterator.hasNext()) {
            Opening opening = iterator.next();
            if (!fresh(player.f_8924_.m_129921_(), opening.tick)
                    || !opening.dimension.equals(player.m_9236_().m_46472_().m_135782_())) {
                iterator.remove();
                continue;
            }

            // The menu qualifies when any slot is backed by the source itself, or by a
            // CompoundContainer for which m_18927_ reports the source.
            boolean source = menu.f_38839_.stream().anyMatch(slot ->
                    slot.f_40218_ == opening.source
                            || slot.f_40218_ instanceof CompoundContainer pair
                            && pair.m_18927_(opening.source));
            if (!source) continue;
            List<Integer> menuBottleSlots = new ArrayList<>();
            // Bottle slots are gathered only for swallowed openings that recorded placed stacks or
            // container slots; otherwise the packet carries an empty list.
            if (opening.swallowed && (!opening.placedBottles.isEmpty()
                    || !opening.doomContainerSlots.isEmpty())) {
                // Collects menu slot indices rather than container indices, and stops at 108
                // entries.
                for (int index = 0; index < menu.f_38839_.size() && menuBottleSlots.size() < 108; index++) {
                    Slot slot = menu.f_38839_.get(index);
                    ItemStack stack = slot.m_7993_();
                    if (stack.m_41619_() || !stack.m_150930_(ModItems.DOOM_BOTTLE.get())) continue;
                    boolean matched;
                    // Slots on the source match by stack identity or by their m_150661_ index
                    // appearing in doomContainerSlots. Slots on a CompoundContainer that holds the
                    // source match by identity only, and any other slot never matches.
                    if (slot.f_40218_ == opening.source) {
                        matched = containsIdentity(opening.placedBottles, stack)
                                || opening.doomContainerSlots.contains(slot.m_150661_());
                    } else if (slot.f_40218_ instanceof CompoundContainer pair
                            && pair.m_18927_(opening.source)) {
                        matched = containsIdentity(opening.placedBottles, stack);
                    } else {
                        matched = false;
                    }
                    if (matched) menuBottleSlots.add(index);
                }
            }
            results.add(new PacketGoldenScrollOpening(opening.dimension, player.m_20148_(),
                    menu.f_38840_, opening.receipt, opening.started, opening.points,
                    opening.extraRolls, opening.die, opening.first, opening.second,
                    opening.reroll, opening.doomForced,
                    opening.swallowed, opening.warded, opening.doomDelta, opening.doomBefore,
                    menuBottleSlots));
            // Removing the opening after conversion delivers each one at most once.
            iterator.remove();
        }
        // Dropping the empty list keeps waiting from holding keys for players with nothing
        // pending.
        if (list.isEmpty()) waiting.remove(player.m_20148_());
        return results;
    }

    public void expire(MinecraftServer server) {
        // Runs once per server tick. It prunes stale openings for every player, then removes the
        // players whose lists ended up empty.
        waiting.values().forEach(list -> list.removeIf(opening ->
                !fresh(server.m_129921_(), opening.tick)));
        waiting.values().removeIf(List::isEmpty);
    }

    public void forget(UUID owner) {
        // Discards all of the player's pending openings at once.
        waiting.remove(owner);
    }

    @SubscribeEvent
    public static void opened(PlayerContainerEvent.Open event) {
        // Non-server entities are ignored, and each packet goes only to the player who opened the
        // menu.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        GoldenScrollOpening owner = GoldenRewardDelivery.get(player.f_8924_).openings();
        for (PacketGoldenScrollOpening result : owner.take(player, event.getContainer())) {
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), result);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GoldenRewardDelivery.get(player.f_8924_).openings().forget(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase triggers expiry, so it runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        GoldenScrollOpening owner = GoldenRewardDelivery.get(server).openings();
        owner.expire(server);
    }
}

/*
 * Hands a list of bag stacks to a player after a container is opened, and queues whatever cannot
 * be placed so it survives restarts. deliver places each stack one item per empty slot, first in
 * the opened container and then in the player's 36 main inventory slots. Any remainder is queued
 * under the player's UUID. The queue lives in this SavedData: get fetches it, m_7176_ writes it
 * and load rebuilds it. claim drains the queue in order at login and every 20 ticks afterwards.
 */
package com.renvivel.goeticlegacy.common.goldenscroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GoldenRewardDelivery extends SavedData {
    /**
     * Per-player queue of undelivered stacks in arrival order; a player who is owed nothing has no
     * key.
     */
    private final Map<UUID, List<ItemStack>> pending = new HashMap<>();
    /**
     * Created fresh with each instance; neither m_7176_ nor load writes or reads it.
     */
    private final GoldenScrollOpening openings = new GoldenScrollOpening();

    public GoldenScrollOpening openings() { return this.openings; }

    public static GoldenRewardDelivery get(final MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                GoldenRewardDelivery::load, GoldenRewardDelivery::new, "goeticlegacy_golden_rewards");
    }

    public static void deliver(final ServerPlayer player, final Container opened, final List<ItemStack> bags) {
        final GoldenRewardDelivery delivery = get(player.f_8924_);
        final int pendingBefore = delivery.pendingCount(player.m_20148_());
        for (final ItemStack bag : bags) {
            final ItemStack remaining = bag.m_41777_();
            for (int slot = 0; slot < opened.m_6643_() && !remaining.m_41619_(); slot++) {
                // Fills only empty slots that accept the stack, one item each: a stack of 3 with
                // two such slots leaves 1 for the inventory.
                if (opened.m_8020_(slot).m_41619_() && opened.m_7013_(slot, remaining)) {
                    opened.m_6836_(slot, remaining.m_41620_(1));
                }
            }
            if (!remaining.m_41619_()) insertInventory(player, remaining);
            // Queues a copy, so later changes to remaining do not alter the queued stack.
            if (!remaining.m_41619_()) {
                delivery.pending.computeIfAbsent(player.m_20148_(), uuid -> new ArrayList<>())
                        .add(remaining.m_41777_());
            }
        }

        opened.m_6596_();
        player.m_150109_().m_6596_();
        delivery.m_77762_();
        // Counts queue entries, not items, so the message appears only when at least one new entry
        // was added.
        final int pendingAfter = delivery.pendingCount(player.m_20148_());
        if (pendingAfter > pendingBefore)
            player.m_5661_(Component.m_237110_(
                    "message.goeticlegacy.golden_bag.pending", pendingAfter), true);
    }

    private static void insertInventory(final ServerPlayer player, final ItemStack remaining) {
        // Uses the same one-item-per-empty-slot rule over indices 0 to 35; partly filled slots are
        // never topped up.
        for (int slot = 0; slot < 36 && !remaining.m_41619_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_41619_()) {
                player.m_150109_().m_6836_(slot, remaining.m_41620_(1));
                player.m_150109_().m_6596_();
            }
        }
    }

    public int pendingCount(final UUID player) { return this.pending.getOrDefault(player, List.of()).size(); }

    public void claim(final ServerPlayer player) {
        final List<ItemStack> queue = this.pending.get(player.m_20148_());
        if (queue == null) return;
        // The index never advances: remove shifts the next entry into it, while a partial fit
        // stores the remainder in place and stops, so queue order is kept.
        for (int index = 0; index < queue.size();) {
            final ItemStack offer = queue.get(index).m_41777_();
            insertInventory(player, offer);
            if (!offer.m_41619_()) {
                queue.set(index, offer);
                m_77762_();
                break;
            }
            queue.remove(index);
            m_77762_();
        }
        // Dropping the key makes pendingCount return 0 and keeps the player out of the saved data.
        if (queue.isEmpty()) this.pending.remove(player.m_20148_());
    }

    public static GoldenRewardDelivery load(final CompoundTag tag) {
        final GoldenRewardDelivery delivery = new GoldenRewardDelivery();
        for (final Tag raw : tag.m_128437_("Players", 10)) {
            final CompoundTag entry = (CompoundTag) raw;
            // Skips entries without a Player UUID, drops empty stacks, and does not restore
            // players left with no stacks.
            if (!entry.m_128403_("Player")) continue;
            final List<ItemStack> bags = new ArrayList<>();
            for (final Tag stored : entry.m_128437_("Bags", 10)) {
                final ItemStack bag = ItemStack.m_41712_((CompoundTag) stored);
                if (!bag.m_41619_()) bags.add(bag);
            }
            if (!bags.isEmpty()) delivery.pending.put(entry.m_128342_("Player"), bags);
        }
        return delivery;
    }

    @Override
    public CompoundTag m_7176_(final CompoundTag tag) {
        tag.m_128405_("Version", 1);
        final ListTag players = new ListTag();
        // Each player becomes one compound holding their UUID and a Bags list, the same shape load
        // reads back.
        this.pending.forEach((uuid, bags) -> {
            final CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", uuid);
            final ListTag stored = new ListTag();
            for (final ItemStack bag : bags) stored.add(bag.m_41739_(new CompoundTag()));
            entry.m_128365_("Bags", stored);
            players.add(entry);
        });
        tag.m_128365_("Players", players);
        return tag;
    }

    @SubscribeEvent
    public static void login(final PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) get(player.f_8924_).claim(player);
    }

    @SubscribeEvent
    public static void tick(final TickEvent.PlayerTickEvent event) {
        // Claims only in the END phase, once every 20 ticks, and only while f_36096_ is the same
        // menu as f_36095_.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && player.f_19797_ % 20 == 0 && player.f_36096_ == player.f_36095_) {
            get(player.f_8924_).claim(player);
        }
    }
}

/*
 * Pushes loot display snapshots to clients. On datapack sync it sends to the single player in the
 * event, or broadcasts when there is none. At the end of every twentieth server tick it captures
 * afresh and broadcasts only if the snapshot differs from the last one broadcast. lastSent is the
 * state shared by all three handlers, and it is cleared when the server stops.
 */
package com.renvivel.goeticlegacy.loot;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.PacketLootDisplay;

import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/// Sends loot display snapshots to clients on datapack sync and whenever the configured values change.
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LootDisplaySync {
    /**
     * The last snapshot known to have reached all players. It is null until the first broadcast,
     * so the first tick check always sends.
     */
    private static LootDisplaySnapshot lastSent;
    private LootDisplaySync() {}

    @SubscribeEvent
    public static void sync(OnDatapackSyncEvent event) {
        LootDisplaySnapshot snapshot = LootDisplaySnapshot.capture();
        // A per-player send reaches only that player, which is why only the broadcast branch
        // updates lastSent.
        PacketDistributor.PacketTarget target = event.getPlayer() == null
                ? PacketDistributor.ALL.noArg()
                : PacketDistributor.PLAYER.with(event::getPlayer);
        ModNetwork.INSTANCE.send(target, new PacketLootDisplay(snapshot));
        // A broadcast reached everyone, so the tick check need not resend this snapshot.
        if (event.getPlayer() == null) lastSent = snapshot;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // The end phase is used only when the server's counter is a multiple of 20, which limits
        // the capture-and-compare work.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().m_129921_() % 20 != 0) return;
        LootDisplaySnapshot snapshot = LootDisplaySnapshot.capture();
        // Record equality compares the chance list, charge bounds and weight list by value, so an
        // unchanged config sends nothing.
        if (!snapshot.equals(lastSent)) {
            ModNetwork.INSTANCE.send(PacketDistributor.ALL.noArg(), new PacketLootDisplay(snapshot));
            lastSent = snapshot;
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { lastSent = null; }
}

/*
 * Tracks, per player UUID, which shaping-staff anchor each player has chosen to view, and pushes
 * that player a PacketConstructionRange listing nearby container positions split into available
 * and unavailable. toggle starts or stops a view and sends at once. The END-phase player tick
 * resends whenever f_19797_ is a multiple of 20, and it drops the selection (sending an empty
 * result) once the dimension, distance, loaded or staff-owner checks fail. Logout removes the
 * entry, and all three paths share the static VISIBLE map.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketConstructionRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** Sends players the server-computed container availability around their selected shaping staff. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class ConstructionRangeService {
    /**
     * Record equality compares both the dimension string and the anchor, which is what lets toggle
     * recognise a repeat of the current selection.
     */
    private record Selection(String dimension, BlockPos anchor) {}
    /**
     * Private, so only toggle, tick and logout change it; a player with no key here has no active
     * view.
     */
    private static final Map<UUID, Selection> VISIBLE = new HashMap<>();

    private ConstructionRangeService() {}

    public static void toggle(ServerPlayer player, BlockPos anchor) {
        var next = new Selection(player.m_9236_().m_46472_().m_135782_().toString(), anchor);
        // Picking the same dimension and anchor again hides the view: the entry is removed and
        // send(null) pushes an empty result.
        if (next.equals(VISIBLE.get(player.m_20148_()))) {
            VISIBLE.remove(player.m_20148_()); send(player, null);
        } else { VISIBLE.put(player.m_20148_(), next); send(player, next); }
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        // Continues only at the END phase, only for server players, and only when f_19797_ is
        // divisible by 20, so the container scan does not run every tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0) return;
        Selection selection = VISIBLE.get(player.m_20148_());
        if (selection == null) return;
        // Any failed check clears the selection, for example when the block entity at the anchor
        // is no longer a staff or its owner is not this player's UUID.
        if (!selection.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())
                || selection.anchor.m_123331_(player.m_20183_()) > 1024
                || !player.m_9236_().m_46805_(selection.anchor)
                || !(player.m_9236_().m_7702_(selection.anchor) instanceof PlacedShapingStaffBlockEntity staff)
                || !player.m_20148_().equals(staff.owner)) {
            VISIBLE.remove(player.m_20148_()); send(player, null); return;
        }
        send(player, selection);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the entry so that a player who logs back in starts with no view.
        VISIBLE.remove(event.getEntity().m_20148_());
    }

    /**
     * With a null selection the loop is skipped, and the packet carries an empty dimension,
     * BlockPos.f_121853_ and two empty lists; this is how a view is cleared.
     */
    private static void send(ServerPlayer player, Selection selection) {
        List<BlockPos> avail = new ArrayList<>();
        List<BlockPos> unavailable = new ArrayList<>();
        int r = ConstructionInventorySources.RADIUS;
        // Walks the cube of side 2*RADIUS+1 around the anchor, which is 9x9x9 = 729 positions with
        // RADIUS 4, matching the area ConstructionInventorySources.inspect scans.
        if (selection != null) for (BlockPos cursor : BlockPos.m_121940_(
                selection.anchor.m_7918_(-r, -r, -r), selection.anchor.m_7918_(r, r, r))) {
            if (!player.m_9236_().m_46805_(cursor)) continue;
            BlockEntity entity = player.m_9236_().m_7702_(cursor);
            // Staff block entities themselves are never reported.
            if (entity == null || entity instanceof PlacedShapingStaffBlockEntity) continue;
            // Positions that pass accessibleContainer go to avail. Other block entities that are a
            // Container or expose an item-handler capability are listed as unavailable, and all
            // remaining block entities are skipped.
            if (ConstructionInventorySources.accessibleContainer(player, cursor) != null) avail.add(cursor.m_7949_());
            else if (entity instanceof Container || entity.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent())
                unavailable.add(cursor.m_7949_());
        }
        // The packet goes only to this player through PacketDistributor.PLAYER.
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
            new PacketConstructionRange(selection == null ? "" : selection.dimension,
                selection == null ? BlockPos.f_121853_ : selection.anchor, avail, unavailable));
    }
}

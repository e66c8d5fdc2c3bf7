/*
 * Keeps, per player UUID, the last focus-bag snapshot sent for the equipped scroll. It sends a
 * deck packet only when the scroll stack object, its curio slot or the serialized bag contents
 * differ from that snapshot. Each send raises a revision counter, and sourceRevision marks the
 * revision at which the current scroll and slot pairing began. matchesSnapshot uses that range to
 * accept client requests tagged with any revision from there to the latest. forget drops a
 * player's entry, so the next syncIfChanged starts again at revision 1.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollFocusDeck;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sends a complete element-deck snapshot only when the equipped scroll, its slot or
 * its contents changed on the server since the last snapshot sent to that player.
 */
public final class ScrollFocusDeckSync {
    /**
     * Not synchronized; an entry stays until forget is called for that player.
     */
    private static final Map<UUID, State> LAST_SENT = new HashMap<>();

    private ScrollFocusDeckSync() {}

    public static void syncIfChanged(ServerPlayer player) {
        EquippedUnholyScroll source = EquippedUnholyScroll.find(player);
        ItemStack scroll = source.stack();
        int sourceSlot = source.slot();

        IItemHandler itemHandler = scroll.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        UnholyScrollFocusBagItemHandler handler = itemHandler instanceof UnholyScrollFocusBagItemHandler focus
                ? focus
                : null;
        // Without a focus-bag handler, an empty tag is compared instead, so losing the scroll
        // still differs from a stored non-empty snapshot.
        CompoundTag contents = handler == null ? new CompoundTag() : handler.serializeNBT();

        State previous = LAST_SENT.get(player.m_20148_());
        // The scroll is compared by reference, so an equal but different stack object counts as a
        // change.
        if (previous != null
                && previous.scroll == scroll
                && previous.sourceSlot == sourceSlot
                && previous.contents.equals(contents)) {
            return;
        }

        long revision = previous == null ? 1L : previous.revision + 1L;
        // sourceRevision carries over when only the contents changed, and resets to this revision
        // on a new scroll or slot. Example: sends 1 and 2 on one scroll give sourceRevision 1; a
        // scroll swap at send 3 gives 3.
        long sourceRevision = previous != null
                && previous.scroll == scroll
                && previous.sourceSlot == sourceSlot
                ? previous.sourceRevision
                : revision;
        LAST_SENT.put(player.m_20148_(), new State(scroll, contents.m_6426_(), sourceSlot, sourceRevision, revision));
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollFocusDeck(handler, sourceSlot, sourceRevision, revision));
    }

    public static void forget(ServerPlayer player) {
        LAST_SENT.remove(player.m_20148_());
    }

    public static boolean matchesSnapshot(ServerPlayer player, int sourceSlot, long revision) {
        State state = LAST_SENT.get(player.m_20148_());
        // True only for a stored state with the same non-negative slot and a revision in
        // [sourceRevision, revision]. Example: state 3..5 accepts 4 and rejects 2 or 6. No state
        // or slot -1 always fails.
        return state != null
                && sourceSlot >= 0
                && state.sourceSlot == sourceSlot
                && revision >= state.sourceRevision
                && revision <= state.revision
                && !state.scroll.m_41619_();
    }

    private record State(
            ItemStack scroll,
            CompoundTag contents,
            int sourceSlot,
            long sourceRevision,
            long revision
    ) {}
}

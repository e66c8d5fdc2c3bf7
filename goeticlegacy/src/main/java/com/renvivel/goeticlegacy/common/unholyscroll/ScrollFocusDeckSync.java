/*
 * Sends a player the contents of their equipped unholy scroll's focus bag only when something has
 * changed, remembering the last sent state per player. Each send bumps a revision. A separate
 * source revision moves only when the scroll stack or its curio slot changes. matchesSnapshot lets
 * callers check that a slot and revision refer to the current scroll, within the range of
 * revisions since that source change.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollFocusDeck;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketUnholyScrollCast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;

public final class ScrollFocusDeckSync {
    /**
     * Keyed by player UUID; an entry stays until forget removes it.
     */
    private static final Map<UUID, State> LAST_SENT = new HashMap<>();

    private ScrollFocusDeckSync() {
    }

    public static void syncIfChanged(ServerPlayer player) {
        ItemStack scroll = PacketUnholyScrollCast.findUnholyScrollInCurios(player);
        IItemHandler itemHandler = scroll.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        UnholyScrollFocusBagItemHandler handler = itemHandler instanceof UnholyScrollFocusBagItemHandler focus
                ? focus : null;
        CompoundTag contents = handler == null ? new CompoundTag() : handler.serializeNBT();
        State previous = LAST_SENT.get(player.m_20148_());
        // Finds the equipped curio slot holding this exact stack by reference, giving -1 when the
        // scroll is empty or not found.
        int sourceSlot = CuriosApi.getCuriosInventory(player)
                .map(inv -> {
                    var equipped = inv.getEquippedCurios();
                    for (int i = 0; i < equipped.getSlots(); i++) {
                        if (equipped.getStackInSlot(i) == scroll && !scroll.m_41619_()) {
                            return i;
                        }
                    }
                    return -1;
                }).orElse(-1);
        if (previous != null && previous.scroll() == scroll
                && previous.sourceSlot() == sourceSlot
                && previous.contents().equals(contents)) {
            return;
        }
        // Example: a previous revision of 4 gives 5. If the scroll and slot are unchanged, the
        // source revision keeps its old value; otherwise it also becomes 5.
        long revision = previous == null ? 1L : previous.revision() + 1L;
        // The source revision only advances when the scroll or its curio slot changes
        long sourceRevision = previous != null && previous.scroll() == scroll
                && previous.sourceSlot() == sourceSlot
                ? previous.sourceRevision()
                : revision;
        LAST_SENT.put(player.m_20148_(), new State(scroll, contents.m_6426_(), sourceSlot, sourceRevision, revision));
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollFocusDeck(handler, sourceSlot, sourceRevision, revision));
    }

    public static void forget(ServerPlayer player) {
        LAST_SENT.remove(player.m_20148_());
    }

    /**
     * Example: with sourceRevision 3 and revision 7 on the same slot, revisions 3 through 7 pass
     * and 2 fails. A negative slot or an empty scroll always fails.
     */
    public static boolean matchesSnapshot(ServerPlayer player, int sourceSlot, long revision) {
        State state = LAST_SENT.get(player.m_20148_());
        return state != null && sourceSlot >= 0 && state.sourceSlot() == sourceSlot
                && revision >= state.sourceRevision()
                && revision <= state.revision()
                && !state.scroll().m_41619_();
    }

    private record State(ItemStack scroll, CompoundTag contents, int sourceSlot, long sourceRevision, long revision) {
    }
}

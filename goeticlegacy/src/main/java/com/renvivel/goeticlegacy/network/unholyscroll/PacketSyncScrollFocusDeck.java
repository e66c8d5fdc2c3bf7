/*
 * Carries a full snapshot of a five-slot focus deck from server to client: a copy of each slot's
 * stack, the selected slot, a source slot, a source revision and a revision. The public
 * constructor copies these from the item handler, and decode rebuilds the same five stacks. handle
 * passes every field to ClientDistUtil on the client's main thread. encode and decode must agree
 * on both the field order and the fixed slot count, because no length is written.
 */
package com.renvivel.goeticlegacy.network.unholyscroll;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollFocusBagItemHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C packet — syncs the Unholy Scroll Focus deck and selection to the client.
 */
public class PacketSyncScrollFocusDeck {
    private final List<ItemStack> slots;
    private final int selectedSlot;
    private final int sourceSlot;
    private final long sourceRevision;
    private final long revision;

    /**
     * Builds an owned copy of the five Focus slots and the current selection.
     */
    public PacketSyncScrollFocusDeck(UnholyScrollFocusBagItemHandler handler, int sourceSlot,
                                     long sourceRevision, long revision) {
        this.slots = new ArrayList<>(5);
        for (int i = 0; i < 5; i++) {
            // Each stack is copied, so later edits to the handler do not change what is sent. A
            // null handler yields five empty stacks.
            this.slots.add(handler == null ? ItemStack.f_41583_ : handler.getStackInSlot(i).m_41777_());
        }
        // When there is no handler, the selected slot is -1.
        this.selectedSlot = handler == null ? -1 : handler.getSelectedSlot();
        this.sourceSlot = sourceSlot;
        this.sourceRevision = sourceRevision;
        this.revision = revision;
    }

    private PacketSyncScrollFocusDeck(List<ItemStack> slots, int selectedSlot, int sourceSlot,
                                      long sourceRevision, long revision) {
        // Keeps the decoded list as it is, without copying it. Only decode calls this constructor.
        this.slots = slots;
        this.selectedSlot = selectedSlot;
        this.sourceSlot = sourceSlot;
        this.sourceRevision = sourceRevision;
        this.revision = revision;
    }

    /**
     * Throws for any index outside 0 to 4, because the list always holds exactly five stacks.
     */
    public ItemStack slot(int index) { return slots.get(index); }
    public int selectedSlot() { return selectedSlot; }
    public int sourceSlot() { return sourceSlot; }
    public long sourceRevision() { return sourceRevision; }
    public long revision() { return revision; }

    /**
     * Encodes the complete Focus state into the wire buffer.
     */
    public static void encode(PacketSyncScrollFocusDeck packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.sourceSlot);
        buf.m_130103_(packet.sourceRevision);
        buf.m_130103_(packet.revision);
        // The selected slot is written after the two revisions but passed to the private
        // constructor before sourceSlot. The named locals in decode, not the read order, decide
        // which field gets which value.
        buf.m_130130_(packet.selectedSlot);
        for (ItemStack stack : packet.slots) buf.m_130055_(stack);
    }

    /**
     * Reconstructs the complete Focus state with exactly five slots.
     */
    public static PacketSyncScrollFocusDeck decode(FriendlyByteBuf buf) {
        int sourceSlot = buf.m_130242_();
        long sourceRevision = buf.m_130258_();
        long revision = buf.m_130258_();
        int selected = buf.m_130242_();
        List<ItemStack> slots = new ArrayList<>(5);
        // Reads exactly five stacks, which matches the five entries that both constructors produce
        // and encode writes.
        for (int i = 0; i < 5; i++) slots.add(buf.m_130267_());
        return new PacketSyncScrollFocusDeck(slots, selected, sourceSlot, sourceRevision, revision);
    }

    /**
     * Replaces the client projection with the authoritative server deck.
     */
    public static void handle(PacketSyncScrollFocusDeck packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ClientDistUtil.updateScrollFocusDeck(
                packet.slots, packet.selectedSlot, packet.sourceSlot,
                packet.sourceRevision, packet.revision));
        context.get().setPacketHandled(true);
    }
}

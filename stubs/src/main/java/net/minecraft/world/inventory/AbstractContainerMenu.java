// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (host type; keeps slots, the carried stack, moves items and sends changes to the client, only what the mod uses).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** Slot id of a click outside the menu window. */
    private static final int OUTSIDE = -999;

    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final int f_38840_;
    /** Readable name of f_38840_; both hold the same id. */
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private int stateId;
    /** What the client last got (or said it shows): the slots, the carried stack and the data. */
    private final NonNullList<ItemStack> remoteSlots = NonNullList.m_122779_();
    private ItemStack remoteCarried = ItemStack.f_41583_;
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private ContainerSynchronizer synchronizer;
    private boolean suppressRemoteUpdates;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
        this.containerId = containerId;
    }

    public MenuType<?> m_6772_() {
        return this.menuType;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = this.f_38839_.size();
        this.f_38839_.add(slot);
        this.remoteSlots.add(ItemStack.f_41583_);
        return slot;
    }

    protected DataSlot m_38895_(DataSlot dataSlot) {
        this.dataSlots.add(dataSlot);
        this.remoteDataSlots.add(0);
        return dataSlot;
    }

    protected void m_38884_(ContainerData data) {
        for (int i = 0; i < data.m_6499_(); i++) m_38895_(DataSlot.m_39406_(data, i));
    }

    public Slot m_38853_(int index) {
        return this.f_38839_.get(index);
    }

    public ItemStack m_142621_() {
        return this.carried;
    }

    public ItemStack getCarried() {
        return m_142621_();
    }

    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    /** Counts menu state changes; the number wraps within 15 bits. */
    public int m_182423_() {
        this.stateId = this.stateId + 1 & 32767;
        return this.stateId;
    }

    public int m_182424_() {
        return this.stateId;
    }

    /** Puts the given stacks into the slots in order, then the carried stack, and takes the state id. */
    public void m_182410_(int stateId, List<ItemStack> stacks, ItemStack carried) {
        for (int i = 0; i < stacks.size() && i < this.f_38839_.size(); i++) m_38853_(i).m_5852_(stacks.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    public abstract ItemStack m_7648_(Player player, int index);

    public abstract boolean m_6875_(Player player);

    public boolean stillValid(Player player) {
        return m_6875_(player);
    }

    /** Client: one slot as the server sent it, with the server's state id. */
    public void setItem(int slot, int stateId, ItemStack stack) {
        m_38853_(slot).m_5852_(stack);
        this.stateId = stateId;
    }

    /** Client: one data value as the server sent it. */
    public void setData(int id, int value) {
        this.dataSlots.get(id).m_6422_(value);
    }

    /** Server: the player's client gets this menu's changes through the synchronizer, starting with all of it. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Sends the client every slot, the carried stack and every data value. */
    public void sendAllDataToRemote() {
        NonNullList<ItemStack> items = NonNullList.m_122779_();
        for (int i = 0; i < this.f_38839_.size(); i++) {
            ItemStack stack = this.f_38839_.get(i).m_7993_().m_41777_();
            this.remoteSlots.set(i, stack);
            items.add(stack);
        }
        this.remoteCarried = this.carried.m_41777_();
        int[] data = new int[this.dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = this.dataSlots.get(i).m_6501_();
            this.remoteDataSlots.set(i, data[i]);
        }
        if (this.synchronizer != null) this.synchronizer.sendInitialData(this, items, this.remoteCarried, data);
    }

    public void broadcastFullState() {
        sendAllDataToRemote();
    }

    /** Server: what the client says a slot shows after its own run of a click. */
    public void setRemoteSlot(int slot, ItemStack stack) {
        this.remoteSlots.set(slot, stack.m_41777_());
    }

    public void setRemoteCarried(ItemStack stack) {
        this.remoteCarried = stack.m_41777_();
    }

    /** While a client's click runs on the server, changes are not sent; they are sent once it is done. */
    public void suppressRemoteUpdates() {
        this.suppressRemoteUpdates = true;
    }

    public void resumeRemoteUpdates() {
        this.suppressRemoteUpdates = false;
    }

    /** Sends the client each slot, the carried stack and each data value that differs from what it has. */
    public void m_38946_() {
        if (this.suppressRemoteUpdates) return;
        for (int i = 0; i < this.f_38839_.size(); i++) {
            ItemStack stack = this.f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(this.remoteSlots.get(i), stack)) {
                ItemStack copy = stack.m_41777_();
                this.remoteSlots.set(i, copy);
                if (this.synchronizer != null) this.synchronizer.sendSlotChange(this, i, copy);
            }
        }
        if (!ItemStack.m_41728_(this.remoteCarried, this.carried)) {
            this.remoteCarried = this.carried.m_41777_();
            if (this.synchronizer != null) this.synchronizer.sendCarriedChange(this, this.remoteCarried);
        }
        for (int i = 0; i < this.dataSlots.size(); i++) {
            int value = this.dataSlots.get(i).m_6501_();
            if (this.remoteDataSlots.get(i) != value) {
                this.remoteDataSlots.set(i, value);
                if (this.synchronizer != null) this.synchronizer.sendDataChange(this, i, value);
            }
        }
    }

    public void broadcastChanges() {
        m_38946_();
    }

    public void m_6199_(Container container) {
        m_38946_();
    }

    public boolean m_6366_(Player player, int id) {
        return false;
    }

    public boolean m_5622_(Slot slot) {
        return true;
    }

    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    /** Ends a drag ("quick craft"); drags are not tracked in this stand-in. */
    protected void m_38951_() {
    }

    /**
     * The menu is closed: on the server, the carried stack goes back into the player's inventory (or
     * is dropped by a dead or disconnected player).
     */
    public void m_6877_(Player player) {
        if (player instanceof ServerPlayer serverPlayer && !this.carried.m_41619_()) {
            if (player.m_6084_() && !serverPlayer.m_9232_()) player.m_150109_().m_150079_(this.carried);
            else player.m_36176_(this.carried, false);
            this.carried = ItemStack.f_41583_;
        }
    }

    /**
     * Gives the player back what the container holds (a crafting grid, for one): into the inventory,
     * what does not fit dropped; a dead or disconnected player drops it all.
     */
    protected void m_150411_(Player player, Container container) {
        boolean gone = !player.m_6084_() || player instanceof ServerPlayer serverPlayer && serverPlayer.m_9232_();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8016_(slot);
            // Any living player gets the items back into the inventory in this stub, whereas the
            // game does that only for a ServerPlayer and leaves the container untouched for other
            // living players.
            if (gone) player.m_36176_(stack, false);
            else player.m_150109_().m_150079_(stack);
        }
    }

    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.m_150109_();
        switch (clickType) {
            // Drag clicks only end a drag here and move nothing, whereas the game's QUICK_CRAFT
            // spreads the carried stack over the dragged slots.
            case QUICK_CRAFT -> m_38951_();
            case PICKUP -> {
                if (slotId == OUTSIDE) {
                    if (!this.carried.m_41619_()) player.m_36176_(button == 0 ? takeCarried() : this.carried.m_41620_(1), true);
                } else if (slotId >= 0) {
                    pickup(m_38853_(slotId), button, player);
                }
            }
            case QUICK_MOVE -> {
                // The shift-click runs once in this stub, whereas the game calls quickMoveStack
                // again for as long as the result is non-empty and the slot still holds the same
                // item.
                if (slotId >= 0 && m_38853_(slotId).m_8010_(player)) m_7648_(player, slotId);
            }
            case SWAP -> {
                if (slotId >= 0) swap(m_38853_(slotId), button, inventory, player);
            }
            case CLONE -> {
                if (slotId >= 0 && player.m_150110_().f_35937_ && this.carried.m_41619_()) {
                    Slot slot = m_38853_(slotId);
                    if (slot.m_6657_()) this.carried = slot.m_7993_().m_255036_(slot.m_7993_().m_41741_());
                }
            }
            case THROW -> {
                if (slotId >= 0 && this.carried.m_41619_()) {
                    Slot slot = m_38853_(slotId);
                    if (slot.m_6657_() && slot.m_8010_(player)) {
                        ItemStack taken = slot.m_6201_(button == 0 ? 1 : slot.m_7993_().m_41613_());
                        slot.m_142406_(player, taken);
                        player.m_36176_(taken, true);
                    }
                }
            }
            case PICKUP_ALL -> {
                // The button is not passed on here, whereas the game uses it to pick the scan
                // direction: forward for button 0, from the last slot otherwise.
                if (slotId >= 0 && !this.carried.m_41619_()) collectAll(m_38853_(slotId), player);
            }
        }
    }

    private ItemStack takeCarried() {
        ItemStack stack = this.carried;
        this.carried = ItemStack.f_41583_;
        return stack;
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.m_7993_();
        // The stub goes straight to placing and taking, whereas the game first lets the slot's
        // stack or the carried stack claim the click through overrideStackedOnOther and
        // overrideOtherStackedOnMe, as bundles do.
        if (inSlot.m_41619_()) {
            if (!this.carried.m_41619_()) {
                this.carried = slot.m_150656_(this.carried, button == 0 ? this.carried.m_41613_() : 1);
            }
        } else if (slot.m_8010_(player)) {
            if (this.carried.m_41619_()) {
                ItemStack taken = slot.m_6201_(button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2);
                this.carried = taken;
                slot.m_142406_(player, taken);
            } else if (slot.m_5857_(this.carried)) {
                if (ItemStack.m_150942_(inSlot, this.carried)) {
                    this.carried = slot.m_150656_(this.carried, button == 0 ? this.carried.m_41613_() : 1);
                } else if (this.carried.m_41613_() <= slot.m_5866_(this.carried)) {
                    slot.m_269060_(this.carried);
                    this.carried = inSlot;
                }
            } else if (ItemStack.m_150942_(inSlot, this.carried)) {
                int room = this.carried.m_41741_() - this.carried.m_41613_();
                ItemStack taken = slot.m_6201_(Math.min(room, inSlot.m_41613_()));
                this.carried.m_41769_(taken.m_41613_());
                slot.m_142406_(player, taken);
            }
        }
        slot.m_6654_();
    }

    private void swap(Slot slot, int button, Inventory inventory, Player player) {
        ItemStack held = inventory.m_8020_(button);
        ItemStack inSlot = slot.m_7993_();
        if (held.m_41619_() && inSlot.m_41619_()) return;
        if (held.m_41619_()) {
            if (slot.m_8010_(player)) {
                inventory.m_6836_(button, inSlot);
                slot.m_269060_(ItemStack.f_41583_);
                slot.m_142406_(player, inSlot);
            }
        } else if (inSlot.m_41619_()) {
            if (slot.m_5857_(held)) {
                int max = slot.m_5866_(held);
                if (held.m_41613_() > max) {
                    slot.m_269060_(held.m_41620_(max));
                } else {
                    inventory.m_6836_(button, ItemStack.f_41583_);
                    slot.m_269060_(held);
                }
            }
        } else if (slot.m_8010_(player) && slot.m_5857_(held)) {
            int max = slot.m_5866_(held);
            if (held.m_41613_() > max) {
                slot.m_269060_(held.m_41620_(max));
                slot.m_142406_(player, inSlot);
                if (!inventory.m_36054_(inSlot)) player.m_36176_(inSlot, true);
            } else {
                inventory.m_6836_(button, inSlot);
                slot.m_269060_(held);
                slot.m_142406_(player, inSlot);
            }
        }
    }

    private void collectAll(Slot clicked, Player player) {
        if (clicked.m_6657_() && clicked.m_8010_(player)) return;
        // This is a single pass that takes from full stacks as readily as from partial ones,
        // whereas the game makes two passes and skips full stacks in the first.
        for (Slot slot : this.f_38839_) {
            if (this.carried.m_41613_() >= this.carried.m_41741_()) break;
            ItemStack stack = slot.m_7993_();
            if (slot.m_6657_() && ItemStack.m_150942_(stack, this.carried) && slot.m_8010_(player)
                    && m_5882_(this.carried, slot)) {
                int room = this.carried.m_41741_() - this.carried.m_41613_();
                ItemStack taken = slot.m_6201_(Math.min(room, stack.m_41613_()));
                this.carried.m_41769_(taken.m_41613_());
                slot.m_142406_(player, taken);
            }
        }
    }

    /**
     * Moves {@code stack} into the slots from {@code start} (inclusive) to {@code end} (exclusive): first onto
     * matching stacks, then into empty slots. Returns whether anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = this.f_38839_.get(i);
                ItemStack target = slot.m_7993_();
                if (!target.m_41619_() && ItemStack.m_150942_(stack, target)) {
                    int max = slot.m_5866_(target);
                    int total = target.m_41613_() + stack.m_41613_();
                    if (total <= max) {
                        stack.m_41764_(0);
                        target.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (target.m_41613_() < max) {
                        stack.m_41774_(max - target.m_41613_());
                        target.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.m_41619_()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = this.f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    int max = slot.m_5866_(stack);
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), max)));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}

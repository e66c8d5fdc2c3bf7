// Stand-in for Curios' stack handler behind IDynamicStackHandler (library type; only what the mod's calls need).
package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** A list of stacks whose size can be changed; slots cut off by a shrink are handed back. */
public class DynamicStackHandler implements IDynamicStackHandler {
    private final List<ItemStack> stacks = new ArrayList<>();
    private final List<ItemStack> previousStacks = new ArrayList<>();

    public DynamicStackHandler(int size) {
        resize(size);
    }

    /** Grows with empty stacks or shrinks to the given size; returns the non-empty stacks that were cut off. */
    public List<ItemStack> resize(int size) {
        List<ItemStack> removed = new ArrayList<>();
        while (stacks.size() > size) {
            ItemStack stack = stacks.remove(stacks.size() - 1);
            if (!stack.m_41619_()) removed.add(0, stack);
        }
        while (stacks.size() < size) stacks.add(ItemStack.f_41583_);
        while (previousStacks.size() > size) previousStacks.remove(previousStacks.size() - 1);
        while (previousStacks.size() < size) previousStacks.add(ItemStack.f_41583_);
        return removed;
    }

    public int getSlots() {
        return stacks.size();
    }

    public ItemStack getStackInSlot(int slot) {
        // An out-of-range slot gives the empty stack in this stub, unlike Forge's
        // ItemStackHandler, on which Curios builds this handler, which throws a RuntimeException.
        return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : ItemStack.f_41583_;
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        // A slot out of range is silently ignored here, where Forge's ItemStackHandler throws.
        if (slot >= 0 && slot < stacks.size()) stacks.set(slot, stack);
    }

    public ItemStack getPreviousStackInSlot(int slot) {
        return slot >= 0 && slot < previousStacks.size() ? previousStacks.get(slot) : ItemStack.f_41583_;
    }

    public void setPreviousStackInSlot(int slot, ItemStack stack) {
        if (slot >= 0 && slot < previousStacks.size()) previousStacks.set(slot, stack);
    }

    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // A bad slot returns the stack untouched here, and no change callback fires after a real
        // insert, unlike Forge's ItemStackHandler, which throws on a bad slot and calls
        // onContentsChanged.
        if (stack.m_41619_() || slot < 0 || slot >= stacks.size() || !isItemValid(slot, stack)) return stack;
        ItemStack existing = stacks.get(slot);
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        if (!existing.m_41619_()) {
            if (!ItemStack.m_150942_(existing, stack)) return stack;
            limit -= existing.m_41613_();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.m_41613_());
        if (!simulate) {
            ItemStack placed = stack.m_41777_();
            placed.m_41764_(existing.m_41619_() ? moved : existing.m_41613_() + moved);
            stacks.set(slot, placed);
        }
        if (moved >= stack.m_41613_()) return ItemStack.f_41583_;
        ItemStack rest = stack.m_41777_();
        rest.m_41764_(stack.m_41613_() - moved);
        return rest;
    }

    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0 || slot < 0 || slot >= stacks.size()) return ItemStack.f_41583_;
        ItemStack existing = stacks.get(slot);
        if (existing.m_41619_()) return ItemStack.f_41583_;
        int taken = Math.min(amount, existing.m_41613_());
        ItemStack result = existing.m_41777_();
        result.m_41764_(taken);
        if (!simulate) {
            if (taken >= existing.m_41613_()) {
                stacks.set(slot, ItemStack.f_41583_);
            } else {
                ItemStack left = existing.m_41777_();
                left.m_41764_(existing.m_41613_() - taken);
                stacks.set(slot, left);
            }
        }
        return result;
    }

    public int getSlotLimit(int slot) {
        return 64;
    }

    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }
}

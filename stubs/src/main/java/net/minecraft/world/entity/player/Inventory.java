// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory (host type; only what the mod uses).
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private static final int SELECTION_SIZE = 9;

    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public int selected;
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public static int m_36059_() {
        return SELECTION_SIZE;
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < SELECTION_SIZE ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) {
                if (!stack.m_41619_()) {
                    return false;
                }
            }
        }
        return true;
    }

    public ItemStack getItem(int slot) {
        return m_8020_(slot);
    }

    public Component m_5446_() {
        return Component.m_237115_("container.inventory");
    }

    public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                return list.get(slot);
            }
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        return stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41620_(amount);
    }

    public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return stack;
    }

    public void m_6596_() {
        timesChanged++;
    }

    public void setChanged() {
        m_6596_();
    }

    public int m_36072_() {
        return timesChanged;
    }

    public boolean m_6542_(Player player) {
        return !f_35978_.m_213877_() && player.m_20280_(f_35978_) <= 64.0D;
    }

    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) {
            list.clear();
        }
    }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    // Puts the stack into matching stacks first, then into free slots; what is left stays in the stack.
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        int before = stack.m_41613_();
        // Matching stacks are filled from main slot 0 onward, and the off hand is never filled.
        // The game's Inventory tries the selected hotbar slot and the off hand before the other
        // slots.
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack existing = f_35974_.get(i);
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack)) {
                int room = Math.min(existing.m_41741_(), 64) - existing.m_41613_();
                if (room > 0) {
                    int moved = Math.min(room, stack.m_41613_());
                    existing.m_41769_(moved);
                    stack.m_41774_(moved);
                }
            }
        }
        while (!stack.m_41619_()) {
            int free = m_36062_();
            if (free < 0) {
                break;
            }
            f_35974_.set(free, stack.m_41777_());
            stack.m_41764_(0);
        }
        if (stack.m_41613_() != before) {
            m_6596_();
        }
        // A player with instabuild gets no special case in this stub. In the game, if nothing of
        // the stack fits for such a player, the stack is emptied and true is returned; here the
        // stack is left as it is and false is returned.
        return stack.m_41613_() < before;
    }

    public boolean add(ItemStack stack) {
        return m_36054_(stack);
    }

    public void m_150079_(ItemStack stack) {
        if (!m_36054_(stack) || !stack.m_41619_()) {
            if (!stack.m_41619_()) {
                f_35978_.m_36176_(stack, false);
            }
        }
    }

    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < f_35974_.size(); i++) {
            save(list, i, f_35974_.get(i));
        }
        for (int i = 0; i < f_35975_.size(); i++) {
            save(list, i + 100, f_35975_.get(i));
        }
        for (int i = 0; i < f_35976_.size(); i++) {
            save(list, i + 150, f_35976_.get(i));
        }
        return list;
    }

    private static void save(ListTag list, int slot, ItemStack stack) {
        if (!stack.m_41619_()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128344_("Slot", (byte) slot);
            stack.m_41739_(tag);
            list.add(tag);
        }
    }

    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) {
                continue;
            }
            if (slot < f_35974_.size()) {
                f_35974_.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + f_35975_.size()) {
                f_35975_.set(slot - 100, stack);
            } else if (slot >= 150 && slot < 150 + f_35976_.size()) {
                f_35976_.set(slot - 150, stack);
            }
        }
    }
}

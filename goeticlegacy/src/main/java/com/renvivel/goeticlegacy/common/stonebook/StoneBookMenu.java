/*
 * Shows a stone book for reading from a copy (`view`), while keeping a reference to the real stack
 * (`original`) for checks and for recording claims. The server constructors bind either to a
 * player inventory slot or to a lectern block entity. The client constructor rebuilds the binding
 * from the buffer. The current page and the claimed-reward bitmask live in a two-entry data
 * container registered with the menu, so both values reach the client. Button clicks turn pages or
 * claim a reward into the player's inventory. Slot clicks and quick-move do nothing.
 */
package com.renvivel.goeticlegacy.common.stonebook;

import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

/** 直接持有真石书副本的阅读菜单。 */
public final class StoneBookMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final int boundSlot;
    private final LecternBlockEntity lectern;
    private final BlockPos lecternPos;
    private final ItemStack original;
    private final ItemStack view;
    private final List<Component> pages;
    /**
     * Entry 0 is the zero-based page index and entry 1 is the claimed bitmask, first copied from
     * `original` and updated on each claim.
     */
    private final SimpleContainerData state = new SimpleContainerData(2);

    /** 客户端 MenuType；槽位、绑定和真实 ItemStack 之间不存在权威同步。 */
    public StoneBookMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, readClientBinding(buffer));
    }

    /** 逻辑服 Menu 按真实槽位绑定，保留官方副本存在性校验。 */
    public StoneBookMenu(int id, Inventory inventory, int boundSlot, ItemStack original) {
        this(id, inventory, boundSlot, null, null, original);
    }

    /** 逻辑服 Menu 绑定到讲台方块实体及其坐标。 */
    public StoneBookMenu(int id, Inventory inventory, LecternBlockEntity lectern, ItemStack original) {
        this(id, inventory, -1, lectern, lectern.m_58899_(), original);
    }

    private StoneBookMenu(int id, Inventory inventory, ClientBinding binding) {
        // The lectern is looked up at the received position in the player's level and is left null
        // when no `LecternBlockEntity` is there; `boundSlot` is always -1 on this path.
        this(id, inventory, -1,
                binding.pos == null ? null : inventory.f_35978_.m_9236_().m_7702_(binding.pos) instanceof LecternBlockEntity be ? be : null,
                binding.pos, binding.stack);
    }

    private StoneBookMenu(
            int id, Inventory inventory, int boundSlot,
            LecternBlockEntity lectern, BlockPos lecternPos, ItemStack original) {
        super(ModMenus.STONE_BOOK.get(), id);
        this.inventory = inventory;
        this.boundSlot = boundSlot;
        this.lectern = lectern;
        this.lecternPos = lecternPos;
        this.original = original;
        // Pages and title come from the copy, so reading never changes `original`, while the claim
        // mask is read from `original` itself.
        this.view = com.renvivel.goeticlegacy.common.stonebook.StoneBookData.openingCopy(original);
        this.pages = com.renvivel.goeticlegacy.common.stonebook.StoneBookData.pages(view);
        state.m_8050_(1, com.renvivel.goeticlegacy.common.stonebook.StoneBookData.claimed(original));
        m_38884_(state);
        // Inventory indices 0–35 and 40 are added as hidden, locked slots so the inventory
        // contents keep syncing while the book is open.
        for (int i = 0; i < 36; i++) syncSlot(i);
        syncSlot(40);
    }

    /** 客户端绑定快照；只保存可校验的方块坐标和原版物品快照。 */
    private static ClientBinding readClientBinding(FriendlyByteBuf buffer) {
        boolean lectern = buffer.readBoolean();
        // The buffer must hold a boolean, an optional position and then the item stack, in that
        // order.
        BlockPos pos = lectern ? buffer.m_130135_() : null;
        return new ClientBinding(pos, buffer.m_130267_());
    }

    /** 客户端收到的讲台坐标（可为 null）与书本物品。 */
    private record ClientBinding(BlockPos pos, ItemStack stack) {}

    /** 添加位于界面外、不可放入或取出的玩家背包槽位，仅用于同步背包内容。 */
    private void syncSlot(int index) {
        m_38897_(new Slot(inventory, index, -10000, -10000) {
            @Override public boolean m_5857_(ItemStack stack) { return false; }
            @Override public boolean m_8010_(Player player) { return false; }
            @Override public boolean m_6659_() { return false; }
        });
    }

    public Component bookTitle() { return com.renvivel.goeticlegacy.common.stonebook.StoneBookData.title(view); }
    public List<Component> pages() { return pages; }
    public int page() { return state.m_6413_(0); }
    /**
     * When there are rewards, one extra page is appended for them; for example, 3 text pages and 2
     * rewards give 4 pages, and the reward page has index 3, equal to `pages.size()`.
     */
    public int pageCount() { return pages.size() + (rewards() > 0 ? 1 : 0); }
    public int rewards() { return com.renvivel.goeticlegacy.common.stonebook.StoneBookData.rewardCount(view); }
    /**
     * Reward `i` is bit `i` of the mask; for example, reward 2 is claimed when bit value 4 is set.
     */
    public boolean claimed(int i) { return (state.m_6413_(1) & 1 << i) != 0; }
    public ItemStack icon(int i) { return com.renvivel.goeticlegacy.common.stonebook.StoneBookData.reward(view, i).m_255036_(1); }

    @Override
    public boolean m_6875_(Player player) {
        // On the side where `f_46443_` is set this always returns true; every check below runs
        // only on the other side.
        if (player.m_9236_().f_46443_) return true;
        // The bound stack must belong to this inventory's player, must hold exactly one item, and
        // is compared by identity, so any replacement stack ends the session.
        if (player != inventory.f_35978_ || player.m_5833_()
                || !player.m_6084_() || original.m_41613_() != 1) return false;
        // For a lectern, the same block entity must still be at `lecternPos` and must still hold
        // this exact stack.
        if (lectern != null) return lecternPos != null
                && player.m_9236_().m_7702_(lecternPos) == lectern
                && lectern.m_59566_() == original
                && com.renvivel.goeticlegacy.common.stonebook.StoneBookData.supported(original);
        return boundSlot >= 0 && inventory.m_8020_(boundSlot) == original;
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        // Accepted only off the `f_46443_` side, only while this is the player's open menu, and
        // only while `m_6875_` holds.
        if (player.m_9236_().f_46443_ || player.f_36096_ != this || !m_6875_(player)) return false;
        // Button 0 means previous page and 1 means next page; buttons from 2 upward claim reward
        // `button - 2`, and only while the reward page is shown.
        if (button == 0 && page() > 0) state.m_8050_(0, page() - 1);
        else if (button == 1 && page() + 1 < pageCount()) state.m_8050_(0, page() + 1);
        else if (button >= 2 && button < 2 + rewards() && page() == pages.size()) {
            if (!com.renvivel.goeticlegacy.common.stonebook.StoneBookData.supported(original)) return false;
            int i = button - 2;
            // The mask is re-read from the stack's stored data instead of `state` before the bit
            // is checked, so a reward already recorded there is refused.
            int mask = com.renvivel.goeticlegacy.common.stonebook.StoneBookData.claimed(original);
            if ((mask & 1 << i) != 0) return false;
            ItemStack reward = com.renvivel.goeticlegacy.common.stonebook.StoneBookData.reward(original, i);
            if (reward.m_41619_()) return false;
            mask |= 1 << i;
            // The claim is written into the real stack's data before the reward is handed over,
            // and then mirrored into `state` for the client.
            com.renvivel.goeticlegacy.common.stonebook.StoneBookData.data(original).m_128405_("Claimed", mask);
            state.m_8050_(1, mask);
            inventory.m_150079_(reward);
            // The lectern or the inventory holding the stack is marked changed so the edited data
            // is kept.
            if (lectern != null) lectern.m_6596_();
            else inventory.m_6596_();
        } else return false;
        // Runs after any accepted page turn or claim so the new `state` values go out.
        m_38946_();
        return true;
    }

    /**
     * Slot clicks are ignored, so the hidden synced slots can never be moved.
     */
    @Override public void m_150399_(int slot, int button, ClickType type, Player player) {}
    @Override public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }
}

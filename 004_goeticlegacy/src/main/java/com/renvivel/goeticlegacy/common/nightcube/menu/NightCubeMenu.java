/*
 * Runs the container for a cube item held in a player inventory slot or worn as a curio. It shows
 * three paged handler slots and one sacrifice slot, followed by the 36 player inventory slots. On
 * the server, every click must pass through applyClick, which checks the container id, page
 * revision, slot id and button before running m_150399_. While that click runs, the
 * processingClick flag holds back reconciling and saving until the click ends. Page changes bump
 * pageRevision and rebind the three PagedSlot instances, and syncUnlockedToClient sends a snapshot
 * that the client's applySnapshot accepts only when the capacity matches and the revision is not
 * older. Closing the menu saves the handler back into the cube stack.
 */
package com.renvivel.goeticlegacy.common.nightcube.menu;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.api.CubeSource;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeMessage;
import com.renvivel.goeticlegacy.network.nightcube.PacketSyncNightCubeSlots;
import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.BitSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class NightCubeMenu extends AbstractContainerMenu {

    /**
     * Players with this menu open on the server. The constructor adds the UUID only on the server
     * and m_6877_ removes it. It is a concurrent key set because the static isPlayerOpeningMenu
     * reads it without a menu instance.
     */
    private static final Set<UUID> playersWithOpenMenu = ConcurrentHashMap.newKeySet();

    private final NightCubeItemHandler handler;
    private final ItemStack cubeStack;
    private final Player player;
    private final CubeSource cubeSource;

    private int currentPage = 0;
    private final PagedSlot[] pagedSlots = new PagedSlot[3];
    private SacrificeSlot sacrificeSlot;

    /**
     * Client copy of the fully-unlocked flag, taken first from the open buffer and then from each
     * applied snapshot; the server reads the handler instead.
     */
    private boolean clientPermanentlyFull;
    /**
     * Guards reconcileContents against re-entry, since bindPage can run inside it; the handler
     * listener also skips saving while this is set.
     */
    private boolean reconciling;
    private boolean processingClick; // 执行 slotClick 期间抑制 reconcileContents
    /**
     * True only while applyClick runs m_150399_; the server's m_150399_ refuses every click made
     * without it.
     */
    private boolean acceptingClick;
    /**
     * Bumped on each real page change. Clients echo it in actions so acceptsAction drops clicks
     * aimed at an older page layout, and applySnapshot ignores snapshots carrying a lower value.
     */
    private int pageRevision;
    /**
     * Last snapshot sent to the client. rejectAction clears it so the next sync resends even when
     * nothing changed.
     */
    private CompoundTag lastSnapshot;
    /**
     * Set by bindPage on the server so that the next m_38946_ calls super.m_182423_ once instead
     * of super.m_38946_.
     */
    private boolean pageResyncRequested;
    /**
     * Time of the last stale-action message; Long.MIN_VALUE means none has been shown yet.
     */
    private long lastRejectedMessage = Long.MIN_VALUE;
    /**
     * Effective unlocked slots as the client knows them, filled from the open buffer and replaced
     * wholesale by each snapshot.
     */
    private final java.util.BitSet clientUnlocked = new BitSet();

    public int getPageRevision() {
        return pageRevision;
    }

    /**
     * Client entry. It reads the cube slot, capacity, an unlocked-slot array via m_130116_(60) and
     * the fully-unlocked flag, in that order. isCurios is always false here, so only a negative
     * slot index sends it to the curios lookup.
     */
    public NightCubeMenu(int containerId, Inventory playerInv, FriendlyByteBuf buf) {
        this(containerId, playerInv, buf.readInt(), false, buf.readInt(), buf.m_130116_(60),
                buf.readBoolean());
    }

    /**
     * Server entry. Capacity -1 and no unlocked array mean the handler comes from the one-argument
     * getHandler overload.
     */
    public NightCubeMenu(int containerId, Inventory playerInv, int cubeSlot, boolean isCurios) {
        this(containerId, playerInv, cubeSlot, isCurios, -1, null, false);
    }

    private NightCubeMenu(int containerId, Inventory playerInv, int cubeSlot, boolean isCurios, int serverCapacity, int[] serverUnlocked, boolean permanentlyFull) {
        super(ModMenus.NIGHT_CUBE_MENU.get(), containerId);
        this.player = playerInv.f_35978_;
        this.clientPermanentlyFull = permanentlyFull;

        if (!player.m_9236_().f_46443_) {
            playersWithOpenMenu.add(player.m_20148_());
        }

        // A non-negative slot outside curios binds to that player inventory slot. Anything else
        // searches the worn curios and may resolve to an empty stack.
        if (!isCurios && cubeSlot >= 0) {
            ItemStack resolvedStack = playerInv.m_8020_(cubeSlot);
            this.cubeStack = resolvedStack;
            this.cubeSource = new CubeSource.PlayerInv(playerInv, cubeSlot, resolvedStack);
        } else {
            // 从已装备的 curios 中查找
            ItemStack resolvedStack = findCubeInCurios(player);
            this.cubeStack = resolvedStack;
            this.cubeSource = new CubeSource.CurioSlot(resolvedStack);
        }

        // Only the client buffer supplies a positive capacity; the server path passes -1.
        this.handler = (serverCapacity > 0)
                ? NightCubeItem.getHandler(cubeStack, serverCapacity)
                : NightCubeItem.getHandler(cubeStack);

        // Indices from the buffer outside 0 to slotCount-1 are dropped rather than set.
        if (player.m_9236_().f_46443_ && serverUnlocked != null) {
            for (int i : serverUnlocked) {
                if (i >= 0 && i < handler.getFunctionalSlotCount()) {
                    clientUnlocked.set(i);
                }
            }
        }

        // Index i pairs position and type: paged slot 0 is SPELLSTONE at (80,22), 1 is SCROLL at
        // (99,60), 2 is BOOK at (61,60). These become menu indices 0-2 and start bound to physical
        // slots 0-2, which is page 0.
        final int[] SLOT_X = {80, 99, 61};
        final int[] SLOT_Y = {22, 60, 60};
        final NightCubeHandlerSlot.CubeSlotType[] SLOT_TYPES = {
                NightCubeHandlerSlot.CubeSlotType.SPELLSTONE,
                NightCubeHandlerSlot.CubeSlotType.SCROLL,
                NightCubeHandlerSlot.CubeSlotType.BOOK
        };
        for (int i = 0; i < 3; i++) {
            pagedSlots[i] = new PagedSlot(handler, i, SLOT_X[i], SLOT_Y[i], SLOT_TYPES[i], player, this);
            this.m_38897_(pagedSlots[i]);
        }

        // The sacrifice slot takes menu index 3, so player slots start at index 4;
        // getCubeSlotIndex and m_7648_ rely on this layout.
        this.sacrificeSlot = new SacrificeSlot(handler, handler.getSacrificeSlot(), 80, 44, player, this);
        this.m_38897_(sacrificeSlot);

        addPlayerInventory(playerInv);

        // On the server the first reconcile runs before the listener exists. After that, every
        // handler change outside a click or reconcile writes the handler back into the cube stack.
        if (!player.m_9236_().f_46443_) {
            NightCubeItem.bindMenuHandler(cubeStack, handler);
            reconcileContents();
            handler.setChangeListener((slot, oldStack, newStack) -> {
                if (!processingClick && !reconciling) {
                    NightCubeItem.saveHandler(cubeStack, handler);
                }
            });
        }
    }

    /**
     * Skipped during a click because m_150399_ reconciles once in its finally block.
     */
    public void onContentChanged() {
        if (!processingClick) {
            reconcileContents();
        }
    }

    /**
     * Does nothing on the client, or while already reconciling or clicking. If reconciling lowers
     * the unlocked page count, the current page is clamped and rebound with a new revision. For
     * example, if the player is on page 2 and only 2 pages stay unlocked, the menu moves to page
     * 1.
     */
    public void reconcileContents() {
        if (player.m_9236_().f_46443_ || reconciling || processingClick) return;
        reconciling = true;
        try {
            NightCubeItem.reconcileContents(player, cubeStack, handler);
            if (currentPage >= handler.getUnlockedPages()) {
                currentPage = handler.getUnlockedPages() - 1;
                pageRevision++;
                bindPage();
            }
        } finally {
            reconciling = false;
        }
    }

    public int getFunctionalSlotCount() {
        return handler.getFunctionalSlotCount();
    }

    public boolean hasStackInSlot(int physicalSlot) {
        return handler.hasStackInSlot(physicalSlot);
    }

    /**
     * On the server outside a click, closes the menu when handler capacity differs from maxPages*3
     * (4 pages need 12 slots). Otherwise it reconciles and sends the unlock snapshot before the
     * parent sync. A pending page resync is consumed here exactly once.
     */
    @Override
    public void m_38946_() {
        if (!player.m_9236_().f_46443_) {
            if (!processingClick) {
                if (handler.getFunctionalSlotCount() != Config.NIGHT_CUBE.maxPages.get() * 3) {
                    player.m_6915_();
                    return;
                }
                reconcileContents();
                syncUnlockedToClient();
            }
        }
        if (pageResyncRequested) {
            pageResyncRequested = false;
            super.m_182423_();
        } else {
            super.m_38946_();
        }
    }

    /**
     * The client answers from the snapshot bitset with a bounds check; the server asks the
     * handler.
     */
    public boolean isSlotUnlocked(int physicalSlot) {
        if (player.m_9236_().f_46443_) {
            return physicalSlot >= 0 && physicalSlot < getFunctionalSlotCount() && clientUnlocked.get(physicalSlot);
        }
        return handler.isSlotUnlocked(physicalSlot);
    }

    public boolean isFullyUnlocked() {
        if (!player.m_9236_().f_46443_) {
            return handler.isFullyUnlocked();
        }
        return clientPermanentlyFull;
    }

    /**
     * Refuses pages outside 0 to unlockedPages-1. Re-selecting the current page keeps the
     * revision, so clicks already in flight stay valid, but m_38946_ still runs.
     */
    public boolean setPage(int page) {
        if (page < 0 || page >= getUnlockedPages()) {
            return false;
        }
        if (currentPage != page) {
            currentPage = page;
            pageRevision++;
            bindPage();
        }
        m_38946_();
        return true;
    }

    /**
     * m_38951_ runs before the slots rebind. Page p binds physical slots 3p to 3p+2, so page 2
     * maps to slots 6, 7 and 8. A slot past capacity ends up unbound (-1) inside PagedSlot.
     */
    private void bindPage() {
        this.m_38951_();
        if (!player.m_9236_().f_46443_) {
            pageResyncRequested = true;
        }
        for (int i = 0; i < 3; i++) {
            pagedSlots[i].setPhysicalSlot(currentPage * 3 + i);
        }
    }

    public int getCurrentPage() { return currentPage; }
    public int getUnlockedPages() {
        return player.m_9236_().f_46443_ ? getClientUnlockedPages() : handler.getUnlockedPages();
    }

    /**
     * Pages needed to reach the highest unlocked slot, at least 1. A highest slot of 7 gives 7/3+1
     * = 3 pages; with nothing unlocked, max(1, 0) gives 1.
     */
    private int getClientUnlockedPages() {
        int capacity = handler.getFunctionalSlotCount();
        int highestUnlocked = -1;
        for (int i = 0; i < capacity; i++) {
            if (clientUnlocked.get(i)) {
                highestUnlocked = i;
            }
        }
        return Math.max(1, highestUnlocked / 3 + 1);
    }

    /**
     * Returns false when the slot is already permanently unlocked or the handler refuses. Inside a
     * click, the reconcile and sync are left to m_150399_'s finally block and to applyClick.
     */
    public boolean unlockSlot(int physicalSlot) {
        if (handler.isPermanentlyUnlocked(physicalSlot)) return false;
        if (!handler.unlockSlot(physicalSlot)) return false;
        if (!processingClick) {
            reconcileContents();
            m_38946_();
        }
        return true;
    }

    /**
     * 把当前 UI 真正消费到的掩码、页面和 StoredCapacity 一并下发给客户端；
     * 与上次快照相同时不重复发送。
     */
    public void syncUnlockedToClient() {
        // Only server players get snapshots; on the client this returns immediately.
        if (!(player instanceof ServerPlayer sp)) return;
        CompoundTag snapshot = new CompoundTag();
        snapshot.m_128405_("StoredCapacity", handler.getFunctionalSlotCount());
        // UnlockedSlots holds the permanent set and Effective the slots usable now. The client
        // passes both to its handler, but only Effective fills clientUnlocked.
        snapshot.m_128385_("UnlockedSlots", handler.getPermanentUnlocked().stream().toArray());
        snapshot.m_128385_("Effective", handler.getUnlockedSlotsArray());
        snapshot.m_128405_("Page", currentPage);
        snapshot.m_128405_("PageRevision", pageRevision);
        snapshot.m_128379_("PermanentlyFull", handler.isFullyUnlocked());
        if (!snapshot.equals(lastSnapshot)) {
            lastSnapshot = snapshot.m_6426_();
            PacketSyncNightCubeSlots.sendToPlayer(sp, this.f_38840_, snapshot);
        }
    }

    /**
     * Client only, and only for this container id. The capacity must equal the local slot count,
     * and the page must be below capacity/3 (capacity 12 allows pages 0-3). The revision must not
     * be older than the local one; an equal revision passes, so a resend can refresh unlock state.
     */
    public void applySnapshot(int containerId, CompoundTag snapshot) {
        if (!player.m_9236_().f_46443_ || containerId != this.f_38840_) return;
        int capacity = snapshot.m_128451_("StoredCapacity");
        int page = snapshot.m_128451_("Page");
        int revision = snapshot.m_128451_("PageRevision");
        if (capacity != getFunctionalSlotCount() || page < 0 || page >= capacity / 3 || revision < pageRevision) {
            return;
        }
        handler.applyUnlockSnapshot(snapshot.m_128465_("UnlockedSlots"), snapshot.m_128465_("Effective"));
        // Rebuilt from scratch so slots relocked on the server clear here too; out-of-range
        // entries are skipped.
        clientUnlocked.clear();
        for (int slot : snapshot.m_128465_("Effective")) {
            if (slot >= 0 && slot < capacity) clientUnlocked.set(slot);
        }
        clientPermanentlyFull = snapshot.m_128471_("PermanentlyFull");
        currentPage = page;
        pageRevision = revision;
        bindPage();
    }

    /**
     * An action counts only for the same container and the current page revision, and only while
     * m_6875_ still reports the menu valid.
     */
    public boolean acceptsAction(int containerId, int pageRevision) {
        return containerId == this.f_38840_ && pageRevision == this.pageRevision && this.m_6875_(player);
    }

    /**
     * Allowed buttons per click type: SWAP takes 0-8 or 40, CLONE only 2, QUICK_CRAFT 0-10, and
     * all others 0 or 1. The slot id must be a real menu index, -999 or -1. A rejected click runs
     * rejectAction then m_38951_; an accepted one runs with acceptingClick set, followed by
     * m_38946_.
     */
    public void applyClick(int containerId, int pageRevision, int slotId, int button, ClickType clickType) {
        boolean validButton = switch (clickType) {
            case SWAP -> (button >= 0 && button <= 8) || button == 40;
            case CLONE -> button == 2;
            case QUICK_CRAFT -> button >= 0 && button <= 10;
            default -> button == 0 || button == 1;
        };
        if (!acceptsAction(containerId, pageRevision) || (slotId < 0 && slotId != -999 && slotId != -1) || slotId >= this.f_38839_.size() || !validButton) {
            rejectAction();
            m_38951_();
            return;
        }
        acceptingClick = true;
        try {
            m_150399_(slotId, button, clickType, player);
        } finally {
            acceptingClick = false;
        }
        m_38946_();
    }

    /**
     * On the server, shows the stale message only if at least 20 has passed on the m_46467_ clock
     * since the last one. The explicit MIN_VALUE test avoids subtracting from Long.MIN_VALUE,
     * which would overflow. Clearing lastSnapshot forces the next sync to resend.
     */
    public void rejectAction() {
        long now = player.m_9236_().m_46467_();
        if (!player.m_9236_().f_46443_ && (lastRejectedMessage == Long.MIN_VALUE || now - lastRejectedMessage >= 20)) {
            lastRejectedMessage = now;
            lastSnapshot = null;
            player.m_5661_(Component.m_237115_("nightcube.action.stale"), true);
        }
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (!player.m_9236_().f_46443_) {
            // 先清除监听器，避免后续 set/extract 触发回写
            handler.setChangeListener(null);
            // Pairs with the add in the constructor, and happens before the final save.
            playersWithOpenMenu.remove(player.m_20148_());
            // 关闭时把内容写回物品 NBT
            NightCubeItem.saveHandler(cubeStack, handler);
            NightCubeItem.unbindMenuHandler(cubeStack, handler);
        }
    }

    /**
     * 在玩家已装备的 curios 中查找夜灵魂方块物品。
     */
    private static ItemStack findCubeInCurios(Player player) {
        // The first worn curio holding a NightCubeItem wins. With none, or no curios inventory, an
        // empty stack comes back.
        return CuriosApi.getCuriosInventory(player).map(inv -> {
            ICuriosItemHandler handler = inv;
            for (int i = 0; i < handler.getEquippedCurios().getSlots(); i++) {
                ItemStack stack = handler.getEquippedCurios().getStackInSlot(i);
                if (stack.m_41720_() instanceof NightCubeItem) {
                    return stack;
                }
            }
            return ItemStack.f_41583_;
        }).orElse(ItemStack.f_41583_);
    }

    /**
     * Shift-click：玩家物品移入第一个可接受的空方块槽位，无有效目标则不移动并发送拒绝码；
     * 方块槽位物品移回玩家背包。
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The cube's own inventory slot never moves.
        int cubeSlotIndex = getCubeSlotIndex();
        if (cubeSlotIndex >= 0 && index == cubeSlotIndex) return ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack result = stack.m_41777_();

        // Indices 0-3 are cube-side slots and 4 and up are player slots. A player stack goes only
        // into the first empty handler slot that canPlaceSilently accepts.
        if (index > 3) {
            NightCubeHandlerSlot target = null;
            for (int i = 0; i < 4; i++) {
                Slot s = this.f_38839_.get(i);
                if (!s.m_6657_() && s instanceof NightCubeHandlerSlot nhs && nhs.canPlaceSilently(stack)) {
                    target = nhs;
                    break;
                }
            }
            if (target == null) {
                if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer sp) {
                    // 类型优先：先找类型匹配的槽位，返回其拒绝码；全无则通用拒绝
                    int errorCode = 5;
                    for (int i = 0; i < 4; i++) {
                        Slot s = this.f_38839_.get(i);
                        if (s instanceof NightCubeHandlerSlot nhs) {
                            int code = nhs.placementErrorCode(stack);
                            if (code != 0) {
                                if (nhs.isTypeMatch(stack)) {
                                    errorCode = code;
                                    break;
                                }
                                if (code != 5) {
                                    errorCode = code;
                                }
                            }
                        }
                    }
                    PacketNightCubeMessage.sendToPlayer(sp, errorCode);
                }
                return ItemStack.f_41583_;
            }
            int targetIndex = this.f_38839_.indexOf(target);
            // Only the single chosen slot is tried.
            if (!this.m_38903_(stack, targetIndex, targetIndex + 1, false)) return ItemStack.f_41583_;
        } else {
            // 方块槽位 → 玩家背包：移动成功后在服务端分发被移出的物品
            ItemStack beforeMove = stack.m_41777_();
            // Targets every player slot from index 4 to the end, with the last argument true; if
            // the move fails, nothing is dispatched.
            if (!this.m_38903_(stack, 4, this.f_38839_.size(), true)) return ItemStack.f_41583_;
            if (!player.m_9236_().m_5776_()) {
                NightCubeContentHandler.dispatchRemovedStack(player, beforeMove);
            }
        }

        // An emptied source slot is set to empty explicitly; otherwise m_6654_ is called on it.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return result;
    }

    @Override
    public boolean m_6875_(Player player) {
        // 服务端容量与配置不符时菜单失效
        if (handler.getFunctionalSlotCount() != Config.NIGHT_CUBE.maxPages.get() * 3 && !player.m_9236_().f_46443_) {
            return false;
        }
        // 物品来源失效时菜单失效
        if (cubeSource != null && !cubeSource.isStillValid(player)) return false;
        return true;
    }

    /**
     * 双击收集时跳过夜灵魂本体所在的槽位。
     */
    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        int cubeSlotIndex = getCubeSlotIndex();
        // Curio-sourced menus get -1 here, so no slot is skipped.
        if (cubeSlotIndex >= 0 && slot.f_40219_ == cubeSlotIndex) return false;
        return super.m_5882_(stack, slot);
    }

    public ItemStack getCubeStack() { return cubeStack; }
    public NightCubeItemHandler getHandler() { return handler; }

    public NightCubeTooltip getCubeTooltip() {
        if (cubeStack.m_41720_() instanceof NightCubeItem nci) {
            return nci.collectTooltip(player, cubeStack, handler);
        }
        return new NightCubeTooltip();
    }

    /**
     * 立即下发解锁快照并广播变化。
     */
    public void syncMask() {
        syncUnlockedToClient();
        this.m_38946_();
    }

    /**
     * Maps the cube's inventory slot to its menu index: hotbar slots 0-8 sit at 31-39 and main
     * slots 9-35 at 4-30. Inventory slot 5 gives 36 and slot 12 gives 7; curios have no menu slot
     * and get -1.
     */
    public int getCubeSlotIndex() {
        if (cubeSource instanceof CubeSource.PlayerInv pi) {
            return pi.slot() < 9 ? 31 + pi.slot() : 4 + (pi.slot() - 9);
        }
        return -1;
    }

    public static boolean isPlayerOpeningMenu(java.util.UUID uuid) {
        return playersWithOpenMenu.contains(uuid);
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Calls on the server that bypass applyClick are refused.
        if (!player.m_9236_().f_46443_ && !acceptingClick) {
            rejectAction();
            return;
        }
        // 忽略对夜灵魂本体所在槽位的点击
        if (slotId == getCubeSlotIndex() && slotId >= 0) return;
        // 阻止 SWAP 到夜灵魂所在的玩家背包槽位
        if (clickType == ClickType.SWAP && cubeSource instanceof CubeSource.PlayerInv pi && button == pi.slot()) {
            return;
        }
        // The flag suppresses per-change reconciles and saves during the parent click. The finally
        // block clears it and reconciles once, even if the click throws.
        processingClick = true;
        try {
            super.m_150399_(slotId, button, clickType, player);
        } finally {
            processingClick = false;
            // 点击完成后一次性触发 reconcile
            reconcileContents();
        }
    }

    /**
     * Adds 27 main slots (inventory 9-35) at menu indices 4-30, then 9 hotbar slots at 31-39;
     * getCubeSlotIndex depends on this order.
     */
    private void addPlayerInventory(Inventory inv) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(inv, col + row * 9 + 9,
                        8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(inv, col, 8 + col * 18, 142));
        }
    }
}

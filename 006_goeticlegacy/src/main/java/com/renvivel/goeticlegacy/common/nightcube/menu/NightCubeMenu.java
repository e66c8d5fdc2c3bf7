package com.renvivel.goeticlegacy.common.nightcube.menu;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.api.CubeSource;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.TheCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.LichHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeMessage;
import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Menu over one Night Cube's item handler. Menu slots 0-2 are paged views of the functional slots,
 * 3 is the sacrifice slot, and 4-39 are the player inventory (27 main slots, then the 9 hotbar
 * slots). The server keeps the masks and the page; the client reads them through syncData.
 */
public class NightCubeMenu extends AbstractContainerMenu {
    // Tracks players who have the Night Cube menu open (server side only).
    private static final Set<UUID> playersWithOpenMenu = ConcurrentHashMap.newKeySet();

    private final NightCubeItemHandler handler;
    private final ItemStack cubeStack;
    private final Player player;
    private final CubeSource cubeSource;

    // Current page (0-indexed)
    private int currentPage = 0;

    // Slot instances (PagedSlots can be remapped to different physical slots)
    private final PagedSlot[] pagedSlots = new PagedSlot[3];
    private SacrificeSlot sacrificeSlot;

    // Sync data: index 0 = current page, index 1 = unlocked slots bitmask
    private final SimpleContainerData syncData = new SimpleContainerData(2);

    /**
     * On the client only the slot int comes over the buffer and isCurio is false, so a negative
     * slot is the only way to select the curios cube here.
     */
    public NightCubeMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        this(id, playerInv, buf.readInt(), false);
    }

    public NightCubeMenu(int id, Inventory playerInv, int slot, boolean isCurio) {
        super(ModMenus.NIGHT_CUBE_MENU.get(), id);
        this.player = playerInv.f_35978_;

        if (!player.m_9236_().f_46443_) {
            playersWithOpenMenu.add(player.m_20148_());
        }

        // Determine cube source
        ItemStack cubeStack;
        // Either the flag or a negative slot selects the curios path. If no cube is equipped
        // there, cubeStack is the empty stack and the handler is built from it.
        if (isCurio || slot < 0) {
            // Cube from Curios slot
            cubeStack = findCubeInCurios(player);
            this.cubeStack = cubeStack;
            this.cubeSource = new CubeSource.CurioSlot(cubeStack);
        } else {
            // Cube from player inventory
            cubeStack = playerInv.m_8020_(slot);
            this.cubeStack = cubeStack;
            this.cubeSource = new CubeSource.PlayerInv(playerInv, slot);
        }

        // The handler is loaded from the stack once. After that it is written back by the
        // listener, by unlockSlot and on close.
        this.handler = NightCubeItem.getHandler(cubeStack);

        if (!player.m_9236_().f_46443_) {
            // The listener is installed only on the server, so client-side slot changes never
            // recompute masks or write NBT.
            handler.setChangeListener((slotIndex, oldStack, newStack) -> {
                // Trigger recalculation when any functional slot becomes non-empty.
                if (slotIndex < NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT && oldStack.m_41619_() && !newStack.m_41619_()) {
                    onContentChanged();
                }
                // Always flush handler state to the item's NBT immediately.
                NightCubeItem.saveHandler(cubeStack, handler);
            });
        }

        // Create functional slots (initially at physical slots 0-2)
        // T1(spellstone) on top at (80,22), T2(scroll) right at (99,60), T3(book) left at (61,60)
        int[] xs = {80, 99, 61};
        int[] ys = {22, 60, 60};
        NightCubeHandlerSlot.CubeSlotType[] types = {
                NightCubeHandlerSlot.CubeSlotType.SPELLSTONE,
                NightCubeHandlerSlot.CubeSlotType.SCROLL,
                NightCubeHandlerSlot.CubeSlotType.BOOK
        };
        for (int i = 0; i < 3; i++) {
            // Logical index i is also the starting physical slot, so page 0 shows physical slots
            // 0-2.
            pagedSlots[i] = new PagedSlot(handler, i, xs[i], ys[i], types[i], player, this);
            this.m_38897_(pagedSlots[i]);
        }

        // Sacrifice slot at (80, 44)
        sacrificeSlot = new SacrificeSlot(handler, NightCubeItemHandler.SACRIFICE_SLOT, 80, 44, player, this);
        // Add order fixes the menu indices: 0-2 paged, 3 sacrifice, 4+ player. Shift-click (index
        // > 3, loops over 0-3) and getCubeSlotIndex rely on it.
        this.m_38897_(sacrificeSlot);

        // Add player inventory slots
        addPlayerInventory(playerInv);

        if (!player.m_9236_().f_46443_) {
            // Bonus slots granted by items already stored in the cube are applied on open, so
            // those slots are usable at once.
            initBonusMask();
        }

        // Initialize sync data
        syncData.m_8050_(0, currentPage);
        syncData.m_8050_(1, handler.getUnlockedSlotsMask());
        // Registered after both values are set, so the first sync carries them.
        this.m_38884_(syncData);
    }

    /**
     * Bonus slots go to the lowest functional slots that are not permanent. Example: permanent
     * 0b0011 and total bonus 2 give bonus mask 0b1100.
     */
    private void initBonusMask() {
        NightCubeContentHandler.SlotEntry[] contents = gatherFunctionalContents();
        int totalBonus = 0;
        for (NightCubeContentHandler.SlotEntry entry : contents) {
            if (entry != null) {
                totalBonus += entry.content().getBonusSlots(entry.stack());
            }
        }
        totalBonus = TheCubeContent.applyBonusBoostIfPresent(contents, totalBonus);
        // The cap at the slot count is an upper bound; the loop below also stops when free slots
        // run out, so fewer may be granted.
        totalBonus = Math.min(totalBonus, NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT);

        int newBonusMask = 0;
        int bonusCount = 0;
        int permanentMask = handler.getPermanentMask();
        for (int i = 0; i < NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT && bonusCount < totalBonus; i++) {
            if ((permanentMask & (1 << i)) == 0) {
                newBonusMask |= (1 << i);
                bonusCount++;
            }
        }
        // applyBonusMaskOnly: set the mask without ejecting items already stored in the cube.
        handler.applyBonusMaskOnly(newBonusMask);

        // Lich bonus slots
        if (Config.NIGHT_CUBE.enableLichBonusSlots.get() && LichHelper.isLich(player)) {
            // This must run after applyBonusMaskOnly, because the lich calculation reads
            // getBonusMask to skip slots already granted.
            int lichMask = calculateLichBonusMaskForInit();
            handler.setLichBonusMask(lichMask);
        }

        syncData.m_8050_(1, handler.getUnlockedSlotsMask());
    }

    /**
     * Lich slots take the lowest slots unused by permanent and bonus masks, up to the configured
     * count. Example: permanent 0b001, bonus 0b010, count 2 give 0b1100. onContentChanged uses it
     * too.
     */
    private int calculateLichBonusMaskForInit() {
        int permanentMask = handler.getPermanentMask();
        int bonusMask = handler.getBonusMask();
        int usedMask = permanentMask | bonusMask;
        int lichMask = 0;
        int lichSlotsGranted = 0;
        int maxLichSlots = Config.NIGHT_CUBE.lichBonusSlotCount.get();
        for (int i = 0; i < NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT && lichSlotsGranted < maxLichSlots; i++) {
            if ((usedMask & (1 << i)) == 0) {
                lichMask |= (1 << i);
                lichSlotsGranted++;
            }
        }
        return lichMask;
    }

    /**
     * Called when a functional slot's content changes.
     * Recalculates bonus slot mask and drops excess items if count decreases.
     */
    void onContentChanged() {
        NightCubeContentHandler.SlotEntry[] contents = gatherFunctionalContents();
        // The bonus mask is recalculated first so the lich mask below is computed against the new
        // bonus mask.
        List<ItemStack> ejected = handler.recalculateBonusMask(contents);

        // Update Lich bonus mask to reflect the new content state
        if (Config.NIGHT_CUBE.enableLichBonusSlots.get() && LichHelper.isLich(player)) {
            int oldLichMask = handler.getLichBonusMask();
            int newLichMask = calculateLichBonusMaskForInit();
            if (oldLichMask != newLichMask) {
                handler.setLichBonusMask(newLichMask);
                // Only slots that lost their lich grant are emptied. Copies go to the ejected list
                // before each slot is cleared.
                int revokedMask = oldLichMask & ~newLichMask;
                if (revokedMask != 0) {
                    for (int i = 0; i < NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT; i++) {
                        if ((revokedMask & (1 << i)) != 0) {
                            ItemStack existing = handler.getStackInSlot(i);
                            if (!existing.m_41619_()) {
                                ejected.add(existing.m_41777_());
                                handler.setStackInSlot(i, ItemStack.f_41583_);
                            }
                        }
                    }
                }
            }
        } else {
            // Lich status lost — remove all lich bonus slots
            int lichMask = handler.getLichBonusMask();
            if (lichMask != 0) {
                for (int i = 0; i < NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT; i++) {
                    if ((lichMask & (1 << i)) != 0) {
                        ItemStack existing = handler.getStackInSlot(i);
                        if (!existing.m_41619_()) {
                            ejected.add(existing.m_41777_());
                            handler.setStackInSlot(i, ItemStack.f_41583_);
                        }
                    }
                }
                handler.setLichBonusMask(0);
            }
        }

        // For ejected items: dispatch the removal (server only),
        // then put them into the player inventory or drop them if full.
        for (ItemStack stack : ejected) {
            if (!player.m_9236_().f_46443_) {
                NightCubeContentHandler.dispatchRemovedStack(player, stack);
            }
            if (!player.m_36356_(stack)) {
                player.m_36176_(stack, false);
            }
        }

        // Update synced unlocked slots mask
        syncData.m_8050_(1, handler.getUnlockedSlotsMask());
        // Bonus slots may have just unlocked — broadcast the change to the client.
        this.m_38946_();

        // If current page no longer exists, clamp it
        int maxPage = handler.getUnlockedPages() - 1;
        if (currentPage > maxPage) {
            setPage(maxPage);
        }
    }

    /**
     * Gathers current contents of all functional slots as SlotEntry array.
     */
    private NightCubeContentHandler.SlotEntry[] gatherFunctionalContents() {
        NightCubeContentHandler.SlotEntry[] result = new NightCubeContentHandler.SlotEntry[NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT];
        for (int i = 0; i < NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT; i++) {
            ItemStack stack = handler.getStackInSlot(i);
            INightCubeContent content = NightCubeContentHandler.getContent(stack);
            if (content != null) {
                result[i] = new NightCubeContentHandler.SlotEntry(content, stack, i);
            }
        }
        return result;
    }

    // ===== Page Navigation =====

    /**
     * Gets the unlocked slots bitmask (from sync data on client, direct on server).
     */
    public int getUnlockedSlotsMask() {
        // The client has no live handler state, so it reads the synced value; the server reads the
        // handler, which may be ahead of syncData.
        return this.player.m_9236_().f_46443_ ? syncData.m_6413_(1) : handler.getUnlockedSlotsMask();
    }

    public boolean isSlotUnlocked(int physicalSlot) {
        int mask = getUnlockedSlotsMask();
        return (mask & (1 << physicalSlot)) != 0;
    }

    public boolean isFullyUnlocked() {
        // On the client, full means every functional bit is set. For example, 9 slots give 511.
        return this.player.m_9236_().f_46443_
                ? getUnlockedSlotsMask() == (1 << NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT) - 1
                : handler.isFullyUnlocked();
    }

    /**
     * Navigates to a specific page.
     * Updates the synced page index, remaps the PagedSlots to the page's physical slots
     * and broadcasts the changes.
     */
    public boolean setPage(int page) {
        // Pages past the highest unlocked slot are refused and nothing changes.
        if (page < 0 || page >= getUnlockedPages()) return false;

        currentPage = page;
        syncData.m_8050_(0, currentPage);

        // Remap PagedSlots to physical slots
        for (int i = 0; i < 3; i++) {
            // A physical slot beyond the handler size becomes -1, which PagedSlot shows as empty
            // and refuses to accept.
            int physicalSlot = NightCubeItemHandler.toPhysicalSlot(currentPage, i);
            if (physicalSlot < handler.getSlots()) {
                pagedSlots[i].setPhysicalSlot(physicalSlot);
            } else {
                pagedSlots[i].setPhysicalSlot(-1);
            }
        }
        // Send updated slot contents to client
        this.m_38946_();

        return true;
    }

    public int getCurrentPage() {
        return this.player.m_9236_().f_46443_ ? syncData.m_6413_(0) : currentPage;
    }

    /**
     * Slot i lies on page i / 3, so the page count follows the highest set bit. Example: only bit
     * 7 set gives 3 pages, and locked gaps below still count.
     */
    public int getUnlockedPages() {
        int mask = getUnlockedSlotsMask();
        // Find highest set bit
        int maxPage = 0;
        for (int i = 0; i < NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT; i++) {
            if ((mask & (1 << i)) != 0) {
                maxPage = Math.max(maxPage, (i / 3) + 1);
            }
        }
        return Math.max(1, maxPage); // At least 1 page
    }

    // ===== Slot Unlocking =====

    /**
     * Unlocks a specific physical slot and updates the sync mask.
     * @return true if slot was successfully unlocked
     */
    public boolean unlockSlot(int physicalSlot) {
        // Both an already-unlocked slot and a refusal by the handler return false.
        if (handler.isSlotUnlocked(physicalSlot)) return false;
        if (!handler.unlockSlot(physicalSlot)) return false;

        syncData.m_8050_(1, handler.getUnlockedSlotsMask());
        this.m_38946_(); // Sync to client
        // Saved here explicitly, besides the listener path, so the unlock is written to the item.
        NightCubeItem.saveHandler(cubeStack, handler);

        // Auto-navigate to the page containing the newly unlocked slot
        int newPage = physicalSlot / 3;
        // Navigation only moves forward. Unlocking a slot on an earlier page keeps the current
        // page.
        if (newPage > currentPage) {
            setPage(newPage);
        }
        return true;
    }

    /**
     * Unlocks the next page.
     */
    public void unlockNextPage() {
        int currentPages = handler.getUnlockedPages();
        if (currentPages >= NightCubeItemHandler.MAX_PAGES) return;

        // Reads the handler's page count, not the synced one, so this is meant for the server-side
        // state.
        handler.setUnlockedPages(currentPages + 1);
        syncData.m_8050_(1, handler.getUnlockedSlotsMask());
        this.m_38946_(); // Sync to client
    }

    // ===== Lifecycle =====

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);

        // Clear the listener so the lambda doesn't keep a stale menu/handler/player reference.
        if (!player.m_9236_().f_46443_) {
            // Only on the server, where the listener was installed and the UUID was added.
            handler.setChangeListener(null);
            playersWithOpenMenu.remove(player.m_20148_());

            // Save handler back immediately. If cubeStack no longer holds the cube,
            // find the same cube in the player's inventory or curios and save there.
            if (cubeStack.m_41720_() instanceof NightCubeItem) {
                NightCubeItem.saveHandler(cubeStack, handler);
            } else {
                ItemStack realStack = findSameNightCubeInPlayer(player);
                if (realStack.m_41720_() instanceof NightCubeItem) {
                    NightCubeItem.saveHandler(realStack, handler);
                }
            }
        }
    }

    // ===== Cube finding =====

    private static ItemStack findCubeInCurios(Player player) {
        return CuriosApi.getCuriosInventory(player).map(inv -> {
            // Search all accessories slots
            for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                ItemStack stack = inv.getEquippedCurios().getStackInSlot(i);
                if (stack.m_41720_() instanceof NightCubeItem) {
                    return stack;
                }
            }
            return ItemStack.f_41583_;
        }).orElse(ItemStack.f_41583_);
    }

    /**
     * Searches the player inventory and curios for the same Night Cube as cubeStack.
     * Falls back to ItemStack.f_41583_ if not found.
     */
    private ItemStack findSameNightCubeInPlayer(Player player) {
        // Search player inventory
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof NightCubeItem && NightCubeItem.isSameNightCube(stack, cubeStack)) {
                return stack;
            }
        }
        // Fallback: search curios
        return CuriosApi.getCuriosInventory(player).map(inv -> {
            for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                ItemStack stack = inv.getEquippedCurios().getStackInSlot(i);
                if (stack.m_41720_() instanceof NightCubeItem && NightCubeItem.isSameNightCube(stack, cubeStack)) {
                    return stack;
                }
            }
            return ItemStack.f_41583_;
        }).orElse(ItemStack.f_41583_);
    }

    // ===== Shift-click =====

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Block shift-clicking the Night Cube stack in the player's inventory
        int cubeSlotIndex = getCubeSlotIndex();
        // The cube's own inventory slot cannot be shift-moved, so the stack backing the handler
        // stays where cubeSource expects it.
        if (cubeSlotIndex >= 0 && index == cubeSlotIndex) {
            return ItemStack.f_41583_;
        }

        Slot slot = this.f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;

        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();

        // Indices 0-3 are the cube's slots; everything above is the player inventory.
        if (index > 3) {
            // Player inventory -> functional slots
            Slot targetSlot = null;
            for (int i = 0; i < 4; i++) {
                Slot s = this.f_38839_.get(i);
                if (!s.m_6657_()) {
                    // Only NightCube-typed slots that accept the stack are targets
                    if (s instanceof NightCubeHandlerSlot hs) {
                        if (hs.canPlaceSilently(stack)) {
                            targetSlot = hs;
                            break;
                        }
                    }
                }
            }

            if (targetSlot == null) {
                // No free slot — send the placement error to the player server-side.
                if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer sp) {
                    // 5 is the default code when no slot reports another. A code of 5 from a
                    // wrong-type slot is ignored so other slots can still supply one.
                    int errorCode = 5;
                    for (int i = 0; i < 4; i++) {
                        Slot s = this.f_38839_.get(i);
                        if (s instanceof NightCubeHandlerSlot hs) {
                            int code = hs.placementErrorCode(stack);
                            if (code != 0) {
                                // Prefer the error of a slot that type-matches the stack.
                                if (hs.isTypeMatch(stack)) {
                                    errorCode = code;  // slot has the right type but error → definitive
                                    break;
                                } else if (code != 5) {
                                    // Other error from a wrong-type slot → use as fallback
                                    errorCode = code;
                                }
                            }
                        }
                    }
                    PacketNightCubeMessage.sendToPlayer(sp, errorCode);
                }
                return ItemStack.f_41583_;
            }

            int slotIndex = this.f_38839_.indexOf(targetSlot);
            // The move is limited to the single chosen slot.
            if (!this.m_38903_(stack, slotIndex, slotIndex + 1, false)) {
                return ItemStack.f_41583_;
            }
        } else {
            // Functional/sacrifice slots -> player inventory
            ItemStack beforeMove = stack.m_41777_();
            if (!this.m_38903_(stack, 4, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
            // Shift-click must dispatch the removal explicitly; server side only.
            if (!player.m_9236_().m_5776_()) {
                NightCubeContentHandler.dispatchRemovedStack(player, beforeMove);
            }
        }

        // An emptied source slot is set to empty; otherwise it is only marked changed.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        return copy;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Let cubeSource validate if it can still reach the cube
        if (cubeSource != null && !cubeSource.isStillValid(player)) {
            return false;
        }
        return true;
    }

    /**
     * Block all click interactions within the specific cube inventory slot.
     * This prevents dragging the cube to unequip, moving it to hotbar, etc.
     */
    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        int cubeSlotIndex = getCubeSlotIndex();
        // Only the slot holding the cube itself is blocked; every other slot falls through to the
        // default.
        if (cubeSlotIndex >= 0 && slot.f_40219_ == cubeSlotIndex) {
            return false;
        }
        return super.m_5882_(stack, slot);
    }

    // ===== Accessors =====

    public ItemStack getCubeStack() { return cubeStack; }
    public NightCubeItemHandler getHandler() { return handler; }

    public NightCubeTooltip getCubeTooltip() {
        if (cubeStack.m_41720_() instanceof NightCubeItem cube) {
            return cube.collectTooltip(player, cubeStack, handler);
        }
        return new NightCubeTooltip();
    }

    public void syncMask() {
        syncData.m_8050_(1, handler.getUnlockedSlotsMask());
        this.m_38946_();
    }

    /** Returns the menu slot index of the Night Cube stack, or -1 if not from player inv */
    public int getCubeSlotIndex() {
        if (cubeSource instanceof CubeSource.PlayerInv pi) {
            // Menu slots 0-3 are the cube's own slots, 4-30 the main rows (inventory 9-35), 31-39 the hotbar
            if (pi.slot() < 9) return 31 + pi.slot();
            if (pi.slot() < 36) return pi.slot() - 5;
        }
        return -1;
    }

    /**
     * Returns true if the given player has a Night Cube menu open (server side only).
     */
    public static boolean isPlayerOpeningMenu(UUID playerUUID) {
        return playersWithOpenMenu.contains(playerUUID);
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Throwing a Night Cube from any slot of this menu is ignored, not just the open one.
        if (clickType == ClickType.THROW && slotId >= 0 && slotId < this.f_38839_.size()) {
            Slot slot = this.f_38839_.get(slotId);
            if (slot.m_6657_() && slot.m_7993_().m_41720_() instanceof NightCubeItem) {
                return;
            }
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    // ===== Player Inventory =====

    private void addPlayerInventory(Inventory inv) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9-35 are the three main rows; indices 0-8 form the hotbar row
                // at y 142.
                this.m_38897_(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(inv, col, 8 + col * 18, 142));
        }
    }
}

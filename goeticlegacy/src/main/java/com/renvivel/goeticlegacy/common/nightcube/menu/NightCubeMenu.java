/*
 * Builds a client-side view of a Night Cube so its stored items can be browsed three physical
 * slots at a time. The private constructor finds the cube in the player inventory or curios and
 * records which slots count as unlocked. It then lays out menu slots in a fixed order: three
 * PagedSlots at indices 0 to 2, one spare slot at 3, then 36 player inventory slots.
 * createClientSession and applySnapshot both fill in unlock state, page and revision, then call
 * bindPage so the three PagedSlots point at the current page. pageRevision guards against older
 * snapshots overwriting newer ones.
 */
package com.renvivel.goeticlegacy.common.nightcube.menu;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.api.CubeSource;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.BitSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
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

    private final NightCubeItemHandler handler;
    private final ItemStack cubeStack;
    private final Player player;
    private final CubeSource cubeSource;

    private int currentPage = 0;
    private final PagedSlot[] pagedSlots = new PagedSlot[3];
    private boolean clientPermanentlyFull;
    private int pageRevision;
    private int clientFullStateRevision = -1;
    private final BitSet clientUnlocked = new BitSet();

    public int getPageRevision() { return pageRevision; }
    public int getClientFullStateRevision() { return clientFullStateRevision; }

    public NightCubeMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        // Reads the buffer in order: an int slot, an int capacity, an int array (with 60 passed as
        // its argument) and a boolean. isCurio is false here, but a negative slot still selects
        // the curios path.
        this(id, playerInv, buf.readInt(), false, buf.readInt(), buf.m_130116_(60), buf.readBoolean());
    }

    public NightCubeMenu(int id, Inventory playerInv, int slot, boolean isCurio) {
        // Capacity -1 selects the handler lookup without a capacity, and the null unlocked array
        // leaves every slot locked.
        this(id, playerInv, slot, isCurio, -1, null, false);
    }

    public static NightCubeMenu createClientSession(Inventory playerInv, int slot, boolean isCurio,
                                                    int capacity, int[] permanent, int[] effective,
                                                    int page, int revision, ItemStack[] contents) {
        return createClientSession(playerInv, slot, isCurio, capacity, permanent, effective,
                page, revision, false, contents);
    }

    public static NightCubeMenu createClientSession(Inventory playerInv, int slot, boolean isCurio,
                                                    int capacity, int[] permanent, int[] effective,
                                                    int page, int revision, boolean permanentlyFull,
                                                    ItemStack[] contents) {
        NightCubeMenu menu = new NightCubeMenu(-1, playerInv, slot, isCurio, capacity, effective,
                permanentlyFull);
        // Null arrays become empty ones. The constructor has already filled clientUnlocked from
        // effective, so only the handler receives permanent.
        menu.handler.applyUnlockSnapshot(permanent == null ? new int[0] : permanent,
                effective == null ? new int[0] : effective);
        // Clamps the requested page into 0..pages-1; for example, page 5 with 2 unlocked pages
        // becomes 1, and -3 becomes 0.
        int safePage = Math.max(0, Math.min(page, Math.max(0, menu.getUnlockedPages() - 1)));
        menu.currentPage = safePage;
        menu.pageRevision = Math.max(0, revision);
        if (contents != null) {
            // Copies at most the handler's slot count; extra entries are ignored and null entries
            // become the empty stack.
            int limit = Math.min(menu.handler.getFunctionalSlotCount(), contents.length);
            for (int i = 0; i < limit; i++) {
                ItemStack stack = contents[i];
                menu.handler.setStackInSlot(i, stack == null ? ItemStack.f_41583_ : stack.m_41777_());
            }
        }
        menu.bindPage();
        // Marks the full contents as matching this revision, as the override of the stack-list
        // update method does further down.
        menu.clientFullStateRevision = menu.pageRevision;
        return menu;
    }

    private NightCubeMenu(int id, Inventory playerInv, int slot, boolean isCurio,
                           int serverCapacity, int[] serverUnlocked,
                           boolean permanentlyFull) {
        super(ModMenus.NIGHT_CUBE_MENU.get(), id);
        this.player = playerInv.f_35978_;
        this.clientPermanentlyFull = permanentlyFull;

        // Throws when the player's level flag is false, which the message calls the server side.
        if (!player.m_9236_().f_46443_) {
            throw new IllegalStateException("NightCubeMenu is a client projection, not a server container");
        }

        if (isCurio || slot < 0) {
            this.cubeStack = findCubeInCurios(player);
            this.cubeSource = new CubeSource.CurioSlot(cubeStack);
        } else {
            this.cubeStack = playerInv.m_8020_(slot);
            this.cubeSource = new CubeSource.PlayerInv(playerInv, slot, cubeStack);
        }
        // A positive capacity from the server selects the capacity overload; zero or negative uses
        // the cube's own lookup.
        this.handler = serverCapacity > 0
                ? NightCubeItem.getHandler(cubeStack, serverCapacity)
                : NightCubeItem.getHandler(cubeStack);
        if (player.m_9236_().f_46443_ && serverUnlocked != null) {
            for (int physical : serverUnlocked) {
                // Indices outside 0..capacity-1 are dropped rather than set in the bitset.
                if (physical >= 0 && physical < handler.getFunctionalSlotCount()) {
                    clientUnlocked.set(physical);
                }
            }
        }

        // Slot i takes xs[i], ys[i] and types[i], so index 0 is the SPELLSTONE slot at (80, 22).
        int[] xs = {80, 99, 61};
        int[] ys = {22, 60, 60};
        NightCubeHandlerSlot.CubeSlotType[] types = {
                NightCubeHandlerSlot.CubeSlotType.SPELLSTONE,
                NightCubeHandlerSlot.CubeSlotType.SCROLL,
                NightCubeHandlerSlot.CubeSlotType.BOOK
        };

        for (int i = 0; i < 3; i++) {
            pagedSlots[i] = new PagedSlot(handler, i, xs[i], ys[i], types[i], player, this);
            this.m_38897_(pagedSlots[i]);
        }

        // This one-slot container is unrelated to the cube but occupies menu index 3, which
        // getCubeSlotIndex relies on when offsetting player slots.
        this.m_38897_(new Slot(new SimpleContainer(1), 0, 80, 44));
        addPlayerInventory(playerInv);
    }

    public int getFunctionalSlotCount() { return handler.getFunctionalSlotCount(); }

    public boolean hasStackInSlot(int physicalSlot) {
        return handler.hasStackInSlot(physicalSlot);
    }

    public boolean isSlotUnlocked(int physicalSlot) {
        return physicalSlot >= 0 && physicalSlot < getFunctionalSlotCount()
                && clientUnlocked.get(physicalSlot);
    }

    public boolean isFullyUnlocked() { return clientPermanentlyFull; }

    /**
     * Points each PagedSlot at currentPage * 3 + i; page 2 maps to physical slots 6, 7 and 8.
     * Indices past capacity become -1 inside PagedSlot.
     */
    private void bindPage() {
        this.m_38951_();
        for (int i = 0; i < 3; i++) {
            pagedSlots[i].setPhysicalSlot(currentPage * 3 + i);
        }
    }

    public int getCurrentPage() { return currentPage; }

    public int getUnlockedPages() { return getClientUnlockedPages(); }

    private int getClientUnlockedPages() {
        int capacity = handler.getFunctionalSlotCount();
        int highest = -1;
        for (int i = 0; i < capacity; i++) {
            if (clientUnlocked.get(i)) {
                highest = i;
            }
        }
        // Page count comes from the highest unlocked index: with {0, 1, 7} unlocked, 7 / 3 + 1
        // gives 3 pages. With none unlocked, -1 / 3 truncates to 0, so the result is 1.
        return Math.max(1, (highest / 3) + 1);
    }

    /**
     * Empty body: the slot, button and ClickType are all ignored.
     */
    @Override
    public void m_150399_(int slot, int button, ClickType clickType, Player player) {
    }

    public void applySnapshot(int containerId, net.minecraft.nbt.CompoundTag tag) {
        if (!player.m_9236_().f_46443_ || containerId != this.f_38840_) {
            return;
        }
        int capacity = tag.m_128451_("StoredCapacity");
        int page = tag.m_128451_("Page");
        int revision = tag.m_128451_("PageRevision");
        // Rejects a snapshot whose capacity differs, whose page falls outside 0..capacity/3-1, or
        // whose revision is older; an equal revision is accepted. With capacity 9, page 3 is
        // refused.
        if (capacity != getFunctionalSlotCount() || page < 0
                || page >= capacity / 3 || revision < pageRevision) {
            return;
        }
        handler.applyUnlockSnapshot(tag.m_128465_("UnlockedSlots"),
                tag.m_128465_("Effective"));
        // The unlock bitset is rebuilt from Effective alone; UnlockedSlots only reaches the
        // handler.
        clientUnlocked.clear();
        for (int physical : tag.m_128465_("Effective")) {
            if (physical >= 0 && physical < capacity) {
                clientUnlocked.set(physical);
            }
        }
        clientPermanentlyFull = tag.m_128471_("PermanentlyFull");
        currentPage = page;
        pageRevision = revision;
        // Rebinds last so the three slots reflect the page just stored.
        bindPage();
    }

    @Override
    public void m_182410_(int stateId, List<ItemStack> stacks, ItemStack carried) {
        // After the base update on the client, the current page revision is recorded as the
        // full-state revision.
        super.m_182410_(stateId, stacks, carried);
        if (player.m_9236_().f_46443_) {
            clientFullStateRevision = pageRevision;
        }
    }

    /**
     * Returns the first NightCubeItem in equipped-curio slot order, or the empty stack when there
     * is no curios inventory or no cube.
     */
    private static ItemStack findCubeInCurios(Player player) {
        return CuriosApi.getCuriosInventory(player)
                .map(inv -> {
                    for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                        ItemStack s = inv.getEquippedCurios().getStackInSlot(i);
                        if (s.m_41720_() instanceof NightCubeItem) return s;
                    }
                    return ItemStack.f_41583_;
                })
                .orElse(ItemStack.f_41583_);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }

    @Override
    public boolean m_6875_(Player player) {
        // Stays open only on the client side and only while the cube source, if any, reports
        // itself still valid.
        return player.m_9236_().f_46443_
                && (cubeSource == null || cubeSource.isStillValid(player));
    }

    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) { return false; }

    public ItemStack getCubeStack() { return cubeStack; }

    public NightCubeItemHandler getHandler() { return handler; }

    public NightCubeTooltip getCubeTooltip() {
        if (cubeStack.m_41720_() instanceof NightCubeItem item) {
            return item.collectTooltip(player, cubeStack, handler);
        }
        // Falls back to an empty tooltip, for example when the curios search found no cube.
        return new NightCubeTooltip();
    }

    public int getCubeSlotIndex() {
        if (cubeSource instanceof CubeSource.PlayerInv playerInv) {
            // Converts the inventory slot to a menu index: hotbar slot 2 gives 31 + 2 = 33, and
            // main slot 12 gives 4 + 12 - 9 = 7. Curio cubes return -1.
            return playerInv.slot() < 9
                    ? 31 + playerInv.slot()
                    : 4 + playerInv.slot() - 9;
        }
        return -1;
    }

    private void addPlayerInventory(Inventory inv) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory slots 9..35 go into three rows at y 84, 102 and 120; col 3, row 1
                // is inventory slot 21 at (62, 102).
                this.m_38897_(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        // Hotbar slots 0..8 go last, at y 142, giving menu indices 31..39.
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(inv, col, 8 + col * 18, 142));
        }
    }
}

package com.renvivel.goeticlegacy.common.nightcube.handler;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.TheCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.util.LichHelper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The internal inventory manager for NightCube.
 * <p>
 * Page count comes from the config; each page has 3 functional slots.
 * Physical Slot = Page * 3 + Offset (0=Spellstone, 1=Scroll, 2=Book)
 * <p>
 * Uses a permanent unlock bitmask for pages obtained through normal
 * progression, plus a transient bonus mask for temporary extra slots
 * granted by bonus content.
 */
public class NightCubeItemHandler extends ItemStackHandler {

    /**
     * Physical slots are laid out page-major, so page p's spellstone, scroll and book sit at p*3,
     * p*3+1 and p*3+2; with 4 pages that is slots 0 to 11.
     */
    public static final int SLOTS_PER_PAGE = 3;

    /** Config-dependent, cached at class load time. */
    public static final int MAX_PAGES = Config.NIGHT_CUBE.maxPages.get();

    /** Total functional slots. */
    public static final int SACRIFICE_SLOT = MAX_PAGES * SLOTS_PER_PAGE;

    /**
     * Masks are built with int shifts, so this count must stay at 31 or below; at 32 or above, 1
     * << i wraps and the full-mask checks stop matching.
     */
    public static final int FUNCTIONAL_SLOT_COUNT = SACRIFICE_SLOT;

    /** Total handler slots (functional + 1 sacrifice). */
    public static final int TOTAL_SLOTS = SACRIFICE_SLOT + 1;

    /**
     * Offsets are 0 to 2 and must stay below SLOTS_PER_PAGE, or toPhysicalSlot spills into the
     * next page.
     */
    public static final int OFFSET_SPELLSTONE = 0;
    public static final int OFFSET_SCROLL = 1;
    public static final int OFFSET_BOOK = 2;

    // ── NBT keys ───────────────────────────────────────────────

    private static final String UNLOCKED_SLOTS_TAG = "UnlockedSlots";
    /**
     * Read only when migrating old saves; serializeNBT never writes it.
     */
    private static final String UNLOCKED_PAGES_TAG = "UnlockedPages"; // legacy
    private static final String UNLOCKED_MASK_TAG = "UnlockedMask";

    // ── State ──────────────────────────────────────────────────

    /**
     * Bitmask of permanently unlocked functional slots.
     * Initialized from the config; modified as slots are unlocked by progression.
     */
    private int permanentMask;

    /**
     * Bitmask of slots temporarily unlocked by bonus content.
     * Recalculated by {@link #recalculateBonusMask} whenever active
     * contents change.
     */
    private int bonusMask = 0;

    /**
     * Bitmask of temporarily unlocked slots granted to a Lich
     * (see {@link LichHelper}).
     * Revoked via {@link #clearLichBonusMask}.
     * Never persisted to NBT.
     */
    private int lichBonusMask = 0;

    /**
     * Null until setChangeListener is called; every notify site checks for null first.
     */
    @Nullable
    private SlotChangeListener changeListener;

    // ── Construction ───────────────────────────────────────────

    public NightCubeItemHandler() {
        // The sacrifice slot is the last index, SACRIFICE_SLOT, and lies outside every mask, so it
        // never counts as unlocked.
        super(TOTAL_SLOTS);
        // Runs before deserializeNBT, so a saved mask replaces this default whenever one is
        // present.
        this.permanentMask = calculateInitialMask();
    }

    private static int calculateInitialMask() {
        int initial = Config.NIGHT_CUBE.initialUnlockedSlots.get();
        // Zero or negative config gives an empty mask; values above the functional count are
        // capped by the loop bound.
        if (initial <= 0) return 0;
        int mask = 0;
        for (int i = 0; i < initial && i < FUNCTIONAL_SLOT_COUNT; i++) {
            mask |= (1 << i);
        }
        return mask;
    }

    // ── Unlock queries ─────────────────────────────────────────

    /**
     * Returns the combined unlock mask: permanent | bonus | lich.
     */
    public int getUnlockedSlotsMask() {
        // A slot is usable if any of the three sources grants it; revoking one source leaves slots
        // still granted by the others.
        return permanentMask | bonusMask | lichBonusMask;
    }

    /**
     * Returns the permanent-only unlock mask.
     */
    public int getPermanentMask() {
        return permanentMask;
    }

    /**
     * Returns the current bonus-only unlock mask.
     */
    public int getBonusMask() {
        return bonusMask;
    }

    public boolean isSlotUnlocked(int physicalSlot) {
        // Out-of-range indexes, including the sacrifice slot, always report locked.
        if (physicalSlot < 0 || physicalSlot >= FUNCTIONAL_SLOT_COUNT) return false;
        return (getUnlockedSlotsMask() & (1 << physicalSlot)) != 0;
    }

    /**
     * Returns {@code true} if the slot is permanently unlocked
     * (not contingent on any bonus content being present).
     */
    public boolean isPermanentlyUnlocked(int physicalSlot) {
        if (physicalSlot < 0 || physicalSlot >= FUNCTIONAL_SLOT_COUNT) return false;
        return (permanentMask & (1 << physicalSlot)) != 0;
    }

    /**
     * Returns {@code true} if all functional slots are permanently unlocked.
     */
    public boolean isFullyUnlocked() {
        // All low FUNCTIONAL_SLOT_COUNT bits set; for example 6 slots gives (1 << 6) - 1 = 63.
        return permanentMask == (1 << FUNCTIONAL_SLOT_COUNT) - 1;
    }

    /**
     * Returns {@code true} if all functional slots are accessible
     * (permanent + bonus combined).
     * <p>
     * If a player is provided and Lich bonus slots are enabled,
     * Lich state is also considered.
     *
     * @param player the player (may be {@code null})
     */
    public boolean isFullyAccessible(@Nullable Player player) {
        // Recomputes the masks from the current stacks without changing any state, so the answer
        // can differ from the stored bonusMask until it is recalculated.
        int totalBonus = 0;
        boolean hasCube = false;
        for (int i = 0; i < FUNCTIONAL_SLOT_COUNT; i++) {
            ItemStack stack = getStackInSlot(i);
            INightCubeContent content = NightCubeContentHandler.getContent(stack);
            if (content != null) {
                totalBonus += content.getBonusSlots(stack);
                if (content instanceof TheCubeContent) {
                    hasCube = true;
                }
            }
        }
        // Own mask (without Lich)
        if (hasCube) {
            // Floor after multiplying; for example 5 bonus slots with a 1.5 multiplier give 7.
            totalBonus = (int) Math.floor(totalBonus
                    * Config.THE_CUBE.contentBoostMultiplier.get());
        }
        totalBonus = Math.min(totalBonus, FUNCTIONAL_SLOT_COUNT);

        int calcBonusMask = 0;
        int bonusCount = 0;
        for (int i = 0; i < FUNCTIONAL_SLOT_COUNT
                && bonusCount < totalBonus; i++) {
            // Bonus slots fill the lowest slots not already permanent; with permanent 0b0111 and 2
            // bonus slots, the mask is 0b11000.
            if ((permanentMask & (1 << i)) == 0) {
                calcBonusMask |= (1 << i);
                bonusCount++;
            }
        }

        // Simulate Lich mask from the player's current state
        int calcLichMask = 0;
        if (player != null
                && Config.NIGHT_CUBE.enableLichBonusSlots.get()
                && LichHelper.isLich(player)) {
            // Lich slots go only to slots that neither the permanent nor the bonus grant already
            // covers, matching how the grants stack.
            int usedMask = permanentMask | calcBonusMask;
            int lichCount = 0;
            int maxLichSlots = Config.NIGHT_CUBE.lichBonusSlotCount.get();
            for (int i = 0; i < FUNCTIONAL_SLOT_COUNT
                    && lichCount < maxLichSlots; i++) {
                if ((usedMask & (1 << i)) == 0) {
                    calcLichMask |= (1 << i);
                    lichCount++;
                }
            }
        }

        int combined = permanentMask | calcBonusMask | calcLichMask;
        return combined == (1 << FUNCTIONAL_SLOT_COUNT) - 1;
    }

    /**
     * Returns the number of distinct pages covered by the combined
     * unlock mask. Minimum 1.
     */
    public int getUnlockedPages() {
        // Counts up to the highest unlocked page, not the number of unlocked pages; a gap still
        // counts, so an unlocked slot 7 alone gives 3.
        int mask = getUnlockedSlotsMask();
        int maxPage = 0;
        for (int i = 0; i < FUNCTIONAL_SLOT_COUNT; i++) {
            if ((mask & (1 << i)) != 0) {
                maxPage = Math.max(maxPage, (i / SLOTS_PER_PAGE) + 1);
            }
        }
        // Reports at least one page even when no slot is unlocked.
        return Math.max(1, maxPage);
    }

    // ── Permanent mask mutation ────────────────────────────────

    /**
     * Unlocks a functional slot in the <b>permanent</b> mask.
     */
    public boolean unlockSlot(int physicalSlot) {
        if (physicalSlot < 0 || physicalSlot >= FUNCTIONAL_SLOT_COUNT) {
            return false;
        }
        // Returns false when nothing changed, including when the slot is only bonus-granted; that
        // slot still becomes permanent on a later call.
        if (isPermanentlyUnlocked(physicalSlot)) return false;
        permanentMask |= (1 << physicalSlot);
        return true;
    }

    /**
     * Sets the permanent mask to cover the first {@code pages} pages.
     */
    public void setUnlockedPages(int pages) {
        // Replaces the mask rather than adding to it, so slots unlocked beyond the first pages are
        // lost; 0 or fewer pages clears everything.
        this.permanentMask = 0;
        for (int i = 0; i < pages * SLOTS_PER_PAGE && i < FUNCTIONAL_SLOT_COUNT; i++) {
            this.permanentMask |= (1 << i);
        }
    }

    // ── Bonus mask management ──────────────────────────────────

    /**
     * Recalculates the transient bonus mask from the current active
     * contents.
     * <p>
     * If any newly revoked slots had items, those items are removed
     * from the handler and returned so the caller can eject them into
     * the world.
     *
     * @param activeContents the active contents with their stacks
     * @return list of ItemStacks that were ejected from revoked slots
     */
    public List<ItemStack> recalculateBonusMask(
            NightCubeContentHandler.SlotEntry[] activeContents) {

        // Sum bonus slots from all active contents
        int totalBonus = 0;
        for (NightCubeContentHandler.SlotEntry se : activeContents) {
            if (se != null) {
                totalBonus += se.content().getBonusSlots(se.stack());
            }
        }

        // Apply The Cube boost
        totalBonus = TheCubeContent.applyBonusBoostIfPresent(
                activeContents, totalBonus);

        // Capped so the fill loop cannot claim more slots than exist.
        totalBonus = Math.min(totalBonus, FUNCTIONAL_SLOT_COUNT);

        // Build new bonus mask (skip permanent bits, fill remaining)
        int newBonusMask = 0;
        int count = 0;
        for (int i = 0; i < FUNCTIONAL_SLOT_COUNT
                && count < totalBonus; i++) {
            if ((permanentMask & (1 << i)) == 0) {
                newBonusMask |= (1 << i);
                count++;
            }
        }

        // Find revoked slots (were in old bonus mask but not new)
        int revokedMask = bonusMask & ~newBonusMask;

        // Eject items from revoked slots
        List<ItemStack> ejected = new ArrayList<>();
        // Only slots leaving the bonus grant are emptied; a slot still reachable through the
        // permanent or Lich mask is emptied too if its bonus bit is dropped.
        if (revokedMask != 0) {
            for (int i = 0; i < FUNCTIONAL_SLOT_COUNT; i++) {
                if ((revokedMask & (1 << i)) != 0) {
                    ItemStack stack = getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        // Copied before the slot is cleared so the returned stack stays
                        // independent of the handler's contents.
                        ejected.add(stack.m_41777_());
                        setStackInSlot(i, ItemStack.f_41583_);
                    }
                }
            }
        }

        // Assigned after ejecting, so the slots were still bonus-granted while being cleared.
        this.bonusMask = newBonusMask;
        return ejected;
    }

    /**
     * Applies a new bonus mask without ejecting items.
     * <p>
     * <b>WARNING:</b> This may cause items in formerly bonus slots
     * to become inaccessible. Prefer {@link #recalculateBonusMask}
     * when eject is needed.
     */
    public void applyBonusMaskOnly(int newBonusMask) {
        this.bonusMask = newBonusMask;
    }

    // ── Lich bonus mask management ───────────────────────────

    /**
     * Applies the Lich bonus mask.
     * <p>
     * Only sets {@link #lichBonusMask}; revocation of previously
     * Lich-granted slots is handled separately by
     * {@link #clearLichBonusMask}.
     *
     * @param newLichBonusMask the bitmask of slots to grant
     */
    public void setLichBonusMask(int newLichBonusMask) {
        this.lichBonusMask = newLichBonusMask;
    }

    /**
     * Returns the current Lich bonus mask.
     */
    public int getLichBonusMask() {
        return lichBonusMask;
    }

    /**
     * Clears the Lich bonus mask.
     * <p>
     * Any items currently stored in formerly Lich-granted slots
     * are discarded.
     */
    public void clearLichBonusMask() {
        // Unlike bonus revocation, these items are deleted rather than returned to the caller.
        int revokedMask = lichBonusMask;
        if (revokedMask != 0) {
            for (int i = 0; i < FUNCTIONAL_SLOT_COUNT; i++) {
                if ((revokedMask & (1 << i)) != 0) {
                    ItemStack stack = getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        setStackInSlot(i, ItemStack.f_41583_);
                        // item is not returned; grant is gone
                    }
                }
            }
        }
        this.lichBonusMask = 0;
    }

    // ── Serialization ──────────────────────────────────────────

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();

        ListTag listTag = new ListTag();
        for (int i = 0; i < getSlots(); i++) {
            ItemStack stack = getStackInSlot(i);
            if (!stack.m_41619_()) {
                CompoundTag slotTag = new CompoundTag();
                slotTag.m_128405_("Slot", i);
                stack.m_41739_(slotTag);
                listTag.add(slotTag);
            }
        }
        // Only non-empty stacks are written; deserializeNBT clears every slot first, so empty ones
        // need no entry.
        nbt.m_128365_("Items", listTag);

        // Save ONLY the permanent mask; bonus mask is transient
        nbt.m_128405_(UNLOCKED_MASK_TAG, permanentMask);
        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        // Permanent mask: modern format or legacy migration
        if (nbt.m_128441_(UNLOCKED_MASK_TAG)) {
            // The modern mask takes priority; when it is present, the legacy page count is
            // ignored.
            this.permanentMask = nbt.m_128451_(UNLOCKED_MASK_TAG);
        } else if (nbt.m_128441_(UNLOCKED_PAGES_TAG)) {
            // Legacy page counts below 1 are raised to 1, so migrated saves keep at least the
            // first page.
            int pages = Math.max(1, nbt.m_128451_(UNLOCKED_PAGES_TAG));
            this.permanentMask = 0;
            for (int i = 0; i < pages * SLOTS_PER_PAGE
                    && i < FUNCTIONAL_SLOT_COUNT; i++) {
                this.permanentMask |= (1 << i);
            }
        } else {
            // Fresh saves: use config default
            this.permanentMask = calculateInitialMask();
        }

        // Reset transient bonus mask
        this.bonusMask = 0;

        // Items (9 = list tag, 10 = compound tag)
        if (nbt.m_128425_("Items", 9)) {
            // Slots are cleared only when an item list is present; without one, the current stacks
            // are kept.
            ListTag listTag = nbt.m_128437_("Items", 10);
            for (int i = 0; i < getSlots(); i++) {
                setStackInSlot(i, ItemStack.f_41583_);
            }
            for (int i = 0; i < listTag.size(); i++) {
                CompoundTag slotTag = listTag.m_128728_(i);
                int slot = slotTag.m_128451_("Slot");
                // Entries outside the current slot count are dropped, for example after maxPages
                // was lowered.
                if (slot >= 0 && slot < getSlots()) {
                    setStackInSlot(slot, ItemStack.m_41712_(slotTag));
                }
            }
        }
    }

    // ── Utilities ──────────────────────────────────────────────

    public static int toPhysicalSlot(int page, int offset) {
        return page * SLOTS_PER_PAGE + offset;
    }

    // ── Change listener ────────────────────────────────────────

    public void setChangeListener(SlotChangeListener listener) {
        this.changeListener = listener;
    }

    @Override
    protected void onContentsChanged(int slot) {
        super.onContentsChanged(slot);
        if (changeListener != null) {
            // The previous stack is not known here, so an empty stack is passed as old.
            changeListener.onSlotChanged(slot, ItemStack.f_41583_,
                    getStackInSlot(slot));
        }
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        // Copy taken before the change so the listener sees the true previous contents.
        ItemStack old = getStackInSlot(slot).m_41777_();
        SlotChangeListener listener = changeListener;
        changeListener = null;
        try {
            super.setStackInSlot(slot, stack);
        } finally {
            changeListener = listener;
        }
        if (changeListener != null) {
            changeListener.onSlotChanged(slot, old, stack);
        }
    }

    @FunctionalInterface
    public interface SlotChangeListener {
        void onSlotChanged(int slot, ItemStack old, ItemStack current);
    }
}

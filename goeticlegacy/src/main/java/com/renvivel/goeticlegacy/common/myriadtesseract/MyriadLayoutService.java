/*
 * Applies server-side edits to the entries stored in a tesseract item's tag: moving or swapping an
 * entry, compacting each owner's storage, and toggling unit or type protection. Every public
 * action first needs an open MyriadTesseractMenu, a MyriadTesseractItem stack, and an expected
 * revision equal to the stored layoutRevision, which rejects requests made against an outdated
 * view. Moves, compaction and unit toggles edit a copy of the stack, resolved through
 * MyriadStorageResolver and EsotericTesseractAdapter; commit then writes the copy's tag back with
 * the revision raised by one.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class MyriadLayoutService {

    public static final String TAG_LAYOUT_REVISION = "layoutRevision";

    private MyriadLayoutService() {
    }

    public enum MoveResult {
        SUCCESS,
        INVALID_SESSION,
        STALE_LAYOUT,
        SAME_POSITION,
        STORAGE_UNAVAILABLE,
        SOURCE_MISSING,
        SAME_FOOTPRINT,
        TARGET_DOES_NOT_FIT
    }

    /**
     * Checks run in the order of the MoveResult values up to SAME_FOOTPRINT, and the first failing
     * check is returned with the stack unchanged. An entry covering the target turns the move into
     * a swap.
     */
    public static MoveResult moveOrSwap(ServerPlayer player, ItemStack stack, MyriadAddress source,
                                        MyriadAddress target, int expectedRevision) {
        if (!validSession(player, stack)) return MoveResult.INVALID_SESSION;
        if (revision(stack) != expectedRevision) return MoveResult.STALE_LAYOUT;
        if (source.equals(target)) return MoveResult.SAME_POSITION;

        // All removals and puts happen on this copy, so an early return leaves the real stack
        // untouched.
        ItemStack working = stack.m_41777_();
        MyriadStorageResolver.Resolved from = MyriadStorageResolver.resolve(working, source);
        MyriadStorageResolver.Resolved to = MyriadStorageResolver.resolve(working, target);
        if (from == null || to == null) return MoveResult.STORAGE_UNAVAILABLE;

        boolean internal = sameOwner(from, to);
        int targetSlot = to.localSlot();
        // Inside one owner both sides share one Resolved, so removals and puts hit the same
        // storage, which is committed once. targetSlot is read first because to.localSlot() would
        // afterwards give the source slot.
        if (internal) to = from;

        EsotericTesseractAdapter.Entry first =
                EsotericTesseractAdapter.covering(from.storage(), from.localSlot());
        EsotericTesseractAdapter.Entry second =
                EsotericTesseractAdapter.covering(to.storage(), targetSlot);
        if (first == null) return MoveResult.SOURCE_MISSING;
        if (second != null && internal && first.key().equals(second.key())) {
            return MoveResult.SAME_FOOTPRINT;
        }

        int firstStart = first.start();
        // A swap places the moved entry at the start of the covering entry, not at the clicked
        // slot.
        int secondStart = second == null ? targetSlot : second.start();
        // Both entries are removed before the fit test, so neither blocks its own new place or the
        // other's.
        from.storage().m_128473_(first.key());
        if (second != null) to.storage().m_128473_(second.key());

        // canFit checks each footprint alone, so within one owner the two new footprints must also
        // not overlap. Moving a width-1 entry at 0 onto a width-2 entry at 1 gives footprints 1..1
        // and 0..1, so the move is rejected.
        if (!EsotericTesseractAdapter.canFit(to.storage(), secondStart, first.width())
                || (second != null && (!EsotericTesseractAdapter.canFit(
                from.storage(), firstStart, second.width())
                || internal && firstStart < secondStart + first.width()
                && secondStart < firstStart + second.width()))) {
            return MoveResult.TARGET_DOES_NOT_FIT;
        }
        put(to.storage(), first.data(), secondStart);
        if (second != null) put(from.storage(), second.data(), firstStart);
        from.commit();
        if (!internal) to.commit();
        commit(stack, working);
        // The selected row and column follow the moved entry: local slot 19 gives row
        // ownerFirstRow + 2 and column 3.
        MyriadStorageResolver.setActiveRow(
                stack, to.ownerFirstRow() + secondStart / 8);
        stack.m_41784_().m_128405_(
                "selectedColumn",
                secondStart % 8);
        player.m_150109_().m_6596_();
        return MoveResult.SUCCESS;
    }

    /** Repacks the entries of the internal owner and each extension owner in first-fit order. */
    public static boolean compact(ServerPlayer player, ItemStack stack, int expectedRevision) {
        if (!validSession(player, stack) || revision(stack) != expectedRevision) return false;
        ItemStack working = stack.m_41777_();
        // Index 0 is resolved first, then 1 to 3; null owners are skipped.
        boolean changed = compactOwner(MyriadStorageResolver.resolveOwner(working, 0));
        for (int i = 0; i < 3; i++) {
            MyriadStorageResolver.Resolved owner =
                    MyriadStorageResolver.resolveOwner(working, i + 1);
            if (owner != null) changed |= compactOwner(owner);
        }
        // When nothing moved, this returns true with no revision bump; false only means the
        // session or revision check failed.
        if (!changed) return true;
        commit(stack, working);
        player.m_150109_().m_6596_();
        return true;
    }

    public static boolean toggleUnitProtection(ServerPlayer player, ItemStack stack,
                                               MyriadAddress address, int expectedRevision) {
        if (!validSession(player, stack) || revision(stack) != expectedRevision) return false;
        ItemStack working = stack.m_41777_();
        MyriadStorageResolver.Resolved resolved =
                MyriadStorageResolver.resolve(working, address);
        if (resolved == null) return false;
        EsotericTesseractAdapter.Entry entry =
                EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot());
        if (entry == null) return false;
        MyriadSanctuaryPolicy.setUnitBlocked(
                entry.data(), !MyriadSanctuaryPolicy.isUnitBlocked(entry.data()));
        resolved.commit();
        commit(stack, working);
        player.m_150109_().m_6596_();
        return true;
    }

    public static boolean toggleTypeProtection(ServerPlayer player, ItemStack stack,
                                               MyriadAddress address, int expectedRevision) {
        if (!validSession(player, stack) || revision(stack) != expectedRevision) return false;
        // Here the entry is read from the stack itself and the blocked type is stored on the
        // stack, so the revision is raised directly instead of through commit.
        MyriadStorageResolver.Resolved resolved =
                MyriadStorageResolver.resolve(stack, address);
        if (resolved == null) return false;
        EsotericTesseractAdapter.Entry entry =
                EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot());
        if (entry == null) return false;
        ResourceLocation type = ResourceLocation.m_135820_(
                entry.data().m_128461_("ServantType"));
        // Types that cannot be parsed, or are not registered entity types, are refused.
        if (type == null || ForgeRegistries.ENTITY_TYPES.getValue(type) == null) return false;
        MyriadSanctuaryPolicy.toggleTypeBlocked(stack, type);
        stack.m_41784_().m_128405_(
                MyriadLayoutService.TAG_LAYOUT_REVISION, revision(stack) + 1);
        player.m_150109_().m_6596_();
        return true;
    }

    public static int revision(ItemStack stack) {
        return stack.m_41784_().m_128451_(TAG_LAYOUT_REVISION);
    }

    private static boolean compactOwner(MyriadStorageResolver.Resolved owner) {
        if (owner == null) return false;
        List<EsotericTesseractAdapter.Entry> entries =
                new ArrayList<>(EsotericTesseractAdapter.entries(owner.storage()));
        // Sorting by start keeps entries in their current order while sliding them toward slot 0.
        // An entry with no fit keeps its stored slot and is not marked occupied.
        entries.sort(Comparator.comparingInt(EsotericTesseractAdapter.Entry::start));
        BitSet occupied = new BitSet();
        boolean changed = false;
        for (EsotericTesseractAdapter.Entry entry : entries) {
            int slot = firstFit(occupied, entry.width());
            if (slot < 0) continue;
            occupied.set(slot, slot + entry.width());
            if (slot != entry.start()) {
                entry.data().m_128405_("GLMyriadLocalSlot", slot);
                changed = true;
            }
        }
        if (changed) owner.commit();
        return changed;
    }

    private static int firstFit(BitSet occupied, int width) {
        int capacity = MyriadStorageResolver.ownerCapacity();
        if (width == capacity) return occupied.isEmpty() ? 0 : -1;
        for (int slot = 0; slot < capacity; slot++) {
            if (!EsotericTesseractAdapter.validFootprint(slot, width)) continue;
            int nextSet = occupied.nextSetBit(slot);
            // A start fits when the next occupied slot is at or past its end. With slots 0 and 1
            // taken and width 2, starts 0 and 1 fail and 2 is the first candidate.
            if (nextSet < 0 || nextSet >= slot + width) return slot;
        }
        return -1;
    }

    private static void put(CompoundTag storage, CompoundTag itemData, int localSlot) {
        CompoundTag copy = itemData.m_6426_();
        copy.m_128405_("GLMyriadLocalSlot", localSlot);
        storage.m_128365_(EsotericTesseractAdapter.nextKey(storage), copy);
    }

    private static boolean validSession(ServerPlayer player, ItemStack stack) {
        return player.f_36096_ instanceof MyriadTesseractMenu
                && stack.m_41720_() instanceof MyriadTesseractItem;
    }

    private static boolean sameOwner(MyriadStorageResolver.Resolved a, MyriadStorageResolver.Resolved b) {
        return a.internal() == b.internal()
                && (a.internal() || a.extensionIndex() == b.extensionIndex());
    }

    private static void commit(ItemStack target, ItemStack working) {
        CompoundTag tag = working.m_41784_();
        // The new revision counts from the real stack, and the whole copied tag replaces the
        // stack's tag before the active row is normalised.
        tag.m_128405_(TAG_LAYOUT_REVISION, revision(target) + 1);
        target.m_41751_(tag.m_6426_());
        MyriadStorageResolver.normalizeActiveRow(target);
    }
}

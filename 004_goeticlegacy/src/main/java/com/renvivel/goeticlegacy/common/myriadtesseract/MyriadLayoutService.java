/*
 * Each public action first checks that the player's open menu is a MyriadTesseractMenu and that
 * the stack is a Myriad item, and compares the caller's revision with the stack's.
 * MyriadStorageResolver maps addresses to an owner's storage tag and slot, on a copy of the stack.
 * The private commit step copies that tag back with the revision raised by one, then normalizes
 * the active row. Callers then sync servant metadata and mark the inventory changed so the client
 * sees the new layout.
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

/**
 * Server-side layout operations on a Myriad Tesseract. Layout changes are made on a
 * copy of the stack and committed at once; the layout revision rejects stale menu actions.
 */
public final class MyriadLayoutService {
    public static final String TAG_LAYOUT_REVISION = "layoutRevision";

    private MyriadLayoutService() {}

    public enum MoveResult { SUCCESS, INVALID_SESSION, STALE_LAYOUT, SAME_POSITION, STORAGE_UNAVAILABLE, SOURCE_MISSING, SAME_FOOTPRINT, TARGET_DOES_NOT_FIT }

    /**
     * Checks run in a fixed order, and the first one that fails names the result. No check touches
     * the live stack except migration.
     */
    public static MoveResult moveOrSwap(ServerPlayer player, ItemStack myriad, MyriadAddress source, MyriadAddress destination, int expectedRevision) {
        if (!validSession(player, myriad)) return MoveResult.INVALID_SESSION;
        MyriadServantStorage.ensureMigrated(player.m_284548_(), myriad);
        if (revision(myriad) != expectedRevision) return MoveResult.STALE_LAYOUT;
        if (source.equals(destination)) return MoveResult.SAME_POSITION;

        // Every edit lands on this copy, so any failure below leaves the live stack as it was.
        ItemStack work = myriad.m_41777_();
        MyriadStorageResolver.Resolved src = MyriadStorageResolver.resolve(work, source);
        MyriadStorageResolver.Resolved dst = MyriadStorageResolver.resolve(work, destination);
        if (src == null || dst == null) return MoveResult.STORAGE_UNAVAILABLE;
        boolean sameOwner = sameOwner(src,dst);
        EsotericTesseractAdapter.Entry left = EsotericTesseractAdapter.covering(src.storage(), src.localSlot());
        if (left == null) return MoveResult.SOURCE_MISSING;
        Relocation moved = relocate(src.storage(), sameOwner ? src.storage() : dst.storage(),
                MyriadStorageResolver.ownerCapacity(), dst.localSlot(), left);
        if (moved.result() != MoveResult.SUCCESS) return moved.result();
        // Resolved owners are written into the copy first; only then is the copy's tag moved onto
        // the live stack.
        src.commit();
        if (!sameOwner) dst.commit();
        commit(myriad, work);
        // Rows are 8 slots wide. Example: a destination start of 13 selects the owner's first row
        // plus 1, and column 5.
        MyriadStorageResolver.setActiveRow(myriad, dst.ownerFirstRow() + moved.destinationStart() / 8);
        myriad.m_41784_().m_128405_("selectedColumn",
                moved.destinationStart() % 8);
        MyriadServantStorage.syncMetadata(player.m_284548_(), myriad);
        player.m_150109_().m_6596_();
        return MoveResult.SUCCESS;
    }

    /**
     * destinationStart is where the moved entry starts, or would have started if the move had been
     * refused.
     */
    record Relocation(MoveResult result, int destinationStart) {}

    /** Moves an entry, or swaps it with the entry at the drop slot, once both are checked to fit. */
    static Relocation relocate(CompoundTag sourceStorage, CompoundTag destinationStorage,
                               int capacity, int dropSlot, EsotericTesseractAdapter.Entry left) {
        // Finds the entry covering the drop slot; if one exists, the move becomes a swap.
        EsotericTesseractAdapter.Entry right = EsotericTesseractAdapter.covering(destinationStorage, capacity, dropSlot);
        // Dropping an entry onto itself inside the same storage does nothing.
        if (right != null && sourceStorage == destinationStorage && left.key().equals(right.key())) {
            return new Relocation(MoveResult.SAME_FOOTPRINT, right.start());
        }
        // In a swap, the moved entry takes the other entry's start rather than the drop slot.
        // Example: dropping on slot 6 of an entry spanning 4-7 gives 4.
        int destinationStart = right == null ? dropSlot : right.start();
        CompoundTag sourceAfter = sourceStorage.m_6426_();
        // For a single storage, one trial copy holds both removals, so each fit check sees the
        // other entry gone.
        CompoundTag destinationAfter = sourceStorage == destinationStorage ? sourceAfter : destinationStorage.m_6426_();
        sourceAfter.m_128473_(left.key());
        if (right != null) destinationAfter.m_128473_(right.key());
        // The moved entry must fit at its new start. In a swap, the other entry must also fit at
        // the old start. In one storage, the two new spans must not overlap. Example: left at 0
        // with width 2 and right at 2 with width 4 gives new spans 2-3 and 0-3, which overlap, so
        // the move is refused.
        if (!EsotericTesseractAdapter.canFit(destinationAfter, capacity, destinationStart, left.width())
                || right != null && (!EsotericTesseractAdapter.canFit(sourceAfter, capacity, left.start(), right.width())
                        || sourceAfter == destinationAfter && destinationStart < left.start() + right.width()
                                && left.start() < destinationStart + left.width())) {
            return new Relocation(MoveResult.TARGET_DOES_NOT_FIT, destinationStart);
        }
        // The real tags change only after every check has passed.
        sourceStorage.m_128473_(left.key());
        if (right != null) destinationStorage.m_128473_(right.key());
        put(destinationStorage, left.data(), destinationStart);
        if (right != null) put(sourceStorage, right.data(), left.start());
        return new Relocation(MoveResult.SUCCESS, destinationStart);
    }

    /**
     * Compacts the internal owner (index 0) and extension owners 1-3, skipping absent ones. It
     * returns true without committing or raising the revision when nothing moved.
     */
    public static boolean compact(ServerPlayer player, ItemStack myriad, int expectedRevision) {
        if (!validSession(player, myriad) || revision(myriad) != expectedRevision) return false;
        MyriadServantStorage.ensureMigrated(player.m_284548_(), myriad);
        ItemStack work = myriad.m_41777_();
        boolean changed = compactOwner(MyriadStorageResolver.resolveOwner(work,0));
        for (int i=0;i<3;i++) {
            MyriadStorageResolver.Resolved owner = MyriadStorageResolver.resolveOwner(work,i+1);
            if (owner != null) changed |= compactOwner(owner);
        }
        if (!changed) return true;
        commit(myriad, work);
        MyriadServantStorage.syncMetadata(player.m_284548_(), myriad);
        player.m_150109_().m_6596_();
        return true;
    }

    /**
     * Flips the block flag of the entry covering the address; the commit raises the revision.
     */
    public static boolean toggleUnitProtection(ServerPlayer player, ItemStack myriad, MyriadAddress address, int expectedRevision) {
        if (!validSession(player, myriad) || revision(myriad) != expectedRevision) return false;
        MyriadServantStorage.ensureMigrated(player.m_284548_(), myriad);
        ItemStack work = myriad.m_41777_();
        MyriadStorageResolver.Resolved owner = MyriadStorageResolver.resolve(work,address);
        if (owner == null) return false;
        EsotericTesseractAdapter.Entry entry = EsotericTesseractAdapter.covering(owner.storage(),owner.localSlot());
        if (entry == null) return false;
        MyriadSanctuaryPolicy.setUnitBlocked(entry.data(), !MyriadSanctuaryPolicy.isUnitBlocked(entry.data()));
        owner.commit();
        commit(myriad, work);
        MyriadServantStorage.syncMetadata(player.m_284548_(), myriad);
        player.m_150109_().m_6596_();
        return true;
    }

    /**
     * Unlike the other actions, this one edits the live stack directly and raises the revision
     * itself. The entry's type must parse and be a registered entity type.
     */
    public static boolean toggleTypeProtection(ServerPlayer player, ItemStack myriad, MyriadAddress address, int expectedRevision) {
        if (!validSession(player, myriad) || revision(myriad) != expectedRevision) return false;
        MyriadStorageResolver.Resolved owner = MyriadStorageResolver.resolve(myriad,address);
        if (owner == null) return false;
        EsotericTesseractAdapter.Entry entry = EsotericTesseractAdapter.covering(owner.storage(),owner.localSlot());
        if (entry == null) return false;
        ResourceLocation type = ResourceLocation.m_135820_(entry.data().m_128461_("ServantType"));
        if (type == null || ForgeRegistries.ENTITY_TYPES.getValue(type) == null) return false;
        MyriadSanctuaryPolicy.toggleTypeBlocked(myriad, type);
        myriad.m_41784_().m_128405_(TAG_LAYOUT_REVISION, revision(myriad) + 1);
        player.m_150109_().m_6596_();
        return true;
    }

    public static int revision(ItemStack myriad) { return myriad.m_41784_().m_128451_(TAG_LAYOUT_REVISION); }

    /**
     * Greedy packing: entries are visited in start order and each one is placed at the lowest free
     * start that validFootprint allows. Entries with no fit are skipped and keep their slot. Only
     * moved entries get a new GLMyriadLocalSlot.
     */
    private static boolean compactOwner(MyriadStorageResolver.Resolved owner) {
        if (owner == null) return false;
        List<EsotericTesseractAdapter.Entry> entries = new ArrayList<>(EsotericTesseractAdapter.entries(owner.storage()));
        entries.sort(Comparator.comparingInt(EsotericTesseractAdapter.Entry::start));
        BitSet occupied = new BitSet();
        boolean changed = false;
        for (EsotericTesseractAdapter.Entry entry : entries) {
            int start = firstFit(occupied, entry.width());
            if (start < 0) continue;
            occupied.set(start, start + entry.width());
            if (start != entry.start()) {
                entry.data().m_128405_("GLMyriadLocalSlot", start);
                changed = true;
            }
        }
        if (changed) owner.commit();
        return changed;
    }

    private static int firstFit(BitSet occupied, int width) {
        int capacity = MyriadStorageResolver.ownerCapacity();
        // An entry as wide as the whole owner fits only in an empty owner, at 0.
        if (width == capacity) return occupied.isEmpty() ? 0 : -1;
        for (int start=0;start<capacity;start++) {
            if (!EsotericTesseractAdapter.validFootprint(start,width)) continue;
            int next = occupied.nextSetBit(start);
            // A start fits when no occupied slot falls within start to start+width-1.
            if (next < 0 || next >= start + width) return start;
        }
        return -1;
    }

    private static void put(CompoundTag storage, CompoundTag data, int start) {
        // The copy gets its new local slot and is stored under a fresh key from nextKey, so it
        // never replaces an existing entry.
        CompoundTag copy = data.m_6426_(); copy.m_128405_("GLMyriadLocalSlot", start);
        storage.m_128365_(EsotericTesseractAdapter.nextKey(storage), copy);
    }
    private static boolean validSession(ServerPlayer player, ItemStack myriad) {
        return player.f_36096_ instanceof MyriadTesseractMenu && myriad.m_41720_() instanceof MyriadTesseractItem;
    }
    private static boolean sameOwner(MyriadStorageResolver.Resolved first, MyriadStorageResolver.Resolved second) {
        // Two internal resolves share an owner; two extension resolves share one only when their
        // extension index is the same.
        return first.internal() == second.internal()
                && (first.internal() || first.extensionIndex() == second.extensionIndex());
    }
    private static void commit(ItemStack myriad, ItemStack work) {
        CompoundTag root = work.m_41784_();
        // The new revision is one above the live stack's, which the caller has just checked
        // against expectedRevision.
        root.m_128405_(TAG_LAYOUT_REVISION, revision(myriad) + 1);
        myriad.m_41751_(root.m_6426_());
        MyriadStorageResolver.normalizeActiveRow(myriad);
    }
}

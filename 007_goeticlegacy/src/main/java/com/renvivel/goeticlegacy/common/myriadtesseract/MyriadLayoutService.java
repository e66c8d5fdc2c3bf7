/*
 * Applies layout edits requested from an open Myriad tesseract menu to the held item's NBT. These
 * edits move or swap servant entries, compact each storage owner, and toggle unit or type
 * protection. Each public edit first checks the session and compares the caller's expected
 * revision with the stored layout revision, so an edit built from an out-of-date view is refused.
 * Storage edits run on a copy of the stack through resolved storages. Only after every check
 * passes is the copy's tag written back with the revision raised by one, metadata synced and the
 * inventory marked changed.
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

/** Server-side layout edits for the Myriad tesseract, guarded by a layout revision. */
public final class MyriadLayoutService {
    /**
     * Counter kept in the item tag. Every successful edit raises it by one, and callers must send
     * back the value they last saw.
     */
    public static final String TAG_LAYOUT_REVISION = "layoutRevision";

    private MyriadLayoutService() {}

    /**
     * Each failure value names the first check that stopped a move. moveOrSwap tests them in the
     * order session, revision, position, storage, source, then the fit checks in relocate.
     */
    public enum MoveResult { SUCCESS, INVALID_SESSION, STALE_LAYOUT, SAME_POSITION, STORAGE_UNAVAILABLE, SOURCE_MISSING, SAME_FOOTPRINT, TARGET_DOES_NOT_FIT }

    /**
     * Returns the first failing check. The held stack is written only on SUCCESS, through commit,
     * which replaces its tag with the edited copy's.
     */
    public static MoveResult moveOrSwap(ServerPlayer player, ItemStack stack, MyriadAddress source, MyriadAddress target, int expectedRevision) {
        if (!validSession(player, stack)) return MoveResult.INVALID_SESSION;
        MyriadServantStorage.ensureMigrated(player.serverLevel(), stack);
        if (revision(stack) != expectedRevision) return MoveResult.STALE_LAYOUT;
        if (source.equals(target)) return MoveResult.SAME_POSITION;

        // Resolution and relocation work on this copy, so every early return leaves the held
        // stack's tag as it was.
        ItemStack working = stack.copy();
        MyriadStorageResolver.Resolved src = MyriadStorageResolver.resolve(working, source);
        MyriadStorageResolver.Resolved dst = MyriadStorageResolver.resolve(working, target);
        if (src == null || dst == null) return MoveResult.STORAGE_UNAVAILABLE;

        // Same owner means both addresses land in one storage tag. relocate then gets that tag
        // twice, and a single commit covers it.
        boolean same = sameOwner(src, dst);
        // The target resolves to the covering footprint when replacing, or to the
        // exact cell when inserting into empty space.
        EsotericTesseractAdapter.Entry sourceEntry = EsotericTesseractAdapter.covering(src.storage(), src.localSlot());
        if (sourceEntry == null) return MoveResult.SOURCE_MISSING;
        Relocation relocation = relocate(src.storage(), same ? src.storage() : dst.storage(), MyriadStorageResolver.ownerCapacity(), dst.localSlot(), sourceEntry);

        if (relocation.result() != MoveResult.SUCCESS) return relocation.result();
        src.commit();
        if (!same) dst.commit();
        commit(stack, working);
        // Selects the moved entry, with 8 cells per row. Example: destinationStart 19 in an owner
        // whose first row is 4 gives row 6 and column 3.
        MyriadStorageResolver.setActiveRow(stack, dst.ownerFirstRow() + relocation.destinationStart() / 8);
        stack.getOrCreateTag().putInt("selectedColumn", relocation.destinationStart() % 8);
        MyriadServantStorage.syncMetadata(player.serverLevel(), stack);
        player.getInventory().setChanged();
        return MoveResult.SUCCESS;
    }

    /**
     * Outcome of relocate, plus the start cell where the moved entry was or would have been
     * placed.
     */
    record Relocation(MoveResult result, int destinationStart) {}

    /** Moves or swaps an entry after checking both placements on copies of the storages. */
    static Relocation relocate(CompoundTag source, CompoundTag destination, int capacity, int destinationSlot, EsotericTesseractAdapter.Entry sourceEntry) {
        EsotericTesseractAdapter.Entry destinationEntry = EsotericTesseractAdapter.covering(destination, capacity, destinationSlot);
        // Targeting any cell of the entry's own footprint in the same storage changes nothing.
        if (destinationEntry != null && source == destination && sourceEntry.key().equals(destinationEntry.key())) return new Relocation(MoveResult.SAME_FOOTPRINT, destinationEntry.start());
        // A replacement anchors at the covered entry's start; an empty cell anchors at the clicked
        // cell.
        int destinationStart = destinationEntry == null ? destinationSlot : destinationEntry.start();
        CompoundTag sourceProbe = source.copy(); CompoundTag destinationProbe = source == destination ? sourceProbe : destination.copy();
        sourceProbe.remove(sourceEntry.key());
        if (destinationEntry != null) destinationProbe.remove(destinationEntry.key());
        if (!EsotericTesseractAdapter.canFit(destinationProbe, capacity, destinationStart, sourceEntry.width()))
            return new Relocation(MoveResult.TARGET_DOES_NOT_FIT, destinationStart);
        put(destinationProbe, sourceEntry.data(), destinationStart);
        if (destinationEntry != null && !EsotericTesseractAdapter.canFit(sourceProbe, capacity, sourceEntry.start(), destinationEntry.width()))
            return new Relocation(MoveResult.TARGET_DOES_NOT_FIT, destinationStart);
        // The real edit mirrors the probe sequence: remove both, place the source, then place the
        // displaced entry at the source's old start.
        source.remove(sourceEntry.key());
        if (destinationEntry != null) destination.remove(destinationEntry.key());
        put(destination, sourceEntry.data(), destinationStart);
        if (destinationEntry != null) put(source, destinationEntry.data(), sourceEntry.start());
        return new Relocation(MoveResult.SUCCESS, destinationStart);
    }

    /**
     * Returns false only for a bad session or a stale revision. Otherwise it returns true, even
     * when nothing moved, and in that case the revision stays unchanged.
     */
    public static boolean compact(ServerPlayer player, ItemStack stack, int expectedRevision) {
        if (!validSession(player, stack) || revision(stack) != expectedRevision) return false;
        MyriadServantStorage.ensureMigrated(player.serverLevel(), stack);
        ItemStack working = stack.copy();
        // Owner 0 is packed first, then owners 1 to 3 wherever resolveOwner finds one. Each owner
        // is packed on its own.
        boolean changed = compactOwner(MyriadStorageResolver.resolveOwner(working, 0));
        for (int i = 0; i < 3; i++) {
            MyriadStorageResolver.Resolved owner = MyriadStorageResolver.resolveOwner(working, i + 1);
            if (owner != null) changed |= compactOwner(owner);
        }
        if (!changed) return true;
        commit(stack, working);
        MyriadServantStorage.syncMetadata(player.serverLevel(), stack);
        player.getInventory().setChanged();
        return true;
    }

    public static boolean toggleUnitProtection(ServerPlayer player, ItemStack stack, MyriadAddress address, int expectedRevision) {
        // Needs an awakened item on top of a valid session and a current revision.
        if (!validSession(player, stack) || !MyriadAwakening.isAwakened(stack) || revision(stack) != expectedRevision) return false;
        MyriadServantStorage.ensureMigrated(player.serverLevel(), stack);
        ItemStack working = stack.copy();
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(working, address);
        if (resolved == null) return false;
        EsotericTesseractAdapter.Entry entry = EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot());
        if (entry == null) return false;
        // Flips the blocked flag inside the entry's own data, which lives in the working copy
        // until commit.
        MyriadSanctuaryPolicy.setUnitBlocked(entry.data(), !MyriadSanctuaryPolicy.isUnitBlocked(entry.data()));
        resolved.commit();
        commit(stack, working);
        MyriadServantStorage.syncMetadata(player.serverLevel(), stack);
        player.getInventory().setChanged();
        return true;
    }

    public static boolean toggleTypeProtection(ServerPlayer player, ItemStack stack, MyriadAddress address, int expectedRevision) {
        if (!validSession(player, stack) || !MyriadAwakening.isAwakened(stack) || revision(stack) != expectedRevision) return false;
        // Works on the held stack directly. The rule goes into the item's policy rather than into
        // a storage entry, so no working copy or commit is used.
        MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(stack, address);
        if (resolved == null) return false;
        EsotericTesseractAdapter.Entry entry = EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot());
        if (entry == null) return false;
        // An unparseable ServantType, or one that names no registered entity type, refuses the
        // toggle.
        ResourceLocation type = ResourceLocation.tryParse(entry.data().getString("ServantType"));
        if (type == null || !ForgeRegistries.ENTITY_TYPES.containsKey(type)) return false;
        MyriadSanctuaryPolicy.toggleTypeBlocked(stack, type);
        // The revision is raised here directly, since commit is not used on this path.
        stack.getOrCreateTag().putInt(TAG_LAYOUT_REVISION, revision(stack) + 1);
        player.getInventory().setChanged();
        return true;
    }

    /** Removes an existing type rule from the protection policy. */
    public static boolean removeTypeProtectionRule(ServerPlayer player, ItemStack stack, ResourceLocation type, int expectedRevision) {
        // The contains check makes the toggle below a removal, never an addition.
        if (!validSession(player, stack) || !MyriadAwakening.isAwakened(stack) || revision(stack) != expectedRevision
                || !MyriadSanctuaryPolicy.typeBlacklist(stack).contains(type)) return false;
        MyriadSanctuaryPolicy.toggleTypeBlocked(stack, type); // Existing rule ⇒ remove.
        stack.getOrCreateTag().putInt(TAG_LAYOUT_REVISION, expectedRevision + 1);
        player.getInventory().setChanged();
        return true;
    }

    /**
     * getOrCreateTag adds an empty tag when none exists, and an absent revision reads as 0.
     */
    public static int revision(ItemStack stack) { return stack.getOrCreateTag().getInt(TAG_LAYOUT_REVISION); }

    /**
     * Greedy first-fit packing: entries in start order each take the lowest start that firstFit
     * accepts, and only changed slot indices are written. Example: two width-1 entries at starts 3
     * and 8 become 0 and 1. Returns whether any entry moved, and commits the owner only then.
     */
    private static boolean compactOwner(MyriadStorageResolver.Resolved owner) {
        if (owner == null) return false;
        List<EsotericTesseractAdapter.Entry> entries = new ArrayList<>(EsotericTesseractAdapter.entries(owner.storage()));
        entries.sort(Comparator.comparingInt(EsotericTesseractAdapter.Entry::start));
        BitSet occupied = new BitSet(); boolean changed = false;
        for (EsotericTesseractAdapter.Entry entry : entries) {
            int target = firstFit(occupied, entry.width());
            if (target < 0) continue; // Nothing fits: the entry keeps its slot.
            occupied.set(target, target + entry.width());
            if (target != entry.start()) { entry.data().putInt("GLMyriadLocalSlot", target); changed = true; }
        }
        if (changed) owner.commit();
        return changed;
    }

    /**
     * Scans starts from 0 and returns the first one that validFootprint accepts whose range
     * [start, start+width) holds no occupied bit, or -1 if there is none. A full-capacity entry
     * fits only at 0, and only when nothing is occupied yet.
     */
    private static int firstFit(BitSet occupied, int width) {
        int capacity = MyriadStorageResolver.ownerCapacity();
        if (width == capacity) return occupied.isEmpty() ? 0 : -1;
        for (int start = 0; start < capacity; start++) if (EsotericTesseractAdapter.validFootprint(start, width) && (occupied.nextSetBit(start) < 0 || occupied.nextSetBit(start) >= start + width)) return start;
        return -1;
    }

    /**
     * Stores a copy of the entry data under a fresh key from nextKey, with GLMyriadLocalSlot set
     * to start. An entry's position is therefore read from that field rather than from its key.
     */
    private static void put(CompoundTag storage, CompoundTag original, int start) {
        CompoundTag copy = original.copy(); copy.putInt("GLMyriadLocalSlot", start); storage.put(EsotericTesseractAdapter.nextKey(storage), copy);
    }

    /**
     * Allows an edit only while no shelter is running and the player's open menu is a still-valid
     * MyriadTesseractMenu whose myriad is this exact stack object.
     */
    private static boolean validSession(ServerPlayer player, ItemStack stack) {
        return !MyriadSanctuaryEvents.isShelterInProgress(stack)
                && player.containerMenu instanceof MyriadTesseractMenu menu
                && menu.stillValid(player) && menu.myriad() == stack && stack.getItem() instanceof MyriadTesseractItem;
    }

    /**
     * True when both are internal, or both are extensions with the same index.
     */
    private static boolean sameOwner(MyriadStorageResolver.Resolved first, MyriadStorageResolver.Resolved second) {
        return first.internal() == second.internal() && (first.internal() || first.extensionIndex() == second.extensionIndex());
    }

    /**
     * Sets the revision to the held stack's revision plus one, copies the working tag onto the
     * held stack, then lets the resolver normalize the active row.
     */
    private static void commit(ItemStack stack, ItemStack working) { CompoundTag tag = working.getOrCreateTag(); tag.putInt(TAG_LAYOUT_REVISION, revision(stack) + 1); stack.setTag(tag.copy()); MyriadStorageResolver.normalizeActiveRow(stack); }
}

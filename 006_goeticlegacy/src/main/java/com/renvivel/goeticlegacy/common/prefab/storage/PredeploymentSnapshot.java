/*
 * Records what occupies every position of a PlacementPlan before a deployment, and later decodes
 * that record against the same plan. capture writes a tag with a kind marker, a format version and
 * one entry per planned block, in plan order, holding the source index, the packed position, the
 * block state and any block entity data. expectedStates and restoreEntries both demand an exact
 * match with the plan: the same entry count, and for each index the same source index and world
 * position. So the plan used for reading must list the same blocks in the same order as at
 * capture.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PredeploymentSnapshot {
    /**
     * Together with FORMAT_VERSION, this marker is what isSnapshot checks before any snapshot is
     * decoded.
     */
    private static final String KIND = "goeticlegacy:predeployment_snapshot";
    private static final int FORMAT_VERSION = 1;

    private PredeploymentSnapshot() {}

    public static CompoundTag capture(ServerLevel level, PlacementPlan plan) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(plan, "plan");
        CompoundTag root = new CompoundTag();
        root.m_128359_("Kind", KIND);
        root.m_128405_("FormatVersion", FORMAT_VERSION);
        ListTag entries = new ListTag();
        for (PlannedBlock planned : plan.blocks()) {
            BlockPos pos = planned.worldPos();
            // Unloaded positions are recorded with a fixed default block state instead of being
            // read from the level, and they carry no block entity data.
            boolean loaded = level.m_46805_(pos);
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("SourceIndex", planned.sourceIndex());
            // Positions are stored as a packed long, and the readers decode it back to compare
            // with the plan's world position.
            entry.m_128356_("Pos", pos.m_121878_());
            entry.m_128365_("State", NbtUtils.m_129202_(loaded ? level.m_8055_(pos) : Blocks.f_50016_.m_49966_()));
            if (loaded) {
                BlockEntity blockEntity = level.m_7702_(pos);
                // The BlockEntity key exists only where a block entity was present, and
                // restoreEntries uses its presence to decide between a tag and null.
                if (blockEntity != null) entry.m_128365_("BlockEntity", blockEntity.m_187481_());
            }
            entries.add(entry);
        }
        root.m_128365_("Entries", entries);
        return root;
    }

    /**
     * All positions are checked before capture starts, so an unloaded chunk fails the call without
     * producing a partial or defaulted snapshot.
     */
    public static CompoundTag captureLoaded(ServerLevel level, PlacementPlan plan) {
        for (PlannedBlock planned : plan.blocks()) {
            if (!level.m_46805_(planned.worldPos())) {
                throw new IllegalStateException("chunk is not loaded for snapshot: " + planned.worldPos());
            }
        }
        return capture(level, plan);
    }

    public static List<BlockState> expectedStates(CompoundTag snapshot, PlacementPlan plan, HolderGetter<Block> blocks) {
        requireFormat(snapshot);
        ListTag entries = snapshot.m_128437_("Entries", 10);
        // A count mismatch means the plan changed since capture, and indexing entries by plan
        // position would then pair the wrong blocks.
        if (entries.size() != plan.blocks().size()) throw new IllegalArgumentException("Snapshot block count does not match plan");
        List<BlockState> result = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            PlannedBlock planned = plan.blocks().get(i);
            // Each index must agree on both source index and position. For example, a plan
            // reordered so block 7 now sits at index 3 is rejected, rather than silently expecting
            // the wrong state.
            if (entry.m_128451_("SourceIndex") != planned.sourceIndex()
                    || !BlockPos.m_122022_(entry.m_128454_("Pos")).equals(planned.worldPos())) {
                throw new IllegalArgumentException("Snapshot entry " + i + " does not match plan");
            }
            // States are decoded through the caller's block lookup, so the result depends on which
            // blocks that lookup can resolve.
            result.add(NbtUtils.m_247651_(blocks, entry.m_128469_("State")));
        }
        return List.copyOf(result);
    }

    public static List<RestoreEntry> restoreEntries(
            CompoundTag snapshot,
            PlacementPlan plan,
            HolderGetter<Block> blocks
    ) {
        requireFormat(snapshot);
        ListTag entries = snapshot.m_128437_("Entries", 10);
        if (entries.size() != plan.blocks().size()) throw new IllegalArgumentException("Snapshot block count does not match plan");
        List<RestoreEntry> result = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            PlannedBlock planned = plan.blocks().get(i);
            BlockPos pos = BlockPos.m_122022_(entry.m_128454_("Pos"));
            if (entry.m_128451_("SourceIndex") != planned.sourceIndex() || !pos.equals(planned.worldPos())) {
                throw new IllegalArgumentException("Snapshot entry " + i + " does not match plan");
            }
            result.add(new RestoreEntry(
                    pos,
                    NbtUtils.m_247651_(blocks, entry.m_128469_("State")),
                    entry.m_128425_("BlockEntity", 10) ? entry.m_128469_("BlockEntity").m_6426_() : null));
        }
        return List.copyOf(result);
    }

    /** A captured block entry; the block entity NBT is copied on the way in and out. */
    public record RestoreEntry(BlockPos position, BlockState state, @Nullable CompoundTag blockEntityNbt) {
        /**
         * Position and state are mandatory. Only the block entity tag may be null, which marks an
         * entry captured without a block entity.
         */
        public RestoreEntry {
            Objects.requireNonNull(position);
            Objects.requireNonNull(state);
            blockEntityNbt = blockEntityNbt == null ? null : blockEntityNbt.m_6426_();
        }

        @Override
        public CompoundTag blockEntityNbt() {
            // Each call returns a new copy, so changes made to the returned tag do not reach the
            // record.
            return blockEntityNbt == null ? null : blockEntityNbt.m_6426_();
        }
    }

    public static boolean isSnapshot(CompoundTag tag) {
        // A null tag, a different kind, or any other format version all count as not a snapshot.
        // The version must match exactly.
        return tag != null && KIND.equals(tag.m_128461_("Kind")) && tag.m_128451_("FormatVersion") == FORMAT_VERSION;
    }

    private static void requireFormat(CompoundTag tag) {
        if (!isSnapshot(tag)) throw new IllegalArgumentException("Unsupported predeployment snapshot");
    }
}

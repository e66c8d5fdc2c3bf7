/*
 * Records what currently stands at each position of a placement plan so later code can check or
 * undo a prefab placement, and reads those records back. capture walks plan.blocks() in order and
 * writes one entry per planned block into a tagged, versioned compound. captureLoaded adds an
 * all-positions-loaded precondition in front of capture. expectedStates and restoreEntries both
 * require a tag accepted by isSnapshot and the same plan it was captured from. They rebuild block
 * states through AmethystRuinBlockMigration and the given block lookup; restoreEntries also
 * returns any saved block entity data as RestoreEntry records.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.block.ruins.AmethystRuinBlockMigration;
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

/** Block/blockentity truth captured before any prefab structure mutation. */
public final class PredeploymentSnapshot {
    /**
     * KIND and FORMAT_VERSION are written into every captured tag and compared exactly by
     * isSnapshot, so a tag carrying any other kind or version is refused by both readers.
     */
    private static final String KIND = "goeticlegacy:predeployment_snapshot";
    private static final int FORMAT_VERSION = 1;

    private PredeploymentSnapshot() {}

    public static CompoundTag capture(ServerLevel level, PlacementPlan plan) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(plan, "plan");
        CompoundTag out = new CompoundTag();
        out.m_128359_("Kind", KIND);
        out.m_128405_("FormatVersion", FORMAT_VERSION);
        ListTag entries = new ListTag();
        for (PlannedBlock block : plan.blocks()) {
            BlockPos position = block.worldPos();
            // An unloaded position is not loaded here; its entry gets the default state of a fixed
            // block and never a block entity tag, so only captureLoaded guarantees real world data
            // for every entry.
            boolean loaded = level.m_46805_(position);
            CompoundTag entry = new CompoundTag();
            // SourceIndex and Pos are stored so the readers can confirm that entry i still belongs
            // to plan block i.
            entry.m_128405_("SourceIndex", block.sourceIndex());
            entry.m_128356_("Pos", position.m_121878_());
            entry.m_128365_("State", NbtUtils.m_129202_(loaded ? level.m_8055_(position) : Blocks.f_50016_.m_49966_()));
            if (loaded) {
                BlockEntity blockEntity = level.m_7702_(position);
                if (blockEntity != null) {
                    entry.m_128365_("BlockEntity", blockEntity.m_187481_());
                }
            }
            entries.add(entry);
        }
        out.m_128365_("Entries", entries);
        return out;
    }

    /** Captures only when every planned position is already loaded. */
    public static CompoundTag captureLoaded(ServerLevel level, PlacementPlan plan) {
        // Every position is checked before anything is captured, so a missing chunk throws (naming
        // the first unloaded position) and no partial snapshot is returned.
        for (PlannedBlock block : plan.blocks()) {
            if (!level.m_46805_(block.worldPos())) {
                throw new IllegalStateException("chunk is not loaded for snapshot: " + block.worldPos());
            }
        }
        return capture(level, plan);
    }

    /**
     * Returns one block state per plan block, in plan order, without touching block entity data.
     */
    public static List<BlockState> expectedStates(CompoundTag snapshot, PlacementPlan plan, HolderGetter<Block> blockLookup) {
        requireFormat(snapshot);
        ListTag entries = snapshot.m_128437_("Entries", 10);
        // Entries are matched to plan blocks by index, so a snapshot taken from a different or
        // reordered plan is rejected here or by the per-entry check below.
        if (entries.size() != plan.blocks().size()) {
            throw new IllegalArgumentException("Snapshot block count does not match plan");
        }
        List<BlockState> out = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            PlannedBlock planned = plan.blocks().get(i);
            // Both the source index and the packed position must equal plan block i; for example
            // an entry with SourceIndex 3000042 facing a plan block with index 3000043 throws with
            // entry i in the message.
            if (entry.m_128451_("SourceIndex") != planned.sourceIndex()
                    || !BlockPos.m_122022_(entry.m_128454_("Pos")).equals(planned.worldPos())) {
                throw new IllegalArgumentException("Snapshot entry " + i + " does not match plan");
            }
            // The stored state tag goes through AmethystRuinBlockMigration before it is resolved
            // with blockLookup, so older ruin block ids in saved snapshots are read through the
            // same remap the compiler applies to templates.
            out.add(NbtUtils.m_247651_(blockLookup, AmethystRuinBlockMigration.remapBlockStateTag(entry.m_128469_("State"))));
        }
        return List.copyOf(out);
    }

    public static List<RestoreEntry> restoreEntries(CompoundTag snapshot, PlacementPlan plan, HolderGetter<Block> blockLookup) {
        requireFormat(snapshot);
        ListTag entries = snapshot.m_128437_("Entries", 10);
        if (entries.size() != plan.blocks().size()) {
            throw new IllegalArgumentException("Snapshot block count does not match plan");
        }
        List<RestoreEntry> out = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            PlannedBlock planned = plan.blocks().get(i);
            BlockPos pos = BlockPos.m_122022_(entry.m_128454_("Pos"));
            if (entry.m_128451_("SourceIndex") != planned.sourceIndex() || !pos.equals(planned.worldPos())) {
                throw new IllegalArgumentException("Snapshot entry " + i + " does not match plan");
            }
            out.add(new RestoreEntry(
                    pos,
                    NbtUtils.m_247651_(blockLookup, AmethystRuinBlockMigration.remapBlockStateTag(entry.m_128469_("State"))),
                    entry.m_128425_("BlockEntity", 10) ? entry.m_128469_("BlockEntity").m_6426_() : null
            ));
        }
        return List.copyOf(out);
    }

    /**
     * The constructor and the accessor both pass a non-null tag through m_6426_, so null stays
     * null and callers never receive the stored field itself.
     */
    public record RestoreEntry(BlockPos position, BlockState state, @Nullable CompoundTag blockEntityNbt) {
        public RestoreEntry {
            Objects.requireNonNull(position);
            Objects.requireNonNull(state);
            blockEntityNbt = blockEntityNbt == null ? null : blockEntityNbt.m_6426_();
        }

        @Override
        public CompoundTag blockEntityNbt() {
            return blockEntityNbt == null ? null : blockEntityNbt.m_6426_();
        }
    }

    /**
     * A null tag, a missing or different Kind, or any FormatVersion other than 1 all give false.
     */
    public static boolean isSnapshot(CompoundTag tag) {
        return tag != null && KIND.equals(tag.m_128461_("Kind")) && tag.m_128451_("FormatVersion") == FORMAT_VERSION;
    }

    private static void requireFormat(CompoundTag tag) {
        if (!isSnapshot(tag)) {
            throw new IllegalArgumentException("Unsupported predeployment snapshot");
        }
    }
}

/*
 * Scans the positions of a scope baseline's bounding box in bounded slices that resume from the
 * record's cursor. Each slice's non-air blocks are stored as a blob part, with a palette and any
 * block entity data. A call starts at the cursor and stops at the position limit, at the deadline,
 * or at a permission or admission refusal. It then returns the advanced record and, when a refusal
 * stopped it, a non-empty permissionWait text. step runs the same scan with no permission or
 * admission checks.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.request.PrefabClaimProtection;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.structure.ImportCancellation;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Bounded resume-safe block scans for scope baselines.
 */
public final class ScopeBaselineScanner {
    private ScopeBaselineScanner() {}

    /**
     * An empty permissionWait means the scan stopped for no refusal, or was not run at all.
     */
    public record ScanResult(ScopeBaselineRecord record, String permissionWait) {}

    @FunctionalInterface
    public interface PositionCheck {
        String check(BlockPos position, BlockState state) throws IOException;
    }

    public static ScopeBaselineRecord step(ServerLevel level, ScopeBaselineRecord record,
                                           int maximumPositions, long deadline,
                                           StructureBlobStore blobs) throws IOException {
        return scan(level, record, maximumPositions, deadline, blobs, null).record();
    }

    public static ScanResult scan(ServerLevel level, ScopeBaselineRecord record,
                                  int maximumPositions, long deadline,
                                  StructureBlobStore blobs,
                                  UUID permissionActor) throws IOException {
        return scan(level, record, maximumPositions, deadline, blobs, permissionActor, null);
    }

    public static ScanResult scan(ServerLevel level, ScopeBaselineRecord record,
                                  int maximumPositions, long deadline,
                                  StructureBlobStore blobs,
                                  UUID permissionActor,
                                  PositionCheck admissionCheck) throws IOException {
        if (record.complete()) return new ScanResult(record, "");
        // When the record's chunk is not loaded, the record is returned unchanged so a later call
        // can retry.
        if (!level.m_7232_(record.chunk().f_45578_, record.chunk().f_45579_)) {
            return new ScanResult(record, "");
        }
        int start = record.cursor();
        // At least one position is attempted even if maximumPositions is zero or negative, and the
        // limit never passes totalPositions.
        int limit = Math.min(record.totalPositions(), start + Math.max(1, maximumPositions));
        int end = start;
        ListTag blocks = new ListTag();
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        String permissionWait = "";
        // The first index runs regardless of the deadline, so each call advances by at least one
        // position unless a check refuses it.
        for (int index = start; index < limit && (index <= start
                || System.nanoTime() < deadline); index++) {
            setPosition(record, index, position);
            if (permissionActor != null) {
                var permission = PrefabClaimProtection.checkAreaPosition(
                        permissionActor, level, position);
                // A refusal breaks before end moves past this index, so the same position is
                // checked again on the next call.
                if (!permission.allowed()) {
                    permissionWait = permission.provider() + ": " + permission.detail();
                    break;
                }
            }
            BlockState state = level.m_8055_(position);
            // For permission scans, a negative m_60800_ result is reported as an unbreakable
            // block, except on retract placeholders.
            if (permissionActor != null
                    && state.m_60734_() != ModBlocks.RETRACT_PLACEHOLDER.get()
                    && state.m_60800_(level, position) < 0.0F) {
                permissionWait = "minecraft: unbreakable block at "
                        + position.m_123344_();
                break;
            }
            if (admissionCheck != null) {
                permissionWait = admissionCheck.check(position, state);
                if (!permissionWait.isEmpty()) {
                    break;
                }
            }
            // Positions where m_60795_ is true are not stored, but they still advance the cursor
            // through end.
            if (!state.m_60795_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128356_("Pos", position.m_121878_());
                // Palette indices are given in first-seen order, and the LinkedHashMap keeps that
                // order, so the palette list written below matches these indices.
                entry.m_128405_("State", palette.computeIfAbsent(state, ignored -> palette.size()));
                BlockEntity blockEntity = level.m_7702_(position);
                if (blockEntity != null) entry.m_128365_("BlockEntity", blockEntity.m_187481_());
                blocks.add(entry);
            }
            end = index + 1;
        }
        // A slice with no stored blocks advances the record without writing a blob. Cancellation
        // is checked before that commit.
        if (blocks.isEmpty()) {
            if (end == start) return new ScanResult(record, permissionWait);
            ImportCancellation.check();
            return new ScanResult(record.scannedEmpty(end), permissionWait);
        }
        ListTag paletteNbt = new ListTag();
        for (BlockState state : palette.keySet()) paletteNbt.add(NbtUtils.m_129202_(state));
        // Start is inclusive and End exclusive, matching the cursor range this part covers.
        CompoundTag part = new CompoundTag();
        part.m_128405_("FormatVersion", 1);
        part.m_128405_("Start", start);
        part.m_128405_("End", end);
        part.m_128365_("Palette", paletteNbt);
        part.m_128365_("Entries", blocks);
        return new ScanResult(record.append(blobs.put(part), end), permissionWait);
    }

    /**
     * Maps a linear index with y varying fastest, then z, then x, offset from the box corner.
     * Example: height 4 and depth 3 put index 17 at x = 1, z = 1, y = 1.
     */
    private static void setPosition(ScopeBaselineRecord record, int index,
                                    BlockPos.MutableBlockPos target) {
        BoundingBox box = record.bounds();
        int height = box.m_71057_();
        int depth = box.m_71058_();
        int x = index / (height * depth);
        int remainder = index % (height * depth);
        int z = remainder / height;
        int y = remainder % height;
        target.m_122178_(box.m_162395_() + x, box.m_162396_() + y, box.m_162398_() + z);
    }
}

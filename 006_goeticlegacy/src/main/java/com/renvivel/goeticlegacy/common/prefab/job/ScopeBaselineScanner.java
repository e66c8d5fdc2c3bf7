/*
 * Splits a bounding box into a flat sequence of positions and records, a slice at a time, which
 * non-air block states (and block entity data) sit there. Each call to step resumes at the
 * record's cursor, stops at the position budget or the deadline, and writes the slice to the blob
 * store as one part holding its own palette and entries. The record then gains the part's blob
 * reference and the new cursor through append.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class ScopeBaselineScanner {
    private ScopeBaselineScanner() {
    }

    public static ScopeBaselineRecord step(ServerLevel level, ScopeBaselineRecord record, int positionBudget, long deadlineNanos,
                                           StructureBlobStore blobs) throws IOException {
        // A finished record, or one whose chunk fails the level check below, comes back unchanged
        // so the caller can simply try again later.
        if (record.complete()) {
            return record;
        }
        if (!level.m_7232_(record.chunk().f_45578_, record.chunk().f_45579_)) {
            return record;
        }
        int start = record.cursor();
        // The budget is raised to at least one and the limit is capped at the total; for example
        // cursor 140, budget 64 and 150 positions gives a limit of 150.
        int limit = Math.min(record.totalPositions(), start + Math.max(1, positionBudget));
        int end = start;
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        ListTag entries = new ListTag();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int index = start; index < limit; index++) {
            // The deadline is not checked for the first index, so each call that has positions
            // left scans at least one.
            if (index > start && System.nanoTime() >= deadlineNanos) {
                break;
            }
            setPosition(record, index, position);
            BlockState state = level.m_8055_(position);
            // Positions whose state passes m_60795_ get no entry, but the cursor still moves past
            // them.
            if (!state.m_60795_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128356_("Pos", position.m_121878_());
                // computeIfAbsent reads the map size before inserting, so indices follow
                // first-seen order; stone, dirt, stone stores 0, 1, 0, and the insertion-ordered
                // map keeps the Palette list in that same order.
                entry.m_128405_("State", palette.computeIfAbsent(state, ignored -> palette.size()));
                BlockEntity blockEntity = level.m_7702_(position);
                if (blockEntity != null) {
                    entry.m_128365_("BlockEntity", blockEntity.m_187481_());
                }
                entries.add(entry);
            }
            end = index + 1;
        }
        // Nothing is stored when no position was scanned, so no empty part is ever written.
        if (end == start) {
            return record;
        }
        CompoundTag part = new CompoundTag();
        part.m_128405_("FormatVersion", 1);
        // Start and End give the half-open range of sequence indices this part covers.
        part.m_128405_("Start", start);
        part.m_128405_("End", end);
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette.keySet()) {
            paletteTag.add(NbtUtils.m_129202_(state));
        }
        part.m_128365_("Palette", paletteTag);
        part.m_128365_("Entries", entries);
        StructureRef.Blob ref = blobs.put(part);
        return record.append(ref, end);
    }

    // Positions are ordered with Y varying fastest, then Z, then X.
    private static void setPosition(ScopeBaselineRecord record, int index, BlockPos.MutableBlockPos target) {
        BoundingBox bounds = record.bounds();
        int sizeY = bounds.m_71057_();
        int sizeZ = bounds.m_71058_();
        // For a box with Y size 4 and Z size 3, index 17 gives x offset 17/12 = 1, remainder 5, z
        // offset 5/4 = 1 and y offset 5%4 = 1.
        int xOffset = index / (sizeY * sizeZ);
        int remainder = index % (sizeY * sizeZ);
        int zOffset = remainder / sizeY;
        int yOffset = remainder % sizeY;
        target.m_122178_(bounds.m_162395_() + xOffset, bounds.m_162396_() + yOffset, bounds.m_162398_() + zOffset);
    }
}

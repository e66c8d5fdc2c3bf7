/*
 * Carries a finished preview: its bounds, quality, simplified flag, voxel list, optional
 * statistics and the initial-loot flag.
 */
package com.renvivel.goeticlegacy.common.prefab.preview;

import java.util.List;

import javax.annotation.Nullable;

public record StructurePreviewData(
        short sizeX,
        short sizeY,
        short sizeZ,
        StructurePreviewQuality quality,
        boolean simplified,
        List<StructurePreviewData.BlockInfo> blocks,
        @Nullable StructureBlockStats stats,
        boolean initialLootDisabled) {

    public record BlockInfo(short x, short y, short z, int blockStateId) {}

    /**
     * The shorter constructors default stats to null and initialLootDisabled to false.
     */
    public StructurePreviewData(
            short sizeX,
            short sizeY,
            short sizeZ,
            StructurePreviewQuality quality,
            boolean simplified,
            List<BlockInfo> blocks) {
        this(sizeX, sizeY, sizeZ, quality, simplified, blocks, null, false);
    }

    public StructurePreviewData(
            short sizeX,
            short sizeY,
            short sizeZ,
            StructurePreviewQuality quality,
            boolean simplified,
            List<BlockInfo> blocks,
            @Nullable StructureBlockStats stats) {
        this(sizeX, sizeY, sizeZ, quality, simplified, blocks, stats, false);
    }

    public StructurePreviewData {
        // Copying the list means later changes to the caller's list never reach the record, and
        // List.copyOf rejects null elements.
        blocks = List.copyOf(blocks);
    }
}

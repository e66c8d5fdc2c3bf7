/*
 * Preview quality levels, each with the block budget given to the voxel generator; only VIEWER
 * also gets statistics.
 */
package com.renvivel.goeticlegacy.common.prefab.preview;

public enum StructurePreviewQuality {
    THUMBNAIL(6_000),
    VIEWER(30_000);

    private final int blockBudget;

    StructurePreviewQuality(int blockBudget) {
        this.blockBudget = blockBudget;
    }

    public int blockBudget() {
        return blockBudget;
    }
}

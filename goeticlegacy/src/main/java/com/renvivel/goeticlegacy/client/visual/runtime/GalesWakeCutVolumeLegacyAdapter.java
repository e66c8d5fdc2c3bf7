/*
 * Presents the twelve-bit region masks of cut cells through legacy batches indexed 0 to 2, each
 * owning four of the bits. split pairs every cell with every batch of the event in a CellView.
 * Each view takes its local region from the batch and its outside bits from the global region
 * masked by the batch's outside mask. accepts then tests a candidate region against both parts,
 * and ownerBatch maps a region to a batch number from 0 to 2.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Splits the global twelve-cut regions into three legacy batches of four cuts each. */
final class GalesWakeCutVolumeLegacyAdapter {
    /** One global cut volume as seen by one legacy batch. */
    record CellView(int batchIndex, int globalRegion, int localRegion, int outsideMask,
            int outsideRegion, GalesWakeCutVolumeCellGeometry.Cell source) {
        /**
         * Rejects indexes outside 0..2, since batch n owns bits 4n to 4n + 3 of the twelve-bit
         * mask.
         */
        CellView {
            if (batchIndex < 0 || batchIndex >= 3) {
                throw new IllegalArgumentException("batch index out of range");
            }
            Objects.requireNonNull(source, "source");
            // A valid global region uses only the low twelve bits (0 to 0xfff).
            if (globalRegion < 0 || (globalRegion & ~0xfff) != 0) {
                throw new IllegalArgumentException("global region is not a twelve-cut mask");
            }
            if (localRegion < 0 || localRegion >= 16) {
                throw new IllegalArgumentException("local region is not a four-cut mask");
            }
            // outsideRegion must equal exactly the global region's bits under outsideMask.
            if (outsideRegion != (globalRegion & outsideMask)) {
                throw new IllegalArgumentException("outside region does not match global region");
            }
        }

        /** Returns true when the candidate region matches this view's outside bits and this batch's local bits. */
        boolean accepts(int candidateRegion) {
            if (candidateRegion < 0 || (candidateRegion & ~0xfff) != 0) {
                return false;
            }
            // For batch 1 the mask is 0xF0, so a candidate passes only if its bits 4 to 7 equal
            // localRegion and its outside bits equal outsideRegion.
            int localMask = 15 << (batchIndex * 4);
            return (candidateRegion & outsideMask) == outsideRegion
                    && (candidateRegion & localMask) == (localRegion << (batchIndex * 4));
        }
    }

    record BatchView(GalesWakeCutEvent.LegacyBatch batch, List<CellView> cells) {
        BatchView {
            Objects.requireNonNull(batch, "batch");
            // The cell list is copied, so later changes to the caller's list do not reach this
            // view.
            cells = List.copyOf(cells);
            for (CellView cell : cells) {
                if (cell.batchIndex() != batch.index()) {
                    throw new IllegalArgumentException("cell belongs to another batch");
                }
            }
        }
    }

    private GalesWakeCutVolumeLegacyAdapter() {
    }

    /** Picks the owning batch by folding the three four-bit groups of the region together. */
    static int ownerBatch(int globalRegion) {
        if (globalRegion < 0 || (globalRegion & ~0xfff) != 0) {
            throw new IllegalArgumentException("global region is not a twelve-cut mask");
        }
        // For example, 0x123 folds to 0x131 after the 4-bit shift and then to 0x130 = 304, and 304
        // mod 3 = 1.
        int folded = globalRegion;
        folded ^= folded >>> 4;
        folded ^= folded >>> 8;
        return Math.floorMod(folded, 3);
    }

    /**
     * Every cell appears once in every batch's view, in input order; the returned list holds one
     * BatchView per legacy batch of the event and cannot be modified.
     */
    static List<BatchView> split(GalesWakeCutEvent event, List<GalesWakeCutVolumeCellGeometry.Cell> cells) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(cells, "cells");
        List<BatchView> result = new ArrayList<>(3);
        for (GalesWakeCutEvent.LegacyBatch batch : event.legacyBatches()) {
            List<CellView> views = new ArrayList<>(cells.size());
            for (GalesWakeCutVolumeCellGeometry.Cell source : cells) {
                int globalRegion = source.region();
                // The batch supplies the local region; a value outside 0..15 makes CellView throw.
                int localRegion = batch.localRegion(globalRegion);
                int outsideMask = batch.outsideMask();
                views.add(new CellView(batch.index(), globalRegion, localRegion,
                        outsideMask, globalRegion & outsideMask, source));
            }
            result.add(new BatchView(batch, views));
        }
        return List.copyOf(result);
    }

    /**
     * Builds all the batch views and returns one of them; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    static BatchView split(GalesWakeCutEvent event,
            List<GalesWakeCutVolumeCellGeometry.Cell> cells, int batchIndex) {
        return split(event, cells).get(batchIndex);
    }
}

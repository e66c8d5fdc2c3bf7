package com.renvivel.goeticlegacy.common.prefab.archive;

/**
 * One row of the personal archive as sent to the client. recordId is the blueprint or design
 * UUID that mutations and exports name; dimensions is the size text ("5 × 3 × 7", empty when
 * unknown); artifactStatus is the export state of the row's named file, or the rarity of a
 * design; unavailableReason and mutationUnavailableReason are translation key suffixes, empty
 * when the action is allowed.
 */
public record BlueprintArchiveEntry(
        BlueprintArchiveCategory category,
        String recordId,
        String blueprintId,
        String displayName,
        String status,
        String dimension,
        boolean exportable,
        String unavailableReason,
        String dimensions,
        String artifactStatus,
        String contentId,
        boolean design,
        long revision,
        boolean renamable,
        boolean archiveMutable,
        String mutationUnavailableReason) {
}

package com.renvivel.goeticlegacy.common.prefab.catalog;

import java.nio.file.Path;
import java.util.Objects;

import net.minecraft.core.Vec3i;

/**
 * One catalog entry. structurePath points at the frozen, hash-named copy of the file; format is
 * "nbt" or "schematic"; contentHash is the SHA-256 of that file ("" when it could not be read).
 */
public record TemplateDescriptor(TemplateId id, Path structurePath, String format, TemplateMetadata metadata,
                                 Vec3i size, String contentHash, CatalogStatus status) {
    public TemplateDescriptor {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(structurePath, "structurePath");
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(metadata, "metadata");
        Objects.requireNonNull(size, "size");
        Objects.requireNonNull(contentHash, "contentHash");
        Objects.requireNonNull(status, "status");
    }

    public boolean isAvailable() {
        return status == CatalogStatus.AVAILABLE;
    }
}

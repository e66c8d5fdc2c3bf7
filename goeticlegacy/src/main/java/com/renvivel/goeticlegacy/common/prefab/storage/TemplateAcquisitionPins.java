/*
 * Records, for each carrier UUID, which template id, content hash and format were chosen, as one
 * NBT file per carrier in a directory beside the blob store. remember writes a pin only when none
 * exists, so the first recorded choice stays fixed for that carrier. load returns null for an
 * absent file and throws IOException for a file that exists but has the wrong version or invalid
 * fields.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateId;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Durable links from a carrier item to the exact template pinned for it.
 */
final class TemplateAcquisitionPins {
    private final Path directory;

    TemplateAcquisitionPins(StructureBlobStore blobs) {
        // Resolved as a sibling of the blob directory, so each blob store location has its own set
        // of pins.
        this.directory = blobs.directory().resolveSibling("template_acquisition_pins");
    }

    boolean contains(UUID carrierId) {
        return Files.isRegularFile(directory.resolve(carrierId + ".nbt"));
    }

    @Nullable
    Pin load(UUID carrierId) throws IOException {
        Path path = directory.resolve(carrierId + ".nbt");
        if (!Files.exists(path)) {
            return null;
        }
        try {
            CompoundTag tag = NbtIo.m_128937_(path.toFile());
            // Only version 1 is accepted; unlike StructureImportIndex, a version mismatch here is
            // an error, not a miss.
            if (tag == null || tag.m_128451_("FormatVersion") != 1) {
                throw new IOException("Invalid pending template version for " + carrierId);
            }
            return new Pin(
                    TemplateId.parse(tag.m_128461_("TemplateId")),
                    tag.m_128461_("ContentHash"),
                    tag.m_128461_("Format")
            );
        } catch (IllegalArgumentException malformed) {
            // Any IllegalArgumentException from parsing the id or from the Pin checks is rethrown
            // with the carrier id attached.
            throw new IOException("Invalid pending template source for " + carrierId, malformed);
        }
    }

    Pin remember(UUID carrierId, TemplateDescriptor descriptor) throws IOException {
        Pin existing = load(carrierId);
        // The first write wins: a later call with a different descriptor gets the stored pin back
        // unchanged, and callers compare it with their descriptor.
        if (existing != null) {
            return existing;
        }
        Pin pin = new Pin(descriptor.id(), descriptor.contentHash(), descriptor.format());
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("FormatVersion", 1);
        tag.m_128359_("TemplateId", pin.templateId().toString());
        tag.m_128359_("ContentHash", pin.contentHash());
        tag.m_128359_("Format", pin.format());
        AtomicNbtFiles.writeCompressed(directory.resolve(carrierId + ".nbt"), tag);
        return pin;
    }

    record Pin(TemplateId templateId, String contentHash, String format) {
        Pin {
            // Only a 64-character lowercase hex hash and the formats "nbt" or "schematic" are
            // accepted, the same two formats the freezing code looks up.
            if (!contentHash.matches("[a-f0-9]{64}") || !(format.equals("nbt") || format.equals("schematic"))) {
                throw new IllegalArgumentException("Invalid pinned template content");
            }
        }

        StructureRef.Catalog reference() {
            return new StructureRef.Catalog(templateId, contentHash);
        }
    }
}

/*
 * Turns a catalog template into a stored manifest of structure pieces, reusing an earlier import
 * when the import index already holds one for the same format and content hash. freezeNow does the
 * work: it checks the live file's hash, reads it, converts schematics to structure NBT, splits it
 * through StructureBundleImporter and records the result in the index. freeze hands nbt templates
 * to a TemplateImportService when the store has one and otherwise calls freezeNow. freezeOriginal
 * resolves a template id and hash by trying the index, then the live catalog entry, then a
 * hash-named copy in the config cache.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.CatalogStatus;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateCatalogSnapshot;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateMetadata;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateOverlayFiles;
import com.renvivel.goeticlegacy.common.prefab.structure.ImportCancellation;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.common.prefab.structure.SchematicConverter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Verifies template bytes and converts them into the content-addressed runtime placement format.
 */
public final class TemplateContentFreezer {
    private TemplateContentFreezer() {}

    public static StructureRef.Manifest freezeExisting(StructureRef.Catalog reference,
                                                       TemplateCatalogSnapshot catalog,
                                                       StructureBlobStore blobs) throws IOException {
        // With no required format, either an nbt or a schematic import may satisfy the reference.
        return freezeOriginal(reference, catalog, blobs, null);
    }

    private static StructureRef.Manifest freezeOriginal(
            StructureRef.Catalog reference,
            TemplateCatalogSnapshot catalog,
            StructureBlobStore blobs,
            @Nullable String requiredFormat
    ) throws IOException {
        // This may be null when the catalog no longer lists the template; only the second lookup
        // step uses it.
        TemplateDescriptor descriptor = catalog.get(reference.templateId());

        // Prefer an already frozen import for this source hash before reading the live file.
        for (String format : List.of("nbt", "schematic")) {
            if (requiredFormat != null && !requiredFormat.equals(format)) continue;
            StructureRef.Manifest cached = new StructureImportIndex(
                    blobs.directory().resolveSibling("template_imports"))
                    .load("template-v1/" + format + "/" + reference.contentHash());
            if (cached != null) {
                // Loading the cached manifest confirms that it decodes and that its pieces are
                // present; if not, the IOException propagates instead of falling through to the
                // later sources.
                new StructureBundleImporter(blobs).load(cached);
                return cached;
            }
        }

        // The live entry is used only when its content hash still equals the referenced one,
        // because the catalog can list different bytes under the same id.
        if (descriptor != null && descriptor.contentHash().equals(reference.contentHash())
                && (requiredFormat == null || requiredFormat.equals(descriptor.format()))) {
            // The descriptor is rebuilt with legacy metadata that keeps only the rarity, and with
            // status AVAILABLE.
            return freeze(new TemplateDescriptor(
                    descriptor.id(), descriptor.structurePath(), descriptor.format(),
                    TemplateMetadata.legacy(null, null, null,
                            descriptor.metadata().rarity(), 1.0F, java.util.List.of()),
                    descriptor.size(), descriptor.contentHash(), CatalogStatus.AVAILABLE),
                    blobs);
        }

        // Last resort: a copy of the original content kept in the config cache under its hash.
        if (!reference.contentHash().matches("[a-f0-9]{64}")) throw new IOException("Invalid original template hash");
        // The hash was checked as 64 lowercase hex just above, so the cache filename is
        // <hash>.<format>, for example <hash>.schematic for a schematic copy.
        for (String format : List.of("nbt", "schematic")) {
            if (requiredFormat != null && !requiredFormat.equals(format)) continue;
            Path path = FMLPaths.CONFIGDIR.get().resolve("goeticlegacy/template-system/cache")
                    .resolve(reference.contentHash() + "." + format);
            if (Files.isRegularFile(path)) {
                // With no catalog entry to supply metadata, the descriptor is built from the
                // reference alone, with COMMON rarity.
                return freeze(new TemplateDescriptor(reference.templateId(), path, format,
                        TemplateMetadata.legacy(null, null, null, PrefabRarity.COMMON, 1.0F, java.util.List.of()),
                        net.minecraft.core.Vec3i.f_123288_, reference.contentHash(),
                        CatalogStatus.AVAILABLE), blobs);
            }
        }
        // Reached when no index entry, matching catalog entry or cached copy exists for any
        // allowed format.
        throw new IOException("Original template content is unavailable: "
                + reference.templateId() + " / " + reference.contentHash());
    }

    /** Freezes the template pinned for this carrier, or returns null when there is none. */
    @Nullable
    static StructureRef.Manifest freezePinned(UUID carrierId, TemplateCatalogSnapshot catalog, StructureBlobStore blobs)
            throws IOException {
        TemplateImportService service = TemplateImportService.forStore(blobs);
        // Without an import service no pin is looked up, and a null pin means nothing was pinned
        // for this carrier; both cases return null.
        TemplateAcquisitionPins.Pin pin = service == null ? null : service.pin(carrierId);
        // Passing the pin's format restricts every lookup step to that format, so an nbt pin never
        // resolves to a schematic import of the same hash.
        return pin == null ? null : freezeOriginal(pin.reference(), catalog, blobs, pin.format());
    }

    /**
     * Pins the acquired template for this carrier, then freezes the pinned content
     * instead of reselecting from the catalog.
     */
    static StructureRef.Manifest freezeAcquired(
            UUID carrierId,
            TemplateDescriptor descriptor,
            TemplateCatalogSnapshot catalog,
            StructureBlobStore blobs
    ) throws IOException {
        TemplateImportService service = TemplateImportService.forStore(blobs);
        // Without a service nothing is pinned, and the descriptor is frozen as given.
        if (service == null) return freeze(descriptor, blobs);

        TemplateAcquisitionPins.Pin pin = service.pin(carrierId, descriptor);
        // When the stored pin matches this descriptor on id, hash and format, the descriptor is
        // frozen directly.
        if (pin.templateId().equals(descriptor.id())
                && pin.contentHash().equals(descriptor.contentHash())
                && pin.format().equals(descriptor.format())) {
            return freeze(descriptor, blobs);
        }

        // A different pin already exists for this carrier and takes precedence.
        return freezeOriginal(pin.reference(), catalog, blobs, pin.format());
    }

    public static StructureRef.Manifest freeze(TemplateDescriptor descriptor, StructureBlobStore blobs) throws IOException {
        TemplateImportService service = TemplateImportService.forStore(blobs);
        // Only nbt templates go through the service; schematics are always converted in the
        // calling thread by freezeNow.
        if (service != null && "nbt".equals(descriptor.format())) return service.request(descriptor);
        return freezeNow(descriptor, blobs);
    }

    static StructureRef.Manifest freezeNow(TemplateDescriptor descriptor, StructureBlobStore blobs) throws IOException {
        ImportCancellation.check();
        if (!descriptor.isAvailable()) throw new IOException("Template unavailable: " + descriptor.id());
        StructureImportIndex index = new StructureImportIndex(blobs.directory().resolveSibling("template_imports"));
        String key = "template-v1/" + descriptor.format() + "/" + descriptor.contentHash();
        // Example: an nbt template with hash h uses the key "template-v1/nbt/h", so the same bytes
        // under different template ids share one import.
        StructureRef.Manifest cached = index.load(key);
        StructureBundleImporter importer = new StructureBundleImporter(blobs);
        if (cached != null) {
            importer.load(cached);
            return cached;
        }
        // The file is rehashed before it is read, so the import matches the content hash in the
        // index key; a mismatch fails instead of storing different bytes under that key.
        if (!TemplateOverlayFiles.sha256(descriptor.structurePath()).equals(descriptor.contentHash())) {
            throw new IOException("Template changed while freezing: " + descriptor.id());
        }
        final CompoundTag source;
        try (InputStream input = ImportCancellation.input(Files.newInputStream(descriptor.structurePath()))) {
            source = NbtIo.m_128939_(input);
        }
        final CompoundTag converted;
        if ("schematic".equals(descriptor.format())) {
            StructureTemplate template = SchematicConverter.convert(source);
            if (template == null) throw new IOException("Invalid schematic: " + descriptor.id());
            // The result of m_74618_ on a fresh CompoundTag becomes the tag passed to the
            // importer, so both formats reach it as a CompoundTag.
            converted = template.m_74618_(new CompoundTag());
        } else {
            converted = source;
        }
        StructureRef.Manifest result = importer.importStructure(
                converted, new net.minecraft.core.Vec3i(32, 32, 32)).reference();
        ImportCancellation.check();
        // The index entry is written only after the import and its piece check succeed, so a
        // failed or cancelled import leaves no entry that points at an incomplete manifest.
        index.save(key, result);
        return result;
    }
}

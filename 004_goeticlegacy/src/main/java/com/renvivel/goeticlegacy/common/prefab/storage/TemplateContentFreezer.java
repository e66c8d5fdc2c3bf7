/*
 * Turns a template reference or catalog descriptor into a stored structure manifest. Each manifest
 * is recorded in an import index under "template-v1/<format>/<contentHash>", so the same content
 * is imported once. freezeExisting first looks for a recorded manifest in either format, then uses
 * the catalog entry if its hash still matches, then a hash-named file in the config cache. freeze
 * re-checks the file's SHA-256, reads it as NBT, converts schematics, imports into the blob store
 * and saves the manifest to the index. Any manifest found in the index goes through
 * StructureBundleImporter.load before it is returned.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.CatalogStatus;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateCatalogSnapshot;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateMetadata;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateOverlayFiles;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.common.prefab.structure.SchematicConverter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.fml.loading.FMLPaths;

public final class TemplateContentFreezer {
    private TemplateContentFreezer() {}
    public static StructureRef.Manifest freezeExisting(StructureRef.Catalog ref, TemplateCatalogSnapshot catalog, StructureBlobStore blobs) throws IOException {
        TemplateDescriptor descriptor = catalog.get(ref.templateId());
        for (String format : List.of("nbt", "schematic")) {
            // The index lives in "template_imports" beside the blob directory, where freeze
            // writes, so a manifest frozen earlier is found here even if the catalog no longer
            // lists the template.
            StructureRef.Manifest imported = new StructureImportIndex(blobs.directory().resolveSibling("template_imports"))
                    .load("template-v1/" + format + "/" + ref.contentHash());
            if (imported != null) {
                new StructureBundleImporter(blobs).load(imported);
                return imported;
            }
        }
        // This path needs the catalog's current hash to equal the referenced one. The copy keeps
        // the catalog rarity, resets the other metadata and is marked AVAILABLE whatever the
        // entry's own status.
        if (descriptor != null && descriptor.contentHash().equals(ref.contentHash()))
            return freeze(new TemplateDescriptor(descriptor.id(), descriptor.structurePath(), descriptor.format(),
                            TemplateMetadata.legacy(null, null, null, descriptor.metadata().rarity(), 1.0F, List.of()),
                            descriptor.size(), descriptor.contentHash(), CatalogStatus.AVAILABLE), blobs);
        // The hash must be 64 lowercase hex characters, so it cannot add path segments to the
        // cache file name built below.
        if (!ref.contentHash().matches("[a-f0-9]{64}"))
            throw new IOException("Invalid original template hash");
        for (String format : List.of("nbt", "schematic")) {
            // "nbt" is tried before "schematic"; the file is named <hash>.<format> in this cache
            // directory.
            Path candidate = FMLPaths.CONFIGDIR.get().resolve("goeticlegacy/template-system/cache")
                    .resolve(ref.contentHash() + "." + format);
            // freeze re-hashes this file, so a cache file whose bytes do not match its name still
            // fails there.
            if (Files.isRegularFile(candidate))
                return freeze(new TemplateDescriptor(ref.templateId(), candidate, format,
                        TemplateMetadata.legacy(null, null, null, PrefabRarity.COMMON, 1F, List.of()),
                        Vec3i.f_123288_, ref.contentHash(), CatalogStatus.AVAILABLE), blobs);
        }
        throw new IOException("Original template content is unavailable: " + ref.templateId()
                + " / " + ref.contentHash());
    }
    public static StructureRef.Manifest freeze(TemplateDescriptor descriptor, StructureBlobStore blobs)
            throws IOException {
        if (!descriptor.isAvailable())
            throw new IOException("Template unavailable: " + descriptor.id());
        StructureImportIndex index = new StructureImportIndex(blobs.directory().resolveSibling("template_imports"));
        String key = "template-v1/" + descriptor.format() + "/" + descriptor.contentHash();
        StructureRef.Manifest cached = index.load(key);
        StructureBundleImporter importer = new StructureBundleImporter(blobs);
        if (cached != null) {
            importer.load(cached);
            return cached;
        }
        // The imported bytes must be the ones the hash names, because the manifest is saved under
        // that hash.
        if (!TemplateOverlayFiles.sha256(descriptor.structurePath()).equals(descriptor.contentHash()))
            throw new IOException("Template changed while freezing: " + descriptor.id());
        CompoundTag nbt = NbtIo.m_128937_(descriptor.structurePath().toFile());
        // A schematic is converted to a StructureTemplate and written back to a compound, so the
        // importer receives one NBT layout for both formats.
        if ("schematic".equals(descriptor.format())) {
            StructureTemplate converted = SchematicConverter.convert(nbt);
            if (converted == null) throw new IOException("Invalid schematic: " + descriptor.id());
            nbt = converted.m_74618_(new CompoundTag());
        }
        StructureRef.Manifest manifest = importer.importStructure(nbt, new Vec3i(32, 32, 32)).reference();
        // The manifest is saved only after a successful import; later calls with the same key
        // return it from the cached path.
        index.save(key, manifest);
        return manifest;
    }
}

/*
 * Converts an old-style prefab blueprint item into a BlueprintRegistry record and stamps the
 * item's own tag with the resulting id. migrate first looks for a record already registered under
 * the item's new or old id key. Only if none is found does it pick an id, resolve the structure
 * through a fixed chain of sources, set a lifecycle and try to create the record. A failed create
 * is treated as a concurrent migration, and the record that won is adopted. The item tag is edited
 * in place by markItemMigrated, and the returned MigrationResult tells apart migrated,
 * already-migrated, broken and skipped items.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateCatalogSnapshot;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.CaptureManager;
import com.renvivel.goeticlegacy.common.prefab.structure.DeployState;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class LegacyBlueprintMigrator {
    /**
     * These keys and this version are what markItemMigrated writes and what getBlueprintId reads
     * first.
     */
    public static final int V2_FORMAT_VERSION = 2;
    public static final String TAG_V2_BLUEPRINT_ID = "BlueprintId";
    public static final String TAG_V2_FORMAT_VERSION = "FormatVersion";

    private LegacyBlueprintMigrator() {}

    public static MigrationResult migrate(
            ItemStack stack,
            @Nullable DeployState legacyDeployState,
            BlueprintRegistry registry,
            StructureBlobStore blobStore,
            TemplateCatalogSnapshot catalog
    ) throws IOException {
        Objects.requireNonNull(stack, "stack");
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(blobStore, "blobStore");
        Objects.requireNonNull(catalog, "catalog");

        // Items of another type are skipped before their tag is read or changed.
        if (!(stack.m_41720_() instanceof PrefabBlueprintItem)) {
            return MigrationResult.skipped("not a prefab blueprint item");
        }

        CompoundTag itemTag = stack.m_41784_();
        PrefabBlueprintItem.BlueprintState legacyState =
                PrefabBlueprintItem.BlueprintState.fromValue(itemTag.m_128451_("State"));
        // Empty blueprints are skipped without touching their tag, since there is no structure to
        // register.
        if (legacyState == PrefabBlueprintItem.BlueprintState.EMPTY) {
            return MigrationResult.skipped("empty blueprint has no stable structure");
        }

        // Either id key may be absent. The new key is read under TAG_V2_BLUEPRINT_ID and the old
        // one under "BlueprintUUID".
        UUID v2Id = itemTag.m_128403_(TAG_V2_BLUEPRINT_ID)
                ? itemTag.m_128342_(TAG_V2_BLUEPRINT_ID)
                : null;
        UUID legacyId = itemTag.m_128403_("BlueprintUUID")
                ? itemTag.m_128342_("BlueprintUUID")
                : null;
        // Both ids are looked up, and chooseExisting settles the case where each points at a
        // different stored record.
        BlueprintRecord existing = chooseExisting(
                v2Id == null ? null : registry.get(v2Id),
                legacyId == null ? null : registry.get(legacyId));
        if (existing != null) {
            // Restamping the item makes both keys name the chosen record. For example, an item
            // whose new id is unknown but whose old id exists leaves carrying the old id under
            // both keys.
            markItemMigrated(itemTag, existing.blueprintId());
            return MigrationResult.alreadyMigrated(existing);
        }

        // The new-style id is preferred over the legacy one, and a random id is used only when the
        // item has neither.
        UUID blueprintId = v2Id != null ? v2Id : legacyId;
        if (blueprintId == null) {
            blueprintId = UUID.randomUUID();
        }

        String captureId = PrefabBlueprintItem.getCaptureId(stack);
        String templateName = PrefabBlueprintItem.getTemplateName(stack);
        // This call can throw IOException from the blob store, which aborts migrate before
        // anything is registered or stamped.
        ResolvedStructure resolved = resolveStructure(
                stack, captureId, templateName, blobStore, catalog);

        String displayName = PrefabBlueprintItem.getDisplayName(stack);
        if (displayName == null || displayName.isBlank()) {
            // Without a stored display name, the template's display name is used, or a fixed
            // fallback when the template name is also blank.
            displayName = templateName.isBlank()
                    ? "Recovered Blueprint"
                    : PrefabTemplateManager.getDisplayName(templateName);
        }

        DeploymentRecord deployment = null;
        BlueprintLifecycle lifecycle;
        // A missing structure makes the record BROKEN whatever the item's state. A DEPLOYED item
        // also becomes BROKEN when its deploy state cannot be turned into a deployment. Everything
        // else is READY.
        if (resolved.missing()) {
            lifecycle = BlueprintLifecycle.BROKEN;
        } else if (legacyState == PrefabBlueprintItem.BlueprintState.DEPLOYED) {
            deployment = migrateDeployment(legacyDeployState);
            lifecycle = deployment == null
                    ? BlueprintLifecycle.BROKEN
                    : BlueprintLifecycle.DEPLOYED;
        } else {
            lifecycle = BlueprintLifecycle.READY;
        }

        // The owner comes from the legacy deploy state whenever one is supplied, even for items
        // that are not deployed.
        UUID ownerId = legacyDeployState != null
                ? legacyDeployState.getOwnerUUID()
                : null;

        BlueprintRecord record = new BlueprintRecord(
                blueprintId,
                lifecycle,
                resolved.reference(),
                displayName,
                ownerId,
                deployment,
                0L,
                null,
                traitsFromItem(stack, templateName));
        // create returning false means a record with this id now exists. It is re-read and
        // returned as already migrated, and the item is stamped with that id.
        if (!registry.create(record)) {
            BlueprintRecord raced = registry.get(blueprintId);
            if (raced == null) throw new IllegalStateException("Blueprint create raced without a record");
            markItemMigrated(itemTag, blueprintId);
            return MigrationResult.alreadyMigrated(raced);
        }
        // The item gets the new id only after create succeeded, so the stamp is written only once
        // the registry holds a record for it.
        markItemMigrated(itemTag, blueprintId);

        // A record with a Missing structure is still registered, but it is reported as BROKEN with
        // the reason from resolveStructure.
        return resolved.missing()
                ? MigrationResult.broken(record, resolved.message())
                : MigrationResult.migrated(record);
    }

    // Copies the item's static trait accessors into a BlueprintTraits value.
    private static BlueprintTraits traitsFromItem(ItemStack stack, String templateName) {
        // Starter items take priority and keep only the one-use flag. Items whose source type is
        // "prefab" keep their template name, and all others become captured traits. Both of those
        // carry the direct and one-use flags.
        boolean direct = PrefabBlueprintItem.canActivateDirectly(stack);
        boolean oneUse = PrefabBlueprintItem.isOneUse(stack);
        if (PrefabBlueprintItem.isStarter(stack)) {
            return BlueprintTraits.starter(templateName, oneUse);
        }
        if ("prefab".equals(PrefabBlueprintItem.getSourceType(stack))) {
            return BlueprintTraits.prefab(templateName).withRuntimeFlags(direct, oneUse);
        }
        return BlueprintTraits.captured().withRuntimeFlags(direct, oneUse);
    }

    private static ResolvedStructure resolveStructure(
            ItemStack stack,
            String captureId,
            String templateName,
            StructureBlobStore blobStore,
            TemplateCatalogSnapshot catalog
    ) throws IOException {
        // Sources are tried in this fixed order: saved capture, embedded NBT, starter template,
        // catalog match, then the template manager. The first that yields data wins. Raw structure
        // NBT goes into the blob store, whose put returns the reference.
        if (!captureId.isBlank()) {
            CompoundTag captured = CaptureManager.loadCapture(captureId);
            if (captured != null) {
                return ResolvedStructure.valid(blobStore.put(captured));
            }
        }

        CompoundTag embedded = PrefabBlueprintItem.getEmbeddedStructureNBT(stack);
        // An embedded tag that is present but empty is treated like an absent one.
        if (embedded != null && !embedded.m_128456_()) {
            return ResolvedStructure.valid(blobStore.put(embedded));
        }

        if (PrefabBlueprintItem.isStarter(stack) && !templateName.isBlank()) {
            StructureTemplate starter = PrefabTemplateManager.loadStarterTemplate(templateName);
            if (starter != null) {
                return ResolvedStructure.valid(blobStore.put(starter.m_74618_(new CompoundTag())));
            }
        }

        if (!templateName.isBlank()) {
            List<TemplateDescriptor> matches = findLegacyTemplateMatches(catalog, templateName);
            // Exactly one catalog match gives a catalog reference pinned by id and content hash.
            // Several matches are reported as missing rather than picking one. No match falls
            // through to the template manager.
            if (matches.size() == 1) {
                TemplateDescriptor descriptor = matches.get(0);
                return ResolvedStructure.valid(
                        new StructureRef.Catalog(descriptor.id(), descriptor.contentHash()));
            }
            if (matches.size() > 1) {
                return ResolvedStructure.missing(captureId, templateName,
                        "ambiguous legacy template name; candidates=" + matches.size());
            }

            StructureTemplate template = PrefabTemplateManager.getInstance().loadTemplate(templateName);
            if (template != null) {
                return ResolvedStructure.valid(blobStore.put(template.m_74618_(new CompoundTag())));
            }
        }

        // The Missing reference keeps the capture id and template name it looked for, so a broken
        // record still names the sources it lacked.
        return ResolvedStructure.missing(captureId, templateName,
                "all legacy structure sources are missing or unreadable");
    }

    private static List<TemplateDescriptor> findLegacyTemplateMatches(
            TemplateCatalogSnapshot catalog,
            String templateName
    ) {
        // Only the template name is lowercased; catalog basenames are compared as stored. For
        // example, "Tower" becomes "tower", which matches ids with paths "tower" and
        // "houses/tower" (two matches, so ambiguous) but not "houses/Tower". The sort only makes
        // the list order deterministic.
        String normalized = templateName.toLowerCase(Locale.ROOT);
        return catalog.templates().stream()
                .filter(descriptor -> {
                    String path = descriptor.id().path();
                    int slash = path.lastIndexOf('/');
                    String basename = slash >= 0 ? path.substring(slash + 1) : path;
                    return basename.equals(normalized);
                })
                .sorted(Comparator.comparing(TemplateDescriptor::id))
                .toList();
    }

    @Nullable
    private static DeploymentRecord migrateDeployment(@Nullable DeployState legacy) {
        // Without a position or a dimension, no deployment can be rebuilt, and migrate then marks
        // a deployed item BROKEN.
        if (legacy == null || legacy.getDeployPos() == null || legacy.getDeployDim() == null) {
            return null;
        }
        int sx = legacy.getSizeX();
        int sy = legacy.getSizeY();
        int sz = legacy.getSizeZ();
        // A zero or negative size on any axis also counts as no deployment, since the bounds below
        // need at least one block per axis.
        if (sx <= 0 || sy <= 0 || sz <= 0) {
            return null;
        }

        StructureTransform transform = StructureTransform.centered(
                legacy.getDeployPos(),
                legacy.getPlacementRot(),
                legacy.getSelfRot(),
                new Vec3i(sx, sy, sz));
        BoundingBox bounds = transformedBounds(transform, sx, sy, sz);
        return new DeploymentRecord(legacy.getDeployDim().m_135782_(), transform, bounds);
    }

    private static BoundingBox transformedBounds(
            StructureTransform transform,
            int sx,
            int sy,
            int sz
    ) {
        // The bounds are the minimum and maximum over the transformed corners of the box running
        // from 0 to size minus 1 on each axis. For example, sx=3, sy=1, sz=2 uses x in {0,2}, y in
        // {0,0} and z in {0,1}. Repeated corners on a 1-wide axis only recompute the same point.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int x : new int[] {0, sx - 1}) {
            for (int y : new int[] {0, sy - 1}) {
                for (int z : new int[] {0, sz - 1}) {
                    BlockPos pos = transform.transformBlock(new BlockPos(x, y, z));
                    minX = Math.min(minX, pos.m_123341_());
                    minY = Math.min(minY, pos.m_123342_());
                    minZ = Math.min(minZ, pos.m_123343_());
                    maxX = Math.max(maxX, pos.m_123341_());
                    maxY = Math.max(maxY, pos.m_123342_());
                    maxZ = Math.max(maxZ, pos.m_123343_());
                }
            }
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static void markItemMigrated(CompoundTag tag, UUID blueprintId) {
        // Both the new and the legacy key get the same id, so getBlueprintId returns it whichever
        // key a reader checks. The format version marks the item as migrated.
        tag.m_128362_(TAG_V2_BLUEPRINT_ID, blueprintId);
        tag.m_128362_("BlueprintUUID", blueprintId);
        tag.m_128405_(TAG_V2_FORMAT_VERSION, V2_FORMAT_VERSION);
    }

    @Nullable
    private static BlueprintRecord chooseExisting(
            @Nullable BlueprintRecord v2,
            @Nullable BlueprintRecord legacy
    ) {
        // With only one record found, that one wins, and the same id found under both keys counts
        // as one record. Otherwise the higher revision wins, for example 5 over 3. At equal
        // revisions a DEPLOYED record beats one that is not, and any remaining tie goes to the
        // new-style record.
        if (v2 == null) {
            return legacy;
        }
        if (legacy == null || v2.blueprintId().equals(legacy.blueprintId())) {
            return v2;
        }
        if (v2.revision() != legacy.revision()) {
            return v2.revision() > legacy.revision() ? v2 : legacy;
        }
        if (v2.lifecycle() != legacy.lifecycle()) {
            if (v2.lifecycle() == BlueprintLifecycle.DEPLOYED) return v2;
            if (legacy.lifecycle() == BlueprintLifecycle.DEPLOYED) return legacy;
        }
        return v2;
    }

    @Nullable
    public static UUID getBlueprintId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Items without a tag have no id. The new key is preferred over the legacy key when both
        // exist.
        if (tag == null) return null;
        if (tag.m_128403_(TAG_V2_BLUEPRINT_ID)) {
            return tag.m_128342_(TAG_V2_BLUEPRINT_ID);
        }
        return tag.m_128403_("BlueprintUUID")
                ? tag.m_128342_("BlueprintUUID")
                : null;
    }

    /**
     * Valid results carry an empty message. Missing results wrap the reason both in the
     * StructureRef and in the message passed on to MigrationResult.broken.
     */
    private record ResolvedStructure(
            StructureRef reference,
            boolean missing,
            String message
    ) {
        static ResolvedStructure valid(StructureRef reference) {
            return new ResolvedStructure(reference, false, "");
        }

        static ResolvedStructure missing(String captureId, String templateName, String reason) {
            return new ResolvedStructure(
                    new StructureRef.Missing(captureId, templateName, reason), true, reason);
        }
    }

    /**
     * record is null only for SKIPPED. message is empty for MIGRATED and ALREADY_MIGRATED, and
     * holds the reason for BROKEN and SKIPPED.
     */
    public record MigrationResult(
            Status status,
            @Nullable BlueprintRecord record,
            String message
    ) {
        public enum Status {
            MIGRATED,
            ALREADY_MIGRATED,
            BROKEN,
            SKIPPED
        }

        static MigrationResult migrated(BlueprintRecord record) {
            return new MigrationResult(Status.MIGRATED, record, "");
        }

        static MigrationResult alreadyMigrated(BlueprintRecord record) {
            return new MigrationResult(Status.ALREADY_MIGRATED, record, "");
        }

        static MigrationResult broken(BlueprintRecord record, String message) {
            return new MigrationResult(Status.BROKEN, record, message);
        }

        static MigrationResult skipped(String message) {
            return new MigrationResult(Status.SKIPPED, null, message);
        }
    }
}

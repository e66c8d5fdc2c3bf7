/*
 * Converts a legacy prefab blueprint item into a registry-backed blueprint record and stamps the
 * item's tag with the resulting id and format version. migrate first looks for a record already
 * reachable through the item's v2 or legacy UUID, using chooseExisting to pick between them. When
 * it finds one, it only freezes a READY catalog reference into stored content and re-stamps the
 * item. Otherwise it resolves structure content through resolveStructure, derives the lifecycle,
 * deployment and traits, and creates a record; losing a create race counts as already migrated.
 * Registry writes go through create or compareAndSet, so an existing record is never blindly
 * overwritten.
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
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateId;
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

/** Adopts pre-v2 blueprint item metadata into v2 blueprint records. */
public final class LegacyBlueprintMigrator {
    /**
     * Value written under TAG_V2_FORMAT_VERSION each time markItemMigrated stamps an item.
     */
    public static final int V2_FORMAT_VERSION = 2;
    public static final String TAG_V2_FORMAT_VERSION = "FormatVersion";
    /**
     * Tag key for the v2 identity; markItemMigrated writes the same UUID under the legacy
     * BlueprintUUID key too, so getBlueprintId finds it through either key.
     */
    public static final String TAG_V2_BLUEPRINT_ID = "BlueprintId";

    private LegacyBlueprintMigrator() {
    }

    /**
     * Returns SKIPPED for non-blueprint or EMPTY items, ALREADY_MIGRATED when a record already
     * exists, BROKEN when no structure source resolves, and MIGRATED otherwise. It throws
     * IOException when a v2 id has no record or a freeze loses a race. Every path that ends with a
     * record also mutates the stack's tag in place.
     */
    public static MigrationResult migrate(
            ItemStack stack,
            @Nullable DeployState legacyDeployState,
            BlueprintRegistry registry,
            StructureBlobStore blobStore,
            TemplateCatalogSnapshot catalog) throws IOException {
        Objects.requireNonNull(stack, "stack");
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(blobStore, "blobStore");
        Objects.requireNonNull(catalog, "catalog");
        // Checked before the item tag is read or written.
        if (!(stack.m_41720_() instanceof PrefabBlueprintItem)) {
            return MigrationResult.skipped("not a prefab blueprint item");
        }

        CompoundTag itemTag = stack.m_41784_();
        PrefabBlueprintItem.BlueprintState legacyState = PrefabBlueprintItem.BlueprintState.fromValue(itemTag.m_128451_("State"));
        // An EMPTY blueprint returns without a record and without any id being stamped.
        if (legacyState == PrefabBlueprintItem.BlueprintState.EMPTY) {
            return MigrationResult.skipped("empty blueprint has no stable structure");
        }

        // A stack stamped by markItemMigrated holds the same UUID under both keys, while a pre-v2
        // stack only has BlueprintUUID.
        UUID v2Id = itemTag.m_128403_(TAG_V2_BLUEPRINT_ID) ? itemTag.m_128342_(TAG_V2_BLUEPRINT_ID) : null;
        UUID legacyId = itemTag.m_128403_("BlueprintUUID") ? itemTag.m_128342_("BlueprintUUID") : null;
        // Either lookup may hit a record; when both hit different records, chooseExisting decides
        // between them.
        BlueprintRecord existing = chooseExisting(
                v2Id == null ? null : registry.get(v2Id),
                legacyId == null ? null : registry.get(legacyId));
        if (existing != null) {
            // A READY record that still points at a catalog template is switched to frozen content
            // held in the blob store; other existing records are returned unchanged.
            if (existing.lifecycle() == BlueprintLifecycle.READY
                    && existing.structure() instanceof StructureRef.Catalog reference) {
                BlueprintRecord frozen = existing.withReadyStructure(
                        TemplateContentFreezer.freezeExisting(reference, catalog, blobStore));
                // The swap succeeds only if the revision read earlier is still current, so a
                // concurrent writer's change is never overwritten; instead the migration fails
                // with an error.
                if (!registry.compareAndSet(existing.revision(), frozen)) {
                    throw new IOException("Blueprint changed while freezing original content");
                }
                existing = frozen;
            }
            markItemMigrated(itemTag, existing.blueprintId());
            return MigrationResult.alreadyMigrated(existing);
        }

        // Reached only when neither id matched a record.
        if (v2Id != null) {
            // A v2 identity without a registry record is not rebuilt from local sources.
            throw new IOException("Authoritative blueprint record is missing; import a design to transfer between worlds");
        }

        // Reusing the legacy id keeps existing references to it resolvable; an item with no id
        // gets a fresh random one.
        UUID blueprintId = legacyId == null ? UUID.randomUUID() : legacyId;
        String captureId = PrefabBlueprintItem.getCaptureId(stack);
        String templateName = PrefabBlueprintItem.getTemplateName(stack);
        ResolvedStructure resolved = resolveStructure(stack, captureId, templateName, blobStore, catalog);
        String displayName = PrefabBlueprintItem.getDisplayName(stack);
        // The fallback name is the fixed recovered label when the template name is blank, and
        // otherwise the template manager's display form of that name.
        if (displayName == null || displayName.isBlank()) {
            displayName = templateName.isBlank()
                    ? "Recovered Blueprint"
                    : PrefabTemplateManager.getDisplayName(templateName);
        }

        DeploymentRecord deployment = null;
        BlueprintLifecycle lifecycle;
        // A missing structure always gives BROKEN. A DEPLOYED legacy item becomes DEPLOYED only if
        // its deploy state converts, and BROKEN otherwise. Anything else is READY.
        if (resolved.missing()) {
            lifecycle = BlueprintLifecycle.BROKEN;
        } else if (legacyState == PrefabBlueprintItem.BlueprintState.DEPLOYED) {
            deployment = migrateDeployment(legacyDeployState);
            lifecycle = deployment == null ? BlueprintLifecycle.BROKEN : BlueprintLifecycle.DEPLOYED;
        } else {
            lifecycle = BlueprintLifecycle.READY;
        }
        // The owner is taken from any legacy deploy state, even for an item that was not deployed,
        // and is null when there is none.
        UUID ownerId = legacyDeployState != null ? legacyDeployState.getOwnerUUID() : null;
        // A missing structure still yields a record, whose reference is a StructureRef.Missing
        // holding the capture id, template name and reason.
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
        // A false result means a record with this id already exists; the stored record is then
        // reported as already migrated, and the item is still stamped.
        if (!registry.create(record)) {
            BlueprintRecord raced = registry.get(blueprintId);
            // A failed create followed by a failed lookup means the registry is inconsistent,
            // which is raised as an unchecked error.
            if (raced == null) {
                throw new IllegalStateException("Blueprint create raced without a record");
            }
            markItemMigrated(itemTag, blueprintId);
            return MigrationResult.alreadyMigrated(raced);
        }
        markItemMigrated(itemTag, blueprintId);
        return resolved.missing()
                ? MigrationResult.broken(record, resolved.message())
                : MigrationResult.migrated(record);
    }

    /**
     * Starter items keep only the template name and the one-use flag. Items whose source type is
     * "prefab" keep the template name plus the direct-activation and one-use flags. Anything else
     * becomes a captured blueprint with those two flags.
     */
    private static BlueprintTraits traitsFromItem(ItemStack stack, String templateName) {
        boolean direct = PrefabBlueprintItem.canActivateDirectly(stack);
        boolean oneUse = PrefabBlueprintItem.isOneUse(stack);
        if (PrefabBlueprintItem.isStarter(stack)) {
            return BlueprintTraits.starter(templateName, oneUse);
        }
        String sourceType = PrefabBlueprintItem.getSourceType(stack);
        if ("prefab".equals(sourceType)) {
            return BlueprintTraits.prefab(templateName).withRuntimeFlags(direct, oneUse);
        }
        return BlueprintTraits.captured().withRuntimeFlags(direct, oneUse);
    }

    /**
     * Returns the first source that yields content and stores that content in the blob store. A
     * known failure, an unavailable template or an ambiguous catalog name, stops the search early
     * with a Missing result instead of trying later sources.
     */
    private static ResolvedStructure resolveStructure(
            ItemStack stack,
            String captureId,
            String templateName,
            StructureBlobStore blobStore,
            TemplateCatalogSnapshot catalog) throws IOException {
        // Sources are tried in order: capture, embedded NBT, starter template, catalog or named template.
        if (!captureId.isBlank()) {
            // A capture id that is blank or cannot be loaded falls through to the embedded NBT.
            CompoundTag captured = CaptureManager.loadCapture(captureId);
            if (captured != null) {
                return ResolvedStructure.valid(blobStore.put(captured));
            }
        }
        CompoundTag embedded = PrefabBlueprintItem.getEmbeddedStructureNBT(stack);
        // An empty embedded compound counts as absent.
        if (embedded != null && !embedded.m_128456_()) {
            return ResolvedStructure.valid(blobStore.put(embedded));
        }
        // The starters/ prefix is added only when it is absent, so "house" and "starters/house"
        // both look up "starters/house".
        if (PrefabBlueprintItem.isStarter(stack) && !templateName.isBlank()) {
            TemplateDescriptor descriptor = PrefabTemplateManager.getInstance().descriptor(
                    templateName.startsWith("starters/") ? templateName : "starters/" + templateName);
            if (descriptor != null) {
                return ResolvedStructure.valid(TemplateContentFreezer.freeze(descriptor, blobStore));
            }
            // A starter that is not in the template manager's descriptors is loaded directly,
            // serialised into a new compound and stored.
            StructureTemplate starter = PrefabTemplateManager.loadStarterTemplate(templateName);
            if (starter != null) {
                return ResolvedStructure.valid(blobStore.put(starter.m_74618_(new CompoundTag())));
            }
        }
        if (!templateName.isBlank()) {
            List<TemplateDescriptor> matches = findLegacyTemplateMatches(catalog, templateName);
            // A single catalog match is frozen; if it is unavailable, its status is reported as
            // missing and the later sources are not tried.
            if (matches.size() == 1) {
                TemplateDescriptor descriptor = matches.get(0);
                if (!descriptor.isAvailable()) {
                    return ResolvedStructure.missing(
                            captureId, templateName, "template unavailable: " + descriptor.status());
                }
                return ResolvedStructure.valid(TemplateContentFreezer.freeze(descriptor, blobStore));
            }
            // Several basename matches cannot be told apart, so only their count is reported.
            if (matches.size() > 1) {
                return ResolvedStructure.missing(
                        captureId,
                        templateName,
                        "ambiguous legacy template name; candidates=" + matches.size());
            }
            // When there is no catalog match, the template manager loads the name directly.
            StructureTemplate template = PrefabTemplateManager.getInstance().loadTemplate(templateName);
            if (template != null) {
                return ResolvedStructure.valid(blobStore.put(template.m_74618_(new CompoundTag())));
            }
        }
        return ResolvedStructure.missing(
                captureId, templateName, "all legacy structure sources are missing or unreadable");
    }

    /**
     * Tries an exact id first, then templates whose last path segment equals the name. A name
     * without a namespace gets the goeticlegacy namespace, so "Tower" is looked up as
     * goeticlegacy:tower. A name that fails to parse yields no matches and skips the basename
     * scan. Basename matches are sorted by id, so their order is stable.
     */
    private static List<TemplateDescriptor> findLegacyTemplateMatches(
            TemplateCatalogSnapshot catalog, String templateName) {
        String normalized = templateName.toLowerCase(Locale.ROOT);
        try {
            TemplateDescriptor exact = catalog.get(TemplateId.parse(
                    normalized.contains(":") ? normalized : "goeticlegacy:" + normalized));
            if (exact != null) {
                return List.of(exact);
            }
        } catch (IllegalArgumentException invalid) {
            return List.of();
        }
        return catalog.templates().stream()
                .filter(descriptor -> {
                    String path = descriptor.id().path();
                    int slash = path.lastIndexOf('/');
                    // For the path "houses/tower" the basename is "tower"; a path without a slash
                    // is used whole.
                    String basename = slash >= 0 ? path.substring(slash + 1) : path;
                    return basename.equals(normalized);
                })
                .sorted(Comparator.comparing(TemplateDescriptor::id))
                .toList();
    }

    @Nullable
    private static DeploymentRecord migrateDeployment(@Nullable DeployState legacy) {
        if (legacy == null || legacy.getDeployPos() == null || legacy.getDeployDim() == null) {
            return null;
        }
        int sx = legacy.getSizeX();
        int sy = legacy.getSizeY();
        int sz = legacy.getSizeZ();
        if (sx <= 0 || sy <= 0 || sz <= 0) {
            return null;
        }
        // The bounds are derived from this transform rather than read from the legacy state.
        StructureTransform transform = StructureTransform.centered(
                legacy.getDeployPos(), legacy.getPlacementRot(), legacy.getSelfRot(), new Vec3i(sx, sy, sz));
        BoundingBox bounds = transformedBounds(transform, sx, sy, sz);
        return new DeploymentRecord(legacy.getDeployDim().m_135782_(), transform, bounds);
    }

    /**
     * Maps the eight corner blocks of the sx by sy by sz box through the transform and takes the
     * per-axis min and max. For a 3x1x2 box the corners use x in {0,2}, y in {0} and z in {0,1};
     * with sy of 1 both y values are 0, so corners repeat without changing the result.
     */
    private static BoundingBox transformedBounds(StructureTransform transform, int sx, int sy, int sz) {
        // Starting at the opposite extremes lets the first transformed corner set every bound.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int x : new int[]{0, sx - 1}) {
            for (int y : new int[]{0, sy - 1}) {
                for (int z : new int[]{0, sz - 1}) {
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

    /**
     * Writing both keys lets later lookups by either key reach this record.
     */
    private static void markItemMigrated(CompoundTag tag, UUID blueprintId) {
        tag.m_128362_(TAG_V2_BLUEPRINT_ID, blueprintId);
        tag.m_128362_("BlueprintUUID", blueprintId);
        tag.m_128405_(TAG_V2_FORMAT_VERSION, V2_FORMAT_VERSION);
    }

    /**
     * Reads the tag without creating or changing it. A stack with no tag returns null, and the v2
     * key wins when both keys are present.
     */
    public static @Nullable UUID getBlueprintId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return null;
        }
        if (tag.m_128403_(TAG_V2_BLUEPRINT_ID)) {
            return tag.m_128342_(TAG_V2_BLUEPRINT_ID);
        }
        return tag.m_128403_("BlueprintUUID") ? tag.m_128342_("BlueprintUUID") : null;
    }

    @Nullable
    private static BlueprintRecord chooseExisting(@Nullable BlueprintRecord v2, @Nullable BlueprintRecord legacy) {
        // If only one lookup hit, or both hit the same id, that record is used.
        if (v2 == null) {
            return legacy;
        }
        if (legacy == null || v2.blueprintId().equals(legacy.blueprintId())) {
            return v2;
        }
        // Prefer the higher revision; on a tie prefer a deployed record, otherwise the v2 record.
        if (v2.revision() != legacy.revision()) {
            return v2.revision() > legacy.revision() ? v2 : legacy;
        }
        if (v2.lifecycle() != legacy.lifecycle()) {
            if (v2.lifecycle() == BlueprintLifecycle.DEPLOYED) return v2;
            if (legacy.lifecycle() == BlueprintLifecycle.DEPLOYED) return legacy;
        }
        return v2;
    }

    /**
     * missing is true only for instances built by missing(), whose message is the reason; valid
     * instances carry an empty message.
     */
    private record ResolvedStructure(StructureRef reference, boolean missing, String message) {
        static ResolvedStructure valid(StructureRef reference) {
            return new ResolvedStructure(reference, false, "");
        }

        static ResolvedStructure missing(String captureId, String templateName, String reason) {
            return new ResolvedStructure(
                    new StructureRef.Missing(captureId, templateName, reason), true, reason);
        }
    }

    /**
     * record is null only for SKIPPED; message is empty for MIGRATED and ALREADY_MIGRATED.
     */
    public record MigrationResult(Status status, @Nullable BlueprintRecord record, String message) {
        public enum Status { MIGRATED, ALREADY_MIGRATED, BROKEN, SKIPPED }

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

/*
 * Builds and serves a catalog of structure templates gathered from bundled resources and from
 * author files in the config directory. reload walks two layers, ordinary prefabs and then
 * starters. For each layer it copies every bundled file into a hash-named cache and lets
 * TemplateOverlayFiles overlay the author files on them. It then freezes each resolved structure
 * under its SHA-256, reads its size and layered metadata, and records a CatalogStatus. The
 * finished snapshot and the starter path set are published together in one volatile CatalogState,
 * so readers get a consistent pair without locking. Lookups go through descriptor, and loading
 * reads the path stored in each descriptor.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.catalog.CatalogStatus;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateCatalog;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateCatalogSnapshot;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateId;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateMetadata;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateMetadataParser;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateOverlayFiles;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrefabTemplateManager implements TemplateCatalog {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabTemplateManager.class);

    /**
     * Resource prefix for the non-starter layer. loadLayer strips this prefix plus one slash from
     * each resource path.
     */
    public static final String PREFAB_STRUCTURES_PATH = "structures/prefabs";

    public static final long MAX_NBT_META_FILE_SIZE = 1_048_576;
    /**
     * Assigned by every constructor call, so the most recently built manager is the one the static
     * helpers use; getInstance only creates one if none exists yet.
     */
    private static PrefabTemplateManager instance;

    /**
     * Flattened, read-only view of a descriptor's TemplateMetadata for callers that read fields
     * directly.
     */
    public static final class GoeticMeta {
        @Nullable
        public final String langKey;
        @Nullable
        public final String displayName;
        @Nullable
        public final String description;
        public final PrefabRarity rarity;
        public final float dropWeight;
        public final List<String> requiredMods;
        public final String advancement;

        /**
         * Returned by getMeta for unresolved identifiers: no names, COMMON rarity, weight 1 and no
         * required mods.
         */
        public static final GoeticMeta DEFAULT = new GoeticMeta(
                TemplateMetadata.legacy(null, null, null, PrefabRarity.COMMON, 1, List.of()));

        private GoeticMeta(TemplateMetadata metadata) {
            langKey = metadata.langKey();
            displayName = metadata.displayName();
            description = metadata.description();
            rarity = metadata.rarity();
            requiredMods = metadata.requiredMods();
            advancement = metadata.advancement();
            // Loot weight only counts when loot is enabled, e.g. lootEnabled false with lootWeight
            // 5 gives dropWeight 0.
            dropWeight = metadata.lootEnabled() ? metadata.lootWeight() : 0;
        }
    }

    /**
     * Keeps the snapshot and the starter paths (such as "starters/camp") in one object, so a
     * single write replaces both at once.
     */
    private record CatalogState(TemplateCatalogSnapshot snapshot, Set<String> starterIds) {}

    /**
     * Readers copy this field into a local once, so the snapshot and starterIds they use come from
     * the same publication.
     */
    private volatile CatalogState state = new CatalogState(TemplateCatalogSnapshot.EMPTY, Set.of());

    public PrefabTemplateManager() {
        instance = this;
    }

    public static PrefabTemplateManager getInstance() {
        if (instance == null) {
            instance = new PrefabTemplateManager();
        }
        return instance;
    }

    public static Path getExternalBlueprintsDir() {
        return FMLPaths.CONFIGDIR.get().resolve("goeticlegacy/blueprints");
    }

    /**
     * A null or blank configured path falls back to goeticlegacy/starters; any other value is
     * resolved against the config directory.
     */
    public static Path getStartersDir() {
        String configured = Config.STARTER_CONFIG.starterPath.get();
        return FMLPaths.CONFIGDIR.get().resolve(configured == null || configured.isBlank()
                ? "goeticlegacy/starters"
                : configured);
    }

    /**
     * Synchronized so concurrent reloads cannot both read the same revision and publish
     * interleaved results. Both layers fill one shared map, so duplicate detection spans prefabs
     * and starters.
     */
    public synchronized void reload(ResourceManager resourceManager) {
        try {
            Map<TemplateId, TemplateDescriptor> templates = new TreeMap<>();
            Set<String> starters = new TreeSet<>();
            loadLayer(resourceManager, PREFAB_STRUCTURES_PATH, getExternalBlueprintsDir(), "", templates, starters);
            // Starter files get the "starters/" id prefix, which also switches loadLayer to
            // starter rarity and the starter baseline file.
            loadLayer(resourceManager, "structures/starters", getStartersDir(), "starters/", templates, starters);
            // Publication is the last step, so any failure above leaves the previous state in
            // place. The revision is one more than the snapshot being replaced.
            state = new CatalogState(new TemplateCatalogSnapshot(state.snapshot.revision() + 1, templates), Set.copyOf(starters));
            // The templates figure excludes starters, e.g. 12 catalog entries with 3 starters logs
            // templates=9, starters=3.
            LOGGER.info("[PrefabCatalog] Published revision {}: templates={}, starters={}, unavailable={}",
                    state.snapshot.revision(), templates.size() - starters.size(), starters.size(),
                    templates.values().stream().filter(template -> !template.isAvailable()).count());
        } catch (Exception error) {
            throw new IllegalStateException("Prefab catalog reload failed; previous snapshot retained", error);
        }
    }

    /**
     * Freezes one layer into templates. Bundled files are cached first, then overlaid with author
     * files from externalDirectory. Each resolved structure gets a descriptor whose status records
     * the first problem found.
     */
    private void loadLayer(ResourceManager resourceManager, String resourcePrefix, Path externalDirectory,
                                  String idPrefix, Map<TemplateId, TemplateDescriptor> templates, Set<String> starters)
            throws IOException {
        // Working directory for the hash-named cache and the per-layer baseline JSON files.
        Path internal = FMLPaths.CONFIGDIR.get().resolve("goeticlegacy/template-system");
        Map<String, Path> builtin = new TreeMap<>();
        for (Map.Entry<ResourceLocation, Resource> resource : resourceManager.m_214159_(
                resourcePrefix, location -> location.m_135827_().equals("goeticlegacy")
                        && TemplateOverlayFiles.accepted(location.m_135815_())).entrySet()) {
            // Path relative to the layer, e.g. "structures/prefabs/rare/tower.nbt" becomes
            // "rare/tower.nbt".
            String relative = resource.getKey().m_135815_().substring(resourcePrefix.length() + 1);
            Path cacheDirectory = internal.resolve("cache");
            Files.createDirectories(cacheDirectory);
            // The content is first written to a temp file because the final name depends on its
            // hash.
            Path cached = Files.createTempFile(cacheDirectory, "resource-", ".tmp");
            try {
                try (InputStream input = resource.getValue().m_215507_()) {
                    Files.copy(input, cached, StandardCopyOption.REPLACE_EXISTING);
                }
                // The extension keeps its dot, e.g. ".nbt", so the cache name is the hash plus
                // ".nbt".
                String extension = relative.substring(relative.lastIndexOf('.'));
                Path immutable = cacheDirectory.resolve(TemplateOverlayFiles.sha256(cached) + extension);
                // Identical bundled content maps to one cache file; if it already exists, the new
                // copy is left for the finally block to delete.
                if (!Files.exists(immutable)) {
                    Files.move(cached, immutable);
                }
                builtin.put(relative, immutable);
            } finally {
                // After a successful move this finds nothing; otherwise it removes the redundant
                // temp copy.
                Files.deleteIfExists(cached);
            }
        }
        // The baseline file is chosen by layer: an empty idPrefix means the blueprint layer.
        var resolution = TemplateOverlayFiles.resolve(builtin, externalDirectory,
                internal.resolve(idPrefix.isEmpty() ? "blueprints-baseline.json" : "starters-baseline.json"));
        LOGGER.info("[PrefabCatalog] {}: bundled={}, overrides={}, legacyMirrors={}",
                externalDirectory, builtin.size(), resolution.overrides().size(), resolution.managedCopies().size());
        // Copied into a TreeSet so the debug lines come out in sorted order.
        for (String overridden : new TreeSet<>(resolution.overrides())) {
            LOGGER.debug("[PrefabCatalog] Author override retained: {}", externalDirectory.resolve(overridden));
        }
        for (Map.Entry<String, Path> entry : resolution.files().entrySet()) {
            String relative = entry.getKey();
            // Sidecar metadata is not a template itself; it is read below next to its structure.
            if (relative.endsWith(".goeticmeta")) continue;
            TemplateId id;
            try {
                // A path that TemplateId rejects is logged and gets no descriptor at all.
                id = TemplateId.fromRelativePath(Path.of(idPrefix + relative));
            } catch (IllegalArgumentException error) {
                LOGGER.error("[PrefabCatalog] Skipping invalid template path {}: {}", relative, error.getMessage());
                continue;
            }
            if (!idPrefix.isEmpty()) starters.add(id.path());
            // Prefabs take rarity from their first folder, e.g. "rare/tower.nbt" tries "rare";
            // anything unparsed falls back to COMMON. Starters are always INITIATE.
            PrefabRarity fallbackRarity = idPrefix.isEmpty()
                    ? PrefabRarity.fromStringOrDefault(relative.split("/")[0], PrefabRarity.COMMON)
                    : PrefabRarity.INITIATE;
            String basename = basename(id.path());
            // Fallback metadata, kept if reading the metadata fails; titleCaseName turns e.g.
            // "dark_tower" into "Dark Tower".
            TemplateMetadata metadata = TemplateMetadata.legacy(null, titleCaseName(basename),
                    null, fallbackRarity, TemplateMetadataParser.defaultWeight(fallbackRarity), List.of());
            // These defaults survive if the structure cannot be read: empty hash, the resolved
            // source path and the initial size.
            CatalogStatus status = CatalogStatus.AVAILABLE;
            String hash = "";
            Path frozen = entry.getValue();
            Vec3i size = Vec3i.f_123288_;
            String format = relative.endsWith(".schematic") ? "schematic" : "nbt";
            JsonObject runtimeMetadata = new JsonObject();
            try {
                hash = TemplateOverlayFiles.sha256(entry.getValue());
                // The frozen name joins the hash and the format, so the same bytes in .nbt and
                // .schematic form get separate entries.
                frozen = internal.resolve("cache").resolve(hash + "." + format);
                Files.createDirectories(frozen.getParent());
                if (!Files.exists(frozen)) {
                    Path tempFile = Files.createTempFile(frozen.getParent(), "author-", ".tmp");
                    try {
                        Files.copy(entry.getValue(), tempFile, StandardCopyOption.REPLACE_EXISTING);
                        // Re-hashing the copy catches an author file that was edited between the
                        // first hash and the copy.
                        if (!TemplateOverlayFiles.sha256(tempFile).equals(hash)) {
                            throw new IOException("Author file changed during reload");
                        }
                        Files.move(tempFile, frozen);
                    } finally {
                        Files.deleteIfExists(tempFile);
                    }
                }
                // Also checks a cache file that already existed, so a corrupted cached entry is
                // reported instead of being used.
                if (!TemplateOverlayFiles.sha256(frozen).equals(hash)) {
                    throw new IOException("Cache hash mismatch");
                }
                // A null result counts as a read failure.
                CompoundTag nbt = NbtIo.m_128937_(frozen.toFile());
                if (nbt == null) throw new IOException("Empty NBT");
                if (format.equals("schematic")) {
                    var template = SchematicConverter.convert(nbt);
                    if (template == null) throw new IOException("Unsupported schematic");
                    size = template.m_163801_();
                } else {
                    size = StructurePlanCompiler.readSize(nbt);
                }
                // Metadata embedded in the structure NBT becomes the lowest metadata layer.
                runtimeMetadata = embeddedMetadata(nbt);
            } catch (Exception error) {
                // The loop carries on to metadata, so even broken structures get a descriptor with
                // names and rarity.
                status = CatalogStatus.INVALID_STRUCTURE;
                LOGGER.error("[PrefabCatalog] Cannot read structure {}: {}", id, error.getMessage());
            }
            try {
                // Sidecar name, e.g. "rare/tower.nbt" becomes "rare/tower.goeticmeta".
                String metadataPath = relative.substring(0, relative.lastIndexOf('.')) + ".goeticmeta";
                Path builtinMetadata = builtin.get(metadataPath);
                if (builtinMetadata != null) {
                    runtimeMetadata = TemplateOverlayFiles.merge(runtimeMetadata, TemplateOverlayFiles.readJson(builtinMetadata));
                }
                Path effectiveMetadata = resolution.files().get(metadataPath);
                // The author sidecar is merged last. It is skipped when the resolved path is the
                // bundled one, so the same file is never applied twice.
                if (effectiveMetadata != null && !effectiveMetadata.equals(builtinMetadata)) {
                    runtimeMetadata = TemplateOverlayFiles.merge(runtimeMetadata, TemplateOverlayFiles.readJson(effectiveMetadata));
                }
                metadata = TemplateMetadataParser.parse(runtimeMetadata, fallbackRarity, titleCaseName(basename));
                // Only an AVAILABLE entry can become DISABLED or MISSING_DEPENDENCY, so
                // INVALID_STRUCTURE is kept.
                if (status == CatalogStatus.AVAILABLE) {
                    if (!metadata.enabled()) status = CatalogStatus.DISABLED;
                    else if (!dependenciesLoaded(metadata.requiredMods())) status = CatalogStatus.MISSING_DEPENDENCY;
                }
            } catch (Exception error) {
                // Overrides any earlier status. If parsing threw, metadata is still the fallback
                // built above.
                status = CatalogStatus.INVALID_META;
                LOGGER.error("[PrefabCatalog] Invalid metadata {}: {}", id, error.getMessage());
            }
            // The later entry replaces the earlier one in the map and is marked DUPLICATE_ID, so
            // only one descriptor remains for the id.
            if (templates.containsKey(id)) {
                status = CatalogStatus.DUPLICATE_ID;
                LOGGER.error("[PrefabCatalog] Duplicate ID {}: {} and {}", id,
                        templates.get(id).structurePath(), entry.getValue());
            }
            templates.put(id, new TemplateDescriptor(id, frozen, format, metadata, size, hash, status));
        }
    }

    /**
     * Reads the GoeticMeta compound into JSON. String fields are copied by name. A capitalised
     * "DisplayName" is used only when "displayName" is absent. A numeric dropWeight is copied as a
     * float.
     */
    private static JsonObject embeddedMetadata(CompoundTag nbt) {
        JsonObject metadata = new JsonObject();
        CompoundTag embedded = nbt.m_128469_("GoeticMeta");
        // 8 = string tag, 99 = any numeric tag
        for (String field : List.of("langKey", "displayName", "description", "rarity")) {
            if (embedded.m_128425_(field, 8)) {
                metadata.addProperty(field, embedded.m_128461_(field));
            }
        }
        if (!metadata.has("displayName") && embedded.m_128425_("DisplayName", 8)) {
            metadata.addProperty("displayName", embedded.m_128461_("DisplayName"));
        }
        if (embedded.m_128425_("dropWeight", 99)) {
            metadata.addProperty("dropWeight", embedded.m_128457_("dropWeight"));
        }
        return metadata;
    }

    private static boolean dependenciesLoaded(List<String> requiredMods) {
        // An empty list passes even without a ModList. With requirements and no ModList the answer
        // is false.
        return requiredMods.isEmpty() || ModList.get() != null
                && requiredMods.stream().allMatch(ModList.get()::isLoaded);
    }

    @Override
    public TemplateCatalogSnapshot snapshot() {
        return state.snapshot;
    }

    /**
     * Resolves an identifier in two steps. First it lowercases it and adds the goeticlegacy
     * namespace when no colon is present, then tries an exact id. Otherwise it accepts a basename
     * match only if it is unique. For example, "Tower" finds "rare/tower" unless another template
     * also ends in "/tower". An identifier that TemplateId.parse rejects returns null without
     * trying basenames.
     */
    @Nullable
    public TemplateDescriptor descriptor(String templateIdentifier) {
        if (templateIdentifier == null || templateIdentifier.isBlank()) return null;
        TemplateCatalogSnapshot current = state.snapshot;
        String normalized = templateIdentifier.toLowerCase(Locale.ROOT);
        try {
            TemplateDescriptor exact = current.get(TemplateId.parse(normalized.contains(":")
                    ? normalized : "goeticlegacy:" + normalized));
            if (exact != null) return exact;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        List<TemplateDescriptor> matches = current.templates().stream()
                .filter(template -> basename(template.id().path()).equals(normalized))
                .toList();
        return matches.size() == 1 ? matches.get(0) : null;
    }

    /**
     * Sorted paths of available non-starter templates.
     */
    public List<String> getAvailablePrefabs() {
        CatalogState current = state;
        return current.snapshot.availableTemplates().stream()
                .filter(template -> !current.starterIds.contains(template.id().path()))
                .map(template -> template.id().path()).sorted().toList();
    }

    /**
     * starterTab picks either starters or non-starters. Only creative-visible entries are listed,
     * ordered by rarity and then by id.
     */
    public List<TemplateDescriptor> creativeTemplates(boolean starterTab) {
        CatalogState current = state;
        return current.snapshot.availableTemplates().stream()
                .filter(template -> current.starterIds.contains(template.id().path()) == starterTab)
                .filter(template -> template.metadata().creativeVisible())
                .sorted(Comparator.comparing((TemplateDescriptor template) -> template.metadata().rarity())
                        .thenComparing(TemplateDescriptor::id)).toList();
    }

    public static List<String> scanStarters() {
        PrefabTemplateManager manager = getInstance();
        CatalogState current = manager.state;
        return current.snapshot.availableTemplates().stream()
                .filter(template -> current.starterIds.contains(template.id().path()))
                .map(template -> template.id().path()).sorted().toList();
    }

    public static void ensureStartersDirectory(ResourceManager ignored) {}

    /**
     * Tries the "starters/"-prefixed name first, e.g. "camp" becomes "starters/camp", then the raw
     * name. The match is rejected unless its path is a registered starter.
     */
    @Nullable public static StructureTemplate loadStarterTemplate(String name) {
        if (name == null || name.isBlank()) return null;
        PrefabTemplateManager manager = getInstance();
        TemplateDescriptor template = manager.descriptor(name.startsWith("starters/") ? name : "starters/" + name);
        if (template == null) template = manager.descriptor(name);
        return template != null && manager.state.starterIds.contains(template.id().path())
                ? manager.loadTemplate(template.id().path()) : null;
    }
    /**
     * Returns null for unknown or unavailable templates and for read failures. The frozen file is
     * read again on each call.
     */
    @Nullable
    public StructureTemplate loadTemplate(String templateIdentifier) {
        TemplateDescriptor descriptor = descriptor(templateIdentifier);
        if (descriptor == null || !descriptor.isAvailable()) return null;
        try {
            CompoundTag nbt = NbtIo.m_128937_(descriptor.structurePath().toFile());
            return descriptor.format().equals("schematic") ? SchematicConverter.convert(nbt) : loadFromEmbeddedNBT(nbt);
        } catch (Exception error) {
            LOGGER.error("[PrefabCatalog] Failed to load {}", templateIdentifier, error);
            return null;
        }
    }

    @Nullable
    public StructureTemplate loadFromEmbeddedNBT(@Nullable CompoundTag nbt) {
        // A null or empty tag returns null without touching the registry.
        if (nbt == null || nbt.m_128456_()) return null;
        try {
            StructureTemplate template = new StructureTemplate();
            template.m_246595_(BuiltInRegistries.f_256975_.m_255303_(), nbt);
            return template;
        } catch (Exception error) {
            LOGGER.error("Invalid structure NBT", error);
            return null;
        }
    }

    @Nullable
    public CompoundTag loadRawNbt(String templateIdentifier) {
        TemplateDescriptor descriptor = descriptor(templateIdentifier);
        // Only available templates in nbt format qualify; schematics return null here.
        if (descriptor == null || !descriptor.isAvailable() || !descriptor.format().equals("nbt")) return null;
        try {
            return NbtIo.m_128937_(descriptor.structurePath().toFile());
        } catch (IOException error) {
            LOGGER.error("Cannot load {}", templateIdentifier, error);
            return null;
        }
    }

    public boolean hasTemplate(String templateIdentifier) {
        // True for any resolved descriptor, whatever its status; use isTemplateAvailable to check
        // availability.
        return descriptor(templateIdentifier) != null;
    }

    /**
     * -1 when the identifier does not resolve or the file cannot be sized. Availability is not
     * checked.
     */
    public long getTemplateFileSize(String templateIdentifier) {
        TemplateDescriptor descriptor = descriptor(templateIdentifier);
        try {
            return descriptor == null ? -1 : Files.size(descriptor.structurePath());
        } catch (IOException ignored) {
            return -1;
        }
    }

    public GoeticMeta getMeta(String templateIdentifier) {
        TemplateDescriptor descriptor = descriptor(templateIdentifier);
        // Builds a new GoeticMeta on each call.
        return descriptor == null ? GoeticMeta.DEFAULT : new GoeticMeta(descriptor.metadata());
    }

    public PrefabRarity getRarity(String templateIdentifier) {
        return getMeta(templateIdentifier).rarity;
    }


    public static boolean isTemplateAvailable(String templateIdentifier) {
        TemplateDescriptor descriptor = getInstance().descriptor(templateIdentifier);
        return descriptor != null && descriptor.isAvailable();
    }

    /**
     * The fallback uses the caller's identifier, not the resolved id, e.g.
     * "goeticlegacy:rare/dark_tower" becomes "Dark Tower".
     */
    public static String getDisplayName(String templateIdentifier) {
        GoeticMeta meta = getInstance().getMeta(templateIdentifier);
        return meta.displayName != null && !meta.displayName.isBlank()
                ? meta.displayName
                : titleCaseName(basename(templateIdentifier));
    }

    public static Component getDisplayNameComponent(String templateIdentifier) {
        GoeticMeta meta = getInstance().getMeta(templateIdentifier);
        // A non-blank lang key takes priority and becomes a translatable component; otherwise the
        // display name is used as literal text.
        if (meta.langKey != null && !meta.langKey.isBlank()) {
            return Component.m_237115_(meta.langKey);
        }
        return Component.m_237113_(getDisplayName(templateIdentifier));
    }

    /**
     * Text after the last slash, or the whole string when there is none. Null gives an empty
     * string.
     */
    private static String basename(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * Underscores become spaces and empty parts are dropped, e.g. "__old_mill" becomes "Old Mill".
     * Only the first letter of each word is changed.
     */
    private static String titleCaseName(String value) {
        StringJoiner joiner = new StringJoiner(" ");
        for (String part : value.replace('_', ' ').split(" ")) {
            if (part.isEmpty()) continue;
            joiner.add(Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return joiner.toString();
    }
}

/*
 * Builds and serves a versioned catalog of structure templates from two layers: the mod's bundled
 * prefabs and starters, each overlaid with an author folder under the config directory. reload
 * lists the bundled files and copies them into a content-hashed cache. TemplateOverlayFiles then
 * resolves them against the author folder and a per-layer baseline, and each structure and its
 * metadata are read into a TemplateDescriptor with a status. The finished map and starter ids are
 * published together as one immutable state, and each lookup reads that state once so a call sees
 * one consistent revision. Static helpers reach the shared manager through getInstance.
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

/**
 * Implements TemplateCatalog by handing out the latest published snapshot; readers take no lock,
 * while reload is synchronized so two reloads cannot interleave.
 */
public class PrefabTemplateManager implements TemplateCatalog
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabTemplateManager.class);

    public static final String PREFAB_STRUCTURES_PATH = "structures/prefabs";

    public static final long MAX_NBT_META_FILE_SIZE = 1048576L;

    /**
     * Shared manager for the static helpers; every constructor call overwrites it, so the most
     * recently built manager is the one they use.
     */
    private static PrefabTemplateManager instance;

    /**
     * Snapshot and starter ids sit behind one volatile reference, so a reload replaces both at
     * once; it starts as the empty snapshot with no starters.
     */
    private volatile CatalogState state = new CatalogState(TemplateCatalogSnapshot.EMPTY, Set.of());

    public PrefabTemplateManager()
    {
        instance = this;
    }

    /**
     * Creates a manager lazily when none has been built yet.
     */
    public static PrefabTemplateManager getInstance()
    {
        if (instance == null)
        {
            instance = new PrefabTemplateManager();
        }
        return instance;
    }

    public static Path getExternalBlueprintsDir()
    {
        return FMLPaths.CONFIGDIR.get().resolve(
                "goeticlegacy/blueprints");
    }

    /**
     * The configured path is resolved against the config directory, with goeticlegacy/starters
     * used when it is null or blank; an absolute configured path replaces the config directory, as
     * Path.resolve does.
     */
    public static Path getStartersDir()
    {
        String configured = Config.STARTER_CONFIG.starterPath.get();
        return FMLPaths.CONFIGDIR.get().resolve(configured == null || configured.isBlank()
                ? "goeticlegacy/starters" : configured);
    }

    public synchronized void reload(ResourceManager resources)
    {
        try
        {
            // Both layers fill fresh collections, so a failure part way through leaves the
            // published state untouched.
            Map<TemplateId, TemplateDescriptor> entries = new TreeMap<>();
            Set<String> starters = new TreeSet<>();
            // The prefab layer gets no id prefix; the starter layer prefixes ids with starters/
            // and records them, which is how later queries tell starters from prefabs.
            loadLayer(resources, "structures/prefabs", getExternalBlueprintsDir(), "", entries, starters);
            loadLayer(resources, "structures/starters", getStartersDir(), "starters/", entries, starters);
            // The revision grows by one from the state being replaced, e.g. 4 becomes 5, and the
            // starter set is copied into an immutable set.
            state = new CatalogState(
                    new TemplateCatalogSnapshot(state.snapshot.revision() + 1L, entries), Set.copyOf(starters));
            LOGGER.info("[PrefabCatalog] Published revision {}: templates={}, starters={}, unavailable={}",
                    state.snapshot.revision(), entries.size() - starters.size(), starters.size(),
                    entries.values().stream().filter(d -> !d.isAvailable()).count());
        }
        catch (Exception failure)
        {
            // Any failure, including an IOException from loadLayer, surfaces as an
            // IllegalStateException, and the state is left as it was.
            throw new IllegalStateException("Prefab catalog reload failed; previous snapshot retained", failure);
        }
    }

    /**
     * Handles one layer: it caches the bundled resources by content hash, resolves them against
     * the author folder, then builds one descriptor per resolved structure file. Problems reading
     * a single structure or its metadata are caught and recorded as that file's status, so they do
     * not abort the layer.
     */
    private void loadLayer(ResourceManager resources, String resourcePrefix, Path authorRoot, String idPrefix, Map<TemplateId, TemplateDescriptor> entries, Set<String> starterIds) throws IOException
    {
        Path internal = FMLPaths.CONFIGDIR.get().resolve("goeticlegacy/template-system");
        Map<String, Path> bundled = new TreeMap<>();
        // Only resources in the goeticlegacy namespace whose path TemplateOverlayFiles accepts are
        // taken.
        for (Map.Entry<ResourceLocation, Resource> entry : resources.m_214159_(resourcePrefix, location -> location.m_135827_().equals("goeticlegacy") && TemplateOverlayFiles.accepted(location.m_135815_())).entrySet())
        {
            // Strips the prefix and its slash, e.g. structures/prefabs/rare/tower.nbt becomes
            // rare/tower.nbt.
            String relative = entry.getKey().m_135815_().substring(resourcePrefix.length() + 1);
            Path cacheDir = internal.resolve("cache");
            Files.createDirectories(cacheDir);
            // The resource is written to a temporary file first, because its cache name depends on
            // a content hash that is only known after copying.
            Path temporary = Files.createTempFile(cacheDir, "resource-", ".tmp");
            try
            {
                try (InputStream stream = entry.getValue().m_215507_())
                {
                    Files.copy(stream, temporary, StandardCopyOption.REPLACE_EXISTING);
                }
                String suffix = relative.substring(relative.lastIndexOf('.'));
                Path cached = cacheDir.resolve(TemplateOverlayFiles.sha256(temporary) + suffix);
                // Equal content maps to the same cached file, so an existing copy is reused and
                // the temporary one is removed in the finally block.
                if (!Files.exists(cached)) Files.move(temporary, cached);
                bundled.put(relative, cached);
            }
            finally
            {
                // Also runs after a successful move, when the temporary path no longer exists.
                Files.deleteIfExists(temporary);
            }
        }
        // Each layer keeps its own baseline file in the template-system folder, chosen by whether
        // an id prefix is given.
        TemplateOverlayFiles.Resolution resolved = TemplateOverlayFiles.resolve(
                bundled, authorRoot, internal.resolve(idPrefix.isEmpty() ? "blueprints-baseline.json" : "starters-baseline.json"));
        LOGGER.info("[PrefabCatalog] {}: bundled={}, overrides={}, managedMirrors={}", authorRoot, bundled.size(), resolved.overrides().size(), resolved.managedCopies().size());
        for (String overridden : new TreeSet<>(resolved.overrides()))
        {
            LOGGER.debug("[PrefabCatalog] Author override retained: {}", authorRoot.resolve(overridden));
        }
        for (Map.Entry<String, Path> entry : resolved.files().entrySet())
        {
            String relative = entry.getKey();
            // Sidecar metadata files are not templates; they are read further down alongside their
            // structure.
            if (relative.endsWith(".goeticmeta")) continue;
            TemplateId id;
            // Invalid paths are logged and skipped, so they get no descriptor at all.
            try { id = TemplateId.fromRelativePath(Path.of(idPrefix + relative)); }
            catch (IllegalArgumentException invalid)
            {
                LOGGER.error("[PrefabCatalog] Skipping invalid template path {}: {}", relative, invalid.getMessage());
                continue;
            }
            if (!idPrefix.isEmpty()) starterIds.add(id.path());
            // Prefabs pass their first path segment with COMMON as the fallback, e.g.
            // rare/tower.nbt passes rare; starters are always INITIATE.
            PrefabRarity inferred = idPrefix.isEmpty()
                ? PrefabRarity.fromStringOrDefault(relative.split("/")[0], PrefabRarity.COMMON)
                : PrefabRarity.INITIATE;
            String basename = basename(id.path());
            // Default metadata, kept if the metadata step below fails before parse returns.
            TemplateMetadata metadata = TemplateMetadata.legacy(null, titleCaseName(basename), null,
                inferred, TemplateMetadataParser.defaultWeight(inferred), List.of());
            CatalogStatus status = CatalogStatus.AVAILABLE;
            // If reading fails, these keep their initial values: an empty hash, the resolved
            // source path and the initial size.
            String hash = ""; Path frozenPath = entry.getValue(); Vec3i size = Vec3i.f_123288_;
            String format = relative.endsWith(".schematic") ? "schematic" : "nbt";
            JsonObject meta = new JsonObject();
            try
            {
                // Freeze the author's file into the hash-addressed cache so later loads read a stable copy
                hash = TemplateOverlayFiles.sha256(entry.getValue());
                // The cache name joins the hash and the format, so an author's tower.nbt is stored
                // as its hash plus .nbt, and a schematic keeps a .schematic extension.
                frozenPath = internal.resolve("cache").resolve(hash + "." + format);
                Files.createDirectories(frozenPath.getParent());
                if (!Files.exists(frozenPath))
                {
                    Path staged = Files.createTempFile(frozenPath.getParent(), "author-", ".tmp");
                    try
                    {
                        Files.copy(entry.getValue(), staged, StandardCopyOption.REPLACE_EXISTING);
                        // Re-hashing the staged copy detects a file edited between hashing and
                        // copying, which would otherwise be cached under the wrong hash.
                        if (!TemplateOverlayFiles.sha256(staged).equals(hash)) throw new IOException("Author file changed during reload");
                        Files.move(staged, frozenPath);
                    }
                    finally { Files.deleteIfExists(staged); }
                }
                // Checked for every file, including cache entries written by earlier reloads.
                if (!TemplateOverlayFiles.sha256(frozenPath).equals(hash)) throw new IOException("Cache hash mismatch");
                CompoundTag raw = NbtIo.m_128937_(frozenPath.toFile());
                if (raw == null) throw new IOException("Empty NBT");
                // Schematics are converted here only to learn their size; loadTemplate converts
                // them again on each call.
                if (format.equals("schematic"))
                {
                    StructureTemplate converted = SchematicConverter.convert(raw);
                    if (converted == null) throw new IOException("Unsupported schematic");
                    size = converted.m_163801_();
                }
                else size = StructurePlanCompiler.readSize(raw);
                // Metadata embedded in the NBT is the first layer, read before any sidecar.
                meta = embeddedMetadata(raw);
            }
            catch (Exception invalid)
            {
                status = CatalogStatus.INVALID_STRUCTURE;
                LOGGER.error("[PrefabCatalog] Cannot read structure {}: {}", id, invalid.getMessage());
            }
            try
            {
                // The sidecar sits beside the structure with its extension swapped, e.g.
                // rare/tower.nbt pairs with rare/tower.goeticmeta.
                String sidecar = relative.substring(0, relative.lastIndexOf('.')) + ".goeticmeta";
                Path builtinMeta = bundled.get(sidecar);
                // Merge order is embedded metadata, then the bundled sidecar, then the author's
                // sidecar when it differs from the bundled one, so each later layer is applied
                // after the earlier ones.
                if (builtinMeta != null) meta = TemplateOverlayFiles.merge(meta, TemplateOverlayFiles.readJson(builtinMeta));
                Path effectiveMeta = resolved.files().get(sidecar);
                if (effectiveMeta != null && !effectiveMeta.equals(builtinMeta))
                    meta = TemplateOverlayFiles.merge(meta, TemplateOverlayFiles.readJson(effectiveMeta));
                metadata = TemplateMetadataParser.parse(meta, inferred, titleCaseName(basename));
                // A structure already marked INVALID_STRUCTURE keeps that status, and disabled
                // metadata is checked before missing mods.
                if (status == CatalogStatus.AVAILABLE)
                {
                    if (!metadata.enabled()) status = CatalogStatus.DISABLED;
                    else if (!dependenciesLoaded(metadata.requiredMods())) status = CatalogStatus.MISSING_DEPENDENCY;
                }
            }
            catch (Exception invalid)
            {
                status = CatalogStatus.INVALID_META;
                LOGGER.error("[PrefabCatalog] Invalid metadata {}: {}", id, invalid.getMessage());
            }
            // A repeated id keeps the later file, marks it DUPLICATE_ID and logs the earlier path.
            if (entries.containsKey(id))
            {
                status = CatalogStatus.DUPLICATE_ID;
                LOGGER.error("[PrefabCatalog] Duplicate ID {}: {} and {}", id,
                        entries.get(id).structurePath(), entry.getValue());
            }
            entries.put(id, new TemplateDescriptor(
                id, frozenPath, format, metadata, size, hash, status));
        }
    }

    /**
     * Copies selected string keys from the GoeticMeta compound into JSON, accepting DisplayName as
     * a second spelling for displayName, and adds dropWeight only when its tag passes the type
     * check.
     */
    private static JsonObject embeddedMetadata(CompoundTag raw)
    {
        JsonObject result = new JsonObject();
        CompoundTag meta = raw.m_128469_("GoeticMeta");
        for (String key : List.of("langKey", "displayName", "description", "rarity"))
            if (meta.m_128425_(key, 8)) result.addProperty(key, meta.m_128461_(key));
        if (!result.has("displayName") && meta.m_128425_("DisplayName", 8))
            result.addProperty("displayName", meta.m_128461_("DisplayName"));
        if (meta.m_128425_("dropWeight", 99)) result.addProperty("dropWeight", meta.m_128457_("dropWeight"));
        return result;
    }

    /**
     * An empty list passes even without a mod list; otherwise every id must be loaded, and a null
     * ModList counts as not loaded.
     */
    private static boolean dependenciesLoaded(List<String> mods)
    {
        return mods.isEmpty() || ModList.get() != null && mods.stream().allMatch(id -> ModList.get().isLoaded(id));
    }

    @Override
    public TemplateCatalogSnapshot snapshot() { return state.snapshot; }

    /** Revision of the published catalog; each reload raises it by one. */
    public long revision() { return state.snapshot.revision(); }

    /**
     * Looks names up case-insensitively, adding goeticlegacy: when no namespace is given, e.g.
     * Tower becomes goeticlegacy:tower. Without an exact hit, the name is compared with each id's
     * last path segment and only a single match is returned, so two templates named tower in
     * different folders give null. An unparsable name returns null without trying that fallback.
     */
    @Nullable
    public TemplateDescriptor descriptor(String name)
    {
        if (name == null || name.isBlank()) return null;
        TemplateCatalogSnapshot snapshot = this.state.snapshot;
        String normalized = name.toLowerCase(Locale.ROOT);
        try
        {
            TemplateDescriptor exact = snapshot.get(TemplateId.parse(
                    normalized.contains(":") ? normalized : "goeticlegacy:" + normalized));
            if (exact != null) return exact;
        }
        catch (IllegalArgumentException invalid) { return null; }
        List<TemplateDescriptor> matches = snapshot.templates().stream()
                .filter(d -> basename(d.id().path()).equals(normalized)).toList();
        return matches.size() == 1 ? matches.get(0) : null;
    }

    public List<String> getAvailablePrefabs()
    {
        // The state is read once so that the snapshot and starter ids come from the same reload.
        CatalogState current = this.state;
        return current.snapshot.availableTemplates().stream().filter(d -> !current.starterIds.contains(d.id().path())).map(d -> d.id().path()).sorted().toList();
    }

    public List<TemplateDescriptor> creativeTemplates(boolean starters)
    {
        // Keeps starters or non-starters according to the flag, drops templates hidden from
        // creative, and sorts by rarity, then by id.
        CatalogState current = this.state;
        return current.snapshot.availableTemplates().stream()
                .filter(d -> current.starterIds.contains(d.id().path()) == starters && d.metadata().creativeVisible())
                .sorted(Comparator.comparing((TemplateDescriptor d) -> d.metadata().rarity()).thenComparing(TemplateDescriptor::id)).toList();
    }

    public static List<String> scanStarters()
    {
        // Same single read of the state as the instance queries, through the shared manager.
        CatalogState current = getInstance().state;
        return current.snapshot.availableTemplates().stream().filter(d -> current.starterIds.contains(d.id().path())).map(d -> d.id().path()).sorted().toList();
    }

    public static void ensureStartersDirectory(net.minecraft.server.packs.resources.ResourceManager ignored) { }

    @Nullable
    public static StructureTemplate loadStarterTemplate(String name)
    {
        if (name == null || name.isBlank()) return null;
        PrefabTemplateManager manager = getInstance();
        // Tries the starters/ form first, e.g. hut looks up starters/hut, then the name as given;
        // a hit that is not a starter id gives null.
        TemplateDescriptor found = manager.descriptor(name.startsWith("starters/") ? name : "starters/" + name);
        if (found == null) found = manager.descriptor(name);
        return found != null && manager.state.starterIds.contains(found.id().path()) ? manager.loadTemplate(found.id().path()) : null;
    }

    @Nullable
    public StructureTemplate loadTemplate(String name)
    {
        // Reads the cached file of an available template and builds a new StructureTemplate on
        // every call, converting schematics; any failure is logged and gives null.
        TemplateDescriptor descriptor = descriptor(name);
        if (descriptor == null || !descriptor.isAvailable()) return null;
        try
        {
            CompoundTag raw = NbtIo.m_128937_(descriptor.structurePath().toFile());
            return descriptor.format().equals("schematic") ? SchematicConverter.convert(raw) : loadFromEmbeddedNBT(raw);
        }
        catch (Exception failure)
        {
            LOGGER.error("[PrefabCatalog] Failed to load {}", name, failure);
            return null;
        }
    }
    @Nullable
    public StructureTemplate loadFromEmbeddedNBT(@Nullable CompoundTag raw)
    {
        // Null or empty tags give null; otherwise the tag is loaded into a new template with a
        // lookup taken from BuiltInRegistries.
        if (raw == null || raw.m_128456_()) return null;
        try { StructureTemplate template = new StructureTemplate(); template.m_246595_(BuiltInRegistries.f_256975_.m_255303_(), raw); return template; }
        catch (Exception invalid) { LOGGER.error("Invalid structure NBT", invalid); return null; }
    }

    @Nullable
    public CompoundTag loadRawNbt(String name)
    {
        TemplateDescriptor descriptor = descriptor(name);
        // Only available templates in nbt format qualify, so schematics give null.
        if (descriptor == null || !descriptor.isAvailable() || !descriptor.format().equals("nbt")) return null;
        try { return NbtIo.m_128937_(descriptor.structurePath().toFile()); }
        catch (IOException failure) { LOGGER.error("Cannot load {}", name, failure); return null; }
    }

    public boolean hasTemplate(String name) { return descriptor(name) != null; }

    public long getTemplateFileSize(String name)
    {
        TemplateDescriptor descriptor = descriptor(name);
        // Returns -1 for unknown names or unreadable files; the size is that of the cached copy,
        // not the author's file.
        try { return descriptor == null ? -1L : Files.size(descriptor.structurePath()); }
        catch (IOException failure) { return -1L; }
    }

    public GoeticMeta getMeta(String name)
    {
        TemplateDescriptor descriptor = descriptor(name);
        // Unknown names get DEFAULT.
        return descriptor == null ? GoeticMeta.DEFAULT : new GoeticMeta(descriptor.metadata());
    }

    public PrefabRarity getRarity(String name) { return getMeta(name).rarity; }
    public static boolean isTemplateAvailable(String name) { TemplateDescriptor d = getInstance().descriptor(name); return d != null && d.isAvailable(); }

    public static String getDisplayName(String name)
    {
        GoeticMeta meta = getInstance().getMeta(name);
        // Falls back to the title-cased last segment of the name as given, e.g. starters/small_hut
        // gives Small Hut.
        return meta.displayName != null && !meta.displayName.isBlank()
            ? meta.displayName : titleCaseName(basename(name));
    }

    public static Component getDisplayNameComponent(String name)
    {
        GoeticMeta meta = getInstance().getMeta(name);
        // A non-blank lang key wins over the display name; otherwise the component holds
        // getDisplayName's text.
        if (meta.langKey != null && !meta.langKey.isBlank())
            return Component.m_237115_(meta.langKey);
        return Component.m_237113_(getDisplayName(name));
    }

    /**
     * Null gives an empty string; a name without a slash is returned whole.
     */
    private static String basename(String name)
    {
        if (name == null) return "";
        int slash = name.lastIndexOf('/');
        return slash < 0 ? name : name.substring(slash + 1);
    }

    /**
     * Underscores become spaces and each word gets an upper-case first letter, e.g. ancient_tower
     * gives Ancient Tower; empty words from repeated separators are dropped.
     */
    private static String titleCaseName(String name)
    {
        StringJoiner result = new StringJoiner(" ");
        for (String word : name.replace('_', ' ').split(" "))
            if (!word.isEmpty()) result.add(Character.toUpperCase(word.charAt(0)) + word.substring(1));
        return result.toString();
    }

    /**
     * Snapshot and starter ids, published together as one value.
     */
    private record CatalogState(TemplateCatalogSnapshot snapshot, Set<String> starterIds) {}

    /**
     * Flat, read-only view of a template's metadata for callers that use fields rather than
     * TemplateMetadata.
     */
    public static final class GoeticMeta
    {
        @Nullable public final String langKey;
        @Nullable public final String displayName;
        @Nullable public final String description;
        public final PrefabRarity rarity;
        public final float dropWeight;
        public final String advancement;
        public final List<String> requiredAdvancements;
        public final List<String> requiredMods;

        public static final GoeticMeta DEFAULT = new GoeticMeta(TemplateMetadata.legacy(
                null, null, null, PrefabRarity.COMMON, 1.0F, List.of()));

        private GoeticMeta(TemplateMetadata value)
        {
            this.langKey = value.langKey(); this.displayName = value.displayName(); this.description = value.description();
            this.rarity = value.rarity(); this.requiredMods = value.requiredMods(); this.advancement = value.advancement();
            this.requiredAdvancements = value.requiredAdvancements();
            // Templates with loot disabled report a drop weight of zero, whatever their stored
            // weight.
            this.dropWeight = value.lootEnabled() ? value.lootWeight() : 0.0F;
        }
    }
}

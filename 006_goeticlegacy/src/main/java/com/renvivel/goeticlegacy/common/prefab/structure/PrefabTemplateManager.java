package com.renvivel.goeticlegacy.common.prefab.structure;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.catalog.CatalogStatus;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateCatalog;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateCatalogSnapshot;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateId;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateMetadata;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateMetadataParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages blueprint templates from the external directory
 * {@code config/goeticlegacy/blueprints/}.
 *
 * <p>On first use the directory is created and filled with the built-in templates;
 * {@code .nbt} / {@code .schematic} files can then be added or removed there
 * without touching the mod JAR. Changes take effect on the next reload.</p>
 */
public class PrefabTemplateManager implements TemplateCatalog {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabTemplateManager.class);

    /** Resource path used only for initializing the external directory from bundled defaults. */
    public static final String PREFAB_STRUCTURES_PATH = "structures/prefabs";

    /** External blueprints subdirectory under {@code config/}. */
    private static final String EXTERNAL_BLUEPRINTS_DIR = "goeticlegacy/blueprints";
    private static final String EXTENSION_NBT = ".nbt";
    private static final String EXTENSION_SCHEMATIC = ".schematic";
    private static final Set<String> TEMPLATE_EXTENSIONS = Set.of(EXTENSION_NBT, EXTENSION_SCHEMATIC);
    private static final String META_EXTENSION = ".goeticmeta";
    private static final String TAG_GOETIC_META = "GoeticMeta";
    private static final String TAG_DISPLAY_NAME = "displayName";
    private static final String TAG_RARITY = "rarity";
    private static final String TAG_DROP_WEIGHT = "dropWeight";

    /** Info about a discovered template file on disk. */
    private static final class TemplateFileInfo {
        final Path filePath;
        final String rarityDir;
        final String extension;
        TemplateFileInfo(Path filePath, String rarityDir, String extension) {
            this.filePath = filePath;
            this.rarityDir = rarityDir;
            this.extension = extension;
        }
        boolean isSchematic() { return EXTENSION_SCHEMATIC.equals(extension); }
    }

    /** Map of prefab name -> file info, populated from the external directory. */
    private final Map<String, TemplateFileInfo> templateFiles = new ConcurrentHashMap<>();
    private volatile List<TemplateFileInfo> catalogFileInfos = List.of();
    private volatile TemplateCatalogSnapshot catalogSnapshot = TemplateCatalogSnapshot.EMPTY;

    /** Cache of parsed metadata per prefab name. */
    private final Map<String, GoeticMeta> metaCache = new ConcurrentHashMap<>();

    /** All discovered prefab names (sorted). */
    private volatile List<String> discoveredPrefabs = Collections.emptyList();

    private ResourceManager resourceManager;

    private static PrefabTemplateManager instance;

    /**
     * Parsed prefab metadata, from a {@code .goeticmeta} sidecar or an embedded NBT tag.
     * {@code langKey} is the translation key the player sees (e.g. "prefab.goeticlegacy.custom.zombie_factory").
     * {@code displayName} is a literal fallback name.
     */
    public static final class GoeticMeta {
        @Nullable public final String langKey;
        @Nullable public final String displayName;
        @Nullable public final String description;
        public final PrefabRarity rarity;
        public final float dropWeight;
        @Nullable public final List<String> requiredMods;

        GoeticMeta(@Nullable String langKey, @Nullable String displayName,
                   @Nullable String description, PrefabRarity rarity, float dropWeight,
                   @Nullable List<String> requiredMods) {
            this.langKey = langKey;
            this.displayName = displayName;
            this.description = description;
            this.rarity = rarity;
            this.dropWeight = dropWeight;
            this.requiredMods = requiredMods;
        }

        public static final GoeticMeta DEFAULT = new GoeticMeta(null, null, null,
                PrefabRarity.COMMON, 1.0f, null);
    }

    public PrefabTemplateManager() {
        // Every construction replaces the shared instance that the static helpers use through
        // getInstance. Only the most recently created manager is consulted by getDisplayName and
        // the other static methods.
        instance = this;
    }

    public static PrefabTemplateManager getInstance() {
        // This lazy creation is not synchronized. An instance created here has no resource manager
        // and empty maps until reload runs.
        if (instance == null) instance = new PrefabTemplateManager();
        return instance;
    }

    /**
     * Returns the external blueprints directory path.
     */
    public static Path getExternalBlueprintsDir() {
        return FMLPaths.CONFIGDIR.get().resolve(EXTERNAL_BLUEPRINTS_DIR);
    }

    /**
     * Reload all prefab templates.
     *
     * <p>If the external directory {@code config/goeticlegacy/blueprints/} does not
     * yet exist, it will be created and populated with <b>all</b> built-in prefab
     * templates from the mod JAR. Subdirectories and {@code .goeticmeta} sidecar
     * files are preserved. On later runs only built-in files missing externally
     * are added; existing files are not overwritten.</p>
     */
    public void reload(ResourceManager rm) {
        this.resourceManager = rm;
        // Both maps are cleared before rescanning, so files deleted since the last reload
        // disappear. Until discovery and loadMetas finish, lookups on another thread may find no
        // entry.
        templateFiles.clear();
        metaCache.clear();
        // Order matters here. First-run population must come first, because both sync steps return
        // early when the directory is missing. Discovery must run after syncing so that newly
        // copied files are indexed. Metadata and the snapshot depend on discovery's results.
        ensureExternalDirectory(rm);
        syncBuiltinSidecars(rm);
        syncMissingBuiltinTemplates(rm);
        // discoverExternalPrefabs also fills templateFiles and catalogFileInfos as side effects,
        // and publishCatalogSnapshot reads catalogFileInfos.
        discoveredPrefabs = discoverExternalPrefabs();
        loadMetas();
        publishCatalogSnapshot();
        LOGGER.info("Discovered {} prefab structures from external directory: {}",
                discoveredPrefabs.size(), discoveredPrefabs);
    }

    /**
     * Load a StructureTemplate by prefab name from the external directory
     * {@code config/goeticlegacy/blueprints/}.
     *
     * @param templateName the prefab name (filename without .nbt/.schematic)
     * @return the loaded StructureTemplate, or null if not found or failed to load
     */
    @Nullable
    public StructureTemplate loadTemplate(String templateName) {
        if (templateName == null || templateName.isEmpty()) return null;
        TemplateFileInfo info = templateFiles.get(templateName);
        if (info == null) {
            LOGGER.warn("Template '{}' not found in external directory", templateName);
            return null;
        }
        try {
            CompoundTag nbt = NbtIo.m_128937_(info.filePath.toFile());
            if (info.isSchematic()) {
                return SchematicConverter.convert(nbt);
            }
            StructureTemplate template = new StructureTemplate();
            template.m_246595_(BuiltInRegistries.f_256975_.m_255303_(), nbt);
            return template;
        } catch (Exception e) {
            LOGGER.error("Failed to load prefab template '{}' from {}", templateName, info.filePath, e);
            return null;
        }
    }

    /**
     * Load structure data from embedded NBT.
     * Used when the PrefabData already contains the structure inline.
     *
     * @param structureData the NBT data containing a serialized StructureTemplate
     * @return the loaded StructureTemplate, or null if the data is invalid
     */
    @Nullable
    public StructureTemplate loadFromEmbeddedNBT(@Nullable CompoundTag structureData) {
        if (structureData == null || structureData.m_128456_()) return null;
        try {
            StructureTemplate template = new StructureTemplate();
            template.m_246595_(BuiltInRegistries.f_256975_.m_255303_(), structureData);
            return template;
        } catch (Exception e) {
            LOGGER.error("Failed to load embedded structure NBT", e);
            return null;
        }
    }

    /**
     * Load raw NBT structure data by prefab name. Used when no StructureTemplate
     * is needed — just the CompoundTag holding the blueprint block data.
     */
    @Nullable
    public CompoundTag loadRawNbt(String templateName) {
        if (templateName == null || templateName.isEmpty()) return null;
        TemplateFileInfo info = templateFiles.get(templateName);
        if (info == null) {
            LOGGER.warn("Raw NBT '{}' not found", templateName);
            return null;
        }
        if (info.isSchematic()) return null; // schematic has no raw NBT
        try {
            return NbtIo.m_128937_(info.filePath.toFile());
        } catch (Exception e) {
            LOGGER.error("Failed to load raw NBT for template '{}'", templateName, e);
            return null;
        }
    }

    /** Check if a prefab template exists. */
    public boolean hasTemplate(String templateName) {
        return templateFiles.containsKey(templateName);
    }

    /**
     * Get the file size of a prefab template in bytes.
     * Returns -1 if the template is not found or file cannot be read.
     */
    public long getTemplateFileSize(String templateName) {
        TemplateFileInfo info = templateFiles.get(templateName);
        if (info == null) return -1;
        try {
            return Files.size(info.filePath);
        } catch (IOException e) {
            return -1;
        }
    }

    /** Get all available prefab names. */
    public List<String> getAvailablePrefabs() {
        return discoveredPrefabs;
    }

    @Override
    public TemplateCatalogSnapshot snapshot() {
        return catalogSnapshot;
    }

    // ── Display Name & Rarity & Description (auto-inferred from file names) ──

    /**
     * Returns a human-readable display name for a prefab template.
     * Reads from .goeticmeta displayName if available, otherwise Title Cases the template name.
     */
    public static String getDisplayName(String templateName) {
        if (templateName == null || templateName.isEmpty()) return "";
        GoeticMeta meta = getInstance().getMeta(templateName);
        if (meta != null && meta.displayName != null && !meta.displayName.isEmpty()) {
            return meta.displayName;
        }
        return titleCaseName(templateName);
    }

    /**
     * Returns the cached GoeticMeta for a prefab, falling back to starter
     * template metadata. Returns {@link GoeticMeta#DEFAULT} if no metadata
     * exists, or null for a null or empty name.
     */
    @Nullable
    public GoeticMeta getMeta(String templateName) {
        if (templateName == null || templateName.isEmpty()) return null;
        GoeticMeta meta = metaCache.get(templateName);
        if (meta != null) return meta;
        // Fall back to the starters directory
        meta = loadStarterMeta(templateName);
        if (meta != null) {
            metaCache.put(templateName, meta);
            return meta;
        }
        // Unknown names get the shared DEFAULT rather than null, so callers only need a null check
        // for null or empty names. DEFAULT is not cached, which means the starters directory is
        // checked again on every miss.
        return GoeticMeta.DEFAULT;
    }

    /**
     * Returns the rarity of a prefab template, or COMMON if unknown.
     */
    public PrefabRarity getRarity(String templateName) {
        GoeticMeta meta = getMeta(templateName);
        // The null branch is only reached for a null or empty name.
        return meta != null ? meta.rarity : PrefabRarity.COMMON;
    }

    /**
     * Returns the display name as a {@link Component}. Uses the template's
     * {@code langKey} if set, then a literal {@code displayName}, and otherwise
     * a translatable component {@code prefab.goeticlegacy.<name>}.
     */
    public static Component getDisplayNameComponent(String templateName) {
        // Lookup order is langKey, then literal displayName, then a key built from the name. For
        // example, "zombie_factory" falls back to "prefab.goeticlegacy.zombie_factory".
        if (templateName == null || templateName.isEmpty()) return Component.m_237119_();
        GoeticMeta meta = getInstance().getMeta(templateName);
        if (meta != null && meta.langKey != null && !meta.langKey.isEmpty()) {
            return Component.m_237115_(meta.langKey);
        }
        if (meta != null && meta.displayName != null && !meta.displayName.isEmpty()) {
            return Component.m_237113_(meta.displayName);
        }
        return Component.m_237115_("prefab.goeticlegacy." + templateName);
    }

    /**
     * Check if a template is available — i.e. all of its declared
     * {@code requiredMods} are loaded. Returns true if no mod deps are declared.
     */
    public static boolean isTemplateAvailable(String templateName) {
        GoeticMeta meta = getInstance().getMeta(templateName);
        // A null or empty name has no metadata and is treated as available.
        if (meta == null) return true;
        if (meta.requiredMods == null || meta.requiredMods.isEmpty()) return true;
        // If the mod list is not ready yet, a template with declared dependencies is reported
        // unavailable rather than assumed loaded.
        if (ModList.get() == null) return false;
        for (String modId : meta.requiredMods) {
            if (!ModList.get().isLoaded(modId)) {
                return false;
            }
        }
        return true;
    }

    /** "goe_ir_reactor" → "Goe Ir Reactor" */
    private static String titleCaseName(String templateName) {
        // Runs of underscores or spaces create empty parts, which are skipped. For example, "a__b"
        // becomes "A B". Only the first letter of each word is uppercased, and the rest is left as
        // is.
        String[] parts = templateName.replace("_", " ").split(" ");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!p.isEmpty()) {
                sb.append(Character.toUpperCase(p.charAt(0)));
                if (p.length() > 1) sb.append(p.substring(1));
                sb.append(" ");
            }
        }
        return sb.toString().trim();
    }

    // ── External Directory Management ──────────────────────────────────────

    /**
     * Ensure the external blueprints directory exists. If missing, populate it
     * with all built-in prefab templates from the mod JAR — preserving
     * subdirectory structure and {@code .goeticmeta} sidecar files.
     */
    private void ensureExternalDirectory(ResourceManager rm) {
        Path extDir = getExternalBlueprintsDir();
        // Any existing directory skips first-run population entirely, even an empty one. Later
        // additions come only from the sync steps.
        if (Files.exists(extDir)) return;

        LOGGER.info("First run: initializing blueprints in {}", extDir);

        try {
            Files.createDirectories(extDir);

            // ── Copy all built-in templates from JAR ─────────────────────
            // Try via ResourceManager first; if that returns empty,
            // fall back to copying via classpath.
            boolean via_resource_mgr = copyBuiltinTemplates(rm, extDir);
            // A false result means the resource manager listed nothing at all. Partial copy
            // failures still count as success and do not trigger the fallback.
            if (!via_resource_mgr) {
                LOGGER.info("ResourceManager returned no prefab resources, trying classpath fallback...");
                copyBuiltinTemplatesFromClasspath(extDir);
            }

            LOGGER.info("Copied built-in prefab templates to {}", extDir);
            LOGGER.info("整合包作者可以在此目录增删 .nbt 文件来管理蓝图，无需修改 JAR。");
        } catch (IOException e) {
            LOGGER.error("Failed to initialize external blueprints directory", e);
        }
    }

    /**
     * Copy every bundled {@code .nbt}, {@code .schematic} and {@code .goeticmeta} file
     * from the mod's {@link #PREFAB_STRUCTURES_PATH} into {@code extDir}, preserving
     * subdirectory structure.
     *
     * @return {@code true} if at least one built-in resource was found.
     */
    private boolean copyBuiltinTemplates(ResourceManager rm, Path extDir) {
        Set<String> acceptedExts = Set.of(EXTENSION_NBT, EXTENSION_SCHEMATIC, META_EXTENSION);
        Map<ResourceLocation, Resource> resources = rm.m_214159_(
                PREFAB_STRUCTURES_PATH,
                loc -> {
                    String path = loc.m_135815_();
                    // The namespace filter keeps files from other mods under the same path out of
                    // the blueprints directory.
                    return acceptedExts.stream().anyMatch(path::endsWith)
                            && loc.m_135827_().equals("goeticlegacy");
                });

        if (resources.isEmpty()) return false;

        // The +1 strips the slash after the base path. For example,
        // "structures/prefabs/initiate/x.nbt" becomes "initiate/x.nbt".
        int prefixLen = PREFAB_STRUCTURES_PATH.length() + 1;
        for (Map.Entry<ResourceLocation, Resource> entry : resources.entrySet()) {
            ResourceLocation loc = entry.getKey();
            Resource resource = entry.getValue();
            String relPath = loc.m_135815_().substring(prefixLen); // "initiate/botania_star_trap.nbt"
            Path target = extDir.resolve(relPath.replace('/', File.separatorChar));
            try {
                Files.createDirectories(target.getParent());
                try (InputStream in = resource.m_215507_()) {
                    // REPLACE_EXISTING only matters on first run here, where the directory was
                    // just created. Failures are logged per file so that one bad copy does not
                    // stop the rest.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                LOGGER.debug("Copied built-in template: {}", relPath);
            } catch (IOException e) {
                LOGGER.warn("Failed to copy built-in template '{}': {}", relPath, e.getMessage());
            }
        }
        return true;
    }

    /**
     * Fallback: copy built-in templates directly from the mod file on disk,
     * used when the ResourceManager returns no prefab resources.
     */
    private void copyBuiltinTemplatesFromClasspath(Path extDir) {
        // Inside the mod file, data resources live under data/<namespace>/, so the prefix includes
        // that root in addition to the shared base path.
        String prefix = "data/goeticlegacy/" + PREFAB_STRUCTURES_PATH;

        // Strategy 1: Try to get the mod file path from ModList.
        Path jarPath = null;
        try {
            IModFileInfo modFileInfo = ModList.get().getModFileById("goeticlegacy");
            if (modFileInfo != null) {
                jarPath = modFileInfo.getFile().getFilePath();
            }
        } catch (Exception e) {
            LOGGER.debug("Could not get mod JAR path from ModList, trying classpath enumeration");
        }

        // Strategy 2: If ModList didn't give us a path, go through the classloader.
        if (jarPath == null || !Files.exists(jarPath)) {
            copyFromKnownSubdirs(prefix, extDir);
            return;
        }

        copyFromJarFile(jarPath, prefix, extDir);
    }

    /**
     * Copy built-in templates from a ZIP/JAR file using NIO2 file system.
     * Falls back to the classloader if the file cannot be opened.
     */
    private void copyFromJarFile(Path jarPath, String prefix, Path extDir) {
        // A null classloader lets the JDK pick the zip filesystem provider for the archive path.
        // The filesystem is closed when the walk ends.
        try (FileSystem fs = FileSystems.newFileSystem(jarPath, (ClassLoader) null)) {
            Path root = fs.getPath(prefix);
            // A mod file without the prefab folder copies nothing and does not try the classloader
            // fallback.
            if (!Files.exists(root)) return;
            Files.walk(root).forEach(source -> {
                String fileName = source.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!fileName.endsWith(EXTENSION_NBT)
                        && !fileName.endsWith(EXTENSION_SCHEMATIC)
                        && !fileName.endsWith(META_EXTENSION)) return;
                Path relPath = root.relativize(source);
                // Zip paths always use '/', so the separator is rewritten before resolving against
                // the local directory.
                Path target = extDir.resolve(relPath.toString().replace('/', File.separatorChar));
                try {
                    Files.createDirectories(target.getParent());
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                    LOGGER.debug("Copied (from JAR): {}", relPath);
                } catch (IOException e) {
                    LOGGER.warn("Failed to copy '{}' from JAR: {}", relPath, e.getMessage());
                }
            });
        } catch (Exception e) {
            LOGGER.warn("Failed to copy built-in templates from JAR file: {}", e.getMessage());
            copyFromKnownSubdirs(prefix, extDir);
        }
    }

    /**
     * Copy built-in templates from known rarity subdirectories via the classpath
     * {@link ClassLoader}. Handles both loose-file {@code file:} paths and
     * {@code jar:} / {@code zip:} URLs.
     */
    private void copyFromKnownSubdirs(String prefix, Path extDir) {
        // The classloader path cannot list directories in general, so only these fixed folder
        // names are tried. Files in any other top-level folder are not copied by this fallback.
        List<String> knownRarityDirs = List.of("initiate", "common", "uncommon",
                "rare", "epic", "transcendent");
        for (String rarity : knownRarityDirs) {
            copyFromClassloaderDir(prefix + "/" + rarity, extDir.resolve(rarity));
        }
    }

    /**
     * Copy all prefab data files from a classpath directory to a target directory.
     * Tries {@link ClassLoader#getResources} first, then falls back
     * to {@link ClassLoader#getResource}.
     *
     * @param resourceDir the resource directory path (e.g. "data/goeticlegacy/structures/prefabs/initiate")
     * @param targetDir   the local target directory to copy to
     */
    private void copyFromClassloaderDir(String resourceDir, Path targetDir) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = loader != null
                    ? loader.getResources(resourceDir) : null;

            // If the context loader finds nothing, a single getResource call is tried, with the
            // class's own loader used only when there is no context loader.
            if (urls == null || !urls.hasMoreElements()) {
                // Fallback: try via the mod class's own classloader
                URL dirUrl = (loader != null ? loader : getClass().getClassLoader())
                        .getResource(resourceDir);
                if (dirUrl == null) return; // nothing found — just skip silently
                urls = Collections.enumeration(
                        Collections.singleton(dirUrl));
            }

            // Track which URLs we've already processed to avoid duplicates
            Set<URL> seen = new HashSet<>();

            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                // The same URL can be returned more than once by nested classloaders. Skipping
                // repeats avoids copying the same files twice.
                if (!seen.add(url)) continue;

                String protocol = url.getProtocol();
                if ("file".equals(protocol)) {
                    // Loose directory on filesystem — walk and copy
                    Path dir = Path.of(url.toURI());
                    if (Files.exists(dir)) {
                        Files.walk(dir).forEach(source -> {
                            String fileName = source.getFileName().toString().toLowerCase(Locale.ROOT);
                            if (!fileName.endsWith(EXTENSION_NBT)
                                    && !fileName.endsWith(EXTENSION_SCHEMATIC)
                                    && !fileName.endsWith(META_EXTENSION)) return;
                            Path relPath = dir.relativize(source);
                            // The relative path comes from the local filesystem, so it needs no
                            // separator rewrite.
                            Path target = targetDir.resolve(relPath.toString());
                            try {
                                Files.createDirectories(target.getParent());
                                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                                LOGGER.debug("Copied (from classpath dir): {}", resourceDir + "/" + relPath);
                            } catch (IOException e) {
                                LOGGER.warn("Failed to copy '{}': {}", relPath, e.getMessage());
                            }
                        });
                    }
                } else if ("jar".equals(protocol) || "zip".equals(protocol)) {
                    // Resource inside a JAR/ZIP — need to open the JAR entry
                    try {
                        JarInputStream jis = new JarInputStream(
                                url.openStream());
                        // Resource names already use '/'. The replacement only affects dots in the
                        // name and would change any directory name that contains one.
                        String searchPrefix = resourceDir.replace('.', '/');
                        // The trailing slash keeps a sibling folder with a longer name from
                        // matching. For example, a prefix of "rare/" does not match "rare_extra/".
                        if (!searchPrefix.endsWith("/")) searchPrefix += "/";

                        JarEntry entry;
                        while ((entry = jis.getNextJarEntry()) != null) {
                            String name = entry.getName();
                            if (!name.startsWith(searchPrefix) || entry.isDirectory()) continue;
                            String fileName = name.substring(name.lastIndexOf('/') + 1)
                                    .toLowerCase(Locale.ROOT);
                            if (!fileName.endsWith(EXTENSION_NBT)
                                    && !fileName.endsWith(EXTENSION_SCHEMATIC)
                                    && !fileName.endsWith(META_EXTENSION)) continue;
                            String relPath = name.substring(searchPrefix.length());
                            Path target = targetDir.resolve(relPath.replace('/', File.separatorChar));
                            try {
                                Files.createDirectories(target.getParent());
                                // Entry bytes are read again through the classloader by name
                                // instead of from the stream. A missing resource just skips that
                                // file.
                                try (InputStream in = getClass().getClassLoader()
                                        .getResourceAsStream(name)) {
                                    if (in != null) {
                                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                                        LOGGER.debug("Copied (from JAR entry): {}", name);
                                    }
                                }
                            } catch (IOException e) {
                                LOGGER.warn("Failed to copy '{}': {}", name, e.getMessage());
                            }
                        }
                        // The stream is closed only on normal completion. An exception during the
                        // entry scan goes to the catch below without closing it.
                        jis.close();
                    } catch (Exception e) {
                        LOGGER.warn("Failed to enumerate JAR '{}': {}", url, e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to copy from classloader dir '{}': {}", resourceDir, e.getMessage());
        }
    }

    /**
     * Sync .goeticmeta sidecar files from built-in prefab resources into
     * the external blueprints directory, for any sidecar that doesn't already
     * exist externally. Existing external files are left untouched.
     */
    private void syncBuiltinSidecars(ResourceManager rm) {
        Path extDir = getExternalBlueprintsDir();
        // On the very first run, ensureExternalDirectory has already copied the sidecars, so this
        // only matters for later runs.
        if (!Files.exists(extDir)) return; // directory doesn't exist yet

        Map<ResourceLocation, Resource> sidecars = rm.m_214159_(
                PREFAB_STRUCTURES_PATH,
                loc -> {
                    String path = loc.m_135815_();
                    return path.endsWith(META_EXTENSION)
                            && loc.m_135827_().equals("goeticlegacy");
                });

        int prefixLen = PREFAB_STRUCTURES_PATH.length() + 1;
        int copied = 0;
        for (Map.Entry<ResourceLocation, Resource> entry : sidecars.entrySet()) {
            ResourceLocation loc = entry.getKey();
            Resource resource = entry.getValue();
            String relPath = loc.m_135815_().substring(prefixLen);
            Path target = extDir.resolve(relPath.replace('/', File.separatorChar));

            // Skip if this sidecar already exists externally — we only add new ones
            if (Files.exists(target)) continue;

            try {
                Files.createDirectories(target.getParent());
                try (InputStream in = resource.m_215507_()) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                LOGGER.debug("Copied new built-in sidecar: {}", relPath);
                copied++;
            } catch (IOException e) {
                LOGGER.warn("Failed to copy sidecar '{}': {}", relPath, e.getMessage());
            }
        }

        if (copied > 0) {
            LOGGER.info("Copied {} new built-in .goeticmeta sidecar(s) from JAR", copied);
        }
    }

    /**
     * Compare built-in .nbt/.schematic templates with the external
     * directory. For templates that are new (don't exist externally),
     * copy them in. Existing external files are never touched.
     */
    private void syncMissingBuiltinTemplates(ResourceManager rm) {
        Path extDir = getExternalBlueprintsDir();
        // On the first run the directory already exists at this point, so every target exists and
        // nothing is copied twice.
        if (!Files.exists(extDir)) return; // first-run handled by ensureExternalDirectory

        Set<String> acceptedExts = Set.of(EXTENSION_NBT, EXTENSION_SCHEMATIC);
        Map<ResourceLocation, Resource> resources = rm.m_214159_(
                PREFAB_STRUCTURES_PATH,
                loc -> {
                    String path = loc.m_135815_();
                    return acceptedExts.stream().anyMatch(path::endsWith)
                            && loc.m_135827_().equals("goeticlegacy");
                });

        int prefixLen = PREFAB_STRUCTURES_PATH.length() + 1;
        int copied = 0;
        for (Map.Entry<ResourceLocation, Resource> entry : resources.entrySet()) {
            ResourceLocation loc = entry.getKey();
            String relPath = loc.m_135815_().substring(prefixLen);
            Path target = extDir.resolve(relPath.replace('/', File.separatorChar));

            // Only copy if the file doesn't already exist externally
            if (Files.exists(target)) continue;

            try {
                Files.createDirectories(target.getParent());
                try (InputStream in = entry.getValue().m_215507_()) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                LOGGER.info("Synced new built-in template: {}", relPath);
                copied++;
            } catch (IOException e) {
                LOGGER.warn("Failed to sync built-in template '{}': {}", relPath, e.getMessage());
            }
        }

        if (copied > 0) {
            LOGGER.info("Synced {} new built-in prefab template(s) from JAR", copied);
        }
    }

    /**
     * Scan the external directory for all .nbt and .schematic files.
     */
    private List<String> discoverExternalPrefabs() {
        List<String> results = new ArrayList<>();
        List<TemplateFileInfo> allFileInfos = new ArrayList<>();
        Path extDir = getExternalBlueprintsDir();

        // With no directory, the catalog input is reset as well, so a reload after deletion
        // publishes an empty catalog instead of stale files.
        if (!Files.exists(extDir)) {
            catalogFileInfos = List.of();
            return results;
        }

        try (Stream<Path> paths = Files.walk(extDir)) {
            List<Path> candidates = paths
                    .filter(candidate -> {
                        // Matching uses the whole path in lowercase, so extensions are matched
                        // case-insensitively. A directory whose name ends in .nbt would also pass
                        // this filter.
                        String name = candidate.toString().toLowerCase(Locale.ROOT);
                        return name.endsWith(EXTENSION_NBT) || name.endsWith(EXTENSION_SCHEMATIC);
                    })
                    .sorted(Comparator.comparing(path -> normalizedRelativePath(extDir, path)))
                    .toList();

            for (Path filePath : candidates) {
                String fileName = filePath.getFileName().toString();
                String ext = fileName.toLowerCase(Locale.ROOT).endsWith(EXTENSION_SCHEMATIC)
                        ? EXTENSION_SCHEMATIC : EXTENSION_NBT;
                // The template name keeps the file's original case and drops only the extension.
                // For example, "Tower.NBT" becomes "Tower".
                String templateName = fileName.substring(0, fileName.length() - ext.length());

                // Extract relative rarity directory (e.g. "common", "epic", "sub/rarest")
                Path parent = filePath.getParent();
                // Files in the root get "" as their directory and infer COMMON. Nested folders
                // keep their full path, but only the first segment sets rarity.
                String rarityDir = parent != null
                        ? extDir.relativize(parent).toString().replace(File.separatorChar, '/')
                        : "";

                TemplateFileInfo info = new TemplateFileInfo(filePath, rarityDir, ext);
                // Later walk entries with the same basename replace earlier ones here, and the
                // walk is sorted by relative path first. So the last path in sort order wins, and
                // that choice is the same on every run. For example, "rare/tower.nbt" beats
                // "common/tower.nbt". The name is added to results only the first time it is seen,
                // so the list has no duplicates.
                TemplateFileInfo shadowed = templateFiles.put(templateName, info);
                // Every file is kept for the catalog, including shadowed ones, because catalog
                // entries are keyed by TemplateId from the full relative path rather than by
                // basename.
                allFileInfos.add(info);
                if (shadowed == null) {
                    results.add(templateName);
                } else {
                    LOGGER.warn(
                            "Duplicate legacy prefab basename '{}': selected '{}' and shadowed '{}' using deterministic relative-path precedence",
                            templateName, normalizedRelativePath(extDir, info.filePath),
                            normalizedRelativePath(extDir, shadowed.filePath));
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to scan external blueprints directory", e);
        }

        // Results are sorted by name, independent of the path order used to choose between
        // duplicates.
        Collections.sort(results);
        catalogFileInfos = List.copyOf(allFileInfos);
        return Collections.unmodifiableList(results);
    }

    private static String normalizedRelativePath(Path root, Path path) {
        return root.relativize(path).toString().replace(File.separatorChar, '/');
    }

    private void publishCatalogSnapshot() {
        Path root = getExternalBlueprintsDir().toAbsolutePath().normalize();
        Map<TemplateId, TemplateDescriptor> descriptors = new LinkedHashMap<>();
        // Each publish gets a revision one higher than the last published snapshot, counting up
        // from the EMPTY snapshot's revision. Readers can compare revisions to detect a reload.
        long nextRevision = catalogSnapshot.revision() + 1L;
        for (TemplateFileInfo info : catalogFileInfos) {
            Path absoluteFile = info.filePath.toAbsolutePath().normalize();
            try {
                // Paths are made absolute and normalized before this check so that relativize and
                // TemplateId.fromRelativePath always see a path inside the root. A file reached
                // outside the root would otherwise yield a relative path with "..".
                if (!absoluteFile.startsWith(root)) {
                    LOGGER.warn("Skipping prefab outside catalog root: {}", absoluteFile);
                    continue;
                }
                Path relative = root.relativize(absoluteFile);
                TemplateId id = TemplateId.fromRelativePath(relative);
                String fileName = info.filePath.getFileName().toString();
                String legacyName = fileName.substring(0, fileName.length() - info.extension.length());
                PrefabRarity inferredRarity = inferRarityFromDir(info.rarityDir);

                TemplateMetadata metadata;
                CatalogStatus status;
                // The sidecar sits next to the structure file and shares its basename. For
                // example, "epic/tower.nbt" pairs with "epic/tower.goeticmeta".
                Path sidecar = info.filePath.resolveSibling(legacyName + META_EXTENSION);
                if (Files.exists(sidecar)) {
                    try {
                        metadata = TemplateMetadataParser.parse(sidecar, inferredRarity, titleCaseName(legacyName));
                        status = metadata.enabled() ? CatalogStatus.AVAILABLE : CatalogStatus.DISABLED;
                    } catch (Exception invalidMeta) {
                        LOGGER.error("Invalid .goeticmeta for catalog template {}", id, invalidMeta);
                        // A sidecar that fails to parse still yields an entry with a zero drop
                        // weight and no required mods. This keeps the template listed but marked
                        // INVALID_META instead of dropping it silently.
                        metadata = TemplateMetadata.legacy(null, titleCaseName(legacyName), null,
                                inferredRarity, 0.0f, List.of());
                        status = CatalogStatus.INVALID_META;
                    }
                } else {
                    // Without a sidecar, the catalog falls back to the same order loadMetas uses:
                    // embedded NBT tag first, then rarity inferred from the directory.
                    GoeticMeta legacyMeta = loadMetaFromNbt(legacyName, info);
                    if (legacyMeta == null) legacyMeta = autoInferMeta(legacyName, info);
                    metadata = TemplateMetadata.legacy(legacyMeta.langKey, legacyMeta.displayName,
                            legacyMeta.description, legacyMeta.rarity, legacyMeta.dropWeight,
                            legacyMeta.requiredMods);
                    status = CatalogStatus.AVAILABLE;
                }
                // The dependency check only downgrades AVAILABLE. DISABLED and INVALID_META keep
                // their status even when mods are missing.
                if (status == CatalogStatus.AVAILABLE && !dependenciesLoaded(metadata.requiredMods())) {
                    status = CatalogStatus.MISSING_DEPENDENCY;
                }
                String contentHash = sha256(absoluteFile);
                // An empty hash means the file could not be read. A zero or negative extent on any
                // axis, including the ZERO fallback from readCatalogSize, also marks the structure
                // invalid. These checks override any earlier status.
                if (contentHash.isEmpty()) status = CatalogStatus.INVALID_STRUCTURE;
                Vec3i catalogSize = readCatalogSize(info);
                // Getter order is x, y, z. All three must be positive.
                if (catalogSize.m_123341_() <= 0 || catalogSize.m_123342_() <= 0 || catalogSize.m_123343_() <= 0) {
                    status = CatalogStatus.INVALID_STRUCTURE;
                }

                TemplateDescriptor descriptor = new TemplateDescriptor(id, absoluteFile,
                        info.extension.substring(1), metadata,
                        catalogSize, contentHash, status);
                // Both colliding descriptors resolve to one TemplateId. The first one stored keeps
                // its path, metadata and hash but is marked DUPLICATE_ID, and the later descriptor
                // is dropped. A third collision only marks it again.
                if (descriptors.containsKey(id)) {
                    TemplateDescriptor previous = descriptors.get(id);
                    descriptors.put(id, new TemplateDescriptor(id, previous.structurePath(),
                            previous.format(), previous.metadata(), previous.size(), previous.contentHash(),
                            CatalogStatus.DUPLICATE_ID));
                    LOGGER.error("Duplicate prefab TemplateId {} (including {})", id, absoluteFile);
                } else {
                    descriptors.put(id, descriptor);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to index prefab template {}", absoluteFile, e);
            }
        }
        // The whole snapshot is built off to the side and swapped in with one volatile write.
        // Readers of snapshot() therefore see either the old catalog or the new one, never a
        // partial one.
        catalogSnapshot = new TemplateCatalogSnapshot(nextRevision, descriptors);
        LOGGER.info("Published prefab catalog revision {} with {} entries", nextRevision, descriptors.size());
    }

    private static boolean dependenciesLoaded(List<String> requiredMods) {
        if (requiredMods.isEmpty()) return true;
        if (ModList.get() == null) return false;
        for (String modId : requiredMods) {
            if (!ModList.get().isLoaded(modId)) return false;
        }
        return true;
    }

    private static Vec3i readCatalogSize(TemplateFileInfo info) {
        try {
            CompoundTag raw = NbtIo.m_128937_(info.filePath.toFile());
            if (raw == null) return Vec3i.f_123288_;
            if (info.isSchematic()) {
                StructureTemplate converted = SchematicConverter.convert(raw);
                // A schematic has to be fully converted just to learn its size, so indexing large
                // schematics costs a full parse.
                return converted == null ? Vec3i.f_123288_ : converted.m_163801_();
            }
            // 3 = int tag type
            ListTag size = raw.m_128437_("size", 3);
            if (size.size() == 3) {
                return new Vec3i(size.m_128763_(0), size.m_128763_(1), size.m_128763_(2));
            }
            int[] array = raw.m_128465_("size");
            return array.length == 3 ? new Vec3i(array[0], array[1], array[2]) : Vec3i.f_123288_;
        } catch (Exception exception) {
            LOGGER.warn("Failed to read prefab size from '{}': {}", info.filePath, exception.getMessage());
            return Vec3i.f_123288_;
        }
    }

    private static String sha256(Path file) {
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // A read of zero bytes is skipped. The loop ends only at end of stream (-1).
                if (read > 0) digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.warn("Failed to hash prefab template '{}': {}", file, e.getMessage());
            // An empty string is the failure signal that publishCatalogSnapshot checks for.
            return "";
        }
    }

    // ── .goeticmeta Metadata ─────────────────────────────────────────────────

    /**
     * Pre-load metadata for all discovered prefabs.
     * Checks in order: external .goeticmeta sidecar, embedded NBT tag, auto-infer.
     */
    private void loadMetas() {
        for (String name : discoveredPrefabs) {
            TemplateFileInfo info = templateFiles.get(name);
            // loadMetas only fills metaCache, which the display helpers use. The catalog snapshot
            // reads sidecars with its own parser.
            GoeticMeta meta = loadMetaFromSidecar(name, info);
            if (meta == null) {
                // 2. Try embedded NBT tag (for .nbt files)
                meta = loadMetaFromNbt(name, info);
            }
            if (meta == null) {
                // 3. Auto-infer from directory (for .schematic or unlabeled files)
                meta = autoInferMeta(name, info);
                LOGGER.info("Auto-inferred GoeticMeta for {} (no data): rarity={}, display=\"{}\"",
                        name, meta.rarity.getSerializedName(), meta.displayName);
            }
            // Every discovered name gets a cache entry, so getMeta never falls back to the
            // starters directory for a name that exists externally.
            metaCache.put(name, meta);
        }
    }

    /**
     * Load metadata from an external {@code .goeticmeta} JSON sidecar file.
     *
     * @return parsed metadata, or null if no .goeticmeta file exists or it cannot be read
     */
    @Nullable
    private GoeticMeta loadMetaFromSidecar(String name, TemplateFileInfo info) {
        Path sidecarPath = info.filePath.resolveSibling(name + META_EXTENSION);
        if (!Files.exists(sidecarPath)) return null;

        try (InputStream in = Files.newInputStream(sidecarPath);
             Scanner sc = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole file as one token. An empty file
            // throws, which is caught below, and the template then falls back to the NBT tag.
            String json = sc.useDelimiter("\\A").next();
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

            String langKey = obj.has("langKey") ? obj.get("langKey").getAsString() : null;
            String displayName = obj.has("displayName") ? obj.get("displayName").getAsString() : null;
            String description = obj.has("description") ? obj.get("description").getAsString() : null;
            PrefabRarity rarity = obj.has("rarity")
                    ? PrefabRarity.fromStringOrDefault(obj.get("rarity").getAsString(), PrefabRarity.COMMON)
                    : inferRarityFromDir(info.rarityDir);
            // -1 marks dropWeight as absent. Any negative value, given or absent, falls back to
            // the rarity default below.
            float weight = obj.has("dropWeight") ? obj.get("dropWeight").getAsFloat() : -1.0f;
            List<String> requiredMods = null;
            if (obj.has("requiredMods") && obj.get("requiredMods").isJsonArray()) {
                JsonArray arr = obj.getAsJsonArray("requiredMods");
                List<String> mods = new ArrayList<>(arr.size());
                for (int i = 0; i < arr.size(); i++) mods.add(arr.get(i).getAsString());
                requiredMods = Collections.unmodifiableList(mods);
            }

            if (displayName == null || displayName.isEmpty()) displayName = titleCaseName(name);
            if (weight < 0.0f) weight = defaultWeight(rarity);

            LOGGER.debug("Loaded meta from sidecar for {}: langKey={}, display=\"{}\", rarity={}, weight={}, requiredMods={}, desc={}",
                    name, langKey, displayName, rarity.getSerializedName(), weight, requiredMods, description);
            return new GoeticMeta(langKey, displayName, description, rarity, weight, requiredMods);
        } catch (Exception e) {
            // Any malformed sidecar is logged only at debug level and treated as absent, so the
            // embedded tag or inferred values are used silently.
            LOGGER.debug("Failed to read sidecar for '{}': {}", name, e.getMessage());
            return null;
        }
    }

    /**
     * Maximum template .nbt file size in bytes for reading embedded metadata.
     * Larger files are skipped during NBT metadata loading.
     */
    public static final long MAX_NBT_META_FILE_SIZE = 1_048_576; // 1 MB

    /**
     * Load metadata from an embedded {@link #TAG_GOETIC_META} tag in the NBT file.
     *
     * @return parsed metadata, or null if no GoeticMeta tag is found or file too large
     */
    @Nullable
    private GoeticMeta loadMetaFromNbt(String name, TemplateFileInfo info) {
        if (info.isSchematic()) return null;
        try {
            if (info.filePath.toFile().length() > MAX_NBT_META_FILE_SIZE) {
                LOGGER.warn("Template '{}' NBT file ({} bytes) exceeds size limit ({} bytes), "
                        + "skipping NBT meta read — use a .goeticmeta sidecar file instead",
                        name, info.filePath.toFile().length(), MAX_NBT_META_FILE_SIZE);
                return null;
            }
            CompoundTag root = NbtIo.m_128937_(info.filePath.toFile());
            // 10 = compound tag type
            if (!root.m_128425_(TAG_GOETIC_META, 10)) return null;

            CompoundTag metaTag = root.m_128469_(TAG_GOETIC_META);
            String displayName = metaTag.m_128441_(TAG_DISPLAY_NAME)
                    ? metaTag.m_128461_(TAG_DISPLAY_NAME) : null;
            // A missing rarity string reads as empty and becomes COMMON. Unlike the sidecar path,
            // the folder is not used for rarity here.
            PrefabRarity rarity = PrefabRarity.fromStringOrDefault(
                    metaTag.m_128461_(TAG_RARITY), PrefabRarity.COMMON);
            // -1 marks dropWeight as absent. Any negative value, given or absent, falls back to
            // the rarity default below.
            float weight = metaTag.m_128441_(TAG_DROP_WEIGHT)
                    ? metaTag.m_128457_(TAG_DROP_WEIGHT) : -1.0f;
            if (weight < 0.0f) weight = defaultWeight(rarity);

            LOGGER.debug("Loaded meta from NBT for {}: rarity={}, weight={}, display={}",
                    name, rarity.getSerializedName(), weight, displayName);
            return new GoeticMeta(null, displayName, null, rarity, weight, null);
        } catch (Exception e) {
            LOGGER.warn("Failed to read NBT for template '{}': {}", name, e.getMessage());
            return null;
        }
    }

    /**
     * Auto-infer metadata from the template's directory location.
     * The directory name determines the rarity; the filename becomes the display name.
     */
    private static GoeticMeta autoInferMeta(String name, TemplateFileInfo info) {
        PrefabRarity rarity = inferRarityFromDir(info.rarityDir);
        return new GoeticMeta(null, titleCaseName(name), null, rarity, defaultWeight(rarity), null);
    }

    /**
     * Infer rarity from the directory path.
     * Uses the top-level subfolder name (e.g. "initiate", "common", "epic"); defaults to COMMON.
     */
    private static PrefabRarity inferRarityFromDir(String rarityDir) {
        if (rarityDir == null || rarityDir.isEmpty()) return PrefabRarity.COMMON;
        int slashIdx = rarityDir.indexOf('/');
        // A leading slash gives an index of 0, so the whole string is used as is.
        String dir = slashIdx > 0 ? rarityDir.substring(0, slashIdx) : rarityDir;
        return PrefabRarity.fromStringOrDefault(dir, PrefabRarity.COMMON);
    }

    /** Default drop weight per rarity tier (higher = more common). */
    private static float defaultWeight(PrefabRarity r) {
        // For example, an INITIATE entry is 30 times as likely as TRANSCENDENT at equal counts (30
        // versus 1). This switch has a case for every rarity, so adding a new rarity will not
        // compile until a weight is added here.
        return switch (r) {
            case INITIATE ->     30.0f;
            case COMMON ->       20.0f;
            case UNCOMMON ->     10.0f;
            case RARE ->          5.0f;
            case EPIC ->          2.0f;
            case TRANSCENDENT ->  1.0f;
        };
    }

    /**
     * Load metadata for a starter template from
     * {@code config/goeticlegacy/starters/}. Checks the external {@code .goeticmeta}
     * sidecar first, otherwise infers INITIATE rarity and a Title Case name.
     *
     * @return parsed metadata, or null if no starter template file exists
     */
    @Nullable
    private GoeticMeta loadStarterMeta(String templateName) {
        Path dir = getStartersDir();
        if (!Files.exists(dir)) return null;

        // Try each possible template file extension
        for (String ext : new String[] { EXTENSION_NBT, EXTENSION_SCHEMATIC }) {
            // Only the top level of the starters directory is checked here, even though
            // scanStarters walks subfolders. .nbt takes priority over .schematic with the same
            // name.
            Path filePath = dir.resolve(templateName + ext);
            if (!Files.exists(filePath)) continue;

            // 1. Try external .goeticmeta sidecar
            Path sidecarPath = filePath.resolveSibling(templateName + META_EXTENSION);
            if (Files.exists(sidecarPath)) {
                try (InputStream in = Files.newInputStream(sidecarPath);
                     Scanner sc = new Scanner(in, "UTF-8")) {
                    String json = sc.useDelimiter("\\A").next();
                    JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

                    String langKey = obj.has("langKey") ? obj.get("langKey").getAsString() : null;
                    String displayName = obj.has("displayName") ? obj.get("displayName").getAsString() : null;
                    String description = obj.has("description") ? obj.get("description").getAsString() : null;
                    PrefabRarity rarity = obj.has("rarity")
                            ? PrefabRarity.fromStringOrDefault(obj.get("rarity").getAsString(), PrefabRarity.COMMON)
                            : PrefabRarity.INITIATE;
                    float weight = obj.has("dropWeight") ? obj.get("dropWeight").getAsFloat()
                            : defaultWeight(rarity);

                    if (displayName == null || displayName.isEmpty()) displayName = titleCaseName(templateName);
                    if (weight < 0.0f) weight = defaultWeight(rarity);

                    LOGGER.debug("Loaded starter meta from sidecar for {}: rarity={}, display=\"{}\"",
                            templateName, rarity.getSerializedName(), displayName);
                    return new GoeticMeta(langKey, displayName, description, rarity, weight, null);
                } catch (Exception e) {
                    // A broken starter sidecar falls through to the inferred INITIATE metadata
                    // below.
                    LOGGER.debug("Failed to read starter sidecar for '{}': {}", templateName, e.getMessage());
                }
            }

            // 2. Auto-infer: starters default to INITIATE rarity
            LOGGER.debug("Auto-inferred starter meta for {}: rarity=initiate", templateName);
            return new GoeticMeta(null, titleCaseName(templateName), null,
                    PrefabRarity.INITIATE, defaultWeight(PrefabRarity.INITIATE), null);
        }
        return null;
    }

    // ── Starter Template Loading ───────────────────────────────────────────

    /**
     * Get the external starters directory from config.
     * Defaults to {@code config/goeticlegacy/starters} if config value is empty.
     */
    public static Path getStartersDir() {
        String path = Config.STARTER_CONFIG.starterPath.get();
        // The configured path is resolved against the config directory. An absolute value replaces
        // the base entirely.
        if (path == null || path.isEmpty()) path = "goeticlegacy/starters";
        return FMLPaths.CONFIGDIR.get().resolve(path);
    }

    /**
     * Scan the external starters directory for available template files.
     * Returns sorted filenames without extension.
     */
    public static List<String> scanStarters() {
        Path dir = getStartersDir();
        if (!Files.exists(dir)) return List.of();

        List<String> results = new ArrayList<>();
        try {
            Files.walk(dir)
                    .filter(candidate -> {
                        String name = candidate.toString().toLowerCase(Locale.ROOT);
                        return name.endsWith(EXTENSION_NBT) || name.endsWith(EXTENSION_SCHEMATIC);
                    })
                    .forEach(filePath -> {
                        String fileName = filePath.getFileName().toString();
                        // Unlike discovery, the extension check here is case-sensitive.
                        // "X.SCHEMATIC" is treated as .nbt and its name is cut by four characters.
                        String ext = fileName.endsWith(EXTENSION_SCHEMATIC)
                                ? EXTENSION_SCHEMATIC : EXTENSION_NBT;
                        String name = fileName.substring(0, fileName.length() - ext.length());
                        results.add(name);
                    });
        } catch (IOException e) {
            LOGGER.error("Failed to scan starters directory", e);
        }
        Collections.sort(results);
        // Duplicate basenames from different subfolders each appear in this list.
        return results;
    }

    /**
     * Load a starter blueprint template by name from {@code config/goeticlegacy/starters/}.
     *
     * @param templateName the filename without extension
     * @return the loaded StructureTemplate, or null if not found or failed to load
     */
    @Nullable
    public static StructureTemplate loadStarterTemplate(String templateName) {
        if (templateName == null || templateName.isEmpty()) return null;
        Path dir = getStartersDir();
        if (!Files.exists(dir)) return null;

        for (String ext : new String[] { EXTENSION_NBT, EXTENSION_SCHEMATIC }) {
            Path file = dir.resolve(templateName + ext);
            if (Files.exists(file)) {
                try {
                    CompoundTag nbt = NbtIo.m_128937_(file.toFile());
                    if (ext.equals(EXTENSION_SCHEMATIC)) return SchematicConverter.convert(nbt);
                    StructureTemplate template = new StructureTemplate();
                    template.m_246595_(BuiltInRegistries.f_256975_.m_255303_(), nbt);
                    return template;
                } catch (Exception e) {
                    LOGGER.error("Failed to load starter template '{}' from {}", templateName, file, e);
                    return null;
                }
            }
        }
        LOGGER.warn("Starter template '{}' not found in {}", templateName, dir);
        return null;
    }

    /**
     * Ensure the starters directory exists, creating it if missing. Then copies
     * all built-in starter .goeticmeta sidecars (overwriting existing copies) and
     * any built-in starter templates missing from the directory.
     */
    public static void ensureStartersDirectory(ResourceManager rm) {
        Path dir = getStartersDir();
        try {
            if (!Files.exists(dir)) {
                LOGGER.info("First run: initializing starters in {}", dir);
                Files.createDirectories(dir);
            }
            // Sync .goeticmeta sidecars and new templates from JAR
            syncStarterSidecars(rm, dir);
            syncMissingStarterTemplates(rm, dir);
        } catch (IOException e) {
            LOGGER.error("Failed to initialize starters directory", e);
        }
    }

    /**
     * Copy built-in .goeticmeta sidecar files to the starters directory.
     * Unlike {@link #syncBuiltinSidecars}, this <em>always</em> overwrites
     * existing files — built-in metadata should override user copies.
     */
    private static void syncStarterSidecars(ResourceManager rm, Path dir) {
        String assetPath = "structures/starters";
        Map<ResourceLocation, Resource> sidecars = rm.m_214159_(
                assetPath,
                loc -> {
                    String path = loc.m_135815_();
                    return path.endsWith(META_EXTENSION)
                            && loc.m_135827_().equals("goeticlegacy");
                });

        int prefixLen = assetPath.length() + 1;
        for (Map.Entry<ResourceLocation, Resource> entry : sidecars.entrySet()) {
            ResourceLocation loc = entry.getKey();
            String relPath = loc.m_135815_().substring(prefixLen);
            Path target = dir.resolve(relPath.replace('/', File.separatorChar));

            try {
                Files.createDirectories(target.getParent());
                try (InputStream in = entry.getValue().m_215507_()) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                LOGGER.warn("Failed to sync starter sidecar '{}': {}", loc, e.getMessage());
            }
        }
        // This counts sidecars found, not sidecars copied, so failed copies are still included in
        // the log total.
        int synced = sidecars.size();
        if (synced > 0) {
            LOGGER.info("Synced {} built-in starter .goeticmeta sidecar(s) from JAR", synced);
        }
    }

    /**
     * Copy any built-in starter template files (.nbt / .schematic) from the mod
     * JAR that don't already exist in the external starters directory.
     * Existing files are never overwritten.
     */
    private static void syncMissingStarterTemplates(ResourceManager rm, Path dir) {
        String assetPath = "structures/starters";
        Set<String> acceptedExts = Set.of(EXTENSION_NBT, EXTENSION_SCHEMATIC);
        Map<ResourceLocation, Resource> resources = rm.m_214159_(
                assetPath,
                loc -> {
                    String path = loc.m_135815_();
                    return acceptedExts.stream().anyMatch(path::endsWith)
                            && loc.m_135827_().equals("goeticlegacy");
                });

        int prefixLen = assetPath.length() + 1;
        int copied = 0;
        for (Map.Entry<ResourceLocation, Resource> entry : resources.entrySet()) {
            ResourceLocation loc = entry.getKey();
            String relPath = loc.m_135815_().substring(prefixLen);
            Path target = dir.resolve(relPath.replace('/', File.separatorChar));

            // Only copy if the file doesn't already exist externally
            if (Files.exists(target)) continue;

            try {
                Files.createDirectories(target.getParent());
                try (InputStream in = entry.getValue().m_215507_()) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                LOGGER.info("Synced new built-in starter template: {}", relPath);
                copied++;
            } catch (IOException e) {
                LOGGER.warn("Failed to sync starter template '{}': {}", loc, e.getMessage());
            }
        }
        if (copied > 0) {
            LOGGER.info("Synced {} new built-in starter template(s) from JAR", copied);
        }
    }

}

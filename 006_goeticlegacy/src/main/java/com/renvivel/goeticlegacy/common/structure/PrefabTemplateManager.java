/*
 * Keeps an external folder of structure blueprints under the game config directory in step with
 * the templates packed in the mod's resources, then indexes that folder and loads templates and
 * their display metadata from it. reload must run first. It clears both caches, copies built-in
 * files into the folder, walks the folder to map each template name to its file and relative
 * directory, and then resolves one GoeticMeta per name from a sidecar JSON, an NBT tag or the
 * directory name. Later lookups such as loadTemplate, getMeta and the static display-name helpers
 * read only those caches, so before a reload they find nothing and fall back to defaults. A
 * separate group of static methods handles the starter folder, whose path comes from config and
 * which is scanned and searched on each call rather than cached.
 */
package com.renvivel.goeticlegacy.common.structure;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 预制建筑模板管理器
 * <p>
 * 管理外部目录中的所有预制建筑模板。
 * 蓝图统一放置在外部目录中，整合包作者可直接增删，无需修改 JAR。
 * <p>
 * 目录结构：
 *   config/goeticlegacy/blueprints/{rarity}/          ← 根目录，按稀有度分子目录
 *   ├── common/    ← 稀有度: COMMON
 *   ├── uncommon/  ← 稀有度: UNCOMMON
 *   ├── rare/      ← 稀有度: RARE
 *   ├── epic/      ← 稀有度: EPIC
 *   └── transcendent/ ← 稀有度: TRANSCENDENT
 *   每个模板可同目录放置 .goeticmeta 侧车文件定义完整展示和稀有度数据。
 *   没有侧车文件时根据 .nbt 元数据/目录名自动推断。
 * <p>
 * 扫描时递归遍历子目录，支持 .nbt 和 .schematic 格式。
 */
public class PrefabTemplateManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabTemplateManager.class);
    
    /** 内置模板资源在 JAR 内的路径（相对于资源根） */
    public static final String PREFAB_STRUCTURES_PATH = "structures/prefabs";
    
    /** 外部蓝图目录：config/goeticlegacy/blueprints/ */
    private static final String EXTERNAL_BLUEPRINTS_DIR = "goeticlegacy/blueprints";
    
    /** 标准 Minecraft .nbt 格式 */
    private static final String EXTENSION_NBT = ".nbt";
    
    /** Sponge/Schematica .schematic 格式 */
    private static final String EXTENSION_SCHEMATIC = ".schematic";
    
    /** 所有支持的模板文件扩展名 */
    private static final Set<String> TEMPLATE_EXTENSIONS = Set.of(EXTENSION_NBT, EXTENSION_SCHEMATIC);
    
    /** 入门模板在 JAR 内的路径（相对于资源根） */
    private static final String STARTERS_STRUCTURES_PATH = "structures/starters";
    
    /** 入门模板外部目录：config/goeticlegacy/starters/ */
    private static final String EXTERNAL_STARTERS_DIR = "goeticlegacy/starters";
    
    /** .goeticmeta 侧车文件扩展名 */
    private static final String META_EXTENSION = ".goeticmeta";
    
    /** NBT 中 GoeticMeta CompoundTag 的键名 */
    private static final String TAG_GOETIC_META = "GoeticMeta";
    /** NBT 中展示名称的键名 */
    private static final String TAG_DISPLAY_NAME = "displayName";
    /** NBT 中稀有度的键名 */
    private static final String TAG_RARITY = "rarity";
    /** NBT 中掉落权重的键名 */
    private static final String TAG_DROP_WEIGHT = "dropWeight";
    
    /**
     * 单个模板文件的元信息：所在的相对目录（由外部目录下的相对路径推导，天然等于稀有度目录）
     */
    private static final class TemplateFileInfo {
        final Path filePath;       // 文件系统上的真实路径
        final String rarityDir;    // 相对目录，如 "common" 或 "rare/sub"
        final String extension;    // .nbt 或 .schematic
        
        TemplateFileInfo(Path filePath, String rarityDir, String extension) {
            this.filePath = filePath;
            this.rarityDir = rarityDir;
            this.extension = extension;
        }
        
        /**
         * Compares against the exact lowercase extension that discoverExternalPrefabs stored, so
         * it is true only for files recorded as .schematic.
         */
        boolean isSchematic() {
            return EXTENSION_SCHEMATIC.equals(this.extension);
        }
    }
    
    /** 模板名称 → 文件信息 的缓存（reload 时清空） */
    private final Map<String, TemplateFileInfo> templateFiles = new ConcurrentHashMap<>();
    
    /** 模板名称 → 解析后的 GoeticMeta 缓存（reload 时清空） */
    private final Map<String, GoeticMeta> metaCache = new ConcurrentHashMap<>();
    
    /** 发现的预制模板名称列表 */
    private volatile List<String> discoveredPrefabs = Collections.emptyList();
    
    private ResourceManager resourceManager;
    /**
     * Set by every constructor call and lazily by getInstance, so the static display-name helpers
     * use whichever instance was built last.
     */
    private static PrefabTemplateManager instance;
    
    /**
     * 模板的完整元数据：显示名、稀有度、掉落权重。
     * <p>
     * 数据来源优先级：
     *   1. 同目录 {name}.goeticmeta 侧车 JSON
     *   2. NBT 内嵌的 GoeticMeta 标签
     *   3. 自动推断（目录名→稀有度, 模板名→title-case 展示名, 默认权重）
     */
    public static final class GoeticMeta {
        /** 本地化 key（如 prefab.goeticlegacy.zifnab），非 null 时渲染为 MutableComponent */
        @Nullable public final String langKey;
        /** 原始显示名（硬编码字符串），langKey 为 null 时使用 */
        @Nullable public final String displayName;
        /**
         * Comes from the sidecar, the NBT tag or the top directory name, falling back to COMMON.
         */
        public final PrefabRarity rarity;
        /** 掉落权重，值越大越容易在随机掉落中被抽到 */
        public final int dropWeight;
        
        /**
         * Package-private, so instances come only from the three loaders below or from the DEFAULT
         * constant.
         */
        GoeticMeta(@Nullable String langKey, @Nullable String displayName, PrefabRarity rarity, int dropWeight) {
            this.langKey = langKey;
            this.displayName = displayName;
            this.rarity = rarity;
            this.dropWeight = dropWeight;
        }
        
        /** 空 meta：全部使用默认值 */
        public static final GoeticMeta DEFAULT = new GoeticMeta(null, null, PrefabRarity.COMMON, 1);
    }
    
    public PrefabTemplateManager() {
        // Registers this object as the shared instance; constructing a second manager replaces the
        // one the static helpers use.
        instance = this;
    }
    
    public static PrefabTemplateManager getInstance() {
        // Creates an instance with empty caches when none exists yet; its lookups return defaults
        // until reload is called on it.
        if (instance == null) {
            instance = new PrefabTemplateManager();
        }
        return instance;
    }
    
    // ============================================================
    //  目录路径
    // ============================================================
    
    /** 获取外部蓝图根目录的文件系统路径 */
    public static Path getExternalBlueprintsDir() {
        // Resolved on each call; every first-run, sync and scan step for blueprints uses this same
        // root.
        return FMLPaths.CONFIGDIR.get().resolve(EXTERNAL_BLUEPRINTS_DIR);
    }
    
    // ============================================================
    //  核心方法
    // ============================================================
    
    public void reload(ResourceManager manager) {
        this.resourceManager = manager;
        // Both caches are emptied before anything is rebuilt, so a template removed from disk
        // disappears from lookups after this reload.
        this.templateFiles.clear();
        this.metaCache.clear();
        
        // 首次启动自动初始化外部目录 + 同步内置 .goeticmeta 侧车
        ensureExternalDirectory(manager);
        // Runs after ensureExternalDirectory, so the folder normally exists here, even on the
        // first run. Built-in sidecars then overwrite any same-named files, so edits to those
        // sidecars do not survive a reload.
        syncBuiltinSidecars(manager);
        
        // 每次重载检测并同步新增的内置模板（更新模组时自动获取新结构）
        syncMissingBuiltinTemplates(manager);
        
        // Must come after the copy steps so freshly copied files are indexed, and before
        // loadMetas, which reads templateFiles and discoveredPrefabs to build the meta cache. The
        // list is swapped in as a whole, so readers of getAvailablePrefabs see either the old list
        // or the new one.
        this.discoveredPrefabs = discoverExternalPrefabs();
        
        // 构建 GoeticMeta 缓存
        loadMetas();
        
        LOGGER.info("Discovered {} prefab structures from external directory: {}", 
                discoveredPrefabs.size(), discoveredPrefabs);
    }
    
    @Nullable
    public StructureTemplate loadTemplate(String templateName) {
        if (templateName == null || templateName.isEmpty()) return null;
        
        // Only names indexed by the last reload resolve; a file added to the folder afterwards is
        // not found until the next reload.
        TemplateFileInfo info = this.templateFiles.get(templateName);
        if (info == null) {
            LOGGER.warn("Template '{}' not found in external directory", templateName);
            return null;
        }
        
        try {
            CompoundTag nbt = NbtIo.m_128937_(info.filePath.toFile());
            // The extension recorded at scan time picks the path: .schematic data goes through
            // SchematicConverter, and anything else is loaded straight into a new
            // StructureTemplate.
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
    
    @Nullable
    public StructureTemplate loadFromEmbeddedNBT(@Nullable CompoundTag structureData) {
        // Works without the file index, so it can be used before reload; a null or empty tag
        // returns null without creating a template.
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
    
    public boolean hasTemplate(String templateName) {
        // True only for names found by the last scan; it says nothing about whether the file still
        // exists or parses.
        return this.templateFiles.containsKey(templateName);
    }
    
    public List<String> getAvailablePrefabs() {
        // Returns the sorted unmodifiable list from the last scan, or an empty list before any
        // reload.
        return this.discoveredPrefabs;
    }
    
    /**
     * 根据模板名称获取展示名称。
     * <p>
     * 己配置完整的 {@link GoeticMeta} 时直接返回其 {@code displayName}；
     * 否则将模板名做 title-case 后返回。
     *
     * @param templateName 模板标识名
     * @return 展示名称
     */
    public static String getDisplayName(String templateName) {
        if (templateName == null || templateName.isEmpty()) return "";
        PrefabTemplateManager mgr = getInstance();
        // getMeta never returns null here because the name is non-empty. Unknown names get
        // DEFAULT, whose displayName is null, so they fall through to the title-cased name.
        GoeticMeta meta = mgr.getMeta(templateName);
        if (meta != null && meta.displayName != null && !meta.displayName.isEmpty()) {
            return meta.displayName;
        }
        // For example, "zifnab_shrine" becomes "Zifnab Shrine".
        return titleCaseName(templateName);
    }
    
    // ============================================================
    //  GoeticMeta（展示 + 稀有度 + 掉落权重一站式获取）
    // ============================================================
    
    /**
     * 获取指定模板的完整元数据。
     * @return 模板的 GoeticMeta；模板不存在或无元数据时返回 {@link GoeticMeta#DEFAULT}；名称为空时返回 null
     */
    @Nullable
    public GoeticMeta getMeta(String templateName) {
        if (templateName == null || templateName.isEmpty()) return null;
        // Unknown names get DEFAULT, with COMMON rarity and weight 1. This differs from the
        // auto-inferred meta of an indexed COMMON template, whose weight is 20.
        GoeticMeta meta = this.metaCache.get(templateName);
        return meta != null ? meta : GoeticMeta.DEFAULT;
    }
    
    /**
     * 获取指定模板的稀有度。
     */
    public PrefabRarity getRarity(String templateName) {
        GoeticMeta meta = getMeta(templateName);
        // The COMMON fallback covers only a null or empty name, which is the single case where
        // getMeta returns null.
        return meta != null ? meta.rarity : PrefabRarity.COMMON;
    }
    
    /**
     * 获取模板的展示名称 Component。
     * <p>
     * 如果 GoeticMeta 包含 {@code langKey}，使用本地化渲染；
     * 否则使用硬编码的 {@code displayName}；
     * 都没有时返回默认本地化键 {@code prefab.goeticlegacy.<name>}。
     *
     * @param templateName 模板标识名
     * @return Minecraft Component，可直接用于 GUI 渲染
     */
    public static net.minecraft.network.chat.Component getDisplayNameComponent(String templateName) {
        if (templateName == null || templateName.isEmpty()) return net.minecraft.network.chat.Component.m_237119_();
        PrefabTemplateManager mgr = getInstance();
        GoeticMeta meta = mgr.getMeta(templateName);
        // A langKey is only ever set from a sidecar; because this check comes first, a sidecar
        // with both fields shows the localized key rather than displayName.
        if (meta != null && meta.langKey != null && !meta.langKey.isEmpty()) {
            return net.minecraft.network.chat.Component.m_237115_(meta.langKey);
        }
        if (meta != null && meta.displayName != null && !meta.displayName.isEmpty()) {
            return net.minecraft.network.chat.Component.m_237113_(meta.displayName);
        }
        // Reached for names with no cached meta and for NBT-sourced metas without a displayName,
        // since sidecar and auto-inferred metas always carry a non-empty displayName. For example,
        // "zifnab" yields the key "prefab.goeticlegacy.zifnab".
        return net.minecraft.network.chat.Component.m_237115_("prefab.goeticlegacy." + templateName);
    }
    
    /**
     * 将模板名做 title-case 作为默认展示名。
     */
    private static String titleCaseName(String templateName) {
        // Underscores become spaces and each word gets its first character upper-cased. The rest
        // of the word is kept as is, so "old_TOWER" gives "Old TOWER".
        String[] parts = templateName.replace("_", " ").split(" ");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Empty parts from doubled or edge underscores are skipped, so "__a__b" becomes "A B"
            // with no extra spaces.
            if (!part.isEmpty()) {
                sb.append(Character.toUpperCase(part.charAt(0)));
                if (part.length() > 1) sb.append(part.substring(1));
                sb.append(" ");
            }
        }
        // trim drops the space appended after the last word; an all-underscore name gives an empty
        // string.
        return sb.toString().trim();
    }
    
    // ============================================================
    //  首次运行初始化：复制内置资源到外部目录
    // ============================================================
    
    /**
     * 确保外部蓝图目录存在。
     * <p>
     * 首次启动时（目录尚不存在）自动从内置资源复制默认模板及其元数据 sidecar
     * （`.nbt`/`.schematic` + 可选 `.goeticmeta`）到外部目录。
     * 后续重启跳过复制，保留用户对蓝图的增删和修改。
     */
    private void ensureExternalDirectory(ResourceManager manager) {
        Path extDir = getExternalBlueprintsDir();
        // The existence of the root folder is the only first-run signal. Deleting the folder makes
        // the next reload copy every built-in file again, while an existing but empty folder gets
        // no full copy.
        if (Files.exists(extDir)) {
            return; // 非首次启动，跳过
        }
        
        LOGGER.info("First run: initializing blueprints in {}", extDir);
        try {
            Files.createDirectories(extDir);
            // Copies templates and sidecars together in one pass; later reloads use the two
            // narrower sync methods instead.
            copyBuiltinTemplates(manager, extDir);
            LOGGER.info("Copied built-in prefab templates to {}", extDir);
            LOGGER.info("整合包作者可以在此目录增删 .nbt 文件来管理蓝图，无需修改 JAR。");
        } catch (IOException e) {
            LOGGER.error("Failed to initialize external blueprints directory", e);
        }
    }
    
    /**
     * 从内置资源复制所有预制模板文件到外部目录，保留子目录结构。
     * 路径示例：structures/prefabs/rare/zifnab.nbt → blueprints/rare/zifnab.nbt
     */
    private void copyBuiltinTemplates(ResourceManager manager, Path extDir) {
        Set<String> acceptedExts = Set.of(EXTENSION_NBT, EXTENSION_SCHEMATIC, META_EXTENSION);
        // Lists every resource under the prefab path whose name ends in one of the three
        // extensions. The list is limited to the goeticlegacy namespace, so other mods' files
        // under the same path are ignored.
        Map<ResourceLocation, Resource> resources = manager.m_214159_(
                PREFAB_STRUCTURES_PATH,
                location -> {
                    String locPath = location.m_135815_();
                    return acceptedExts.stream().anyMatch(locPath::endsWith)
                            && location.m_135827_().equals("goeticlegacy");
                }
        );
        
        // With "structures/prefabs" (18 characters) the prefix length is 19, so
        // "structures/prefabs/rare/zifnab.nbt" yields the relative path "rare/zifnab.nbt".
        int prefixLen = PREFAB_STRUCTURES_PATH.length() + 1; // +1 for slash
        for (var entry : resources.entrySet()) {
            ResourceLocation loc = entry.getKey();
            Resource resource = entry.getValue();
            String relPath = loc.m_135815_().substring(prefixLen);
            
            // Resource paths use '/', so it is swapped for the platform separator before resolving
            // under the target folder.
            Path target = extDir.resolve(relPath.replace('/', File.separatorChar));
            try {
                // Parent folders are created for each file, so nested rarity subdirectories from
                // the resources are reproduced.
                Files.createDirectories(target.getParent());
                try (InputStream in = resource.m_215507_()) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                LOGGER.debug("Copied built-in template: {}", relPath);
            } catch (IOException e) {
                LOGGER.warn("Failed to copy built-in template '{}': {}", relPath, e.getMessage());
            }
        }
    }
    
    /**
     * 同步 .goeticmeta 侧车文件：外部目录已存在时每次重载都执行。
     * <p>
     * 内置的 .goeticmeta 文件总是覆盖外部目录中的同名文件。
     */
    private void syncBuiltinSidecars(ResourceManager manager) {
        Path extDir = getExternalBlueprintsDir();
        // Returns here only when ensureExternalDirectory could not create the folder.
        if (!Files.exists(extDir)) return; // 首次运行由 ensureExternalDirectory() 处理
        
        Map<ResourceLocation, Resource> sidecars = manager.m_214159_(
                PREFAB_STRUCTURES_PATH,
                location -> location.m_135815_().endsWith(META_EXTENSION) && location.m_135827_().equals("goeticlegacy")
        );
        
        int prefixLen = PREFAB_STRUCTURES_PATH.length() + 1;
        for (var entry : sidecars.entrySet()) {
            ResourceLocation loc = entry.getKey();
            Resource resource = entry.getValue();
            String relPath = loc.m_135815_().substring(prefixLen);
            
            Path target = extDir.resolve(relPath.replace('/', File.separatorChar));
            try {
                Files.createDirectories(target.getParent());
                try (InputStream in = resource.m_215507_()) {
                    // REPLACE_EXISTING makes the built-in copy win over any edited file at the
                    // same relative path; sidecars that exist only on disk are left alone.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                LOGGER.debug("Synced built-in sidecar: {}", relPath);
            } catch (IOException e) {
                LOGGER.warn("Failed to sync sidecar '{}': {}", relPath, e.getMessage());
            }
        }
        // Counts every sidecar found in the resources, including any whose copy failed.
        int synced = sidecars.size();
        if (synced > 0) {
            LOGGER.info("Synced {} built-in .goeticmeta sidecar(s) from JAR", synced);
        }
    }
    
    /**
     * 同步 JAR 内置的新增模板：只复制外部目录中不存在的文件（.nbt / .schematic）。
     */
    private void syncMissingBuiltinTemplates(ResourceManager manager) {
        Path extDir = getExternalBlueprintsDir();
        if (!Files.exists(extDir)) return; // 首次运行由 ensureExternalDirectory() 处理
        
        // Sidecars are left out here because syncBuiltinSidecars already handles them.
        Set<String> acceptedExts = Set.of(EXTENSION_NBT, EXTENSION_SCHEMATIC);
        Map<ResourceLocation, Resource> resources = manager.m_214159_(
                PREFAB_STRUCTURES_PATH,
                location -> {
                    String locPath = location.m_135815_();
                    return acceptedExts.stream().anyMatch(locPath::endsWith)
                            && location.m_135827_().equals("goeticlegacy");
                }
        );
        
        int copied = 0;
        int prefixLen = PREFAB_STRUCTURES_PATH.length() + 1;
        for (var entry : resources.entrySet()) {
            ResourceLocation resLoc = entry.getKey();
            String relPath = resLoc.m_135815_().substring(prefixLen);
            Path target = extDir.resolve(relPath.replace('/', File.separatorChar));
            
            // Existing files are never overwritten, so edited templates are kept. A built-in
            // template deleted from the folder is copied back on the next reload.
            if (Files.exists(target)) continue; // 已存在，尊重用户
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
     * 从外部目录递归扫描所有模板文件（.nbt / .schematic）。
     * 支持任意层级的子目录结构。
     */
    private List<String> discoverExternalPrefabs() {
        List<String> results = new ArrayList<>();
        Path extDir = getExternalBlueprintsDir();
        // With no folder there is nothing to index, and templateFiles stays empty after the clear
        // in reload.
        if (!Files.exists(extDir)) return results;
        
        try {
            Files.walk(extDir)
                .filter(path -> {
                    // Matches on the lower-cased full path and visits every subdirectory level, so
                    // files in any depth of nesting are indexed.
                    String name = path.toString().toLowerCase(Locale.ROOT);
                    return name.endsWith(EXTENSION_NBT) || name.endsWith(EXTENSION_SCHEMATIC);
                })
                .forEach(filePath -> {
                    String fileName = filePath.getFileName().toString();
                    // The template name is the file name minus the extension; for example,
                    // "zifnab.nbt" gives "zifnab" and "altar.schematic" gives "altar".
                    String ext = fileName.endsWith(EXTENSION_SCHEMATIC)
                            ? EXTENSION_SCHEMATIC : EXTENSION_NBT;
                    String templateName = fileName.substring(0, fileName.length() - ext.length());
                    
                    // 计算相对目录
                    Path parent = filePath.getParent();
                    // The relative directory uses '/' on every platform. For example,
                    // blueprints/rare/sub/x.nbt gives "rare/sub", and a file directly in the root
                    // gives "".
                    String rarityDir = parent != null
                            ? extDir.relativize(parent).toString().replace(File.separatorChar, '/')
                            : "";
                    
                    // Names are map keys, so when two folders hold the same name the map keeps the
                    // file walked last, while the list below gets the name twice.
                    templateFiles.put(templateName, new TemplateFileInfo(filePath, rarityDir, ext));
                    results.add(templateName);
                });
        } catch (IOException e) {
            // A walk failure keeps whatever entries were collected before it.
            LOGGER.error("Failed to scan external blueprints directory", e);
        }
        
        // Sorting gives callers a stable alphabetical order that does not depend on walk order.
        Collections.sort(results);
        return Collections.unmodifiableList(results);
    }
    
    // ============================================================
    //  GoeticMeta 加载（侧车 → NBT → 自动推断）
    // ============================================================
    
    /**
     * 批量构建 GoeticMeta 缓存：遍历 discoveredPrefabs，按优先级加载元数据。
     */
    private void loadMetas() {
        // Relies on discoverExternalPrefabs having already filled templateFiles for each listed
        // name.
        for (String name : this.discoveredPrefabs) {
            TemplateFileInfo info = this.templateFiles.get(name);
            // Sources are tried in order: sidecar, then the NBT tag, then inference. A source that
            // returns null, including on a read or parse error, passes the name on to the next.
            GoeticMeta meta = loadMetaFromSidecar(name, info);
            if (meta == null) {
                // For .nbt templates this reads the whole file during reload, and loadTemplate
                // reads it again when the template is placed.
                meta = loadMetaFromNbt(name, info);
            }
            if (meta == null) {
                meta = autoInferMeta(name, info);
                LOGGER.info("Auto-inferred GoeticMeta for {} (no data): rarity={}, display=\"{}\"",
                        name, meta.rarity.getSerializedName(), meta.displayName);
            }
            // Every discovered name ends up with a meta, so getMeta only returns DEFAULT for names
            // outside the index.
            this.metaCache.put(name, meta);
        }
    }
    
    /**
     * 加载 {name}.goeticmeta 侧车文件。
     * <p>
     * JSON 格式：
     * <pre>
     * {
     *   "displayName": "Zifnab Shrine",
     *   "rarity": "epic",
     *   "dropWeight": 1
     * }
     * </pre>
     */
    @Nullable
    private GoeticMeta loadMetaFromSidecar(String name, TemplateFileInfo info) {
        // The sidecar must sit next to the template and share its base name; for example,
        // rare/zifnab.nbt pairs with rare/zifnab.goeticmeta.
        Path sidecarPath = info.filePath.resolveSibling(name + META_EXTENSION);
        if (!Files.exists(sidecarPath)) return null;
        
        try (InputStream in = Files.newInputStream(sidecarPath);
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream one token. An empty file throws here and is
            // handled like any other read error.
            String json = scanner.useDelimiter("\\A").next();
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            
            String langKey = obj.has("langKey") ? obj.get("langKey").getAsString() : null;
            String displayName = obj.has(TAG_DISPLAY_NAME)
                    ? obj.get(TAG_DISPLAY_NAME).getAsString() : null;
            // A rarity that is present but unrecognized falls back to COMMON, whereas an absent
            // rarity is taken from the top directory name.
            PrefabRarity rarity = obj.has(TAG_RARITY)
                    ? PrefabRarity.fromStringOrDefault(obj.get(TAG_RARITY).getAsString(), PrefabRarity.COMMON)
                    : inferRarityFromDir(info.rarityDir);
            // -1 marks a missing weight. That value, along with zero or any negative weight, is
            // replaced by the rarity default, so {"rarity":"epic"} ends with weight 2.
            int weight = obj.has(TAG_DROP_WEIGHT) ? obj.get(TAG_DROP_WEIGHT).getAsInt() : -1;
            
            if (displayName == null || displayName.isEmpty()) {
                // Fills in a missing name, so a sidecar-sourced meta always has a displayName.
                displayName = titleCaseName(name);
            }
            if (weight <= 0) {
                weight = defaultWeight(rarity);
            }
            
            LOGGER.debug("Loaded meta from sidecar for {}: langKey={}, display=\"{}\", rarity={}, weight={}",
                    name, langKey, displayName, rarity.getSerializedName(), weight);
            return new GoeticMeta(langKey, displayName, rarity, weight);
        } catch (Exception e) {
            // Logged only at debug level; returning null lets loadMetas try the NBT tag next.
            LOGGER.debug("Failed to read sidecar for '{}': {}", name, e.getMessage());
            return null;
        }
    }
    
    /**
     * 从 .nbt 文件根 NBT 的 GoeticMeta 标签读取元数据。
     */
    @Nullable
    private GoeticMeta loadMetaFromNbt(String name, TemplateFileInfo info) {
        // Returning null sends schematics straight to directory-based inference.
        if (info.isSchematic()) return null; // .schematic 格式不支持内嵌元数据
        
        try {
            CompoundTag root = NbtIo.m_128937_(info.filePath.toFile());
            if (!root.m_128425_(TAG_GOETIC_META, 10)) { // 10 = CompoundTag 类型 ID
                return null;
            }
            CompoundTag metaTag = root.m_128469_(TAG_GOETIC_META);
            // Unlike the sidecar path, a missing displayName stays null here, so the display
            // helpers fall back to title case or the default lang key.
            String displayName = metaTag.m_128441_(TAG_DISPLAY_NAME) ? metaTag.m_128461_(TAG_DISPLAY_NAME) : null;
            // The rarity string goes through fromStringOrDefault with COMMON as the fallback; the
            // directory name is not consulted on this path.
            PrefabRarity rarity = PrefabRarity.fromStringOrDefault(
                    metaTag.m_128461_(TAG_RARITY), PrefabRarity.COMMON);
            int weight = metaTag.m_128451_(TAG_DROP_WEIGHT);
            // Non-positive weights are replaced by the rarity default.
            if (weight <= 0) weight = defaultWeight(rarity);
            
            LOGGER.debug("Loaded meta from NBT for {}: rarity={}, weight={}, display={}",
                    name, rarity.getSerializedName(), weight, displayName);
            return new GoeticMeta(null, displayName, rarity, weight);
        } catch (Exception e) {
            // Logged as a warning and treated as no tag, so the template still gets an inferred
            // meta.
            LOGGER.warn("Failed to read NBT for template '{}': {}", name, e.getMessage());
            return null;
        }
    }
    
    /**
     * 自动推断：当无侧车和 NBT 元数据时，根据目录名推断稀有度，title-case 指定显示名。
     */
    private static GoeticMeta autoInferMeta(String name, TemplateFileInfo info) {
        PrefabRarity rarity = inferRarityFromDir(info.rarityDir);
        // For example, a template at epic/ruins/tower.nbt gets rarity EPIC, the name "Tower" and
        // weight 2.
        return new GoeticMeta(null, titleCaseName(name), rarity, defaultWeight(rarity));
    }
    
    /**
     * 从相对目录推断稀有度：取最顶层目录名解析。
     */
    private static PrefabRarity inferRarityFromDir(String rarityDir) {
        if (rarityDir == null || rarityDir.isEmpty()) return PrefabRarity.COMMON;
        // Only the first path segment counts, so "rare/sub" is read as "rare"; an unknown top
        // folder name gives COMMON.
        int slashIdx = rarityDir.indexOf('/');
        String topDir = slashIdx > 0 ? rarityDir.substring(0, slashIdx) : rarityDir;
        return PrefabRarity.fromStringOrDefault(topDir, PrefabRarity.COMMON);
    }
    
    /**
     * 根据稀有度返回默认掉落权重（后备策略）。
     */
    private static int defaultWeight(PrefabRarity rarity) {
        // Higher rarity gives lower weight: COMMON and any unlisted value get 20, UNCOMMON 10,
        // RARE 5, EPIC 2 and TRANSCENDENT 1.
        return switch (rarity) {
            case UNCOMMON -> 10;
            case RARE -> 5;
            case EPIC -> 2;
            case TRANSCENDENT -> 1;
            default -> 20;
        };
    }
    
    // ============================================================
    //  入门模板（starters/）
    // ============================================================
    
    /**
     * 获取入门模板目录的文件系统路径。
     * 读取 starterPath 配置，默认为 goeticlegacy/starters。
     */
    public static Path getStartersDir() {
        // Read from config on each call and resolved under the config directory; a null or empty
        // setting falls back to goeticlegacy/starters.
        String path = Config.STARTER_CONFIG.starterPath.get();
        if (path == null || path.isEmpty()) {
            path = EXTERNAL_STARTERS_DIR;
        }
        return FMLPaths.CONFIGDIR.get().resolve(path);
    }
    
    /**
     * 扫描 starters 目录中所有结构模板文件（.nbt / .schematic）。
     *
     * @return 模板名称列表（不含扩展名）
     */
    public static List<String> scanStarters() {
        Path dir = getStartersDir();
        // Returns an immutable empty list when the folder is missing and a new mutable list
        // otherwise. Nothing is cached, so each call walks the folder again.
        if (!Files.exists(dir)) return List.of();
        
        List<String> results = new ArrayList<>();
        try {
            Files.walk(dir)
                .filter(path -> {
                    String name = path.toString().toLowerCase(Locale.ROOT);
                    return name.endsWith(EXTENSION_NBT) || name.endsWith(EXTENSION_SCHEMATIC);
                })
                .forEach(filePath -> {
                    String fileName = filePath.getFileName().toString();
                    String ext = fileName.endsWith(EXTENSION_SCHEMATIC)
                            ? EXTENSION_SCHEMATIC : EXTENSION_NBT;
                    // Names from every subfolder are collected without their folder, so the same
                    // file name in two folders appears twice.
                    String name = fileName.substring(0, fileName.length() - ext.length());
                    results.add(name);
                });
        } catch (IOException e) {
            LOGGER.error("Failed to scan starters directory", e);
        }
        Collections.sort(results);
        return results;
    }
    
    /**
     * 加载指定名称的入门结构模板。
     *
     * @param templateName 模板名称（不含扩展名）
     * @return StructureTemplate，加载失败返回 null
     */
    @Nullable
    public static StructureTemplate loadStarterTemplate(String templateName) {
        // Unlike loadTemplate, this reads from disk on each call and does not depend on reload.
        if (templateName == null || templateName.isEmpty()) return null;
        
        Path dir = getStartersDir();
        if (!Files.exists(dir)) return null;
        
        // 查找匹配的文件（优先 .nbt，其次 .schematic）
        for (String ext : new String[]{EXTENSION_NBT, EXTENSION_SCHEMATIC}) {
            // The top-level starters directory is checked first, then its subdirectories, which
            // scanStarters also lists.
            Path file = dir.resolve(templateName + ext);
            if (!Files.exists(file)) {
                // findStarterFile walks the whole tree, including the root, and returns the first
                // regular file with that exact name in walk order.
                file = findStarterFile(dir, templateName + ext);
            }
            // The null check covers a failed or empty search; the existence check repeats for the
            // directly resolved file.
            if (file != null && Files.exists(file)) {
                try {
                    CompoundTag nbt = NbtIo.m_128937_(file.toFile());
                    // .nbt is tried before .schematic, so when both exist for a name the .nbt file
                    // is loaded.
                    if (ext.equals(EXTENSION_SCHEMATIC)) {
                        return SchematicConverter.convert(nbt);
                    } else {
                        StructureTemplate template = new StructureTemplate();
                        template.m_246595_(BuiltInRegistries.f_256975_.m_255303_(), nbt);
                        return template;
                    }
                } catch (Exception e) {
                    // A load error returns null at once; the .schematic variant is not tried after
                    // a broken .nbt file.
                    LOGGER.error("Failed to load starter template '{}' from {}", templateName, file, e);
                    return null;
                }
            }
        }
        
        LOGGER.warn("Starter template '{}' not found in {}", templateName, dir);
        return null;
    }
    
    /**
     * 在 starters 目录及其子目录中查找指定文件名的文件。
     */
    @Nullable
    private static Path findStarterFile(Path dir, String fileName) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Names are compared case-sensitively against the full file name, including its
            // extension.
            return walk.filter(p -> Files.isRegularFile(p) && p.getFileName() != null
                            && p.getFileName().toString().equals(fileName))
                    .findFirst().orElse(null);
        } catch (IOException e) {
            LOGGER.error("Failed to search starters directory", e);
            return null;
        }
    }
    
    /**
     * 确保 starters 外部目录存在，并同步内置入门模板 + sidecar。
     */
    public static void ensureStartersDirectory(ResourceManager manager) {
        // Static and not called by reload, so it runs only when invoked with a resource manager.
        // Unlike the blueprint folder, both syncs run even on the call that first creates the
        // folder.
        Path dir = getStartersDir();
        try {
            // 首次运行创建目录
            if (!Files.exists(dir)) {
                LOGGER.info("First run: initializing starters in {}", dir);
                // Only the folder is created here; the files come from the two sync steps below.
                Files.createDirectories(dir);
            }
            
            // 每次启动同步 sidecar（覆盖已存在的同名文件）
            syncStarterSidecars(manager, dir);
            
            // 每次启动检测并同步新增的内置模板
            syncMissingStarterTemplates(manager, dir);
        } catch (IOException e) {
            LOGGER.error("Failed to initialize starters directory", e);
        }
    }
    
    /**
     * 同步 starters 目录中的 .goeticmeta sidecar：总是用内置文件覆盖外部目录中的同名文件。
     */
    private static void syncStarterSidecars(ResourceManager manager, Path dir) {
        String assetPath = STARTERS_STRUCTURES_PATH;
        // Uses the same namespace filter and prefix stripping as the blueprint sync.
        // "structures/starters" gives a prefix length of 20, so
        // "structures/starters/base.goeticmeta" becomes "base.goeticmeta".
        Map<ResourceLocation, Resource> sidecars = manager.m_214159_(
                assetPath,
                location -> location.m_135815_().endsWith(META_EXTENSION) && location.m_135827_().equals("goeticlegacy")
        );
        
        int prefixLen = assetPath.length() + 1;
        for (var entry : sidecars.entrySet()) {
            String relPath = entry.getKey().m_135815_().substring(prefixLen);
            Path target = dir.resolve(relPath.replace('/', File.separatorChar));
            try {
                Files.createDirectories(target.getParent());
                try (InputStream in = entry.getValue().m_215507_()) {
                    // Overwrites same-named sidecars on every call, so edits to built-in starter
                    // sidecars do not persist.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                // Logs the full resource location rather than the relative path.
                LOGGER.warn("Failed to sync starter sidecar '{}': {}", entry.getKey(), e.getMessage());
            }
        }
        int synced = sidecars.size();
        if (synced > 0) {
            LOGGER.info("Synced {} built-in starter .goeticmeta sidecar(s) from JAR", synced);
        }
    }
    
    /**
     * 同步 starters 目录中新增的模板文件。
     */
    private static void syncMissingStarterTemplates(ResourceManager manager, Path dir) {
        String assetPath = STARTERS_STRUCTURES_PATH;
        Set<String> acceptedExts = Set.of(EXTENSION_NBT, EXTENSION_SCHEMATIC);
        Map<ResourceLocation, Resource> resources = manager.m_214159_(
                assetPath,
                location -> {
                    String locPath = location.m_135815_();
                    return acceptedExts.stream().anyMatch(locPath::endsWith)
                            && location.m_135827_().equals("goeticlegacy");
                }
        );
        
        int prefixLen = assetPath.length() + 1;
        int copied = 0;
        for (var entry : resources.entrySet()) {
            String relPath = entry.getKey().m_135815_().substring(prefixLen);
            Path target = dir.resolve(relPath.replace('/', File.separatorChar));
            // Existing starter templates are kept; a deleted built-in one comes back the next time
            // this runs.
            if (Files.exists(target)) continue; // 已存在，尊重用户
            try {
                Files.createDirectories(target.getParent());
                try (InputStream in = entry.getValue().m_215507_()) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                LOGGER.info("Synced new built-in starter template: {}", relPath);
                copied++;
            } catch (IOException e) {
                LOGGER.warn("Failed to sync starter template '{}': {}", entry.getKey(), e.getMessage());
            }
        }
        if (copied > 0) {
            LOGGER.info("Synced {} new built-in starter template(s) from JAR", copied);
        }
    }
}

package com.renvivel.goeticlegacy;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.renvivel.goeticlegacy.config.BooksConfig;
import com.renvivel.goeticlegacy.config.CardsConfig;
import com.renvivel.goeticlegacy.config.CombatBalanceConfig;
import com.renvivel.goeticlegacy.config.CommonConfig;
import com.renvivel.goeticlegacy.config.EntitiesBalanceConfig;
import com.renvivel.goeticlegacy.config.FocusBalanceConfig;
import com.renvivel.goeticlegacy.config.GeomancyStatusConfig;
import com.renvivel.goeticlegacy.config.GobletBrewConfig;
import com.renvivel.goeticlegacy.config.GobletConfig;
import com.renvivel.goeticlegacy.config.ItemConfig;
import com.renvivel.goeticlegacy.config.ItemsBalanceConfig;
import com.renvivel.goeticlegacy.config.LanternSoulConfig;
import com.renvivel.goeticlegacy.config.LootAcquisitionConfig;
import com.renvivel.goeticlegacy.config.MeteorConfig;
import com.renvivel.goeticlegacy.config.NightCubeRecipeConfig;
import com.renvivel.goeticlegacy.config.PrefabConfig;
import com.renvivel.goeticlegacy.config.PrefabLootConfig;
import com.renvivel.goeticlegacy.config.SageAccessoryConfig;
import com.renvivel.goeticlegacy.config.ScrollsConfig;
import com.renvivel.goeticlegacy.config.SpellsBalanceConfig;
import com.renvivel.goeticlegacy.config.StarfallBoundaryConfig;
import com.renvivel.goeticlegacy.config.StatueCoreConfig;
import com.renvivel.goeticlegacy.config.ToolsBalanceConfig;
import com.renvivel.goeticlegacy.config.VolcanoConfig;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds the four gameplay specs: common, items, spells and entities. Every value they define is
 * mapped to its owning spec, so a value can be read before its file has loaded.
 */
public final class Config {

    // ── spec 实例 ──
    public static final ForgeConfigSpec COMMON_SPEC;
    public static final ForgeConfigSpec ITEMS_SPEC;
    public static final ForgeConfigSpec SPELLS_SPEC;
    public static final ForgeConfigSpec ENTITIES_SPEC;

    // 每个配置值所属的 spec，用于判断其是否已加载
    private static final Map<ForgeConfigSpec.ConfigValue<?>, ForgeConfigSpec> OWNERS = new IdentityHashMap<>();

    // ── 子 Config 实例 ──
    public static final NightCubeRecipeConfig NIGHT_CUBE_RECIPES;
    public static final CommonConfig.StarterConfig STARTER_CONFIG;
    public static final PrefabConfig PREFAB_CONFIG;
    public static final PrefabLootConfig PREFAB_LOOT;
    public static final CommonConfig.ServantConfig SERVANT_CONFIG;
    public static final CommonConfig.MyriadTesseractConfig MYRIAD_TESSERACT;
    public static final GeomancyStatusConfig GEOMANCY_STATUS;
    public static final SageAccessoryConfig SAGE_ACCESSORY;
    public static final GobletConfig DIONYSUS_GOBLET;
    public static final LootAcquisitionConfig LOOT_ACQUISITION;


    public static final ForgeConfigSpec.ConfigValue<String> STARTER_MODE;

    public static final BooksConfig BOOKS;
    public static final ScrollsConfig SCROLLS;
    public static final LanternSoulConfig LANTERN_SOULS;
    public static final FocusBalanceConfig FOCI;
    public static final ItemsBalanceConfig ITEMS;
    public static final ToolsBalanceConfig TOOLS;
    public static final CombatBalanceConfig COMBAT;
    public static final EntitiesBalanceConfig ENTITIES;
    public static final SpellsBalanceConfig SPELLS;
    public static final ItemConfig.NightCube NIGHT_CUBE;
    public static final ItemConfig.NightCubeActive NIGHT_CUBE_ACTIVE;
    public static final CardsConfig CARDS;

    static {
        // Sub-configs may write into more than one of these builders. Every definition must happen
        // before the build calls below, or it will not be part of the built spec.
        ForgeConfigSpec.Builder common = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder itemsBuilder = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder spellsBuilder = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder entitiesBuilder = new ForgeConfigSpec.Builder();

        STARTER_CONFIG = new CommonConfig.StarterConfig(common);

        BOOKS = new BooksConfig(itemsBuilder);
        SCROLLS = new ScrollsConfig(itemsBuilder);
        LANTERN_SOULS = new LanternSoulConfig(itemsBuilder);
        FOCI = new FocusBalanceConfig(spellsBuilder, entitiesBuilder);
        ITEMS = new ItemsBalanceConfig(itemsBuilder);
        COMBAT = new CombatBalanceConfig(common, itemsBuilder);
        ENTITIES = new EntitiesBalanceConfig(entitiesBuilder);
        SPELLS = new SpellsBalanceConfig(spellsBuilder, entitiesBuilder);
        NIGHT_CUBE = new ItemConfig.NightCube(itemsBuilder);
        NIGHT_CUBE_RECIPES = new NightCubeRecipeConfig(itemsBuilder);
        NIGHT_CUBE_ACTIVE = new ItemConfig.NightCubeActive(itemsBuilder);
        // 流星雨配置写入 spells 树
        new MeteorConfig(spellsBuilder);
        // 火山喷发配置写入 spells 树
        new VolcanoConfig(spellsBuilder);
        SERVANT_CONFIG = new CommonConfig.ServantConfig(entitiesBuilder);
        MYRIAD_TESSERACT = new CommonConfig.MyriadTesseractConfig(itemsBuilder);
        GEOMANCY_STATUS = new GeomancyStatusConfig(spellsBuilder);
        TOOLS = new ToolsBalanceConfig(itemsBuilder, spellsBuilder);
        SAGE_ACCESSORY = new SageAccessoryConfig(itemsBuilder);
        DIONYSUS_GOBLET = new GobletConfig(itemsBuilder);
        CARDS = new CardsConfig(itemsBuilder);

        // ── starter_config 段（写入 common 树） ──
        common.push("starter_config");
        // Stored at starter_config.starterMode in the common tree, with "random" as the default.
        STARTER_MODE = common
                .comment("Starter grants: all = every template, random = one template, none = disabled.",
                        "初始建筑发放：all为全部模板，random为随机一个，none为禁用。")
                .define("starterMode", "random");
        // Closes starter_config so that the configs defined after it are not nested inside that
        // section.
        common.pop();

        // ── 写入 common 树的配置 ──
        LOOT_ACQUISITION = new LootAcquisitionConfig(common);
        PREFAB_LOOT = new PrefabLootConfig(common);
        PREFAB_CONFIG = new PrefabConfig(common);

        // The instance is discarded and kept only for the values its constructor defines on the
        // builder.
        new StatueCoreConfig(common);
        // StarfallBoundaryConfig 写入 entities 树
        new StarfallBoundaryConfig(entitiesBuilder);
        // GobletBrewConfig 写入 items 树
        new GobletBrewConfig(itemsBuilder);

        // Each builder is built exactly once, after all sub-configs have defined their values.
        COMMON_SPEC = common.build();
        ITEMS_SPEC = itemsBuilder.build();
        SPELLS_SPEC = spellsBuilder.build();
        ENTITIES_SPEC = entitiesBuilder.build();
        // Runs once, after all four specs exist. Only values indexed here can be passed to read().
        for (ForgeConfigSpec spec : gameplaySpecs()) {
            index(spec, spec.getValues());
        }
    }

    private Config() {
    }

    /**
     * Order is fixed as common, items, spells, entities. specForKey returns the first spec in this
     * order that contains the key.
     */
    public static List<ForgeConfigSpec> gameplaySpecs() {
        return List.of(COMMON_SPEC, ITEMS_SPEC, SPELLS_SPEC, ENTITIES_SPEC);
    }

    /**
     * Takes a dotted path such as starter_config.starterMode. Throws for a key that none of the
     * four specs contains.
     */
    public static ForgeConfigSpec specForKey(String key) {
        for (ForgeConfigSpec spec : gameplaySpecs()) {
            if (spec.getSpec().contains(key)) {
                return spec;
            }
        }
        throw new IllegalArgumentException("Unknown gameplay config key " + key);
    }

    /**
     * Walks nested sections depth-first. Leaves are assumed to be ConfigValue instances, and the
     * raw cast is needed because entries are untyped.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void index(ForgeConfigSpec spec, UnmodifiableConfig values) {
        for (UnmodifiableConfig.Entry entry : values.entrySet()) {
            if (entry.getRawValue() instanceof UnmodifiableConfig child) {
                index(spec, child);
            } else {
                // OWNERS is identity-keyed, so lookups depend on the exact ConfigValue instance
                // the builder returned.
                OWNERS.put((ForgeConfigSpec.ConfigValue) entry.getRawValue(), spec);
            }
        }
    }

    /**
     * Checks only the items spec. The load state of the other three specs is not considered.
     */
    public static boolean valuesAvailable() {
        // items spec 加载前返回 false
        return ITEMS_SPEC != null && ITEMS_SPEC.isLoaded();
    }

    /**
     * Returns the default until the owning spec is loaded, so it can be called early in startup.
     * Throws for a value not defined through these four builders.
     */
    public static <T> T read(ForgeConfigSpec.ConfigValue<T> value) {
        ForgeConfigSpec owner = OWNERS.get(value);
        if (owner == null) {
            throw new IllegalArgumentException("Unregistered gameplay config value");
        }
        return owner.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * The supplier is resolved on every call, not cached.
     */
    public static <T> T read(Supplier<? extends ForgeConfigSpec.ConfigValue<T>> value) {
        return read(value.get());
    }
}

/*
 * Builds the four Forge config specs (common, items, spells and entities) in one static
 * initializer. Each sub-config constructor defines its values on one or more of the four builders,
 * and then each builder is built once. After building, the value tree of every spec is walked and
 * each ConfigValue is recorded against the spec that owns it in an identity map. read() uses that
 * map to return the live value once the owning spec is loaded and the default before that, while
 * specForKey resolves a dotted path to the first spec that contains it. Every field is final and
 * assigned in the static block, so the first access to the class builds everything.
 */
package com.renvivel.goeticlegacy;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.renvivel.goeticlegacy.config.BooksConfig;
import com.renvivel.goeticlegacy.config.CardsConfig;
import com.renvivel.goeticlegacy.config.CombatBalanceConfig;
import com.renvivel.goeticlegacy.config.CommonConfig;
import com.renvivel.goeticlegacy.config.ContentPassiveConfig;
import com.renvivel.goeticlegacy.config.EntitiesBalanceConfig;
import com.renvivel.goeticlegacy.config.FocusBalanceConfig;
import com.renvivel.goeticlegacy.config.FocusConfig;
import com.renvivel.goeticlegacy.config.GeomancyStatusConfig;
import com.renvivel.goeticlegacy.config.GobletBrewConfig;
import com.renvivel.goeticlegacy.config.GobletConfig;
import com.renvivel.goeticlegacy.config.HolyArmorConfig;
import com.renvivel.goeticlegacy.config.ItemConfig;
import com.renvivel.goeticlegacy.config.ItemPassiveConfig;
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
    /**
     * Built from itemsBuilder, which receives more sub-configs than any other builder; it is the
     * only spec that valuesAvailable checks.
     */
    public static final ForgeConfigSpec ITEMS_SPEC;
    /**
     * Owns the meteor, volcano and geomancy values, plus the spells-side values of FOCI, SPELLS
     * and TOOLS.
     */
    public static final ForgeConfigSpec SPELLS_SPEC;
    /**
     * Owns the values from ENTITIES, SERVANT_CONFIG and StarfallBoundaryConfig, plus the
     * entity-side values of FOCI and SPELLS.
     */
    public static final ForgeConfigSpec ENTITIES_SPEC;

    // 每个配置值所属的 spec，用于判断其是否已加载
    private static final Map<ForgeConfigSpec.ConfigValue<?>, ForgeConfigSpec> OWNERS = new IdentityHashMap<>();

    // ── 子 Config 实例 ──
    public static final NightCubeRecipeConfig NIGHT_CUBE_RECIPES;
    /**
     * Defined on the common builder before the starter_config section that holds STARTER_MODE is
     * pushed.
     */
    public static final CommonConfig.StarterConfig STARTER_CONFIG;
    public static final PrefabConfig PREFAB_CONFIG;
    public static final PrefabLootConfig PREFAB_LOOT;
    public static final CommonConfig.ServantConfig SERVANT_CONFIG;
    public static final CommonConfig.MyriadTesseractConfig MYRIAD_TESSERACT;
    public static final GeomancyStatusConfig GEOMANCY_STATUS;
    public static final SageAccessoryConfig SAGE_ACCESSORY;
    public static final GobletConfig DIONYSUS_GOBLET;
    public static final LootAcquisitionConfig LOOT_ACQUISITION;


    /**
     * Accepts any string, because define with a plain String default only checks the type; callers
     * receive whatever text the file holds, not only the three modes named in its comment.
     */
    public static final ForgeConfigSpec.ConfigValue<String> STARTER_MODE;

    public static final BooksConfig BOOKS;
    public static final ScrollsConfig SCROLLS;
    public static final LanternSoulConfig LANTERN_SOULS;
    /**
     * Spans two trees, spells and entities, so its values are split across two owning specs.
     */
    public static final FocusBalanceConfig FOCI;
    public static final ItemsBalanceConfig ITEMS;
    public static final ToolsBalanceConfig TOOLS;
    public static final CombatBalanceConfig COMBAT;
    public static final EntitiesBalanceConfig ENTITIES;
    public static final SpellsBalanceConfig SPELLS;
    public static final ItemConfig.NightCube NIGHT_CUBE;
    public static final ItemConfig.NightCubeActive NIGHT_CUBE_ACTIVE;
    public static final CardsConfig CARDS;

    // ── 各物品 / 内容物分组（旧顶层名称） ──
    public static final ContentPassiveConfig.AngelBlessing ANGEL_BLESSING;
    /**
     * Each field in this block is either a root section of the items tree built in the static
     * block, or a second name for a group already held by a balance config.
     */
    public static final ContentPassiveConfig.AnimalGuidebook ANIMAL_GUIDEBOOK;
    public static final ContentPassiveConfig.AvariceScrollContent AVARICE_SCROLL_CONTENT;
    /**
     * Not constructed separately: it is the same object as TOOLS.axisMundi.
     */
    public static final ItemConfig.AxisMundi AXIS_MUNDI;
    public static final ContentPassiveConfig.BlazingCore BLAZING_CORE;
    public static final ContentPassiveConfig.BlessingScroll BLESSING_SCROLL;
    public static final ItemConfig.BreakingStance BREAKING_STANCE;
    public static final ItemConfig.Bulwark BULWARK;
    public static final ItemPassiveConfig.BygoneBook BYGONE_BOOK;
    public static final ContentPassiveConfig.BygoneBookContent BYGONE_BOOK_CONTENT;
    public static final ContentPassiveConfig.CosmicScroll COSMIC_SCROLL;
    public static final ContentPassiveConfig.CursedScroll CURSED_SCROLL;
    public static final ContentPassiveConfig.CursedXPScroll CURSED_XP_SCROLL;
    public static final ContentPassiveConfig.EscapeScroll ESCAPE_SCROLL;
    public static final ContentPassiveConfig.EtheriumCore ETHERIUM_CORE;
    public static final ContentPassiveConfig.ExplorerScroll EXPLORER_SCROLL;
    public static final ContentPassiveConfig.EyeOfNebula EYE_OF_NEBULA;
    public static final ContentPassiveConfig.FabulousScroll FABULOUS_SCROLL;
    public static final ContentPassiveConfig.FadingScroll FADING_SCROLL;
    public static final ContentPassiveConfig.FalseJustice FALSE_JUSTICE;
    public static final FocusConfig FOCUS;
    public static final ContentPassiveConfig.ForgottenIce FORGOTTEN_ICE;
    public static final ContentPassiveConfig.GolemHeart GOLEM_HEART;
    public static final ContentPassiveConfig.HeavenScroll HEAVEN_SCROLL;
    public static final HolyArmorConfig HOLY_ARMOR;
    public static final ContentPassiveConfig.HunterGuidebook HUNTER_GUIDEBOOK;
    public static final ContentPassiveConfig.HunterScroll HUNTER_SCROLL;
    public static final ContentPassiveConfig.IllusionLantern ILLUSION_LANTERN;
    public static final ContentPassiveConfig.LostEngine LOST_ENGINE;
    /**
     * Same instance as LANTERN_SOULS rather than a second group, so both names reach identical
     * values.
     */
    public static final LanternSoulConfig NEROTIC_LANTERN;
    public static final ContentPassiveConfig.NightScroll NIGHT_SCROLL;
    public static final ContentPassiveConfig.OceanStone OCEAN_STONE;
    public static final ContentPassiveConfig.OdeToLiving ODE_TO_LIVING;
    public static final ContentPassiveConfig.RevivalLeaf REVIVAL_LEAF;
    public static final ItemConfig.RubyRing RUBY_RING;
    public static final ContentPassiveConfig.SanguinaryHandbook SANGUINARY_HANDBOOK;
    public static final ItemConfig.SculkHeart SCULK_HEART;
    /**
     * Taken from BOOKS rather than built here, although its type is a ContentPassiveConfig group
     * like the fields around it.
     */
    public static final ContentPassiveConfig.SpiderSpecimenBook SPIDER_SPECIMEN_BOOK;
    public static final ContentPassiveConfig.SurvivorScroll SURVIVOR_SCROLL;
    public static final ContentPassiveConfig.TheAcknowledgment THE_ACKNOWLEDGMENT;
    public static final ContentPassiveConfig.TheBless THE_BLESS;
    public static final ContentPassiveConfig.TheCube THE_CUBE;
    public static final ContentPassiveConfig.TheInfinitum THE_INFINITUM;
    public static final ContentPassiveConfig.TheTwist THE_TWIST;
    public static final ContentPassiveConfig.ThunderScrollContent THUNDER_SCROLL_CONTENT;
    /**
     * Comes from SCROLLS, while UNHOLY_SCROLL_CONTENT below is its own root section built in the
     * static block.
     */
    public static final ItemConfig.UnholyScroll UNHOLY_SCROLL;
    public static final ContentPassiveConfig.UnholyScrollContent UNHOLY_SCROLL_CONTENT;
    public static final ContentPassiveConfig.ViolenceScroll VIOLENCE_SCROLL;
    public static final ItemPassiveConfig.VizierBook VIZIER_BOOK;
    public static final ContentPassiveConfig.VizierBookContent VIZIER_BOOK_CONTENT;
    public static final ContentPassiveConfig.VoidPearl VOID_PEARL;
    public static final ContentPassiveConfig.VoidTome VOID_TOME;
    public static final ItemConfig.WandPower WAND_POWER;
    public static final ContentPassiveConfig.WindBookContent WIND_BOOK_CONTENT;
    public static final ContentPassiveConfig.WitchesBrew WITCHES_BREW;
    public static final ContentPassiveConfig.XpScroll XP_SCROLL;

    static {
        // Sub-configs may write into more than one of these builders. Every definition must happen
        // before the build calls below, or it will not be part of the built spec.
        ForgeConfigSpec.Builder common = new ForgeConfigSpec.Builder();
        // A constructor that pushes a section on a builder must pop it again, or every later
        // sub-config on that same builder ends up nested inside that section.
        ForgeConfigSpec.Builder itemsBuilder = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder spellsBuilder = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder entitiesBuilder = new ForgeConfigSpec.Builder();

        // The only sub-config written to the common builder before the starter_config section is
        // pushed.
        STARTER_CONFIG = new CommonConfig.StarterConfig(common);

        BOOKS = new BooksConfig(itemsBuilder);
        SCROLLS = new ScrollsConfig(itemsBuilder);
        LANTERN_SOULS = new LanternSoulConfig(itemsBuilder);
        // The values of this config land in two specs, and read() still finds the right owner for
        // each one, because OWNERS is keyed by the individual ConfigValue.
        FOCI = new FocusBalanceConfig(spellsBuilder, entitiesBuilder);
        ITEMS = new ItemsBalanceConfig(itemsBuilder);
        // Writes into both the common and items trees, so COMMON_SPEC owns some of its values and
        // ITEMS_SPEC owns the rest.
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
        // Although it is a CommonConfig group, it writes into the entities builder, so its values
        // are owned by ENTITIES_SPEC.
        SERVANT_CONFIG = new CommonConfig.ServantConfig(entitiesBuilder);
        MYRIAD_TESSERACT = new CommonConfig.MyriadTesseractConfig(itemsBuilder);
        GEOMANCY_STATUS = new GeomancyStatusConfig(spellsBuilder);
        // Split across the items and spells trees; AXIS_MUNDI below is read from this instance.
        TOOLS = new ToolsBalanceConfig(itemsBuilder, spellsBuilder);
        SAGE_ACCESSORY = new SageAccessoryConfig(itemsBuilder);
        DIONYSUS_GOBLET = new GobletConfig(itemsBuilder);
        CARDS = new CardsConfig(itemsBuilder);

        // Groups already built above, also reachable under their top-level names.
        AXIS_MUNDI = TOOLS.axisMundi;
        // These lines only copy references. Moving one of them above the constructor whose field
        // it reads fails to compile, since a blank final static field may not be read by simple
        // name before it is assigned.
        BREAKING_STANCE = COMBAT.breakingStance;
        BULWARK = COMBAT.bulwark;
        FOCUS = FOCI.timings;
        HOLY_ARMOR = COMBAT.holyArmor;
        NEROTIC_LANTERN = LANTERN_SOULS;
        RUBY_RING = ITEMS.rubyRing;
        SCULK_HEART = ITEMS.sculkHeart;
        SPIDER_SPECIMEN_BOOK = BOOKS.spiderSpecimenBook;
        UNHOLY_SCROLL = SCROLLS.unholyScroll;
        WAND_POWER = COMBAT.wandPower;
        // Content and item groups of their own, each a root section of the items tree.
        ANGEL_BLESSING = new ContentPassiveConfig.AngelBlessing(itemsBuilder);
        // Every constructor from here to XP_SCROLL takes only itemsBuilder, so all of these values
        // are owned by ITEMS_SPEC and read() returns their defaults until that spec loads.
        ANIMAL_GUIDEBOOK = new ContentPassiveConfig.AnimalGuidebook(itemsBuilder);
        AVARICE_SCROLL_CONTENT = new ContentPassiveConfig.AvariceScrollContent(itemsBuilder);
        BLAZING_CORE = new ContentPassiveConfig.BlazingCore(itemsBuilder);
        BLESSING_SCROLL = new ContentPassiveConfig.BlessingScroll(itemsBuilder);
        BYGONE_BOOK = new ItemPassiveConfig.BygoneBook(itemsBuilder);
        BYGONE_BOOK_CONTENT = new ContentPassiveConfig.BygoneBookContent(itemsBuilder);
        COSMIC_SCROLL = new ContentPassiveConfig.CosmicScroll(itemsBuilder);
        CURSED_SCROLL = new ContentPassiveConfig.CursedScroll(itemsBuilder);
        CURSED_XP_SCROLL = new ContentPassiveConfig.CursedXPScroll(itemsBuilder);
        ESCAPE_SCROLL = new ContentPassiveConfig.EscapeScroll(itemsBuilder);
        ETHERIUM_CORE = new ContentPassiveConfig.EtheriumCore(itemsBuilder);
        EXPLORER_SCROLL = new ContentPassiveConfig.ExplorerScroll(itemsBuilder);
        EYE_OF_NEBULA = new ContentPassiveConfig.EyeOfNebula(itemsBuilder);
        FABULOUS_SCROLL = new ContentPassiveConfig.FabulousScroll(itemsBuilder);
        FADING_SCROLL = new ContentPassiveConfig.FadingScroll(itemsBuilder);
        FALSE_JUSTICE = new ContentPassiveConfig.FalseJustice(itemsBuilder);
        FORGOTTEN_ICE = new ContentPassiveConfig.ForgottenIce(itemsBuilder);
        GOLEM_HEART = new ContentPassiveConfig.GolemHeart(itemsBuilder);
        HEAVEN_SCROLL = new ContentPassiveConfig.HeavenScroll(itemsBuilder);
        HUNTER_GUIDEBOOK = new ContentPassiveConfig.HunterGuidebook(itemsBuilder);
        HUNTER_SCROLL = new ContentPassiveConfig.HunterScroll(itemsBuilder);
        ILLUSION_LANTERN = new ContentPassiveConfig.IllusionLantern(itemsBuilder);
        LOST_ENGINE = new ContentPassiveConfig.LostEngine(itemsBuilder);
        NIGHT_SCROLL = new ContentPassiveConfig.NightScroll(itemsBuilder);
        OCEAN_STONE = new ContentPassiveConfig.OceanStone(itemsBuilder);
        ODE_TO_LIVING = new ContentPassiveConfig.OdeToLiving(itemsBuilder);
        REVIVAL_LEAF = new ContentPassiveConfig.RevivalLeaf(itemsBuilder);
        SANGUINARY_HANDBOOK = new ContentPassiveConfig.SanguinaryHandbook(itemsBuilder);
        SURVIVOR_SCROLL = new ContentPassiveConfig.SurvivorScroll(itemsBuilder);
        THE_ACKNOWLEDGMENT = new ContentPassiveConfig.TheAcknowledgment(itemsBuilder);
        THE_BLESS = new ContentPassiveConfig.TheBless(itemsBuilder);
        THE_CUBE = new ContentPassiveConfig.TheCube(itemsBuilder);
        THE_INFINITUM = new ContentPassiveConfig.TheInfinitum(itemsBuilder);
        THE_TWIST = new ContentPassiveConfig.TheTwist(itemsBuilder);
        THUNDER_SCROLL_CONTENT = new ContentPassiveConfig.ThunderScrollContent(itemsBuilder);
        UNHOLY_SCROLL_CONTENT = new ContentPassiveConfig.UnholyScrollContent(itemsBuilder);
        VIOLENCE_SCROLL = new ContentPassiveConfig.ViolenceScroll(itemsBuilder);
        VIZIER_BOOK = new ItemPassiveConfig.VizierBook(itemsBuilder);
        VIZIER_BOOK_CONTENT = new ContentPassiveConfig.VizierBookContent(itemsBuilder);
        VOID_PEARL = new ContentPassiveConfig.VoidPearl(itemsBuilder);
        VOID_TOME = new ContentPassiveConfig.VoidTome(itemsBuilder);
        WIND_BOOK_CONTENT = new ContentPassiveConfig.WindBookContent(itemsBuilder);
        WITCHES_BREW = new ContentPassiveConfig.WitchesBrew(itemsBuilder);
        XP_SCROLL = new ContentPassiveConfig.XpScroll(itemsBuilder);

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
        // Created after common.pop(), so these sections start at the root of the common tree
        // rather than inside starter_config.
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
        // The four builders are independent of one another, so the order of these build calls
        // among themselves does not affect the specs.
        ITEMS_SPEC = itemsBuilder.build();
        SPELLS_SPEC = spellsBuilder.build();
        ENTITIES_SPEC = entitiesBuilder.build();
        // Runs once, after all four specs exist. Only values indexed here can be passed to read().
        for (ForgeConfigSpec spec : gameplaySpecs()) {
            // getValues() returns the tree of ConfigValue objects itself, not loaded file data,
            // which is why indexing works before any file has been read.
            index(spec, spec.getValues());
        }
    }

    /**
     * The class only holds static fields and is never instantiated.
     */
    private Config() {
    }

    /**
     * Order is fixed as common, items, spells, entities. specForKey returns the first spec in this
     * order that contains the key.
     */
    public static List<ForgeConfigSpec> gameplaySpecs() {
        // A new immutable list is made on each call. List.of throws on a null element, so this is
        // only called once all four specs have been assigned.
        return List.of(COMMON_SPEC, ITEMS_SPEC, SPELLS_SPEC, ENTITIES_SPEC);
    }

    /**
     * Takes a dotted path such as starter_config.starterMode. Throws for a key that none of the
     * four specs contains.
     */
    public static ForgeConfigSpec specForKey(String key) {
        // The check runs against the definition tree of each spec, so it works before loading, and
        // contains splits a dotted path into nested sections. For example,
        // starter_config.starterMode is found in COMMON_SPEC on the first pass and returned
        // without checking the other three specs.
        for (ForgeConfigSpec spec : gameplaySpecs()) {
            if (spec.getSpec().contains(key)) {
                return spec;
            }
        }
        // Reached when the path is misspelled, or when it names a value that was not defined on
        // any of the four builders.
        throw new IllegalArgumentException("Unknown gameplay config key " + key);
    }

    /**
     * Walks nested sections depth-first. Leaves are assumed to be ConfigValue instances, and the
     * raw cast is needed because entries are untyped.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void index(ForgeConfigSpec spec, UnmodifiableConfig values) {
        // Sections come back as UnmodifiableConfig entries and leaves as ConfigValue objects. For
        // example, starter_config triggers one recursive call, which maps the starterMode value to
        // COMMON_SPEC.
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
        // The identity map compares keys with ==, so a ConfigValue from any other builder gets
        // null here, even if it has the same path.
        ForgeConfigSpec owner = OWNERS.get(value);
        if (owner == null) {
            throw new IllegalArgumentException("Unregistered gameplay config value");
        }
        // isLoaded is tracked per spec, so an items value can already be live while an entities
        // value still returns its default. For example, once COMMON_SPEC loads a file holding all,
        // read(STARTER_MODE) gives all; before that it gives random.
        return owner.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * The supplier is resolved on every call, not cached.
     */
    public static <T> T read(Supplier<? extends ForgeConfigSpec.ConfigValue<T>> value) {
        // The supplier is called before the lookup. A supplier that yields null ends in the
        // unregistered exception, since the identity map accepts a null key and finds no owner for
        // it.
        return read(value.get());
    }
}

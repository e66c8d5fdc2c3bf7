/*
 * Declares a set of the mod's items in one Forge DeferredRegister and keeps a static
 * RegistryObject handle for each. Class loading runs the field initializers in textual order, but
 * these only queue a name and a supplier. The suppliers run later, once register(bus) has attached
 * the register to the mod event bus and Forge fires item registration. That is also when the
 * suppliers that read ModBlocks entries or call geomancyResearch and sageResearch do their work.
 * Other code reaches each item through get() on these fields, and that works only after
 * registration has happened.
 */
package com.renvivel.goeticlegacy.registries;

import com.Polarice3.Goety.common.items.research.Scroll;
import com.Polarice3.Goety.common.research.Research;
import com.Polarice3.Goety.common.research.ResearchList;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.item.AnomalyBlockItem;
import com.renvivel.goeticlegacy.common.item.ArcaneTowerFocus;
import com.renvivel.goeticlegacy.common.item.AxisMundiItem;
import com.renvivel.goeticlegacy.common.item.CrystalSpiritFocus;
import com.renvivel.goeticlegacy.common.item.CrystallizationFocus;
import com.renvivel.goeticlegacy.common.item.CursedMetalLanternItem;
import com.renvivel.goeticlegacy.common.item.DarkAlloyLanternItem;
import com.renvivel.goeticlegacy.common.item.GeomancyResearchScrollItem;
import com.renvivel.goeticlegacy.common.item.GoldenBookItem;
import com.renvivel.goeticlegacy.common.item.MeteorFocus;
import com.renvivel.goeticlegacy.common.item.MindCourtKeyItem;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.item.OminousCrystalItem;
import com.renvivel.goeticlegacy.common.item.PaleSteelSpearItem;
import com.renvivel.goeticlegacy.common.item.PersonalCourtFocus;
import com.renvivel.goeticlegacy.common.item.SoaringFocus;
import com.renvivel.goeticlegacy.common.item.SoulPhylacteryItem;
import com.renvivel.goeticlegacy.common.item.StarfallFocus;
import com.renvivel.goeticlegacy.common.item.StatueBlockItem;
import com.renvivel.goeticlegacy.common.item.StatueCavalryFocus;
import com.renvivel.goeticlegacy.common.item.StatueCavalrySpawnEggItem;
import com.renvivel.goeticlegacy.common.item.StatueCoreBlockItem;
import com.renvivel.goeticlegacy.common.item.StatueGolemFocus;
import com.renvivel.goeticlegacy.common.item.StatueGuardFocus;
import com.renvivel.goeticlegacy.common.item.StatueServantSpawnEggItem;
import com.renvivel.goeticlegacy.common.item.TearsEndItem;
import com.renvivel.goeticlegacy.common.item.VoidAppleItem;
import com.renvivel.goeticlegacy.common.item.VoidBottleItem;
import com.renvivel.goeticlegacy.common.item.VoidSwordItem;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorMaterial;
import com.renvivel.goeticlegacy.common.item.armor.VoidArmorItem;
import com.renvivel.goeticlegacy.common.item.book.BygoneBookItem;
import com.renvivel.goeticlegacy.common.item.book.DivinationBookItem;
import com.renvivel.goeticlegacy.common.item.book.GodfatherBookItem;
import com.renvivel.goeticlegacy.common.item.book.LostBookItem;
import com.renvivel.goeticlegacy.common.item.book.PatriarchBookItem;
import com.renvivel.goeticlegacy.common.item.book.PeepingBookItem;
import com.renvivel.goeticlegacy.common.item.book.SpiderSpecimenBookItem;
import com.renvivel.goeticlegacy.common.item.book.VizierBookItem;
import com.renvivel.goeticlegacy.common.item.book.WindBookItem;
import com.renvivel.goeticlegacy.common.item.curios.EnigmaticJadeAmuletItem;
import com.renvivel.goeticlegacy.common.item.curios.EnigmaticMarbleAmuletItem;
import com.renvivel.goeticlegacy.common.item.curios.JadeAmuletItem;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.item.curios.RubyRingItem;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryItem;
import com.renvivel.goeticlegacy.common.item.curios.SculkHeartItem;
import com.renvivel.goeticlegacy.common.item.curios.SpellTempoSealItem;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;
import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItem;
import com.renvivel.goeticlegacy.common.item.curios.jade.ConfluentJadeItem;
import com.renvivel.goeticlegacy.common.item.curios.jade.LumenJadeItem;
import com.renvivel.goeticlegacy.common.item.curios.jade.UmbraJadeItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.BriarScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.ForbiddenScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.FrostScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GalesScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GolemScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.IllagerScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.KnotScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.NamelessScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.NetherScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.OceanScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.RampagingScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.ThunderScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.TransfixScrollItem;
import com.renvivel.goeticlegacy.common.item.debug.EntityDuelDebugStickItem;
import com.renvivel.goeticlegacy.common.item.goblet.DionysusGobletItem;
import com.renvivel.goeticlegacy.common.item.spear.EnhancedSpearItem;
import com.renvivel.goeticlegacy.common.item.voidtools.VoidToolTier;
import com.renvivel.goeticlegacy.common.item.wind.GaleChargeItem;
import com.renvivel.goeticlegacy.common.item.wind.GaleMaceItem;
import com.renvivel.goeticlegacy.common.item.wind.GalePlumeFanItem;
import com.renvivel.goeticlegacy.common.item.wind.GalesWakeItem;
import com.renvivel.goeticlegacy.common.item.wind.WindUmbrellaItem;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingCubeItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.stonebook.StoneBookItem;
import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Has only static members, and every handle below comes from the one ITEMS register, so each
 * registered name must differ from all the others in it.
 */
public class ModItems {
    /**
     * Must stay declared above the RegistryObject fields: static initializers run in textual
     * order, and a field placed above it would call register on a null ITEMS and fail class
     * initialization. The string is the namespace, so "wild_biome_staff" becomes
     * goeticlegacy:wild_biome_staff.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "goeticlegacy");

    /**
     * Attaches the register to the given bus so its suppliers run when Forge fires item
     * registration. It must be called with the mod event bus during mod construction, before that
     * event; otherwise none of these items exist and get() on any handle below throws.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    /**
     * Both seals use SpellTempoSealItem and differ only by the boolean: the swift-cast seal passes
     * true and the recurrence seal passes false.
     */
    public static final RegistryObject<Item> SWIFT_CAST_SEAL = ITEMS.register("swift_cast_seal", () -> new SpellTempoSealItem(true));
    public static final RegistryObject<Item> RECURRENCE_SEAL = ITEMS.register("recurrence_seal", () -> new SpellTempoSealItem(false));

    /**
     * A method reference works as the supplier because these classes have a no-argument
     * constructor; the register calls it once at registration and keeps that single instance
     * behind the handle.
     */
    public static final RegistryObject<Item> WILD_BIOME_STAFF = ITEMS.register("wild_biome_staff", WildBiomeStaff::new);
    public static final RegistryObject<Item> AXIS_MUNDI = ITEMS.register("axis_mundi", AxisMundiItem::new);
    /**
     * The field name and the registered id differ here. The id "void_shaping_staff" is what saved
     * stacks, recipes, models and language keys refer to, so that string must not change, while
     * the field can be renamed freely in code.
     */
    public static final RegistryObject<Item> PREFAB_BUILDING_TOOL = ITEMS.register("void_shaping_staff", VoidShapingStaff::new);
    public static final RegistryObject<Item> VOID_SHAPING_CUBE = ITEMS.register("void_shaping_cube", VoidShapingCubeItem::new);
    public static final RegistryObject<Item> CONSTRUCTION_BLUEPRINT = ITEMS.register("construction_blueprint", ConstructionBlueprintItem::new);
    /**
     * ModBlocks.PLACED_SHAPING_STAFF.get() runs inside the supplier, so the block is looked up
     * during item registration, which Forge runs after block registration. Moving the get() out to
     * class-load time would throw, because the block would not be registered yet.
     */
    public static final RegistryObject<Item> PLACED_SHAPING_STAFF_PLACER = ITEMS.register("placed_shaping_staff", () -> new BlockItem(ModBlocks.PLACED_SHAPING_STAFF.get(), new Item.Properties()));

    /**
     * Each focus is built from its own class through a no-argument constructor, so nothing in this
     * file configures them; any difference between them lives in those classes.
     */
    public static final RegistryObject<Item> PERSONAL_COURT_FOCUS = ITEMS.register("personal_court_focus", PersonalCourtFocus::new);
    public static final RegistryObject<Item> METEOR_FOCUS = ITEMS.register("meteor_focus", MeteorFocus::new);
    public static final RegistryObject<Item> STARFALL_FOCUS = ITEMS.register("starfall_focus", StarfallFocus::new);
    public static final RegistryObject<Item> CRYSTALLIZATION_FOCUS = ITEMS.register("crystallization_focus", CrystallizationFocus::new);
    public static final RegistryObject<Item> CRYSTAL_SPIRIT_FOCUS = ITEMS.register("crystal_spirit_focus", CrystalSpiritFocus::new);
    public static final RegistryObject<Item> ARCANE_TOWER_FOCUS = ITEMS.register("arcane_tower_focus", ArcaneTowerFocus::new);
    public static final RegistryObject<Item> STATUE_GOLEM_FOCUS = ITEMS.register("statue_golem_focus", StatueGolemFocus::new);
    public static final RegistryObject<Item> STATUE_CAVALRY_FOCUS = ITEMS.register("statue_cavalry_focus", StatueCavalryFocus::new);
    public static final RegistryObject<Item> STATUE_GUARD_FOCUS = ITEMS.register("statue_guard_focus", StatueGuardFocus::new);
    public static final RegistryObject<Item> SOARING_FOCUS = ITEMS.register("soaring_focus", SoaringFocus::new);

    /**
     * The wind items are likewise built from their own classes, except the spear and the ingot,
     * which are assembled here from shared types.
     */
    public static final RegistryObject<Item> WIND_UMBRELLA = ITEMS.register("wind_umbrella", WindUmbrellaItem::new);
    public static final RegistryObject<Item> GALE_PLUME_FAN = ITEMS.register("gale_plume_fan", GalePlumeFanItem::new);
    public static final RegistryObject<Item> GALE_MACE = ITEMS.register("gale_mace", GaleMaceItem::new);
    public static final RegistryObject<Item> GALES_WAKE = ITEMS.register("gales_wake", GalesWakeItem::new);
    /**
     * The spear class is shared with rhongomynaid below, and Kind.WIND is the only argument that
     * sets this one apart when it is constructed.
     */
    public static final RegistryObject<Item> GALES_SPEAR = ITEMS.register("gales_spear", () -> new EnhancedSpearItem(EnhancedSpearItem.Kind.WIND));
    public static final RegistryObject<Item> GALE_CHARGE = ITEMS.register("gale_charge", GaleChargeItem::new);
    /**
     * A plain Item with no behaviour of its own: a fresh Item.Properties is passed to m_41497_
     * with Rarity.EPIC, the same pattern used for the other plain materials and the void gear
     * below.
     */
    public static final RegistryObject<Item> GALE_INGOT = ITEMS.register("gale_ingot", () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * The fields and registered ids of these books differ, for example WIND_BOOK is "gale_tome"
     * and BYGONE_BOOK is "antiquity_folio". Code uses the field, while data files and saved stacks
     * use the id.
     */
    public static final RegistryObject<Item> WIND_BOOK = ITEMS.register("gale_tome", WindBookItem::new);
    public static final RegistryObject<Item> PEEPING_BOOK = ITEMS.register("the_peeper", PeepingBookItem::new);
    public static final RegistryObject<Item> PATRIARCH_BOOK = ITEMS.register("the_unholy_writ", PatriarchBookItem::new);
    public static final RegistryObject<Item> BYGONE_BOOK = ITEMS.register("antiquity_folio", BygoneBookItem::new);
    public static final RegistryObject<Item> LOST_BOOK = ITEMS.register("the_amethyst_fragments", LostBookItem::new);
    public static final RegistryObject<Item> GOLDEN_LIBRARY = ITEMS.register("golden_book", GoldenBookItem::new);
    public static final RegistryObject<Item> VIZIER_BOOK = ITEMS.register("one_thousand_and_one_nights", VizierBookItem::new);
    public static final RegistryObject<Item> GODFATHER_BOOK = ITEMS.register("ill_will", GodfatherBookItem::new);
    public static final RegistryObject<Item> SPIDER_SPECIMEN_BOOK = ITEMS.register("spider_specimen_book", SpiderSpecimenBookItem::new);
    public static final RegistryObject<Item> DIVINATION_BOOK = ITEMS.register("the_seer_almanack", DivinationBookItem::new);

    /**
     * MIND_MIRROR_KEY-style mismatches continue here: MIND_COURT_KEY is registered as "key_book"
     * and STONE_BOOK as "book_of_stone", so resource files must match those ids.
     */
    public static final RegistryObject<Item> MIND_COURT_KEY = ITEMS.register("key_book", MindCourtKeyItem::new);
    public static final RegistryObject<Item> STONE_BOOK = ITEMS.register("book_of_stone", StoneBookItem::new);
    /**
     * geomancyResearch() is called when this supplier runs at item registration, not at class
     * load, so the "geomancy" research entry is looked up or created at that point and handed to
     * the scroll.
     */
    public static final RegistryObject<Item> GEOMANCY_RESEARCH_SCROLL = ITEMS.register("geomancy_research_scroll", () -> new GeomancyResearchScrollItem(geomancyResearch()));
    /**
     * These fields end in SCROLL, but their registered ids end in "scrow". The ids as written are
     * the keys used by existing worlds and resource files, so the matching assets must use the
     * same spelling.
     */
    public static final RegistryObject<Item> ILLAGER_SCROLL = ITEMS.register("illager_scrow", IllagerScrollItem::new);
    public static final RegistryObject<Item> NETHER_SCROLL = ITEMS.register("nether_scrow", NetherScrollItem::new);
    public static final RegistryObject<Item> KNOT_SCROLL = ITEMS.register("knot_scrow", KnotScrollItem::new);
    public static final RegistryObject<Item> GOLEM_SCROLL = ITEMS.register("golem_scrow", GolemScrollItem::new);
    public static final RegistryObject<Item> FORBIDDEN_SCROLL = ITEMS.register("forbidden_scrow", ForbiddenScrollItem::new);
    public static final RegistryObject<Item> BRIAR_SCROLL = ITEMS.register("briar_scrow", BriarScrollItem::new);
    public static final RegistryObject<Item> GOLDEN_SCROLL = ITEMS.register("golden_scrow", GoldenScrollItem::new);
    public static final RegistryObject<Item> RAMPAGING_SCROLL = ITEMS.register("rampaging_scrow", RampagingScrollItem::new);
    public static final RegistryObject<Item> TRANSFIX_SCROLL = ITEMS.register("transfix_scrow", TransfixScrollItem::new);
    public static final RegistryObject<Item> GALES_SCROLL = ITEMS.register("gales_scrow", GalesScrollItem::new);
    public static final RegistryObject<Item> OCEAN_SCROLL = ITEMS.register("ocean_scrow", OceanScrollItem::new);
    public static final RegistryObject<Item> THUNDER_SCROLL = ITEMS.register("thunder_scrow", ThunderScrollItem::new);
    public static final RegistryObject<Item> FROST_SCROLL = ITEMS.register("frost_scrow", FrostScrollItem::new);
    public static final RegistryObject<Item> NAMELESS_SCROLL = ITEMS.register("nameless_scrow", NamelessScrollItem::new);
    /**
     * Unlike the other scrolls, this one is Goety's own Scroll class built around sageResearch(),
     * so it is tied to the "goeticlegacy_sage" research entry instead of to a class of this mod.
     */
    public static final RegistryObject<Item> GEOMETRY_SCROLL = ITEMS.register("geometry_scroll", () -> new Scroll(sageResearch()));
    public static final RegistryObject<Item> UNHOLY_SCROLL = ITEMS.register("unholy_scrow", UnholyScrollItem::new);

    public static final RegistryObject<Item> NIGHT_CUBE = ITEMS.register("night_cube", NightCubeItem::new);
    public static final RegistryObject<Item> MYRIAD_TESSERACT = ITEMS.register("myriad_tesseract", MyriadTesseractItem::new);
    public static final RegistryObject<Item> PHYLACTERY = ITEMS.register("phylactery", PhylacteryItem::new);
    public static final RegistryObject<Item> RUBY_RING = ITEMS.register("ruby_ring", RubyRingItem::new);
    public static final RegistryObject<Item> JADE_AMULET = ITEMS.register("jade_amulet", JadeAmuletItem::new);
    public static final RegistryObject<Item> ENIGMATIC_AMULET_JADE = ITEMS.register("enigmatic_amulet_jade", EnigmaticJadeAmuletItem::new);
    public static final RegistryObject<Item> ENIGMATIC_AMULET_MARBLE = ITEMS.register("enigmatic_amulet_marble", EnigmaticMarbleAmuletItem::new);
    public static final RegistryObject<Item> LUMEN_JADE = ITEMS.register("lumen_jade", LumenJadeItem::new);
    public static final RegistryObject<Item> UMBRA_JADE = ITEMS.register("umbra_jade", UmbraJadeItem::new);
    public static final RegistryObject<Item> CONFLUENT_JADE = ITEMS.register("confluent_jade", ConfluentJadeItem::new);
    public static final RegistryObject<Item> SCULK_HEART = ITEMS.register("sculk_heart", SculkHeartItem::new);
    /**
     * The id is "bound_focus_pack" even though the field and class say bag; assets follow the id.
     */
    public static final RegistryObject<Item> BOUND_FOCUS_BAG = ITEMS.register("bound_focus_pack", BoundFocusBagItem::new);
    public static final RegistryObject<Item> ECHOES_PACK = ITEMS.register("echoes_pack", EchoesPackItem::new);
    public static final RegistryObject<Item> CURSED_METAL_LANTERN = ITEMS.register("cursed_metal_lantern", CursedMetalLanternItem::new);
    public static final RegistryObject<Item> DARK_ALLOY_LANTERN = ITEMS.register("dark_alloy_lantern", DarkAlloyLanternItem::new);
    /**
     * This is a different item from PHYLACTERY above, with its own class and id, so the two are
     * not interchangeable in recipes or saves.
     */
    public static final RegistryObject<Item> SOUL_PHYLACTERY = ITEMS.register("soul_phylactery", SoulPhylacteryItem::new);

    public static final RegistryObject<Item> PALE_STEEL_SPEAR = ITEMS.register("pale_steel_spear", PaleSteelSpearItem::new);
    /**
     * Uses the same spear class as the gales spear with Kind.DIVINE; the two differ only by that
     * Kind and their id.
     */
    public static final RegistryObject<Item> RHONGOMYNAID = ITEMS.register("rhongomynaid", () -> new EnhancedSpearItem(EnhancedSpearItem.Kind.DIVINE));

    /**
     * The two numbers are the vanilla attack-damage bonus and attack-speed modifier. The speed
     * modifier adds to the player's base 4.0, so -3.0F gives 1.0 attack per second, and the damage
     * bonus adds to the bonus of VoidToolTier.INSTANCE.
     */
    public static final RegistryObject<Item> VOID_AXE = ITEMS.register("void_axe", () -> new AxeItem(VoidToolTier.INSTANCE, 5.0F, -3.0F, new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * The speed modifier -2.8F works out to 4.0 - 2.8 = 1.2 attacks per second, and PickaxeItem
     * takes its damage bonus as the int 1.
     */
    public static final RegistryObject<Item> VOID_PICKAXE = ITEMS.register("void_pickaxe", () -> new PickaxeItem(VoidToolTier.INSTANCE, 1, -2.8F, new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * -3.0F gives the same 1.0 attack per second as the axe, with a 1.5F damage bonus on top of
     * the tier's.
     */
    public static final RegistryObject<Item> VOID_SHOVEL = ITEMS.register("void_shovel", () -> new ShovelItem(VoidToolTier.INSTANCE, 1.5F, -3.0F, new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * For the hoe, the damage bonus -3 subtracts three points from the tier bonus, and the speed
     * modifier 0.0F leaves the base 4.0 attacks per second unchanged.
     */
    public static final RegistryObject<Item> VOID_HOE = ITEMS.register("void_hoe", () -> new HoeItem(VoidToolTier.INSTANCE, -3, 0.0F, new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * The scythe is a plain SwordItem on the void tier, and -3.4F leaves 4.0 - 3.4 = 0.6 attacks
     * per second, the slowest of the tools whose numbers appear here.
     */
    public static final RegistryObject<Item> VOID_SCYTHE = ITEMS.register("void_scythe", () -> new SwordItem(VoidToolTier.INSTANCE, 3, -3.4F, new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> VOID_SWORD = ITEMS.register("void_sword", VoidSwordItem::new);
    /**
     * Same class and damage bonus as the scythe, but -2.4F gives 1.6 attacks per second. Like the
     * scythe, it is a SwordItem rather than the EnhancedSpearItem used for the other two spears.
     */
    public static final RegistryObject<Item> VOID_SPEAR = ITEMS.register("void_spear", () -> new SwordItem(VoidToolTier.INSTANCE, 3, -2.4F, new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * HolyArmorItem takes the material explicitly as HolyArmorMaterial.HOLY along with the slot,
     * and the four holy pieces differ only in their ArmorItem.Type.
     */
    public static final RegistryObject<Item> HOLY_HELMET = ITEMS.register("holy_helmet", () -> new HolyArmorItem(HolyArmorMaterial.HOLY, ArmorItem.Type.HELMET, new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> HOLY_CHESTPLATE = ITEMS.register("holy_chestplate", () -> new HolyArmorItem(HolyArmorMaterial.HOLY, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> HOLY_LEGGINGS = ITEMS.register("holy_leggings", () -> new HolyArmorItem(HolyArmorMaterial.HOLY, ArmorItem.Type.LEGGINGS, new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> HOLY_BOOTS = ITEMS.register("holy_boots", () -> new HolyArmorItem(HolyArmorMaterial.HOLY, ArmorItem.Type.BOOTS, new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * VoidArmorItem receives no material argument, only the slot and properties, so the material
     * for this set is decided inside that class.
     */
    public static final RegistryObject<Item> VOID_HELMET = ITEMS.register("void_helmet", () -> new VoidArmorItem(ArmorItem.Type.HELMET, new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> VOID_CHESTPLATE = ITEMS.register("void_chestplate", () -> new VoidArmorItem(ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> VOID_LEGGINGS = ITEMS.register("void_leggings", () -> new VoidArmorItem(ArmorItem.Type.LEGGINGS, new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> VOID_BOOTS = ITEMS.register("void_boots", () -> new VoidArmorItem(ArmorItem.Type.BOOTS, new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * Uses the same deferred ModBlocks lookup as the placed staff; as a plain BlockItem, using it
     * places MIND_MIRROR.
     */
    public static final RegistryObject<Item> MIND_MIRROR = ITEMS.register("mind_mirror", () -> new BlockItem(ModBlocks.MIND_MIRROR.get(), new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * The anomaly items share AnomalyBlockItem and differ by block and by the trailing boolean:
     * true for the mirror anomaly, false for the nebula anomaly. Both pass Rarity.UNCOMMON instead
     * of EPIC.
     */
    public static final RegistryObject<Item> MIRROR_ANOMALY = ITEMS.register("mirror_anomaly", () -> new AnomalyBlockItem(ModBlocks.MIRROR_ANOMALY.get(), new Item.Properties().m_41497_(Rarity.UNCOMMON), true));
    public static final RegistryObject<Item> NEBULA_ANOMALY = ITEMS.register("nebula_anomaly", () -> new AnomalyBlockItem(ModBlocks.NEBULA_ANOMALY.get(), new Item.Properties().m_41497_(Rarity.UNCOMMON), false));
    public static final RegistryObject<Item> TEARS_END = ITEMS.register("tears_end", TearsEndItem::new);
    public static final RegistryObject<Item> VOID_APPLE = ITEMS.register("void_apple", VoidAppleItem::new);
    /**
     * VoidBottleItem receives the block itself from ModBlocks.VOID_BOTTLE.get(), resolved when the
     * supplier runs at item registration.
     */
    public static final RegistryObject<Item> VOID_BOTTLE = ITEMS.register("void_bottle", () -> new VoidBottleItem(ModBlocks.VOID_BOTTLE.get()));
    /**
     * The two ores are plain items given Rarity.COMMON, unlike the EPIC materials below.
     */
    public static final RegistryObject<Item> MIRROR_ORE = ITEMS.register("mirror_ore", () -> new Item(new Item.Properties().m_41497_(Rarity.COMMON)));
    public static final RegistryObject<Item> NEBULA_ORE = ITEMS.register("nebula_ore", () -> new Item(new Item.Properties().m_41497_(Rarity.COMMON)));

    /**
     * The cores and geomancy amethyst are plain EPIC items with no class of their own, so any use
     * they have comes from recipes or from code that checks for these handles.
     */
    public static final RegistryObject<Item> GEOMANCY_CORE = ITEMS.register("geomancy_core", () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> SAGE_CORE = ITEMS.register("sage_core", () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> GEOMANCY_AMETHYST = ITEMS.register("geomancy_amethyst", () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * The "amethyst" id and the AMETHYST field are backed by DionysusGobletItem, so code that
     * fetches AMETHYST gets an instance of that class.
     */
    public static final RegistryObject<Item> AMETHYST = ITEMS.register("amethyst", DionysusGobletItem::new);
    /**
     * The laurel and the robe call the same no-argument constructor, so nothing passed here tells
     * them apart. Only the registered id differs, and each supplier creates its own instance.
     */
    public static final RegistryObject<Item> SAGE_LAUREL = ITEMS.register("sage_laurel", SageAccessoryItem::new);
    public static final RegistryObject<Item> SAGE_ROBE = ITEMS.register("sage_robe", SageAccessoryItem::new);
    /**
     * These handles are typed RegistryObject<ForgeSpawnEggItem> rather than Item, which means the
     * statue egg classes must extend ForgeSpawnEggItem. ModEntities.SAGE is passed without get()
     * because ForgeSpawnEggItem takes a supplier of the entity type and resolves it later. The two
     * hex numbers are the egg's base and spot colours.
     */
    public static final RegistryObject<ForgeSpawnEggItem> SAGE_SPAWN_EGG = ITEMS.register("sage_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.SAGE, 0x5C2D91, 0xD9A441, new Item.Properties()));
    /**
     * The four servant eggs share 0x555762 as their first colour and differ only in the second
     * one, and each points at its own ModEntities type.
     */
    public static final RegistryObject<ForgeSpawnEggItem> STATUE_GOLEM_SERVANT_SPAWN_EGG = ITEMS.register("statue_golem_servant_spawn_egg", () -> new StatueServantSpawnEggItem(ModEntities.STATUE_GOLEM_SERVANT, 0x555762, 0x8A72B0, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> STATUE_SPEARMAN_SERVANT_SPAWN_EGG = ITEMS.register("statue_spearman_servant_spawn_egg", () -> new StatueServantSpawnEggItem(ModEntities.STATUE_SPEARMAN_SERVANT, 0x555762, 0x4A86A8, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> STATUE_SHIELD_GUARD_SERVANT_SPAWN_EGG = ITEMS.register("statue_shield_guard_servant_spawn_egg", () -> new StatueServantSpawnEggItem(ModEntities.STATUE_SHIELD_GUARD_SERVANT, 0x555762, 0xC69A3A, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> STATUE_ARCHER_SERVANT_SPAWN_EGG = ITEMS.register("statue_archer_servant_spawn_egg", () -> new StatueServantSpawnEggItem(ModEntities.STATUE_ARCHER_SERVANT, 0x555762, 0x6FA45B, new Item.Properties()));
    /**
     * The cavalry egg uses its own StatueCavalrySpawnEggItem class and the SAGE_CAVALRY entity,
     * but keeps the shared first colour.
     */
    public static final RegistryObject<ForgeSpawnEggItem> STATUE_CAVALRY_SPAWN_EGG = ITEMS.register("statue_cavalry_spawn_egg", () -> new StatueCavalrySpawnEggItem(ModEntities.SAGE_CAVALRY, 0x555762, 0x8B4D72, new Item.Properties()));

    /**
     * Each statue block item pairs a ModBlocks statue block with a StatueRole passed separately.
     * Changing one without the other gives an item whose role and block disagree.
     */
    public static final RegistryObject<Item> STATUE_SPEARMAN = ITEMS.register("statue_spearman", () -> new StatueBlockItem(ModBlocks.STATUE_SPEARMAN.get(), StatueRole.SPEARMAN, new Item.Properties()));
    public static final RegistryObject<Item> STATUE_SHIELD_GUARD = ITEMS.register("statue_shield_guard", () -> new StatueBlockItem(ModBlocks.STATUE_SHIELD_GUARD.get(), StatueRole.SHIELD_GUARD, new Item.Properties()));
    public static final RegistryObject<Item> STATUE_ARCHER = ITEMS.register("statue_archer", () -> new StatueBlockItem(ModBlocks.STATUE_ARCHER.get(), StatueRole.ARCHER, new Item.Properties()));
    public static final RegistryObject<Item> STATUE_GOLEM = ITEMS.register("statue_golem", () -> new StatueBlockItem(ModBlocks.STATUE_GOLEM.get(), StatueRole.GOLEM, new Item.Properties()));
    public static final RegistryObject<Item> STATUE_CAVALRY = ITEMS.register("statue_cavalry", () -> new StatueBlockItem(ModBlocks.STATUE_CAVALRY.get(), StatueRole.CAVALRY, new Item.Properties()));
    /**
     * The core takes no StatueRole, only its block, through StatueCoreBlockItem.
     */
    public static final RegistryObject<Item> STATUE_CORE = ITEMS.register("statue_core", () -> new StatueCoreBlockItem(ModBlocks.STATUE_CORE.get(), new Item.Properties()));

    public static final RegistryObject<Item> OMINOUS_CRYSTAL = ITEMS.register("ominous_crystal", OminousCrystalItem::new);
    /**
     * The field is named PREFAB_BLUEPRINT, but the id is "old_world_echo", and assets and saves go
     * by the id.
     */
    public static final RegistryObject<Item> PREFAB_BLUEPRINT = ITEMS.register("old_world_echo", PrefabBlueprintItem::new);
    public static final RegistryObject<Item> ENTITY_DUEL_DEBUG_STICK = ITEMS.register("entity_duel_debug_stick", EntityDuelDebugStickItem::new);
    public static final RegistryObject<Item> STRUCTURE_WORKSHOP_TOOL = ITEMS.register("structure_workshop_tool", StructureWorkshopToolItem::new);
    /**
     * Another plain BlockItem whose block is read from ModBlocks at item registration time.
     */
    public static final RegistryObject<Item> STRUCTURE_WORKSHOP_CONNECTOR = ITEMS.register("structure_workshop_connector", () -> new BlockItem(ModBlocks.STRUCTURE_WORKSHOP_CONNECTOR.get(), new Item.Properties()));

    /**
     * Returns the "geomancy" research, creating it and registering it in Goety's ResearchList when
     * the lookup returns null. It is called from the GEOMANCY_RESEARCH_SCROLL supplier, so it
     * first runs at item registration.
     */
    private static Research geomancyResearch() {
        Research research = ResearchList.getResearch("geomancy");
        // A null result means no entry with that id exists yet; registering the new one lets later
        // ResearchList lookups of "geomancy" find it instead of making another.
        if (research == null) {
            research = new Research("geomancy");
            ResearchList.registerResearch("geomancy", research);
        }
        // Returns either the existing entry or the one just registered, so the result is never
        // null.
        return research;
    }

    /**
     * Uses the same get-or-create pattern as geomancyResearch, here for the research behind
     * GEOMETRY_SCROLL.
     */
    private static Research sageResearch() {
        // This id carries the mod's prefix, while geomancyResearch uses the bare "geomancy". That
        // bare id can match an entry already put in ResearchList by other code, and in that case
        // the existing entry is reused rather than created.
        String id = "goeticlegacy_sage";
        Research research = ResearchList.getResearch(id);
        if (research == null) {
            research = new Research(id);
            ResearchList.registerResearch(id, research);
        }
        return research;
    }
}

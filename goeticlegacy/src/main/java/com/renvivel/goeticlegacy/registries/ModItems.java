/*
 * Declares every item the mod adds and queues each one on a single Forge DeferredRegister under
 * the goeticlegacy namespace. Each public static field holds a RegistryObject handle. The supplier
 * lambda or constructor reference given with it does not run when the class loads; it runs later,
 * when Forge fires item registration after register(bus) has attached ITEMS to the mod event bus.
 * Block items resolve their blocks from ModBlocks, and spawn eggs take entity suppliers from
 * ModEntities. Two scroll items get a Research object that the private helpers at the bottom look
 * up in ResearchList, or create and register when none exists.
 */
package com.renvivel.goeticlegacy.registries;

import com.Polarice3.Goety.common.items.research.Scroll;
import com.Polarice3.Goety.common.research.Research;
import com.Polarice3.Goety.common.research.ResearchList;
import com.renvivel.goeticlegacy.common.cards.DoomCardItem;
import com.renvivel.goeticlegacy.common.cards.GoldenCardItem;
import com.renvivel.goeticlegacy.common.cards.GoldenCardKind;
import com.renvivel.goeticlegacy.common.dice.DiceKind;
import com.renvivel.goeticlegacy.common.dice.DoomBottleItem;
import com.renvivel.goeticlegacy.common.dice.GoldenCoinItem;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceItem;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.goldenscroll.GoldenBagItem;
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
import com.renvivel.goeticlegacy.common.item.NihilAppleItem;
import com.renvivel.goeticlegacy.common.item.NihilBlockItem;
import com.renvivel.goeticlegacy.common.item.NihilBottleItem;
import com.renvivel.goeticlegacy.common.item.NihilBreathItem;
import com.renvivel.goeticlegacy.common.item.NihilSwordItem;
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
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorMaterial;
import com.renvivel.goeticlegacy.common.item.armor.NihilArmorItem;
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
import com.renvivel.goeticlegacy.common.item.nihiltools.NihilToolTier;
import com.renvivel.goeticlegacy.common.item.spear.EnhancedSpearItem;
import com.renvivel.goeticlegacy.common.item.spear.NihilSpearItem;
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
 * Holds only static state and is never instantiated. Every entry is added to ITEMS during static
 * initialization, in the order the fields appear.
 */
public class ModItems {
	/**
	 * Must stay declared above every RegistryObject field. Static fields initialize from top to
	 * bottom, so an ITEMS.register call placed before this line would run while ITEMS is still
	 * null and fail at class load. The second argument is the namespace, so each entry below
	 * becomes goeticlegacy:<name>.
	 */
	public static final DeferredRegister<Item> ITEMS =
			DeferredRegister.create(ForgeRegistries.ITEMS, "goeticlegacy");

	/**
	 * Call this once with the mod event bus. Touching ModItems first runs the static initializer,
	 * so every entry below is already queued on ITEMS before it subscribes. DeferredRegister
	 * refuses entries added after its registry event has fired.
	 */
	public static void register(IEventBus bus) {
		ITEMS.register(bus);
	}

	/**
	 * Both seals construct the same class, and only the boolean differs: true here, false for
	 * RECURRENCE_SEAL. The two ids therefore map to two separate instances that the class tells
	 * apart by that flag.
	 */
	public static final RegistryObject<Item> SWIFT_CAST_SEAL = ITEMS.register("swift_cast_seal",
			() -> new SpellTempoSealItem(true));
	public static final RegistryObject<Item> RECURRENCE_SEAL = ITEMS.register("recurrence_seal",
			() -> new SpellTempoSealItem(false));
	/**
	 * A constructor reference works as the supplier because the class has a no-argument
	 * constructor. Forge calls it once, during item registration, and the handle returns that
	 * single instance afterward.
	 */
	public static final RegistryObject<Item> WILD_BIOME_STAFF = ITEMS.register("wild_biome_staff",
			WildBiomeStaff::new);
	public static final RegistryObject<Item> AXIS_MUNDI = ITEMS.register("axis_mundi",
			AxisMundiItem::new);
	/**
	 * The field name and the registry id differ. Saved stacks and data files refer to
	 * goeticlegacy:void_shaping_staff, so renaming the field is harmless, while changing the id
	 * string orphans items already stored in saved worlds.
	 */
	public static final RegistryObject<Item> PREFAB_BUILDING_TOOL = ITEMS.register("void_shaping_staff",
			VoidShapingStaff::new);
	public static final RegistryObject<Item> VOID_SHAPING_CUBE = ITEMS.register("void_shaping_cube",
			VoidShapingCubeItem::new);
	public static final RegistryObject<Item> CONSTRUCTION_BLUEPRINT = ITEMS.register("construction_blueprint",
			ConstructionBlueprintItem::new);
	/**
	 * The block is fetched inside the lambda, not at field initialization, because
	 * ModBlocks.PLACED_SHAPING_STAFF has no value until the block registry has run. Forge
	 * registers blocks before items, so get() succeeds when this supplier is called, whereas
	 * calling it directly at class load would throw.
	 */
	public static final RegistryObject<Item> PLACED_SHAPING_STAFF_PLACER =
			ITEMS.register("placed_shaping_staff",
					() -> new BlockItem(ModBlocks.PLACED_SHAPING_STAFF.get(), new Item.Properties()));

	/**
	 * Each focus id below has its own class. The order of these fields only fixes the order in
	 * which entries are queued; lookups go by id.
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

	public static final RegistryObject<Item> WIND_UMBRELLA = ITEMS.register("wind_umbrella",
			WindUmbrellaItem::new);
	public static final RegistryObject<Item> GALE_PLUME_FAN = ITEMS.register("gale_plume_fan",
			GalePlumeFanItem::new);
	public static final RegistryObject<Item> GALE_MACE = ITEMS.register("gale_mace",
			GaleMaceItem::new);
	public static final RegistryObject<Item> GALES_WAKE = ITEMS.register("gales_wake",
			GalesWakeItem::new);
	/**
	 * Shares EnhancedSpearItem with RHONGOMYNAID. The Kind argument, WIND here and DIVINE there,
	 * is the only difference between the two registered spears.
	 */
	public static final RegistryObject<Item> GALES_SPEAR = ITEMS.register("gales_spear",
			() -> new EnhancedSpearItem(EnhancedSpearItem.Kind.WIND));
	public static final RegistryObject<Item> GALE_CHARGE = ITEMS.register("gale_charge",
			GaleChargeItem::new);
	/**
	 * A plain Item with no behavior of its own; all it carries is its Properties, here with
	 * Rarity.EPIC passed through m_41497_. NIHIL_CUBE, NIHIL_JADE and the ingots, ores and cores
	 * below follow the same pattern with other Rarity values.
	 */
	public static final RegistryObject<Item> GALE_INGOT = ITEMS.register("gale_ingot",
			() -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
	/**
	 * From here on, several registry ids no longer echo their field names (gale_tome, the_peeper,
	 * the_unholy_writ and others). Recipes, models and language keys are built from the id string,
	 * not the constant name.
	 */
	public static final RegistryObject<Item> WIND_BOOK = ITEMS.register("gale_tome",
			WindBookItem::new);
	public static final RegistryObject<Item> PEEPING_BOOK = ITEMS.register("the_peeper",
			PeepingBookItem::new);
	public static final RegistryObject<Item> PATRIARCH_BOOK = ITEMS.register("the_unholy_writ",
			PatriarchBookItem::new);
	public static final RegistryObject<Item> BYGONE_BOOK = ITEMS.register("antiquity_folio",
			BygoneBookItem::new);
	public static final RegistryObject<Item> LOST_BOOK = ITEMS.register("the_amethyst_fragments",
			LostBookItem::new);
	/**
	 * Registered as golden_book, not golden_library, and constructs GoldenBookItem.
	 */
	public static final RegistryObject<Item> GOLDEN_LIBRARY = ITEMS.register("golden_book",
			GoldenBookItem::new);
	public static final RegistryObject<Item> VIZIER_BOOK = ITEMS.register("one_thousand_and_one_nights",
			VizierBookItem::new);
	public static final RegistryObject<Item> GODFATHER_BOOK = ITEMS.register("ill_will",
			GodfatherBookItem::new);
	public static final RegistryObject<Item> SPIDER_SPECIMEN_BOOK = ITEMS.register("spider_specimen_book",
			SpiderSpecimenBookItem::new);
	public static final RegistryObject<Item> DIVINATION_BOOK = ITEMS.register("the_seer_almanack",
			DivinationBookItem::new);
	public static final RegistryObject<Item> MIND_COURT_KEY = ITEMS.register("key_book",
			MindCourtKeyItem::new);
	/**
	 * The id is book_of_stone, and the class comes from the stonebook package rather than the book
	 * package used by the entries above.
	 */
	public static final RegistryObject<Item> STONE_BOOK = ITEMS.register("book_of_stone",
			StoneBookItem::new);

	/**
	 * geomancyResearch() runs inside the supplier, so the ResearchList lookup happens at item
	 * registration rather than when ModItems loads. Any Research already registered under geomancy
	 * by then is found and reused instead of replaced.
	 */
	public static final RegistryObject<Item> GEOMANCY_RESEARCH_SCROLL = ITEMS.register("geomancy_research_scroll",
			() -> new GeomancyResearchScrollItem(geomancyResearch()));

	/**
	 * These ids end in _scrow, while GEOMETRY_SCROLL below ends in _scroll. Models, recipes and
	 * language entries must match each spelling exactly.
	 */
	public static final RegistryObject<Item> ILLAGER_SCROLL = ITEMS.register("illager_scrow",
			IllagerScrollItem::new);
	public static final RegistryObject<Item> NETHER_SCROLL = ITEMS.register("nether_scrow",
			NetherScrollItem::new);
	public static final RegistryObject<Item> KNOT_SCROLL = ITEMS.register("knot_scrow",
			KnotScrollItem::new);
	public static final RegistryObject<Item> GOLEM_SCROLL = ITEMS.register("golem_scrow",
			GolemScrollItem::new);
	public static final RegistryObject<Item> FORBIDDEN_SCROLL = ITEMS.register("forbidden_scrow",
			ForbiddenScrollItem::new);
	public static final RegistryObject<Item> BRIAR_SCROLL = ITEMS.register("briar_scrow",
			BriarScrollItem::new);
	public static final RegistryObject<Item> GOLDEN_SCROLL = ITEMS.register("golden_scrow",
			GoldenScrollItem::new);
	public static final RegistryObject<Item> RAMPAGING_SCROLL = ITEMS.register("rampaging_scrow",
			RampagingScrollItem::new);
	public static final RegistryObject<Item> TRANSFIX_SCROLL = ITEMS.register("transfix_scrow",
			TransfixScrollItem::new);
	public static final RegistryObject<Item> GALES_SCROLL = ITEMS.register("gales_scrow",
			GalesScrollItem::new);
	public static final RegistryObject<Item> OCEAN_SCROLL = ITEMS.register("ocean_scrow",
			OceanScrollItem::new);
	public static final RegistryObject<Item> THUNDER_SCROLL = ITEMS.register("thunder_scrow",
			ThunderScrollItem::new);
	public static final RegistryObject<Item> FROST_SCROLL = ITEMS.register("frost_scrow",
			FrostScrollItem::new);
	public static final RegistryObject<Item> NAMELESS_SCROLL = ITEMS.register("nameless_scrow",
			NamelessScrollItem::new);
	/**
	 * Uses the base Scroll class directly rather than a subclass. It is bound to whatever Research
	 * sageResearch() returns for goeticlegacy_sage.
	 */
	public static final RegistryObject<Item> GEOMETRY_SCROLL = ITEMS.register("geometry_scroll",
			() -> new Scroll(sageResearch()));

	public static final RegistryObject<Item> UNHOLY_SCROLL = ITEMS.register("unholy_scrow",
			UnholyScrollItem::new);
	public static final RegistryObject<Item> NIGHT_CUBE = ITEMS.register("night_cube",
			NightCubeItem::new);
	public static final RegistryObject<Item> MYRIAD_TESSERACT = ITEMS.register("myriad_tesseract",
			MyriadTesseractItem::new);
	/**
	 * Like GALE_INGOT, a bare Item with EPIC rarity and no class of its own.
	 */
	public static final RegistryObject<Item> NIHIL_CUBE = ITEMS.register("nihil_cube",
			() -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
	/**
	 * PHYLACTERY and SOUL_PHYLACTERY further down are separate ids backed by different classes,
	 * PhylacteryItem and SoulPhylacteryItem, so stacks of one never merge with the other.
	 */
	public static final RegistryObject<Item> PHYLACTERY = ITEMS.register("phylactery",
			PhylacteryItem::new);
	public static final RegistryObject<Item> RUBY_RING = ITEMS.register("ruby_ring",
			RubyRingItem::new);
	public static final RegistryObject<Item> JADE_AMULET = ITEMS.register("jade_amulet",
			JadeAmuletItem::new);
	public static final RegistryObject<Item> ENIGMATIC_AMULET_JADE = ITEMS.register("enigmatic_amulet_jade",
			EnigmaticJadeAmuletItem::new);
	public static final RegistryObject<Item> ENIGMATIC_AMULET_MARBLE = ITEMS.register("enigmatic_amulet_marble",
			EnigmaticMarbleAmuletItem::new);
	public static final RegistryObject<Item> LUMEN_JADE = ITEMS.register("lumen_jade",
			LumenJadeItem::new);
	public static final RegistryObject<Item> UMBRA_JADE = ITEMS.register("umbra_jade",
			UmbraJadeItem::new);
	public static final RegistryObject<Item> CONFLUENT_JADE = ITEMS.register("confluent_jade",
			ConfluentJadeItem::new);
	/**
	 * Differs from the neighbouring jade entries in having no class of its own; it is a plain Item
	 * with RARE rather than EPIC rarity.
	 */
	public static final RegistryObject<Item> NIHIL_JADE = ITEMS.register("nihil_jade",
			() -> new Item(new Item.Properties().m_41497_(Rarity.RARE)));
	public static final RegistryObject<Item> SCULK_HEART = ITEMS.register("sculk_heart",
			SculkHeartItem::new);
	/**
	 * The id is bound_focus_pack even though the field and class say bag; the id is what gets
	 * saved.
	 */
	public static final RegistryObject<Item> BOUND_FOCUS_BAG = ITEMS.register("bound_focus_pack",
			BoundFocusBagItem::new);
	public static final RegistryObject<Item> ECHOES_PACK = ITEMS.register("echoes_pack",
			EchoesPackItem::new);

	public static final RegistryObject<Item> CURSED_METAL_LANTERN = ITEMS.register("cursed_metal_lantern",
			CursedMetalLanternItem::new);
	public static final RegistryObject<Item> DARK_ALLOY_LANTERN = ITEMS.register("dark_alloy_lantern",
			DarkAlloyLanternItem::new);

	/**
	 * Separate from PHYLACTERY above; see the note there.
	 */
	public static final RegistryObject<Item> SOUL_PHYLACTERY = ITEMS.register("soul_phylactery",
			SoulPhylacteryItem::new);


	public static final RegistryObject<Item> PALE_STEEL_SPEAR = ITEMS.register("pale_steel_spear",
			PaleSteelSpearItem::new);
	/**
	 * Same class as GALES_SPEAR, constructed with Kind.DIVINE.
	 */
	public static final RegistryObject<Item> RHONGOMYNAID = ITEMS.register("rhongomynaid",
			() -> new EnhancedSpearItem(EnhancedSpearItem.Kind.DIVINE));
	/**
	 * Vanilla tool constructors take the tier, an attack damage modifier and an attack speed
	 * modifier. The speed modifier is added to the player's base speed of 4.0, so this axe swings
	 * 4.0 - 3.0 = 1.0 times per second. Damage is the player's base 1 plus the tier's bonus plus
	 * 5.0.
	 */
	public static final RegistryObject<Item> NIHIL_AXE = ITEMS.register("nihil_axe",
			() -> new AxeItem(NihilToolTier.INSTANCE, 5.0F, -3.0F,
					new Item.Properties().m_41497_(Rarity.EPIC)));
	/**
	 * PickaxeItem takes an int damage modifier. Damage is 1 + tier bonus + 1, and speed is 4.0 -
	 * 2.8 = 1.2 swings per second.
	 */
	public static final RegistryObject<Item> NIHIL_PICKAXE = ITEMS.register("nihil_pickaxe",
			() -> new PickaxeItem(NihilToolTier.INSTANCE, 1, -2.8F,
					new Item.Properties().m_41497_(Rarity.EPIC)));
	/**
	 * Damage is 1 + tier bonus + 1.5, and speed is 4.0 - 3.0 = 1.0 swings per second, the same as
	 * the axe.
	 */
	public static final RegistryObject<Item> NIHIL_SHOVEL = ITEMS.register("nihil_shovel",
			() -> new ShovelItem(NihilToolTier.INSTANCE, 1.5F, -3.0F,
					new Item.Properties().m_41497_(Rarity.EPIC)));
	/**
	 * The -3 damage modifier is subtracted, giving 1 + tier bonus - 3. The 0.0 speed modifier
	 * leaves the base 4.0 swings per second, the fastest of the five inline tools.
	 */
	public static final RegistryObject<Item> NIHIL_HOE = ITEMS.register("nihil_hoe",
			() -> new HoeItem(NihilToolTier.INSTANCE, -3, 0.0F,
					new Item.Properties().m_41497_(Rarity.EPIC)));
	/**
	 * The scythe is a vanilla SwordItem under the nihil_scythe id, so it behaves as a sword.
	 * Damage is 1 + tier bonus + 3, and speed is 4.0 - 3.4 = 0.6 swings per second, the slowest of
	 * the five tools built inline here.
	 */
	public static final RegistryObject<Item> NIHIL_SCYTHE = ITEMS.register("nihil_scythe",
			() -> new SwordItem(NihilToolTier.INSTANCE, 3, -3.4F,
					new Item.Properties().m_41497_(Rarity.EPIC)));
	/**
	 * Unlike the five tools above, the sword and spear come from their own classes, so their stats
	 * are set there rather than in this file.
	 */
	public static final RegistryObject<Item> NIHIL_SWORD = ITEMS.register("nihil_sword",
			NihilSwordItem::new);
	public static final RegistryObject<Item> NIHIL_SPEAR = ITEMS.register("nihil_spear",
			NihilSpearItem::new);

	/**
	 * The four holy pieces share HolyArmorMaterial.HOLY and differ only in ArmorItem.Type, which
	 * picks the equipment slot. Each lambda builds its own Properties with EPIC rarity.
	 */
	public static final RegistryObject<Item> HOLY_HELMET = ITEMS.register("holy_helmet",
			() -> new HolyArmorItem(HolyArmorMaterial.HOLY, ArmorItem.Type.HELMET,
					new Item.Properties().m_41497_(Rarity.EPIC)));
	public static final RegistryObject<Item> HOLY_CHESTPLATE = ITEMS.register("holy_chestplate",
			() -> new HolyArmorItem(HolyArmorMaterial.HOLY, ArmorItem.Type.CHESTPLATE,
					new Item.Properties().m_41497_(Rarity.EPIC)));
	public static final RegistryObject<Item> HOLY_LEGGINGS = ITEMS.register("holy_leggings",
			() -> new HolyArmorItem(HolyArmorMaterial.HOLY, ArmorItem.Type.LEGGINGS,
					new Item.Properties().m_41497_(Rarity.EPIC)));
	public static final RegistryObject<Item> HOLY_BOOTS = ITEMS.register("holy_boots",
			() -> new HolyArmorItem(HolyArmorMaterial.HOLY, ArmorItem.Type.BOOTS,
					new Item.Properties().m_41497_(Rarity.EPIC)));
	/**
	 * No material argument is passed, so NihilArmorItem decides the material itself; only the slot
	 * type varies across these four.
	 */
	public static final RegistryObject<Item> NIHIL_HELMET = ITEMS.register("nihil_helmet",
			() -> new NihilArmorItem(ArmorItem.Type.HELMET,
					new Item.Properties().m_41497_(Rarity.EPIC)));
	public static final RegistryObject<Item> NIHIL_CHESTPLATE = ITEMS.register("nihil_chestplate",
			() -> new NihilArmorItem(ArmorItem.Type.CHESTPLATE,
					new Item.Properties().m_41497_(Rarity.EPIC)));
	public static final RegistryObject<Item> NIHIL_LEGGINGS = ITEMS.register("nihil_leggings",
			() -> new NihilArmorItem(ArmorItem.Type.LEGGINGS,
					new Item.Properties().m_41497_(Rarity.EPIC)));
	public static final RegistryObject<Item> NIHIL_BOOTS = ITEMS.register("nihil_boots",
			() -> new NihilArmorItem(ArmorItem.Type.BOOTS,
					new Item.Properties().m_41497_(Rarity.EPIC)));


	/**
	 * Plain BlockItem with EPIC rarity. Its block is resolved inside the supplier, as with every
	 * block item in this file.
	 */
	public static final RegistryObject<Item> MIND_MIRROR = ITEMS.register("mind_mirror",
			() -> new BlockItem(ModBlocks.MIND_MIRROR.get(), new Item.Properties().m_41497_(Rarity.EPIC)));

	/**
	 * Both anomaly items use AnomalyBlockItem with UNCOMMON rarity. Apart from the block, the
	 * trailing boolean is the only argument that differs: true for the mirror anomaly, false for
	 * the nebula anomaly.
	 */
	public static final RegistryObject<Item> MIRROR_ANOMALY = ITEMS.register("mirror_anomaly",
			() -> new AnomalyBlockItem(ModBlocks.MIRROR_ANOMALY.get(),
					new Item.Properties().m_41497_(Rarity.UNCOMMON), true));
	public static final RegistryObject<Item> NEBULA_ANOMALY = ITEMS.register("nebula_anomaly",
			() -> new AnomalyBlockItem(ModBlocks.NEBULA_ANOMALY.get(),
					new Item.Properties().m_41497_(Rarity.UNCOMMON), false));
	public static final RegistryObject<Item> GOLDEN_COIN = ITEMS.register("golden_coin",
			GoldenCoinItem::new);
	/**
	 * The eight dice share GoldenDiceItem, and the DiceKind constant is the only thing that
	 * separates them.
	 */
	public static final RegistryObject<Item> GOLDEN_D4 = ITEMS.register("golden_d4",
			() -> new GoldenDiceItem(DiceKind.D4));
	public static final RegistryObject<Item> GOLDEN_D6 = ITEMS.register("golden_d6",
			() -> new GoldenDiceItem(DiceKind.D6));
	public static final RegistryObject<Item> GOLDEN_D8 = ITEMS.register("golden_d8",
			() -> new GoldenDiceItem(DiceKind.D8));
	public static final RegistryObject<Item> GOLDEN_D10 = ITEMS.register("golden_d10",
			() -> new GoldenDiceItem(DiceKind.D10));
	public static final RegistryObject<Item> GOLDEN_D00 = ITEMS.register("golden_d00",
			() -> new GoldenDiceItem(DiceKind.D00));
	public static final RegistryObject<Item> GOLDEN_D12 = ITEMS.register("golden_d12",
			() -> new GoldenDiceItem(DiceKind.D12));
	public static final RegistryObject<Item> GOLDEN_D20 = ITEMS.register("golden_d20",
			() -> new GoldenDiceItem(DiceKind.D20));
	/**
	 * GOLDEN_D20 and GOLDEN_D20_VARIANT_1 have separate ids and separate DiceKind constants, so
	 * stacks of one never merge with stacks of the other.
	 */
	public static final RegistryObject<Item> GOLDEN_D20_VARIANT_1 = ITEMS.register("golden_d20_variant_1",
			() -> new GoldenDiceItem(DiceKind.D20_VARIANT_1));
	public static final RegistryObject<Item> GOLDEN_BAG = ITEMS.register("golden_bag",
			GoldenBagItem::new);
	public static final RegistryObject<Item> DOOM_BOTTLE = ITEMS.register("doom_bottle",
			DoomBottleItem::new);
	/**
	 * The three golden cards share GoldenCardItem and differ by GoldenCardKind. DOOM_CARD below
	 * has its own class.
	 */
	public static final RegistryObject<Item> GOLDEN_CARD_REALITY = ITEMS.register("golden_card_reality",
			() -> new GoldenCardItem(GoldenCardKind.REALITY));
	public static final RegistryObject<Item> GOLDEN_CARD_DREAM = ITEMS.register("golden_card_dream",
			() -> new GoldenCardItem(GoldenCardKind.DREAM));
	public static final RegistryObject<Item> GOLDEN_CARD_ETERNITY = ITEMS.register("golden_card_eternity",
			() -> new GoldenCardItem(GoldenCardKind.ETERNITY));
	public static final RegistryObject<Item> DOOM_CARD = ITEMS.register("doom_card",
			DoomCardItem::new);
	public static final RegistryObject<Item> TEARS_END = ITEMS.register("tears_end",
			TearsEndItem::new);

	public static final RegistryObject<Item> NIHIL_APPLE = ITEMS.register("nihil_apple",
			NihilAppleItem::new);
	/**
	 * NIHIL_INGOT and NIHIL_JADE use RARE rarity, while most other plain materials here use EPIC,
	 * and the two ores below use COMMON.
	 */
	public static final RegistryObject<Item> NIHIL_INGOT = ITEMS.register("nihil_ingot",
			() -> new Item(new Item.Properties().m_41497_(Rarity.RARE)));
	/**
	 * NihilBottleItem receives the block object itself, so the block is resolved at item
	 * registration, with the same timing as the BlockItem entries.
	 */
	public static final RegistryObject<Item> NIHIL_BOTTLE = ITEMS.register("nihil_bottle",
			() -> new NihilBottleItem(ModBlocks.NIHIL_BOTTLE.get()));
	public static final RegistryObject<Item> NIHIL_BREATH = ITEMS.register("nihil_breath",
			NihilBreathItem::new);
	/**
	 * Each of the five NihilBlockItem entries passes a string that repeats its registry id. That
	 * string is separate from the id, so editing one leaves the other unchanged.
	 */
	public static final RegistryObject<Item> NIHIL_BLOCK = ITEMS.register("nihil_block",
			() -> new NihilBlockItem(ModBlocks.NIHIL_BLOCK.get(), "nihil_block"));
	public static final RegistryObject<Item> FRAMED_NIHIL_BLOCK = ITEMS.register("framed_nihil_block",
			() -> new NihilBlockItem(ModBlocks.FRAMED_NIHIL_BLOCK.get(), "framed_nihil_block"));
	public static final RegistryObject<Item> CRACKED_NIHIL_BLOCK = ITEMS.register("cracked_nihil_block",
			() -> new NihilBlockItem(ModBlocks.CRACKED_NIHIL_BLOCK.get(), "cracked_nihil_block"));
	public static final RegistryObject<Item> PATTERNED_NIHIL_BLOCK = ITEMS.register("patterned_nihil_block",
			() -> new NihilBlockItem(ModBlocks.PATTERNED_NIHIL_BLOCK.get(), "patterned_nihil_block"));
	public static final RegistryObject<Item> NIHIL_ROD = ITEMS.register("nihil_rod",
			() -> new NihilBlockItem(ModBlocks.NIHIL_ROD.get(), "nihil_rod"));
	public static final RegistryObject<Item> MIRROR_ORE = ITEMS.register("mirror_ore",
			() -> new Item(new Item.Properties().m_41497_(Rarity.COMMON)));
	public static final RegistryObject<Item> NEBULA_ORE = ITEMS.register("nebula_ore",
			() -> new Item(new Item.Properties().m_41497_(Rarity.COMMON)));



	public static final RegistryObject<Item> GEOMANCY_CORE = ITEMS.register("geomancy_core",
			() -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
	public static final RegistryObject<Item> SAGE_CORE = ITEMS.register("sage_core",
			() -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
	public static final RegistryObject<Item> GEOMANCY_AMETHYST = ITEMS.register("geomancy_amethyst",
			() -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
	/**
	 * The id amethyst maps to DionysusGobletItem, not to a plain material like GEOMANCY_AMETHYST
	 * above it.
	 */
	public static final RegistryObject<Item> AMETHYST = ITEMS.register("amethyst",
			DionysusGobletItem::new);
	/**
	 * Laurel and robe use the same constructor reference, but each supplier call creates its own
	 * SageAccessoryItem. The two ids are therefore separate Item instances that share one class.
	 */
	public static final RegistryObject<Item> SAGE_LAUREL = ITEMS.register("sage_laurel",
			SageAccessoryItem::new);
	public static final RegistryObject<Item> SAGE_ROBE = ITEMS.register("sage_robe",
			SageAccessoryItem::new);
	/**
	 * The handle is typed ForgeSpawnEggItem, so callers get the egg type without a cast.
	 * ModEntities.SAGE is passed as a supplier rather than through get(), which lets
	 * ForgeSpawnEggItem resolve the entity type after entity registration. The two ints are the
	 * egg's base and spot colors.
	 */
	public static final RegistryObject<ForgeSpawnEggItem> SAGE_SPAWN_EGG = ITEMS.register("sage_spawn_egg",
			() -> new ForgeSpawnEggItem(ModEntities.SAGE, 0x5C2D91, 0xD9A441,
					new Item.Properties()));
	/**
	 * StatueServantSpawnEggItem must be a ForgeSpawnEggItem to fit this field type. All five
	 * statue eggs, this one through the cavalry egg, share the same first color value and differ
	 * only in the second.
	 */
	public static final RegistryObject<ForgeSpawnEggItem> STATUE_GOLEM_SERVANT_SPAWN_EGG = ITEMS.register("statue_golem_servant_spawn_egg",
			() -> new StatueServantSpawnEggItem(ModEntities.STATUE_GOLEM_SERVANT, 0x555762, 0x8A72B0,
					new Item.Properties()));
	public static final RegistryObject<ForgeSpawnEggItem> STATUE_SPEARMAN_SERVANT_SPAWN_EGG = ITEMS.register("statue_spearman_servant_spawn_egg",
			() -> new StatueServantSpawnEggItem(ModEntities.STATUE_SPEARMAN_SERVANT, 0x555762, 0x4A86A8,
					new Item.Properties()));
	public static final RegistryObject<ForgeSpawnEggItem> STATUE_SHIELD_GUARD_SERVANT_SPAWN_EGG = ITEMS.register("statue_shield_guard_servant_spawn_egg",
			() -> new StatueServantSpawnEggItem(ModEntities.STATUE_SHIELD_GUARD_SERVANT, 0x555762, 0xC69A3A,
					new Item.Properties()));
	public static final RegistryObject<ForgeSpawnEggItem> STATUE_ARCHER_SERVANT_SPAWN_EGG = ITEMS.register("statue_archer_servant_spawn_egg",
			() -> new StatueServantSpawnEggItem(ModEntities.STATUE_ARCHER_SERVANT, 0x555762, 0x6FA45B,
					new Item.Properties()));
	/**
	 * Uses its own egg class, and its entity supplier is ModEntities.SAGE_CAVALRY rather than a
	 * STATUE_ servant entry.
	 */
	public static final RegistryObject<ForgeSpawnEggItem> STATUE_CAVALRY_SPAWN_EGG = ITEMS.register("statue_cavalry_spawn_egg",
			() -> new StatueCavalrySpawnEggItem(ModEntities.SAGE_CAVALRY, 0x555762, 0x8B4D72,
					new Item.Properties()));
	/**
	 * Each statue block item pairs one block with one StatueRole constant. That pairing is fixed
	 * only by these lines, one role per block.
	 */
	public static final RegistryObject<Item> STATUE_SPEARMAN = ITEMS.register("statue_spearman",
			() -> new StatueBlockItem(ModBlocks.STATUE_SPEARMAN.get(), StatueRole.SPEARMAN,
					new Item.Properties()));
	public static final RegistryObject<Item> STATUE_SHIELD_GUARD = ITEMS.register("statue_shield_guard",
			() -> new StatueBlockItem(ModBlocks.STATUE_SHIELD_GUARD.get(), StatueRole.SHIELD_GUARD,
					new Item.Properties()));
	public static final RegistryObject<Item> STATUE_ARCHER = ITEMS.register("statue_archer",
			() -> new StatueBlockItem(ModBlocks.STATUE_ARCHER.get(), StatueRole.ARCHER,
					new Item.Properties()));
	public static final RegistryObject<Item> STATUE_GOLEM = ITEMS.register("statue_golem",
			() -> new StatueBlockItem(ModBlocks.STATUE_GOLEM.get(), StatueRole.GOLEM,
					new Item.Properties()));
	public static final RegistryObject<Item> STATUE_CAVALRY = ITEMS.register("statue_cavalry",
			() -> new StatueBlockItem(ModBlocks.STATUE_CAVALRY.get(), StatueRole.CAVALRY,
					new Item.Properties()));
	/**
	 * The core item takes only the block and Properties, with no StatueRole, unlike the five
	 * statue items above.
	 */
	public static final RegistryObject<Item> STATUE_CORE = ITEMS.register("statue_core",
			() -> new StatueCoreBlockItem(ModBlocks.STATUE_CORE.get(),
					new Item.Properties()));
	public static final RegistryObject<Item> TRIAL_SPAWNER = ITEMS.register("trial_spawner",
			() -> new BlockItem(ModBlocks.TRIAL_SPAWNER.get(),
					new Item.Properties()));
	public static final RegistryObject<Item> OMINOUS_CRYSTAL = ITEMS.register("ominous_crystal",
			OminousCrystalItem::new);
	/**
	 * Registered under old_world_echo, while the field and class refer to prefab blueprints.
	 */
	public static final RegistryObject<Item> PREFAB_BLUEPRINT = ITEMS.register("old_world_echo",
			PrefabBlueprintItem::new);
	public static final RegistryObject<Item> ENTITY_DUEL_DEBUG_STICK = ITEMS.register("entity_duel_debug_stick",
			EntityDuelDebugStickItem::new);
	public static final RegistryObject<Item> STRUCTURE_WORKSHOP_TOOL = ITEMS.register("structure_workshop_tool",
			StructureWorkshopToolItem::new);
	public static final RegistryObject<Item> STRUCTURE_WORKSHOP_CONNECTOR = ITEMS.register("structure_workshop_connector",
			() -> new BlockItem(ModBlocks.STRUCTURE_WORKSHOP_CONNECTOR.get(), new Item.Properties()));

		/**
		 * Returns a single Research for the geomancy id. It looks the id up in ResearchList and,
		 * only when nothing is registered yet, creates one and registers it under the same id, so
		 * a later call gets the same object back. The id literal appears three times; all three
		 * copies must stay identical for the lookup to find what was registered.
		 */
		private static Research geomancyResearch() {
			Research research = ResearchList.getResearch("geomancy");
			// A null result means nothing is registered under geomancy yet. This is the only
			// branch that constructs a Research.
			if (research == null) {
				research = new Research("geomancy");
				ResearchList.registerResearch("geomancy", research);
			}
			return research;
		}

		/**
		 * Same lookup-or-create pattern as geomancyResearch, but the id is held once in a local,
		 * so the lookup, constructor and registration always use the same string. This id carries
		 * the goeticlegacy_ prefix, while the geomancy helper uses the bare id.
		 */
		private static Research sageResearch() {
			String id = "goeticlegacy_sage";
			Research research = ResearchList.getResearch(id);
		if (research == null) {
			research = new Research(id);
			ResearchList.registerResearch(id, research);
		}
		// Returns either the looked-up object or the one just registered, so the result is never
		// null.
		return research;
	}

}

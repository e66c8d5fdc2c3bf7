/*
 * Queues each item of the mod in one Forge DeferredRegister named goeticlegacy. Most entries hand
 * over a no-argument item constructor, while the armor, the block items, the plain materials and
 * the geomancy scroll are built in lambdas with explicit properties. Because each value is a
 * supplier, nothing is constructed until the item registry event fires after register(bus) has
 * attached ITEMS to the mod event bus. The block items call ModBlocks get() inside their
 * suppliers, which relies on Forge firing the block registry before the item registry. The scroll
 * supplier calls geomancyResearch(), which fetches or creates the geomancy Research entry at that
 * moment.
 */
package com.renvivel.goeticlegacy.registries;

import com.Polarice3.Goety.common.items.research.Scroll;
import com.Polarice3.Goety.common.research.Research;
import com.Polarice3.Goety.common.research.ResearchList;
import com.renvivel.goeticlegacy.common.item.AnomalyBlockItem;
import com.renvivel.goeticlegacy.common.item.ArcaneTowerFocus;
import com.renvivel.goeticlegacy.common.item.AxisMundiItem;
import com.renvivel.goeticlegacy.common.item.CursedMetalLanternItem;
import com.renvivel.goeticlegacy.common.item.DarkAlloyLanternItem;
import com.renvivel.goeticlegacy.common.item.MeteorFocus;
import com.renvivel.goeticlegacy.common.item.MindCourtKeyItem;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.item.OminousCrystalItem;
import com.renvivel.goeticlegacy.common.item.PersonalCourtFocus;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorMaterial;
import com.renvivel.goeticlegacy.common.item.book.BygoneBookItem;
import com.renvivel.goeticlegacy.common.item.book.SpiderSpecimenBookItem;
import com.renvivel.goeticlegacy.common.item.book.VizierBookItem;
import com.renvivel.goeticlegacy.common.item.book.WindBookItem;
import com.renvivel.goeticlegacy.common.item.curios.JadeAmuletItem;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.item.curios.RubyRingItem;
import com.renvivel.goeticlegacy.common.item.curios.SculkHeartItem;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;
import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItem;
import com.renvivel.goeticlegacy.common.item.curios.jade.ConfluentJadeItem;
import com.renvivel.goeticlegacy.common.item.curios.jade.LumenJadeItem;
import com.renvivel.goeticlegacy.common.item.curios.jade.UmbraJadeItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.wind.GaleChargeItem;
import com.renvivel.goeticlegacy.common.item.wind.GaleMaceItem;
import com.renvivel.goeticlegacy.common.item.wind.GalePlumeFanItem;
import com.renvivel.goeticlegacy.common.item.wind.WindUmbrellaItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingCubeItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {

    /**
     * Every id below is registered under this namespace, so WILD_BIOME_STAFF becomes
     * goeticlegacy:wild_biome_staff. Models, recipes and saved stacks refer to that key, not to
     * the Java field name.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS,
            "goeticlegacy");

    /**
     * This method sits above the fields but still sees them all. Invoking it initialises the
     * class, which runs every static field initializer in order, so all entries are queued before
     * ITEMS.register(bus) executes.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    // Items
    public static final RegistryObject<Item> WILD_BIOME_STAFF = ITEMS.register(
            "wild_biome_staff",
            WildBiomeStaff::new);
    /**
     * Like most entries, this is a constructor reference, so the item class needs a no-argument
     * constructor and picks its own Item.Properties. The armor and block items further down get
     * their properties here instead.
     */
    public static final RegistryObject<Item> AXIS_MUNDI = ITEMS.register(
            "axis_mundi",
            AxisMundiItem::new);
    /**
     * The field name and the registered id differ. Code uses PREFAB_BUILDING_TOOL, while the game
     * knows the item as goeticlegacy:void_shaping_staff. Changing the id would leave stacks saved
     * under the old key unresolved.
     */
    public static final RegistryObject<Item> PREFAB_BUILDING_TOOL = ITEMS.register(
            "void_shaping_staff",
            VoidShapingStaff::new);
    public static final RegistryObject<Item> VOID_SHAPING_CUBE = ITEMS.register(
            "void_shaping_cube",
            VoidShapingCubeItem::new);
    public static final RegistryObject<Item> PERSONAL_COURT_FOCUS = ITEMS.register(
            "personal_court_focus",
            PersonalCourtFocus::new);
    public static final RegistryObject<Item> METEOR_FOCUS = ITEMS.register(
            "meteor_focus",
            MeteorFocus::new);
    public static final RegistryObject<Item> ARCANE_TOWER_FOCUS = ITEMS.register(
            "arcane_tower_focus",
            ArcaneTowerFocus::new);

    public static final RegistryObject<Item> WIND_UMBRELLA = ITEMS.register(
            "wind_umbrella",
            WindUmbrellaItem::new);
    public static final RegistryObject<Item> GALE_PLUME_FAN = ITEMS.register(
            "gale_plume_fan",
            GalePlumeFanItem::new);
    public static final RegistryObject<Item> GALE_MACE = ITEMS.register(
            "gale_mace",
            GaleMaceItem::new);
    /**
     * This uses the same id, gale_charge, as the entity type in ModEntities. Items and entity
     * types live in separate registries, so the two keys do not clash.
     */
    public static final RegistryObject<Item> GALE_CHARGE = ITEMS.register(
            "gale_charge",
            GaleChargeItem::new);

    public static final RegistryObject<Item> WIND_BOOK = ITEMS.register(
            "wind_book",
            WindBookItem::new);
    public static final RegistryObject<Item> BYGONE_BOOK = ITEMS.register(
            "bygone_book",
            BygoneBookItem::new);
    public static final RegistryObject<Item> VIZIER_BOOK = ITEMS.register(
            "vizier_book",
            VizierBookItem::new);
    public static final RegistryObject<Item> SPIDER_SPECIMEN_BOOK = ITEMS.register(
            "spider_specimen_book",
            SpiderSpecimenBookItem::new);

    public static final RegistryObject<Item> MIND_COURT_KEY = ITEMS.register(
            "mind_court_key",
            MindCourtKeyItem::new);

    /**
     * Built in a lambda because Scroll needs a Research argument. As a result geomancyResearch()
     * runs when the item registry fires, not when this class loads.
     */
    public static final RegistryObject<Item> GEOMANCY_RESEARCH_SCROLL = ITEMS.register(
            "geomancy_research_scroll",
            () -> new Scroll(geomancyResearch()));

    public static final RegistryObject<Item> UNHOLY_SCROLL = ITEMS.register(
            "unholy_scroll",
            UnholyScrollItem::new);
    public static final RegistryObject<Item> NIGHT_CUBE = ITEMS.register(
            "night_cube",
            NightCubeItem::new);
    public static final RegistryObject<Item> MYRIAD_TESSERACT = ITEMS.register(
            "myriad_tesseract",
            MyriadTesseractItem::new);
    public static final RegistryObject<Item> PHYLACTERY = ITEMS.register(
            "phylactery",
            PhylacteryItem::new);
    public static final RegistryObject<Item> RUBY_RING = ITEMS.register(
            "ruby_ring",
            RubyRingItem::new);
    public static final RegistryObject<Item> JADE_AMULET = ITEMS.register(
            "jade_amulet",
            JadeAmuletItem::new);
    public static final RegistryObject<Item> LUMEN_JADE = ITEMS.register(
            "lumen_jade",
            LumenJadeItem::new);
    public static final RegistryObject<Item> UMBRA_JADE = ITEMS.register(
            "umbra_jade",
            UmbraJadeItem::new);
    public static final RegistryObject<Item> CONFLUENT_JADE = ITEMS.register(
            "confluent_jade",
            ConfluentJadeItem::new);
    public static final RegistryObject<Item> SCULK_HEART = ITEMS.register(
            "sculk_heart",
            SculkHeartItem::new);
    /**
     * Registered as bound_focus_pack although the field and class say bag. The id string is what
     * identifies the item in game and in data files.
     */
    public static final RegistryObject<Item> BOUND_FOCUS_BAG = ITEMS.register(
            "bound_focus_pack",
            BoundFocusBagItem::new);
    public static final RegistryObject<Item> ECHOES_PACK = ITEMS.register(
            "echoes_pack",
            EchoesPackItem::new);
    public static final RegistryObject<Item> CURSED_METAL_LANTERN = ITEMS.register(
            "cursed_metal_lantern",
            CursedMetalLanternItem::new);
    public static final RegistryObject<Item> DARK_ALLOY_LANTERN = ITEMS.register(
            "dark_alloy_lantern",
            DarkAlloyLanternItem::new);

    /**
     * The four holy armor pieces differ only in id and ArmorItem.Type. Each shares
     * HolyArmorMaterial.HOLY and gets a fresh Item.Properties given Rarity.EPIC through m_41497_.
     */
    public static final RegistryObject<Item> HOLY_HELMET = ITEMS.register(
            "holy_helmet",
            () -> new HolyArmorItem(HolyArmorMaterial.HOLY, ArmorItem.Type.HELMET,
                    new Item.Properties().m_41497_(Rarity.EPIC)));

    public static final RegistryObject<Item> HOLY_CHESTPLATE = ITEMS.register(
            "holy_chestplate",
            () -> new HolyArmorItem(HolyArmorMaterial.HOLY, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().m_41497_(Rarity.EPIC)));

    public static final RegistryObject<Item> HOLY_LEGGINGS = ITEMS.register(
            "holy_leggings",
            () -> new HolyArmorItem(HolyArmorMaterial.HOLY, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().m_41497_(Rarity.EPIC)));

    public static final RegistryObject<Item> HOLY_BOOTS = ITEMS.register(
            "holy_boots",
            () -> new HolyArmorItem(HolyArmorMaterial.HOLY, ArmorItem.Type.BOOTS,
                    new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * This supplier calls ModBlocks.MIND_MIRROR.get(), which only resolves because the block
     * registry has already fired when the item registry runs it.
     */
    public static final RegistryObject<Item> MIND_MIRROR = ITEMS.register(
            "mind_mirror",
            () -> new BlockItem((Block) ModBlocks.MIND_MIRROR.get(), new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * The two anomaly block items share AnomalyBlockItem and Rarity.UNCOMMON. They differ only in
     * the block they wrap and in the third constructor argument, which is true here and false for
     * NEBULA_ANOMALY.
     */
    public static final RegistryObject<Item> MIRROR_ANOMALY = ITEMS.register(
            "mirror_anomaly",
            () -> new AnomalyBlockItem((Block) ModBlocks.MIRROR_ANOMALY.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON),
                    true));

    public static final RegistryObject<Item> NEBULA_ANOMALY = ITEMS.register(
            "nebula_anomaly",
            () -> new AnomalyBlockItem((Block) ModBlocks.NEBULA_ANOMALY.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON),
                    false));

    /**
     * Mirror ore, nebula ore and geomancy core have no class of their own, so they are bare Item
     * instances. The only difference is the value passed to m_41497_: COMMON for the two ores and
     * EPIC for the core.
     */
    public static final RegistryObject<Item> MIRROR_ORE = ITEMS.register(
            "mirror_ore",
            () -> new Item(new Item.Properties().m_41497_(Rarity.COMMON)));

    public static final RegistryObject<Item> NEBULA_ORE = ITEMS.register(
            "nebula_ore",
            () -> new Item(new Item.Properties().m_41497_(Rarity.COMMON)));

    public static final RegistryObject<Item> GEOMANCY_CORE = ITEMS.register(
            "geomancy_core",
            () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));

    public static final RegistryObject<Item> OMINOUS_CRYSTAL = ITEMS.register(
            "ominous_crystal",
            OminousCrystalItem::new);

    /**
     * Another id that differs from its field: PREFAB_BLUEPRINT is stored as
     * goeticlegacy:old_world_echo.
     */
    public static final RegistryObject<Item> PREFAB_BLUEPRINT = ITEMS.register(
            "old_world_echo",
            PrefabBlueprintItem::new);


    /**
     * Returns the Research found under geomancy, or creates one and registers it under that same
     * key when the lookup gives null. For example, on a first call with nothing registered, the
     * null branch builds new Research("geomancy") and stores it. A later call whose lookup finds
     * that entry returns it without building a second one.
     */
    private static Research geomancyResearch() {
        Research research = ResearchList.getResearch("geomancy");
        if (research == null) {
            research = new Research("geomancy");
            ResearchList.registerResearch("geomancy", research);
        }

        return research;
    }
}

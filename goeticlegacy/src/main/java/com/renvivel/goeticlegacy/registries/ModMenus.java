/*
 * Declares every menu type the mod opens, in one public deferred register that ModRegistries
 * attaches to the mod bus directly, since this class has no register method of its own. Each entry
 * wraps a factory through IForgeMenuType.create, which lets the client build its copy of the menu
 * from the window id, the player's inventory and a buffer of extra data sent when the menu is
 * opened. Code elsewhere refers to these types through their RegistryObject fields, which resolve
 * only after the menu registry event has run.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookMenu;
import com.renvivel.goeticlegacy.common.goldenscroll.GoldenBagMenu;
import com.renvivel.goeticlegacy.common.goldenscroll.GoldenScrollMenu;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusPackContainer;
import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackContainer;
import com.renvivel.goeticlegacy.common.menus.WildBiomeStaffMenu;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollFocusMenu;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu;
import com.renvivel.goeticlegacy.common.menus.vizier.VizierEquipmentMenu;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadExtensionMenu;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLootMenu;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadTesseractMenu;
import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;
import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.common.prefab.menu.ConstructionMenu;
import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;
import com.renvivel.goeticlegacy.common.stonebook.StoneBookMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModMenus {
    /**
     * The strings passed below become the namespaced ids; changing one renames the menu type, and
     * client and server must carry the same set for menus to open.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "goeticlegacy");

    public static final RegistryObject<MenuType<BlueprintWritingMenu>> BLUEPRINT_WRITING = MENUS.register(
            "blueprint_writing",
            () -> IForgeMenuType.create(BlueprintWritingMenu::new)
    );

    public static final RegistryObject<MenuType<ConstructionMenu>> CONSTRUCTION = MENUS.register(
            "construction",
            () -> IForgeMenuType.create(ConstructionMenu::new)
    );

    public static final RegistryObject<MenuType<GoldenScrollMenu>> GOLDEN_SCROLL = MENUS.register(
            "golden_scroll",
            () -> IForgeMenuType.create(GoldenScrollMenu::new)
    );

    public static final RegistryObject<MenuType<GoldenBookMenu>> GOLDEN_BOOK = MENUS.register(
            "golden_book",
            () -> IForgeMenuType.create(GoldenBookMenu::new)
    );

    public static final RegistryObject<MenuType<StoneBookMenu>> STONE_BOOK = MENUS.register(
            "stone_book",
            () -> IForgeMenuType.create(StoneBookMenu::new)
    );

    public static final RegistryObject<MenuType<GoldenBagMenu>> GOLDEN_BAG = MENUS.register(
            "golden_bag",
            () -> IForgeMenuType.create(GoldenBagMenu::new)
    );

    /**
     * The registry path nightcube_menu does not follow the field name; anything that looks the
     * type up by id must use this exact string.
     */
    public static final RegistryObject<MenuType<NightCubeMenu>> NIGHT_CUBE_MENU = MENUS.register(
            "nightcube_menu",
            () -> IForgeMenuType.create(NightCubeMenu::new)
    );

    public static final RegistryObject<MenuType<MyriadTesseractMenu>> MYRIAD_TESSERACT_MENU = MENUS.register(
            "myriad_tesseract_menu",
            () -> IForgeMenuType.create(MyriadTesseractMenu::new)
    );

    public static final RegistryObject<MenuType<MyriadExtensionMenu>> MYRIAD_EXTENSION_MENU = MENUS.register(
            "myriad_extension_menu",
            () -> IForgeMenuType.create(MyriadExtensionMenu::new)
    );

    public static final RegistryObject<MenuType<MyriadLootMenu>> MYRIAD_LOOT_MENU = MENUS.register(
            "myriad_loot_menu",
            () -> IForgeMenuType.create(MyriadLootMenu::new)
    );

    public static final RegistryObject<MenuType<UnholyScrollMenu>> UNHOLY_SCROLL_MENU = MENUS.register(
            "unholy_scroll_menu",
            () -> IForgeMenuType.create(UnholyScrollMenu::new)
    );

    public static final RegistryObject<MenuType<UnholyScrollFocusMenu>> UNHOLY_SCROLL_FOCUS_MENU = MENUS.register(
            "unholy_scroll_focus_menu",
            () -> IForgeMenuType.create(UnholyScrollFocusMenu::new)
    );

    public static final RegistryObject<MenuType<VoidShapingStaffMenu>> VOID_SHAPING_STAFF_MENU = MENUS.register(
            "void_shaping_staff_menu",
            () -> IForgeMenuType.create(VoidShapingStaffMenu::new)
    );

    /**
     * Here and in the next entry a static createClientSide method is used in place of a
     * constructor, so the client copy is built by that method, which must take the same three
     * arguments.
     */
    public static final RegistryObject<MenuType<BoundFocusPackContainer>> BOUND_FOCUS_PACK_MENU = MENUS.register(
            "bound_focus_pack_menu",
            () -> IForgeMenuType.create(BoundFocusPackContainer::createClientSide)
    );

    public static final RegistryObject<MenuType<EchoesPackContainer>> ECHOES_PACK_MENU = MENUS.register(
            "echoes_pack_menu",
            () -> IForgeMenuType.create(EchoesPackContainer::createClientSide)
    );

    public static final RegistryObject<MenuType<WildBiomeStaffMenu>> WILD_BIOME_STAFF_MENU = MENUS.register(
            "wild_biome_staff_menu",
            () -> IForgeMenuType.create(WildBiomeStaffMenu::new)
    );

    /**
     * GobletMenu is written with its full package name because it is not imported; the reference
     * still has to match the factory's three arguments.
     */
    public static final RegistryObject<MenuType<com.renvivel.goeticlegacy.common.menus.GobletMenu>> GOBLET_MENU = MENUS.register(
            "goblet_menu",
            () -> IForgeMenuType.create(com.renvivel.goeticlegacy.common.menus.GobletMenu::new)
    );

    /**
     * Like the others, get() on this RegistryObject only works after the menu registry event has
     * fired on the mod bus.
     */
    public static final RegistryObject<MenuType<VizierEquipmentMenu>> VIZIER_EQUIPMENT_MENU =
            MENUS.register("vizier_equipment_menu", () -> IForgeMenuType.create(VizierEquipmentMenu::new));
}

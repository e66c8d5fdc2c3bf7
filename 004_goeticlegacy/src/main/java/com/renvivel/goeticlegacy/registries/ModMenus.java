/*
 * Registers the mod's container menu types in one DeferredRegister under the "goeticlegacy"
 * namespace. Every entry goes through IForgeMenuType.create, so the client builds its copy of a
 * menu from a window id, the player inventory and an extra data buffer sent by the server. Unlike
 * its sibling registries, this class has no register method; ModRegistries attaches MENUS to the
 * bus directly. Each supplier runs only when Forge fires the menu-type registry event.
 */
package com.renvivel.goeticlegacy.registries;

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

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModMenus {
    /**
     * Public because ModRegistries registers this field on the event bus itself.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "goeticlegacy");

    /**
     * The constructor reference must fit the factory shape IForgeMenuType.create expects: window
     * id, inventory and buffer. A constructor with a different parameter list will not compile
     * here.
     */
    public static final RegistryObject<MenuType<BlueprintWritingMenu>> BLUEPRINT_WRITING =
            MENUS.register("blueprint_writing", () -> IForgeMenuType.create(BlueprintWritingMenu::new));

    public static final RegistryObject<MenuType<ConstructionMenu>> CONSTRUCTION =
            MENUS.register("construction", () -> IForgeMenuType.create(ConstructionMenu::new));

    /**
     * The registry id is "nightcube_menu", which differs from the field name. Menu types are
     * identified by this string, so the string is the value to keep stable.
     */
    public static final RegistryObject<MenuType<NightCubeMenu>> NIGHT_CUBE_MENU =
            MENUS.register("nightcube_menu", () -> IForgeMenuType.create(NightCubeMenu::new));

    public static final RegistryObject<MenuType<MyriadTesseractMenu>> MYRIAD_TESSERACT_MENU =
            MENUS.register("myriad_tesseract_menu", () -> IForgeMenuType.create(MyriadTesseractMenu::new));

    public static final RegistryObject<MenuType<MyriadExtensionMenu>> MYRIAD_EXTENSION_MENU =
            MENUS.register("myriad_extension_menu", () -> IForgeMenuType.create(MyriadExtensionMenu::new));

    public static final RegistryObject<MenuType<MyriadLootMenu>> MYRIAD_LOOT_MENU =
            MENUS.register("myriad_loot_menu", () -> IForgeMenuType.create(MyriadLootMenu::new));

    public static final RegistryObject<MenuType<UnholyScrollMenu>> UNHOLY_SCROLL_MENU =
            MENUS.register("unholy_scroll_menu", () -> IForgeMenuType.create(UnholyScrollMenu::new));

    public static final RegistryObject<MenuType<UnholyScrollFocusMenu>> UNHOLY_SCROLL_FOCUS_MENU =
            MENUS.register("unholy_scroll_focus_menu", () -> IForgeMenuType.create(UnholyScrollFocusMenu::new));

    public static final RegistryObject<MenuType<VoidShapingStaffMenu>> VOID_SHAPING_STAFF_MENU =
            MENUS.register("void_shaping_staff_menu", () -> IForgeMenuType.create(VoidShapingStaffMenu::new));

    /**
     * This entry and the echoes pack entry below use a static createClientSide factory instead of
     * a constructor. That method produces the client-side instance from the same window id,
     * inventory and buffer.
     */
    public static final RegistryObject<MenuType<BoundFocusPackContainer>> BOUND_FOCUS_PACK_MENU =
            MENUS.register("bound_focus_pack_menu", () -> IForgeMenuType.create(BoundFocusPackContainer::createClientSide));

    public static final RegistryObject<MenuType<EchoesPackContainer>> ECHOES_PACK_MENU =
            MENUS.register("echoes_pack_menu", () -> IForgeMenuType.create(EchoesPackContainer::createClientSide));

    public static final RegistryObject<MenuType<WildBiomeStaffMenu>> WILD_BIOME_STAFF_MENU =
            MENUS.register("wild_biome_staff_menu", () -> IForgeMenuType.create(WildBiomeStaffMenu::new));

    /**
     * New menus follow the same pattern: an id string plus a factory matching the three-argument
     * shape.
     */
    public static final RegistryObject<MenuType<VizierEquipmentMenu>> VIZIER_EQUIPMENT_MENU =
            MENUS.register("vizier_equipment_menu", () -> IForgeMenuType.create(VizierEquipmentMenu::new));

}

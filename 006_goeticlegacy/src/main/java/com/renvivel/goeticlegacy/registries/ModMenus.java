/*
 * Declares the mod's deferred register of menu types under the goeticlegacy namespace and adds one
 * entry for each custom container screen. Each entry wraps a menu factory in
 * IForgeMenuType.create, which builds the client copy of a menu from the window id, player
 * inventory and the extra buffer the server sends when it opens the menu. The register has no
 * register method of its own, so ModRegistries attaches MENUS to the mod event bus directly.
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
import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModMenus {
    /**
     * Public so ModRegistries can call MENUS.register(modBus) itself; entries added here only
     * become real MenuType objects once that bus fires the registry event.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "goeticlegacy");

    /**
     * The supplier delays building the MenuType until registration, so calling
     * NIGHT_CUBE_MENU.get() any earlier fails. NightCubeMenu::new must accept the window id,
     * inventory and buffer arguments that Forge's container factory passes.
     */
    public static final RegistryObject<MenuType<NightCubeMenu>> NIGHT_CUBE_MENU =
            MENUS.register("nightcube_menu", () -> IForgeMenuType.create(NightCubeMenu::new));

    /**
     * The registry name becomes goeticlegacy:myriad_tesseract_menu, and the server and client must
     * agree on it to match the menu type.
     */
    public static final RegistryObject<MenuType<MyriadTesseractMenu>> MYRIAD_TESSERACT_MENU =
            MENUS.register("myriad_tesseract_menu",
                    () -> IForgeMenuType.create(MyriadTesseractMenu::new));

    public static final RegistryObject<MenuType<MyriadExtensionMenu>> MYRIAD_EXTENSION_MENU =
            MENUS.register("myriad_extension_menu",
                    () -> IForgeMenuType.create(MyriadExtensionMenu::new));

    public static final RegistryObject<MenuType<MyriadLootMenu>> MYRIAD_LOOT_MENU =
            MENUS.register("myriad_loot_menu",
                    () -> IForgeMenuType.create(MyriadLootMenu::new));

    public static final RegistryObject<MenuType<UnholyScrollMenu>> UNHOLY_SCROLL_MENU =
            MENUS.register("unholy_scroll_menu",
                    () -> IForgeMenuType.create(UnholyScrollMenu::new));

    public static final RegistryObject<MenuType<UnholyScrollFocusMenu>> UNHOLY_SCROLL_FOCUS_MENU =
            MENUS.register("unholy_scroll_focus_menu",
                    () -> IForgeMenuType.create(UnholyScrollFocusMenu::new));

    public static final RegistryObject<MenuType<VoidShapingStaffMenu>> VOID_SHAPING_STAFF_MENU =
            MENUS.register("void_shaping_staff_menu",
                    () -> IForgeMenuType.create(VoidShapingStaffMenu::new));

    /**
     * These two pack containers are built on the client through their static createClientSide
     * method rather than a constructor. That method must take the same window id, inventory and
     * buffer arguments.
     */
    public static final RegistryObject<MenuType<BoundFocusPackContainer>> BOUND_FOCUS_PACK_MENU =
            MENUS.register("bound_focus_pack_menu",
                    () -> IForgeMenuType.create(BoundFocusPackContainer::createClientSide));
    public static final RegistryObject<MenuType<EchoesPackContainer>> ECHOES_PACK_MENU =
            MENUS.register("echoes_pack_menu",
                    () -> IForgeMenuType.create(EchoesPackContainer::createClientSide));

    /**
     * Like the other entries, this is a static field, so it is added to MENUS when ModMenus is
     * first loaded, and that must happen before MENUS is attached to the bus.
     */
    public static final RegistryObject<MenuType<WildBiomeStaffMenu>> WILD_BIOME_STAFF_MENU =
            MENUS.register("wild_biome_staff_menu", () -> IForgeMenuType.create(WildBiomeStaffMenu::new));

    public static final RegistryObject<MenuType<VizierEquipmentMenu>> VIZIER_EQUIPMENT_MENU =
            MENUS.register("vizier_equipment_menu", () -> IForgeMenuType.create(VizierEquipmentMenu::new));
}

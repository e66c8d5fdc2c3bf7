/*
 * Registers the menu type for the night cube under the id "nightcube_menu". IForgeMenuType.create
 * lets the client rebuild the menu from extra data sent when it opens. There is no register
 * method, so ModRegistries attaches MENUS to the bus itself.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.content.menus.NightCubeMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "goeticlegacy");

    public static final RegistryObject<MenuType<NightCubeMenu>> NIGHT_CUBE_MENU =
            MENUS.register("nightcube_menu", () -> IForgeMenuType.create(NightCubeMenu::new));
}

// Stand-in for the Curios mod's main class top.theillusivec4.curios.Curios (other mod; only what this add-on's curios run through).
package top.theillusivec4.curios;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import top.theillusivec4.curios.common.event.CuriosEventHandler;
import top.theillusivec4.curios.common.inventory.container.CuriosContainer;

/**
 * Constructed by Forge: Curios' game event handler goes on the Forge bus (worn curios tick and change, equip from use)
 * and its curios menu type (curios:curios_container) is registered.
 */
@Mod(Curios.MODID)
public class Curios {
    public static final String MODID = "curios";
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, MODID);
    public static final RegistryObject<MenuType<CuriosContainer>> CURIO_MENU = MENUS.register("curios_container",
            () -> new MenuType<>(CuriosContainer::new, FeatureFlags.f_244332_));

    public Curios(FMLJavaModLoadingContext context) {
        MENUS.register(context.getModEventBus());
        MinecraftForge.EVENT_BUS.register(new CuriosEventHandler());
    }
}

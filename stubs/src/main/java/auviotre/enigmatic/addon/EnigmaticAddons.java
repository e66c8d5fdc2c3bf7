// Stand-in for the Enigmatic Addons mod's main class auviotre.enigmatic.addon.EnigmaticAddons (other mod; only what this add-on uses).
package auviotre.enigmatic.addon;

import auviotre.enigmatic.addon.contents.items.AntiqueBag;
import auviotre.enigmatic.addon.registries.EnigmaticAddonItems;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers the Enigmatic Addons items the add-on names: the antique bag (EnigmaticAddonItems.ANTIQUE_BAG)
 * and the False Justice book. Its false_justice damage type is data of the mod (the host adds it to a
 * server's damage types, EnigmaticAddonDamageTypes.FALSE_JUSTICE).
 */
@Mod(EnigmaticAddons.MODID)
public class EnigmaticAddons {
    public static final String MODID = "enigmaticaddons";
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);

    static {
        ITEMS.register("antique_bag", () -> EnigmaticAddonItems.ANTIQUE_BAG = new AntiqueBag(new Item.Properties().m_41487_(1)));
        ITEMS.register("false_justice", () -> new Item(new Item.Properties().m_41487_(1)));
    }

    public EnigmaticAddons(FMLJavaModLoadingContext context) {
        ITEMS.register(context.getModEventBus());
    }
}

// Stand-in for the Enigmatic Addons mod's main class auviotre.enigmatic.addon.EnigmaticAddons (other mod; only what this add-on uses).
package auviotre.enigmatic.addon;

import auviotre.enigmatic.addon.contents.items.AntiqueBag;
import auviotre.enigmatic.addon.contents.objects.bookbag.AntiqueBagCapability;
import auviotre.enigmatic.addon.contents.objects.bookbag.IAntiqueBagHandler;
import auviotre.enigmatic.addon.registries.EnigmaticAddonItems;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers the Enigmatic Addons items the add-on names: the antique bag (EnigmaticAddonItems.ANTIQUE_BAG),
 * the False Justice book, the Explorer Scroll and the Lost Engine. Its false_justice damage type is data of the mod (the host adds it to a
 * server's damage types, EnigmaticAddonDamageTypes.FALSE_JUSTICE). Each player gets the antique bag's
 * inventory as a capability (AntiqueBagCapability.INVENTORY), which holds what the player keeps in the bag.
 */
@Mod(EnigmaticAddons.MODID)
public class EnigmaticAddons {
    public static final String MODID = "enigmaticaddons";
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);

    static {
        ITEMS.register("antique_bag", () -> EnigmaticAddonItems.ANTIQUE_BAG = new AntiqueBag(new Item.Properties().m_41487_(1)));
        ITEMS.register("false_justice", () -> new Item(new Item.Properties().m_41487_(1)));
        ITEMS.register("explorer_scroll", () -> new Item(new Item.Properties().m_41487_(1)));
        ITEMS.register("lost_engine", () -> new Item(new Item.Properties().m_41487_(1)));
    }

    public EnigmaticAddons(FMLJavaModLoadingContext context) {
        ITEMS.register(context.getModEventBus());
        MinecraftForge.EVENT_BUS.register(EnigmaticAddons.class);
    }

    @SubscribeEvent
    public static void attachBag(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player) {
            event.addCapability(new ResourceLocation(MODID, "antique_bag"), new BagInventory());
        }
    }

    /** A player's antique bag inventory; its size is the stand-in's (the add-on reads the slot count it reports). */
    private static final class BagInventory implements IAntiqueBagHandler, ICapabilityProvider {
        private final ItemStackHandler inventory = new ItemStackHandler(27);
        private final LazyOptional<IAntiqueBagHandler> value = LazyOptional.of(() -> this);

        @Override
        public IItemHandlerModifiable getInventory() {
            return inventory;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return AntiqueBagCapability.INVENTORY.orEmpty(cap, value);
        }
    }
}

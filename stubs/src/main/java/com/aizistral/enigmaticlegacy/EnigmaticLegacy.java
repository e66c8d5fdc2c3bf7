// Stand-in for the Enigmatic Legacy mod's main class com.aizistral.enigmaticlegacy.EnigmaticLegacy (other mod; only what this add-on uses).
package com.aizistral.enigmaticlegacy;

import com.aizistral.enigmaticlegacy.items.AscensionAmulet;
import com.aizistral.enigmaticlegacy.items.DesolationRing;
import com.aizistral.enigmaticlegacy.items.EnigmaticAmulet;
import com.aizistral.enigmaticlegacy.items.ForbiddenFruit;
import com.aizistral.enigmaticlegacy.items.OceanStone;
import com.aizistral.enigmaticlegacy.items.TheInfinitum;
import com.aizistral.enigmaticlegacy.registries.EnigmaticItems;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import top.theillusivec4.curios.api.SlotTypeMessage;

/**
 * Registers the Enigmatic Legacy items the add-on names (those it reads from EnigmaticItems are set there) and asks
 * Curios for the spellstone slot (one per player). The ids are those the add-on's code names; the Forbidden
 * Fruit's id is named nowhere in it, so it is its field's name in snake case (forbidden_fruit).
 */
@Mod(EnigmaticLegacy.MODID)
public class EnigmaticLegacy {
    public static final String MODID = "enigmaticlegacy";
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);

    static {
        ITEMS.register("ocean_stone", () -> new OceanStone(new Item.Properties().m_41487_(1)));
        ITEMS.register("enigmatic_amulet", () -> EnigmaticItems.ENIGMATIC_AMULET = new EnigmaticAmulet(new Item.Properties().m_41487_(1)));
        ITEMS.register("ascension_amulet", () -> EnigmaticItems.ASCENSION_AMULET = new AscensionAmulet(new Item.Properties().m_41487_(1)));
        ITEMS.register("forbidden_fruit", () -> EnigmaticItems.FORBIDDEN_FRUIT = new ForbiddenFruit(new Item.Properties().m_41487_(1)));
        ITEMS.register("the_infinitum", () -> EnigmaticItems.THE_INFINITUM = new TheInfinitum(new Item.Properties().m_41487_(1)));
        ITEMS.register("the_twist", () -> EnigmaticItems.THE_TWIST = new Item(new Item.Properties().m_41487_(1)));
        ITEMS.register("desolation_ring", () -> new DesolationRing(new Item.Properties().m_41487_(1)));
        ITEMS.register("angel_blessing", () -> new Item(new Item.Properties().m_41487_(1)));
        ITEMS.register("escape_scroll", () -> new Item(new Item.Properties().m_41487_(1)));
        ITEMS.register("void_pearl", () -> new Item(new Item.Properties().m_41487_(1)));
        ITEMS.register("blazing_core", () -> new Item(new Item.Properties().m_41487_(1)));
    }

    public EnigmaticLegacy(FMLJavaModLoadingContext context) {
        IEventBus bus = context.getModEventBus();
        ITEMS.register(bus);
        bus.addListener(EnigmaticLegacy::enqueueIMC);
    }

    private static void enqueueIMC(InterModEnqueueEvent event) {
        InterModComms.sendTo("curios", "register_type", () -> new SlotTypeMessage.Builder("spellstone").size(1).build());
    }
}

/*
 * Sets up the mod's item register under the "goeticlegacy" namespace and the four items it holds.
 * Each item is built lazily from its constructor reference when Forge fires registration. register
 * must be called on the mod event bus during setup, before that event, or none of these entries
 * will exist.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.content.item.book.SpiderSpecimenBookItem;
import com.renvivel.goeticlegacy.content.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.content.item.curios.RubyRingItem;
import com.renvivel.goeticlegacy.content.item.curios.UnholyScrollItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "goeticlegacy");

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    /**
     * Each RegistryObject is only a handle, and calling get on it before registration has run
     * throws, so read these only after setup.
     */
    public static final RegistryObject<Item> NIGHT_CUBE = ITEMS.register(
            "night_cube",
            NightCubeItem::new
    );

    public static final RegistryObject<Item> RUBY_RING = ITEMS.register(
            "ruby_ring",
            RubyRingItem::new
    );

    public static final RegistryObject<Item> UNHOLY_SCROLL = ITEMS.register(
            "unholy_scroll",
            UnholyScrollItem::new
    );

    public static final RegistryObject<Item> SPIDER_SPECIMEN_BOOK = ITEMS.register(
            "spider_specimen_book",
            SpiderSpecimenBookItem::new
    );
}

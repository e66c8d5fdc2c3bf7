/*
 * Registers the codecs for two global loot modifier types, so loot modifier data files can refer
 * to them by id, such as goeticlegacy:append_loot_table. The codecs come from the modifier
 * classes, and register attaches the deferred register to the mod bus.
 */
package com.renvivel.goeticlegacy.registries;

import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.loot.AddWandEnchantBookModifier;
import com.renvivel.goeticlegacy.loot.AppendLootTableModifier;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModLootModifiers {
    public static void register(IEventBus bus) {
        GLOBAL_LOOT_MODIFIER_SERIALIZERS.register(bus);
    }

    /**
     * This is declared after register but is still set in time, because static fields are
     * initialised when the class loads, before any static method can run.
     */
    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = 
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "goeticlegacy");
            
    public static final RegistryObject<Codec<AddWandEnchantBookModifier>> ADD_WAND_ENCHANT_BOOK = 
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("add_wand_enchant_book", AddWandEnchantBookModifier.CODEC);

    public static final RegistryObject<Codec<AppendLootTableModifier>> APPEND_LOOT_TABLE = 
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("append_loot_table", AppendLootTableModifier.CODEC);
}

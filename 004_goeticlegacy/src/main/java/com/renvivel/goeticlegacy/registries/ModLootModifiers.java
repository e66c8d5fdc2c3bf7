/*
 * Registers the mod's global loot modifier codecs under the "goeticlegacy" namespace through one
 * DeferredRegister. Each static field queues an entry when the class loads. register then attaches
 * the whole set to the mod event bus, so Forge creates the entries during its registry events.
 */
package com.renvivel.goeticlegacy.registries;

import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.loot.AddWandEnchantBookModifier;
import com.renvivel.goeticlegacy.loot.AppendLootTableModifier;
import com.renvivel.goeticlegacy.loot.BlueprintLootModifier;
import com.renvivel.goeticlegacy.loot.EnigmaticAmuletLootModifier;
import com.renvivel.goeticlegacy.loot.ShrineLootModifier;
import com.renvivel.goeticlegacy.loot.WindBookLootModifier;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModLootModifiers {
    /**
     * Calling this static method first initializes the class, which runs every field initializer
     * below in textual order. As a result the register exists and all seven entries are queued
     * before it is attached to the bus.
     */
    public static void register(IEventBus eventBus) {
        GLOBAL_LOOT_MODIFIER_SERIALIZERS.register(eventBus);
    }

    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "goeticlegacy");

    /**
     * The registry name becomes the id that loot modifier JSON names as its type, here
     * goeticlegacy:add_wand_enchant_book.
     */
    public static final RegistryObject<Codec<AddWandEnchantBookModifier>> ADD_WAND_ENCHANT_BOOK =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("add_wand_enchant_book", AddWandEnchantBookModifier.CODEC);

    public static final RegistryObject<Codec<AppendLootTableModifier>> APPEND_LOOT_TABLE =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("append_loot_table", AppendLootTableModifier.CODEC);

    /**
     * Two serializer ids share one modifier class but take different codec fields. The id a data
     * file names therefore decides which codec reads it.
     */
    public static final RegistryObject<Codec<WindBookLootModifier>> WIND_BOOK_LOOT =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("wind_book_loot", WindBookLootModifier.CODEC_LOOT);

    public static final RegistryObject<Codec<WindBookLootModifier>> WIND_BOOK_TREASURE =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("wind_book_treasure", WindBookLootModifier.CODEC_TREASURE);

    public static final RegistryObject<Codec<ShrineLootModifier>> SHRINE_LOOT =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("shrine_loot", ShrineLootModifier.CODEC);

    public static final RegistryObject<Codec<BlueprintLootModifier>> BLUEPRINT_INJECT =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("blueprint_inject", BlueprintLootModifier.CODEC);

    public static final RegistryObject<Codec<EnigmaticAmuletLootModifier>> ENIGMATIC_AMULET_LOOT =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("enigmatic_amulet_loot", EnigmaticAmuletLootModifier.CODEC);
}

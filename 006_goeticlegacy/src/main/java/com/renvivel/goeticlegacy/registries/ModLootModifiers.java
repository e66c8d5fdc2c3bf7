/*
 * Registers the codecs that read the mod's global loot modifier JSON files, one per modifier type,
 * in a Forge DeferredRegister under goeticlegacy. A JSON file names its codec by the id used here,
 * for example goeticlegacy:shrine_loot, and that codec builds the modifier from the file's fields.
 */
package com.renvivel.goeticlegacy.registries;

import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.loot.AddWandEnchantBookModifier;
import com.renvivel.goeticlegacy.loot.AppendLootTableModifier;
import com.renvivel.goeticlegacy.loot.BlueprintLootModifier;
import com.renvivel.goeticlegacy.loot.ShrineLootModifier;
import com.renvivel.goeticlegacy.loot.WindBookLootModifier;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModLootModifiers {

    /**
     * This method sits above the field it uses. Calling it initialises the class first, so
     * GLOBAL_LOOT_MODIFIER_SERIALIZERS and all six entries exist by the time register(bus) runs.
     */
    public static void register(IEventBus bus) {
        GLOBAL_LOOT_MODIFIER_SERIALIZERS.register(bus);
    }

    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "goeticlegacy");

    public static final RegistryObject<Codec<AddWandEnchantBookModifier>> ADD_WAND_ENCHANT_BOOK =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("add_wand_enchant_book", AddWandEnchantBookModifier.CODEC);
    public static final RegistryObject<Codec<AppendLootTableModifier>> APPEND_LOOT_TABLE =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("append_loot_table", AppendLootTableModifier.CODEC);
    /**
     * WindBookLootModifier is registered twice, as wind_book_loot and wind_book_treasure, each
     * with its own codec (CODEC_LOOT or CODEC_TREASURE). This lets one modifier class serve two
     * JSON types.
     */
    public static final RegistryObject<Codec<WindBookLootModifier>> WIND_BOOK_LOOT =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("wind_book_loot", WindBookLootModifier.CODEC_LOOT);
    public static final RegistryObject<Codec<WindBookLootModifier>> WIND_BOOK_TREASURE =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("wind_book_treasure", WindBookLootModifier.CODEC_TREASURE);
    public static final RegistryObject<Codec<ShrineLootModifier>> SHRINE_LOOT =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("shrine_loot", ShrineLootModifier.CODEC);
    public static final RegistryObject<Codec<BlueprintLootModifier>> BLUEPRINT_INJECT =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("blueprint_inject", BlueprintLootModifier.CODEC);
}

/*
 * Registers two kinds of loot-data types, global loot modifier codecs and loot item condition
 * types, each in its own deferred register. register attaches both to the mod event bus, after
 * which data files can name these entries as goeticlegacy:<name>, modifiers through their "type"
 * field and conditions through "condition". The entries become usable only once the registry
 * events have fired.
 */
package com.renvivel.goeticlegacy.registries;

import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.loot.AddWandEnchantBookModifier;
import com.renvivel.goeticlegacy.loot.AppendLootTableModifier;
import com.renvivel.goeticlegacy.loot.BlueprintLootModifier;
import com.renvivel.goeticlegacy.loot.ConfiguredLootChanceCondition;
import com.renvivel.goeticlegacy.loot.EnigmaticAmuletLootModifier;
import com.renvivel.goeticlegacy.loot.GeomancyChestCondition;
import com.renvivel.goeticlegacy.loot.GoldenChestEconomyModifier;
import com.renvivel.goeticlegacy.loot.ShrineLootModifier;
import com.renvivel.goeticlegacy.loot.VanillaChestTableCondition;
import com.renvivel.goeticlegacy.loot.WindBookLootModifier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModLootModifiers {

    /**
     * Both registers must be attached here; a register left off the bus never adds its entries,
     * and lookups through its RegistryObjects then fail.
     */
    public static void register(IEventBus bus) {
        GLOBAL_LOOT_MODIFIER_SERIALIZERS.register(bus);
        LOOT_CONDITION_TYPES.register(bus);
    }

    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = DeferredRegister
            .create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "goeticlegacy");

    /**
     * Private, so other code reaches the condition types only through the RegistryObject fields
     * below; it sits above them because static initializers run in order.
     */
    private static final DeferredRegister<LootItemConditionType> LOOT_CONDITION_TYPES =
            DeferredRegister.create(Registries.f_256976_, "goeticlegacy");

    /**
     * Each condition type wraps a JSON serializer object, created once inside the supplier when
     * the registry event runs.
     */
    public static final RegistryObject<LootItemConditionType> CONFIGURED_CHANCE = LOOT_CONDITION_TYPES.register(
            "configured_loot_chance",
            () -> new LootItemConditionType(new ConfiguredLootChanceCondition.Serializer()));

    public static final RegistryObject<LootItemConditionType> GEOMANCY_CHEST = LOOT_CONDITION_TYPES.register(
            "geomancy_chest",
            () -> new LootItemConditionType(new GeomancyChestCondition.Serializer()));

    public static final RegistryObject<LootItemConditionType> VANILLA_CHEST_TABLE = LOOT_CONDITION_TYPES.register(
            "vanilla_chest_table",
            () -> new LootItemConditionType(new VanillaChestTableCondition.Serializer()));

    /**
     * The second argument is a Supplier, so each modifier's CODEC field has to be a supplier of
     * the codec rather than a bare Codec.
     */
    public static final RegistryObject<Codec<AddWandEnchantBookModifier>> ADD_WAND_ENCHANT_BOOK =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("add_wand_enchant_book", AddWandEnchantBookModifier.CODEC);

    public static final RegistryObject<Codec<GoldenChestEconomyModifier>> GOLDEN_CHEST_ECONOMY =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("golden_chest_economy", GoldenChestEconomyModifier.CODEC);

    public static final RegistryObject<Codec<AppendLootTableModifier>> APPEND_LOOT_TABLE =
            GLOBAL_LOOT_MODIFIER_SERIALIZERS.register("append_loot_table", AppendLootTableModifier.CODEC);

    /**
     * One modifier class backs two ids: each id decodes its JSON through its own codec, so a file
     * typed wind_book_loot and one typed wind_book_treasure build separate instances of the same
     * class.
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

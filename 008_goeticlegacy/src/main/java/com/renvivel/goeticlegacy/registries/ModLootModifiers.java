/*
 * Sets up two deferred registers under the goeticlegacy namespace, one for global loot modifier
 * codecs and one for loot condition types. It queues six modifier codecs and three condition types
 * on them as static fields. Nothing is added until register attaches both registers to the mod
 * event bus and the registry events fire; until then each RegistryObject holds only an id.
 */
package com.renvivel.goeticlegacy.registries;

import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.loot.AddWandEnchantBookModifier;
import com.renvivel.goeticlegacy.loot.AppendLootTableModifier;
import com.renvivel.goeticlegacy.loot.BlueprintLootModifier;
import com.renvivel.goeticlegacy.loot.ConfiguredLootChanceCondition;
import com.renvivel.goeticlegacy.loot.GeomancyChestCondition;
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

/**
 * Registers Forge {@link net.minecraftforge.common.loot.IGlobalLootModifier} serializers and
 * custom loot condition types.
 */
public class ModLootModifiers {
	/**
	 * Call this during mod construction, before registry events fire, or the queued entries are
	 * never added. It can use the fields declared below because static fields are set when the
	 * class loads, before any call runs.
	 */
	public static void register(IEventBus modBus) {
		GLOBAL_LOOT_MODIFIER_SERIALIZERS.register(modBus);
		LOOT_CONDITION_TYPES.register(modBus);
	}

	public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
			DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "goeticlegacy");

	/**
	 * Static fields are initialised in text order, so both registers must stay above the fields
	 * that queue entries on them.
	 */
	private static final DeferredRegister<LootItemConditionType> LOOT_CONDITION_TYPES =
			DeferredRegister.create(Registries.f_256976_, "goeticlegacy");

	/**
	 * Each supplier builds its LootItemConditionType only when the registry event runs. That type
	 * wraps the condition's serializer, so loot tables naming this id can be read.
	 */
	public static final RegistryObject<LootItemConditionType> CONFIGURED_CHANCE = LOOT_CONDITION_TYPES
			.register("configured_loot_chance", () -> new LootItemConditionType(new ConfiguredLootChanceCondition.Serializer()));

	public static final RegistryObject<LootItemConditionType> GEOMANCY_CHEST = LOOT_CONDITION_TYPES
			.register("geomancy_chest", () -> new LootItemConditionType(new GeomancyChestCondition.Serializer()));

	public static final RegistryObject<LootItemConditionType> VANILLA_CHEST_TABLE = LOOT_CONDITION_TYPES
			.register("vanilla_chest_table", () -> new LootItemConditionType(new VanillaChestTableCondition.Serializer()));

	public static final RegistryObject<Codec<AddWandEnchantBookModifier>> ADD_WAND_ENCHANT_BOOK = GLOBAL_LOOT_MODIFIER_SERIALIZERS
			.register("add_wand_enchant_book", AddWandEnchantBookModifier.CODEC);

	public static final RegistryObject<Codec<AppendLootTableModifier>> APPEND_LOOT_TABLE = GLOBAL_LOOT_MODIFIER_SERIALIZERS
			.register("append_loot_table", AppendLootTableModifier.CODEC);

	/**
	 * One modifier class gets two ids, each with its own codec, so wind_book_loot and
	 * wind_book_treasure both decode into WindBookLootModifier.
	 */
	public static final RegistryObject<Codec<WindBookLootModifier>> WIND_BOOK_LOOT = GLOBAL_LOOT_MODIFIER_SERIALIZERS
			.register("wind_book_loot", WindBookLootModifier.CODEC_LOOT);

	public static final RegistryObject<Codec<WindBookLootModifier>> WIND_BOOK_TREASURE = GLOBAL_LOOT_MODIFIER_SERIALIZERS
			.register("wind_book_treasure", WindBookLootModifier.CODEC_TREASURE);

	public static final RegistryObject<Codec<ShrineLootModifier>> SHRINE_LOOT = GLOBAL_LOOT_MODIFIER_SERIALIZERS
			.register("shrine_loot", ShrineLootModifier.CODEC);

	public static final RegistryObject<Codec<BlueprintLootModifier>> BLUEPRINT_INJECT = GLOBAL_LOOT_MODIFIER_SERIALIZERS
			.register("blueprint_inject", BlueprintLootModifier.CODEC);
}

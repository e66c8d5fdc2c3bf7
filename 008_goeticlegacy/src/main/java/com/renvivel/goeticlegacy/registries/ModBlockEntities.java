/*
 * Declares the mod's block-entity types in a deferred register under the goeticlegacy namespace.
 * Each supplier pairs a block-entity constructor with the blocks allowed to host it, and it runs
 * only when the register, hooked to the bus through register, fires. Every supplier reads its
 * blocks from ModBlocks through get(), so ModBlocks must be registered on the same bus too. Forge
 * fills the block registry before block-entity types, so those get() calls resolve in time.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.block.entity.MindMirrorBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.VoidBottleBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.structureworkshop.connector.StructureWorkshopConnectorBlockEntity;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.StructureWorkshopMarkerBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {
	private ModBlockEntities() {}

	/**
	 * Entries get registry names of the form goeticlegacy:<path>; for example, MIND_MIRROR becomes
	 * goeticlegacy:mind_mirror.
	 */
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "goeticlegacy");

	/**
	 * The supplier does not run at class load, so ModBlocks.PLACED_SHAPING_STAFF.get() is called
	 * only during registration. Calling get() on this field before then fails, because the entry
	 * is not yet filled.
	 */
	public static final RegistryObject<BlockEntityType<PlacedShapingStaffBlockEntity>>
			PLACED_SHAPING_STAFF = BLOCK_ENTITIES.register(
					"placed_shaping_staff",
					() -> createType(
							PlacedShapingStaffBlockEntity::new,
							ModBlocks.PLACED_SHAPING_STAFF.get()));

	public static final RegistryObject<BlockEntityType<MindMirrorBlockEntity>>
			MIND_MIRROR = BLOCK_ENTITIES.register(
					"mind_mirror",
					() -> createType(
							MindMirrorBlockEntity::new,
							ModBlocks.MIND_MIRROR.get()));

	public static final RegistryObject<BlockEntityType<StructureWorkshopMarkerBlockEntity>>
			STRUCTURE_WORKSHOP_MARKER = BLOCK_ENTITIES.register(
					"structure_workshop_marker",
					() -> createType(
							StructureWorkshopMarkerBlockEntity::new,
							ModBlocks.STRUCTURE_WORKSHOP_MARKER.get()));

	public static final RegistryObject<BlockEntityType<StructureWorkshopConnectorBlockEntity>>
			STRUCTURE_WORKSHOP_CONNECTOR = BLOCK_ENTITIES.register(
					"structure_workshop_connector",
					() -> createType(
							StructureWorkshopConnectorBlockEntity::new,
							ModBlocks.STRUCTURE_WORKSHOP_CONNECTOR.get()));

	/** Block-entity of the statue core block. */
	public static final RegistryObject<BlockEntityType<StatueCoreBlockEntity>>
			STATUE_CORE = BLOCK_ENTITIES.register(
					"statue_core",
					() -> createType(
							StatueCoreBlockEntity::new,
							ModBlocks.STATUE_CORE.get()));

	/** Block-entity of the {@code void_bottle} block. */
	public static final RegistryObject<BlockEntityType<VoidBottleBlockEntity>>
			VOID_BOTTLE = BLOCK_ENTITIES.register(
					"void_bottle",
					() -> createType(
							VoidBottleBlockEntity::new,
							ModBlocks.VOID_BOTTLE.get()));

	/** A single block-entity type shared by all five statue blocks. */
	public static final RegistryObject<BlockEntityType<StatueBlockEntity>> STATUE =
			BLOCK_ENTITIES.register(
					"statue",
					() -> createType(
							StatueBlockEntity::new,
							ModBlocks.STATUE_SPEARMAN.get(),
							ModBlocks.STATUE_SHIELD_GUARD.get(),
							ModBlocks.STATUE_ARCHER.get(),
							ModBlocks.STATUE_GOLEM.get(),
							ModBlocks.STATUE_CAVALRY.get()));

	/**
	 * Call this once with the mod event bus while the mod is being constructed. Until then, none
	 * of these RegistryObjects resolve.
	 */
	public static void register(IEventBus bus) {
		BLOCK_ENTITIES.register(bus);
	}

	/**
	 * Passes the factory and host blocks to BlockEntityType.Builder and hands null to the last
	 * builder call. validBlocks may list several blocks, as STATUE does with five; a block entity
	 * of the type is valid only on those blocks.
	 */
	private static <T extends BlockEntity> BlockEntityType<T> createType(
			BlockEntityType.BlockEntitySupplier<T> factory,
			Block... validBlocks) {
		return BlockEntityType.Builder.m_155273_(factory, validBlocks).m_58966_(null);
	}
}

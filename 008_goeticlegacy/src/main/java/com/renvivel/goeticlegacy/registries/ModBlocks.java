/*
 * Declares the mod's blocks in a deferred register under goeticlegacy. Each block is built only
 * when register(bus) has hooked the register into the event bus and Forge fires block
 * registration. Most entries use a block class's no-argument constructor, and two anomaly blocks
 * copy the properties of an existing vanilla block. The five statue blocks share one class,
 * parameterised by a role. ModBlockEntities reads several of these fields inside its own
 * suppliers, so the fields it names must keep existing here.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.block.MindMirrorBlock;
import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.StatueCoreBlock;
import com.renvivel.goeticlegacy.common.block.VoidBottleBlock;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlock;
import com.renvivel.goeticlegacy.common.prefab.block.RetractPlaceholderBlock;
import com.renvivel.goeticlegacy.common.structureworkshop.connector.StructureWorkshopConnectorBlock;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.StructureWorkshopMarkerBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {

	public static final DeferredRegister<Block> BLOCKS =
			DeferredRegister.create(ForgeRegistries.BLOCKS, "goeticlegacy");

	/**
	 * This field is typed as plain Block, so code that needs PlacedShapingStaffBlock must cast the
	 * result of get().
	 */
	public static final RegistryObject<Block> PLACED_SHAPING_STAFF = BLOCKS.register(
			"placed_shaping_staff", PlacedShapingStaffBlock::new);

	public static final RegistryObject<Block> MIND_MIRROR = BLOCKS.register(
			"mind_mirror", MindMirrorBlock::new);

	/** Plain block copying the properties of {@code Blocks.f_152490_}. */
	public static final RegistryObject<Block> MIRROR_ANOMALY = BLOCKS.register(
			"mirror_anomaly", () -> new Block(BlockBehaviour.Properties
					.m_60926_(Blocks.f_152490_)));

	/** Plain block copying the properties of {@code Blocks.f_152490_}. */
	public static final RegistryObject<Block> NEBULA_ANOMALY = BLOCKS.register(
			"nebula_anomaly", () -> new Block(BlockBehaviour.Properties
					.m_60926_(Blocks.f_152490_)));

	public static final RegistryObject<Block> RETRACT_PLACEHOLDER = BLOCKS.register(
			"retract_placeholder", RetractPlaceholderBlock::new);

	public static final RegistryObject<Block> STRUCTURE_WORKSHOP_MARKER = BLOCKS.register(
			"structure_workshop_marker", StructureWorkshopMarkerBlock::new);

	public static final RegistryObject<Block> STRUCTURE_WORKSHOP_CONNECTOR = BLOCKS.register(
			"structure_workshop_connector", StructureWorkshopConnectorBlock::new);

	/** One {@link StatueBlock} per {@link StatueRole}, registered under the role's path. */
	public static final RegistryObject<StatueBlock> STATUE_SPEARMAN = BLOCKS.register(
			StatueRole.SPEARMAN.registryPath(), () -> new StatueBlock(StatueRole.SPEARMAN));
	/**
	 * The registry path comes from registryPath(), so changing a role's path changes this block's
	 * registry name, which world data refers to.
	 */
	public static final RegistryObject<StatueBlock> STATUE_SHIELD_GUARD = BLOCKS.register(
			StatueRole.SHIELD_GUARD.registryPath(), () -> new StatueBlock(StatueRole.SHIELD_GUARD));
	public static final RegistryObject<StatueBlock> STATUE_ARCHER = BLOCKS.register(
			StatueRole.ARCHER.registryPath(), () -> new StatueBlock(StatueRole.ARCHER));
	public static final RegistryObject<StatueBlock> STATUE_GOLEM = BLOCKS.register(
			StatueRole.GOLEM.registryPath(), () -> new StatueBlock(StatueRole.GOLEM));
	public static final RegistryObject<StatueBlock> STATUE_CAVALRY = BLOCKS.register(
			StatueRole.CAVALRY.registryPath(), () -> new StatueBlock(StatueRole.CAVALRY));

	/**
	 * This field is typed as StatueCoreBlock rather than Block, so get() returns the concrete
	 * class without a cast.
	 */
	public static final RegistryObject<StatueCoreBlock> STATUE_CORE = BLOCKS.register(
			"statue_core", StatueCoreBlock::new);

	/**
	 * ModBlockEntities.VOID_BOTTLE names this block as the only valid host of its block-entity
	 * type.
	 */
	public static final RegistryObject<Block> VOID_BOTTLE = BLOCKS.register(
			"void_bottle", VoidBottleBlock::new);

	/**
	 * Call this once with the mod event bus; the block-entity suppliers in ModBlockEntities depend
	 * on these entries being registered.
	 */
	public static void register(IEventBus bus) {
		BLOCKS.register(bus);
	}
}

/*
 * Declares the mod's blocks in a Forge deferred register under the goeticlegacy namespace. Each
 * block is a lazily built RegistryObject, and ModBlockEntities reads these when building block
 * entity types. Most entries hand a constructor reference to the register. The two anomaly blocks
 * are plain Block instances, and the statue blocks take their registry names from StatueRole.
 * register attaches the whole set to the mod event bus.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.block.MindMirrorBlock;
import com.renvivel.goeticlegacy.common.block.NihilBlock;
import com.renvivel.goeticlegacy.common.block.NihilBottleBlock;
import com.renvivel.goeticlegacy.common.block.NihilRodBlock;
import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.StatueCoreBlock;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlock;
import com.renvivel.goeticlegacy.common.prefab.block.RetractPlaceholderBlock;
import com.renvivel.goeticlegacy.common.structureworkshop.connector.StructureWorkshopConnectorBlock;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.StructureWorkshopMarkerBlock;
import com.renvivel.goeticlegacy.common.trial.TrialSpawnerBlock;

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

    public static final RegistryObject<Block> PLACED_SHAPING_STAFF =
            BLOCKS.register("placed_shaping_staff", PlacedShapingStaffBlock::new);

    public static final RegistryObject<Block> MIND_MIRROR =
            BLOCKS.register("mind_mirror", MindMirrorBlock::new);

    /**
     * Both anomaly blocks are bare Block instances whose properties are copied from one vanilla
     * block. They have no behaviour beyond those properties.
     */
    public static final RegistryObject<Block> MIRROR_ANOMALY =
            BLOCKS.register("mirror_anomaly",
                    () -> new Block(BlockBehaviour.Properties.copy(Blocks.f_152490_)));

    public static final RegistryObject<Block> NEBULA_ANOMALY =
            BLOCKS.register("nebula_anomaly",
                    () -> new Block(BlockBehaviour.Properties.copy(Blocks.f_152490_)));

    public static final RegistryObject<Block> RETRACT_PLACEHOLDER =
            BLOCKS.register("retract_placeholder", RetractPlaceholderBlock::new);

    public static final RegistryObject<Block> STRUCTURE_WORKSHOP_MARKER =
            BLOCKS.register("structure_workshop_marker", StructureWorkshopMarkerBlock::new);

    public static final RegistryObject<Block> STRUCTURE_WORKSHOP_CONNECTOR =
            BLOCKS.register("structure_workshop_connector", StructureWorkshopConnectorBlock::new);

    /**
     * Each statue's registry name comes from its role's registryPath, so changing that value
     * changes the block's id. Each StatueBlock is built with its own role, and all five are valid
     * hosts for the STATUE block entity type.
     */
    public static final RegistryObject<StatueBlock> STATUE_SPEARMAN =
            BLOCKS.register(StatueRole.SPEARMAN.registryPath(),
                    () -> new StatueBlock(StatueRole.SPEARMAN));
    public static final RegistryObject<StatueBlock> STATUE_SHIELD_GUARD =
            BLOCKS.register(StatueRole.SHIELD_GUARD.registryPath(),
                    () -> new StatueBlock(StatueRole.SHIELD_GUARD));
    public static final RegistryObject<StatueBlock> STATUE_ARCHER =
            BLOCKS.register(StatueRole.ARCHER.registryPath(),
                    () -> new StatueBlock(StatueRole.ARCHER));
    public static final RegistryObject<StatueBlock> STATUE_GOLEM =
            BLOCKS.register(StatueRole.GOLEM.registryPath(),
                    () -> new StatueBlock(StatueRole.GOLEM));
    public static final RegistryObject<StatueBlock> STATUE_CAVALRY =
            BLOCKS.register(StatueRole.CAVALRY.registryPath(),
                    () -> new StatueBlock(StatueRole.CAVALRY));

    /**
     * Like the statues, this entry is typed with its concrete class, so get() returns a
     * StatueCoreBlock without a cast.
     */
    public static final RegistryObject<StatueCoreBlock> STATUE_CORE =
            BLOCKS.register("statue_core", StatueCoreBlock::new);

    public static final RegistryObject<TrialSpawnerBlock> TRIAL_SPAWNER =
            BLOCKS.register("trial_spawner", TrialSpawnerBlock::new);

    public static final RegistryObject<Block> NIHIL_BOTTLE =
            BLOCKS.register("nihil_bottle", NihilBottleBlock::new);

    /**
     * These four blocks are built by the same NihilBlock constructor and differ only by registry
     * name. All four share the NIHIL_BLOCK block entity type in ModBlockEntities.
     */
    public static final RegistryObject<Block> NIHIL_BLOCK =
            BLOCKS.register("nihil_block", NihilBlock::new);

    public static final RegistryObject<Block> FRAMED_NIHIL_BLOCK =
            BLOCKS.register("framed_nihil_block", NihilBlock::new);

    public static final RegistryObject<Block> CRACKED_NIHIL_BLOCK =
            BLOCKS.register("cracked_nihil_block", NihilBlock::new);

    public static final RegistryObject<Block> PATTERNED_NIHIL_BLOCK =
            BLOCKS.register("patterned_nihil_block", NihilBlock::new);

    public static final RegistryObject<Block> NIHIL_ROD =
            BLOCKS.register("nihil_rod", NihilRodBlock::new);

    /**
     * Call this with the mod event bus during mod construction, before the registration events
     * fire.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }
}

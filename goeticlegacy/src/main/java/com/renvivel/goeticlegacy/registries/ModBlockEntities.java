/*
 * Declares the mod's block entity types in a Forge deferred register under the goeticlegacy
 * namespace. Each entry pairs a block entity constructor with the blocks from ModBlocks that may
 * host it, through the shared createType helper. The suppliers only run when Forge fires
 * registration, after register has attached this register to the mod event bus. That is why the
 * ModBlocks get() calls inside them are safe: Forge registers blocks before block entity types.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.block.entity.MindMirrorBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.NihilBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.NihilBottleBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.NihilRodBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.structureworkshop.connector.StructureWorkshopConnectorBlockEntity;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.StructureWorkshopMarkerBlockEntity;
import com.renvivel.goeticlegacy.common.trial.TrialSpawnerBlockEntity;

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
     * Every RegistryObject below stays empty until registration runs, so calling get() on one
     * earlier fails.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            ForgeRegistries.BLOCK_ENTITY_TYPES,
            "goeticlegacy"
    );

    public static final RegistryObject<BlockEntityType<PlacedShapingStaffBlockEntity>> PLACED_SHAPING_STAFF = BLOCK_ENTITIES.register(
            "placed_shaping_staff",
            () -> createType(PlacedShapingStaffBlockEntity::new, ModBlocks.PLACED_SHAPING_STAFF.get())
    );

    public static final RegistryObject<BlockEntityType<MindMirrorBlockEntity>> MIND_MIRROR = BLOCK_ENTITIES.register(
            "mind_mirror",
            () -> createType(MindMirrorBlockEntity::new, ModBlocks.MIND_MIRROR.get())
    );

    public static final RegistryObject<BlockEntityType<StructureWorkshopMarkerBlockEntity>> STRUCTURE_WORKSHOP_MARKER = BLOCK_ENTITIES.register(
            "structure_workshop_marker",
            () -> createType(StructureWorkshopMarkerBlockEntity::new, ModBlocks.STRUCTURE_WORKSHOP_MARKER.get())
    );

    public static final RegistryObject<BlockEntityType<StructureWorkshopConnectorBlockEntity>> STRUCTURE_WORKSHOP_CONNECTOR = BLOCK_ENTITIES.register(
            "structure_workshop_connector",
            () -> createType(StructureWorkshopConnectorBlockEntity::new, ModBlocks.STRUCTURE_WORKSHOP_CONNECTOR.get())
    );

    public static final RegistryObject<BlockEntityType<StatueCoreBlockEntity>> STATUE_CORE = BLOCK_ENTITIES.register(
            "statue_core",
            () -> createType(StatueCoreBlockEntity::new, ModBlocks.STATUE_CORE.get())
    );

    public static final RegistryObject<BlockEntityType<TrialSpawnerBlockEntity>> TRIAL_SPAWNER = BLOCK_ENTITIES.register(
            "trial_spawner",
            () -> createType(TrialSpawnerBlockEntity::new, ModBlocks.TRIAL_SPAWNER.get())
    );

    public static final RegistryObject<BlockEntityType<NihilBottleBlockEntity>> NIHIL_BOTTLE = BLOCK_ENTITIES.register(
            "nihil_bottle",
            () -> createType(NihilBottleBlockEntity::new, ModBlocks.NIHIL_BOTTLE.get())
    );

    /**
     * One type is shared by four block variants. Its valid-block set is fixed when the type is
     * built, so a new nihil variant must be added to this list too.
     */
    public static final RegistryObject<BlockEntityType<NihilBlockEntity>> NIHIL_BLOCK = BLOCK_ENTITIES.register(
            "nihil_block",
            () -> createType(NihilBlockEntity::new,
                    ModBlocks.NIHIL_BLOCK.get(),
                    ModBlocks.FRAMED_NIHIL_BLOCK.get(),
                    ModBlocks.CRACKED_NIHIL_BLOCK.get(),
                    ModBlocks.PATTERNED_NIHIL_BLOCK.get())
    );

    public static final RegistryObject<BlockEntityType<NihilRodBlockEntity>> NIHIL_ROD = BLOCK_ENTITIES.register(
            "nihil_rod",
            () -> createType(NihilRodBlockEntity::new, ModBlocks.NIHIL_ROD.get())
    );

    /**
     * The five statue role blocks share one StatueBlockEntity type, listed in the same order as in
     * ModBlocks.
     */
    public static final RegistryObject<BlockEntityType<StatueBlockEntity>> STATUE = BLOCK_ENTITIES.register(
            "statue",
            () -> createType(StatueBlockEntity::new,
                    ModBlocks.STATUE_SPEARMAN.get(),
                    ModBlocks.STATUE_SHIELD_GUARD.get(),
                    ModBlocks.STATUE_ARCHER.get(),
                    ModBlocks.STATUE_GOLEM.get(),
                    ModBlocks.STATUE_CAVALRY.get())
    );

    /**
     * Call this with the mod event bus during mod construction, before the registration events
     * fire.
     */
    public static void register(IEventBus bus) {
        BLOCK_ENTITIES.register(bus);
    }

    /**
     * Builds the type from the factory and its allowed host blocks. Null is passed as the
     * data-fixer type, so no data-fixer schema is attached.
     */
    private static <T extends BlockEntity> BlockEntityType<T> createType(BlockEntityType.BlockEntitySupplier<T> factory,
                                                                         Block... validBlocks) {
        return BlockEntityType.Builder.of(factory, validBlocks).build(null);
    }
}

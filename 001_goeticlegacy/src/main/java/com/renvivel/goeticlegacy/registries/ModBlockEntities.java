/*
 * Declares the mod's block entity types in a deferred register under the goeticlegacy namespace.
 * Each type pairs a block entity constructor with the blocks it is valid for. Every type is built
 * by createType inside a supplier that looks its blocks up in ModBlocks. Those lookups therefore
 * run only when the register fires on the bus, not when this class loads. register must be given
 * the bus that ModBlocks uses, so that the blocks exist by then.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.block.entity.MindMirrorBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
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

    private ModBlockEntities() {
    }

    /**
     * Entries join this register as the static fields below initialize, in the order they are
     * declared.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            ForgeRegistries.BLOCK_ENTITY_TYPES, "goeticlegacy");

    public static final RegistryObject<BlockEntityType<PlacedShapingStaffBlockEntity>> PLACED_SHAPING_STAFF = BLOCK_ENTITIES
            .register("placed_shaping_staff",
                    () -> createType(PlacedShapingStaffBlockEntity::new, ModBlocks.PLACED_SHAPING_STAFF.get()));

    public static final RegistryObject<BlockEntityType<MindMirrorBlockEntity>> MIND_MIRROR = BLOCK_ENTITIES.register(
            "mind_mirror",
            () -> createType(MindMirrorBlockEntity::new, ModBlocks.MIND_MIRROR.get()));

    public static final RegistryObject<BlockEntityType<StructureWorkshopMarkerBlockEntity>> STRUCTURE_WORKSHOP_MARKER = BLOCK_ENTITIES
            .register("structure_workshop_marker",
                    () -> createType(StructureWorkshopMarkerBlockEntity::new,
                            ModBlocks.STRUCTURE_WORKSHOP_MARKER.get()));

    public static final RegistryObject<BlockEntityType<StructureWorkshopConnectorBlockEntity>> STRUCTURE_WORKSHOP_CONNECTOR = BLOCK_ENTITIES
            .register("structure_workshop_connector",
                    () -> createType(StructureWorkshopConnectorBlockEntity::new,
                            ModBlocks.STRUCTURE_WORKSHOP_CONNECTOR.get()));

    public static final RegistryObject<BlockEntityType<StatueCoreBlockEntity>> STATUE_CORE = BLOCK_ENTITIES.register(
            "statue_core", () -> createType(StatueCoreBlockEntity::new, ModBlocks.STATUE_CORE.get()));

    /**
     * Calling this first initializes the class, which runs every field initializer. STATUE is
     * therefore already in the register even though it is declared below this method.
     */
    public static void register(IEventBus bus) {
        BLOCK_ENTITIES.register(bus);
    }

    /**
     * One type covers all five statue role blocks. A new statue block left out of this list is not
     * among the type's valid blocks, so a new role needs a line here as well as in ModBlocks.
     */
    public static final RegistryObject<BlockEntityType<StatueBlockEntity>> STATUE = BLOCK_ENTITIES.register(
            "statue", () -> createType(StatueBlockEntity::new,
                    ModBlocks.STATUE_SPEARMAN.get(), ModBlocks.STATUE_SHIELD_GUARD.get(),
                    ModBlocks.STATUE_ARCHER.get(), ModBlocks.STATUE_GOLEM.get(),
                    ModBlocks.STATUE_CAVALRY.get()));

    /**
     * Builds a type from the factory and the blocks it is valid for, passed as varargs. When
     * several blocks are passed, as for STATUE, they share one type and one registry id.
     */
    @SuppressWarnings("null")
    private static <T extends BlockEntity> BlockEntityType<T> createType(
            BlockEntityType.BlockEntitySupplier<T> factory,
            Block... validBlocks) {
        // No datafixer type; passing null is intentional.
        return BlockEntityType.Builder.<T>m_155273_(factory, validBlocks).m_58966_(null);
    }
}

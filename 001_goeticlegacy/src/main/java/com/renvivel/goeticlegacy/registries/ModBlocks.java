/*
 * Registers every block of the mod with a Forge deferred register in the goeticlegacy namespace.
 * Each block is given as a supplier, so it is built only when registration runs. Several entries
 * back the block entity types in ModBlockEntities, which call get on these objects inside their
 * own suppliers. Those lookups depend on this register being attached with register before the
 * registry event.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.block.MindMirrorBlock;
import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.StatueCoreBlock;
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

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS,
            "goeticlegacy");

    public static final RegistryObject<Block> PLACED_SHAPING_STAFF = BLOCKS.register("placed_shaping_staff",
            PlacedShapingStaffBlock::new);

    public static final RegistryObject<Block> MIND_MIRROR = BLOCKS.register("mind_mirror", MindMirrorBlock::new);

    /**
     * A plain Block with no custom class, whose properties come from the vanilla block constant
     * passed to m_60926_. NEBULA_ANOMALY below is built the same way.
     */
    public static final RegistryObject<Block> MIRROR_ANOMALY = BLOCKS.register("mirror_anomaly", () -> new Block(
            BlockBehaviour.Properties.m_60926_(Blocks.f_152490_)));

    public static final RegistryObject<Block> NEBULA_ANOMALY = BLOCKS.register("nebula_anomaly", () -> new Block(
            BlockBehaviour.Properties.m_60926_(Blocks.f_152490_)));

    /**
     * Like the entries above, a constructor reference, so the block is built only when the
     * register fires.
     */
    public static final RegistryObject<Block> RETRACT_PLACEHOLDER = BLOCKS.register("retract_placeholder",
            RetractPlaceholderBlock::new);

    public static final RegistryObject<Block> STRUCTURE_WORKSHOP_MARKER = BLOCKS.register(
            "structure_workshop_marker", StructureWorkshopMarkerBlock::new);

    public static final RegistryObject<Block> STRUCTURE_WORKSHOP_CONNECTOR = BLOCKS.register(
            "structure_workshop_connector", StructureWorkshopConnectorBlock::new);

    /**
     * Statue ids come from StatueRole.registryPath, so changing that method renames the registered
     * blocks, and two roles with the same path would collide in this register. The field is typed
     * as StatueBlock, so callers such as the STATUE block entity type get the subclass without a
     * cast.
     */
    public static final RegistryObject<StatueBlock> STATUE_SPEARMAN = BLOCKS.register(
            StatueRole.SPEARMAN.registryPath(), () -> new StatueBlock(StatueRole.SPEARMAN));

    public static final RegistryObject<StatueBlock> STATUE_SHIELD_GUARD = BLOCKS.register(
            StatueRole.SHIELD_GUARD.registryPath(), () -> new StatueBlock(StatueRole.SHIELD_GUARD));

    public static final RegistryObject<StatueBlock> STATUE_ARCHER = BLOCKS.register(StatueRole.ARCHER.registryPath(),
            () -> new StatueBlock(StatueRole.ARCHER));

    public static final RegistryObject<StatueBlock> STATUE_GOLEM = BLOCKS.register(StatueRole.GOLEM.registryPath(),
            () -> new StatueBlock(StatueRole.GOLEM));

    public static final RegistryObject<StatueBlock> STATUE_CAVALRY = BLOCKS.register(StatueRole.CAVALRY.registryPath(),
            () -> new StatueBlock(StatueRole.CAVALRY));

    /**
     * Typed as StatueCoreBlock rather than Block, like the statue entries, and paired with the
     * STATUE_CORE block entity type.
     */
    public static final RegistryObject<StatueCoreBlock> STATUE_CORE = BLOCKS.register("statue_core",
            StatueCoreBlock::new);

    /**
     * Attaches the register to the given bus. Until then none of the suppliers above run, and get
     * on these objects has no value to return.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }
}

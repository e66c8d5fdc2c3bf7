/*
 * Lists the mod's blocks in a deferred register under the goeticlegacy namespace; register(bus)
 * attaches it so the blocks are created when the registry event fires. Four of them use their own
 * block classes through constructor references, and two are plain Blocks whose properties are
 * copied from a vanilla block.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.block.MindMirrorBlock;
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

    /**
     * Must be declared above the RegistryObject fields, whose initializers call BLOCKS.register in
     * text order.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "goeticlegacy");

    public static final RegistryObject<Block> MIND_MIRROR =
            BLOCKS.register("mind_mirror", MindMirrorBlock::new);

    /**
     * m_60926_ copies every property of the vanilla Blocks.f_152490_, so this block behaves like
     * that one and has no behaviour of its own.
     */
    public static final RegistryObject<Block> MIRROR_ANOMALY =
            BLOCKS.register("mirror_anomaly",
                    () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_152490_)));

    /**
     * Built the same way as MIRROR_ANOMALY, so the two differ only in their registry name.
     */
    public static final RegistryObject<Block> NEBULA_ANOMALY =
            BLOCKS.register("nebula_anomaly",
                    () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_152490_)));

    public static final RegistryObject<Block> RETRACT_PLACEHOLDER =
            BLOCKS.register("retract_placeholder", RetractPlaceholderBlock::new);

    public static final RegistryObject<Block> STRUCTURE_WORKSHOP_MARKER =
            BLOCKS.register("structure_workshop_marker", StructureWorkshopMarkerBlock::new);

    public static final RegistryObject<Block> STRUCTURE_WORKSHOP_CONNECTOR =
            BLOCKS.register("structure_workshop_connector", StructureWorkshopConnectorBlock::new);

    /**
     * Call once during mod setup; the suppliers above run only after this, when the registry event
     * fires.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }
}

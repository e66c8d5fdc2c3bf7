/*
 * Registers the shrine_urn_loot structure processor type so structure data can name
 * ShrineUrnLootProcessor by id. register attaches it to the mod bus.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.world.processors.ShrineUrnLootProcessor;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registry holding custom {@link net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor}
 * codecs.
 */
public class ModStructureProcessors {
    /**
     * Package-private, so only classes in this package can reach the register directly; everything
     * else goes through register.
     */
    static final DeferredRegister<StructureProcessorType<?>> STRUCTURE_PROCESSORS =
            DeferredRegister.create(Registries.f_256983_, "goeticlegacy");

    /**
     * Two lambdas: the outer one is the DeferredRegister supplier, and the inner one implements
     * StructureProcessorType itself by returning ShrineUrnLootProcessor.CODEC.
     */
    public static final RegistryObject<StructureProcessorType<ShrineUrnLootProcessor>> SHRINE_URN_LOOT =
            STRUCTURE_PROCESSORS.register("shrine_urn_loot", () -> () -> ShrineUrnLootProcessor.CODEC);

    public static void register(IEventBus modEventBus) {
        STRUCTURE_PROCESSORS.register(modEventBus);
    }
}

/*
 * Registers the Sage arena's structure type and its single piece type, each through its own
 * deferred register under the goeticlegacy namespace. register must get the mod event bus so both
 * registers are attached. Otherwise neither RegistryObject ever resolves.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.entity.sage.arena.worldgen.SlumberingFlowerFieldPiece;
import com.renvivel.goeticlegacy.common.entity.sage.arena.worldgen.SlumberingFlowerFieldStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Structure types of the Sage arena worldgen. The id matches SlumberingFlowerFieldStructure.ID,
 * which the structure and structure set keys use.
 */
public final class ModSageArenaStructures {
    private static final DeferredRegister<StructureType<?>> STRUCTURES =
            DeferredRegister.create(Registries.f_256938_, "goeticlegacy");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.f_256786_, "goeticlegacy");

    /**
     * The outer lambda is the registry supplier, and the inner one is the StructureType, whose
     * only method returns the codec. The entry name comes from SlumberingFlowerFieldStructure.ID
     * through m_135815_, so it stays matched to the structure's own keys.
     */
    public static final RegistryObject<StructureType<SlumberingFlowerFieldStructure>> FLOWER_FIELD =
            STRUCTURES.register(SlumberingFlowerFieldStructure.ID.m_135815_(),
                    () -> () -> SlumberingFlowerFieldStructure.CODEC);

    /**
     * The piece type is the constructor reference, so pieces stored under this id are rebuilt
     * through SlumberingFlowerFieldPiece's constructor.
     */
    public static final RegistryObject<StructurePieceType> FLOWER_FIELD_PIECE =
            PIECES.register("slumbering_flower_field_piece", () -> SlumberingFlowerFieldPiece::new);

    private ModSageArenaStructures() {
    }

    public static void register(IEventBus modBus) {
        STRUCTURES.register(modBus);
        PIECES.register(modBus);
    }
}

/*
 * Registers the fixed_bundle structure type and its fixed_bundle_piece piece type under
 * "goeticlegacy", each through its own DeferredRegister. register attaches both registers to the
 * mod bus.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.structureworkshop.worldgen.FixedBundleStructure;
import com.renvivel.goeticlegacy.common.structureworkshop.worldgen.FixedBundleStructurePiece;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModStructureWorkshopRegistries {
    private static final DeferredRegister<StructureType<?>> STRUCTURES =
            DeferredRegister.create(Registries.f_256938_, "goeticlegacy");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.f_256786_, "goeticlegacy");

    /**
     * The outer lambda is the register's supplier, and the inner one is the StructureType,
     * returning FixedBundleStructure.CODEC.
     */
    public static final RegistryObject<StructureType<FixedBundleStructure>> FIXED_BUNDLE =
            STRUCTURES.register("fixed_bundle", () -> () -> FixedBundleStructure.CODEC);

    /**
     * The constructor reference acts as the piece type. FixedBundleStructurePiece therefore needs
     * a constructor matching the arguments the piece type receives when a saved piece is read
     * back.
     */
    public static final RegistryObject<StructurePieceType> FIXED_BUNDLE_PIECE =
            PIECES.register("fixed_bundle_piece", () -> FixedBundleStructurePiece::new);

    private ModStructureWorkshopRegistries() {
    }

    public static void register(IEventBus modBus) {
        // Both registers must be attached; leaving out PIECES would leave fixed_bundle_piece
        // unregistered even though the structure type exists.
        STRUCTURES.register(modBus);
        PIECES.register(modBus);
    }
}

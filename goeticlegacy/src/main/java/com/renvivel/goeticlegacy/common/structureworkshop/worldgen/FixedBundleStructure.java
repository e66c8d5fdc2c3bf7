/*
 * World-generation structure that places a compiled definition as a fixed set of template pieces
 * and then tries to attach random rooms. Generation picks a base height from the placement mode
 * and one rotation from the allowed list. The stub then lays every fixed piece relative to that
 * anchor and asks the room planner for rooms, accepting a room only if its pieces fit without
 * overlap. The definition is the only state, and the codec round-trips it.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.common.structureworkshop.CompiledStructureDefinition;
import com.renvivel.goeticlegacy.common.structureworkshop.RandomRoomPlanner;
import com.renvivel.goeticlegacy.common.structureworkshop.StructureAnchorLayout;
import com.renvivel.goeticlegacy.registries.ModStructureWorkshopRegistries;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class FixedBundleStructure extends Structure {
    /**
     * Decodes the shared structure settings plus a definition field; the getter lets the same
     * codec encode it back.
     */
    public static final Codec<FixedBundleStructure> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Structure.m_226567_(instance),
            CompiledStructureDefinition.CODEC.fieldOf("definition").forGetter(value -> value.definition)
    ).apply(instance, FixedBundleStructure::new));

    private final CompiledStructureDefinition definition;

    public FixedBundleStructure(StructureSettings settings, CompiledStructureDefinition definition) {
        super(settings);
        this.definition = definition;
    }

    public CompiledStructureDefinition definition() { return definition; }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        int x = context.f_226628_().m_151390_();
        int z = context.f_226628_().m_151393_();
        // FIXED_Y ignores terrain and uses the stored height. The two heightmap modes sample the
        // generator at the column's x and z, so the anchor sits on the surface or on the ocean
        // floor.
        int y = switch (definition.placement()) {
            case FIXED_Y -> definition.fixedY();
            case WORLD_SURFACE -> context.f_226622_().m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(), context.f_226624_());
            case OCEAN_FLOOR -> context.f_226622_().m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, context.f_226629_(), context.f_226624_());
        };
        BlockPos worldAnchor = new BlockPos(x, y, z);
        // One rotation, picked through the context's random source, applies to every fixed piece
        // and is later composed with each room slot's own rotation.
        var rotation = definition.rotations().get(context.f_226626_().m_188503_(definition.rotations().size()));
        return Optional.of(new GenerationStub(worldAnchor, builder -> {
            definition.pieces().forEach(piece -> builder.m_142679_(new FixedBundleStructurePiece(
                    context.f_226625_(),
                    piece.template(),
                    StructureAnchorLayout.templatePosition(definition, piece, worldAnchor, rotation),
                    rotation
            )));
            // The callback's return value reports whether the room was placed; false means nothing
            // was added for that slot.
            RandomRoomPlanner.plan(definition.randomRoomSlots(), context.f_226626_(), (slot, room, fallback) -> {
                // Slot anchors are given in the unrotated definition frame. They are mapped
                // through the base size, anchor and rotation to a world position before room
                // pieces are positioned.
                BlockPos attached = StructureAnchorLayout.attachedAnchor(definition.size(), definition.anchor(), slot.anchor(), worldAnchor, rotation);
                var composedRotation = StructureAnchorLayout.compose(rotation, slot.rotation());
                var placedPieces = new ArrayList<FixedBundleStructurePiece>();
                for (CompiledStructureDefinition.Piece piece : room.pieces()) {
                    var candidate = new FixedBundleStructurePiece(
                            context.f_226625_(),
                            piece.template(),
                            StructureAnchorLayout.templatePosition(room.size(), room.anchor(), piece, attached, composedRotation),
                            composedRotation
                    );
                    // A room is placed only if none of its pieces collides with existing or earlier room pieces
                    if (builder.m_141921_(candidate.m_73547_()) != null || placedPieces.stream().anyMatch(existing -> existing.m_73547_().m_71049_(candidate.m_73547_()))) {
                        return false;
                    }
                    placedPieces.add(candidate);
                }
                // Pieces are added only after every candidate has passed, so a rejected room
                // leaves no partial pieces in the builder.
                placedPieces.forEach(builder::m_142679_);
                return true;
            });
        }));
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModStructureWorkshopRegistries.FIXED_BUNDLE.get();
    }
}

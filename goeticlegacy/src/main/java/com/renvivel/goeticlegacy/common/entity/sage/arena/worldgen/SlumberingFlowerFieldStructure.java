/*
 * Decides, chunk by chunk during generation, whether the slumbering flower field arena starts in
 * that chunk. The generation hook gathers sheet islands within NEARBY_RADIUS of the chunk and
 * drops those whose sampled arena rings never touch it. It then asks SageArenaLocator for each
 * remaining island's natural site and returns a one-piece stub for the first site whose center
 * lies in this chunk. Outside a PersonalCourtGenerator it produces nothing. ID, KEY and SET_KEY
 * share one resource location, and the structure type comes from ModSageArenaStructures.
 */
package com.renvivel.goeticlegacy.common.entity.sage.arena.worldgen;

import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.common.entity.sage.arena.SageArenaLocator;
import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;
import com.renvivel.goeticlegacy.common.megastructure.PersonalCourtGenerator;
import com.renvivel.goeticlegacy.registries.ModSageArenaStructures;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Structure record for the slumbering flower field arena, started only in the personal court on
 * sheet islands whose natural arena site falls in the generated chunk.
 */
public final class SlumberingFlowerFieldStructure extends Structure {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy",
            "slumbering_flower_field");
    public static final ResourceKey<Structure> KEY = ResourceKey.m_135785_(Registries.f_256944_, ID);
    public static final ResourceKey<StructureSet> SET_KEY = ResourceKey.m_135785_(Registries.f_256998_, ID);
    public static final Codec<SlumberingFlowerFieldStructure> CODEC = m_226607_(
            SlumberingFlowerFieldStructure::new);

    /**
     * Block distance used when gathering islands around a chunk; SlumberingFlowerFields.loaded
     * reuses it, so both paths consider the same islands.
     */
    public static final int NEARBY_RADIUS = 1024;

    public SlumberingFlowerFieldStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        // Other generators never get this arena, even if the structure set is placed there.
        if (!(context.f_226622_() instanceof PersonalCourtGenerator)) {
            return Optional.empty();
        }
        ChunkPos chunk = context.f_226628_();
        for (MegastructureField.Instance island : MegastructureField.forArea(
                context.f_226627_(),
                chunk.m_151390_(),
                chunk.m_151393_(),
                NEARBY_RADIUS)) {
            // mayStartIn is a cheap filter that runs before the more involved naturalSite call, so
            // islands whose ring samples all miss this chunk are skipped.
            if (island.type() != MegastructureField.Type.SHEET || !mayStartIn(island, chunk)) {
                continue;
            }
            SageArenaLocator.Candidate candidate = SageArenaLocator.naturalSite(
                    context.f_226627_(),
                    island,
                    context.f_226629_().m_141937_(),
                    context.f_226629_().m_151558_());
            // Only the chunk containing the site's center accepts it, so the start is anchored
            // where its center lies and neighbouring chunks reaching the same island return empty.
            if (candidate == null || !new ChunkPos(candidate.center()).equals(chunk)) {
                continue;
            }

            // Returns on the first island that qualifies, so any later island whose site also
            // falls in this chunk gets no start here.
            return Optional.of(new GenerationStub(candidate.center(), builder -> builder.m_142679_(
                    new SlumberingFlowerFieldPiece(candidate.center()))));
        }
        return Optional.empty();
    }

    /** Samples 16 directions on every arena ring of the island and checks whether one lands in the chunk. */
    private static boolean mayStartIn(MegastructureField.Instance island, ChunkPos chunk) {
        for (double ring : SageArenaLocator.ALL_RINGS) {
            for (int direction = 0; direction < 16; direction++) {
                // Sixteen steps of PI/8 cover the full circle; for example, direction 4 gives
                // angle PI/2, a point straight along +z.
                double angle = direction * Math.PI / 8.0;
                // Example: island x = 100, scale 10, ring 2, direction 0 gives x = floor(100 + 20)
                // = 120, which is in chunk 7.
                int x = (int) Math.floor(island.x() + Math.cos(angle) * island.scale() * ring);
                int z = (int) Math.floor(island.z() + Math.sin(angle) * island.scale() * ring);
                // floorDiv keeps negative coordinates in the right chunk: x = -1 maps to chunk -1,
                // where plain division would give 0.
                if (Math.floorDiv(x, 16) == chunk.f_45578_ && Math.floorDiv(z, 16) == chunk.f_45579_) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModSageArenaStructures.FLOWER_FIELD.get();
    }
}

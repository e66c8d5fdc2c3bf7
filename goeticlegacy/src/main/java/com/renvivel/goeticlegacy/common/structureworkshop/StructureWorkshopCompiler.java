/*
 * Turns a split structure manifest and its per-piece templates into a compiled structure
 * definition. Each manifest piece needs a template whose captured snapshot size equals the piece
 * size. The piece gets a template id under the structure's id and the snapshot's content hash,
 * which StructureDataPackPublisher recomputes and compares at publish time. The second overload
 * compiles the same way and rebuilds the definition with marker metadata: the loot profile, the
 * marker total and the resolved whole-structure hash.
 */
package com.renvivel.goeticlegacy.common.structureworkshop;

import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.structureworkshop.compile.CanonicalStructureSnapshot;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.LootTableProfile;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.MarkerResolutionPass;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

public final class StructureWorkshopCompiler {
    private StructureWorkshopCompiler() { }

    public static CompiledStructureDefinition compile(
            ResourceLocation id,
            StructureManifest manifest,
            BlockPos anchor,
            CompiledStructureDefinition.Placement placement,
            int fixedY,
            List<Rotation> rotations,
            Map<Integer, CompoundTag> templates) {
        List<CompiledStructureDefinition.Piece> pieces = manifest.pieces().stream().map(piece -> {
            // Templates are looked up by manifest index, and a missing one aborts the whole
            // compile.
            CompoundTag template = templates.get(piece.index());
            if (template == null) throw new IllegalArgumentException(
                    "missing template for piece " + piece.index());
            CanonicalStructureSnapshot snapshot = CanonicalStructureSnapshot.capture(template);
            if (!snapshot.size().equals(piece.size())) throw new IllegalArgumentException(
                    "template size mismatch for piece " + piece.index());
            // The template id is the structure path plus a four-digit zero-padded index, so
            // goeticlegacy:tower with index 7 becomes goeticlegacy:tower/piece_0007.
            return new CompiledStructureDefinition.Piece(
                    piece.index(),
                    ResourceLocation.fromNamespaceAndPath(id.m_135827_(),
                            id.m_135815_() + "/piece_" + String.format("%04d", piece.index())),
                    piece.origin(),
                    piece.size(),
                    snapshot.contentHash());
        }).toList();
        return new CompiledStructureDefinition(
                3, id, manifest.size(), anchor, placement,
                fixedY, rotations, pieces);
    }

    public static CompiledStructureDefinition compile(
            ResourceLocation id,
            StructureManifest manifest,
            BlockPos anchor,
            CompiledStructureDefinition.Placement placement,
            int fixedY,
            List<Rotation> rotations,
            Map<Integer, CompoundTag> templates,
            LootTableProfile profile,
            MarkerResolutionPass.Report report) {
        // The base compile does all piece checks, so this overload only adds metadata taken from
        // the profile and the marker resolution report.
        CompiledStructureDefinition base = compile(id, manifest, anchor, placement, fixedY,
                rotations, templates);
        return new CompiledStructureDefinition(
                3,
                base.id(), base.size(), base.anchor(), base.placement(), base.fixedY(),
                base.rotations(), base.pieces(),
                2,
                Optional.of(profile), report.totalMarkers(), report.resolvedContentHash());
    }
}

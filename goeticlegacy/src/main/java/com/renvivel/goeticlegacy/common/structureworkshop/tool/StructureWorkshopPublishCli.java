/*
 * Command-line entry point that turns one saved structure NBT file into a published data pack. It
 * parses the arguments, resolves markers against a loot profile, splits the resolved structure
 * into cell-sized pieces, and checks that the pieces reassemble to the same structure. It then
 * builds a compiled definition, hands it with the piece templates to the publisher, and prints a
 * short summary. The steps run once in that order, and any failed check throws before anything is
 * published.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.tool;

import com.renvivel.goeticlegacy.common.prefab.structure.StructureSplitVerifier;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureSplitter;
import com.renvivel.goeticlegacy.common.structureworkshop.CompiledStructureDefinition;
import com.renvivel.goeticlegacy.common.structureworkshop.StructureDataPackPublisher;
import com.renvivel.goeticlegacy.common.structureworkshop.compile.CanonicalStructureSnapshot;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.LootTableProfile;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.LootTier;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.MarkerResolutionPass;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

public final class StructureWorkshopPublishCli {
    private StructureWorkshopPublishCli() {}

    public static void main(String[] args) throws Exception {
        // A lone --help prints the Maven command form and exits before any argument checks.
        if (args.length == 1 && "--help".equals(args[0])) {
            System.out.println("Use mvn -B -q -f goeticlegacy exec:java@workshop -Dexec.args=\"<input.nbt> <datapacks-dir> <namespace:path> <anchor-x> <anchor-y> <anchor-z> [cell-x cell-y cell-z] [tier1 tier2 tier3]\"");
            return;
        }
        // Only three argument counts are accepted: the six required values, then an optional cell
        // size, then three loot tier ids. Tiers therefore cannot be given without a cell size,
        // since they sit at positions 9 to 11.
        if (args.length != 6 && args.length != 9 && args.length != 12) {
            throw new IllegalArgumentException("usage: <input.nbt> <datapacks-dir> <namespace:path> <anchor-x> <anchor-y> <anchor-z> [cell-x cell-y cell-z] [tier1 tier2 tier3]");
        }
        CompoundTag source = NbtIo.m_128937_(Path.of(args[0]).toAbsolutePath().normalize().toFile());
        if (source == null) throw new IllegalArgumentException("input NBT is empty");
        ResourceLocation id = ResourceLocation.m_135820_(args[2]);
        if (id == null) throw new IllegalArgumentException("invalid structure id: " + args[2]);
        BlockPos anchor = new BlockPos(Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]));
        // With 9 or 12 arguments the cell comes from positions 6 to 8. With 6 it defaults to 32 on
        // each axis, so a run giving only the anchor splits the structure into 32x32x32 cells.
        Vec3i cell = args.length >= 9 ? new Vec3i(Integer.parseInt(args[6]), Integer.parseInt(args[7]), Integer.parseInt(args[8])) : new Vec3i(32, 32, 32);
        // Explicit tier ids are used only when all twelve arguments are present; otherwise the
        // profile is derived from the structure id.
        LootTableProfile profile = args.length == 12
                ? new LootTableProfile(requireId(args[9]), requireId(args[10]), requireId(args[11]))
                : LootTableProfile.conventional(id);
        MarkerResolutionPass.Result resolution = MarkerResolutionPass.resolve(source, profile);
        StructureSplitter.SplitResult split = StructureSplitter.split(resolution.structure(), cell);
        StructureSplitVerifier.Verification verification = StructureSplitVerifier.verify(resolution.structure(), split);
        // Stops before anything is written if the pieces do not reproduce the resolved structure.
        if (!verification.equivalent()) throw new IllegalArgumentException("split verification failed: " + verification.reason());
        LinkedHashMap<Integer, CompoundTag> templates = new LinkedHashMap<>();
        // The map step also fills templates by piece index, so templates is complete only after
        // toList runs. Each piece id appends a zero-padded index, so piece 7 of mymod:tower
        // becomes mymod:tower/piece_0007.
        var pieces = split.pieces().stream().map(piece -> {
            templates.put(piece.index(), piece.structure());
            return new CompiledStructureDefinition.Piece(piece.index(), ResourceLocation.fromNamespaceAndPath(id.m_135827_(), id.m_135815_() + "/piece_" + String.format("%04d", piece.index())), piece.origin(), piece.size(), CanonicalStructureSnapshot.capture(piece.structure()).contentHash());
        }).toList();
        // Placement, allowed rotations and the other literals are fixed here rather than read from
        // arguments. Every Rotation value is allowed, and the marker count and hash come from the
        // resolution report.
        var definition = new CompiledStructureDefinition(3, id, split.sourceSize(), anchor, CompiledStructureDefinition.Placement.WORLD_SURFACE, 64, List.of(Rotation.values()), pieces, 2, Optional.of(profile), resolution.report().totalMarkers(), resolution.report().resolvedContentHash());
        var result = StructureDataPackPublisher.publish(Path.of(args[1]), definition, templates, "minecraft:is_overworld", 40, 16, 17492031, false);
        System.out.println("published=" + result.dataPack());
        System.out.println("source_hash=" + verification.sourceHash());
        System.out.println("pieces=" + result.pieceCount());
        System.out.println("markers=" + resolution.report().totalMarkers());
        // Prints one line per loot tier with the count the resolution report holds for that tier.
        for (var tier : LootTier.values()) System.out.println("loot_tier_" + tier.value() + "=" + resolution.report().tierCounts().get(tier));
    }

    /**
     * Parses a tier id and turns the parser's null result for malformed text into an error that
     * names the value.
     */
    private static ResourceLocation requireId(String value) {
        ResourceLocation id = ResourceLocation.m_135820_(value);
        if (id == null) throw new IllegalArgumentException("invalid resource id: " + value);
        return id;
    }
}

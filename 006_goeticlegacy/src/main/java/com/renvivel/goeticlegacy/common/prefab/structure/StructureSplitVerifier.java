/*
 * Verifies a split by rebuilding the source from its pieces and comparing the two canonical
 * snapshots. Each piece is bounds-checked against the source size, captured at its origin, and
 * merged into one position-keyed block map and one entity list. Blocks are compared position by
 * position in a fixed order and entities as counted multisets. Each finding becomes a Difference,
 * up to a cap. In verify, any runtime exception becomes a single MALFORMED_INPUT result instead of
 * propagating, while reconstructedHash repeats the merge without comparing.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.common.structureworkshop.compile.CanonicalStructureSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;

/** Checks that the pieces of a split reassemble into the source structure. */
public final class StructureSplitVerifier {
    /**
     * Bounds the differences list so a badly broken split produces a report of limited size; the
     * counts and hashes in Verification are not capped.
     */
    private static final int MAX_REPORTED_DIFFERENCES = 64;

    private StructureSplitVerifier() {}

    /**
     * equivalent is true only when no difference was recorded. In that case reason is empty;
     * otherwise reason is the first difference's summary.
     */
    public static Verification verify(CompoundTag source, StructureSplitter.SplitResult split) {
        try {
            CanonicalStructureSnapshot expected = CanonicalStructureSnapshot.capture(source);
            List<Difference> differences = new ArrayList<>();
            // A size mismatch is recorded but does not stop the comparison, so block and entity
            // differences are still reported.
            if (!sameSize(expected.size(), split.sourceSize())) {
                add(differences, DifferenceKind.SIZE_MISMATCH, "structure",
                    expected.size().toString(), split.sourceSize().toString());
            }
            Map<BlockPos, CanonicalStructureSnapshot.BlockEntry> actualBlocks = new HashMap<>();
            List<CanonicalStructureSnapshot.EntityEntry> actualEntities = new ArrayList<>();
            for (StructureSplitter.SplitPiece piece : split.pieces()) {
                // An out-of-range piece throws here, and the catch below reports it as
                // MALFORMED_INPUT.
                requirePieceInside(piece, split.sourceSize());
                // The piece origin is passed so the captured positions can be matched against the
                // keys of the source snapshot.
                CanonicalStructureSnapshot snapshot = CanonicalStructureSnapshot.capture(
                    piece.structure(), piece.origin());
                for (Map.Entry<BlockPos, CanonicalStructureSnapshot.BlockEntry> entry :
                    snapshot.blocks().entrySet()) {
                    // putIfAbsent keeps the entry from the earlier piece, and each later claim on
                    // the same position adds one DUPLICATE_BLOCK.
                    if (actualBlocks.putIfAbsent(entry.getKey(), entry.getValue()) != null) {
                        add(differences, DifferenceKind.DUPLICATE_BLOCK,
                            entry.getKey().m_123344_(), "one block", "multiple blocks");
                    }
                }
                actualEntities.addAll(snapshot.entities());
            }

            // The union of expected and reconstructed positions ensures that both missing and
            // extra blocks are visited.
            Set<BlockPos> positions = new HashSet<>(expected.blocks().keySet());
            positions.addAll(actualBlocks.keySet());
            // Sorting by Y, then Z, then X fixes the report order, and with it the first
            // difference used as the reason, regardless of HashSet iteration order.
            positions.stream()
                .sorted(Comparator.comparingInt(Vec3i::m_123342_)
                    .thenComparingInt(Vec3i::m_123343_).thenComparingInt(Vec3i::m_123341_))
                .forEach(pos -> compareBlock(pos, expected.blocks().get(pos),
                    actualBlocks.get(pos), differences));
            compareEntities(expected.entities(), actualEntities, differences);
            // The reconstructed hash is computed even when differences exist, so both hashes can
            // be reported side by side.
            CanonicalStructureSnapshot reconstructed = CanonicalStructureSnapshot.fromEntries(
                split.sourceSize(), actualBlocks, actualEntities);
            boolean equivalent = differences.isEmpty();
            return new Verification(equivalent, equivalent ? "" : differences.get(0).summary(),
                expected.blocks().size(), actualBlocks.size(),
                expected.entities().size(), actualEntities.size(), expected.contentHash(),
                reconstructed.contentHash(), List.copyOf(differences));
        } catch (RuntimeException malformed) {
            // When the exception has no message, its simple class name is used instead.
            Difference difference = new Difference(DifferenceKind.MALFORMED_INPUT, "structure",
                "valid", malformed.getMessage() == null
                ? malformed.getClass().getSimpleName() : malformed.getMessage());
            // Counts are zero and hashes empty here, because the failure may have happened before
            // either snapshot was complete.
            return new Verification(false, difference.summary(), 0, 0, 0, 0, "", "",
                List.of(difference));
        }
    }

    /**
     * Throws IllegalArgumentException carrying the first difference's summary whenever the split
     * is not equivalent.
     */
    public static void requireEquivalent(CompoundTag source,
                                         StructureSplitter.SplitResult split) {
        Verification result = verify(source, split);
        if (!result.equivalent()) {
            throw new IllegalArgumentException("split verification failed: " + result.reason());
        }
    }

    /**
     * Performs the same merge and piece bounds check as verify but is stricter: an overlapping
     * position throws instead of being reported. Nothing is compared against a source.
     */
    public static String reconstructedHash(StructureSplitter.SplitResult split) {
        Map<BlockPos, CanonicalStructureSnapshot.BlockEntry> blocks = new HashMap<>();
        List<CanonicalStructureSnapshot.EntityEntry> entities = new ArrayList<>();
        for (StructureSplitter.SplitPiece piece : split.pieces()) {
            requirePieceInside(piece, split.sourceSize());
            CanonicalStructureSnapshot snapshot = CanonicalStructureSnapshot.capture(
                piece.structure(), piece.origin());
            for (Map.Entry<BlockPos, CanonicalStructureSnapshot.BlockEntry> entry :
                snapshot.blocks().entrySet()) {
                if (blocks.putIfAbsent(entry.getKey(), entry.getValue()) != null) {
                    throw new IllegalArgumentException("duplicate published block: "
                        + entry.getKey());
                }
            }
            entities.addAll(snapshot.entities());
        }
        return CanonicalStructureSnapshot.fromEntries(split.sourceSize(), blocks,
            entities).contentHash();
    }

    /**
     * Reports at most one difference per position, checked in this order: presence, then block
     * state, then block-entity payload. A payload difference therefore appears only once the
     * states agree.
     */
    private static void compareBlock(BlockPos pos,
                                     CanonicalStructureSnapshot.BlockEntry expected,
                                     CanonicalStructureSnapshot.BlockEntry actual,
                                     List<Difference> differences) {
        if (expected == null) {
            add(differences, DifferenceKind.EXTRA_BLOCK, pos.m_123344_(), "absent",
                summarize(actual));
        } else if (actual == null) {
            add(differences, DifferenceKind.MISSING_BLOCK, pos.m_123344_(),
                summarize(expected), "absent");
        } else if (!expected.state().equals(actual.state())) {
            add(differences, DifferenceKind.STATE_MISMATCH, pos.m_123344_(),
                summarize(expected.state()), summarize(actual.state()));
        } else if (!expected.payload().equals(actual.payload())) {
            add(differences, DifferenceKind.BLOCK_ENTITY_MISMATCH, pos.m_123344_(),
                summarize(expected.payload()), summarize(actual.payload()));
        }
    }

    /**
     * Each expected entry adds 1 and each actual entry subtracts 1. For example, an entity present
     * twice in the source and once in the pieces ends at +1 and yields one MISSING_ENTITY. A net
     * -2 yields a single EXTRA_ENTITY, so each distinct entry gets one difference however many
     * copies differ.
     */
    private static void compareEntities(
        List<CanonicalStructureSnapshot.EntityEntry> expected,
        List<CanonicalStructureSnapshot.EntityEntry> actual,
        List<Difference> differences) {
        Map<CanonicalStructureSnapshot.EntityEntry, Integer> counts = new HashMap<>();
        for (CanonicalStructureSnapshot.EntityEntry entry : expected) {
            counts.merge(entry, 1, Integer::sum);
        }
        for (CanonicalStructureSnapshot.EntityEntry entry : actual) {
            counts.merge(entry, -1, Integer::sum);
        }
        // Entries that end at zero matched exactly. Sorting the rest by payload gives a repeatable
        // report order.
        counts.entrySet().stream()
            .filter(counted -> counted.getValue() != 0)
            .sorted(Comparator.comparing(counted -> counted.getKey().payload()))
            .forEach(counted -> add(differences, counted.getValue() > 0
                    ? DifferenceKind.MISSING_ENTITY : DifferenceKind.EXTRA_ENTITY,
                "entity", counted.getValue() > 0 ? summarize(counted.getKey()) : "absent",
                counted.getValue() < 0 ? summarize(counted.getKey()) : "absent"));
    }

    /**
     * The origin must be non-negative, the size positive, and origin plus size within the source
     * on each axis. The sums are computed in long so large values cannot wrap. For example, origin
     * x 2 with size 3 in a source of width 4 gives 5 > 4 and throws.
     */
    private static void requirePieceInside(StructureSplitter.SplitPiece piece, Vec3i sourceSize) {
        BlockPos origin = piece.origin();
        Vec3i size = piece.size();
        if (origin.m_123341_() < 0 || origin.m_123342_() < 0 || origin.m_123343_() < 0
            || size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0
            || origin.m_123341_() + (long) size.m_123341_() > sourceSize.m_123341_()
            || origin.m_123342_() + (long) size.m_123342_() > sourceSize.m_123342_()
            || origin.m_123343_() + (long) size.m_123343_() > sourceSize.m_123343_()) {
            throw new IllegalArgumentException("piece outside split bounds: " + piece.index());
        }
    }

    private static boolean sameSize(Vec3i left, Vec3i right) {
        return left.m_123341_() == right.m_123341_() && left.m_123342_() == right.m_123342_()
            && left.m_123343_() == right.m_123343_();
    }

    /**
     * Differences beyond the cap are dropped without being counted.
     */
    private static void add(List<Difference> differences, DifferenceKind kind,
                            String subject, String expected, String actual) {
        if (differences.size() < MAX_REPORTED_DIFFERENCES) {
            differences.add(new Difference(kind, subject, expected, actual));
        }
    }

    /**
     * Texts of up to 240 characters are kept whole. Longer ones become their first 237 characters
     * plus "...", exactly 240.
     */
    private static String summarize(Object value) {
        String text = String.valueOf(value);
        return text.length() <= 240 ? text : text.substring(0, 237) + "...";
    }

    public enum DifferenceKind {
        SIZE_MISMATCH, MISSING_BLOCK, EXTRA_BLOCK, DUPLICATE_BLOCK, STATE_MISMATCH,
        BLOCK_ENTITY_MISMATCH, MISSING_ENTITY, EXTRA_ENTITY, MALFORMED_INPUT
    }

    public record Difference(DifferenceKind kind, String subject, String expected,
                             String actual) {
        /**
         * Only the kind and subject go into the summary; the expected and actual texts stay in the
         * record.
         */
        public String summary() { return kind + " at " + subject; }
    }

    /**
     * splitBlocks counts distinct positions, so a block claimed by several pieces is counted once.
     */
    public record Verification(boolean equivalent, String reason, int sourceBlocks,
                               int splitBlocks, int sourceEntities, int splitEntities,
                               String sourceHash, String reconstructedHash,
                               List<Difference> differences) {}
}

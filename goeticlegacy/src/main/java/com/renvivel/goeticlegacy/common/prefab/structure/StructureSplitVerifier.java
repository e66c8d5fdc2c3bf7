/*
 * Checks that the pieces produced by splitting a structure rebuild exactly the source structure.
 * verify captures a canonical snapshot of the source and places each piece's snapshot at its
 * origin into one position map. It then compares sizes, every block position in the union of both
 * sides, and entities as a multiset, collecting up to 64 differences. Failures other than
 * cancellation become a single MALFORMED_INPUT verdict instead of propagating. requireEquivalent
 * turns a failed verdict into an exception, reconstructedHash rebuilds the same map without a
 * source to get a content hash, and ImportCancellation.check runs inside loops so a long check can
 * be interrupted.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.common.structureworkshop.compile.CanonicalStructureSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;

public final class StructureSplitVerifier {
    private static final int MAX_REPORTED_DIFFERENCES = 64;
    /**
     * Orders positions by m_123342_, then m_123343_, then m_123341_, so maps, sets and reported
     * differences follow a fixed order whatever the piece order.
     */
    private static final Comparator<BlockPos> POSITION_ORDER = Comparator
            .comparingInt(BlockPos::m_123342_)
            .thenComparingInt(BlockPos::m_123343_)
            .thenComparingInt(BlockPos::m_123341_);

    private StructureSplitVerifier() {
    }

    public static Verification verify(CompoundTag source, StructureSplitter.SplitResult split) {
        ImportCancellation.check();
        try {
            CanonicalStructureSnapshot expected = CanonicalStructureSnapshot.capture(source);
            List<Difference> differences = new ArrayList<>();

            if (!sameSize(expected.size(), split.sourceSize())) {
                add(differences, DifferenceKind.SIZE_MISMATCH, "structure",
                        expected.size().toString(), split.sourceSize().toString());
            }

            Map<BlockPos, CanonicalStructureSnapshot.BlockEntry> actualBlocks = new TreeMap<>(POSITION_ORDER);
            List<CanonicalStructureSnapshot.EntityEntry> actualEntities = new ArrayList<>();
            for (StructureSplitter.SplitPiece piece : split.pieces()) {
                ImportCancellation.check();
                // An out-of-bounds piece throws here and ends up as a MALFORMED_INPUT verdict
                // through the catch below.
                requirePieceInside(piece, split.sourceSize());
                CanonicalStructureSnapshot snapshot = CanonicalStructureSnapshot.capture(piece.structure(), piece.origin());
                for (Map.Entry<BlockPos, CanonicalStructureSnapshot.BlockEntry> entry : snapshot.blocks().entrySet()) {
                    ImportCancellation.check();
                    // putIfAbsent keeps the block from the earliest piece; a later piece covering
                    // the same position adds DUPLICATE_BLOCK, and its block is dropped from the
                    // comparison.
                    if (actualBlocks.putIfAbsent(entry.getKey(), entry.getValue()) != null) {
                        add(differences, DifferenceKind.DUPLICATE_BLOCK, entry.getKey().m_123344_(),
                                "one block", "multiple blocks");
                    }
                }
                actualEntities.addAll(snapshot.entities());
            }

            // The union of both sides lets one pass find blocks missing from the split as well as
            // extra ones.
            Set<BlockPos> positions = new TreeSet<>(POSITION_ORDER);
            for (BlockPos pos : expected.blocks().keySet()) {
                ImportCancellation.check();
                positions.add(pos);
            }
            for (BlockPos pos : actualBlocks.keySet()) {
                ImportCancellation.check();
                positions.add(pos);
            }
            for (BlockPos pos : positions) {
                ImportCancellation.check();
                compareBlock(pos, expected.blocks().get(pos), actualBlocks.get(pos), differences);
            }

            compareEntities(expected.entities(), actualEntities, differences);
            // Built from the same map and entity list, so the reconstructed hash reflects the
            // first-wins choice at duplicate positions.
            CanonicalStructureSnapshot reconstructed = CanonicalStructureSnapshot.fromEntries(
                    split.sourceSize(), actualBlocks, actualEntities);
            boolean equivalent = differences.isEmpty();
            // reason is empty when equivalent; otherwise it is the summary of the first recorded
            // difference, which follows the fixed order: size, then duplicates, then blocks by
            // position, then entities.
            return new Verification(equivalent, equivalent ? "" : differences.get(0).summary(),
                    expected.blocks().size(), actualBlocks.size(),
                    expected.entities().size(), actualEntities.size(),
                    expected.contentHash(), reconstructed.contentHash(), List.copyOf(differences));
        } catch (CancellationException cancelled) {
            // CancellationException is a RuntimeException, so it must be caught first and
            // rethrown, or the next clause would report it as malformed input.
            throw cancelled;
        } catch (RuntimeException malformed) {
            Difference difference = new Difference(DifferenceKind.MALFORMED_INPUT, "structure", "valid",
                    malformed.getMessage() == null ? malformed.getClass().getSimpleName() : malformed.getMessage());
            // Counts and hashes are zero and empty here because the comparison never finished.
            return new Verification(false, difference.summary(), 0, 0, 0, 0, "", "", List.of(difference));
        }
    }

    public static void requireEquivalent(CompoundTag source, StructureSplitter.SplitResult split) {
        Verification result = verify(source, split);
        if (!result.equivalent()) {
            throw new IllegalArgumentException("split verification failed: " + result.reason());
        }
    }

    /**
     * Unlike verify, a duplicate position throws instead of being recorded, and no source is
     * compared.
     */
    public static String reconstructedHash(StructureSplitter.SplitResult split) {
        ImportCancellation.check();
        Map<BlockPos, CanonicalStructureSnapshot.BlockEntry> blocks = new TreeMap<>(POSITION_ORDER);
        List<CanonicalStructureSnapshot.EntityEntry> entities = new ArrayList<>();
        for (StructureSplitter.SplitPiece piece : split.pieces()) {
            ImportCancellation.check();
            requirePieceInside(piece, split.sourceSize());
            CanonicalStructureSnapshot snapshot = CanonicalStructureSnapshot.capture(piece.structure(), piece.origin());
            for (Map.Entry<BlockPos, CanonicalStructureSnapshot.BlockEntry> entry : snapshot.blocks().entrySet()) {
                ImportCancellation.check();
                if (blocks.putIfAbsent(entry.getKey(), entry.getValue()) != null) {
                    throw new IllegalArgumentException("duplicate published block: " + entry.getKey());
                }
            }
            entities.addAll(snapshot.entities());
        }
        return CanonicalStructureSnapshot.fromEntries(split.sourceSize(), blocks, entities).contentHash();
    }

    private static void compareBlock(BlockPos pos, CanonicalStructureSnapshot.BlockEntry expected,
                                     CanonicalStructureSnapshot.BlockEntry actual, List<Difference> differences) {
        // The checks are ordered so that each position yields at most one difference; the payload
        // is compared only when the states are equal.
        if (expected == null) {
            add(differences, DifferenceKind.EXTRA_BLOCK, pos.m_123344_(), "absent", summarize(actual));
        } else if (actual == null) {
            add(differences, DifferenceKind.MISSING_BLOCK, pos.m_123344_(), summarize(expected), "absent");
        } else if (!expected.state().equals(actual.state())) {
            add(differences, DifferenceKind.STATE_MISMATCH, pos.m_123344_(),
                    summarize(expected.state()), summarize(actual.state()));
        } else if (!expected.payload().equals(actual.payload())) {
            add(differences, DifferenceKind.BLOCK_ENTITY_MISMATCH, pos.m_123344_(),
                    summarize(expected.payload()), summarize(actual.payload()));
        }
    }

    private static void compareEntities(List<CanonicalStructureSnapshot.EntityEntry> expected,
                                        List<CanonicalStructureSnapshot.EntityEntry> actual,
                                        List<Difference> differences) {
        // Multiset comparison that relies on EntityEntry equality: each source entry adds one and
        // each rebuilt entry subtracts one. Example: entity A twice in the source and once in the
        // pieces leaves +1, reported as MISSING_ENTITY; a count of -2 still gives a single
        // EXTRA_ENTITY difference.
        Map<CanonicalStructureSnapshot.EntityEntry, Integer> counts = new HashMap<>();
        for (CanonicalStructureSnapshot.EntityEntry entry : expected) {
            ImportCancellation.check();
            counts.merge(entry, 1, Integer::sum);
        }
        for (CanonicalStructureSnapshot.EntityEntry entry : actual) {
            ImportCancellation.check();
            counts.merge(entry, -1, Integer::sum);
        }
        counts.entrySet().stream()
                .filter(countEntry -> countEntry.getValue() != 0)
                .sorted(ImportCancellation.comparator(Comparator.comparing(countEntry -> countEntry.getKey().payload())))
                .forEach(countEntry -> {
                    ImportCancellation.check();
                    add(differences, countEntry.getValue() > 0 ? DifferenceKind.MISSING_ENTITY : DifferenceKind.EXTRA_ENTITY,
                            "entity",
                            countEntry.getValue() > 0 ? summarize(countEntry.getKey()) : "absent",
                            countEntry.getValue() < 0 ? summarize(countEntry.getKey()) : "absent");
                });
    }

    private static void requirePieceInside(StructureSplitter.SplitPiece piece, Vec3i sourceSize) {
        BlockPos origin = piece.origin();
        Vec3i size = piece.size();
        // The sums are done in long so that origin plus size cannot wrap around. Example: origin x
        // 2 and size x 3 in a source of width 4 gives 5 > 4 and fails; pieces with zero or
        // negative size also fail.
        if (origin.m_123341_() < 0 || origin.m_123342_() < 0 || origin.m_123343_() < 0
                || size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0
                || (long) origin.m_123341_() + size.m_123341_() > sourceSize.m_123341_()
                || (long) origin.m_123342_() + size.m_123342_() > sourceSize.m_123342_()
                || (long) origin.m_123343_() + size.m_123343_() > sourceSize.m_123343_()) {
            throw new IllegalArgumentException("piece outside split bounds: " + piece.index());
        }
    }

    private static boolean sameSize(Vec3i left, Vec3i right) {
        return left.m_123341_() == right.m_123341_()
                && left.m_123342_() == right.m_123342_()
                && left.m_123343_() == right.m_123343_();
    }

    private static void add(List<Difference> differences, DifferenceKind kind, String subject,
                            String expected, String actual) {
        // Differences beyond 64 are dropped silently, but equivalent still becomes false as soon
        // as one is recorded.
        if (differences.size() < MAX_REPORTED_DIFFERENCES) {
            differences.add(new Difference(kind, subject, expected, actual));
        }
    }

    private static String summarize(Object value) {
        String text = String.valueOf(value);
        // Longer text keeps 237 characters plus '...', so a summary never exceeds 240 characters.
        return text.length() <= 240 ? text : text.substring(0, 237) + "...";
    }

    public enum DifferenceKind {
        SIZE_MISMATCH,
        MISSING_BLOCK,
        EXTRA_BLOCK,
        DUPLICATE_BLOCK,
        STATE_MISMATCH,
        BLOCK_ENTITY_MISMATCH,
        MISSING_ENTITY,
        EXTRA_ENTITY,
        MALFORMED_INPUT
    }

    public record Difference(DifferenceKind kind, String subject, String expected, String actual) {
        public String summary() {
            return kind + " at " + subject;
        }
    }

    public record Verification(boolean equivalent, String reason, int sourceBlocks, int splitBlocks,
                               int sourceEntities, int splitEntities, String sourceHash,
                               String reconstructedHash, List<Difference> differences) {
    }
}

/*
 * Decides whether a capture task's parts may be acted on by reading each declared part and
 * checking its entity payload, returning an empty string when all pass or the first wait reason
 * otherwise. Per operation and task index it keeps a Proof of the candidate, included and pending
 * parts last accepted and the policy used. Later calls read only parts appended since then. A
 * Proof is stored only after every part read in that call passes, so a failing call leaves the
 * cache unchanged. release and clear drop cached proofs.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.ImportCancellation;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Read-only validation of the declared capture parts of a capture task, including their entity payloads.
 * A positive cache only ever skips re-reading parts already accepted unchanged; any
 * changed or appended parts are read and validated before the caller may act.
 */
final class CapturePayloadValidation {
    /**
     * A lastError starting with this text is returned as the wait reason without reading any part.
     */
    static final String ENTITY_REMOVAL_FENCE =
            "Entity removal started; reconciliation required";

    @FunctionalInterface
    interface Reader {
        CompoundTag read(UUID operation, StructureRef.Blob ref) throws IOException;
    }

    private final Reader reader;
    /**
     * Operation id to task index to the last accepted Proof.
     */
    private final Map<UUID, Map<Integer, Proof>> operations = new HashMap<>();

    CapturePayloadValidation(Reader reader) {
        this.reader = Objects.requireNonNull(reader);
    }

    String waitReason(final CaptureChunkTaskRecord task,
                      final boolean decorative) throws IOException {
        // Cancellation is checked before any cache lookup or read.
        ImportCancellation.check();
        if (task.lastError().startsWith(ENTITY_REMOVAL_FENCE))
            return task.lastError();
        final Map<Integer, Proof> proofs = operations.get(task.operationId());
        Proof previous = proofs == null
                ? null : proofs.get(task.taskIndex());
        // A changed decorative flag, or an old list that is no longer a leading part of the
        // current one, discards the proof, and every part is read again.
        if (previous != null && (previous.decorative != decorative
                || !prefix(previous.candidates, task.candidateParts())
                || !prefix(previous.included, task.includedParts())))
            previous = null; // identity or policy churn; never trust an old cache
        // Uses ==, so only the very same list instances skip the scan; equal but distinct lists go
        // through the delta path below.
        if (previous != null && previous.candidates == task.candidateParts()
                && previous.included == task.includedParts()
                && Objects.equals(previous.pending, task.pendingPart()))
            return ""; // exact committed proof; no list rescan
        // Keeps insertion order while dropping a ref listed more than once across candidates,
        // included and pending.
        final LinkedHashSet<StructureRef.Blob> added = new LinkedHashSet<>();
        // Example: a proof with candidates [a,b] against current [a,b,c] starts at index 2, so
        // only c, plus new included parts and the pending part, are read.
        final int candidateStart = previous == null
                ? 0 : previous.candidates.size();
        final int includedStart = previous == null
                ? 0 : previous.included.size();
        added.addAll(task.candidateParts().subList(
                candidateStart, task.candidateParts().size()));
        added.addAll(task.includedParts().subList(
                includedStart, task.includedParts().size()));
        if (task.pendingPart() != null)
            added.add(task.pendingPart());
        for (final StructureRef.Blob ref : added) {
            // Also skips a ref newly added to one list that the proof already accepted through
            // another list or as pending.
            if (previous != null && previous.knows(ref)) continue;
            final CompoundTag content = reader.read(task.operationId(), ref);
            if (content == null)
                throw new IOException("Missing capture part: " + ref.blobId());
            final String wait = entityPartWait(content, decorative);
            // Returns on the first blocking part without storing a proof, so the next call reads
            // that part again.
            if (!wait.isEmpty()) return wait;
        }
        operations.computeIfAbsent(task.operationId(), ignored -> new HashMap<>())
                .put(task.taskIndex(), new Proof(
                        task.candidateParts(), task.includedParts(),
                        task.pendingPart(), decorative));
        return "";
    }

    private static boolean prefix(
            List<StructureRef.Blob> old,
            List<StructureRef.Blob> current) {
        // Example: old [a,b] is a prefix of [a,b,c] but not of [a,c]; an old list longer than the
        // current one is never a prefix.
        return old == current || old.size() <= current.size()
                && old.equals(current.subList(0, old.size()));
    }

    boolean release(final UUID operation) {
        // Returns true only if some proof existed for the operation.
        return operations.remove(operation) != null;
    }

    void clear() {
        operations.clear();
    }

    private record Proof(List<StructureRef.Blob> candidates,
                         List<StructureRef.Blob> included,
                         StructureRef.Blob pending, boolean decorative) {
        boolean knows(final StructureRef.Blob ref) {
            return ref.equals(pending) || candidates.contains(ref)
                    || included.contains(ref);
        }
    }

    private static String entityPartWait(
            final CompoundTag part,
            final boolean decorative) {
        // If an EntityRemovalProtocol entry is present, it must be an IntTag carrying 1; any other
        // value or type blocks the part.
        final Tag protocol = part.m_128423_("EntityRemovalProtocol");
        if (protocol != null && (!(protocol instanceof IntTag value)
                || value.m_7047_() != 1))
            return "Unsupported entity removal protocol; preserve capture part";
        final Tag raw = part.m_128423_("Entities");
        // A part without an Entities entry needs no entity checks.
        if (raw == null) return "";
        // 10 = compound tag type
        if (!(raw instanceof ListTag list)
                || !list.isEmpty() && list.m_7264_() != 10)
            return "Malformed entity list; preserve capture part";
        // An empty list passes under any policy; only non-empty lists are checked further.
        if (list.isEmpty()) return "";
        if (!decorative)
            return "Entity payload conflicts with NONE capture policy; preserve capture part";
        // Non-empty entity lists with no protocol marker are treated as legacy and held back.
        if (protocol == null)
            return "Legacy entity payload requires reconciliation before removal or publication";
        final HashSet<UUID> ids = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag entity = list.m_128728_(i);
            // Each entity needs a SourceId; a second entity with the same id in this part fails
            // because the set add returns false.
            if (!entity.m_128403_("SourceId")
                    || !ids.add(entity.m_128342_("SourceId")))
                return "Malformed or repeated entity source identity";
            final Tag rawPos = entity.m_128423_("Pos");
            // 6 = double tag type
            if (!(rawPos instanceof ListTag pos)
                    || pos.m_7264_() != 6 || pos.size() != 3
                    || !Double.isFinite(pos.m_128772_(0))
                    || !Double.isFinite(pos.m_128772_(1))
                    || !Double.isFinite(pos.m_128772_(2)))
                return "Malformed entity position; preserve capture part";
            // Nbt must be a compound (type 10) and pass the recursive check below.
            if (!entity.m_128425_("Nbt", 10)
                    || !validEntityTree(entity.m_128469_("Nbt"), 0))
                return "Malformed or player entity payload; preserve capture part";
        }
        return "";
    }

    private static boolean validEntityTree(
            final CompoundTag nbt, final int depth) {
        // 8 = string tag type
        if (depth > 64 || !nbt.m_128425_("id", 8)
                || nbt.m_128461_("id").equals("minecraft:player")
                || ResourceLocation.m_135820_(nbt.m_128461_("id")) == null)
            return false;
        final Tag raw = nbt.m_128423_("Passengers");
        if (raw == null) return true;
        // Passengers, when present, must be a list of compounds; each is checked one level deeper.
        if (!(raw instanceof ListTag passengers)
                || !passengers.isEmpty()
                && passengers.m_7264_() != 10)
            return false;
        for (int i = 0; i < passengers.size(); i++)
            if (!validEntityTree(passengers.m_128728_(i), depth + 1))
                return false;
        return true;
    }

}

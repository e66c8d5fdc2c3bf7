/*
 * Holds the progress of capturing one box of a job as an immutable record. It starts at cursor 0
 * with no parts, each advance returns a new copy with the cursor moved and at most one blob
 * reference appended, and complete turns true once the cursor reaches total. save and load convert
 * it to and from a compound tag carrying format version 1, so a capture can resume from disk.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public record WorkshopCaptureTask(UUID jobId, int index, ChunkPos chunk, BoundingBox bounds,
                                  int cursor, int total, List<StructureRef.Blob> parts, boolean complete) {
    /**
     * Copies parts so the caller's list cannot change the record later; the checks keep 0 <=
     * cursor <= total, which also means total can never be negative.
     */
    public WorkshopCaptureTask {
        parts = List.copyOf(parts);
        if (index < 0 || cursor < 0 || cursor > total) throw new IllegalArgumentException();
    }
    /**
     * total is the product of the three values read from bounds, multiplied as long; for 16, 32
     * and 16 that gives 8192, and a product above Integer.MAX_VALUE makes toIntExact throw
     * ArithmeticException instead of wrapping.
     */
    public static WorkshopCaptureTask initial(UUID job, int index, ChunkPos chunk, BoundingBox bounds) {
        return new WorkshopCaptureTask(job, index, chunk, bounds, 0,
                Math.toIntExact((long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_()), List.of(), false);
    }
    /**
     * A null part moves only the cursor; a cursor above total fails in the constructor, so
     * complete becomes true exactly when cursor equals total.
     */
    public WorkshopCaptureTask advance(int cursor, StructureRef.Blob part) {
        ArrayList<StructureRef.Blob> next = new ArrayList<>(parts);
        if (part != null) next.add(part); return new WorkshopCaptureTask(jobId, index, chunk, bounds, cursor, total, next, cursor >= total);
    }
    CompoundTag save() {
        CompoundTag out = new CompoundTag(); out.m_128405_("FormatVersion", 1); out.m_128362_("JobId", jobId);
        out.m_128405_("Index", index); out.m_128356_("Chunk", chunk.m_45588_()); BoundingBox b = bounds;
        // The six bounds values are written in the same order that load passes them back to the
        // BoundingBox constructor, and the chunk is kept as one long for the ChunkPos(long)
        // constructor.
        out.m_128385_("Bounds", new int[] {b.m_162395_(), b.m_162396_(), b.m_162398_(), b.m_162399_(), b.m_162400_(), b.m_162401_()});
        out.m_128405_("Cursor", cursor); out.m_128405_("Total", total); ListTag refs = new ListTag(); parts.forEach(part -> refs.add(StringTag.m_129297_(part.blobId()))); out.m_128365_("Parts", refs); out.m_128379_("Complete", complete); return out;
    }
    static WorkshopCaptureTask load(CompoundTag in) {
        // Only version 1 is accepted, bounds must hold exactly six ints, and parts are rebuilt
        // from their blob ids in saved order.
        if (in.m_128451_("FormatVersion") != 1) throw new IllegalArgumentException("capture task version");
        // 8 = string tag type
        int[] b = in.m_128465_("Bounds"); if (b.length != 6) throw new IllegalArgumentException("bounds"); ListTag refs = in.m_128437_("Parts", 8);
        ArrayList<StructureRef.Blob> parts = new ArrayList<>(); for (int i = 0; i < refs.size(); i++) parts.add(new StructureRef.Blob(refs.m_128778_(i)));
        return new WorkshopCaptureTask(in.m_128342_("JobId"), in.m_128451_("Index"), new ChunkPos(in.m_128454_("Chunk")),
                new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]), in.m_128451_("Cursor"), in.m_128451_("Total"), parts, in.m_128471_("Complete"));
    }
}

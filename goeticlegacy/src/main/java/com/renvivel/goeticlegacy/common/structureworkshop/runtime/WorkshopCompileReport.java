/*
 * Immutable summary of one compile: three hashes, counts of pieces, blocks, block entities and
 * entities, three tier counts, an error count and a capped list of diagnostics, converted to and
 * from a compound tag by save and load.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public record WorkshopCompileReport(String sourceHash, String resolvedHash, String reconstructedHash,
                                    int pieces, int blocks, int blockEntities, int entities,
                                    int tier1, int tier2, int tier3, int errors, List<String> diagnostics) {
    /**
     * A null list becomes empty and only the first 64 entries are kept, so a report built with 100
     * messages stores 64.
     */
    public WorkshopCompileReport { diagnostics = List.copyOf(diagnostics == null ? List.<String>of() : diagnostics).stream().limit(64).toList(); }
    /**
     * Success needs zero errors and the resolved hash equal to the reconstructed hash; the source
     * hash plays no part.
     */
    public boolean successful() {
        return errors == 0 && resolvedHash.equals(reconstructedHash);
    }

    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        out.m_128359_("SourceHash", sourceHash); out.m_128359_("ResolvedHash", resolvedHash); out.m_128359_("ReconstructedHash", reconstructedHash);
        out.m_128405_("Pieces", pieces); out.m_128405_("Blocks", blocks); out.m_128405_("BlockEntities", blockEntities); out.m_128405_("Entities", entities);
        out.m_128405_("Tier1", tier1); out.m_128405_("Tier2", tier2); out.m_128405_("Tier3", tier3); out.m_128405_("Errors", errors);
        ListTag list = new ListTag(); diagnostics.forEach(s -> list.add(StringTag.m_129297_(s))); out.m_128365_("Diagnostics", list); return out;
    }

    /**
     * No format version is written or checked here, so load reads exactly the keys save writes and
     * nothing else.
     */
    public static WorkshopCompileReport load(CompoundTag in) {
        // 8 = string tag type
        ListTag diag = in.m_128437_("Diagnostics", 8); ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < diag.size(); i++) values.add(diag.m_128778_(i));
        return new WorkshopCompileReport(in.m_128461_("SourceHash"), in.m_128461_("ResolvedHash"), in.m_128461_("ReconstructedHash"),
                in.m_128451_("Pieces"), in.m_128451_("Blocks"), in.m_128451_("BlockEntities"), in.m_128451_("Entities"),
                in.m_128451_("Tier1"), in.m_128451_("Tier2"), in.m_128451_("Tier3"), in.m_128451_("Errors"), values);
    }
}

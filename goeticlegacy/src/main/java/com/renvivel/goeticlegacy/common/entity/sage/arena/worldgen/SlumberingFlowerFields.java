/*
 * Finds slumbering flower field starts in the personal court and builds them outside normal
 * structure generation. locate serves structure searches: it ranks nearby sheet islands' natural
 * sites and calls ensure on each. ensure fetches or builds the start stored on the chunk that
 * holds a site's center, and adds references to the loaded chunks that start covers. loaded adds
 * the missing reference when a chunk near a site is loaded later. Every public method returns null
 * or does nothing unless enabled holds, and reference is the one place that writes chunk
 * references.
 */
package com.renvivel.goeticlegacy.common.entity.sage.arena.worldgen;

import com.mojang.datafixers.util.Pair;
import com.renvivel.goeticlegacy.common.entity.sage.arena.SageArenaLocator;
import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;
import com.renvivel.goeticlegacy.common.megastructure.PersonalCourtGenerator;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

/**
 * Locates slumbering flower field sites in the personal court and keeps their structure starts
 * and references attached to the chunks they cover.
 */
public final class SlumberingFlowerFields {
    private SlumberingFlowerFields() {
    }

    public static Pair<BlockPos, Holder<Structure>> locate(
            ServerLevel level,
            Holder<Structure> structure,
            BlockPos from,
            int searchRadius,
            boolean skipKnown) {
        // Any other structure, dimension or generator returns null, leaving the search to other
        // handlers.
        if (!enabled(level) || !(structure.m_203334_() instanceof SlumberingFlowerFieldStructure)) {
            return null;
        }
        // The radius is clamped to 0..16384 blocks; the multiplication is done in long, so large
        // inputs cannot overflow. Example: searchRadius 3 gives 6144, 10 gives 20480 capped to
        // 16384, and 0 or a negative value gives 0.
        int radius = (int) Math.min(16_384L, Math.max(0L, searchRadius * 2_048L));
        if (radius == 0) {
            return null;
        }
        // Sorting by squared distance, with x and z as tie breakers, gives a fixed order. Keeping
        // only the 24 nearest islands bounds the naturalSite calls.
        List<MegastructureField.Instance> islands = MegastructureField.forArea(
                level.m_7328_(),
                from.m_123341_(),
                from.m_123343_(),
                radius).stream()
                .filter(island -> island.type() == MegastructureField.Type.SHEET)
                .sorted(Comparator.comparingDouble((MegastructureField.Instance island) ->
                        square(island.x() - from.m_123341_()) + square(island.z() - from.m_123343_()))
                        .thenComparingDouble(MegastructureField.Instance::x)
                        .thenComparingDouble(MegastructureField.Instance::z))
                .limit(24)
                .toList();
        // Sites are filtered again by the actual site center, because an island inside the radius
        // can have its site outside it. The comparison uses squares to avoid square roots.
        List<SageArenaLocator.Candidate> sites = islands.stream().map(island -> SageArenaLocator.naturalSite(
                        level.m_7328_(),
                        island,
                        level.m_141937_(),
                        level.m_151558_()))
                .filter(Objects::nonNull)
                .filter(site -> square(site.center().m_123341_() - from.m_123341_())
                        + square(site.center().m_123343_() - from.m_123343_()) <= square(radius))
                .sorted(Comparator.comparingDouble(site -> site.center().m_123331_(from)))
                .toList();
        for (SageArenaLocator.Candidate site : sites) {
            StructureStart start = ensure(level, site.center());
            // Because && binds tighter than ||, the m_73606_ test applies only when skipKnown is
            // set. Missing or invalid starts are always skipped.
            if (start == null || !start.m_73603_() || skipKnown && !start.m_73606_()) {
                continue;
            }
            // On the skipKnown path, the start is passed to the structure manager's m_220484_, and
            // its anchor chunk is loaded to the f_62315_ status and flagged with m_8092_ before
            // the position is returned.
            if (skipKnown) {
                level.m_215010_().m_220484_(start);
                level.m_46819_(
                        start.m_163625_().f_45578_,
                        start.m_163625_().f_45579_,
                        ChunkStatus.f_62315_).m_8092_(true);
            }
            // Returns the nearest site that produced a usable start, paired with the holder the
            // caller passed in.
            return Pair.of(site.center(), structure);
        }
        return null;
    }

    public static StructureStart ensure(ServerLevel level, BlockPos center) {
        if (!enabled(level)) {
            return null;
        }
        // Looks the structure up by KEY in the registry, so a data setup without this entry makes
        // ensure return null.
        Structure structure = level.m_9598_()
                .m_175515_(Registries.f_256944_)
                .m_6246_(SlumberingFlowerFieldStructure.KEY);
        if (!(structure instanceof SlumberingFlowerFieldStructure)) {
            return null;
        }

        ChunkPos pos = new ChunkPos(center);
        // Prefers a chunk that is already available; only when none is available does it load one
        // to the f_62315_ status.
        ChunkAccess anchor = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
        if (anchor == null) {
            anchor = level.m_46819_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62315_);
        }
        // An ImposterProtoChunk is swapped for the chunk returned by m_6325_, so the start is
        // stored on that chunk rather than on the wrapper.
        if (anchor instanceof ImposterProtoChunk) {
            anchor = level.m_6325_(pos.f_45578_, pos.f_45579_);
        }

        StructureStart start = anchor.m_213652_(structure);
        // Reuses a valid stored start. A new one is built only when none exists or the stored one
        // fails m_73603_.
        if (start == null || !start.m_73603_()) {
            start = new StructureStart(
                    structure,
                    pos,
                    0,
                    new PiecesContainer(List.of(new SlumberingFlowerFieldPiece(center))));
            anchor.m_213792_(structure, start);
            anchor.m_8092_(true);
            BoundingBox bounds = start.m_73601_();
            // Walks every chunk the start's bounding box overlaps. Example: block x from -40 to 30
            // gives chunk x -3 to 1. Chunks that are not loaded are skipped here; loaded
            // references them when they come in.
            for (int x = Math.floorDiv(bounds.m_162395_(), 16); x <= Math.floorDiv(bounds.m_162399_(), 16); x++) {
                for (int z = Math.floorDiv(bounds.m_162398_(), 16); z <= Math.floorDiv(bounds.m_162401_(), 16); z++) {
                    LevelChunk chunk = level.m_7726_().m_7131_(x, z);
                    if (chunk != null) {
                        reference(chunk, start);
                    }
                }
            }
        }
        // The anchor is referenced even when the start already existed. reference ignores anchors
        // that are already present, so repeated calls do not pile up entries.
        reference(anchor, start);
        return start;
    }

    /**
     * Called with a chunk as it loads. It finds every sheet island site whose area touches the
     * chunk, ensures the site's start and references it from this chunk.
     */
    public static void loaded(ServerLevel level, ChunkAccess chunk) {
        if (!enabled(level)) {
            return;
        }
        ChunkPos pos = chunk.m_7697_();
        for (MegastructureField.Instance island : MegastructureField.forArea(
                level.m_7328_(),
                pos.m_151390_(),
                pos.m_151393_(),
                SlumberingFlowerFieldStructure.NEARBY_RADIUS)) {
            if (island.type() != MegastructureField.Type.SHEET) {
                continue;
            }
            SageArenaLocator.Candidate site = SageArenaLocator.naturalSite(
                    level.m_7328_(),
                    island,
                    level.m_141937_(),
                    level.m_151558_());
            if (site == null || !intersects(pos, site.center())) {
                continue;
            }
            StructureStart start = ensure(level, site.center());
            if (start != null) {
                reference(chunk, start);
            }
        }
    }

    private static void reference(ChunkAccess chunk, StructureStart start) {
        // The reference is the anchor chunk's position packed into one long. It is added, and the
        // chunk flagged with m_8092_, only if that value is not already listed.
        long anchor = start.m_163625_().m_45588_();
        if (!chunk.m_213649_(start.m_226861_()).contains(anchor)) {
            chunk.m_213843_(start.m_226861_(), anchor);
            chunk.m_8092_(true);
        }
    }

    private static boolean intersects(ChunkPos pos, BlockPos center) {
        // Tests the chunk's block span against a square of center ± 96 on each axis. Example: with
        // center x = 100 the square spans 4..196, and the chunk covering x 0..15 overlaps it.
        int r = 96;
        return pos.m_45608_() >= center.m_123341_() - r && pos.m_45604_() <= center.m_123341_() + r
                && pos.m_45609_() >= center.m_123343_() - r && pos.m_45605_() <= center.m_123343_() + r;
    }

    private static boolean enabled(ServerLevel level) {
        // All three must hold: the level key is the personal court's, its generator is a
        // PersonalCourtGenerator, and the structure manager's m_220467_ check passes.
        return level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)
                && level.m_7726_().m_8481_() instanceof PersonalCourtGenerator
                && level.m_215010_().m_220467_();
    }

    private static double square(double x) {
        return x * x;
    }
}

package com.renvivel.goeticlegacy.common.megastructure;

import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Snapshot of the personal-court plot layout. Plot ownership and spiral positions live in
 * {@link PersonalCourtSavedData}; {@link #refresh(MinecraftServer)} copies them into an
 * immutable {@code volatile} list that readers can pull without locking.
 */
public final class PlotLayoutSnapshot {
    /** One owned plot: block-space centre plus spiral index and level. */
    public record PlotInfo(UUID owner, int index, int centerX, int centerZ, int level) {
        public static PlotInfo of(UUID owner, PersonalCourtSavedData.PlotEntry entry) {
            BlockPos center = PersonalCourtSavedData.centerOfIndex(entry.index());
            return new PlotInfo(owner, entry.index(), center.m_123341_(), center.m_123343_(), entry.level());
        }
    }

    // Replaced wholesale by refresh; never mutated in place.
    private static volatile List<PlotInfo> plots = List.of();

    private PlotLayoutSnapshot() {}

    public static List<PlotInfo> plots() {
        return plots;
    }

    /** Snapshot the live court data into {@link #plots()}. */
    public static void refresh(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Plot data is stored in the overworld, whichever level reads it.
        ServerLevel overworld = server.m_129783_();
        if (overworld == null) {
            return;
        }
        // Readers may see the previous list until this refresh finishes; the swap is a single
        // volatile write.
        PersonalCourtSavedData data = PersonalCourtSavedData.get(overworld);
        List<PlotInfo> list = new ArrayList<>();
        data.forEachPlot((uuid, entry) -> list.add(PlotInfo.of(uuid, entry)));
        // List.copyOf gives an unmodifiable list, so readers holding an earlier snapshot never see
        // it change.
        plots = List.copyOf(list);
    }
}

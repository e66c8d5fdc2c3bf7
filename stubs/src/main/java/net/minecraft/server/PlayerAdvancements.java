// Stand-in for net.minecraft.server.PlayerAdvancements (host/library type; one player's advancement progress).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.criteria(), a.requirements()));
    }

    /** Grants the criterion; true when it was not granted before. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        return m_135996_(advancement).grantProgress(criterion);
    }
}

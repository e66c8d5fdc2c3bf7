// Stand-in for net.minecraft.advancements.AdvancementProgress (host/library type; only what the mod uses).
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();

    public AdvancementProgress(List<String> criteria) {
        for (String criterion : criteria) this.criteria.put(criterion, new CriterionProgress());
    }

    /** Done when the advancement has criteria and every one is granted. */
    public boolean m_8193_() {
        if (criteria.isEmpty()) return false;
        for (CriterionProgress progress : criteria.values()) {
            if (!progress.m_12911_()) return false;
        }
        return true;
    }

    public CriterionProgress m_8214_(String criterion) {
        return criteria.get(criterion);
    }

    /** Grants the criterion; true when it exists and was not granted before. */
    public boolean grantProgress(String criterion) {
        CriterionProgress progress = criteria.get(criterion);
        if (progress == null || progress.m_12911_()) return false;
        progress.grant();
        return true;
    }
}

// Stand-in for net.minecraft.advancements.AdvancementProgress (host/library type; only what the mod uses).
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();
    private final String[][] requirements;

    public AdvancementProgress(List<String> criteria, String[][] requirements) {
        for (String criterion : criteria) this.criteria.put(criterion, new CriterionProgress());
        this.requirements = requirements;
    }

    /** Done when there are requirements and each has one of its criteria granted. */
    public boolean m_8193_() {
        if (requirements.length == 0) return false;
        for (String[] requirement : requirements) {
            boolean met = false;
            for (String criterion : requirement) {
                CriterionProgress progress = criteria.get(criterion);
                if (progress != null && progress.m_12911_()) met = true;
            }
            if (!met) return false;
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

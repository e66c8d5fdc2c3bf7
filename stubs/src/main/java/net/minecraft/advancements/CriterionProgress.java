// Stand-in for net.minecraft.advancements.CriterionProgress (host/library type; only what the mod uses).
package net.minecraft.advancements;

import java.util.Date;

public class CriterionProgress {
    private Date obtained;

    public boolean m_12911_() {
        return obtained != null;
    }

    public void grant() {
        obtained = new Date();
    }
}

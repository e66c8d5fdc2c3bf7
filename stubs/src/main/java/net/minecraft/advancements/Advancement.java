// Stand-in for net.minecraft.advancements.Advancement (host/library type; only what the mod uses).
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final List<String> criteria;
    private final String[][] requirements;

    /** {@code requirements}: groups of criterion names; the advancement is done when each group has one granted. */
    public Advancement(ResourceLocation id, List<String> criteria, String[][] requirements) {
        this.id = id;
        this.criteria = List.copyOf(criteria);
        this.requirements = requirements;
    }

    public ResourceLocation m_138327_() {
        return id;
    }

    /** The names of the advancement's criteria. */
    public List<String> criteria() {
        return criteria;
    }

    public String[][] requirements() {
        return requirements;
    }

    @Override
    public String toString() {
        return "Advancement{" + id + "}";
    }
}

// Stand-in for net.minecraft.advancements.CriteriaTriggers (host/library type; only what the mod uses).
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.critereon.ConsumeItemTrigger;
import net.minecraft.advancements.critereon.ImpossibleTrigger;
import net.minecraft.resources.ResourceLocation;

/** The advancement triggers, by id: those the stand-in has. */
public class CriteriaTriggers {
    private static final Map<ResourceLocation, Object> CRITERIA = new LinkedHashMap<>();

    public static final ImpossibleTrigger IMPOSSIBLE = register("impossible", new ImpossibleTrigger());
    public static final ConsumeItemTrigger f_10592_ = register("consume_item", new ConsumeItemTrigger());
    public static final ConsumeItemTrigger CONSUME_ITEM = f_10592_;

    private static <T> T register(String id, T trigger) {
        CRITERIA.put(new ResourceLocation(id), trigger);
        return trigger;
    }

    /** The trigger of the id, or null when there is none. */
    public static Object getCriterion(ResourceLocation id) {
        return CRITERIA.get(id);
    }
}

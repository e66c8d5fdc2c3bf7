// Stand-in for the Goety mod's com.Polarice3.Goety.common.research.ResearchList (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.research;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResearchList {
    private static final Map<String, Research> RESEARCH = new LinkedHashMap<>();

    public static Research getResearch(String id) {
        return RESEARCH.get(id);
    }

    public static void registerResearch(String id, Research research) {
        RESEARCH.put(id, research);
    }
}

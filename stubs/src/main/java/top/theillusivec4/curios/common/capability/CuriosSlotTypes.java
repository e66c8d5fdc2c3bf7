// Stand-in for Curios' registry of slot types (library type; only what the mod's calls need).
package top.theillusivec4.curios.common.capability;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import top.theillusivec4.curios.api.SlotTypeMessage;

/**
 * The slot types known to Curios, by id: its own, then those other mods ask for; a later message for
 * the same id replaces the earlier one.
 */
public final class CuriosSlotTypes {
    private static final Map<String, SlotTypeMessage> TYPES = new LinkedHashMap<>();

    static {
        for (String id : new String[] {"charm", "ring", "belt", "necklace", "head", "back", "body", "hands",
                "bracelet", "curio"}) {
            register(new SlotTypeMessage.Builder(id).size(1).build());
        }
    }

    private CuriosSlotTypes() {
    }

    public static synchronized void register(SlotTypeMessage message) {
        TYPES.put(message.getIdentifier(), message);
    }

    public static synchronized List<SlotTypeMessage> all() {
        return new ArrayList<>(TYPES.values());
    }
}

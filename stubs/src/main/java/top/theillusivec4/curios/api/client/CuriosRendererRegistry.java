// Stand-in for top.theillusivec4.curios.api.client.CuriosRendererRegistry (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.world.item.Item;

/** Keeps the curio renderer factory registered for each item. */
public class CuriosRendererRegistry {
    private static final Map<Item, Supplier<ICurioRenderer>> RENDERERS = new LinkedHashMap<>();

    public static void register(Item item, Supplier<ICurioRenderer> renderer) {
        RENDERERS.put(item, renderer);
    }

    /** Host: the renderer factories registered, by item. */
    public static Map<Item, Supplier<ICurioRenderer>> getRenderers() {
        return Collections.unmodifiableMap(RENDERERS);
    }
}

// Stand-in for auviotre.enigmatic.addon.contents.items.LostEngine (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.items;

import com.aizistral.omniconfig.wrappers.Omniconfig;
import net.minecraft.world.item.Item;

public class LostEngine extends Item {
    /** Config values; null until the config sets them. */
    public static Omniconfig.DoubleParameter gravityModifier;
    public static Omniconfig.DoubleParameter speedModifier;
    public static Omniconfig.DoubleParameter toughnessModifier;
    public static Omniconfig.DoubleParameter KRModifier;
    public static Omniconfig.DoubleParameter vulnerabilityModifier;

    public LostEngine(Item.Properties properties) {
        super(properties);
    }
}

// Stand-in for auviotre.enigmatic.addon.contents.items.AntiqueBag (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.items;

import net.minecraft.world.item.Item;

public class AntiqueBag extends Item {
    public AntiqueBag(Item.Properties properties) {
        super(properties);
    }
}

// Stand-in for auviotre.enigmatic.addon.contents.items.BlessRing (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public class BlessRing extends Item {
    public BlessRing(Item.Properties properties) {
        super(properties);
    }

    public static class Helper {
        private static final String BETRAYAL_TAG = "BlessRingBetrayal";

        /** Adds to the betrayal count kept in the player's persistent data. */
        public static void addBetrayal(Player player, int count) {
            int current = player.getPersistentData().m_128451_(BETRAYAL_TAG);
            player.getPersistentData().m_128405_(BETRAYAL_TAG, current + count);
        }

        /** True once the player has a betrayal recorded. */
        public static boolean betrayalAvailable(Player player) {
            return player.getPersistentData().m_128451_(BETRAYAL_TAG) > 0;
        }
    }
}

// Stand-in for com.aizistral.enigmaticlegacy.items.ForbiddenFruit (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public class ForbiddenFruit extends Item {
    private static final String CONSUMED_TAG = "ConsumedForbiddenFruit";

    public ForbiddenFruit(Item.Properties properties) {
        super(properties);
    }

    /** Whether the player's persistent data records that the fruit was eaten. */
    public boolean haveConsumedFruit(Player player) {
        return player.getPersistentData().m_128471_(CONSUMED_TAG);
    }
}

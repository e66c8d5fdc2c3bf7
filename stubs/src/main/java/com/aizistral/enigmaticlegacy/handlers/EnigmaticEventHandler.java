// Stand-in for com.aizistral.enigmaticlegacy.handlers.EnigmaticEventHandler (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.handlers;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public class EnigmaticEventHandler {
    /** Items a player is to receive after death, one per player. */
    public static final Map<Player, Item> POSTMORTAL_POSESSIONS = new WeakHashMap<>();
}

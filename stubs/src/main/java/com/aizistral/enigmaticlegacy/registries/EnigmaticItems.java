// Stand-in for com.aizistral.enigmaticlegacy.registries.EnigmaticItems (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.registries;

import com.aizistral.enigmaticlegacy.items.AscensionAmulet;
import com.aizistral.enigmaticlegacy.items.EnigmaticAmulet;
import com.aizistral.enigmaticlegacy.items.ForbiddenFruit;
import com.aizistral.enigmaticlegacy.items.TheInfinitum;
import net.minecraft.world.item.Item;

/** The items the other mod registers; null until registered (the stand-in main class EnigmaticLegacy registers them). */
public class EnigmaticItems {
    public static EnigmaticAmulet ENIGMATIC_AMULET;
    public static AscensionAmulet ASCENSION_AMULET;
    public static ForbiddenFruit FORBIDDEN_FRUIT;
    public static TheInfinitum THE_INFINITUM;
    public static Item THE_TWIST;
}

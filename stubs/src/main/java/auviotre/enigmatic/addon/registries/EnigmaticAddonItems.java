// Stand-in for auviotre.enigmatic.addon.registries.EnigmaticAddonItems (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.registries;

import auviotre.enigmatic.addon.contents.items.AntiqueBag;

/** The items the other mod registers; null until registered (the stand-in main class EnigmaticAddons registers the bag). */
public class EnigmaticAddonItems {
    public static AntiqueBag ANTIQUE_BAG;
}

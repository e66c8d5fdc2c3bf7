// Stand-in for auviotre.enigmatic.addon.registries.EnigmaticAddonItems (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.registries;

import auviotre.enigmatic.addon.contents.items.AntiqueBag;

/** The items the other mod registers; null until registered (nothing registers them in the stand-in). */
public class EnigmaticAddonItems {
    public static AntiqueBag ANTIQUE_BAG;
}

// Stand-in for auviotre.enigmatic.addon.contents.objects.bookbag.IAntiqueBagHandler (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.objects.bookbag;

import net.minecraftforge.items.IItemHandlerModifiable;

/** The book bag of a player. */
public interface IAntiqueBagHandler {
    IItemHandlerModifiable getInventory();
}

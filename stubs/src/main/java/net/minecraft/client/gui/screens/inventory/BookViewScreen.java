// Stand-in for net.minecraft.client.gui.screens.inventory.BookViewScreen (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory;

public interface BookViewScreen {
    public interface BookAccess {
    }
}

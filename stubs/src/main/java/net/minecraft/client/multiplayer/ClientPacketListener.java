// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (host/library type; only what the mod uses).
package net.minecraft.client.multiplayer;

import net.minecraft.world.item.crafting.RecipeManager;

/** The client's connection to the server: the recipes it received. */
public class ClientPacketListener {
    private final RecipeManager recipeManager;

    public ClientPacketListener(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    public RecipeManager m_105141_() {
        return recipeManager;
    }
}

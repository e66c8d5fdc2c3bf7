// Stand-in for net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket (host/library type; the server's recipes sent to a client).
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Unlike Minecraft's class, this stub has no buffer constructor or write method, so no recipe is
 * written through its serializer.
 */
public class ClientboundUpdateRecipesPacket implements Packet<ClientGamePacketListener> {
    private final List<Recipe<?>> recipes;

    public ClientboundUpdateRecipesPacket(Collection<Recipe<?>> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    public List<Recipe<?>> getRecipes() {
        return recipes;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleUpdateRecipes(this);
    }
}

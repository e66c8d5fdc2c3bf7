// Stand-in for Curios' open-curios message (other mod; as its channel sends it from a player's client to the server).
package top.theillusivec4.curios.common.network.client;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.SimpleMenuProvider;
import top.theillusivec4.curios.common.inventory.container.CuriosContainer;

/** The player asks for its curios (Curios' key or inventory button): the server opens its curios menu. */
public class CPacketOpenCurios implements Packet<ServerGamePacketListener> {
    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        ((ServerGamePacketListenerImpl) listener).f_9743_.m_5893_(new SimpleMenuProvider(
                (id, inventory, player) -> new CuriosContainer(id, inventory), Component.m_237115_("container.crafting")));
    }
}

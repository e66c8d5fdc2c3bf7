// Stand-in for Forge's net.minecraftforge.network.NetworkHooks (host type; only what the mod uses).
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class NetworkHooks {
    private static int windowId;

    /** Forge's spawn message for the entity (with its extra spawn data), as the packet the server sends a client. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new PlayMessages.SpawnEntity(entity);
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> { });
    }

    /**
     * Makes the server-side menu and sets it as the player's open menu, and sends the player's client
     * (on his connection) the menu type, id, title and extra data, with which it opens the menu's
     * screen. Then the menu's contents follow (the player's menu sync).
     */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        int id;
        synchronized (NetworkHooks.class) {
            windowId = windowId % 100 + 1;
            id = windowId;
        }
        ByteBuf extraData = Unpooled.buffer();
        extraDataWriter.accept(new FriendlyByteBuf(extraData));
        AbstractContainerMenu menu = containerSupplier.m_7208_(id, player.m_150109_(), player);
        if (menu == null) return;
        FriendlyByteBuf packet = new FriendlyByteBuf(Unpooled.buffer());
        packet.m_130085_(ForgeRegistries.MENU_TYPES.getKey(menu.m_6772_()));
        packet.m_130130_(id);
        packet.m_130083_(containerSupplier.m_5446_());
        packet.m_130087_(ByteBufUtil.getBytes(extraData));
        player.setContainerMenu(menu);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
        if (player.f_8906_ != null) player.f_8906_.m_9829_(new Packet<ClientGamePacketListener>() {
            @Override
            public void m_5797_(ClientGamePacketListener listener) {
                openOnClient(ForgeRegistries.MENU_TYPES.getValue(packet.m_130281_()), packet.m_130242_(),
                        packet.m_130238_(), new FriendlyByteBuf(Unpooled.wrappedBuffer(packet.m_130101_(32600))));
            }
        });
        player.initMenu(menu);
    }

    /**
     * The client's side of the open-screen packet: the menu made by the menu type's factory from the
     * extra data, and the screen registered for the type in MenuScreens, opened over it (the menu
     * becomes the player's open menu). A type with no screen opens nothing.
     */
    private static <T extends AbstractContainerMenu> void openOnClient(MenuType<T> type, int id, Component title,
                                                                       FriendlyByteBuf extraData) {
        MenuScreens.ScreenConstructor<T, ?> screens = MenuScreens.getScreenFactory(type);
        if (screens == null) {
            return;
        }
        screens.open(type.create(id, Minecraft.m_91087_().player.m_150109_(), extraData), title);
    }
}

// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent (host type; client joins, leaves and respawns).
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    private final MultiPlayerGameMode multiPlayerGameMode;
    private final LocalPlayer player;
    /**
     * Stored here but never returned, unlike Forge's event, which also offers
     * getMultiPlayerGameMode() and getConnection() beside getPlayer().
     */
    private final Connection connection;

    protected ClientPlayerNetworkEvent(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player, Connection connection) {
        this.multiPlayerGameMode = multiPlayerGameMode;
        this.player = player;
        this.connection = connection;
    }

    public LocalPlayer getPlayer() {
        return player;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(MultiPlayerGameMode controller, LocalPlayer player, Connection networkManager) {
            super(controller, player, networkManager);
        }
    }

    /** Leaving a world; the player and connection may be null. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(MultiPlayerGameMode controller, LocalPlayer player, Connection networkManager) {
            super(controller, player, networkManager);
        }
    }

    /** The client player was replaced (respawn or dimension change). */
    public static class Clone extends ClientPlayerNetworkEvent {
        /**
         * Kept but unreadable in this stub, unlike Forge's Clone, which returns it from
         * getOldPlayer().
         */
        private final LocalPlayer oldPlayer;

        public Clone(MultiPlayerGameMode controller, LocalPlayer oldPlayer, LocalPlayer newPlayer, Connection networkManager) {
            super(controller, newPlayer, networkManager);
            this.oldPlayer = oldPlayer;
        }

        public LocalPlayer getNewPlayer() {
            return getPlayer();
        }
    }
}

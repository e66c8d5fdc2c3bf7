// Stand-in for Forge's net.minecraftforge.network.NetworkEvent (host type; only its Context is used).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

public class NetworkEvent {
    /** What a message handler gets: the direction, the sending player (to the server) and a work queue. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final Connection connection;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender, Connection connection) {
            this.direction = direction;
            this.sender = sender;
            this.connection = connection;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The player that sent a message to the server; null for messages to a client. */
        public ServerPlayer getSender() {
            return sender;
        }

        public Connection getNetworkManager() {
            return connection;
        }

        /** Runs the work now (the loopback handles messages on the caller's thread). */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(NetworkEvent.class).error("Queued network work failed", e);
                return CompletableFuture.failedFuture(e);
            }
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

    }
}

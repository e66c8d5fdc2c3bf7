// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel (host type; a loopback: encode, decode, run the handler).
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Messages sent on this channel are encoded into a FriendlyByteBuf, decoded into a new message
 * and handed to the registered handler in this process. Messages to the server always run; messages
 * to a client run only when FMLEnvironment.dist is CLIENT (a dedicated server has no client here)
 * and, sent to a target, when the target's players take in the client's (on a connection, when it is
 * the client's own), otherwise they are only
 * encoded and decoded. A message registered for one direction is not
 * handled when sent the other way.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);
    private static Supplier<ServerPlayer> loopbackSender = () -> null;
    /** The in-memory connection between this process's client and its server (a client here plays on its own server). */
    private static final Connection LOCAL = new Connection(true);

    /** One registered message type. */
    public static final class Message<M> {
        private final int index;
        private final Class<M> type;
        private final BiConsumer<M, FriendlyByteBuf> encoder;
        private final Function<FriendlyByteBuf, M> decoder;
        private final BiConsumer<M, Supplier<NetworkEvent.Context>> handler;
        private final Optional<NetworkDirection> direction;
        private int sent;
        private int handled;
        private M lastSent;

        Message(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
            this.index = index;
            this.type = type;
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
            this.direction = direction;
        }

        public int getIndex() {
            return index;
        }

        public Class<M> getType() {
            return type;
        }

        /** The only direction the message is accepted in, or empty for both. */
        public Optional<NetworkDirection> getDirection() {
            return direction;
        }

        public int getSentCount() {
            return sent;
        }

        public int getHandledCount() {
            return handled;
        }

        /** Host: the last message of this type sent, as its receiver decoded it (null if none). */
        public M getLastSent() {
            return lastSent;
        }
    }

    private final ResourceLocation name;
    private final String protocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final List<Message<?>> messages = new ArrayList<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String protocolVersion, Predicate<String> clientAcceptedVersions,
                         Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    /** Host: the player that messages sent to the server come from (default: the game client's, see sender()). */
    public static void setLoopbackSender(Supplier<ServerPlayer> sender) {
        loopbackSender = sender;
    }

    /** A message to the server comes from the set sender, else from the game client's connection: the server's player of its player. */
    private static ServerPlayer sender() {
        ServerPlayer sender = loopbackSender.get();
        return sender != null ? sender : clientPlayer();
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    /** The loopback's other end is this process, which always has the channel. */
    public boolean isRemotePresent(Connection manager) {
        return true;
    }

    /** Host: the registered messages in registration order. */
    public synchronized List<Message<?>> getMessages() {
        return Collections.unmodifiableList(new ArrayList<>(messages));
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public synchronized <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, M> decoder,
                                                 BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                                 Optional<NetworkDirection> networkDirection) {
        for (Message<?> existing : messages) {
            if (existing.index == index) {
                throw new IllegalArgumentException("Message index " + index + " used twice on channel " + name);
            }
        }
        Message<M> message = new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        messages.add(message);
        byType.put(messageType, message);
    }

    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, true);
    }

    /** A message to clients reaches this process's client only when the target takes in the server's player of its player. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer client = clientPlayer();
        deliver(message, target.getDirection(), target.getDirection() == NetworkDirection.PLAY_TO_SERVER
                || client != null && target.reaches(client));
    }

    /** The server's player of the game client's player, while the client is in a world. */
    private static ServerPlayer clientPlayer() {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null || minecraft.f_91074_ == null || minecraft.connection == null) return null;
        return server.m_6846_().m_11259_(minecraft.f_91074_.m_20148_());
    }

    /** A message to a client on a connection reaches this process's client only when it is the client's own connection. */
    public <M> void sendTo(M message, Connection manager, NetworkDirection direction) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        deliver(message, direction, direction == NetworkDirection.PLAY_TO_SERVER
                || minecraft.connection != null && manager == minecraft.connection.m_104910_());
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, boolean reaches) {
        Message<M> registered;
        synchronized (this) {
            registered = (Message<M>) byType.get(message.getClass());
        }
        if (registered == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on channel " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        registered.encoder.accept(message, buffer);
        M decoded = registered.decoder.apply(buffer);
        registered.sent++;
        registered.lastSent = decoded;
        if (!reaches || registered.direction.isPresent() && registered.direction.get() != direction) {
            return;
        }
        if (direction == NetworkDirection.PLAY_TO_CLIENT && !FMLEnvironment.dist.isClient()) {
            return;
        }
        ServerPlayer sender = direction == NetworkDirection.PLAY_TO_SERVER ? sender() : null;
        // The connection the message arrived on: the sending player's, else the in-memory one.
        Connection connection = sender != null && sender.connection != null ? sender.connection.f_9742_ : LOCAL;
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender, connection);
        try {
            registered.handler.accept(decoded, () -> context);
            registered.handled++;
        } catch (RuntimeException e) {
            LOGGER.error("Handler of {} on channel {} failed", registered.type.getName(), name, e);
        }
    }
}

/*
 * Carries one player's prefab interaction session state from the server to that player's client.
 * send builds either an inactive placeholder or, through activePacket, a snapshot of the session
 * with observation bounds computed from the configured radii and two values from the player's
 * level. On the wire a leading flag says whether a session id and origin follow, and decode must
 * read every field in the order encode writes it. handle moves the work to the main thread and
 * passes the message to the client receiver only on a client distribution.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionPhase;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSession;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketPrefabInteractionSync(@Nullable UUID sessionId, PrefabInteractionPhase phase,
                                          boolean observing,
                                          @Nullable BlockPos origin, Rotation rotation, Mirror mirror,
                                          BlockPos observationMin, BlockPos observationMax, String error,
                                          boolean construction) {
    /**
     * Shorter constructor that sets construction to false. send uses it for the inactive packet.
     */
    public PacketPrefabInteractionSync(@Nullable UUID sessionId, PrefabInteractionPhase phase, boolean observing,
                                       @Nullable BlockPos origin, Rotation rotation, Mirror mirror,
                                       BlockPos observationMin, BlockPos observationMax, String error) {
        this(sessionId, phase, observing, origin, rotation, mirror, observationMin, observationMax, error, false);
    }
    /**
     * Field order is the flag, then id and origin only when sessionId is set, then phase,
     * observing, rotation, mirror, both observation corners, error (at most 256 chars) and
     * construction. Any change here must be mirrored in decode.
     */
    public static void encode(PacketPrefabInteractionSync message, FriendlyByteBuf buffer) { buffer.writeBoolean(message.sessionId != null); if (message.sessionId != null) { buffer.m_130077_(message.sessionId); buffer.m_130064_(message.origin); } buffer.m_130068_(message.phase); buffer.writeBoolean(message.observing); buffer.m_130068_(message.rotation); buffer.m_130068_(message.mirror); buffer.m_130064_(message.observationMin); buffer.m_130064_(message.observationMax); buffer.m_130072_(message.error, 256); buffer.writeBoolean(message.construction); }
    /**
     * Origin is read right after the id, under the same flag, before phase. Java evaluates
     * constructor arguments left to right, so the inline reads consume the buffer in the encoded
     * order.
     */
    public static PacketPrefabInteractionSync decode(FriendlyByteBuf buffer) { boolean present = buffer.readBoolean(); UUID sessionId = present ? buffer.m_130259_() : null; BlockPos origin = present ? buffer.m_130135_() : null; PrefabInteractionPhase phase = buffer.m_130066_(PrefabInteractionPhase.class); return new PacketPrefabInteractionSync(sessionId, phase, buffer.readBoolean(), origin, buffer.m_130066_(Rotation.class), buffer.m_130066_(Mirror.class), buffer.m_130135_(), buffer.m_130135_(), buffer.m_130136_(256), buffer.readBoolean()); }
    /**
     * The dist check keeps the client receiver from being called on a server distribution. The
     * packet is marked handled at once, before the queued work runs.
     */
    public static void handle(PacketPrefabInteractionSync message, Supplier<NetworkEvent.Context> contextSupplier) { NetworkEvent.Context context = contextSupplier.get(); context.enqueueWork(() -> { if (FMLEnvironment.dist.isClient()) ClientDistUtil.receivePrefabInteractionSync(message); }); context.setPacketHandled(true); }
    /**
     * Plain case-sensitive substring test, so any error text containing "active deployment" or
     * "active prefab Job" counts.
     */
    public static boolean isActiveJobError(String error) { return error.contains("active deployment") || error.contains("active prefab Job"); }
    /**
     * A null session gives an INACTIVE packet with no id or origin, NONE rotation and mirror, and
     * both corners set to the same BlockPos constant. The packet goes only to this player.
     */
    public static void send(ServerPlayer player, @Nullable PrefabInteractionSession session, String error) { PacketPrefabInteractionSync packet = session == null ? new PacketPrefabInteractionSync(null, PrefabInteractionPhase.INACTIVE, false, null, Rotation.NONE, Mirror.NONE, BlockPos.f_121853_, BlockPos.f_121853_, error) : activePacket(player, session, error); ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet); }
    /**
     * The six coordinates of the BoundingBox are copied into two BlockPos corners. The
     * construction flag comes from the session manager for this player, not from the session.
     */
    private static PacketPrefabInteractionSync activePacket(ServerPlayer player, PrefabInteractionSession session, String error) { BoundingBox bounds = PrefabInteractionSessionManager.observationBounds(session, Config.read(Config.PREFAB_CONFIG.observationRadius), Config.read(Config.PREFAB_CONFIG.observationVerticalRadius), player.m_284548_().m_141937_(), player.m_284548_().m_151558_()); return new PacketPrefabInteractionSync(session.sessionId(), session.phase(), session.observing(), session.origin(), session.placementRotation(), session.mirror(), new BlockPos(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_()), new BlockPos(bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()), error, PrefabInteractionSessionManager.isConstruction(player)); }
}

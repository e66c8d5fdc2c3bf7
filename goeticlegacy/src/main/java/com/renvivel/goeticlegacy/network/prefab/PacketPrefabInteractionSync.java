/*
 * Carries the server's view of a player's prefab interaction session to that player's client: the
 * phase, whether the player is observing, the placement origin, the rotation and mirror, the
 * observation bounds, an error string and a construction flag. Send builds either an inactive
 * packet when there is no session or a full one from the session and the config radii. Handle
 * updates the client's preview, interaction state and observation bounds, and turns any non-blank
 * error into a status message.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.client.prefab.PrefabObservationController;
import com.renvivel.goeticlegacy.client.prefab.PrefabPreviewRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionPhase;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSession;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabPlacementRejectedException;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketPrefabInteractionSync(@Nullable UUID sessionId, PrefabInteractionPhase phase, boolean observing,
                                          @Nullable BlockPos origin, Rotation rotation, Mirror mirror,
                                          BlockPos observationMin, BlockPos observationMax, String error,
                                          boolean construction) {

    /**
     * Leaves construction false, for callers such as the inactive branch of send.
     */
    public PacketPrefabInteractionSync(@Nullable UUID sessionId, PrefabInteractionPhase phase, boolean observing,
                                       @Nullable BlockPos origin, Rotation rotation, Mirror mirror,
                                       BlockPos observationMin, BlockPos observationMax, String error) {
        this(sessionId, phase, observing, origin, rotation, mirror, observationMin, observationMax, error, false);
    }

    public static void encode(PacketPrefabInteractionSync msg, FriendlyByteBuf buf) {
        // The presence flag gates both the session id and the origin, so origin is sent only with
        // a session and is read back as null without one.
        buf.writeBoolean(msg.sessionId != null);
        if (msg.sessionId != null) {
            buf.m_130077_(msg.sessionId);
            buf.m_130064_(msg.origin);
        }
        buf.m_130068_(msg.phase);
        buf.writeBoolean(msg.observing);
        buf.m_130068_(msg.rotation);
        buf.m_130068_(msg.mirror);
        buf.m_130064_(msg.observationMin);
        buf.m_130064_(msg.observationMax);
        buf.m_130072_(msg.error, 256);
        buf.writeBoolean(msg.construction);
    }

    public static PacketPrefabInteractionSync decode(FriendlyByteBuf buf) {
        boolean active = buf.readBoolean();
        UUID sessionId = active ? buf.m_130259_() : null;
        BlockPos origin = active ? buf.m_130135_() : null;
        // Java evaluates constructor arguments from left to right, so the reads below follow the
        // write order in encode. Reordering either method breaks the wire format.
        var phase = buf.m_130066_(PrefabInteractionPhase.class);
        return new PacketPrefabInteractionSync(sessionId, phase, buf.readBoolean(), origin,
            buf.m_130066_(Rotation.class), buf.m_130066_(Mirror.class),
            buf.m_130135_(), buf.m_130135_(), buf.m_130136_(256), buf.readBoolean());
    }

    public static void handle(PacketPrefabInteractionSync msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The preview moves only when there is both a session and an origin, while the other
            // updates below always run, including with a null session.
            if (msg.sessionId != null && msg.origin != null) {
                PrefabPreviewRenderer.movePreview(msg.origin);
            }
            PrefabInteractionClient.update(msg.sessionId, msg.phase, msg.observing, msg.origin, msg.rotation,
                msg.mirror);
            // Construction is forced false when there is no session, even if the flag was set.
            PrefabInteractionClient.setConstruction(msg.sessionId != null && msg.construction);
            PrefabObservationController.setBounds(msg.observationMin, msg.observationMax);
            if (!msg.error.isBlank()) {
                var contract = PrefabPlacementRejectedException.playerMessage(msg.error);
                // The message is chosen in a fixed order: a player message from
                // PrefabPlacementRejectedException if it gives one, then the job-in-progress text
                // if the error matches isActiveJobError, and otherwise the generic failure text
                // with the raw error filled in.
                Component message = contract != null ? contract :
                    isActiveJobError(msg.error) ? Component.m_237115_("message.goeticlegacy.prefab.job_in_progress") :
                        Component.m_237110_("command.goeticlegacy.prefab.failed", msg.error);
                // Replaces whatever the prefab status slot is showing, so a newer error hides an
                // older one.
                ClientMessageManager.MessageSlot.PREFAB_STATUS.showReplace(message, 120);
                // The client player is looked up only on the client dist, through ClientDistUtil.
                if (FMLEnvironment.dist.isClient()) {
                    Player player = ClientDistUtil.getClientPlayer();
                    if (player != null) {
                        player.m_5810_();
                    }
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Matches the server's error text case-sensitively, so any change to those phrases on the
     * server side has to be made here as well.
     */
    static boolean isActiveJobError(String error) {
        return error.contains("active deployment") || error.contains("active prefab Job");
    }

    public static void send(ServerPlayer player, @Nullable PrefabInteractionSession session, String error) {
        // The error string is written with a 256-character limit, so callers pass an empty string
        // for no error rather than null.
        var packet = session == null
            ? new PacketPrefabInteractionSync(null, PrefabInteractionPhase.INACTIVE, false, null,
            Rotation.NONE, Mirror.NONE, BlockPos.f_121853_, BlockPos.f_121853_, error)
            : activePacket(player, session, error);
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    private static PacketPrefabInteractionSync activePacket(ServerPlayer player, PrefabInteractionSession session,
                                                            String error) {
        // The bounds come from the session, the horizontal and vertical observation radii in the
        // config, and two height values from the player's level.
        BoundingBox bounds = PrefabInteractionSessionManager.observationBounds(session,
            Config.read(Config.PREFAB_CONFIG.observationRadius),
            Config.read(Config.PREFAB_CONFIG.observationVerticalRadius),
            player.m_284548_().m_141937_(), player.m_284548_().m_151558_());
        return new PacketPrefabInteractionSync(session.sessionId(), session.phase(), session.observing(),
            session.origin(), session.placementRotation(), session.mirror(),
            new BlockPos(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_()),
            new BlockPos(bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()), error,
            PrefabInteractionSessionManager.isConstruction(player));
    }
}

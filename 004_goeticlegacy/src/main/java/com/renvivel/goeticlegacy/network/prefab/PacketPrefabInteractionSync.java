/*
 * Carries the server's view of a player's prefab interaction session to the client and applies it
 * there. The server calls send, which builds an inactive packet when there is no session, or an
 * active one from the session and the configured observation radii. Encode and decode must keep
 * the same field order on the wire. On the client, handle runs on the main thread and pushes the
 * values, in a fixed order, into the preview renderer, the interaction client state and the
 * observation bounds. When an error string is present, it also shows a status message and closes
 * the player's open container.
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
     * Form for callers that don't track construction mode; it always passes false for
     * construction.
     */
    public PacketPrefabInteractionSync(@Nullable UUID sessionId, PrefabInteractionPhase phase, boolean observing,
                                       @Nullable BlockPos origin, Rotation rotation, Mirror mirror,
                                       BlockPos observationMin, BlockPos observationMax, String error) {
        this(sessionId, phase, observing, origin, rotation, mirror, observationMin,
                observationMax, error, false);
    }

    public static void encode(PacketPrefabInteractionSync msg, FriendlyByteBuf buf) {
        // A presence flag guards the session id and origin, so an inactive packet writes neither;
        // decode must read this flag first.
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
        // The error string is capped at 256 characters here and in decode, and the two limits must
        // stay equal.
        buf.m_130072_(msg.error, 256);
        buf.writeBoolean(msg.construction);
    }

    public static PacketPrefabInteractionSync decode(FriendlyByteBuf buf) {
        boolean hasSession = buf.readBoolean();
        // The session id and origin are read into locals first because they come before the phase
        // on the wire, while origin sits after observing in the constructor. The other arguments
        // read straight from the buffer, which works because Java evaluates arguments left to
        // right, matching the write order in encode.
        UUID sessionId = hasSession ? buf.m_130259_() : null;
        BlockPos origin = hasSession ? buf.m_130135_() : null;
        return new PacketPrefabInteractionSync(sessionId, buf.m_130066_(PrefabInteractionPhase.class),
                buf.readBoolean(), origin, buf.m_130066_(Rotation.class),
                buf.m_130066_(Mirror.class), buf.m_130135_(), buf.m_130135_(), buf.m_130136_(256),
                buf.readBoolean());
    }

    public static void handle(PacketPrefabInteractionSync msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The preview is moved before the client state is updated, and only when both the
            // session id and the origin are present.
            if (msg.sessionId != null && msg.origin != null)
                PrefabPreviewRenderer.movePreview(msg.origin);
            PrefabInteractionClient.update(msg.sessionId, msg.phase, msg.observing, msg.origin, msg.rotation, msg.mirror);
            // Construction mode is forced off whenever there is no session, whatever flag the
            // server sent.
            PrefabInteractionClient.setConstruction(msg.sessionId != null && msg.construction);
            PrefabObservationController.setBounds(msg.observationMin, msg.observationMax);
            if (!msg.error.isBlank()) {
                Component prepared = PrefabPlacementRejectedException.playerMessage(msg.error);
                // A message prepared by the rejection exception wins. Otherwise a known active-job
                // error gets a translated notice, and any other text is shown inside the generic
                // failure message.
                Component displayed = prepared != null ? prepared : isActiveJobError(msg.error)
                        ? Component.m_237115_("message.goeticlegacy.prefab.job_in_progress")
                        : Component.m_237110_("command.goeticlegacy.prefab.failed", msg.error);
                ClientMessageManager.MessageSlot.PREFAB_STATUS.showReplace(displayed, 120);
                // The player lookup is client-only, so it runs only when the dist is the client.
                if (FMLEnvironment.dist.isClient()) {
                    Player player = ClientDistUtil.getClientPlayer();
                    // Close the open container once the server reports an error.
                    if (player != null) player.m_5810_();
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * A plain case-sensitive substring test on the raw error text: "Player has an active
     * deployment" matches, while "Active deployment" with a capital A does not.
     */
    static boolean isActiveJobError(String error) {
        return error.contains("active deployment") || error.contains("active prefab Job");
    }

    public static void send(ServerPlayer player, @Nullable PrefabInteractionSession session, String error) {
        // Without a session the packet is inactive, with no rotation or mirror and the
        // BlockPos.f_121853_ constant for both observation corners. The error text still travels
        // so the client can report it.
        PacketPrefabInteractionSync packet = session == null
                ? new PacketPrefabInteractionSync(null, PrefabInteractionPhase.INACTIVE, false, null,
                Rotation.NONE, Mirror.NONE, BlockPos.f_121853_, BlockPos.f_121853_, error)
                : activePacket(player, session, error);
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    private static PacketPrefabInteractionSync activePacket(ServerPlayer player, PrefabInteractionSession session, String error) {
        // Bounds come from the session manager, using the two configured radii and two values
        // taken from the player's level. The first three box getters form the minimum corner and
        // the last three form the maximum.
        BoundingBox bounds = PrefabInteractionSessionManager.observationBounds(session,
                Config.PREFAB_CONFIG.observationRadius.get(), Config.PREFAB_CONFIG.observationVerticalRadius.get(),
                player.m_284548_().m_141937_(), player.m_284548_().m_151558_());
        return new PacketPrefabInteractionSync(session.sessionId(), session.phase(), session.observing(),
                session.origin(), session.placementRotation(), session.mirror(),
                new BlockPos(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_()),
                new BlockPos(bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()), error,
                PrefabInteractionSessionManager.isConstruction(player));
    }
}

/*
 * Carries a player's prefab interaction state from server to client so the client can mirror it.
 * On the server, send builds one of two packets: an inactive packet when there is no session, or,
 * through activePacket, a packet filled from the session plus an observation box. That box is
 * derived from config radii and the player's level, and the packet goes only to that player.
 * encode and decode must keep the same field order, with the session id and origin present only
 * behind the leading flag. On the client, handle applies the preview position, then the
 * interaction state, then the observation bounds, and finally reports any error text.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.client.prefab.PrefabObservationController;
import com.renvivel.goeticlegacy.client.prefab.PrefabPreviewRenderer;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionPhase;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSession;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabPlacementRejectedException;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketPrefabInteractionSync(@Nullable UUID sessionId, PrefabInteractionPhase phase,
    boolean observing, @Nullable BlockPos origin, Rotation rotation, Mirror mirror,
    BlockPos observationMin, BlockPos observationMax, String error) {

    /**
     * The leading boolean says whether an id and origin follow; every later field is written in
     * both cases, so decode reads them in the same order whichever branch was taken.
     */
    public static void encode(PacketPrefabInteractionSync msg, FriendlyByteBuf buf) {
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
        // The error text is capped at 256 here and in decode, so both limits must change together.
        buf.m_130072_(msg.error, 256);
    }

    public static PacketPrefabInteractionSync decode(FriendlyByteBuf buf) {
        boolean active = buf.readBoolean();
        // When the flag is false, id and origin both stay null, which matches what send puts in an
        // inactive packet.
        UUID id = active ? buf.m_130259_() : null;
        BlockPos origin = active ? buf.m_130135_() : null;
        PrefabInteractionPhase phase = buf.m_130066_(PrefabInteractionPhase.class);
        return new PacketPrefabInteractionSync(id, phase, buf.readBoolean(), origin,
            buf.m_130066_(Rotation.class), buf.m_130066_(Mirror.class),
            buf.m_130135_(), buf.m_130135_(), buf.m_130136_(256));
    }

    public static void handle(PacketPrefabInteractionSync msg, Supplier<NetworkEvent.Context> ctx) {
        // All client updates run through enqueueWork, so they happen on the game thread rather
        // than the network thread.
        ctx.get().enqueueWork(() -> {
            // A preview move is requested only for an active session with a known origin; an
            // inactive packet requests none.
            if (msg.sessionId != null && msg.origin != null) {
                PrefabPreviewRenderer.movePreview(msg.origin);
            }
            PrefabInteractionClient.update(msg.sessionId, msg.phase, msg.observing,
                msg.origin, msg.rotation, msg.mirror);
            PrefabObservationController.setBounds(msg.observationMin, msg.observationMax);
            // Blank error text skips reporting entirely. Otherwise a message recognised by
            // PrefabPlacementRejectedException wins, then the job-in-progress key when
            // isActiveJobError matches, else the generic failure key with the raw text as its
            // argument; for example "blocked by active prefab Job" yields the job-in-progress
            // message.
            if (!msg.error.isBlank()) {
                Component placementMessage = PrefabPlacementRejectedException.playerMessage(msg.error);
                Component errorMessage = placementMessage != null
                    ? placementMessage
                    : isActiveJobError(msg.error)
                        ? Component.m_237115_("message.goeticlegacy.prefab.job_in_progress")
                        : Component.m_237110_("command.goeticlegacy.prefab.failed", msg.error);
                // Replaces whatever is currently shown in the PREFAB_STATUS slot.
                ClientMessageManager.MessageSlot.PREFAB_STATUS.showReplace(errorMessage, 120);
                Minecraft minecraft = Minecraft.m_91087_();
                if (minecraft.f_91074_ != null) minecraft.f_91074_.m_5810_();
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Plain case-sensitive substring test, so any change to the wording of the server's error text
     * stops it matching.
     */
    static boolean isActiveJobError(String error) {
        return error.contains("active deployment") || error.contains("active prefab Job");
    }

    public static void send(ServerPlayer player, @Nullable PrefabInteractionSession session,
                            String error) {
        // With no session, the packet is INACTIVE with no id or origin, default rotation and
        // mirror, and the same BlockPos constant for both observation corners.
        PacketPrefabInteractionSync packet = session == null
            ? new PacketPrefabInteractionSync(null, PrefabInteractionPhase.INACTIVE,
                false, null, Rotation.NONE, Mirror.NONE,
                BlockPos.f_121853_, BlockPos.f_121853_, error)
            : activePacket(player, session, error);
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    private static PacketPrefabInteractionSync activePacket(ServerPlayer player,
            PrefabInteractionSession session, String error) {
        // The box is computed from the session, the configured horizontal and vertical observation
        // radii, and two values read from the player's level.
        BoundingBox bounds = PrefabInteractionSessionManager.observationBounds(session,
            Config.PREFAB_CONFIG.observationRadius.get(), Config.PREFAB_CONFIG.observationVerticalRadius.get(),
            player.m_284548_().m_141937_(), player.m_284548_().m_151558_());
        // The first three box accessors form observationMin and the last three form
        // observationMax, which the client passes straight to
        // PrefabObservationController.setBounds.
        return new PacketPrefabInteractionSync(session.sessionId(), session.phase(),
            session.observing(), session.origin(), session.placementRotation(), session.mirror(),
            new BlockPos(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_()),
            new BlockPos(bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()), error);
    }
}

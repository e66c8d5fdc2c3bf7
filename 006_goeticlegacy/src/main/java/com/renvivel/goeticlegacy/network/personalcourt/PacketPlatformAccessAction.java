/*
 * Handles a client request that changes or reads back the sending player's own platform access
 * settings: the public flag, guest grants and revokes, and the void-return choice. The client
 * calls send, encode writes an action byte plus only the field that action uses, and decode
 * mirrors that layout. On the server, handle applies the change to the world's
 * PersonalCourtSavedData or to the player's persistent data. It then calls sync, which gathers the
 * current state, names each guest through nameOf and replies with PacketSyncPlatformAccess.
 */
package com.renvivel.goeticlegacy.network.personalcourt;

import com.mojang.authlib.GameProfile;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server request to modify (or read back) the sender's own platform
 * access lists: public toggle, grant, revoke, or the void-return choice.
 * Every successful action triggers a sync back to the owner, keeping the UI
 * consistent with the server.
 */
public class PacketPlatformAccessAction {

    /**
     * The ordinal of each constant is its wire value, so reordering or inserting constants changes
     * what the other side decodes.
     */
    public enum Action { REQUEST, SET_PUBLIC, GRANT, REVOKE, SET_VOID_RETURN }

    private final Action action;
    private final boolean publicValue;   // SET_PUBLIC / SET_VOID_RETURN: the toggle value
    @Nullable
    private final String playerName;     // GRANT / REVOKE: target player name

    public PacketPlatformAccessAction(Action action, boolean publicValue, @Nullable String playerName) {
        this.action = action;
        this.publicValue = publicValue;
        this.playerName = playerName;
    }

    public static void send(Action action, boolean publicValue, @Nullable String playerName) {
        ModNetwork.INSTANCE.sendToServer(new PacketPlatformAccessAction(action, publicValue, playerName));
    }

    public static void encode(PacketPlatformAccessAction msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.action.ordinal());
        // Only the field the action uses is written; REQUEST sends the action byte alone.
        switch (msg.action) {
            case SET_PUBLIC, SET_VOID_RETURN -> buf.writeBoolean(msg.publicValue);
            // A null name goes out as an empty string, which resolvePlayer treats as blank and
            // reports as not found.
            case GRANT, REVOKE -> buf.m_130070_(msg.playerName == null ? "" : msg.playerName);
            default -> {}
        }
    }

    public static PacketPlatformAccessAction decode(FriendlyByteBuf buf) {
        // Indexes the enum by the received byte, so both sides must share the same Action order.
        Action action = Action.values()[buf.readByte()];
        return switch (action) {
            case SET_PUBLIC, SET_VOID_RETURN -> new PacketPlatformAccessAction(action, buf.readBoolean(), null);
            // publicValue is unused for name actions and is fixed to false; the name is read with
            // a 64 limit.
            case GRANT, REVOKE -> new PacketPlatformAccessAction(action, false, buf.m_130136_(64));
            default -> new PacketPlatformAccessAction(action, false, null);
        };
    }

    public static void handle(PacketPlatformAccessAction msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued for the server thread, and setPacketHandled below runs right after
        // queuing, not after the work finishes.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            PersonalCourtSavedData data = PersonalCourtSavedData.get(sender.m_284548_());
            // Ensure the owner record exists.
            data.allocate(sender.m_20148_());

            switch (msg.action) {
                case SET_PUBLIC -> data.setPublic(sender.m_20148_(), msg.publicValue);
                // The void-return choice is kept in the player's persistent data rather than the
                // saved data, and sync reads the same key back.
                case SET_VOID_RETURN -> sender.getPersistentData()
                        .m_128379_("goeticlegacy_personal_court_void_return_center", msg.publicValue);
                case GRANT, REVOKE -> {
                    UUID target = resolvePlayer(sender.f_8924_, msg.playerName);
                    // An unknown name only shows a message and returns early, so no sync is sent
                    // for that request.
                    if (target == null) {
                        sender.m_5661_(Component.m_237110_(
                                "message.goeticlegacy.personal_court.player_not_found", new Object[]{msg.playerName}), true);
                        return;
                    }
                    if (msg.action == Action.GRANT) {
                        data.grant(sender.m_20148_(), target);
                    } else {
                        data.revoke(sender.m_20148_(), target);
                    }
                }
                // REQUEST changes nothing and falls through to sync, which lets the client fetch
                // the current state.
                case REQUEST -> {}
            }
            sync(sender);
        });
        ctx.get().setPacketHandled(true);
    }

    /** Pushes the sender their own current platform-access state. */
    private static void sync(ServerPlayer sp) {
        PersonalCourtSavedData data = PersonalCourtSavedData.get(sp.m_284548_());
        UUID owner = sp.m_20148_();
        boolean isPublic = data.isPublic(owner);
        boolean voidReturnCenter = sp.getPersistentData().m_128471_("goeticlegacy_personal_court_void_return_center");
        List<UUID> ids = data.guestIds(owner);
        // Names are mapped in guest order, so names.get(i) labels ids.get(i) as
        // PacketSyncPlatformAccess expects.
        List<String> names = ids.stream().map(id -> nameOf(sp.f_8924_, id)).toList();
        PacketSyncPlatformAccess.send(sp, isPublic, voidReturnCenter, ids, names);
    }

    /** Best-effort name for a guest: online -> profile cache -> raw uuid. */
    private static String nameOf(MinecraftServer server, UUID id) {
        // Online players come first, then the profile cache; a guest found in neither is labelled
        // by its 36-character UUID string, within the 64 limit used on the wire.
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) {
            return online.m_36316_().getName();
        }
        GameProfileCache cache = server.m_129927_();
        if (cache != null) {
            Optional<GameProfile> profile = cache.m_11002_(id);
            if (profile.isPresent()) {
                return profile.get().getName();
            }
        }
        return id.toString();
    }

    @Nullable
    private static UUID resolvePlayer(MinecraftServer server, @Nullable String name) {
        // A null or blank name yields null, which handle treats as player not found.
        if (name == null || name.isBlank()) return null;
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null) {
            return online.m_20148_();
        }
        // The profile cache lets offline players it knows be granted or revoked; a cache miss
        // returns null.
        GameProfileCache cache = server.m_129927_();
        if (cache != null) {
            Optional<GameProfile> profile = cache.m_10996_(name);
            if (profile.isPresent()) {
                return profile.get().getId();
            }
        }
        return null;
    }
}

/*
 * Carries a client's request to change who may use their personal court platform, and answers with
 * the platform's current state. The client calls send. encode writes the action's ordinal followed
 * by a payload that depends on the action, and decode reads it back in the same shape. On the
 * server, handle runs inside enqueueWork, makes sure the sender has an entry in
 * PersonalCourtSavedData, and applies the action. It finishes through sync, which sends back the
 * public flag, the void-return flag and the guest list with display names.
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

public class PacketPlatformAccessAction {

    /**
     * Each ordinal goes on the wire as one byte, so reordering these constants changes the
     * protocol; decode rejects any ordinal past the last one.
     */
    public enum Action {
        REQUEST,
        SET_PUBLIC,
        GRANT,
        REVOKE,
        SET_VOID_RETURN
    }

    private final Action action;
    /**
     * Holds the flag for both SET_PUBLIC and SET_VOID_RETURN; for the other actions it is not
     * written at all.
     */
    private final boolean publicValue;
    @Nullable
    private final String playerName;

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
        switch (msg.action) {
            case SET_PUBLIC, SET_VOID_RETURN -> buf.writeBoolean(msg.publicValue);
            // A null name is sent as an empty string, and decode returns it as "". resolvePlayer
            // treats that as blank, so the sender gets the not-found message.
            case GRANT, REVOKE -> buf.m_130072_(msg.playerName == null ? "" : msg.playerName, 64);
            default -> {
            }
        }
    }

    public static PacketPlatformAccessAction decode(FriendlyByteBuf buf) {
        // The byte is read unsigned, so it can't be negative and only the upper bound needs a
        // check.
        int actionId = buf.readUnsignedByte();
        if (actionId >= Action.values().length) {
            throw new IllegalArgumentException("Invalid platform action: " + actionId);
        }
        Action action = Action.values()[actionId];
        return switch (action) {
            case SET_PUBLIC, SET_VOID_RETURN -> new PacketPlatformAccessAction(action, buf.readBoolean(), null);
            case GRANT, REVOKE -> new PacketPlatformAccessAction(action, false, buf.m_130136_(64));
            default -> new PacketPlatformAccessAction(action, false, null);
        };
    }

    public static void handle(PacketPlatformAccessAction msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) {
                return;
            }
            PersonalCourtSavedData data = PersonalCourtSavedData.get(sender.m_284548_());
            // Allocating first ensures the sender's entry exists before any setter, grant or
            // revoke touches it.
            data.allocate(sender.m_20148_());
            switch (msg.action) {
                case SET_PUBLIC -> {
                    data.setPublic(sender.m_20148_(), msg.publicValue);
                    sync(sender);
                }
                case SET_VOID_RETURN -> {
                    // The void-return choice is stored on the player's persistent data, not in
                    // PersonalCourtSavedData, and reuses publicValue as its flag.
                    sender.getPersistentData().m_128379_("goeticlegacy_personal_court_void_return_center", msg.publicValue);
                    sync(sender);
                }
                case REQUEST -> sync(sender);
                case GRANT, REVOKE -> {
                    // For REVOKE, the name is first matched against the guests' UUID strings,
                    // because sync shows a UUID when no name is known; only if that fails is it
                    // resolved as a player name.
                    UUID guest = msg.action == Action.REVOKE
                            ? existingGuestId(data.guestIds(sender.m_20148_()), msg.playerName)
                            : null;
                    if (guest == null) {
                        guest = resolvePlayer(sender.f_8924_, msg.playerName);
                    }
                    if (guest == null) {
                        sender.m_5661_(Component.m_237110_("message.goeticlegacy.personal_court.player_not_found", msg.playerName), true);
                        return;
                    }
                    if (msg.action == Action.GRANT) {
                        data.grant(sender.m_20148_(), guest);
                    } else {
                        data.revoke(sender.m_20148_(), guest);
                    }
                    sync(sender);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void sync(ServerPlayer sp) {
        PersonalCourtSavedData data = PersonalCourtSavedData.get(sp.m_284548_());
        UUID owner = sp.m_20148_();
        boolean isPublic = data.isPublic(owner);
        boolean voidReturnCenter = sp.getPersistentData().m_128471_("goeticlegacy_personal_court_void_return_center");
        List<UUID> ids = data.guestIds(owner);
        // names is built in the same order as ids, so entry i of each list belongs to the same
        // guest.
        List<String> names = ids.stream().map(id -> nameOf(sp.f_8924_, id)).toList();
        PacketSyncPlatformAccess.send(sp, isPublic, voidReturnCenter, ids, names);
    }

    /**
     * Prefers the profile name of an online player, then the server's profile cache, and falls
     * back to the UUID string.
     */
    private static String nameOf(MinecraftServer server, UUID id) {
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

    /**
     * Compares without regard to case, so a UUID written in upper case still matches; returns null
     * when no guest matches.
     */
    static UUID existingGuestId(List<UUID> guests, @Nullable String displayedName) {
        if (displayedName == null) {
            return null;
        }
        return guests.stream().filter(id -> id.toString().equalsIgnoreCase(displayedName))
                .findFirst().orElse(null);
    }

    /**
     * Looks the name up among online players first, then in the server's profile cache when there
     * is one; returns null for a null or blank name, or when neither lookup finds it.
     */
    @Nullable
    private static UUID resolvePlayer(MinecraftServer server, @Nullable String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        ServerPlayer p = server.m_6846_().m_11255_(name);
        if (p != null) {
            return p.m_20148_();
        }
        GameProfileCache cache = server.m_129927_();
        if (cache != null) {
            Optional<GameProfile> op = cache.m_10996_(name);
            if (op.isPresent()) {
                return op.get().getId();
            }
        }
        return null;
    }
}

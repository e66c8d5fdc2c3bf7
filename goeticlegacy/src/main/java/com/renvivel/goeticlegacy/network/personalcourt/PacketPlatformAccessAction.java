/*
 * Sends a player's request from client to server to read or change access to their personal court:
 * its public flag, a void-return flag kept in the player's persistent data, and its guest list.
 * After a one-byte action index, each action writes only the payload it needs. On the server,
 * handle ignores senders who have no court, applies the change, then calls sync. Sync sends the
 * owner's public flag, void-return flag, guest UUIDs and display names back through
 * PacketSyncPlatformAccess. A name that cannot be resolved gets a translated not-found message
 * instead of a sync.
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
     * Each constant's ordinal is its wire byte, so REQUEST is 0 and SET_VOID_RETURN is 4, and
     * adding or reordering constants changes what both sides must agree on.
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
     * Holds the boolean payload for both SET_PUBLIC and SET_VOID_RETURN; after decode it is false
     * for every other action.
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
            // A null name goes out as an empty string, which resolvePlayer treats as blank, so
            // GRANT or REVOKE with no name ends in the not-found message.
            case GRANT, REVOKE -> buf.m_130072_(msg.playerName == null ? "" : msg.playerName, 64);
            default -> {}
        }
    }

    public static PacketPlatformAccessAction decode(FriendlyByteBuf buf) {
        int row = buf.readUnsignedByte();
        // readUnsignedByte yields 0 to 255, so only the upper bound is tested; with five actions,
        // bytes 5 through 255 are rejected.
        if (row >= Action.values().length) {
            throw new IllegalArgumentException("Invalid platform action: " + row);
        }
        Action action = Action.values()[row];
        return switch (action) {
            case SET_PUBLIC, SET_VOID_RETURN -> new PacketPlatformAccessAction(action, buf.readBoolean(), null);
            case GRANT, REVOKE -> new PacketPlatformAccessAction(action, false, buf.m_130136_(64));
            default -> new PacketPlatformAccessAction(action, false, null);
        };
    }

    public static void handle(PacketPlatformAccessAction msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // The context has a sender only for packets a player sent, so anything else is dropped
            // here.
            if (sender == null) return;
            PersonalCourtSavedData data = PersonalCourtSavedData.get(sender.m_284548_());
            // A player with no court record gets no change and no reply, not even for REQUEST.
            if (data.get(sender.m_20148_()) == null) return;
            switch (msg.action) {
                case SET_PUBLIC -> {
                    data.setPublic(sender.m_20148_(), msg.publicValue);
                    sync(sender);
                }
                case SET_VOID_RETURN -> {
                    // publicValue is reused as the void-return flag and is stored under the same
                    // key that sync reads back.
                    sender.getPersistentData().m_128379_("goeticlegacy_personal_court_void_return_center", msg.publicValue);
                    sync(sender);
                }
                case GRANT, REVOKE -> {
                    // Revoke first matches a guest listed by its UUID string; otherwise the name is resolved.
                    UUID selected = msg.action == Action.REVOKE
                            ? existingGuestId(data.guestIds(sender.m_20148_()), msg.playerName)
                            : null;
                    // GRANT always resolves by name, and REVOKE does so when no guest's UUID
                    // string matches; online players are tried before the profile cache.
                    if (selected == null) {
                        selected = resolvePlayer(sender.f_8924_, msg.playerName);
                    }
                    if (selected == null) {
                        // Returning here skips sync, so the client keeps the list it already had.
                        sender.m_5661_(Component.m_237110_("message.goeticlegacy.personal_court.player_not_found", msg.playerName), true);
                        return;
                    }
                    if (msg.action == Action.GRANT) data.grant(sender.m_20148_(), selected);
                    else data.revoke(sender.m_20148_(), selected);
                    sync(sender);
                }
                case REQUEST -> sync(sender);
                default -> {}
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void sync(ServerPlayer sp) {
        PersonalCourtSavedData data = PersonalCourtSavedData.get(sp.m_284548_());
        UUID owner = sp.m_20148_();
        boolean isPublic = data.isPublic(owner);
        boolean voidReturnCenter = sp.getPersistentData()
                .m_128471_("goeticlegacy_personal_court_void_return_center");
        List<UUID> ids = data.guestIds(owner);
        // The names are built in the same order as the ids, so the client can pair them by index.
        List<String> names = ids.stream().map(id -> nameOf(sp.f_8924_, id)).toList();
        PacketSyncPlatformAccess.send(sp, isPublic, voidReturnCenter, ids, names);
    }

    /**
     * Tries the online player first and then the profile cache; if neither knows the id, the UUID
     * string is shown, which is the form REVOKE matches through existingGuestId.
     */
    private static String nameOf(MinecraftServer server, UUID id) {
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) return online.m_36316_().getName();
        GameProfileCache cache = server.m_129927_();
        // The profile cache can be null, in which case the lookup falls through to the UUID
        // string.
        if (cache != null) {
            Optional<GameProfile> profile = cache.m_11002_(id);
            if (profile.isPresent()) return profile.get().getName();
        }
        return id.toString();
    }

    /**
     * Compares against each guest's full UUID string ignoring case, so an upper-case copy of a
     * shown id still selects that guest; returns the first match, or null for a null name or no
     * match.
     */
    static UUID existingGuestId(List<UUID> guests, @Nullable String displayedName) {
        if (displayedName == null) return null;
        return guests.stream()
                .filter(id -> id.toString().equalsIgnoreCase(displayedName))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    private static UUID resolvePlayer(MinecraftServer server, @Nullable String name) {
        // Blank or null names are refused before any lookup, so GRANT and REVOKE report not-found
        // for them.
        if (name == null || name.isBlank()) return null;
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null) return online.m_20148_();
        GameProfileCache cache = server.m_129927_();
        if (cache != null) {
            Optional<GameProfile> profile = cache.m_10996_(name);
            if (profile.isPresent()) return profile.get().getId();
        }
        return null;
    }
}

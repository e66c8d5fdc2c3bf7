/*
 * Describes a dice or coin result for clients near the event: the dimension, the source and
 * thrower, the start value, the anchor point, the kind and the face. sendHeld builds one anchored
 * above a player and broadcasts it. handle checks the packet with valid and only then passes it to
 * GoldenDiceNetwork.deliver.
 */
package com.renvivel.goeticlegacy.network.item;

import com.renvivel.goeticlegacy.common.dice.DiceKind;
import com.renvivel.goeticlegacy.common.dice.GoldenCoinFlip;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketGoldenDiceResult(ResourceLocation dimension, UUID eventId, Source source,
                                     UUID sourceId, @Nullable UUID thrower, long started,
                                     Vec3 anchor, int kindId, int face) {
    public static final int COIN_KIND = -1;
    public static final double PLAYER_ANCHOR_OFFSET = 0.38D;
    public enum Source { HELD, THROWN, COIN }

    public static void sendHeld(ServerPlayer player, UUID eventId, Source source,
                                int kindId, int face) {
        ServerLevel level = player.m_284548_();
        // sourceId and thrower are both the player's UUID, which valid requires for any source
        // other than THROWN; the anchor is the player position raised by m_20206_() plus 0.38.
        new PacketGoldenDiceResult(level.m_46472_().m_135782_(), eventId, source,
                player.m_20148_(), player.m_20148_(), level.m_46467_(),
                player.m_20182_().m_82520_(0D, player.m_20206_() + PLAYER_ANCHOR_OFFSET, 0D), kindId, face)
                .send(level, player.m_20182_());
    }

    /**
     * Goes to every player within radius 32 of eventOrigin in this level's dimension, through the
     * NEAR distributor.
     */
    public void send(ServerLevel level, Vec3 eventOrigin) {
        GoldenDiceNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        eventOrigin.f_82479_, eventOrigin.f_82480_, eventOrigin.f_82481_, 32D, level.m_46472_())),
                this);
    }

    public boolean valid() {
        if (!Double.isFinite(anchor.f_82479_) || !Double.isFinite(anchor.f_82480_)
                || !Double.isFinite(anchor.f_82481_) || face < 1) return false;
        // A null thrower fails this equals check, so only THROWN results may omit the thrower.
        if (source != Source.THROWN && !sourceId.equals(thrower)) return false;
        // A coin is valid only for THROWN or COIN sources, and only when GoldenCoinFlip accepts
        // the face.
        if (kindId == COIN_KIND) return source != Source.HELD && GoldenCoinFlip.validFace(face);
        // kindId must index DiceKind.values(), and a COIN source paired with a dice kind is
        // rejected.
        if (source == Source.COIN || kindId < 0 || kindId >= DiceKind.values().length) return false;
        DiceKind dice = DiceKind.fromId(kindId);
        // D20_VARIANT_1 is always rejected; otherwise the face must not exceed the kind's sides,
        // so face 7 fails for a kind with 6 sides.
        return dice != DiceKind.D20_VARIANT_1 && face <= dice.sides();
    }

    static void encode(PacketGoldenDiceResult p, FriendlyByteBuf b) {
        b.m_130085_(p.dimension); b.m_130077_(p.eventId); b.m_130068_(p.source);
        b.m_130077_(p.sourceId);
        // thrower may be null, so it is written through a helper given a UUID writer, and decode
        // reads it back with the matching helper.
        b.m_236821_(p.thrower, FriendlyByteBuf::m_130077_);
        b.writeLong(p.started);
        b.writeDouble(p.anchor.f_82479_); b.writeDouble(p.anchor.f_82480_);
        b.writeDouble(p.anchor.f_82481_); b.m_130130_(p.kindId); b.m_130130_(p.face);
    }
    static PacketGoldenDiceResult decode(FriendlyByteBuf b) {
        return new PacketGoldenDiceResult(b.m_130281_(), b.m_130259_(), b.m_130066_(Source.class),
                b.m_130259_(), b.m_236868_(FriendlyByteBuf::m_130259_),
                b.readLong(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                b.m_130242_(), b.m_130242_());
    }
    static void handle(PacketGoldenDiceResult p, Supplier<NetworkEvent.Context> s) {
        if (p.valid()) GoldenDiceNetwork.deliver(p, s);
        else s.get().setPacketHandled(true);
    }
}

/*
 * Carries a roll of a golden die or coin made from a player's held item back to that player,
 * including the item stack itself. sendHeld also broadcasts the matching world result to nearby
 * players. handle delivers the roll as a Receipt event only when it arrives client-bound and
 * passes valid.
 */
package com.renvivel.goeticlegacy.network.item;

import com.renvivel.goeticlegacy.common.dice.DiceKind;
import com.renvivel.goeticlegacy.common.dice.GoldenCoinFlip;
import com.renvivel.goeticlegacy.common.dice.GoldenCoinItem;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceItem;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketGoldenDiceRoll(ResourceLocation dimension, UUID owner, UUID eventId,
                                   InteractionHand hand, int slot, long started, int kindId,
                                   int face, ItemStack source) {
    public static void encode(PacketGoldenDiceRoll p, FriendlyByteBuf b) {
        b.m_130085_(p.dimension); b.m_130077_(p.owner); b.m_130077_(p.eventId);
        b.m_130068_(p.hand); b.m_130130_(p.slot); b.writeLong(p.started);
        b.m_130130_(p.kindId); b.m_130130_(p.face); b.m_130055_(p.source);
    }
    public static PacketGoldenDiceRoll decode(FriendlyByteBuf b) {
        return new PacketGoldenDiceRoll(b.m_130281_(), b.m_130259_(), b.m_130259_(),
                b.m_130066_(InteractionHand.class), b.m_130242_(), b.readLong(),
                b.m_130242_(), b.m_130242_(), b.m_130267_());
    }
    public void sendHeld(ServerPlayer sender) {
        // D20_VARIANT_1 rolls get no world broadcast, a kind that PacketGoldenDiceResult.valid
        // also refuses; every roll is still sent to the sender.
        if (kindId != DiceKind.D20_VARIANT_1.ordinal()) {
            PacketGoldenDiceResult.Source worldSource = coin()
                    ? PacketGoldenDiceResult.Source.COIN : PacketGoldenDiceResult.Source.HELD;
            PacketGoldenDiceResult.sendHeld(sender, eventId, worldSource, kindId, face);
        }
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sender), this);
    }
    public boolean coin() { return kindId == PacketGoldenDiceResult.COIN_KIND; }
    public boolean valid() {
        // slot must be 0 to 8 and source.m_41613_() exactly 1, for coins and dice alike.
        if (slot < 0 || slot >= 9 || source.m_41613_() != 1) return false;
        if (coin()) return source.m_41720_() instanceof GoldenCoinItem && GoldenCoinFlip.validFace(face);
        // kindId must index DiceKind and the face must lie in 1..sides; then the item's own kind
        // must match, so kindId 2 with a dice item whose kind ordinal is 3 fails.
        if (kindId < 0 || kindId >= DiceKind.values().length || face < 1
                || face > DiceKind.fromId(kindId).sides()) return false;
        return source.m_41720_() instanceof GoldenDiceItem d && d.kind().ordinal() == kindId;
    }
    public static void handle(PacketGoldenDiceRoll p, Supplier<NetworkEvent.Context> s) {
        var context = s.get();
        // deliver marks the packet handled itself; the else branch covers server-bound or invalid
        // packets, which are dropped.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT && p.valid()) GoldenDiceNetwork.deliver(p, s);
        else context.setPacketHandled(true);
    }
}

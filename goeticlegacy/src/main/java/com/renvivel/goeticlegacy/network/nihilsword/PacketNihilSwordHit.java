/*
 * Carries one Nihil sword hit from server to client as a fixed-order binary record of dimension,
 * event id, target id and UUID, hit position, attack direction, two flags and a visual seed. The
 * compact constructor runs on both sides, so decode throws on a bad payload instead of yielding a
 * record. encode and decode must list the fields in the same order. handle ignores packets not
 * arriving client-bound, and otherwise posts the visual event on the client's main thread.
 */
package com.renvivel.goeticlegacy.network.nihilsword;

import com.renvivel.goeticlegacy.api.event.NihilSwordHitVisualEvent;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client receipt of one Nihil sword hit. The client only turns it into a
 * NihilSwordHitVisualEvent and changes no game state.
 */
public record PacketNihilSwordHit(
		ResourceLocation dimension,
		UUID eventId,
		int targetId,
		UUID targetUuid,
		Vec3 hitPosition,
		Vec3 attackDirection,
		boolean critical,
		boolean ranged,
		int visualSeed) {
	public PacketNihilSwordHit {
		// Both vectors pass only when m_82556_ returns a finite value; a throw here also aborts
		// decode.
		if (dimension == null || eventId == null || targetUuid == null
				|| hitPosition == null || attackDirection == null
				|| !Double.isFinite(hitPosition.m_82556_())
				|| !Double.isFinite(attackDirection.m_82556_())) {
			throw new IllegalArgumentException("Invalid Nihil sword visual receipt");
		}
	}

	public static void encode(PacketNihilSwordHit msg, FriendlyByteBuf buf) {
		buf.m_130085_(msg.dimension);
		buf.m_130077_(msg.eventId);
		buf.m_130130_(msg.targetId);
		buf.m_130077_(msg.targetUuid);
		buf.writeDouble(msg.hitPosition.f_82479_);
		buf.writeDouble(msg.hitPosition.f_82480_);
		buf.writeDouble(msg.hitPosition.f_82481_);
		buf.writeDouble(msg.attackDirection.f_82479_);
		buf.writeDouble(msg.attackDirection.f_82480_);
		buf.writeDouble(msg.attackDirection.f_82481_);
		buf.writeBoolean(msg.critical);
		buf.writeBoolean(msg.ranged);
		buf.writeInt(msg.visualSeed);
	}

	public static PacketNihilSwordHit decode(FriendlyByteBuf buf) {
		// Java evaluates arguments left to right, so each read lands in the field encode wrote at
		// that position, and each vector gets its x, then y, then z.
		return new PacketNihilSwordHit(
				buf.m_130281_(),
				buf.m_130259_(),
				buf.m_130242_(),
				buf.m_130259_(),
				new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
				new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
				buf.readBoolean(),
				buf.readBoolean(),
				buf.readInt());
	}

	public static void handle(PacketNihilSwordHit msg, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context ctx = contextSupplier.get();
		// A packet arriving in any other direction is dropped without being marked handled.
		if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
			return;
		}
		ctx.enqueueWork(() -> MinecraftForge.EVENT_BUS.post(
				new NihilSwordHitVisualEvent(msg)
		));
		ctx.setPacketHandled(true);
	}
}

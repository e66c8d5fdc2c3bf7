/*
 * Server-to-client projection of one lantern soul's visual state for a receipt, tagged with a
 * mode: activate, resume, stop, capture or recall. The compact constructor bounds every number it
 * gets, so a malformed packet fails while decode builds the record. On the wire the fields come in
 * a fixed sequence, and a boolean presence flag comes before each nullable part: the source type,
 * the appearance, and the appearance's ambient sound. handle passes client-bound packets to
 * ClientDistUtil.lanternSoulVisual on the main thread.
 */
package com.renvivel.goeticlegacy.network.lantern;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulAmbient;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulKind;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulVfxAppearance;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketLanternSoulVisual(Mode mode, UUID receipt, UUID player, UUID vessel, ResourceLocation dimension, ResourceLocation kind, long startedAt, long sampledAt, int remaining, Vec3 origin, float yaw, @Nullable ResourceLocation sourceType, @Nullable LanternSoulVfxAppearance appearance) {
    public enum Mode { ACTIVATE, RESUME, STOP, CAPTURE, RECALL }
    public PacketLanternSoulVisual {
        // remaining must lie in 0..2400, so 2400 passes and 2401 throws. origin must pass finite,
        // and yaw must be a finite float. kind is re-parsed from its string form by
        // LanternSoulKind.parse and must give a result.
        if (remaining < 0 || remaining > 2400 || !finite(origin) || !Float.isFinite(yaw) || LanternSoulKind.parse(kind.toString()).isEmpty())
            throw new IllegalArgumentException("Invalid soul visual projection");
        // A present appearance needs a position that passes finite, finite angles, width and
        // height each above 0 and at most 64, and a pose index inside Pose.values(); a width of
        // 0.0 or 64.5 fails while 64.0 passes.
        if (appearance != null && (!finite(appearance.position()) || !Float.isFinite(appearance.yaw()) || !Float.isFinite(appearance.bodyYaw()) || !Float.isFinite(appearance.headYaw()) || !Float.isFinite(appearance.pitch()) || !Float.isFinite(appearance.width()) || !Float.isFinite(appearance.height()) || appearance.width() <= 0.0F || appearance.width() > 64.0F || appearance.height() <= 0.0F || appearance.height() > 64.0F || appearance.pose() < 0 || appearance.pose() >= Pose.values().length))
            throw new IllegalArgumentException("Invalid soul visual appearance");
    }
    public static void encode(final PacketLanternSoulVisual packet, final FriendlyByteBuf buffer) {
        // The source type follows its own flag and is written only when non-null, matching the
        // conditional read in decode.
        buffer.m_130068_(packet.mode); buffer.m_130077_(packet.receipt); buffer.m_130077_(packet.player); buffer.m_130077_(packet.vessel); buffer.m_130085_(packet.dimension); buffer.m_130085_(packet.kind); buffer.writeLong(packet.startedAt); buffer.writeLong(packet.sampledAt); buffer.m_130130_(packet.remaining); vector(buffer, packet.origin); buffer.writeFloat(packet.yaw); buffer.writeBoolean(packet.sourceType != null); if (packet.sourceType != null) buffer.m_130085_(packet.sourceType);
        // The appearance fields follow in the order decode passes them to the
        // LanternSoulVfxAppearance constructor, ending with the baby flag and then the ambient
        // block.
        buffer.writeBoolean(packet.appearance != null); if (packet.appearance != null) {
            final var appearance = packet.appearance; buffer.m_130085_(appearance.type()); buffer.m_130077_(appearance.entity()); vector(buffer, appearance.position()); buffer.writeFloat(appearance.yaw()); buffer.writeFloat(appearance.bodyYaw()); buffer.writeFloat(appearance.headYaw()); buffer.writeFloat(appearance.pitch()); buffer.writeFloat(appearance.width()); buffer.writeFloat(appearance.height()); buffer.m_130130_(appearance.pose()); buffer.writeBoolean(appearance.baby());
            // The sound event goes out through its string form with the limit 256, which matches
            // the 256 used when ambient reads it back; category, volume and pitch follow.
            buffer.writeBoolean(appearance.ambient() != null); if (appearance.ambient() != null) { final var sound = appearance.ambient(); buffer.m_130072_(sound.event().toString(), 256); buffer.m_130068_(sound.category()); buffer.writeFloat(sound.volume()); buffer.writeFloat(sound.pitch()); }
        }
    }
    public static PacketLanternSoulVisual decode(final FriendlyByteBuf buffer) {
        // Left-to-right argument evaluation makes the nested constructor read appearance fields in
        // exactly the order encode wrote them, with ambient(buffer) last because the ambient block
        // comes after the baby flag.
        final var mode = buffer.m_130066_(Mode.class); final var receipt = buffer.m_130259_(); final var player = buffer.m_130259_(); final var vessel = buffer.m_130259_(); final var dimension = buffer.m_130281_(); final var kind = buffer.m_130281_(); final long started = buffer.readLong(); final long sampled = buffer.readLong(); final int remaining = buffer.m_130242_(); final var origin = vector(buffer); final float yaw = buffer.readFloat(); final ResourceLocation type = buffer.readBoolean() ? buffer.m_130281_() : null; final LanternSoulVfxAppearance appearance = buffer.readBoolean() ? new LanternSoulVfxAppearance(buffer.m_130281_(), buffer.m_130259_(), vector(buffer), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.m_130242_(), buffer.readBoolean(), ambient(buffer)) : null;
        return new PacketLanternSoulVisual(mode, receipt, player, vessel, dimension, kind, started, sampled, remaining, origin, yaw, type, appearance);
    }
    /**
     * When the flag is set, this reads the event string, category, volume and pitch; a string that
     * is not a valid resource location makes the ResourceLocation constructor throw.
     */
    private static @Nullable LanternSoulAmbient ambient(final FriendlyByteBuf buffer) { return buffer.readBoolean() ? new LanternSoulAmbient(new ResourceLocation(buffer.m_130136_(256)), buffer.m_130066_(SoundSource.class), buffer.readFloat(), buffer.readFloat()) : null; }
    // Coordinates must be finite and within the world coordinate range
    private static boolean finite(final Vec3 vector) { return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_) && Math.abs(vector.f_82479_) <= 32_000_000 && Math.abs(vector.f_82480_) <= 32_000_000 && Math.abs(vector.f_82481_) <= 32_000_000; }
    private static void vector(final FriendlyByteBuf buffer, final Vec3 vector) { buffer.writeDouble(vector.f_82479_); buffer.writeDouble(vector.f_82480_); buffer.writeDouble(vector.f_82481_); }
    /**
     * Reads with no checks of its own; the constructor's finite test on origin and on the
     * appearance position rejects bad values once decode builds the record.
     */
    private static Vec3 vector(final FriendlyByteBuf buffer) { return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()); }
    public static void handle(final PacketLanternSoulVisual packet, final Supplier<NetworkEvent.Context> supplier) {
        // Packets in any other direction are marked handled and dropped without queued work.
        final var context = supplier.get(); if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) { context.setPacketHandled(true); return; }
        context.enqueueWork(() -> { if (FMLEnvironment.dist.isClient()) ClientDistUtil.lanternSoulVisual(packet); }); context.setPacketHandled(true);
    }
}

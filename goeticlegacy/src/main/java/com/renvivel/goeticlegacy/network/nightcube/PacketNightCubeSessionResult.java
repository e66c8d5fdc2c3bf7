/*
 * Carries the server's reply for a night cube session to one player's client. It holds ids, status
 * flags, two int arrays, up to 60 item stacks, equipped entry strings, and up to 256 available
 * entries that each carry an icon and a type. encode and decode walk the fields in one fixed order
 * and must stay in step. boundedCount checks each count on both sides, so an oversize array fails
 * with IllegalArgumentException rather than being cut. handle queues the client callback, and both
 * send overloads target a single ServerPlayer.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The three available arrays are parallel by index. Only availableEntries sets their count;
 * shorter availableIcons or availableTypes arrays are padded during encode.
 */
public record PacketNightCubeSessionResult(UUID sessionId, long requestId, boolean success, int revision, int page,
                                           int messageId, int[] effective, int[] permanent, int errorCode,
                                           boolean permanentlyFull,
                                           ItemStack[] contents,
                                           String[] equippedEntries, String[] availableEntries,
                                           ItemStack[] availableIcons, int[] availableTypes) {

    /**
     * Short form for replies that carry no entry lists: permanentlyFull is false and all four list
     * arrays are empty, so encode writes zero counts for them.
     */
    public PacketNightCubeSessionResult(UUID sessionId, long requestId, boolean success, int revision, int page, int messageId,
                                        int[] effective, int[] permanent, int errorCode, ItemStack[] contents) {
        this(sessionId, requestId, success, revision, page, messageId, effective, permanent, errorCode, false, contents,
                new String[0], new String[0], new ItemStack[0], new int[0]);
    }

    /**
     * Same as the canonical form except that permanentlyFull is fixed to false.
     */
    public PacketNightCubeSessionResult(UUID sessionId, long requestId, boolean success, int revision, int page, int messageId,
                                        int[] effective, int[] permanent, int errorCode, ItemStack[] contents,
                                        String[] equippedEntries, String[] availableEntries, ItemStack[] availableIcons,
                                        int[] availableTypes) {
        this(sessionId, requestId, success, revision, page, messageId, effective, permanent, errorCode, false, contents,
                equippedEntries, availableEntries, availableIcons, availableTypes);
    }

    public static void encode(PacketNightCubeSessionResult msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
        buf.writeLong(msg.requestId);
        buf.writeBoolean(msg.success);
        buf.m_130130_(msg.revision);
        buf.m_130130_(msg.page);
        buf.m_130130_(msg.messageId);
        buf.m_130089_(msg.effective);
        buf.m_130089_(msg.permanent);
        buf.m_130130_(msg.errorCode);
        buf.writeBoolean(msg.permanentlyFull);
        // A null contents array counts as zero. More than 60 stacks throws here: 61 gives
        // "contents count out of bounds: 61", and nothing is sent.
        int count = boundedCount(msg.contents() == null ? 0 : msg.contents().length, 60, "contents");
        buf.m_130130_(count);
        // A one-element array, so every checkStack call in this packet gets the same state, across
        // this loop and the icon loop below; decode builds its own the same way.
        int[] nbtBudget = new int[]{0};
        for (int i = 0; i < count; i++) {
            ItemStack stack = msg.contents()[i];
            NightCubePacketBounds.checkStack(stack, nbtBudget);
            // A null slot goes out as the fallback stack, so the client never gets null in
            // contents.
            buf.m_130055_(stack == null ? ItemStack.f_41583_ : stack);
        }
        writeStrings(buf, msg.equippedEntries(), 60);
        // The count comes from availableEntries alone; icons and types are looked up per index and
        // may be shorter or null.
        int available = boundedCount(msg.availableEntries() == null ? 0 : msg.availableEntries().length, 256, "available");
        buf.m_130130_(available);
        for (int i = 0; i < available; i++) {
            // A null entry is sent as an empty string, so the client sees "" where the server had
            // null.
            buf.m_130072_(msg.availableEntries()[i] == null ? "" : msg.availableEntries()[i], 256);
            // Example: three entries, one icon and no types send icon 0, then the fallback stack
            // twice, and type -1 for all three.
            ItemStack icon = msg.availableIcons() != null && i < msg.availableIcons().length
                    ? msg.availableIcons()[i] : ItemStack.f_41583_;
            NightCubePacketBounds.checkStack(icon, nbtBudget);
            buf.m_130055_(icon == null ? ItemStack.f_41583_ : icon);
            buf.m_130130_(msg.availableTypes() != null && i < msg.availableTypes().length
                    ? msg.availableTypes()[i] : -1);
        }
    }

    public static PacketNightCubeSessionResult decode(FriendlyByteBuf buf) {
        // Reads exactly the field order encode writes; any change on one side must be mirrored on
        // the other.
        UUID sessionId = buf.m_130259_();
        long requestId = buf.readLong();
        boolean success = buf.readBoolean();
        int revision = buf.m_130242_();
        int page = buf.m_130242_();
        int messageId = buf.m_130242_();
        int[] effective = buf.m_130116_(60);
        int[] permanent = buf.m_130116_(60);
        int errorCode = buf.m_130242_();
        boolean permanentlyFull = buf.readBoolean();
        // The count is checked again on receipt, so a stream that claims more than 60 contents
        // throws before any array is allocated.
        int count = readBoundedCount(buf, 60, "contents");
        ItemStack[] contents = new ItemStack[count];
        // A fresh budget for this packet, passed on to readAvailableEntries so the icons share it
        // with the contents.
        int[] nbtBudget = new int[]{0};
        for (int i = 0; i < count; i++) {
            contents[i] = buf.m_130267_();
            NightCubePacketBounds.checkStack(contents[i], nbtBudget);
        }
        String[] equipped = readStrings(buf, 60);
        AvailableProjection available = readAvailableEntries(buf, nbtBudget);
        return new PacketNightCubeSessionResult(sessionId, requestId, success, revision, page, messageId, effective,
                permanent, errorCode, permanentlyFull, contents, equipped, available.ids(), available.icons(),
                available.types());
    }

    public static void handle(PacketNightCubeSessionResult msg, Supplier<NetworkEvent.Context> context) {
        // enqueueWork defers the client handler to the main thread, and the packet is marked
        // handled at once so Forge treats it as consumed.
        context.get().enqueueWork(() -> ClientDistUtil.handleNightCubeSessionResult(msg));
        context.get().setPacketHandled(true);
    }

    /**
     * Builds and sends in one call; unlike the short constructors, this form sets permanentlyFull
     * explicitly.
     */
    public static void send(ServerPlayer player, UUID sessionId, long requestId, boolean success, int revision, int page, int messageId,
                            int[] effective, int[] permanent, int errorCode, boolean permanentlyFull,
                            ItemStack[] contents,
                            String[] equippedEntries, String[] availableEntries, ItemStack[] availableIcons,
                            int[] availableTypes) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketNightCubeSessionResult(sessionId, requestId, success, revision, page, messageId, effective,
                        permanent, errorCode, permanentlyFull, contents, equippedEntries, availableEntries,
                        availableIcons, availableTypes));
    }

    /**
     * Sends a packet that is already built, with no further checks beyond those encode makes.
     */
    public static void send(ServerPlayer player, PacketNightCubeSessionResult packet) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Writes a count, then each string capped at 256; a null array becomes a zero count and null
     * elements become empty strings.
     */
    private static void writeStrings(FriendlyByteBuf buf, String[] values, int max) {
        int count = boundedCount(values == null ? 0 : values.length, max, "strings");
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) buf.m_130072_(values[i] == null ? "" : values[i], 256);
    }

    /**
     * Mirrors writeStrings; the max passed here must match the writer's cap, or valid packets
     * throw.
     */
    private static String[] readStrings(FriendlyByteBuf buf, int max) {
        int count = readBoundedCount(buf, max, "strings");
        String[] values = new String[count];
        for (int i = 0; i < count; i++) values[i] = buf.m_130136_(256);
        return values;
    }

    /**
     * Reads each (id, icon, type) triple in the interleaved order encode writes it and splits the
     * triples into three arrays of equal length.
     */
    private static AvailableProjection readAvailableEntries(FriendlyByteBuf buf, int[] nbtBudget) {
        int count = readBoundedCount(buf, 256, "available");
        String[] ids = new String[count];
        ItemStack[] icons = new ItemStack[count];
        int[] types = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = buf.m_130136_(256);
            icons[i] = buf.m_130267_();
            NightCubePacketBounds.checkStack(icons[i], nbtBudget);
            types[i] = buf.m_130242_();
        }
        return new AvailableProjection(ids, icons, types);
    }

    private record AvailableProjection(String[] ids, ItemStack[] icons, int[] types) {
    }

    /**
     * Shared range check: values from 0 to max inclusive return unchanged and anything else throws
     * with the label, for example -1 for "strings".
     */
    private static int boundedCount(int count, int max, String label) {
        if (count < 0 || count > max)
            throw new IllegalArgumentException(label + " count out of bounds: " + count);
        return count;
    }

    private static int readBoundedCount(FriendlyByteBuf buf, int max, String label) {
        return boundedCount(buf.m_130242_(), max, label);
    }
}

/*
 * Sends one player the state needed to open a NightCube session on the client: slot location,
 * capacity, effective and permanent slot arrays, page, revision, contents, and the equipped and
 * available entries. encode and decode mirror each other field for field. boundedCount checks
 * every list length against a fixed limit on both sides. One NBT budget runs across all contents
 * stacks and available icons, so their NBT together stays within the NightCubePacketBounds total.
 * handle queues ClientDistUtil.openNightCubeSession.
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

public record PacketNightCubeSessionOpen(
    UUID sessionId,
    boolean curio,
    int inventorySlot,
    int capacity,
    int[] effective,
    int[] permanent,
    int page,
    int revision,
    boolean permanentlyFull,
    ItemStack[] contents,
    String[] equippedEntries,
    String[] availableEntries,
    ItemStack[] availableIcons,
    int[] availableTypes) {

    public PacketNightCubeSessionOpen(
        UUID sessionId, boolean curio, int inventorySlot, int capacity, int[] effective, int[] permanent,
        int page, int revision, ItemStack[] contents) {
        // The shorter form sends no entries, icons or types and sets permanentlyFull to false.
        this(sessionId, curio, inventorySlot, capacity, effective, permanent, page, revision, false, contents,
            new String[0], new String[0], new ItemStack[0], new int[0]);
    }

    public static void encode(PacketNightCubeSessionOpen msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
        buf.writeBoolean(msg.curio);
        buf.m_130130_(msg.inventorySlot);
        buf.m_130130_(msg.capacity);
        buf.m_130089_(msg.effective);
        buf.m_130089_(msg.permanent);
        buf.m_130130_(msg.page);
        buf.m_130130_(msg.revision);
        buf.writeBoolean(msg.permanentlyFull);
        // Up to 60 contents are allowed; a null array is sent as a count of 0, and a longer array
        // throws rather than being cut short.
        int count = boundedCount(msg.contents() == null ? 0 : msg.contents().length, 60, "contents");
        buf.m_130130_(count);
        // This budget keeps running through the icons below, so contents and icons share 1,048,576
        // NBT bytes.
        int[] nbtBudget = new int[] {0};
        for (int i = 0; i < count; i++) {
            ItemStack stack = msg.contents()[i];
            NightCubePacketBounds.checkStack(stack, nbtBudget);
            // Null elements are written as ItemStack.f_41583_ once checkStack has passed over
            // them.
            buf.m_130055_(stack == null ? ItemStack.f_41583_ : stack);
        }
        writeStrings(buf, msg.equippedEntries(), 60);
        int available = boundedCount(msg.availableEntries() == null ? 0 : msg.availableEntries().length, 256, "available");
        buf.m_130130_(available);
        for (int i = 0; i < available; i++) {
            buf.m_130072_(msg.availableEntries()[i] == null ? "" : msg.availableEntries()[i], 256);
            // Icons and types run parallel to availableEntries and may be shorter; with three
            // entries and one icon, entries 1 and 2 get ItemStack.f_41583_ and type -1.
            ItemStack icon = msg.availableIcons() != null && i < msg.availableIcons().length ? msg.availableIcons()[i] : ItemStack.f_41583_;
            NightCubePacketBounds.checkStack(icon, nbtBudget);
            buf.m_130055_(icon == null ? ItemStack.f_41583_ : icon);
            buf.m_130130_(msg.availableTypes() != null && i < msg.availableTypes().length ? msg.availableTypes()[i] : -1);
        }
    }

    public static PacketNightCubeSessionOpen decode(FriendlyByteBuf buf) {
        UUID sessionId = buf.m_130259_();
        boolean curio = buf.readBoolean();
        int inventorySlot = buf.m_130242_();
        int capacity = buf.m_130242_();
        int[] effective = buf.m_130116_(60);
        int[] permanent = buf.m_130116_(60);
        int page = buf.m_130242_();
        int revision = buf.m_130242_();
        boolean permanentlyFull = buf.readBoolean();
        // The count is checked before the arrays are allocated, so a large or negative count
        // throws instead of allocating.
        int count = readBoundedCount(buf, 60, "contents");
        ItemStack[] contents = new ItemStack[count];
        int[] nbtBudget = new int[] {0};
        for (int i = 0; i < count; i++) {
            contents[i] = buf.m_130267_();
            // Each stack is checked as soon as it is read, against the same running budget that
            // encode used.
            NightCubePacketBounds.checkStack(contents[i], nbtBudget);
        }
        String[] equipped = readStrings(buf, 60);
        int available = readBoundedCount(buf, 256, "available");
        String[] availableEntries = new String[available];
        ItemStack[] availableIcons = new ItemStack[available];
        int[] availableTypes = new int[available];
        // Decoded icons and types always match availableEntries in length, unlike the arrays
        // handed to encode.
        for (int i = 0; i < available; i++) {
            availableEntries[i] = buf.m_130136_(256);
            availableIcons[i] = buf.m_130267_();
            NightCubePacketBounds.checkStack(availableIcons[i], nbtBudget);
            availableTypes[i] = buf.m_130242_();
        }
        return new PacketNightCubeSessionOpen(sessionId, curio, inventorySlot, capacity, effective, permanent,
            page, revision, permanentlyFull, contents, equipped, availableEntries, availableIcons, availableTypes);
    }

    public static void handle(PacketNightCubeSessionOpen msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientDistUtil.openNightCubeSession(msg));
        ctx.get().setPacketHandled(true);
    }

    public static void send(ServerPlayer player, UUID sessionId, boolean curio, int inventorySlot, int capacity,
                            int[] effective, int[] permanent, int page, int revision, boolean permanentlyFull,
                            ItemStack[] contents, String[] equippedEntries, String[] availableEntries,
                            ItemStack[] availableIcons, int[] availableTypes) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
            new PacketNightCubeSessionOpen(sessionId, curio, inventorySlot, capacity, effective, permanent,
                page, revision, permanentlyFull, contents, equippedEntries, availableEntries, availableIcons, availableTypes));
    }

    /**
     * Writes the count, then each string capped at 256 with null elements written as ""; more than
     * max values throws.
     */
    private static void writeStrings(FriendlyByteBuf buf, String[] values, int max) {
        int count = boundedCount(values == null ? 0 : values.length, max, "strings");
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) buf.m_130072_(values[i] == null ? "" : values[i], 256);
    }

    private static String[] readStrings(FriendlyByteBuf buf, int max) {
        int count = readBoundedCount(buf, max, "strings");
        String[] values = new String[count];
        for (int i = 0; i < count; i++) values[i] = buf.m_130136_(256);
        return values;
    }

    /**
     * Rejects counts below 0 or above max; with max 60, counts 0 to 60 pass and 61 throws with the
     * label in the message.
     */
    private static int boundedCount(int count, int max, String label) {
        if (count < 0 || count > max) throw new IllegalArgumentException(label + " count out of bounds: " + count);
        return count;
    }

    /**
     * Reads the count first, so the bound is checked before any array is sized from it.
     */
    private static int readBoundedCount(FriendlyByteBuf buf, int max, String label) {
        return boundedCount(buf.m_130242_(), max, label);
    }
}

/*
 * Describes a list of catalogue entries that the server sends to a client for one session, each
 * entry holding an id, an icon stack and a type. The compact constructor enforces the same limits
 * that decode applies, so a catalogue fails the same way whether it is built on the server or read
 * from the wire. Send routes the record to one player, and handle passes it to ClientDistUtil on
 * the receiving side's work queue.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketNightCubeCatalogue(UUID sessionId, List<Entry> entries) {

    public static final int MAX_ENTRIES = 256;

    public PacketNightCubeCatalogue {
        Objects.requireNonNull(sessionId);
        // The list is replaced before any checks run, so validation and later reads use the
        // record's own list rather than the caller's.
        entries = List.copyOf(entries);
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("NightCube catalogue exceeds 256 entries");
        }
        HashSet<String> ids = new HashSet<>();
        // One single-element array is shared by every entry, so checkStack can carry a running
        // value across the whole catalogue instead of starting again per icon.
        int[] budget = {0};
        for (Entry entry : entries) {
            // HashSet.add returns false for an id already seen, so two entries with the same id
            // reject the whole catalogue even if their icons differ.
            if (!ids.add(entry.id())) {
                throw new IllegalArgumentException("Duplicate NightCube catalogue entry");
            }
            NightCubePacketBounds.checkStack(entry.icon, budget);
        }
    }

    public static void encode(PacketNightCubeCatalogue msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId());
        buf.m_130130_(msg.entries().size());
        for (var entry : msg.entries()) {
            buf.m_130072_(entry.id(), 256);
            buf.m_130055_(entry.icon);
            buf.m_130130_(entry.type());
        }
    }

    public static PacketNightCubeCatalogue decode(FriendlyByteBuf buf) {
        var sessionId = buf.m_130259_();
        // The count is bounded before the ArrayList is sized, so a corrupt or hostile count cannot
        // drive a large allocation or a long loop.
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("NightCube catalogue count out of bounds");
        }
        var entries = new ArrayList<Entry>(count);
        int[] budget = {0};
        for (int i = 0; i < count; i++) {
            var id = buf.m_130136_(256);
            var icon = buf.m_130267_();
            // Icons are checked as they are read, before the next entry is parsed; the constructor
            // then repeats the check with a fresh budget.
            NightCubePacketBounds.checkStack(icon, budget);
            // Building Entry here applies the id, icon and type rules to each entry during decode.
            entries.add(new Entry(id, icon, buf.m_130242_()));
        }
        return new PacketNightCubeCatalogue(sessionId, entries);
    }

    public static void handle(PacketNightCubeCatalogue msg, Supplier<NetworkEvent.Context> ctx) {
        // The client call is queued rather than run on the network thread; the packet is marked
        // handled right away, whether or not the queued work succeeds.
        ctx.get().enqueueWork(() -> ClientDistUtil.receiveNightCubeCatalogue(msg));
        ctx.get().setPacketHandled(true);
    }

    public static void send(ServerPlayer player, PacketNightCubeCatalogue msg) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public record Entry(String id, ItemStack icon, int type) {

        public Entry {
            // An entry needs an id of at most 256 characters that the ResourceLocation check
            // accepts, a non-null icon that the stack check rejects, and a type of 0, 1 or 2.
            if (id == null || id.length() > 256 || ResourceLocation.m_135820_(id) == null ||
                icon == null || icon.m_41619_() || type < 0 || type > 2) {
                throw new IllegalArgumentException("Invalid NightCube catalogue entry");
            }
            icon = icon.m_41777_();
        }

        @Override
        public ItemStack icon() {
            return icon.m_41777_();
        }
    }
}

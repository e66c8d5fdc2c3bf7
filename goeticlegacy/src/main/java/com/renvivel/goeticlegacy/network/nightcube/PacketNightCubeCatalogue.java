/*
 * Carries a server-to-client catalogue of up to 256 entries, tagged with a session UUID, where
 * each entry is an id, an icon stack and a type from 0 to 2. The record constructor and the Entry
 * constructor validate every entry. While reading, decode repeats the count and stack checks, so
 * bad wire data fails before the message is built. The server calls send for one player, and on
 * receipt handle queues work that passes the message to ClientDistUtil only on the client
 * distribution.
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
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketNightCubeCatalogue(UUID sessionId, List<Entry> entries) {
    public static final int MAX_ENTRIES = 256;

    public PacketNightCubeCatalogue {
        Objects.requireNonNull(sessionId);
        // The list is copied before any check, so the checks and the stored field see the same
        // contents; List.copyOf also throws on a null list or a null element.
        entries = List.copyOf(entries);
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("NightCube catalogue exceeds 256 entries");
        }
        var ids = new HashSet<String>();
        // The same one-element array goes to every checkStack call, so any total checkStack keeps
        // in it carries across the whole catalogue rather than restarting for each stack.
        int[] nbtBytes = {0};
        for (Entry entry : entries) {
            // HashSet.add returns false for an id already seen, so two entries both named "a" make
            // the second add fail and the whole message is rejected.
            if (!ids.add(entry.id())) {
                throw new IllegalArgumentException("Duplicate NightCube catalogue entry");
            }
            NightCubePacketBounds.checkStack(entry.icon, nbtBytes);
        }
    }

    public static void encode(PacketNightCubeCatalogue message, FriendlyByteBuf buffer) {
        // The write order must match decode exactly: session, count, then id, icon and type for
        // each entry.
        buffer.m_130077_(message.sessionId());
        buffer.m_130130_(message.entries().size());
        for (Entry entry : message.entries()) {
            // The 256-character write limit equals the length the Entry constructor allows, so any
            // valid entry fits.
            buffer.m_130072_(entry.id(), 256);
            buffer.m_130055_(entry.icon);
            buffer.m_130130_(entry.type());
        }
    }

    public static PacketNightCubeCatalogue decode(FriendlyByteBuf buffer) {
        UUID session = buffer.m_130259_();
        int count = buffer.m_130242_();
        // The count is checked before the ArrayList is sized, so a forged count such as 1,000,000
        // is refused without a large allocation, and a negative count is refused too.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("NightCube catalogue count out of bounds");
        }
        var entries = new ArrayList<Entry>(count);
        int[] nbtBytes = {0};
        for (int i = 0; i < count; i++) {
            String id = buffer.m_130136_(256);
            ItemStack icon = buffer.m_130267_();
            // Each stack is checked as soon as it is read, so an oversized stack stops decoding
            // before the remaining entries are read.
            NightCubePacketBounds.checkStack(icon, nbtBytes);
            entries.add(new Entry(id, icon, buffer.m_130242_()));
        }
        // The constructor runs again here, so decoded data also gets the duplicate-id check and
        // every Entry rule.
        return new PacketNightCubeCatalogue(session, entries);
    }

    public static void handle(PacketNightCubeCatalogue message, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context packetContext = context.get();
        packetContext.enqueueWork(() -> {
            // The dist check keeps client-only code from being reached when this handler runs on a
            // dedicated server.
            if (FMLEnvironment.dist.isClient()) {
                ClientDistUtil.receiveNightCubeCatalogue(message);
            }
        });
        packetContext.setPacketHandled(true);
    }

    public static void send(ServerPlayer player, PacketNightCubeCatalogue message) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * An entry is valid only with a non-null id of at most 256 characters that
     * ResourceLocation.m_135820_ accepts, a non-null icon for which m_41619_ is false, and a type
     * of 0, 1 or 2.
     */
    public record Entry(String id, ItemStack icon, int type) {
        public Entry {
            if (id == null
                    || id.length() > 256
                    || ResourceLocation.m_135820_(id) == null
                    || icon == null
                    || icon.m_41619_()
                    || type < 0
                    || type > 2) {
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

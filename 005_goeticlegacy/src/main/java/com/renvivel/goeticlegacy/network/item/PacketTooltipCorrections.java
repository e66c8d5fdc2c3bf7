/*
 * Carries a per-player snapshot of tooltip corrections from the server to the client. The snapshot
 * holds a set of corrected item ids, an armor flag, an optional generic vessel with its corrected
 * flag, and two lantern-vessel sets. The compact constructor validates every instance, so decode's
 * own count and duplicate checks run first and the constructor's rules then run on what arrives.
 * encode and decode must keep the same field order. handle hands client-bound packets to
 * ClientDistUtil on the main thread.
 */
package com.renvivel.goeticlegacy.network.item;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.item.tooltip.TooltipCorrectionSync;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketTooltipCorrections(UUID player, ResourceLocation dimension,
        Set<ResourceLocation> corrected, boolean issuedArmor, UUID genericVessel, boolean genericCorrected,
        Set<UUID> lanternVessels, Set<UUID> correctedLanternVessels) {
    /**
     * Upper bound on corrected item ids. The constructor and decode both check it, so an oversized
     * set fails on either side of the connection.
     */
    private static final int LIMIT = 18;
    /**
     * Upper bound for each lantern-vessel set, checked in the constructor and again on each count
     * read in decode.
     */
    public static final int MAX_LANTERN_VESSELS = 256;

    /**
     * Legacy form with no generic vessel and empty lantern sets. It passes genericCorrected false,
     * so the null-vessel rule cannot trip here.
     */
    public PacketTooltipCorrections(UUID player, ResourceLocation dimension,
            Set<ResourceLocation> corrected, boolean issuedArmor) {
        this(player, dimension, corrected, issuedArmor, null, false, Set.of(), Set.of());
    }

    public PacketTooltipCorrections(UUID player, ResourceLocation dimension,
            Set<ResourceLocation> corrected, boolean issuedArmor, UUID genericVessel, boolean genericCorrected) {
        this(player, dimension, corrected, issuedArmor, genericVessel, genericCorrected, Set.of(), Set.of());
    }

    /**
     * Set.copyOf makes the stored sets unmodifiable and throws on null sets or null elements, so
     * callers' later edits do not leak in.
     */
    public PacketTooltipCorrections {
        corrected = Set.copyOf(corrected);
        lanternVessels = Set.copyOf(lanternVessels);
        correctedLanternVessels = Set.copyOf(correctedLanternVessels);
        // Example: a null genericVessel with genericCorrected true is rejected. So is
        // lanternVessels {A} with correctedLanternVessels {A, B}, because the corrected set must
        // be a subset.
        if (genericVessel == null && genericCorrected || player == null || dimension == null
                || corrected.size() > LIMIT || lanternVessels.size() > MAX_LANTERN_VESSELS
                || correctedLanternVessels.size() > MAX_LANTERN_VESSELS
                || !lanternVessels.containsAll(correctedLanternVessels)
                || corrected.stream().anyMatch(item -> !TooltipCorrectionSync.supported(item)))
            throw new IllegalArgumentException("Invalid tooltip correction projection");
    }

    public static void encode(PacketTooltipCorrections value, FriendlyByteBuf buffer) {
        buffer.m_130077_(value.player());
        buffer.m_130085_(value.dimension());
        buffer.m_130130_(value.corrected().size());
        for (ResourceLocation item : value.corrected())
            buffer.m_130085_(item);
        buffer.writeBoolean(value.issuedArmor());
        // A presence flag precedes the optional vessel. The corrected flag is written only when a
        // vessel exists, matching decode's conditional read.
        buffer.writeBoolean(value.genericVessel() != null);
        if (value.genericVessel() != null) {
            buffer.m_130077_(value.genericVessel());
            buffer.writeBoolean(value.genericCorrected());
        }
        // Lantern sets are written as a count followed by the entries, and the counts are bounded
        // again on read.
        buffer.m_130130_(value.lanternVessels().size());
        for (UUID vessel : value.lanternVessels())
            buffer.m_130077_(vessel);
        buffer.m_130130_(value.correctedLanternVessels().size());
        for (UUID vessel : value.correctedLanternVessels())
            buffer.m_130077_(vessel);
    }

    /**
     * Reads fields in exactly the order encode writes them. Any mismatch shifts every later read.
     */
    public static PacketTooltipCorrections decode(FriendlyByteBuf buffer) {
        UUID player = buffer.m_130259_();
        ResourceLocation dimension = buffer.m_130281_();
        int size = buffer.m_130242_();
        // The count is rejected before the loop, so a hostile size never drives more than LIMIT
        // reads.
        if (size < 0 || size > LIMIT)
            throw new IllegalArgumentException("Invalid tooltip correction count");
        Set<ResourceLocation> corrected = new HashSet<>();
        for (int index = 0; index < size; index++) {
            ResourceLocation item = buffer.m_130281_();
            // HashSet.add returns false on a repeat, so a duplicate id fails instead of silently
            // shrinking the set.
            if (!corrected.add(item))
                throw new IllegalArgumentException("Duplicate tooltip correction");
        }
        boolean armor = buffer.readBoolean();
        UUID vessel = null;
        boolean vesselLinked = buffer.readBoolean();
        if (vesselLinked) vessel = buffer.m_130259_();
        // Short-circuit keeps the corrected flag unread when no vessel was sent, mirroring encode.
        boolean vesselCorrected = vessel != null && buffer.readBoolean();
        int vessels = buffer.m_130242_();
        if (vessels < 0 || vessels > MAX_LANTERN_VESSELS)
            throw new IllegalArgumentException("Invalid lantern vessel count");
        Set<UUID> lanternVessels = new HashSet<>();
        for (int index = 0; index < vessels; index++)
            if (!lanternVessels.add(buffer.m_130259_()))
                throw new IllegalArgumentException("Duplicate lantern vessel");
        int correctedVessels = buffer.m_130242_();
        if (correctedVessels < 0 || correctedVessels > MAX_LANTERN_VESSELS)
            throw new IllegalArgumentException("Invalid corrected lantern vessel count");
        Set<UUID> correctedLanternVessels = new HashSet<>();
        for (int index = 0; index < correctedVessels; index++)
            if (!correctedLanternVessels.add(buffer.m_130259_()))
                throw new IllegalArgumentException("Duplicate corrected lantern vessel");
        // Going through the canonical constructor applies the subset and supported-item rules to
        // received data too.
        return new PacketTooltipCorrections(player, dimension, corrected, armor, vessel, vesselCorrected,
                lanternVessels, correctedLanternVessels);
    }

    public static void handle(PacketTooltipCorrections value, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Only client-bound packets are acted on. The packet is still marked handled in either
        // direction.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT)
            context.enqueueWork(() -> {
                // The dist check keeps ClientDistUtil from being invoked outside a client.
                if (FMLEnvironment.dist.isClient()) ClientDistUtil.receiveTooltipCorrections(value);
            });
        context.setPacketHandled(true);
    }
}

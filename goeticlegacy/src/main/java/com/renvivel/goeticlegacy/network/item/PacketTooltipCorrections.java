/*
 * Syncs a player's tooltip corrections for one dimension to the client. The contents are corrected
 * item ids, an issued-armor flag, an optional generic vessel with its corrected flag, and two
 * lantern vessel sets. The canonical constructor copies the sets and throws
 * IllegalArgumentException on any broken rule, so the encoding side and decode both pass the same
 * checks. decode also rejects bad counts and duplicates while reading. handle forwards the packet
 * to ClientDistUtil only on the client.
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

public record PacketTooltipCorrections(
        UUID player,
        ResourceLocation dimension,
        Set<ResourceLocation> corrected,
        boolean issuedArmor,
        UUID genericVessel,
        boolean genericCorrected,
        Set<UUID> lanternVessels,
        Set<UUID> correctedLanternVessels) {
    /**
     * Matches the 19-entry cap used in decode, so a set that passes the constructor always
     * decodes.
     */
    private static final int LIMIT = 19;
    public static final int MAX_LANTERN_VESSELS = 256;

    public PacketTooltipCorrections(UUID player, ResourceLocation dimension,
            Set<ResourceLocation> corrected, boolean issuedArmor) {
        // These shorter forms pass a null generic vessel and empty lantern sets, which the
        // constructor accepts as long as genericCorrected is false.
        this(player, dimension, corrected, issuedArmor, null, false, Set.of(), Set.of());
    }

    public PacketTooltipCorrections(UUID player, ResourceLocation dimension,
            Set<ResourceLocation> corrected, boolean issuedArmor, UUID genericVessel, boolean genericCorrected) {
        this(player, dimension, corrected, issuedArmor, genericVessel, genericCorrected, Set.of(), Set.of());
    }

    public PacketTooltipCorrections {
        // Set.copyOf gives unmodifiable sets and throws NullPointerException when a set or any
        // element is null, before the checks below run.
        corrected = Set.copyOf(corrected);
        lanternVessels = Set.copyOf(lanternVessels);
        correctedLanternVessels = Set.copyOf(correctedLanternVessels);
        // && binds tighter than ||, so the first test is (genericVessel == null &&
        // genericCorrected). A corrected flag without a vessel fails. Every corrected lantern must
        // also be among lanternVessels, and every corrected id must be supported by
        // TooltipCorrectionSync.
        if (genericVessel == null && genericCorrected
                || player == null || dimension == null || corrected.size() > LIMIT
                || lanternVessels.size() > MAX_LANTERN_VESSELS
                || correctedLanternVessels.size() > MAX_LANTERN_VESSELS
                || !lanternVessels.containsAll(correctedLanternVessels)
                || corrected.stream().anyMatch(item -> !TooltipCorrectionSync.supported(item))) {
            throw new IllegalArgumentException("Invalid tooltip correction projection");
        }
    }

    public static void encode(PacketTooltipCorrections value, FriendlyByteBuf buffer) {
        buffer.m_130077_(value.player());
        buffer.m_130085_(value.dimension());
        buffer.m_130130_(value.corrected().size());
        for (var item : value.corrected()) {
            buffer.m_130085_(item);
        }
        buffer.writeBoolean(value.issuedArmor());
        // The presence boolean lets decode tell whether a UUID and its corrected flag follow.
        buffer.writeBoolean(value.genericVessel() != null);
        if (value.genericVessel() != null) {
            buffer.m_130077_(value.genericVessel());
            buffer.writeBoolean(value.genericCorrected());
        }
        buffer.m_130130_(value.lanternVessels().size());
        for (var vessel : value.lanternVessels()) {
            buffer.m_130077_(vessel);
        }
        buffer.m_130130_(value.correctedLanternVessels().size());
        for (var vessel : value.correctedLanternVessels()) {
            buffer.m_130077_(vessel);
        }
    }

    public static PacketTooltipCorrections decode(FriendlyByteBuf buffer) {
        var player = buffer.m_130259_();
        var dimension = buffer.m_130281_();
        // The count is bounded before the loop, so a bad count fails before any item is read.
        int size = buffer.m_130242_();
        if (size < 0 || size > LIMIT) {
            throw new IllegalArgumentException("Invalid tooltip correction count");
        }
        var corrected = new HashSet<ResourceLocation>();
        for (int i = 0; i < size; i++) {
            var item = buffer.m_130281_();
            // Duplicates are rejected here because Set.copyOf in the constructor would otherwise
            // collapse them silently.
            if (!corrected.add(item)) {
                throw new IllegalArgumentException("Duplicate tooltip correction");
            }
        }
        boolean issuedArmor = buffer.readBoolean();
        var vessel = buffer.readBoolean() ? buffer.m_130259_() : null;
        // Short-circuiting reads the corrected flag only when a vessel was present, matching the
        // conditional write in encode.
        boolean genericCorrected = vessel != null && buffer.readBoolean();
        int lanternSize = buffer.m_130242_();
        if (lanternSize < 0 || lanternSize > MAX_LANTERN_VESSELS) {
            throw new IllegalArgumentException("Invalid lantern vessel count");
        }
        var lanterns = new HashSet<UUID>();
        for (int i = 0; i < lanternSize; i++) {
            if (!lanterns.add(buffer.m_130259_())) {
                throw new IllegalArgumentException("Duplicate lantern vessel");
            }
        }
        int correctedLanternSize = buffer.m_130242_();
        if (correctedLanternSize < 0 || correctedLanternSize > MAX_LANTERN_VESSELS) {
            throw new IllegalArgumentException("Invalid corrected lantern vessel count");
        }
        var correctedLanterns = new HashSet<UUID>();
        for (int i = 0; i < correctedLanternSize; i++) {
            if (!correctedLanterns.add(buffer.m_130259_())) {
                throw new IllegalArgumentException("Duplicate corrected lantern vessel");
            }
        }
        // The constructor re-runs the cross-field checks, so a decoded payload whose corrected
        // lanterns are not all among the lanterns still throws here.
        return new PacketTooltipCorrections(player, dimension, corrected, issuedArmor, vessel, genericCorrected,
                lanterns, correctedLanterns);
    }

    public static void handle(PacketTooltipCorrections value, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> {
                // The dist check keeps ClientDistUtil from being called outside a client
                // environment.
                if (FMLEnvironment.dist.isClient()) {
                    ClientDistUtil.receiveTooltipCorrections(value);
                }
            });
        }
        context.setPacketHandled(true);
    }
}

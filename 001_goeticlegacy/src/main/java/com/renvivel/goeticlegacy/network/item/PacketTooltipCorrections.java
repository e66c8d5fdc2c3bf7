/*
 * Carries a server-built snapshot of the tooltip corrections that apply to one player in one
 * dimension, with an optional generic vessel, up to two lantern vessels, and the corrected subset
 * of those lantern vessels. The compact constructor copies every set and checks the whole
 * projection, so values built on the server and values decoded from the wire pass the same checks.
 * encode and decode must keep one field order. decode adds its own count and duplicate checks
 * before it builds the record. handle passes a client-bound packet to the client utility on the
 * main thread.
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

public record PacketTooltipCorrections(UUID player, ResourceLocation dimension, Set<ResourceLocation> corrected, boolean issuedArmor, UUID genericVessel, boolean genericCorrected, Set<UUID> lanternVessels, Set<UUID> correctedLanternVessels) {
    /**
     * Largest number of corrected item ids accepted, both in the constructor and before decode
     * reads any id; a declared count of 19 fails before a single id is consumed.
     */
    private static final int LIMIT = 18;
    /**
     * Form for packets with no vessel data: no generic vessel, the generic flag false, and empty
     * lantern sets.
     */
    public PacketTooltipCorrections(final UUID player, final ResourceLocation dimension, final Set<ResourceLocation> corrected, final boolean issuedArmor) {
        this(player, dimension, corrected, issuedArmor, null, false, Set.of(), Set.of());
    }
    /**
     * Form with a generic vessel but no lantern vessels; a null vessel with genericCorrected true
     * still fails the constructor's checks.
     */
    public PacketTooltipCorrections(final UUID player, final ResourceLocation dimension, final Set<ResourceLocation> corrected, final boolean issuedArmor, final UUID genericVessel, final boolean genericCorrected) {
        this(player, dimension, corrected, issuedArmor, genericVessel, genericCorrected, Set.of(), Set.of());
    }
    public PacketTooltipCorrections {
        // Set.copyOf makes unmodifiable copies and throws NullPointerException on a null set or a
        // null element, before any check below runs.
        corrected = Set.copyOf(corrected); lanternVessels = Set.copyOf(lanternVessels); correctedLanternVessels = Set.copyOf(correctedLanternVessels);
        // The corrected lantern set must be a subset of the lantern set, so lanterns {A} with
        // corrected {A, B} throw. Every corrected id must also be accepted by
        // TooltipCorrectionSync.supported.
        if ((genericVessel == null && genericCorrected) || player == null || dimension == null || corrected.size() > LIMIT || lanternVessels.size() > 2 || correctedLanternVessels.size() > 2 || !lanternVessels.containsAll(correctedLanternVessels) || corrected.stream().anyMatch(item -> !TooltipCorrectionSync.supported(item))) throw new IllegalArgumentException("Invalid tooltip correction projection");
    }
    public static void encode(final PacketTooltipCorrections value, final FriendlyByteBuf buffer) {
        buffer.m_130077_(value.player()); buffer.m_130085_(value.dimension()); buffer.m_130130_(value.corrected().size());
        for (final var item : value.corrected()) buffer.m_130085_(item);
        // A presence flag comes before the generic vessel, and the corrected flag is written only
        // when the vessel exists, so decode must read that flag under the same condition.
        buffer.writeBoolean(value.issuedArmor()); buffer.writeBoolean(value.genericVessel() != null);
        if (value.genericVessel() != null) { buffer.m_130077_(value.genericVessel()); buffer.writeBoolean(value.genericCorrected()); }
        // Each lantern set goes out as a count followed by that many ids; the constructor has
        // already capped both counts at two.
        buffer.m_130130_(value.lanternVessels().size()); for (final var id : value.lanternVessels()) buffer.m_130077_(id);
        buffer.m_130130_(value.correctedLanternVessels().size()); for (final var id : value.correctedLanternVessels()) buffer.m_130077_(id);
    }
    public static PacketTooltipCorrections decode(final FriendlyByteBuf buffer) {
        final var player = buffer.m_130259_(); final var dimension = buffer.m_130281_(); final int size = buffer.m_130242_();
        // The count is checked before the loop, so a hostile size cannot drive a long read loop.
        if (size < 0 || size > LIMIT) throw new IllegalArgumentException("Invalid tooltip correction count");
        final Set<ResourceLocation> corrected = new HashSet<>();
        // Set.add returns false on a repeat, so a stream that names the same id twice is rejected
        // rather than silently shrunk.
        for (int count = 0; count < size; count++) if (!corrected.add(buffer.m_130281_())) throw new IllegalArgumentException("Duplicate tooltip correction");
        final var armor = buffer.readBoolean(); final UUID vessel = buffer.readBoolean() ? buffer.m_130259_() : null;
        // With no vessel flag there is no corrected flag on the wire, and generic stays false,
        // which keeps the constructor's null-vessel rule satisfied.
        final var generic = vessel != null && buffer.readBoolean(); final int lanternCount = buffer.m_130242_();
        if (lanternCount < 0 || lanternCount > 2) throw new IllegalArgumentException("Invalid lantern vessel count");
        final Set<UUID> lanterns = new HashSet<>(); for (int count = 0; count < lanternCount; count++) if (!lanterns.add(buffer.m_130259_())) throw new IllegalArgumentException("Duplicate lantern vessel");
        final int correctedLanternCount = buffer.m_130242_();
        if (correctedLanternCount < 0 || correctedLanternCount > 2) throw new IllegalArgumentException("Invalid corrected lantern vessel count");
        final Set<UUID> correctedLanterns = new HashSet<>(); for (int count = 0; count < correctedLanternCount; count++) if (!correctedLanterns.add(buffer.m_130259_())) throw new IllegalArgumentException("Duplicate corrected lantern vessel");
        // The constructor then re-checks the combined projection, including the subset rule and
        // supported ids, which decode does not test on its own.
        return new PacketTooltipCorrections(player, dimension, corrected, armor, vessel, generic, lanterns, correctedLanterns);
    }
    public static void handle(final PacketTooltipCorrections value, final Supplier<NetworkEvent.Context> supplier) {
        final var context = supplier.get();
        // Only client-bound packets do work, queued onto the main thread and skipped outside a
        // client process; other directions are marked handled with no effect.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) context.enqueueWork(() -> { if (FMLEnvironment.dist.isClient()) ClientDistUtil.receiveTooltipCorrections(value); });
        context.setPacketHandled(true);
    }
}

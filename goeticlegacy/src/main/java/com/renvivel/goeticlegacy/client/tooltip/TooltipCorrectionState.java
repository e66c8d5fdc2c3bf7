/*
 * Keeps the latest tooltip corrections packet on the client, and answers tooltip queries from it
 * only while it still matches the local player and level it arrived for. receive stores the packet
 * with that player and level, and every query re-checks them through current. The end-of-tick
 * handler, login and logout clear all three fields together.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.renvivel.goeticlegacy.network.item.PacketTooltipCorrections;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class TooltipCorrectionState {
    private static PacketTooltipCorrections snapshot;
    private static Player owner;
    private static Level level;

    private TooltipCorrectionState() {
    }

    /**
     * A packet is dropped if its player UUID or dimension id differs from the local player's
     * current ones, and any earlier snapshot stays in place.
     */
    public static void receive(final PacketTooltipCorrections value) {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !value.player().equals(player.m_20148_())
                || !value.dimension().equals(player.m_9236_().m_46472_().m_135782_())) {
            return;
        }
        owner = player;
        level = player.m_9236_();
        snapshot = value;
    }

    public static boolean lanternActive(final UUID vessel) {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // A null vessel id is never active, and a vessel must appear in the snapshot's lantern
        // set.
        return vessel != null && current(player) && snapshot.lanternVessels().contains(vessel);
    }

    public static boolean lanternCorrected(final UUID vessel) {
        // A lantern counts as corrected only if it is also active under the same checks.
        return lanternActive(vessel) && snapshot.correctedLanternVessels().contains(vessel);
    }

    public static boolean genericActive(final UUID vessel) {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return vessel != null && current(player) && vessel.equals(snapshot.genericVessel());
    }

    public static boolean genericCorrected(final UUID vessel) {
        return genericActive(vessel) && snapshot.genericCorrected();
    }

    /**
     * The player must be the very object that received the snapshot, pass both state checks, and
     * still be in the same level object with the same dimension id. A new player or level object
     * therefore voids the snapshot even before the tick handler clears it.
     */
    private static boolean current(final Player player) {
        return snapshot != null
                && player == owner
                && player != null
                && player.m_6084_()
                && !player.m_5833_()
                && player.m_9236_() == level
                && snapshot.dimension().equals(player.m_9236_().m_46472_().m_135782_());
    }

    public static boolean active(final ResourceLocation item) {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return current(player) && snapshot.corrected().contains(item);
    }

    public static boolean issuedArmor() {
        // The armor flag counts only while the nameless_scrow item is itself in the corrected set
        // of a current snapshot.
        return active(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nameless_scrow")) && snapshot.issuedArmor();
    }

    private static void clear() {
        snapshot = null;
        owner = null;
        level = null;
    }

    @SubscribeEvent
    public static void login(final ClientPlayerNetworkEvent.LoggingIn event) {
        // Logging in or out drops any snapshot, so data from a previous session or server is never
        // shown.
        clear();
    }

    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        // Runs once per client tick at the END phase and clears the snapshot once the player is
        // gone, replaced, moved to another level object, or fails the first state check.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || player != owner || player.m_9236_() != level || !player.m_6084_()) {
            clear();
        }
    }
}

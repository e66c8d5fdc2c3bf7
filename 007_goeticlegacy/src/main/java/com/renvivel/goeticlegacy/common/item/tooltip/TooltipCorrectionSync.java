/*
 * Keeps each server player's client informed of which book and scroll tooltips should show their
 * correction text. Every 20 ticks a snapshot is built from the player's night cube contents, the
 * nameless armour authorisation and the active lantern souls, and it is sent only when it differs
 * from the last one sent. SENT holds that last packet per player and is the only state shared
 * between the tick handler and the lifecycle handlers. Clearing an entry on login, logout,
 * dimension change, respawn or clone makes the next qualifying tick send again.
 */
package com.renvivel.goeticlegacy.common.item.tooltip;

import com.renvivel.goeticlegacy.common.item.curios.scroll.NamelessArmorEffects;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulKind;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketTooltipCorrections;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class TooltipCorrectionSync {
    /**
     * Pairs an item id with the night cube content id that enables its correction, both in the
     * goeticlegacy namespace, so "nether_scrow" maps to goeticlegacy:nether_scroll.
     */
    private record Entry(ResourceLocation item, ResourceLocation correction) {
        Entry(String item, String correction) {
            this(new ResourceLocation("goeticlegacy", item),
                    new ResourceLocation("goeticlegacy", correction));
        }
    }

    private static final List<Entry> ENTRIES = List.of(
            new Entry("ill_will", "godfather_book"),
            new Entry("the_peeper", "peeping_book"),
            new Entry("the_seer_almanack", "divination_book"),
            new Entry("the_unholy_writ", "patriarch_book"),
            new Entry("gale_tome", "wind_book"),
            new Entry("one_thousand_and_one_nights", "vizier_book"),
            new Entry("spider_specimen_book", "spider_specimen_book"),
            new Entry("nether_scrow", "nether_scroll"),
            new Entry("knot_scrow", "knot_scroll"),
            new Entry("golem_scrow", "golem_scroll"),
            new Entry("forbidden_scrow", "forbidden_scroll"),
            new Entry("briar_scrow", "briar_scroll"),
            new Entry("golden_scrow", "golden_scroll"),
            new Entry("golden_book", "golden_book"),
            new Entry("rampaging_scrow", "rampaging_scroll"),
            new Entry("transfix_scrow", "transfix_scroll"),
            new Entry("gales_scrow", "gales_scroll"),
            new Entry("nameless_scrow", "nameless_scroll"),
            new Entry("unholy_scrow", "unholy_scroll"));
    /**
     * Weak keys let entries disappear once a ServerPlayer object is no longer referenced. The
     * lifecycle handlers still remove entries explicitly so that a new or cloned player gets a
     * fresh send.
     */
    private static final Map<ServerPlayer, PacketTooltipCorrections> SENT = new WeakHashMap<>();

    private TooltipCorrectionSync() {
    }

    /**
     * Linear scan of the 19 entries. Only the item side is compared, so a correction id alone does
     * not count as supported.
     */
    public static boolean supported(ResourceLocation item) {
        return ENTRIES.stream().anyMatch(entry -> entry.item().equals(item));
    }

    /**
     * Builds the full packet from the current server-side state. tick compares it with the last
     * one by equals, so every value passed in here affects whether a resend happens.
     */
    public static PacketTooltipCorrections snapshot(ServerPlayer player) {
        Set<ResourceLocation> corrected = new HashSet<>();
        boolean issuedArmor = NamelessArmorEffects.authorized(player);
        ItemStack cube = NightCubeContentHandler.findPlayerNightCube(player);
        if (!cube.m_41619_()) {
            Map<ResourceLocation, NightCubeContentHandler.SlotEntry> enabled = new HashMap<>();
            // putIfAbsent keeps the first functioning slot for each content id, so a duplicate
            // cube entry cannot replace the slot whose stack is checked below.
            for (var slot : NightCubeContentHandler.getFunctioningContents(cube, player)) {
                enabled.putIfAbsent(slot.content().getContentId(), slot);
            }
            for (Entry entry : ENTRIES) {
                var slot = enabled.get(entry.correction());
                // Most items are corrected as soon as their content is present. gales_scrow also
                // needs the "lightning_chain" feature to not be disabled on that same slot's
                // stack.
                if (slot != null
                        && (!entry.item().m_135815_().equals("gales_scrow")
                        || !NightCubeFeatureHelper.isFeatureDisabled(slot.stack(), "lightning_chain"))) {
                    corrected.add(entry.item());
                }
            }
        }
        // Only the first 256 active souls are used, which bounds both vessel sets sent in the
        // packet.
        var souls = LanternSoulCarrierPolicy.active(player)
                .stream()
                .limit(256L)
                .toList();
        // The first GENERIC soul, if any, supplies the generic vessel id. Its correction flag is
        // true only when that soul's context enables the GENERIC correction.
        var generic = souls.stream()
                .filter(soul -> soul.kind() == LanternSoulKind.GENERIC)
                .findFirst();
        Set<UUID> lanternVessels = souls.stream()
                .map(LanternSoulCarrierPolicy.ActiveSoul::vesselId)
                .collect(Collectors.toSet());
        // A vessel is marked corrected only when its soul kind has a non-null correction and the
        // soul's context enables it. Any vessel may still appear in lanternVessels without being
        // corrected.
        Set<UUID> correctedLanternVessels = souls.stream()
                .filter(soul -> soul.kind().correction() != null
                        && soul.context().correctionEnabled(soul.kind().correction()))
                .map(LanternSoulCarrierPolicy.ActiveSoul::vesselId)
                .collect(Collectors.toSet());
        return new PacketTooltipCorrections(
                player.m_20148_(), player.m_9236_().m_46472_().m_135782_(), corrected, issuedArmor,
                generic.map(LanternSoulCarrierPolicy.ActiveSoul::vesselId).orElse(null),
                generic.filter(soul -> soul.context().correctionEnabled(
                        LanternSoulKind.GENERIC.correction())).isPresent(),
                lanternVessels, correctedLanternVessels);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at END, for server players only, and only when the player's tick
        // counter is a multiple of 20.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) {
            return;
        }
        PacketTooltipCorrections value = snapshot(player);
        // A new snapshot is sent when it differs from the stored one, including when nothing is
        // stored yet. At counter value 40 it is sent even if unchanged.
        if (!value.equals(SENT.get(player)) || player.f_19797_ == 40) {
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), value);
            SENT.put(player, value);
        }
    }

    /**
     * Client-side Player instances are ignored because SENT only tracks ServerPlayer keys.
     */
    private static void invalidate(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            SENT.remove(serverPlayer);
        }
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { invalidate(event.getEntity()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { invalidate(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { invalidate(event.getEntity()); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) { invalidate(event.getEntity()); }

    /**
     * Both the old and the new player object are cleared, so the replacement entity cannot inherit
     * the previous packet and skip its first send.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        invalidate(event.getOriginal());
        invalidate(event.getEntity());
    }

    /**
     * Drops every stored packet when the server stops.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { SENT.clear(); }
}

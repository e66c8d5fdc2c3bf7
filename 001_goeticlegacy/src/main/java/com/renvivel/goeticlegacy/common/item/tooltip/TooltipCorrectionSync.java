/*
 * Every 20 ticks, at the end of a server player's tick, builds a packet that lists which supported
 * book and scroll items and which lantern soul vessels have their tooltip correction enabled for
 * that player. The packet is sent only when it differs from the last one sent. SENT holds the last
 * packet per player. Login, logout, dimension change, respawn and clone drop that player's entry,
 * and server stop clears the map, so the next check after any of them always sends. snapshot can
 * also be called on its own and never touches SENT.
 */
package com.renvivel.goeticlegacy.common.item.tooltip;

import com.renvivel.goeticlegacy.common.item.curios.scroll.NamelessArmorEffects;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulKind;
import com.renvivel.goeticlegacy.common.servant.effect.SchoolItemEffectProvider;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketTooltipCorrections;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/** Periodically sends each server player the tooltip corrections that are active for their carried items. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class TooltipCorrectionSync {

    /**
     * One tracked item: its path in the goeticlegacy namespace, the path of the correction id
     * checked for it, and whether it is looked up as a book (true) or in the "goeticlegacy_scroll"
     * curio slot (false).
     */
    private record Entry(String item, String correction, boolean book) {}

    /**
     * The order only sets the order of checks in snapshot. The item paths are what supported()
     * matches and what fills the packet's corrected set.
     */
    private static final List<Entry> ENTRIES = List.of(
        new Entry("ill_will", "godfather_book", true),
        new Entry("the_peeper", "peeping_book", true),
        new Entry("the_seer_almanack", "divination_book", true),
        new Entry("the_unholy_writ", "patriarch_book", true),
        new Entry("gale_tome", "wind_book", true),
        new Entry("one_thousand_and_one_nights", "vizier_book", true),
        new Entry("spider_specimen_book", "spider_specimen_book", true),
        new Entry("nether_scrow", "nether_scroll", false),
        new Entry("knot_scrow", "knot_scroll", false),
        new Entry("golem_scrow", "golem_scroll", false),
        new Entry("forbidden_scrow", "forbidden_scroll", false),
        new Entry("briar_scrow", "briar_scroll", false),
        new Entry("golden_scrow", "golden_scroll", false),
        new Entry("rampaging_scrow", "rampaging_scroll", false),
        new Entry("transfix_scrow", "transfix_scroll", false),
        new Entry("gales_scrow", "gales_scroll", false),
        new Entry("nameless_scrow", "nameless_scroll", false),
        new Entry("unholy_scrow", "unholy_scroll", false)
    );
    /**
     * Weak keys let an entry vanish once its ServerPlayer is no longer referenced. The event
     * handlers below still remove entries explicitly, so the next check resends.
     */
    private static final Map<ServerPlayer, PacketTooltipCorrections> SENT = new WeakHashMap<>();

    private TooltipCorrectionSync() {}

    /**
     * True only for an id in the goeticlegacy namespace whose path matches an entry's item, such
     * as goeticlegacy:gale_tome. A null id gives false, and correction paths like godfather_book
     * do not count.
     */
    public static boolean supported(ResourceLocation item) {
        return item != null && item.m_135827_().equals("goeticlegacy")
            && ENTRIES.stream().anyMatch(entry -> entry.item().equals(item.m_135815_()));
    }

    /**
     * An entry's item is added only when a matching carrier is found and its correction is enabled
     * in that carrier's context. If no stack qualifies there is no context, and the item stays
     * out.
     */
    public static PacketTooltipCorrections snapshot(ServerPlayer player) {
        Set<ResourceLocation> corrected = new HashSet<>();
        // Read once per snapshot and passed through unchanged as the armor flag.
        boolean issuedArmor = NamelessArmorEffects.authorized(player);
        for (Entry entry : ENTRIES) {
            ResourceLocation item = new ResourceLocation("goeticlegacy", entry.item());
            // A stack qualifies only if its registry id is this entry's item, a book's passive is
            // not switched off, and, for items implementing SchoolItemEffectProvider, the school
            // effect is enabled. Non-book entries skip the passive check.
            Predicate<ItemStack> carrier = stack -> item.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))
                && (!entry.book() || !GuideBookPassiveToggleHandler.isPassiveDisabled(stack))
                && (!(stack.m_41720_() instanceof SchoolItemEffectProvider provider)
                || provider.schoolItemEnabled(stack));
            Optional<ItemEffectContext> context = entry.book() ? ItemEffectQuery.book(player, carrier)
                : ItemEffectQuery.curio(player, "goeticlegacy_scroll", carrier);
            ResourceLocation correction = new ResourceLocation("goeticlegacy", entry.correction());
            // gales_scrow alone is checked for the "lightning_chain" part of its correction; every
            // other entry checks the correction as a whole.
            if (context.filter(value -> entry.item().equals("gales_scrow")
                ? value.correctionEnabled(correction, "lightning_chain")
                : value.correctionEnabled(correction)).isPresent()) {
                corrected.add(item);
            }
        }

        // Lantern souls are handled apart from ENTRIES. generic is the first GENERIC soul found,
        // if any.
        List<LanternSoulCarrierPolicy.ActiveSoul> souls = LanternSoulCarrierPolicy.active(player);
        Optional<LanternSoulCarrierPolicy.ActiveSoul> generic = souls.stream()
            .filter(soul -> soul.kind() == LanternSoulKind.GENERIC)
            .findFirst();
        // Every active vessel is listed here, corrected or not; the corrected subset is built
        // next.
        Set<UUID> lanternVessels = souls.stream()
            .map(LanternSoulCarrierPolicy.ActiveSoul::vesselId)
            .collect(Collectors.toSet());
        // Kinds whose correction is null never count as corrected.
        Set<UUID> correctedLanternVessels = souls.stream()
            .filter(soul -> soul.kind().correction() != null
                && soul.context().correctionEnabled(soul.kind().correction()))
            .map(LanternSoulCarrierPolicy.ActiveSoul::vesselId)
            .collect(Collectors.toSet());
        // The generic vessel id is null when no GENERIC soul is active, and its corrected flag is
        // then false.
        return new PacketTooltipCorrections(player.m_20148_(),
            player.m_9236_().m_46472_().m_135782_(), corrected,
            issuedArmor,
            generic.map(LanternSoulCarrierPolicy.ActiveSoul::vesselId).orElse(null),
            generic.filter(soul -> soul.context().correctionEnabled(
                LanternSoulKind.GENERIC.correction())).isPresent(), lanternVessels,
            correctedLanternVessels);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Skips the start phase, client-side players, and ticks where f_19797_ is not a multiple
        // of 20, so the snapshot runs at 20, 40, 60 and so on.
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) {
            return;
        }
        PacketTooltipCorrections value = snapshot(player);
        // Sends on the first check after an invalidation, because a missing stored packet compares
        // unequal. It also sends whenever the snapshot changed, and always when f_19797_ equals
        // 40.
        if (!value.equals(SENT.get(player)) || player.f_19797_ == 40) {
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), value);
            // Stored only after sending, so the map holds what was last sent to that player.
            SENT.put(player, value);
        }
    }

    /**
     * Non-server players are ignored, since SENT holds only ServerPlayer keys.
     */
    private static void invalidate(Player player) {
        if (player instanceof ServerPlayer serverPlayer) SENT.remove(serverPlayer);
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { invalidate(e.getEntity()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { invalidate(e.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { invalidate(e.getEntity()); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) { invalidate(e.getEntity()); }
    /**
     * Both the old and the new player object are dropped, so neither keeps a stale packet.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) {
        invalidate(e.getOriginal()); invalidate(e.getEntity());
    }
    /**
     * Empties the whole map, so no entry carries over into a later server start.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { SENT.clear(); }
}

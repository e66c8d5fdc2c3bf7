/*
 * Every 20 ticks this works out, for each server player, which listed goeticlegacy books and
 * scrolls are carried with their correction enabled. It also gathers the nameless armor
 * authorization and the active lantern soul vessels. The result is sent to that client only when
 * it differs from the last packet sent to that player. SENT holds those last packets. Login,
 * logout, dimension change, respawn and clone events drop a player's entry so the next check
 * resends, and stopping the server clears the map.
 */
package com.renvivel.goeticlegacy.common.item.tooltip;

import com.renvivel.goeticlegacy.common.item.curios.scroll.NamelessArmorEffects;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCarrierPolicy;
import com.renvivel.goeticlegacy.common.servant.effect.SchoolItemEffectProvider;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketTooltipCorrections;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;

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
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Computes which item tooltip corrections are active for each server player and sends
 * the snapshot to the client every 20 ticks when it changed.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class TooltipCorrectionSync
{
    /**
     * item is the registry path of the item checked, and correction is the path of its correction
     * id. book selects the book lookup rather than the scroll curio slot, and it also decides
     * whether the guide-book passive toggle applies.
     */
    private record Entry(String item, String correction, boolean book)
    {
    }

    /**
     * The order only sets iteration order, since snapshot collects results into a set; supported
     * matches ids against the item paths listed here.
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
            new Entry("unholy_scrow", "unholy_scroll", false));

    /**
     * Holds the last packet sent to each player and is compared with equals in tick. Weak keys let
     * entries for discarded player objects be collected.
     */
    private static final Map<ServerPlayer, PacketTooltipCorrections> SENT =
            new WeakHashMap<>();

    private TooltipCorrectionSync()
    {
    }

    /**
     * Null-safe check: goeticlegacy:gale_tome passes, while minecraft:gale_tome fails on namespace
     * and goeticlegacy:unknown fails because no entry matches.
     */
    public static boolean supported(ResourceLocation item)
    {
        return item != null && item.m_135827_().equals("goeticlegacy")
                && ENTRIES.stream().anyMatch(entry -> entry.item().equals(item.m_135815_()));
    }

    public static PacketTooltipCorrections snapshot(ServerPlayer player)
    {
        java.util.Set<ResourceLocation> corrected = new java.util.HashSet<>();
        boolean issuedArmor = NamelessArmorEffects.authorized(player);
        for (Entry entry : ENTRIES)
        {
            ResourceLocation item = new ResourceLocation("goeticlegacy", entry.item());
            // A stack qualifies only if it is exactly this item, is not a book with its passive
            // disabled, and is not a SchoolItemEffectProvider reporting itself disabled.
            Predicate<ItemStack> carrier = stack ->
            {
                if (!item.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_())))
                    return false;
                if (entry.book() && GuideBookPassiveToggleHandler.isPassiveDisabled(stack))
                    return false;
                if (stack.m_41720_() instanceof SchoolItemEffectProvider provider && !provider.schoolItemEnabled(stack))
                    return false;
                return true;
            };
            // An empty Optional means no qualifying carrier was found, so the item is left out of
            // the corrected set.
            Optional<ItemEffectContext> context = entry.book() ? ItemEffectQuery.book(player, carrier)
                    : ItemEffectQuery.curio(player, "goeticlegacy_scroll", carrier);
            ResourceLocation correction = new ResourceLocation("goeticlegacy", entry.correction());
            // gales_scrow checks its correction with the extra "lightning_chain" argument, and
            // every other entry uses the single-argument form.
            if (context.filter(value -> entry.item().equals("gales_scrow")
                    ? value.correctionEnabled(correction, "lightning_chain") : value.correctionEnabled(correction)).isPresent())
                corrected.add(item);
        }
        // Lantern souls are capped at 256; the first generic soul is reported separately.
        List<LanternSoulCarrierPolicy.ActiveSoul> souls = LanternSoulCarrierPolicy.active(player).stream()
                .limit(256).toList();
        Optional<LanternSoulCarrierPolicy.ActiveSoul> generic = souls.stream()
                .filter(soul -> soul.kind() == com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulKind.GENERIC).findFirst();
        // lanternVessels covers every kept soul, and correctedLanternVessels keeps only souls
        // whose kind has a non-null correction that is enabled in their context.
        java.util.Set<java.util.UUID> lanternVessels = souls.stream().map(LanternSoulCarrierPolicy.ActiveSoul::vesselId)
                .collect(java.util.stream.Collectors.toSet());
        java.util.Set<java.util.UUID> correctedLanternVessels = souls.stream()
                .filter(soul -> soul.kind().correction() != null && soul.context().correctionEnabled(soul.kind().correction()))
                .map(LanternSoulCarrierPolicy.ActiveSoul::vesselId).collect(java.util.stream.Collectors.toSet());
        // The generic vessel id is null when there is no generic soul, and its flag is true only
        // if that soul's GENERIC correction is enabled.
        return new PacketTooltipCorrections(player.m_20148_(), player.m_9236_().m_46472_()
                .m_135782_(), corrected, issuedArmor, generic.map(LanternSoulCarrierPolicy.ActiveSoul::vesselId)
                        .orElse(null), generic.filter(value -> value.context().correctionEnabled(com.renvivel.goeticlegacy
                                .common.item.lantern.soul.LanternSoulKind.GENERIC.correction())).isPresent(),
                lanternVessels, correctedLanternVessels);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event)
    {
        // Only the END phase on server players proceeds; client-side players return here.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
            return;
        // Runs only when f_19797_ is a multiple of 20, for example 20, 40 or 60.
        if (player.f_19797_ % 20 != 0)
            return;
        PacketTooltipCorrections value = snapshot(player);
        // Send on change, and always once at tick 40.
        ServerPlayer key = player;
        if (!value.equals(SENT.get(key)) || player.f_19797_ == 40)
        {
            // SENT is updated only in this branch, so an unchanged snapshot leaves the stored
            // packet as it was.
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), value);
            SENT.put(key, value);
        }
    }

    /**
     * Removing the stored packet makes the next check compare against null, which a packet is not
     * equal to, so a fresh snapshot is sent.
     */
    private static void invalidate(Player player)
    {
        if (player instanceof ServerPlayer sp) SENT.remove(sp);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event)
    {
        invalidate(event.getEntity());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        invalidate(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event)
    {
        invalidate(event.getEntity());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event)
    {
        invalidate(event.getEntity());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event)
    {
        // Both the original and the new player objects are dropped, because the clone is a
        // different map key from the original.
        invalidate(event.getOriginal());
        invalidate(event.getEntity());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event)
    {
        SENT.clear();
    }
}

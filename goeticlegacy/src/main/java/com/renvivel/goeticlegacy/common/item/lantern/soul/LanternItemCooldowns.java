/*
 * Keeps the player's item cooldown for lantern items in step with the per-vessel cooldowns held in
 * lantern stack data. remaining reads ticks left from the stack: soul lanterns ask their soul
 * kind's handler, and servant lanterns use the later of the body and projection cooldowns.
 * remember turns that into an absolute end tick per vessel id, stored per player and item. project
 * folds those into one canonical end tick, writes it onto the player's cooldowns and drops expired
 * entries. restore runs both at the end of every server player tick, and the logout, clone and
 * server-stop handlers discard the stored state.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContentPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class LanternItemCooldowns {
    /**
     * Caps distinct vessel ids per item; ids past the cap are folded into overflowUntil, so their
     * cooldown is still projected.
     */
    private static final int MAX_SOURCES = 64;
    /**
     * Weak keys let an entry go once its player object is no longer referenced; the event handlers
     * below also remove entries explicitly.
     */
    private static final Map<ServerPlayer, Map<Item, Cooldown>> ONLINE = new WeakHashMap<>();

    /**
     * sources maps vessel id to its absolute end tick; overflowUntil is the latest end tick of ids
     * that did not fit; projectedUntil is the end tick last written by project or recall, and 0
     * means this class never projected one.
     */
    private static final class Cooldown {
        final Map<UUID, Long> sources = new HashMap<>();
        long overflowUntil, projectedUntil;
    }

    private LanternItemCooldowns() {
    }

    public static int remaining(ServerPlayer player, ItemStack stack) {
        if (!PhylacteryCarrierPolicy.isLantern(stack) || !stack.m_41782_()) return 0;
        LanternSoulKind kind = LanternSoulData.read(stack.m_41783_(), player.m_9236_().m_46467_()).orElse(null);
        // A soul kind that resolves returns here even when it is 0, so the servant check below
        // only applies to lanterns without a readable soul.
        if (kind != null) return switch (kind) {
            case CRONE -> LanternSoulCroneActive.itemCooldownRemaining(player);
            case WITHER -> LanternSoulWitherShield.itemCooldownRemaining(player);
            case ENDER_KEEPER -> LanternSoulWatcherStorm.itemCooldownRemaining(player);
            case ENDER_DRAGON -> LanternSoulDragonFlight.itemCooldownRemaining(player);
            case VIZIER -> LanternSoulVizierSummons.itemCooldownRemaining(player);
            case APOSTLE -> LanternSoulApostleTitles.itemCooldownRemaining(player);
            case REDSTONE_MONSTROSITY -> LanternSoulMonstrosity.itemCooldownRemaining(player);
            case HERESIARCH, BROOD_MOTHER, REDSTONE_GOLEM, MINISTER -> LanternSoulSupportSummons.itemCooldownRemaining(player, kind);
            default -> 0;
        };
        if (!PhylacteryContentPolicy.canUseServant(stack.m_41783_())) return 0;
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        long until = Math.max(handler.getBodyCooldownUntil(), handler.getProjectionCooldownUntil());
        long now = player.m_9236_().m_46467_();
        // Example: until 1200 at now 1000 gives 200; any until at or before now gives 0; the long
        // gap is clamped before the int cast.
        return until <= now ? 0 : (int) Math.min(Integer.MAX_VALUE, until - now);
    }

    /**
     * Every stored end tick uses this clock, so project and recall compare against the same time
     * base.
     */
    private static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    private static void remember(ServerPlayer player, ItemStack stack, boolean replace) {
        int remaining = remaining(player, stack);
        UUID vesselId = LanternSoulData.vesselId(stack.m_41783_());
        if (remaining <= 0 || vesselId == null) return;
        long until = now(player) + remaining;
        Cooldown cooldown = ONLINE
                .computeIfAbsent(player, ignored -> new HashMap<>(2))
                .computeIfAbsent(stack.m_41720_(), ignored -> new Cooldown());
        // Expired ids are pruned before the cap check so stale entries do not take up MAX_SOURCES
        // room.
        cooldown.sources.values().removeIf(value -> value <= now(player));
        if (!cooldown.sources.containsKey(vesselId)
                && cooldown.sources.size() >= MAX_SOURCES) {
            cooldown.overflowUntil = Math.max(cooldown.overflowUntil, until);
            return;
        }
        long old = cooldown.sources.getOrDefault(vesselId, 0L);
        // Without replace, a value is only updated when it moves later by more than one tick: old
        // 500 keeps 500 for until 501 but takes 502. With replace it is always overwritten, even
        // with an earlier tick.
        if (replace || until > old + 1L) {
            cooldown.sources.put(vesselId, until);
        }
    }

    private static void rememberCarried(ServerPlayer player) {
        for (ItemStack stack : PhylacteryCarrierPolicy.accessibleVessels(player)) {
            if (PhylacteryCarrierPolicy.isLantern(stack)) {
                remember(player, stack, false);
            }
        }
    }

    private static void project(ServerPlayer player) {
        Map<Item, Cooldown> itemSources = ONLINE.get(player);
        if (itemSources == null) return;
        long now = now(player);
        itemSources.entrySet().removeIf(entry -> {
            Item item = entry.getKey();
            Cooldown cooldown = entry.getValue();
            cooldown.sources.values().removeIf(value -> value <= now);
            long canonical = Math.max(cooldown.overflowUntil,
                    cooldown.sources.values().stream().mapToLong(Long::longValue).max().orElse(0L));
            boolean muted = player.m_36335_().m_41519_(item);
            // Once nothing is pending, the entry stays only while the item is still muted, and
            // goes once that cooldown ends.
            if (canonical <= now) {
                return !muted;
            }
            if (muted && cooldown.projectedUntil == 0L) {
                return false; // Leave a native cooldown that this class did not project untouched.
            }
            // The cooldown is rewritten when the item is not muted, or when the canonical end
            // drifts more than one tick from the last projection. Example: projected 2000,
            // canonical 2001 is left alone; canonical 2003 sets 2003 minus now ticks.
            if (!muted || Math.abs(canonical - cooldown.projectedUntil) > 1L) {
                player.m_36335_().m_41524_(item,
                        (int) Math.min(Integer.MAX_VALUE, canonical - now));
                cooldown.projectedUntil = canonical;
            }
            return false;
        });
        // An empty per-player map is removed so the weak map holds no idle players.
        if (itemSources.isEmpty()) ONLINE.remove(player);
    }

    /**
     * Carried lanterns are remembered first without replace; then this stack is remembered with
     * replace, so its fresh end tick overwrites any older value before projecting.
     */
    public static void start(ServerPlayer player, ItemStack stack) {
        if (PhylacteryCarrierPolicy.isLantern(stack)) {
            rememberCarried(player);
            remember(player, stack, true);
            project(player);
        }
    }

    /**
     * Sets the item cooldown directly to the larger of the stored remaining time and ticks,
     * without touching the per-vessel map; zero or negative ticks do nothing.
     */
    public static void start(ServerPlayer player, ItemStack stack, long ticks) {
        if (!PhylacteryCarrierPolicy.isLantern(stack) || ticks <= 0) return;
        player.m_36335_().m_41524_(stack.m_41720_(),
                Math.max(remaining(player, stack), (int) Math.min(Integer.MAX_VALUE, ticks)));
    }

    /**
     * Shortens the current cooldown by a clamped fraction of the maximum reduction. Example:
     * remaining 400, fraction 0.5, max reduction 0.6 gives reduction 0.3 and 280 ticks; the result
     * is never below 1.
     */
    public static void recall(ServerPlayer player, ItemStack stack, float fraction) {
        int remaining = remaining(player, stack);
        if (remaining <= 0 || !Float.isFinite(fraction)) return;
        double maxReduction = PhylacteryHandler.projectionRecallMaxReduction();
        double reduction = Math.max(0.0F, Math.min(1.0F, fraction)) * maxReduction;
        int ticks = Math.max(1, (int) Math.round(remaining * (1.0D - reduction)));
        player.m_36335_().m_41524_(stack.m_41720_(), ticks);
        Map<Item, Cooldown> itemSources = ONLINE.get(player);
        Cooldown cooldown = itemSources == null ? null : itemSources.get(stack.m_41720_());
        if (cooldown != null) {
            long until = now(player) + ticks;
            // Capping every stored end tick, and setting projectedUntil to the new end, stops the
            // next project from restoring the longer cooldown.
            cooldown.sources.replaceAll((id, value) -> Math.min(value, until));
            cooldown.overflowUntil = Math.min(cooldown.overflowUntil, until);
            cooldown.projectedUntil = until;
        }
    }

    public static void restore(ServerPlayer player) {
        rememberCarried(player);
        project(player);
    }

    public static boolean blocked(ServerPlayer player, ItemStack stack) {
        if (!PhylacteryCarrierPolicy.isLantern(stack)) {
            return false;
        }
        // Refreshing first makes a cooldown stored only in stack data apply before the check.
        restore(player);
        return player.m_36335_().m_41519_(stack.m_41720_());
    }

    /**
     * Lowest priority and the end phase run this after other handlers for the tick. It skips
     * removed players and any player object that the player list no longer returns for its UUID.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && !player.m_213877_() && player.f_8924_.m_6846_()
                .m_11259_(player.m_20148_()) == player) {
            restore(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ONLINE.remove(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Only the original player's entry is dropped; the new player object is rebuilt by later
        // restore calls.
        if (event.getOriginal() instanceof ServerPlayer player) ONLINE.remove(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears the entries of players that belonged to the stopped server.
        ONLINE.keySet().removeIf(player -> player.f_8924_ == event.getServer());
    }
}

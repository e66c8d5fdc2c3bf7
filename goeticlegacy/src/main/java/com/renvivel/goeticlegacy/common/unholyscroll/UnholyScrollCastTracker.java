/*
 * Drives channelled casts started from the equipped Unholy Scroll on the server, with one entry
 * per player UUID in a concurrent map. startCastingWithTiming resolves the cast duration and
 * charge-up time, records which scroll stack, bag slot and focus stack the cast came from, and
 * registers the entry. Each tick call advances every entry by one cast tick, runs the spell's use,
 * particle and result hooks, and ends the cast through stopCasting or a force-stop path. Ticks and
 * stops first re-check that the player, dimension, scroll, slot and focus still match the entry.
 * Souls are charged and cooldowns applied when a result actually fires.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.Polarice3.Goety.api.magic.IBreathingSpell;
import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.QuakingSpell;
import com.Polarice3.Goety.utils.SEHelper;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.attribute.SpellTimingResolver;
import com.renvivel.goeticlegacy.common.attribute.SurgingCadence;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionCasting;
import com.renvivel.goeticlegacy.common.axis.AxisQuakingRift;
import com.renvivel.goeticlegacy.common.spell.SpellContextTracker;
import com.renvivel.goeticlegacy.common.spell.damage.SpellExecutions;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollFocus;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;
import com.renvivel.goeticlegacy.utils.goety.VirtualCastingStaff;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

public class UnholyScrollCastTracker {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Weakly consistent iteration lets tick keep looping while stopCasting removes entries
     * mid-pass; the stopped flag keeps a removed entry from being handled again.
     */
    private static final Map<UUID, CastingEntry> ACTIVE_CASTERS = new ConcurrentHashMap<>();

    private UnholyScrollCastTracker() {
    }

    public static void startCasting(
            ServerPlayer player,
            ISpell spell,
            ItemStack focusStack,
            int soulCost,
            SpellStat stats
    ) {
        // The staff is built from the focus, and the returned duration is ignored.
        startCastingWithTiming(player, spell, focusStack, VirtualCastingStaff.create(focusStack), soulCost, stats);
    }

    public static int startCastingWithTiming(
            ServerPlayer player,
            ISpell spell,
            ItemStack focusStack,
            ItemStack staff,
            int soulCost,
            SpellStat stats
    ) {
        UUID playerId = player.m_20148_();

        // The spell's own duration for this staff is passed through the timing resolver before
        // use.
        int castDuration = SpellTimingResolver.cast(spell, player, spell.castDuration(player, staff));
        boolean axisRift = spell instanceof QuakingSpell
                && AxisStaffEnhancement.isActive(staff, AxisStaffEnhancement.Feature.QUAKING_RIFT);
        // A quaking rift cast lasts at least one tick past the spell's default duration.
        if (axisRift) castDuration = Math.max(castDuration, spell.defaultCastDuration() + 1);
        // Only charging spells get a charge-up time. Others get 0, which the charged checks treat
        // as already charged.
        int castUp = spell instanceof IChargingSpell charging
                ? SurgingCadence.preparation(charging, player,
                SpellTimingResolver.castUp(charging, player, charging.castUp(player, staff)))
                : 0;
        ItemStack sourceScroll = EquippedUnholyScroll.find(player).stack();
        IItemHandler sourceHandler = sourceScroll.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        // This is -1 without a focus-bag handler. isActiveContextValid later requires the selected
        // slot to still equal this value.
        int sourceSlot = sourceHandler instanceof UnholyScrollFocusBagItemHandler focus ? focus.getSelectedSlot() : -1;

        CastingEntry entry = new CastingEntry(
                spell,
                focusStack,
                staff,
                sourceScroll,
                sourceSlot,
                soulCost,
                stats,
                castDuration,
                castUp,
                0,
                0,
                0,
                0,
                player.m_9236_().m_46472_(),
                axisRift
        );
        // Replaces any earlier entry for the player; the old entry is dropped without running any
        // stop hook.
        ACTIVE_CASTERS.put(playerId, entry);
        SpellContextTracker.onSpellStart(player, spell.getSpellType(), spell.getClass().getName(), true);

        LOGGER.debug(
                "[UnholyScrollCastTracker] Player {} started casting: {} (duration: {} ticks)",
                playerId, spell.getClass().getSimpleName(), castDuration
        );
        return castDuration;
    }

    public static int getActiveCastUp(ServerPlayer player) {
        CastingEntry entry = ACTIVE_CASTERS.get(player.m_20148_());
        // Returns 0 when the player has no active cast.
        return entry == null ? 0 : entry.castUp;
    }

    public static void stopCasting(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        CastingEntry entry = ACTIVE_CASTERS.get(playerId);
        if (entry == null) return;

        // On these checks or a dimension change, the entry is dropped with no stopSpell, result or
        // sound; only the client is told the cast stopped.
        if (!player.m_6084_() || player.m_5833_() || !player.m_9236_().m_46472_().equals(entry.dimension)) {
            forceStop(playerId, entry);
            syncStopped(player, entry);
            return;
        }
        // A swapped scroll, bag slot or focus aborts with the fizzle path instead of a normal
        // finish.
        if (!isActiveContextValid(player, entry)) {
            forceStopWithSound(playerId, player, entry);
            return;
        }

        // Marking and removing before any hook runs makes tick skip this entry and makes later
        // stopCasting calls return early.
        entry.stopped = true;
        ACTIVE_CASTERS.remove(playerId);

        ISpell spell = entry.spell;
        int castTime = entry.castTick;
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();

        SpellContextTracker.onSpellStop(player, spell.getClass().getName());

        // A rift cast runs stopSpell only if the rift actually opened; other casts always run it.
        boolean stoppedByAction = !entry.axisRift || entry.riftOpened;
        if (stoppedByAction) {
            SpellExecutions.run(spell, player, "stopSpell", () -> spell.stopSpell(
                    serverLevel,
                    player,
                    entry.staff,
                    entry.focusStack,
                    castTime,
                    entry.stats
            ));
        }

        if (spell instanceof IChargingSpell) {
            int castUp = entry.castUp;
            // A castUp of 0 counts as charged at once. Example: castUp 10 released at castTick 7
            // is uncharged, so no souls, result or cooldown.
            boolean isCharged = castUp <= 0 || castTime >= castUp;
            if (isCharged) {
                // If tick already fired a shot, its souls were paid there, so only the cooldown
                // and history remain. Otherwise the charge fires once here and pays soulCost.
                if (entry.hasFired) {
                    applyCooldown(player, entry, spell);

                    recordUnholyScrollCast(player, spell, castTime, entry.focusStack);
                } else {
                    if (!player.m_150110_().f_35937_) {
                        SEHelper.decreaseSouls(player, entry.soulCost);
                        SEHelper.sendSEUpdatePacket(player);
                    }

                    SpellExecutions.run(spell, player, "SpellResult", () ->
                            spell.SpellResult(serverLevel, player, entry.staff, entry.stats)
                    );
                    applyCooldown(player, entry, spell);

                    recordUnholyScrollCast(player, spell, castTime, entry.focusStack);
                }
            }
        }

        // A rift cast pays souls only once the rift has opened; one that never opened costs
        // nothing.
        if (entry.axisRift) {
            if (entry.riftOpened) {
                chargeInstantSpell(player, entry);
                recordUnholyScrollCast(player, spell, castTime, entry.focusStack);
            }
        } else if (!(spell instanceof IChargingSpell) && castTime >= entry.castDuration) {
            finishInstantSpell(player, entry, spell);
        }

        // Same stop packet as syncStopped, sent after every normal finish.
        ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollFocus(entry.focusStack, "", 0, true)
        );

        LOGGER.debug(
                "[UnholyScrollCastTracker] Player {} stopped casting: {} (castTime: {} ticks)",
                playerId, spell.getClass().getSimpleName(), castTime
        );
    }

    public static void tick() {
        // Checks run in order: player lookup, dimension, scroll context, then soul balance. An
        // entry failing any of them is stopped before its spell hooks run this tick.
        for (Map.Entry<UUID, CastingEntry> mapEntry : ACTIVE_CASTERS.entrySet()) {
            UUID playerId = mapEntry.getKey();
            CastingEntry entry = mapEntry.getValue();
            // Skips entries stopped earlier in this pass, for example by a nested stopCasting.
            if (entry.stopped) continue;

            ServerPlayer player = findPlayerByUUID(playerId);
            // A missing, removed or dead player is dropped without sound or a client packet.
            if (player == null || player.m_213877_() || !player.m_6084_()) {
                forceStop(playerId, entry);
                continue;
            }
            if (!player.m_9236_().m_46472_().equals(entry.dimension)) {
                forceStop(playerId, entry);
                syncStopped(player, entry);
                continue;
            }
            if (!isActiveContextValid(player, entry)) {
                forceStopWithSound(playerId, player, entry);
                continue;
            }

            SpellContextTracker.heartbeat(player);

            // soulCost must be affordable on every tick, even on ticks that charge nothing.
            if (!player.m_150110_().f_35937_
                    && !SEHelper.getSoulsAmount(player, entry.soulCost)) {
                forceStopWithSound(playerId, player, entry);
                continue;
            }

            // castTick starts at 0, so the first processed tick is 1, the tick that plays the
            // casting sound.
            entry.castTick++;

            ISpell spell = entry.spell;
            ServerLevel serverLevel = (ServerLevel) player.m_9236_();

            // hadRift is sampled before useSpell. A rift cast keeps calling useSpell only while no
            // rift exists and the focus is off cooldown. Once useSpell opens a rift, the cast ends
            // through stopCasting with riftOpened set.
            boolean hadRift = entry.axisRift && AxisQuakingRift.hasActiveCast(serverLevel, player);
            if (!entry.axisRift || (!hadRift && !SEHelper.isOnCooldown(player, entry.focusStack))) {
                SpellExecutions.run(spell, player, "useSpell", () ->
                        spell.useSpell(
                                serverLevel,
                                player,
                                entry.staff,
                                entry.castTick,
                                entry.stats
                        )
                );
                if (entry.axisRift && AxisQuakingRift.hasActiveCast(serverLevel, player)) {
                    entry.riftOpened = true;
                    stopCasting(player);
                    continue;
                }
            }

            if (entry.castTick == 1) {
                SoundEvent sound = spell.CastingSound(player);
                if (sound != null) {
                    player.m_9236_().m_6263_(
                            null,
                            player.m_20185_(),
                            player.m_20186_(),
                            player.m_20189_(),
                            sound,
                            SoundSource.PLAYERS,
                            spell.castingVolume(),
                            spell.castingPitch()
                    );
                }
            }

            spell.useParticle(serverLevel, player, entry.staff);

            // A non-charging spell ends once castTick reaches castDuration, and stopCasting then
            // resolves it.
            if (!(spell instanceof IChargingSpell) && entry.castTick >= entry.castDuration) {
                stopCasting(player);
                continue;
            }

            if (spell instanceof IChargingSpell charging) {
                int castUp = entry.castUp;
                if (castUp <= 0 || entry.castTick >= castUp) {
                    // The interval is computed once at the start of each cycle and then frozen.
                    // Example: frozenInterval 5 fires a result on every fifth tick after
                    // charge-up.
                    if (entry.cooldownTick == 0) {
                        int upstream = SpellTimingResolver.interval(charging, player, entry.shotsFired,
                                charging.Cooldown(player, entry.staff, entry.shotsFired));
                        entry.frozenInterval = SurgingCadence.select(charging, player, upstream,
                                entry.hasFired);
                    }
                    entry.cooldownTick++;

                    if (entry.cooldownTick >= entry.frozenInterval) {
                        entry.cooldownTick = 0;

                        // Shots are counted only for spells with a cap. Uncapped spells
                        // (shotsNumber 0) keep firing until released or cut off.
                        if (charging.shotsNumber(player, entry.staff) > 0) {
                            entry.shotsFired++;
                        }

                        executeSpellResult(player, entry, spell);

                        // The cast ends as soon as the capped shot count is reached, going through
                        // stopCasting for cooldown and history.
                        if (charging.shotsNumber(player, entry.staff) > 0
                                && entry.shotsFired >= charging.shotsNumber(player, entry.staff)) {
                            stopCasting(player);
                            continue;
                        }
                    }
                }
            }

            // Upper bound of three times the duration, or 72000 ticks when the duration is 0 or
            // less. Example: duration 40 is cut off at castTick 121.
            int maxCastTime = entry.castDuration > 0 ? entry.castDuration * 3 : 20 * 60 * 60;
            if (entry.castTick > maxCastTime) {
                forceStopWithSound(playerId, player, entry);
            }
        }
    }

    private static void finishInstantSpell(ServerPlayer player, CastingEntry entry, ISpell spell) {
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();
        // The eruption path re-checks cooldown and souls, then runs the result inside a cast
        // attempt. Souls, committed state and the eruption cooldown are applied only on success. A
        // failed attempt costs nothing, records no history, and reports failure only if it was
        // attempted.
        if (AxisEruptionCasting.applies(spell, player, entry.staff)) {
            if (SEHelper.isOnCooldown(player, entry.focusStack) || (!player.m_150110_().f_35937_
                    && !SEHelper.getSoulsAmount(player, entry.soulCost))) {
                return;
            }
            // try-with-resources closes the attempt before any souls are charged.
            try (AxisEruptionCasting.CastAttempt attempt = AxisEruptionCasting.beginCast(
                    spell, serverLevel, player, entry.staff)) {
                SpellExecutions.run(spell, player, "SpellResult", () -> AxisEruptionCasting.dispatchResult(
                        spell, serverLevel, player, entry.staff, entry.stats));
                if (!attempt.successful()) {
                    if (attempt.attempted()) AxisEruptionCasting.reportFailure(serverLevel, player);
                    return;
                }
            }
            chargeInstantSpell(player, entry);
            AxisEruptionCasting.consumeCommitted(player.m_20148_(), serverLevel.m_46467_());
            AxisEruptionCasting.cooldown(player, entry.focusStack.m_41720_());
        } else {
            // Ordinary instant spells pay first, then resolve, then take the standard cooldown.
            chargeInstantSpell(player, entry);
            SpellExecutions.run(spell, player, "SpellResult", () ->
                    spell.SpellResult(serverLevel, player, entry.staff, entry.stats));
            applyCooldown(player, entry, spell);
        }
        recordUnholyScrollCast(player, spell, entry.castTick, entry.focusStack);
    }

    private static void chargeInstantSpell(ServerPlayer player, CastingEntry entry) {
        // No souls are taken while the player's f_35937_ ability flag is set.
        if (!player.m_150110_().f_35937_) {
            SEHelper.decreaseSouls(player, entry.soulCost);
            SEHelper.sendSEUpdatePacket(player);
        }
    }

    private static void executeSpellResult(ServerPlayer player, CastingEntry entry, ISpell spell) {
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();
        boolean shouldConsumeSoul = true;

        if (!player.m_150110_().f_35937_) {
            // everCharge spells pay once per 20 results. seconds counts results 1 to 19 free, and
            // the 20th pays and resets it to 0.
            if (spell instanceof IChargingSpell charging && charging.everCharge()) {
                entry.seconds++;
                if (entry.seconds >= 20) {
                    entry.seconds = 0;
                } else {
                    shouldConsumeSoul = false;
                }
            }

            if (shouldConsumeSoul) {
                SEHelper.decreaseSouls(player, entry.soulCost);
                SEHelper.sendSEUpdatePacket(player);
            }
        }

        SpellExecutions.run(spell, player, "SpellResult", () ->
                spell.SpellResult(serverLevel, player, entry.staff, entry.stats)
        );
        // hasFired tells stopCasting that souls were already paid, and feeds SurgingCadence.select
        // for later intervals.
        entry.hasFired = true;

        if (spell instanceof IBreathingSpell breathing) {
            breathing.showWandBreath(player, entry.staff, entry.stats);
        }

    }

    private static void applyCooldown(ServerPlayer player, CastingEntry entry, ISpell spell) {
        int cooldown = spell.spellCooldown(player);
        if (cooldown > 0) {
            // A capped charging spell gets a cooldown scaled by the share of shots fired. Example:
            // cooldown 100 with 3 of 4 shots gives 75. A custom cooldown from the spell replaces
            // the standard one.
            if (spell instanceof IChargingSpell charging
                    && charging.shotsNumber(player, entry.staff) > 0
                    && entry.shotsFired > 0) {
                float coolPercent = (float) entry.shotsFired / charging.shotsNumber(player, entry.staff);
                int adjustedCooldown = (int) (cooldown * coolPercent);
                if (!spell.hasCustomCooldown(player, entry.staff, entry.focusStack, adjustedCooldown)) {
                    SEHelper.addCooldown(player, entry.focusStack.m_41720_(), adjustedCooldown);
                }
            } else if (!spell.hasCustomCooldown(player, entry.staff, entry.focusStack, cooldown)) {
                SEHelper.addCooldown(player, entry.focusStack.m_41720_(), cooldown);
            }
        }

        // The update packet is sent even when the cooldown is 0.
        SEHelper.sendSEUpdatePacket(player);
    }

    /**
     * Drops the entry and its spell context without stopSpell, sound or client sync; callers add
     * syncStopped where the player is still reachable.
     */
    private static void forceStop(UUID playerId, CastingEntry entry) {
        entry.stopped = true;
        ACTIVE_CASTERS.remove(playerId);
        SpellContextTracker.clear(playerId);
    }

    private static void forceStopWithSound(UUID playerId, ServerPlayer player, CastingEntry entry) {
        entry.stopped = true;
        ACTIVE_CASTERS.remove(playerId);

        ServerLevel serverLevel = (ServerLevel) player.m_9236_();

        player.m_9236_().m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                SoundEvents.f_11937_,
                SoundSource.NEUTRAL,
                1.0f,
                1.0f
        );

        SpellContextTracker.clear(playerId);

        // Rift casts skip stopSpell on a forced stop.
        if (!entry.axisRift) SpellExecutions.run(entry.spell, player, "stopSpell", () -> entry.spell.stopSpell(
                serverLevel,
                player,
                entry.staff,
                entry.focusStack,
                entry.castTick,
                entry.stats
        ));
        syncStopped(player, entry);
    }

    private static void syncStopped(ServerPlayer player, CastingEntry entry) {
        ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollFocus(entry.focusStack, "", 0, true)
        );
    }

    private static boolean isActiveContextValid(ServerPlayer player, CastingEntry entry) {
        ItemStack equippedScroll = EquippedUnholyScroll.find(player).stack();
        // Scroll and focus are compared by reference, so replacing either with an equal copy ends
        // the cast.
        return player.m_9236_().m_46472_().equals(entry.dimension)
                && !equippedScroll.m_41619_()
                && equippedScroll == entry.sourceScroll
                && equippedScroll.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .map(itemHandler -> itemHandler instanceof UnholyScrollFocusBagItemHandler focus
                        && focus.getSelectedSlot() == entry.sourceSlot
                        && focus.getFocus() == entry.focusStack)
                .orElse(false);
    }

    public static boolean isCasting(ServerPlayer player) {
        return ACTIVE_CASTERS.containsKey(player.m_20148_());
    }

    public static void clearOnServerStop() {
        // Clears every tracked player's spell context without calling any spell hooks.
        ACTIVE_CASTERS.keySet().forEach(SpellContextTracker::clear);
        ACTIVE_CASTERS.clear();
    }

    public static int getActiveCount() {
        return ACTIVE_CASTERS.size();
    }

    private static void recordUnholyScrollCast(
            ServerPlayer player,
            ISpell spell,
            int castTime,
            ItemStack focusStack
    ) {
        // A failure while recording history is logged and does not propagate into tick or
        // stopCasting.
        try {
            UnholyScrollSpellHistoryManager.recordSpell(
                    player,
                    spell,
                    "unholyScrollR",
                    false,
                    castTime,
                    focusStack
            );
        } catch (Exception e) {
            LOGGER.error("[UnholyScrollCastTracker] Failed to record R-key cast: {}", e.getMessage());
        }
    }

    @Nullable
    private static ServerPlayer findPlayerByUUID(UUID playerId) {
        // Any exception during the lookup yields null, which tick treats as a departed player.
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;
            return server.m_6846_().m_11259_(playerId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Mutable per-cast state, changed from tick and stopCasting; only stopped is volatile.
     */
    private static class CastingEntry {
        ISpell spell;
        ItemStack focusStack;
        ItemStack staff;
        ItemStack sourceScroll;
        int sourceSlot;
        int soulCost;
        SpellStat stats;

        int castDuration;
        int castUp;
        /**
         * Counts processed ticks since the cast started; it also sets the stop time passed to
         * stopSpell and history.
         */
        int castTick;
        int cooldownTick;
        /**
         * Interval frozen at the start of each result cycle; cooldownTick counts toward it.
         */
        int frozenInterval;
        int shotsFired;
        /**
         * Results since the last everCharge soul payment, in the range 0 to 19 between payments.
         */
        int seconds;

        ResourceKey<Level> dimension;
        final boolean axisRift;
        /**
         * Set once useSpell has opened the rift; it decides whether stopCasting runs stopSpell and
         * charges souls.
         */
        boolean riftOpened;
        boolean hasFired = false;

        volatile boolean stopped = false;

        CastingEntry(
                ISpell spell,
                ItemStack focusStack,
                ItemStack staff,
                ItemStack sourceScroll,
                int sourceSlot,
                int soulCost,
                SpellStat stats,
                int castDuration,
                int castUp,
                int castTick,
                int cooldownTick,
                int shotsFired,
                int seconds,
                ResourceKey<Level> dimension,
                boolean axisRift
        ) {
            this.spell = spell;
            this.focusStack = focusStack;
            this.staff = staff;
            this.sourceScroll = sourceScroll;
            this.sourceSlot = sourceSlot;
            this.soulCost = soulCost;
            this.stats = stats;
            this.castDuration = castDuration;
            this.castUp = castUp;
            this.castTick = castTick;
            this.cooldownTick = cooldownTick;
            this.shotsFired = shotsFired;
            this.seconds = seconds;
            this.dimension = dimension;
            this.axisRift = axisRift;
        }
    }
}

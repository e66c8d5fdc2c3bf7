package com.renvivel.goeticlegacy.common.unholyscroll;

import com.Polarice3.Goety.api.magic.IBreathingSpell;
import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.utils.SEHelper;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.spell.SpellContextTracker;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollFocus;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Server-side singleton that manages casting state for the Unholy Scroll.
 *
 * <p>This tracker drives the spell's cast lifecycle independent of the
 * hand items, storing all state in CastingEntry.</p>
 */
public class UnholyScrollCastTracker {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by player UUID, so a player has at most one cast; starting another replaces the
     * current entry without stopping it.
     */
    private static final Map<UUID, CastingEntry> ACTIVE_CASTERS = new ConcurrentHashMap<>();

    private UnholyScrollCastTracker() {
        // Utility class
    }

    /**
     * Start casting the given spell for the player.
     * Registers the casting state; the tick loop then
     * calls useSpell() every tick.
     */
    public static void startCasting(ServerPlayer player, ISpell spell, ItemStack focusStack, int soulCost, SpellStat stats) {
        UUID playerId = player.m_20148_();
        // The spell sees an empty stack in place of the held item, since casting state does not
        // depend on what the hands hold.
        int castDuration = spell.castDuration(player, ItemStack.f_41583_);

        CastingEntry entry = new CastingEntry(spell, focusStack, soulCost, stats, castDuration,
                0, 0, 0, 0, playerId);
        ACTIVE_CASTERS.put(playerId, entry);

        // Spell context tracking for history
        SpellContextTracker.onSpellStart(player, spell.getSpellType(),
                spell.getClass().getName(), true);

        LOGGER.debug("[UnholyScrollCastTracker] Player {} started casting: {} (duration: {} ticks)",
                playerId, spell.getClass().getSimpleName(), castDuration);
    }

    /**
     * Stop casting for the player. Calls spell.stopSpell() and applies
     * charging-spell result logic. Skips the player entirely if no casting
     * state exists.
     */
    public static void stopCasting(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        CastingEntry entry = ACTIVE_CASTERS.get(playerId);
        if (entry == null) return; // guard against ghost soul deduction

        entry.stopped = true;
        // The entry is flagged stopped and removed before any spell callback runs, so a second
        // stopCasting call for the same player returns at the null check and cannot charge souls
        // twice.
        ACTIVE_CASTERS.remove(playerId);

        ISpell spell = entry.spell;
        int castTime = entry.castTick;
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();

        // Spell context tracking — deactivate before stopSpell
        ItemStack zero = ItemStack.f_41583_;
        // The context is deactivated before stopSpell runs, as the original note states.
        SpellContextTracker.onSpellStop(player, spell.getClass().getName());
        spell.stopSpell(serverLevel, player, zero, entry.focusStack, castTime, entry.stats);

        if (spell instanceof IChargingSpell chargingSpell) {
            int castUp = chargingSpell.castUp(player, zero);
            // A castUp of zero or below counts as charged at once, so releasing early still fires;
            // a positive castUp fires only if castTime reached it.
            boolean isCharged = castUp <= 0 || (castTime >= castUp);
            if (isCharged) {
                if (!entry.hasFired) {
                    // Deduct souls and fire the result once charged
                    if (!player.m_150110_().f_35937_) {
                        SEHelper.decreaseSouls(player, entry.soulCost);
                        SEHelper.sendSEUpdatePacket(player);
                    }
                    spell.SpellResult(serverLevel, player, zero, entry.stats);
                    applyCooldown(player, entry, spell);
                    // Record R cast
                    recordUnholyScrollCast(player, spell, castTime, entry.focusStack);
                } else {
                    // Already fired during the loop: apply cooldown and record
                    applyCooldown(player, entry, spell);
                    recordUnholyScrollCast(player, spell, castTime, entry.focusStack);
                }
            }
        }

        // Instant spells fire SpellResult on stop
        if (!(spell instanceof IChargingSpell)) {
            // A non-charging spell released before castTick reaches castDuration gets stopSpell
            // but no result, no soul cost and no cooldown.
            if (castTime >= entry.castDuration) {
                finishInstantSpell(player, entry, spell);
            }
        }

        // Sync hand to custom scroll after casting ends
        ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollFocus(entry.focusStack, "", 0, true));

        LOGGER.debug("[UnholyScrollCastTracker] Player {} stopped casting: {} (castTime: {} ticks)",
                playerId, spell.getClass().getSimpleName(), castTime);
    }

    /**
     * Server tick called every server tick. Advances all active casters.
     */
    public static void tick() {
        for (Map.Entry<UUID, CastingEntry> mapEntry : ACTIVE_CASTERS.entrySet()) {
            UUID playerId = mapEntry.getKey();
            CastingEntry entry = mapEntry.getValue();

            // An entry flagged stopped may still be visible to this iteration after removal, so it
            // is skipped here rather than advanced.
            if (entry.stopped) continue;

            ServerPlayer player = findPlayerByUUID(playerId);
            // A missing, removed or dead player is dropped without stopSpell, sound, soul cost or
            // history.
            if (player == null || player.m_213877_() || !player.m_6084_()) {
                // Player disconnected or dead — force-stop without sound.
                forceStop(playerId, entry);
                continue;
            }

            // Soul check for non-creative
            if (!player.m_150110_().f_35937_) {
                // The check runs before castTick advances, so a player who cannot afford soulCost
                // is stopped before useSpell runs that tick.
                if (!SEHelper.getSoulsAmount(player, entry.soulCost)) {
                    forceStopWithSound(playerId, player, entry);
                    continue;
                }
            }

            // castTick is 1 on the first useSpell call, which is why the casting sound keys on
            // castTick == 1.
            entry.castTick++;

            ISpell spell = entry.spell;
            ServerLevel serverLevel = (ServerLevel) player.m_9236_();

            spell.useSpell(serverLevel, player, ItemStack.f_41583_, entry.castTick, entry.stats);

            if (entry.castTick == 1) {
                SoundEvent sound = spell.CastingSound(player);
                if (sound != null) {
                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            sound, SoundSource.PLAYERS, spell.castingVolume(), spell.castingPitch());
                }
            }

            spell.useParticle(serverLevel, player, ItemStack.f_41583_);

            // --- Non-charging spell auto-complete when castTick >= castDuration.
            if (!(spell instanceof IChargingSpell)) {
                if (entry.castTick >= entry.castDuration) {
                    // stopCasting removes this player's entry while the loop is still iterating;
                    // ConcurrentHashMap iterators tolerate removal, and continue skips the rest of
                    // this entry.
                    stopCasting(player);
                    continue;
                }
            }

            // --- Charging spell result logic ---
            if (spell instanceof IChargingSpell chargingSpell) {
                int castUp = chargingSpell.castUp(player, ItemStack.f_41583_);
                // cooldownTick counts only after the charge-up is done; when it reaches the
                // spell's Cooldown for the current shotsFired, one shot fires and the counter
                // resets to 0.
                if (castUp <= 0 || entry.castTick >= castUp) {
                    // Charge-up complete, proceed to shots
                    entry.cooldownTick++;
                    if (entry.cooldownTick >= chargingSpell.Cooldown(player, ItemStack.f_41583_, entry.shotsFired)) {
                        entry.cooldownTick = 0;

                        // shotsFired grows only for spells with a positive shotsNumber; with zero
                        // or below the spell fires every interval until released, timed out or out
                        // of souls.
                        if (chargingSpell.shotsNumber(player, ItemStack.f_41583_) > 0) {
                            entry.shotsFired++;
                        }

                        executeSpellResult(player, entry, spell);

                        // Check if all shots fired => auto-stop
                        if (chargingSpell.shotsNumber(player, ItemStack.f_41583_) > 0
                                && entry.shotsFired >= chargingSpell.shotsNumber(player, ItemStack.f_41583_)) {
                            stopCasting(player);
                            continue;
                        }
                    }
                }
            }

            // Safety: max cast time (72000 ticks = 1 hour) to prevent infinite casts
            int maxCastTime = entry.castDuration > 0 ? entry.castDuration * 3 : 72000;
            if (entry.castTick > maxCastTime) {
                // Max cast time exceeded — force-stop with sound.
                forceStopWithSound(playerId, player, entry);
            }
        }
    }

    /**
     * Called when a non-charging spell reaches castDuration — applies results.
     */
    private static void finishInstantSpell(ServerPlayer player, CastingEntry entry, ISpell spell) {
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();

        // Deduct souls (non-creative only)
        if (!player.m_150110_().f_35937_) {
            SEHelper.decreaseSouls(player, entry.soulCost);
            SEHelper.sendSEUpdatePacket(player);
        }

        // Fire spell result
        spell.SpellResult(serverLevel, player, ItemStack.f_41583_, entry.stats);

        // Apply cooldown
        applyCooldown(player, entry, spell);

        // Record spell cast in UnholyScroll history
        recordUnholyScrollCast(player, spell, entry.castTick, entry.focusStack);
    }

    /**
     * Execute a charging spell's single shot result.
     */
    private static void executeSpellResult(ServerPlayer player, CastingEntry entry, ISpell spell) {
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();

        boolean shouldConsumeSoul = true;

        if (!player.m_150110_().f_35937_) {
            // Soul deduction (non-creative only); ever-charging spells pay once every 20 shots
            if (spell instanceof IChargingSpell chargingSpell && chargingSpell.everCharge()) {
                // Counts shots, not seconds: with everCharge, souls are taken on the 20th, 40th
                // and later shots only, and the first 19 shots are free.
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

        spell.SpellResult(serverLevel, player, ItemStack.f_41583_, entry.stats);
        // hasFired tells stopCasting that souls and the result were already handled in the loop.
        entry.hasFired = true;

        // showWandBreath from BreathingSpell
        if (spell instanceof IBreathingSpell breathingSpell) {
            breathingSpell.showWandBreath(player, ItemStack.f_41583_, entry.stats);
        }
    }

    /**
     * Apply cooldown for a spell.
     */
    private static void applyCooldown(ServerPlayer player, CastingEntry entry, ISpell spell) {
        int cooldown = spell.spellCooldown(player);
        if (cooldown > 0) {
            if (spell instanceof IChargingSpell chargingSpell
                    && chargingSpell.shotsNumber(player, ItemStack.f_41583_) > 0
                    && entry.shotsFired > 0) {
                // Partial cooldown for stopped charging spell
                float coolPercent = (float) entry.shotsFired / chargingSpell.shotsNumber(player, ItemStack.f_41583_);
                int adjustedCooldown = (int) (cooldown * coolPercent);
                // The cooldown is added to the focus stack's item only when the spell does not
                // handle its own cooldown.
                if (!spell.hasCustomCooldown(player, ItemStack.f_41583_, entry.focusStack, adjustedCooldown)) {
                    SEHelper.addCooldown(player, entry.focusStack.m_41720_(), adjustedCooldown);
                }
            } else {
                if (!spell.hasCustomCooldown(player, ItemStack.f_41583_, entry.focusStack, cooldown)) {
                    SEHelper.addCooldown(player, entry.focusStack.m_41720_(), cooldown);
                }
            }
        }
        // The soul-energy update is sent even when the cooldown is zero and nothing was added.
        SEHelper.sendSEUpdatePacket(player);
    }

    /**
     * Force-stop a casting entry without sound (disconnect/death only).
     */
    private static void forceStop(UUID playerId, CastingEntry entry) {
        entry.stopped = true;
        ACTIVE_CASTERS.remove(playerId);
    }

    /**
     * Force-stop a casting entry with a sound (soul exhaustion / safety timeout).
     */
    private static void forceStopWithSound(UUID playerId, ServerPlayer player, CastingEntry entry) {
        entry.stopped = true;
        ACTIVE_CASTERS.remove(playerId);
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();

        // Play a sound to signal the abrupt stop
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11937_, SoundSource.NEUTRAL, 1.0F, 1.0F);

        // stopSpell for cleanup — mirrors stopCasting structure
        SpellContextTracker.onSpellStop(player, entry.spell.getClass().getName());
        // Called after removal, so stopSpell runs but no result, soul cost, cooldown or history
        // record follows.
        entry.spell.stopSpell(serverLevel, player, ItemStack.f_41583_, entry.focusStack, entry.castTick, entry.stats);
    }

    /**
     * Returns true if the player is currently casting an Unholy Scroll R spell.
     */
    public static boolean isCasting(ServerPlayer player) {
        return ACTIVE_CASTERS.containsKey(player.m_20148_());
    }

    /**
     * Returns the number of players currently casting.
     */
    public static int getActiveCount() {
        return ACTIVE_CASTERS.size();
    }

    /**
     * Records a spell cast in the UnholyScroll spell history.
     */
    private static void recordUnholyScrollCast(ServerPlayer player, ISpell spell, int castDurationTicks, ItemStack focusStack) {
        try {
            // Failures are logged and swallowed so a history error cannot interrupt ending the
            // cast.
            UnholyScrollSpellHistoryManager.recordSpell(player, spell, "unholyScrollR", false, castDurationTicks, focusStack);
        } catch (Exception e) {
            LOGGER.error("[UnholyScrollCastTracker] Failed to record R-key cast: {}", e.getMessage());
        }
    }

    @Nullable
    private static ServerPlayer findPlayerByUUID(UUID playerId) {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;
            // Any exception, or no running server, counts as the player being absent, which leads
            // tick to force-stop the entry silently.
            return server.m_6846_().m_11259_(playerId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Internal state for a single casting session.
     */
    private static class CastingEntry {
        ISpell spell;
        ItemStack focusStack;       // Focus stack passed to the spell's stop and cooldown calls
        int soulCost;
        SpellStat stats;
        int castDuration;
        int castTick;
        int cooldownTick;
        int shotsFired;
        int seconds;
        /**
         * Stays false for non-charging spells; only executeSpellResult sets it.
         */
        boolean hasFired = false;
        /**
         * Written and read on the server tick thread; volatile makes the flag visible if another
         * thread checks it.
         */
        volatile boolean stopped = false;

        CastingEntry(ISpell spell, ItemStack focusStack, int soulCost, SpellStat stats,
                     int castDuration, int castTick, int cooldownTick, int shotsFired, int seconds,
                     UUID playerId) {
            this.spell = spell;
            this.focusStack = focusStack;
            this.soulCost = soulCost;
            this.stats = stats;
            this.castDuration = castDuration;
            this.castTick = castTick;
            this.cooldownTick = cooldownTick;
            this.shotsFired = shotsFired;
            this.seconds = seconds;
        }
    }
}

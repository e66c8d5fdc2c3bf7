/*
 * Runs server-side spell casts started from an equipped unholy scroll, keeping one CastingEntry
 * per player UUID in a concurrent map. startCastingWithTiming resolves the cast duration and
 * charge-up time. It records which scroll stack, selected focus slot and dimension the cast began
 * in, then registers the entry. tick advances every live entry by one step: it checks that the
 * context still holds and that souls remain, runs the spell's per-tick hooks and fires repeating
 * shots for charging spells. It ends casts that finish, run out or exceed a time cap. stopCasting
 * handles a normal end and applies any earned result, soul cost, cooldown and history record. Each
 * stop path marks the entry stopped and removes it from the map, so tick never processes it again.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.Polarice3.Goety.api.magic.IBreathingSpell;
import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.utils.SEHelper;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.attribute.SpellTimingResolver;
import com.renvivel.goeticlegacy.common.attribute.SurgingCadence;
import com.renvivel.goeticlegacy.common.spell.SpellContextTracker;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollFocus;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketUnholyScrollCast;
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
     * Keyed by player UUID, so a player has at most one tracked cast. The concurrent map lets tick
     * iterate while stopCasting and the force-stop helpers remove entries mid-loop without a
     * ConcurrentModificationException.
     */
    private static final Map<UUID, CastingEntry> ACTIVE_CASTERS = new ConcurrentHashMap<>();

    private UnholyScrollCastTracker() {}

    /**
     * Convenience entry point: wraps the focus in a virtual casting staff and discards the
     * resolved duration that startCastingWithTiming returns.
     */
    public static void startCasting(ServerPlayer player, ISpell spell, ItemStack focusStack,
                                    int soulCost, SpellStat stats) {
        startCastingWithTiming(player, spell, focusStack, VirtualCastingStaff.create(focusStack),
                soulCost, stats);
    }

    /**
     * Returns the resolved cast duration in ticks. Any entry already in the map for this player is
     * overwritten, and the old entry's stopSpell is not called here.
     */
    public static int startCastingWithTiming(ServerPlayer player, ISpell spell, ItemStack focusStack,
                                             ItemStack staff, int soulCost, SpellStat stats) {
        UUID playerId = player.m_20148_();
        // The spell's own duration for this staff comes first, and SpellTimingResolver.cast may
        // then adjust it for the player.
        int castDuration = SpellTimingResolver.cast(spell, player,
                spell.castDuration(player, staff));
        // Only charging spells get a charge-up, passed through SpellTimingResolver.castUp and then
        // SurgingCadence.preparation. Other spells get 0, which stopCasting and tick treat as
        // already charged.
        int castUp = spell instanceof IChargingSpell chargingSpell
                ? SurgingCadence.preparation(chargingSpell, player, SpellTimingResolver.castUp(
                chargingSpell, player, chargingSpell.castUp(player, staff))) : 0;
        // The scroll stack and its selected slot are captured now so isActiveContextValid can
        // later notice a swapped scroll or a changed selection. A handler of any other type yields
        // slot -1.
        ItemStack sourceScroll = PacketUnholyScrollCast.findUnholyScrollInCurios(player);
        IItemHandler sourceHandler = sourceScroll.getCapability(
                ForgeCapabilities.ITEM_HANDLER).orElse(null);
        int sourceSlot = sourceHandler instanceof UnholyScrollFocusBagItemHandler focus
                ? focus.getSelectedSlot() : -1;
        // castTick, cooldownTick, shotsFired and seconds all start at zero. The dimension is
        // captured so that changing dimension aborts the cast.
        CastingEntry entry = new CastingEntry(spell, focusStack, staff, sourceScroll,
                sourceSlot, soulCost, stats,
                castDuration, castUp, 0, 0, 0, 0,
                player.m_9236_().m_46472_());

        ACTIVE_CASTERS.put(playerId, entry);
        SpellContextTracker.onSpellStart(player, spell.getSpellType(),
                spell.getClass().getName(), true);
        LOGGER.debug("[UnholyScrollCastTracker] Player {} started casting: {} (duration: {} ticks)",
                playerId, spell.getClass().getSimpleName(), castDuration);
        return castDuration;
    }

    /**
     * Reports the resolved charge-up of the current cast, or 0 when the player has no tracked
     * cast.
     */
    public static int getActiveCastUp(ServerPlayer player) {
        CastingEntry entry = ACTIVE_CASTERS.get(player.m_20148_());
        return entry == null ? 0 : entry.castUp;
    }

    /**
     * Ends the player's cast as a normal release and applies its result when one has been earned.
     * Does nothing if no cast is tracked. tick also calls it when a cast completes by itself.
     */
    public static void stopCasting(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        CastingEntry entry = ACTIVE_CASTERS.get(playerId);
        if (entry == null) {
            return;
        }

        // A dead player or a dimension change drops the entry and notifies the client only; the
        // spell's stopSpell and any result, cost or cooldown are skipped.
        if (!player.m_6084_() || !player.m_9236_().m_46472_().equals(entry.dimension)) {
            forceStop(playerId, entry);
            syncStopped(player, entry);
            return;
        }
        // A swapped scroll, slot or focus cancels through forceStopWithSound, with no result, cost
        // or cooldown.
        if (!isActiveContextValid(player, entry)) {
            forceStopWithSound(playerId, player, entry);
            return;
        }

        // The entry is marked and removed before the spell hooks run. If those hooks lead back
        // into stopCasting, the lookup finds nothing and returns early.
        entry.stopped = true;
        ACTIVE_CASTERS.remove(playerId);

        ISpell spell = entry.spell;
        int castTime = entry.castTick;
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();
        SpellContextTracker.onSpellStop(player, spell.getClass().getName());
        spell.stopSpell(serverLevel, player, entry.staff, entry.focusStack, castTime, entry.stats);

        if (spell instanceof IChargingSpell chargingSpell) {
            int castUp = entry.castUp;
            // Example: with castUp 20, a release at castTick 15 gives false, so an early release
            // of a charging spell applies no result, cost or cooldown. A castUp of 0 or less
            // always counts as charged.
            boolean isCharged = (castUp <= 0) || (castTime >= castUp);

            if (isCharged) {
                // Shots fired by tick were already paid for in executeSpellResult, so release only
                // applies the cooldown and the history record.
                if (entry.hasFired) {
                    applyCooldown(player, entry, spell);
                    recordUnholyScrollCast(player, spell, castTime, entry.focusStack);
                } else {
                    // No shot has fired yet, so the release pays and fires once. Players whose
                    // abilities flag f_35937_ is set pay no souls.
                    if (!player.m_150110_().f_35937_) {
                        SEHelper.decreaseSouls(player, entry.soulCost);
                        SEHelper.sendSEUpdatePacket(player);
                    }
                    spell.SpellResult(serverLevel, player, entry.staff, entry.stats);
                    applyCooldown(player, entry, spell);
                    recordUnholyScrollCast(player, spell, castTime, entry.focusStack);
                }
            }
        }

        // Non-charging spells get their result only when held for the full duration. A shorter
        // hold ends with nothing applied; it still ends with the stop packet below.
        if (!(spell instanceof IChargingSpell)
                && castTime >= entry.castDuration) {
            finishInstantSpell(player, entry, spell);
        }

        // Sends the same stop notice as syncStopped: the focus with empty text, 0 and true.
        ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollFocus(entry.focusStack, "", 0, true)
        );
        LOGGER.debug("[UnholyScrollCastTracker] Player {} stopped casting: {} (castTime: {} ticks)",
                playerId, spell.getClass().getSimpleName(), castTime);
    }

    /**
     * Per entry the order is: validate the player and context, check souls, bump castTick, run
     * useSpell, play the casting sound on the first tick and show particles. After that it handles
     * completion or repeating shots, then the time cap.
     */
    public static void tick() {
        for (Map.Entry<UUID, CastingEntry> mapEntry : ACTIVE_CASTERS.entrySet()) {
            UUID playerId = mapEntry.getKey();
            CastingEntry entry = mapEntry.getValue();

            // An entry already stopped may still be visited by the weakly consistent iteration, so
            // it is skipped here.
            if (entry.stopped) {
                continue;
            }

            ServerPlayer player = findPlayerByUUID(playerId);
            // A missing, removed or dead player is dropped silently, since a null player leaves
            // nobody to send a packet to.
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

            // If SEHelper.getSoulsAmount returns false for soulCost, the cast is cancelled with no
            // result. Players with the abilities flag are exempt.
            if (!player.m_150110_().f_35937_
                    && !SEHelper.getSoulsAmount(player, entry.soulCost)) {
                forceStopWithSound(playerId, player, entry);
                continue;
            }

            // castTick is incremented before useSpell runs, so the first tick the spell sees is 1,
            // which is when the casting sound plays.
            entry.castTick++;

            ISpell spell = entry.spell;
            ServerLevel serverLevel = (ServerLevel) player.m_9236_();
            spell.useSpell(serverLevel, player, entry.staff, entry.castTick, entry.stats);

            if (entry.castTick == 1) {
                SoundEvent sound = spell.CastingSound(player);
                if (sound != null) {
                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            sound, SoundSource.PLAYERS,
                            spell.castingVolume(), spell.castingPitch());
                }
            }

            spell.useParticle(serverLevel, player, entry.staff);

            // Non-charging spells end here once castTick reaches castDuration; stopCasting then
            // sees castTime >= castDuration and applies the result. Example: castDuration 20 ends
            // on the 20th tick.
            if (!(spell instanceof IChargingSpell)
                    && entry.castTick >= entry.castDuration) {
                stopCasting(player);
                continue;
            }

            if (spell instanceof IChargingSpell chargingSpell) {
                int castUp = entry.castUp;

                // Shots begin only once the spell is charged. With castUp 0 they start on the
                // first tick; otherwise they start from castTick == castUp onward.
                if (castUp <= 0 || entry.castTick >= castUp) {
                    // The shot interval is fixed at the start of each cooldown cycle
                    if (entry.cooldownTick == 0) {
                        int upstream = SpellTimingResolver.interval(chargingSpell, player,
                                entry.shotsFired, chargingSpell.Cooldown(player, entry.staff, entry.shotsFired));
                        entry.frozenInterval = SurgingCadence.select(
                                chargingSpell, player, upstream, entry.hasFired);
                    }
                    // Example: with frozenInterval 5, a shot fires when cooldownTick reaches 5 and
                    // the counter resets to 0, so shots land every 5 ticks. An interval of 0 or 1
                    // fires every tick.
                    entry.cooldownTick++;

                    if (entry.cooldownTick >= entry.frozenInterval) {
                        entry.cooldownTick = 0;

                        // shotsFired counts only for spells with a positive shot limit. A limit of
                        // 0 or less fires until release, a context failure or the time cap.
                        if (chargingSpell.shotsNumber(player, entry.staff) > 0) {
                            entry.shotsFired++;
                        }

                        executeSpellResult(player, entry, spell);

                        // Example: with shotsNumber 3, the cast stops right after the third shot.
                        // stopCasting then applies a cooldown scaled by 3/3.
                        if (chargingSpell.shotsNumber(player, entry.staff) > 0
                                && entry.shotsFired >= chargingSpell.shotsNumber(player, entry.staff)) {
                            stopCasting(player);
                            continue;
                        }
                    }
                }
            }

            // Safety cap against casts that never finish on their own
            int maxCastTime = entry.castDuration > 0 ? entry.castDuration * 3 : 72000;
            // Example: castDuration 40 caps the cast at 120 ticks, and a zero or negative duration
            // falls back to 72000. Non-charging spells stop at castDuration above, so this cap
            // only ends charging spells.
            if (entry.castTick > maxCastTime) {
                forceStopWithSound(playerId, player, entry);
            }
        }
    }

    /**
     * Single-result path, reached only from stopCasting for non-charging spells held for their
     * full duration. It pays souls unless the abilities flag is set, fires once, then applies the
     * cooldown and the history record.
     */
    private static void finishInstantSpell(ServerPlayer player, CastingEntry entry, ISpell spell) {
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();
        if (!player.m_150110_().f_35937_) {
            SEHelper.decreaseSouls(player, entry.soulCost);
            SEHelper.sendSEUpdatePacket(player);
        }
        spell.SpellResult(serverLevel, player, entry.staff, entry.stats);
        applyCooldown(player, entry, spell);
        recordUnholyScrollCast(player, spell, entry.castTick, entry.focusStack);
    }

    /**
     * Fires one repeating shot from tick and sets hasFired, which tells stopCasting the shots were
     * already paid for.
     */
    private static void executeSpellResult(ServerPlayer player, CastingEntry entry, ISpell spell) {
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();
        boolean shouldConsumeSoul = true;
        if (!player.m_150110_().f_35937_) {
            // Ever-charging spells only consume souls once every 20 shots
            if (spell instanceof IChargingSpell charging && charging.everCharge()) {
                // Example: the first 19 shots cost nothing as seconds counts 1 to 19. The 20th
                // shot pays and resets seconds to 0, and the pattern repeats.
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
        spell.SpellResult(serverLevel, player, entry.staff, entry.stats);
        entry.hasFired = true;
        if (spell instanceof IBreathingSpell breathingSpell) {
            breathingSpell.showWandBreath(player, entry.staff, entry.stats);
        }
    }

    /**
     * A charging spell with a positive shot limit that fired at least once gets a scaled cooldown.
     * Example: cooldown 100 with 2 of 4 shots gives 50, and the float-to-int cast truncates. If
     * hasCustomCooldown returns true, no cooldown is added to the focus item here. The SE update
     * packet is sent even when no cooldown applies.
     */
    private static void applyCooldown(ServerPlayer player, CastingEntry entry, ISpell spell) {
        int cooldown = spell.spellCooldown(player);
        if (cooldown > 0) {
            if (spell instanceof IChargingSpell chargingSpell
                    && chargingSpell.shotsNumber(player, entry.staff) > 0
                    && entry.shotsFired > 0) {
                float coolPercent = (float) entry.shotsFired
                        / chargingSpell.shotsNumber(player, entry.staff);
                int adjustedCooldown = (int) (cooldown * coolPercent);
                if (!spell.hasCustomCooldown(player, entry.staff,
                        entry.focusStack, adjustedCooldown)) {
                    SEHelper.addCooldown(player, entry.focusStack.m_41720_(), adjustedCooldown);
                }
            } else {
                if (!spell.hasCustomCooldown(player, entry.staff,
                        entry.focusStack, cooldown)) {
                    SEHelper.addCooldown(player, entry.focusStack.m_41720_(), cooldown);
                }
            }
        }
        SEHelper.sendSEUpdatePacket(player);
    }

    /**
     * Silent removal: no stopSpell, no sound and no packet. Callers that need the client informed
     * call syncStopped afterwards.
     */
    private static void forceStop(UUID playerId, CastingEntry entry) {
        entry.stopped = true;
        ACTIVE_CASTERS.remove(playerId);
        SpellContextTracker.clear(playerId);
    }

    /**
     * Cancellation path: plays SoundEvents.f_11937_ at the player, calls stopSpell with the
     * current castTick and notifies the client. It charges no souls and applies no cooldown.
     */
    private static void forceStopWithSound(UUID playerId, ServerPlayer player, CastingEntry entry) {
        entry.stopped = true;
        ACTIVE_CASTERS.remove(playerId);
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11937_, SoundSource.NEUTRAL, 1F, 1F);
        SpellContextTracker.clear(playerId);
        entry.spell.stopSpell(serverLevel, player, entry.staff, entry.focusStack, entry.castTick, entry.stats);
        syncStopped(player, entry);
    }

    private static void syncStopped(ServerPlayer player, CastingEntry entry) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollFocus(entry.focusStack, "", 0, true));
    }

    /**
     * The cast stays valid only in the original dimension, with the same scroll stack object
     * equipped, the same slot selected and the same focus stack object in it. Because comparison
     * is by reference, an equal copy still counts as a change.
     */
    private static boolean isActiveContextValid(ServerPlayer player, CastingEntry entry) {
        ItemStack equippedScroll = PacketUnholyScrollCast.findUnholyScrollInCurios(player);
        return player.m_9236_().m_46472_().equals(entry.dimension)
                && !equippedScroll.m_41619_()
                && equippedScroll == entry.sourceScroll
                && equippedScroll.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .map(handler -> handler instanceof UnholyScrollFocusBagItemHandler focus
                        && focus.getSelectedSlot() == entry.sourceSlot
                        && focus.getFocus() == entry.focusStack)
                .orElse(false);
    }

    public static boolean isCasting(ServerPlayer player) {
        return ACTIVE_CASTERS.containsKey(player.m_20148_());
    }

    public static int getActiveCount() {
        return ACTIVE_CASTERS.size();
    }

    /**
     * History errors are logged and swallowed, so a recording failure cannot break the stop
     * sequence after souls and cooldown were already applied.
     */
    private static void recordUnholyScrollCast(ServerPlayer player, ISpell spell, int castTick,
                                              ItemStack focusStack) {
        try {
            UnholyScrollSpellHistoryManager.recordSpell(
                    player, spell, "unholyScrollR", false, castTick, focusStack);
        } catch (Exception e) {
            LOGGER.error("[UnholyScrollCastTracker] Failed to record R-key cast: {}", e.getMessage());
        }
    }

    @Nullable
    private static ServerPlayer findPlayerByUUID(UUID playerId) {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;
            return server.m_6846_().m_11259_(playerId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Mutable per-cast state that tick and stopCasting update in place. The stopped flag lets tick
     * skip an entry that was ended during the same pass.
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
         * Ticks elapsed since the start; useSpell first sees 1.
         */
        int castTick;
        /**
         * Ticks since the last shot, reset to 0 whenever a shot fires.
         */
        int cooldownTick;
        /**
         * Shot interval chosen when cooldownTick is 0 and held until the next shot.
         */
        int frozenInterval;
        int shotsFired;
        /**
         * Shots since the last soul payment for ever-charging spells; payment happens at 20.
         */
        int seconds;
        ResourceKey<Level> dimension;
        /**
         * Set by the first repeating shot; stopCasting then skips its own charge and result.
         */
        boolean hasFired = false;
        volatile boolean stopped = false;

        CastingEntry(ISpell spell, ItemStack focusStack, ItemStack staff,
                    ItemStack sourceScroll, int sourceSlot, int soulCost, SpellStat stats,
                    int castDuration, int castUp, int castTick, int cooldownTick,
                    int shotsFired, int seconds, ResourceKey<Level> dimension) {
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
        }
    }
}

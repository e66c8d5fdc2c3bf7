/*
 * Intercepts lethal damage and Goety dismissals aimed at servants deployed from an awakened Myriad
 * Tesseract whose owner is online, and stores those servants back into the Myriad instead. For
 * lethal hits, tryShelterBeforeDamage resolves the owner and Myriad from the servant's persistent
 * data and marks that Myriad instance busy in ACTIVE_BOXES. It then runs the policy, eligibility
 * and rate-limit checks, picks a slot, serializes the servant, discards it and commits the stored
 * record. onDismissed cancels the dismissal hurt event and captures through
 * MyriadDeploymentService, discarding the servant itself when capture fails. Cooldown and
 * per-window use counts live in the Myriad item's tag, and eligibility and cost are replaceable
 * static hooks.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.cavalry.MyriadCavalryAdapter;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;

import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Moves deployed Myriad servants back into their Myriad instead of letting them die or be dismissed.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MyriadSanctuaryEvents
{
    /**
     * Game time in ticks before which no further sanctuary capture is allowed for this Myriad; a
     * missing key reads as 0, so the first capture is not held back by it.
     */
    private static final String COOLDOWN_UNTIL = "sanctuaryCooldownUntil";
    /**
     * Game time at which the current rate-limit window began; it is rewritten only when a capture
     * succeeds after the window has expired.
     */
    private static final String WINDOW_START = "sanctuaryWindowStart";
    /**
     * Number of successful captures counted inside the current window.
     */
    private static final String WINDOW_USES = "sanctuaryWindowUses";
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    /**
     * Instance ids of Myriads with a shelter in progress; an id is added at the start of shelter
     * and removed in its finally block.
     */
    private static final java.util.Set<java.util.UUID> ACTIVE_BOXES = new java.util.HashSet<>();
    /**
     * Extra capture gate tested after the policy check; by default it rejects damage caused
     * directly by a creative-mode player.
     */
    private static BiPredicate<Mob, DamageSource> eligibility = MyriadSanctuaryEvents::defaultEligible;
    /**
     * Cost hook whose default always reports the capture as affordable.
     */
    private static SanctuaryCost sanctuaryCost = (player, myriad, summon) -> true;

    @FunctionalInterface
    public interface SanctuaryCost
    {
        /**
         * Returning false refuses the capture; it is consulted only after a destination slot has
         * been found.
         */
        boolean canAfford(ServerPlayer player, ItemStack myriad, Mob summon);
    }

    private MyriadSanctuaryEvents()
    {
    }

    /** Replaces the capture eligibility check; null restores the default. */
    public static void setEligibility(BiPredicate<Mob, DamageSource> extra)
    {
        eligibility = extra == null ? MyriadSanctuaryEvents::defaultEligible : extra;
    }

    public static void setSanctuaryCost(SanctuaryCost cost)
    {
        // Null restores the default, which always allows the capture.
        sanctuaryCost = cost == null ? (player, myriad, summon) -> true : cost;
    }

    /** True while a sanctuary capture for this Myriad instance is in progress. */
    static boolean isShelterInProgress(ItemStack stack)
    {
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        // A stack without an instanceId key is always reported as not busy.
        return tag != null && tag.m_128403_("instanceId") && ACTIVE_BOXES.contains(tag.m_128342_("instanceId"));
    }

    public static boolean tryShelterBeforeDamage(LivingEntity entity, DamageSource source, float rawDamage)
    {
        // Only server-side, alive mobs hit by a finite, positive amount at least equal to their
        // current health reach shelter; for example, 6.0 damage on a mob with 6.0 health
        // qualifies, but 5.9 does not. A true result means the servant was moved into the Myriad.
        return entity instanceof Mob mob
                && !entity.m_9236_().f_46443_
                && mob.m_6084_()
                && Float.isFinite(rawDamage)
                && rawDamage > 0.0F
                && rawDamage >= mob.m_21223_()
                && shelter(mob, source);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDismissed(LivingHurtEvent event)
    {
        LivingEntity victim = event.getEntity();
        // Ignores events that are already cancelled, client-side events, damage that is not
        // Goety's dismissal type, and victims that are not mobs.
        if (event.isCanceled() || victim.m_9236_().f_46443_
                || !event.getSource().m_276093_(ModDamageSource.DISMISSED)
                || !(victim instanceof Mob summon))
        {
            return;
        }
        Deployed deployed = resolve(summon);
        // Also skips dismissals that arrive while a shelter for the same Myriad instance is
        // running.
        if (deployed == null || isShelterInProgress(deployed.myriad()))
        {
            return;
        }
        if (MyriadSanctuaryPolicy.isPlayerBlocked(deployed.myriad(), summon))
        {
            // Explicitly blocked: let Goety's dismissal proceed unchanged.
            return;
        }
        // From here the dismissal is always replaced: the servant is either captured or discarded
        // directly, and no cooldown or window quota applies on this path.
        event.setCanceled(true);
        if (MyriadSanctuaryPolicy.evaluateCombat(summon, event.getSource(), deployed.owner(), deployed.myriad())
                != MyriadSanctuaryPolicy.Decision.ALLOWED
                || !MyriadDeploymentService.capture(deployed.owner(), deployed.myriad(), summon))
        {
            // Capture is not possible, so the servant is discarded as a dismissal would.
            summon.m_146870_();
        }
    }

    /**
     * Returns null unless the servant carries both the source id and the owner id, is not bound to
     * a phylactery vessel, is on a server level, has its owner online, and that owner carries the
     * matching awakened Myriad.
     */
    private static Deployed resolve(Mob summon)
    {
        CompoundTag persistent = summon.getPersistentData();
        if (!persistent.m_128403_("goeticlegacy.myriad_source") || !persistent.m_128403_("goeticlegacy.myriad_owner")
                || persistent.m_128403_("PhylacteryVesselOwner"))
        {
            return null;
        }
        if (!(summon.m_9236_() instanceof ServerLevel level))
        {
            return null;
        }
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(persistent.m_128342_("goeticlegacy.myriad_owner"));
        if (player == null)
        {
            return null;
        }
        ItemStack myriad = find(player, persistent.m_128342_("goeticlegacy.myriad_source"));
        if (myriad.m_41619_() || !MyriadAwakening.isAwakened(myriad))
        {
            return null;
        }
        // Storage migration runs before any caller reads or writes the Myriad's slots.
        MyriadServantStorage.ensureMigrated(player.m_284548_(), myriad);
        return new Deployed(player, myriad);
    }

    /**
     * Allows one shelter per Myriad instance at a time; a nested call for the same instance
     * returns false instead of running inside the first.
     */
    private static boolean shelter(Mob summon, DamageSource source)
    {
        Deployed deployed = resolve(summon);
        if (deployed == null)
        {
            return false;
        }
        UUID instanceId = MyriadTesseractItem.getOrCreateInstanceId(deployed.myriad());
        // Reentrant damage during the transfer must see this Myriad instance as busy.
        if (!ACTIVE_BOXES.add(instanceId))
        {
            return false;
        }
        try
        {
            return shelter(summon, source, deployed, instanceId);
        }
        finally
        {
            // Removed on every exit, including exceptions, so a failure cannot leave the Myriad
            // marked busy.
            ACTIVE_BOXES.remove(instanceId);
        }
    }

    /**
     * The steps run in this order: policy and eligibility, capture-root check, cooldown, window
     * quota, destination, cost, liveness, serialization, storage, discard, slot commit, then the
     * rate-limit update. Once the record has been stored, a later failure removes it again in the
     * finally block.
     */
    private static boolean shelter(Mob summon, DamageSource source, Deployed deployed, UUID instanceId)
    {
        if (MyriadSanctuaryPolicy.evaluate(summon, source, deployed.owner(), deployed.myriad())
                != MyriadSanctuaryPolicy.Decision.ALLOWED
                || !eligibility.test(summon, source))
        {
            return false;
        }
        // Only the capture root of a mounted unit is sheltered.
        if (MyriadCavalryAdapter.captureRoot(summon) != summon)
        {
            return false;
        }
        // Cooldown and window are measured in game ticks of the owner's level.
        long now = deployed.owner().m_284548_().m_46467_();
        CompoundTag tag = deployed.myriad().m_41784_();
        if (tag.m_128454_(COOLDOWN_UNTIL) > now)
        {
            return false;
        }
        long windowStart = tag.m_128454_(WINDOW_START);
        // Example: with a window length of 1200, a start of 1000 and now at 2300, 1300 >= 1200, so
        // the window has expired and uses restart at 0.
        boolean expiredWindow = now - windowStart >= Config.read(Config.MYRIAD_TESSERACT.sanctuaryWindowTicks);
        int uses = expiredWindow ? 0 : tag.m_128451_(WINDOW_USES);
        // Example: with 3 uses allowed per window and 3 already counted, the capture is refused
        // until the window expires.
        if (uses >= Config.read(Config.MYRIAD_TESSERACT.sanctuaryUsesPerWindow))
        {
            return false;
        }
        CompoundTag preflightData = summon.getPersistentData();
        // A missing row or column reads as 0, which passes the range check below and points at row
        // 0, column 0.
        int sourceRow = preflightData.m_128451_("goeticlegacy.myriad_row");
        int sourceColumn = preflightData.m_128451_("goeticlegacy.myriad_column");
        // Width of the servant in slots; every candidate destination must fit this width.
        int width = EsotericTesseractAdapter.width(summon);
        // Prefer the owner-index/local-slot address; fall back to the row/column coordinate.
        MyriadAddress preferred = null;
        // Both keys must be stored as ints; addressFor may return null, and a preferred address
        // whose resolved slot cannot fit the width is dropped.
        if (preflightData.m_128425_("goeticlegacy.myriad_owner_index", net.minecraft.nbt.Tag.TAG_INT)
                && preflightData.m_128425_("goeticlegacy.myriad_local_slot", net.minecraft.nbt.Tag.TAG_INT))
        {
            preferred = MyriadStorageResolver.addressFor(
                    preflightData.m_128451_("goeticlegacy.myriad_owner_index"),
                    preflightData.m_128451_("goeticlegacy.myriad_local_slot"));
            if (preferred != null)
            {
                MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(deployed.myriad(), preferred);
                if (resolved == null || !EsotericTesseractAdapter.canFit(
                        resolved.storage(), resolved.localSlot(), width))
                {
                    preferred = null;
                }
            }
        }
        // The row must be below the resolver's row count and the column within 0..7; for example,
        // row 2, column 9 is rejected and falls through to the free-slot search.
        if (preferred == null && sourceRow >= 0 && sourceRow < MyriadStorageResolver.maxRows()
                && sourceColumn >= 0 && sourceColumn < 8)
        {
            MyriadAddress stored = new MyriadAddress(sourceRow, sourceColumn);
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(deployed.myriad(), stored);
            if (resolved != null && EsotericTesseractAdapter.canFit(resolved.storage(), resolved.localSlot(), width))
            {
                preferred = stored;
            }
        }
        MyriadAddress target = preferred;
        if (target == null)
        {
            // Fallback search for any slot that fits the servant's width.
            target = MyriadDeploymentService.findCaptureDestination(deployed.myriad(), width);
        }
        if (target == null)
        {
            return false;
        }
        if (!sanctuaryCost.canAfford(deployed.owner(), deployed.myriad(), summon))
        {
            return false;
        }
        // Rechecked after the cost hook: the servant must still be alive, and the very same Myriad
        // stack, compared by identity, must still be in the owner's inventory.
        if (!summon.m_6084_() || summon.m_21224_() || find(deployed.owner(), instanceId) != deployed.myriad())
        {
            return false;
        }

        // An empty bundle means nothing was serialized, and the capture is aborted.
        CompoundTag bundle = MyriadCavalryAdapter.serialize(summon);
        // Serialization may have changed the servant or the Myriad; check both again.
        if (bundle.m_128456_() || !summon.m_6084_() || summon.m_21224_()
                || find(deployed.owner(), instanceId) != deployed.myriad())
        {
            return false;
        }
        MyriadSanctuaryPolicy.stampOrigin(summon, bundle);
        // The target is resolved again before any write, because it was chosen before the cost
        // hook and serialization ran.
        MyriadStorageResolver.Resolved finalTarget = MyriadStorageResolver.resolve(deployed.myriad(), target);
        if (finalTarget == null || !EsotericTesseractAdapter.canFit(
                finalTarget.storage(), finalTarget.localSlot(), width))
        {
            return false;
        }

        // Stored health is 5% of maximum with a floor of 1; for example, a maximum of 40 stores
        // 2.0, and a maximum of 10 stores 1.0 rather than 0.5. The true maximum is saved
        // alongside.
        bundle.m_128350_("Health", Math.max(1.0F, summon.m_21233_() * 0.05F));
        bundle.m_128350_("GLMyriadMaxHealth", summon.m_21233_());
        bundle.m_128405_("GLMyriadLocalSlot", finalTarget.localSlot());
        MyriadDeploymentService.markRecovery(bundle, now, true);
        ServerLevel storageLevel = deployed.owner().m_284548_();
        ItemStack currentMyriad = deployed.myriad();
        // A Sage cavalry mount is discarded together with its rider.
        boolean ridesDeployedHorse = summon.m_20202_() instanceof SageCavalryHorseEntity;
        // The mount reference is kept so its removal can be verified together with the rider's
        // after the discard.
        SageCavalryHorseEntity transientMount
                = ridesDeployedHorse
                ? (SageCavalryHorseEntity) summon.m_20202_() : null;
        // The record is written to servant storage before the discard and returns a reserved id
        // that the slot summary points to; committed tracks whether the slot was published, so the
        // finally block can undo the write.
        UUID reserved = MyriadServantStorage.put(storageLevel, currentMyriad, bundle);
        boolean committed = false;
        try
        {
            try
            {
                MyriadCavalryAdapter.discard(summon);
            }
            catch (RuntimeException ex)
            {
                // A failing removal callback is logged; the removal state is checked below.
                LOGGER.error("Myriad servant removal callback failed for {}", summon.m_20148_(), ex);
            }
            // The rider, and any Sage mount, must end up discarded and not dying; otherwise the
            // capture fails and the stored record is removed.
            if (!safelyDiscarded(summon)
                    || transientMount != null && !safelyDiscarded(transientMount))
            {
                return false;
            }
            // Removal callbacks may have changed the slot, so it is resolved again.
            finalTarget = MyriadStorageResolver.resolve(currentMyriad, target);
            if (finalTarget == null || !EsotericTesseractAdapter.canFit(
                    finalTarget.storage(), finalTarget.localSlot(), width))
            {
                LOGGER.error("Myriad slot changed outside the roster service during removal for {}", summon.m_20148_());
                return false;
            }
            // Adds the summary under the next free key of the resolved storage.
            finalTarget.storage().m_128365_(EsotericTesseractAdapter.nextKey(finalTarget.storage()),
                    MyriadServantStorage.summary(bundle, reserved));
            // Commit the fully prepared slot as one resolved inventory mutation.
            finalTarget.commit();
            committed = true;
        }
        finally
        {
            if (!committed)
            {
                // Drop the stored record when the slot was not published.
                MyriadServantStorage.remove(storageLevel, currentMyriad, bundle);
            }
        }

        // Rate-limit state is written only after a committed capture; for example, a cooldown of
        // 200 at now 5000 sets the cooldown end to 5200 and increments the use count.
        tag = deployed.myriad().m_41784_();
        tag.m_128356_(COOLDOWN_UNTIL, now + Config.read(Config.MYRIAD_TESSERACT.sanctuaryCooldownTicks));
        if (expiredWindow)
        {
            // An unexpired window keeps its original start, so uses accumulate against it.
            tag.m_128356_(WINDOW_START, now);
        }
        tag.m_128405_(WINDOW_USES, uses + 1);
        return true;
    }

    /**
     * True only for a removal by discard on a servant that is not dying, which tells a successful
     * transfer apart from a death or another removal reason.
     */
    private static boolean safelyDiscarded(Mob entity)
    {
        return entity.m_146911_() == Entity.RemovalReason.DISCARDED && !entity.m_21224_();
    }

    /**
     * Searches the main inventory slots, then the offhand, and returns the live stack so callers
     * can compare it by identity; it returns the empty stack when nothing matches.
     */
    private static ItemStack find(Player player, UUID instanceId)
    {
        for (ItemStack stack : player.m_150109_().f_35974_)
        {
            if (stack.m_41720_() instanceof MyriadTesseractItem && instanceId.equals(MyriadTesseractItem.getOrCreateInstanceId(stack)))
            {
                return stack;
            }
        }
        if (player.m_21206_().m_41720_() instanceof MyriadTesseractItem
                && instanceId.equals(MyriadTesseractItem.getOrCreateInstanceId(player.m_21206_())))
        {
            return player.m_21206_();
        }
        return ItemStack.f_41583_;
    }

    private static boolean defaultEligible(Mob summon, DamageSource source)
    {
        // Damage dealt directly by a creative-mode player is never sheltered.
        return !(source.m_7640_() instanceof Player player && player.m_7500_());
    }

    /**
     * Pairs the online owner with the exact Myriad stack found in their inventory.
     */
    private record Deployed(ServerPlayer owner, ItemStack myriad)
    {
    }
}

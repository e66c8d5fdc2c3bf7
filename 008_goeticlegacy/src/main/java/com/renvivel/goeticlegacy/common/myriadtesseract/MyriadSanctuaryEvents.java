/*
 * Keeps a tesseract-deployed mob alive when it would die or be dismissed, by storing it back into
 * its source tesseract instead. Death and damage listeners call shelter, which finds the owner and
 * cube, checks policy, eligibility, cooldown and a per-window use limit, and then picks a free
 * slot. Only after that does it charge the optional cost, store a serialized record and a summary,
 * and remove the mob. The eligibility predicate and cost hook are static and shared by all calls,
 * and the cooldown and window counters live in the cube's own tag.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.cavalry.MyriadCavalryAdapter;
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
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MyriadSanctuaryEvents {
    /**
     * These three keys are stored on the tesseract stack's tag, so the cooldown and window limits
     * apply per cube, not per mob or per player.
     */
    private static final String COOLDOWN_UNTIL = "sanctuaryCooldownUntil";
    private static final String WINDOW_START = "sanctuaryWindowStart";
    private static final String WINDOW_USES = "sanctuaryWindowUses";
    private static BiPredicate<Mob, DamageSource> eligibility = MyriadSanctuaryEvents::defaultEligible;
    private static SanctuaryCost sanctuaryCost = (owner, myriad, mob) -> true;

    @FunctionalInterface
    public interface SanctuaryCost {
        boolean tryConsume(ServerPlayer owner, ItemStack myriad, Mob mob);
    }

    private record Deployed(ServerPlayer owner, ItemStack myriad) {
    }

    private MyriadSanctuaryEvents() {
    }

    /**
     * Passing null restores the default rule instead of leaving the predicate null, so shelter can
     * always call it.
     */
    public static void setEligibility(BiPredicate<Mob, DamageSource> predicate) {
        eligibility = predicate == null ? MyriadSanctuaryEvents::defaultEligible : predicate;
    }

    /**
     * Optional operational cost. A mob is protected only when this returns true.
     */
    public static void setSanctuaryCost(SanctuaryCost cost) {
        sanctuaryCost = cost == null ? ((owner, myriad, mob) -> true) : cost;
    }

    /**
     * Lowest priority means the amount compared is the one left after other listeners have changed
     * it. Smaller hits return early, and a cancelled event means the mob takes no damage at all.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFatalDamage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (event.getAmount() < event.getEntity().m_21223_()) {
            return;
        }
        if (event.getEntity() instanceof Mob mob) {
            if (shelter(mob, event.getSource())) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Tries shelter again at the death event, so a mob that reaches death without the damage
     * listener having stored it can still be kept. Cancelling the death leaves it alive until
     * shelter removes it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (event.getEntity() instanceof Mob mob && shelter(mob, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * Dismissal damage is cancelled for any resolved mob the policy does not block. The mob is
     * then either captured into the cube or has m_146870_ called on it, so it never simply takes
     * the dismissal damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDismissed(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (event.isCanceled()
                || entity.m_9236_().f_46443_
                || !event.getSource().m_276093_(ModDamageSource.DISMISSED)
                || !(entity instanceof Mob mob)) {
            return;
        }
        Deployed deployed = resolve(mob);
        if (deployed != null && !MyriadSanctuaryPolicy.isPlayerBlocked(deployed.myriad(), mob)) {
            event.setCanceled(true);
            if (MyriadSanctuaryPolicy.evaluateCombat(mob, event.getSource(), deployed.owner(), deployed.myriad())
                    == MyriadSanctuaryPolicy.Decision.ALLOWED
                    && MyriadDeploymentService.capture(deployed.owner(), deployed.myriad(), mob)) {
                return;
            }
            mob.m_146870_();
        }
    }

    /**
     * Returns null unless the mob carries both the source and owner keys and lacks
     * PhylacteryVesselOwner. It also returns null when no player is found for the stored owner id,
     * or when the matching cube is missing or not awakened.
     */
    private static Deployed resolve(Mob mob) {
        CompoundTag origin = mob.getPersistentData();
        if (!origin.m_128403_("goeticlegacy.myriad_source")
                || !origin.m_128403_("goeticlegacy.myriad_owner")
                || origin.m_128403_("PhylacteryVesselOwner")) {
            return null;
        }
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        ServerPlayer owner = level.m_7654_().m_6846_()
                .m_11259_(origin.m_128342_("goeticlegacy.myriad_owner"));
        if (owner == null) {
            return null;
        }
        ItemStack myriad = find(owner, origin.m_128342_("goeticlegacy.myriad_source"));
        if (myriad.m_41619_() || !MyriadAwakening.isAwakened(myriad)) {
            return null;
        }
        // Migrate the stored servants before anything is captured into them.
        MyriadServantStorage.ensureMigrated(owner.m_284548_(), myriad);
        return new Deployed(owner, myriad);
    }

    /**
     * The checks run from cheapest to most stateful, and the cost is charged only after a
     * destination has resolved. Because of that order, a rejected or unplaceable mob consumes
     * nothing.
     */
    private static boolean shelter(Mob mob, DamageSource source) {
        Deployed deployed = resolve(mob);
        if (deployed == null
                || MyriadSanctuaryPolicy.evaluate(mob, source, deployed.owner(), deployed.myriad())
                != MyriadSanctuaryPolicy.Decision.ALLOWED
                || !eligibility.test(mob, source)
                || MyriadCavalryAdapter.captureRoot(mob) != mob) {
            return false;
        }
        long now = deployed.owner().m_284548_().m_46467_();
        CompoundTag root = deployed.myriad().m_41784_();
        // A cube whose cooldown end lies in the future refuses shelter outright, before the window
        // counter is touched.
        if (root.m_128454_(COOLDOWN_UNTIL) > now) {
            return false;
        }
        long windowStart = root.m_128454_(WINDOW_START);
        // Once the window has elapsed, the start moves to now and uses reset to 0. For example,
        // with a 1200-tick window, a start at 0 and now at 1500, the counter resets before the
        // limit check.
        if (now - windowStart >= ((Number) Config.read(Config.MYRIAD_TESSERACT.sanctuaryWindowTicks)).intValue()) {
            windowStart = now;
            root.m_128356_(WINDOW_START, now);
            root.m_128405_(WINDOW_USES, 0);
        }
        if (root.m_128451_(WINDOW_USES)
                >= ((Number) Config.read(Config.MYRIAD_TESSERACT.sanctuaryUsesPerWindow)).intValue()) {
            return false;
        }

        // Prefer the recorded slot, then the original row and column, then any free space.
        CompoundTag origin = mob.getPersistentData();
        int row = origin.m_128451_("goeticlegacy.myriad_row");
        int column = origin.m_128451_("goeticlegacy.myriad_column");
        int width = EsotericTesseractAdapter.width(mob);
        MyriadAddress destination = null;
        // The recorded slot is used only when both keys are stored as int tags (NBT type 3) and
        // the slot still has room for the mob's width.
        if (origin.m_128425_("goeticlegacy.myriad_owner_index", 3)
                && origin.m_128425_("goeticlegacy.myriad_local_slot", 3)) {
            destination = MyriadStorageResolver.addressFor(
                    origin.m_128451_("goeticlegacy.myriad_owner_index"),
                    origin.m_128451_("goeticlegacy.myriad_local_slot"));
            if (destination != null) {
                MyriadStorageResolver.Resolved resolved =
                        MyriadStorageResolver.resolve(deployed.myriad(), destination);
                if (resolved == null || !EsotericTesseractAdapter.canFit(
                        resolved.storage(),
                        resolved.localSlot(),
                        width)) {
                    destination = null;
                }
            }
        }
        // Original coordinates are used only inside the grid, which has rows below maxRows and
        // eight columns, 0 to 7.
        if (destination == null
                && row >= 0
                && row < MyriadStorageResolver.maxRows()
                && column >= 0
                && column < 8) {
            MyriadAddress original = new MyriadAddress(row, column);
            MyriadStorageResolver.Resolved resolved =
                    MyriadStorageResolver.resolve(deployed.myriad(), original);
            if (resolved != null && EsotericTesseractAdapter.canFit(
                    resolved.storage(),
                    resolved.localSlot(),
                    width)) {
                destination = original;
            }
        }
        if (destination == null) {
            destination = MyriadDeploymentService.findCaptureDestination(deployed.myriad(), width);
        }
        if (destination == null) {
            return false;
        }
        MyriadStorageResolver.Resolved resolved =
                MyriadStorageResolver.resolve(deployed.myriad(), destination);
        if (resolved == null) {
            return false;
        }
        if (!sanctuaryCost.tryConsume(deployed.owner(), deployed.myriad(), mob)) {
            return false;
        }

        CompoundTag data = MyriadCavalryAdapter.serialize(mob);
        MyriadSanctuaryPolicy.stampOrigin(mob, data);
        // The stored Health is 5% of the value saved as GLMyriadMaxHealth, floored at 1. A value
        // of 40 gives 2.0, while 10 gives 0.5, which is raised to 1.0.
        data.m_128350_("Health", Math.max(1.0F, mob.m_21233_() * 0.05F));
        data.m_128350_("GLMyriadMaxHealth", mob.m_21233_());
        data.m_128405_("GLMyriadLocalSlot", resolved.localSlot());
        MyriadDeploymentService.markRecovery(data, now, true);
        // The full record goes to servant storage, and only its summary is written into the slot
        // storage under a fresh key. The record id returned here links the two.
        UUID recordId = MyriadServantStorage.put(deployed.owner().m_284548_(), deployed.myriad(), data);
        resolved.storage().m_128365_(
                EsotericTesseractAdapter.nextKey(resolved.storage()),
                MyriadServantStorage.summary(data, recordId));
        resolved.commit();
        // The cooldown and the use count are updated only after commit, so a shelter that fails
        // earlier leaves both unchanged.
        root.m_128356_(COOLDOWN_UNTIL,
                now + ((Number) Config.read(Config.MYRIAD_TESSERACT.sanctuaryCooldownTicks)).intValue());
        root.m_128405_(WINDOW_USES, root.m_128451_(WINDOW_USES) + 1);
        mob.m_21153_(1.0F);
        MyriadCavalryAdapter.discard(mob);
        return true;
    }

    /**
     * Scans the owner's f_35974_ stacks first, then the m_21206_ stack, matching both item type
     * and instance id. It returns the shared empty stack when nothing matches.
     */
    private static ItemStack find(Player owner, UUID instance) {
        for (ItemStack stack : owner.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof MyriadTesseractItem
                    && instance.equals(MyriadTesseractItem.getOrCreateInstanceId(stack))) {
                return stack;
            }
        }
        if (owner.m_21206_().m_41720_() instanceof MyriadTesseractItem
                && instance.equals(MyriadTesseractItem.getOrCreateInstanceId(owner.m_21206_()))) {
            return owner.m_21206_();
        }
        return ItemStack.f_41583_;
    }

    /**
     * The default rule refuses shelter only when the direct source entity is a player for which
     * m_7500_ is true. Any other source, including none, is allowed.
     */
    private static boolean defaultEligible(Mob mob, DamageSource source) {
        Entity direct = source.m_7640_();
        return !(direct instanceof Player player && player.m_7500_());
    }
}

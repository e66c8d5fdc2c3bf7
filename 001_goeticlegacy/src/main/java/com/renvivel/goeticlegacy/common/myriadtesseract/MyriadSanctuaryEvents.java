/*
 * Saves a mob on the server when it would die or be dismissed, if it was deployed from an awakened
 * Myriad tesseract that its owner, who must be online, holds in the main inventory or offhand.
 * resolve reads the source and owner UUIDs from the mob's persistent data and finds the matching
 * stack. shelter then checks the sanctuary policy, a replaceable eligibility predicate, a
 * per-stack cooldown and a use window kept in the stack's tag. It chooses a slot, charges a
 * replaceable cost, stores the serialized mob at reduced health and discards it. Dismissal damage
 * is canceled, and the mob is then captured through the deployment service or removed.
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

@Mod.EventBusSubscriber(
    modid = "goeticlegacy",
    bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class MyriadSanctuaryEvents {
    /**
     * Stack-tag key for the game time before which shelter is refused.
     */
    private static final String COOLDOWN_UNTIL = "sanctuaryCooldownUntil";

    /**
     * Stack-tag key for the game time at which the current use window opened.
     */
    private static final String WINDOW_START = "sanctuaryWindowStart";

    /**
     * Stack-tag key counting shelters inside the current window.
     */
    private static final String WINDOW_USES = "sanctuaryWindowUses";

    /**
     * Extra check run after the policy check; setEligibility can replace it.
     */
    private static BiPredicate<Mob, DamageSource> eligibility = MyriadSanctuaryEvents::defaultEligible;

    /**
     * The default cost always succeeds, so nothing is charged until a hook is installed.
     */
    private static SanctuaryCost sanctuaryCost = (owner, myriad, mob) -> true;

    @FunctionalInterface
    public interface SanctuaryCost {
        boolean tryConsume(ServerPlayer owner, ItemStack myriad, Mob mob);
    }

    /**
     * Holds the exact stack found in the owner's inventory, so tag writes such as the cooldown
     * land on that item.
     */
    private record Deployed(ServerPlayer owner, ItemStack myriad) {
    }

    private MyriadSanctuaryEvents() {
    }

    public static void setEligibility(BiPredicate<Mob, DamageSource> predicate) {
        // Passing null restores the default creative-attacker check.
        eligibility = predicate == null ? MyriadSanctuaryEvents::defaultEligible : predicate;
    }

    public static void setSanctuaryCost(SanctuaryCost cost) {
        sanctuaryCost = cost == null ? (owner, myriad, mob) -> true : cost;
    }

    /**
     * LOWEST priority lets other listeners change or cancel the damage first. Shelter is tried
     * only when the final amount reaches current health: 20 damage against 15 health triggers it,
     * 10 does not.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFatalDamage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (event.getAmount() < event.getEntity().m_21223_()) {
            return;
        }
        if (event.getEntity() instanceof Mob mob && shelter(mob, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * Tries again at death for a mob that was not sheltered at the damage stage; canceling the
     * event keeps the mob from dying here.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_
            || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (shelter(mob, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * Handles only damage of the DISMISSED type. Once this handler cancels the event, the mob is
     * either captured back into the tesseract or removed with m_146870_.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDismissed(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (event.isCanceled() || entity.m_9236_().f_46443_
            || !event.getSource().m_276093_(ModDamageSource.DISMISSED)
            || !(entity instanceof Mob mob)) {
            return;
        }
        Deployed deployed = resolve(mob);
        if (deployed == null) {
            return;
        }
        // A blocked player leaves the dismissal damage to apply normally.
        if (MyriadSanctuaryPolicy.isPlayerBlocked(deployed.myriad(), mob)) {
            return;
        }
        event.setCanceled(true);
        if (MyriadSanctuaryPolicy.evaluateCombat(
                mob,
                event.getSource(),
                deployed.owner(),
                deployed.myriad()
            ) != MyriadSanctuaryPolicy.Decision.ALLOWED
            || !MyriadDeploymentService.capture(deployed.owner(), deployed.myriad(), mob)) {
            mob.m_146870_();
        }
    }

    /**
     * Returns null unless both UUID tags exist, the mob has no PhylacteryVesselOwner tag, the
     * owner is online on this server and the stack is found and awakened. Migration runs before
     * returning, so later storage calls see the current layout.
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
        MyriadServantStorage.ensureMigrated(owner.m_284548_(), myriad);
        return new Deployed(owner, myriad);
    }

    /**
     * The checks run in a fixed order: policy and eligibility, cavalry root, cooldown, use window,
     * destination, cost. It returns true only after the mob has been stored and discarded, and any
     * earlier refusal leaves the stack tag untouched apart from a possible window reset.
     */
    private static boolean shelter(Mob mob, DamageSource source) {
        Deployed deployed = resolve(mob);
        if (deployed == null) {
            return false;
        }
        if (MyriadSanctuaryPolicy.evaluate(
                mob,
                source,
                deployed.owner(),
                deployed.myriad()
            ) != MyriadSanctuaryPolicy.Decision.ALLOWED
            || !eligibility.test(mob, source)) {
            return false;
        }
        // A mob whose capture root is another entity is not sheltered by itself.
        if (MyriadCavalryAdapter.captureRoot(mob) != mob) {
            return false;
        }
        // Time comes from the owner's level, so the cooldown and window follow that level's clock.
        long now = deployed.owner().m_284548_().m_46467_();
        CompoundTag state = deployed.myriad().m_41784_();
        if (state.m_128454_(COOLDOWN_UNTIL) > now) {
            return false;
        }
        // Missing keys read as 0. For example, with a 1200-tick window, a start of 1000 and now at
        // 2300, the gap of 1300 opens a new window at 2300 with zero uses.
        long windowStart = state.m_128454_(WINDOW_START);
        if (now - windowStart >= Config.MYRIAD_TESSERACT.sanctuaryWindowTicks.get()) {
            windowStart = now;
            state.m_128356_(WINDOW_START, now);
            state.m_128405_(WINDOW_USES, 0);
        }
        if (state.m_128451_(WINDOW_USES)
            >= Config.MYRIAD_TESSERACT.sanctuaryUsesPerWindow.get()) {
            return false;
        }

        // Destinations are tried in three tiers: the recorded owner index and local slot (both int
        // tags, type 3), then the preferred row and column, then any free destination. Each tier
        // is kept only if the mob's width fits there.
        CompoundTag origin = mob.getPersistentData();
        int preferredRow = origin.m_128451_("goeticlegacy.myriad_row");
        int preferredColumn = origin.m_128451_("goeticlegacy.myriad_column");
        int requiredWidth = EsotericTesseractAdapter.width(mob);
        MyriadAddress destination = null;
        if (origin.m_128425_("goeticlegacy.myriad_owner_index", 3)
            && origin.m_128425_("goeticlegacy.myriad_local_slot", 3)) {
            destination = MyriadStorageResolver.addressFor(
                origin.m_128451_("goeticlegacy.myriad_owner_index"),
                origin.m_128451_("goeticlegacy.myriad_local_slot")
            );
            if (destination != null) {
                MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(
                    deployed.myriad(),
                    destination
                );
                if (resolved == null || !EsotericTesseractAdapter.canFit(
                    resolved.storage(),
                    resolved.localSlot(),
                    requiredWidth
                )) {
                    destination = null;
                }
            }
        }
        // Missing row or column tags read as 0, so slot (0,0) is tried; columns are limited to 0
        // to 7.
        if (destination == null
            && preferredRow >= 0
            && preferredRow < MyriadStorageResolver.maxRows()
            && preferredColumn >= 0
            && preferredColumn < 8) {
            MyriadAddress natural = new MyriadAddress(preferredRow, preferredColumn);
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(
                deployed.myriad(),
                natural
            );
            if (resolved != null && EsotericTesseractAdapter.canFit(
                resolved.storage(),
                resolved.localSlot(),
                requiredWidth
            )) {
                destination = natural;
            }
        }
        if (destination == null) {
            destination = MyriadDeploymentService.findCaptureDestination(
                deployed.myriad(),
                requiredWidth
            );
        }
        if (destination == null) {
            return false;
        }
        // Resolved again to get the storage handle that receives the summary and commit.
        MyriadStorageResolver.Resolved target = MyriadStorageResolver.resolve(
            deployed.myriad(),
            destination
        );
        if (target == null) {
            return false;
        }

        // Charging happens only after a target exists, so a failed search never costs anything.
        if (!sanctuaryCost.tryConsume(deployed.owner(), deployed.myriad(), mob)) {
            return false;
        }
        CompoundTag stored = MyriadCavalryAdapter.serialize(mob);
        MyriadSanctuaryPolicy.stampOrigin(mob, stored);
        // Stored health is 5% of maximum with a floor of 1. A maximum of 40 gives 2.0, and a
        // maximum of 10 gives 0.5, raised to 1.0.
        stored.m_128350_(
            "Health",
            Math.max(1.0F, mob.m_21233_() * 0.05F)
        );
        stored.m_128350_("GLMyriadMaxHealth", mob.m_21233_());
        stored.m_128405_("GLMyriadLocalSlot", target.localSlot());
        MyriadDeploymentService.markRecovery(stored, now, true);
        UUID recordId = MyriadServantStorage.put(
            deployed.owner().m_284548_(),
            deployed.myriad(),
            stored
        );
        // The full record goes to servant storage; only its summary, keyed by nextKey, goes into
        // the slot storage, and commit then writes that storage back.
        target.storage().m_128365_(
            EsotericTesseractAdapter.nextKey(target.storage()),
            MyriadServantStorage.summary(stored, recordId)
        );
        target.commit();
        // The cooldown starts now and the window count goes up only after a successful store.
        state.m_128356_(
            COOLDOWN_UNTIL,
            now + Config.MYRIAD_TESSERACT.sanctuaryCooldownTicks.get()
        );
        state.m_128405_(WINDOW_USES, state.m_128451_(WINDOW_USES) + 1);
        mob.m_21153_(1.0F);
        // Discarding goes through the cavalry adapter, to match how the mob was serialized above.
        MyriadCavalryAdapter.discard(mob);
        return true;
    }

    /**
     * Searches the main inventory first, then the offhand, and returns the first stack whose
     * instance id matches. It returns EMPTY when no stack matches, and resolve then treats the mob
     * as unowned.
     */
    private static ItemStack find(Player owner, UUID instance) {
        var inventory = owner.m_150109_().f_35974_;
        for (ItemStack stack : inventory) {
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
     * Refuses shelter only when the direct damage source is a player for whom m_7500_ is true.
     */
    private static boolean defaultEligible(Mob mob, DamageSource source) {
        Entity attacker = source.m_7640_();
        return !(attacker instanceof Player player && player.m_7500_());
    }
}

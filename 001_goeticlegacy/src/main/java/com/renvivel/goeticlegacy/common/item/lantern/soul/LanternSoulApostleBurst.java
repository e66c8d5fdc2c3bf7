/*
 * Scales qualifying player-attributed damage by a title bonus and, after each tracked damage
 * application finishes, turns the health actually lost into a heal or a queued status effect.
 * damage changes the event amount. observe links the event to the innermost Receipt that
 * appliedDamage pushed for the same target and source, recording the player, vessel and title.
 * appliedDamage measures the loss, subtracts what nested applications already counted, and then
 * heals or queues an EffectHit for the server. finishTick drains that queue, rechecks each hit and
 * calls grantEffect, while the FOLLOWUP flag keeps these follow-ups from feeding back in.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.common.spell.damage.SpellDamageAttribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public final class LanternSoulApostleBurst {

    private LanternSoulApostleBurst() {
    }

    /**
     * Top of a per-thread stack of receipts linked through parent; appliedDamage pushes a new
     * receipt and restores the previous top afterwards, so nested applications form a chain that
     * observe walks.
     */
    private static final ThreadLocal<Receipt> DAMAGE = new ThreadLocal<>();
    /**
     * True while heals and effects run, so qualified and observe reject any damage events these
     * trigger; callers save and restore the old value instead of clearing it, so an outer
     * follow-up stays flagged.
     */
    private static final ThreadLocal<Boolean> FOLLOWUP = new ThreadLocal<>();
    /**
     * Snapshot taken when a hit is queued; tick lets finishTick drop hits left over from an
     * earlier tick.
     */
    private record EffectHit(LivingDamageEvent event, DamageSource source, ServerPlayer player, LivingEntity target,
                             UUID vessel, int title, int tick) {
    }
    /**
     * Keyed weakly by server, so a server that is no longer referenced does not keep its pending
     * hits reachable; appliedDamage appends and finishTick drains.
     */
    private static final Map<MinecraftServer, List<EffectHit>> EFFECTS = new WeakHashMap<>();

    // Tracks one in-flight damage application; nested applications on the same target add to nestedLoss.
    private static final class Receipt {
        /**
         * The enclosing receipt, or null for the outermost application on this thread.
         */
        final Receipt parent;
        final LivingEntity target;
        final DamageSource source;
        /**
         * Baseline read when the receipt is made; the loss is this minus the value read after the
         * damage runs.
         */
        final float health;
        /**
         * Loss already reported by inner applications on the same target, subtracted so it is not
         * credited twice.
         */
        float nestedLoss;
        /**
         * These four are filled only by observe; while player or event stays null, appliedDamage
         * does no follow-up.
         */
        LivingDamageEvent event;
        ServerPlayer player;
        UUID vessel;
        int title;

        Receipt(Receipt parent, LivingEntity target, DamageSource source) {
            this.parent = parent;
            this.target = target;
            this.source = source;
            this.health = target.m_21223_();
        }
    }

    /**
     * Takes the bonus from servant attribution when there is one, and from spell attribution only
     * when there is none. Example: amount 8 with bonus 0.25 becomes 8 × 1.25 = 10. A zero bonus,
     * or a result that is not finite, leaves the event unchanged.
     */
    public static void damage(LivingDamageEvent event) {
        if (!qualified(event)) {
            return;
        }
        var servant = ServantAttackAttribution.from(event.getSource());
        double bonus = 0.0;
        if (servant != null && servant.owner() instanceof ServerPlayer owner
                && LanternSoulApostleCombat.validEnemy(owner, event.getEntity())) {
            bonus = LanternSoulApostleTitles.damageBonus(owner, ServantSchool.resolve(servant.servant())
                    .stream().map(ServantSchool::id).collect(Collectors.toSet()));
        } else if (servant == null) {
            var spell = SpellDamageAttribution.resolve(event);
            if (spell != null && spell.school() != null
                    && spell.caster() instanceof ServerPlayer spellOwner
                    && LanternSoulApostleCombat.validEnemy(spellOwner, event.getEntity())) {
                bonus = LanternSoulApostleTitles.damageBonus(
                        spellOwner, Set.copyOf(spell.school().origin().schools()));
            }
        }
        float amount = (float) (event.getAmount() * (1.0 + bonus));
        if (bonus > 0.0D && Float.isFinite(amount)) {
            event.setAmount(amount);
        }
    }

    /**
     * Changes no damage. It only tags the matching receipt, and only for non-servant hits by a
     * player whose active title is 0 or higher.
     */
    public static void observe(LivingDamageEvent event) {
        if (Boolean.TRUE.equals(FOLLOWUP.get()) || !qualified(event)
                || ServantAttackAttribution.from(event.getSource()) != null) {
            return;
        }
        var player = personalAttacker(event);
        if (player == null || player == event.getEntity()
                || LanternSoulApostleTitles.activeTitle(player) < 0
                || !LanternSoulApostleCombat.validEnemy(player, event.getEntity())) {
            return;
        }
        // Walks from the innermost receipt outward and stops at the first one whose target and
        // source are the same objects as the event's.
        for (Receipt receipt = DAMAGE.get(); receipt != null; receipt = receipt.parent) {
            if (receipt.target == event.getEntity() && receipt.source == event.getSource()) {
                receipt.event = event;
                receipt.player = player;
                // The vessel and title are stored so appliedDamage can confirm they did not change
                // while the damage ran.
                receipt.vessel = LanternSoulApostleTitles.windowVessel(player);
                receipt.title = LanternSoulApostleTitles.activeTitle(player);
                return;
            }
        }
    }

    @Nullable
    private static ServerPlayer personalAttacker(LivingDamageEvent event) {
        DamageSource source = event.getSource();
        Entity direct = source.m_7640_();
        // A direct entity that carries this persistent key with tag type 4 blocks credit by either
        // route.
        if (direct != null && direct.getPersistentData().m_128425_(
                "goeticlegacy:lantern_wither_reflect_tick", 4)) {
            return null;
        }
        if (source.m_7639_() instanceof ServerPlayer player
                && LanternSoulApostleCombat.originalOwnedHit(player, source)) {
            return player;
        }
        var spell = SpellDamageAttribution.resolve(event);
        if (spell == null || !(spell.caster() instanceof ServerPlayer caster)) {
            return null;
        }
        if (source.m_7639_() instanceof LivingEntity sourceLiving
                && sourceLiving != caster) {
            return null;
        }
        if (source.m_7640_() instanceof LivingEntity directLiving
                && directLiving != caster) {
            return null;
        }
        if (direct instanceof Projectile projectile && projectile.m_19749_() != null
                && projectile.m_19749_() != caster) {
            return null;
        }
        if (direct instanceof IOwned owned && owned.getTrueOwner() != null
                && owned.getTrueOwner() != caster) {
            return null;
        }
        return caster;
    }

    /**
     * Shared gate for damage, observe and finishTick. It fails while FOLLOWUP is set, when the
     * level flag f_46443_ is set, when the event is canceled, when the amount is non-finite or not
     * positive, or when ordinary or canProc rejects the hit.
     */
    private static boolean qualified(LivingDamageEvent event) {
        return !Boolean.TRUE.equals(FOLLOWUP.get())
                && !event.getEntity().m_9236_().f_46443_ && !event.isCanceled()
                && Float.isFinite(event.getAmount()) && event.getAmount() > 0.0F
                && LanternSoulApostleCombat.ordinary(event.getEntity(), event.getSource())
                && NightCubeSummonUtil.canProc(event.getSource());
    }

    /**
     * Wraps one damage call so its real health loss can be measured. When the target level's flag
     * f_46443_ is set, it just runs the call.
     */
    public static void appliedDamage(LivingEntity target, DamageSource source,
                                     Runnable damage) {
        if (target.m_9236_().f_46443_) {
            damage.run();
            return;
        }
        Receipt parent = DAMAGE.get();
        Receipt receipt = new Receipt(parent, target, source);
        DAMAGE.set(receipt);
        boolean completed = false;
        float loss = 0.0F;
        try {
            damage.run();
            completed = true;
        } finally {
            // Both readings are clamped at zero. For example, 20 falling to 12 gives 8, while a
            // rise gives 0 and a non-finite value gives 0. This happens in finally, so a throwing
            // call still reports its loss outward and pops the stack.
            loss = Float.isFinite(receipt.health) && Float.isFinite(target.m_21223_())
                    ? Math.max(0.0F, Math.max(0.0F, receipt.health)
                    - Math.max(0.0F, target.m_21223_())) : 0.0F;
            // Report this health loss to the nearest enclosing application on the same target
            for (Receipt outer = parent; outer != null; outer = outer.parent) {
                if (outer.target == target) {
                    outer.nestedLoss += loss;
                    break;
                }
            }
            // The outermost application removes the thread-local value rather than leaving a
            // finished receipt behind.
            if (parent == null) {
                DAMAGE.remove();
            } else {
                DAMAGE.set(parent);
            }
        }
        // A follow-up needs the runnable to return normally, a matched event that is still
        // uncanceled and positive, and a title and vessel unchanged since observe.
        if (!completed || receipt.player == null || receipt.event == null
                || receipt.event.isCanceled() || !Float.isFinite(receipt.event.getAmount())
                || receipt.event.getAmount() <= 0.0F
                || LanternSoulApostleTitles.activeTitle(receipt.player) != receipt.title
                || receipt.vessel == null
                || !receipt.vessel.equals(
                LanternSoulApostleTitles.windowVessel(receipt.player))) {
            return;
        }
        // Example: loss 8, of which nested applications already reported 3, with event amount 10,
        // gives min(10, 5) = 5.
        float actual = Math.min(receipt.event.getAmount(), Math.max(0.0F, loss - receipt.nestedLoss));
        Boolean previous = FOLLOWUP.get();
        FOLLOWUP.set(true);
        try {
            if (receipt.title == 0) {
                // Title 0 heals 15% of the actual loss, for example 5 × 0.15 = 0.75.
                LanternSoulApostleTitles.healBounded(receipt.player, actual * 0.15F);
            } else if (receipt.title != 10
                    && LanternSoulApostleCombat.validEnemy(receipt.player, target)) {
                EFFECTS.computeIfAbsent(receipt.player.f_8924_, ignored -> new ArrayList<>())
                        .add(new EffectHit(receipt.event, receipt.source, receipt.player, target,
                                receipt.vessel, receipt.title, receipt.player.f_8924_.m_129921_()));
            }
        } finally {
            if (previous == null) {
                FOLLOWUP.remove();
            } else {
                FOLLOWUP.set(previous);
            }
        }
    }

    /**
     * Removes the whole list before iterating, so each queued hit is handled at most once. A hit
     * is applied only if it is from this same tick, its event still points at the same target and
     * source and still qualifies, its title and vessel are unchanged, and the target is still a
     * valid enemy.
     */
    public static void finishTick(MinecraftServer server) {
        List<EffectHit> hits = EFFECTS.remove(server);
        if (hits == null) {
            return;
        }
        for (EffectHit hit : hits) {
            if (hit.tick != server.m_129921_() || hit.event.getEntity() != hit.target
                    || hit.event.getSource() != hit.source || !qualified(hit.event)
                    || LanternSoulApostleTitles.activeTitle(hit.player) != hit.title
                    || !hit.vessel.equals(LanternSoulApostleTitles.windowVessel(hit.player))
                    || !LanternSoulApostleCombat.validEnemy(hit.player, hit.target)) {
                continue;
            }
            Boolean previous = FOLLOWUP.get();
            FOLLOWUP.set(true);
            try {
                grantEffect(hit);
            } finally {
                if (previous == null) {
                    FOLLOWUP.remove();
                } else {
                    FOLLOWUP.set(previous);
                }
            }
        }
    }

    /**
     * Drops this player's pending hits, matched by m_20148_, and removes the server entry once its
     * list is empty.
     */
    public static void clear(ServerPlayer player) {
        List<EffectHit> hits = EFFECTS.get(player.f_8924_);
        if (hits != null) {
            hits.removeIf(hit -> hit.player.m_20148_().equals(player.m_20148_()));
            if (hits.isEmpty()) {
                EFFECTS.remove(player.f_8924_);
            }
        }
    }

    /**
     * Discards every pending hit for the server without applying any of them.
     */
    public static void stop(MinecraftServer server) {
        EFFECTS.remove(server);
    }

    /**
     * Maps titles 1–9 and 11 to an effect and a duration in ticks, with amplifier 1 only for title
     * 7. Any other title returns without an effect.
     */
    private static void grantEffect(EffectHit hit) {
        MobEffect effect;
        int duration;
        int amplifier = 0;
        switch (hit.title) {
            case 1 -> {
                effect = GoetyEffects.WANE.get();
                duration = 80;
            }
            case 2 -> {
                effect = GoetyEffects.ACID_VENOM.get();
                duration = 80;
            }
            case 3 -> {
                effect = GoetyEffects.CURSED.get();
                duration = 100;
            }
            case 4 -> {
                // Title 4 applies only when the random float is below 0.30, which is about a 30%
                // chance.
                if (hit.player.m_217043_().m_188501_() >= 0.30F) {
                    return;
                }
                effect = GoetyEffects.VOID_TOUCHED.get();
                duration = 20;
            }
            case 5 -> {
                effect = GoetyEffects.TANGLED.get();
                duration = 20;
            }
            case 6 -> {
                effect = GoetyEffects.BURN_HEX.get();
                duration = 100;
            }
            case 7 -> {
                effect = MobEffects.f_19613_;
                duration = 100;
                amplifier = 1;
            }
            case 8 -> {
                effect = GoetyEffects.FREEZING.get();
                duration = 80;
            }
            case 9 -> {
                effect = MobEffects.f_19620_;
                duration = 20;
            }
            case 11 -> {
                effect = GoetyEffects.SAPPED.get();
                duration = 60;
            }
            default -> {
                return;
            }
        }
        // Example: an existing amplifier 1 beats the new 0, and an existing amplifier 0 with 100
        // ticks left beats a new 80.
        MobEffectInstance old = hit.target.m_21124_(effect);
        // Keep an existing effect that is already stronger or lasts at least as long
        if (old != null && (old.m_19564_() > amplifier || old.m_19564_() == amplifier
                && (old.m_267577_() || old.m_19557_() >= duration))) {
            return;
        }
        // Carries over the old instance's three display flags, defaulting to false, true, true
        // when there is none, and passes the player as the effect's source.
        hit.target.m_147207_(new MobEffectInstance(effect, duration, amplifier,
                old != null && old.m_19571_(), old == null || old.m_19572_(),
                old == null || old.m_19575_()), hit.player);
    }
}

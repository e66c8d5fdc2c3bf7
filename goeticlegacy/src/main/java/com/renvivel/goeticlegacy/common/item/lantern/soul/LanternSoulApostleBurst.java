/*
 * Scales and follows up damage that players deal to valid enemies, based on their active apostle
 * title. damage multiplies the event amount by a school bonus for servant or spell hits.
 * appliedDamage, or the enter/exit pair, brackets each damage application with a Receipt on a
 * per-thread stack that records health before the hit. observe attaches the attacking player and
 * title to the matching receipt, and exit measures the health actually lost. Title 0 heals from
 * that loss at once, while the other titles except 10 queue an EffectHit per server for finishTick
 * to recheck and apply at tick end.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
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

/** Applies apostle title damage bonuses and leech, and grants queued title effects at the end of the tick. */
public final class LanternSoulApostleBurst {
    /**
     * Effect durations are in ticks; for example, 80 ticks is four seconds at 20 ticks per second.
     */
    private static final int APOSTLE_FREEZING_DURATION_TICKS = 80;
    private static final int APOSTLE_VENOM_DURATION_TICKS = 80;
    private static final int APOSTLE_SAPPED_DURATION_TICKS = 60;
    private static final int APOSTLE_WEAKNESS_DURATION_TICKS = 100;
    private static final int APOSTLE_WANE_DURATION_TICKS = 80;
    private static final int APOSTLE_VOID_DURATION_TICKS = 20;
    private static final int APOSTLE_CURSE_DURATION_TICKS = 100;
    private static final int APOSTLE_TANGLED_DURATION_TICKS = 20;
    private static final int APOSTLE_BURN_HEX_DURATION_TICKS = 100;
    private static final int APOSTLE_LEVITATION_DURATION_TICKS = 20;
    private LanternSoulApostleBurst() {
    }
    /**
     * Holds the innermost open receipt for this thread. Each receipt links to the one it
     * interrupted, so nested damage forms a stack.
     */
    private static final ThreadLocal<Receipt> DAMAGE = new ThreadLocal<>();
    /**
     * True while a heal or effect grant runs, so any damage events it causes are ignored by
     * qualified and observe.
     */
    private static final ThreadLocal<Boolean> FOLLOWUP = new ThreadLocal<>();
    /**
     * Snapshot of a queued hit. tick pins it to the server tick it was queued in.
     */
    private record EffectHit(LivingDamageEvent event, DamageSource source,
                             ServerPlayer player, LivingEntity target,
                             UUID vessel, int title, int tick) {}
    /**
     * Queued hits per server. The weak keys let a discarded server's list be garbage-collected.
     */
    private static final Map<MinecraftServer, List<EffectHit>> EFFECTS =
            new WeakHashMap<>();
    private static final class Receipt {
        final Receipt parent;
        final LivingEntity target;
        final DamageSource source;
        /**
         * Health is read in the constructor, before the damage lands.
         */
        final float health;
        /**
         * Health the same target lost inside nested applications. It is subtracted so this receipt
         * counts only its own loss.
         */
        float nestedLoss;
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

    public static void damage(LivingDamageEvent event) {
        // Only qualifying, ordinary hits get a bonus. A servant hit uses its owner's bonus for the
        // servant's schools, and spell attribution is tried only when no servant is behind the
        // hit.
        if (!qualified(event) || !LanternSoulApostleCombat.ordinary(event.getEntity(), event.getSource())) {
            return;
        }

        var servant = ServantAttackAttribution.from(event.getSource());
        double bonus = 0.0D;
        if (servant != null && servant.owner() instanceof ServerPlayer owner
                && LanternSoulApostleCombat.validEnemy(owner, event.getEntity())) {
            bonus = LanternSoulApostleTitles.damageBonus(owner, ServantSchool.resolve(servant.servant())
                    .stream().map(ServantSchool::id).collect(Collectors.toSet()));
        } else if (servant == null) {
            SpellDamageAttribution spell = SpellDamageAttribution.resolve(event);
            if (spell != null && spell.school() != null
                    && spell.caster() instanceof ServerPlayer spellCaster
                    && LanternSoulApostleCombat.validEnemy(spellCaster, event.getEntity())) {
                bonus = LanternSoulApostleTitles.damageBonus(spellCaster,
                        Set.copyOf(spell.school().origin().schools()));
            }
        }
        // For example, amount 10 with bonus 0.25 becomes 12.5. The value is written back only when
        // the bonus is positive and the result finite, so a zero bonus leaves the amount
        // untouched.
        float amount = (float) (event.getAmount() * (1.0D + bonus));
        if (bonus > 0.0D && Float.isFinite(amount)) {
            event.setAmount(amount);
        }
    }

    public static void observe(LivingDamageEvent event) {
        // Servant hits, self-damage and players with no active title (a negative value) are
        // skipped.
        if (Boolean.TRUE.equals(FOLLOWUP.get()) || !qualified(event)) return;
        if (ServantAttackAttribution.from(event.getSource()) != null) return;
        ServerPlayer player = personalAttacker(event);
        if (player == null || player == event.getEntity()) return;
        if (LanternSoulApostleTitles.activeTitle(player) < 0
                || !LanternSoulApostleCombat.validEnemy(player, event.getEntity())) return;
        // Walks from the innermost receipt outward and tags the first one whose target and source
        // are the very same objects.
        for (Receipt receipt = DAMAGE.get(); receipt != null; receipt = receipt.parent) {
            if (receipt.target == event.getEntity() && receipt.source == event.getSource()) {
                receipt.event = event;
                receipt.player = player;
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
        if (direct != null && direct.getPersistentData().m_128425_(
                "goeticlegacy:lantern_wither_reflect_tick", 4)) {
            return null;
        }
        if (source.m_7639_() instanceof ServerPlayer) {
            return LanternSoulPlayerDamage.player(event.getEntity(), source);
        }
        var spell = SpellDamageAttribution.resolve(event);
        if (spell == null || !(spell.caster() instanceof ServerPlayer player)) return null;
        if (source.m_7639_() instanceof LivingEntity sourceLiving && sourceLiving != player) return null;
        if (source.m_7640_() instanceof LivingEntity directLiving && directLiving != player) return null;
        if (direct instanceof Projectile projectile && projectile.m_19749_() != null && projectile.m_19749_() != player) return null;
        if (direct instanceof IOwned owned && owned.getTrueOwner() != null && owned.getTrueOwner() != player) return null;
        return player;
    }

    private static boolean qualified(LivingDamageEvent event) {
        // The shared gate: not inside a follow-up, on the server side, not cancelled, a finite
        // positive amount, and allowed by LanternSoulPlayerDamage.canTrigger.
        return !Boolean.TRUE.equals(FOLLOWUP.get()) && !event.getEntity().m_9236_().f_46443_
                && !event.isCanceled() && Float.isFinite(event.getAmount()) && event.getAmount() > 0.0F
                && LanternSoulPlayerDamage.canTrigger(event.getEntity(), event.getSource());
    }

    @Nullable
    public static Object enterAppliedDamage(LivingEntity target, DamageSource source) {
        // On the client side, null is returned and exit then does nothing. Otherwise the receipt
        // is pushed and returned as an opaque token, to be passed once to exitAppliedDamage.
        if (target.m_9236_().f_46443_) return null;
        Receipt previous = DAMAGE.get();
        Receipt receipt = new Receipt(previous, target, source);
        DAMAGE.set(receipt);
        return receipt;
    }

    public static void exitAppliedDamage(@Nullable Object token, LivingEntity target, boolean completed) {
        if (token == null) return;
        Receipt receipt = (Receipt) token;
        Receipt previous = receipt.parent;
        float loss = 0.0F;
        try {
            // Both healths are clamped at zero; for example, 20 before and 12 after gives 8. A
            // non-finite health gives a loss of 0.
            loss = Float.isFinite(receipt.health) && Float.isFinite(target.m_21223_())
                    ? Math.max(0.0F, Math.max(0.0F, receipt.health)
                    - Math.max(0.0F, target.m_21223_())) : 0.0F;
            for (Receipt parent = previous; parent != null; parent = parent.parent) {
                // Only the nearest enclosing receipt for the same target gets the loss, so each
                // level counts it once.
                if (parent.target == target) {
                    parent.nestedLoss += loss;
                    break;
                }
            }
        } finally {
            // Pops the stack even if the loss math throws, which restores the interrupted receipt.
            if (previous == null) DAMAGE.remove();
            else DAMAGE.set(previous);
        }
        // No follow-up happens unless the damage completed, observe tagged this receipt, the event
        // still stands with a positive amount, and the player's title and window vessel match the
        // values seen by observe.
        if (!completed || receipt.player == null || receipt.event == null
                || receipt.event.isCanceled() || !Float.isFinite(receipt.event.getAmount())
                || receipt.event.getAmount() <= 0.0F
                || LanternSoulApostleTitles.activeTitle(receipt.player) != receipt.title
                || receipt.vessel == null || !receipt.vessel.equals(LanternSoulApostleTitles
                .windowVessel(receipt.player))) return;

        // For example, event amount 8, loss 8 and nested loss 5 give an actual of 3. The cap at
        // the event amount keeps health lost in other ways from being credited.
        float actual = Math.min(receipt.event.getAmount(), Math.max(0.0F, loss - receipt.nestedLoss));
        Boolean previousFollowup = FOLLOWUP.get();
        FOLLOWUP.set(true);
        try {
            // Title 0 heals by a configured fraction of the actual loss right away. Title 10 and
            // hits on invalid enemies queue nothing.
            if (receipt.title == 0) {
                LanternSoulApostleTitles.healBounded(receipt.player, actual
                        * Config.read(Config.LANTERN_SOULS.apostleTitleLeechFraction).floatValue());
            } else if (receipt.title != 10 && LanternSoulApostleCombat.validEnemy(receipt.player, target)) {
                // Effect titles are deferred to finishTick and stamped with the current server
                // tick count.
                EFFECTS.computeIfAbsent(receipt.player.f_8924_, ignored -> new ArrayList<>())
                        .add(new EffectHit(receipt.event, receipt.source, receipt.player,
                                target, receipt.vessel, receipt.title, receipt.player.f_8924_.m_129921_()));
            }
        } finally {
            if (previousFollowup == null) FOLLOWUP.remove();
            else FOLLOWUP.set(previousFollowup);
        }

    }

    /**
     * completed stays false if original throws, so exit pops the receipt but grants nothing, and
     * the exception propagates.
     */
    public static void appliedDamage(LivingEntity target, DamageSource source, Runnable original) {
        Object token = enterAppliedDamage(target, source);
        if (token == null) {
            original.run();
            return;
        }

        boolean completed = false;
        try {
            original.run();
            completed = true;
        } finally {
            exitAppliedDamage(token, target, completed);
        }
    }

    public static void finishTick(MinecraftServer server) {
        // The list is removed first, so each queued hit is processed at most once.
        var hits = EFFECTS.remove(server);
        if (hits == null) return;
        for (EffectHit hit : hits) {
            // A hit is dropped unless it is still the same tick, its event still points at the
            // same target and source and still qualifies, and the title, vessel and enemy status
            // are unchanged.
            if (hit.tick != server.m_129921_() || hit.event.getEntity() != hit.target
                    || hit.event.getSource() != hit.source || !qualified(hit.event)
                    || LanternSoulApostleTitles.activeTitle(hit.player) != hit.title
                    || !hit.vessel.equals(LanternSoulApostleTitles.windowVessel(hit.player))
                    || !LanternSoulApostleCombat.validEnemy(hit.player, hit.target)) continue;
            Boolean previous = FOLLOWUP.get();
            FOLLOWUP.set(true);
            try {
                grantEffect(hit);
            } finally {
                if (previous == null) FOLLOWUP.remove(); else FOLLOWUP.set(previous);
            }
        }
    }

    public static void clear(ServerPlayer player) {
        var hits = EFFECTS.get(player.f_8924_);
        if (hits != null) {
            // Matches hits by UUID, and the server's entry is removed once its list empties.
            hits.removeIf(hit -> hit.player.m_20148_().equals(player.m_20148_()));
            if (hits.isEmpty()) EFFECTS.remove(player.f_8924_);
        }
    }

    public static void stop(MinecraftServer server) {
        // Discards every queued hit for the server.
        EFFECTS.remove(server);
    }

    private static void grantEffect(EffectHit hit) {
        MobEffect effect;
        int duration, amplifier = 0;
        // The title picks the effect, and titles without a case grant nothing.
        switch (hit.title) {
            case 1 -> {
                effect = GoetyEffects.WANE.get();
                duration = APOSTLE_WANE_DURATION_TICKS;
            }
            case 2 -> {
                effect = GoetyEffects.ACID_VENOM.get();
                duration = APOSTLE_VENOM_DURATION_TICKS;
            }
            case 3 -> {
                effect = GoetyEffects.CURSED.get();
                duration = APOSTLE_CURSE_DURATION_TICKS;
            }
            case 4 -> {
                // Void-touched is applied only when a random float falls below the configured
                // chance.
                if (hit.player.m_217043_().m_188501_() >= (Config.read(
                        Config.LANTERN_SOULS.apostleVoidTouchedChance)).floatValue()) return;
                effect = GoetyEffects.VOID_TOUCHED.get();
                duration = APOSTLE_VOID_DURATION_TICKS;
            }
            case 5 -> {
                effect = GoetyEffects.TANGLED.get();
                duration = APOSTLE_TANGLED_DURATION_TICKS;
            }
            case 6 -> {
                effect = GoetyEffects.BURN_HEX.get();
                duration = APOSTLE_BURN_HEX_DURATION_TICKS;
            }
            case 7 -> {
                effect = MobEffects.f_19613_;
                duration = APOSTLE_WEAKNESS_DURATION_TICKS;
                // Weakness is applied at amplifier 1; every other effect uses 0.
                amplifier = 1;
            }
            case 8 -> {
                effect = GoetyEffects.FREEZING.get();
                duration = APOSTLE_FREEZING_DURATION_TICKS;
            }
            case 9 -> {
                effect = MobEffects.f_19620_;
                duration = APOSTLE_LEVITATION_DURATION_TICKS;
            }
            case 11 -> {
                effect = GoetyEffects.SAPPED.get();
                duration = APOSTLE_SAPPED_DURATION_TICKS;
            }
            default -> { return; }
        }
        MobEffectInstance current = hit.target().m_21124_(effect);
        // An existing effect wins if it is stronger, or at the same level if it is infinite or has
        // at least as many ticks left. For example, weakness at amplifier 1 with 120 ticks left
        // blocks a new 100-tick grant, but with 40 ticks left it is replaced.
        if (current != null && (current.m_19564_() > amplifier || current.m_19564_() == amplifier
                && (current.m_267577_() || current.m_19557_() >= duration))) return;
        // Keeps the existing effect's ambient, visible and icon flags, defaulting to not ambient,
        // visible and icon shown. The player is passed as the effect's source.
        hit.target().m_147207_(new MobEffectInstance(effect, duration, amplifier,
                current != null && current.m_19571_(), current == null || current.m_19572_(),
                current == null || current.m_19575_()), hit.player());
    }
}

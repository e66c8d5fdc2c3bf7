/*
 * Splits and converts damage so that part of a hit gets past shield blocking and whatever
 * reduction a Defense callback applies, using ratios configured for a Transfix scroll worn as a
 * curio. Every hurt call goes through playerHit, which may split a player's hit into an ordinary
 * part and a forced true-damage part. The ordinary part runs through ordinaryHurt, which puts a
 * Share on the current thread for the length of the call. While that Share is set, shield and
 * defense are called from inside the wrapped hurt; they let the share's ratio of damage pass and
 * rescale the ratio for later stages. totemResult reports back to a running playerHit through the
 * thread-local ForceCall.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

public final class TransfixScrollEffects {
    /**
     * Checked on the scroll carrier to choose the corrected ratio settings over the default ones.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "transfix_scroll");

    // Active damage conversion for the hurt call currently running on this thread.
    private static final ThreadLocal<Share> CURRENT = new ThreadLocal<>();
    /**
     * A player must hold this book in their inventory for playerHit to split the hit.
     */
    private static final ResourceLocation FALSE_JUSTICE =
            new ResourceLocation("enigmaticaddons", "false_justice");
    /**
     * totemResult matches this damage type when the source object differs from the one playerHit
     * started with.
     */
    private static final ResourceKey<DamageType> EA_FALSE_JUSTICE =
            ResourceKey.m_135785_(Registries.f_268580_, FALSE_JUSTICE);
    /**
     * Damage type of the forced part of a split player hit.
     */
    private static final ResourceKey<DamageType> PLAYER_TRUE =
            ResourceKey.m_135785_(Registries.f_268580_,
                    new ResourceLocation("goeticlegacy", "transfix_true"));
    // Player hit currently being split into ordinary and forced damage on this thread.
    private static final ThreadLocal<ForceCall> PLAYER_CALL = new ThreadLocal<>();
    private TransfixScrollEffects() {
    }

    /**
     * State of one split hit: totemResult sets savedByTotem only while ordinaryRunning is true,
     * and ordinaryRunning turns false once the ordinary part returns, so later totem reports are
     * ignored.
     */
    private static final class ForceCall {
        final LivingEntity target;
        final DamageSource source;
        boolean savedByTotem;
        boolean ordinaryRunning = true;
        ForceCall(LivingEntity target, DamageSource source) {
            this.target = target;
            this.source = source;
        }
    }

    /**
     * Conversion for one target and source; ratio is the fraction of the current amount that skips
     * reductions, and shield and defense rewrite it each time a stage changes the amount.
     */
    private static final class Share {
        final LivingEntity target;
        final DamageSource source;
        double ratio;

        Share(LivingEntity target, DamageSource source, double ratio) {
            this.target = target;
            this.source = source;
            this.ratio = ratio;
        }
    }

    /**
     * Performs the real hurt call; the methods here return its boolean result or OR it with the
     * forced part's result.
     */
    @FunctionalInterface
    public interface Hit {
        boolean hurt(DamageSource source, float amount);
    }

    /**
     * Applies one reduction stage and returns the amount left after it.
     */
    @FunctionalInterface
    public interface Defense {
        float apply(DamageSource source, float amount);
    }

    /**
     * Compares entities by identity, so it is true only for the same instance the active Share was
     * made for.
     */
    public static boolean isConverting(LivingEntity target) {
        Share share = CURRENT.get();
        return share != null && share.target == target;
    }

    public static boolean isConverting(LivingEntity target, DamageSource source) {
        Share share = CURRENT.get();
        return share != null && share.target == target && share.source == source;
    }

    /**
     * Reads the corrected or default outgoing ratio from a Transfix scroll in the
     * goeticlegacy_scroll curio slot; with no scroll it returns 0, which disables conversion for
     * that owner.
     */
    public static double outgoingRatio(Player owner) {
        return ItemEffectQuery.curio(owner, "goeticlegacy_scroll", stack ->
                        stack.m_41720_() instanceof TransfixScrollItem)
                .map(carrier -> carrier.correctionEnabled(CORRECTION)
                        ? Config.read(Config.SCROLLS.transfixCorrectedOutgoing)
                        : Config.read(Config.SCROLLS.transfixOutgoing))
                .orElse(0.0D);
    }

    public static double incomingRatio(Player owner) {
        return ItemEffectQuery.curio(owner, "goeticlegacy_scroll", stack ->
                        stack.m_41720_() instanceof TransfixScrollItem)
                .map(carrier -> carrier.correctionEnabled(CORRECTION)
                        ? Config.read(Config.SCROLLS.transfixCorrectedIncoming)
                        : Config.read(Config.SCROLLS.transfixIncoming))
                .orElse(0.0D);
    }

    /**
     * Whatever part playerHit hands to the callback goes through ordinaryHurt, so a Share is set
     * around it.
     */
    public static boolean hurt(LivingEntity target, DamageSource source, float amount,
                               Hit original) {
        return playerHit(target, source, amount,
                (ordinarySource, ordinaryAmount) -> ordinaryHurt(target, ordinarySource,
                        ordinaryAmount, original));
    }

    /**
     * Counts only a totem save made during the ordinary part of this target's split hit, where the
     * source is the same object or is false-justice typed with the same direct and causing
     * entities; the flag makes playerHit skip the forced part.
     */
    public static void totemResult(LivingEntity target, DamageSource source, boolean saved) {
        ForceCall call = PLAYER_CALL.get();
        if (!saved || call == null || call.target != target || !call.ordinaryRunning
                || TrueDamageUtils.isApplyingTrueDamage(target)) {
            return;
        }
        if (call.source == source || source.m_276093_(EA_FALSE_JUSTICE)
                && source.m_7640_() == call.source.m_7640_()
                && source.m_7639_() == call.source.m_7639_()) {
            call.savedByTotem = true;
        }
    }

    public static boolean playerHit(LivingEntity target, DamageSource source, float amount,
                                    Hit original) {
        ForceCall previous = PLAYER_CALL.get();
        // Makes one unsplit call unless the target is in a ServerLevel, the amount is positive and
        // finite, the source is neither a thunder chain nor dismissed, no true damage is running,
        // this is not a nested call for the same target and source, and the source's entity is a
        // ServerPlayer with a positive outgoing ratio and the false-justice book.
        if (!(target.m_9236_() instanceof ServerLevel level) || amount <= 0.0F
                || !Float.isFinite(amount) || ChainDamageSource.isThunderChain(source)
                || source.m_276093_(ModDamageSource.DISMISSED)
                || TrueDamageUtils.isApplyingTrueDamage(target) || previous != null
                && previous.target == target && previous.source == source
                || !(source.m_7639_() instanceof ServerPlayer player)
                || outgoingRatio(player) <= 0.0D
                || !InventoryQueryUtils.hasBook(player, FALSE_JUSTICE)) {
            return original.hurt(source, amount);
        }
        // Part of the hit is dealt normally, the rest as forced true damage unless a totem saved the target.
        float pureFraction = ((Double) Config.read(Config.SCROLLS.transfixFalseJusticePureFraction)).floatValue();
        // Example: amount 20 with pureFraction 0.25 sends 15 through the ordinary call and 5 as
        // forced damage.
        ForceCall call = new ForceCall(target, source);
        // Set before the ordinary hurt so totemResult, which is reached from inside it, can find
        // and flag this call.
        PLAYER_CALL.set(call);
        try {
            boolean ordinary;
            try {
                ordinary = original.hurt(source, amount * (1.0F - pureFraction));
            } finally {
                // Cleared in finally, so an ordinary call that throws still closes the totem
                // window.
                call.ordinaryRunning = false;
            }
            if (call.savedByTotem) {
                return ordinary;
            }
            // The forced part keeps the original direct and causing entities but uses the
            // PLAYER_TRUE type from the level's damage type registry.
            DamageSource pure = new DamageSource(level.m_9598_()
                    .m_175515_(Registries.f_268580_).m_246971_(PLAYER_TRUE),
                    source.m_7640_(), source.m_7639_());
            boolean forced = TrueDamageUtils.applyForcedDamage(level, target, pure,
                    amount * pureFraction);
            return ordinary || forced;
        } finally {
            // Restores the outer ForceCall of a nested hit on another target or source, or empties
            // the slot at top level.
            if (previous == null) {
                PLAYER_CALL.remove();
            } else {
                PLAYER_CALL.set(previous);
            }
        }
    }

    /**
     * Takes the larger of the attacker owner's outgoing ratio and the victim owner's incoming
     * ratio; for example, outgoing 0.3 and incoming 0.5 give 0.5.
     */
    private static boolean ordinaryHurt(LivingEntity target, DamageSource source, float amount,
                                        Hit original) {
        if (!(target.m_9236_() instanceof ServerLevel) || amount <= 0.0F
                || !Float.isFinite(amount) || ChainDamageSource.isThunderChain(source)
                || source.m_276093_(ModDamageSource.DISMISSED)
                || TrueDamageUtils.isApplyingTrueDamage(target)) {
            // An ineligible hit runs with no Share, so it cannot inherit an outer conversion.
            return neutral(source, amount, original);
        }
        ServantAttackAttribution attack = ServantAttackAttribution.from(source);
        ServantAttackAttribution victim = ServantAttackAttribution.of(target);
        double output = attack == null ? 0.0D : outgoingRatio(attack.owner());
        double input = victim == null ? 0.0D : incomingRatio(victim.owner());
        double ratio = Math.max(output, input);
        Share previous = CURRENT.get();
        // With a zero ratio the outer Share is removed for this call, so the inner hurt is not
        // converted with a stale ratio.
        if (ratio > 0.0D) {
            CURRENT.set(new Share(target, source, ratio));
        } else {
            CURRENT.remove();
        }
        try {
            return original.hurt(source, amount);
        } finally {
            // Restoring the previous Share keeps nested hurt calls on other targets from
            // overwriting the outer one.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /**
     * Runs the hurt with no Share active, then puts back whatever was active before.
     */
    private static boolean neutral(DamageSource source, float amount, Hit original) {
        Share previous = CURRENT.get();
        CURRENT.remove();
        try {
            return original.hurt(source, amount);
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /**
     * Shrinks the shield's block so the ratio part gets through, then rescales ratio to the damage
     * that now passes.
     */
    public static void shield(ShieldBlockEvent event) {
        Share share = CURRENT.get();
        if (event.isCanceled() || share == null || share.target != event.getEntity()
                || share.source != event.getDamageSource()
                || TrueDamageUtils.isApplyingTrueDamage(event.getEntity())) {
            return;
        }
        float incoming = event.getOriginalBlockedDamage();
        float blocked = event.getBlockedDamage();
        if (!Float.isFinite(incoming) || !Float.isFinite(blocked)
                || incoming <= 0.0F || blocked <= 0.0F) {
            return;
        }
        // Example: incoming 10, blocked 10 and ratio 0.4 give remainingBlock 6, so 4 passes and
        // ratio becomes 0.4*10/4 = 1.0; with blocked 5, remainingBlock is 3, 7 passes and ratio
        // becomes 4/7.
        float remainingBlock = (float) (blocked * (1.0D - share.ratio));
        event.setBlockedDamage(remainingBlock);
        share.ratio = Math.min(1.0D, share.ratio * incoming / (incoming - remainingBlock));
    }

    /**
     * The ratio part of the amount skips the callback's reduction and the rest takes it, and the
     * two are added.
     */
    public static float defense(LivingEntity target, DamageSource source, float amount,
                                Defense original) {
        Share share = CURRENT.get();
        if (share == null || share.target != target || share.source != source
                || amount <= 0.0F || !Float.isFinite(amount)
                || TrueDamageUtils.isApplyingTrueDamage(target)) {
            return original.apply(source, amount);
        }
        // Example: amount 10, ratio 0.4 and a callback returning 5 give bypass 4 and combined 4 +
        // 5*0.6 = 7; ratio becomes 4/7, so a later stage still exempts the same 4.
        double bypass = amount * share.ratio;
        float defended = original.apply(source, amount);
        float combined = (float) (bypass + defended * (1.0D - share.ratio));
        // A zero, negative or non-finite result is returned without updating ratio, so the
        // division below never uses it.
        if (!Float.isFinite(combined) || combined <= 0.0F) {
            return combined;
        }
        share.ratio = Math.min(1.0D, bypass / combined);
        return combined;
    }
}

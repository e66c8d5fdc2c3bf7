/*
 * Splits and reshapes damage for holders of the Transfix scroll curio. When a server player with
 * an outgoing ratio above zero and the false_justice book hits something, playerHit runs the
 * wrapped hurt with a reduced amount and then applies the remaining pureFraction as forced true
 * damage, unless a totem saved the target during the ordinary part. Each ordinary hurt also
 * records a Share with the larger of the attacker owner's outgoing and the victim owner's incoming
 * ratio, which shield and defense read to let that fraction skip blocking and defense steps.
 * Per-thread state is stacked through enter/exit pairs whose returned value is restored in finally
 * blocks.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.IForcedDamagePolicy;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.item.nihilsword.NihilSwordCombat;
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
     * Identifier for the correction toggle that switches both ratios to their corrected config
     * values.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "transfix_scroll");
    /**
     * Share of the ordinary hurt in progress on this thread; a nested hurt replaces it and
     * restores it on exit.
     */
    private static final ThreadLocal<Share> CURRENT = new ThreadLocal<>();
    // Sentinel meaning the thread-local was left untouched and must not be restored on exit.
    private static final Object UNCHANGED = new Object();
    /**
     * Names both the book the attacker must carry and the damage type that totemResult also
     * accepts as the split call's source.
     */
    private static final ResourceLocation FALSE_JUSTICE = new ResourceLocation("enigmaticaddons", "false_justice");
    private static final ResourceKey<DamageType> EA_FALSE_JUSTICE =
            ResourceKey.m_135785_(Registries.f_268580_, FALSE_JUSTICE);
    /**
     * Damage type given to the pure part of a player split.
     */
    private static final ResourceKey<DamageType> PLAYER_TRUE = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("goeticlegacy", "transfix_true"));
    /**
     * Player split in progress on this thread, read by totemResult and by enterPlayerSplit to
     * refuse splitting the same target and source twice.
     */
    private static final ThreadLocal<ForceCall> PLAYER_CALL = new ThreadLocal<>();
    /**
     * Top of a chain of one-use permits; each permit keeps its parent so exitDerivedInvul can put
     * it back.
     */
    private static final ThreadLocal<DerivedInvulPermit> DERIVED_INVUL = new ThreadLocal<>();

    private TransfixScrollEffects() {
    }

    /**
     * Target and source identify the hurt call; ratio is the fraction of the current amount that
     * bypasses shield and defense steps, rewritten after each step.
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
     * savedByTotem stops the forced part; ordinaryRunning limits totem reports to the ordinary
     * part of the split.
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

    private static final class DerivedInvulPermit {
        final DerivedInvulPermit parent;
        final LivingEntity target;
        final DamageSource source;
        /**
         * Cleared by the first matching consumePreserveOrdinaryInvul call.
         */
        boolean available;

        DerivedInvulPermit(DerivedInvulPermit parent, LivingEntity target, DamageSource source) {
            this.parent = parent;
            this.target = target;
            this.source = source;
            this.available = true;
        }
    }

    /**
     * Token returned by enterPlayerSplit and passed to every later split step; previous is what
     * exitPlayerSplit restores.
     */
    private record PlayerSplit(ForceCall previous, ForceCall call, ServerLevel level, float pureFraction, Object swordToken) {
    }

    /**
     * Wraps the hurt call; playerHit may call it with a reduced amount.
     */
    @FunctionalInterface
    public interface Hit {
        boolean hurt(DamageSource source, float amount);
    }

    /**
     * Wraps one defense step that turns an amount into the damage left after it.
     */
    @FunctionalInterface
    public interface Defense {
        float apply(DamageSource source, float amount);
    }

    /**
     * True when the current Share belongs to this target, whatever its source.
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
     * Looks for the scroll in the goeticlegacy_scroll curio slot; with correction enabled the
     * corrected config value is used, and with no scroll the ratio is 0.
     */
    public static double outgoingRatio(Player owner) {
        return ItemEffectQuery.curio(owner, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof TransfixScrollItem)
                .map(carrier -> carrier.correctionEnabled(CORRECTION)
                        ? Config.read(Config.SCROLLS.transfixCorrectedOutgoing)
                        : Config.read(Config.SCROLLS.transfixOutgoing))
                .orElse(0.0D);
    }

    /**
     * Same lookup as outgoingRatio but with the incoming config values.
     */
    public static double incomingRatio(Player owner) {
        return ItemEffectQuery.curio(owner, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof TransfixScrollItem)
                .map(carrier -> carrier.correctionEnabled(CORRECTION)
                        ? Config.read(Config.SCROLLS.transfixCorrectedIncoming)
                        : Config.read(Config.SCROLLS.transfixIncoming))
                .orElse(0.0D);
    }

    /**
     * Only the ordinary part gets a Share, because ordinaryHurt runs inside the Hit handed to
     * playerHit.
     */
    public static boolean hurt(LivingEntity target, DamageSource source, float amount, Hit original) {
        return playerHit(target, source, amount, (ordinarySource, ordinaryAmount) ->
                ordinaryHurt(target, ordinarySource, ordinaryAmount, original));
    }

    /**
     * Marks the split as saved only while its ordinary part runs on the same target; accepts the
     * exact split source or a false_justice damage carrying the same two entities as that source.
     */
    public static void totemResult(LivingEntity target, DamageSource source, boolean saved) {
        ForceCall call = PLAYER_CALL.get();
        if (!saved || call == null || call.target != target || !call.ordinaryRunning
                || TrueDamageUtils.isApplyingTrueDamage(target)) {
            return;
        }
        if (call.source == source || (source.m_276093_(EA_FALSE_JUSTICE)
                && source.m_7640_() == call.source.m_7640_()
                && source.m_7639_() == call.source.m_7639_())) {
            call.savedByTotem = true;
        }
    }

    /**
     * Returns null when no split applies: non-player attacker, non-server level, zero, negative or
     * non-finite amount, thunder chain or dismissed damage, true damage in progress, the same
     * target and source already split on this thread, or an attacker lacking an outgoing ratio or
     * the book. Otherwise pushes a new ForceCall that exitPlayerSplit must pop.
     */
    public static Object enterPlayerSplit(LivingEntity target, DamageSource source, float amount) {
        if (!(source.m_7639_() instanceof ServerPlayer player) || !(target.m_9236_() instanceof ServerLevel level)
                || amount <= 0.0F || !Float.isFinite(amount)
                || ChainDamageSource.isThunderChain(source) || source.m_276093_(ModDamageSource.DISMISSED)
                || TrueDamageUtils.isApplyingTrueDamage(target)) {
            return null;
        }
        ForceCall previous = PLAYER_CALL.get();
        if (previous != null && previous.target == target && previous.source == source) {
            return null;
        }
        if (outgoingRatio(player) <= 0.0D || !InventoryQueryUtils.hasBook(player, FALSE_JUSTICE)) {
            return null;
        }
        // Example: pureFraction 0.25 and amount 20 give 15 ordinary and 5 forced damage.
        float pureFraction = Config.read(Config.SCROLLS.transfixFalseJusticePureFraction).floatValue();
        ForceCall call = new ForceCall(target, source);
        // Sword state is entered with the split and left in exitPlayerSplit.
        Object swordToken = NihilSwordCombat.enterPlayerSplit(target, source);
        PlayerSplit split = new PlayerSplit(previous, call, level, pureFraction, swordToken);
        PLAYER_CALL.set(call);
        return split;
    }

    public static float ordinarySplitAmount(Object splitToken, float amount) {
        return amount * (1.0F - ((PlayerSplit) splitToken).pureFraction);
    }

    /**
     * Repeats enterPlayerSplit's checks without touching any per-thread state, so callers can
     * learn the ordinary amount beforehand; amount comes back unchanged whenever no split would
     * happen.
     */
    public static float previewOrdinarySplitAmount(LivingEntity target, DamageSource source, float amount) {
        if (target == null || source == null || !(source.m_7639_() instanceof ServerPlayer player)
                || !(target.m_9236_() instanceof ServerLevel) || amount <= 0.0F || !Float.isFinite(amount)
                || ChainDamageSource.isThunderChain(source) || source.m_276093_(ModDamageSource.DISMISSED)
                || TrueDamageUtils.isApplyingTrueDamage(target)) {
            return amount;
        }
        ForceCall previous = PLAYER_CALL.get();
        if (previous != null && previous.target == target && previous.source == source) {
            return amount;
        }
        if (outgoingRatio(player) <= 0.0D || !InventoryQueryUtils.hasBook(player, FALSE_JUSTICE)) {
            return amount;
        }
        float pureFraction = Config.read(Config.SCROLLS.transfixFalseJusticePureFraction).floatValue();
        return amount * (1.0F - pureFraction);
    }

    /**
     * Runs after the ordinary part, so totem results reported later no longer count for this
     * split.
     */
    public static void endPlayerSplitOrdinary(Object splitToken) {
        PlayerSplit split = (PlayerSplit) splitToken;
        split.call.ordinaryRunning = false;
        NihilSwordCombat.endPlayerSplitOrdinary(split.call.target, split.call.source);
    }

    /**
     * Grants the permit at most once: the matching target and identical source return true and
     * clear it, later calls return false.
     */
    public static boolean consumePreserveOrdinaryInvul(LivingEntity target, DamageSource source) {
        DerivedInvulPermit permit = DERIVED_INVUL.get();
        if (permit == null || !permit.available || permit.target != target || permit.source != source) {
            return false;
        }
        permit.available = false;
        return true;
    }

    /**
     * Pushes a permit and returns the old top, possibly null, as the value exitDerivedInvul
     * restores.
     */
    private static Object enterDerivedInvul(LivingEntity target, DamageSource source) {
        DerivedInvulPermit parent = DERIVED_INVUL.get();
        DERIVED_INVUL.set(new DerivedInvulPermit(parent, target, source));
        return parent;
    }

    /**
     * null removes the entry; a permit is put back as top.
     */
    private static void exitDerivedInvul(Object previous) {
        if (previous == UNCHANGED) {
            return;
        }
        if (previous == null) {
            DERIVED_INVUL.remove();
        } else {
            DERIVED_INVUL.set((DerivedInvulPermit) previous);
        }
    }

    /**
     * Applies amount times pureFraction as forced damage to target; returns false with no damage
     * when a totem saved the target during the ordinary part.
     */
    public static boolean applyPlayerSplitForced(Object splitToken, LivingEntity target,
                                                 DamageSource source, float amount) {
        PlayerSplit split = (PlayerSplit) splitToken;
        if (split.call.savedByTotem) {
            return false;
        }
        // The pure source keeps the original source's two entities but takes the transfix_true
        // damage type from the level's registry.
        DamageSource pure = new DamageSource(
                split.level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(PLAYER_TRUE),
                source.m_7640_(), source.m_7639_());
        // An entity with a forced damage policy may name another entity; only the invulnerability
        // permit uses it, while the damage still goes to target.
        LivingEntity resolved = target;
        if (resolved instanceof IForcedDamagePolicy policy) {
            LivingEntity pool = policy.goeticLegacy$forcedDamageTarget();
            if (pool != null) {
                resolved = pool;
            }
        }
        // While the target is still invulnerable from the ordinary hit, allow the derived pure hit through once.
        Object invulPermit = resolved.f_19802_ > 10 ? enterDerivedInvul(resolved, pure) : UNCHANGED;
        Object swordDerived = NihilSwordCombat.enterDerivedSource(target, source, pure);
        try {
            return TrueDamageUtils.applyForcedDamage(split.level, target, pure, amount * split.pureFraction);
        } finally {
            exitDerivedInvul(invulPermit);
            NihilSwordCombat.exitDerivedSource(swordDerived);
        }
    }

    /**
     * Restores the outer ForceCall or clears it; the finally still leaves the sword state if that
     * step throws.
     */
    public static void exitPlayerSplit(Object splitToken) {
        PlayerSplit split = (PlayerSplit) splitToken;
        try {
            ForceCall previous = split.previous;
            if (previous == null) {
                PLAYER_CALL.remove();
            } else {
                PLAYER_CALL.set(previous);
            }
        } finally {
            NihilSwordCombat.exitPlayerSplit(split.swordToken);
        }
    }

    /**
     * Returns what exitOrdinaryHurt needs: UNCHANGED when nothing was set and nothing existed,
     * else the outer Share or null. An excluded hurt still hides an outer Share, so nested damage
     * cannot use it.
     */
    public static Object enterOrdinaryHurt(LivingEntity target, DamageSource source, float amount) {
        Share previous = CURRENT.get();
        if (!(target.m_9236_() instanceof ServerLevel) || amount <= 0.0F || !Float.isFinite(amount)
                || ChainDamageSource.isThunderChain(source) || source.m_276093_(ModDamageSource.DISMISSED)
                || TrueDamageUtils.isApplyingTrueDamage(target)) {
            if (previous == null) {
                return UNCHANGED;
            }
            CURRENT.remove();
            return previous;
        }
        // Attacker side uses the source's attribution, victim side the target's; a missing
        // attribution counts as 0.
        ServantAttackAttribution attack = ServantAttackAttribution.from(source);
        ServantAttackAttribution victim = ServantAttackAttribution.of(target);
        double output = attack == null ? 0.0D : outgoingRatio(attack.owner());
        double input = victim == null ? 0.0D : incomingRatio(victim.owner());
        // Example: outgoing 0.3 and incoming 0.5 give ratio 0.5.
        double ratio = Math.max(output, input);
        if (ratio > 0.0D) {
            CURRENT.set(new Share(target, source, ratio));
            return previous;
        }
        if (previous == null) {
            return UNCHANGED;
        }
        CURRENT.remove();
        return previous;
    }

    public static void exitOrdinaryHurt(Object previous) {
        if (previous == UNCHANGED) {
            return;
        }
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set((Share) previous);
        }
    }

    /**
     * If the ordinary part throws, endPlayerSplitOrdinary and exitPlayerSplit still run but the
     * forced part is skipped. Returns true if either part hurt the target.
     */
    public static boolean playerHit(LivingEntity target, DamageSource source, float amount, Hit original) {
        Object split = enterPlayerSplit(target, source, amount);
        if (split == null) {
            return original.hurt(source, amount);
        }
        try {
            boolean ordinary;
            try {
                ordinary = original.hurt(source, ordinarySplitAmount(split, amount));
            } finally {
                endPlayerSplitOrdinary(split);
            }
            boolean forced = applyPlayerSplitForced(split, target, source, amount);
            return ordinary || forced;
        } finally {
            exitPlayerSplit(split);
        }
    }

    private static boolean ordinaryHurt(LivingEntity target, DamageSource source, float amount, Hit original) {
        Object previous = enterOrdinaryHurt(target, source, amount);
        try {
            return original.hurt(source, amount);
        } finally {
            exitOrdinaryHurt(previous);
        }
    }

    /**
     * Acts only on the hurt holding the Share, and only on an uncancelled block with positive
     * finite amounts.
     */
    public static void shield(ShieldBlockEvent event) {
        Share share = CURRENT.get();
        if (event.isCanceled() || share == null || share.target != event.getEntity()
                || share.source != event.getDamageSource() || TrueDamageUtils.isApplyingTrueDamage(event.getEntity())) {
            return;
        }
        float incoming = event.getOriginalBlockedDamage();
        float blocked = event.getBlockedDamage();
        if (!Float.isFinite(incoming) || !Float.isFinite(blocked) || incoming <= 0.0F || blocked <= 0.0F) {
            return;
        }
        // Example: incoming 10, blocked 5 and ratio 0.4 leave a block of 3, so 7 passes; the new
        // ratio is 0.4*10/7, about 0.571, since the 4 bypass points are now part of those 7.
        float remainingBlock = (float) (blocked * (1.0D - share.ratio));
        event.setBlockedDamage(remainingBlock);
        // Rescale the bypass share to the damage left after the shield.
        share.ratio = Math.min(1.0D, share.ratio * incoming / (incoming - remainingBlock));
    }

    /**
     * Falls back to the plain step for other hurts or for non-positive or non-finite amounts.
     */
    public static float defense(LivingEntity target, DamageSource source, float amount, Defense original) {
        Share share = CURRENT.get();
        if (share == null || share.target != target || share.source != source || amount <= 0.0F
                || !Float.isFinite(amount) || TrueDamageUtils.isApplyingTrueDamage(target)) {
            return original.apply(source, amount);
        }
        // The ratio part bypasses this defense step; the rest goes through it.
        double bypass = amount * share.ratio;
        float defended = original.apply(source, amount);
        // Example: amount 10, ratio 0.5 and a step that returns 6 give 5 + 3 = 8, and the ratio
        // becomes 5/8 for the next step.
        float combined = (float) (bypass + defended * (1.0D - share.ratio));
        if (Float.isFinite(combined) && combined > 0.0F) {
            share.ratio = Math.min(1.0D, bypass / combined);
        }
        return combined;
    }
}

/*
 * A mob effect whose behaviour is chosen by its Kind: three beneficial kinds add defense and
 * magic-damage modifiers, and three harmful kinds scale movement, attack or defense down. refresh
 * recomputes the modifiers from the level, using the curve from GeomancyStatusService, and writes
 * them through updateModifier. Each modifier has a fixed UUID, so repeated refreshes replace it
 * instead of stacking it, and m_6386_ removes the same ids. The three buff kinds share one set of
 * ids, so at most one buff modifier per attribute exists on an entity.
 */
package com.renvivel.goeticlegacy.common.spell.geomancy;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class GeomancyStatusEffect extends MobEffect {
    /**
     * Declaration order matters: ordinals below 3 make the effect beneficial in the constructor,
     * and the same ordinals 0, 1 and 2 are passed to the curve as focus tiers.
     */
    public enum Kind {
        AMETHYST_SKIN, CRYSTALLIZATION, ARCANIZATION,
        DETERIORATION, EARTHBOUND, STAR_FRACTURE
    }

    /**
     * Fixed ids let a later refresh or removal find exactly the modifier that an earlier refresh
     * added.
     */
    private static final UUID BUFF_ARMOR = UUID.fromString("2cf3bc6c-30a3-4938-a34e-7c44e13d3221");
    private static final UUID BUFF_TOUGHNESS = UUID.fromString("2cf3bc6c-30a3-4938-a34e-7c44e13d3222");
    private static final UUID BUFF_MAGIC = UUID.fromString("2cf3bc6c-30a3-4938-a34e-7c44e13d3223");
    private static final UUID DETERIORATION_MOVE = UUID.fromString("d3e99eef-c476-4f2e-91c2-a5d2b789bb11");
    private static final UUID DETERIORATION_ATTACK = UUID.fromString("d3e99eef-c476-4f2e-91c2-a5d2b789bb12");
    private static final UUID EARTHBOUND_MOVE = UUID.fromString("9eeb08f5-663b-4f09-bbba-28b35a9ea811");

    private static final UUID STAR_ARMOR = UUID.fromString("6dac412e-655a-49c9-9cd1-a667138f7511");
    private static final UUID STAR_TOUGHNESS = UUID.fromString("6dac412e-655a-49c9-9cd1-a667138f7512");

    private final Kind kind;

    public GeomancyStatusEffect(Kind kind, int color) {
        super(kind.ordinal() < 3 ? MobEffectCategory.BENEFICIAL : MobEffectCategory.HARMFUL, color);
        this.kind = kind;
    }

    public Kind kind() { return kind; }

    @Override
    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        // The amplifier is zero-based and levels are one-based, so amplifier 0 refreshes at level
        // 1.
        refresh(entity, amplifier + 1);
    }

    public void refresh(LivingEntity entity, int level) {
        GeomancyStatusMath.Curve curve = GeomancyStatusService.curve();
        switch (kind) {
            case AMETHYST_SKIN, CRYSTALLIZATION, ARCANIZATION -> {
                GeomancyStatusMath.BuffStats base = curve.buff(kind.ordinal(), level);
                // With the laurel accessory, the configured Sage share enlarges defense and magic
                // through sageBuff.
                GeomancyStatusMath.BuffStats stats = SageAccessoryRules.hasLaurel(entity)
                        ? curve.sageBuff(kind.ordinal(), level, Config.SAGE_ACCESSORY.buffShare())
                        : base;
                // Arcanization on a Sage in PHASE_TWO_PLACEHOLDER takes its magic gain from
                // SageCombatTuning; defense still comes from stats.
                double magic = kind == Kind.ARCANIZATION
                        && entity instanceof SageEntity sage
                        && sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                        ? SageCombatTuning.arcaneMagicGain(curve, level)
                        : stats.magic();
                // Only the arcane tier reports percentage defense. PROPOSAL Arcanization 5
                // therefore multiplies the two defense totals by 1.5, while the other tiers add
                // flat points.
                AttributeModifier.Operation defenseOperation = stats.percentageDefense()
                        ? AttributeModifier.Operation.MULTIPLY_TOTAL
                        : AttributeModifier.Operation.ADDITION;
                modifier(entity, Attributes.f_22284_, BUFF_ARMOR, stats.defense(), defenseOperation);
                modifier(entity, Attributes.f_22285_, BUFF_TOUGHNESS, stats.defense(), defenseOperation);
                // Servant-channel entities get a zero amount, which removes the modifier;
                // GeomancyServantDamage applies their bonus to outgoing damage instead.
                modifier(entity, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), BUFF_MAGIC,
                        GeomancyServantDamage.usesServantChannel(entity) ? 0.0 : magic,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
            }
            case DETERIORATION -> {
                // deteriorationSpeed is a factor, so subtracting 1 gives the MULTIPLY_TOTAL
                // amount. Level 1 gives -0.25, and level 4 or higher gives -1.0, which scales both
                // attributes to zero.
                double amount = GeomancyStatusMath.deteriorationSpeed(level) - 1.0;
                modifier(entity, Attributes.f_22279_, DETERIORATION_MOVE, amount,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
                modifier(entity, Attributes.f_22283_, DETERIORATION_ATTACK, amount,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
            }
            // The -50% applies only while supported reports true; otherwise the zero amount
            // removes the modifier, so the slow switches on and off with each refresh.
            case EARTHBOUND -> modifier(entity, Attributes.f_22279_, EARTHBOUND_MOVE,
                    GeomancyStatusService.supported(entity) ? -0.50 : 0.0,
                    AttributeModifier.Operation.MULTIPLY_TOTAL);
            case STAR_FRACTURE -> {
                // Level 2 gives starDefense 0.6 and an amount of -0.4; level 5 and above reaches
                // -1.0.
                double amount = GeomancyStatusMath.starDefense(level) - 1.0;
                modifier(entity, Attributes.f_22284_, STAR_ARMOR, amount,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
                modifier(entity, Attributes.f_22285_, STAR_TOUGHNESS, amount,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
            }
        }
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        switch (kind) {
            case AMETHYST_SKIN, CRYSTALLIZATION, ARCANIZATION -> {
                remove(entity, Attributes.f_22284_, BUFF_ARMOR);
                remove(entity, Attributes.f_22285_, BUFF_TOUGHNESS);
                remove(entity, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), BUFF_MAGIC);
            }
            case DETERIORATION -> {
                remove(entity, Attributes.f_22279_, DETERIORATION_MOVE);
                remove(entity, Attributes.f_22283_, DETERIORATION_ATTACK);
            }
            case EARTHBOUND -> remove(entity, Attributes.f_22279_, EARTHBOUND_MOVE);
            case STAR_FRACTURE -> {
                remove(entity, Attributes.f_22284_, STAR_ARMOR);
                remove(entity, Attributes.f_22285_, STAR_TOUGHNESS);
            }
        }
    }

    /**
     * Entities that lack the attribute are skipped.
     */
    private static void remove(LivingEntity entity, Attribute attribute, UUID id) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null) instance.m_22120_(id);
    }

    private static void modifier(LivingEntity entity, Attribute attribute, UUID id,
                                 double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.m_21051_(attribute);
        updateModifier(instance, id, amount, operation);
    }

    /** Replaces the modifier only when its amount or operation changed; a zero amount leaves it removed. */
    static void updateModifier(AttributeInstance instance, UUID id, double amount,
                               AttributeModifier.Operation operation) {
        if (instance == null) return;
        AttributeModifier old = instance.m_22111_(id);
        // Exact comparison means an unchanged refresh does no remove and re-add.
        if (old != null && old.m_22218_() == amount && old.m_22217_() == operation) return;
        if (old != null) instance.m_22120_(id);
        if (amount != 0.0) instance.m_22118_(new AttributeModifier(id, "Geomancy " + id, amount, operation));
    }
}

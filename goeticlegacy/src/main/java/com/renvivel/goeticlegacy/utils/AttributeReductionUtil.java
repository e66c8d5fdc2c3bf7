/*
 * Lowers a living entity's attributes by stacking percentages, keeping one MULTIPLY_TOTAL modifier
 * per UUID on each attribute. apply deepens the stored amount by perHitRatio toward -maxCapRatio
 * and re-adds it. getCurrentReduction reads it back as a positive ratio, and remove strips the
 * UUID from a fixed set of attributes. Each preset drives two attributes with the same UUID.
 * frailty first cuts current health and then lowers max health.
 */
package com.renvivel.goeticlegacy.utils;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * 属性削减工具类
 * 
 * 技术：使用同一个 UUID 重复调用时，先移除旧的修改器再添加累积后的新修改器，
 *       因此每个属性上同一 UUID 只存在一个修改器，不会重复叠加。
 * 
 * 注意：使用 MULTIPLY_TOTAL 操作，即属性值乘以 (1 + amount)。
 * 例如 amount = -0.2 表示属性被削减 20%。
 */
public final class AttributeReductionUtil {

    private AttributeReductionUtil() {
        // 工具类，禁止实例化
    }

    /**
     * 累积削减效果（每次调用削减 perHitRatio，上限 maxCapRatio）
     * 
     * 工作原理：
     * - 每次调用在已有削减量上再削减 perHitRatio
     * - 累积到最大上限 maxCapRatio 后不再增加
     * 
     * @param target 目标实体
     * @param attribute 要削减的属性
     * @param perHitRatio 每次击中的削减幅度 (0.0-1.0)
     * @param maxCapRatio 最大累积上限 (0.0-1.0)
     * @param modifierUuid 唯一标识此削减效果的 UUID（每个技能使用独立 UUID）
     */
    public static void apply(LivingEntity target, Attribute attribute,
                             float perHitRatio, float maxCapRatio, UUID modifierUuid) {
        // Nothing changes for a null target, when m_21224_ is true, or when either ratio is zero
        // or negative.
        if (target == null || target.m_21224_()) return;
        if (perHitRatio <= 0 || maxCapRatio <= 0) return;

        AttributeInstance inst = target.m_21051_(attribute);
        if (inst == null) return;

        // 检查当前削减是否已达上限
        AttributeModifier existing = inst.m_22111_(modifierUuid);
        double newAmount;
        if (existing != null) {
            // The cap is compared with the stored negative amount: with maxCap 0.40, a modifier
            // already at -0.40, or lower from an earlier call with a larger cap, stops further
            // stacking.
            if (existing.m_22218_() <= -maxCapRatio) {
                return; // 已达上限，直接跳过
            }
            // 累积新的削减量
            newAmount = existing.m_22218_() - perHitRatio;
            // 不超过上限
            if (newAmount < -maxCapRatio) {
                // Clamps the final step: from -0.36 with perHit 0.08, -0.44 becomes -0.40.
                newAmount = -maxCapRatio;
            }
            // The old modifier is removed and a new one with the updated amount is added below,
            // rather than changing the existing amount in place.
            inst.m_22130_(existing);
        } else {
            // The first hit uses -perHitRatio unclamped, because the cap is only checked when a
            // modifier already exists; perHit 0.5 with cap 0.3 starts at -0.5.
            newAmount = -perHitRatio;
        }

        // 使用 MULTIPLY_TOTAL：属性值乘以 (1 + amount)
        // amount = -0.20 → 属性值乘以 0.80 → 减少 20%
        inst.m_22118_(new AttributeModifier(
            modifierUuid, "goeticlegacy:attr_reduction", newAmount, AttributeModifier.Operation.MULTIPLY_TOTAL
        ));
    }

    /**
     * 移除削减效果
     */
    public static void remove(LivingEntity target, UUID modifierUuid) {
        // Only a null target stops removal; unlike apply, it still runs when m_21224_ is true.
        if (target == null) return;
        // 遍历所有可能被预设方法修改的属性，确保移除残留
        for (Attribute attr : new Attribute[]{
                Attributes.f_22284_, Attributes.f_22285_,
                Attributes.f_22279_, Attributes.f_22281_,
                Attributes.f_22283_, Attributes.f_22277_,
                Attributes.f_22278_, Attributes.f_22280_,
                Attributes.f_22276_
        }) {
            AttributeInstance inst = target.m_21051_(attr);
            if (inst != null) {
                AttributeModifier existing = inst.m_22111_(modifierUuid);
                if (existing != null) {
                    inst.m_22130_(existing);
                }
            }
        }
    }

    /**
     * 获取当前累计削减幅度
     * @return 正数表示削减 ratio（如 0.20 = 削减 20%），0 表示无削减
     */
    public static float getCurrentReduction(LivingEntity target, Attribute attribute, UUID modifierUuid) {
        if (target == null) return 0;
        AttributeInstance inst = target.m_21051_(attribute);
        if (inst == null) return 0;
        AttributeModifier mod = inst.m_22111_(modifierUuid);
        if (mod == null) return 0;
        // Negated so a stored -0.20 reads as 0.20; after five 0.08 hits it reads about 0.40.
        return (float) -mod.m_22218_();
    }

    // ----- 便捷预设方法 -----

    /** 护甲粉碎：每次击中削减 8% 护甲+护甲韧性，上限 40% */
    public static void shredArmor(LivingEntity target, UUID uuid) {
        // Both attributes share one UUID but have separate instances, so each stacks independently
        // to -0.40 and remove clears both.
        apply(target, Attributes.f_22284_, 0.08f, 0.40f, uuid);
        apply(target, Attributes.f_22285_, 0.08f, 0.40f, uuid);
    }

    /** 削弱/虚弱：每次击中削减 5% 攻击力+攻速，上限 25% */
    public static void weaken(LivingEntity target, UUID uuid) {
        apply(target, Attributes.f_22281_, 0.05f, 0.25f, uuid);
        apply(target, Attributes.f_22283_, 0.05f, 0.25f, uuid);
    }

    /** 瘸拐：每次击中削减 10% 移速+飞行速度，上限 50% */
    public static void cripple(LivingEntity target, UUID uuid) {
        apply(target, Attributes.f_22279_, 0.10f, 0.50f, uuid);
        apply(target, Attributes.f_22280_, 0.10f, 0.50f, uuid);
    }

    /** 衰颓：每次击中削减 15% 追踪范围+击退抗性，上限 60% */
    public static void demoralize(LivingEntity target, UUID uuid) {
        apply(target, Attributes.f_22277_, 0.15f, 0.60f, uuid);
        apply(target, Attributes.f_22278_, 0.15f, 0.60f, uuid);
    }

    /** 脆弱：使用默认强度（每次击中削减 2%，上限 10%） */
    public static void frailty(LivingEntity target, UUID uuid) {
        // With the defaults, max health bottoms out at 90% of its value after five hits.
        frailty(target, 0.02f, 0.10f, uuid);
    }

    /**
     * 脆弱：可自定义强度的削减效果
     * 
     * 实现方式：
     * 1. 按 perHitRatio 的一半比例直接削减当前生命值
     * 2. 累积削减最大生命值，每次 perHitRatio，上限 maxCapRatio
     * 
     * @param perHitRatio 每次击中的削减幅度 (0.0-1.0)
     * @param maxCapRatio 最大累积上限 (0.0-1.0)
     */
    public static void frailty(LivingEntity target, float perHitRatio, float maxCapRatio, UUID uuid) {
        if (target == null || target.m_21224_()) return;
        if (perHitRatio <= 0 || maxCapRatio <= 0) return;
        
        // 第一步：直接削减当前生命（不低于 0.001）
        float currentHP = target.m_21223_();
        // Current health is multiplied by 1 - perHit/2: with the default 0.02, 20 health becomes
        // 19.8. The 0.001 floor keeps this step from setting it to zero.
        float ratio = 1.0f - perHitRatio * 0.5f;
        target.m_21153_(Math.max(0.001f, currentHP * ratio));
        
        // 第二步：降低最大生命值
        apply(target, Attributes.f_22276_, perHitRatio, maxCapRatio, uuid);
    }
}

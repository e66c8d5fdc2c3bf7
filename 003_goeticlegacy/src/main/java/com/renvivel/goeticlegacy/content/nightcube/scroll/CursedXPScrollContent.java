/*
 * Turns experience stored on the cursed XP scroll into a damage multiplier for the player and
 * their servants while the scroll sits in a Night Cube. The stored points are read from the
 * stack's tag and converted to a level using the vanilla per-level cost table. That level becomes
 * a ratio of xpLevelUpperLimit, and the ratio becomes a factor scaled by damageBoostLimit. Both
 * damage hooks and the tooltip recompute this chain from the stack each time, so nothing is
 * cached. The two tuning fields are public and mutable, and every calculation reads their current
 * values.
 */
package com.renvivel.goeticlegacy.content.nightcube.scroll;

import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 夜魔方块类型：无知诅咒卷轴 (Cursed Scroll of Ignorance)
 *
 * <p>经验值存储伤害增幅卷轴。
 *
 * <h3>效果</h3>
 * <ul>
 *   <li><b>经验伤害加成</b>：卷轴存储的经验等级越高，造成的伤害越高，
 *       达到 {@link #xpLevelUpperLimit} 级时加成到达 {@link #damageBoostLimit}%</li>
 *   <li><b>对玩家和仆从生效</b>：玩家与仆从的攻击都会获得伤害加成</li>
 * </ul>
 */
public class CursedXPScrollContent implements INightCubeContent {

    // ==================== 单例 ====================

    public static final CursedXPScrollContent INSTANCE = new CursedXPScrollContent();

    // ==================== 注册 ====================

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    // ==================== 数值常量 ====================

    /** 伤害加成上限 100% (+1.0) */
    public static double damageBoostLimit = 100;
    /** 达到加成上限所需的等级 1000级 */
    public static int xpLevelUpperLimit = 1000;

    // ==================== matches ====================

    /** 私有构造方法，防止外部实例化 */
    private CursedXPScrollContent() {}

    /**
     * The id lives in a different mod namespace than the base cursed scroll, so both scrolls can
     * be told apart in the same SCROLL slot.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "cursed_xp_scroll");

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return rl != null && rl.equals(ID);
    }

    // ==================== 槽位 ====================

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    // ==================== 经验值计算辅助方法 ====================

    /**
     * 获取卷轴存储的经验值（NBT 标签 "XPStored"）。
     */
    private int getStoredXP(ItemStack stack) {
        // A stack without the key reads as 0, which flows through as level 0 and no bonus.
        return stack.m_41784_().m_128451_("XPStored");
    }

    /**
     * 根据经验总量计算等级（内联原版公式）。
     *
     * <p>每级所需经验：
     * <ul>
     *   <li>0-14: xp = 2*level + 7</li>
     *   <li>15-29: xp = 5*level - 38</li>
     *   <li>30+: xp = 9*level - 158</li>
     * </ul>
     */
    private int getLevelForExperience(int xp) {
        // A zero or negative total returns level 0 before the loop, so the loop only ever starts
        // with positive experience.
        if (xp <= 0) return 0;

        int level = 0;
        // Each pass pays for one level and moves up one. The loop ends because the cost keeps
        // growing while the remaining experience only shrinks.
        while (true) {
            // 计算当前等级所需经验
            int xpForLevel;
            // The three tiers change cost at level 15 and level 30. At level 30 the cost is 9 × 30
            // − 158 = 112, whereas the middle formula gives 112 at level 30 too, so the tiers join
            // smoothly.
            if (level >= 30) {
                xpForLevel = 9 * level - 158;
            } else if (level >= 15) {
                xpForLevel = 5 * level - 38;
            } else {
                xpForLevel = 2 * level + 7;
            }

            // 如果当前累计经验不足达到这个等级，返回上一个等级
            if (xp < xpForLevel) {
                // For example, 10 points pays 7 for level 0 and leaves 3, which is less than the 9
                // needed at level 1, so the result is 1.
                return level;
            }

            // 扣除这个等级所需经验，继续升级
            xp -= xpForLevel;
            level++;
        }
    }

    /**
     * 获取卷轴存储的经验等级（通过内联的经验转换表计算）。
     */
    private int getLevel(ItemStack stack) {
        int xp = getStoredXP(stack);
        return getLevelForExperience(xp);
    }

    /**
     * 计算等级占上限等级的比例。
     *
     * @return 等级 / xpLevelUpperLimit，最高 1.0
     */
    private double getLevelModifier(ItemStack stack) {
        int level = getLevel(stack);
        if (level <= 0 ) return 0.0;
        // Dividing as doubles keeps fractions. Level 250 of 1000 gives 0.25, and any level past
        // the limit is clamped to 1. If the limit were 0, the division gives infinity and the
        // clamp still yields 1.
        return Math.min(1,((double) level / xpLevelUpperLimit));
    }
    /**
     * 计算伤害加成。
     *
     * <p>公式: 伤害加成 = 等级比例 / 100 × damageBoostLimit
     *
     * @return 加成倍率（0.0 ~ damageBoostLimit / 100）
     */
    private double getDamageBoostFactor(ItemStack stack) {
        double ModifierLevel = getLevelModifier(stack);
        if (ModifierLevel <= 0.0) return 0.0;
        // Dividing by 100 turns damageBoostLimit from a percentage into a fraction. With the
        // defaults, ratio 0.25 × 100 / 100 gives a factor of 0.25.
        return ModifierLevel/100.0 * damageBoostLimit;
    }

    // ==================== 伤害增幅 ====================

    /**
     * 应用经验伤害加成。
     *
     * <p>公式: damage × (1 + 加成)
     */
    private void applyBoost(LivingDamageEvent event, double factor) {
        if (factor <= 0.0D) return;

        float originalDamage = event.getAmount();
        // The factor multiplies the current amount, so 8 damage at factor 0.25 becomes 10. Other
        // modifiers already applied to the event are scaled as well.
        float boostedDamage = (float) (originalDamage * (1 + factor));

        event.setAmount(boostedDamage);
    }

    /**
     * 对敌人生效：经验伤害加成。
     */
    @Override
    public void onTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        // 不过滤方块归属：对任何被攻击目标都生效
        double factor = getDamageBoostFactor(stack);
        // onTargetDamage and onServantTargetDamage repeat this check even though applyBoost also
        // returns early for a non-positive factor.
        if (factor > 0.0D) {
            applyBoost(event, factor);
        }
    }

    /**
     * 仆从主动攻击时触发：经验伤害加成。
     */
    @Override
    public void onServantTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        // 仆从主动攻击：同样应用伤害加成
        double factor = getDamageBoostFactor(stack);
        if (factor > 0.0D) {
            applyBoost(event, factor);
        }
    }

    // ==================== Tooltip ====================

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int xpStored = getStoredXP(stack);
        int level = getLevel(stack);
        double factor = getDamageBoostFactor(stack);
        // The factor is turned back into a percentage for display, so 0.25 prints as +25.0%.
        double boostPercent = factor * 100.0D;

        // Each value shown is recomputed from the stack, so the tooltip always matches what the
        // damage hooks would apply right now.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237113_("无知诅咒卷轴")
                        .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                Component.m_237113_("• 储存经验值：").m_130940_(ChatFormatting.DARK_GREEN)
                        .m_7220_(Component.m_237113_(xpStored + " 点 (" + level + "级)").m_130940_(ChatFormatting.DARK_GREEN)),
                Component.m_237113_("• 当前伤害加成：").m_130940_(ChatFormatting.DARK_PURPLE)
                        .m_7220_(Component.m_237113_(String.format("+%.1f%%", boostPercent)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237113_("• 加成上限：").m_130940_(ChatFormatting.DARK_PURPLE)
                        .m_7220_(Component.m_237113_((int) damageBoostLimit  + "% (" + (int) xpLevelUpperLimit + "级满)").m_130940_(ChatFormatting.GOLD)),
                Component.m_237113_("• 对玩家和仆从自动生效").m_130940_(ChatFormatting.DARK_PURPLE)
        );
    }
}

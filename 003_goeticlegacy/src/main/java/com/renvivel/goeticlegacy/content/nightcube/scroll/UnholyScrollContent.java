/*
 * Turns the spell count stored on an UnholyScrollItem stack into two servant bonuses that rise
 * toward caps along 1 − exp(−x/k) curves. applyAttributes adds them to the bundle as
 * MULTIPLY_TOTAL modifiers. appendTooltip runs the same two private formulas, so the shown
 * percentages match the applied values up to truncation. Neither hook checks for night.
 */
package com.renvivel.goeticlegacy.content.nightcube.scroll;

import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.content.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 不洁卷轴 - 根据已记录的法术数量为仆从提供加成
 * 
 * - 仆从最终伤害加成：3.5 * (1 - exp(-x/60))
 * - 仆从无敌帧削减：1.2 * (1 - exp(-x/100))
 * - 加成随记录数量增长而收益递减
 */
public class UnholyScrollContent implements INightCubeContent {
    public static final UnholyScrollContent INSTANCE = new UnholyScrollContent();
    
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }
    
    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }
    
    @Override
    public boolean matches(ItemStack stack) {
        // Matched by item class, so subclasses of UnholyScrollItem match too, whatever their
        // registry id.
        return stack.m_41720_() instanceof UnholyScrollItem;
    }
    
    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        int spellCount = UnholyScrollItem.getSpellCount(stack);
        // A count of zero or less adds no modifiers; at zero both formulas would give 0 anyway.
        if (spellCount <= 0) return;
        
        // 计算加成值
        // 指数衰减：3.5 * (1 - exp(-x/60))
        // x越大，加成越接近3.5
        // 随着施法次数增加，收益递减
        double damageBonus = getDamageBonus(spellCount);
        
        // 无敌帧减少：100次达到1.2*(1-1/e)
        // 1.2 * (1 - exp(-x/100))
        double invulBonus = getInvulBonus(spellCount);
        
        // 应用属性（乘算）
        bundle.add(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), damageBonus, AttributeModifier.Operation.MULTIPLY_TOTAL);
        // Worked values: 60 spells give 3.5 × (1 − e^−1) ≈ 2.21 damage bonus, and 100 spells give
        // 1.2 × (1 − e^−1) ≈ 0.76 reduction; at 300 spells they reach about 3.48 and 1.14.
        bundle.add(com.renvivel.goeticlegacy.registries.ModAttributes.SERVANT_INVUL_REDUCTION.get(), invulBonus, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }
    
    /**
     * 计算伤害加成
     * 指数衰减：3.5 * (1 - exp(-x/60))
     * 最大加成：+350%
     */
    private static double getDamageBonus(int spellCount) {
        // 使用指数衰减公式，施法越多加成越高
        return 3.5 * (1.0 - Math.exp(-spellCount / 60.0));
    }
    
    /**
     * 计算无敌帧减少
     * 减少无敌帧：1.2 * (1 - exp(-x/100))
     */
    private static double getInvulBonus(int spellCount) {
        // 指数增长，逐步累积
        return 1.2 * (1.0 - Math.exp(-spellCount / 100.0));
    }
    
    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int spellCount = UnholyScrollItem.getSpellCount(stack);
        // The count is read fresh on each build, and the int cast truncates, so 60 spells show
        // 221% and 100 spells show 75% reduction.
        int damageBonusPercent = (int)(getDamageBonus(spellCount) * 100);
        int invulBonusPercent = (int)(getInvulBonus(spellCount) * 100);
        
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237113_("不洁卷轴").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                Component.m_237113_("• 当前加成").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_(spellCount + "/300 已记录法术").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("+" + damageBonusPercent + "% 仆从伤害加成").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("+" + invulBonusPercent + "% 仆从无敌帧削减").m_130940_(ChatFormatting.GOLD),
                Component.m_237119_(),
                Component.m_237113_("  增益呈指数衰减曲线。").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("  记录法术越少，单次收益越高。").m_130940_(ChatFormatting.DARK_PURPLE)
        );
    }
}

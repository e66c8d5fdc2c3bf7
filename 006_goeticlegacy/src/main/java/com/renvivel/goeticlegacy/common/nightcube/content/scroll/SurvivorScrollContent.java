/*
 * Reduces the damage a player takes from two specific damage types and adds flat armor and
 * toughness, as the enigmaticaddons survivor_scroll content for the night cube. None of its hooks
 * checks for night, unlike the night scroll. applyAttributes feeds fixed values from
 * Config.SURVIVOR_SCROLL into the attribute bundle, onPlayerHurt scales matching hits, and
 * appendTooltip turns the same config values into display numbers.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Survivor Scroll：
 * 1. 减少近战伤害
 * 2. 增加护甲值
 * 3. 增加护甲韧性
 */
public class SurvivorScrollContent implements INightCubeContent {

    // 单例实例，用于注册到 NightCubeContentHandler
    public static final SurvivorScrollContent INSTANCE = new SurvivorScrollContent();

    /**
     * Used both by matches and by getItemId, so the two cannot disagree.
     */
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "survivor_scroll");

    /**
     * 注册自身到 NightCubeContentHandler
     */
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item without a registry key fails the match instead of throwing.
        return id != null && id.equals(ITEM_ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean requireCursed() {
        return false;
    }

    /**
     * Both modifiers are flat ADDITION values taken straight from config, with no scaling by time
     * or phase.
     */
    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {

        // 增加护甲值
        bundle.add(Attributes.f_22284_,((Double) Config.SURVIVOR_SCROLL.armorBonus.get()), AttributeModifier.Operation.ADDITION);

        // 增加护甲韧性
        bundle.add(Attributes.f_22285_,((Double) Config.SURVIVOR_SCROLL.toughnessBonus.get()), AttributeModifier.Operation.ADDITION);
    }

    /**
     * The multiplier is applied directly as a factor, so 0.7 turns a 10-damage hit into 7. Other
     * damage types pass through unchanged.
     */
    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {

        // 检查伤害来源是否为近战攻击
        if (event.getSource().m_276093_(DamageTypes.f_268464_) ||
                event.getSource().m_276093_(DamageTypes.f_268566_)) {
            // 按配置倍率减少近战伤害
                    event.setAmount(event.getAmount() * ((Double) Config.SURVIVOR_SCROLL.meleeDamageMultiplier.get()).floatValue());
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Shows the multiplier as a reduction: 0.7 displays 30%, and the int cast drops any
        // fraction.
        int reductionPct = (int) ((1.0 - (Double) Config.SURVIVOR_SCROLL.meleeDamageMultiplier.get()) * 100);
        // Rounds to the nearest whole number for display, so 2.5 shows 3, while applyAttributes
        // uses the unrounded value.
        int armor = (int) Math.round((Double) Config.SURVIVOR_SCROLL.armorBonus.get());
        int tough = (int) Math.round((Double) Config.SURVIVOR_SCROLL.toughnessBonus.get());
        tooltip.add(
                NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scroll.survivor.title"),
                Component.m_237110_("nightcube.scroll.survivor.line1", Component.m_237113_(reductionPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scroll.survivor.line2", Component.m_237113_(armor + "").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scroll.survivor.line3", Component.m_237113_(tough + "").m_130940_(ChatFormatting.GOLD))
        );
    }
}

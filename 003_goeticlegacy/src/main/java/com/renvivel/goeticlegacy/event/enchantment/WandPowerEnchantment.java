/*
 * On each server tick of a player, sums the Wand Power levels on whichever of the main-hand and
 * off-hand items are IWand items. The total goes onto the magic damage multiplier attribute as an
 * additive bonus. Any modifier left from the previous tick is found by a fixed UUID and removed
 * before the new one is added. The bonus therefore follows what the player holds on each tick and
 * disappears when no enchanted wand is held.
 */
package com.renvivel.goeticlegacy.event.enchantment;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModEnchantments;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 增法威能附魔事件处理器
 * 每级为魔法伤害乘区加 0.05
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WandPowerEnchantment {
    /**
     * 每 tick 更新玩家属性
     */
    @SubscribeEvent
    public static void onPlayerTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return; // 仅服务端处理

        // 计算所有手持法杖的增法威能加成
        double bonus = 0.0;
        // 遍历主手和副手
        for (ItemStack stack : new ItemStack[]{player.m_21205_(), player.m_21206_()}) {
            // A Wand Power enchantment on an item that is not an IWand adds nothing.
            if (stack.m_41720_() instanceof IWand) {
                int level = EnchantmentHelper.m_44843_(ModEnchantments.WAND_POWER.get(), stack);
                if (level > 0) {
                    bonus += level * 0.05;
                }
            }
        }

        // 获取属性实例
        AttributeInstance attr = player.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        // The hands are scanned before this check, but a player without the attribute still gets
        // no modifier.
        if (attr == null) return;

        // 移除之前可能存在的旧修饰符（使用固定 UUID）
        UUID uuid = UUID.fromString("8103a8bd-ddd3-4de0-a180-10a014e549e2");
        AttributeModifier old = attr.m_22111_(uuid);
        if (old != null) {
            attr.m_22130_(old);
        }

        // 如果有增加，则添加新的临时修饰符
        if (bonus > 0) {
            AttributeModifier mod = new AttributeModifier(
                    uuid,
                    "wand enchant bonus",
                    bonus,
                    AttributeModifier.Operation.ADDITION
            );
            attr.m_22118_(mod);
        }
    }
}

/*
 * Ties a total multiplier on the attribute held in attackDamage to having a VoidShapingStaff or
 * WildBiomeStaff in the offhand, rechecked on every player tick. The bonus applies only while such
 * a staff is held and Goety's ItemConfig.StaffOffhandBuff is true. In every other case the same
 * modifier is removed, so swapping items or turning the config off drops it on the next tick.
 */
package com.renvivel.goeticlegacy.event.common;

import com.Polarice3.Goety.config.ItemConfig;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// 副手持有邪法杖/噬界树杖时触发法杖构筑的熟练度加成
// 此处的加成受 Goety 副手加成 (ItemConfig.StaffOffhandBuff) 同一配置项控制，关闭对应配置时加成随之移除
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class StaffOffhandHandler {

    private static final UUID GOETIC_STAFF_OFFHAND_UUID =
            UUID.fromString("a8c3f1e2-5b7d-4f9a-8e1c-6d2b4a0f3c7e");
    private static final String MODIFIER_NAME = "Goetic Staff Offhand Proficiency";
    /**
     * With MULTIPLY_TOTAL, 0.25 scales the final value by 1.25, so 8.0 becomes 10.0.
     */
    private static final double DAMAGE_MULTIPLIER = 0.25;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the check runs once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player == null) return;

        // 副手每刻检测一次，用于将加成修饰符与副手物品持有状态绑定
        ItemStack offhand = player.m_21206_();
        boolean hasGoeticStaff = offhand.m_41720_() instanceof VoidShapingStaff
                || offhand.m_41720_() instanceof WildBiomeStaff;
        // 加成是否生效由 Goety 的 StaffOffhandBuff 配置控制
        boolean buffEnabled = hasGoeticStaff && ItemConfig.StaffOffhandBuff.get();

        AttributeInstance attackDamage = player.m_21051_(Attributes.f_22281_);
        // A player without this attribute instance is skipped.
        if (attackDamage == null) return;

        // A new object is built each tick with the same fixed UUID and name, so the add and remove
        // branches refer to one modifier.
        AttributeModifier modifier = new AttributeModifier(
                GOETIC_STAFF_OFFHAND_UUID,
                MODIFIER_NAME,
                DAMAGE_MULTIPLIER,
                AttributeModifier.Operation.MULTIPLY_TOTAL);

        if (buffEnabled) {
            // Checking first keeps the modifier from being added again on every tick while the
            // staff stays in the offhand.
            if (!attackDamage.m_22109_(modifier)) {
                attackDamage.m_22125_(modifier);
            }
        } else {
            if (attackDamage.m_22109_(modifier)) {
                attackDamage.m_22130_(modifier);
            }
        }
    }
}

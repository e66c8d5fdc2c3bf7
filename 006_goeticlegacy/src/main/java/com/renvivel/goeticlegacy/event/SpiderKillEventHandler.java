/*
 * When any living entity dies, finds a killing player through two source-entity accessors on the
 * damage source. If SpiderKillTracker counts the victim as a spider, records the kill once on each
 * spider specimen book collected from the killer's inventory and book bag. Multiple books are each
 * updated on the same death.
 */
package com.renvivel.goeticlegacy.event;

import com.renvivel.goeticlegacy.common.item.book.SpiderSpecimenBookItem;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;
import com.renvivel.goeticlegacy.utils.spiderspecimen.SpiderKillTracker;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 蜘蛛标本册 —— 击杀蜘蛛事件处理
 *
 * 监听 {@link LivingDeathEvent}，当被击杀的实体是蜘蛛/蜘蛛类时，
 * 遍历玩家所有持有的蜘蛛标本册，记录本次击杀。
 *
 * - 击杀时追踪，完全自动化，无需玩家手动操作
 * - 支持多个蜘蛛标本册同时持有，每个册子独立计数
 * - 支持标本册在背包/书包中的查找
 */
@Mod.EventBusSubscriber
public class SpiderKillEventHandler {

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        DamageSource source = event.getSource();
        if (source == null) return;

        // 检查击杀者是否为玩家
        Player killer = null;
        // m_7639_() is checked before m_7640_(). If neither returns a Player, the method returns
        // and nothing is recorded.
        if (source.m_7639_() instanceof Player p) {
            killer = p;
        } else if (source.m_7640_() instanceof Player p2) {
            killer = p2;
        }
        if (killer == null) return;

        // 检查被击杀的实体是否为蜘蛛
        LivingEntity killed = event.getEntity();
        // The spider check runs only after a player killer has been found, so deaths without a
        // player killer never reach it.
        if (!SpiderKillTracker.isSpiderEntity(killed)) return;

        // 查找玩家所有持有的蜘蛛标本册（背包 + 书包）
        // 使用 java.util.Set 去重，避免同一引用被多次记录（防止重复计数）
        java.util.Set<ItemStack> processedStacks = InventoryQueryUtils.collectItemsFromInventoryAndBookBag(
                killer,
                stack -> stack.m_41720_() instanceof SpiderSpecimenBookItem
        );

        // An empty set, such as a killer holding no books, records nothing. Otherwise each
        // collected stack gets one recordKill call per death.
        for (ItemStack bookStack : processedStacks) {
            SpiderKillTracker.recordKill(bookStack, killed);
        }
    }
}

/*
 * Whenever a living entity dies from a damage source linked to a player, and SpiderKillTracker
 * classes the dead entity as a spider, the kill is recorded on each SpiderSpecimenBookItem stack
 * that InventoryQueryUtils collects from that player's inventory and book bag.
 */
package com.renvivel.goeticlegacy.event.common.spiderspecimen;

import com.renvivel.goeticlegacy.common.item.book.SpiderSpecimenBookItem;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;
import com.renvivel.goeticlegacy.utils.spiderspecimen.SpiderKillTracker;

import java.util.Set;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class SpiderKillEventHandler {

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        DamageSource source = event.getSource();
        // A death with no damage source is ignored.
        if (source == null) {
            return;
        }

        Player player = null;
        // m_7639_ is checked before m_7640_; when both are players, the first one wins.
        if (source.m_7639_() instanceof Player) {
            player = (Player) source.m_7639_();
        } else if (source.m_7640_() instanceof Player) {
            player = (Player) source.m_7640_();
        }
        if (player == null) {
            return;
        }

        LivingEntity killed = event.getEntity();
        // The player check runs first, so the spider test only runs for kills linked to a player.
        if (!SpiderKillTracker.isSpiderEntity(killed)) {
            return;
        }

        Set<ItemStack> matchingStacks = InventoryQueryUtils.collectItemsFromInventoryAndBookBag(
                player,
                stack -> stack.m_41720_() instanceof SpiderSpecimenBookItem
        );
        for (ItemStack stack : matchingStacks) {
            // Every matching stack gets its own record, so carrying two books records the kill on
            // both.
            SpiderKillTracker.recordKill(stack, killed);
        }
    }
}

/*
 * Keeps stacks for which NamelessIssuedArmor.isRestricted is true out of the world and out of
 * player inventories, and calls NamelessIssuedArmor.reinforce on Summoned servants. Restricted
 * stacks are blocked as item entities joining a level, removed from drop lists, emptied on toss,
 * and zeroed every tick in a player's inventory slots and the cursor of f_36096_. reinforce runs
 * when a servant joins a level, changes equipment, or results from a conversion. The join, drop
 * and toss handlers use LOWEST priority, so they run after listeners at normal priority.
 */
package com.renvivel.goeticlegacy.event.common.nightcube;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.common.item.curios.scroll.NamelessIssuedArmor;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NamelessArmorGuard {
    private NamelessArmorGuard() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        // Runs for every joining Summoned entity that passes the m_5776_ test, including ones
        // loaded from disk.
        if (event.getEntity() instanceof Summoned servant) NamelessIssuedArmor.reinforce(servant);
        if (event.getEntity() instanceof ItemEntity item && NamelessIssuedArmor.isRestricted(item.m_32055_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            event.getDrops().removeIf(drop -> NamelessIssuedArmor.isRestricted(drop.m_32055_()));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void toss(ItemTossEvent event) {
        if (!event.getPlayer().m_9236_().f_46443_ && NamelessIssuedArmor.isRestricted(event.getEntity().m_32055_())) {
            event.getEntity().m_32055_().m_41764_(0);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void equipment(LivingEquipmentChangeEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && event.getEntity() instanceof Summoned servant) {
            NamelessIssuedArmor.reinforce(servant);
        }
    }

    @SubscribeEvent
    public static void converted(LivingConversionEvent.Post event) {
        if (!event.getOutcome().m_9236_().f_46443_ && event.getOutcome() instanceof Summoned servant) {
            // The completed key is copied from the pre-conversion entity onto the outcome before
            // reinforce is called, so the new servant carries it by then. This code only ever
            // writes true to that key.
            if (event.getEntity() instanceof Summoned previous && NamelessIssuedArmor.completed(previous)) {
                servant.getPersistentData().m_128379_("goeticlegacy:nameless_armor_completed", true);
            }
            NamelessIssuedArmor.reinforce(servant);
        }
    }

    @SubscribeEvent
    public static void detachedPlayerCopy(TickEvent.PlayerTickEvent event) {
        // There is no tick throttle: every END-phase tick checks all m_6643_ slots plus the cursor
        // stack.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;

        Inventory inventory = event.player.m_150109_();
        boolean changed = false;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (NamelessIssuedArmor.isRestricted(stack)) {
                stack.m_41764_(0);
                changed = true;
            }
        }
        ItemStack cursor = event.player.f_36096_.m_142621_();
        if (NamelessIssuedArmor.isRestricted(cursor)) {
            cursor.m_41764_(0);
            changed = true;
        }
        // m_6596_ and m_38946_ run only when some stack was zeroed, so ticks with nothing
        // restricted skip them.
        if (changed) {
            inventory.m_6596_();
            event.player.f_36096_.m_38946_();
        }
    }
}

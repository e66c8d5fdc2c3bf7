/*
 * Keeps item stacks that carry the "goeticlegacy:illusion_lantern_armor" key from existing as
 * loose items. It cancels their item entities joining a level, strips them from a living entity's
 * drop list, and empties and cancels them when a player tosses them. All three handlers share the
 * static test hasLegacyArmorTag.
 */
package com.renvivel.goeticlegacy.event.common.nightcube;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IllusionLanternArmorGuardHandler {
    /**
     * Rejects a stack when m_41619_ is true, and null-checks m_41783_ before the key lookup, so a
     * stack without that compound returns false instead of throwing.
     */
    public static boolean hasLegacyArmorTag(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41783_() != null &&
                stack.m_41783_().m_128471_("goeticlegacy:illusion_lantern_armor");
    }

    private IllusionLanternArmorGuardHandler() {
    }

    @SubscribeEvent
    public static void onItemSpawn(EntityJoinLevelEvent event) {
        // Only acts when the level's f_46443_ flag is false; otherwise the entity joins unchanged.
        if (event.getLevel().f_46443_) {
            return;
        }

        if (event.getEntity() instanceof ItemEntity itemEntity) {
            if (hasLegacyArmorTag(itemEntity.m_32055_())) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        event.getDrops().removeIf(drop -> hasLegacyArmorTag(drop.m_32055_()));
    }

    @SubscribeEvent
    public static void onPlayerToss(ItemTossEvent event) {
        ItemStack stack = event.getEntity().m_32055_();
        // Both conditions must hold, so a toss on a level whose f_46443_ is true passes through
        // untouched even for a flagged stack.
        if (!event.getPlayer().m_9236_().f_46443_ && hasLegacyArmorTag(stack)) {
            stack.m_41764_(0);
            event.setCanceled(true);
        }
    }
}

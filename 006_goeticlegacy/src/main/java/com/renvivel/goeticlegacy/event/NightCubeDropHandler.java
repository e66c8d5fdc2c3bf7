/*
 * On the server side, stops a player from tossing a night cube while the night cube menu is open
 * for them. The toss event is cancelled and the stack is put back into the inventory. Other items,
 * and tosses with no open menu, are left alone.
 */
package com.renvivel.goeticlegacy.event;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 监听玩家丢弃物品事件，在打开夜幕方块菜单时禁止丢出夜幕方块本身
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NightCubeDropHandler {

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        Player player = event.getPlayer();
        // Returns early for a missing player or when the level's f_46443_ flag is true, so the
        // inventory is only changed on the server side.
        if (player == null || player.m_9236_().f_46443_) return;

        // The open-menu state is looked up by the player's UUID through NightCubeMenu.
        if (!NightCubeMenu.isPlayerOpeningMenu(player.m_20148_())) return;

        // The check uses instanceof on the item of the entity's m_32055_() stack, so subclasses of
        // NightCubeItem are held back as well.
        ItemEntity itemEntity = event.getEntity();
        // 如果正在打开夜幕方块菜单，禁止丢弃夜幕方块
        if (itemEntity.m_32055_().m_41720_() instanceof NightCubeItem) {
            // Cancelling the toss and returning the stack keeps the cube in the player's inventory
            // while its own menu is open.
            player.m_150109_().m_36054_(itemEntity.m_32055_());
            event.setCanceled(true);
        }
    }
}

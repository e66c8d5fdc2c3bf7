/*
 * On the client, a right-click-item event opens a PersonalCourtMenuScreen when the player's
 * m_21205_ stack matches PERSONAL_COURT_FOCUS. The event is cancelled first.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class PersonalCourtMenuHandler {

    private PersonalCourtMenuHandler() {}

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Server-side events are ignored, so the screen opens only on the client.
        if (event.getSide() != LogicalSide.CLIENT) return;
        Player player = event.getEntity();
        if (player == null || player.m_5833_()) return;
        if (!player.m_21205_().m_150930_(ModItems.PERSONAL_COURT_FOCUS.get())) return;

        // Cancelling keeps the item's normal use from going ahead as well as the screen opening.
        event.setCanceled(true);
        Minecraft.m_91087_().m_91152_(new PersonalCourtMenuScreen());
    }
}

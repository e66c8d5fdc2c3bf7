package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * On the server, cancels a sneaking left-click on the top face of a block while
 * the main hand holds a Myriad Tesseract.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MyriadGroupRecallEvents {
    private MyriadGroupRecallEvents() {}

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Runs only on the server.
        if (event.getEntity().m_9236_().f_46443_) return;
        ItemStack held = event.getEntity().m_21205_();
        // Cancelling applies only when sneaking, hitting the top face and holding the Myriad in
        // the main hand; other clicks pass through.
        if (event.getEntity().m_6144_() && event.getFace() == Direction.UP
                && held.m_41720_() instanceof MyriadTesseractItem) {
            event.setCanceled(true);
        }
    }
}

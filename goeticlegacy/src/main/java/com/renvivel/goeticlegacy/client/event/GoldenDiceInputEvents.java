/*
 * Suppresses repeated use-key input on the client after a golden dice or a single golden coin has
 * been used. rightClickItem raises the shared usedThisPress flag on a qualifying use, and
 * repeatInput cancels further use triggers while that flag is up and a roll item is held. At the
 * end of each tick, tick lowers the flag once any of its three checks fails.
 */
package com.renvivel.goeticlegacy.client.event;

import com.renvivel.goeticlegacy.common.dice.GoldenCoinItem;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GoldenDiceInputEvents {

    /**
     * Shared by all three handlers; only rightClickItem sets it and only tick clears it.
     */
    private static boolean usedThisPress;

    private GoldenDiceInputEvents() {}

    @SubscribeEvent
    public static void rightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Only the f_91074_ player of the Minecraft instance, on a level whose f_46443_ is true,
        // can raise the flag; other entities are ignored.
        if (!event.getLevel().f_46443_ || event.getEntity() != Minecraft.m_91087_().f_91074_) {
            return;
        }
        if (!event.getEntity().m_6144_() && heldRoll(event.getItemStack())) {
            usedThisPress = true;
        }
    }

    @SubscribeEvent
    public static void repeatInput(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Nothing is cancelled unless a use already reached rightClickItem since the last reset.
        if (!event.isUseItem() || !usedThisPress || player == null) {
            return;
        }
        if (!player.m_6144_()) {
            if (heldRoll(player.m_21205_()) || heldRoll(player.m_21206_())) {
                // Both hands are checked, and no swing is requested for the suppressed press.
                event.setSwingHand(false);
                event.setCanceled(true);
                return;
            }
        }
    }

    /**
     * A GoldenCoinItem stack qualifies only when m_41613_() is exactly 1, while a GoldenDiceItem
     * stack qualifies for any value.
     */
    private static boolean heldRoll(ItemStack stack) {
        return stack.m_41720_() instanceof GoldenDiceItem
                || stack.m_41613_() == 1 && stack.m_41720_() instanceof GoldenCoinItem;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !minecraft.f_91066_.f_92095_.m_90857_()) {
            usedThisPress = false;
        }
    }
}

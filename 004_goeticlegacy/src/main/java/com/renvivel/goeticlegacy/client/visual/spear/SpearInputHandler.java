/*
 * Intercepts attack key presses on the client whenever the main-hand item is a SpearItem. The
 * vanilla attack and the hand swing are always suppressed. A PacketSpearAttack goes to the server
 * only if both the m_5833_ and m_6117_ checks are false and SpearCombatMath.canJab accepts the
 * value from m_36403_. After the send, the local player runs m_36334_ and m_6674_ for the main
 * hand.
 */
package com.renvivel.goeticlegacy.client.visual.spear;

import com.renvivel.goeticlegacy.common.item.spear.SpearCombatMath;
import com.renvivel.goeticlegacy.common.item.spear.SpearItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.spear.PacketSpearAttack;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces the vanilla attack with a spear jab while the main hand holds a
 * spear; the jab is sent to the server once the attack strength allows it.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SpearInputHandler {

    private SpearInputHandler() {}

    /**
     * LOWEST priority makes this listener run after the others. It does not ask for cancelled
     * events, so an attack that an earlier listener cancelled never reaches it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }
        var minecraft = Minecraft.m_91087_();
        var player = minecraft.f_91074_;
        if (player == null || !(player.m_21205_().m_41720_() instanceof SpearItem)) {
            return;
        }
        // The event is cancelled before the remaining checks, so a refused jab still never falls
        // back to the vanilla attack.
        event.setCanceled(true);
        event.setSwingHand(false);
        if (player.m_5833_() || player.m_6117_()) {
            return;
        }
        var charge = player.m_36403_(5.0F);
        if (!SpearCombatMath.canJab(charge)) {
            return;
        }
        ModNetwork.INSTANCE.sendToServer(new PacketSpearAttack());
        player.m_36334_();
        player.m_6674_(InteractionHand.MAIN_HAND);
    }
}

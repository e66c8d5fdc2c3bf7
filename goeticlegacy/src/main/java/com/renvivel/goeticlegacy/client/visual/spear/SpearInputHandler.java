/*
 * Takes over the attack key while a spear is in the main hand, cancelling the normal attack and
 * swing and sending PacketSpearAttack instead. Plain spears jab at once if the player allows it.
 * Enhanced spears only arm a 5-tick buffer here; the client tick handler fires the jab on a press
 * or while the key is held, retrying each tick the buffer lasts. Per-player state is reset
 * whenever the local player object changes or the player can't act.
 */
package com.renvivel.goeticlegacy.client.visual.spear;

import com.renvivel.goeticlegacy.common.item.spear.EnhancedSpearItem;
import com.renvivel.goeticlegacy.common.item.spear.SpearCombatMath;
import com.renvivel.goeticlegacy.common.item.spear.SpearItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.spear.PacketSpearAttack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SpearInputHandler {

    private SpearInputHandler() {
    }

    /**
     * LOWEST priority means handlers with any higher priority see the event first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null
            || !(minecraft.f_91074_.m_21205_().m_41720_() instanceof SpearItem)) {
            return;
        }

        event.setCanceled(true);
        event.setSwingHand(false);
        if (minecraft.f_91074_.m_21205_().m_41720_() instanceof EnhancedSpearItem) {
            // Firing is left to the tick handler, which retries while this buffer lasts.
            bufferedTicks = 5;
            return;
        }
        if (minecraft.f_91074_.m_5833_()
            || minecraft.f_91074_.m_6117_()) {
            return;
        }
        float strength = minecraft.f_91074_.m_36403_(5.0F);
        if (!SpearCombatMath.canJab(strength)) {
            return;
        }
        ModNetwork.INSTANCE.sendToServer(new PacketSpearAttack());
        minecraft.f_91074_.m_36334_();
        minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
    }

    /**
     * Ticks left to retry a pressed attack; a press on a tick where the jab can't fire is retried
     * on that tick and the next four, then dropped.
     */
    private static int bufferedTicks;
    private static boolean wasAttackDown;
    private static LocalPlayer inputOwner;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A new local player object starts with a clean buffer and key state.
        if (mc.f_91074_ != inputOwner) {
            inputOwner = mc.f_91074_;
            bufferedTicks = 0;
            wasAttackDown = false;
        }
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null
            || !mc.m_91302_() || mc.f_91074_.m_5833_() || !mc.f_91074_.m_6084_()
            || !(mc.f_91074_.m_21205_().m_41720_() instanceof EnhancedSpearItem)) {
            bufferedTicks = 0;
            wasAttackDown = false;
            return;
        }

        boolean down = mc.f_91066_.f_92096_.m_90857_();
        // Only a fresh press re-arms the buffer; holding the key keeps retrying through down
        // itself.
        if (down && !wasAttackDown) {
            bufferedTicks = 5;
        }
        wasAttackDown = down;
        // The jab is allowed while the player is not using an item, or is using the main-hand
        // stack itself.
        boolean allowedUse = !mc.f_91074_.m_6117_()
            || mc.f_91074_.m_7655_() == InteractionHand.MAIN_HAND
                && mc.f_91074_.m_21211_() == mc.f_91074_.m_21205_();
        if ((down || bufferedTicks > 0) && allowedUse
            && SpearCombatMath.canJab(mc.f_91074_.m_36403_(0.0F))) {
            ModNetwork.INSTANCE.sendToServer(new PacketSpearAttack());
            mc.f_91074_.m_36334_();
            mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
            // A sent jab clears the buffer so a single press fires at most once.
            bufferedTicks = 0;
        } else if (bufferedTicks > 0) {
            bufferedTicks--;
        }
    }
}

package com.renvivel.goeticlegacy.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.gui.myriadtesseract.MyriadRadialScreen;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.myriadtesseract.PacketMyriadAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side input handling for the Myriad Tesseract: the group-recall
 * left-click (Shift + top face of a block), opening the menu and the radial
 * screen from key mappings, and movement while the radial screen is open.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MyriadTesseractClientEvents {

    /** Latch so a held click sends one packet per press. */
    private static boolean groupRecallHeld;

    private MyriadTesseractClientEvents() {}

    /** Group recall: Shift + left-click the top face of a block with the Myriad in hand. */
    @SubscribeEvent
    public static void recallGroup(PlayerInteractEvent.LeftClickBlock event) {
        // Client side only and only while sneaking, so the server's copy of the event never sends
        // a recall.
        if (!event.getEntity().m_9236_().f_46443_ || !event.getEntity().m_6144_()) return;
        if (event.getFace() != Direction.UP) return;
        if (!(event.getEntity().m_21205_().m_41720_() instanceof MyriadTesseractItem)) return;

        // START comes on the first click and CLIENT_HOLD repeats while held. Both are cancelled so
        // holding never starts mining, but only START may send.
        var action = event.getAction();
        if (action != PlayerInteractEvent.LeftClickBlock.Action.START
                && action != PlayerInteractEvent.LeftClickBlock.Action.CLIENT_HOLD) return;

        event.setCanceled(true); // never break blocks
        // The latch blocks a repeat START before the attack key is released. recallInputTick
        // clears it.
        if (action == PlayerInteractEvent.LeftClickBlock.Action.START && !groupRecallHeld) {
            groupRecallHeld = true;
            ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.RECALL_ROW, 0));
        }
    }

    /** Re-arm the recall latch once the attack key is released. */
    @SubscribeEvent
    public static void recallInputTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Checked at tick end. The latch re-arms only once the attack key is up.
        if (!Minecraft.m_91087_().f_91066_.f_92096_.m_90857_()) groupRecallHeld = false;
    }

    /** Key mapping: ask the server to open the menu. */
    public static boolean openMenuFromKey() {
        ModNetwork.INSTANCE.sendToServer(new PacketMyriadAction(PacketMyriadAction.Action.OPEN, 0));
        // Always reports the key as handled. Whether the menu opens is up to the server.
        return true;
    }

    /** Key mapping: open the radial screen for the held item. */
    public static boolean openRadialFromKey(ItemStack held) {
        // An empty stack opens nothing and reports the key as unhandled.
        if (held.m_41619_()) return false;
        Minecraft.m_91087_().m_91152_(new MyriadRadialScreen(held));
        return true;
    }

    /** Hide the crosshair while the radial screen is open. */
    @SubscribeEvent
    public static void hideCrosshair(RenderGuiOverlayEvent.Pre event) {
        if (event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type()
                && Minecraft.m_91087_().f_91080_ instanceof MyriadRadialScreen) {
            event.setCanceled(true);
        }
    }

    /** Keep movement working while the radial is open: movement keys are read
     *  straight from the GLFW window and the impulses rebuilt from them. */
    @SubscribeEvent
    public static void movementInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Acts only while the radial screen is open, and only on the local player's own input.
        if (!(mc.f_91080_ instanceof MyriadRadialScreen) || event.getEntity() != mc.f_91074_) return;
        Input input = event.getInput();
        long window = mc.m_91268_().m_85439_();
        // With a screen open, key mappings no longer drive movement, so each key is polled
        // straight from the window.
        input.f_108568_ = InputConstants.m_84830_(window, mc.f_91066_.f_92085_.getKey().m_84873_());
        input.f_108569_ = InputConstants.m_84830_(window, mc.f_91066_.f_92087_.getKey().m_84873_());
        input.f_108570_ = InputConstants.m_84830_(window, mc.f_91066_.f_92086_.getKey().m_84873_());
        input.f_108571_ = InputConstants.m_84830_(window, mc.f_91066_.f_92088_.getKey().m_84873_());
        // Opposite keys cancel out. Both or neither held gives 0, the first alone gives 1, the
        // second alone gives -1.
        input.f_108567_ = input.f_108568_ == input.f_108569_ ? 0 : (input.f_108568_ ? 1 : -1);
        input.f_108566_ = input.f_108570_ == input.f_108571_ ? 0 : (input.f_108570_ ? 1 : -1);
        input.f_108572_ = InputConstants.m_84830_(window, mc.f_91066_.f_92089_.getKey().m_84873_());
        input.f_108573_ = InputConstants.m_84830_(window, mc.f_91066_.f_92090_.getKey().m_84873_());
        // When this check passes, both impulses scale by 0.3, so 1 becomes 0.3.
        if (mc.f_91074_.m_108635_()) {
            input.f_108566_ *= 0.3F;
            input.f_108567_ *= 0.3F;
        }
    }
}

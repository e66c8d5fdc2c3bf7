/*
 * Adds a client command that only records the local player's id as a pending replay request; the
 * next end-of-tick event consumes that request. It then either asks an open NightCubeScreen to
 * replay or opens a ReplayScreen holding a replay-mode NightCubeTutorial. The same tick handler
 * calls the tutorial clock of whichever of these screens is open, and logging out drops any
 * pending request.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube.tutorial;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.renvivel.goeticlegacy.client.gui.nightcube.NightCubeScreen;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NightCubeTutorialCommand {
    private static UUID pendingPlayer;
    private NightCubeTutorialCommand() { }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(LiteralArgumentBuilder.<CommandSourceStack>literal("nightcube")
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("tutorial")
                        .then(LiteralArgumentBuilder.<CommandSourceStack>literal("replay")
                                .executes(context -> {
                                    Minecraft mc = Minecraft.m_91087_();
                                    if (mc.f_91074_ == null) return 0;
                                    // Nothing opens here; returning 1 reports success, and the
                                    // tick handler acts on the request.
                                    pendingPlayer = mc.f_91074_.m_20148_();
                                    return 1;
                                }))));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Ticking the open screen's clock each tick is what stops tutorial time while the game is
        // paused or unfocused.
        if (mc.f_91080_ instanceof NightCubeScreen screen) screen.tickTutorialClock();
        else if (mc.f_91080_ instanceof ReplayScreen replay && replay.tutorial != null)
            replay.tutorial.tickClock();
        if (pendingPlayer == null) return;
        UUID player = pendingPlayer;
        // Cleared before the checks, so each request is used at most once even when the checks
        // reject it.
        pendingPlayer = null;
        if (mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || !player.equals(mc.f_91074_.m_20148_())) return;
        if (mc.f_91080_ instanceof NightCubeScreen screen) screen.replayTutorial();
        else mc.m_91152_(new ReplayScreen());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        pendingPlayer = null;
    }

    private static final class ReplayScreen extends Screen {
        private NightCubeTutorial tutorial;
        private ReplayScreen() { super(Component.m_237115_("nightcube.tutorial.replay")); }

        @Override protected void m_7856_() {
            // The tutorial is created only once, so later init calls after resizes keep progress
            // and just pass the new size.
            if (tutorial == null) tutorial = new NightCubeTutorial(f_96541_, true);
            tutorial.init(f_96543_, f_96544_);
        }

        @Override public boolean m_7043_() { return false; }

        @Override public void m_86600_() {
            if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_()
                    || !tutorial.active()) m_7379_();
        }

        @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
            // Always passes ready, so the tutorial clock runs whenever the game itself is running.
            tutorial.render(g, mx, my, pt, true);
        }

        @Override public boolean m_6375_(double x, double y, int button) {
            return tutorial.mouseClicked(x, y, button);
        }
        @Override public boolean m_6348_(double x, double y, int button) {
            tutorial.mouseReleased(button); return true;
        }
        /**
         * Scrolling is consumed and ignored.
         */
        @Override public boolean m_6050_(double x, double y, double d) { return true; }
        @Override public boolean m_7933_(int key, int scan, int modifiers) {
            if (key == 256) m_7379_();
            // Every key press is consumed, not only the one that closes the screen.
            return true;
        }
        @Override public void m_7379_() { f_96541_.m_91152_(null); }
    }
}

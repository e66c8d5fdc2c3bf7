/*
 * Draws a centred charge bar with a percentage and a label below the crosshair while the local
 * player is charging the Gale's Wake ultimate. drawHUD returns early unless the client player and
 * level exist, the other client flags it checks allow drawing, the player is eligible and the
 * client reports charging. progress turns the active state's start time into a 0..1 fraction over
 * 60 ticks, returning -1 when there is no charge phase so nothing is drawn.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateClient;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeUltimateState;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public final class GalesWakeChargeOverlay {
    public static final IGuiOverlay OVERLAY = GalesWakeChargeOverlay::drawHUD;
    private static final int WIDTH = 120;
    private static final int HEIGHT = 8;

    private GalesWakeChargeOverlay() {
    }

    /**
     * Half-way example: now = start + 30 gives 0.5; anything at or past start + 60 clamps to 1.
     */
    static float progress(PacketGalesWakeUltimateState state, double now) {
        if (state == null || state.phase() != GalesWakeUltimateState.Phase.CHARGE) {
            return -1f;
        }
        return Mth.m_14036_((float) ((now - state.start()) / 60d), 0f, 1f);
    }

    public static void drawHUD(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_) {
            return;
        }
        if (!GalesWakeCombat.eligible(mc.f_91074_) || !GalesWakeUltimateClient.charging()) {
            return;
        }
        // World time plus partialTick lets the fill move smoothly between ticks.
        float progress = progress(GalesWakeUltimateClient.activeState(mc.f_91074_.m_20148_()), mc.f_91073_.m_46467_() + partialTick);
        if (progress < 0f) {
            return;
        }
        int left = (width - WIDTH) / 2;
        int top = height / 2 + 24;
        // Pose push is paired with the pop at the end.
        graphics.m_280168_().m_85836_();
        // The translucent backdrop is 1 pixel larger on every side; the border strips are later
        // drawn over that margin.
        graphics.m_280509_(left - 1, top - 1, left + WIDTH + 1, top + HEIGHT + 1, 0x88000000);
        // Progress 0.5 fills 60 of the 120 one-pixel columns.
        int fill = (int) (progress * WIDTH);
        for (int i = 0; i < fill; i++) {
            // The colour position is taken against the full width, so each column keeps the same
            // colour however far the bar has filled.
            float t = i / (float) WIDTH;
            int color = 0xFF000000 | (Mth.m_269140_(t, 32, 136) << 16) | (Mth.m_269140_(t, 118, 230) << 8) | Mth.m_269140_(t, 95, 202);
            graphics.m_280509_(left + i, top, left + i + 1, top + HEIGHT, color);
        }
        int border = 0xFFAAAAAA;
        graphics.m_280509_(left - 1, top - 1, left + WIDTH + 1, top, border);
        graphics.m_280509_(left - 1, top + HEIGHT, left + WIDTH + 1, top + HEIGHT + 1, border);
        graphics.m_280509_(left - 1, top, left, top + HEIGHT, border);
        graphics.m_280509_(left + WIDTH, top, left + WIDTH + 1, top + HEIGHT, border);
        // The percentage turns yellow once progress passes 0.85.
        String text = Math.round(progress * 100f) + "%";
        graphics.m_280056_(mc.f_91062_, text,
                left + (WIDTH - mc.f_91062_.m_92895_(text)) / 2,
                top + HEIGHT + 3,
                progress > 0.85f ? 0xFFFF55 : 0xFFFFFF,
                true);
        MutableComponent label = Component.m_237115_("gui.goeticlegacy.galeswake.charge");
        graphics.m_280614_(mc.f_91062_, label, left + (WIDTH - mc.f_91062_.m_92852_(label)) / 2, top - 11, 0x88FFDD, true);
        graphics.m_280168_().m_85849_();
    }
}

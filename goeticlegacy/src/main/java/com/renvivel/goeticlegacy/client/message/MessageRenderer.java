/*
 * Draws each ClientMessageManager slot's text at its current alpha, in a fixed order so later
 * slots paint over earlier ones; slots with no text or zero alpha are skipped. EL_QUOTE and
 * EL_BG_CUSTOM use a centred box near the bottom, and every other slot uses the simple layout,
 * whose width limit and position depend on the slot. Text is split at explicit newlines and then
 * word-wrapped greedily by measured width.
 */
package com.renvivel.goeticlegacy.client.message;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class MessageRenderer {

    public static void render(GuiGraphics gui) {
        renderSlot(gui, ClientMessageManager.MessageSlot.CENTER);
        renderSlot(gui, ClientMessageManager.MessageSlot.BOTTOM_LEFT);
        renderSlot(gui, ClientMessageManager.MessageSlot.EL_QUOTE);
        renderSlot(gui, ClientMessageManager.MessageSlot.EL_BG_CUSTOM);
        renderSlot(gui, ClientMessageManager.MessageSlot.PREFAB_CONTROLS);
        renderSlot(gui, ClientMessageManager.MessageSlot.PREFAB_STATUS);
    }

    private static void renderSlot(GuiGraphics gui, ClientMessageManager.MessageSlot slot) {
        Component component = slot.getText();
        if (component == null) return;
        float alpha = slot.getAlpha();
        if (alpha <= 0) return;

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        int screenW = gui.m_280182_();
        int screenH = gui.m_280206_();

        switch (slot) {
            case EL_QUOTE -> renderElQuote(gui, font, component, alpha, screenW, screenH, false);
            case EL_BG_CUSTOM -> renderElQuote(gui, font, component, alpha, screenW, screenH, true);
            default -> renderSimple(gui, font, component, alpha, screenW, screenH, slot);
        }
    }

    private static void renderSimple(GuiGraphics gui, Font font, Component component,
                                     float alpha, int screenW, int screenH, ClientMessageManager.MessageSlot slot) {
        int color = (Mth.m_14143_(alpha * 255) << 24) | 0xFFFFFF;
        String text = component.getString();
        // PREFAB_CONTROLS wraps to a third of the screen width with a floor of 120, others to the
        // width minus 32 with a floor of 180; at width 480 that is 160 and 448, at width 300 it is
        // 120 and 268.
        int maxWidth = slot == ClientMessageManager.MessageSlot.PREFAB_CONTROLS
                ? Math.max(120, screenW / 3)
                : Math.max(180, screenW - 32);
        List<String> lines = wrapExplicitLines(text, font, maxWidth);
        int textW = lines.stream().mapToInt(font::m_92895_).max().orElse(0);
        int lineStep = font.f_92714_ + 3;
        // lineStep adds a 3-unit gap between lines, and subtracting 3 drops the gap after the last
        // line, so three lines take 3 * f_92714_ + 6.
        int textH = Math.max(font.f_92714_, lines.size() * lineStep - 3);

        int x;
        int y;
        // PREFAB_CONTROLS sits near the left edge, centred vertically; PREFAB_STATUS is centred
        // with its bottom 40 above the screen bottom; BOTTOM_LEFT has its top 60 above the bottom;
        // CENTER takes the default, centred at a third of the height.
        if (slot == ClientMessageManager.MessageSlot.PREFAB_CONTROLS) {
            x = 12;
            y = (screenH - textH) / 2;
        } else if (slot == ClientMessageManager.MessageSlot.PREFAB_STATUS) {
            x = (screenW - textW) / 2;
            y = screenH - 40 - textH;
        } else if (slot == ClientMessageManager.MessageSlot.BOTTOM_LEFT) {
            x = 4;
            y = screenH - 60;
        } else {
            x = (screenW - textW) / 2;
            y = screenH / 3;
        }

        int bgAlpha = (Mth.m_14143_(alpha * 0.15f * 255) << 24);
        // The backdrop spans the text block plus 8 at each side and 4 above and below, and is
        // skipped when its alpha byte works out to 0.
        if (bgAlpha != 0) {
            gui.m_280509_(x - 8, y - 4, x + textW + 8, y + textH + 4, bgAlpha);
        }

        int lineY = y;
        for (String line : lines) {
            int lineX = slot == ClientMessageManager.MessageSlot.PREFAB_STATUS
                    ? (screenW - font.m_92895_(line)) / 2
                    : x;
            gui.m_280614_(font, Component.m_237113_(line), lineX, lineY, color, false);
            lineY += lineStep;
        }
    }

    private static List<String> wrapExplicitLines(String text, Font font, int maxWidth) {
        List<String> result = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, so "a\n" yields a line and a blank line;
        // wrapText returns one empty string for each empty piece, preserving blank lines.
        for (String explicit : text.split("\\n", -1)) {
            result.addAll(wrapText(explicit, font, maxWidth));
        }
        return result.isEmpty() ? List.of("") : result;
    }

    private static void renderElQuote(GuiGraphics gui, Font font, Component component,
                                      float alpha, int screenW, int screenH, boolean allowCustomCodes) {
        String raw = component.getString();
        // EL_BG_CUSTOM draws its text as one unwrapped white line, while EL_QUOTE wraps at 260 and
        // uses ChatFormatting.YELLOW's colour, or 0xFFFF00 when that is null.
        List<String> lines = allowCustomCodes ? List.of(raw) : wrapText(raw, font, 260);

        int textColor = allowCustomCodes ? 0xFFFFFF : (ChatFormatting.YELLOW.m_126665_() != null ? ChatFormatting.YELLOW.m_126665_() : 0xFFFF00);
        // Masking clears any alpha already in the colour before the fade alpha goes into the top
        // byte.
        textColor = (Mth.m_14143_(alpha * 255) << 24) | (textColor & 0x00FFFFFF);

        int maxLineW = 0;
        for (String line : lines) {
            int w = font.m_92895_(line);
            if (w > maxLineW) maxLineW = w;
        }
        int totalH = lines.size() * (font.f_92714_ + 2) - 2;
        int boxX = (screenW - maxLineW) / 2;
        // The block is centred horizontally with its vertical middle 70 above the screen bottom;
        // totalH is lines * (f_92714_ + 2) - 2, dropping the gap after the last line.
        int boxY = screenH - 70 - totalH / 2;

        int bgColor = (Mth.m_14143_(alpha * 0.266f * 255) << 24) | 0x000000;
        // Three layers of the same translucent colour are stacked with padding 4, 6 and 8, so the
        // area nearest the text is covered three times and each outer ring fewer.
        gui.m_280509_(boxX - 4, boxY - 4, boxX + maxLineW + 4, boxY + totalH + 4, bgColor);
        gui.m_280509_(boxX - 4 - 2, boxY - 4 - 2, boxX + maxLineW + 4 + 2, boxY + totalH + 4 + 2, bgColor);
        gui.m_280509_(boxX - 4 - 4, boxY - 4 - 4, boxX + maxLineW + 4 + 4, boxY + totalH + 4 + 4, bgColor);

        int y = boxY;
        for (String line : lines) {
            int x = screenW / 2 - font.m_92895_(line) / 2;
            gui.m_280614_(font, Component.m_237113_(line), x, y, textColor, true);
            y += font.f_92714_ + 2;
        }
    }

    private static List<String> wrapText(String text, Font font, int maxW) {
        List<String> result = new ArrayList<>();
        if (text.isEmpty()) {
            result.add(text);
            return result;
        }
        // Greedy wrap: a word joins the current line unless the joined text measures wider than
        // maxW; words are never split, so one wider than maxW still gets a line of its own.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String test = line.isEmpty() ? word : line + " " + word;
            if (font.m_92895_(test) > maxW && !line.isEmpty()) {
                result.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(test);
            }
        }
        if (!line.isEmpty()) {
            result.add(line.toString());
        }
        return result;
    }
}

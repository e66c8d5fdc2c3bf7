package com.renvivel.goeticlegacy.utils.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class TextRender {
    private Font font = null;
    /**
     * Stable random-ish float based on seed (no java.util.Random overhead).
     */
    private static float seedToFloat(long seed) {
        // splitmix-like simple hash
        seed = (seed ^ (seed >>> 33)) * 0xff51afd7ed558ccdL;
        // Second mix round of the same shift-multiply pattern, so nearby seeds land far apart.
        seed = (seed ^ (seed >>> 33)) * 0xc4ceb9fe1a85ec53L;
        seed ^= (seed >>> 33);
        // Keeps the low 31 bits and divides by 2^31, giving a value in [0, 1); e.g. 0x40000000
        // maps to 0.5.
        return ((seed & 0x7fffffff) / 2147483648f);
    }

    /**
     * Renders text with a glitch effect (shift + flicker + chromatic-ish outline).
     *
     * @param gui           GuiGraphics
     * @param text          The original text string
     * @param x              origin X (left)
     * @param y              origin Y (top)
     * @param baseColor      Base text color (ARGB)
     * @param shadow         Whether to draw shadow
     */
    private void renderGlitchText(GuiGraphics gui, String text, int x, int y, int baseColor, boolean shadow) {
        // Null or empty text draws nothing and leaves the pose stack untouched.
        if (text == null || text.isEmpty()) return;

        PoseStack pose = gui.m_280168_();
        // Effect timing comes from the wall clock, so every call within the same bucket draws the
        // same glitch.
        long t = System.nanoTime();

        // Value noise (coarse)
        long seed = (t / 4_000_000L); // ~250 buckets per second for jitter
        // Seeding from the time bucket keeps jitter stable for about 4 ms instead of changing on
        // every frame; the draws below must stay in this order or the pattern shifts.
        Random r = new Random(seed);

        // Outer push so the base jitter translation is undone by the final pop.
        pose.m_85836_();

        // --- 1) Base jitter / scanline shift ---
        if (r.nextFloat() < 0.4f) {
            // Horizontal jitter ranges over [-0.75, 0.75) pixels; vertical over [-0.4, 0.4).
            float jitterX = (r.nextFloat() - 0.5f) * 1.5f;
            float jitterY = (r.nextFloat() - 0.5f) * 0.8f;
            pose.m_252880_(jitterX, jitterY, 0);
        }

        // Base text first
        gui.m_280056_(font, text, x, y, baseColor, shadow);

        // --- 2) Chromatic fringe (red/cyan offsets) ---
        if (r.nextFloat() < 0.35f) {
            // Fringe offset in [0.4, 1.2) pixels, mirrored for the two colour passes.
            float chroma = 0.4f + r.nextFloat() * 0.8f;

            // draw red-ish offset
            pose.m_85836_();
            pose.m_252880_(chroma, 0, 0);
            // Alpha 0x88 makes the fringe semi-transparent over the base text.
            gui.m_280056_(font, text, x, y, 0x88FF0000, false);
            pose.m_85849_();

            // draw cyan-ish offset
            pose.m_85836_();
            pose.m_252880_(-chroma, 0, 0);
            gui.m_280056_(font, text, x, y, 0x8800FFFF, false);
            pose.m_85849_();
        }

        // --- 3) Horizontal “misprint” slices ---
        if (r.nextFloat() < 0.25f) {
            float sliceOffset = (r.nextFloat() - 0.5f) * 4f;
            // Keeps the base RGB and replaces alpha with 0x66; e.g. 0xFF123456 becomes 0x66123456.
            int sliceColor = (baseColor & 0x00FFFFFF) | 0x66000000; // semi-transparent

            pose.m_85836_();
            pose.m_252880_(sliceOffset, -0.5f, 0);
            gui.m_280056_(font, text, x, y, sliceColor, false);
            pose.m_85849_();

            pose.m_85836_();
            // Second slice moves the opposite way at 60% of the first offset, one pixel lower.
            pose.m_252880_(-sliceOffset * 0.6f, 0.5f, 0);
            gui.m_280056_(font, text, x, y, sliceColor, false);
            pose.m_85849_();
        }

        // --- 4) Rare “data corruption” flash ---
        if (r.nextFloat() < 0.03f) {
            // brief overlay glitch
            int glitchColor = 0x44FFFFFF; // faint white
            gui.m_280056_(font, text, x, y, glitchColor, false);
        }

        // Matches the push before the jitter step; every inner push is paired with a pop.
        pose.m_85849_();
    }

}

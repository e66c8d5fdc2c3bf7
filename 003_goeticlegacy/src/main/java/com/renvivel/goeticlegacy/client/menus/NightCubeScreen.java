/*
 * Renders an animated backdrop behind a container screen and an optional scrollable sub-panel over
 * it. Each frame, m_88315_ draws a gradient, a Julia-set escape-time border band sampled on a
 * coarse grid, stars drifting outward, and a translucent triangle fan. The fan's outline is the
 * unit circle mapped through z^2 + c. The ImageButton flips showSubPanel; while it is set, the
 * base screen gets a rectangle covering only its top 82 rows, and a dimmed overlay, the texture's
 * lower half and the menu's tooltip entries as fading cards are drawn over it. Mouse handlers
 * swallow input while the panel is shown, and the wheel scrolls the cards within maxScroll, which
 * the previous frame's card pass computed.
 */
package com.renvivel.goeticlegacy.client.menus;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.content.menus.NightCubeMenu;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class NightCubeScreen extends AbstractContainerScreen<NightCubeMenu> {

    /**
     * px/py hold the fan outline after transformPoints; initX/initY keep the untouched unit
     * circle, so every transform starts again from the circle and never feeds back on itself.
     */
    private static final int POINTS = 24;
    private float[] px = new float[POINTS];
    private float[] py = new float[POINTS];
    private float[] initX = new float[POINTS];
    private float[] initY = new float[POINTS];
    /**
     * The c of the z^2 + c map; renderMagicBackground refreshes it every frame from wall-clock
     * time, while the points use it only every TRANSFORM_INTERVAL_MS.
     */
    private float cx = 0.0f, cy = 0.0f;
    private long lastTransformTime = 0;
    private static final long TRANSFORM_INTERVAL_MS = 50;
    /**
     * -1 guarantees the first frame mismatches and builds bgCache; initCache overwrites cacheStep
     * with 6 before the grid is ever read.
     */
    private int lastFrameWidth = -1, lastFrameHeight = -1;
    private float[] bgCache = null;
    private int cacheStep = 4;
    /**
     * The Julia values are recomputed at most once per 150 ms, but the cached cells are painted
     * every frame.
     */
    private long lastUpdateTime = 0;
    private static final int UPDATE_INTERVAL_MS = 150;
    private static final int STAR_COUNT = 60;
    /**
     * Per-star polar state: starRadius is a 0..1 fraction of the half-diagonal and grows by
     * starSpeed each frame.
     */
    private final float[] starAngle = new float[STAR_COUNT];
    private final float[] starRadius = new float[STAR_COUNT];
    private final float[] starSpeed = new float[STAR_COUNT];
    private final Random rand = new Random();
    private boolean starsInitialized = false;
    /**
     * Goes from 0 to 1 in 0.1 steps per frame while the panel is shown and drops straight back to
     * 0 when hidden; it scales both the overlay dim and the card alphas.
     */
    private float panelAlpha = 0.0f;
    /**
     * scrollOffset is kept within 0..maxScroll by m_6050_.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private boolean showSubPanel = false;

    private static final ResourceLocation PANEL_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/night_cube_gui_sub.png");
    private static final ResourceLocation BUTTON_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/night_cube_gui_button.png");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/night_cube_gui.png");

    public NightCubeScreen(NightCubeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);

        // 176 by 166 matches the panel texture, whose lower 84 rows (from v = 82) renderOverlay
        // redraws.
        this.f_97726_ = 176;
        this.f_97727_ = 166;

        initStars();
    }

    private void initStars() {
        // The guard lets renderStars call this again safely; the fan points and transform timer
        // are set up here too, so the first transform happens 50 ms after construction.
        if (starsInitialized) return;
        for (int i = 0; i < STAR_COUNT; i++) {
            starAngle[i] = rand.nextFloat() * (float) (Math.PI * 2);
            starRadius[i] = rand.nextFloat();
            // Speeds of 0.005 to 0.013 per frame mean a star needs roughly 77 to 200 frames to
            // travel from centre to edge.
            starSpeed[i] = 0.005f + rand.nextFloat() * 0.008f;
        }
        starsInitialized = true;
        initShapePoints();
        lastTransformTime = System.currentTimeMillis();
    }

    private void initShapePoints() {
        for (int i = 0; i < POINTS; i++) {
            // 24 evenly spaced angles, 15 degrees apart, on the unit circle.
            double ang = 2 * Math.PI * i / POINTS;
            initX[i] = (float) Math.cos(ang);
            initY[i] = (float) Math.sin(ang);
            px[i] = initX[i];
            py[i] = initY[i];
        }
        updateCParameter(0);
    }

    /**
     * t is in seconds; the different rates (0.07 and 0.11) keep c wandering inside an ellipse with
     * half-axes 0.55 and 0.45 without a short repeat.
     */
    private void updateCParameter(float t) {
        cx = 0.55f * (float) Math.cos(t * 0.07f);
        cy = 0.45f * (float) Math.sin(t * 0.11f);
    }

    // Maps the unit circle through z^2 + c, then clamps the result to a maximum radius
    private void transformPoints() {
        for (int i = 0; i < POINTS; i++) {
            float x = initX[i], y = initY[i];
            // Real and imaginary parts of z squared; for example (0.707, 0.707) maps to about (0,
            // 1), and (1, 0) stays at (1, 0) before c is added.
            float nx = x * x - y * y;
            float ny = 2 * x * y;
            px[i] = nx + cx;
            py[i] = ny + cy;
        }

        final float maxLen = 2.2f;
        for (int i = 0; i < POINTS; i++) {
            float l = (float) Math.sqrt(px[i] * px[i] + py[i] * py[i]);
            if (l > maxLen) {
                px[i] = px[i] / l * maxLen;
                py[i] = py[i] / l * maxLen;
            }
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The toggle sits 148 right and 20 down from the f_97735_/f_97736_ origin; its lambda only
        // flips showSubPanel, and all panel drawing reacts to that flag on the next frame.
        m_142416_(new ImageButton(
                this.f_97735_ + 148, this.f_97736_ + 20,
                16, 16,
                0, 0,
                16,
                BUTTON_TEXTURE,
                16, 16,
                btn -> showSubPanel = !showSubPanel
        ));
    }

    @Override
    protected void m_7286_(GuiGraphics gui, float partialTicks, int mouseX, int mouseY) {

        RenderSystem.setShaderTexture(0, TEXTURE);
        gui.m_280218_(TEXTURE, this.f_97735_, this.f_97736_, 0, 0, f_97726_, f_97727_);
    }

    @Override
    public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTicks) {

        // Order matters: m_280273_ first, then the animated backdrop, so the container and panel
        // draw on top of it.
        this.m_280273_(gui);

        renderMagicBackground(gui, partialTicks, this.f_96543_, this.f_96544_);

        if (showSubPanel) {

            int x = f_97735_, y = f_97736_, w = f_97726_, h = 82;
            // While the panel is open the base screen receives a rectangle of only the top 82
            // rows; the widgets are drawn again after m_280618_ so they are not limited by that
            // rectangle.
            gui.m_280588_(x, y, x + w, y + h);
            super.m_88315_(gui, mouseX, mouseY, partialTicks);

            gui.m_280618_();
            for (Renderable widget : this.f_169369_) {
                widget.m_88315_(gui, mouseX, mouseY, partialTicks);
            }
        } else {
            super.m_88315_(gui, mouseX, mouseY, partialTicks);
        }

        if (showSubPanel) {
            // Ten frames after opening, panelAlpha reaches 1, so the overlay and cards fade in
            // instead of popping.
            panelAlpha = Math.min(panelAlpha + 0.1f, 1.0f);
            renderOverlay(gui, mouseX, mouseY, partialTicks);
        } else {
            panelAlpha = 0.0f;
        }

        this.m_280072_(gui, mouseX, mouseY);
    }

    public void renderMagicBackground(GuiGraphics gui, float partialTicks, int width, int height) {
        // Milliseconds modulo 100000 give a time in seconds that wraps from 100 back to 0, which
        // makes every time-driven wave jump once per 100 s.
        float time = (System.currentTimeMillis() % 100000) / 1000.0f;
        int w = width, h = height;
        long now = System.currentTimeMillis();

        updateCParameter(time);
        if (now - lastTransformTime >= TRANSFORM_INTERVAL_MS) {
            transformPoints();
            lastTransformTime = now;
        }

        // The 40-pixel margin defines the inner rectangle that drawCachedBackground leaves
        // unpainted.
        final int margin = 40;
        final int uiLeft = margin;
        final int uiRight = w - margin;
        final int uiTop = margin;
        final int uiBottom = h - margin;

        renderGradientBackground(gui, w, h);

        // A resize changes the grid dimensions, so the old array's cols-based indexing would no
        // longer match.
        boolean needRecalc = (bgCache == null) ||
                w != lastFrameWidth || h != lastFrameHeight;

        if (needRecalc) {
            initCache(w, h);
        }

        if (System.currentTimeMillis() - lastUpdateTime > UPDATE_INTERVAL_MS) {
            updateCache(w, h, time);
            lastUpdateTime = System.currentTimeMillis();
        }

        drawCachedBackground(gui, w, h, uiLeft, uiRight, uiTop, uiBottom, time);

        renderStars(gui, w, h);
        drawDeformingShape(gui, width, height, time);
    }

    private void drawDeformingShape(GuiGraphics gui, int w, int h, float time) {
        // These cx/cy are the screen centre in pixels and shadow the c-parameter fields of the
        // same names.
        float cx = w / 2f, cy = h / 2f;
        // Each unit of the map becomes min(w, h) * 2 pixels; with h = 480, a point at distance 1
        // lands 960 pixels from the centre.
        float scale = Math.min(w, h) * 2;

        int r = (int) (120 + 80 * Math.sin(time * 0.7f));
        int g = (int) (80 + 100 * Math.sin(time * 0.9f + 2));
        int b = (int) (180 + 60 * Math.sin(time * 0.5f + 1));
        // The top byte 0x88 gives the centre vertex alpha 136, while the outline vertices use
        // white at alpha 180, so the fan blends from tinted centre to pale rim.
        int centerColor = 0x88000000 | (r << 16) | (g << 8) | b;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder buffer = tessellator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);

        // The first vertex of a TRANSFORM_FAN is the hub shared by all triangles.
        buffer.m_5483_(cx, cy, 0.0D)
                .m_6122_((centerColor >> 16) & 0xFF, (centerColor >> 8) & 0xFF, centerColor & 0xFF, (centerColor >> 24) & 0xFF)
                .m_5752_();

        // Running to i == POINTS reuses point 0 as the last vertex, closing the fan; 25 rim
        // vertices yield 24 triangles.
        for (int i = 0; i <= POINTS; i++) {
            int idx = i % POINTS;
            float x = px[idx];
            float y = py[idx];
            float sx = cx + x * scale;
            float sy = cy + y * scale;

            buffer.m_5483_(sx, sy, 0.0D)
                    .m_6122_(255, 255, 255, 180)
                    .m_5752_();
        }

        tessellator.m_85914_();
        RenderSystem.disableBlend();
    }

    private void renderGradientBackground(GuiGraphics gui, int w, int h) {
        int topColor = 0xFF2A3A5A;
        int bottomColor = 0xFF0A0A2A;
        gui.m_280024_(0, 0, w, h, topColor, bottomColor);
    }

    private void initCache(int w, int h) {
        cacheStep = 6;
        // Ceiling division so partial cells at the right and bottom are still covered: w = 854
        // with step 6 gives 143 columns (858 px).
        int cols = (w + cacheStep - 1) / cacheStep;
        int rows = (h + cacheStep - 1) / cacheStep;
        bgCache = new float[cols * rows];
        lastFrameWidth = w;
        lastFrameHeight = h;
    }

    // Fills the cache with normalized Julia set escape-time values
    private void updateCache(int w, int h, float time) {
        int step = cacheStep;
        int cols = (w + step - 1) / step;
        int rows = (h + step - 1) / step;
        // The cell's top-left corner is sampled; dividing by w / 4.4 maps the screen width onto
        // -2.2..2.2, and the height likewise.
        float cx = w / 2f, cy = h / 2f;
        float cx_inner = 0.7885f * (float) Math.cos(time * 0.23f);
        float cy_inner = 0.7885f * (float) Math.sin(time * 0.37f);
        int maxIter = 24;

        for (int col = 0; col < cols; col++) {
            int x = col * step;
            for (int row = 0; row < rows; row++) {
                int y = row * step;
                float zx = (x - cx) / (w / 4.4f);
                float zy = (y - cy) / (h / 4.4f);
                int iter = 0;
                // Escape once |z| reaches 2 (squared 4) or after 24 steps; t = iter / 24, so
                // escaping after 12 steps stores 0.5 and never escaping stores 1.
                while (iter < maxIter && zx * zx + zy * zy < 4.0f) {
                    float tmp = zx * zx - zy * zy + cx_inner;
                    zy = 2.0f * zx * zy + cy_inner;
                    zx = tmp;
                    iter++;
                }
                float t = iter / (float) maxIter;
                // Row-major layout with cols as stride; drawCachedBackground must derive cols with
                // the same step and width to read it back.
                bgCache[col + row * cols] = t;
            }
        }
    }

    private void drawCachedBackground(
            GuiGraphics gui, int w, int h,
            int uiLeft, int uiRight, int uiTop, int uiBottom, float time) {
        int step = cacheStep;
        int cols = (w + step - 1) / step;
        int rows = (h + step - 1) / step;

        for (int col = 0; col < cols; col++) {
            int x = col * step;
            // Only the border band, within 40 pixels of the screen edges, is painted; cells fully
            // inside the middle in both column and row are skipped.
            boolean midCol = x > uiLeft && x + step < uiRight;

            for (int row = 0; row < rows; row++) {
                int y = row * step;
                if (midCol && y > uiTop && y + step < uiBottom) continue;

                float t = bgCache[col + row * cols];
                // 0.01 is below 1/24, so only cells that escape before the first iteration (iter
                // 0) are skipped and show the gradient beneath.
                if (t <= EDGE_THRESHOLD) continue;

                int color = getEdgeColor(t);
                gui.m_280509_(x, y, x + step, y + step, color);
            }
        }
    }

    private static final float EDGE_THRESHOLD = 0.01f;

    /**
     * Two linear ramps: t = 0.25 gives p = 0.5 and rgb (60, 40, 110); t = 0.5 starts the second
     * ramp at (70, 40, 100); t = 1 ends at (170, 120, 160). Alpha is always opaque.
     */
    private int getEdgeColor(float t) {
        if (t < 0.5f) {
            float p = t / 0.5f;
            int r = (int) (30.0f + p * 60.0f);
            int g = (int) (20.0f + p * 40.0f);
            int b = (int) (70.0f + p * 80.0f);
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        } else {
            float p = (t - 0.5f) / 0.5f;
            int r = (int) (70.0f + p * 100.0f);
            int g = (int) (40.0f + p * 80.0f);
            int b = (int) (100.0f + p * 60.0f);
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }

    private void renderStars(GuiGraphics gui, int w, int h) {
        if (!starsInitialized) initStars();

        float centerX = w / 2f;
        float centerY = h / 2f;
        // Half the screen diagonal, so a radius fraction of 1 reaches the corners.
        float maxRadius = (float) Math.sqrt(centerX * centerX + centerY * centerY);

        for (int i = 0; i < STAR_COUNT; i++) {
            starRadius[i] += starSpeed[i];

            // A star passing the edge restarts at the centre with a fresh angle and speed, keeping
            // 60 stars in flight.
            if (starRadius[i] > 1.0f) {
                starRadius[i] = 0.0f;
                starAngle[i] = rand.nextFloat() * (float) (Math.PI * 2);
                starSpeed[i] = 0.005f + rand.nextFloat() * 0.008f;
            }

            float rad = starRadius[i];
            float alpha = (1.0f - rad) * 1.2f;
            // Alpha (1 - rad) * 1.2 falls below 0.02 only when rad exceeds about 0.983, so stars
            // vanish just before respawning; near the centre it exceeds 1 and is capped when
            // building the colour.
            if (alpha < 0.02f) continue;

            float px = centerX + (float) Math.cos(starAngle[i]) * rad * maxRadius;
            float py = centerY + (float) Math.sin(starAngle[i]) * rad * maxRadius;

            int ix = (int) px, iy = (int) py;
            if (ix < 0 || ix >= w || iy < 0 || iy >= h) continue;

            // The capped alpha goes into the top byte over the fixed rgb C8A0 with FF red; each
            // star is a 2 by 2 pixel square.
            int starColor = (int) (Math.min(alpha, 1.0f) * 255) << 24 | 0xFFC8A0;
            gui.m_280509_(ix, iy, ix + 2, iy + 2, starColor);
        }
    }

    private void renderOverlay(GuiGraphics gui, int mouseX, int mouseY, float partialTicks) {

        // At full panelAlpha the dim is black with alpha 170 over the whole 176 by 166 area.
        int alpha = (int) (panelAlpha * 170);
        int color = alpha << 24;
        int splitY = this.f_97736_ + 82;

        gui.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, color);

        RenderSystem.setShaderTexture(0, PANEL_TEXTURE);

        // Copies the texture region starting at v = 82, 84 rows tall, from a 176 by 166 sheet, to
        // splitY, so the lower half is redrawn over the dimmed panel.
        gui.m_280163_(
                PANEL_TEXTURE,
                this.f_97735_, splitY,
                0.0f, 82.0f,
                176, 84,
                176, 166
        );

        renderSubPanelContent(gui, partialTicks);
    }

    /**
     * One fade value per entry index, kept across frames.
     */
    private final float[] cardAlphas = new float[16];

    private void renderSubPanelContent(GuiGraphics gui, float partialTicks) {

        NightCubeMenu menu = this.f_97732_;
        NightCubeTooltip tooltip = menu.getCubeTooltip();
        List<NightCubeTooltip.Entry> entries = tooltip.getEntries();

        int panelX = f_97735_ + 6;
        int panelY = f_97736_ + 90;
        int panelWidth = 164;
        int viewHeight = 66;

        // Cards are limited to a 164 by 66 window starting 6 right and 90 down from the panel
        // origin; the matching m_280618_ closes it.
        gui.m_280588_(panelX, panelY, panelX + panelWidth, panelY + viewHeight);

        int cardY = panelY - scrollOffset;
        int cardPadX = 4;
        int cardWidth = panelWidth - cardPadX * 2;

        for (int i = 0; i < entries.size(); i++) {
            NightCubeTooltip.Entry entry = entries.get(i);
            int cardHeight = entry.getCardHeight();

            // A card counts as visible if any part overlaps the window, even a single row.
            boolean visible = (cardY + cardHeight > panelY) && (cardY < panelY + viewHeight);

            if (visible) {
                // Fade-in takes about 13 frames at 0.08, fade-out 20 frames at 0.05, and the
                // result is further scaled by panelAlpha.
                cardAlphas[i] = Math.min(cardAlphas[i] + 0.08f, 1.0f);
            } else {
                cardAlphas[i] = Math.max(cardAlphas[i] - 0.05f, 0.0f);
            }

            float alpha = cardAlphas[i] * panelAlpha;

            if (alpha > 0.01f) {
                renderCard(gui, entry, panelX + cardPadX, cardY, cardWidth, cardHeight, alpha);
            }

            // Cards stack with a 5-pixel gap after each, including the last.
            cardY += cardHeight + 5;
        }

        // Total content height minus the view height; two 30-pixel cards give 70 - 66 = 4 pixels
        // of scroll, and short content gives 0.
        maxScroll = Math.max(0, (cardY + scrollOffset) - (panelY + viewHeight));

        gui.m_280618_();
    }

    private void renderCard(GuiGraphics gui, NightCubeTooltip.Entry entry,
                            int x, int y, int width, int height, float alpha) {

        // alpha lies in 0..1 here, so a stays within 0..255 as applyAlpha requires.
        int a = (int) (alpha * 255);

        NightCubeTooltip.SlotType type = entry.slot;

        int shadowColor = applyAlpha(0xFF111111, a);
        // Drawn one pixel larger on every side so the dark fill shows as a 1-pixel border around
        // the card.
        gui.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, shadowColor);

        int bgColor = applyAlpha(type.getBgColor(), a);
        gui.m_280509_(x, y, x + width, y + height, bgColor);

        int accentColor = applyAlpha(type.getAccentColor(), a);
        gui.m_280509_(x, y, x + 3, y + height, accentColor);

        int titleY = y + 3;

        gui.m_280056_(this.f_96547_, type.getIcon(), x + 6, titleY, accentColor, true);

        int iconX = x + 6;
        // The label starts 3 pixels after the icon text, offset by what m_92895_ returns for it.
        int labelX = iconX + this.f_96547_.m_92895_(type.getIcon()) + 3;

        gui.m_280056_(this.f_96547_, type.getIcon(), iconX, titleY, accentColor, true);
        gui.m_280056_(this.f_96547_, type.getLabel(), labelX, titleY, applyAlpha(0xFFDDDDDD, a), true);

        // Layout: title at y + 3, a 1-pixel divider at y + 14 at half the card alpha, and content
        // lines from y + 18 stepping 10 pixels each.
        int lineY = titleY + 11;
        int lineAlpha = (int) (a * 0.5f);
        gui.m_280509_(x + 4, lineY, x + width - 4, lineY + 1, applyAlpha(type.getAccentColor(), lineAlpha));
        gui.m_280509_(x + 3, lineY, x + 4, lineY + 1, applyAlpha(0xFF555555, lineAlpha));
        gui.m_280509_(x + width - 4, lineY, x + width - 3, lineY + 1, applyAlpha(0xFF555555, lineAlpha));

        int contentY = lineY + 4;

        for (var line : entry.lines) {

            String raw = line.getString();

            // Lines beginning with a bullet have the bullet drawn on its own in white and the rest
            // as a new component shifted by the bullet's m_92895_ result.
            if (raw.startsWith("•")) {
                gui.m_280056_(
                        this.f_96547_,
                        "•",
                        x + 7,
                        contentY,
                        applyAlpha(0xFFFFFFFF, a),
                        true
                );

                Component rest =
                        Component.m_237113_(raw.substring(1))
                                .m_130948_(line.m_7383_());

                gui.m_280614_(
                        this.f_96547_,
                        rest,
                        x + 7 + this.f_96547_.m_92895_("•"),
                        contentY,
                        applyAlpha(0xFFFFFFFF, a),
                        true
                );
            } else {
                gui.m_280614_(
                        this.f_96547_,
                        line,
                        x + 7,
                        contentY,
                        applyAlpha(0xFFFFFFFF, a),
                        true
                );
            }

            contentY += 10;
        }
    }

    /**
     * Replaces the top byte only: 0xFF111111 with alpha 128 becomes 0x80111111. alpha must be
     * 0..255 or it spills past the top byte.
     */
    private int applyAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Flattens every entry's lines into one list, appending an empty component after each entry as
     * a separator.
     */
    private List<Component> buildMergedText(NightCubeTooltip tooltip) {
        List<Component> lines = new ArrayList<>();

        for (NightCubeTooltip.Entry entry : tooltip.getEntries()) {
            lines.addAll(entry.lines);
            lines.add(Component.m_237119_());
        }

        return lines;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (showSubPanel) {
            // One wheel notch (delta 1) moves the cards 10 pixels; the clamp uses maxScroll from
            // the last rendered frame, and returning true stops the base screen from also handling
            // the wheel.
            scrollOffset -= (int) (delta * 10);
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While the panel is open only ImageButtons in f_169369_ may take the click; the
        // unconditional true afterwards keeps clicks from reaching the slots underneath.
        if (showSubPanel) {
            for (Renderable widget : this.f_169369_) {
                if (widget instanceof ImageButton btn) {
                    if (btn.m_6375_(mouseX, mouseY, button)) {
                        return true;
                    }
                }
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int btn) {
        // Releases and drags are likewise consumed while the panel is open, so no drag can start
        // or finish on the hidden container.
        if (showSubPanel) return true;
        return super.m_6348_(x, y, btn);
    }

    @Override
    public boolean m_7979_(double x, double y, int btn, double dx, double dy) {
        if (showSubPanel) return true;
        return super.m_7979_(x, y, btn, dx, dy);
    }
}

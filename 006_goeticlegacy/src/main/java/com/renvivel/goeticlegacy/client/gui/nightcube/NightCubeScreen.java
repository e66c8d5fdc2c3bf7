/*
 * Draws and drives the client screen for a NightCubeMenu, which has paged item slots, a sacrifice
 * slot, page buttons and an encyclopedia button, all laid over an animated full-screen backdrop.
 * Each m_88315_ call paints the gradient, the drifting stars, the container, custom slot frames,
 * lock overlays, the sacrifice hover hint, any server message, the recipe card, rune particles and
 * finally the tooltip. The same call advances every timer and particle by one step, so all
 * durations here are counted in render calls. Page changes go out only as PacketChangePage
 * requests, and the page shown is read back from the menu on every call. Server results arrive
 * through receiveNightCubeMessage, which picks the message text and starts the success or failure
 * particle run, while right-clicks on a paged slot toggle the content's disabled flag locally and
 * through PacketToggleContentFeature.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.ContentFeature;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;
import com.renvivel.goeticlegacy.common.nightcube.menu.PagedSlot;
import com.renvivel.goeticlegacy.common.nightcube.menu.SacrificeSlot;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;
import com.renvivel.goeticlegacy.network.PacketChangePage;
import com.renvivel.goeticlegacy.registries.common.SacrificeRecipeConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Night Cube GUI Screen
 */
public class NightCubeScreen extends AbstractContainerScreen<NightCubeMenu> {

    /**
     * Number of points sampled around the unit circle by initShapePoints; every shape array below
     * is indexed 0 to POINTS - 1.
     */
    private static final int    POINTS = 24;
    /**
     * px and py hold the transformed points, while initX and initY keep the untouched circle
     * coordinates, so each transformPoints pass starts from the same circle rather than from its
     * own previous output.
     */
    private float[] px = new float[POINTS];
    private float[] py = new float[POINTS];
    private float[] initX = new float[POINTS];
    private float[] initY = new float[POINTS];

    /**
     * Constant C added by transformPoints and set by updateCParameter; this pair is separate from
     * the local cx and cy that updateCache computes.
     */
    private float cx = 0f;
    private float cy = 0f;

    /**
     * Millisecond timestamp taken when initStars finishes.
     */
    private long lastTransformTime = 0;
    private static final long TRANSFORM_INTERVAL_MS = 50L;

    /**
     * Screen size recorded by initCache, where -1 means no cache has been built; bgCache holds one
     * escape fraction per cacheStep-by-cacheStep cell, stored at column + row * cols.
     */
    private int lastFrameWidth = -1, lastFrameHeight = -1;
    private float[] bgCache = null;
    /**
     * Cell size in pixels; initCache replaces this 4 with 6 before sizing the array, and
     * updateCache and drawCachedBackground must read the same step to index it correctly.
     */
    private int cacheStep = 4;

    private long lastUpdateTime = 0;
    private static final int  UPDATE_INTERVAL_MS = 150;

    /**
     * Stars are kept in polar form around the screen centre: angle in radians, radius as a
     * fraction from 0 to 1 of the half-diagonal, and speed as the radius gained per render call.
     */
    private static final int    STAR_COUNT = 60;
    private final float  [] starAngle  = new float[STAR_COUNT];
    private final float  [] starRadius = new float[STAR_COUNT];
    private final float  [] starSpeed  = new float[STAR_COUNT];
    /**
     * One generator serves star placement, particle spawning and the soul-particle jitter.
     */
    private final java.util.Random rand = new java.util.Random();
    /**
     * Guards initStars so the random star layout and the shape points are set up once, even though
     * both the constructor and renderStars can call it.
     */
    private boolean starsInitialized = false;

    // Page turning buttons
    private ImageButton prevPageBtn;
    /**
     * Kept as fields so that m_88315_ can set their f_93623_ flag on every call from the current
     * page.
     */
    private ImageButton nextPageBtn;

    /**
     * Message shown under the page number; messageTimer counts down once per render call and
     * clears it, together with lastMessageId, when it reaches zero.
     */
    private Component NightCubeMessage = null;
    private int messageTimer = 0;
    private int lastMessageId = 0;

    /**
     * Messages last 120 render calls, and they fade during the last MESSAGE_FADE_TIME of them.
     */
    private static final int MESSAGE_DURATION = 120;

    // Sacrifice recipe display (shown after a failed sacrifice or a click on the sacrifice slot)
    private int sacrificeRecipeCardTimer = 0;
    /**
     * The recipe card lasts 600 render calls and is drawn while sacrificeRecipeCardTimer is above
     * zero.
     */
    private static final int RECIPE_CARD_DURATION = 600;

    /**
     * Both fades use min(1, timer / 30), so alpha stays full until 30 calls remain and then falls
     * linearly; for example, a timer of 15 gives 0.5, which is 127 of 255.
     */
    private static final int MESSAGE_FADE_TIME  = 30;
    private static final int RECIPE_FADE_TIME   = 30;

    // Hover effect related
    private float hoverAlpha = 0f;

    private long lastHoverTime = 0;

    // Sacrifice animation system (casting circle shapes)
    private SacrificeAnimationState sacrificeAnimState = SacrificeAnimationState.IDLE;
    /**
     * Counts render calls since the last trigger; the three phases below are chosen from this
     * count alone, while sacrificeAnimState is only ever compared with IDLE.
     */
    private int sacrificeAnimTimer = 0;
    /**
     * Phase boundaries: calls below 36 burst outward, calls 36 to 119 spiral inward and calls 120
     * to 149 fade. At 36 + 84 + 30 = 150 the run ends and the particle list is cleared.
     */
    private static final int ANIM_EXPLODE_DURATION = 36;  // Frame 0-36 - explosion burst
    private static final int ANIM_ABSORB_DURATION = 84;   // Frame 36-120 - absorb back to circle
    private static final int ANIM_FLASH_DURATION = 30;    // Frame 120-150 - magic circle flash

    // UI coordinate system particle system (casting circle shapes)
    private List<RuneParticle> uiParticles = new ArrayList<>(); // UI coordinate system particle list
    /**
     * Refreshed from the sacrifice button position on every render call by updateParticleCenter;
     * newly spawned particles take their start position from whatever value it holds when a
     * trigger method runs.
     */
    private float particleCenterX = 0; // Particle center X (designated location)
    private float particleCenterY = 0; // Particle center Y (designated location)

    /**
     * Selects which update routine tickAndRenderParticles applies to a particle on each call.
     */
    private enum ParticleBehavior {
        SPIRAL_ABSORB,    // Explosion -> Spiral back to center
        SOUL_DISSIPATE    // Failure - Soul fragments dissipate
    }

    /**
     * Any value other than IDLE makes tickAndRenderParticles advance sacrificeAnimTimer; a trigger
     * sets EXPLODING or FAILURE, and the run returns to IDLE after 150 calls.
     */
    private enum SacrificeAnimationState {
        IDLE,
        EXPLODING,
        ABSORBING,
        FLASHING,
        FAILURE
    }

    // UI coordinate system particle (casting circle shape)
    private static class RuneParticle {
        /**
         * Positions and velocities are in screen pixels; velocity is added once per render call,
         * and age counts calls toward lifetime.
         */
        float x, y;              // UI coordinate position (pixel coordinates)
        float vx, vy;            // UI coordinate velocity (pixels/frame)
        float age;
        float lifetime;
        float scale;
        float alpha;
        int color;

        ParticleBehavior behavior;

        /**
         * One entry of RUNE_CHARS, drawn as text centred on x and y.
         */
        String runeChar;         // Casting circle character (rune character)
        float rotation;          // Rotation angle
        float rotationSpeed;     // Rotation speed

        /**
         * Polar coordinates about the particle centre used by the spiral phase; they are rebuilt
         * from the actual position when sacrificeAnimTimer reaches the end of the burst.
         */
        float spiralAngle;       // Spiral angle
        float spiralRadius;      // Spiral radius
    }

    // Rune character collection (casting circle shapes, pentacles, occult symbols)
    private static final String[] RUNE_CHARS = {
        "\u16a0", "\u16a2", "\u16a6", "\u16a8", "\u16b1", "\u16b2", "\u16b7", "\u16b9", "\u16ba", "\u16be",  // Rune character (basic)
        "\u16c1", "\u16c3", "\u16c7", "\u16c8", "\u16c9", "\u16ca", "\u16cf", "\u16d2", "\u16d6", "\u16d7",  // Rune character (extended)
        "\u16da", "\u16dc", "\u16de", "\u16df",
        "\u2726", "\u2727", "\u269d", "\u263d", "\u263e", "\u26b6", "\u269b"                   // Pentacle symbol (simple shape)
    };

    // Resource path
    private static final ResourceLocation BUTTON_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/night_cube_gui_button.png");

    /**
     * The encyclopedia texture is 16 by 32: the ImageButton built in m_7856_ shows the upper 16 by
     * 16 normally and the lower half when hovered.
     */
    private static final ResourceLocation ENCYCLOPEDIA_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/night_cube_gui_encyclopedia.png");

    /**
     * The page button textures are 12 by 24, with the normal state above the hovered state.
     */
    private static final ResourceLocation PAGE_BUTTON_LEFT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/night_cube_gui_page_left_button.png");

    private static final ResourceLocation PAGE_BUTTON_RIGHT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/night_cube_gui_page_right_button.png");

    private static final ResourceLocation SACRIFICE_SLOT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/night_cube_gui_sacrifice.png");

    private static final ResourceLocation LOCK_ICON_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/night_cube_gui_lock.png");

    /**
     * Main panel texture, drawn at the panel's 176 by 166 size by m_7286_;
     * renderCustomSlotBackgrounds rebinds it after drawing slot frames.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/night_cube_gui.png");

    // Dedicated slot textures per type
    private static final ResourceLocation SPELLSTONE_SLOT_EMPTY =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/night_cube_spellstone_slot_empty.png");
    private static final ResourceLocation SCROLL_SLOT_EMPTY =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/night_cube_scroll_slot_empty.png");
    private static final ResourceLocation BOOK_SLOT_EMPTY =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/night_cube_book_slot_empty.png");

    // Frame texture for filled functional slots
    private static final ResourceLocation FUNCTIONAL_SLOT_FILLED =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/night_cube_functional_slot_filled.png");

    /**
     * Fixes the panel size at 176 by 166 pixels and seeds the stars and shape points once.
     */
    public NightCubeScreen(NightCubeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
        initStars();
    }

    private void initStars() {
        if (starsInitialized) return;
        for (int i = 0; i < STAR_COUNT; i++) {
            starAngle[i]  = rand.nextFloat() * (float)(Math.PI * 2);
            starRadius[i] = rand.nextFloat();
            // Initial star speeds lie between 0.005 and 0.013 of the half-diagonal per call; stars
            // respawned in renderStars get a slower 0.0018 to 0.0048.
            starSpeed[i]  = 0.005f + rand.nextFloat() * 0.008f;
        }
        starsInitialized = true;
        // Shape points are prepared here too, so they exist as soon as starsInitialized is true.
        initShapePoints();
        lastTransformTime = System.currentTimeMillis();
    }

    private void initShapePoints() {
        for (int i = 0; i < POINTS; i++) {
            // t steps by 2π/24, which is 15 degrees; i = 6 gives t = π/2 and the point (0, 1).
            double t = 2 * Math.PI * i / POINTS;
            initX[i] = (float) Math.cos(t);
            initY[i] = (float) Math.sin(t);
            px[i] = initX[i];
            py[i] = initY[i];
        }
        // Time 0 gives C = (0.55, 0), since cos 0 is 1 and sin 0 is 0.
        updateCParameter(0f);
    }

    // C-parameter animation
    private void updateCParameter(float time) {
        // C parameter swings, then move to more dense / convex area (radius approx 0.25 - 0.7)
        cx =  0.55f * (float)Math.cos(time * 0.07f);
        // The different rates, 0.07 and 0.11 per unit of time, keep cx and cy out of step, so C
        // wanders inside a box of ±0.55 by ±0.45.
        cy =  0.45f * (float)Math.sin(time * 0.11f);
    }

    private void transformPoints() {
        // Julia: z_{n+1} = z_n^2 + C
        for (int i = 0; i < POINTS; i++) {
            // Each pass squares the original circle point once, z² = (x² - y², 2xy), and then adds
            // C. For (1, 0) with C = (0.55, 0) this gives (1.55, 0), and for (0, 1) it gives
            // (-0.45, 0).
            float x = initX[i];
            float y = initY[i];
            float x2 = x * x - y * y;
            float y2 = 2 * x * y;
            px[i] = x2 + cx;
            py[i] = y2 + cy;
        }
        // Clamp points to maxLen radius
        float maxLen = 2.2f;
        // Any point farther than 2.2 from the origin is scaled back onto that radius with its
        // direction kept: (3, 4), of length 5, becomes (1.32, 1.76).
        for (int i = 0; i < POINTS; i++) {
            float len = (float) Math.sqrt(px[i] * px[i] + py[i] * py[i]);
            if (len > maxLen) {
                px[i] = px[i] / len * maxLen;
                py[i] = py[i] / len * maxLen;
            }
        }
    }

    @Override
    protected void m_7856_() {
        // super runs first, and every button position below is an offset from f_97735_ and
        // f_97736_.
        super.m_7856_();

        // Encyclopedia button
        this.m_142416_(new ImageButton(
            this.f_97735_ + 148, this.f_97736_ + 20,
            16, 16,
            0, 0, 16, ENCYCLOPEDIA_TEXTURE, 16, 32,
            btn -> {
                // Replaces the current screen with the one returned by
                // NightCubeEncyclopediaScreen.openEquipped, guarded against a null f_96541_.
                if (this.f_96541_ != null)
                    this.f_96541_.m_91152_(NightCubeEncyclopediaScreen.openEquipped());
            }
        ));

        // Left page turn button
        this.prevPageBtn = this.m_142416_(new ImageButton(
            this.f_97735_ + 60, this.f_97736_ + 8,  // Y: top 8
            12, 12,                                  // Size 12x12
            0, 0, 12, PAGE_BUTTON_LEFT_TEXTURE, 12, 24,  // Normal state + mouseover state
            btn -> {
                // Only a request is sent, and the screen keeps showing getCurrentPage() until the
                // menu reports the new page; page 0 has no predecessor, so no request is made
                // there.
                int newPage = this.f_97732_.getCurrentPage() - 1;
                if (newPage >= 0) {
                    PacketChangePage.send(newPage);
                }
            }
        ));

        // Right page turn button
        this.nextPageBtn = this.m_142416_(new ImageButton(
            this.f_97735_ + 104, this.f_97736_ + 8,  // Y: top 8
            12, 12,                                  // Size 12x12
            0, 0, 12, PAGE_BUTTON_RIGHT_TEXTURE, 12, 24,  // Normal state + mouseover state
            btn -> {
                // Pages are numbered from 0, so with getUnlockedPages() = 3 the last page is 2; a
                // click there computes 3, which fails the check and sends nothing.
                int newPage = this.f_97732_.getCurrentPage() + 1;
                if (newPage < this.f_97732_.getUnlockedPages()) {
                    PacketChangePage.send(newPage);
                }
            }
        ));
    }

    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        // Blits the panel texture at full panel size from texture origin 0, 0.
        RenderSystem.setShaderTexture(0, TEXTURE);
        g.m_280218_(TEXTURE, this.f_97735_, this.f_97736_, 0, 0,
                   this.f_97726_, this.f_97727_);
    }

    /**
     * Render custom slot background (draw after vanilla Slots)
     * Filled functional slots render a frame texture over the default GUI texture
     */
    private void renderCustomSlotBackgrounds(GuiGraphics g) {
        // Only render first 4 paged slots
        for (int i = 0; i < 4; i++) {
            // Reads menu slots 0 to 3 and passes over any that is not a PagedSlot.
            Slot slot = this.f_97732_.f_38839_.get(i);
            if (!(slot instanceof PagedSlot pagedSlot)) continue;

            ItemStack stack = pagedSlot.m_7993_();
            boolean hasItem = !stack.m_41619_();
            // getDisabledValue is consulted only for filled slots; a non-null value marks the
            // content as disabled, and the value "__ALL__" selects the stronger marker below.
            String disabledVal = hasItem ? NightCubeFeatureHelper.getDisabledValue(stack) : null;
            boolean isDisabled = disabledVal != null;

            ResourceLocation slotTexture;
            // A filled, enabled slot gets the shared filled frame, while an empty or disabled slot
            // shows the empty-slot art of its type, so disabled content looks like an unfilled
            // slot.
            if (hasItem && !isDisabled) {
                slotTexture = FUNCTIONAL_SLOT_FILLED;
            } else {
                slotTexture = switch (pagedSlot.getSlotType()) {
                    case SPELLSTONE -> SPELLSTONE_SLOT_EMPTY;
                    case SCROLL     -> SCROLL_SLOT_EMPTY;
                    case BOOK       -> BOOK_SLOT_EMPTY;
                };
            }

            RenderSystem.setShaderTexture(0, slotTexture);
            // The 18 by 18 frame starts one pixel up and to the left of the slot's 16 by 16 item
            // area, so it surrounds that area.
            g.m_280163_(slotTexture,
                slot.f_40220_ + this.f_97735_ - 1,
                slot.f_40221_ + this.f_97736_ - 1,
                0, 0, 18, 18, 18, 18);

            if (isDisabled) {
                boolean isAll = "__ALL__".equals(disabledVal);
                int sx = this.f_97735_ + slot.f_40220_ - 1;
                int sy = this.f_97736_ + slot.f_40221_ - 1;
                // The 0xAA alpha greys the slot at about two thirds opacity. The marker sits at
                // offset 12, 8, toward the lower right of the frame, in red for "__ALL__" and
                // yellow for any other disabled value.
                g.m_280509_(sx, sy, sx + 18, sy + 18, 0xAA888888);
                String marker = isAll ? "✕" : "⊘";
                int markerColor = isAll ? 0xFFFF6666 : 0xFFFFFF66;
                g.m_280056_(this.f_96547_, marker,
                    sx + 12, sy + 8, markerColor, false);
            }
        }
        // Rebinds the main texture so later draws do not inherit the last slot texture.
        RenderSystem.setShaderTexture(0, TEXTURE);
    }

    private void renderLockIcons(GuiGraphics g, int page) {
        // Lock icon rendering (directly render 16x16 lock texture)
        final int[] xs = {80, 99, 61};
        final int[] ys = {22, 60, 60};

        for (int i=0;i<3;i++) {
            // Convert to physical slot number to check lock status
            int physicalSlot = NightCubeItemHandler.toPhysicalSlot(page, i);
            if (!this.f_97732_.isSlotUnlocked(physicalSlot)) {
                // Slot darken effect
                g.m_280509_(
                    this.f_97735_ + xs[i] - 1, this.f_97736_ + ys[i] - 1,
                    this.f_97735_ + xs[i] + 17, this.f_97736_ + ys[i] + 17,
                    0xAA000000
                );

                // Directly render 16x16 lock texture, but scale to 10x10 (0.625 times, i.e., 5/8)
                RenderSystem.setShaderTexture(0, LOCK_ICON_TEXTURE);
                // Blending is on so that the lock's transparent margin lets the darkened slot show
                // through.
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // The pose is pushed before the translate and scale and popped after the blit, so
                // the transform does not leak into later draws.
                g.m_280168_().m_85836_();
                float scale = 10.0f / 16.0f;  // 0.625 = 5/8, lock size from 16x16 to 10x10
                // Due to scale occurring from top-left corner, need to offset a bit to make lock appear centered in slot
                // Offset amount = (16 - 10) / 2 = 3, to make lock appear centered (lock has transparent margin)
                g.m_280168_().m_252880_(this.f_97735_ + xs[i] + 3, this.f_97736_ + ys[i] + 3, 0);
                // Translating first and then scaling by 0.625 maps the 16 by 16 blit at 0, 0 onto
                // a 10 by 10 square running from x+3 to x+13, centred in the 16 pixel slot.
                g.m_280168_().m_85841_(scale, scale, 1f);
                g.m_280163_(LOCK_ICON_TEXTURE, 0, 0, 0, 0, 16, 16, 16, 16);
                g.m_280168_().m_85849_();
                RenderSystem.disableBlend();
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Drawing goes back to front: backdrop, stars, container, slot frames, buttons again,
        // overlays, particles, and the tooltip last so it covers everything.
        this.m_280273_(g); // background

        // Gradient background and stars
        renderGradientBackground(g, this.f_96543_, this.f_96544_);
        renderStars(g, this.f_96543_, this.f_96544_);

        super.m_88315_(g, mx, my, pt);
        // Slot frames are painted after super so they cover the slot area drawn there.
        renderCustomSlotBackgrounds(g);

        // Each element of f_169369_ is drawn again so the buttons stay above the frames just
        // painted.
        for (var w : this.f_169369_) w.m_88315_(g, mx, my, pt);

        // === Sacrifice button + hover effect ===
        int sacX = this.f_97735_ + 79;
        int sacY = this.f_97736_ + 49;

        // Calculate button region
        var sacrificeText = Component.m_237115_("nightcube.sacrifice.button")
                .m_130940_(net.minecraft.ChatFormatting.BOLD);
        int textWidth = this.f_96547_.m_92852_(sacrificeText);
        int iconSize = 16;
        // The hotspot is the union of the icon box and the text line. With a text width of 40 it
        // runs from sacX - 1 to sacX + 40 and from sacY - 4 to sacY + 16, then grows by 3 on every
        // side to sacX - 4..sacX + 43 and sacY - 7..sacY + 19.
        int hotLeft = Math.min(sacX - 1, sacX);
        int hotTop = Math.min(sacY - 4, sacY);
        int hotRight = Math.max(sacX + textWidth, sacX + iconSize);
        int hotBottom = Math.max(sacY + 9, sacY + iconSize);
        hotLeft -= 3; hotTop -= 3; hotRight += 3; hotBottom += 3;

        boolean hovering = mx >= hotLeft && mx <= hotRight && my >= hotTop && my <= hotBottom;
        long now = System.currentTimeMillis();

        // Hover effect update
        if (hovering) {
            this.lastHoverTime = now;
            // Fading in takes 10 calls at +0.1 and fading out takes 20 calls at -0.05, both
            // clamped to 0..1.
            this.hoverAlpha = Math.min(1f, hoverAlpha + 0.1f);
        } else {
            this.hoverAlpha = Math.max(0f, hoverAlpha - 0.05f);
        }

        // Renderer hover background
        if (hoverAlpha > 0.01f) {
            // Skipped once hoverAlpha is effectively zero, so the icon and text are not drawn
            // while invisible.
            RenderSystem.setShaderTexture(0, SACRIFICE_SLOT_TEXTURE);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The shader colour carries hoverAlpha into the blit and is reset to opaque white
            // right after, otherwise every later draw would be tinted.
            RenderSystem.setShaderColor(1f, 1f, 1f, hoverAlpha);
            g.m_280163_(SACRIFICE_SLOT_TEXTURE, sacX + 1, sacY - 5, 0, 0, 16, 16, 16, 16);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();

            // Wave text
            int iconCenterX = sacX + 8;
            // Centres the text on the icon's middle, sacX + 8, by subtracting half the text width.
            int textX = iconCenterX - textWidth / 2;
            renderWaveTextWithAlpha(g, sacrificeText, textX, sacY, true, hoverAlpha);
        }

        int page = this.f_97732_.getCurrentPage();
        // Detect if next page has unlocked slots
        boolean hasNextPage = false;
        // The next page is enabled only if at least one of the three slots of page + 1 is
        // unlocked.
        for (int i = 0; i < 3; i++) {
            int physicalSlot = NightCubeItemHandler.toPhysicalSlot(page + 1, i);
            if (this.f_97732_.isSlotUnlocked(physicalSlot)) {
                hasNextPage = true;
                break;
            }
        }

        // Page number display
        String pageText = (page+1) + " / " + this.f_97732_.getUnlockedPages();
        // Shown 1-based, so page 0 of 3 reads "1 / 3".
        g.m_280137_(this.f_96547_, pageText,
                    this.f_97735_ + this.f_97726_ / 2,
                    this.f_97736_ + 8,
                    0xFFCCCCCC);

        // Page turn button state update
        this.prevPageBtn.f_93623_ = page > 0;
        // Recomputed on every call, so the buttons follow page and unlock changes reported by the
        // menu; the previous-page button is active on any page above 0.
        this.nextPageBtn.f_93623_ = hasNextPage;

        // Lock icon
        renderLockIcons(g, page);

        // Night Cube message
        renderNightCubeMessage(g);

        // Sacrifice recipe card
        if (this.sacrificeRecipeCardTimer > 0) {
            renderSacrificeRecipeCard(g);
        }

        // Update message timer
        updateMessageTimer();

        // Sacrifice animation update and rendering (casting circle particle system)
        updateParticleCenter();
        // The centre is refreshed first so spiral particles home on the button's current position;
        // timers and particles advance here exactly once per render call.
        tickAndRenderParticles(g);

        // The tooltip comes last, after all overlays.
        this.m_280072_(g, mx, my); // Tooltip
    }

    // Gradient wave text (with alpha version)
    private void renderWaveTextWithAlpha(GuiGraphics g, Component textComp, int x, int y, boolean shadow, float extraAlpha) {
        if (textComp == null) return;
        long time = System.currentTimeMillis();
        float period = 4000f; // 4 seconds
        // The phase goes once around 2π every 4000 ms of wall-clock time, so the pulse speed does
        // not depend on frame rate.
        float phase = (time % (long) period) / period * (float) (Math.PI * 2);
        int yOffset = (int) (Math.sin(phase) * 1.0);
        int finalY = y + yOffset;
        // t maps sin(phase) from -1..1 to 0..1. At t = 0.5 the colour is halfway, with red at 46 +
        // (255 - 46) × 0.5 = 150, and alpha is 0x33 + 0x99 × 0.5 = 127.
        float t = (float) ((Math.sin(phase) + 1) / 2); // t: 0~1
        // Dark green to white gradient
        int startColor = 0xFF2E5C2E; // Dark green
        int endColor   = 0xFFFFFFFF; // White
        int rgbColor = lerpColor(startColor, endColor, t) & 0x00FFFFFF;
        // Alpha transitions between 0.2 - 0.8, multiplied by extra alpha
        int alphaMin = 0x33, alphaMax = 0xCC;
        int alpha = alphaMin + (int) ((alphaMax - alphaMin) * t);
        // Apply extra alpha to wave text
        int finalAlpha = (int) (alpha * extraAlpha);
        finalAlpha = Math.min(255, Math.max(0, finalAlpha)); // Clamp range
        int finalColor = (finalAlpha << 24) | rgbColor;
        g.m_280614_(this.f_96547_, textComp, x, finalY, finalColor, shadow);
    }

    // Gradient wave text (original version)
    private void renderWaveText(GuiGraphics g, Component textComp, int x, int y, boolean shadow) {
        // Produces the same pulse as renderWaveTextWithAlpha without the extra alpha factor, so
        // text alpha cycles between 0x33 and 0xCC.
        if (textComp == null) return;
        long time = System.currentTimeMillis();
        float period = 4000f; // 4 seconds
        float phase = (time % (long) period) / period * (float) (Math.PI * 2);
        int yOffset = (int) (Math.sin(phase) * 1.0);
        int finalY = y + yOffset;
        float t = (float) ((Math.sin(phase) + 1) / 2); // t: 0~1
        // Dark green to white gradient
        int startColor = 0xFF2E5C2E; // Dark green
        int endColor   = 0xFFFFFFFF; // White
        int rgbColor = lerpColor(startColor, endColor, t) & 0x00FFFFFF;
        // Alpha transitions between 0.2 - 0.8
        int alphaMin = 0x33, alphaMax = 0xCC;
        int alpha = alphaMin + (int) ((alphaMax - alphaMin) * t);
        int finalColor = (alpha << 24) | rgbColor;
        g.m_280614_(this.f_96547_, textComp, x, finalY, finalColor, shadow);
    }

    // Color interpolation
    private int lerpColor(int colorA, int colorB, float t) {
        // The alpha bytes of both inputs are dropped; each channel is interpolated separately and
        // truncated, and the result has a zero alpha byte that callers mask or replace.
        int rA = (colorA >> 16) & 0xFF, gA = (colorA >> 8) & 0xFF, bA = colorA & 0xFF;
        int rB = (colorB >> 16) & 0xFF, gB = (colorB >> 8) & 0xFF, bB = colorB & 0xFF;
        int r = (int) (rA + (rB - rA) * t);
        int g = (int) (gA + (gB - gA) * t);
        int b = (int) (bA + (bB - bA) * t);
        return (r << 16) | (g << 8) | b;
    }

    private void updateParticleCenter() {
        // Update particle center to sacrifice button center (screen coordinate)
        int sacX = this.f_97735_ + 79;
        int sacY = this.f_97736_ + 49;
        int iconSize = 16;
        // Button center position
        this.particleCenterX = sacX + iconSize / 2f;
        this.particleCenterY = sacY + iconSize / 2f;
    }

    /**
     * Trigger sacrifice success animation - casting circle explosion and spiral absorb
     */
    public void triggerSacrificeSuccessAnimation() {
        // Only the state and timer change here. New particles are appended without clearing
        // earlier ones, so a trigger during a run restarts the timer for every particle still
        // alive.
        this.sacrificeAnimState = SacrificeAnimationState.EXPLODING;
        this.sacrificeAnimTimer = 0;

        // Spawn explosion particles (casting circle shapes)
        spawnExplosionParticles();
    }

    /**
     * Trigger sacrifice failure animation - soul dissipation effect
     */
    public void triggerSacrificeFailureAnimation() {
        // Failure runs on the same 150-call timer as success, although its particles usually
        // expire sooner by age.
        this.sacrificeAnimState = SacrificeAnimationState.FAILURE;
        this.sacrificeAnimTimer = 0;

        // Spawn failure particles (soul fragments dissipating)
        spawnFailureParticles();
    }

    private void spawnExplosionParticles() {
        // Spawn spiral absorb particles
        int particleCount = 25;
        // Creates 25 particles at evenly spaced angles, 14.4 degrees apart, each 5 to 15 pixels
        // from the centre and moving outward at 0.5 pixels per call.
        for (int i = 0; i < particleCount; i++) {
            // Initial position on a ring around the center
            float angle = (float)(Math.PI * 2 * i / particleCount);
            float initialRadius = 5f + rand.nextFloat() * 10f;

            RuneParticle p = new RuneParticle();
            // Initial position: around center
            p.x = this.particleCenterX + (float)Math.cos(angle) * initialRadius;
            p.y = this.particleCenterY + (float)Math.sin(angle) * initialRadius;

            // Initial velocity: slight outward burst
            p.vx = (float)Math.cos(angle) * 0.5f;
            p.vy = (float)Math.sin(angle) * 0.5f;

            p.age = 0;
            // The run ends and clears the list at 150 calls, before this 180 to 240 lifetime is
            // reached, so these particles end either by fading in the last phase or with the run.
            p.lifetime = 180f + rand.nextFloat() * 60f; // 180-240 frames lifetime

            p.scale = 1.5f + rand.nextFloat() * 1.5f;
            p.alpha = 1f;
            p.color = 0xFFAA44FF; // Purple color
            p.behavior = ParticleBehavior.SPIRAL_ABSORB;

            // Randomly select a rune character
            p.runeChar = RUNE_CHARS[rand.nextInt(RUNE_CHARS.length)];

            p.rotation = rand.nextFloat() * 360f;
            p.rotationSpeed = (rand.nextFloat() - 0.5f) * 10f;

            // Spiral parameters
            p.spiralAngle = angle;
            p.spiralRadius = initialRadius;

            this.uiParticles.add(p);
        }
    }

    private void spawnFailureParticles() {
        // Spawn soul fragment particles (soul dissipates and floats upward)
        int particleCount = 20;
        for (int i = 0; i < particleCount; i++) {
            // Twenty particles start at random points within 8 pixels of the centre.
            float angle = rand.nextFloat() * (float)(Math.PI * 2);
            float spreadRadius = rand.nextFloat() * 8f;

            RuneParticle p = new RuneParticle();
            p.x = this.particleCenterX + (float)Math.cos(angle) * spreadRadius;
            p.y = this.particleCenterY + (float)Math.sin(angle) * spreadRadius;

            // Velocity: slow upward floating
            p.vx = (rand.nextFloat() - 0.5f) * 1.0f;
            // Negative y moves up the screen, at speeds of 1.5 to 3 pixels per call.
            p.vy = -(1.5f + rand.nextFloat() * 1.5f); // Float upward

            p.age = 0;
            // With alpha shrinking by 0.94 per call it would take about 75 calls to pass 0.01, so
            // this 20 to 35 call lifetime is what removes these particles; at 35 calls alpha is
            // still about 0.11.
            p.lifetime = 20f + rand.nextFloat() * 15f;

            p.scale = 1f + rand.nextFloat() * 1.5f;
            p.alpha = 1f;
            p.color = 0xFFFF4444; // Red soul color
            p.behavior = ParticleBehavior.SOUL_DISSIPATE;

            // Randomly select rune character
            p.runeChar = RUNE_CHARS[rand.nextInt(RUNE_CHARS.length)];

            p.rotation = rand.nextFloat() * 360f;
            p.rotationSpeed = (rand.nextFloat() - 0.5f) * 15f;

            this.uiParticles.add(p);
        }
    }

    private void tickAndRenderParticles(GuiGraphics g) {
        // Update animation state
        if (this.sacrificeAnimState != SacrificeAnimationState.IDLE) {
            // The timer advances before particles update, so the first update after a trigger sees
            // 1, and the phase tests in updateSpiralAbsorbParticle compare against this
            // incremented value.
            this.sacrificeAnimTimer++;

            // Check if entire animation ends
            int totalDuration = ANIM_EXPLODE_DURATION + ANIM_ABSORB_DURATION + ANIM_FLASH_DURATION;
            // At 150 the run ends: the state returns to IDLE and every particle, finished or not,
            // is removed.
            if (this.sacrificeAnimTimer >= totalDuration) {
                this.sacrificeAnimState = SacrificeAnimationState.IDLE;
                this.sacrificeAnimTimer = 0;
                this.uiParticles.clear();
            }
        }

        // Update and render particles
        Iterator<RuneParticle> iterator = this.uiParticles.iterator();
        // An explicit iterator allows removal during the loop without a
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            RuneParticle p = iterator.next();

            p.age++;

            // Update position based on behavior
            switch (p.behavior) {
                case SPIRAL_ABSORB -> updateSpiralAbsorbParticle(p);
                case SOUL_DISSIPATE -> updateSoulDissipateParticle(p);
            }

            // Remove particles that are too old
            if (p.age >= p.lifetime || p.alpha <= 0.01f) {
                // A particle leaves once its age reaches its lifetime or its alpha is at or below
                // 0.01.
                iterator.remove();
            }
        }

        // Render all particles
        RenderSystem.enableBlend();
        // Blending is enabled around the draws so that the alpha packed into each text colour
        // takes effect.
        RenderSystem.defaultBlendFunc();

        for (RuneParticle p : this.uiParticles) {
            renderRuneParticle(g, p);
        }

        RenderSystem.disableBlend();
    }

    /**
     * The phase is chosen by the shared sacrificeAnimTimer, so all spiral particles change phase
     * together.
     */
    private void updateSpiralAbsorbParticle(RuneParticle p) {
        // Absorb spiral behavior: spiral inward towards center
        if (this.sacrificeAnimTimer < ANIM_EXPLODE_DURATION) {
            // Explosion phase: simple outward burst
            p.x += p.vx;
            // Velocity decays by 1.5% per call. Over the 35 burst updates, a starting speed of 0.5
            // covers about 0.5 × (1 - 0.985^35) / 0.015 ≈ 14 pixels, moving a 5 to 15 pixel spawn
            // radius out to roughly 19 to 29.
            p.y += p.vy;
            p.vx *= 0.985f;
            p.vy *= 0.985f;
        } else if (this.sacrificeAnimTimer < ANIM_EXPLODE_DURATION + ANIM_ABSORB_DURATION) {
            // Spiral absorb phase: spiral inward towards center
            // Initialize spiral at end of explosion phase
            if (this.sacrificeAnimTimer == ANIM_EXPLODE_DURATION) {
                // Runs on the single call where the timer equals 36, converting the particle's
                // real position into the radius and angle that the spiral continues from.
                float dx = p.x - this.particleCenterX;
                float dy = p.y - this.particleCenterY;
                p.spiralAngle = (float)Math.atan2(dy, dx);
                p.spiralRadius = (float)Math.sqrt(dx*dx + dy*dy);
            }

            // Spiral movement
            float dx = this.particleCenterX - p.x;
            float dy = this.particleCenterY - p.y;
            float dist = (float)Math.sqrt(dx*dx + dy*dy);

            // A particle within 1 pixel of the centre stops moving, so the shrinking radius cannot
            // overshoot.
            if (dist > 1f) {
                // Spiral inward: radius decreases, angle increases
                p.spiralRadius *= 0.986f; // Radius shrinks slowly
                // Over the 84 spiral calls the radius falls to 0.986^84 ≈ 0.31 of its start, so 25
                // pixels ends near 7.7, while the angle gains 84 × 0.05 = 4.2 radians.
                p.spiralAngle += 0.05f;   // Rotate slowly

                // Apply spiral motion
                p.x = this.particleCenterX + (float)Math.cos(p.spiralAngle) * p.spiralRadius;
                p.y = this.particleCenterY + (float)Math.sin(p.spiralAngle) * p.spiralRadius;
            }
        } else {
            // Final flash phase: fade out
            p.alpha *= 0.7f;
            // In the flash phase alpha falls by 30% per call and drops to 0.01 after 13 calls,
            // well within the 30-call phase, so these particles are removed by the alpha test.
            p.scale *= 0.8f;
        }

        // Rotation
        p.rotation += p.rotationSpeed;
    }

    private void updateSoulDissipateParticle(RuneParticle p) {
        // Soul fragment dissipation: slow float upward, fade out
        p.x += p.vx;
        // Velocity moves the particle first, then an independent jitter of up to 0.25 pixels on
        // each axis makes it waver.
        p.y += p.vy;

        // Gentle sway
        p.x += (rand.nextFloat() - 0.5f) * 0.5f;
        p.y += (rand.nextFloat() - 0.5f) * 0.5f;

        // Slow down
        p.vx *= 0.98f;
        // Horizontal drift damps faster, at 2% per call, than the upward rise at 1%, so fragments
        // straighten into a mostly upward path.
        p.vy *= 0.99f;

        // Fade out gradually
        p.alpha *= 0.94f;
        p.scale *= 0.98f;

        // Rotation
        p.rotation += p.rotationSpeed;
    }

    private void renderRuneParticle(GuiGraphics g, RuneParticle p) {
        // An alpha of 1.0 maps to 255; once it truncates to 0, the particle is skipped.
        int alpha = (int)(p.alpha * 255);
        if (alpha <= 0) return;

        // Use Minecraft font to render rune character
        // Directly draw the character at the calculated position

        if (p.runeChar == null) return;

        // The position is truncated to whole pixels, then the glyph is shifted left by half its
        // measured width and up by 4 so it is centred on the particle.
        int x = (int)p.x;
        int y = (int)p.y;

        // Apply alpha to color
        int color = (alpha << 24) | (p.color & 0x00FFFFFF);

        // Draw the character centered at (x, y)
        // Offset by half character width/height for centering
        g.m_280056_(this.f_96547_,
            p.runeChar,
            x - this.f_96547_.m_92895_(p.runeChar) / 2,
            y - 4, // Approximate half of font height
            color,
            false);
    }

    /** Receive message ID from server and display corresponding translated message */
    public void receiveNightCubeMessage(int messageId) {
        this.lastMessageId = messageId;
        // Id 1 starts the success run. Ids 2 and 3 start the failure run and also open the recipe
        // card for 600 calls, while ids 4 to 7 only set text.
        if (messageId == 1) {
            // Sacrifice success, trigger animation
            triggerSacrificeSuccessAnimation();
        } else if (messageId == 2 || messageId == 3) {
            // Sacrifice failure, trigger soul dissipation failure animation
            triggerSacrificeFailureAnimation();
            this.sacrificeRecipeCardTimer = RECIPE_CARD_DURATION;
        }
        // For an id outside 1 to 7 no case matches, so NightCubeMessage keeps its previous value
        // while the timer below is still reset to 120; if that value is null, nothing is drawn.
        switch (messageId) {
            case 1: NightCubeMessage = Component.m_237115_("nightcube.sacrifice.page_unlocked").m_130940_(net.minecraft.ChatFormatting.GOLD); break;
            case 2: NightCubeMessage = Component.m_237115_("nightcube.sacrifice.wrong_item").m_130940_(net.minecraft.ChatFormatting.RED); break;
            case 3: NightCubeMessage = Component.m_237115_("nightcube.sacrifice.already_maxed").m_130940_(net.minecraft.ChatFormatting.RED); break;
            case 4: NightCubeMessage = Component.m_237115_("nightcube.slot.duplicate").m_130940_(net.minecraft.ChatFormatting.RED); break;
            case 5: NightCubeMessage = Component.m_237115_("nightcube.slot.type_mismatch").m_130940_(net.minecraft.ChatFormatting.RED); break;
            case 6: NightCubeMessage = Component.m_237115_("nightcube.slot.require_cursed").m_130940_(net.minecraft.ChatFormatting.RED); break;
            case 7: NightCubeMessage = Component.m_237115_("nightcube.slot.require_eldritch").m_130940_(net.minecraft.ChatFormatting.RED); break;
        }
        this.messageTimer = MESSAGE_DURATION;
    }

    private void renderNightCubeMessage(GuiGraphics g) {
        if (NightCubeMessage == null || this.messageTimer <= 0) return;

        // Calculate fade alpha
        float alpha = Math.min(1.0f, (float)this.messageTimer / MESSAGE_FADE_TIME);
        // The fading alpha goes into the top byte of every colour below.
        int alphaInt = (int)(alpha * 255);

        // Message background (below the page number)
        int msgX = this.f_97735_ + this.f_97726_ / 2;
        // The message sits 35 pixels below f_97736_, under the page number drawn at 8.
        int msgY = this.f_97736_ + 35;

        int textWidth = this.f_96547_.m_92852_(NightCubeMessage);
        // The box is 16 pixels wider than the text, 8 on each side, so a text width of 60 yields a
        // 76 pixel box from msgX - 38 to msgX + 38.
        int boxWidth = textWidth + 16;
        int boxHeight = 16;

        // Background (dark) and border color use alpha
        int bgColor = (alphaInt << 24) | 0x101010;
        int borderColor = (alphaInt << 24) | 0x505050;

        // Render background and border
        g.m_280509_(msgX - boxWidth/2, msgY - 2, msgX + boxWidth/2, msgY + boxHeight - 2, borderColor);
        g.m_280509_(msgX - boxWidth/2 + 1, msgY - 1, msgX + boxWidth/2 - 1, msgY + boxHeight - 3, bgColor);

        // Render message text
        int textColor = (alphaInt << 24) | 0xFF5555;
        // textColor supplies the same fading alpha, while the component's own GOLD or RED style is
        // set in receiveNightCubeMessage.
        g.m_280614_(this.f_96547_, NightCubeMessage, msgX - textWidth/2, msgY + 2, textColor, false);
    }

    private void updateMessageTimer() {
        // Called once per render call after drawing, so a message set with 120 stays for 120
        // calls.
        if (this.messageTimer > 0) {
            this.messageTimer--;
            if (this.messageTimer <= 0) {
                // Timer ended, clear message
                NightCubeMessage = null;
                this.lastMessageId = 0;
            }
        }
        // The card timer decrements independently and clears nothing; renderSacrificeRecipeCard is
        // simply not called once the timer reaches 0.
        if (this.sacrificeRecipeCardTimer > 0) {
            this.sacrificeRecipeCardTimer--;
        }
    }

    /** Render sacrifice recipe card (shows required items and consumption mode) */
    private void renderSacrificeRecipeCard(GuiGraphics g) {
        // Uses the same linear fade as messages, over the last 30 of the 600 calls.
        float alpha = Math.min(1.0f, (float)this.sacrificeRecipeCardTimer / RECIPE_FADE_TIME);
        int alphaInt = (int)(alpha * 255);

        // Collect all complete and valid recipe configurations
        List<? extends String> rawList = Config.NIGHT_CUBE.sacrificeRecipes.get();
        // The config list is parsed again on every call; an entry is kept only if parse returns
        // non-null and its item id resolves to an item that is neither null nor Items.f_41852_.
        List<SacrificeRecipeConfig> validConfigs = new ArrayList<>();
        for (String raw : rawList) {
            SacrificeRecipeConfig cfg = SacrificeRecipeConfig.parse(raw);
            if (cfg == null) continue;
            Item item = ForgeRegistries.ITEMS.getValue(cfg.itemId());
            if (item == null || item.equals(net.minecraft.world.item.Items.f_41852_)) continue;
            validConfigs.add(cfg);
        }
        int itemCount = validConfigs.size();
        // With no valid entry nothing is drawn, although the timer keeps running.
        if (itemCount == 0) return;

        int padding = 8;
        int iconSize = 16;
        int iconTextGap = 4;
        int titleHeight = 9;
        // Rows are max(9, 16) + 2 = 18 pixels tall, enough for the icon plus a 2 pixel gap.
        int rowHeight = Math.max(9, iconSize) + 2;
        int titleBottomGap = 4;

        // Calculate width (whichever of title and item lines is longer)
        Component title = Component.m_237115_("nightcube.sacrifice.info.title")
                .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD);
        int maxWidth = this.f_96547_.m_92852_(title);

        for (SacrificeRecipeConfig cfg : validConfigs) {
            Item item = ForgeRegistries.ITEMS.getValue(cfg.itemId());
            String itemName = item != null ? item.m_7626_(ItemStack.f_41583_).getString() : cfg.itemId().toString();
            String suffix = cfg.maxTimes() > 0 ? " x" + cfg.maxTimes() : " \u221e";
            // Row width is the icon, the gap, the name and the suffix; the suffix is " x" plus
            // maxTimes when that is positive, for example " x3", and a fixed symbol otherwise.
            int lineWidth = this.f_96547_.m_92895_(itemName) + this.f_96547_.m_92895_(suffix) + iconSize + iconTextGap;
            if (lineWidth > maxWidth) maxWidth = lineWidth;
        }
        // Box width adds 8 pixels of padding on each side; height is 8 + 9 + 4 + 18 per row + 8,
        // so two entries give 65 pixels.
        int boxWidth = maxWidth + padding * 2;
        int totalHeight = padding + titleHeight + titleBottomGap + itemCount * rowHeight + padding;

        // Position on left side of the GUI
        int startX = Math.max(5, this.f_97735_ - boxWidth - 10);
        int startY = this.f_97736_ + 65;

        // Background color adjusted based on alpha
        int bgColor = (alphaInt << 24) | 0x0A0A22;
        int borderColor = (alphaInt << 24) | 0x554488;
        int accentColor = (alphaInt << 24) | 0xAA66DD;

        // Render background and border (more mystical style)
        g.m_280509_(startX - 1, startY - 1, startX + boxWidth + 1, startY + totalHeight + 1, (alphaInt << 24) | 0x332255);
        g.m_280509_(startX, startY, startX + boxWidth, startY + totalHeight, borderColor);
        g.m_280509_(startX + 1, startY + 1, startX + boxWidth - 1, startY + totalHeight - 1, bgColor);
        // Accent stripe at top
        g.m_280509_(startX + 2, startY + 2, startX + boxWidth - 2, startY + 5, accentColor);

        // Title
        int titleColor = (alphaInt << 24) | 0xFFD700;
        g.m_280614_(this.f_96547_, title, startX + padding, startY + padding, titleColor, false);

        // Separator line
        int lineY = startY + padding + titleHeight + 2;
        // The separator sits 2 pixels below the title and uses 60% of the card's alpha.
        int lineAlpha = (int)(alphaInt * 0.6f);
        g.m_280509_(startX + padding, lineY, startX + boxWidth - padding, lineY + 1, (lineAlpha << 24) | 0x6644AA);

        // Render item list (icon + name + consumption mode)
        int currentY = lineY + titleBottomGap + 1;
        for (SacrificeRecipeConfig cfg : validConfigs) {
            Item item = ForgeRegistries.ITEMS.getValue(cfg.itemId());
            String itemName = item != null ? item.m_7626_(ItemStack.f_41583_).getString() : cfg.itemId().toString();

            // Item icon
            ItemStack displayStack = item != null ? new ItemStack(item) : ItemStack.f_41583_;
            // The icon draw takes no alpha argument, so a black overlay, whose alpha rises from 0
            // at full card alpha to 0x88 as the card fades, dims the icon along with the text.
            if (!displayStack.m_41619_()) {
                g.m_280480_(displayStack, startX + padding, currentY);
                // Dark overlay fades the icon together with the card
                g.m_280509_(startX + padding, currentY, startX + padding + iconSize, currentY + iconSize, ((int)((1 - alpha) * 0x88)) << 24 | 0x000000);
            }

            // Item name text (vertically center aligned with icon)
            int textX = startX + padding + iconSize + iconTextGap;
            // Text is offset (18 - 9) / 2 = 4 pixels down to centre a 9 pixel line in the row.
            int textY = currentY + (rowHeight - 9) / 2;
            int nameColor = (alphaInt << 24) | 0xEEEEEE;
            g.m_280056_(this.f_96547_, itemName, textX, textY, nameColor, false);

            // Consumption mode text (after name)
            String suffix = cfg.maxTimes() > 0 ? " x" + cfg.maxTimes() : " \u221e";
            // Limited entries get grey suffix text and unlimited ones get violet.
            int suffixColor = cfg.maxTimes() > 0 ? (alphaInt << 24) | 0xAAAAAA : (alphaInt << 24) | 0xCC88FF;
            // The suffix starts 4 pixels after the name.
            int suffixX = textX + this.f_96547_.m_92895_(itemName) + 4;
            g.m_280056_(this.f_96547_, suffix, suffixX, textY, suffixColor, false);

            currentY += rowHeight;
        }
    }

    /** Set message directly */
    public void setNightCubeMessage(Component message) {
        // Shows a caller-supplied component for the full 120 calls without starting an animation
        // or changing lastMessageId.
        this.NightCubeMessage = message;
        this.messageTimer = MESSAGE_DURATION;
    }

    private void renderGradientBackground(GuiGraphics g, int w, int h) {
        int topColor    = 0xFF2A3A5A;
        int bottomColor = 0xFF0A0A2A;
        // Fills the whole screen with a vertical blend from topColor at the top to bottomColor at
        // the bottom.
        g.m_280024_(0, 0, w, h, topColor, bottomColor);
    }

    private void initCache(int w, int h) {
        this.cacheStep = 6;
        // Cells per axis round up, so a 427 pixel width with step 6 gives 72 columns and the last
        // partial column is still covered.
        int cols = (w + cacheStep - 1) / cacheStep;
        int rows = (h + cacheStep - 1) / cacheStep;
        this.bgCache = new float[cols * rows];
        this.lastFrameWidth = w;
        this.lastFrameHeight = h;
    }

    private void updateCache(int w, int h, float time) {
        int step = this.cacheStep;
        int cols = (w + step - 1) / step;
        int rows = (h + step - 1) / step;
        float centerX = w / 2f, centerY = h / 2f;
        // This local C moves on a circle of radius 0.7885 at rates 0.23 and 0.37, independently of
        // the field pair used by transformPoints.
        float cx = 0.7885f * (float)Math.cos(time * 0.23f);
        float cy = 0.7885f * (float)Math.sin(time * 0.37f);
        int maxIter = 24;
        for (int col = 0; col < cols; col++) {
            int x = col * step;
            for (int row = 0; row < rows; row++) {
                int y = row * step;
                // Maps the screen onto the plane so the left and right edges land at -2.2 and 2.2;
                // for example, x = 0 gives (0 - w/2) / (w/4.4) = -2.2.
                float nx = (x - centerX) / (w / 4.4f);
                float ny = (y - centerY) / (h / 4.4f);
                float zx = nx, zy = ny;
                int iter = 0;
                // Iterates z² + C until |z|² reaches 4 or 24 steps have run. t = iter / 24, so 1.0
                // marks a point that never escaped and 0 marks one that started outside radius 2.
                while (iter < maxIter && (zx*zx + zy*zy) < 4f) {
                    float tmp = zx*zx - zy*zy + cx;
                    zy = 2f*zx*zy + cy;
                    zx = tmp;
                    iter++;
                }
                float t = (float) iter / maxIter;
                bgCache[col + row*cols] = t;
            }
        }
    }

    private void drawCachedBackground(GuiGraphics g, int w, int h, int left, int right, int top, int bottom, float time) {
        int step = this.cacheStep;
        int cols = (w + step - 1) / step;
        int rows = (h + step - 1) / step;
        for (int col = 0; col < cols; col++) {
            int x = col * step;
            // Cells lying wholly inside the left, right, top and bottom rectangle are skipped;
            // cells touching its edge are still drawn.
            boolean midCol = x > left && x + step < right;
            for (int row = 0; row < rows; row++) {
                int y = row * step;
                if (midCol && y > top && y + step < bottom) continue;
                float t = bgCache[col + row * cols];
                // Only cells with at least one iteration, meaning t of 1/24 or more, are filled.
                if (t > 0.01f) {
                    int color = getEdgeColor(t);
                    g.m_280509_(x, y, x+step, y+step, color);
                }
            }
        }
    }

    private int getEdgeColor(float t) {
        // Two linear RGB ramps with an opaque alpha: t = 0.25 gives p = 0.5 and colour (60, 40,
        // 110), while t = 0.75 gives (120, 80, 130).
        if (t < 0.5f) {
            float p = t / 0.5f;
            int r = (int) (30 + p * 60);
            int gg= (int) (20 + p * 40);
            int b = (int) (70 + p * 80);
            return 0xFF000000 | (r << 16) | (gg << 8) | b;
        } else {
            float p = (t - 0.5f) / 0.5f;
            int r = (int) (70 + p * 100);
            int gg= (int) (40 + p * 80);
            int b = (int) (100 + p * 60);
            return 0xFF000000 | (r << 16) | (gg << 8) | b;
        }
    }

    private void renderStars(GuiGraphics g, int w, int h) {
        // Seeds the stars lazily in case they have not been set up yet.
        if (!starsInitialized) initStars();
        float centerX = w / 2f;
        float centerY = h / 2f;
        // A radius of 1 reaches the screen corner; for a 400 by 300 screen the half-diagonal is
        // 250.
        float maxRadius = (float) Math.sqrt(centerX * centerX + centerY * centerY);
        for (int i = 0; i < STAR_COUNT; i++) {
            starRadius[i] += starSpeed[i];
            // A star past the edge restarts at the centre with a new angle and a slower speed.
            if (starRadius[i] > 1f) {
                starRadius[i] = 0f;
                starAngle[i] = rand.nextFloat() * (float)(Math.PI * 2);
                starSpeed[i] = 0.0018f + rand.nextFloat() * 0.0030f;
            }
            float rad = starRadius[i];
            // Brightness falls with distance: rad 0.4 gives alpha 0.51, and stars below 0.02,
            // which means past about rad 0.976, are skipped.
            float alpha = (1f - rad) * 0.85f;
            if (alpha < 0.02f) continue;
            float px = centerX + (float)Math.cos(starAngle[i]) * rad * maxRadius;
            float py = centerY + (float)Math.sin(starAngle[i]) * rad * maxRadius;
            int ix = (int)px, iy = (int)py;
            // Stars whose pixel falls outside the screen are skipped, and each visible star is a 2
            // by 2 fill.
            if (ix < 0 || ix >= w || iy < 0 || iy >= h) continue;
            // An alpha of 0.51 becomes 130 in the top byte over the warm RGB colour.
            int starColor = ((int)(alpha * 255)) << 24 | 0x00FFC8A0;
            g.m_280509_(ix, iy, ix+2, iy+2, starColor);
        }
    }

    /**
     * Hover tooltip: Replace Vanilla tooltip for PagedSlot with NightCubeTooltip content.
     */
    @Override
    protected void m_280072_(net.minecraft.client.gui.GuiGraphics gui, int mouseX, int mouseY) {
        net.minecraft.world.inventory.Slot hoveredSlot = this.f_97734_;
        // Only PagedSlot content gets the custom tooltip; any other slot, or no slot at all, falls
        // back to super.
        if (hoveredSlot != null && hoveredSlot instanceof com.renvivel.goeticlegacy.common.nightcube.menu.PagedSlot) {
            renderNightCubeSlotTooltip(gui, hoveredSlot, mouseX, mouseY);
        } else {
            super.m_280072_(gui, mouseX, mouseY);
        }
    }

    private void renderNightCubeSlotTooltip(GuiGraphics gui, net.minecraft.world.inventory.Slot slot, int mouseX, int mouseY) {
        net.minecraft.world.item.ItemStack stack = slot.m_7993_();
        // Returns without drawing any tooltip for an empty stack, for a stack with no
        // INightCubeContent, or for content that adds no entries.
        if (stack.m_41619_()) return;

        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        if (content == null) return;

        // Check disabled state for dimming
        String disabledVal = NightCubeFeatureHelper.getDisabledValue(stack);
        // Only the "__ALL__" value dims the whole tooltip; any other disabled value leaves it
        // styled normally.
        boolean allDisabled = "__ALL__".equals(disabledVal);

        com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip t =
            new com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip();
        content.appendTooltip(this.f_96541_.f_91074_, stack, t);

        java.util.List<com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.Entry> entries = t.getEntries();
        if (entries.isEmpty()) return;

        java.util.List<net.minecraft.network.chat.Component> allLines = new java.util.ArrayList<>();
        // The first entry's slot type sets the theme, colours and background for the whole
        // tooltip, even if later entries report other types.
        var slotType = entries.get(0).slot;

        // Slot-colored item name title
        int nameColor = slotType.getAccentColor() & 0x00FFFFFF;
        // The name line copies the hover name and recolours it in bold with the type's accent
        // colour, with the alpha byte masked off.
        net.minecraft.network.chat.Component nameLine = stack.m_41786_().m_6881_().m_130938_(s -> s.m_178520_(nameColor).m_131136_(true));
        net.minecraft.network.chat.Component typeLine = net.minecraft.network.chat.Component.m_237113_(slotType.getIcon() + " ")
            .m_7220_(slotType.getLabel())
            .m_130938_(s -> s.m_178520_(slotLabelColor(slotType)).m_131136_(true));
        // For disabled items, recursively apply the disabled style to each sibling's Style
        if (allDisabled) {
            nameLine = com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.styleDisabledRecursive(nameLine);
            typeLine = com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.styleDisabledRecursive(typeLine);
        }
        allLines.add(nameLine);
        allLines.add(typeLine);

        for (var entry : entries) {
            for (int i = 0; i < entry.lines.size(); i++) {
                if (i == 0) continue; // skip the header line
                // The remaining lines are recoloured with restyleSlotLine and then dimmed when all
                // features are disabled.
                net.minecraft.network.chat.Component styled = restyleSlotLine(entry.lines.get(i), slotType);
                if (allDisabled) {
                    styled = com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.styleDisabledRecursive(styled);
                }
                allLines.add(styled);
            }
            // Every entry ends with an empty line, including the last one.
            allLines.add(net.minecraft.network.chat.Component.m_237119_()); // blank separator
        }

        // Slot-themed tooltip background/border
        com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry.Effect fx = slotTooltipEffect(slotType);
        // The try-with-resources block keeps the effect context pushed only while the tooltip is
        // drawn, and closes it even if drawing throws.
        try (var ignored = com.renvivel.goeticlegacy.client.tooltip.TooltipEffectContext.push(fx, stack, allDisabled)) {
            gui.m_280666_(this.f_96547_, allLines, mouseX, mouseY);
        }
    }

    private static com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry.Effect
            slotTooltipEffect(com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.SlotType st) {
        // There is no default branch, so adding a SlotType constant needs a new case here, in
        // slotLabelColor and in remapSlotStyle.
        return switch (st) {
            case SPELLSTONE -> com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry.Effect.NIGHT_CUBE_SPELLSTONE;
            case SCROLL     -> com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry.Effect.NIGHT_CUBE_SCROLL;
            case BOOK       -> com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry.Effect.NIGHT_CUBE_BOOK;
        };
    }

    private static int slotLabelColor(com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.SlotType st) {
        // These label colours equal the accent values in remapSlotStyle, with a zero alpha byte.
        return switch (st) {
            case SPELLSTONE -> 0x00F0B85B;
            case SCROLL     -> 0x00D99AF0;
            case BOOK       -> 0x0079BDEB;
        };
    }

    /**
     * Re-style a tooltip line's colors to match the slot theme. We rebuild via
     * {@link Component#m_237113_(String)} by stripping section-codes and re-applying
     * a per-character Style based on existing color hex, preserving bold/italic flags.
     */
    private static net.minecraft.network.chat.MutableComponent restyleSlotLine(
            net.minecraft.network.chat.Component src,
            com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.SlotType st) {
        net.minecraft.network.chat.MutableComponent out = net.minecraft.network.chat.Component.m_237119_();
        final com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.SlotType slotType = st;

        // Each styled segment of src is visited starting from Style.f_131099_, and returning
        // Optional.empty() lets the visit continue through all segments.
        src.m_7451_((style, text) -> {
            appendLegacyStyledText(out, text, style, slotType);
            return Optional.empty();
        }, net.minecraft.network.chat.Style.f_131099_);
        return out;
    }

    private static void appendLegacyStyledText(net.minecraft.network.chat.MutableComponent out, String text,
            Style baseStyle, com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.SlotType slotType) {
        // Text is split into runs that share one final style: run collects characters, and
        // lastStyle is the style of the pending run, or null when there is none.
        StringBuilder run = new StringBuilder();
        Style lastStyle = null;
        Style activeStyle = baseStyle;

        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i);
            // A section sign followed by a recognised code changes activeStyle and is not emitted;
            // a trailing sign or an unknown code falls through and is kept as text.
            if (c == '§' && i + 1 < text.length()) {
                ChatFormatting formatting = ChatFormatting.m_126645_(text.charAt(i + 1));
                if (formatting != null) {
                    // The pending run is flushed first so it keeps the style that was active
                    // before the code.
                    if (!run.isEmpty()) {
                        out.m_7220_(net.minecraft.network.chat.Component.m_237113_(run.toString()).m_6270_(lastStyle));
                        run.setLength(0);
                    }
                    // A reset returns to the segment's base style, while any other code is merged
                    // into the active style.
                    activeStyle = formatting == ChatFormatting.RESET
                            ? baseStyle
                            : activeStyle.m_131164_(formatting);
                    // Clearing lastStyle forces the next character to open a new run.
                    lastStyle = null;
                    i += 2;
                    continue;
                }
            }

            // Characters are read as code points so a surrogate pair stays together and advances i
            // by 2.
            int codePoint = text.codePointAt(i);
            Style style = remapSlotStyle(activeStyle, slotType);
            // A new run starts whenever the remapped style changes. For example, in "§cFire
            // §rdamage" with an uncoloured base, "Fire " keeps red 0xFF5555 and "damage" gets the
            // body colour.
            if (lastStyle == null || !lastStyle.equals(style)) {
                if (!run.isEmpty()) {
                    out.m_7220_(net.minecraft.network.chat.Component.m_237113_(run.toString()).m_6270_(lastStyle));
                    run.setLength(0);
                }
                lastStyle = style;
            }
            run.appendCodePoint(codePoint);
            i += Character.charCount(codePoint);
        }

        // The last pending run is flushed after the loop.
        if (!run.isEmpty()) {
            out.m_7220_(net.minecraft.network.chat.Component.m_237113_(run.toString()).m_6270_(lastStyle));
        }
    }

    private static Style remapSlotStyle(Style style, com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.SlotType slotType) {
        int body = switch (slotType) {
            case SPELLSTONE -> 0xD5C7B1;
            case SCROLL -> 0xD4C0DC;
            case BOOK -> 0xBECFE5;
        };
        int accent = switch (slotType) {
            case SPELLSTONE -> 0xF0B85B;
            case SCROLL -> 0xD99AF0;
            case BOOK -> 0x79BDEB;
        };

        // -1 marks a style that has no colour.
        int color = style.m_131135_() != null ? style.m_131135_().m_131265_() : -1;
        // No colour or DARK_PURPLE (0xAA00AA) becomes the body colour, LIGHT_PURPLE (0xFF55FF)
        // becomes the accent, and GOLD (0xFFAA00) becomes a softer 0xE8BE58; any other colour,
        // such as red, passes through unchanged.
        if (color < 0 || color == 0xAA00AA) {
            return style.m_178520_(body);
        }
        if (color == 0xFF55FF) {
            return style.m_178520_(accent);
        }
        if (color == 0xFFAA00) {
            return style.m_178520_(0xE8BE58);
        }
        return style;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Right-click toggles the disabled state of the hovered PagedSlot content
        if (button == 1 && this.f_97734_ instanceof com.renvivel.goeticlegacy.common.nightcube.menu.PagedSlot hoveredPaged) {
            // A right-click (button 1) on a PagedSlot that holds an item, with a player present,
            // is handled here and returns true, so super never sees that click.
            ItemStack contentStack = hoveredPaged.m_7993_();
            if (!contentStack.m_41619_() && this.f_96541_.f_91074_ != null) {
                INightCubeContent content = NightCubeContentHandler.getContent(contentStack);
                String featureKey = null;
                if (content != null) {
                    // Use the first feature key in the content's feature list as default
                    java.util.List<ContentFeature> features = content.getFeatures();
                    // Content with no features, or no content at all, passes a null key to
                    // toggleDisabled.
                    featureKey = features.isEmpty() ? null : features.get(0).key();
                }
                // The flag is flipped on the local stack, so frames and tooltip change on the next
                // render, and the physical slot index goes out in PacketToggleContentFeature.
                NightCubeFeatureHelper.toggleDisabled(contentStack, featureKey);
                int physicalSlot = hoveredPaged.getSlotIndex();
                com.renvivel.goeticlegacy.network.nightcube.PacketToggleContentFeature.send(physicalSlot);
                // Plays f_12490_ as a UI sound at pitch 1.0.
                net.minecraft.client.Minecraft.m_91087_().m_91106_().m_120367_(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119752_(
                        net.minecraft.sounds.SoundEvents.f_12490_.get(), 1.0F));
                return true;
            }
        }
        // All other clicks go to super first; afterwards, a click of any button whose hovered slot
        // is a SacrificeSlot reopens the recipe card for 600 calls.
        boolean result = super.m_6375_(mx, my, button);
        if (this.f_97734_ instanceof SacrificeSlot) this.sacrificeRecipeCardTimer = RECIPE_CARD_DURATION;
        return result;
    }

}

/*
 * Draws a custom boss bar on the client for nearby SageEntity instances and hides the vanilla bar
 * whose name carries the Sage translation key. On each frame, draw gathers Sage entities within
 * 128 blocks of the player and keeps one ClientState per UUID in the shared STATES map. It
 * advances each state through updateState and renders one boss through the SageHudMaterial,
 * SageHudNameplate and SageHudStaff helpers, falling back to plain textures when they return
 * false. The boss-bar event handlers record the bottom edge of the other bars in
 * vanillaBossBarBottom, which frameY reads. A level change, a missing level or a logout wipes the
 * shared state.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageEvent;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.entity.sage.SageSpellId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;

/**
 * Draws the Sage boss bar in place of the vanilla one. The displayed health and spell state come
 * from the tracked SageEntity; this overlay handles placement, visibility and animation.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SageBossHudOverlay {
    public static final IGuiOverlay OVERLAY = SageBossHudOverlay::draw;
    /**
     * The frame texture is 220 by 31; the fill strip starts 13 pixels in and is 194 wide, so 13 +
     * 194 = 207 leaves the same 13-pixel margin on the right.
     */
    private static final int FRAME_WIDTH = 220;
    private static final int FRAME_HEIGHT = 31;
    private static final int FILL_X = 13;
    private static final int FILL_Y = 12;
    private static final int FILL_WIDTH = 194;
    private static final int FILL_HEIGHT = 8;
    /**
     * Durations are in game ticks, at 20 per second: the reveal lasts half a second and the retire
     * fade lasts two seconds.
     */
    private static final float REVEAL_TICKS = 10.0F;
    private static final float CHANGE_TICKS = 10.0F;
    private static final float RETIRE_TICKS = 40.0F;
    private static final float FLASH_TICKS = 3.0F;
    private static final ResourceLocation FRAME = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/gui/sage_phase_one_frame_v3.png");
    private static final ResourceLocation FILL_MASK = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/gui/sage_phase_one_fill_mask_v3.png");
    private static final ResourceLocation PHASE_TWO_FILL_MASK = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/gui/sage_phase_two_fill_mask_r30.png");
    private static final ResourceLocation PHASE_TWO_FRAME = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/gui/sage_phase_two_frame_r30.png");
    private static final String SAGE_BOSS_BAR_KEY = "entity.goeticlegacy.sage_boss_bar";
    /**
     * An entry lives while its entity is in range; after that, only a DEFEATED entry is kept, and
     * only until RETIRE_TICKS past its phase start.
     */
    private static final Map<UUID, ClientState> STATES = new HashMap<>();
    /**
     * Compared by identity to detect that the client switched to a different level object.
     */
    private static Object observedLevel;
    /**
     * The largest visual time handed out so far, used as a floor so animations never step
     * backwards.
     */
    private static double lastVisualTime;
    /**
     * 12 is the reset value; frameY treats anything above 12 as other bars being present.
     */
    private static int vanillaBossBarBottom = 12;

    private SageBossHudOverlay() {
    }

    /**
     * Matches on the translation key rather than the displayed text, so a literal name with the
     * same wording does not count; a null event yields false.
     */
    public static boolean isSageBossEvent(BossEvent event) {
        return event != null
                && event.m_18861_().m_214077_() instanceof TranslatableContents name
                && SAGE_BOSS_BAR_KEY.equals(name.m_237508_());
    }

    public static void draw(
            ForgeGui gui,
            net.minecraft.client.gui.GuiGraphics graphics,
            float partialTicks,
            int screenWidth,
            int screenHeight
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        // clearIfNoLevel wipes state only when the level is null, so when only the option flag
        // hides the HUD, tracked states survive.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) {
            SageHudNameplate.release();
            clearIfNoLevel(minecraft.f_91073_);
            vanillaBossBarBottom = 12;
            return;
        }
        if (observedLevel != minecraft.f_91073_) {
            // A level change invalidates the nameplate texture and all tracked states.
            SageHudNameplate.release();
            STATES.clear();
            observedLevel = minecraft.f_91073_;
            // Reseeding from the new level stops the Math.max below from pinning visual time to a
            // larger value carried over from the previous level.
            lastVisualTime = minecraft.f_91073_.m_46467_();
        }

        // Copied into an ArrayList so it can be sorted.
        List<SageEntity> trackedBosses = new ArrayList<>(minecraft.f_91073_.m_45976_(
                SageEntity.class,
                minecraft.f_91074_.m_20191_().m_82400_(128.0D)
        ));
        // Sorting by m_19879_ keeps the choice of the displayed boss stable from frame to frame.
        trackedBosses.sort(Comparator.comparingInt(Entity::m_19879_));
        // Visual time never runs backwards.
        double gameTime = Math.max(lastVisualTime, minecraft.m_91104_()
                ? minecraft.f_91073_.m_46467_()
                : minecraft.f_91073_.m_46467_() + (double) partialTicks);
        lastVisualTime = gameTime;
        // Whole ticks serve as the timestamps that updateState stores.
        long tick = (long) Math.floor(gameTime);

        Set<UUID> alive = new HashSet<>();
        for (SageEntity sage : trackedBosses) {
            alive.add(sage.m_20148_());
            ClientState state = STATES.get(sage.m_20148_());
            // A new entity object under the same UUID gets a fresh state, which restarts its
            // reveal.
            if (state == null || state.source != sage) {
                state = new ClientState(sage);
                STATES.put(sage.m_20148_(), state);
            }
            updateState(state, sage, tick);
        }
        // Out-of-range entries are dropped at once, except a DEFEATED one, which stays until its
        // fade has run out.
        STATES.entrySet().removeIf(entry ->
                !alive.contains(entry.getKey())
                        && (entry.getValue().phase != SagePhase.DEFEATED || gameTime - entry.getValue().phaseStartedAt >= RETIRE_TICKS)
        );

        // A boss in range always wins; otherwise a retiring defeated bar, the one with the lowest
        // m_19879_, is shown so it can finish fading.
        ClientState state = trackedBosses.isEmpty()
                ? STATES.values().stream()
                        .filter(value -> value.phase == SagePhase.DEFEATED)
                        .min(Comparator.comparingInt(value -> value.source.m_19879_()))
                        .orElse(null)
                : STATES.get(trackedBosses.get(0).m_20148_());
        if (state == null || (state.phase == SagePhase.DEFEATED && gameTime - state.phaseStartedAt >= RETIRE_TICKS)) {
            SageHudNameplate.release();
            vanillaBossBarBottom = 12;
            return;
        }

        float progress = Mth.m_14036_(state.targetProgress, 0.0F, 1.0F);
        int x = (screenWidth - FRAME_WIDTH) / 2;
        int y = frameY();
        // The reveal uses the eased curve; change and phase-out use the linear fraction.
        float revealT = easedAge(gameTime, state.revealStartedAt, REVEAL_TICKS);
        float changeT = age(gameTime, state.changeStartedAt, CHANGE_TICKS);
        boolean phaseOut = state.phase == SagePhase.TRANSITION || state.phase == SagePhase.DEFEATED;
        float phaseOutT = phaseOut ? age(gameTime, state.phaseStartedAt, RETIRE_TICKS) : 0.0F;
        // Seconds that wrap every 72,000 ticks (3,600 seconds), keeping the float small for shader
        // animation.
        float materialTime = (float) ((gameTime % 72_000.0D) / 20.0D);
        // Only phase one flashes: 1 right after a hit, falling to 0 over FLASH_TICKS.
        float flash = state.phase == SagePhase.PHASE_ONE
                ? (1.0F - easedAge(gameTime, state.damageStartedAt, FLASH_TICKS))
                : 0.0F;
        // A castProgress of -1 tells the backdrop that no cast is running.
        float castProgress = -1.0F;
        float castPeriod = 0.0F;
        long castStart = state.source.actionStartGameTime();
        long impact = state.source.castReleaseGameTime();
        // Example: castStart 100, impact 140, gameTime 110 gives castProgress 0.25 and castPeriod
        // 2.0 seconds.
        if (state.phase == SagePhase.PHASE_ONE
                && state.source.currentSpell() != SageSpellId.NONE
                && impact > castStart
                && gameTime >= castStart
                && gameTime < impact) {
            castProgress = (float) ((gameTime - castStart) / (impact - castStart));
            castPeriod = (impact - castStart) / 20.0F;
        }

        boolean oldDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        graphics.m_280262_();
        // Restore the depth test state seen before the flush.
        if (oldDepthTest) RenderSystem.enableDepthTest();
        else RenderSystem.disableDepthTest();
        // A copy is kept so the finally block can restore these values.
        float[] shaderColor = RenderSystem.getShaderColor().clone();
        int[] shaderTextures = {
                RenderSystem.getShaderTexture(0),
                RenderSystem.getShaderTexture(1),
                RenderSystem.getShaderTexture(2)
        };
        // Paired with the m_85849_ call in the finally block.
        graphics.m_280168_().m_85836_();
        // The resource is closed before the finally block below runs.
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The backdrop fades in with revealT and, during TRANSITION, fades out as 1 -
            // phaseOutT.
            if (state.phase == SagePhase.PHASE_ONE || (state.phase == SagePhase.TRANSITION && phaseOutT < 1.0F)) {
                // Centred on the frame.
                SageHudMaterial.backdrop(graphics, x + 110, y + 15,
                        phaseOut ? 1.0F - phaseOutT : revealT,
                        materialTime, castProgress, castPeriod);
            }
            // Phase two and defeated use a 44-pixel frame raised 6 pixels, so it ends at y + 38
            // rather than y + 31.
            boolean sageFour = state.phase == SagePhase.PHASE_TWO_PLACEHOLDER
                    || state.phase == SagePhase.DEFEATED;
            int frameDrawY = y + (sageFour ? -6 : 0);
            int frameDrawHeight = sageFour ? 44 : FRAME_HEIGHT;
            if (!phaseOut) {
                // A false return from the material renderer selects the texture fallback below.
                if (!SageHudMaterial.draw(graphics, x, y, progress, revealT, state.changeFrom, changeT,
                        materialTime, state.phase == SagePhase.PHASE_TWO_PLACEHOLDER, flash)) {
                    drawStaticFill(graphics, x, y, progress, revealT,
                            state.phase == SagePhase.PHASE_TWO_PLACEHOLDER);
                    // Reveal the frame outward from its centre.
                    int visibleHalf = Mth.m_14167_(FRAME_WIDTH * revealT * 0.5F);
                    // With revealT 0.5, 55 pixels on each side of the centre are visible.
                    graphics.m_280588_(x + FRAME_WIDTH / 2 - visibleHalf, frameDrawY,
                            x + FRAME_WIDTH / 2 + visibleHalf, frameDrawY + frameDrawHeight);
                    try {
                        // At full flash, green drops by 30 percent, tinting the frame towards
                        // magenta.
                        RenderSystem.setShaderColor(1.0F, 1.0F - flash * 0.30F, 1.0F, revealT);
                        graphics.m_280163_(state.phase == SagePhase.PHASE_TWO_PLACEHOLDER
                                ? PHASE_TWO_FRAME : FRAME, x, frameDrawY, 0, 0,
                                FRAME_WIDTH, frameDrawHeight, FRAME_WIDTH, frameDrawHeight);
                    } finally {
                        // Paired with the m_280588_ call above, so the clip ends even if drawing
                        // throws.
                        graphics.m_280618_();
                    }
                }
            } else if (phaseOutT < 1.0F) {
                if (!SageHudMaterial.glass(graphics, x, y, phaseOutT, materialTime, screenHeight,
                        state.phase == SagePhase.DEFEATED)) {
                    // Fallback fade: the frame's alpha falls linearly from 1 to 0 over
                    // RETIRE_TICKS.
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F - phaseOutT);
                    // DEFEATED fades the phase-two frame and TRANSITION fades the phase-one frame.
                    graphics.m_280163_(state.phase == SagePhase.DEFEATED
                            ? PHASE_TWO_FRAME : FRAME, x, frameDrawY, 0, 0,
                            FRAME_WIDTH, frameDrawHeight, FRAME_WIDTH, frameDrawHeight);
                }
            }
            // Reset so the title is not drawn with the frame's tint or alpha.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

            Component title = Component.m_237115_("entity.goeticlegacy.sage")
                    .m_130938_(style -> style.m_131136_(true));
            // DEFEATED fades the title out; the other phases fade it in with the reveal.
            int titleAlpha = Mth.m_14167_(255.0F * (state.phase == SagePhase.DEFEATED
                    ? (1.0F - phaseOutT) : revealT));
            if (phaseOut) {
                // The nameplate helper draws the title at offsets relative to its own surface, so
                // x is 0 there.
                if (phaseOutT < 1.0F
                        && !SageHudNameplate.draw(graphics, x, y, phaseOutT, materialTime,
                                screenHeight, textGraphics ->
                                        drawNameplate(textGraphics, minecraft, title, 0,
                                                FRAME_HEIGHT - 22, screenWidth, 0xFF))) {
                    // Fall back to plain fading text when the nameplate effect cannot be drawn.
                    drawNameplate(graphics, minecraft, title, x, y, screenWidth,
                            Mth.m_14167_(255.0F * (1.0F - phaseOutT)));
                } else if (phaseOutT >= 1.0F) {
                    // Frees the nameplate once the fade is complete.
                    SageHudNameplate.release();
                }
            } else if (titleAlpha > 3) {
                // Frees any leftover nameplate from an earlier phase-out before the plain title is
                // drawn.
                SageHudNameplate.release();
                drawNameplate(graphics, minecraft, title, x, y, screenWidth, titleAlpha);
            }

            if (state.phase == SagePhase.PHASE_ONE || (state.phase == SagePhase.TRANSITION && phaseOutT < 1.0F)) {
                // Drawn after the title so the staff sits on top of it.
                SageHudStaff.draw(graphics, x + FRAME_WIDTH / 2, y + FRAME_HEIGHT / 2,
                        materialTime, phaseOut ? 1.0F : revealT, phaseOut ? phaseOutT : -1.0F);
            } else if (state.phase == SagePhase.PHASE_TWO_PLACEHOLDER
                    || (state.phase == SagePhase.DEFEATED && phaseOutT < 1.0F)) {
                SageHudStaff.drawPhaseTwo(graphics, x + FRAME_WIDTH / 2, y + FRAME_HEIGHT / 2,
                        materialTime, phaseOut ? 1.0F : revealT, phaseOut ? phaseOutT : -1.0F);
            }
            // Flushes queued draws before the finally block restores color and textures.
            graphics.m_280262_();
        } finally {
            RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
            for (int unit = 0; unit < shaderTextures.length; ++unit) {
                RenderSystem.setShaderTexture(unit, shaderTextures[unit]);
            }
            graphics.m_280168_().m_85849_();
            // Reset so a stale boss bar stack cannot keep pushing the Sage frame downward.
            vanillaBossBarBottom = 12;
        }
    }

    /**
     * Draws the title centred over the frame, 9 pixels above y, with alpha in the top byte of the
     * colour.
     */
    private static void drawNameplate(GuiGraphics graphics, Minecraft minecraft, Component title,
            int x, int y, int screenWidth, int alpha) {
        int textWidth = minecraft.f_91062_.m_92852_(title);
        // The scale only ever shrinks: a 240-pixel title on a wide screen fits 192 pixels (220 -
        // 28), so the scale is 0.8.
        float scale = Math.min(1.0F, Math.max(1, Math.min(FRAME_WIDTH - 28, screenWidth - 16))
                / (float) Math.max(1, textWidth));
        int scaledWidth = Mth.m_14167_(textWidth * scale);
        int centreX = x + FRAME_WIDTH / 2;
        float titleY = y - 9.0F;
        graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_252880_(centreX - scaledWidth / 2.0F, titleY, 0.0F);
            graphics.m_280168_().m_85841_(scale, scale, 1.0F);
            graphics.m_280614_(minecraft.f_91062_, title, 0, 0,
                    (alpha << 24) | 0x00F1DA_FF, true);
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * On the first call, the state is seeded without animation; on later calls, events, phase
     * moves and progress changes start the matching timers.
     */
    private static void updateState(ClientState state, SageEntity sage, long tick) {
        SagePhase phase = sage.currentPhase();
        // Only the latest event id is read, even if the sequence advanced by more than one since
        // the last frame.
        if (state.lastSequence >= 0 && sage.eventSequence() > state.lastSequence) {
            SageEvent event = decodeEvent(sage.lastEventId());
            if (event == SageEvent.PHASE_TRANSITION_START) {
                // Transition events raise the floor before the entity's own phase reports the
                // change.
                state.phaseFloor = higherPhase(state.phaseFloor, SagePhase.TRANSITION);
            } else if (event == SageEvent.PHASE_TRANSITION_END) {
                state.phaseFloor = higherPhase(state.phaseFloor, SagePhase.PHASE_TWO_PLACEHOLDER);
            } else if (event == SageEvent.HURT && state.phase == SagePhase.PHASE_ONE) {
                state.damageStartedAt = tick;
            }
        }
        // The displayed phase never moves backwards.
        state.phaseFloor = higherPhase(state.phaseFloor, phase);
        phase = state.phaseFloor;
        float raw = switch (phase) {
            case PHASE_ONE -> sage.phaseOneProgress();
            case PHASE_TWO_PLACEHOLDER -> {
                // The maximum is floored at 0.01 to avoid dividing by zero; health 30 of 120 gives
                // 0.25.
                float max = Math.max(0.01F, sage.phaseTwoMaxHealth());
                yield Mth.m_14036_(sage.phaseTwoHealth() / max, 0.0F, 1.0F);
            }
            case TRANSITION, DEFEATED ->
                0.0F;
        };
        raw = Mth.m_14036_(raw, 0.0F, 1.0F);
        // First sight: the change and damage timers are set one full duration in the past, so age
        // returns 1 and neither a change animation nor a flash plays.
        if (state.lastSequence < 0) {
            state.lastSequence = sage.eventSequence();
            state.phase = phase;
            state.targetProgress = raw;
            state.changeFrom = raw;
            state.changeStartedAt = tick - (long) CHANGE_TICKS;
            state.damageStartedAt = tick - (long) FLASH_TICKS;
            state.phaseStartedAt = tick;
            state.revealStartedAt = tick;
            state.cue = phase == SagePhase.PHASE_ONE
                    ? AnimationCue.STAFF_AMETHYST_EXPAND_FADE_IN
                    : (phase == SagePhase.PHASE_TWO_PLACEHOLDER
                            ? AnimationCue.PHASE_TWO_REPLACE
                            : AnimationCue.NONE);
            if (phase == SagePhase.TRANSITION || phase == SagePhase.DEFEATED) {
                // A bossbar first received during these collapse windows is already retired.
                state.phaseStartedAt = tick - (long) RETIRE_TICKS;
            }
            return;
        }

        // The event sequence counter never moves backwards.
        state.lastSequence = Math.max(state.lastSequence, sage.eventSequence());

        boolean phaseChanged = phase != state.phase;
        // A phase change restarts the reveal and the phase timer and cancels any pending change or
        // flash.
        if (phaseChanged) {
            if (phase == SagePhase.TRANSITION || phase == SagePhase.DEFEATED) {
                state.cue = AnimationCue.FRAGMENT_FADE_OUT;
            } else if (phase == SagePhase.PHASE_TWO_PLACEHOLDER) {
                state.cue = AnimationCue.PHASE_TWO_REPLACE;
            }
            state.phase = phase;
            state.phaseStartedAt = tick;
            state.revealStartedAt = tick;
            state.changeFrom = raw;
            state.changeStartedAt = tick - (long) CHANGE_TICKS;
            state.damageStartedAt = tick - (long) FLASH_TICKS;
        }
        // The 0.0001 margin ignores float noise. If a drop is still animating, the higher starting
        // point is kept: 0.8 to 0.7 at tick 100, then 0.6 at tick 104, animates from 0.8.
        if (!phaseChanged && raw < state.targetProgress - 0.0001F) {
            state.damageStartedAt = tick;
            state.changeFrom = tick - state.changeStartedAt < CHANGE_TICKS
                    && state.cue == AnimationCue.DAMAGE_DROP
                    ? Math.max(state.changeFrom, state.targetProgress)
                    : state.targetProgress;
            state.changeStartedAt = tick;
            state.cue = AnimationCue.DAMAGE_DROP;
        } else if (!phaseChanged && raw > state.targetProgress + 0.0001F) {
            // Mirrors the damage case for rises, keeping the lower starting point while a rise is
            // still running.
            state.changeFrom = tick - state.changeStartedAt < CHANGE_TICKS
                    && state.cue == AnimationCue.HEAL_RISE
                    ? Math.min(state.changeFrom, state.targetProgress)
                    : state.targetProgress;
            state.changeStartedAt = tick;
            state.cue = AnimationCue.HEAL_RISE;
        }
        state.targetProgress = raw;
    }

    /**
     * Compares id() values; on a tie, the first argument is returned.
     */
    private static SagePhase higherPhase(SagePhase first, SagePhase second) {
        return first.id() >= second.id() ? first : second;
    }

    /**
     * Example: started at 100, gameTime 105, duration 10 gives 0.5; the result is passed through
     * m_14036_ with bounds 0 and 1.
     */
    private static float age(double gameTime, long startedAt, float duration) {
        return Mth.m_14036_((float) ((gameTime - startedAt) / duration), 0.0F, 1.0F);
    }

    /**
     * Smoothstep, 3t² - 2t³: 0.5 stays 0.5 and 0.25 becomes 0.15625.
     */
    private static float easedAge(double gameTime, long startedAt, float duration) {
        float raw = age(gameTime, startedAt, duration);
        return raw * raw * (3.0F - 2.0F * raw);
    }

    /**
     * Draws the mask darkened across the revealed width, then draws it again in the fill colour,
     * clipped to the progress width.
     */
    private static void drawStaticFill(GuiGraphics graphics, int x, int y, float progress,
            float reveal, boolean sageFour) {
        int frameDrawHeight = sageFour ? 44 : FRAME_HEIGHT;
        int frameDrawY = y + (sageFour ? -6 : 0);
        int visibleHalf = Mth.m_14167_(FRAME_WIDTH * reveal * 0.5F);
        graphics.m_280588_(x + FRAME_WIDTH / 2 - visibleHalf, frameDrawY,
                x + FRAME_WIDTH / 2 + visibleHalf, frameDrawY + frameDrawHeight);
        try {
            RenderSystem.setShaderColor(0.065F, 0.026F, 0.130F, 1.0F);
            ResourceLocation mask = sageFour ? PHASE_TWO_FILL_MASK : FILL_MASK;
            graphics.m_280163_(mask, x, frameDrawY, 0, 0, FRAME_WIDTH,
                    frameDrawHeight, FRAME_WIDTH, frameDrawHeight);
            int maskX = sageFour ? 12 : FILL_X;
            int maskWidth = sageFour ? 195 : FILL_WIDTH;
            // Phase one at progress 0.5: fillRight = 13 + 97 = 110.
            int fillRight = maskX + Mth.m_14167_(progress * maskWidth);
            // A fill that rounds to zero width is skipped.
            if (fillRight > maskX) {
                // Phase two fills pink and phase one fills violet; the channels are unpacked from
                // the ARGB value below.
                int color = sageFour ? 0xFFE38BC7 : 0xFF9A55E8;
                RenderSystem.setShaderColor(((color >> 16) & 0xFF) / 255.0F,
                        ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, 1.0F);
                graphics.m_280588_(x + maskX, frameDrawY, x + fillRight, frameDrawY + frameDrawHeight);
                try {
                    graphics.m_280163_(mask, x, frameDrawY, 0, 0, FRAME_WIDTH,
                            frameDrawHeight, FRAME_WIDTH, frameDrawHeight);
                } finally {
                    graphics.m_280618_();
                }
            }
        } finally {
            // Ends the reveal clip and resets the colour even if drawing throws.
            graphics.m_280618_();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Without other bars, the frame sits at 18; with a stack ending at 31, it sits at 55.
     */
    static int frameY() {
        return vanillaBossBarBottom > 12 ? vanillaBossBarBottom + 24 : 18;
    }

    /**
     * Wire ids are one-based and unsigned: byte 1 maps to the first constant, while 0 and
     * out-of-range values give null.
     */
    private static SageEvent decodeEvent(byte wireId) {
        int index = Byte.toUnsignedInt(wireId) - 1;
        SageEvent[] values = SageEvent.values();
        return index >= 0 && index < values.length ? values[index] : null;
    }

    /**
     * Clears only when no level is loaded; other reasons for hiding the HUD keep the tracked
     * states.
     */
    private static void clearIfNoLevel(Object level) {
        if (level == null) {
            SageHudNameplate.release();
            STATES.clear();
            observedLevel = null;
            lastVisualTime = 0.0D;
        }
    }

    /**
     * Clears all shared static state so nothing carries over to the next connection.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        SageHudNameplate.release();
        STATES.clear();
        observedLevel = null;
        lastVisualTime = 0.0D;
        vanillaBossBarBottom = 12;
    }

    /**
     * Highest priority with receiveCanceled, so the Sage bar is hidden whatever other handlers do.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void hideVanillaSageBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        if (isSageBossEvent(event.getBossEvent())) {
            event.setCanceled(true);
            // Reserve no height for the hidden vanilla bar.
            event.setIncrement(0);
        }
    }

    /**
     * Records the lowest edge of every other boss bar so the Sage frame can be placed below them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void observeBossBarStack(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // A negative increment counts as 0, so it cannot pull the recorded edge upward.
        if (!isSageBossEvent(event.getBossEvent())) {
            vanillaBossBarBottom = Math.max(vanillaBossBarBottom,
                    event.getY() + Math.max(0, event.getIncrement()));
        }
    }

    /** Each vanilla pass rebuilds the whole stack; never reuse the prior frame's maximum. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void beginVanillaBossOverlay(RenderGuiOverlayEvent.Pre event) {
        // Resets only for the boss-bar overlay, not for other overlays.
        if (event.getOverlay() == VanillaGuiOverlay.BOSS_EVENT_PROGRESS.type()) {
            vanillaBossBarBottom = 12;
        }
    }

    /**
     * Within this class, only DAMAGE_DROP and HEAL_RISE are read back, to decide whether a new
     * change continues from the earlier start value.
     */
    public enum AnimationCue {
        NONE,
        STAFF_AMETHYST_EXPAND_FADE_IN,
        FRAGMENT_FADE_OUT,
        DAMAGE_DROP,
        HEAL_RISE,
        PHASE_TWO_REPLACE
    }

    /**
     * Per-boss animation state, with every timestamp in whole ticks.
     */
    private static final class ClientState {
        private final UUID uuid;
        private final SageEntity source;
        /**
         * -1 marks a state that updateState has not seeded yet.
         */
        private int lastSequence = -1;
        private SagePhase phase = SagePhase.PHASE_ONE;
        /**
         * The highest phase seen so far; the displayed phase never drops below it.
         */
        private SagePhase phaseFloor = SagePhase.PHASE_ONE;
        private float targetProgress;
        private float changeFrom;
        private long changeStartedAt;
        private long damageStartedAt;
        private long phaseStartedAt;
        private long revealStartedAt;
        private AnimationCue cue = AnimationCue.NONE;

        private ClientState(SageEntity source) {
            this.uuid = source.m_20148_();
            this.source = source;
        }
    }
}

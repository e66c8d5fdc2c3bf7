/*
 * Shows the staff's settings buttons for interaction mode, block check, speed and effects, plus an
 * observe button and an archive button. Nothing is stored on the screen itself: every frame reads
 * the current values through StaffPreferences.value (fields 0 to 3), so a label changes only once
 * that source changes. Each click builds a PacketSetBlueprintAction that sends one new value
 * together with the current others. m_7856_ computes every rectangle, and the render and click
 * methods then use the same rectangles under the same visibility conditions. m_7379_ goes back to
 * the screen that opened this one.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestBlueprintArchive;
import com.renvivel.goeticlegacy.network.prefab.PacketSetBlueprintAction;
import com.renvivel.goeticlegacy.network.prefab.PacketSetPrefabObservation;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Settings screen for the Void-shaping Staff. Contains: Interaction Mode, Block Check, Speed, Effects, Observe, Archive.
 */
public class VoidShapingStaffSettingsScreen extends Screen {

    // ================================================================
    // TEXTURES / DIMENSIONS
    // ================================================================
    private static final ResourceLocation BG =
        ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/gui/voidshaping_staff_gui_settings.png");
    /**
     * This is the same sprite sheet VoidShapingStaffScreen uses for its button.
     */
    private static final ResourceLocation SLIDER_TEX =
        ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/gui/voidshaping_staff_gui_slider.png");

    /**
     * The panel size, which m_7856_ centres inside f_96543_ by f_96544_.
     */
    private static final int IMG_W = 176;
    private static final int IMG_H = 166;
    private static final int BTN_H = 16;
    private static final int BTN_W = 100;

    private int leftPos;
    private int topPos;

    /**
     * m_7379_ restores this screen.
     */
    private final Screen parent;
    /**
     * When this is set, hasStaff is true even if the player holds no staff.
     */
    private final boolean constructionContext;  // true when opened from ConstructionScreen

    // Button layout
    private int blockCheckSubtitleY;
    /**
     * Absolute coordinates, valid only after m_7856_.
     */
    private int btnBlockCheckX;
    private int btnBlockCheckY;

    private int interactionSubtitleY;
    private int btnInteractionX;
    private int btnInteractionY;

    private int speedSubtitleY;
    private int btnSpeedX;
    private int btnSpeedY;

    private int effectsSubtitleY;
    private int btnEffectsX;
    private int btnEffectsY;

    // Observe button
    private int btnObserveX;
    private int btnObserveY;

    // Archive button
    private int btnArchiveX;
    private int btnArchiveY;

    // Spacing constants
    private static final int SUBTITLE_TO_BTN     = 12;
    private static final int BTN_TO_NEXT_SUBTITLE = 3;

    public VoidShapingStaffSettingsScreen(Screen parent) {
        super(Component.m_237115_("gui.goeticlegacy.prefab_tool.settings"));
        this.parent = parent;
        this.constructionContext = parent instanceof ConstructionScreen;
    }

    // ================================================================
    // STAFF HELPERS
    // ================================================================

    private ItemStack getStaff() {
        // Falls back to ItemStack.f_41583_ when there is no f_96541_ or no client player.
        if (f_96541_ == null || f_96541_.f_91074_ == null) return ItemStack.f_41583_;
        ItemStack main = f_96541_.f_91074_.m_21205_();
        if (main.m_41720_() instanceof VoidShapingStaff) return main;
        // This stack is returned without checking what item it holds.
        return f_96541_.f_91074_.m_21206_();
    }

    private boolean isMainHand() {
        // This boolean goes into every PacketSetBlueprintAction sent from this screen.
        return f_96541_ != null && f_96541_.f_91074_ != null
            && f_96541_.f_91074_.m_21205_().m_41720_() instanceof VoidShapingStaff;
    }

    /** True when opened from ConstructionScreen or when the player holds a Void-shaping Staff. */
    private boolean hasStaff() {
        return constructionContext || getStaff().m_41720_() instanceof VoidShapingStaff;
    }

    /**
     * The three overloads send progressively longer packets; the shorter ones leave the trailing
     * fields out rather than sending current values.
     */
    private void syncToServer(byte action, byte preset, byte speed) {
        ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(action, isMainHand(), preset, speed));
    }

    private void syncToServer(byte action, byte preset, byte speed, byte blockCheck) {
        ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(action, isMainHand(), preset, speed, blockCheck));
    }

    private void syncToServer(byte action, byte preset, byte speed, byte blockCheck, byte effectsEnabled) {
        ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(action, isMainHand(), preset, speed, blockCheck, effectsEnabled));
    }

    private static String getBlockCheckTransKey(byte val) {
        // Only 1, 2 and 3 get their own keys; 0 and any other value read as none.
        return switch (val) {
            case 1  -> "gui.goeticlegacy.prefab_tool.block_check_enabled";
            case 2  -> "gui.goeticlegacy.prefab_tool.block_check_clear";
            case 3  -> "gui.goeticlegacy.prefab_tool.block_check_clear_interior";
            default -> "gui.goeticlegacy.prefab_tool.block_check_none";
        };
    }

    /**
     * Returns 0 when there is no player, so every toggle then starts from 0.
     */
    private int pref(int field) {
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? StaffPreferences.value(f_96541_.f_91074_, field)
                : 0;
    }

    private void toggleBlockCheck() {
        ItemStack staff = getStaff();
        // This only flips between 0 and 1: 0 becomes 1, and 1, 2 or 3 all become 0.
        byte newVal = pref(1) == 0
            ? (byte) 1 : (byte) 0;
        syncToServer(StaffState.getBlueprintAction(staff),
            StaffState.getPlacementPreset(staff),
            (byte) pref(2),
            newVal);
    }

    private static String getSpeedTransKey(byte speed) {
        // A value of 1, or anything outside 0 to 5, shows the 1x label.
        return switch (speed) {
            case 0  -> "gui.goeticlegacy.prefab_tool.speed_0_5x";
            case 2  -> "gui.goeticlegacy.prefab_tool.speed_1_5x";
            case 3  -> "gui.goeticlegacy.prefab_tool.speed_3x";
            case 4  -> "gui.goeticlegacy.prefab_tool.speed_6x";
            case 5  -> "gui.goeticlegacy.prefab_tool.speed_10x";
            default -> "gui.goeticlegacy.prefab_tool.speed_1x";
        };
    }

    private void toggleSpeed() {
        ItemStack staff = getStaff();
        // Cycle through speeds: 0.5x -> 1x -> 1.5x -> 3x -> 6x -> 10x -> 0.5x
        byte newSpeed = (byte) ((pref(2) + 1) % 6);
        // Uses the three-value overload, so block check and effects are not included in this
        // packet.
        syncToServer(StaffState.getBlueprintAction(staff),
            StaffState.getPlacementPreset(staff),
            newSpeed);
    }

    private static String getEffectsTransKey(boolean enabled) {
        return enabled ? "gui.goeticlegacy.prefab_tool.effects_on" : "gui.goeticlegacy.prefab_tool.effects_off";
    }

    private void toggleEffects() {
        ItemStack staff = getStaff();
        // 1 becomes 0, and any other value becomes 1.
        byte enabled = pref(3) == 1 ? (byte) 0 : (byte) 1;
        syncToServer(StaffState.getBlueprintAction(staff),
            StaffState.getPlacementPreset(staff),
            (byte) pref(2),
            (byte) pref(1),
            enabled);
    }

    private static String getInteractionTransKey(byte mode) {
        // Only 1 is classic; every other value shows as modern.
        return mode == 1
            ? "gui.goeticlegacy.prefab_tool.interaction_classic"
            : "gui.goeticlegacy.prefab_tool.interaction_modern";
    }

    private void toggleInteractionMode() {
        ItemStack staff = getStaff();
        // 1 becomes 0, and any other value becomes 1.
        byte mode = pref(0) == 1
            ? (byte) 0 : (byte) 1;
        // Builds the full seven-field packet directly so the new mode travels with the current
        // speed, block check and effects values.
        ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(
            StaffState.getBlueprintAction(staff),
            isMainHand(),
            StaffState.getPlacementPreset(staff),
            (byte) pref(2),
            (byte) pref(1),
            (byte) pref(3),
            mode));
    }

    // ================================================================
    // INIT
    // ================================================================

    @Override
    protected void m_7856_() {
        // For example, an f_96543_ of 400 gives (400 - 176) / 2 = 112.
        leftPos = (this.f_96543_  - IMG_W) / 2;
        topPos  = (this.f_96544_ - IMG_H) / 2;
        // The horizontal centre of the panel; every button starts at cx - 50, which is leftPos +
        // 38.
        int cx  = leftPos + IMG_W / 2;
        int thisY = topPos + 21;  // starting y position for first section
            
        // Interaction Mode section (first section)
        btnInteractionY     = thisY;
        // The first section is anchored on its button, so its subtitle sits above it at topPos +
        // 9.
        interactionSubtitleY = btnInteractionY - SUBTITLE_TO_BTN;
        btnInteractionX     = cx - BTN_W / 2;

        thisY = btnInteractionY + BTN_H + BTN_TO_NEXT_SUBTITLE;
            
        // Block Check section
        blockCheckSubtitleY = thisY;
        // Later sections are anchored on their subtitle: block check is at topPos + 40 with its
        // button at + 52, speed at + 71 / + 83, and effects at + 102 / + 114.
        btnBlockCheckY      = blockCheckSubtitleY + SUBTITLE_TO_BTN;
        btnBlockCheckX      = cx - BTN_W / 2;

        thisY = btnBlockCheckY + BTN_H + BTN_TO_NEXT_SUBTITLE;
            
        // Speed section
        speedSubtitleY = thisY;
        btnSpeedX      = cx - BTN_W / 2;
        btnSpeedY      = speedSubtitleY + SUBTITLE_TO_BTN;

        thisY = btnSpeedY + BTN_H + BTN_TO_NEXT_SUBTITLE;
            
        // Effects section
        effectsSubtitleY = thisY;
        btnEffectsX      = cx - BTN_W / 2;
        btnEffectsY      = effectsSubtitleY + SUBTITLE_TO_BTN;

        // Observe button (setting without title)
        btnObserveX = cx - BTN_W / 2;
        // This is measured from the bottom of f_96544_, not from the panel.
        btnObserveY = this.f_96544_ - BTN_H - 7;

        // Archive button
        btnArchiveX = cx - BTN_W / 2;
        // A fixed offset inside the panel, below the effects button.
        btnArchiveY = topPos + 141;
    }

    private void renderSlider(GuiGraphics graphics, int x, int y, int w, boolean active, boolean hover) {
        // Every call in this screen passes active as true, so the v = 20 frame is drawn and the
        // hover argument has no visible effect there.
        if (active) {
            // Active state - sprite at v = 20
            graphics.m_280260_(SLIDER_TEX, x, y, w, BTN_H, 4, 184, 20, 0, 20);
        } else {
            // Inactive state - sprite at v = 0
            graphics.m_280260_(SLIDER_TEX, x, y, w, BTN_H, 4, 184, 20, 0, 0);
            // Slight lighter overlay when hovering
            if (hover) {
                // 0x33FFFFFF is white with an alpha of 0x33.
                graphics.m_280509_(x, y, x + w, y + BTN_H, 0x33FFFFFF);
            }
        }
    }

    private void drawCenteredBtnText(GuiGraphics graphics, Component text, int bx, int by, int bw, int color) {
        // Centres the text: a 100-wide button with a 40-wide label puts the text at bx + 30.
        int tw = this.f_96547_.m_92852_(text);
        graphics.m_280614_(this.f_96547_, text,
                bx + (bw - tw) / 2,
                by + (BTN_H - f_96547_.f_92710_) / 2 + 1,
                color, false);
    }

    // ================================================================
    // RENDER
    // ================================================================

    @Override
    public void m_88315_(GuiGraphics graphics, int mx, int my, float partialTick) {
        this.m_280273_(graphics);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // The panel is drawn first, so all subtitles and buttons appear on top of it.
        graphics.m_280218_(BG, leftPos, topPos, 0, 0, IMG_W, IMG_H);

        int subtitleColor = 0x909090;

        // ── INTERACTION MODE ──────────────────────────────────────────
        if (hasStaff()) {
            Component interactionSubtitle = Component.m_237115_(
                "gui.goeticlegacy.prefab_tool.interaction_subtitle").m_130940_(ChatFormatting.GRAY);
            int interactionSubtitleWidth = f_96547_.m_92852_(interactionSubtitle);
            graphics.m_280614_(f_96547_, interactionSubtitle, leftPos + (IMG_W - interactionSubtitleWidth) / 2, interactionSubtitleY, subtitleColor, false);

            byte interactionMode = (byte) pref(0);
            boolean hoverInteraction = isHover(mx, my, btnInteractionX, btnInteractionY, BTN_W, BTN_H);
            // The colour for mode 0 matches the modern label and the other colour matches classic,
            // in line with getInteractionTransKey.
            renderSlider(graphics, btnInteractionX, btnInteractionY, BTN_W, true, hoverInteraction);
            drawCenteredBtnText(graphics, 
                Component.m_237115_(getInteractionTransKey(interactionMode))
                    .m_130940_(interactionMode == 0 ? ChatFormatting.AQUA : ChatFormatting.GOLD),
                btnInteractionX, btnInteractionY, BTN_W, 0xFFFFFF);

            // ── BLOCK CHECK ───────────────────────────────────────────────
            Component blockCheckSubtitle = Component.m_237115_(
                "gui.goeticlegacy.prefab_tool.block_check_subtitle").m_130940_(ChatFormatting.GRAY);
            int blockCheckSubtitleWidth = f_96547_.m_92852_(blockCheckSubtitle);
            graphics.m_280614_(f_96547_, blockCheckSubtitle, leftPos + (IMG_W - blockCheckSubtitleWidth) / 2, blockCheckSubtitleY, subtitleColor, false);

            byte blockCheck = (byte) pref(1);
            boolean hoverBlockCheck = isHover(mx, my, btnBlockCheckX, btnBlockCheckY, BTN_W, BTN_H);
            renderSlider(graphics, btnBlockCheckX, btnBlockCheckY, BTN_W, true, hoverBlockCheck);
            // Each of the four block-check values gets its own colour; anything else falls back to
            // gray.
            ChatFormatting bcColor = blockCheck == 1 ? ChatFormatting.AQUA :
                                     blockCheck == 2 ? ChatFormatting.RED :
                                     blockCheck == 3 ? ChatFormatting.GREEN :
                                     ChatFormatting.GRAY;
            Component blockCheckText = Component.m_237115_(getBlockCheckTransKey(blockCheck)).m_130940_(bcColor);
            drawCenteredBtnText(graphics, blockCheckText, btnBlockCheckX, btnBlockCheckY, BTN_W, 0xFFFFFF);

            // ── SPEED ─────────────────────────────────────────────────────
            Component speedSubtitle = Component.m_237115_(
                "gui.goeticlegacy.prefab_tool.speed_subtitle").m_130940_(ChatFormatting.GRAY);
            int speedSubtitleWidth = f_96547_.m_92852_(speedSubtitle);
            graphics.m_280614_(f_96547_, speedSubtitle, leftPos + (IMG_W - speedSubtitleWidth) / 2, speedSubtitleY, subtitleColor, false);

            byte speed = (byte) pref(2);
            boolean hoverSpeed = isHover(mx, my, btnSpeedX, btnSpeedY, BTN_W, BTN_H);
            renderSlider(graphics, btnSpeedX, btnSpeedY, BTN_W, true, hoverSpeed);
            Component speedText = Component.m_237115_(getSpeedTransKey(speed)).m_130940_(ChatFormatting.AQUA);
            drawCenteredBtnText(graphics, speedText, btnSpeedX, btnSpeedY, BTN_W, 0xFFFFFF);

            // ── EFFECTS ───────────────────────────────────────────────────
            Component effectsSubtitle = Component.m_237115_(
                "gui.goeticlegacy.prefab_tool.effects_subtitle").m_130940_(ChatFormatting.GRAY);
            int effectsSubtitleWidth = f_96547_.m_92852_(effectsSubtitle);
            graphics.m_280614_(f_96547_, effectsSubtitle, leftPos + (IMG_W - effectsSubtitleWidth) / 2, effectsSubtitleY, subtitleColor, false);

            boolean effectsEnabled = pref(3) == 1;
            boolean hoverEffects = isHover(mx, my, btnEffectsX, btnEffectsY, BTN_W, BTN_H);
            renderSlider(graphics, btnEffectsX, btnEffectsY, BTN_W, true, hoverEffects);
            ChatFormatting efColor = effectsEnabled ? ChatFormatting.GREEN : ChatFormatting.GRAY;
            Component effectsText = Component.m_237115_(getEffectsTransKey(effectsEnabled)).m_130940_(efColor);
            drawCenteredBtnText(graphics, effectsText, btnEffectsX, btnEffectsY, BTN_W, 0xFFFFFF);
        }

        // Observe button (only visible while a prefab session is active)
        if (PrefabInteractionClient.active()) {
            boolean hoverObserve = isHover(mx, my, btnObserveX, btnObserveY, BTN_W, BTN_H);
            renderSlider(graphics, btnObserveX, btnObserveY, BTN_W, true, hoverObserve);
            // The label offers the opposite of the current state.
            boolean observing = PrefabInteractionClient.observing();
            drawCenteredBtnText(graphics,
                    Component.m_237115_(observing
                        ? "gui.goeticlegacy.prefab_tool.exit_observe"
                        : "gui.goeticlegacy.prefab_tool.observe"),
                    btnObserveX, btnObserveY, BTN_W, 0xFFFFFF);
        }

        // Archive button
        boolean hoverArchive = isHover(mx, my, btnArchiveX, btnArchiveY, BTN_W, BTN_H);
        renderSlider(graphics, btnArchiveX, btnArchiveY, BTN_W, true, hoverArchive);
        drawCenteredBtnText(graphics,
                Component.m_237115_("gui.goeticlegacy.blueprint_archive.open"),
                btnArchiveX, btnArchiveY, BTN_W, 0xFFFFFF);

        // The superclass draws last, on top of everything drawn here.
        super.m_88315_(graphics, mx, my, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The checks run in the same order the sections are drawn, and the first matching
        // rectangle wins.
        if (hasStaff() && isHover((int) mouseX, (int) mouseY, btnInteractionX, btnInteractionY, BTN_W, BTN_H)) {
            toggleInteractionMode();
            return true;
        }
        if (hasStaff() && isHover((int) mouseX, (int) mouseY, btnBlockCheckX, btnBlockCheckY, BTN_W, BTN_H)) {
            toggleBlockCheck();
            return true;
        }
        if (hasStaff() && isHover((int) mouseX, (int) mouseY, btnSpeedX, btnSpeedY, BTN_W, BTN_H)) {
            toggleSpeed();
            return true;
        }
        if (hasStaff() && isHover((int) mouseX, (int) mouseY, btnEffectsX, btnEffectsY, BTN_W, BTN_H)) {
            toggleEffects();
            return true;
        }
        if (PrefabInteractionClient.active()
                && isHover((int) mouseX, (int) mouseY, btnObserveX, btnObserveY, BTN_W, BTN_H)) {
            UUID session = PrefabInteractionClient.sessionId();
            boolean observing  = PrefabInteractionClient.observing();
            // Without a session id no packet is sent, but the screen still closes.
            if (session != null) {
                ModNetwork.INSTANCE.sendToServer(
                        new PacketSetPrefabObservation(session, !observing));
            }
            // Closing returns to the parent screen after the observe toggle.
            this.m_7379_();
            return true;
        }
        if (isHover((int) mouseX, (int) mouseY, btnArchiveX, btnArchiveY, BTN_W, BTN_H)) {
            // The screen stays open after the archive request is sent.
            ModNetwork.INSTANCE.sendToServer(new PacketRequestBlueprintArchive());
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private boolean isHover(int mx, int my, int bx, int by, int bw, int bh) {
        // Both edges count as inside, so a 100-wide button accepts 101 columns.
        return mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
    }

    @Override
    public void m_7379_() {
        // This replaces the current screen with parent instead of closing to the game, and nothing
        // happens when f_96541_ is null.
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }
}

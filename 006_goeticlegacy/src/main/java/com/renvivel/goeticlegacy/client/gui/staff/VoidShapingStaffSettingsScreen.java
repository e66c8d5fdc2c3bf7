/*
 * Screen that shows and cycles two settings stored on the VoidShapingStaff: the blueprint action
 * (0–3) and the placement preset. It reads from the main hand if that hand holds the staff,
 * otherwise from the off hand. Each click changes the state through StaffState, clears client-side
 * preview or selection state where needed, and sends PacketSetBlueprintAction with both values
 * plus a main-hand flag. Init computes every position from the screen size, and render and click
 * handling both read those positions. Closing the screen returns to the parent screen instead of
 * the game.
 */
package com.renvivel.goeticlegacy.client.gui.staff;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.PrefabPreviewRenderer;
import com.renvivel.goeticlegacy.common.staff.StaffState;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Settings sub-screen — opened from the Settings button on VoidShapingStaffScreen.
 * Texture: goeticlegacy:textures/gui/voidshaping_staff_gu_settingsi.png, drawn at 176×166.
 */
public class VoidShapingStaffSettingsScreen extends Screen {

    private static final ResourceLocation BG = ResourceLocation.fromNamespaceAndPath(
        "goeticlegacy", "textures/gui/voidshaping_staff_gu_settingsi.png");

    /** Slider sheet — nine-sliced with border 4, v=20 = active, v=0 = normal. */
    private static final ResourceLocation SLIDER_TEX = ResourceLocation.fromNamespaceAndPath(
        "goeticlegacy", "textures/gui/voidshaping_staff_gui_slider.png");

    private static final int IMG_W  = 176;
    private static final int IMG_H  = 166;
    private static final int BTN_H  = 16;   // slider button height
    private static final int ACTION_BTN_W = 100;
    private static final int PRESET_BTN_W = 100;

    /**
     * Top-left corner of the centred 176×166 image; set in init and used as the origin for all
     * drawing.
     */
    private int leftPos;
    private int topPos;
    /**
     * Shown again when this screen is closed.
     */
    private final Screen parent;

    private int stateLabelY;

    private int btnActionX, btnActionY;

    private int settingsLabelY;

    private int presetSubtitleY;

    private int btnPresetX, btnPresetY;

    public VoidShapingStaffSettingsScreen(Screen parent) {
        super(Component.m_237115_("gui.goeticlegacy.prefab_tool.settings"));
        this.parent = parent;
    }

    /**
     * Returns the empty stack when there is no client or player; otherwise returns the main-hand
     * stack if it holds the staff, else the off-hand stack without checking what it holds.
     */
    private ItemStack getStaff() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return ItemStack.f_41583_;
        ItemStack main = f_96541_.f_91074_.m_21205_();
        if (main.m_41720_() instanceof com.renvivel.goeticlegacy.common.item.VoidShapingStaff) return main;
        return f_96541_.f_91074_.m_21206_();
    }

    /**
     * Uses the same main-hand test as getStaff, so the flag sent to the server names the hand
     * whose stack was read and changed.
     */
    private boolean isMainHand() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && f_96541_.f_91074_.m_21205_().m_41720_()
                   instanceof com.renvivel.goeticlegacy.common.item.VoidShapingStaff;
    }

    /**
     * Always sends the action and the preset together, so the server receives the full state
     * whichever one was changed.
     */
    private void syncToServer(byte action, byte preset) {
        com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.sendToServer(
                new com.renvivel.goeticlegacy.network.staff.PacketSetBlueprintAction(action, isMainHand(), preset));
    }

    /**
     * Any value outside 1–3, including 0 and negative bytes, shows the preview key.
     */
    private static String getActionTransKey(byte action) {
        return switch (action) {
            case 1  -> "gui.goeticlegacy.prefab_tool.place";
            case 2  -> "gui.goeticlegacy.prefab_tool.retract";
            case 3  -> "gui.goeticlegacy.prefab_tool.create_blueprint";
            default -> "gui.goeticlegacy.prefab_tool.preview";
        };
    }

    private void toggleAction() {
        ItemStack staff = getStaff();
        byte current = StaffState.getBlueprintAction(staff);
        // Cycles 0→1→2→3→0; any value not listed, such as 5, falls back to 0 (Preview).
        byte next = switch (current) {
            case 0 -> 1; // Preview -> Place
            case 1 -> 2; // Place -> Retract
            case 2 -> 3; // Retract -> Create Blueprint
            default -> 0; // Back to Preview
        };
        // Any move to a non-Preview action drops an existing preview, including steps such as
        // Place → Retract; returning to 0 keeps it.
        if (next != 0 && PrefabPreviewRenderer.hasPreview()) {
            PrefabPreviewRenderer.clearPreview();
        }
        // Only leaving action 3 (3 → 0) clears the stored first corner and the selection lock, so
        // no half-made selection remains.
        if (current == 3 && next != 3) {
            StaffState.clearCreatePos1(staff);
            CreateSelectionRenderer.clearLock();
        }
        // The local stack is updated before the packet is sent, and render reads the stack every
        // frame, so the label changes at once.
        StaffState.setBlueprintAction(staff, next);
        syncToServer(next, StaffState.getPlacementPreset(staff));
    }

    private static String getPresetTransKey(byte preset) {
        return switch (preset) {
            case 1  -> "gui.goeticlegacy.prefab_tool.preset_front_middle";
            case 2  -> "gui.goeticlegacy.prefab_tool.preset_center";
            // Preset 0 and any value other than 1 or 2 show the corner key.
            default -> "gui.goeticlegacy.prefab_tool.preset_corner";
        };
    }

    private void togglePreset() {
        ItemStack staff = getStaff();
        // The new preset comes from StaffState.nextPreset; it is sent with the unchanged action,
        // and the preview is cleared every time.
        byte newPreset = StaffState.nextPreset(staff);
        PrefabPreviewRenderer.clearPreview();
        syncToServer(StaffState.getBlueprintAction(staff), newPreset);
    }

    @Override
    protected void m_7856_() {
        // For example, with f_96543_ at 480, leftPos is (480 − 176) / 2 = 152.
        leftPos = (f_96543_  - IMG_W) / 2;
        topPos  = (f_96544_ - IMG_H) / 2;

        int cx = leftPos + IMG_W / 2; // 88

        // Rows stack downward from topPos: state label +49, action button +61, settings label +95,
        // preset subtitle +107, preset button +119; that button ends at +135, inside the 166-pixel
        // image.
        stateLabelY = topPos + 49;
        // A 100-wide button centred on cx starts 38 pixels from leftPos.
        btnActionX = cx - ACTION_BTN_W / 2;
        btnActionY = stateLabelY + 12;

        settingsLabelY = btnActionY + BTN_H + 18;

        // Preset subtitle and button
        presetSubtitleY = settingsLabelY + 12;
        btnPresetX = cx - PRESET_BTN_W / 2;
        btnPresetY = presetSubtitleY + 12;
    }

    /**
     * Active sliders use the v=20 row; inactive ones use v=0 and get a translucent white overlay
     * while hovered.
     */
    private void renderSlider(GuiGraphics g, int x, int y, int w, boolean active, boolean hover) {
        if (active) {
            g.m_280260_(SLIDER_TEX, x, y, w, BTN_H, 4, 184, 20, 0, 20);
        } else {
            g.m_280260_(SLIDER_TEX, x, y, w, BTN_H, 4, 184, 20, 0, 0);
            if (hover) g.m_280509_(x, y, x + w, y + BTN_H, 0x33FFFFFF);
        }
    }

    private void drawCenteredBtnText(GuiGraphics g, Component text, int bx, int by, int bw, int color) {
        int tw = f_96547_.m_92852_(text);
        // Uses the same centring as the main screen: half the spare width and half the spare
        // height plus 1.
        g.m_280614_(f_96547_, text, bx + (bw - tw) / 2, by + (BTN_H - f_96547_.f_92710_) / 2 + 1, color, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Draw order matters: background first, then a shader colour reset, then the image and
        // text, with super called last after all custom drawing.
        m_280273_(g);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        g.m_280218_(BG, leftPos, topPos, 0, 0, IMG_W, IMG_H);

        // ── Title — dark gray, centred on the image width ────────────────────
        g.m_280653_(f_96547_, f_96539_, leftPos + 88, topPos + 8, 0x404040);

        // ── State section label ──────────────────────────────────────────────
        int labelColor = 0xFFAAAAAA;
        // The staff is read again on every frame, so the labels follow changes made by clicks or
        // by the held item.
        byte action = StaffState.getBlueprintAction(getStaff());
        Component stateLabel = Component.m_237113_("■ ").m_7220_(Component.m_237115_("gui.goeticlegacy.prefab_tool.section_state"));
        int slw = f_96547_.m_92852_(stateLabel);
        g.m_280614_(f_96547_, stateLabel, leftPos + (IMG_W - slw) / 2, stateLabelY, labelColor, false);

        // Action button
        boolean hoverAction = isHover(mx, my, btnActionX, btnActionY, ACTION_BTN_W, BTN_H);
        // Both buttons pass active=true, so they always draw from the v=20 row.
        renderSlider(g, btnActionX, btnActionY, ACTION_BTN_W, /*active=*/true, hoverAction);
        Component actionText = Component.m_237115_(getActionTransKey(action)).m_130940_(ChatFormatting.AQUA);
        drawCenteredBtnText(g, actionText, btnActionX, btnActionY, ACTION_BTN_W, 0xFFFFFF);

        // ── Settings section label ───────────────────────────────────────────
        Component settingsLabel = Component.m_237113_("■ ").m_7220_(Component.m_237115_("gui.goeticlegacy.prefab_tool.section_settings"));
        int sslw = f_96547_.m_92852_(settingsLabel);
        g.m_280614_(f_96547_, settingsLabel, leftPos + (IMG_W - sslw) / 2, settingsLabelY, labelColor, false);

        // ── Preset subtitle (gray) ───────────────────────────────────────────
        Component subtitle = Component.m_237115_("gui.goeticlegacy.prefab_tool.preset_subtitle").m_130940_(ChatFormatting.GRAY);
        int sw = f_96547_.m_92852_(subtitle);
        g.m_280614_(f_96547_, subtitle, leftPos + (IMG_W - sw) / 2, presetSubtitleY, 0x909090, false);

        // Preset button
        byte preset = StaffState.getPlacementPreset(getStaff());
        boolean hoverPreset = isHover(mx, my, btnPresetX, btnPresetY, PRESET_BTN_W, BTN_H);
        renderSlider(g, btnPresetX, btnPresetY, PRESET_BTN_W, /*active=*/true, hoverPreset);
        Component presetText = Component.m_237115_(getPresetTransKey(preset)).m_130940_(ChatFormatting.AQUA);
        drawCenteredBtnText(g, presetText, btnPresetX, btnPresetY, PRESET_BTN_W, 0xFFFFFF);

        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The two button rectangles do not overlap (rows +61…+77 and +119…+135), and the click is
        // handled whichever mouse button was pressed.
        if (isHover((int) mx, (int) my, btnActionX, btnActionY, ACTION_BTN_W, BTN_H)) {
            toggleAction();
            return true;
        }
        if (isHover((int) mx, (int) my, btnPresetX, btnPresetY, PRESET_BTN_W, BTN_H)) {
            togglePreset();
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    // ─── Helpers ────────────────────────────────────────────────────────────
    private boolean isHover(int mx, int my, int bx, int by, int bw, int bh) {
        // Inclusive on all four edges; the double coordinates were already truncated by the
        // caller.
        return mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
    }

    @Override
    public void m_7379_() {
        // Returns to the parent screen instead of closing all screens; nothing happens if f_96541_
        // is null.
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }
}

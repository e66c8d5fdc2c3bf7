package com.renvivel.goeticlegacy.client.personalcourt;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Color palettes for the Personal Court menu UI, in INT ARGB — the format
 * {@code GuiGraphics.fill} / {@code renderOutline} and {@code Font} draw calls
 * expect. A {@link ClientUiConfig.Theme} maps onto one of the instances below.
 */
@OnlyIn(Dist.CLIENT)
public final class Palette {
    /** Aurora theme palette. */
    public static final Palette AURORA = new Palette(
            0xF00B0E18,  // bg
            0xE6161B2E,  // panelTop
            0xD6161B2E,  // panelBottom
            0xF0080A13,  // navBg
            0xFF93B8FF,  // border
            0xFF5A57D8,  // primaryTop
            0xFF93B8FF,  // primaryBottom
            0x80505877,  // borderDim
            0xFF6A75A0,  // borderDimHover
            0xFFE6EDFF,  // text
            0xFF949CB8,  // textSub
            0xFF5E6A8A,  // textDim
            0x5993B8FF,  // divider
            0xFFF4F8FF,  // knobOn
            0xFFC9DAFF,  // knobGlow
            0xFF6A7390,  // knobOff
            0xC87E3540,  // dangerBg
            0xFFFF9AA8,  // dangerBorder
            0xFFFFE3E8,  // dangerText
            0xFFB9CCFF, 0xFF8FA8E0);

    /** Classic theme palette. */
    public static final Palette CLASSIC = new Palette(
            0xF00A0C10,  // bg
            0xE610131A,  // panelTop
            0xD60B0D12,  // panelBottom
            0xF00A0C10,  // navBg
            0x669E61FF,  // border
            0xE64A2E8C,  // primaryTop
            0xFF9E61FF,  // primaryBottom
            0xFF414958,  // borderDim
            0xFF5A6478,  // borderDimHover
            0xFFE8EAEF,  // text
            0xFF8A90A0,  // textSub
            0xFF6B7280,  // textDim
            0x3D9E61FF,  // divider
            0xFFF2EFFF,  // knobOn
            0xFFC9B0FF,  // knobGlow
            0xFF6A7390,  // knobOff
            0xC879313C,  // dangerBg
            0xFFFF8791,  // dangerBorder
            0xFFFFE0E3,  // dangerText
            0, 0);       // starless

    /** Screen backdrop. */
    public final int bg;
    /** Main panel fill, top and bottom. */
    public final int panelTop;
    /**
     * These two form a gradient. Alpha sits in the top byte and is scaled at draw time by the
     * widgets' visualAlpha.
     */
    public final int panelBottom;
    /** Left-nav panel background. */
    public final int navBg;
    /** Hairline rectangle around the main panel. */
    public final int border;
    /** Primary-button fill, top and bottom. */
    public final int primaryTop;
    /**
     * Also used for selected checkbox tracks, with hover lightening applied.
     */
    public final int primaryBottom;
    /** Subtle button / control border. */
    public final int borderDim;
    /** Button / control border while hovered (slightly brighter). */
    public final int borderDimHover;
    /** Primary text. */
    public final int text;
    /** Secondary text. */
    public final int textSub;
    /** Dim text. */
    public final int textDim;
    /** Faint hairline used for section dividers. */
    public final int divider;
    /** Bright toggle knob dot + its glow ring (on state). */
    public final int knobOn;
    /**
     * Used for the selected knob ring and the button press pulse, with its alpha overridden at
     * draw time.
     */
    public final int knobGlow;
    /** Dim toggle knob dot (off state). */
    public final int knobOff;
    /** Danger button fill and border. */
    public final int dangerBg;
    /**
     * The border is lightened by 15% on hover.
     */
    public final int dangerBorder;
    /** Danger button text. */
    public final int dangerText;
    /** Tints for the star field; both 0 means starless. */
    public final int starA;
    /**
     * The CLASSIC palette sets both star tints to 0, meaning no star field.
     */
    public final int starB;

    private Palette(int bg, int panelTop, int panelBottom, int navBg, int border,
            int primaryTop, int primaryBottom, int borderDim, int borderDimHover,
            int text, int textSub, int textDim, int divider, int knobOn, int knobGlow,
            int knobOff, int dangerBg, int dangerBorder, int dangerText,
            int starA, int starB) {
        this.bg = bg;
        this.panelTop = panelTop;
        this.panelBottom = panelBottom;
        this.navBg = navBg;
        this.border = border;
        this.primaryTop = primaryTop;
        this.primaryBottom = primaryBottom;
        this.borderDim = borderDim;
        this.borderDimHover = borderDimHover;
        this.text = text;
        this.textSub = textSub;
        this.textDim = textDim;
        this.divider = divider;
        this.knobOn = knobOn;
        this.knobGlow = knobGlow;
        this.knobOff = knobOff;
        this.dangerBg = dangerBg;
        this.dangerBorder = dangerBorder;
        this.dangerText = dangerText;
        this.starA = starA;
        this.starB = starB;
    }

    /** The palette for the player's currently configured theme. */
    public static Palette current() {
        // Any theme other than AURORA falls back to CLASSIC. This reads the config, so the first
        // call may trigger loading from disk.
        return ClientUiConfig.theme() == ClientUiConfig.Theme.AURORA ? AURORA : CLASSIC;
    }
}

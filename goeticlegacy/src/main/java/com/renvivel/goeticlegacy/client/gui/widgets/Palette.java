package com.renvivel.goeticlegacy.client.gui.widgets;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The color palette of the mod's interface.
 *
 * <p>Screens color their chrome from the fields of {@link #current()}, which is
 * resolved through the provider installed with {@link #setProvider}.
 * Values are ARGB.
 */
@OnlyIn(Dist.CLIENT)
public final class Palette {
    /** The default palette. */
    public static final Palette AURORA = new Palette(
        0xFF171A20, 0xFF1D2129, 0xFF1D2129, 0xFF15181E,
        0xFF363D49, 0xFF3D628A, 0xFF8EB9E8, 0xFF414956, 0xFF68788B,
        0xFFF0F2F5, 0xFFB8C0CD, 0xFFA0ABBA, 0xFF303640,
        0xFFF2F5FA, 0xFF8EB9E8, 0xFF8893A2,
        0xFF462D33, 0xFFD68D96, 0xFFF2CED2,
        0xFFAAC5E5, 0xFF728FAE);

    /** An alternative palette that can be selected via {@link #setProvider}. */
    public static final Palette CLASSIC = new Palette(
        0xFF19191C, 0xFF222226, 0xFF222226, 0xFF161619,
        0xFF3D3D43, 0xFF575B68, 0xFFB5BED2, 0xFF48484F, 0xFF777985,
        0xFFF2F2F4, 0xFFC2C2CA, 0xFFAAAAB6, 0xFF35353C,
        0xFFF4F4F7, 0xFFB5BED2, 0xFF92929F,
        0xFF462D33, 0xFFD68D96, 0xFFF2CED2,
        0xFFCACDDF, 0xFF8F94AB);

    /**
     * The constructor takes these ARGB values by position in this field order, ending with starA
     * and starB. All arguments are int, so a swapped pair in AURORA or CLASSIC still compiles and
     * paints the wrong surface.
     */
    public final int bg;
    public final int panelTop, panelBottom, navBg;
    public final int border, primaryTop, primaryBottom;
    public final int borderDim, borderDimHover;
    public final int text, textSub, textDim, divider;
    public final int knobOn, knobGlow, knobOff;
    public final int dangerBg, dangerBorder, dangerText;
    /** The two starfield color channels. */
    public final int starA, starB;

    /**
     * These are derived in the constructor rather than passed in, so every palette gets disabled
     * colors that match its own surfaces.
     */
    public final int disabledFill, disabledBorder, disabledText;

    private Palette(
        int bg, int panelTop, int panelBottom, int navBg,
        int border, int primaryTop, int primaryBottom,
        int borderDim, int borderDimHover,
        int text, int textSub, int textDim, int divider,
        int knobOn, int knobGlow, int knobOff,
        int dangerBg, int dangerBorder, int dangerText,
        int starA, int starB
    ) {
        this.bg = bg; this.panelTop = panelTop; this.panelBottom = panelBottom; this.navBg = navBg;
        this.border = border; this.primaryTop = primaryTop; this.primaryBottom = primaryBottom;
        this.borderDim = borderDim; this.borderDimHover = borderDimHover;
        this.text = text; this.textSub = textSub; this.textDim = textDim; this.divider = divider;
        this.knobOn = knobOn; this.knobGlow = knobGlow; this.knobOff = knobOff;
        this.dangerBg = dangerBg; this.dangerBorder = dangerBorder; this.dangerText = dangerText;
        this.starA = starA; this.starB = starB;

        // Halfway between panelTop and bg. For AURORA, 0xFF1D2129 and 0xFF171A20 give 0xFF1A1E25:
        // R 26, G 29.5 rounds to 30, B 36.5 rounds to 37.
        this.disabledFill = RoundedPanelRenderer.blend(panelTop, bg, 0.50f);
        this.disabledBorder = RoundedPanelRenderer.disabled(borderDim, 0.80f, 0.55f);
        this.disabledText = RoundedPanelRenderer.disabled(textSub, 0.62f, 0.55f);
    }

    /**
     * Shared by every screen; a change applies to all of them.
     */
    private static java.util.function.Supplier<Palette> provider = () -> AURORA;

    /**
     * Installs the palette source used by {@link #current()}; null restores {@link #AURORA}.
     */
    public static void setProvider(java.util.function.Supplier<Palette> source) {
        // Null is replaced here rather than stored, so current() never calls get on a null
        // supplier.
        provider = source == null ? () -> AURORA : source;
    }

    /** The palette from the installed provider, or {@link #AURORA} if it yields none. */
    public static Palette current() {
        // The provider is asked on every call, so a switch shows on the next read. It may also
        // return null.
        Palette p = provider.get();
        return p == null ? AURORA : p;
    }
}

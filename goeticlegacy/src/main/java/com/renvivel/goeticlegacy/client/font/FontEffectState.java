/*
 * Holds an immutable effect state: a material plus overlay and temporal bit masks. The with*
 * methods return new instances, and record equality lets states key the registry's transport map.
 */
package com.renvivel.goeticlegacy.client.font;

/** Parser state: a material plus overlay and temporal flag masks. */
public record FontEffectState(
        FontEffectRegistry.Material material,
        int overlayFlags,
        int temporalFlags) {
    public static final FontEffectState NONE = new FontEffectState(FontEffectRegistry.Material.NONE, 0, 0);

    public boolean has(FontEffectRegistry.Overlay overlay) { return (overlayFlags & overlay.mask()) != 0; }

    public boolean has(FontEffectRegistry.Temporal temporal) { return (temporalFlags & temporal.mask()) != 0; }

    /**
     * False only for Material.NONE with both masks at zero.
     */
    public boolean isCustom() { return material != FontEffectRegistry.Material.NONE || overlayFlags != 0 || temporalFlags != 0; }

    public FontEffectState withMaterial(FontEffectRegistry.Material material) {
        return new FontEffectState(material, overlayFlags, temporalFlags);
    }

    public FontEffectState withOverlay(FontEffectRegistry.Overlay overlay) {
        // OR makes adding an overlay idempotent; no method clears a single flag, so only replacing
        // the state with NONE does.
        return new FontEffectState(material, overlayFlags | overlay.mask(), temporalFlags);
    }

    public FontEffectState withTemporal(FontEffectRegistry.Temporal temporal) {
        return new FontEffectState(material, overlayFlags, temporalFlags | temporal.mask());
    }

    /**
     * Packs the flags into the registry's 3-bit column index: typewriter 1, glitch 2, breath 4, so
     * glitch plus breath gives 6.
     */
    public int transportFlags() {
        int flags = has(FontEffectRegistry.Temporal.TYPEWRITER) ? 1 : 0;
        if (has(FontEffectRegistry.Overlay.GLITCH)) flags |= 2;
        if (has(FontEffectRegistry.Overlay.SPECTRAL_BREATH)) flags |= 4;
        return flags;
    }
}

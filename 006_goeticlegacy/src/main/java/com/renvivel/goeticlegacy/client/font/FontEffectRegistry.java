/*
 * Keeps static lookup tables for font effects: one definition per effect, holding its code,
 * placeholder color, vertex marker, render path and bold flag, plus a two-way table of transport
 * colors for combined states. The static block registers the definitions first and then fills the
 * transport table. Resolving a color checks the transport table before the placeholders, so
 * combined states survive the round trip through a style color. register is public and throws on
 * any collision.
 */
package com.renvivel.goeticlegacy.client.font;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Style;

/** Material, overlay and temporal effects are registered as separate layers. */
public final class FontEffectRegistry {
    public interface Effect {}

    public enum Material implements Effect { NONE, TRANSCENDENT, NEON, PULSE, JADE, STARFIELD, VOID }

    /**
     * Overlay masks are bits OR-ed into FontEffectState.overlayFlags, so both overlays can be set
     * at once.
     */
    public enum Overlay implements Effect { GLITCH(1), SPECTRAL_BREATH(2);
        private final int mask; Overlay(int mask) { this.mask = mask; } public int mask() { return mask; } }

    /**
     * Its mask lives in FontEffectState.temporalFlags, separate from the overlay bits.
     */
    public enum Temporal implements Effect { TYPEWRITER(1); private final int mask;
        Temporal(int mask) { this.mask = mask; } public int mask() { return mask; } }

    public enum RenderPath { CPU, SHARED_SHADER, STARFIELD_SHADER, TEMPORAL }

    public record Definition(Effect effect, Character code, int placeholderRgb, int vertexMarker, RenderPath renderPath,
            boolean forcesBold) {
        /**
         * Rejects Material.NONE, keeps only the low 24 bits of the placeholder, and validates the
         * marker through FontVertexProtocol.requireByte.
         */
        public Definition {
            if (effect == Material.NONE) throw new IllegalArgumentException("Cannot register NONE");
            placeholderRgb &= 0xFFFFFF;
            FontVertexProtocol.requireByte("Vertex marker", vertexMarker);
        }

        /**
         * Marker 0 means no shader marker; NEON is registered with 0.
         */
        public boolean supportsModernUIShader() { return vertexMarker != 0; }
    }

    /**
     * Linked maps keep registration order, so definitions() iterates in the order effects were
     * registered.
     */
    private static final Map<Character, Definition> BY_CODE = new LinkedHashMap<>();
    private static final Map<Integer, Definition> BY_PLACEHOLDER = new LinkedHashMap<>();
    private static final Map<Effect, Definition> BY_EFFECT = new LinkedHashMap<>();
    /**
     * Definitions with marker 0 are left out of this map, so any number of them can coexist.
     */
    private static final Map<Integer, Definition> BY_MARKER = new LinkedHashMap<>();
    private static final Map<Integer, FontEffectState> BY_TRANSPORT = new LinkedHashMap<>();
    private static final Map<FontEffectState, Integer> TRANSPORT_BY_STATE = new LinkedHashMap<>();

    static {
        register(new Definition(Material.TRANSCENDENT, 'g', 0x66FF88, 0x10, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.NEON, 'h', 0x88FF88, 0x00, RenderPath.CPU, false));
        register(new Definition(Material.PULSE, 'p', 0xFF6600, 0x30, RenderPath.SHARED_SHADER, true));
        register(new Definition(Overlay.GLITCH, 'z', 0xFF66FF, 0x60, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.JADE, 'v', 0x33FF33, 0x20, RenderPath.SHARED_SHADER, true));
        // Spectral Breath has no single-character code.
        register(new Definition(Overlay.SPECTRAL_BREATH, null, 0x34FF33, 0x80, RenderPath.SHARED_SHADER, false));
        register(new Definition(Temporal.TYPEWRITER, 't', 0x88FFFF, 0x40, RenderPath.TEMPORAL, false));
        register(new Definition(Material.STARFIELD, 's', 0xFF9944, 0x50, RenderPath.STARFIELD_SHADER, false));
        register(new Definition(Material.VOID, 'x', 0xAA00FF, 0x70, RenderPath.SHARED_SHADER, false));
        // Transport states are registered after the definitions, and resolveTransportRgb prefers
        // them over a placeholder with the same RGB.
        registerTransportStates();
    }

    public static void register(Definition definition) {
        // Because && binds tighter than ||, the code is checked only when it is non-null and the
        // marker only when it is nonzero. Any hit throws before any map is touched, so a
        // definition is never half registered.
        if (definition.code() != null && BY_CODE.containsKey(definition.code())
                || BY_PLACEHOLDER.containsKey(definition.placeholderRgb())
                || BY_EFFECT.containsKey(definition.effect())
                || definition.vertexMarker() != 0 && BY_MARKER.containsKey(definition.vertexMarker())) {
            throw new IllegalArgumentException("Duplicate font effect definition: " + definition);
        }
        // A definition with a null code, such as spectral breath, never enters BY_CODE.
        if (definition.code() != null) BY_CODE.put(definition.code(), definition);
        BY_PLACEHOLDER.put(definition.placeholderRgb(), definition);
        BY_EFFECT.put(definition.effect(), definition);
        if (definition.vertexMarker() != 0) BY_MARKER.put(definition.vertexMarker(), definition);
    }

    public static Material resolve(Style style) { return resolveState(style).material(); }

    public static FontEffectState resolveState(Style style) {
        // A null result from m_131135_ gives NONE; otherwise the int from m_131265_ is resolved as
        // a transport color.
        return style.m_131135_() == null ? FontEffectState.NONE : resolveTransportRgb(style.m_131135_().m_131265_());
    }

    public static FontEffectState resolveTransportRgb(int rgb) {
        // Masking drops any high byte before the lookup; an RGB found in neither table resolves to
        // NONE.
        FontEffectState state = BY_TRANSPORT.get(rgb & 0xFFFFFF);
        if (state != null) return state;
        Definition definition = BY_PLACEHOLDER.get(rgb & 0xFFFFFF);
        if (definition == null) return FontEffectState.NONE;
        // The placeholder fallback yields a single effect: overlays and temporals are set on NONE,
        // and materials get no flags.
        if (definition.effect() instanceof Overlay overlay) return FontEffectState.NONE.withOverlay(overlay);
        if (definition.effect() instanceof Temporal temporal) return FontEffectState.NONE.withTemporal(temporal);
        return new FontEffectState((Material) definition.effect(), 0, 0);
    }

    public static FontEffectState applyCode(FontEffectState current, Effect incoming) {
        if (incoming instanceof Overlay overlay) return current.withOverlay(overlay);
        if (incoming instanceof Temporal temporal) return current.withTemporal(temporal);
        return current.withMaterial((Material) incoming);
    }

    public static int transportRgb(FontEffectState state) {
        // States missing from the transport table fall back to their material's placeholder. For
        // example, a NEON state with any flags gives 0x88FF88 because NEON is absent from the
        // table, and NONE gives 0.
        Integer rgb = TRANSPORT_BY_STATE.get(state);
        if (rgb != null) return rgb;
        // Unregistered states fall back to the material placeholder; the plain state gives 0.
        Definition material = definition(state.material());
        return material != null ? material.placeholderRgb() : 0x000000;
    }

    public static Effect resolveCode(char code) {
        Definition definition = BY_CODE.get(code);
        // Unknown codes, including those of effects registered without a code, resolve to
        // Material.NONE.
        return definition != null ? definition.effect() : Material.NONE;
    }

    public static Effect resolvePlaceholderRgb(int rgb) {
        FontEffectState state = resolveTransportRgb(rgb);
        // Reports a single effect by priority: material first, then glitch, spectral breath and
        // typewriter.
        if (state.material() != Material.NONE) return state.material();
        if (state.has(Overlay.GLITCH)) return Overlay.GLITCH;
        if (state.has(Overlay.SPECTRAL_BREATH)) return Overlay.SPECTRAL_BREATH;
        if (state.has(Temporal.TYPEWRITER)) return Temporal.TYPEWRITER;
        return Material.NONE;
    }

    public static Definition definition(Effect effect) { return BY_EFFECT.get(effect); }

    /**
     * The returned view is read-only and reflects later registrations.
     */
    public static Map<Effect, Definition> definitions() { return Collections.unmodifiableMap(BY_EFFECT); }

    public static boolean isCustom(Style style) { return resolveState(style).isCustom(); }

    public static boolean usesSharedShader(Material effect) {
        Definition definition = definition(effect);
        return definition != null && definition.renderPath() == RenderPath.SHARED_SHADER;
    }

    public static boolean usesStarfieldShader(Material effect) {
        Definition definition = definition(effect);
        return definition != null && definition.renderPath() == RenderPath.STARFIELD_SHADER;
    }

    public static int vertexMarker(Effect effect) {
        Definition definition = definition(effect);
        return definition != null ? definition.vertexMarker() : 0;
    }

    public static boolean forcesBold(Material effect) {
        Definition definition = definition(effect);
        return definition != null && definition.forcesBold();
    }

    public static boolean isBold(Style style, Material effect) {
        // Bold if m_131154_ is true or the material's definition forces bold, as PULSE and JADE
        // do.
        return style.m_131154_() || forcesBold(effect);
    }

    private static void registerTransportStates() {
        // Bit 0 is Temporal.TYPEWRITER, bit 1 is GLITCH, bit 2 is spectral breath.
        Material[] materials = {
                Material.NONE, Material.TRANSCENDENT, Material.JADE,
                Material.PULSE, Material.STARFIELD, Material.VOID
        };
        // Each row belongs to the material at the same index, and each column is the 3-bit flags
        // value used by FontEffectState.transportFlags.
        int[][] colors = {
                { 0x000000, 0x88FFFF, 0xFF66FF, 0xFF65FE, 0x34FF33, 0x34FD33, 0x34FE33, 0x34FC33 },
                { 0x66FF88, 0x66FD88, 0x66FE88, 0x66FC88, 0x67FF88, 0x67FD88, 0x67FE88, 0x67FC88 },
                { 0x32FF33, 0x32FD33, 0x32FE33, 0x32FC33, 0x33FF33, 0x33FD33, 0x33FE33, 0x33FC33 },
                { 0xFF6600, 0xFF6400, 0xFF6500, 0xFF6300, 0xFE6600, 0xFE6400, 0xFE6500, 0xFE6300 },
                { 0xFF9944, 0xFF9744, 0xFF9844, 0xFF9644, 0xFE9944, 0xFE9744, 0xFE9844, 0xFE9644 },
                { 0xAA00FF, 0xAA00FD, 0xAA00FE, 0xAA00FC, 0xAB00FF, 0xAB00FD, 0xAB00FE, 0xAB00FC }
        };
        for (int materialIndex = 0; materialIndex < materials.length; materialIndex++) {
            for (int flags = 0; flags < 8; flags++) {
                // NONE with no flags gets no transport entry, so the plain state never maps to a
                // color.
                if (materialIndex == 0 && flags == 0) continue;
                int overlayFlags = 0;
                // Flag bit 1 becomes the GLITCH mask and bit 2 the SPECTRAL_BREATH mask; for
                // example, flags 6 gives overlayFlags 3 and temporalFlags 0, stored with
                // colors[materialIndex][6].
                if ((flags & 2) != 0) overlayFlags |= Overlay.GLITCH.mask();
                if ((flags & 4) != 0) overlayFlags |= Overlay.SPECTRAL_BREATH.mask();
                FontEffectState state = new FontEffectState(materials[materialIndex], overlayFlags,
                        (flags & 1) != 0 ? Temporal.TYPEWRITER.mask() : 0);
                int rgb = colors[materialIndex][flags];
                // Both directions are stored, so transportRgb and resolveTransportRgb round-trip
                // each registered state.
                BY_TRANSPORT.put(rgb, state);
                TRANSPORT_BY_STATE.put(state, rgb);
            }
        }
    }

    private FontEffectRegistry() {}
}

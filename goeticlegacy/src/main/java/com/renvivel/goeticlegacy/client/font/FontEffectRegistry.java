/*
 * Maps each built-in text effect to its format code, 24-bit placeholder color, one-byte shader
 * marker, render path and forced-bold flag, and converts between style colors and combined effect
 * states. Class initialisation registers the fixed definitions, then builds a transport table in
 * which each color stands for one material plus any mix of glitch, spectral breath and typewriter
 * flags. resolveTransportRgb and transportRgb translate in both directions, checking that table
 * before the single-effect placeholder index. The remaining lookups read one effect's definition
 * and return neutral defaults for effects never registered.
 */
package com.renvivel.goeticlegacy.client.font;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Style;

/** Single source of truth for transport values, shader markers, and forced typography. */
public final class FontEffectRegistry {
    /**
     * Common type of the three effect enums; applyCode and resolveTransportRgb dispatch on whether
     * a value is an Overlay, a Temporal or otherwise a Material.
     */
    public interface Effect {}

    public enum Material implements Effect {
        NONE,
        TRANSCENDENT,
        NEON,
        PULSE,
        JADE,
        STARFIELD,
        ENDER,
        WIND,
        NIHIL,
        NIHIL_LORE,
        FLAWLESS,
        GOLDEN
    }

    /**
     * Overlays stack on a material; mask is the bit each sets in a state's overlay flags, so
     * GLITCH plus SPECTRAL_BREATH gives 3.
     */
    public enum Overlay implements Effect {
        GLITCH(1),
        SPECTRAL_BREATH(2);

        private final int mask;

        Overlay(int mask) {
            this.mask = mask;
        }

        public int mask() {
            return mask;
        }
    }

    public enum Temporal implements Effect {
        TYPEWRITER(1);

        private final int mask;

        Temporal(int mask) {
            this.mask = mask;
        }

        public int mask() {
            return mask;
        }
    }

    public enum RenderPath {
        CPU,
        SHARED_SHADER,
        STARFIELD_SHADER,
        TEMPORAL
    }

    /**
     * One registered effect; code is null for effects that no format character selects, such as
     * SPECTRAL_BREATH and NIHIL.
     */
    public record Definition(
            Effect effect,
            Character code,
            int placeholderRgb,
            int vertexMarker,
            RenderPath renderPath,
            boolean forcesBold
    ) {
        /**
         * NONE is rejected, since lookups return it when nothing matches. placeholderRgb keeps
         * only its low 24 bits, so 0xFF88FF88 is stored as 0x88FF88, matching the masked lookups;
         * a vertexMarker outside 0..255 throws.
         */
        public Definition {
            if (effect == Material.NONE) {
                throw new IllegalArgumentException("Cannot register NONE");
            }
            placeholderRgb &= 0x00FF_FFFF;
            FontVertexProtocol.requireByte("Vertex marker", vertexMarker);
        }

        /**
         * Among the built-in definitions only NEON, on the CPU path with MARKER_NONE, returns
         * false.
         */
        public boolean supportsModernUIShader() {
            return vertexMarker != FontVertexProtocol.MARKER_NONE;
        }
    }

    /**
     * Indexes of the same Definition objects in registration order; register skips BY_CODE for a
     * null code and BY_MARKER for MARKER_NONE.
     */
    private static final Map<Character, Definition> BY_CODE = new LinkedHashMap<>();
    private static final Map<Integer, Definition> BY_PLACEHOLDER = new LinkedHashMap<>();
    private static final Map<Effect, Definition> BY_EFFECT = new LinkedHashMap<>();
    private static final Map<Integer, Definition> BY_MARKER = new LinkedHashMap<>();
    /**
     * Inverse views of the combined-state table; TRANSPORT_BY_STATE matches keys through
     * FontEffectState's equals and hashCode.
     */
    private static final Map<Integer, FontEffectState> BY_TRANSPORT = new LinkedHashMap<>();
    private static final Map<FontEffectState, Integer> TRANSPORT_BY_STATE = new LinkedHashMap<>();

    static {
        // register throws on any collision, so each code, placeholder color, effect and nonzero
        // marker below must be distinct or class initialisation fails.
        register(new Definition(Material.TRANSCENDENT, ModFontCodes.GRADIENT_CODE,
                ModFontCodes.GRADIENT_COLOR, FontVertexProtocol.MARKER_TRANSCENDENT, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.NEON, ModFontCodes.NEON_CODE,
                ModFontCodes.NEON_COLOR, FontVertexProtocol.MARKER_NONE, RenderPath.CPU, false));
        register(new Definition(Material.PULSE, ModFontCodes.PULSE_CODE,
                ModFontCodes.PULSE_COLOR, FontVertexProtocol.MARKER_PULSE, RenderPath.SHARED_SHADER, true));
        register(new Definition(Overlay.GLITCH, ModFontCodes.GLITCH_CODE,
                ModFontCodes.GLITCH_COLOR, FontVertexProtocol.MARKER_GLITCH, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.JADE, ModFontCodes.BREATH_CODE,
                ModFontCodes.BREATH_COLOR, FontVertexProtocol.MARKER_JADE, RenderPath.SHARED_SHADER, false));
        register(new Definition(Overlay.SPECTRAL_BREATH, null,
                ModFontCodes.SPECTRAL_BREATH_COLOR, FontVertexProtocol.MARKER_SPECTRAL_BREATH,
                RenderPath.SHARED_SHADER, false));
        register(new Definition(Temporal.TYPEWRITER, ModFontCodes.TYPEWRITER_CODE,
                ModFontCodes.TYPEWRITER_COLOR, FontVertexProtocol.MARKER_TYPEWRITER, RenderPath.TEMPORAL, false));
        register(new Definition(Material.STARFIELD, ModFontCodes.STARFIELD_CODE,
                ModFontCodes.STARFIELD_COLOR, FontVertexProtocol.MARKER_STARFIELD, RenderPath.STARFIELD_SHADER, false));
        register(new Definition(Material.ENDER, ModFontCodes.ENDER_CODE,
                ModFontCodes.ENDER_COLOR, FontVertexProtocol.MARKER_ENDER, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.WIND, ModFontCodes.WIND_CODE,
                ModFontCodes.WIND_COLOR, FontVertexProtocol.MARKER_WIND, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.NIHIL, null,
                ModFontCodes.NIHIL_COLOR, FontVertexProtocol.MARKER_NIHIL, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.NIHIL_LORE, null,
                ModFontCodes.NIHIL_LORE_COLOR, FontVertexProtocol.MARKER_NIHIL_LORE, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.FLAWLESS, null,
                ModFontCodes.FLAWLESS_COLOR, FontVertexProtocol.MARKER_FLAWLESS, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.GOLDEN, null,
                ModFontCodes.GOLDEN_COLOR, FontVertexProtocol.MARKER_GOLDEN, RenderPath.SHARED_SHADER, false));
        registerTransportStates();
    }

    /**
     * All four indexes are checked before any write, so a rejected definition leaves the maps
     * unchanged. Because && binds tighter than ||, only nonzero markers are compared, and null
     * codes never are, so several definitions may share either. Definitions added here later do
     * not enter the transport table.
     */
    public static void register(Definition definition) {
        if ((definition.code() != null && BY_CODE.containsKey(definition.code()))
                || BY_PLACEHOLDER.containsKey(definition.placeholderRgb())
                || BY_EFFECT.containsKey(definition.effect())
                || definition.vertexMarker() != FontVertexProtocol.MARKER_NONE
                && BY_MARKER.containsKey(definition.vertexMarker())) {
            throw new IllegalArgumentException("Duplicate font effect definition: " + definition);
        }
        if (definition.code() != null) {
            BY_CODE.put(definition.code(), definition);
        }
        BY_PLACEHOLDER.put(definition.placeholderRgb(), definition);
        BY_EFFECT.put(definition.effect(), definition);
        if (definition.vertexMarker() != FontVertexProtocol.MARKER_NONE) {
            BY_MARKER.put(definition.vertexMarker(), definition);
        }
    }

    public static Material resolve(Style style) {
        return resolveState(style).material();
    }

    /**
     * A style whose m_131135_ is null has no effect; otherwise the int from its m_131265_ is
     * decoded.
     */
    public static FontEffectState resolveState(Style style) {
        return style.m_131135_() == null
                ? FontEffectState.NONE
                : resolveTransportRgb(style.m_131135_().m_131265_());
    }

    /**
     * Only the low 24 bits count, and the transport table wins when a color is in both maps. A
     * placeholder-only color yields a state holding just that effect; an unknown color gives NONE.
     * Example: 0xFE6500 is PULSE with glitch and spectral breath, while NEON's 0x88FF88 is absent
     * from the table and becomes NEON with no flags.
     */
    public static FontEffectState resolveTransportRgb(int rgb) {
        FontEffectState state = BY_TRANSPORT.get(rgb & 0x00FF_FFFF);
        if (state != null) {
            return state;
        }
        Definition definition = BY_PLACEHOLDER.get(rgb & 0x00FF_FFFF);
        if (definition == null) {
            return FontEffectState.NONE;
        }
        if (definition.effect() instanceof Overlay overlay) {
            return FontEffectState.NONE.withOverlay(overlay);
        }
        if (definition.effect() instanceof Temporal temporal) {
            return FontEffectState.NONE.withTemporal(temporal);
        }
        return new FontEffectState((Material) definition.effect(), 0, 0);
    }

    /**
     * Adds an overlay or temporal flag to current, or replaces its material; any Effect outside
     * the three enums fails the cast. A code resolveCode did not recognise arrives as
     * Material.NONE and clears the material.
     */
    public static FontEffectState applyCode(FontEffectState current, Effect incoming) {
        if (incoming instanceof Overlay overlay) {
            return current.withOverlay(overlay);
        }
        if (incoming instanceof Temporal temporal) {
            return current.withTemporal(temporal);
        }
        return current.withMaterial((Material) incoming);
    }

    /**
     * A state missing from the table falls back to its material's placeholder and loses its flags,
     * so NEON with glitch encodes as plain 0x88FF88; the empty NONE state, which the table skips,
     * encodes as 0x000000.
     */
    public static int transportRgb(FontEffectState state) {
        Integer rgb = TRANSPORT_BY_STATE.get(state);
        if (rgb != null) {
            return rgb;
        }
        Definition material = definition(state.material());
        return material != null ? material.placeholderRgb() : 0x000000;
    }

    public static Effect resolveCode(char code) {
        Definition definition = BY_CODE.get(code);
        return definition != null ? definition.effect() : Material.NONE;
    }

    /**
     * Reduces a combined state to one effect, preferring the material, then glitch, then spectral
     * breath, then typewriter. Example: 0xFF65FE decodes to no material with glitch and
     * typewriter, so GLITCH is returned.
     */
    public static Effect resolvePlaceholderRgb(int rgb) {
        FontEffectState state = resolveTransportRgb(rgb);
        if (state.material() != Material.NONE) {
            return state.material();
        }
        if (state.has(Overlay.GLITCH)) {
            return Overlay.GLITCH;
        }
        if (state.has(Overlay.SPECTRAL_BREATH)) {
            return Overlay.SPECTRAL_BREATH;
        }
        if (state.has(Temporal.TYPEWRITER)) {
            return Temporal.TYPEWRITER;
        }
        return Material.NONE;
    }

    public static Definition definition(Effect effect) {
        return BY_EFFECT.get(effect);
    }

    /**
     * The view is backed by BY_EFFECT, so it also shows later registrations.
     */
    public static Map<Effect, Definition> definitions() {
        return Collections.unmodifiableMap(BY_EFFECT);
    }

    public static boolean isCustom(Style style) {
        return resolveState(style).isCustom();
    }

    /**
     * NONE and unregistered materials give false here, in usesStarfieldShader and in forcesBold.
     */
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
        return definition != null ? definition.vertexMarker() : FontVertexProtocol.MARKER_NONE;
    }

    public static boolean forcesBold(Material effect) {
        Definition definition = definition(effect);
        return definition != null && definition.forcesBold();
    }

    /**
     * Among the built-ins only PULSE forces bold, whatever m_131154_ reports.
     */
    public static boolean isBold(Style style, Material effect) {
        return style.m_131154_() || forcesBold(effect);
    }

    // Flag bits per column: 1 = typewriter, 2 = glitch, 4 = spectral breath.
    private static void registerTransportStates() {
        // colors[m] belongs to materials[m]; NEON has no row and round-trips only through its
        // placeholder.
        Material[] materials = {Material.NONE, Material.TRANSCENDENT, Material.JADE, Material.PULSE,
                Material.STARFIELD, Material.ENDER, Material.WIND, Material.NIHIL, Material.NIHIL_LORE,
                Material.FLAWLESS, Material.GOLDEN};
        // The column index is the flag value: colors[1][3] = 0x66FC88 is TRANSCENDENT with
        // typewriter and glitch.
        int[][] colors = {
                {0x000000, 0x88FFFF, 0xFF66FF, 0xFF65FE, 0x34FF33, 0x34FD33, 0x34FE33, 0x34FC33},
                {0x66FF88, 0x66FD88, 0x66FE88, 0x66FC88, 0x67FF88, 0x67FD88, 0x67FE88, 0x67FC88},
                {0x32FF33, 0x32FD33, 0x32FE33, 0x32FC33, 0x33FF33, 0x33FD33, 0x33FE33, 0x33FC33},
                {0xFF6600, 0xFF6400, 0xFF6500, 0xFF6300, 0xFE6600, 0xFE6400, 0xFE6500, 0xFE6300},
                {0xFF9944, 0xFF9744, 0xFF9844, 0xFF9644, 0xFE9944, 0xFE9744, 0xFE9844, 0xFE9644},
                {0xAA00FF, 0xAA00FD, 0xAA00FE, 0xAA00FC, 0xAB00FF, 0xAB00FD, 0xAB00FE, 0xAB00FC},
                {0x62E38A, 0x62E18D, 0x62E18E, 0x62E18C, 0x63E38F, 0x63E18D, 0x63E18E, 0x63E18C},
                {0xD8D9DA, 0xD8D9DB, 0xD8D9DC, 0xD8D9DD, 0xD8D9DE, 0xD8D9DF, 0xD8D9E0, 0xD8D9E1},
                {0xCDD0D2, 0xCDD0D3, 0xCDD0D4, 0xCDD0D5, 0xCDD0D6, 0xCDD0D7, 0xCDD0D8, 0xCDD0D9},
                {0xE6F4F8, 0xE6F4F9, 0xE6F4FA, 0xE6F4FB, 0xE6F4FC, 0xE6F4FD, 0xE6F4FE, 0xE6F4FF},
                {0xF2B830, 0xF2B831, 0xF2B832, 0xF2B833, 0xF2B834, 0xF2B835, 0xF2B836, 0xF2B837}
        };
        for (int m = 0; m < materials.length; m++) {
            for (int flags = 0; flags < 8; flags++) {
                // Leaves the empty NONE state and 0x000000 unmapped, so transportRgb falls back
                // for it; the other 87 combinations are registered.
                if (m == 0 && flags == 0) {
                    continue;
                }
                // Column values are remapped to the enum masks: 2 (glitch) becomes overlay mask 1
                // and 4 (spectral breath) becomes 2, so column 6 gives overlay flags 3, while 1
                // becomes the typewriter temporal mask.
                int overlayFlags = 0;
                if ((flags & 0b010) != 0) {
                    overlayFlags |= Overlay.GLITCH.mask();
                }
                if ((flags & 0b100) != 0) {
                    overlayFlags |= Overlay.SPECTRAL_BREATH.mask();
                }
                FontEffectState state = new FontEffectState(materials[m], overlayFlags,
                        (flags & 0b001) != 0 ? Temporal.TYPEWRITER.mask() : 0);
                int rgb = colors[m][flags];
                BY_TRANSPORT.put(rgb, state);
                TRANSPORT_BY_STATE.put(state, rgb);
            }
        }
    }

    private FontEffectRegistry() {
    }
}

/*
 * Links each font effect to a formatting character, a 24-bit placeholder colour, a vertex marker,
 * a render path and a forced-bold flag, and turns text colours back into FontEffectState values.
 * The static block registers the definitions and then fills a two-way table for 71 combined states
 * (nine materials times eight flag patterns, minus the plain one), each with its own RGB. Lookups
 * from a colour try that table first and then the placeholder of a single definition. register
 * refuses any clash, so every colour, effect and non-null code maps to at most one definition.
 */
package com.renvivel.goeticlegacy.client.font;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Style;

public final class FontEffectRegistry {
    /**
     * Chosen per definition; usesSharedShader and usesStarfieldShader compare against it, and NONE
     * or unregistered materials match neither.
     */
    public enum RenderPath { CPU, SHARED_SHADER, STARFIELD_SHADER, TEMPORAL }

    /**
     * The base look of a state; a state holds exactly one, and NONE means no effect.
     */
    public enum Material implements Effect {
        NONE,
        TRANSCENDENT,
        NEON,
        PULSE,
        JADE,
        STARFIELD,
        VOID,
        WIND,
        VOID_DREAM,
        VOID_DREAM_LORE
    }

    /**
     * Bit masks OR-ed into a state's overlay flags, so both overlays can be on at once; both fit
     * the two overlay bits that FontVertexProtocol.encodeRgb accepts.
     */
    public enum Overlay implements Effect {
        GLITCH(1),
        SPECTRAL_BREATH(1 << 1);

        private final int mask;
        Overlay(int mask) { this.mask = mask; }
        public int mask() { return mask; }
    }

    /**
     * Bit mask kept in a state's temporal field, apart from the overlay bits.
     */
    public enum Temporal implements Effect {
        TYPEWRITER(1);

        private final int mask;
        Temporal(int mask) { this.mask = mask; }
        public int mask() { return mask; }
    }

    /**
     * Lets codes, placeholders and definitions refer to a Material, Overlay or Temporal value
     * through one type.
     */
    public interface Effect {}

    /**
     * A null code means the effect has no formatting character and can only be reached through its
     * placeholder colour or a transport state.
     */
    public record Definition(
            Effect effect,
            Character code,
            int placeholderRgb,
            int vertexMarker,
            RenderPath renderPath,
            boolean forcesBold
    ) {
        public Definition {
            if (effect == Material.NONE) throw new IllegalArgumentException("Cannot register NONE");
            // Drops any alpha byte, so the key matches lookups that also mask with 0xFFFFFF.
            placeholderRgb &= 0xFFFFFF;
            // Values 0 to 255 pass; 256 or any negative marker throws.
            FontVertexProtocol.requireByte("Vertex marker", vertexMarker);
        }
        /**
         * False for NEON, the only definition registered with MARKER_NONE.
         */
        public boolean supportsModernUIShader() { return vertexMarker != FontVertexProtocol.MARKER_NONE; }
    }

    /**
     * Insertion-ordered, so these maps iterate in registration order.
     */
    private static final Map<Character, Definition> BY_CODE = new LinkedHashMap<>();
    private static final Map<Integer, Definition> BY_PLACEHOLDER = new LinkedHashMap<>();
    private static final Map<Effect, Definition> BY_EFFECT = new LinkedHashMap<>();
    private static final Map<Integer, Definition> BY_MARKER = new LinkedHashMap<>();
    /**
     * Inverse pair filled together by registerTransportStates: colour to combined state and
     * combined state to colour.
     */
    private static final Map<Integer, FontEffectState> BY_TRANSPORT = new LinkedHashMap<>();
    private static final Map<FontEffectState, Integer> TRANSPORT_BY_STATE = new LinkedHashMap<>();

    static {
        // Registration order sets the iteration order of definitions().
        register(new Definition(Material.TRANSCENDENT, ModFontCodes.GRADIENT_CODE, ModFontCodes.GRADIENT_COLOR, FontVertexProtocol.MARKER_TRANSCENDENT, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.NEON, ModFontCodes.NEON_CODE, ModFontCodes.NEON_COLOR, FontVertexProtocol.MARKER_NONE, RenderPath.CPU, false));
        register(new Definition(Material.PULSE, ModFontCodes.PULSE_CODE, ModFontCodes.PULSE_COLOR, FontVertexProtocol.MARKER_PULSE, RenderPath.SHARED_SHADER, true));
        register(new Definition(Overlay.GLITCH, ModFontCodes.GLITCH_CODE, ModFontCodes.GLITCH_COLOR, FontVertexProtocol.MARKER_GLITCH, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.JADE, ModFontCodes.BREATH_CODE, ModFontCodes.BREATH_COLOR, FontVertexProtocol.MARKER_JADE, RenderPath.SHARED_SHADER, false));
        register(new Definition(Overlay.SPECTRAL_BREATH, null, ModFontCodes.SPECTRAL_BREATH_COLOR, FontVertexProtocol.MARKER_SPECTRAL_BREATH, RenderPath.SHARED_SHADER, false));
        register(new Definition(Temporal.TYPEWRITER, ModFontCodes.TYPEWRITER_CODE, ModFontCodes.TYPEWRITER_COLOR, FontVertexProtocol.MARKER_TYPEWRITER, RenderPath.TEMPORAL, false));
        register(new Definition(Material.STARFIELD, ModFontCodes.STARFIELD_CODE, ModFontCodes.STARFIELD_COLOR, FontVertexProtocol.MARKER_STARFIELD, RenderPath.STARFIELD_SHADER, false));
        register(new Definition(Material.VOID, ModFontCodes.VOID_CODE, ModFontCodes.VOID_COLOR, FontVertexProtocol.MARKER_VOID, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.WIND, ModFontCodes.WIND_CODE, ModFontCodes.WIND_COLOR, FontVertexProtocol.MARKER_WIND, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.VOID_DREAM, null, ModFontCodes.VOID_DREAM_COLOR, FontVertexProtocol.MARKER_VOID_DREAM, RenderPath.SHARED_SHADER, false));
        register(new Definition(Material.VOID_DREAM_LORE, null, ModFontCodes.VOID_DREAM_LORE_COLOR, FontVertexProtocol.MARKER_VOID_DREAM_LORE, RenderPath.SHARED_SHADER, false));
        // Runs after every definition is registered; the table does not read the definitions.
        registerTransportStates();
    }

    public static void register(Definition definition) {
        // Every check runs before any put, so a rejected definition leaves all maps unchanged.
        // Null codes and MARKER_NONE are exempt, so several definitions may lack a code or marker,
        // but placeholder colour and effect must always be unique.
        if (definition.code() != null && BY_CODE.containsKey(definition.code())
                || BY_PLACEHOLDER.containsKey(definition.placeholderRgb())
                || BY_EFFECT.containsKey(definition.effect())
                || definition.vertexMarker() != FontVertexProtocol.MARKER_NONE && BY_MARKER.containsKey(definition.vertexMarker())) {
            throw new IllegalArgumentException("Duplicate font effect definition: " + definition);
        }
        if (definition.code() != null) BY_CODE.put(definition.code(), definition);
        BY_PLACEHOLDER.put(definition.placeholderRgb(), definition);
        BY_EFFECT.put(definition.effect(), definition);
        if (definition.vertexMarker() != FontVertexProtocol.MARKER_NONE) BY_MARKER.put(definition.vertexMarker(), definition);
    }

    public static Material resolve(Style style) { return resolveState(style).material(); }

    public static FontEffectState resolveState(Style style) {
        // With no value from style.m_131135_() the plain state is returned.
        return style.m_131135_() == null ? FontEffectState.NONE : resolveTransportRgb(style.m_131135_().m_131265_());
    }

    /**
     * Alpha is masked off. The transport table comes first: 0xFF65FE gives NONE with GLITCH and
     * TYPEWRITER. Otherwise a placeholder decides: NEON_COLOR gives material NEON with no flags.
     * Any other colour gives the plain state.
     */
    public static FontEffectState resolveTransportRgb(int rgb) {
        FontEffectState state = BY_TRANSPORT.get(rgb & 0xFFFFFF);
        if (state != null) return state;
        Definition definition = BY_PLACEHOLDER.get(rgb & 0xFFFFFF);
        if (definition == null) return FontEffectState.NONE;
        if (definition.effect() instanceof Overlay overlay) return FontEffectState.NONE.withOverlay(overlay);
        if (definition.effect() instanceof Temporal temporal) return FontEffectState.NONE.withTemporal(temporal);
        // Any effect that is neither Overlay nor Temporal is cast to Material.
        return new FontEffectState((Material) definition.effect(), 0, 0);
    }

    /**
     * Overlay and temporal codes go through withOverlay and withTemporal on the current state; any
     * other effect is cast to Material and passed to withMaterial.
     */
    public static FontEffectState applyCode(FontEffectState current, Effect incoming) {
        if (incoming instanceof Overlay overlay) return current.withOverlay(overlay);
        if (incoming instanceof Temporal temporal) return current.withTemporal(temporal);
        return current.withMaterial((Material) incoming);
    }

    /**
     * A state without a table entry falls back to its material's placeholder and drops its overlay
     * and temporal flags. The plain state yields 0, and any other material with no definition
     * yields GLITCH_COLOR.
     */
    public static int transportRgb(FontEffectState state) {
        // Exact table hit first: PULSE with GLITCH is flag pattern 2, giving 0xFF6500. A NEON
        // state has no entry and falls through to NEON_COLOR.
        Integer rgb = TRANSPORT_BY_STATE.get(state);
        if (rgb != null) return rgb;
        Definition material = definition(state.material());
        if (material != null) return material.placeholderRgb();
        return state.material() == Material.NONE && state.equals(FontEffectState.NONE) ? 0 : ModFontCodes.GLITCH_COLOR;
    }

    /**
     * Keys are exact chars, so 'g' gives TRANSCENDENT while 'G' or any unregistered char gives
     * Material.NONE.
     */
    public static Effect resolveCode(char code) {
        Definition definition = BY_CODE.get(code);
        return definition != null ? definition.effect() : Material.NONE;
    }

    /**
     * Reduces a combined state to one effect in priority order: material, GLITCH, SPECTRAL_BREATH,
     * TYPEWRITER. For example 0xFF65FE yields GLITCH.
     */
    public static Effect resolvePlaceholderRgb(int rgb) {
        FontEffectState state = resolveTransportRgb(rgb);
        if (state.material() != Material.NONE) return state.material();
        if (state.has(Overlay.GLITCH)) return Overlay.GLITCH;
        if (state.has(Overlay.SPECTRAL_BREATH)) return Overlay.SPECTRAL_BREATH;
        if (state.has(Temporal.TYPEWRITER)) return Temporal.TYPEWRITER;
        return Material.NONE;
    }

    /**
     * Null for NONE and for any unregistered effect.
     */
    public static Definition definition(Effect effect) { return BY_EFFECT.get(effect); }

    /**
     * Read-only view of the live map, so later register calls show up in it.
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

    /**
     * Unregistered effects give MARKER_NONE rather than null.
     */
    public static int vertexMarker(Effect effect) {
        Definition definition = definition(effect);
        return definition != null ? definition.vertexMarker() : FontVertexProtocol.MARKER_NONE;
    }

    public static boolean forcesBold(Material effect) {
        Definition definition = definition(effect);
        return definition != null && definition.forcesBold();
    }

    /**
     * Bold when style.m_131154_() is true or the material forces it, which among the registered
     * definitions is only PULSE.
     */
    public static boolean isBold(Style style, Material effect) { return style.m_131154_() || forcesBold(effect); }

    /**
     * Flag bit 1 sets TYPEWRITER, bit 2 GLITCH and bit 4 SPECTRAL_BREATH. Row m of colors belongs
     * to materials[m], so the two arrays must stay in step. Example: PULSE with pattern 5 is
     * TYPEWRITER plus SPECTRAL_BREATH and maps to 0xFE6400.
     */
    private static void registerTransportStates() {
        Material[] materials = {
                Material.NONE, Material.TRANSCENDENT, Material.JADE, Material.PULSE,
                Material.STARFIELD, Material.VOID, Material.WIND, Material.VOID_DREAM,
                Material.VOID_DREAM_LORE
        };
        int[][] colors = {
                { 0, ModFontCodes.TYPEWRITER_COLOR, ModFontCodes.GLITCH_COLOR, 0xFF65FE, ModFontCodes.SPECTRAL_BREATH_COLOR, 0x34FD33, 0x34FE33, 0x34FC33 },
                { ModFontCodes.GRADIENT_COLOR, 0x66FD88, 0x66FE88, 0x66FC88, 0x67FF88, 0x67FD88, 0x67FE88, 0x67FC88 },
                { 0x32FF33, 0x32FD33, 0x32FE33, 0x32FC33, ModFontCodes.BREATH_COLOR, 0x33FD33, 0x33FE33, 0x33FC33 },
                { ModFontCodes.PULSE_COLOR, 0xFF6400, 0xFF6500, 0xFF6300, 0xFE6600, 0xFE6400, 0xFE6500, 0xFE6300 },
                { ModFontCodes.STARFIELD_COLOR, 0xFF9744, 0xFF9844, 0xFF9644, 0xFE9944, 0xFE9744, 0xFE9844, 0xFE9644 },
                { ModFontCodes.VOID_COLOR, 0xAA00FD, 0xAA00FE, 0xAA00FC, 0xAB00FF, 0xAB00FD, 0xAB00FE, 0xAB00FC },
                { ModFontCodes.WIND_COLOR, 0x62E18D, 0x62E18E, 0x62E18C, 0x63E38F, 0x63E18D, 0x63E18E, 0x63E18C },
                { ModFontCodes.VOID_DREAM_COLOR, 0xD8D9DB, 0xD8D9DC, 0xD8D9DD, 0xD8D9DE, 0xD8D9DF, 0xD8D9E0, 0xD8D9E1 },
                { ModFontCodes.VOID_DREAM_LORE_COLOR, 0xCDD0D3, 0xCDD0D4, 0xCDD0D5, 0xCDD0D6, 0xCDD0D7, 0xCDD0D8, 0xCDD0D9 }
        };
        for (int m = 0; m < materials.length; m++) {
            for (int flags = 0; flags < 8; flags++) {
                // Skips the plain state, so it has no entry and transportRgb returns 0 for it.
                if (m == 0 && flags == 0) continue;
                int overlayFlags = 0;
                if ((flags & 2) != 0) overlayFlags |= Overlay.GLITCH.mask();
                if ((flags & 4) != 0) overlayFlags |= Overlay.SPECTRAL_BREATH.mask();
                FontEffectState state = new FontEffectState(
                        materials[m],
                        overlayFlags,
                        (flags & 1) != 0 ? Temporal.TYPEWRITER.mask() : 0);
                int rgb = colors[m][flags];
                BY_TRANSPORT.put(rgb, state);
                TRANSPORT_BY_STATE.put(state, rgb);
            }
        }
    }

    private FontEffectRegistry() {}
}

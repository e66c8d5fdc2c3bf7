/*
 * Takes over per-character drawing in vanilla's string render output while an effect render is
 * active. Each character's style resolves to an effect state, a tracker turns that into per-glyph
 * effect data, and glyphs with a custom material, glitch or typewriter are drawn here instead of
 * by vanilla. Shader and starfield glyphs carry that data packed into vertex RGB and use the mod's
 * atlas-bound render types, while other glyphs keep their real color. The handler draws, advances
 * f_92948_ and cancels vanilla, so each character is drawn once.
 */
package com.renvivel.goeticlegacy.mixin.font;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.font.FontEffectRegistry;
import com.renvivel.goeticlegacy.client.font.FontEffectState;
import com.renvivel.goeticlegacy.client.font.FontTemporalContext;
import com.renvivel.goeticlegacy.client.font.FontTemporalTimeline;
import com.renvivel.goeticlegacy.client.font.GlyphAtlasInfo;
import com.renvivel.goeticlegacy.client.font.GlyphEffectData;
import com.renvivel.goeticlegacy.client.font.GlyphEffectDataProvider;
import com.renvivel.goeticlegacy.client.font.GlyphEffectTracker;
import com.renvivel.goeticlegacy.client.font.GlyphEffectVertexEncoding;
import com.renvivel.goeticlegacy.client.font.GlyphGlitchMotion;
import com.renvivel.goeticlegacy.client.font.GlyphSpectralBreathMotion;
import com.renvivel.goeticlegacy.client.font.effect.EffectSettings;
import com.renvivel.goeticlegacy.client.font.effect.NeonEffect;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.GlyphRenderTypes;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.EmptyGlyph;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.gui.Font$StringRenderOutput")
public abstract class StringRenderOutputMixin implements GlyphEffectDataProvider {
    /**
     * One tracker per output instance, so per-glyph data counts from the start of each string
     * being drawn.
     */
    @Unique
    private final GlyphEffectTracker goeticlegacy$effectTracker = new GlyphEffectTracker();

    /**
     * The three motion frames are captured once when the output is built, so every glyph of one
     * string reads the same frame.
     */
    @Unique
    private final GlyphGlitchMotion.Frame goeticlegacy$glitchFrame = GlyphGlitchMotion.capture();

    @Unique
    private final GlyphSpectralBreathMotion.Frame goeticlegacy$breathFrame = GlyphSpectralBreathMotion.capture();

    @Unique
    private final FontTemporalTimeline.Frame goeticlegacy$temporalFrame = FontTemporalTimeline.capture();

    /**
     * Holds NONE until an active effect render accepts a glyph; the provider getter exposes
     * whatever the last accepted glyph produced.
     */
    @Unique
    private GlyphEffectData goeticlegacy$currentEffectData = GlyphEffectData.NONE;

    @Override
    public GlyphEffectData goeticlegacy$getCurrentGlyphEffectData() {
        return this.goeticlegacy$currentEffectData;
    }

    @Shadow @Final private Matrix4f f_92945_;
    @Shadow @Final MultiBufferSource f_92937_;
    @Shadow float f_92948_;
    @Shadow float f_92949_;
    @Shadow @Final private boolean f_92939_;
    @Shadow @Final private float f_92940_;
    @Shadow @Final private float f_92941_;
    @Shadow @Final private float f_92942_;
    @Shadow @Final private float f_92943_;
    @Shadow @Final private float f_92944_;
    @Shadow @Final private Font.DisplayMode f_181362_;
    @Shadow @Final private int f_92947_;

    @Shadow protected abstract void m_92964_(BakedGlyph.Effect effect);

    private static final NeonEffect NEON = new NeonEffect();

    @Inject(method = "accept", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$onAccept(int index, Style style, int codepoint, CallbackInfoReturnable<Boolean> cir) {
        // Without an active effect render, leave the glyph to the vanilla path.
        if (!FontTemporalContext.isEffectRenderActive()) {
            return; // fall back to the vanilla StringRenderOutput.accept path
        }
        FontEffectState effectState = FontEffectRegistry.resolveState(style);
        FontEffectRegistry.Material effect = effectState.material();
        // The tracker advances before the fallback checks, so glyphs later left to vanilla still
        // consume a step and the data stays readable through the provider.
        this.goeticlegacy$currentEffectData = this.goeticlegacy$effectTracker.next(effectState, codepoint);
        boolean glitchOverlay = effectState.has(FontEffectRegistry.Overlay.GLITCH);
        boolean typewriter = effectState.has(FontEffectRegistry.Temporal.TYPEWRITER);
        // Falls back when the state is not custom, or when the material is NONE and neither glitch
        // nor typewriter needs the custom path.
        if (!effectState.isCustom() || (effect == FontEffectRegistry.Material.NONE && !glitchOverlay && !typewriter)) {
            return; // fall back to the vanilla StringRenderOutput.accept path
        }
        AccessorFont fontAccess = (AccessorFont) Minecraft.m_91087_().f_91062_;
        FontSet fontSet = fontAccess.callGetFontSet(style.m_131192_());
        GlyphInfo glyphInfo = fontSet.m_243128_(codepoint, fontAccess.getFilterFishyGlyphs());
        // A space (codepoint 32) always takes the codepoint lookup, even when the style flag
        // holds.
        BakedGlyph bakedGlyph = style.m_131176_() && codepoint != 32
                ? fontSet.m_95067_(glyphInfo)
                : fontSet.m_95078_(codepoint);
        boolean bold = FontEffectRegistry.isBold(style, effect);
        // When f_92939_ is set, x and y are both shifted by the glyph's own offset; otherwise both
        // offsets stay at zero.
        float shadowOff = this.f_92939_ ? glyphInfo.m_5645_() : 0.0F;
        float boldOff = bold ? glyphInfo.m_5619_() : 0.0F;
        TextColor textColor = style.m_131135_();
        float baseR, baseG, baseB;
        if (textColor != null) {
            // Example: rgb 0xFF8000 with f_92940_ 0.25 gives baseR 0.25, baseG about 0.125
            // (128/255 × 0.25) and baseB 0.
            int rgb = textColor.m_131265_();
            // Style colors are scaled by the output's dimming factor; with no style color the
            // glyph uses the output's base color.
            baseR = ((rgb >> 16) & 0xFF) / 255.0F * this.f_92940_;
            baseG = ((rgb >> 8) & 0xFF) / 255.0F * this.f_92940_;
            baseB = (rgb & 0xFF) / 255.0F * this.f_92940_;
        } else {
            baseR = this.f_92941_;
            baseG = this.f_92942_;
            baseB = this.f_92943_;
        }
        EffectSettings settings = new EffectSettings(codepoint, index);
        settings.x = this.f_92948_ + shadowOff;
        settings.y = this.f_92949_ + shadowOff;
        settings.r = baseR;
        settings.g = baseG;
        settings.b = baseB;
        settings.a = this.f_92944_;
        // Starfield wins over the shared shader when picking the consumer below; the CPU effect
        // runs only when neither applies.
        boolean shaderEffect = FontEffectRegistry.usesSharedShader(effect) || glitchOverlay;
        boolean starfieldEffect = FontEffectRegistry.usesStarfieldShader(effect);
        if (!shaderEffect && !starfieldEffect) {
            applyCpuEffect(effect, settings);
        }
        // Temporal alpha is applied last; at zero the glyph, its lines and its halo are skipped,
        // yet f_92948_ still advances, so hidden characters keep their space.
        settings.a *= this.goeticlegacy$temporalFrame.alpha(this.goeticlegacy$currentEffectData);
        if (!(bakedGlyph instanceof EmptyGlyph) && settings.a > 0.0F) {
            VertexConsumer consumer;
            if (starfieldEffect) {
                consumer = this.starfieldFontConsumer(bakedGlyph);
            } else if (shaderEffect) {
                consumer = this.effectFontConsumer(bakedGlyph);
            } else {
                consumer = this.f_92937_.m_6299_(bakedGlyph.m_181387_(this.f_181362_));
            }
            float renderR = settings.r, renderG = settings.g, renderB = settings.b;
            // The encoded color replaces the real one only when f_92939_ is false, so that pass
            // keeps its computed color; starfield glyphs are encoded either way.
            if (shaderEffect && !this.f_92939_) {
                // The shader reads the effect data from the encoded vertex color.
                int encoded = GlyphEffectVertexEncoding.encode(this.goeticlegacy$currentEffectData);
                // Example: encoded 0x804020 gives renderR 128/255 ≈ 0.502, renderG 64/255 ≈ 0.251
                // and renderB 32/255 ≈ 0.125.
                renderR = ((encoded >> 16) & 0xFF) / 255.0F;
                renderG = ((encoded >> 8) & 0xFF) / 255.0F;
                renderB = (encoded & 0xFF) / 255.0F;
            }
            if (starfieldEffect) {
                int encoded = GlyphEffectVertexEncoding.encode(this.goeticlegacy$currentEffectData);
                renderR = ((encoded >> 16) & 0xFF) / 255.0F;
                renderG = ((encoded >> 8) & 0xFF) / 255.0F;
                renderB = (encoded & 0xFF) / 255.0F;
            }
            // Both ghost layers go into the same consumer before the base glyph, each at 0.46 of
            // the glyph alpha, and only while the glitch frame is active.
            if (glitchOverlay && this.goeticlegacy$glitchFrame.active() && !this.f_92939_) {
                renderGlitchLayer(fontAccess, bakedGlyph, bold, style.m_131161_(), boldOff, settings, consumer, GlyphEffectVertexEncoding.RenderLayer.WARM_GHOST, 0.46F);
                renderGlitchLayer(fontAccess, bakedGlyph, bold, style.m_131161_(), boldOff, settings, consumer, GlyphEffectVertexEncoding.RenderLayer.COOL_GHOST, 0.46F);
            }
            if (this.goeticlegacy$currentEffectData.hasOverlay(FontEffectRegistry.Overlay.SPECTRAL_BREATH) && !this.f_92939_) {
                renderSpectralGhost(fontAccess, bakedGlyph, bold, style.m_131161_(), boldOff, settings, consumer);
            }
            // The base glyph takes its own BASE-layer offset, so it moves as well as its ghosts.
            GlyphGlitchMotion.Offset baseOffset = GlyphGlitchMotion.offset(this.goeticlegacy$glitchFrame, this.goeticlegacy$currentEffectData, GlyphEffectVertexEncoding.RenderLayer.BASE);
            fontAccess.callRenderChar(
                    bakedGlyph, bold, style.m_131161_(), boldOff,
                    settings.x + baseOffset.x(), settings.y + baseOffset.y(),
                    this.f_92945_, consumer,
                    renderR, renderG, renderB, settings.a, this.f_92947_);
        }
        // NEON draws a CPU halo around the glyph.
        if (effect == FontEffectRegistry.Material.NEON && settings.a > 0.0F) {
            renderNeon(fontAccess, bakedGlyph, bold, style.m_131161_(), boldOff, settings);
        }
        // Advance depends on bold, so bold glyphs push f_92948_ further than plain ones.
        float advance = glyphInfo.m_83827_(bold);
        // Two style flags each queue a one-unit-tall rectangle, at y offsets 4.5 and 9.0, from one
        // unit left of the glyph to its advance, in the real color rather than the encoded one.
        if (settings.a != 0.0F && style.m_131168_()) {
            m_92964_(new BakedGlyph.Effect(this.f_92948_ + shadowOff - 1.0F, this.f_92949_ + shadowOff + 4.5F,
                    this.f_92948_ + shadowOff + advance, this.f_92949_ + shadowOff + 4.5F - 1.0F, 0.01F,
                    settings.r, settings.g, settings.b, settings.a));
        }
        if (settings.a != 0.0F && style.m_131171_()) {
            m_92964_(new BakedGlyph.Effect(this.f_92948_ + shadowOff - 1.0F, this.f_92949_ + shadowOff + 9.0F,
                    this.f_92948_ + shadowOff + advance, this.f_92949_ + shadowOff + 9.0F - 1.0F, 0.01F,
                    settings.r, settings.g, settings.b, settings.a));
        }
        this.f_92948_ += advance;
        // Setting the return value cancels vanilla accept, so this glyph is not drawn a second
        // time.
        cir.setReturnValue(true);
    }

    @Unique
    private void renderSpectralGhost(AccessorFont fontAccess, BakedGlyph bakedGlyph, boolean bold, boolean italic, float boldOff, EffectSettings settings, VertexConsumer consumer) {
        // The ghost is placed at the breath frame's offset, encoded for the SPECTRAL_GHOST layer
        // and faded by the frame's alpha, in the same consumer as the base glyph.
        GlyphSpectralBreathMotion.Offset offset = this.goeticlegacy$breathFrame.ghost();
        int encoded = GlyphEffectVertexEncoding.encode(this.goeticlegacy$currentEffectData, GlyphEffectVertexEncoding.RenderLayer.SPECTRAL_GHOST);
        fontAccess.callRenderChar(
                bakedGlyph, bold, italic, boldOff,
                settings.x + offset.x(), settings.y + offset.y(),
                this.f_92945_, consumer,
                ((encoded >> 16) & 0xFF) / 255.0F,
                ((encoded >> 8) & 0xFF) / 255.0F,
                (encoded & 0xFF) / 255.0F,
                settings.a * this.goeticlegacy$breathFrame.alpha(),
                this.f_92947_);
    }

    @Unique
    private void renderGlitchLayer(AccessorFont fontAccess, BakedGlyph bakedGlyph, boolean bold, boolean italic, float boldOff, EffectSettings settings, VertexConsumer consumer, GlyphEffectVertexEncoding.RenderLayer layer, float alphaMultiplier) {
        // The offset and the encoding both depend on the layer, so the warm and cool passes
        // separate on screen and in the shader.
        GlyphGlitchMotion.Offset offset = GlyphGlitchMotion.offset(this.goeticlegacy$glitchFrame, this.goeticlegacy$currentEffectData, layer);
        int encoded = GlyphEffectVertexEncoding.encode(this.goeticlegacy$currentEffectData, layer);
        fontAccess.callRenderChar(
                bakedGlyph, bold, italic, boldOff,
                settings.x + offset.x(), settings.y + offset.y(),
                this.f_92945_, consumer,
                ((encoded >> 16) & 0xFF) / 255.0F,
                ((encoded >> 8) & 0xFF) / 255.0F,
                (encoded & 0xFF) / 255.0F,
                settings.a * alphaMultiplier,
                this.f_92947_);
    }

    /**
     * Routes a shader-effect glyph through the effect-font RenderType sharing the
     * font atlas, or falls back to the glyph's vanilla render type when no atlas
     * is known.
     */
    private VertexConsumer effectFontConsumer(BakedGlyph glyph) {
        GlyphRenderTypes renderTypes = ((AccessorBakedGlyph) glyph).goeticlegacy$getRenderTypes();
        GlyphAtlasInfo atlas = (GlyphAtlasInfo) (Object) renderTypes;
        // With no atlas known, the glyph keeps its vanilla render type, while its vertex color may
        // still hold encoded data.
        if (atlas.goeticlegacy$getAtlas() == null) {
            return this.f_92937_.m_6299_(glyph.m_181387_(this.f_181362_));
        }
        // The second argument is true when the atlas is not marked as colored.
        return this.f_92937_.m_6299_(
                ModRenderTypes.effectFont(atlas.goeticlegacy$getAtlas(), !atlas.goeticlegacy$isColored()));
    }

    /** Sibling of {@link #effectFontConsumer} for STARFIELD. */
    private VertexConsumer starfieldFontConsumer(BakedGlyph glyph) {
        GlyphRenderTypes renderTypes = ((AccessorBakedGlyph) glyph).goeticlegacy$getRenderTypes();
        GlyphAtlasInfo atlas = (GlyphAtlasInfo) (Object) renderTypes;
        if (atlas.goeticlegacy$getAtlas() == null) {
            return this.f_92937_.m_6299_(glyph.m_181387_(this.f_181362_));
        }
        // Unlike the shared effect type, the starfield type takes only the atlas, with no color
        // flag.
        return this.f_92937_.m_6299_(ModRenderTypes.effectFontStarfield(atlas.goeticlegacy$getAtlas()));
    }

    private static void applyCpuEffect(FontEffectRegistry.Material effect, EffectSettings settings) {
        gameTime();
    }

    private static long gameTime() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a client level, time falls back to wall-clock milliseconds divided by 50, which
        // counts 20 steps per second.
        return level != null ? level.m_46467_() : System.currentTimeMillis() / 50L;
    }

    private void renderNeon(AccessorFont fontAccess, BakedGlyph bakedGlyph, boolean bold, boolean italic, float boldOff, EffectSettings settings) {
        float glowA = settings.a * NEON.alphaMul;
        // If NEON.alphaMul brings the halo alpha to zero or below, no passes are drawn.
        if (glowA <= 0.0F) return;
        for (int i = 0; i < NEON.passes; i++) {
            // Passes are spaced evenly around a circle: with 4 passes and radius r the offsets are
            // about (r,0), (0,r), (−r,0), (0,−r).
            double angle = 6.283185307179586 * i / NEON.passes;
            float dx = (float) Math.cos(angle) * NEON.radius;
            float dy = (float) Math.sin(angle) * NEON.radius;
            // Each halo copy uses the vanilla render type and the real color, not the encoded
            // effect color.
            VertexConsumer consumer = this.f_92937_.m_6299_(bakedGlyph.m_181387_(this.f_181362_));
            fontAccess.callRenderChar(bakedGlyph, bold, italic, boldOff, settings.x + dx, settings.y + dy, this.f_92945_, consumer, settings.r, settings.g, settings.b, glowA, this.f_92947_);
        }
    }
}

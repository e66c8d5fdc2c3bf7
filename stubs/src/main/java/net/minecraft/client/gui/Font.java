// Stand-in for net.minecraft.client.gui.Font (host/library type; only what the mod uses).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** Measures and wraps text with the glyph widths of its font sets; drawing emits nothing. */
public class Font {
    public final int f_92710_ = 9;
    public final int f_92713_ = f_92710_;
    public final int f_92714_ = f_92710_;
    public final int lineHeight = f_92710_;

    private final Function<ResourceLocation, FontSet> fonts;
    private final boolean filterFishyGlyphs;
    private final StringSplitter splitter;

    public Font(Function<ResourceLocation, FontSet> fonts, boolean filterFishyGlyphs) {
        this.fonts = fonts;
        this.filterFishyGlyphs = filterFishyGlyphs;
        this.splitter = new StringSplitter((codePoint, style) ->
                getFontSet(style.m_131192_()).m_243128_(codePoint, this.filterFishyGlyphs).m_83827_(style.m_131154_()));
    }

    FontSet getFontSet(ResourceLocation location) {
        return fonts.apply(location);
    }

    public StringSplitter m_92865_() {
        return splitter;
    }

    public int m_92895_(String text) {
        return text == null ? 0 : (int) Math.ceil(splitter.m_92353_(text));
    }

    public int width(String text) {
        return m_92895_(text);
    }

    public int m_92852_(FormattedText text) {
        // Measures only the plain string, so bold parts or parts in another font do not change the
        // width here; the game measures each part with its own style.
        return text == null ? 0 : m_92895_(text.getString());
    }

    public int width(FormattedText text) {
        return m_92852_(text);
    }

    public int m_92724_(FormattedCharSequence text) {
        return (int) Math.ceil(splitter.m_92336_(text));
    }

    public String m_92834_(String text, int maxWidth) {
        return splitter.m_92365_(text, maxWidth, Style.f_131099_);
    }

    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        splitter.m_92393_(text, maxWidth, Style.f_131099_,
                (line, continuation) -> lines.add(FormattedCharSequence.m_13714_(line.getString(), Style.f_131099_)));
        return lines;
    }

    /** Draws nothing; returns where the text ends, as the game does. */
    public int m_271703_(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) (x + m_92895_(text)) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return m_271703_(text, x, y, color, dropShadow, matrix, buffers, mode, backgroundColor, packedLight);
    }

    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) (x + m_92724_(text)) + (dropShadow ? 1 : 0);
    }

    /** Draws one glyph; drawing emits nothing. */
    private void renderChar(BakedGlyph glyph, boolean bold, boolean italic, float weightOffset, float x, float y,
                            Matrix4f matrix, VertexConsumer vertexConsumer, float red, float green, float blue,
                            float alpha, int packedLight) {
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    /** The state of one text draw: where the next glyph goes and how glyphs are drawn. */
    class StringRenderOutput {
        final MultiBufferSource f_92937_;
        private final boolean f_92939_;
        private final float f_92940_;
        private final float f_92941_;
        private final float f_92942_;
        private final float f_92943_;
        private final float f_92944_;
        private final Matrix4f f_92945_;
        private final DisplayMode f_181362_;
        private final int f_92947_;
        float f_92948_;
        float f_92949_;

        StringRenderOutput(MultiBufferSource buffers, float x, float y, boolean dropShadow, float dimFactor,
                           float red, float green, float blue, float alpha, Matrix4f matrix, DisplayMode mode, int packedLight) {
            this.f_92937_ = buffers;
            this.f_92948_ = x;
            this.f_92949_ = y;
            this.f_92939_ = dropShadow;
            this.f_92940_ = dimFactor;
            this.f_92941_ = red;
            this.f_92942_ = green;
            this.f_92943_ = blue;
            this.f_92944_ = alpha;
            this.f_92945_ = matrix;
            this.f_181362_ = mode;
            this.f_92947_ = packedLight;
        }

        /** Adds an underline or strikethrough bar; drawing emits nothing. */
        private void m_92964_(BakedGlyph.Effect effect) {
        }
    }
}

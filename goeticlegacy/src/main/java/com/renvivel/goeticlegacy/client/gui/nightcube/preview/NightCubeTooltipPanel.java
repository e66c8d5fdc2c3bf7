/*
 * Drives an animated tooltip panel for the night cube screen, called once per frame through render
 * with the currently hovered Request or null. A new request waits in pending until a hover delay
 * passes, then becomes displayed; layout sizes the panel, wraps its lines and picks a target spot.
 * Each frame amount fades the panel in or out, while size and position ease toward their targets.
 * Old lines cross-fade into new ones, an optional effect renderer draws the background, and a
 * scroll thumb appears when the text overflows.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube.preview;

import com.renvivel.goeticlegacy.client.font.FontTemporalContext;
import com.renvivel.goeticlegacy.client.gui.nightcube.NightCubeScreen;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectContext;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRenderer;
import com.renvivel.goeticlegacy.client.tooltip.TooltipRenderContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class NightCubeTooltipPanel {
   /**
    * What the panel shows; entry, origin and belt form its identity in same(), while stack and
    * content can be refreshed in place without restarting the hover delay.
    */
   record Request(
      int entry,
      int origin,
      boolean belt,
      ItemStack stack,
      NightCubeScreen.ContentTooltip content,
      float anchorX,
      float anchorY,
      float radius
   ) {
   }

   private record Bounds(float left, float top, float width, float height) {
   }

   /**
    * Request currently on screen; it stays set while fading out until amount reaches zero.
    */
   private Request displayed;

   /**
    * Request waiting out the hover delay; pendingAt holds its System.nanoTime start.
    */
   private Request pending;

   private long pendingAt;

   /**
    * Nanosecond time of the last swap, the start of the 150 ms text cross-fade.
    */
   private long changedAt;

   private List<FormattedCharSequence> previousLines = List.of();

   private List<FormattedCharSequence> lines = List.of();

   /**
    * Show/hide progress from 0 to 1; it is eased before being used for drawing.
    */
   private float amount;

   /**
    * left, top, panelWidth and panelHeight are the animated values; the target fields are what
    * layout asks for.
    */
   private float left;

   private float top;

   private float targetLeft;

   private float targetTop;

   private float panelWidth;

   private float panelHeight;

   private float targetWidth;

   private float targetHeight;

   private float scroll;

   /**
    * Last screen size seen; a change resets the panel so stale positions are not reused.
    */
   private int screenWidth;

   private int screenHeight;

   /**
    * Left, top and the targets are not reset, but with amount at zero the next layout snaps them.
    */
   void clear() {
      this.displayed = null;
      this.pending = null;
      this.previousLines = List.of();
      this.lines = List.of();
      this.amount = 0.0F;
      this.scroll = 0.0F;
      this.panelWidth = 0.0F;
      this.panelHeight = 0.0F;
   }

   private boolean same(NightCubeTooltipPanel.Request first, NightCubeTooltipPanel.Request second) {
      return first != null
         && second != null
         && first.entry() == second.entry()
         && first.origin() == second.origin()
         && first.belt() == second.belt();
   }

   /**
    * Request handling runs first, then the swap check, then fading and drawing, so a swap made
    * this frame is drawn at once.
    */
   void render(GuiGraphics graphics, Font font, NightCubeTooltipPanel.Request requested, int width, int height, float delta) {
      long now = System.nanoTime();
      if (this.screenWidth != width || this.screenHeight != height) {
         this.clear();
         this.screenWidth = width;
         this.screenHeight = height;
      }

      if (requested == null) {
         this.pending = null;
      } else if (this.same(this.displayed, requested)) {
         if (!this.displayed.content().equals(requested.content())) {
            this.displayed = new NightCubeTooltipPanel.Request(
               this.displayed.entry(),
               this.displayed.origin(),
               this.displayed.belt(),
               requested.stack(),
               requested.content(),
               this.displayed.anchorX(),
               this.displayed.anchorY(),
               this.displayed.radius()
            );
            this.layout(font, width, height, true);
         }

         this.pending = null;
      } else if (!this.same(this.pending, requested)) {
         this.pending = requested;
         this.pendingAt = now;
      }

      boolean wanted = this.same(this.displayed, requested);
      // Hover delay in nanoseconds: longer when nothing is shown yet, shorter when switching
      long delay = this.displayed == null ? 110000000L : 45000000L;
      if (this.pending != null && now - this.pendingAt >= delay) {
         // True only when both the old and new requests are belt entries.
         boolean keepPosition = this.displayed != null && this.displayed.belt() && this.pending.belt();
         this.previousLines = this.lines;
         this.displayed = this.pending;
         this.pending = null;
         this.layout(font, width, height, keepPosition);
         this.changedAt = now;
         this.scroll = 0.0F;
         wanted = true;
      }

      // Fades in while wanted, and also while a switch is pending with something shown, so the
      // panel stays open between hovers; a delta total of 0.18 covers the full range.
      this.amount = Mth.m_14036_(this.amount + delta / 0.18F * (wanted || this.pending != null && this.displayed != null ? 1 : -1), 0.0F, 1.0F);
      // A panel that has faded to zero drops all its text, so the next request starts from a fresh
      // snap.
      if (this.displayed == null || this.amount <= 0.0F) {
         if (this.amount <= 0.0F) {
            this.displayed = null;
            this.previousLines = List.of();
            this.lines = List.of();
         }
      } else {
         // Frame-rate independent easing; with delta 0.05, settle is 1 - exp(-0.9), about 0.59 of
         // the remaining gap.
         float settle = 1.0F - (float)Math.exp(-delta * 18.0F);
         this.panelWidth = this.panelWidth + (this.targetWidth - this.panelWidth) * settle;
         this.panelHeight = this.panelHeight + (this.targetHeight - this.panelHeight) * settle;
         this.left = this.left + (this.targetLeft - this.left) * settle;
         this.top = this.top + (this.targetTop - this.top) * settle;
         // Smoothstep of amount: 0.25 gives 0.156, 0.5 gives 0.5.
         float progress = this.amount * this.amount * (3.0F - 2.0F * this.amount);
         if (this.displayed.belt()) {
            // Belt panels are recentred every frame on the animated width instead of easing left.
            this.left = (width - this.panelWidth) / 2.0F;
         }

         float directionX = this.displayed.anchorX() - (this.left + this.panelWidth / 2.0F);
         float directionY = this.displayed.anchorY() - (this.top + this.panelHeight / 2.0F);
         float length = Math.max(1.0F, (float)Math.hypot(directionX, directionY));
         // While opening, the panel is shifted up to 10 px toward the anchor, reaching zero offset
         // at progress 1.
         float drawLeft = this.left + directionX / length * 10.0F * (1.0F - progress);
         float drawTop = this.top + directionY / length * 10.0F * (1.0F - progress);
         // The visible part grows from 18% to 100% of the width and from 72% to 100% of the
         // height.
         float visibleWidth = this.panelWidth * (0.18F + 0.82F * progress);
         float visibleHeight = this.panelHeight * (0.72F + 0.28F * progress);
         // The clip grows from the side facing the anchor: an anchor left of the centre keeps the
         // left edge fixed.
         float clipLeft = this.displayed.anchorX() < this.left + this.panelWidth / 2.0F
            ? drawLeft
            : drawLeft + this.panelWidth - visibleWidth;
         graphics.m_280588_((int)clipLeft, (int)drawTop, (int)Math.ceil(clipLeft + visibleWidth), (int)Math.ceil(drawTop + visibleHeight));
         graphics.m_280168_().m_85836_();
         graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);

         try {
            // With effect NONE the resource is null, which try-with-resources skips when closing.
            try (TooltipEffectContext.Scope ignored = this.displayed.content().effect() == TooltipEffectRegistry.Effect.NONE
                  ? null
                  : TooltipEffectContext.push(this.displayed.content().effect(), this.displayed.stack(), this.displayed.content().disabled())) {
               boolean effect = TooltipEffectRenderer.renderNightCubeMenuContent(
                  this.displayed.content().effect(),
                  new TooltipRenderContext(
                     graphics,
                     this.displayed.stack(),
                     drawLeft,
                     drawTop,
                     drawLeft + this.panelWidth,
                     drawTop + this.panelHeight,
                     0.0F,
                     2.0F,
                     0.7F,
                     1.0F,
                     TooltipRenderContext.Pipeline.VANILLA
                  ),
                  progress,
                  this.displayed.anchorX() < this.left + this.panelWidth / 2.0F ? -1.0F : 1.0F
               );
               // When the effect renderer reports it drew nothing, a plain box is filled whose
               // alpha byte is 247 scaled by progress.
               if (!effect) {
                  graphics.m_280509_(
                     (int)clipLeft,
                     (int)drawTop,
                     (int)(clipLeft + visibleWidth),
                     (int)(drawTop + visibleHeight),
                     (int)(247.0F * progress) << 24 | 526866
                  );
               }
            }

            // Reaches 1 at 150 ms after the last swap.
            float contentProgress = Mth.m_14036_((now - this.changedAt) / 1.5E8F, 0.0F, 1.0F);
            // Text stays hidden until progress passes 0.38, then rises linearly; progress 0.69
            // gives alpha 0.5.
            float textAlpha = Mth.m_14036_((progress - 0.38F) / 0.62F, 0.0F, 1.0F);
            // Text area inset 7 px horizontally and 6 px vertically from the panel edges.
            graphics.m_280588_((int)drawLeft + 7, (int)drawTop + 6, (int)(drawLeft + this.panelWidth) - 7, (int)(drawTop + this.panelHeight) - 6);
            FontTemporalContext.beginTooltip();

            try {
               // First half of the cross-fade: old lines slide up by up to 2 px and fade out; the
               // second half slides new lines up from 4 px lower while fading them in, e.g.
               // contentProgress 0.75 gives offset 1 and alpha factor 0.5.
               if (contentProgress < 0.5F && !this.previousLines.isEmpty()) {
                  this.drawLines(graphics, font, this.previousLines, drawLeft + 8.0F, drawTop + 7.0F - 4.0F * contentProgress, textAlpha * (1.0F - contentProgress * 2.0F));
               } else {
                  this.drawLines(
                     graphics,
                     font,
                     this.lines,
                     drawLeft + 8.0F,
                     drawTop + 7.0F + 4.0F * (1.0F - contentProgress),
                     textAlpha * (this.previousLines.isEmpty() ? 1.0F : Mth.m_14036_(contentProgress * 2.0F - 1.0F, 0.0F, 1.0F))
                  );
               }
            } finally {
               FontTemporalContext.endTooltip();
            }

            graphics.m_280618_();
            // Thumb only when the 10 px lines plus 14 px padding exceed the height; e.g. 20 lines
            // with height 114 gives available 102 and a thumb of 102*102/200, about 52 px.
            if (this.lines.size() * 10 + 14 > this.panelHeight + 1.0F) {
               float available = Math.max(1.0F, this.panelHeight - 12.0F);
               float thumb = Math.max(8.0F, available * available / (this.lines.size() * 10));
               int thumbTop = (int)(drawTop + 6.0F + this.scroll / Math.max(1.0F, this.lines.size() * 10 - available) * (available - thumb));
               graphics.m_280509_(
                  (int)(drawLeft + this.panelWidth) - 4,
                  thumbTop,
                  (int)(drawLeft + this.panelWidth) - 3,
                  thumbTop + (int)thumb,
                  (int)(180.0F * progress) << 24 | 13024981
               );
            }
         } finally {
            // The finally matches the calls made before the try, so they stay balanced even if
            // drawing throws.
            graphics.m_280262_();
            graphics.m_280168_().m_85849_();
            graphics.m_280618_();
         }
      }
   }

   private void drawLines(GuiGraphics graphics, Font font, List<FormattedCharSequence> text, float positionX, float positionY, float alpha) {
      // Nearly transparent text is skipped; otherwise the alpha byte is 255 times alpha, lines are
      // 10 px apart and shifted up by scroll.
      if (!(alpha < 0.02F)) {
         int color = (int)(255.0F * alpha) << 24 | 16777215;

         for (int index = 0; index < text.size(); index++) {
            graphics.m_280649_(font, text.get(index), (int)positionX, (int)(positionY + index * 10 - this.scroll), color, false);
         }
      }
   }

   private void layoutLines(Font font) {
      List<FormattedCharSequence> wrapped = new ArrayList<>();
      // Wraps to the target width minus 16 px padding, never below 24, so targetWidth must be set
      // before this runs.
      int maxWidth = Math.max(24, (int)this.targetWidth - 16);

      for (Component component : this.displayed.content().lines()) {
         wrapped.addAll(NightCubeScreen.splitBulletAware(font, component, maxWidth));
      }

      this.lines = List.copyOf(wrapped);
   }

   private void layout(Font font, int width, int height, boolean keepPosition) {
      // Widest line plus 16 px, or 116 with no lines; e.g. width 400, preferred 300, non-belt
      // gives min(376, 230) = 230.
      int preferred = this.displayed.content().lines().stream().mapToInt(font::m_92852_).max().orElse(100) + 16;
      this.targetWidth = Math.min(width - 24, Math.min(this.displayed.belt() ? 280 : 230, Math.max(130, preferred)));
      this.layoutLines(font);
      // Belt panels get under half the screen; at height 480 that is 240 - 31.2 - 46 = 162.8.
      float maximumHeight = this.displayed.belt() ? height * 0.5F - height * 0.065F - 46.0F : height - 84;
      // Height fits the lines (5 lines give 64) but never exceeds the limit, and the limit itself
      // is at least 36.
      this.targetHeight = Math.min(Math.max(36.0F, maximumHeight), this.lines.size() * 10 + 14);
      // A panel with no size yet or fully hidden snaps to the target size instead of growing from
      // zero.
      if (this.panelWidth == 0.0F || this.amount == 0.0F) {
         this.panelWidth = this.targetWidth;
         this.panelHeight = this.targetHeight;
      }

      if (this.displayed.belt()) {
         this.targetLeft = (width - this.targetWidth) / 2.0F;
         this.targetTop = 36.0F;
         if (this.amount == 0.0F) {
            this.left = this.targetLeft;
            this.top = this.targetTop;
         }
      } else if (keepPosition) {
         // Keeps the previous target spot, pulling it in only if it would overflow the right or
         // bottom margin.
         this.targetLeft = Math.min(this.targetLeft, width - this.targetWidth - 10.0F);
         this.targetTop = Math.min(this.targetTop, height - this.targetHeight - 36.0F);
      } else {
         // Try placing the panel right, left, above and below the anchor and keep the best-scoring spot
         float gap = this.displayed.radius() + 12.0F;
         List<NightCubeTooltipPanel.Bounds> candidates = List.of(
            new NightCubeTooltipPanel.Bounds(this.displayed.anchorX() + gap, this.displayed.anchorY() - this.targetHeight / 2.0F, this.targetWidth, this.targetHeight),
            new NightCubeTooltipPanel.Bounds(this.displayed.anchorX() - gap - this.targetWidth, this.displayed.anchorY() - this.targetHeight / 2.0F, this.targetWidth, this.targetHeight),
            new NightCubeTooltipPanel.Bounds(this.displayed.anchorX() - this.targetWidth / 2.0F, this.displayed.anchorY() - gap - this.targetHeight, this.targetWidth, this.targetHeight),
            new NightCubeTooltipPanel.Bounds(this.displayed.anchorX() - this.targetWidth / 2.0F, this.displayed.anchorY() + gap, this.targetWidth, this.targetHeight)
         );
         // Lowest score wins; ties keep the earlier candidate, so right beats left, above and
         // below.
         float bestScore = Float.MAX_VALUE;

         for (NightCubeTooltipPanel.Bounds candidate : candidates) {
            float candidateLeft = Mth.m_14036_(candidate.left(), 10.0F, Math.max(10.0F, width - this.targetWidth - 10.0F));
            float candidateTop = Mth.m_14036_(candidate.top(), 36.0F, Math.max(36.0F, height - this.targetHeight - 36.0F));
            // Base score is how far the margins pushed the candidate, in pixels.
            float score = Math.abs(candidateLeft - candidate.left()) + Math.abs(candidateTop - candidate.top());
            float cubeRadius = height * 0.08F;
            // Heavy penalty for overlapping the central square of half-size 8% of the height.
            if (candidateLeft < width / 2.0F + cubeRadius
               && candidateLeft + this.targetWidth > width / 2.0F - cubeRadius
               && candidateTop < height / 2.0F + cubeRadius
               && candidateTop + this.targetHeight > height / 2.0F - cubeRadius) {
               score += 1000.0F;
            }

            // Larger penalty when the anchor lies inside the candidate grown by half the gap, so
            // the panel never covers what it describes.
            if (this.displayed.anchorX() > candidateLeft - gap / 2.0F
               && this.displayed.anchorX() < candidateLeft + this.targetWidth + gap / 2.0F
               && this.displayed.anchorY() > candidateTop - gap / 2.0F
               && this.displayed.anchorY() < candidateTop + this.targetHeight + gap / 2.0F) {
               score += 2000.0F;
            }

            // Dot product of the anchor-to-panel offset with the centre-to-anchor offset; scaled
            // by twice the width, it rewards placing the panel away from the screen centre.
            float outward = (candidateLeft + this.targetWidth / 2.0F - this.displayed.anchorX()) * (this.displayed.anchorX() - width / 2.0F)
               + (candidateTop + this.targetHeight / 2.0F - this.displayed.anchorY()) * (this.displayed.anchorY() - height / 2.0F);
            score -= outward / Math.max(1, width * 2);
            if (score < bestScore) {
               bestScore = score;
               this.targetLeft = candidateLeft;
               this.targetTop = candidateTop;
            }
         }

         // A hidden panel jumps straight to the chosen spot instead of easing from the old one.
         if (this.amount == 0.0F) {
            this.left = this.targetLeft;
            this.top = this.targetTop;
         }
      }
   }
}

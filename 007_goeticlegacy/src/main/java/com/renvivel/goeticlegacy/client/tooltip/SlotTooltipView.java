/*
 * Turns the slot-consumable details hint into an animated tooltip body for supported goeticlegacy
 * items. decorate collapses the header lines from BookScrollTooltipText's layout, ending at the
 * pending line, into one hint line. At lowest priority, gather then swaps that hint for a Body
 * that carries the item id, reward, expanded flag, clock age and width cap. The Renderer
 * registered for Body lays out the text once and reveals it according to that age. The shared
 * CLOCK is reset when the screen changes, when a render frame ends with no hint gathered, and on
 * logout.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.mojang.datafixers.util.Either;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.item.tooltip.SlotConsumableTooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Client-side standard-tooltip surface for slot consumables. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SlotTooltipView {
  /**
   * The hint takes the theme open tag as its argument when decorate inserts it, and an empty
   * string when the collapsed Renderer resolves it.
   */
  private static final String HINT = "tooltip.goeticlegacy.slot_consumable.details";
  /**
   * Shared by every gather call; sample receives the hover identity, the expanded flag and the
   * current nanoTime.
   */
  private static final SlotTooltipClock CLOCK = new SlotTooltipClock();
  /**
   * Set by gather whenever it replaces a hint, and cleared at the end of each render tick, so it
   * means "a slot tooltip was gathered this frame".
   */
  private static boolean seen;
  /**
   * The screen seen at the last gather, compared by reference so that a different screen resets
   * the clock.
   */
  private static Screen screen;
  /**
   * Pairs the hovered stack with Objects.hashCode of its m_41783_ value, which is 0 when that
   * value is null.
   */
  private record HoverIdentity(ItemStack stack, int tagHash) {
  }

  /** Font theme tag selected from the item id. */
  static String theme(String id) {
    // Only the two named ids get their own theme, so an id such as "the_amethyst_fragments" falls
    // back to transcendent.
    return id.equals("nihil_apple") ? "nihil_lore" : id.equals("tears_end") ? "pulse"
        : "transcendent";
  }
  /** Wraps text in the item's theme tag and a closing reset tag. */
  static String tagged(String id, String text) {
    // For example, tagged("tears_end", "x") yields "§{gl:pulse}x§{gl:r}", and plain strips both
    // tags back to "x".
    return "§{gl:" + theme(id) + "}" + text + "§{gl:r}";
  }
  /**
   * Replaces the id-owned header and its following pending line with the single details hint.
   */
  static void decorate(String id, List<Component> lines) {
    // Each entry is a translation key, and an empty entry stands for a blank line.
    List<String> base = BookScrollTooltipText.layout(id).base();
    for (int end = 0; end < lines.size(); end++) {
      if (lines.get(end).m_214077_() instanceof TranslatableContents t
          && t.m_237508_().equals("tooltip.goeticlegacy.slot_consumable.pending")) {
        int start = end - base.size() + 1;
        // Requiring start >= 1 keeps index 0 outside the window, so the first tooltip line is
        // never removed.
        boolean matches = start >= 1;
        for (int i = 0; matches && i < base.size(); i++) {
          Component line = lines.get(start + i);
          String key = base.get(i);
          // An empty key matches a line whose string is empty. Any other key needs a translatable
          // line with exactly that key.
          matches = key.isEmpty() ? line.getString().isEmpty()
              : line.m_214077_() instanceof TranslatableContents c && c.m_237508_().equals(key);
        }
        if (matches) {
          // Removes the whole matched window, pending line included, and puts one hint in its
          // place. Returning afterwards means only the first match is rewritten.
          lines.subList(start, end + 1).clear();
          lines.add(start, Component.m_237110_(HINT, "§{gl:" + theme(id) + "}"));
          return;
        }
      }
    }
  }

  private SlotTooltipView() {
  }

  /** Replaces the details hint line with the animated tooltip body. */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void gather(RenderTooltipEvent.GatherComponents event) {
    ResourceLocation key = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
    // Items from other namespaces, unregistered items and ids that SlotConsumableTooltip does not
    // support keep their tooltip unchanged.
    if (key == null || !key.m_135827_().equals("goeticlegacy")
        || !SlotConsumableTooltip.supports(key.m_135815_())) {
      return;
    }
    List<Either<FormattedText, TooltipComponent>> elements = event.getTooltipElements();
    for (int i = 0; i < elements.size(); i++) {
      // Right-hand (component) elements map to null and fail the instanceof test, so only text
      // lines carrying the hint key are replaced.
      FormattedText text = elements.get(i).left().orElse(null);
      if (!(text instanceof Component c)
          || !(c.m_214077_() instanceof TranslatableContents t)
          || !t.m_237508_().equals(HINT)) {
        continue;
      }
      Minecraft mc = Minecraft.m_91087_();
      // On the first hover, screen is null, so any open screen triggers a reset.
      if (screen != mc.f_91080_) {
        reset();
      }
      screen = mc.f_91080_;
      seen = true;
      // The expanded flag selects the Renderer layout and is also fed to the clock sample.
      boolean expanded = Screen.m_96638_();
      // Width cap is the screen width minus 32, clamped to 32..300. For example, width 200 gives
      // 168, width 50 gives 32, and width 1000 gives 300.
      Body body = new Body(key.m_135815_(),
          SlotConsumableTooltip.reward(key.m_135815_(), mc.f_91074_), expanded,
          CLOCK.sample(new HoverIdentity(event.getItemStack(),
              Objects.hashCode(event.getItemStack().m_41783_())),
              expanded, System.nanoTime()),
          Math.max(32, Math.min(300, event.getScreenWidth() - 32)));
      // A positive event max width narrows the cap further, so 168 with a max of 120 becomes 120.
      if (event.getMaxWidth() > 0) {
        body = new Body(body.id(), body.reward(), body.expanded(), body.age(),
            Math.min(body.maxWidth(), event.getMaxWidth()));
      }
      // Replacing the element in place keeps the body at the hint's position. The return means
      // only the first hint is converted.
      elements.set(i, Either.right(body));
      return;
    }
  }

  @SubscribeEvent
  public static void frame(TickEvent.RenderTickEvent event) {
    // Only the END phase counts, so each frame is checked once after its tooltips were gathered.
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    // A whole frame with no gathered slot tooltip resets the clock, so the next hover samples it
    // afresh.
    if (!seen) {
      reset();
    }
    seen = false;
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    reset();
  }

  /**
   * Leaves seen untouched; frame manages that flag on its own.
   */
  private static void reset() {
    CLOCK.reset();
    screen = null;
  }

  /**
   * Carries everything the Renderer needs. age is the clock sample compared against line start
   * times, and maxWidth is the wrap limit.
   */
  public record Body(String id, SlotConsumableTooltip.Reward reward, boolean expanded,
      double age, int maxWidth) implements TooltipComponent {
  }

  @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class Registration {
    @SubscribeEvent
    public static void registerSlotTooltipFactory(
        RegisterClientTooltipComponentFactoriesEvent event) {
      // Each Body instance gets its own Renderer, built from that body alone.
      event.register(Body.class, Renderer::new);
    }
  }

  /** Draws the tooltip body, revealing its text over time. */
  public static final class Renderer implements ClientTooltipComponent {
    private final Body body;
    /**
     * y is the row offset and start is the age at which the row begins. ordinal is the index of
     * its first code point in the reveal sequence. A negative color means theme-tagged text,
     * atomic rows appear whole, and fast rows use fastRevealAt.
     */
    private record Line(String text, int y, double start, int ordinal, int color, boolean atomic,
        boolean fast) {
    }
    private final List<Line> lines = new ArrayList<>();
    private int width;
    private int height;
    /**
     * The reward sentence is split into these four pieces, each drawn separately. number stays
     * empty unless both placeholders were found, and render uses that to skip the reward row.
     */
    private String prefix = "";
    private String number = "";
    private String slot = "";
    private String suffix = "";
    /**
     * rewardX stays 0 unless the reward row shares the prefix's last row.
     */
    private int rewardY;
    private int rewardX;
    private double rewardStart;

    public Renderer(Body body) {
      this.body = body;
      Font font = Minecraft.m_91087_().f_91062_;
      if (!body.expanded()) {
        // The hint is resolved with an empty argument and stripped of tags, then shown as one
        // atomic row visible from age 0.
        addWrapped(font, plain(I18n.m_118938_(HINT, "")), 0, 0, -100, -1, true);
        return;
      }
      double start = 0;
      // Header keys become rows, skipping blanks and the pending key. Each row's start is the
      // previous start plus lineDuration of the previous text's code point count, so rows reveal
      // one after another.
      for (String key : BookScrollTooltipText.layout(body.id()).base()) {
        if (!key.isEmpty() && !key.equals("tooltip.goeticlegacy.slot_consumable.pending")) {
          String text = plain(I18n.m_118938_(key));
          addWrapped(font, text, height, start, 0, -1, false);
          start += SlotTooltipClock.lineDuration(
              text.codePointCount(0, text.length()));
        }
      }
      // Adds one blank line of height before the reward part.
      height += font.f_92713_;
      if (!body.reward().known()) {
        // An unknown reward shows the atomic pending row 0.34 after the header finishes.
        addWrapped(font, I18n.m_118938_("tooltip.goeticlegacy.slot_consumable.pending"), height,
            start + 0.34, 0, -1, true);
      } else if (body.reward().exhausted()) {
        addWrapped(font, I18n.m_118938_("tooltip.goeticlegacy.slot_consumable.exhausted"), height, start,
            0, palette(body.id(), 2), false, true);
      } else {
        // Formats with two private-use sentinels so their positions show where the number and slot
        // fall in the translated sentence.
        String f = I18n.m_118938_("tooltip.goeticlegacy.slot_consumable."
            + (body.id().equals("the_amethyst_fragments") ? "use" : "eat"), "\uE000", "\uE001");
        int t1 = f.indexOf('\uE000');
        int t2 = f.indexOf('\uE001');
        // If either sentinel is missing or out of order, one fully formatted fast row is used
        // instead. Returning leaves number empty, so render draws no separate reward row.
        if (t1 < 0 || t2 <= t1) {
          addWrapped(font, I18n.m_118938_("tooltip.goeticlegacy.slot_consumable."
              + (body.id().equals("the_amethyst_fragments") ? "use" : "eat"), "+1",
              I18n.m_118938_("tooltip.goeticlegacy.slot_consumable." + body.reward().slot())), height, start, 0, -1, false, true);
          return;
        }
        prefix = f.substring(0, t1);
        number = "+1" + f.substring(t1 + 1, t2);
        slot = I18n.m_118938_("tooltip.goeticlegacy.slot_consumable." + body.reward().slot());
        suffix = f.substring(t2 + 1);
        rewardY = height;
        // p is the themed prefix width, and s is the combined width of number, slot and suffix as
        // they are drawn.
        int p = font.m_92895_(tagged(body.id(), prefix));
        int s = font.m_92852_(stable(number, 0)) + font.m_92852_(stable(slot, 1))
            + font.m_92895_(tagged(body.id(), suffix));
        addWrapped(font, prefix, height, start, 0, -1, false, true);
        // If the reward row doesn't fit next to the prefix, it starts on a new row at x 0.
        // Otherwise it moves up to the prefix's last row at x = p. For example, p 100 and s 50 fit
        // within 168.
        if (p + s > body.maxWidth()) {
          rewardY = height;
        } else {
          rewardY = height - font.f_92713_;
          rewardX = p;
        }
        rewardStart = start;
        // Width and height grow to include the reward row wherever it was placed.
        width = Math.max(width, rewardX + s);
        height = Math.max(height, rewardY + font.f_92713_);
      }
    }

    private void addWrapped(Font font, String text, int y, double start, int ordinal, int color,
        boolean atomic) {
      addWrapped(font, text, y, start, ordinal, color, atomic, false);
    }

    private void addWrapped(Font font, String text, int y, double start, int ordinal, int color,
        boolean atomic, boolean fast) {
      // Greedy wrap: a row grows one code point at a time while its measured width fits maxWidth.
      // Each row keeps at least one code point, so an over-wide glyph still advances.
      for (int offset = 0; offset < text.length();) {
        int end = offset;
        while (end < text.length()) {
          int next = end + Character.charCount(text.codePointAt(end));
          String run = text.substring(offset, next);
          // Measures with the same styling used for drawing: theme tags when color is negative,
          // the fixed color otherwise.
          int size = font.m_92852_(color < 0 ? Component.m_237113_(tagged(body.id(), run))
              : stableColor(run, color));
          if (size > body.maxWidth() && end > offset) {
            break;
          }
          end = next;
        }
        String run = text.substring(offset, end);
        lines.add(new Line(run, y, start, ordinal, color, atomic, fast));
        width = Math.max(width, font.m_92852_(color < 0 ? Component.m_237113_(tagged(body.id(), run))
            : stableColor(run, color)));
        y += font.f_92713_;
        // Non-atomic rows carry the ordinal forward, so a wrapped row continues revealing where
        // the previous one stopped. Atomic rows all share one ordinal.
        if (!atomic) {
          ordinal += run.codePointCount(0, run.length());
        }
        offset = end;
      }
      // height ends at the bottom of the last row added, or stays larger if it already was.
      height = Math.max(height, y);
    }

    private Component stable(String text, int role) {
      return stableColor(text, palette(body.id(), role));
    }

    private Component stableColor(String text, int color) {
      // Fixed-color style. The second style call receives true only for tears_end.
      return Component.m_237113_(text).m_130938_(s -> s.m_178520_(color)
          .m_131136_(body.id().equals("tears_end")));
    }

    @Override
    public int m_142103_() {
      return height;
    }

    @Override
    public int m_142069_(Font font) {
      return width;
    }

    @Override
    public void m_183452_(Font font, int x, int y, GuiGraphics graphics) {
      for (Line line : lines) {
        int count = line.text().codePointCount(0, line.text().length());
        // Atomic rows are all or nothing at their start. Other rows count leading code points
        // whose reveal time, start plus revealAt or fastRevealAt of their ordinal, has passed.
        int visible = line.atomic() ? (body.age() >= line.start() ? count : 0) : 0;
        if (!line.atomic()) {
          while (visible < count && body.age() >= line.start()
              + (line.fast() ? SlotTooltipClock.fastRevealAt(line.ordinal() + visible)
              : SlotTooltipClock.revealAt(line.ordinal() + visible))) {
            visible++;
          }
        }
        if (visible == 0) {
          continue;
        }
        boolean partial = visible < count;
        // A partial row is still drawn in full, but inside a rectangle that ends at the themed
        // width of its visible prefix, with 2 px on the left and 3 px above and below.
        if (partial) {
          String shown = line.text().substring(0, line.text()
              .offsetByCodePoints(0, visible));
          graphics.m_280262_();
          graphics.m_280588_(x - 2, y + line.y() - 3,
              x + font.m_92895_(tagged(body.id(), shown)), y + line.y() + font.f_92713_ + 3);
        }
        try {
          if (line.color() < 0) {
            graphics.m_280488_(font, tagged(body.id(), line.text()), x, y + line.y(), 0xFFFFFF);
          } else {
            graphics.m_280430_(font, stableColor(line.text(), line.color()), x, y + line.y(), 0xFFFFFF);
          }
        } finally {
          // The finally block undoes the rectangle even if drawing throws.
          if (partial) {
            graphics.m_280262_();
            graphics.m_280618_();
          }
        }
      }
      if (!number.isEmpty()) {
        // The reward pieces continue the prefix's ordinal, so number, slot and suffix type on
        // after the prefix.
        int ordinal = prefix.codePointCount(0, prefix.length());
        int rx = x + rewardX;
        graphics.m_280430_(font, stable(typedPart(number, ordinal), 0), rx, y + rewardY,
            0xFFFFFF);
        // Each x advance uses the full piece width, so later pieces keep fixed positions while
        // earlier ones are still revealing.
        rx += font.m_92852_(stable(number, 0));
        ordinal += number.codePointCount(0, number.length());
        graphics.m_280430_(font, stable(typedPart(slot, ordinal), 1), rx, y + rewardY, 0xFFFFFF);
        rx += font.m_92852_(stable(slot, 1));
        ordinal += slot.codePointCount(0, slot.length());
        graphics.m_280488_(font, tagged(body.id(), typedPart(suffix, ordinal)), rx, y + rewardY, 0xFFFFFF);
      }
    }

    private String typedPart(String text, int firstOrdinal) {
      int count = text.codePointCount(0, text.length());
      // Visibility is measured from rewardStart, and the result is cut at a code point boundary.
      int visible = SlotTooltipClock.visibleFastGlyphs(body.age() - rewardStart, firstOrdinal, count);
      return text.substring(0, text.offsetByCodePoints(0, visible));
    }
  }

  static String plain(String text) {
    // Removes "§{...}" tags and any two-character § code. For example, "§{gl:pulse}Hi§r" becomes
    // "Hi".
    return text.replaceAll("§\\{[^}]+}|§.", "");
  }

  /**
   * Role 0 is used for the number and role 1 for the slot name. Any other role gets each theme's
   * third color.
   */
  static int palette(String id, int role) {
    if (id.equals("nihil_apple")) {
      return role == 0 ? 0xF9F9F9 : role == 1 ? 0xDDDDDD : 0x7A7A7A;
    }
    if (id.equals("tears_end")) {
      return role == 0 ? 0xF87860 : role == 1 ? 0xE42B29 : 0x67151A;
    }
    return role == 0 ? 0xEDBE5D : role == 1 ? 0xC79A58 : 0x736048;
  }
}

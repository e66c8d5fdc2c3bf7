/*
 * Replaces the condensed hint line in tooltips of supported goeticlegacy consumables with a custom
 * Body component, then draws that body as typewriter-style text revealed over time. decorate first
 * collapses the item's base lore lines and the trailing pending line into a single HINT line.
 * gather later swaps that line for a Body carrying the id, reward, expanded state, age and width
 * limit. The static clock, screen and seen flag are shared across events: leaving the screen,
 * logging out, or a rendered frame in which no hint was gathered resets the clock, so the reveal
 * starts over.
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

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SlotTooltipView {
    /**
     * Translation key of the collapsed hint line; decorate inserts it and gather searches for it.
     */
    private static final String HINT = "tooltip.goeticlegacy.slot_consumable.details";
    /**
     * Supplies the elapsed reveal time for the hovered stack; reset whenever the hover is
     * considered interrupted.
     */
    private static final SlotTooltipClock CLOCK = new SlotTooltipClock();
    /**
     * Set when a hint is gathered and cleared at the end of each render tick, so frame can tell
     * whether the tooltip was shown during that frame.
     */
    private static boolean seen;
    /**
     * Screen that was open at the last gather; a different screen resets the clock.
     */
    private static Screen screen;

    private SlotTooltipView() {
    }

    static String theme(String id) {
        // void_apple uses void_dream_lore, tears_end uses pulse, and every other id uses
        // transcendent.
        return id.equals("void_apple") ? "void_dream_lore" : id.equals("tears_end") ? "pulse" : "transcendent";
    }

    static String tagged(String id, String text) {
        // Wraps text in the §{gl:...} theme marker and a closing §{gl:r} marker; plain strips both
        // forms.
        return "§{gl:" + theme(id) + "}" + text + "§{gl:r}";
    }

    static void decorate(String id, List<Component> lines) {
        List<String> base = BookScrollTooltipText.layout(id).base();
        for (int end = 0; end < lines.size(); end++) {
            if (!(lines.get(end).m_214077_() instanceof TranslatableContents translated)
                    || !translated.m_237508_().equals("tooltip.goeticlegacy.slot_consumable.pending")) {
                continue;
            }
            int start = end - base.size() + 1;
            boolean matches = start >= 1;
            for (int i = 0; matches && i < base.size(); i++) {
                Component line = lines.get(start + i);
                String key = base.get(i);
                matches = key.isEmpty() ? line.getString().isEmpty()
                        : line.m_214077_() instanceof TranslatableContents candidate
                        && candidate.m_237508_().equals(key);
            }
            if (matches) {
                lines.subList(start, end + 1).clear();
                lines.add(start, Component.m_237110_(HINT, "§{gl:" + theme(id) + "}"));
                // Only the first matching block is replaced; a failed match moves on to a later
                // pending line.
                return;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void gather(RenderTooltipEvent.GatherComponents event) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
        if (key == null || !key.m_135827_().equals("goeticlegacy")
                || !SlotConsumableTooltip.supports(key.m_135815_())) {
            return;
        }
        List<Either<FormattedText, TooltipComponent>> elements = event.getTooltipElements();
        for (int i = 0; i < elements.size(); i++) {
            FormattedText text = elements.get(i).left().orElse(null);
            if (!(text instanceof Component component)
                    || !(component.m_214077_() instanceof TranslatableContents translated)
                    || !translated.m_237508_().equals(HINT)) {
                continue;
            }
            Minecraft mc = Minecraft.m_91087_();
            // A different open screen means a new hover context, so the reveal clock restarts.
            if (screen != mc.f_91080_) {
                reset();
            }
            screen = mc.f_91080_;
            seen = true;
            boolean expanded = Screen.m_96638_();
            // The identity pairs the stack with Objects.hashCode of its m_41783_ value (0 when
            // that is null), so the clock can tell hovers apart.
            HoverIdentity identity = new HoverIdentity(event.getItemStack(),
                    Objects.hashCode(event.getItemStack().m_41783_()));
            double age = CLOCK.sample(identity, expanded, System.nanoTime());
            // Screen width minus 32, clamped to 32..300: a 200-wide screen gives 168 and a 40-wide
            // screen gives 32; a positive event maximum can shrink it further.
            int width = Math.max(32, Math.min(300, event.getScreenWidth() - 32));
            if (event.getMaxWidth() > 0) {
                width = Math.min(width, event.getMaxWidth());
            }
            elements.set(i, Either.right(new Body(key.m_135815_(),
                SlotConsumableTooltip.reward(key.m_135815_(), mc.f_91074_), expanded, age, width)));
            // Only the first hint element is replaced.
            return;
        }
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // No hint was gathered since the previous frame ended, so the tooltip was not drawn and
        // the reveal should restart next time.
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
     * Clears the clock and forgets the screen; seen is handled only by gather and frame.
     */
    private static void reset() {
        CLOCK.reset();
        screen = null;
    }

    private record HoverIdentity(ItemStack stack, int tagHash) {
    }

    /**
     * Snapshot taken at gather time; the age is fixed when the component is built, and the
     * Renderer reads it for its reveal checks.
     */
    public record Body(
            String id,
            SlotConsumableTooltip.Reward reward,
            boolean expanded,
            double age,
            int maxWidth
    ) implements TooltipComponent {
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterClientTooltipComponentFactoriesEvent event) {
            // Forge builds a Renderer for each Body element in a tooltip.
            event.register(Body.class, Renderer::new);
        }
    }

    /**
     * Lays out every line once in the constructor, recording the width, height and reveal timing,
     * then draws each line up to the glyphs that body.age has reached.
     */
    public static final class Renderer implements ClientTooltipComponent {
        private final Body body;
        private final List<Line> lines = new ArrayList<>();
        private int width;
        private int height;
        /**
         * prefix, number, slot and suffix are the four parts of the reward sentence; number stays
         * empty unless the marker split succeeds, and rendering uses that to decide whether to
         * draw the reward.
         */
        private String prefix = "";
        private String number = "";
        private String slot = "";
        private String suffix = "";
        private int rewardY;
        private int rewardX;
        /**
         * Age at which the reward sentence starts typing; typedPart measures against it.
         */
        private double rewardStart;

        public Renderer(Body body) {
            this.body = body;
            Font font = Minecraft.m_91087_().f_91062_;
            if (!body.expanded()) {
                // A start of -100 with atomic set makes the whole hint appear as soon as the age
                // reaches -100.
                addWrapped(font, plain(I18n.m_118938_(HINT, "")), 0, 0, -100, -1, true);
                return;
            }
            double start = 0;
            // Each base line starts when the previous line's duration has passed, based on its
            // code point count, so lines type one after another; blank and pending keys are
            // skipped.
            for (String key : BookScrollTooltipText.layout(body.id()).base()) {
                if (key.isEmpty() || key.equals("tooltip.goeticlegacy.slot_consumable.pending")) {
                    continue;
                }
                String text = plain(I18n.m_118938_(key));
                addWrapped(font, text, height, start, 0, -1, false);
                start += SlotTooltipClock.lineDuration(text.codePointCount(0, text.length()));
            }
            // Adds one blank line between the lore and the reward line.
            height += font.f_92714_;
            if (!body.reward().known()) {
                // The unknown-reward line appears in full 0.34 after the lore finishes.
                addWrapped(font, I18n.m_118938_("tooltip.goeticlegacy.slot_consumable.pending"), height,
                        start + 0.34, 0, -1, true);
            } else if (body.reward().exhausted()) {
                addWrapped(font, I18n.m_118938_("tooltip.goeticlegacy.slot_consumable.exhausted"), height, start,
                        0, palette(body.id(), 2), false, true);
            } else {
                // Private-use markers locate the number and slot arguments inside the translated format.
                String format = I18n.m_118938_(
                        "tooltip.goeticlegacy.slot_consumable." + (body.id().equals("the_amethyst_fragments") ? "use" : "eat"),
                        "\ue000", "\ue001");
                // Formatting with the two markers as arguments shows where the translation places
                // each argument, whatever order the language uses.
                int open = format.indexOf('\ue000');
                int close = format.indexOf('\ue001');
                // If the markers are missing or out of order, the reward falls back to one
                // fast-typed line with the arguments filled in directly.
                if (open < 0 || close <= open) {
                    addWrapped(font, I18n.m_118938_(
                            "tooltip.goeticlegacy.slot_consumable." + (body.id().equals("the_amethyst_fragments") ? "use" : "eat"),
                            "+1", I18n.m_118938_("tooltip.goeticlegacy.slot_consumable." + body.reward().slot())),
                            height, start, 0, -1, false, true);
                } else {
                    prefix = format.substring(0, open);
                    number = "+1" + format.substring(open + 1, close);
                    slot = I18n.m_118938_("tooltip.goeticlegacy.slot_consumable." + body.reward().slot());
                    suffix = format.substring(close + 1);
                    rewardY = height;
                    int prefixWidth = font.m_92895_(tagged(body.id(), prefix));
                    int blockWidth = font.m_92852_(stable(number, 0))
                            + font.m_92852_(stable(slot, 1))
                            + font.m_92895_(tagged(body.id(), suffix));
                    int fullWidth = prefixWidth + blockWidth;
                    addWrapped(font, prefix, height, start, 0, -1, false, true);
                    // A block that doesn't fit after the prefix moves to the next line at x 0;
                    // otherwise it continues on the prefix's last line, just after its width.
                    if (fullWidth > body.maxWidth()) {
                        rewardY = height;
                    } else {
                        rewardY = height - font.f_92714_;
                        rewardX = prefixWidth;
                    }
                    rewardStart = start;
                    width = Math.max(width, rewardX + blockWidth);
                    height = Math.max(height, rewardY + font.f_92714_);
                }
            }
        }

        /**
         * Same as the full overload with fast off, so ordinary lines use the standard reveal rate.
         */
        private void addWrapped(Font font, String text, int y, double start, int ordinal, int color,
                boolean atomic) {
            addWrapped(font, text, y, start, ordinal, color, atomic, false);
        }

        /**
         * Wraps greedily by code point: the run grows until its measured width exceeds maxWidth,
         * but at least one code point is always taken, so an overly wide glyph can't cause an
         * endless loop. A negative color measures and draws with the theme markers; any other
         * value uses that fixed color. Non-atomic lines carry their ordinal across wrapped lines,
         * so reveal timing continues smoothly.
         */
        private void addWrapped(Font font, String text, int y, double start, int ordinal, int color,
                boolean atomic, boolean fast) {
            for (int offset = 0; offset < text.length();) {
                int end = offset;
                while (end < text.length()) {
                    int next = end + Character.charCount(text.codePointAt(end));
                    String run = text.substring(offset, next);
                    int size = font.m_92852_(color < 0
                            ? Component.m_237113_(tagged(body.id(), run))
                            : stableColor(run, color));
                    if (size > body.maxWidth() && end > offset) {
                        break;
                    }
                    end = next;
                }
                String run = text.substring(offset, end);
                lines.add(new Line(run, y, start, ordinal, color, atomic, fast));
                width = Math.max(width, font.m_92852_(color < 0
                        ? Component.m_237113_(tagged(body.id(), run))
                        : stableColor(run, color)));
                y += font.f_92714_;
                if (!atomic) {
                    ordinal += run.codePointCount(0, run.length());
                }
                offset = end;
            }
            // Empty text adds no lines, but height still grows to cover y.
            height = Math.max(height, y);
        }

        private Component stable(String text, int role) {
            return stableColor(text, palette(body.id(), role));
        }

        private Component stableColor(String text, int color) {
            // Sets the fixed color, plus a boolean style flag that is true only for tears_end.
            return Component.m_237113_(text).m_130938_(style -> style.m_178520_(color)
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
                // Atomic lines show all glyphs or none; typed lines start at zero and go up one
                // glyph at a time until the next glyph's reveal time is still ahead.
                int visible = line.atomic() ? body.age() >= line.start() ? count : 0 : 0;
                if (!line.atomic()) {
                    while (visible < count && body.age() >= line.start() + (line.fast()
                            ? SlotTooltipClock.fastRevealAt(line.ordinal() + visible)
                            : SlotTooltipClock.revealAt(line.ordinal() + visible))) {
                        visible++;
                    }
                }
                if (visible == 0) {
                    continue;
                }
                boolean partial = visible < count;
                // A partially revealed line is clipped to the width of its revealed part, with a
                // 2-pixel left and 3-pixel vertical margin, so the hidden glyphs don't show.
                if (partial) {
                    String shown = line.text().substring(0, line.text().offsetByCodePoints(0, visible));
                    graphics.m_280262_();
                    graphics.m_280588_(x - 2, y + line.y() - 3,
                            x + font.m_92895_(tagged(body.id(), shown)), y + line.y() + font.f_92714_ + 3);
                }
                try {
                    if (line.color() < 0) {
                        graphics.m_280488_(font, tagged(body.id(), line.text()), x, y + line.y(), 0xffffff);
                    } else {
                        graphics.m_280430_(font, stableColor(line.text(), line.color()), x, y + line.y(), 0xffffff);
                    }
                } finally {
                    if (partial) {
                        graphics.m_280262_();
                        graphics.m_280618_();
                    }
                }
            }
            if (!number.isEmpty()) {
                // Reward ordinals continue after the prefix length, so the number, slot and suffix
                // type on in sequence after the prefix.
                int ordinal = prefix.codePointCount(0, prefix.length());
                int rx = x + rewardX;
                graphics.m_280430_(font, stable(typedPart(number, ordinal), 0), rx, y + rewardY, 0xffffff);
                // Advances by each part's full width, not its revealed width, so later parts keep
                // their place while earlier ones are still typing.
                rx += font.m_92852_(stable(number, 0));
                ordinal += number.codePointCount(0, number.length());
                graphics.m_280430_(font, stable(typedPart(slot, ordinal), 1), rx, y + rewardY, 0xffffff);
                rx += font.m_92852_(stable(slot, 1));
                ordinal += slot.codePointCount(0, slot.length());
                graphics.m_280488_(font, tagged(body.id(), typedPart(suffix, ordinal)), rx, y + rewardY,
                        0xffffff);
            }
        }

        /**
         * Returns the leading code points that the fast reveal has reached since rewardStart,
         * counted from firstOrdinal.
         */
        private String typedPart(String text, int firstOrdinal) {
            int count = text.codePointCount(0, text.length());
            int visible = SlotTooltipClock.visibleFastGlyphs(body.age() - rewardStart, firstOrdinal, count);
            return text.substring(0, text.offsetByCodePoints(0, visible));
        }

        private record Line(String text, int y, double start, int ordinal, int color, boolean atomic, boolean fast) {
        }
    }

    static String plain(String text) {
        // Removes §{...} theme markers and two-character § formatting codes.
        return text.replaceAll("§\\{[^}]+}|§.", "");
    }

    /**
     * Role 0 colors the number, role 1 the slot name, and role 2 the exhausted line; each id has
     * its own set of three colors.
     */
    static int palette(String id, int role) {
        if (id.equals("void_apple")) {
            return role == 0 ? 0xf9f9f9 : role == 1 ? 0xdddddd : 0x7a7a7a;
        }
        if (id.equals("tears_end")) {
            return role == 0 ? 0xf87860 : role == 1 ? 0xe42b29 : 0x67151a;
        }
        return role == 0 ? 0xedbe5d : role == 1 ? 0xc79a58 : 0x736048;
    }
}

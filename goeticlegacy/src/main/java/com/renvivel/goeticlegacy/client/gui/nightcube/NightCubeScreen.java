/*
 * Shows a Night Cube menu by handing nearly all drawing, ticking and input to a
 * NightCubeUiPreviewScreen built over a NightCubeMenuView. While a NightCubeTutorial is active, it
 * takes input first and holds the preview back. With a session id, the screen reports closing to
 * the server once and only accepts catalogue, result and update packets carrying that id. Without
 * one, it stays open only while the player's open container menu is this menu. Static helpers
 * build Night Cube item tooltips, recolouring legacy section-sign codes into a per-slot palette,
 * and wrap text so bulleted paragraphs keep a hanging indent.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube;

import com.renvivel.goeticlegacy.client.gui.nightcube.preview.NightCubeUiPreviewScreen;
import com.renvivel.goeticlegacy.client.gui.nightcube.tutorial.NightCubeTutorial;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectContext;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryPresentation;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeCatalogue;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionClose;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionResult;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionUpdate;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public class NightCubeScreen extends Screen implements MenuAccess<NightCubeMenu> {
    private final NightCubeMenu menu;
    private final NightCubeMenuView menuView;
    /**
     * Receives every delegated render, tick and input call; it is given this screen's m_7379_ so
     * it closes through the same session-aware path.
     */
    private final NightCubeUiPreviewScreen celestial;
    private final UUID sessionId;
    /**
     * Fixed at construction from whether a session id was supplied; every session-only branch
     * below keys off this flag.
     */
    private final boolean sessionMode;
    /**
     * Shared by m_7379_ and m_7861_ so the session close packet is sent at most once, whichever
     * runs first.
     */
    private boolean sessionClosed;
    /**
     * Created lazily in m_7856_ and replaced wholesale by replayTutorial.
     */
    private NightCubeTutorial tutorial;
    // Keys pressed while the tutorial was active; their later events are swallowed.
    private final Set<Integer> tutorialKeys = new HashSet<>();

    public NightCubeScreen(NightCubeMenu menu, Inventory inventory, Component title) {
        // Menu-bound path: a null session id puts the screen in non-session mode.
        this(menu, inventory, title, new NightCubeMenuView(menu), null);
    }

    public static NightCubeScreen fromMenu(NightCubeMenu menu, Inventory inventory, Component title) {
        return new NightCubeScreen(menu, inventory, title);
    }

    public NightCubeScreen(NightCubeMenu menu, Inventory inventory, Component title,
                           NightCubeMenuView menuView, UUID sessionId) {
        super(title);
        this.menu = menu;
        this.menuView = menuView;
        this.sessionId = sessionId;
        this.sessionMode = sessionId != null;
        this.celestial = new NightCubeUiPreviewScreen(menuView, this::m_7379_);
    }

    @Override
    protected void m_7856_() {
        celestial.m_6575_(f_96541_, f_96543_, f_96544_);
        // Built only on the first call, so later calls keep the same tutorial and its progress and
        // just re-lay it out with the current size fields.
        if (tutorial == null) {
            tutorial = new NightCubeTutorial(f_96541_, false);
        }
        tutorial.init(f_96543_, f_96544_);
    }

    @Override
    public NightCubeMenu m_6262_() {
        return this.menu;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // A missing player always clears the screen; without a session it is also cleared once the
        // player's open container menu is no longer this menu, while session screens ignore the
        // container.
        if (f_96541_.f_91074_ == null || (!sessionMode && f_96541_.f_91074_.f_36096_ != this.menu)) {
            f_96541_.m_91152_(null);
        } else if (!f_96541_.f_91074_.m_6084_() || f_96541_.f_91074_.m_213877_()) {
            m_7379_();
        } else {
            celestial.m_86600_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // While guiding, the preview is drawn only until the tutorial has started, with the mouse
        // moved to -1000,-1000 so nothing under the real cursor reacts.
        boolean guiding = tutorial != null && tutorial.active();
        if (!guiding || !tutorial.started()) {
            celestial.m_88315_(graphics, guiding ? -1000 : mouseX, guiding ? -1000 : mouseY, partialTick);
        }
        if (guiding) {
            // The last flag turns true once the preview scene is at least 2.8 old, so the tutorial
            // can wait on the preview's opening.
            tutorial.render(graphics, mouseX, mouseY, partialTick, celestial.sceneAge() >= 2.8f);
            // If the tutorial finished during this frame, the preview is drawn again with the real
            // mouse, so the frame isn't left with no preview on screen.
            if (!tutorial.active()) {
                celestial.m_88315_(graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /**
     * Saves the current tutorial before discarding it, suspends the preview, then starts a fresh
     * tutorial created with the true flag and sized to the current screen.
     */
    public void replayTutorial() {
        if (tutorial != null) {
            tutorial.save();
        }
        celestial.suspend();
        tutorial = new NightCubeTutorial(f_96541_, true);
        tutorial.init(f_96543_, f_96544_);
    }

    public void tickTutorialClock() {
        if (tutorial != null) {
            tutorial.tickClock();
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // During the tutorial every key press is consumed and remembered; Escape still closes the
        // screen.
        if (tutorial != null && tutorial.active()) {
            tutorialKeys.add(keyCode);
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                m_7379_();
            }
            return true;
        }
        // A key first pressed during the tutorial stays swallowed after it ends, until its release
        // removes it from the set, so the preview never sees half of a press.
        return tutorialKeys.contains(keyCode) || celestial.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // The release of a remembered key is consumed and forgets the key; other releases reach
        // the preview only when no tutorial is active.
        if (!tutorialKeys.remove(keyCode) && (tutorial == null || !tutorial.active())) {
            return celestial.m_7920_(keyCode, scanCode, modifiers);
        }
        return true;
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (tutorial != null && tutorial.active()) {
            return true;
        }
        return celestial.m_5534_(character, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The tutorial gets first refusal on every click, even when inactive; only a false result
        // lets the preview handle it.
        if (tutorial != null && tutorial.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return celestial.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (tutorial != null) {
            // The release is forwarded to the tutorial before checking whether it is active, so it
            // sees the release even after becoming inactive.
            tutorial.mouseReleased(button);
        }
        if (tutorial != null && tutorial.active()) {
            return true;
        }
        return celestial.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (tutorial != null && tutorial.active()) {
            return true;
        }
        return celestial.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        if (tutorial != null && tutorial.active()) {
            return true;
        }
        return celestial.m_6050_(mouseX, mouseY, scrollDelta);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        if (tutorial != null && tutorial.active()) {
            return;
        }
        celestial.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Session mode: send the close packet once, call super, then clear the screen only if it
        // is still the current one.
        if (sessionMode) {
            if (!sessionClosed && f_96541_.f_91074_ != null) {
                sessionClosed = true;
                ModNetwork.INSTANCE.sendToServer(new PacketNightCubeSessionClose(sessionId));
            }
            super.m_7379_();
            if (f_96541_.f_91080_ == this) {
                f_96541_.m_91152_(null);
            }
        } else if (f_96541_.f_91074_ != null && f_96541_.f_91074_.f_36096_ == this.menu) {
            f_96541_.f_91074_.m_6915_();
        } else {
            super.m_7379_();
        }
    }

    @Override
    public void m_7861_() {
        // Teardown order: persist tutorial state, forget swallowed keys, let the preview clean up,
        // then notify server or menu, then super.
        if (tutorial != null) {
            tutorial.save();
        }
        tutorialKeys.clear();
        celestial.m_7861_();
        // Covers teardown that did not pass through m_7379_; the shared flag stops a second close
        // packet.
        if (sessionMode && !sessionClosed && f_96541_.f_91074_ != null) {
            sessionClosed = true;
            ModNetwork.INSTANCE.sendToServer(new PacketNightCubeSessionClose(sessionId));
        }
        if (!sessionMode && f_96541_.f_91074_ != null) {
            menu.m_6877_(f_96541_.f_91074_);
        }
        super.m_7861_();
    }

    public void receiveNightCubeMessage(int messageId) {
        // Unlike the packet receivers below, messages are forwarded with no session check.
        menuView.receiveMessage(messageId);
    }

    public void receiveCatalogue(PacketNightCubeCatalogue packet) {
        // Packets for another session, or any arriving while not in session mode, are silently
        // dropped.
        if (sessionMode && sessionId.equals(packet.sessionId())) {
            menuView.receiveCatalogue(packet);
        }
    }

    public void receiveNightCubeSessionResult(PacketNightCubeSessionResult packet) {
        if (sessionMode && sessionId.equals(packet.sessionId())) {
            menuView.receiveSessionResult(packet);
        }
    }

    public void receiveNightCubeSessionUpdate(PacketNightCubeSessionUpdate packet) {
        if (sessionMode && sessionId.equals(packet.snapshot().sessionId())) {
            menuView.receiveSessionUpdate(packet.snapshot());
        }
    }

    /**
     * Draws nothing when no tooltip applies; the try-with-resources scope keeps the effect context
     * pushed only while these lines are drawn and closes it even if drawing throws.
     */
    public static void renderContentTooltip(GuiGraphics gui, Font font, Player player, ItemStack stack, int mouseX, int mouseY) {
        ContentTooltip contentTooltip = contentTooltip(player, stack);
        if (contentTooltip == null) {
            return;
        }
        try (TooltipEffectContext.Scope ignored = TooltipEffectContext.push(contentTooltip.effect(), stack, contentTooltip.disabled())) {
            gui.m_280666_(font, contentTooltip.lines(), mouseX, mouseY);
        }
    }

    /**
     * Built lines, the visual effect for the slot, and whether the whole tooltip is greyed out.
     */
    public record ContentTooltip(List<Component> lines, TooltipEffectRegistry.Effect effect, boolean disabled) {
    }

    /**
     * Returns null for an empty stack, a stack with neither content nor stored presentation, or a
     * tooltip with no entries. A stored presentation wins; content only fills a fresh tooltip when
     * none is stored.
     */
    public static ContentTooltip contentTooltip(Player player, ItemStack stack) {
        if (stack.m_41619_()) {
            return null;
        }
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        NightCubeTooltip projected = NightCubeEntryPresentation.read(stack);
        if (content == null && projected == null) {
            return null;
        }
        String disabledValue = NightCubeFeatureHelper.getDisabledValue(stack);
        // This exact value greys out every line, including title and type line, and flags the
        // result as disabled.
        boolean allDisabled = "__ALL__".equals(disabledValue);
        NightCubeTooltip tooltip = projected == null ? new NightCubeTooltip() : projected;
        // content is non-null here, because the early return above covers both being null.
        if (projected == null) {
            content.appendTooltip(player, stack, tooltip);
        }
        List<NightCubeTooltip.Entry> entries = tooltip.getEntries();
        if (entries.isEmpty()) {
            return null;
        }

        List<Component> lines = new ArrayList<>();
        // The first entry's slot decides title colour, type label, body palette and effect for all
        // entries.
        NightCubeTooltip.SlotType slotType = entries.get(0).slot;
        // Drops the alpha byte, e.g. 0xFFF0B85B becomes 0xF0B85B, so only the RGB part is used as
        // the text colour.
        int accentRgb = slotType.getAccentColor() & 0x00FFFFFF;
        Component title = stack.m_41786_().m_6881_().m_130938_(s -> s.m_178520_(accentRgb).m_131136_(true));
        // The lantern category label replaces the slot label only for spellstone tooltips on one
        // of the two lantern items.
        boolean showLanternCategory = slotType == NightCubeTooltip.SlotType.SPELLSTONE
                && (stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get()) || stack.m_150930_(ModItems.CURSED_METAL_LANTERN.get()));
        Component typeLine = Component.m_237113_(slotType.getIcon() + " ")
                .m_7220_(showLanternCategory ? Component.m_237115_("nightcube.copy.category.lantern") : slotType.getLabel())
                .m_130938_(s -> s.m_178520_(slotLabelColor(slotType)).m_131136_(true));
        if (allDisabled) {
            title = NightCubeTooltip.styleDisabledRecursive(title);
            typeLine = NightCubeTooltip.styleDisabledRecursive(typeLine);
        }
        lines.add(title);
        lines.add(typeLine);

        for (NightCubeTooltip.Entry entry : entries) {
            for (int i = 0; i < entry.lines.size(); i++) {
                if (i == 0) {
                    continue;
                }
                Component restyled = restyleSlotLine(entry.lines.get(i), slotType);
                lines.add(allDisabled ? NightCubeTooltip.styleDisabledRecursive(restyled) : restyled);
            }
            // A blank line follows every entry, so the tooltip always ends with one.
            lines.add(Component.m_237119_());
        }

        // Copied into an unmodifiable list, so callers cannot alter the cached lines.
        return new ContentTooltip(List.copyOf(lines), slotTooltipEffect(slotType), allDisabled);
    }

    private static TooltipEffectRegistry.Effect slotTooltipEffect(NightCubeTooltip.SlotType slotType) {
        // Exhaustive over the three slot types; a new slot type fails to compile until it is
        // mapped here and in the colour switches.
        return switch (slotType) {
            case SPELLSTONE -> TooltipEffectRegistry.Effect.NIGHT_CUBE_SPELLSTONE;
            case SCROLL -> TooltipEffectRegistry.Effect.NIGHT_CUBE_SCROLL;
            case BOOK -> TooltipEffectRegistry.Effect.NIGHT_CUBE_BOOK;
        };
    }

    /**
     * Also serves as the accent colour in remapSlotStyle, so labels and highlighted body text
     * share a colour.
     */
    private static int slotLabelColor(NightCubeTooltip.SlotType slotType) {
        return switch (slotType) {
            case SPELLSTONE -> 0xF0B85B;
            case SCROLL -> 0xD99AF0;
            case BOOK -> 0x79BDEB;
        };
    }

    /** Remaps the line's legacy section colours to the slot's palette and normalises its bullets. */
    private static MutableComponent restyleSlotLine(Component line, NightCubeTooltip.SlotType slotType) {
        MutableComponent restyled = Component.m_237119_();
        // Visits every styled segment in order; returning empty tells the visitor to continue to
        // the end rather than stop early.
        line.m_7451_((Style style, String text) -> {
            appendLegacyStyledText(restyled, text, style, slotType);
            return Optional.empty();
        }, Style.f_131099_);
        // Bullets are normalised only after section codes are stripped, so a code before the dash
        // cannot hide it.
        return menuBodyBullets(restyled);
    }

    /**
     * Font-based variant yielding draw-ready sequences; width, wrapping and concatenation all come
     * from the font through the core.
     */
    public static List<FormattedCharSequence> splitBulletAware(Font font, Component component, int maxWidth) {
        return splitBulletAwareCore(component, maxWidth,
                font::m_92852_,
                font::m_92923_,
                Component::m_7532_,
                FormattedCharSequence::m_13696_,
                FormattedCharSequence.f_13691_);
    }

    /**
     * StringSplitter variant yielding FormattedText; fractional widths are rounded up so the
     * prefix is never under-measured.
     */
    static List<FormattedText> splitBulletAwareText(StringSplitter splitter, Component component, int maxWidth) {
        return splitBulletAwareCore(component, maxWidth,
                line -> (int) Math.ceil(splitter.m_92384_(line)),
                (line, width) -> splitter.m_92414_(line, width, Style.f_131099_),
                line -> line,
                (left, right) -> FormattedText.m_130773_(left, right),
                FormattedText.f_130760_);
    }

    /**
     * Splits on explicit newlines, then wraps each paragraph. A paragraph with a recognised bullet
     * has its body wrapped to the width left after the prefix; the first line gets the prefix and
     * later lines a space indent of about the same width. E.g. maxWidth 100 and a prefix 12 wide
     * leave 88 for the body.
     */
    private static <T> List<T> splitBulletAwareCore(
            Component component,
            int maxWidth,
            ToIntFunction<FormattedText> measurer,
            BiFunction<FormattedText, Integer, List<T>> splitter,
            Function<Component, T> component2Line,
            BiFunction<T, T, T> lineComposer,
            T emptyLine) {
        List<MutableComponent> paragraphs = splitExplicitParagraphs(component);
        List<T> wrapped = new ArrayList<>();
        for (MutableComponent paragraph : paragraphs) {
            String raw = paragraph.getString();
            // Blank paragraphs, whitespace-only included, keep their vertical space as one empty
            // line.
            if (raw.isBlank()) {
                wrapped.add(emptyLine);
                continue;
            }
            int prefixLength = leadingBulletLength(raw);
            if (prefixLength <= 0) {
                List<T> lines = splitter.apply(paragraph, maxWidth);
                if (lines.isEmpty()) {
                    wrapped.add(emptyLine);
                } else {
                    wrapped.addAll(lines);
                }
                continue;
            }
            BulletSplit split = extractLeadingPrefix(paragraph, prefixLength);
            int prefixWidth = measurer.applyAsInt(split.prefix());
            // Body width never drops below 24: with maxWidth 30 and a prefix 12 wide, the body
            // wraps at 24, so lines can overrun maxWidth.
            int bodyWidth = Math.max(24, maxWidth - prefixWidth);
            List<T> bodyLines = splitter.apply(split.body(), bodyWidth);
            // A bullet with nothing after it still yields a line holding just the prefix.
            if (bodyLines.isEmpty()) {
                wrapped.add(component2Line.apply(split.prefix()));
                continue;
            }
            wrapped.add(lineComposer.apply(component2Line.apply(split.prefix()), bodyLines.get(0)));
            // Null when the prefix is narrower than one space, in which case continuation lines
            // start flush left.
            T hangingIndent = buildHangingIndent(prefixWidth, measurer, component2Line);
            for (int i = 1; i < bodyLines.size(); i++) {
                wrapped.add(hangingIndent == null
                        ? bodyLines.get(i)
                        : lineComposer.apply(hangingIndent, bodyLines.get(i)));
            }
        }
        return wrapped;
    }

    /**
     * Starts with one empty paragraph and opens a new one at each newline, even inside a segment,
     * keeping every piece's style. The -1 limit keeps trailing empties, so "a\n" gives "a" and an
     * empty paragraph.
     */
    private static List<MutableComponent> splitExplicitParagraphs(Component component) {
        List<MutableComponent> paragraphs = new ArrayList<>();
        paragraphs.add(Component.m_237119_());
        component.m_7451_((Style style, String text) -> {
            String[] parts = text.split("\n", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    paragraphs.add(Component.m_237119_());
                }
                if (!parts[i].isEmpty()) {
                    paragraphs.get(paragraphs.size() - 1).m_7220_(Component.m_237113_(parts[i]).m_6270_(style));
                }
            }
            return Optional.empty();
        }, Style.f_131099_);
        return paragraphs;
    }

    /**
     * Checked only at the very start of the paragraph: "  - x" with two leading spaces is not
     * treated as a bullet.
     */
    private static int leadingBulletLength(String raw) {
        if (raw.startsWith(" - ")) {
            return 3;
        }
        if (raw.startsWith("- ")) {
            return 2;
        }
        if (raw.startsWith("\u2022 ")) {
            return 2;
        }
        return 0;
    }

    /**
     * Walks segments, moving characters into the prefix until prefixLength is used up; a segment
     * straddling the boundary is cut in two. E.g. length 3 over " -" and " text" gives prefix " -
     * " and body "text". The counter sits in an array because the lambda needs mutable state.
     */
    private static BulletSplit extractLeadingPrefix(Component paragraph, int prefixLength) {
        MutableComponent prefix = Component.m_237119_();
        MutableComponent body = Component.m_237119_();
        int[] remaining = {prefixLength};
        paragraph.m_7451_((Style style, String text) -> {
            if (remaining[0] <= 0) {
                if (!text.isEmpty()) {
                    body.m_7220_(Component.m_237113_(text).m_6270_(style));
                }
                return Optional.<Object>empty();
            }
            if (text.length() <= remaining[0]) {
                prefix.m_7220_(Component.m_237113_(text).m_6270_(style));
                remaining[0] -= text.length();
                return Optional.<Object>empty();
            }
            prefix.m_7220_(Component.m_237113_(text.substring(0, remaining[0])).m_6270_(style));
            body.m_7220_(Component.m_237113_(text.substring(remaining[0])).m_6270_(style));
            remaining[0] = 0;
            return Optional.<Object>empty();
        }, Style.f_131099_);
        return new BulletSplit(prefix, body);
    }

    private static <T> T buildHangingIndent(int targetWidth, ToIntFunction<FormattedText> measurer, Function<Component, T> component2Line) {
        // Clamped to 1 so a zero-width space cannot cause division by zero.
        int spaceWidth = Math.max(1, measurer.applyAsInt(Component.m_237113_(" ")));
        // Rounds down: a prefix 12 wide with spaces 4 wide gives 3 spaces, and one 14 wide also
        // gives 3, so the indent may fall slightly short.
        int spaces = targetWidth / spaceWidth;
        if (spaces <= 0) {
            return null;
        }
        return component2Line.apply(Component.m_237113_(" ".repeat(spaces)).m_6270_(Style.f_131099_));
    }

    /**
     * Rewrites each non-blank paragraph to start with exactly " - ". Leading whitespace and one "-
     * " with the spaces after it are dropped, and paragraphs with no dash gain one. E.g. "  -
     * Fire" and "Fire" both become " - Fire". Blank paragraphs stay empty between the newlines.
     */
    private static MutableComponent menuBodyBullets(Component body) {
        List<MutableComponent> paragraphs = splitExplicitParagraphs(body);
        MutableComponent rebuilt = Component.m_237119_();
        for (int i = 0; i < paragraphs.size(); i++) {
            if (i > 0) {
                rebuilt.m_130946_("\n");
            }
            Component paragraph = paragraphs.get(i);
            String raw = paragraph.getString();
            if (raw.isBlank()) {
                continue;
            }
            String trimmedLeading = raw.stripLeading();
            String replacement = trimmedLeading.startsWith("- ") ? trimmedLeading.substring(2).stripLeading() : trimmedLeading;
            // Characters to drop across chunks: for "  - Fire" that is 8 - 4 = 4.
            int[] skipChars = {raw.length() - replacement.length()};
            boolean[] emitted = {false};
            paragraph.m_7451_((Style chunkStyle, String chunkText) -> {
                int toSkip = Math.min(skipChars[0], chunkText.length());
                skipChars[0] -= toSkip;
                if (toSkip < chunkText.length()) {
                    if (!emitted[0]) {
                        // The new dash takes the style of the first chunk that still has text, so
                        // it matches the line's opening colour.
                        rebuilt.m_7220_(Component.m_237113_(" - ").m_6270_(chunkStyle));
                        emitted[0] = true;
                    }
                    rebuilt.m_7220_(Component.m_237113_(chunkText.substring(toSkip)).m_6270_(chunkStyle));
                }
                return Optional.<Object>empty();
            }, Style.f_131099_);
        }
        return rebuilt;
    }

    /**
     * Works in three passes. First, section codes are parsed into one style per code point; a
     * RESET returns to baseStyle, and a § with an unknown or missing code character stays as text.
     * Second, punctuation next to gold digits is marked. Third, glyphs are remapped and runs with
     * equal styles are merged into single components.
     */
    private static void appendLegacyStyledText(MutableComponent target, String text, Style baseStyle, NightCubeTooltip.SlotType slotType) {
        List<String> glyphs = new ArrayList<>();
        List<Style> glyphStyles = new ArrayList<>();
        Style currentStyle = baseStyle;
        for (int i = 0; i < text.length(); ) {
            char ch = text.charAt(i);
            if (ch == '\u00A7' && i + 1 < text.length()) {
                ChatFormatting formatting = ChatFormatting.m_126645_(text.charAt(i + 1));
                if (formatting != null) {
                    if (formatting == ChatFormatting.RESET) {
                        currentStyle = baseStyle;
                    } else {
                        currentStyle = currentStyle.m_131164_(formatting);
                    }
                    i += 2;
                    continue;
                }
            }
            int codePoint = text.codePointAt(i);
            glyphs.add(new String(Character.toChars(codePoint)));
            glyphStyles.add(currentStyle);
            // Advancing by code point keeps surrogate pairs in one glyph, so they are never split
            // across style chunks.
            i += Character.charCount(codePoint);
        }

        boolean[] keepGoldPunctuation = new boolean[glyphs.size()];
        for (int i = 0; i < glyphs.size(); i++) {
            if (!isGoldNumber(glyphs.get(i), glyphStyles.get(i))) {
                continue;
            }
            // Marks the whole run of punctuation touching a gold digit on either side: in "+12%"
            // both "+" and "%" are marked, even if they carry another colour.
            for (int prev = i - 1; prev >= 0 && isNumericPunctuation(glyphs.get(prev)); prev--) {
                keepGoldPunctuation[prev] = true;
            }
            for (int next = i + 1; next < glyphs.size() && isNumericPunctuation(glyphs.get(next)); next++) {
                keepGoldPunctuation[next] = true;
            }
        }

        StringBuilder currentText = new StringBuilder();
        Style currentChunkStyle = null;
        for (int i = 0; i < glyphs.size(); i++) {
            Style mapped = remapSlotStyle(glyphStyles.get(i), slotType);
            if (keepGoldPunctuation[i]) {
                // Marked punctuation gets the same colour remapSlotStyle gives 0xFFAA00 text, so
                // signs match their number.
                mapped = mapped.m_178520_(0x00E8BE58);
            }
            // Relies on style equality; a new chunk starts only when the remapped style changes.
            if (currentChunkStyle == null || !currentChunkStyle.equals(mapped)) {
                if (!currentText.isEmpty()) {
                    target.m_7220_(Component.m_237113_(currentText.toString()).m_6270_(currentChunkStyle));
                    currentText.setLength(0);
                }
                currentChunkStyle = mapped;
            }
            currentText.append(glyphs.get(i));
        }
        if (!currentText.isEmpty()) {
            target.m_7220_(Component.m_237113_(currentText.toString()).m_6270_(currentChunkStyle));
        }
    }

    /**
     * Requires an explicit colour equal to ChatFormatting.GOLD's value; digits with no colour
     * never count.
     */
    private static boolean isGoldNumber(String glyph, Style style) {
        return glyph.codePoints().allMatch(Character::isDigit)
                && style.m_131135_() != null
                && style.m_131135_().m_131265_() == ChatFormatting.GOLD.m_126665_();
    }

    private static boolean isNumericPunctuation(String glyph) {
        return glyph.equals("+")
                || glyph.equals("-")
                || glyph.equals("\u2212")
                || glyph.equals("%")
                || glyph.equals("\uFF05");
    }

    /**
     * Text with no colour or with 0xAA00AA takes the slot's body colour; 0xFF55FF takes the accent
     * colour; 0xFFAA00 takes 0xE8BE58; any other colour is kept as is.
     */
    private static Style remapSlotStyle(Style style, NightCubeTooltip.SlotType slotType) {
        int bodyColor = switch (slotType) {
            case SPELLSTONE -> 0xD5C7B1;
            case SCROLL -> 0xD4C0DC;
            case BOOK -> 0xBECFE5;
        };
        int accentColor = slotLabelColor(slotType);
        int sourceColor = style.m_131135_() == null ? -1 : style.m_131135_().m_131265_();
        if (sourceColor < 0 || sourceColor == 0x00AA00AA) {
            return style.m_178520_(bodyColor);
        }
        if (sourceColor == 0x00FF55FF) {
            return style.m_178520_(accentColor);
        }
        if (sourceColor == 0x00FFAA00) {
            return style.m_178520_(0x00E8BE58);
        }
        return style;
    }

    /**
     * The two halves of a bulleted paragraph: its leading bullet and the text after it, each
     * keeping its original styles.
     */
    private record BulletSplit(MutableComponent prefix, MutableComponent body) {
    }
}

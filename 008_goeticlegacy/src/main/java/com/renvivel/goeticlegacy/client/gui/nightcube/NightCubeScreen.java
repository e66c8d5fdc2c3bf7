/*
 * Shows a Night Cube menu view through a preview scene held in `celestial`, forwarding ticks,
 * rendering and input to it, while a tutorial overlay, when present and active, takes input first.
 * It runs in one of two modes. In menu-backed mode (no session id) it stays tied to the player's
 * open container menu. In session mode it sends a close packet for its session id once and accepts
 * catalogue, result and update packets only for that id. Static helpers build hover tooltips for
 * content stacks: they gather entries, recolor each line's legacy formatting codes by the first
 * entry's slot, add bullets to paragraphs, and draw the result inside a tooltip effect scope.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube;

import com.renvivel.goeticlegacy.client.gui.nightcube.preview.NightCubeUiPreviewScreen;
import com.renvivel.goeticlegacy.client.gui.nightcube.tutorial.NightCubeTutorial;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectContext;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry;
import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeCatalogue;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionClose;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionResult;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionUpdate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class NightCubeScreen extends Screen implements MenuAccess<NightCubeMenu> {
    private final NightCubeMenu menu;
    private final NightCubeMenuView menuView;
    /**
     * The preview scene that receives every input the tutorial does not take; it is handed this
     * screen's m_7379_ as a callback.
     */
    private final NightCubeUiPreviewScreen celestial;
    private final UUID sessionId;
    /**
     * True exactly when a session id was given; it picks the close path in m_7379_ and m_7861_ and
     * gates the session packet receivers.
     */
    private final boolean sessionMode;
    /**
     * Shared by m_7379_ and m_7861_ so the session close packet goes out at most once, whichever
     * runs first.
     */
    private boolean sessionClosed;
    private NightCubeTutorial tutorial;
    /**
     * Key codes pressed while the tutorial was active; their later presses and their releases are
     * swallowed so the scene never sees half of a key stroke.
     */
    private final Set<Integer> tutorialKeys = new HashSet<>();

    public NightCubeScreen(NightCubeMenu menu, Inventory inventory, Component title) {
        // Builds its own menu view and passes a null session id, so this constructor always gives
        // menu-backed mode.
        this(menu, inventory, title, new NightCubeMenuView(menu), null);
    }

    public static NightCubeScreen fromMenu(NightCubeMenu menu, Inventory inventory, Component title) {
        return new NightCubeScreen(menu, inventory, title);
    }

    public NightCubeScreen(NightCubeMenu menu, Inventory inventory, Component title, NightCubeMenuView menuView, UUID sessionId) {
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
        // The tutorial is created only on the first call; later calls reuse it, keeping its state,
        // and only lay it out again for the current width and height.
        if (tutorial == null) tutorial = new NightCubeTutorial(f_96541_, false);
        tutorial.init(f_96543_, f_96544_);
    }

    @Override
    public NightCubeMenu m_6262_() { return menu; }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // A missing player, or a menu-backed screen whose menu is no longer the player's open one,
        // clears the screen directly, bypassing m_7379_ and its packet and menu-close logic.
        if (f_96541_.f_91074_ == null || (!sessionMode && f_96541_.f_91074_.f_36096_ != menu)) {
            f_96541_.m_91152_(null);
        }
        else if (!f_96541_.f_91074_.m_6084_() || f_96541_.f_91074_.m_213877_()) m_7379_();
        else celestial.m_86600_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Before the tutorial has started, the scene is drawn with the mouse at -1000,-1000 so
        // nothing under the real cursor reacts; once it has started, the scene is not drawn before
        // it.
        boolean guiding = tutorial != null && tutorial.active();
        if (!guiding || !tutorial.started())
            celestial.m_88315_(graphics, guiding ? -1000 : mouseX, guiding ? -1000 : mouseY, partialTick);
        if (guiding) {
            // The last argument tells the tutorial whether the scene has run for at least 2.8 (by
            // sceneAge). If the tutorial ends during this render, the scene is drawn again with
            // the real mouse in the same frame.
            tutorial.render(graphics, mouseX, mouseY, partialTick, celestial.sceneAge() >= 2.8F);
            if (!tutorial.active()) celestial.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Saves the current tutorial before replacing it, suspends the scene, then starts a fresh
     * tutorial built with the flag true instead of the false used in m_7856_.
     */
    public void replayTutorial() {
        if (tutorial != null) tutorial.save();
        celestial.suspend();
        tutorial = new NightCubeTutorial(f_96541_, true);
        tutorial.init(f_96543_, f_96544_);
    }

    public void tickTutorialClock() {
        if (tutorial != null) tutorial.tickClock();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the tutorial is active, every key is recorded and consumed; only key code 256 goes
        // further, closing the screen through m_7379_.
        if (tutorial != null && tutorial.active()) {
            tutorialKeys.add(keyCode);
            if (keyCode == 256) m_7379_();
            return true;
        }
        // Repeats of a key first pressed during the tutorial stay consumed after the tutorial
        // ends, until that key is released.
        if (tutorialKeys.contains(keyCode)) return true;
        return celestial.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // The remove runs first, so a recorded key is always cleared on release even while the
        // tutorial is still active.
        if (tutorialKeys.remove(keyCode) || (tutorial != null && tutorial.active())) return true;
        return celestial.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (tutorial != null && tutorial.active()) return true;
        return celestial.m_5534_(character, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Unlike the other handlers, clicks are judged by the tutorial's own return value rather
        // than by active(), so an inactive tutorial may still consume a click.
        if (tutorial != null && tutorial.mouseClicked(mouseX, mouseY, button)) return true;
        return celestial.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The tutorial sees every release, active or not, so any press it tracked is ended before
        // the active check.
        if (tutorial != null) tutorial.mouseReleased(button);
        if (tutorial != null && tutorial.active()) return true;
        return celestial.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (tutorial != null && tutorial.active()) return true;
        return celestial.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (tutorial != null && tutorial.active()) return true;
        return celestial.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        if (tutorial != null && tutorial.active()) return;
        celestial.m_94757_(mouseX, mouseY);
    }

    @Override public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        // Session mode: send the close packet once (only with a player present), then run the
        // superclass close. If this screen is still current afterwards, clear it.
        if (sessionMode) {
            if (!sessionClosed && f_96541_.f_91074_ != null) {
                sessionClosed = true;
                ModNetwork.INSTANCE.sendToServer(new PacketNightCubeSessionClose(sessionId));
            }
            super.m_7379_();
            if (f_96541_.f_91080_ == this) f_96541_.m_91152_(null);
        } else if (f_96541_.f_91074_ != null && f_96541_.f_91074_.f_36096_ == menu)
            f_96541_.f_91074_.m_6915_();
        else super.m_7379_();
    }

    @Override
    public void m_7861_() {
        // Saves tutorial progress and forgets swallowed keys, then sends the session close packet
        // if m_7379_ did not already. A menu-backed screen hands the player to menu.m_6877_.
        if (tutorial != null) tutorial.save();
        tutorialKeys.clear();
        celestial.m_7861_();
        if (sessionMode && !sessionClosed && f_96541_.f_91074_ != null) {
            sessionClosed = true;
            ModNetwork.INSTANCE.sendToServer(new PacketNightCubeSessionClose(sessionId));
        }
        if (!sessionMode && f_96541_.f_91074_ != null) menu.m_6877_(f_96541_.f_91074_);
        super.m_7861_();
    }

    /**
     * Unlike the receivers below, this forwards messages in both modes without any session check.
     */
    public void receiveNightCubeMessage(int messageId) { menuView.receiveMessage(messageId); }

    public void receiveCatalogue(PacketNightCubeCatalogue packet) {
        // Packets are dropped in menu-backed mode or when their session id differs from this
        // screen's.
        if (sessionMode && sessionId.equals(packet.sessionId())) menuView.receiveCatalogue(packet);
    }

    public void receiveNightCubeSessionResult(PacketNightCubeSessionResult packet) {
        if (sessionMode && sessionId.equals(packet.sessionId())) menuView.receiveSessionResult(packet);
    }

    public void receiveNightCubeSessionUpdate(PacketNightCubeSessionUpdate packet) {
        if (sessionMode && sessionId.equals(packet.snapshot().sessionId()))
            menuView.receiveSessionUpdate(packet.snapshot());
    }

    /** Renders the Night Cube content tooltip inside a tooltip effect scope. */
    public static void renderContentTooltip(GuiGraphics gui, Font font, Player player, ItemStack stack,
                                            int mouseX, int mouseY) {
        ContentTooltip tooltip = contentTooltip(player, stack);
        if (tooltip == null) return;
        // The effect scope is closed by try-with-resources after drawing, even if drawing throws.
        try (TooltipEffectContext.Scope ignored = TooltipEffectContext.push(tooltip.effect(), stack, tooltip.disabled())) {
            gui.m_280666_(font, tooltip.lines(), mouseX, mouseY);
        }
    }

    /** Resolved hover tooltip: its lines, its effect and whether the content is fully disabled. */
    public record ContentTooltip(List<net.minecraft.network.chat.Component> lines,
                                 TooltipEffectRegistry.Effect effect, boolean disabled) {}

    /**
     * Builds a content stack's hover tooltip lines and picks its tooltip effect from the first
     * entry's slot; returns null when there is nothing to show.
     */
    public static ContentTooltip contentTooltip(Player player, ItemStack stack) {
        // Empty stacks have no tooltip.
        if (stack.m_41619_()) return null;
        com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent content =
                com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler.getContent(stack);
        com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip projectedTooltip =
                com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryPresentation.read(stack);
        // A tooltip needs either handler content or a projected presentation read from the stack;
        // without both there is nothing to show.
        if (content == null && projectedTooltip == null) return null;

        String disabledVal = com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper
                .getDisabledValue(stack);
        // The "__ALL__" disabled value greys every line and sets the disabled flag passed to the
        // effect scope.
        boolean allDisabled = "__ALL__".equals(disabledVal);

        com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip singleTooltip =
                projectedTooltip != null ? projectedTooltip
                        : new com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip();
        if (projectedTooltip == null) content.appendTooltip(player, stack, singleTooltip);
        List<com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.Entry> entries = singleTooltip.getEntries();
        if (entries.isEmpty()) return null;

        List<net.minecraft.network.chat.Component> allLines = new ArrayList<>();
        // The first entry's slot alone decides the name color, category label, label color,
        // tooltip effect and the recoloring of every entry's lines.
        var firstSlot = entries.get(0).slot;
        // Keeps only the low 24 bits, for example 0xFFF0B85B becomes 0xF0B85B.
        int nameColor = firstSlot.getAccentColor() & 0xFFFFFF;
        net.minecraft.network.chat.Component nameLine = stack.m_41786_().m_6881_()
                .m_130938_(s -> s.m_178520_(nameColor).m_131136_(true));
        // Lantern items in the spellstone slot get their own category label.
        boolean lanternEntry = firstSlot == com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.SlotType.SPELLSTONE
                && (stack.m_150930_(com.renvivel.goeticlegacy.registries.ModItems.DARK_ALLOY_LANTERN.get())
                        || stack.m_150930_(com.renvivel.goeticlegacy.registries.ModItems.CURSED_METAL_LANTERN.get()));
        net.minecraft.network.chat.Component categoryLabel =
                lanternEntry ? net.minecraft.network.chat.Component.m_237115_("nightcube.copy.category.lantern")
                        : firstSlot.getLabel();
        // Type line is the slot icon, a space and the category label, bold in the slot's label
        // color.
        net.minecraft.network.chat.Component typeLine = net.minecraft.network.chat.Component.m_237113_(firstSlot.getIcon() + " ")
                .m_7220_(categoryLabel)
                .m_130938_(s -> s.m_178520_(slotLabelColor(firstSlot)).m_131136_(true));
        if (allDisabled) {
            nameLine = com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.styleDisabledRecursive(nameLine);
            typeLine = com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.styleDisabledRecursive(typeLine);
        }
        allLines.add(nameLine);
        allLines.add(typeLine);

        for (var e : entries) {
            for (int li = 0; li < e.lines.size(); li++) {
                if (li == 0) continue;
                net.minecraft.network.chat.Component l = restyleSlotLine(e.lines.get(li), firstSlot);
                if (allDisabled) l = com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.styleDisabledRecursive(l);
                allLines.add(l);
            }
            allLines.add(net.minecraft.network.chat.Component.m_237119_());
        }
        // List.copyOf makes the returned lines unmodifiable.
        return new ContentTooltip(List.copyOf(allLines), slotTooltipEffect(firstSlot), allDisabled);
    }

    /** Maps a slot type to its tooltip effect. */
    private static TooltipEffectRegistry.Effect slotTooltipEffect(
            com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.SlotType
                    slot) {
        // Exhaustive switch over the slot enum; a new constant makes it stop compiling until
        // mapped.
        return switch (slot) {
            case SPELLSTONE -> TooltipEffectRegistry.Effect.NIGHT_CUBE_SPELLSTONE;
            case SCROLL -> TooltipEffectRegistry.Effect.NIGHT_CUBE_SCROLL;
            case BOOK -> TooltipEffectRegistry.Effect.NIGHT_CUBE_BOOK;
        };
    }

    private static int slotLabelColor(
            com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.SlotType
                    slot) {
        return switch (slot) {
            // The same colors as the accent colors in remapSlotStyle, so the type line matches
            // light purple text recolored for that slot.
            case SPELLSTONE -> 0xF0B85B;
            case SCROLL -> 0xD99AF0;
            case BOOK -> 0x79BDEB;
        };
    }

    private static net.minecraft.network.chat.MutableComponent restyleSlotLine(
            net.minecraft.network.chat.Component line,
            com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.SlotType
                    slot) {
        // Each styled span is visited from an empty root style and its legacy codes expanded into
        // out; returning Optional.empty keeps the visit going over all spans before bullets are
        // applied.
        var out = net.minecraft.network.chat.Component.m_237119_();
        line.m_7451_((style, text) -> {
            appendLegacyStyledText(out, text, style, slot);
            return java.util.Optional.empty();
        }, net.minecraft.network.chat.Style.f_131099_);
        return menuBodyBullets(out);
    }

    /**
     * Splits body text into paragraphs at newlines and prefixes each non-blank paragraph with a
     * " - " bullet, replacing any leading "- " it already had while keeping each span's style.
     */
    private static net.minecraft.network.chat.MutableComponent menuBodyBullets(
            net.minecraft.network.chat.Component body) {
        // First pass: split every span on newlines with limit -1, so empty pieces still open
        // paragraphs. For example, "a\n\nb" gives pieces "a", "" and "b", that is three paragraphs
        // with an empty middle one.
        java.util.List<net.minecraft.network.chat.MutableComponent> paragraphs = new java.util.ArrayList<>();
        paragraphs.add(net.minecraft.network.chat.Component.m_237119_());
        body.m_7451_((style, text) -> {
            String[] pieces = text.split("\n", -1);
            for (int i = 0; i < pieces.length; i++) {
                if (i > 0) paragraphs.add(net.minecraft.network.chat.Component.m_237119_());
                if (!pieces[i].isEmpty()) paragraphs.get(paragraphs.size() - 1)
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(pieces[i]).m_6270_(style));
            }
            return java.util.Optional.empty();
        }, net.minecraft.network.chat.Style.f_131099_);
        var out = net.minecraft.network.chat.Component.m_237119_();
        for (int p = 0; p < paragraphs.size(); p++) {
            // The separator is written before the blank check, so blank paragraphs still keep
            // their line break.
            if (p > 0) out.m_130946_("\n");
            net.minecraft.network.chat.Component paragraph = paragraphs.get(p);
            String plain = paragraph.getString();
            if (plain.isBlank()) continue;
            // skip counts the leading whitespace plus one "- " marker and the whitespace after it.
            // For example, "  - Foo" (7 chars) strips to "Foo" (3), so skip is 4.
            String stripped = plain.stripLeading();
            if (stripped.startsWith("- ")) stripped = stripped.substring(2).stripLeading();
            // One-element arrays stand in for mutable locals, which the lambda cannot reassign.
            int[] skip = {plain.length() - stripped.length()};
            boolean[] bulleted = {false};
            // Second pass: skipped characters are consumed across spans. The " - " bullet is
            // written once, in the style of the first span that still has text, and each span
            // keeps its own style.
            paragraph.m_7451_((style, text) -> {
                int cut = Math.min(skip[0], text.length());
                skip[0] -= cut;
                if (cut < text.length()) {
                    if (!bulleted[0]) {
                        out.m_7220_(net.minecraft.network.chat.Component.m_237113_(" - ").m_6270_(style));
                        bulleted[0] = true;
                    }
                    out.m_7220_(net.minecraft.network.chat.Component.m_237113_(text.substring(cut)).m_6270_(style));
                }
                return java.util.Optional.empty();
            }, net.minecraft.network.chat.Style.f_131099_);
        }
        return out;
    }

    private static void appendLegacyStyledText(
            net.minecraft.network.chat.MutableComponent out, String text,
            net.minecraft.network.chat.Style base,
            com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.SlotType slot) {
        java.util.List<String> glyphs = new java.util.ArrayList<>();
        java.util.List<net.minecraft.network.chat.Style> styles = new java.util.ArrayList<>();
        var style = base;
        for (int i = 0; i < text.length();) {
            char c = text.charAt(i);
            // A '§' only starts a code when a character follows and that character names a known
            // format; otherwise the '§' stays as a literal glyph.
            if (c == '§' && i + 1 < text.length()) {
                var format = net.minecraft.ChatFormatting.m_126645_(text.charAt(i + 1));
                if (format != null) {
                    // RESET returns to the span's base style; any other format is layered onto the
                    // running style with m_131164_.
                    style = format == net.minecraft.ChatFormatting.RESET ? base : style.m_131164_(format);
                    i += 2;
                    continue;
                }
            }
            // Works by code point, so a surrogate pair stays one glyph with one style.
            int codePoint = text.codePointAt(i);
            glyphs.add(new String(Character.toChars(codePoint)));
            styles.add(style);
            i += Character.charCount(codePoint);
        }
        // A gold number carries its adjacent sign and percent marks with it, so "+3%" stays one gold value.
        boolean[] gold = new boolean[glyphs.size()];
        // For each gold digit, runs of sign and percent glyphs on either side are marked gold. The
        // digit itself gets pale gold from remapSlotStyle, because it is still colored gold.
        for (int i = 0; i < glyphs.size(); i++) {
            if (!isGoldNumber(glyphs.get(i), styles.get(i))) continue;
            for (int j = i - 1; j >= 0 && isNumericPunctuation(glyphs.get(j)); j--) gold[j] = true;
            for (int j = i + 1; j < glyphs.size() && isNumericPunctuation(glyphs.get(j)); j++) gold[j] = true;
        }
        // Consecutive glyphs with equal final styles are joined into one literal component; a
        // style change flushes the pending text, and the loop end flushes the rest.
        var pending = new StringBuilder();
        net.minecraft.network.chat.Style pendingStyle = null;
        for (int i = 0; i < glyphs.size(); i++) {
            var glyphStyle = remapSlotStyle(styles.get(i), slot);
            if (gold[i]) glyphStyle = glyphStyle.m_178520_(0xE8BE58);
            if (pendingStyle == null || !pendingStyle.equals(glyphStyle)) {
                if (!pending.isEmpty()) {
                    out.m_7220_(net.minecraft.network.chat.Component.m_237113_(pending.toString()).m_6270_(pendingStyle));
                    pending.setLength(0);
                }
                pendingStyle = glyphStyle;
            }
            pending.append(glyphs.get(i));
        }
        if (!pending.isEmpty()) {
            out.m_7220_(net.minecraft.network.chat.Component.m_237113_(pending.toString()).m_6270_(pendingStyle));
        }
    }

    private static boolean isGoldNumber(String glyph, net.minecraft.network.chat.Style style) {
        // Each glyph is one code point, so this tests a single digit (Character.isDigit, so
        // non-ASCII digits count) whose color equals ChatFormatting.GOLD's.
        return glyph.codePoints().allMatch(Character::isDigit) && style.m_131135_() != null
                && style.m_131135_().m_131265_() == net.minecraft.ChatFormatting.GOLD.m_126665_();
    }

    private static boolean isNumericPunctuation(String glyph) {
        // Counts ASCII plus and minus, the Unicode minus sign, and both ASCII and fullwidth
        // percent.
        return glyph.equals("+") || glyph.equals("-") || glyph.equals("−") || glyph.equals("%")
                || glyph.equals("％");
    }

    // Uncolored and dark purple text takes the slot's body color, light purple its accent color,
    // and gold becomes pale gold; every other color is kept.
    private static net.minecraft.network.chat.Style remapSlotStyle(net.minecraft.network.chat.Style style,
            com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip.SlotType slot) {
        int body = switch (slot) {
            case SPELLSTONE -> 0xD5C7B1;
            case SCROLL -> 0xD4C0DC;
            case BOOK -> 0xBECFE5;
        };
        int section = switch (slot) {
            case SPELLSTONE -> 0xF0B85B;
            case SCROLL -> 0xD99AF0;
            case BOOK -> 0x79BDEB;
        };
        // -1 marks "no color", because any real RGB value is non-negative. For example, uncolored
        // text in a SCROLL slot becomes 0xD4C0DC.
        int color = style.m_131135_() != null ? style.m_131135_().m_131265_() : -1;
        if (color < 0) return style.m_178520_(body);
        return switch (color) {
            case 0xAA00AA -> style.m_178520_(body);
            case 0xFF55FF -> style.m_178520_(section);
            case 0xFFAA00 -> style.m_178520_(0xE8BE58);
            default -> style;
        };
    }
}

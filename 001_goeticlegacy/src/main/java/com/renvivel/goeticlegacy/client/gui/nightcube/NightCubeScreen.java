/*
 * Hosts the night cube interface as a screen that hands all drawing, ticking and input to a
 * NightCubeUiPreviewScreen built over a NightCubeMenuView, and also builds the styled tooltips for
 * night cube content items. Each screen runs in one of two modes fixed at construction: bound to a
 * NightCubeMenu, or in session mode when given a session UUID. In session mode, server results and
 * updates reach the view only when their session id matches. The close and removal paths share the
 * sessionClosed flag, so the server is sent a session's close packet at most once. The static
 * tooltip half turns a stack's content entries into a header plus restyled body lines, recolored
 * per slot type, and gold numbers pull adjacent signs and percent marks into the same color.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube;

import com.renvivel.goeticlegacy.client.gui.nightcube.preview.NightCubeUiPreviewScreen;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectContext;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryPresentation;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionClose;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionResult;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionUpdate;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class NightCubeScreen extends Screen implements MenuAccess<NightCubeMenu> {
    private final NightCubeMenu menu;
    private final NightCubeMenuView menuView;
    private final NightCubeUiPreviewScreen celestial;
    private final UUID sessionId;
    /**
     * True exactly when a session id was supplied; it decides which close path, tick check and
     * packet filtering apply.
     */
    private final boolean sessionMode;
    /**
     * Set once the session-close packet has gone out, so m_7379_ and m_7861_ together send it at
     * most once; it is never reset.
     */
    private boolean sessionClosed;

    /**
     * Always passes a null session id, so screens made this way, including through fromMenu, are
     * never in session mode.
     */
    public NightCubeScreen(NightCubeMenu menu, Inventory playerInventory, Component title) {
        this(menu, playerInventory, title, new NightCubeMenuView(menu), null);
    }

    public static NightCubeScreen fromMenu(NightCubeMenu menu, Inventory playerInventory, Component title) {
        return new NightCubeScreen(menu, playerInventory, title);
    }

    public NightCubeScreen(NightCubeMenu menu, Inventory playerInventory, Component title, NightCubeMenuView menuView, UUID sessionId) {
        super(title);
        this.menu = menu;
        this.menuView = menuView;
        this.sessionId = sessionId;
        this.sessionMode = sessionId != null;
        // The preview is given this::m_7379_ as its callback, so a close started inside the
        // preview runs this class's mode-specific close logic.
        this.celestial = new NightCubeUiPreviewScreen(menuView, this::m_7379_);
    }

    @Override
    protected void m_7856_() {
        this.celestial.m_6575_(this.f_96541_, this.f_96543_, this.f_96544_);
    }

    @Override
    public NightCubeMenu m_6262_() {
        return this.menu;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Outside session mode the screen is only valid while the player's open menu is this same
        // menu. If the player is gone or another menu took over, the screen is dropped directly
        // with m_91152_(null) rather than through m_7379_, so no close packet or menu call happens
        // here.
        if (this.f_96541_.f_91074_ == null || !this.sessionMode && this.f_96541_.f_91074_.f_36096_ != this.menu) {
            this.f_96541_.m_91152_(null);
            return;
        }
        // A player failing m_6084_ or passing m_213877_ closes through m_7379_, which in session
        // mode tells the server; the preview is not ticked on that pass.
        if (!this.f_96541_.f_91074_.m_6084_() || this.f_96541_.f_91074_.m_213877_()) {
            this.m_7379_();
            return;
        }
        this.celestial.m_86600_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Rendering and every input method below go straight to the preview, whose return values
        // decide whether the input was consumed.
        this.celestial.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return this.celestial.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return this.celestial.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return this.celestial.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return this.celestial.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return this.celestial.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.celestial.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return this.celestial.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        this.celestial.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Session screens never touch the menu on close; they notify the server and make sure the
        // screen goes away.
        if (this.sessionMode) {
            // The flag and the player check make the packet go out once, and only while a player
            // exists to send it.
            if (!this.sessionClosed && this.f_96541_.f_91074_ != null) {
                this.sessionClosed = true;
                ModNetwork.INSTANCE.sendToServer(new PacketNightCubeSessionClose(this.sessionId));
            }
            super.m_7379_();
            // If super left this screen current, it is cleared explicitly so a session screen
            // cannot linger.
            if (this.f_96541_.f_91080_ == this) {
                this.f_96541_.m_91152_(null);
            }
            return;
        }
        // A menu-bound screen closes through the player's m_6915_ while the player still has this
        // menu open, and skips super in that case; otherwise it falls back to super.
        if (this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.f_36096_ == this.menu) {
            this.f_96541_.f_91074_.m_6915_();
            return;
        }
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        // The preview is torn down first, then any unsent session-close packet goes out; if
        // m_7379_ already sent it, sessionClosed stops a second one.
        this.celestial.m_7861_();
        if (this.sessionMode && !this.sessionClosed && this.f_96541_.f_91074_ != null) {
            this.sessionClosed = true;
            ModNetwork.INSTANCE.sendToServer(new PacketNightCubeSessionClose(this.sessionId));
        }
        // Menu-bound screens hand the player to the menu's m_6877_ on removal.
        if (!this.sessionMode && this.f_96541_.f_91074_ != null) {
            this.menu.m_6877_(this.f_96541_.f_91074_);
        }
        super.m_7861_();
    }

    public void receiveNightCubeMessage(int messageId) {
        // Messages are passed on without any session check, unlike the two methods below.
        this.menuView.receiveMessage(messageId);
    }

    public void receiveNightCubeSessionResult(PacketNightCubeSessionResult result) {
        // sessionMode is tested first, so a null sessionId is never dereferenced; packets for
        // another session are dropped silently.
        if (this.sessionMode && this.sessionId.equals(result.sessionId())) {
            this.menuView.receiveSessionResult(result);
        }
    }

    public void receiveNightCubeSessionUpdate(PacketNightCubeSessionUpdate update) {
        if (this.sessionMode && this.sessionId.equals(update.snapshot().sessionId())) {
            this.menuView.receiveSessionUpdate(update.snapshot());
        }
    }

    public static void renderContentTooltip(GuiGraphics gui, Font font, Player player, ItemStack stack, int mouseX, int mouseY) {
        ContentTooltip tooltip = contentTooltip(player, stack);
        if (tooltip == null) {
            return;
        }

        // The try-with-resources scope keeps the effect, stack and disabled flag pushed only while
        // the lines render, and pops them even if rendering throws.
        try (TooltipEffectContext.Scope ignored = TooltipEffectContext.push(tooltip.effect(), stack, tooltip.disabled())) {
            gui.m_280666_(font, tooltip.lines(), mouseX, mouseY);
        }
    }

    /**
     * Holds the lines ready to render, the effect chosen by slot type, and whether the whole stack
     * is disabled.
     */
    public record ContentTooltip(List<Component> lines, TooltipEffectRegistry.Effect effect, boolean disabled) {
    }

    /**
     * Returns null for an empty stack, for a stack with neither a content handler nor a projected
     * tooltip, and when no entries result.
     */
    public static ContentTooltip contentTooltip(Player player, ItemStack stack) {
        if (stack.m_41619_()) {
            return null;
        }
        INightCubeContent handler = NightCubeContentHandler.getContent(stack);
        NightCubeTooltip projectedTooltip = NightCubeEntryPresentation.read(stack);
        if (handler == null && projectedTooltip == null) {
            return null;
        }

        String disabledVal = NightCubeFeatureHelper.getDisabledValue(stack);
        // Only the exact value "__ALL__" greys out the header and every body line; any other value
        // leaves styling as is.
        boolean allDisabled = "__ALL__".equals(disabledVal);
        // A projected tooltip read from the stack wins; the handler fills a fresh tooltip only
        // when there is none, and by the check above it is non-null then.
        NightCubeTooltip singleTooltip = projectedTooltip == null ? new NightCubeTooltip() : projectedTooltip;
        if (projectedTooltip == null) {
            handler.appendTooltip(player, stack, singleTooltip);
        }
        List<NightCubeTooltip.Entry> entries = singleTooltip.getEntries();
        if (entries.isEmpty()) {
            return null;
        }

        List<Component> allLines = new ArrayList<>();
        // The slot type comes from the first entry alone, and it colors the header and every
        // entry's body lines.
        NightCubeTooltip.SlotType slotType = entries.get(0).slot;

        // Keeps only the low 24 bits of the accent color, so 0xFFF0B85B becomes 0xF0B85B.
        int nameColor = slotType.getAccentColor() & 0x00FFFFFF;
        Component nameLine = stack.m_41786_().m_6881_()
                .m_130938_(style -> style.m_178520_(nameColor).m_131136_(true));
        // Spellstone entries on either lantern item get the lantern category key in place of the
        // slot label.
        boolean lanternEntry = slotType == NightCubeTooltip.SlotType.SPELLSTONE
                && (stack.m_150930_(ModItems.DARK_ALLOY_LANTERN.get())
                || stack.m_150930_(ModItems.CURSED_METAL_LANTERN.get()));
        Component categoryLabel = lanternEntry
                ? Component.m_237115_("nightcube.copy.category.lantern")
                : slotType.getLabel();
        Component typeLine = Component.m_237113_(slotType.getIcon() + " ")
                .m_7220_(categoryLabel)
                .m_130938_(style -> style.m_178520_(slotLabelColor(slotType)).m_131136_(true));
        if (allDisabled) {
            nameLine = NightCubeTooltip.styleDisabledRecursive(nameLine);
            typeLine = NightCubeTooltip.styleDisabledRecursive(typeLine);
        }
        allLines.add(nameLine);
        allLines.add(typeLine);

        // The first line of each entry is replaced by the name and type lines above
        for (NightCubeTooltip.Entry entry : entries) {
            for (int i = 0; i < entry.lines.size(); i++) {
                if (i == 0) continue;
                Component line = restyleSlotLine(entry.lines.get(i), slotType);
                if (allDisabled) line = NightCubeTooltip.styleDisabledRecursive(line);
                allLines.add(line);
            }
            allLines.add(Component.m_237119_());
        }

        // List.copyOf makes the returned line list unmodifiable.
        return new ContentTooltip(List.copyOf(allLines), slotTooltipEffect(slotType), allDisabled);
    }

    private static TooltipEffectRegistry.Effect slotTooltipEffect(NightCubeTooltip.SlotType slotType) {
        // These switch expressions cover the three slot types; a new type needs a case here, in
        // slotLabelColor and in remapSlotStyle.
        return switch (slotType) {
            case SPELLSTONE -> TooltipEffectRegistry.Effect.NIGHT_CUBE_SPELLSTONE;
            case SCROLL -> TooltipEffectRegistry.Effect.NIGHT_CUBE_SCROLL;
            case BOOK -> TooltipEffectRegistry.Effect.NIGHT_CUBE_BOOK;
        };
    }

    private static int slotLabelColor(NightCubeTooltip.SlotType slotType) {
        return switch (slotType) {
            // Same values as the accent colors in remapSlotStyle, so labels and accented body text
            // match.
            case SPELLSTONE -> 0xF0B85B;
            case SCROLL -> 0xD99AF0;
            case BOOK -> 0x79BDEB;
        };
    }

    private static net.minecraft.network.chat.MutableComponent restyleSlotLine(Component component, NightCubeTooltip.SlotType slotType) {
        // Each style and text piece passed to the callback, starting from Style.f_131099_, is
        // rebuilt onto a fresh empty component; the callback returns Optional.empty() for every
        // piece.
        net.minecraft.network.chat.MutableComponent result = Component.m_237119_();
        component.m_7451_((style, text) -> {
            appendLegacyStyledText(result, text, style, slotType);
            return Optional.empty();
        }, Style.f_131099_);
        return result;
    }

    // Parses legacy section-sign format codes, then emits runs of equally styled glyphs with slot colors
    private static void appendLegacyStyledText(net.minecraft.network.chat.MutableComponent result, String text,
                                               Style baseStyle, NightCubeTooltip.SlotType slotType) {
        List<String> glyphs = new ArrayList<>();
        List<Style> glyphStyles = new ArrayList<>();
        Style activeStyle = baseStyle;
        for (int index = 0; index < text.length();) {
            char current = text.charAt(index);
            // A section sign followed by a character that maps to a formatting consumes both
            // characters. RESET returns to the piece's base style, and any other formatting is
            // applied on top of the active style. A trailing sign or an unmapped code stays as
            // visible text.
            if (current == '\u00a7' && index + 1 < text.length()) {
                net.minecraft.ChatFormatting formatting = net.minecraft.ChatFormatting.m_126645_(text.charAt(index + 1));
                if (formatting != null) {
                    activeStyle = formatting == net.minecraft.ChatFormatting.RESET
                            ? baseStyle
                            : activeStyle.m_131164_(formatting);
                    index += 2;
                    continue;
                }
            }
            // Glyphs are split by code point, so a surrogate pair becomes one glyph and keeps one
            // style.
            int codePoint = text.codePointAt(index);
            glyphs.add(new String(Character.toChars(codePoint)));
            glyphStyles.add(activeStyle);
            index += Character.charCount(codePoint);
        }

        // Signs and percent marks next to gold digits take the gold color too
        boolean[] goldPunctuation = new boolean[glyphs.size()];
        for (int index = 0; index < glyphs.size(); index++) {
            if (isGoldNumber(glyphs.get(index), glyphStyles.get(index))) {
                // Spreads outward only across consecutive punctuation glyphs. In "+12%" with gold
                // digits, '1' marks the '+' and '2' marks the '%', while a space or letter stops
                // the spread.
                for (int left = index - 1; left >= 0 && isNumericPunctuation(glyphs.get(left)); left--) {
                    goldPunctuation[left] = true;
                }
                for (int right = index + 1; right < glyphs.size() && isNumericPunctuation(glyphs.get(right)); right++) {
                    goldPunctuation[right] = true;
                }
            }
        }

        StringBuilder run = new StringBuilder();
        Style runStyle = null;
        for (int index = 0; index < glyphs.size(); index++) {
            Style mapped = remapSlotStyle(glyphStyles.get(index), slotType);
            if (goldPunctuation[index]) {
                // 0xE8BE58 is the same color remapSlotStyle gives 0xFFAA00 text, so marked signs
                // match their digits.
                mapped = mapped.m_178520_(0xE8BE58);
            }
            // Consecutive glyphs with equal mapped styles share one literal component; a style
            // change flushes the run built so far.
            if (runStyle == null || !runStyle.equals(mapped)) {
                if (!run.isEmpty()) {
                    result.m_7220_(Component.m_237113_(run.toString()).m_6270_(runStyle));
                    run.setLength(0);
                }
                runStyle = mapped;
            }
            run.append(glyphs.get(index));
        }
        // Flushes the final run; empty text adds nothing to the result.
        if (!run.isEmpty()) {
            result.m_7220_(Component.m_237113_(run.toString()).m_6270_(runStyle));
        }
    }

    private static boolean isGoldNumber(String glyph, Style style) {
        // A glyph counts only if every code point is a digit and its style color equals the value
        // ChatFormatting.GOLD gives through m_126665_.
        return glyph.codePoints().allMatch(Character::isDigit)
                && style.m_131135_() != null
                && style.m_131135_().m_131265_() == net.minecraft.ChatFormatting.GOLD.m_126665_();
    }

    private static boolean isNumericPunctuation(String glyph) {
        // Matches plus, hyphen-minus, U+2212 minus sign, percent and U+FF05 fullwidth percent.
        return glyph.equals("+") || glyph.equals("-") || glyph.equals("\u2212") || glyph.equals("%") || glyph.equals("\uff05");
    }

    private static Style remapSlotStyle(Style style, NightCubeTooltip.SlotType slotType) {
        int body = switch (slotType) {
            case SPELLSTONE -> 0xD5C7B1;
            case SCROLL -> 0xD4C0DC;
            case BOOK -> 0xBECFE5;
        };
        int accent = switch (slotType) {
            case SPELLSTONE -> 0xF0B85B;
            case SCROLL -> 0xD99AF0;
            case BOOK -> 0x79BDEB;
        };
        // -1 marks a style with no color, so it joins 0xAA00AA in taking the body color. For
        // example, uncolored SCROLL text becomes 0xD4C0DC, 0xFF55FF becomes the slot accent,
        // 0xFFAA00 becomes 0xE8BE58, and any other color is kept.
        int color = style.m_131135_() != null ? style.m_131135_().m_131265_() : -1;
        if (color < 0 || color == 0xAA00AA) {
            return style.m_178520_(body);
        }
        if (color == 0xFF55FF) {
            return style.m_178520_(accent);
        }
        if (color == 0xFFAA00) {
            return style.m_178520_(0xE8BE58);
        }
        return style;
    }
}

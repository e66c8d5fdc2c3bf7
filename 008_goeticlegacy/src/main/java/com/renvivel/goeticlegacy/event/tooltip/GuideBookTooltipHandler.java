/*
 * Adds guide-book lines to item tooltips on the client, for any stack that
 * GuideBookPassiveToggleHandler resolves to a book id. Without shift it adds one hold-shift
 * prompt; with shift it adds a book-specific detail line, the passive's enabled/disabled status
 * and a toggle hint. The lines are inserted as one block near the top rather than appended at the
 * end. Lowest priority lets other listeners add their lines first, so a Patchouli edition line can
 * be found and used as the anchor.
 */
package com.renvivel.goeticlegacy.event.tooltip;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class GuideBookTooltipHandler {
    private static final String BLACK_BOOK_ID = "goety:black_book";

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTooltip(ItemTooltipEvent event) {
        // The shift state is read here and passed in, so appendTooltip can also be called directly
        // with an explicit state.
        appendTooltip(event.getItemStack(), event.getToolTip(), ClientDistUtil.hasShiftDown());
    }

    public static void appendTooltip(ItemStack stack, List<Component> tooltip, boolean shiftDown) {
        String bookId = GuideBookPassiveToggleHandler.bookId(stack);
        // A null id means the stack is not a recognized guide book, so the tooltip is left
        // unchanged.
        if (bookId == null) {
            return;
        }

        List<Component> insertion = new ArrayList<>();
        if (shiftDown) {
            // Only the black book has its own detail text; every other recognized id falls back to
            // the witch brew detail.
            if (BLACK_BOOK_ID.equals(bookId)) {
                insertion.add(blackBookDetail());
            } else {
                insertion.add(Component.m_237115_("tooltip.guide.witch_brew.detail")
                        .m_130940_(ChatFormatting.DARK_PURPLE));
            }
            insertion.add(Component.m_237115_("tooltip.goeticlegacy.passive.status.label")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(statusComponent(stack)));
            insertion.add(Component.m_237115_("tooltip.guide.toggle_hint")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        } else {
            insertion.add(Component.m_237115_("tooltip.hold_shift")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        }
        // Inserting the whole list at one index keeps the lines in the order they were built.
        tooltip.addAll(descriptionIndex(tooltip), insertion);
    }

    // Insert after Patchouli's edition line if present, otherwise after the name (and an optional "Book ID" line).
    private static int descriptionIndex(List<Component> tooltip) {
        // The scan starts at 1 to skip the name line; for [name, edition, lore] it returns 2,
        // placing the block just after the edition line.
        for (int i = 1; i < tooltip.size(); i++) {
            if (tooltip.get(i).m_214077_() instanceof TranslatableContents contents
                    && contents.m_237508_().equals("patchouli.gui.lexicon.edition_str")) {
                return i + 1;
            }
        }

        // Math.min keeps an empty tooltip at index 0; [name] gives 1, and [name, "Book ID: x", …]
        // gives 2.
        int index = Math.min(1, tooltip.size());
        if (index < tooltip.size() && tooltip.get(index).getString().startsWith("Book ID: ")) {
            index++;
        }
        return index;
    }

    private static Component statusComponent(ItemStack stack) {
        String key = GuideBookPassiveToggleHandler.isPassiveDisabled(stack)
                ? "tooltip.goeticlegacy.passive.status.disabled"
                : "tooltip.goeticlegacy.passive.status.enabled";
        return Component.m_237115_(key).m_130940_(ChatFormatting.GOLD);
    }

    private static Component blackBookDetail() {
        return Component.m_237115_("tooltip.guide.black_book.detail")
                .m_130940_(ChatFormatting.DARK_PURPLE);
    }
}

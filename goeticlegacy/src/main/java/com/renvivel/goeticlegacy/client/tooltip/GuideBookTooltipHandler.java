/*
 * Adds guide book lines to tooltips of stacks that GuideBookPassiveToggleHandler recognises as a
 * book. With shift held, these are a detail line, the passive status and a toggle hint. Without
 * shift, a single hold-shift prompt is added. The lines are built into a separate list and
 * inserted as one block at the position chosen by descriptionIndex. appendTooltip takes the shift
 * state as a parameter, so it can be called outside the event.
 */
package com.renvivel.goeticlegacy.client.tooltip;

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

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTooltip(ItemTooltipEvent event) {
        appendTooltip(event.getItemStack(), event.getToolTip(), ClientDistUtil.hasShiftDown());
    }

    public static void appendTooltip(ItemStack stack, List<Component> tooltip, boolean shiftDown) {
        String book = GuideBookPassiveToggleHandler.bookId(stack);
        if (book == null) return;

        List<Component> additional = new ArrayList<>();
        if (shiftDown) {
            // The black book has its own detail text; any other recognised book shows the witch
            // brew detail.
            additional.add(book.equals("goety:black_book") ? blackBookDetail()
                    : Component.m_237115_("tooltip.guide.witch_brew.detail").m_130940_(ChatFormatting.DARK_PURPLE));
            // The label is followed by a gold enabled or disabled word read from the stack's
            // passive flag.
            additional.add(Component.m_237115_("tooltip.goeticlegacy.passive.status.label")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237115_(GuideBookPassiveToggleHandler.isPassiveDisabled(stack)
                                    ? "tooltip.goeticlegacy.passive.status.disabled"
                                    : "tooltip.goeticlegacy.passive.status.enabled")
                            .m_130940_(ChatFormatting.GOLD)));
            additional.add(Component.m_237115_("tooltip.guide.toggle_hint").m_130940_(ChatFormatting.DARK_PURPLE));
        } else {
            additional.add(Component.m_237115_("tooltip.hold_shift").m_130940_(ChatFormatting.DARK_PURPLE));
        }
        // Inserting at one index keeps the added lines in their built order.
        tooltip.addAll(descriptionIndex(tooltip), additional);
    }

    /** Inserts after Patchouli's edition line if present, otherwise after the name and an optional book id line. */
    private static int descriptionIndex(List<Component> tooltip) {
        // Starts at 1 to skip the name line; the first edition line found wins.
        for (int i = 1; i < tooltip.size(); i++) {
            if (tooltip.get(i).m_214077_() instanceof TranslatableContents text
                    && text.m_237508_().equals("patchouli.gui.lexicon.edition_str")) {
                return i + 1;
            }
        }
        // Without an edition line, lines go after the name (index 0 if the tooltip is empty),
        // skipping one following line that starts with "Book ID: ".
        int index = Math.min(1, tooltip.size());
        if (index < tooltip.size() && tooltip.get(index).getString().startsWith("Book ID: ")) index++;
        return index;
    }

    private static Component blackBookDetail() {
        return Component.m_237115_("tooltip.guide.black_book.detail").m_130940_(ChatFormatting.DARK_PURPLE);
    }
}

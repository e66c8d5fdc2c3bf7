/*
 * While tooltip components are gathered, adds a contents preview to golden bags and golden books.
 * Bags use their preview items, and books use their non-empty collection contents. Every line goes
 * in after the name line. That line is an empty notice, a shift hint, or, with shift held, a title
 * and a Grid sized to the screen. Bags also get open-to-view and take-all lines. Grid is both the
 * tooltip data and its own client renderer; Registration maps the class to itself on the mod bus.
 * Width and rendering share cellWidth, so measured and drawn layouts agree.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.mojang.datafixers.util.Either;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookCollection;
import com.renvivel.goeticlegacy.common.goldenscroll.GoldenBagItem;
import com.renvivel.goeticlegacy.common.item.GoldenBookItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Adds a contents preview to golden bag and golden book tooltips, shown as an item grid while shift is held. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GoldenContentsTooltip {
    /**
     * Pixel sizes: ICON_PITCH is the minimum cell width and icon size, ROW_PITCH the row height,
     * and the COUNT values place and pad the stack count text.
     */
    private static final int ICON_PITCH = 18, ROW_PITCH = 20, COUNT_PADDING = 2, COUNT_RIGHT = 17,
            COUNT_TOP = 9;
    private static final String BUNDLE = "tooltip.goeticlegacy.golden_contents.";

    private GoldenContentsTooltip() {}

    @SubscribeEvent
    public static void gather(RenderTooltipEvent.GatherComponents event) {
        ItemStack stack = event.getItemStack();
        boolean bag = stack.m_41720_() instanceof GoldenBagItem;
        if (!bag && !(stack.m_41720_() instanceof GoldenBookItem)) return;
        List<ItemStack> items = bag ? GoldenBagItem.previewItems(stack)
                : GoldenBookCollection.contents(GoldenBookCollection.data(stack)).stream()
                        .filter(book -> !book.m_41619_()).toList();
        List<Either<FormattedText, TooltipComponent>> lines = event.getTooltipElements();
        // Index 1 places lines after the item name; an empty list gives 0.
        int line = Math.min(1, lines.size());
        if (items.isEmpty()) {
            // A bag whose contents cannot all be listed asks to be opened instead of claiming to
            // be empty.
            String key = bag ? (GoldenBagItem.hasUnlistedContents(stack) ? "open_to_view" : "bag_empty")
                    : "book_empty";
            lines.add(line, Either.left(Component.m_237115_(BUNDLE + key).m_130940_(ChatFormatting.DARK_PURPLE)));
            return;
        }
        if (Screen.m_96638_()) {
            lines.add(line++, Either.left(Component.m_237115_(BUNDLE + (bag ? "bag_title" : "book_title"))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            Font font = Minecraft.m_91087_().f_91062_;
            // Only bags show counts, so only bag cells can widen; book cells stay at 18.
            int widest = bag ? items.stream().mapToInt(item -> countedCellWidth(font, item)).max().orElse(18)
                    : 18;
            // Columns are capped at 9 for bags and 6 for books, fit into the screen width less 32,
            // and never exceed the item count. Example: width 400 with 18-pixel cells gives 368 /
            // 18 = 20, capped to 9; with 5 items, 5.
            int columns = Math.min(items.size(), Math.min(bag ? 9 : 6,
                    Math.max(1, (event.getScreenWidth() - 32) / widest)));
            // Example: screen height 240 gives (240 - 78) / 20 = 8 rows. Items beyond rows ×
            // columns are left out of the grid.
            int rows = Math.max(1, (event.getScreenHeight() - 78) / ROW_PITCH);
            int visible = Math.min(items.size(), rows * columns);
            lines.add(line++, Either.right(new Grid(items.subList(0, visible), columns, bag)));
        } else {
            lines.add(line++, Either.left(Component.m_237110_(BUNDLE + (bag ? "bag_hint" : "book_hint"),
                    Component.m_237113_("Shift").m_130940_(ChatFormatting.GOLD))
                    .m_130940_(ChatFormatting.DARK_PURPLE)));
        }
        if (bag) {
            lines.add(line++, Either.left(Component.m_237115_(BUNDLE + "open_to_view")
                    .m_130940_(ChatFormatting.DARK_PURPLE)));
            lines.add(line, Either.left(Component.m_237110_("tooltip.goeticlegacy.golden_bag.dump_all",
                    Component.m_237115_(BUNDLE + "take_all_key").m_130940_(ChatFormatting.GOLD))
                    .m_130940_(ChatFormatting.DARK_PURPLE)));
        }
    }

    private static int countedCellWidth(Font font, ItemStack item) {
        // The cell widens only when the count text plus 2 padding exceeds 18 pixels.
        return Math.max(ICON_PITCH, font.m_92895_(Integer.toString(item.m_41613_())) + COUNT_PADDING);
    }

    private record Grid(List<ItemStack> items, int columns, boolean showCounts)
            implements TooltipComponent, ClientTooltipComponent {
        private int cellWidth(Font font, ItemStack item) {
            return showCounts ? countedCellWidth(font, item) : ICON_PITCH;
        }

        /**
         * Cell widths are summed per row, with the sum reset every `columns` items; the widest row
         * sets the component width.
         */
        @Override public int m_142069_(Font font) {
            int widestRow = 0, rowWidth = 0;
            for (int index = 0; index < items.size(); index++) {
                if (index % columns == 0) rowWidth = 0;
                rowWidth += cellWidth(font, items.get(index));
                widestRow = Math.max(widestRow, rowWidth);
            }
            return widestRow;
        }

        /**
         * Rounds the row count up: 10 items in 9 columns gives 2 rows, so 40 pixels.
         */
        @Override public int m_142103_() { return ((items.size() + columns - 1) / columns) * ROW_PITCH; }

        @Override public void m_183452_(Font font, int left, int top, GuiGraphics graphics) {
            int cellLeft = left;
            for (int index = 0; index < items.size(); index++) {
                if (index % columns == 0) cellLeft = left;
                ItemStack stack = items.get(index);
                int width = cellWidth(font, stack);
                // The icon is right-aligned inside its cell, so any extra width from a long count
                // sits to its left.
                int x = cellLeft + width - ICON_PITCH, y = top + (index / columns) * ROW_PITCH;
                cellLeft += width;
                graphics.m_280480_(stack, x, y);
                if (showCounts) {
                    String count = Integer.toString(stack.m_41613_());
                    graphics.m_280168_().m_85836_();
                    try {
                        // Raising z to 200 draws the count over the item icon. The finally block
                        // pops the pose even if text drawing throws.
                        graphics.m_280168_().m_252880_(0.0f, 0.0f, 200.0f);
                        graphics.m_280056_(font, count, x + COUNT_RIGHT - font.m_92895_(count), y + COUNT_TOP,
                                ChatFormatting.GOLD.m_126665_(), true);
                    } finally { graphics.m_280168_().m_85849_(); }
                }
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent public static void register(RegisterClientTooltipComponentFactoriesEvent event) {
            // The factory returns the record itself because Grid already implements
            // ClientTooltipComponent.
            event.register(Grid.class, grid -> grid);
        }
    }
}

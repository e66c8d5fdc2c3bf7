/*
 * Runs only on the client and matches a stack to the Patchouli guide book by registry key, then
 * reads two NBT entries: the book id string and the GoeticPassiveDisabled flag. Each known book
 * adds its detail lines when Shift is held, or a hold-shift hint otherwise. Both known books then
 * always append a status line, so the enabled/disabled state shows regardless of Shift. Any other
 * book id adds nothing.
 */
package com.renvivel.goeticlegacy.event.tooltip;

import com.renvivel.goeticlegacy.Config;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 在古籍本体（goety:black_book / goety:witches_brew）的物品提示里追加效果说明，
 * 整段受 Shift 切换；末尾常驻显示该本被动的启用/禁用状态。
 *
 * <p>普通物品提示走 {@link ItemTooltipEvent}（客户端事件总线）。通过 NBT 里的
 * {@code patchouli:book} 字符串区分是哪一本。</p>
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class GuideBookTooltipHandler {

    /**
     * Patchouli uses one item id for every book, so this check alone cannot tell the books apart;
     * the NBT string below does that.
     */
    private static final ResourceLocation GUIDE_BOOK_ID =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_KEY = "patchouli:book";
    private static final String GOETY_BLACK_BOOK = "goety:black_book";
    private static final String GOETY_WITCH_BREW = "goety:witches_brew";

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.isEmpty()) return;

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.getItem());
        if (id == null || !id.equals(GUIDE_BOOK_ID)) return;

        CompoundTag tag = stack.getTag();
        // Both the book id and the disabled flag live in NBT, so a guide book with no tag gets no
        // extra lines.
        if (tag == null) return;

        // If the key is missing, the value matches neither constant and the tooltip is left as it
        // was.
        String bookType = tag.getString(PATCHOULI_BOOK_KEY);
        List<Component> tooltip = event.getToolTip();
        // Shift state is read on every tooltip rebuild, so the detail lines appear and disappear
        // live as the key is pressed and released.
        boolean shiftDown = Screen.hasShiftDown();
        // getBoolean yields false for a missing key, so a book that was never toggled shows as
        // enabled.
        boolean isDisabled = tag.getBoolean("GoeticPassiveDisabled");

        if (GOETY_BLACK_BOOK.equals(bookType)) {
            if (shiftDown) {
                // The config value fills the translation's placeholder; for example, a value of
                // 2.50 shows as "2.5".
                tooltip.add(Component.translatable(
                        "tooltip.guide.black_book.detail",
                        format(Config.BLACK_BOOK_PASSIVE.passiveSoulRegen.get())
                ).withStyle(ChatFormatting.DARK_PURPLE));
                // The ratio gets a literal percent sign and its own gold style, nested inside the
                // purple line.
                tooltip.add(Component.translatable(
                        "tooltip.guide.black_book.correction",
                        Component.literal(format(Config.BLACK_BOOK.soulRegenRatio.get()) + "%").withStyle(ChatFormatting.GOLD)
                ).withStyle(ChatFormatting.DARK_PURPLE));
            } else {
                tooltip.add(Component.translatable("tooltip.hold_shift")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            appendStatus(tooltip, isDisabled);
        } else if (GOETY_WITCH_BREW.equals(bookType)) {
            if (shiftDown) {
                tooltip.add(Component.translatable("tooltip.guide.witch_brew.detail")
                        .withStyle(ChatFormatting.DARK_PURPLE));
                tooltip.add(Component.translatable("tooltip.guide.witch_brew.correction")
                        .withStyle(ChatFormatting.DARK_PURPLE));
            } else {
                tooltip.add(Component.translatable("tooltip.hold_shift")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            appendStatus(tooltip, isDisabled);
        }
        // 其他书类型不在此处添加说明
    }

    private static void appendStatus(List<Component> tooltip, boolean isDisabled) {
        // An empty component adds a blank line that separates the status from the lines above it.
        tooltip.add(Component.empty());
        tooltip.add(Component.translatable("tooltip.goeticlegacy.passive.status.label")
                .withStyle(ChatFormatting.DARK_PURPLE)
                .append(Component.translatable(
                                isDisabled ? "tooltip.goeticlegacy.passive.status.disabled"
                                        : "tooltip.goeticlegacy.passive.status.enabled")
                        .withStyle(ChatFormatting.GOLD)));
    }

    /**
     * Goes through BigDecimal so that whole numbers lose their ".0" without switching to
     * scientific notation: 10.0 gives "10", 0.25 gives "0.25", and 0.0 gives "0".
     */
    private static String format(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}

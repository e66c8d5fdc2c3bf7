/*
 * Adds one extra line on the client to the tooltip of the "patchouli" guide_book item, chosen by
 * which book its "patchouli:book" tag names. The annotation registers the static handler on the
 * Forge event bus for the client side only. It returns early for an empty stack, any other item,
 * or a stack with no tag. For the two recognised Goety book ids it appends a detail line while
 * Shift is held and a hint line otherwise; any other book id adds nothing.
 */
package com.renvivel.goeticlegacy.event.tooltip;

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

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class GuideBookTooltipHandler {
    private static final ResourceLocation GUIDE_BOOK_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_KEY          = "patchouli:book";
    private static final String GOETY_BLACK_BOOK             = "goety:black_book";
    private static final String GOETY_WITCH_BREW             = "goety:witches_brew";

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_()) return;

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Comparing registry ids instead of item instances needs no compile-time reference to the
        // other mod's item.
        if (id == null || !id.equals(GUIDE_BOOK_ID)) return;

        CompoundTag tag = stack.m_41783_();
        if (tag == null) return;

        // A missing key matches neither id below, so nothing is added.
        String bookType = tag.m_128461_(PATCHOULI_BOOK_KEY);
        List<Component> tooltip = event.getToolTip();
        // Shift is read each time the tooltip is built, so the shown line flips as soon as the key
        // is pressed or released.
        boolean shiftDown = Screen.m_96638_();

        if (GOETY_BLACK_BOOK.equals(bookType)) {
            if (shiftDown) {
                tooltip.add(Component.m_237113_("缓慢恢复灵魂能量").m_130940_(ChatFormatting.DARK_PURPLE));
            } else {
                // The literal carries its own § colour codes on top of the DARK_GRAY style.
                tooltip.add(Component.m_237113_("§5按住§6Shift§5查看详情").m_130940_(ChatFormatting.DARK_GRAY));
            }
        } else if (GOETY_WITCH_BREW.equals(bookType)) {
            if (shiftDown) {
                tooltip.add(Component.m_237113_("持续获得「洞悉」效果").m_130940_(ChatFormatting.DARK_PURPLE));
            } else {
                tooltip.add(Component.m_237113_("§5按住§6Shift§5查看详情").m_130940_(ChatFormatting.DARK_GRAY));
            }
        }
    }
}

/*
 * Adds client-side tooltip lines to Patchouli guide book items whose NBT names one of two Goety
 * books. The stack is filtered first by its item's registry id, then by the string stored under
 * "patchouli:book". A matching book gets a detail line while Shift is held, or a hold-Shift hint
 * otherwise. Both branches then call appendStatus, which adds a blank line and a passive status
 * read from the book's own "GoeticPassiveDisabled" flag.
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

/**
 * Subscribed on the Forge bus for the client distribution only, which is where the Screen class
 * used for the Shift check exists.
 */
@Mod.EventBusSubscriber(
        modid = "goeticlegacy",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT
)
public class GuideBookTooltipHandler {

    /**
     * Compared with equals against the registry key of the stack's item, so only this exact
     * namespace and path pass.
     */
    private static final ResourceLocation GUIDE_BOOK_ID =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");

    private static final String PATCHOULI_BOOK_KEY = "patchouli:book";
    private static final String GOETY_BLACK_BOOK = "goety:black_book";
    private static final String GOETY_WITCH_BREW = "goety:witches_brew";

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_()) return;

        // 1) 只处理 patchouli:guide_book
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item with no registry key is treated like any other non-guide item and gets nothing
        // added.
        if (id == null || !id.equals(GUIDE_BOOK_ID)) return;

        // 2) 只处理指定书：black_book / witches_brew
        CompoundTag tag = stack.m_41783_();
        // A guide book stack with no tag at all cannot name a book, so nothing is added.
        if (tag == null) return;

        // The constants are on the left of each equals below, so any value other than the two book
        // ids falls through and adds nothing.
        String bookType = tag.m_128461_(PATCHOULI_BOOK_KEY);
        List<Component> tooltip = event.getToolTip();

        // Sampled each time the tooltip is built, so the text switches as soon as Shift is pressed
        // or released.
        boolean shiftDown = Screen.m_96638_();

        if (GOETY_BLACK_BOOK.equals(bookType)) {
            if (shiftDown) {
                tooltip.add(Component.m_237115_("tooltip.guide.black_book.detail")
                        .m_130940_(ChatFormatting.DARK_PURPLE));
            } else {
                tooltip.add(Component.m_237115_("tooltip.hold_shift")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }

            // The flag comes from the book stack's own tag, so each copy of the book shows its own
            // status.
            boolean isDisabled = tag.m_128471_("GoeticPassiveDisabled");
            appendStatus(tooltip, isDisabled);

        } else if (GOETY_WITCH_BREW.equals(bookType)) {
            if (shiftDown) {
                tooltip.add(Component.m_237115_("tooltip.guide.witch_brew.detail")
                        .m_130940_(ChatFormatting.DARK_PURPLE));
            } else {
                tooltip.add(Component.m_237115_("tooltip.hold_shift")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }

            boolean isDisabled = tag.m_128471_("GoeticPassiveDisabled");
            appendStatus(tooltip, isDisabled);
        }
    }

    /**
     * Adds a blank separator, then one line made of a purple label with a gold value appended. For
     * example, isDisabled false selects the "status.enabled" key.
     */
    private static void appendStatus(List<Component> tooltip, boolean isDisabled) {
        tooltip.add(Component.m_237119_());

        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.passive.status.label")
                .m_130940_(ChatFormatting.DARK_PURPLE)
                .m_7220_(Component.m_237115_(isDisabled
                        ? "tooltip.goeticlegacy.passive.status.disabled"
                        : "tooltip.goeticlegacy.passive.status.enabled")
                        .m_130940_(ChatFormatting.GOLD))
        );
    }
}

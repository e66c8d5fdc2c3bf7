/*
 * Plugs the bygone book into the night cube content system as a BOOK-slot entry whose only
 * behaviour here is its tooltip. register hands the shared INSTANCE to NightCubeContentHandler.
 * matches and getItemId both defer to the ModItems.BYGONE_BOOK entry, while the content id is the
 * fixed goeticlegacy:bygone_book location.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class BygoneBookContent implements INightCubeContent {

    /**
     * Built before ITEM_ID is assigned; that is fine because the constructor reads no fields, and
     * ITEM_ID is set by the time class initialization ends.
     */
    public static final BygoneBookContent INSTANCE = new BygoneBookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "bygone_book"
    );

    @Override
    public ResourceLocation getContentId() {
        return ITEM_ID;
    }

    @Override
    public boolean matches(ItemStack stack) {
        return stack.m_150930_(ModItems.BYGONE_BOOK.get());
    }

    @Override
    public ResourceLocation getItemId() {
        return ModItems.BYGONE_BOOK.getId();
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void appendTooltip(Player player, ItemStack core, NightCubeTooltip tooltip) {
        // Both values are read again on every tooltip build, and the casts expect the config
        // entries to yield Double values.
        double neutralThreshold = (Double) Config.read(Config.BOOKS.antiquityNeutralHealthThreshold);
        double magicDmg = (Double) Config.read(Config.BOOKS.antiquityMagicDamageBonus);

        // The threshold prints with one decimal after a multiplication sign, so 1.5 gives ×1.5;
        // the bonus is a fraction turned into a whole percent, so 0.25 gives Math.round(25.0) =
        // +25%.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.bygone_book.title"),
                Component.m_237110_("nightcube.book.bygone_book.line1",
                        Component.m_237113_("×" + String.format("%.1f", neutralThreshold)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.book.bygone_book.line2",
                        Component.m_237113_("+" + Math.round(magicDmg * 100) + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237115_("nightcube.copy.condition.book").m_130940_(ChatFormatting.GRAY));
    }
}

/*
 * A menu slot over an item handler that only takes items fitting one of three cube roles.
 * Acceptance first asks NightCubeContentHandler for content registered for the stack. If there is
 * such content, its reported slot type must equal this slot's role and the content must allow
 * insertion. Otherwise the slot falls back to a spellstone check or an item tag test, chosen by
 * the role.
 */
package com.renvivel.goeticlegacy.content.menus;

import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.content.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;

public class NightCubeHandlerSlot extends SlotItemHandler {
    /**
     * Each role maps one-to-one onto a tooltip slot type, which is how registered content is
     * matched against the slot.
     */
    public enum CubeSlotType {
        SPELLSTONE,
        SCROLL,
        BOOK
    }

    private final CubeSlotType type;
    private final Player player;

    /**
     * Translates this slot's role into the tooltip enum, because that enum is what registered
     * content returns from getSlotType.
     */
    private NightCubeTooltip.SlotType convert(CubeSlotType type) {
        return switch (type) {
            case SPELLSTONE -> NightCubeTooltip.SlotType.SPELLSTONE;
            case SCROLL -> NightCubeTooltip.SlotType.SCROLL;
            case BOOK -> NightCubeTooltip.SlotType.BOOK;
        };
    }

    public NightCubeHandlerSlot(IItemHandler handler, int index, int x, int y, CubeSlotType type, Player player) {
        super(handler, index, x, y);
        this.type = type;
        this.player = player;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        if (content != null) {
            // Both checks must pass: content reporting the SCROLL type is refused by the BOOK slot
            // even when its canInsert would allow the stack.
            return content.getSlotType() == convert(type) && content.canInsert(stack);
        }

        // Fallback for items without registered cube content
        return switch (type) {
            case SPELLSTONE -> NightCubeItem.isValidContainedSpellstone(stack);
            case SCROLL -> isScroll(stack);
            case BOOK -> isBook(stack);
        };
    }

    private boolean isBook(ItemStack stack) {
        // Matches by membership in the minecraft bookshelf_books item tag; the tag key is built
        // anew on every call.
        return stack.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("minecraft", "bookshelf_books")));

    }

    private boolean isScroll(ItemStack stack) {
        // Same tag test as isBook, against the curios scroll tag.
        return stack.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("curios", "scroll")));
    }

    @Override
    public int m_6641_() {
        return 1;
    }
}

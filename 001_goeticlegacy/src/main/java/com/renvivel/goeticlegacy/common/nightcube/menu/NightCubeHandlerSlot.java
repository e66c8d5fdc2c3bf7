/*
 * Defines a menu slot for one of three cube categories that decides whether a stack fits its
 * category. isTypeMatch first asks NightCubeContentHandler for registered content and compares
 * that content's declared slot type. Only when no content is found does it fall back to item tags,
 * plus EnigmaticLegacyHelper for spellstones. The overridden methods at the end return constants,
 * so they never read the handler behind the slot.
 */
package com.renvivel.goeticlegacy.common.nightcube.menu;

import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;

public class NightCubeHandlerSlot extends SlotItemHandler {

    /**
     * Each constant pairs with the NightCubeTooltip.SlotType of the same name in isTypeMatch.
     */
    public enum CubeSlotType {
        SPELLSTONE,
        SCROLL,
        BOOK
    }

    private final CubeSlotType type;
    protected final Player player;

    public NightCubeHandlerSlot(IItemHandler handler, int slot, int x, int y,
                                 CubeSlotType type, Player player, NightCubeMenu menu) {
        super(handler, slot, x, y);
        this.type = type;
        this.player = player;
    }

    public CubeSlotType getSlotType() { return type; }

    public boolean isTypeMatch(ItemStack stack) {
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        // Registered content decides on its own: a stack whose content reports a different slot
        // type is rejected even if it carries the matching tag.
        if (content != null) {
            NightCubeTooltip.SlotType st = content.getSlotType();
            return switch (type) {
                case SPELLSTONE -> st == NightCubeTooltip.SlotType.SPELLSTONE;
                case SCROLL -> st == NightCubeTooltip.SlotType.SCROLL;
                case BOOK -> st == NightCubeTooltip.SlotType.BOOK;
            };
        }
        // Fallback for stacks without registered content; for example, a SPELLSTONE slot accepts
        // an item in the curios:spellstone tag or any item the helper recognises as a spellstone.
        return switch (type) {
            case SPELLSTONE -> stack.m_204117_(ItemTags.create(ResourceLocation.parse("curios:spellstone")))
                    || EnigmaticLegacyHelper.isSpellstoneItem(stack);
            case SCROLL -> stack.m_204117_(ItemTags.create(ResourceLocation.parse("curios:scroll")));
            case BOOK -> stack.m_204117_(ItemTags.create(ResourceLocation.parse("minecraft:bookshelf_books")));
        };
    }

    /**
     * These four overrides return fixed values (false, false, the empty stack and 1) whatever the
     * stack, player or amount.
     */
    @Override public boolean m_5857_(ItemStack stack) { return false; }
    @Override public boolean m_8010_(Player player) { return false; }
    @Override public ItemStack m_6201_(int amount) { return ItemStack.f_41583_; }
    @Override public int m_6641_() { return 1; }
}

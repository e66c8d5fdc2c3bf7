/*
 * Restricts a Night Cube menu slot to a single item of one kind: spellstone, scroll or book. A
 * placement check first asks NightCubeContentHandler for registered content for the stack and
 * falls back to item tags when there is none. It then applies optional curse requirements and
 * finally rejects an item already held in another functional slot of the same handler. m_5857_
 * reports each refusal to the player through PacketNightCubeMessage, while placementErrorCode
 * returns the same outcome as a number without messaging. On the server, taking an item out
 * notifies the menu and dispatches the removed stack.
 */
package com.renvivel.goeticlegacy.common.nightcube.menu;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeMessage;
import com.renvivel.goeticlegacy.utils.ResearchScrollHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;

public class NightCubeHandlerSlot extends SlotItemHandler {
    public enum CubeSlotType { SPELLSTONE, SCROLL, BOOK }

    /**
     * Fixed at construction; it selects which content slot type or item tag the placement checks
     * demand.
     */
    private final CubeSlotType type;
    protected final Player player;
    protected final NightCubeMenu menu;

    public CubeSlotType getSlotType() { return type; }

    /**
     * Maps the slot kind onto the tooltip enum, because registered content reports its slot type
     * in that enum.
     */
    private NightCubeTooltip.SlotType convert(CubeSlotType type) {
        return switch (type) {
            case SPELLSTONE -> NightCubeTooltip.SlotType.SPELLSTONE;
            case SCROLL     -> NightCubeTooltip.SlotType.SCROLL;
            case BOOK       -> NightCubeTooltip.SlotType.BOOK;
        };
    }

    public NightCubeHandlerSlot(IItemHandler handler, int index, int x, int y, CubeSlotType type, Player player, NightCubeMenu menu) {
        super(handler, index, x, y);
        this.type   = type;
        this.player = player;
        this.menu   = menu;
    }

    /**
     * Runs after the base class handles the take; the menu update and removal dispatch happen only
     * when the level is not client-side.
     */
    @Override
    public void m_142406_(Player player, ItemStack stack) {
        super.m_142406_(player, stack);
        if (!player.m_9236_().f_46443_) {
            menu.onContentChanged();
            NightCubeContentHandler.dispatchRemovedStack(player, stack);
        }
    }

    /**
     * Checks run in a fixed order: type match, the content's own canInsert, curse requirements,
     * then duplicates. The first failure sends its message and returns false, so at most one
     * message is sent per call.
     */
    @Override
    public boolean m_5857_(ItemStack stack) {
        INightCubeContent content = NightCubeContentHandler.getContent(stack);

        if (content != null) {
            if (content.getSlotType() != convert(type)) { sendErrorMessage(5); return false; }
            if (!content.canInsert(stack)) { sendErrorMessage(5); return false; }
            if (!checkCurseRequirements(content)) return false;
        } else {
            boolean typeMatch = switch (type) {
                case SPELLSTONE -> !stack.m_41619_() && isSpellstone(stack);
                case SCROLL     -> isScroll(stack);
                case BOOK       -> isBook(stack);
            };
            if (!typeMatch) { sendErrorMessage(5); return false; }
        }

        if (isDuplicateInHandler(stack)) {
            // The duplicate message is sent only while this slot is empty; if it already holds an
            // item, the refusal is silent.
            if (this.m_7993_().m_41619_()) sendErrorMessage(4);
            return false;
        }

        return true;
    }

    public boolean canPlaceSilently(ItemStack stack) {
        return placementErrorCode(stack) == 0;
    }

    /**
     * Mirrors m_5857_ without messaging. It returns 0 when placement is allowed, 5 for a wrong
     * type or a canInsert refusal, 6 or 7 from the curse check, and 4 for a duplicate, so the two
     * methods must be changed together.
     */
    public int placementErrorCode(ItemStack stack) {
        INightCubeContent content = NightCubeContentHandler.getContent(stack);

        if (content != null) {
            if (content.getSlotType() != convert(type)) return 5;
            if (!content.canInsert(stack)) return 5;
            int curseError = curseRequirementsErrorCode(content);
            if (curseError != 0) return curseError;
        } else {
            boolean typeMatch = switch (type) {
                case SPELLSTONE -> !stack.m_41619_() && isSpellstone(stack);
                case SCROLL     -> isScroll(stack);
                case BOOK       -> isBook(stack);
            };
            if (!typeMatch) return 5;
        }

        if (isDuplicateInHandler(stack)) return 4;

        return 0;
    }

    /**
     * Checks only the kind of item; canInsert, curses and duplicates are ignored here.
     */
    public boolean isTypeMatch(ItemStack stack) {
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        if (content != null) return content.getSlotType() == convert(type);
        return switch (type) {
            case SPELLSTONE -> !stack.m_41619_() && isSpellstone(stack);
            case SCROLL     -> isScroll(stack);
            case BOOK       -> isBook(stack);
        };
    }

    /**
     * Overridable so that a subclass can change which slot the duplicate scan skips.
     */
    protected int getCurrentSlotIndex() { return getSlotIndex(); }

    private boolean isDuplicateInHandler(ItemStack incoming) {
        // Substitute scrolls may appear more than once
        if (ResearchScrollHelper.getSubstituteId(incoming) != null) return false;
        IItemHandler handler          = getItemHandler();
        int          currentSlotIndex = getCurrentSlotIndex();
        // Scans only the first FUNCTIONAL_SLOT_COUNT slots and compares item identity alone, so
        // two stacks of the same item with different data still count as duplicates.
        for (int i = 0; i < NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT; i++) {
            if (i == currentSlotIndex) continue;
            ItemStack existing = handler.getStackInSlot(i);
            if (!existing.m_41619_() && existing.m_41720_() == incoming.m_41720_()) return true;
        }
        return false;
    }

    private boolean checkCurseRequirements(INightCubeContent content) {
        int errorCode = curseRequirementsErrorCode(content);
        if (errorCode != 0) {
            sendErrorMessage(errorCode);
            return false;
        }
        return true;
    }

    /**
     * Yields 0 when the config check is off or Enigmatic Legacy is absent. For eldritch content, a
     * worthy or blessed player passes, while others get 7 if cursed and 6 otherwise. Eldritch
     * takes precedence, so the cursed branch is reached only for content that is not eldritch.
     */
    private int curseRequirementsErrorCode(INightCubeContent content) {
        if (!Config.NIGHT_CUBE.requireCurseCheck.get()) return 0;
        if (!EnigmaticLegacyHelper.isLoaded()) return 0;

        if (content.requireEldritch()) {
            if (!EnigmaticLegacyHelper.isWorthy(player)) {
                if (EnigmaticAddonsHelper.isTheBlessedOne(player)) return 0;
                if (EnigmaticLegacyHelper.isCursed(player)) return 7;
                return 6;
            }
        } else if (content.requireCursed()) {
            boolean hasCurse   = EnigmaticLegacyHelper.isCursed(player);
            boolean hasBless   = EnigmaticAddonsHelper.isTheBlessedOne(player);
            if (!hasCurse && !hasBless) return 6;
        }
        return 0;
    }

    /**
     * Calls made on the client, or for a player who is not a ServerPlayer, send nothing.
     */
    private void sendErrorMessage(int messageId) {
        if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
            PacketNightCubeMessage.sendToPlayer(serverPlayer, messageId);
        }
    }

    /**
     * Caps every slot at one item.
     */
    @Override
    public int m_6641_() { return 1; }

    private boolean isBook(ItemStack stack) {
        return stack.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("minecraft", "bookshelf_books")));
    }

    private boolean isSpellstone(ItemStack stack) {
        return stack.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("curios", "spellstone")))
            || EnigmaticLegacyHelper.isSpellstoneItem(stack);
    }

    private boolean isScroll(ItemStack stack) {
        return stack.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("curios", "scroll")));
    }
}

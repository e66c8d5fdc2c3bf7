package com.renvivel.goeticlegacy.common.menus.vizier;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The book's equipment menu, opened on the held book as the book's use opens it. */
class VizierEquipmentMenuTest {
    /** Menu index of the first hotbar slot: five book slots, then 27 inventory slots. */
    private static final int FIRST_HOTBAR_SLOT = 32;

    @Test
    void theMenuClosesOnceTheBookIsMovedOutOfTheHand() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Vizier");
        ItemStack book = new ItemStack(ModItems.VIZIER_BOOK.get());
        player.m_21008_(InteractionHand.MAIN_HAND, book);
        player.m_5893_(new SimpleMenuProvider((id, inventory, p) -> new VizierEquipmentMenu(id, inventory, book),
                book.m_41786_()));
        VizierEquipmentMenu menu = assertInstanceOf(VizierEquipmentMenu.class, player.f_36096_);

        // The number key 2 over the held book's hotbar slot moves the book to the second hotbar slot.
        player.f_8906_.handleContainerClick(new ServerboundContainerClickPacket(menu.f_38840_, menu.m_182424_(),
                FIRST_HOTBAR_SLOT, 1, ClickType.SWAP, ItemStack.f_41583_, new Int2ObjectOpenHashMap<>()));
        assertSame(book, player.m_150109_().m_8020_(1));
        TestGame.tick(level, 1);

        assertSame(player.f_36095_, player.f_36096_, "the menu no longer edits a book the player does not hold");
    }
}

/*
 * Opens the staff's brew menu by sending its open packet through the loopback channel, then checks
 * where a quick move puts a brew. The server test shift-clicks a non-brew and then a brew whose
 * only effect is biome transmutation. The client test makes the same click through the client's
 * click handler, for a local player sharing the server player's name.
 */
package com.renvivel.goeticlegacy.common.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.effects.brew.BrewEffectInstance;
import com.Polarice3.Goety.utils.BrewUtils;
import com.renvivel.goeticlegacy.common.brew.BiomeTransmutationBrewEffect;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.biome.PacketOpenWildBiomeMenu;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import net.minecraftforge.network.simple.SimpleChannel;

/** The staff's brew menu, opened by its packet: only a transmutation brew goes into the staff. */
class WildBiomeStaffMenuTest {
    /**
     * Index 1 lines up with inventory slot 9, where the brew goes, and index 2 with slot 10.
     */
    private static final int FIRST_INVENTORY_SLOT = 1;

    @Test
    void shiftClickingATransmutationBrewStoresItInTheHeldStaff() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Druid");
        ItemStack staff = new ItemStack(ModItems.WILD_BIOME_STAFF.get());
        player.m_21008_(InteractionHand.MAIN_HAND, staff);
        ItemStack brew = new ItemStack(com.Polarice3.Goety.common.items.ModItems.GAS_BREW.get());
        BrewUtils.setCustomEffects(brew, List.of(), List.of(new BrewEffectInstance(new BiomeTransmutationBrewEffect(), 0, 0)));
        player.m_150109_().m_6836_(9, brew);
        player.m_150109_().m_6836_(10, new ItemStack(Items.f_42451_));
        SimpleChannel.setLoopbackSender(() -> player);

        ModNetwork.INSTANCE.sendToServer(new PacketOpenWildBiomeMenu(true));
        // The menu is already open when sendToServer returns, so it is checked without a tick.
        WildBiomeStaffMenu menu = assertInstanceOf(WildBiomeStaffMenu.class, player.f_36096_);

        // The item at index 2 is tried first and leaves the staff empty. The brew at index 1 then
        // lands in the staff and slot 9 is emptied, so the stack is moved, not copied.
        menu.m_7648_(player, FIRST_INVENTORY_SLOT + 1);
        assertTrue(WildBiomeStaff.getBrewStack(staff).m_41619_(), "anything else is no brew for the staff");
        menu.m_7648_(player, FIRST_INVENTORY_SLOT);
        assertEquals(com.Polarice3.Goety.common.items.ModItems.GAS_BREW.get(), WildBiomeStaff.getBrewStack(staff).m_41720_());
        assertTrue(player.m_150109_().m_8020_(9).m_41619_());
    }

    @Test
    void theClientsMenuStoresABrewClickInTheHeldStaffNotInTheEmptyStack() {
        TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        LocalPlayer local = TestGame.localPlayer("Client Druid");
        ServerPlayer player = TestGame.player(level, "Client Druid");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WILD_BIOME_STAFF.get()));
        ItemStack brew = new ItemStack(com.Polarice3.Goety.common.items.ModItems.GAS_BREW.get());
        BrewUtils.setCustomEffects(brew, List.of(), List.of(new BrewEffectInstance(new BiomeTransmutationBrewEffect(), 0, 0)));
        player.m_150109_().m_6836_(9, brew);
        SimpleChannel.setLoopbackSender(() -> player);
        // One tick runs on the client side, with the staff already held and the loopback sender
        // set, before the menu is opened.
        TestGame.withClient(() -> TestGame.tick(level, 1));

        TestGame.withClient(() -> ModNetwork.INSTANCE.sendToServer(new PacketOpenWildBiomeMenu(true)));
        WildBiomeStaffMenu menu = assertInstanceOf(WildBiomeStaffMenu.class, local.f_36096_);
        // QUICK_MOVE with button 0 on index 1 is the same shift-click as in the server test, sent
        // from the client.
        TestGame.withClient(() -> Minecraft.m_91087_().f_91072_
                .handleInventoryMouseClick(menu.f_38840_, FIRST_INVENTORY_SLOT, 0, ClickType.QUICK_MOVE, local));

        // The shared empty stack is checked too, so a brew written to an empty stack instead of
        // the held staff fails here.
        assertNull(ItemStack.f_41583_.m_41783_(), "the shared empty stack holds no brew");
        assertEquals(com.Polarice3.Goety.common.items.ModItems.GAS_BREW.get(), WildBiomeStaff.getBrewStack(local.m_21205_()).m_41720_());
    }
}

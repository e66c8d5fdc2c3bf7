/*
 * Tests the Void Shaping Staff's echo slot through the staff menu opened by PacketOpenStaffMenu
 * and through PacketPrefabToolAction's unload, switch and switch-from-pack actions. Each instance
 * builds a player whose staff holds the "common/loaded" echo via PrefabFixture and routes packets
 * as that player. The echo loaded in the staff is read back through BlueprintSlotHandler and named
 * by its template.
 */
package com.renvivel.goeticlegacy.network.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItemHandler;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Loading, unloading and swapping the staff's echo: the staff menu and the tool-action packets. */
class PacketPrefabToolActionTest {
    private final ServerLevel level = TestGame.level();
    private final ServerPlayer player = TestGame.player(level, "Swapper");
    private final ItemStack loadedEcho = PrefabFixture.echo("common/loaded");
    /**
     * The staff is built from the echo above, so "common/loaded" is the starting template in every
     * test.
     */
    private final ItemStack staff = PrefabFixture.staff(player, loadedEcho, (byte) 0);

    PacketPrefabToolActionTest() {
        SimpleChannel.setLoopbackSender(() -> player);
    }

    @AfterEach
    void resetSender() {
        SimpleChannel.setLoopbackSender(() -> null);
    }

    /**
     * Unload ignores the slot, so the tests pass -1 for it.
     */
    private static void send(int action, int slot) {
        ModNetwork.INSTANCE.sendToServer(new PacketPrefabToolAction(action, slot));
    }

    private String loadedTemplate() {
        return PrefabBlueprintItem.getTemplateName(VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff));
    }

    @Test
    void theStaffMenuShowsTheLoadedEchoInItsSlot() {
        ModNetwork.INSTANCE.sendToServer(new PacketOpenStaffMenu(true));
        VoidShapingStaffMenu menu = (VoidShapingStaffMenu) player.f_36096_;
        assertSame(staff, menu.getStaff());
        // Menu slot 0 shows the echo loaded in the staff.
        assertEquals("common/loaded", PrefabBlueprintItem.getTemplateName(menu.m_38853_(0).m_7993_()));
        // Shift-clicking the slot takes the echo out of the staff.
        menu.m_7648_(player, 0);
        assertTrue(VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff).m_41619_());
    }

    @Test
    void unloadMovesTheEchoIntoTheFirstFreeSlotUnlessTheInventoryIsFull() {
        // Fills every inventory slot except index f_35977_, so no free slot is left for the echo.
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            if (i != player.m_150109_().f_35977_) player.m_150109_().m_6836_(i, new ItemStack(Items.f_42415_));
        }
        send(PacketPrefabToolAction.ACTION_UNLOAD, -1);
        assertEquals("common/loaded", loadedTemplate(), "no room: the echo stays");

        // Emptying slot 5 leaves it as the only free slot, so the echo must land there.
        player.m_150109_().m_6836_(5, ItemStack.f_41583_);
        send(PacketPrefabToolAction.ACTION_UNLOAD, -1);
        assertTrue(VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff).m_41619_());
        assertEquals("common/loaded", PrefabBlueprintItem.getTemplateName(player.m_150109_().m_8020_(5)));
    }

    @Test
    void switchSwapsWithAnEchoInTheInventoryOrTheEchoesPack() {
        player.m_150109_().m_6836_(9, PrefabFixture.echo("common/spare"));
        player.m_150109_().m_6836_(10, new ItemStack(Items.f_42415_));
        // Slot 10 holds an item that is not an echo and slot 99 lies outside the inventory;
        // neither swap may happen.
        send(PacketPrefabToolAction.ACTION_SWITCH, 10);
        send(PacketPrefabToolAction.ACTION_SWITCH, 99);
        assertEquals("common/loaded", loadedTemplate(), "only echoes in real slots are swapped in");

        send(PacketPrefabToolAction.ACTION_SWITCH, 9);
        assertEquals("common/spare", loadedTemplate());
        // Switching is an exchange: the previously loaded echo takes the inventory slot the new
        // one came from.
        assertEquals("common/loaded", PrefabBlueprintItem.getTemplateName(player.m_150109_().m_8020_(9)));

        ItemStack pack = new ItemStack(ModItems.ECHOES_PACK.get());
        TestGame.equipCurio(player, "goeticlegacy", pack);
        EchoesPackItemHandler packSlots = EchoesPackItemHandler.get(pack);
        // The pack handler is bound to the player before its slots are filled.
        packSlots.bindPlayer(player);
        packSlots.setStackInSlot(0, PrefabFixture.echo("common/pinned"));
        packSlots.setStackInSlot(2, PrefabFixture.echo("common/packed"));
        // Pack slot 0 holds an echo, yet the swap is refused.
        send(PacketPrefabToolAction.ACTION_SWITCH_FROM_PACK, 0);
        assertEquals("common/spare", loadedTemplate(), "the pack's first slot is not exchanged");

        send(PacketPrefabToolAction.ACTION_SWITCH_FROM_PACK, 2);
        assertEquals("common/packed", loadedTemplate());
        // As with inventory swaps, the outgoing echo goes into pack slot 2, read back through a
        // fresh handler.
        assertEquals("common/spare", PrefabBlueprintItem.getTemplateName(EchoesPackItemHandler.get(pack).getStackInSlot(2)));
    }
}

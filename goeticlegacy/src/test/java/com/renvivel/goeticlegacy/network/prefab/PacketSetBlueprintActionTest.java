/*
 * Sends PacketSetBlueprintAction as a player holding a Void Shaping Staff and reads the chosen
 * mode back from the stack with StaffState. The tests cover storing the mode together with a speed
 * preference, the creative-only copy mode, the fallback to preview for refused or unknown modes,
 * and the clearing of a stored first corner when leaving the selection modes.
 */
package com.renvivel.goeticlegacy.network.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Choosing the Void Shaping Staff's mode from the radial menu (PacketSetBlueprintAction). */
class PacketSetBlueprintActionTest {
    private final ServerLevel level = TestGame.level();
    private final ServerPlayer player = TestGame.player(level, "ModePicker");
    private final ItemStack staff = new ItemStack(ModItems.PREFAB_BUILDING_TOOL.get());

    PacketSetBlueprintActionTest() {
        player.m_21008_(InteractionHand.MAIN_HAND, staff);
        SimpleChannel.setLoopbackSender(() -> player);
    }

    @AfterEach
    void resetSender() {
        SimpleChannel.setLoopbackSender(() -> null);
    }

    private static void choose(int action, int speed) {
        // Apart from the mode and speed, each packet sends true and 0; the second test passes -1
        // for a speed it does not check.
        ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction((byte) action, true, (byte) 0, (byte) speed));
    }

    @Test
    void theChosenModeIsStoredOnTheHeldStaffWithTheSpeedPreference() {
        choose(StaffState.ACTION_RETRACT, StaffState.SPEED_3X);
        assertEquals(StaffState.ACTION_RETRACT, StaffState.getBlueprintAction(staff));
        assertEquals(StaffState.SPEED_3X, StaffPreferences.value(player, StaffPreferences.FIELD_SPEED));
    }

    @Test
    void copyModeNeedsCreativeAndLeavingASelectionModeDropsTheFirstCorner() {
        choose(StaffState.ACTION_COPY, -1);
        // In survival the copy request is replaced by preview instead of being dropped.
        assertEquals(StaffState.ACTION_PREVIEW, StaffState.getBlueprintAction(staff), "survival may not copy");

        choose(StaffState.ACTION_CREATE, -1);
        // The first corner is set directly on the stack, as if create mode had recorded it.
        StaffState.setCreatePos1(staff, new BlockPos(4, 64, 4));
        choose(StaffState.ACTION_TRACE, -1);
        // Moving from create to trace keeps the corner, since both are selection modes.
        assertTrue(StaffState.hasCreatePos1(staff), "trace is a selection mode too");
        choose(StaffState.ACTION_PLACE, -1);
        // Place is not a selection mode, so the corner is cleared.
        assertFalse(StaffState.hasCreatePos1(staff));

        player.f_8941_.changeGameModeForPlayer(GameType.CREATIVE);
        choose(StaffState.ACTION_COPY, -1);
        assertEquals(StaffState.ACTION_COPY, StaffState.getBlueprintAction(staff));
        // 9 matches no mode, so the staff falls back to preview.
        choose(9, -1);
        assertEquals(StaffState.ACTION_PREVIEW, StaffState.getBlueprintAction(staff), "unknown modes fall back");
    }
}

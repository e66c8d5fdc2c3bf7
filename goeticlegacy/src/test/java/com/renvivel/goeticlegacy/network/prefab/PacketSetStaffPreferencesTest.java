/*
 * Sends PacketSetStaffPreferences through the loopback channel and checks the per-player values,
 * the revision counter and PacketSyncStaffPreferences replies counted from the channel's messages.
 * The tests cover clamping and fallback of out-of-range values, the creative-only capture-all
 * flag, seeding from the held staff on first use, and, on the client side, how
 * ClientStaffPreferences accepts syncs across a respawn and a world change.
 */
package com.renvivel.goeticlegacy.network.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.client.prefab.ClientStaffPreferences;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Staff preferences set from the settings screen (PacketSetStaffPreferences), stored on the player. */
class PacketSetStaffPreferencesTest {
    private final ServerLevel level = TestGame.level();
    private final ServerPlayer player = TestGame.player(level, "Tinkerer");

    PacketSetStaffPreferencesTest() {
        SimpleChannel.setLoopbackSender(() -> player);
    }

    @AfterEach
    void resetSender() {
        SimpleChannel.setLoopbackSender(() -> null);
    }

    private static void set(int field, int value) {
        ModNetwork.INSTANCE.sendToServer(new PacketSetStaffPreferences(field, value, 7L));
    }

    /**
     * Counts accumulate on the shared channel, so tests compare against a count taken before their
     * own sends.
     */
    private static int replies() {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketSyncStaffPreferences.class)
                .mapToInt(SimpleChannel.Message::getSentCount).sum();
    }

    @Test
    void aChangeIsStoredRaisesTheRevisionAndIsAnswered() {
        int before = replies();
        set(StaffPreferences.FIELD_BLOCK_CHECK, StaffState.BLOCK_CHECK_CLEAR);
        assertEquals(StaffState.BLOCK_CHECK_CLEAR, StaffPreferences.value(player, StaffPreferences.FIELD_BLOCK_CHECK));
        // The first change raises the revision from 0 to 1.
        assertEquals(1L, StaffPreferences.revision(player));
        assertEquals(before + 1, replies());

        set(StaffPreferences.FIELD_BLOCK_CHECK, StaffState.BLOCK_CHECK_CLEAR);
        // Sending the same value again leaves the revision at 1 but still gets a reply, so the
        // count reaches before + 2.
        assertEquals(1L, StaffPreferences.revision(player), "an unchanged value is no new revision");
        assertEquals(before + 2, replies(), "every request is answered");
    }

    @Test
    void valuesAreSanitizedAndCaptureAllNeedsCreative() {
        set(StaffPreferences.FIELD_SPEED, 42);
        // 42 is no known speed, so the stored value falls back to SPEED_1X rather than being kept.
        assertEquals(StaffState.SPEED_1X, StaffPreferences.value(player, StaffPreferences.FIELD_SPEED));
        set(StaffPreferences.FIELD_BIOME_RADIUS, 40);
        // A radius of 40 is clamped to the maximum of 16.
        assertEquals(16, StaffPreferences.value(player, StaffPreferences.FIELD_BIOME_RADIUS));

        set(StaffPreferences.FIELD_CAPTURE_ALL_ENTITIES, 1);
        // A survival player's capture-all request is stored as 0.
        assertEquals(0, StaffPreferences.value(player, StaffPreferences.FIELD_CAPTURE_ALL_ENTITIES));
        player.f_8941_.changeGameModeForPlayer(GameType.CREATIVE);
        set(StaffPreferences.FIELD_CAPTURE_ALL_ENTITIES, 1);
        assertEquals(1, StaffPreferences.value(player, StaffPreferences.FIELD_CAPTURE_ALL_ENTITIES));
    }

    @Test
    void firstUseSeedsFromTheHeldStaff() {
        ItemStack staff = new ItemStack(ModItems.PREFAB_BUILDING_TOOL.get());
        // The staff carries a 6x speed preset in its tag before the player has any stored
        // preferences.
        staff.m_41784_().m_128344_("GoeticSpeedPreset", StaffState.SPEED_6X);
        player.m_21008_(InteractionHand.MAIN_HAND, staff);
        set(StaffPreferences.FIELD_EFFECTS, 0);
        // Setting an unrelated field copies the held staff's speed into the player's preferences,
        // then applies the requested change.
        assertEquals(StaffState.getSpeedPreset(staff), StaffPreferences.value(player, StaffPreferences.FIELD_SPEED));
        assertEquals(0, StaffPreferences.value(player, StaffPreferences.FIELD_EFFECTS));
    }

    @Test
    void theClientsPreferencesGoWithItsRespawnedPlayerAndStartOverInTheNextWorld() {
        TestGame.localPlayer("Tinkerer");
        // The client takes this sync at revision 9, and the respawn that follows must not reset
        // the speed.
        TestGame.sendToClient(ModNetwork.INSTANCE, new PacketSyncStaffPreferences(new int[] {0, 0, StaffState.SPEED_6X}, 9L, 0L));
        TestGame.withClient(() -> TestGame.killAndRespawn(player));
        assertEquals(StaffState.SPEED_6X, ClientStaffPreferences.value(StaffPreferences.FIELD_SPEED));

        // The client leaves that world and joins another, whose server is at its first revision.
        TestGame.localPlayer("Tinkerer");
        // Revision 1 is below the 9 seen before, yet it is accepted because the client is in a new
        // world, where the revision count starts over.
        TestGame.sendToClient(ModNetwork.INSTANCE, new PacketSyncStaffPreferences(new int[] {0, 0, StaffState.SPEED_3X}, 1L, 0L));
        assertEquals(StaffState.SPEED_3X, ClientStaffPreferences.value(StaffPreferences.FIELD_SPEED));
    }
}

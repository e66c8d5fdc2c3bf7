/*
 * Tests the staff's three selection modes on an empty echo and the rules that stop a selection.
 * The constructor lays a 2 by 2 patch of blocks and stands the player on a pillar above it.
 * select() picks the two corners with the staff in a given mode. Capture and copy then wait for a
 * naming answer, which answerNaming builds from the server's last naming request. Trace finishes
 * without one. The loopback sender credits every packet to the test player and is reset after each
 * test.
 */
package com.renvivel.goeticlegacy.common.prefab.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.common.entity.sage.SageRelicEntity;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketOpenBlueprintNaming;
import com.renvivel.goeticlegacy.network.prefab.PacketSetBlueprintName;
import com.renvivel.goeticlegacy.network.prefab.PacketSetStaffPreferences;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The staff's selection modes on an empty echo: capture (lift out), copy (creative) and trace (design). */
class VoidShapingStaffSelectionTest {
    /**
     * LOW and HIGH bound the four-block patch that nihil() counts and every selection picks.
     */
    private static final BlockPos LOW = new BlockPos(2, 64, 2);
    private static final BlockPos HIGH = new BlockPos(3, 64, 3);
    /**
     * A 30-wide floor leaves room for the player to stand 25 blocks out in the size-limit test.
     */
    private final ServerLevel level = PrefabFixture.floorLevel(30);
    private final ServerPlayer player = PrefabFixture.builder(level, "Selector");

    VoidShapingStaffSelectionTest() {
        for (BlockPos pos : BlockPos.m_121940_(LOW, HIGH)) {
            level.m_7731_(pos.m_7949_(), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        }
        // A pillar to stand on, so both corners are in plain view.
        level.m_7731_(new BlockPos(0, 67, 0), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        player.m_6034_(0.5, 68, 0.5);
        SimpleChannel.setLoopbackSender(() -> player);
    }

    @AfterEach
    void stopServer() {
        SimpleChannel.setLoopbackSender(() -> null);
        PrefabFixture.stop(level);
    }

    /**
     * Counts how many of the four patch positions still hold the block: 4 means untouched, 0 means
     * all lifted out.
     */
    private int nihil() {
        int count = 0;
        for (BlockPos pos : BlockPos.m_121940_(LOW, HIGH)) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.NIHIL_BLOCK.get())) count++;
        }
        return count;
    }

    /**
     * Adds up how often the naming packet has been sent on the channel, so a test can tell that no
     * new naming request went out.
     */
    private static int namingRequests() {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketOpenBlueprintNaming.class)
                .mapToInt(SimpleChannel.Message::getSentCount).sum();
    }

    /** Picks the two corners (the second with the full charge), as the player clicks them. */
    private ItemStack select(byte mode, BlockPos first, BlockPos second) {
        ItemStack staff = PrefabFixture.staff(player, new ItemStack(ModItems.PREFAB_BLUEPRINT.get()), mode);
        PrefabFixture.lookAt(player, first);
        PrefabFixture.use(level, player);
        PrefabFixture.lookAt(player, second);
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        return staff;
    }

    /** The naming screen's answer: the suggested bounds with the name the player typed. */
    private static void answerNaming(String name) {
        // Re-encodes the server's last naming request, reads past its leading text field and
        // returns the two bound values that follow, as the client's naming screen would.
        PacketOpenBlueprintNaming request = TestGame.lastSent(ModNetwork.INSTANCE, PacketOpenBlueprintNaming.class);
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        PacketOpenBlueprintNaming.encode(request, wire);
        wire.m_130136_(64);
        ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintName(name, wire.m_130135_(), wire.m_130135_()));
    }

    @Test
    void captureLiftsTheSelectionIntoTheEcho() {
        // The soul count before capture, so the test can show that capture costs souls.
        int souls = SEHelper.getSESouls(player);
        ItemStack staff = select(StaffState.ACTION_CREATE, LOW, HIGH);
        answerNaming("Shed");
        // Waits up to 100 ticks for the patch to be empty and the echo READY; capture removes the
        // blocks from the world.
        PrefabFixture.tickUntil(level, 100, () -> nihil() == 0
                && PrefabBlueprintItem.getState(PrefabFixture.loaded(staff)) == PrefabBlueprintItem.BlueprintState.READY);
        assertEquals("Shed", PrefabBlueprintItem.getDisplayName(PrefabFixture.loaded(staff)));
        assertTrue(SEHelper.getSESouls(player) < souls);
    }

    @Test
    void copyInCreativeKeepsTheWorldAsItWas() {
        // Copy works only in creative, so the player is switched before selecting.
        player.f_8941_.changeGameModeForPlayer(GameType.CREATIVE);
        ItemStack staff = select(StaffState.ACTION_COPY, LOW, HIGH);
        answerNaming("Twin");
        PrefabFixture.tickUntil(level, 40, () ->
                PrefabBlueprintItem.getState(PrefabFixture.loaded(staff)) == PrefabBlueprintItem.BlueprintState.READY);
        // Ten more ticks after the echo is READY would expose any delayed removal; all four blocks
        // must remain.
        TestGame.tick(level, 10);
        assertEquals(4, nihil());
        assertEquals("Twin", PrefabBlueprintItem.getDisplayName(PrefabFixture.loaded(staff)));
    }

    @Test
    void traceInscribesAConstructionDesignOntoTheEcho() {
        // Tracing needs no naming answer; the echo becomes a construction blueprint carrying a
        // ConstructionDesignId tag.
        ItemStack staff = select(StaffState.ACTION_TRACE, LOW, HIGH);
        ItemStack carrier = PrefabFixture.loaded(staff);
        assertTrue(carrier.m_150930_(ModItems.CONSTRUCTION_BLUEPRINT.get()), String.valueOf(carrier));
        assertTrue(carrier.m_41783_().m_128441_("ConstructionDesignId"));
        assertEquals(4, nihil(), "tracing leaves the world alone");
    }

    @Test
    void aCreativeCaptureOfAllEntitiesLiftsASageRelicWithTheSelection() {
        player.f_8941_.changeGameModeForPlayer(GameType.CREATIVE);
        // Turns on capturing all entities through the settings packet, with value 1 and preference
        // revision 1.
        ModNetwork.INSTANCE.sendToServer(new PacketSetStaffPreferences(StaffPreferences.FIELD_CAPTURE_ALL_ENTITIES, 1, 1L));
        SageRelicEntity relic = ModEntities.SAGE_RELIC.get().m_20615_(level);
        // The relic stands inside the selected patch, so a capture of the patch takes it along.
        relic.m_6034_(3.0, 64.5, 3.0);
        level.m_7967_(relic);
        ItemStack staff = select(StaffState.ACTION_CREATE, LOW, HIGH);
        answerNaming("Reliquary");
        PrefabFixture.tickUntil(level, 100, () -> nihil() == 0
                && PrefabBlueprintItem.getState(PrefabFixture.loaded(staff)) == PrefabBlueprintItem.BlueprintState.READY);
        // The relic entity reports itself removed from the level once the capture finishes.
        assertTrue(relic.m_213877_(), "the relic is lifted with the selection");
    }

    @Test
    void selectionsNeedAnEmptyEchoSurvivalSizeAndCreativeForCopies() {
        // An echo that already holds a template refuses the first corner, so no corner is stored.
        ItemStack staff = PrefabFixture.staff(player, PrefabFixture.echo("common/anything"), StaffState.ACTION_CREATE);
        PrefabFixture.lookAt(player, LOW);
        PrefabFixture.use(level, player);
        assertNull(StaffState.getCreatePos1(staff), "a filled echo takes no corner");

        // A copy-mode staff with an empty echo still refuses a corner while the player is in
        // survival.
        PrefabFixture.staff(player, new ItemStack(ModItems.PREFAB_BLUEPRINT.get()), StaffState.ACTION_COPY);
        PrefabFixture.use(level, player);
        assertNull(StaffState.getCreatePos1(player.m_21205_()), "survival players cannot copy");

        // Counts naming requests first, so the check below shows that this selection sent none.
        int before = namingRequests();
        staff = PrefabFixture.staff(player, new ItemStack(ModItems.PREFAB_BLUEPRINT.get()), StaffState.ACTION_CREATE);
        // The player is moved beside each corner so both are in reach; the corners span x -27 to
        // 27, which is 27 + 27 + 1 = 55 blocks.
        player.m_6034_(-25.5, 64, 0.5);
        PrefabFixture.lookAt(player, new BlockPos(-27, 63, 0));
        PrefabFixture.use(level, player);
        assertNotNull(StaffState.getCreatePos1(staff));
        player.m_6034_(25.5, 64, 0.5);
        PrefabFixture.lookAt(player, new BlockPos(27, 63, 0));
        PrefabFixture.use(level, player);
        // Charging an oversized selection sends no naming request and clears the stored first
        // corner, so both corners must be picked again.
        PrefabFixture.charge(level, player);
        assertEquals(before, namingRequests(), "55 blocks is over the survival limit of 48");
        assertFalse(StaffState.hasCreatePos1(staff), "both corners must be picked again");
    }
}

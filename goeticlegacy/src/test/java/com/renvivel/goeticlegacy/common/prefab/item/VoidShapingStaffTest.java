/*
 * Walks the Void Shaping Staff through a deploy and a retract on a small test floor. deploy() arms
 * the staff with an echo of a 3 x 1 x 3 slab, uses it twice to reach confirming, charges it, and
 * ticks until nine nihil blocks stand and the staff reads DEPLOYED. The retract test reuses the
 * stack that deploy() returns. The last test checks the message a bare tool leaves on the client.
 */
package com.renvivel.goeticlegacy.common.prefab.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionPhase;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Placing and retracting an Old World Echo with the Void Shaping Staff. */
class VoidShapingStaffTest {
    private static final String HUT = "common/staff_test_hut";
    private final ServerLevel level = PrefabFixture.floorLevel(8);
    private final ServerPlayer player = PrefabFixture.builder(level, "Shaper");

    @BeforeAll
    static void catalog() {
        // The slab is one layer of 3 x 3, so a finished build counts 3 * 3 * 1 = 9 nihil blocks,
        // the number deploy() waits for.
        PrefabFixture.template(HUT + ".nbt", PrefabFixture.slab(3, 1, 3, PrefabFixture.BLOCK));
    }

    @AfterAll
    static void removeTemplate() {
        // Passing null removes the template, so it does not outlast this class.
        PrefabFixture.template(HUT + ".nbt", null);
    }

    @AfterEach
    void stopServer() {
        PrefabFixture.stop(level);
    }

    private int built() {
        int count = 0;
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-8, 64, -8), new BlockPos(8, 66, 8))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.NIHIL_BLOCK.get())) count++;
        }
        return count;
    }

    private ItemStack deploy() {
        ItemStack staff = PrefabFixture.staff(player, PrefabFixture.echo(HUT), StaffState.ACTION_PLACE);
        // Both uses must come before the charge, because the assertion below needs the session to
        // be in CONFIRMING by then.
        PrefabFixture.use(level, player);
        PrefabFixture.use(level, player);
        assertEquals(PrefabInteractionPhase.CONFIRMING, PrefabInteractionSessionManager.get(player).phase());
        // The build runs over later ticks, so the wait allows up to 100 ticks for both the nine
        // blocks and the DEPLOYED state.
        PrefabFixture.charge(level, player);
        PrefabFixture.tickUntil(level, 100, () -> built() == 9 && PrefabBlueprintItem.getState(
                PrefabFixture.loaded(staff)) == PrefabBlueprintItem.BlueprintState.DEPLOYED);
        return staff;
    }

    @Test
    void aConfirmedPreviewBuildsTheEchoForSouls() {
        int souls = SEHelper.getSESouls(player);
        deploy();
        assertTrue(SEHelper.getSESouls(player) < souls, "deploying costs souls");
    }

    @Test
    void retractingRemovesTheStructureAndReadiesTheEcho() {
        ItemStack staff = deploy();
        // This switches the deployed staff to retract by writing the action into its tag. One use
        // and a charge then start the retraction.
        staff.m_41784_().m_128344_("GoeticBlueprintAction", StaffState.ACTION_RETRACT);
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        PrefabFixture.tickUntil(level, 100, () -> built() == 0);
        // READY gets its own 40-tick wait, counted from when the last block is gone.
        PrefabFixture.tickUntil(level, 40, () -> PrefabBlueprintItem.getState(PrefabFixture.loaded(staff))
                == PrefabBlueprintItem.BlueprintState.READY);
        // Only the build is cleared; the floor block at y 63 stays in place.
        assertTrue(level.m_8055_(new BlockPos(0, 63, 0)).m_60713_(Blocks.f_50069_), "the floor is left");
    }

    @Test
    void theEmptyStaffUsedOnABlockReportsNoTemplate() {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PREFAB_BUILDING_TOOL.get()));
        TestGame.localPlayer("Shaper");
        // Closing the slot clears any text an earlier test left, so the read below sees only this
        // use's message.
        ClientMessageManager.MessageSlot.BOTTOM_LEFT.close();

        TestGame.withClient(() -> TestGame.use(player, new BlockPos(0, 63, 0)));

        // The test compares the translation key rather than the rendered text, so loaded language
        // files do not matter.
        assertEquals("message.goeticlegacy.prefab.no_template", ((TranslatableContents)
                ClientMessageManager.MessageSlot.BOTTOM_LEFT.getText().m_214077_()).m_237508_());
    }
}

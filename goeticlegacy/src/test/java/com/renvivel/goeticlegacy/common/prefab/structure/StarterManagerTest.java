/*
 * Registers a 2x1x2 template under starters/test_tent before the tests and clears it after them,
 * then checks the starter echo that a new builder player holds. The first test expects exactly one
 * echo, with that template name, direct activation and the READY state, and still one after the
 * same name joins again. The second test uses the echo twice and charges, then ticks until four
 * nihil blocks stand on the y 64 layer and checks that the echo is gone.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starter echoes: given once on first login, and placed by using the echo itself. */
class StarterManagerTest {
    private static final String TENT = "starters/test_tent";
    private final ServerLevel level = PrefabFixture.floorLevel(8);
    private final ServerPlayer player = PrefabFixture.builder(level, "Newcomer");

    @BeforeAll
    static void catalog() {
        // @BeforeAll runs before JUnit builds any test instance, so the template exists before the
        // field initialisers create the player and with it the first login.
        PrefabFixture.template(TENT + ".nbt", PrefabFixture.slab(2, 1, 2, PrefabFixture.BLOCK));
    }

    @AfterAll
    static void removeTemplate() {
        // Clears the template that catalog wrote, once all the tests have run.
        PrefabFixture.template(TENT + ".nbt", null);
    }

    @AfterEach
    void stopServer() {
        PrefabFixture.stop(level);
    }

    /**
     * Keeps every stack in the inventory list that is the prefab blueprint item; the list size
     * counts stacks, not items.
     */
    private static List<ItemStack> echoes(ServerPlayer player) {
        return player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(ModItems.PREFAB_BLUEPRINT.get())).toList();
    }

    @Test
    void theFirstLoginGivesOneStarterAndLaterLoginsNone() {
        List<ItemStack> given = echoes(player);
        assertEquals(1, given.size());
        assertEquals(TENT, PrefabBlueprintItem.getTemplateName(given.get(0)));
        assertTrue(PrefabBlueprintItem.canActivateDirectly(given.get(0)));
        assertEquals(PrefabBlueprintItem.BlueprintState.READY, PrefabBlueprintItem.getState(given.get(0)));

        // The player leaves through the server's player list, and a builder with the same name
        // joins again. Still one echo means the second login gave none.
        level.m_7654_().m_6846_().m_11286_(player);
        assertEquals(1, echoes(PrefabFixture.builder(level, "Newcomer")).size());
    }

    @Test
    void usingAStarterEchoPlacesItDirectly() {
        ItemStack starter = echoes(player).get(0);
        player.m_21008_(InteractionHand.MAIN_HAND, starter);
        // The echo is used twice from the main hand, and the placement is expected only after both
        // uses and the charge.
        starter.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        starter.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        PrefabFixture.charge(level, player);
        PrefabFixture.tickUntil(level, 100, () -> {
            int count = 0;
            // Scans the 17x17 layer at y 64 from -8 to 8. The template is 2x1x2, or 4 cells, so a
            // count of 4 nihil blocks means all of it was placed.
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-8, 64, -8), new BlockPos(8, 64, 8))) {
                if (level.m_8055_(pos).m_60713_(ModBlocks.NIHIL_BLOCK.get())) count++;
            }
            return count == 4;
        });
        // The empty main hand shows that the starter echo was used up.
        assertTrue(player.m_21205_().m_41619_(), "the one-use starter is used up");
        assertTrue(echoes(player).isEmpty());
    }
}

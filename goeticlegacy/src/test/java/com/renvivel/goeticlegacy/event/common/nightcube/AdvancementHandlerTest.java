/*
 * Tests the Night Cube advancements by setting up cubes held or worn by joined players, running
 * 100 server ticks, then reading each player's advancement progress. Cubes are built with chosen
 * slots unlocked and chosen sacrifice rules used up, so full capacity can be withheld by leaving a
 * single rule open. A local client set as one player checks that the full-capacity message reaches
 * only the client of the player who earned it. A page of three entry loadouts, filled two then
 * three, checks trinity union.
 */
package com.renvivel.goeticlegacy.event.common.nightcube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRegistry;
import com.renvivel.goeticlegacy.registries.common.SacrificeRecipeConfig;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The Night Cube advancements, checked on the player's tick. */
class AdvancementHandlerTest {
    /**
     * NightCubeServer.start() runs once for each test instance; under JUnit's default per-method
     * lifecycle, that means once per test.
     */
    private final ServerLevel level = NightCubeServer.start();

    /**
     * Resolves the goeticlegacy advancement by path on the player's server and reports whether
     * that player's progress on it is done.
     */
    private static boolean done(ServerPlayer player, String path) {
        var advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation("goeticlegacy", path));
        return player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Every advancement check below waits on these 100 ticks of the player's level.
     */
    private static void tick(ServerPlayer player) {
        TestGame.tick(player.m_284548_(), 100);
    }

    /**
     * Unlocks only slot 2. It then raises each given rule's sacrifice count until canSacrificeMore
     * reports false for that rule's maxTimes, so those rules are used up and the others stay open.
     * With an empty list, no rule is used up.
     */
    private ItemStack cubeWithOneSlot(List<SacrificeRecipeConfig> exhausted) {
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        handler.unlockSlot(2);
        NightCubeItem.saveHandler(cube, handler);
        for (SacrificeRecipeConfig rule : exhausted) {
            while (NightCubeItem.canSacrificeMore(cube, rule.getRecipeId(), rule.maxTimes())) {
                NightCubeItem.incrementSacrificeCount(cube, rule.getRecipeId());
            }
        }
        return cube;
    }

    @Test
    void fullCapacityOnceNoSacrificeCanOpenMoreSlots() {
        List<SacrificeRecipeConfig> rules = NightCubeSacrificeRegistry.rules(level.m_7654_());
        assertFalse(rules.isEmpty());

        ServerPlayer waiting = NightCubeServer.join(level, "Patient");
        // subList(1, size) uses up every rule except the first, so one sacrifice stays open and
        // full capacity must not be granted. This needs at least one rule, which is why the list
        // is asserted non-empty above.
        waiting.m_21008_(InteractionHand.MAIN_HAND, cubeWithOneSlot(rules.subList(1, rules.size())));
        tick(waiting);
        assertFalse(done(waiting, "full_capacity"), "one sacrifice is still open");

        ServerPlayer finished = NightCubeServer.join(level, "Finished");
        finished.m_21008_(InteractionHand.MAIN_HAND, cubeWithOneSlot(rules));
        tick(finished);
        assertTrue(done(finished, "full_capacity"));
    }

    @Test
    void fullCapacityShowsItsMessageOnTheEarnersClientAlone() {
        List<SacrificeRecipeConfig> rules = NightCubeSacrificeRegistry.rules(level.m_7654_());
        ServerPlayer host = NightCubeServer.join(level, "Host");
        // Makes Host the local client player, so a centre message is expected only from Host's own
        // advancement.
        TestGame.localPlayer("Host");
        // Clears the centre slot first, so a null text afterwards means no message arrived rather
        // than an old one staying.
        ClientMessageManager.MessageSlot.CENTER.close();

        ServerPlayer friend = NightCubeServer.join(level, "Friend");
        friend.m_21008_(InteractionHand.MAIN_HAND, cubeWithOneSlot(rules));
        TestGame.withClient(() -> tick(friend));
        assertTrue(done(friend, "full_capacity"));
        assertNull(ClientMessageManager.MessageSlot.CENTER.getText(), "another player's advancement");

        host.m_21008_(InteractionHand.MAIN_HAND, cubeWithOneSlot(rules));
        TestGame.withClient(() -> tick(host));
        assertEquals(Component.m_237115_("message.goeticlegacy.full_capacity").getString(),
                ClientMessageManager.MessageSlot.CENTER.getText().getString());
    }

    @Test
    void aFullPageOfContentsEarnsTrinityUnion() {
        ServerPlayer player = NightCubeServer.join(level, "Trinity");
        assertTrue(done(player, "goetic_legacy"), "the root on login");
        // The three ids fill one page. Each entry is unlocked for the player and its slot is
        // unlocked, but only slots 0 and 1 get a loadout, so the page is two of three after the
        // first tick.
        String[] page = {"goeticlegacy:sculk_heart", "goeticlegacy:briar_scroll", "goeticlegacy:wind_book"};
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        for (int slot = 0; slot < 3; slot++) {
            NightCubeEntryService.unlock(player, new ResourceLocation(page[slot]));
            handler.unlockSlot(slot);
            if (slot < 2) {
                handler.setEntryLoadout(slot, page[slot], false);
            }
        }
        NightCubeItem.saveHandler(cube, handler);
        NightCubeServer.wear(player, "goeticlegacy", cube);
        tick(player);
        assertFalse(done(player, "trinity_union"), "two of three");

        // Reads the handler back from the cube stack, sets the third loadout and writes it with
        // saveHandler, following the same read-edit-save steps as the setup above.
        handler = NightCubeItem.getHandler(cube);
        handler.setEntryLoadout(2, page[2], false);
        NightCubeItem.saveHandler(cube, handler);
        tick(player);
        assertTrue(done(player, "trinity_union"));
    }
}

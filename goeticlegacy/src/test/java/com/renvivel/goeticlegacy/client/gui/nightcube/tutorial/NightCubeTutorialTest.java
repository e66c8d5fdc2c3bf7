/*
 * Covers the night cube tutorial at three levels. A chat command opens the replay screen on the
 * next client tick, and only for the player who asked. The replay's cards match the sacrifice
 * recipes the server read. NightCubeTutorialState steps through its pages through click, advance
 * and skip. NightCubeTutorialStore saves and loads that state as a JSON file, and it keeps a file
 * it cannot read instead of writing over it.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NightCubeTutorialTest {
    /**
     * Three entries shown two at a time make the gallery's first page need a second pass for "c".
     */
    private static final List<String> ENTRIES = List.of("a", "b", "c");

    /**
     * A fresh directory from JUnit for each test, so saved files never leak between tests.
     */
    @TempDir
    Path dir;

    @Test
    void theReplayCommandOpensTheTutorialOnTheNextTickForThePlayerWhoAskedOnly() throws Exception {
        Minecraft minecraft = TestGame.clientSetup();
        TestGame.localPlayer("Client Pupil");

        TestGame.chat("/nightcube tutorial replay");
        // The command does not open the screen on the same call. The screen appears after the next
        // client tick.
        assertNull(minecraft.f_91080_);
        TestGame.clientTick();
        assertNotNull(minecraft.f_91080_);
        // The title's translation key shows that the screen is the replay and not a first-time
        // tutorial.
        assertEquals("nightcube.tutorial.replay", ((net.minecraft.network.chat.contents.TranslatableContents)
                minecraft.f_91080_.m_96636_().m_214077_()).m_237508_());

        TestGame.chat("/nightcube tutorial replay");
        // The second request is followed by a switch to another local player before the tick, so
        // the pending open is dropped and no screen appears.
        TestGame.localPlayer("Client Someone else");
        TestGame.clientTick();
        assertNull(minecraft.f_91080_);
    }

    @Test
    void theReplayedTutorialShowsTheCardsOfTheSacrificeRecipesTheServerSentOnJoin() throws Exception {
        Minecraft minecraft = TestGame.clientSetup();
        TestGame.localPlayer("Client Novice");
        ServerLevel level = NightCubeServer.start();
        // Joining inside a client context lets the server's join-time recipe sync reach this
        // client.
        TestGame.withClient(() -> NightCubeServer.join(level, "Client Novice"));
        TestGame.chat("/nightcube tutorial replay");
        TestGame.clientTick();

        // One frame is drawn before the private tutorial field is read by reflection.
        minecraft.f_91080_.m_88315_(new GuiGraphics(minecraft, MultiBufferSource.m_109898_(new BufferBuilder(256))), 0, 0, 0);
        Field tutorial = minecraft.f_91080_.getClass().getDeclaredField("tutorial");
        tutorial.setAccessible(true);
        List<String> shown = ((NightCubeTutorial) tutorial.get(minecraft.f_91080_)).recipes().stream()
                .map(NightCubeTutorialRecipes.Card::recipeId).toList();
        assertEquals(4, shown.size(), "the sacrifices of the mod's own items: " + shown);
        // The client shows the same cards, in the same order, as NightCubeTutorialRecipes.read
        // builds from the server's data.
        assertEquals(NightCubeTutorialRecipes.read(level.m_7654_().m_129894_()).stream()
                .map(NightCubeTutorialRecipes.Card::recipeId).toList(), shown);
    }

    @Test
    void theFirstPageRepeatsUntilEveryEntryWasShownThenClicksWalkTheNodes() {
        NightCubeTutorialState state = new NightCubeTutorialState();
        // The click comes while the page is still revealing, so it only jumps the reveal clock to
        // its full duration.
        state.click(ENTRIES, state.gallery(ENTRIES, 2));
        assertEquals(state.duration(), state.seconds(), "a click during the reveal completes it");

        // The second click on a finished page starts the fade. Entry "c" has not been seen yet, so
        // the node stays at 0, and the next gallery is just "c".
        state.click(ENTRIES, state.gallery(ENTRIES, 2));
        state.advance(NightCubeTutorialState.FADE_OUT, true);
        assertEquals(0, state.node(), "one entry is still unseen");
        assertEquals(List.of("c"), state.gallery(ENTRIES, 2));

        // The reveal is finished, then clicked and faded, and with every entry seen the state
        // moves on to node 1.
        state.advance(state.duration(), true);
        state.click(ENTRIES, state.gallery(ENTRIES, 2));
        state.advance(NightCubeTutorialState.FADE_OUT, true);
        assertEquals(1, state.node());

        // advance with false does not move the clock, however many seconds are passed.
        state.advance(100, false);
        assertEquals(0.0, state.seconds(), "the clock stands still while paused");
        // skip still runs the fade-out, then marks the state both done and skipped.
        state.skip();
        state.advance(NightCubeTutorialState.FADE_OUT, true);
        assertTrue(state.done());
        assertTrue(state.skipped());
    }

    @Test
    void progressIsSavedAndAnUnreadableFileIsKeptRatherThanOverwritten() throws Exception {
        // The store creates the missing nightcube-tutorial directory itself.
        Path file = dir.resolve("nightcube-tutorial").resolve("player.json");
        // The state is built with node 3, 1.5 seconds, not done, not skipped, and "a" and "b"
        // seen. All of these must survive a round trip.
        NightCubeTutorialState state = new NightCubeTutorialState(3, 1.5, false, false, List.of("a", "b"));
        new NightCubeTutorialStore(file).save(state);

        NightCubeTutorialState loaded = new NightCubeTutorialStore(file).load();
        assertEquals(3, loaded.node());
        assertEquals(1.5, loaded.seconds());
        assertEquals(List.of("a", "b"), loaded.seen());
        assertFalse(loaded.done());

        // A version the store does not read: load falls back to a fresh state at node 0.
        Files.writeString(file, "{\"version\": 99}");
        NightCubeTutorialStore store = new NightCubeTutorialStore(file);
        assertEquals(0, store.load().node());
        // Saving after a load that failed must leave the unreadable file byte for byte as it was.
        store.save(state);
        assertEquals("{\"version\": 99}", Files.readString(file));
    }
}

/*
 * Runs /echo_blueprint export, import and operations through TestGame.commands and collects
 * feedback lines in lists. The export test writes kiosk_export.nbt in
 * ConstructionBlueprintCommands.directory(). It then expects 0 both for a second export to the
 * same name and for an uppercase name, and finally imports the file and expects the player's open
 * menu to be a BlueprintWritingMenu. The operations test starts a deployment with the staff and
 * compares what an onlooker sees at permission level 0 and at level 2. The KIOSK template is
 * written once before all tests, and it and the exported file are deleted after all.
 */
package com.renvivel.goeticlegacy.event.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /echo_blueprint export|import: a held echo written to the server's exports folder and read back. */
class ConstructionBlueprintCommandsTest {
    private static final String KIOSK = "common/command_test_kiosk";
    private final ServerLevel level = PrefabFixture.floorLevel(4);
    private final ServerPlayer player = PrefabFixture.builder(level, "Exporter");
    private final List<String> messages = new ArrayList<>();

    @BeforeAll
    static void catalog() {
        // A 2 by 2 by 1 template; the import below expects its design name to read Command Test
        // Kiosk.
        PrefabFixture.template(KIOSK + ".nbt", PrefabFixture.slab(2, 2, 1, PrefabFixture.BLOCK));
    }

    @AfterAll
    static void removeTemplate() throws Exception {
        PrefabFixture.template(KIOSK + ".nbt", null);
        Files.deleteIfExists(ConstructionBlueprintCommands.directory().resolve("kiosk_export.nbt"));
    }

    @AfterEach
    void stopServer() {
        PrefabFixture.stop(level);
    }

    /**
     * Runs as the player at permission level 2. Feedback appends to messages, which the assertions
     * pass as failure text.
     */
    private int run(String command) throws Exception {
        return TestGame.commands().execute(command, TestGame.source(player, 2, messages));
    }

    @Test
    void aReadyEchoExportsToAFileThatImportsIntoTheWritingMenu() throws Exception {
        // Removes any leftover file first, because export returns 0 when the file already exists,
        // as the second export below checks.
        Files.deleteIfExists(ConstructionBlueprintCommands.directory().resolve("kiosk_export.nbt"));
        player.m_21008_(InteractionHand.MAIN_HAND, PrefabFixture.echo(KIOSK));
        assertEquals(1, run("echo_blueprint export kiosk_export"), messages.toString());
        Path file = ConstructionBlueprintCommands.directory().resolve("kiosk_export.nbt");
        assertTrue(Files.isRegularFile(file));

        assertEquals(0, run("echo_blueprint export kiosk_export"), "an existing file is never overwritten");
        // Kiosk contains an uppercase letter, so export returns 0 and the last message must
        // mention a lowercase filename.
        assertEquals(0, run("echo_blueprint export Kiosk"));
        assertTrue(messages.get(messages.size() - 1).contains("lowercase filename"), messages.toString());

        assertEquals(1, run("echo_blueprint import kiosk_export"), messages.toString());
        BlueprintWritingMenu menu = assertInstanceOf(BlueprintWritingMenu.class, player.f_36096_);
        assertEquals("Command Test Kiosk", menu.designName);
    }

    @Test
    void anOperatorSeesEveryDeploymentAndAnotherPlayerNone() throws Exception {
        PrefabFixture.staff(player, PrefabFixture.echo(KIOSK), StaffState.ACTION_PLACE);
        PrefabFixture.use(level, player);
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        ServerPlayer onlooker = PrefabFixture.builder(level, "Onlooker");
        List<String> seen = new ArrayList<>();

        // The same seen list is used for both calls. It is still empty after the level 0 call, so
        // the single entry after the level 2 call comes from that call alone.
        assertEquals(1, TestGame.commands().execute("echo_blueprint operations", TestGame.source(onlooker, 0, seen)));
        assertEquals(List.of(), seen);
        assertEquals(1, TestGame.commands().execute("echo_blueprint operations", TestGame.source(onlooker, 2, seen)));
        assertEquals(1, seen.size(), "the builder's deployment");
    }
}

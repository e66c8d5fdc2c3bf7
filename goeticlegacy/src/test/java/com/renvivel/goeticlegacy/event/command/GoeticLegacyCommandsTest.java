/*
 * These tests run /goeticlegacy subcommands through the server's dispatcher, using sources from
 * TestGame that carry a chosen permission level. Each source collects the feedback it receives
 * into messages. awaken marks a supported held item once and grants its advancement. mirror sends
 * a transition packet to the caller only for values from 0 to 1. sage status reports only a Sage
 * within range. A caller at level 0 can still run the open branches of the root, but every admin
 * branch is refused.
 */
package com.renvivel.goeticlegacy.event.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAwakening;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.mindmirror.PacketMindMirrorTransition;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** /goeticlegacy awaken, mirror and sage status, and the permission rules of the shared root. */
class GoeticLegacyCommandsTest {
    /**
     * JUnit creates a new test instance for each method, so every test gets its own player and an
     * empty message list.
     */
    private final ServerLevel level = TestGame.level();
    private final CommandDispatcher<CommandSourceStack> commands = TestGame.commands();
    private final ServerPlayer player = TestGame.player(level, "Caster");
    private final List<String> messages = new ArrayList<>();

    @Test
    void awakenMarksTheHeldTesseractOnceAndGrantsItsAdvancement() throws Exception {
        TestGame.loadModData(level.m_7654_());
        Advancement advancement = level.m_7654_().m_129889_().m_136041_(new ResourceLocation("goeticlegacy", "myriad_awakening"));
        ItemStack tesseract = new ItemStack(ModItems.MYRIAD_TESSERACT.get());
        player.m_21008_(InteractionHand.MAIN_HAND, tesseract);

        // At permission level 2, the command succeeds with 1, marks the held tesseract and grants
        // the advancement.
        assertEquals(1, commands.execute("goeticlegacy awaken", TestGame.source(player, 2, messages)));
        assertTrue(MyriadAwakening.isAwakened(player.m_21205_()));
        assertTrue(player.m_8960_().m_135996_(advancement).m_8193_());

        // A second awaken returns 0, and its latest message carries the "already_awakened" key.
        assertEquals(0, commands.execute("goeticlegacy awaken", TestGame.source(player, 2, messages)));
        assertTrue(messages.get(messages.size() - 1).contains("already_awakened"), messages.toString());
    }

    @Test
    void awakenWithNothingSupportedInHandChangesNothing() throws Exception {
        // Only the off hand holds something, and it is an unsupported item, so the command fails
        // and leaves that stack without a tag.
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.NIGHT_CUBE.get()));
        assertEquals(0, commands.execute("goeticlegacy awaken", TestGame.source(player, 2, messages)));
        assertTrue(messages.get(0).contains("unsupported"), messages.toString());
        assertFalse(player.m_21206_().m_41782_());
    }

    @Test
    void mirrorSendsTheTransitionToTheCallerWithinZeroToOne() throws Exception {
        // Counts the packets sent before the command, because the message registry keeps its
        // counts across tests.
        int before = sent(PacketMindMirrorTransition.class);
        assertEquals(1, commands.execute("goeticlegacy mirror 0.25", TestGame.source(player, 2, messages)));
        assertEquals(before + 1, sent(PacketMindMirrorTransition.class));

        // The value 1.5 is outside the argument's 0 to 1 range, so parsing throws and no packet is
        // sent.
        assertThrows(CommandSyntaxException.class,
                () -> commands.execute("goeticlegacy mirror 1.5", TestGame.source(player, 2, messages)));
        assertEquals(before + 1, sent(PacketMindMirrorTransition.class));
    }

    @Test
    void sageStatusReportsOnlyASageWithinSixtyFourBlocks() throws Exception {
        SageEntity sage = ModEntities.SAGE.get().m_20615_(level);
        sage.m_6034_(50, 0, 50);
        level.m_7967_(sage);
        // Inside the 64-block search box, but about 70.7 blocks away.
        assertEquals(0, commands.execute("goeticlegacy sage status", TestGame.source(player, 2, messages)));
        assertTrue(messages.get(0).contains("No Sage"), messages.toString());

        // At (10, 0, 10), the Sage is about 14.1 blocks away, well within range.
        sage.m_6034_(10, 0, 10);
        assertEquals(1, commands.execute("goeticlegacy sage status", TestGame.source(player, 2, messages)));
        // The report is the second message because the first is the earlier "No Sage" reply.
        assertTrue(messages.get(1).startsWith("Sage " + sage.m_20148_() + " phase="), messages.toString());
    }

    @Test
    void theSharedRootStaysOpenWhileItsAdminBranchesNeedLevelTwo() throws Exception {
        // Permission level 0 stands for a player without operator rights.
        CommandSourceStack visitor = TestGame.source(player, 0, messages);
        // An open branch of the root still runs for a player without permissions.
        assertEquals(1, commands.execute("goeticlegacy personal_court status", visitor));
        for (String admin : List.of("goeticlegacy awaken", "goeticlegacy mirror 0.5", "goeticlegacy sage status",
                "goeticlegacy prefab_status", "goeticlegacy prefab_prune_terminal",
                "goeticlegacy structure_workshop status", "goeticlegacy personal_court debug unlock",
                "goeticlegacy nightcube debug unlock_all", "nightcube_lantern mark Caster head",
                "echo_blueprint export plan")) {
            // Each admin branch must be rejected for the visitor with a syntax exception.
            assertThrows(CommandSyntaxException.class, () -> commands.execute(admin, visitor), admin);
        }
        // The refused debug unlock left the personal court flag unset.
        assertFalse(player.getPersistentData().m_128471_("goeticlegacy_personal_court_unlocked"));
    }

    /**
     * Adds up the send counts of every registered message whose type is the given packet class.
     */
    private static int sent(Class<?> packet) {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == packet)
                .mapToInt(m -> m.getSentCount()).sum();
    }
}

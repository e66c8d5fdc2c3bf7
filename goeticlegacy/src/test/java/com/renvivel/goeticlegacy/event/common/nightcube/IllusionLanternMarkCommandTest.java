/*
 * Runs the nightcube_lantern mark command through the test dispatcher from a permission-level 2
 * source and checks which worn items get the lantern armor tag. A mob's occupied head slot is
 * marked and returns 1. An empty slot, an unknown slot name and a player target each return 0, and
 * the player's head item stays unmarked.
 */
package com.renvivel.goeticlegacy.event.common.nightcube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.IllusionLanternContent;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** /nightcube_lantern mark &lt;entity&gt; &lt;slot&gt;: marks a mob's worn armor as lantern armor. */
class IllusionLanternMarkCommandTest {
    private final ServerLevel level = TestGame.level();
    private final CommandDispatcher<CommandSourceStack> commands = TestGame.commands();
    private final ServerPlayer player = TestGame.player(level, "Warden");
    /**
     * Receives the feedback the command source sends; the test never reads it.
     */
    private final List<String> messages = new ArrayList<>();

    @Test
    void marksOnlyAnOccupiedNamedArmorSlotOfAMob() throws Exception {
        Mob mob = EntityType.f_20497_.m_20615_(level);
        level.m_7967_(mob);
        mob.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        CommandSourceStack op = TestGame.source(player, 2, messages);
        // The mob is addressed by its UUID string, and the slot name is appended on each call.
        String target = "nightcube_lantern mark " + mob.m_20148_() + " ";

        // execute returns the command's result, 1 here for the one marked head slot.
        assertEquals(1, commands.execute(target + "head", op));
        assertTrue(IllusionLanternContent.hasLanternArmorTag(mob.m_6844_(EquipmentSlot.HEAD)));

        // An empty slot, an unknown slot name and a player (no mob) mark nothing.
        assertEquals(0, commands.execute(target + "chest", op));
        assertEquals(0, commands.execute(target + "helmet", op));
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        // Targets the player by name while the player wears a head item. The 0 therefore comes
        // from the target not being a mob, not from an empty slot.
        assertEquals(0, commands.execute("nightcube_lantern mark Warden head", op));
        assertFalse(IllusionLanternContent.hasLanternArmorTag(player.m_6844_(EquipmentSlot.HEAD)));
    }
}

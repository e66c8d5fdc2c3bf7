/*
 * Runs only under the enigmatic tag. A player with the jade amulet in inventory slot 4 is killed
 * by a large hit. Enigmatic Legacy's postmortal possessions entry for that player must then name
 * the Enigmatic Amulet item.
 */
package com.renvivel.goeticlegacy.event.common.enigmaticlegacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aizistral.enigmaticlegacy.handlers.EnigmaticEventHandler;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** With Enigmatic Legacy installed, a player dying with the jade amulet gets its Enigmatic Amulet back as its vessel does. */
@Tag("enigmatic")
class EnigmaticAmuletVesselHandlerTest {
    @Test
    void aPlayerDyingWithTheJadeAmuletIsOwedTheEnigmaticAmulet() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Vessel");
        player.m_150109_().m_6836_(4, new ItemStack(ModItems.ENIGMATIC_AMULET_JADE.get()));

        // 1000 damage kills a fresh player outright, so the death handlers run. hurt returns true
        // when the hit lands.
        assertTrue(player.hurt(level.m_269111_().m_269425_(), 1000.0F));

        assertEquals(new ResourceLocation("enigmaticlegacy", "enigmatic_amulet"),
                ForgeRegistries.ITEMS.getKey(EnigmaticEventHandler.POSTMORTAL_POSESSIONS.get(player)));
    }
}

/*
 * Drives a kill from the client as a player would. A zombie with almost no health stands 1.5
 * blocks along Z from the player, and the attack key is clicked on it. After one server tick, the
 * client level must hold an experience orb near the player, and a frame is then rendered with the
 * orb in it.
 */
package com.renvivel.goeticlegacy.client;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.EntityHitResult;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

// First in its test JVM: the client starts as in the game, before any server.
@Order(1)
class ClientStartTest {

    @Test
    void theExperienceOrbsAKillDropsAreDrawnInTheNextFrame() {
        Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        TestGame.player(level, "Slayer").m_7678_(0.5, 64, 0.5, 0.0F, 0.0F);
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(0.5, 64, 2.0);
        zombie.m_21153_(0.1F); // a blow of the bare hand kills it
        level.m_7967_(zombie);
        LocalPlayer local = TestGame.localPlayer("Slayer");
        // Any open screen is closed so the attack key reaches the world.
        minecraft.m_91152_(null);

        // The hit entity is looked up by id in the local player's own level, so the click targets
        // the client's copy of the zombie.
        TestGame.withClient(() -> TestGame.click(minecraft.f_91066_.f_92096_,
                new EntityHitResult(local.m_9236_().m_6815_(zombie.m_19879_()))));
        TestGame.withClient(() -> TestGame.tick(level, 1));
        // The orbs are searched for in the client level, within the local player's box grown by 8
        // blocks.
        assertFalse(minecraft.f_91073_.m_6443_(ExperienceOrb.class, local.m_20191_().m_82400_(8), o -> true).isEmpty());
        // The frame only has to draw without throwing now that the orbs exist.
        TestGame.renderLevel(0.0F);
    }
}

package com.renvivel.goeticlegacy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.lang.reflect.Field;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class NightCubeCurioRendererTest {
    private static long drawn() throws ReflectiveOperationException {
        Field count = NightCubeCurioRenderer.class.getDeclaredField("drawCount");
        count.setAccessible(true);
        return count.getLong(null);
    }

    @Test
    void aWornNightCubeOrbitsItsWearerInSightOfTheCamera() throws ReflectiveOperationException {
        TestGame.clientSetup();
        TestGame.clientSubscriber(NightCubeCurioRenderer.class);
        LocalPlayer viewer = TestGame.localPlayer("Client Stargazer");
        ClientLevel level = (ClientLevel) viewer.m_9236_();
        viewer.m_7678_(0.5, 64, 0.5, 0.0F, 0.0F);
        // Another player six blocks ahead of the camera (it looks along +z) wears the cube.
        LocalPlayer wearer = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Client Wearer"));
        wearer.m_7678_(0.5, 64, 6.5, 0.0F, 0.0F);
        level.addEntity(wearer);
        TestGame.equipCurio(wearer, "goeticlegacy", new ItemStack(ModItems.NIGHT_CUBE.get()));

        TestGame.clientTick();
        long before = drawn();
        TestGame.renderLevel(0.0F);
        assertEquals(before + 1, drawn(), "the cube passes the frame's cull frustum and is drawn");
    }
}

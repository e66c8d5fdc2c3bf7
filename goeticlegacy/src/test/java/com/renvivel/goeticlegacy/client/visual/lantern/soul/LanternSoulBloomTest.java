package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.LanternDeaths;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.lang.reflect.Field;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The soul lantern's bloom in the world, as a frame of the watching client draws it. */
class LanternSoulBloomTest {
    private static Object bloom(String field) throws ReflectiveOperationException {
        Field state = LanternSoulBloom.class.getDeclaredField(field);
        state.setAccessible(true);
        return state.get(null);
    }

    @Test
    void aFrameWithASoulLanternsGhostInTheWorldCompositesItsBloom() throws ReflectiveOperationException {
        TestGame.clientSetup();
        TestGame.registerShaders();
        ServerLevel level = TestGame.level();
        ServerPlayer bearer = TestGame.player(level, "Soul Bearer");
        bearer.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DARK_ALLOY_LANTERN.get()));
        TestGame.player(level, "Soul Watcher");
        TestGame.localPlayer("Soul Watcher");
        LivingEntity wither = EntityType.f_20496_.m_20615_(level);
        level.m_7967_(wither);
        // The bearer's kill captures the wither's soul: its client-bound capture reaches the watcher.
        TestGame.withClient(() -> {
            LanternDeaths.kill(bearer, wither);
            TestGame.tick(level, 1);
        });
        // The wither's body as the capture of its render gives it (one quad; nothing in the build calls that capture).
        float[] quad = new float[48];
        float[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int corner = 0; corner < 4; corner++) {
            System.arraycopy(new float[]{corners[corner][0], corners[corner][1], 0, 1, 1, 1, 1, corners[corner][0],
                    corners[corner][1], 0, 0, 1}, 0, quad, corner * 12, 12);
        }
        LanternSoulGhostMeshes.accept(wither.m_20148_(), List.of(new LanternSoulGhostMeshes.Part(
                new ResourceLocation("textures/entity/wither/wither.png"), quad)), new ResourceLocation("wither"), 0.0F, 0.0);
        // A tick of the watcher's client later, the capture is under way.
        TestGame.clientTick();
        TestGame.renderLevel(0.5F);
        assertNotNull(bloom("mask"), "the ghost was drawn into the bloom's mask");
        assertFalse((Boolean) bloom("failed"));
        assertFalse((Boolean) bloom("pending"), "the world's bloom was composited after the particles");
    }
}

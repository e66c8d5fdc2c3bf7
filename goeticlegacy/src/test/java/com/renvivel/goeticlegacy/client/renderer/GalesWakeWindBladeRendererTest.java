/*
 * Drives the Gale's Wake item through real client input and checks that the wind blade it sends
 * reaches the client and is drawn. The caster holds the item in his main hand and is also the
 * local player, under the same name. The window is marked active for the key presses and set back
 * in finally, so later tests do not inherit an active window. The test presses and releases the
 * use key, runs ten server ticks, looks for blade entities in the client level, then renders one
 * frame and looks up the blade's texture.
 */
package com.renvivel.goeticlegacy.client.renderer;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeWindBladeEntity;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GalesWakeWindBladeRendererTest {
    @Test
    void theWindBladeTheUseKeySendsIsDrawnByTheFirstPersonRig() {
        Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer caster = TestGame.player(level, "Wind Caster");
        caster.m_6034_(0.5, 64, 0.5);
        caster.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GALES_WAKE.get()));
        TestGame.localPlayer("Wind Caster");
        minecraft.m_91152_(null);
        minecraft.windowActive = true;
        try {
            // Aimed at the sky, with a tick to see it, so the use key is not a click on a block.
            TestGame.lookAt(new Vec3(0.5, 70, 20.5));
            TestGame.clientTick();
            TestGame.press(minecraft.f_91066_.f_92095_, true);
            TestGame.press(minecraft.f_91066_.f_92095_, false);
            // The ten ticks run within the client context, so the blade spawned by the use key has
            // been sent to the client before the test looks for it.
            TestGame.withClient(() -> TestGame.tick(level, 10));
            // The box spans x from -16 to 16, y from 48 to 80 and z from -16 to 32. It surrounds
            // the caster at (0.5, 64, 0.5) and reaches farther along +z, toward the point he was
            // aimed at.
            assertNotNull(minecraft.f_91073_.m_6443_(GalesWakeWindBladeEntity.class, new AABB(-16, 48, -16, 16, 80, 32),
                    blade -> true).stream().findFirst().orElse(null), "the wind blade came to his client");
            TestGame.renderLevel(0.0F);
            ResourceLocation blade = new ResourceLocation("goeticlegacy", "textures/visual/vfx/slash_wind_core.png");
            assertNotNull(minecraft.m_91097_().m_174786_(blade, null), "the frame drew the blade's ribbon");
        } finally {
            minecraft.windowActive = false;
        }
    }
}

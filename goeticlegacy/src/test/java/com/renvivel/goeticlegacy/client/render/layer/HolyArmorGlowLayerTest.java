/*
 * Checks that an armor stand wearing the Holy chestplate is drawn with the mod's glow armor render
 * type. The watcher on the server and the local client player share one name. The stand is four
 * blocks along z from him. One server tick runs inside the client context, and the render types
 * gathered for one frame must include the glow type built for the Holy armor layer texture.
 */
package com.renvivel.goeticlegacy.client.render.layer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class HolyArmorGlowLayerTest {
    @Test
    void anArmorStandWearingHolyArmorIsDrawnWithItsGlow() {
        TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer watcher = TestGame.player(level, "Stand Watcher");
        watcher.m_6034_(0.5, 64, 0.5);
        TestGame.localPlayer("Stand Watcher");
        ArmorStand stand = new ArmorStand(level, 0.5, 64, 4.5);
        stand.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.HOLY_CHESTPLATE.get()));
        level.m_7967_(stand);
        TestGame.withClient(() -> TestGame.tick(level, 1));
        // The check uses contains, which compares by equality, so glowArmor must return an equal
        // type for an equal texture location.
        assertTrue(TestGame.renderLevelTypes(0.0F).contains(ModRenderTypes.glowArmor(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/armor/holy_armor_layer.png"))),
                "the frame drew the stand's Holy armor glow");
    }
}

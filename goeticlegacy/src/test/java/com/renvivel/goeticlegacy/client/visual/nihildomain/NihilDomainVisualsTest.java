package com.renvivel.goeticlegacy.client.visual.nihildomain;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A Nihil domain as its wearer's client sees it: motes in the domain, drawn flickering, gone at their lifetime. */
class NihilDomainVisualsTest {
    /** Offset of a vertex's alpha in the particle format: position (12), UV (8), then RGBA. */
    private static final int ALPHA = 23;

    @Test
    void theDomainsMotesAreDrawnFlickeringAndEndWithinTheirLifetime() {
        Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer wearer = TestGame.player(level, "Domain Client");
        wearer.m_6034_(0.5, 64, 0.5);
        TestGame.localPlayer("Domain Client");
        wearer.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.NIHIL_HELMET.get()));
        wearer.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.NIHIL_CHESTPLATE.get()));
        wearer.m_8061_(EquipmentSlot.LEGS, new ItemStack(ModItems.NIHIL_LEGGINGS.get()));
        wearer.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.NIHIL_BOOTS.get()));
        wearer.m_21153_(12.0F);
        double chance = Config.ITEMS.nihilDomain.armorTriggerChance.get();
        double evasion = Config.ITEMS.nihilArmor.evasionChancePerPiece.get();
        Config.ITEMS.nihilDomain.armorTriggerChance.set(1.0);
        Config.ITEMS.nihilArmor.evasionChancePerPiece.set(0.0);
        try {
            TestGame.withClient(() -> wearer.m_6469_(level.m_269111_().m_269425_(), 2.0F));
        } finally {
            Config.ITEMS.nihilDomain.armorTriggerChance.set(chance);
            Config.ITEMS.nihilArmor.evasionChancePerPiece.set(evasion);
        }

        TestGame.renderLevel(0.0F);
        VertexBuffer drawn = DefaultVertexFormat.PARTICLE.getImmediateDrawVertexBuffer();
        Set<Integer> alphas = new HashSet<>();
        for (int tick = 1; tick <= 20; tick++) {
            TestGame.clientTick();
            TestGame.renderLevel(0.0F);
            for (int vertex = 0; vertex < drawn.vertexCount(); vertex++) {
                alphas.add(drawn.vertices().get(vertex * DefaultVertexFormat.PARTICLE.m_86020_() + ALPHA) & 0xFF);
            }
        }
        assertTrue(minecraft.f_91061_.getParticles().size() > 0, "the open domain sheds motes");
        assertTrue(drawn.vertexCount() > 0, "the motes in view are drawn");
        assertTrue(alphas.contains((int) (0.38F * 255.0F)) && alphas.contains((int) (0.9F * 255.0F)),
                "ticked motes flicker between 0.38 and 0.9 alpha: " + alphas);

        // 200 server ticks on, whose clock the server's sync gives the client, the client drops the domain 15
        // ticks after its 80 (a last mote may come on the tick it is dropped); motes already out end within their 18 ticks.
        TestGame.withClient(() -> TestGame.tick(level, 200));
        for (int tick = 0; tick <= 18; tick++) {
            TestGame.clientTick();
        }
        assertTrue(minecraft.f_91061_.getParticles().isEmpty());
    }
}

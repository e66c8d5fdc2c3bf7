package com.renvivel.goeticlegacy.client.gui.biome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvivel.goeticlegacy.client.prefab.BlockTargetRenderer;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.player.LocalPlayer;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ClientWildBiomeStaffEventsTest {

    @Test
    void inRecordModeTheGoldenBoxFollowsTheAimWhileTheStaffIsHeldAndGoesWithIt() {
        TestGame.clientSetup();
        TestGame.clientSubscriber(ClientWildBiomeStaffEvents.class);
        LocalPlayer player = TestGame.localPlayer("Client Wild Staff");
        BlockTargetRenderer.clearGoldenBox();
        player.m_6034_(0.5, 70, 0.5);
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.WILD_BIOME_STAFF.get()));

        // The chunk ahead came from the server as plains.
        Registry<Biome> biomes = new Registry<>(Registries.f_256952_);
        ResourceKey<Biome> plainsKey = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains"));
        biomes.register(plainsKey.m_135782_(), new Biome(new BiomeSpecialEffects(0, Optional.empty(), Optional.empty())));
        Holder<Biome> plains = biomes.m_203636_(plainsKey).orElseThrow();
        for (int cx = -2; cx <= 2; cx++) {
            for (int cz = -2; cz <= 2; cz++) {
                player.m_9236_().m_6325_(cx, cz).m_183442_((x, y, z, sampler) -> plains, null);
            }
        }

        TestGame.clientTick();
        // Nothing is in reach, so the aim is ten blocks ahead of the eyes.
        BlockPos aim = BlockPos.m_274446_(player.m_20154_().m_82490_(10.0).m_82549_(player.m_20299_(1.0F)));
        assertEquals(aim, BlockTargetRenderer.getGoldenBoxPos());
        assertEquals(Component.m_237115_("biome.minecraft.plains"), BlockTargetRenderer.getBiomeDisplayName());

        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        TestGame.clientTick();
        assertNull(BlockTargetRenderer.getGoldenBoxPos());
    }
}

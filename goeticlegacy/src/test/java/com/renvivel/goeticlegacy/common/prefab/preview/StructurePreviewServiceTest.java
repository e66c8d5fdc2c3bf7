/*
 * Renders the echoes pack screen with an echo hovered and counts vertices per render type, to
 * watch the tooltip's miniature fill in. The first draw must show only the echo surface. That draw
 * also sends a preview request, answered over loopback with a chunk that holds the arch's 6 blocks
 * and is keyed like the echo. The second draw must then include the block overlay.
 */
package com.renvivel.goeticlegacy.common.prefab.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.gui.screen.echoespack.EchoesPackScreen;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItemHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketStructurePreviewChunk;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The echo tooltip's miniature: a hovered echo asks the server for the structure's blocks and draws them. */
class StructurePreviewServiceTest {
    private static final String ARCH = "common/preview_test_arch";
    private final ServerLevel level = PrefabFixture.floorLevel(2);
    private final ServerPlayer player = PrefabFixture.builder(level, "Viewer");

    @BeforeAll
    static void catalog() {
        // The arch is 3 * 2 * 1 = 6 stone blocks, the size the reply must carry.
        PrefabFixture.template(ARCH + ".nbt", PrefabFixture.slab(3, 2, 1, "minecraft:stone"));
    }

    @AfterAll
    static void removeTemplate() {
        PrefabFixture.template(ARCH + ".nbt", null);
    }

    @AfterEach
    void stopServer() {
        SimpleChannel.setLoopbackSender(() -> null);
        PrefabFixture.stop(level);
    }

    @Test
    void aHoveredEchoDrawsItsSurfaceAndThenTheBlocksTheServerSendsBack() {
        Minecraft minecraft = TestGame.clientSetup();
        // Shaders are registered so that the mod's render types can draw.
        TestGame.registerShaders();
        TestGame.localPlayer("Viewer");
        ItemStack pack = new ItemStack(ModItems.ECHOES_PACK.get());
        EchoesPackItemHandler contents = EchoesPackItemHandler.get(pack);
        contents.bindPlayer(player);
        contents.setStackInSlot(1, PrefabFixture.echo(ARCH));
        player.m_21008_(InteractionHand.MAIN_HAND, pack);
        // Packets the client sends from here on are handled as coming from this player.
        SimpleChannel.setLoopbackSender(() -> player);
        // Using the pack held in the main hand opens the screen checked below.
        TestGame.withClient(() -> player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND));
        EchoesPackScreen screen = assertInstanceOf(EchoesPackScreen.class, minecraft.f_91080_);

        // Vertices ended, by the render type they were asked for under.
        Map<RenderType, Integer> vertices = new HashMap<>();
        // A one-element array, because an anonymous class cannot reassign a local; it holds the
        // render type most recently asked for.
        RenderType[] current = new RenderType[1];
        BufferBuilder builder = new BufferBuilder(256) {
            @Override
            public void m_5752_() {
                super.m_5752_();
                // Each ended vertex is counted under the render type that was current when it was
                // written.
                vertices.merge(current[0], 1, Integer::sum);
            }
        };
        GuiGraphics graphics = new GuiGraphics(minecraft, new MultiBufferSource.BufferSource(builder, Map.of()) {
            @Override
            public VertexConsumer m_6299_(RenderType type) {
                // The type is recorded before the buffer is handed out, so the counts above know
                // which type they belong to.
                current[0] = type;
                        return super.m_6299_(type);
            }
        });
        // The mouse over the pack's first slot, where the echo is.
        int mouseX = screen.getGuiLeft() + 44 + 8;
        // Adding 8 to the slot's left and top offsets aims the mouse inside the slot rather than
        // at its edge.
        int mouseY = screen.getGuiTop() + 37 + 8;
        TestGame.withClient(() -> screen.m_88315_(graphics, mouseX, mouseY, 0.0F));
        // The surface is drawn at once, before any reply arrives.
        assertEquals(4, vertices.get(ModRenderTypes.tooltipEchoPreview()), "the tooltip's echo surface");
        assertNull(vertices.get(ModRenderTypes.tooltipTexturedVoxelOverlay()), "no blocks before the server answers");
        // The reply goes out during the first draw, so it is already on the channel at this point.
        PacketStructurePreviewChunk reply = TestGame.lastSent(ModNetwork.INSTANCE, PacketStructurePreviewChunk.class);
        // The reply's key must equal the key computed from the echo itself.
        assertEquals(StructurePreviewKey.from(PrefabFixture.echo(ARCH)).cacheKey(), reply.cacheKey());
        assertEquals(6, reply.blocks().size());

        // Drawing again after the reply is when the block overlay must appear.
        TestGame.withClient(() -> screen.m_88315_(graphics, mouseX, mouseY, 0.0F));
        assertTrue(vertices.get(ModRenderTypes.tooltipTexturedVoxelOverlay()) > 0, "the arch's blocks in the tooltip");
    }
}

package com.renvivel.goeticlegacy.common.prefab.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestStructurePreview;
import com.renvivel.goeticlegacy.network.prefab.PacketStructurePreviewChunk;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The echo tooltip's miniature: a preview request answered with the structure's blocks. */
class StructurePreviewServiceTest {
    private static final String ARCH = "common/preview_test_arch";
    private final ServerLevel level = PrefabFixture.floorLevel(2);
    private final ServerPlayer player = PrefabFixture.builder(level, "Viewer");

    @BeforeAll
    static void catalog() {
        PrefabFixture.template(ARCH + ".nbt", PrefabFixture.slab(3, 2, 1, PrefabFixture.BLOCK));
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
    void aHoveredEchoGetsItsBlocksSentBack() {
        SimpleChannel.setLoopbackSender(() -> player);
        StructurePreviewKey key = StructurePreviewKey.from(PrefabFixture.echo(ARCH));
        ModNetwork.INSTANCE.sendToServer(new PacketRequestStructurePreview(7, key, StructurePreviewQuality.THUMBNAIL));

        PacketStructurePreviewChunk reply = TestGame.lastSent(ModNetwork.INSTANCE, PacketStructurePreviewChunk.class);
        assertEquals(7, reply.requestId());
        assertEquals(key.cacheKey(), reply.cacheKey());
        assertEquals(3, reply.sizeX());
        assertEquals(2, reply.sizeY());
        assertEquals(1, reply.sizeZ());
        assertEquals(6, reply.blocks().size());
        assertFalse(reply.simplified());
    }
}

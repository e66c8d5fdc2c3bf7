package com.renvivel.goeticlegacy.common.item.lantern.soul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.GoeticLegacy;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.LanternDeaths;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import org.junit.jupiter.api.Test;

/** The lantern-soul corrections shipped as Night Cube entries in the mod's data. */
class LanternSoulCorrectionEntryTest {

    /** The mod's own data pack as a server's resource manager serves it: data/<namespace>/<path> in the mod. */
    private static ResourceManager modData() throws Exception {
        Path data = Path.of(GoeticLegacy.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("data");
        return new ResourceManager() {
            @Override
            public Optional<Resource> m_213713_(ResourceLocation id) {
                Path file = data.resolve(id.m_135827_()).resolve(id.m_135815_());
                return Files.isRegularFile(file) ? Optional.of(new Resource("mod:goeticlegacy",
                        () -> Files.newInputStream(file), () -> ResourceMetadata.EMPTY)) : Optional.empty();
            }

            @Override
            public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
                Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path namespace : namespaces.toList()) {
                        if (!Files.isDirectory(namespace.resolve(folder))) continue;
                        try (Stream<Path> files = Files.walk(namespace.resolve(folder))) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                ResourceLocation id = new ResourceLocation(namespace.getFileName().toString(),
                                        namespace.relativize(file).toString().replace('\\', '/'));
                                if (filter.test(id)) found.put(id, m_213713_(id).orElseThrow());
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return found;
            }
        };
    }

    @Test
    void capturingAGenericSoulUnlocksTheGenericCorrection() throws Exception {
        ServerLevel level = TestGame.level();
        MinecraftServer server = level.m_7654_();
        server.setResourceManager(modData());
        NightCubeServer.loadRecipes(server, new LinkedHashMap<>());
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        ServerPlayer player = TestGame.player(level, "Gatherer");
        ItemStack lantern = new ItemStack(ModItems.DARK_ALLOY_LANTERN.get());
        player.m_21008_(InteractionHand.MAIN_HAND, lantern);
        assertFalse(NightCubeEntryService.isUnlocked(player, LanternSoulKind.GENERIC.correction()));

        LanternDeaths.Skeleton victim = new LanternDeaths.Skeleton(level);
        level.m_7967_(victim);
        LanternDeaths.kill(player, victim);

        assertEquals(LanternSoulKind.GENERIC, LanternSoulData.read(lantern.m_41783_(), level.m_46467_()).orElse(null));
        assertTrue(NightCubeEntryService.isUnlocked(player, LanternSoulKind.GENERIC.correction()));
    }
}

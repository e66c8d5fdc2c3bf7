package com.renvivel.goeticlegacy.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** Once the client file is loaded, the mod holds on to it, so settings changed in game are written back to client.toml. */
class ConfigLoadHandlerTest {

    @Test
    void aClientSettingChangedInGameIsSavedToTheLoadedClientFile() throws Exception {
        TestGame.client();
        int before = ClientConfig.GEOMANCY_SCREEN_COVERAGE.get();
        int changed = before == 73 ? 74 : 73;
        try {
            ClientConfig.GEOMANCY_SCREEN_COVERAGE.set(changed);
            ClientConfig.save();
            Path file = FMLPaths.CONFIGDIR.get().resolve(ConfigFiles.CLIENT);
            assertTrue(Files.readString(file).contains("buffCoverage = " + changed), Files.readString(file));
        } finally {
            ClientConfig.GEOMANCY_SCREEN_COVERAGE.set(before);
            ClientConfig.save();
        }
    }
}

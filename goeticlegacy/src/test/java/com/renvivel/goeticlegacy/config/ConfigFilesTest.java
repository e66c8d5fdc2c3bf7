/*
 * Loads the COMMON and CLIENT configs through Forge's ConfigTracker from a JUnit temp directory,
 * so the mod's file handler sees only the files each test writes. The cases cover an edited
 * gameplay file, a legacy flat file split into the goeticlegacy/ tree with a backup, the new file
 * winning over the legacy one, a sectioned client file, and a legacy value that aborts the split.
 * After each test the game's own config directory is loaded again, so later tests read the normal
 * values.
 */
package com.renvivel.goeticlegacy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.GoeticLegacy;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gameplay files as Forge loads them through the mod's own file handler, which first migrates
 * legacy flat files into the goeticlegacy/ tree.
 */
class ConfigFilesTest {
    /**
     * JUnit provides a fresh, empty directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    ConfigFilesTest() {
        // The game must be started before ModList can find the mod's container.
        TestGame.start();
    }

    private static ModContainer mod() {
        return ModList.get().getModContainerById(GoeticLegacy.MODID).orElseThrow();
    }

    @AfterEach
    void reloadTheGameConfig() {
        // Points COMMON back at the real config directory; otherwise later tests would read values
        // left over from this test's temp files. CLIENT is restored in its own test's finally
        // block.
        ConfigTracker.loadConfigs(mod(), ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
    }

    @Test
    void aValueEditedInAGameplayFileIsWhatTheModReads() throws Exception {
        // Copies the four gameplay files, creating their subfolders first, so the temp directory
        // starts as a complete set.
        for (String file : new String[] {ConfigFiles.COMMON, ConfigFiles.ITEMS, ConfigFiles.SPELLS, ConfigFiles.ENTITIES}) {
            Path copy = dir.resolve(file);
            Files.createDirectories(copy.getParent());
            Files.copy(FMLPaths.CONFIGDIR.get().resolve(file), copy);
        }
        Path common = dir.resolve(ConfigFiles.COMMON);
        // Relies on the copied file containing starterMode = "random" exactly. If it does not,
        // replace changes nothing and the assertion below fails.
        Files.writeString(common, Files.readString(common).replace("starterMode = \"random\"", "starterMode = \"none\""));

        ConfigTracker.loadConfigs(mod(), ModConfig.Type.COMMON, dir);
        assertEquals("none", Config.read(Config.STARTER_MODE));
        assertTrue(Files.readString(common).contains("starterMode = \"none\""));
    }

    @Test
    void aLegacyFlatFileIsSplitIntoTheNewTreeAndKeptAsBackup() throws Exception {
        Path legacy = dir.resolve("goeticlegacy-common.toml");
        // Legacy files sit at the root of the config directory and use sections such as
        // [starter_config].
        Files.writeString(legacy, "[starter_config]\nstarterMode = \"all\"\n");

        ConfigTracker.loadConfigs(mod(), ModConfig.Type.COMMON, dir);
        assertEquals("all", Config.read(Config.STARTER_MODE));
        assertTrue(Files.readString(dir.resolve(ConfigFiles.COMMON)).contains("starterMode = \"all\""));
        // The legacy file stays in place, and a copy whose name starts with the legacy name plus a
        // dot goes into migration-backups.
        assertTrue(Files.exists(legacy));
        try (Stream<Path> backups = Files.list(dir.resolve("goeticlegacy/migration-backups"))) {
            assertTrue(backups.anyMatch(p -> p.getFileName().toString().startsWith("goeticlegacy-common.toml.")));
        }
    }

    @Test
    void anExplicitValueInTheNewFileWinsOverTheLegacyFile() throws Exception {
        // Both files set starterMode, and the new file's none wins over the legacy all.
        Files.writeString(dir.resolve("goeticlegacy-common.toml"), "[starter_config]\nstarterMode = \"all\"\n");
        Files.createDirectories(dir.resolve("goeticlegacy"));
        Files.writeString(dir.resolve(ConfigFiles.COMMON), "[starter_config]\nstarterMode = \"none\"\n");

        ConfigTracker.loadConfigs(mod(), ModConfig.Type.COMMON, dir);
        assertEquals("none", Config.read(Config.STARTER_MODE));
    }

    @Test
    void aSectionedLegacyClientFileLandsUnderItsSection() throws Exception {
        // A top-level bloom key in this legacy file ends up under its section of the new client
        // file.
        Files.writeString(dir.resolve("goeticlegacy-spell-visuals.toml"), "bloom = false\n");
        try {
            ConfigTracker.loadConfigs(mod(), ModConfig.Type.CLIENT, dir);
            assertFalse(SpellVisualConfig.BLOOM.get());
            assertTrue(Files.readString(dir.resolve(ConfigFiles.CLIENT)).contains("bloom = false"));
        } finally {
            // Restores CLIENT in finally, so this runs even when an assertion above fails.
            ConfigTracker.loadConfigs(mod(), ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        }
    }

    @Test
    void anInvalidLegacyValueStopsTheSplitBeforeAnyFileIsWritten() throws Exception {
        // 7.5 is a value the split rejects, so loading throws before any gameplay file is written.
        Files.writeString(dir.resolve("goeticlegacy-common.toml"), "[loot_acquisition]\nwandPowerChance = 7.5\n");

        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> ConfigTracker.loadConfigs(mod(), ModConfig.Type.COMMON, dir));
        assertTrue(failure.getMessage().startsWith("Cannot split Goetic configuration"), failure.getMessage());
        // No gameplay file may exist with content; an empty file is tolerated.
        for (var file : ConfigFiles.gameplay()) {
            assertFalse(Files.exists(dir.resolve(file.path())) && Files.size(dir.resolve(file.path())) > 0, file.path());
        }
    }
}

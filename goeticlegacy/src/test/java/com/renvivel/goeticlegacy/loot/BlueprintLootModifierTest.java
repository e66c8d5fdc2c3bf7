/*
 * Checks that the shipped blueprint_inject loot modifier adds a READY echo to a shrine urn chest
 * when a player opens it. A template whose .goeticmeta file names an advancement is held back
 * until the player has that advancement. Templates and the meta file are written into the
 * blueprints folder during a test and removed after each one, so no template carries over into
 * another test. The chest chance config is forced to 1.0 only while the chest opens and is then
 * restored.
 */
package com.renvivel.goeticlegacy.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Echoes as chest loot: the shipped goeticlegacy:blueprint_inject modifier, loaded with the server's data,
 * adds a READY echo of a catalog template to a loot chest a player opens.
 */
class BlueprintLootModifierTest {
    private static final String CACHE = "common/loot_test_cache";
    /**
     * Names relative to the blueprints folder; the same strings come back as the echo's template
     * name.
     */
    private static final String VAULT = "common/loot_test_vault";
    private final ServerLevel level = TestGame.level();
    private final ServerPlayer player = TestGame.player(level, "Looter");

    @AfterEach
    void removeTemplates() throws java.io.IOException {
        // Removes the meta file if it exists, then calls template with null content for each name,
        // whether or not the test wrote it.
        java.nio.file.Files.deleteIfExists(PrefabFixture.blueprintsDir().resolve(VAULT + ".goeticmeta"));
        PrefabFixture.template(VAULT + ".nbt", null);
        PrefabFixture.template(CACHE + ".nbt", null);
    }

    /** The echoes in a shrine urn chest the player opens from its block, with such chests set to always get one. */
    private List<ItemStack> open(BlockPos pos) {
        ChestBlockEntity chest = TestGame.lootChest(level, pos, "goeticlegacy:chests/shrine_urn");
        // The previous chance is saved here and restored in finally, so a failing use still leaves
        // the config as other tests expect it.
        double chance = Config.PREFAB_LOOT.vanillaChestChance.get();
        Config.PREFAB_LOOT.vanillaChestChance.set(1.0);
        try {
            TestGame.use(player, pos);
        } finally {
            Config.PREFAB_LOOT.vanillaChestChance.set(chance);
        }
        List<ItemStack> echoes = new ArrayList<>();
        // Checks every slot and keeps only blueprint stacks, so other loot from the table is not
        // counted.
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            if (chest.m_8020_(slot).m_150930_(ModItems.PREFAB_BLUEPRINT.get())) echoes.add(chest.m_8020_(slot));
        }
        return echoes;
    }

    @Test
    void aChestOpenedByAPlayerGetsAReadyEcho() {
        TestGame.loadModData(level.m_7654_());
        // Written with no meta file, so no advancement locks this template.
        PrefabFixture.template(CACHE + ".nbt", PrefabFixture.slab(2, 1, 2, PrefabFixture.BLOCK));
        List<ItemStack> loot = open(new BlockPos(1, 1, 0));
        assertEquals(1, loot.size(), "a template that names no advancement drops");
        assertEquals(PrefabBlueprintItem.BlueprintState.READY, PrefabBlueprintItem.getState(loot.get(0)));
        assertEquals(CACHE, PrefabBlueprintItem.getTemplateName(loot.get(0)));
    }

    @Test
    void aTemplateLockedByAnAdvancementDropsOnlyOnceThePlayerHasIt() throws java.io.IOException {
        ResourceLocation key = new ResourceLocation("goeticlegacy", "sage_defeated");
        java.nio.file.Files.createDirectories(PrefabFixture.blueprintsDir().resolve("common"));
        // The meta file is JSON that names the advancement id, e.g. {"advancement":
        // "goeticlegacy:sage_defeated"}.
        java.nio.file.Files.writeString(PrefabFixture.blueprintsDir().resolve(VAULT + ".goeticmeta"),
                "{\"advancement\": \"" + key + "\"}");
        PrefabFixture.template(VAULT + ".nbt", PrefabFixture.slab(2, 1, 2, PrefabFixture.BLOCK));
        // Looked up on the server with the same key, so it can be given to the player after the
        // first, locked opening.
        Advancement advancement = level.m_7654_().m_129889_().m_136041_(key);

        assertTrue(open(new BlockPos(1, 1, 0)).isEmpty(), "locked until the advancement is done");
        player.m_8960_().m_135988_(advancement, "defeated");
        // The second opening uses another position, so the check runs on a fresh chest after the
        // advancement is given.
        List<ItemStack> loot = open(new BlockPos(-1, 1, 0));
        assertEquals(1, loot.size());
        assertEquals(VAULT, PrefabBlueprintItem.getTemplateName(loot.get(0)));
    }
}

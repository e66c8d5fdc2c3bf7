package com.renvivel.goeticlegacy.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.advancements.Advancement;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Echoes as chest loot: the shipped goeticlegacy:blueprint_inject modifier adds a READY echo of a catalog template. */
class BlueprintLootModifierTest {
    private static final String CACHE = "common/loot_test_cache";
    private static final String VAULT = "common/loot_test_vault";
    private final ServerLevel level = TestGame.level();
    private final ServerPlayer player = TestGame.player(level, "Looter");

    @AfterEach
    void removeTemplates() throws java.io.IOException {
        java.nio.file.Files.deleteIfExists(PrefabFixture.blueprintsDir().resolve(VAULT + ".goeticmeta"));
        PrefabFixture.template(VAULT + ".nbt", null);
        PrefabFixture.template(CACHE + ".nbt", null);
    }

    /** The modifier's loot for a table, with vanilla chests set to always get an echo. */
    private List<ItemStack> open(IGlobalLootModifier modifier, String table) {
        double chance = Config.PREFAB_LOOT.vanillaChestChance.get();
        Config.PREFAB_LOOT.vanillaChestChance.set(1.0);
        try {
            return modifier.apply(new ObjectArrayList<>(), opened(table));
        } finally {
            Config.PREFAB_LOOT.vanillaChestChance.set(chance);
        }
    }

    /** The shipped modifier, decoded by the codec its type names (conditions left out: the stand-in host reads none). */
    private static IGlobalLootModifier shipped() {
        JsonObject data;
        try (var in = BlueprintLootModifierTest.class.getResourceAsStream("/data/goeticlegacy/loot_modifiers/blueprint_inject.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        data.add("conditions", new JsonArray());
        Codec<?> codec = (Codec<?>) RegistryManager.get(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)
                .getValue(new ResourceLocation(data.get("type").getAsString()));
        return (IGlobalLootModifier) codec.parse(JsonOps.INSTANCE, (JsonElement) data).getOrThrow(false, AssertionError::new);
    }

    /** A chest opened by the player (the player is the loot context's entity, as when a player opens a loot chest). */
    private LootContext opened(String table) {
        LootParams params = new LootParams.Builder(level).m_287286_(LootContextParams.f_81460_, new Vec3(0, 64, 0))
                .m_287286_(LootContextParams.f_81455_, player).m_287235_(LootContextParamSets.f_81411_);
        return new LootContext(params, RandomSource.m_216335_(3L), new ResourceLocation(table));
    }

    @Test
    void aChestOpenedByAPlayerGetsAReadyEchoAndOtherTablesNone() {
        PrefabFixture.template(CACHE + ".nbt", PrefabFixture.slab(2, 1, 2, PrefabFixture.BLOCK));
        IGlobalLootModifier modifier = shipped();
        List<ItemStack> loot = open(modifier, "minecraft:chests/simple_dungeon");
        assertEquals(1, loot.size(), "a template that names no advancement drops");
        assertTrue(loot.get(0).m_150930_(ModItems.PREFAB_BLUEPRINT.get()));
        assertEquals(PrefabBlueprintItem.BlueprintState.READY, PrefabBlueprintItem.getState(loot.get(0)));
        assertEquals(CACHE, PrefabBlueprintItem.getTemplateName(loot.get(0)));

        assertTrue(open(modifier, "minecraft:entities/zombie").isEmpty(), "only chest tables get echoes");
    }

    @Test
    void aTemplateLockedByAnAdvancementDropsOnlyOnceThePlayerHasIt() throws java.io.IOException {
        ResourceLocation key = new ResourceLocation("goeticlegacy", "sage_defeated");
        TestGame.loadModData(level.m_7654_());
        Advancement advancement = level.m_7654_().m_129889_().m_136041_(key);
        java.nio.file.Files.createDirectories(PrefabFixture.blueprintsDir().resolve("common"));
        java.nio.file.Files.writeString(PrefabFixture.blueprintsDir().resolve(VAULT + ".goeticmeta"),
                "{\"advancement\": \"" + key + "\"}");
        PrefabFixture.template(VAULT + ".nbt", PrefabFixture.slab(2, 1, 2, PrefabFixture.BLOCK));
        IGlobalLootModifier modifier = shipped();

        assertTrue(open(modifier, "minecraft:chests/simple_dungeon").isEmpty(), "locked until the advancement is done");
        player.m_8960_().m_135988_(advancement, "defeated");
        List<ItemStack> loot = open(modifier, "minecraft:chests/simple_dungeon");
        assertEquals(1, loot.size());
        assertEquals(VAULT, PrefabBlueprintItem.getTemplateName(loot.get(0)));
    }
}

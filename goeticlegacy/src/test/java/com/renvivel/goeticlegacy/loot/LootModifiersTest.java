/*
 * Tests the mod's global loot modifiers and loot conditions. modifier() decodes each modifier
 * listed in forge's global_loot_modifiers.json through the codec its "type" names. Some tests use
 * full game paths, such as a player opening a loot chest or killing a minister, after
 * TestGame.loadModData. Others call apply directly on a chest context from chest(), or call test
 * on a condition. with() sets one config value for the length of a body and restores it even on
 * failure; nesting with() calls sets several. Chances of 1.0 and 0.0 make each drop certain or
 * impossible, so the results are fixed.
 */
package com.renvivel.goeticlegacy.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModEnchantments;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.StreamSupport;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryManager;
import org.junit.jupiter.api.Test;

/** The mod's global loot modifiers as its data files declare them, and its loot conditions. */
class LootModifiersTest {
    private final ServerLevel level = TestGame.level();

    private static JsonObject json(String path) {
        try (var in = LootModifiersTest.class.getResourceAsStream(path)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            // Rethrown unchecked, so that json can be called from static helpers and loops with no
            // throws clause.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Decodes a shipped modifier, with its conditions, by the codec its type names. */
    private static IGlobalLootModifier modifier(String name) {
        JsonObject data = json("/data/goeticlegacy/loot_modifiers/" + name + ".json");
        Codec<?> codec = (Codec<?>) RegistryManager.get(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)
                .getValue(new ResourceLocation(data.get("type").getAsString()));
        // Fails with the modifier's name when its type has no registered serializer, instead of
        // failing later inside parse.
        assertNotNull(codec, name);
        // The modifier's name prefixes each decode error, so a failing file in the loop can be
        // identified.
        return (IGlobalLootModifier) codec.parse(JsonOps.INSTANCE, (JsonElement) data)
                .getOrThrow(false, message -> { throw new AssertionError(name + ": " + message); });
    }

    private LootContext chest(String table, double y) {
        LootParams params = new LootParams.Builder(level).m_287286_(LootContextParams.f_81460_, new Vec3(0, y, 0))
                .m_287235_(LootContextParamSets.f_81411_);
        // Fixed seed 7. The y value sets the height of the Vec3 parameter, which the geomancy
        // depth condition below reads.
        return new LootContext(params, RandomSource.m_216335_(7L), new ResourceLocation(table));
    }

    /**
     * For example, with(x, 1.0, body) makes x read 1.0 inside body and its old value afterwards,
     * whether or not body throws.
     */
    private static <T> void with(ForgeConfigSpec.ConfigValue<T> value, T setting, Runnable body) {
        T original = value.get();
        value.set(setting);
        try {
            body.run();
        } finally {
            value.set(original);
        }
    }

    /** How many of the item the chest holds. */
    private static int count(Container chest, Item item) {
        int count = 0;
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            // Adds the stack sizes of every slot holding the item; two stacks of 3 give 6.
            if (chest.m_8020_(slot).m_150930_(item)) count += chest.m_8020_(slot).m_41613_();
        }
        return count;
    }

    @Test
    void everyShippedModifierDecodesAndAShrineUrnChestOpenedByAPlayerHoldsItsItem() {
        for (JsonElement entry : json("/data/forge/loot_modifiers/global_loot_modifiers.json").getAsJsonArray("entries")) {
            // Each entry is a resource location. Its m_135815_ value is used as the file name
            // under data/goeticlegacy/loot_modifiers, so every listed modifier must decode.
            modifier(new ResourceLocation(entry.getAsString()).m_135815_());
        }
        // Loads the mod's data into the server, so that opening a chest or killing an entity runs
        // the real loaded modifiers.
        TestGame.loadModData(level.m_7654_());
        ServerPlayer player = TestGame.player(level, "Urn Looter");
        ChestBlockEntity urn = TestGame.lootChest(level, new BlockPos(1, 1, 0), "goeticlegacy:chests/shrine_urn");
        // A second chest with the same table, used for the zero-chance case.
        ChestBlockEntity empty = TestGame.lootChest(level, new BlockPos(-1, 1, 0), "goeticlegacy:chests/shrine_urn");
        with(Config.LOOT_ACQUISITION.windUmbrellaChance, 1.0, () -> TestGame.use(player, urn.m_58899_()));
        // Confirms that the menu opened is the urn's own container, so the counts below read the
        // chest that was just filled.
        assertSame(urn, ((ChestMenu) player.f_36096_).getContainer(), "the chest's own menu is open");
        assertEquals(1, count(urn, ModItems.WIND_UMBRELLA.get()));
        // With the chance at zero, the same table must yield no umbrella.
        with(Config.LOOT_ACQUISITION.windUmbrellaChance, 0.0, () -> TestGame.use(player, empty.m_58899_()));
        assertEquals(0, count(empty, ModItems.WIND_UMBRELLA.get()));
    }

    @Test
    void aSimpleDungeonChestOpenedByAPlayerGetsAGoldenBook() {
        TestGame.loadModData(level.m_7654_());
        ServerPlayer player = TestGame.player(level, "Dungeon Looter");
        ChestBlockEntity dungeon = TestGame.lootChest(level, new BlockPos(1, 1, 0), "minecraft:chests/simple_dungeon");
        with(Config.LOOT_ACQUISITION.goldenBookChance, 1.0, () -> TestGame.use(player, dungeon.m_58899_()));
        // The golden book chance of 1.0 must put exactly one GOLDEN_LIBRARY item in the dungeon
        // chest.
        assertEquals(1, count(dungeon, ModItems.GOLDEN_LIBRARY.get()));
    }

    @Test
    void aMinisterKilledByAPlayerDropsIllWillFromTheLoadedModifiers() {
        TestGame.loadModData(level.m_7654_());
        ServerPlayer player = TestGame.player(level, "Slayer");
        Entity minister = ModEntityType.MINISTER.get().m_20615_(level);
        level.m_7967_(minister);
        // The damage source is built from the player, so the kill counts as a player kill for the
        // loaded modifiers.
        with(Config.LOOT_ACQUISITION.illWillChance, 1.0, () -> minister.hurt(level.m_269111_().m_269075_(player), 1000.0F));
        // Scans every entity in the level for a dropped item entity holding the GODFATHER_BOOK.
        assertTrue(StreamSupport.stream(level.m_8583_().spliterator(), false).anyMatch(entity ->
                entity instanceof ItemEntity drop && drop.m_32055_().m_150930_(ModItems.GODFATHER_BOOK.get())));
    }

    @Test
    void configuredWandPowerBooksTakeTheirLevelFromTheWeights() {
        IGlobalLootModifier books = modifier("wand_power_book");
        with(Config.LOOT_ACQUISITION.wandPowerChance, 1.0, () -> {
            with(Config.LOOT_ACQUISITION.wandWeightI, 0, () -> with(Config.LOOT_ACQUISITION.wandWeightII, 0, () -> {
                with(Config.LOOT_ACQUISITION.wandWeightIII, 4, () -> {
                    List<ItemStack> loot = books.apply(new ObjectArrayList<>(), chest("minecraft:chests/ancient_city", 0));
                    assertEquals(3, EnchantmentHelper.m_44831_(loot.get(0)).get(ModEnchantments.WAND_POWER.get()));
                });
                // All weights at zero turn the drop off.
                with(Config.LOOT_ACQUISITION.wandWeightIII, 0, () -> assertTrue(
                        books.apply(new ObjectArrayList<>(), chest("minecraft:chests/ancient_city", 0)).isEmpty()));
            }));
        });
    }

    @Test
    void galeChargesComeInTheConfiguredRangeEvenWhenItIsSwapped() {
        IGlobalLootModifier charges = modifier("shrine_urn_gale_charge");
        with(Config.LOOT_ACQUISITION.galeChargeChance, 1.0, () -> with(Config.LOOT_ACQUISITION.galeChargeMinCount, 6,
                () -> with(Config.LOOT_ACQUISITION.galeChargeMaxCount, 6, () -> {
                    // Minimum and maximum are both 6, so the stack must be exactly 6.
                    assertEquals(6, charges.apply(new ObjectArrayList<>(), chest("goeticlegacy:chests/shrine_urn", 40)).get(0).m_41613_());
                    // A minimum of 9 above the maximum of 6 is the swapped case: every count must
                    // still fall within 6 to 9.
                    with(Config.LOOT_ACQUISITION.galeChargeMinCount, 9, () -> {
                        for (int i = 0; i < 20; i++) {
                            int count = charges.apply(new ObjectArrayList<>(), chest("goeticlegacy:chests/shrine_urn", 40)).get(0).m_41613_();
                            assertTrue(count >= 6 && count <= 9, String.valueOf(count));
                        }
                    });
                })));
    }

    @Test
    void chestConditionsNeedAChestTableAndTheGeomancyOneADepth() {
        // Loads an empty table with the chest parameter set under this id. The condition must
        // still reject it, so being a loaded chest-type table is not enough to pass.
        level.m_7654_().m_278653_().put(LootDataType.f_278413_, new ResourceLocation("minecraft:chests/jungle_temple_dispenser"),
                new LootTable(LootContextParamSets.f_81411_, List.of()));
        VanillaChestTableCondition vanilla = new VanillaChestTableCondition();
        assertTrue(vanilla.test(chest("minecraft:chests/simple_dungeon", 0)));
        assertFalse(vanilla.test(chest("minecraft:chests/jungle_temple_dispenser", 0)));
        assertFalse(vanilla.test(chest("minecraft:chests/not_loaded", 0)));
        // A table in the mod's own namespace is rejected even though it is a chest table.
        assertFalse(vanilla.test(chest("goeticlegacy:chests/shrine_urn", 0)));

        GeomancyChestCondition geomancy = new GeomancyChestCondition();
        // The bound is exclusive. If it were 0, y = -1 would pass and y = 0 would fail.
        int below = Config.read(Config.LOOT_ACQUISITION.geomancyMaxYExclusive);
        assertTrue(geomancy.test(chest("minecraft:chests/simple_dungeon", below - 1)));
        assertFalse(geomancy.test(chest("minecraft:chests/simple_dungeon", below)));
        // Depth alone is not enough: the table must also pass the chest table check.
        assertFalse(geomancy.test(chest("minecraft:chests/not_loaded", below - 1)));
    }

    @Test
    void theConfiguredChanceConditionFollowsItsRule() {
        // Built through the serializer from the JSON rule name, with null as the second argument.
        // The table named "x" need not exist, because only the configured chance decides.
        ConfiguredLootChanceCondition condition = new ConfiguredLootChanceCondition.Serializer().m_7561_(
                JsonParser.parseString("{\"rule\":\"nihil_apple\"}").getAsJsonObject(), null);
        with(Config.LOOT_ACQUISITION.nihilAppleChance, 0.0, () -> assertFalse(condition.test(chest("minecraft:chests/x", 0))));
        with(Config.LOOT_ACQUISITION.nihilAppleChance, 1.0, () -> assertTrue(condition.test(chest("minecraft:chests/x", 0))));
    }
}

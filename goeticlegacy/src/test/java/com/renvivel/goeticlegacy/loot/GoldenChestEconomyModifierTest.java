/*
 * Checks that the shipped golden chest economy modifier adds golden coins once per marked chest
 * fill, and only for the table being filled. shipped() decodes the modifier from its data JSON
 * through the codec registered under the file's "type". roll() builds a chest loot context for a
 * given table. The test saves two config multipliers, then sets them. It runs three rolls inside
 * GoldenChestEconomyModifier.fill(LIBRARY, ...) and one roll outside it. It restores the saved
 * values in finally so that later tests see the config unchanged.
 */
package com.renvivel.goeticlegacy.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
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
import org.junit.jupiter.api.Test;

/**
 * Fate tokens in overworld vanilla chests: the shipped golden_chest_economy modifier adds them once per chest fill.
 * The fill is marked by the mod's loot mixins (mixin/item/GoldenScroll*Loot*), which the stand-in host does not
 * apply, so the test marks it the way they do: GoldenChestEconomyModifier.fill around the table's roll.
 */
class GoldenChestEconomyModifierTest {
    /**
     * The table the fill marks and the only one expected to receive coins.
     */
    private static final ResourceLocation LIBRARY = new ResourceLocation("minecraft", "chests/stronghold_library");

    private final ServerLevel level = TestGame.level();

    private static IGlobalLootModifier shipped() throws Exception {
        try (var in = GoldenChestEconomyModifierTest.class.getResourceAsStream("/data/goeticlegacy/loot_modifiers/golden_chest_economy.json")) {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // The "type" field holds the serializer id, so the same lookup works for whichever
            // modifier type the file declares.
            Codec<?> codec = (Codec<?>) RegistryManager.get(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)
                    .getValue(new ResourceLocation(data.get("type").getAsString()));
            // The cast binds the input to JsonElement, matching JsonOps. A decode error reaches
            // the consumer and is rethrown as an AssertionError, so the test fails with the
            // codec's message.
            return (IGlobalLootModifier) codec.parse(JsonOps.INSTANCE, (JsonElement) data)
                    .getOrThrow(false, message -> { throw new AssertionError(message); });
        }
    }

    /**
     * Every call uses seed 3, so a roll of the same table gives the same result on each run.
     */
    private LootContext roll(ResourceLocation table) {
        LootParams params = new LootParams.Builder(level).m_287286_(LootContextParams.f_81460_, Vec3.f_82478_)
                .m_287235_(LootContextParamSets.f_81411_);
        return new LootContext(params, RandomSource.m_216335_(3L), table);
    }

    @Test
    void coinsComeOncePerFilledChestAndOnlyForTheTableBeingFilled() throws Exception {
        IGlobalLootModifier economy = shipped();
        // Saved here and written back in finally, because the config values are shared by every
        // test in the process.
        double coins = Config.LOOT_ACQUISITION.goldenCoinChanceMultiplier.get();
        double dice = Config.LOOT_ACQUISITION.goldenD10ChanceMultiplier.get();
        // A tenfold multiplier makes the library's 90% coin chance certain; no die is rolled.
        Config.LOOT_ACQUISITION.goldenCoinChanceMultiplier.set(10.0);
        // With the die chance at zero, a coin stack is the only item the modifier can add, which
        // lets the check below expect exactly one stack.
        Config.LOOT_ACQUISITION.goldenD10ChanceMultiplier.set(0.0);
        try {
            List<List<ItemStack>> rolls = new java.util.ArrayList<>();
            // The order matters. The weaponsmith roll comes first, so it falls inside the fill but
            // has the wrong table. The first library roll should then consume the fill's one
            // payout, which leaves the second library roll nothing.
            GoldenChestEconomyModifier.fill(LIBRARY, () -> {
                rolls.add(economy.apply(new ObjectArrayList<>(), roll(new ResourceLocation("minecraft", "chests/village/village_weaponsmith"))));
                rolls.add(economy.apply(new ObjectArrayList<>(), roll(LIBRARY)));
                rolls.add(economy.apply(new ObjectArrayList<>(), roll(LIBRARY)));
            });
            assertTrue(rolls.get(0).isEmpty(), "another table rolled inside the fill");
            // Together with the zero die chance, a size of exactly one means the coins came as a
            // single stack.
            assertEquals(1, rolls.get(1).size());
            ItemStack tokens = rolls.get(1).get(0);
            assertTrue(tokens.m_150930_(ModItems.GOLDEN_COIN.get()));
            // The stack size must lie between 5 and 9 inclusive; the message shows the actual
            // count when it falls outside.
            assertTrue(tokens.m_41613_() >= 5 && tokens.m_41613_() <= 9, String.valueOf(tokens.m_41613_()));
            assertTrue(rolls.get(2).isEmpty(), "a second roll in the same fill");
            // With no fill active, even the marked table gets nothing.
            assertTrue(economy.apply(new ObjectArrayList<>(), roll(LIBRARY)).isEmpty(), "a roll outside any chest fill");
        } finally {
            // Restoring both values in finally keeps a failed assertion from leaking the tenfold
            // and zero settings into other tests.
            Config.LOOT_ACQUISITION.goldenCoinChanceMultiplier.set(coins);
            Config.LOOT_ACQUISITION.goldenD10ChanceMultiplier.set(dice);
        }
    }
}

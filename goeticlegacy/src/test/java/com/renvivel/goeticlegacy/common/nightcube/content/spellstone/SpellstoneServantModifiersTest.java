/*
 * Checks, for each servant-strengthening spellstone, that the strength it gives a servant lasts
 * only while the cube holding it is worn. The parameter source pairs each entry id with a factory
 * for a fitting servant. The Lost Engine gets a Stone Ministrosity; the other two get a Summoned
 * whose mob type is overridden. Each run records four attribute values before any tick and ticks
 * until they change. It then empties the last slot of the player's goeticlegacy curio handler,
 * ticks again, and expects the original four values back.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.ally.golem.StoneMinistrosity;
import com.Polarice3.Goety.init.ModMobType;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import top.theillusivec4.curios.api.CuriosApi;

/** The spellstones in the worn cube that strengthen servants: the strength goes with the cube. */
@Tag("enigmatic")
class SpellstoneServantModifiersTest {
    /**
     * Returns a factory rather than an entity, because the entity needs a level that exists only
     * once the test has started a server.
     */
    private static Function<ServerLevel, Summoned> servantOf(MobType type) {
        return level -> new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level) {
            @Override
            public MobType m_6336_() {
                return type;
            }
        };
    }

    /**
     * Each Arguments holds an entry id string and the servant factory the test applies to the
     * level.
     */
    static Stream<Arguments> stones() {
        return Stream.of(
                Arguments.of("enigmaticaddons:lost_engine", (Function<ServerLevel, Summoned>) level ->
                        new StoneMinistrosity(ModEntityType.STONE_MINISTROSITY.get(), level)),
                Arguments.of("enigmaticlegacy:ocean_stone", servantOf(MobType.f_21644_)),
                Arguments.of("enigmaticlegacy:blazing_core", servantOf(ModMobType.NETHER)));
    }

    /**
     * The four values are compared as one list. A change in any one of them satisfies
     * assertNotEquals, while assertEquals needs all four restored exactly.
     */
    private static List<Double> stats(Summoned servant) {
        return List.of(servant.m_21133_(Attributes.f_22284_), servant.m_21133_(Attributes.f_22285_),
                servant.m_21133_(Attributes.f_22278_), servant.m_21133_(Attributes.f_22281_));
    }

    @ParameterizedTest
    @MethodSource("stones")
    void aServantLosesTheStonesStrengthWhenTheCubeIsTakenOff(String id, Function<ServerLevel, Summoned> kind) {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Keeper");
        player.m_6034_(0.5, 64, 0.5);
        ResourceLocation stone = new ResourceLocation(id);
        NightCubeEntryService.unlock(player, stone);
        NightCubeServer.wearCubeWith(player, 0, stone.toString());
        Summoned servant = kind.apply(level);
        servant.setTrueOwner(player);
        servant.m_6034_(3.5, 64, 0.5);
        level.m_7967_(servant);
        // These values are read after spawning and before any tick, so they hold no stone bonus
        // yet.
        List<Double> plain = stats(servant);
        TestGame.tick(level, 20);
        assertNotEquals(plain, stats(servant), "strengthened while the stone works");

        var slot = CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler("goeticlegacy").orElseThrow();
        // Emptying the last slot of the goeticlegacy handler is how the test takes the worn cube
        // off.
        slot.getStacks().setStackInSlot(slot.getSlots() - 1, ItemStack.f_41583_);
        TestGame.tick(level, 20);
        // Double equality is exact here, with no tolerance, so the bonus must be removed
        // completely.
        assertEquals(plain, stats(servant));
    }
}

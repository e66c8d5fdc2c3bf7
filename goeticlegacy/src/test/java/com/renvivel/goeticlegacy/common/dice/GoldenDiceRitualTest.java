/*
 * Runs the shipped golden dice upgrade and wash rituals on an altar subclass that records how a
 * scale ritual ended. Each test fills pedestals with offerings and looks up a recipe by id. run()
 * checks that the altar would pick that recipe, starts it with the die and calls beforeAltarTick
 * and then consumeAdditionalIngredients once per tick. It then stops the ritual and collects what
 * lies in the altar slot or as drops nearby. The assertions cover the resulting die kind and doom,
 * the scale's end state and the offerings left on the pedestals.
 */
package com.renvivel.goeticlegacy.common.dice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.DarkAltars;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/**
 * The golden dice rituals at a Dark Altar, as the mod ships them. The player's right-click with a die starts the
 * ritual the altar picks (the die onto the altar); then, as the mod's mixin makes the altar's tick, the ritual's
 * consumeAdditionalIngredients on each tick and stopRitual when its time is up; the test does the same.
 */
class GoldenDiceRitualTest {
    private static final BlockPos ALTAR = new BlockPos(0, 65, 0);

    /** The altar as the mod's mixin mixin/goety/GoldenDiceAltarMixin makes it in the game. */
    private static final class Altar extends DarkAltars.EventAltar implements GoldenScaleView.Host {
        /**
         * The last scale view passed to finishScale; it stays null until a scale ritual finishes,
         * so terminalEnd returns null until then.
         */
        private GoldenScaleView finished;

        Altar(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        @Override
        public void goeticlegacy$finishScale(GoldenScaleView view) {
            finished = view;
        }

        @Override
        public GoldenScaleView.End goeticlegacy$terminalEnd() {
            return finished == null ? null : finished.end();
        }

        /**
         * The dice ritual releases an abandoned activation before the superclass clears the
         * ritual.
         */
        @Override
        public void clearRitual() {
            GoldenDiceRitual.releaseAbandonedActivation(this);
            super.clearRitual();
        }
    }

    private final ServerLevel level = TestGame.level();
    private final ServerPlayer player = TestGame.player(level, "Gambler");
    /**
     * Altar::new makes DarkAltars place this subclass in place of the plain EventAltar.
     */
    private final Altar altar = DarkAltars.place(level, ALTAR, Altar::new);
    private final List<PedestalBlockEntity> pedestals = new ArrayList<>();

    GoldenDiceRitualTest() {
        // Recipes are loaded once the altar exists, so each test can look up shipped rituals by
        // id.
        TestGame.loadModData(level.m_7654_());
    }

    private RitualRecipe recipe(String id) {
        // Looks the recipe up in the server's recipe manager and throws if the data did not
        // provide it.
        return (RitualRecipe) level.m_7654_().m_129894_().m_44043_(new ResourceLocation("goeticlegacy", id)).orElseThrow();
    }

    private void offer(ItemStack... stacks) {
        for (ItemStack stack : stacks) {
            // Pedestals form a row two blocks along +z; x = count - 4 puts the first at (-4, 65,
            // 2) and the tenth at (5, 65, 2).
            pedestals.add(DarkAltars.offer(level, ALTAR.m_7918_(pedestals.size() - 4, 0, 2), player, stack));
        }
    }

    /** The offerings left on the pedestals. */
    private int offered() {
        // Sums the stack size in slot 0 of every pedestal.
        return pedestals.stream().mapToInt(p -> p.itemStackHandler.orElseThrow().getStackInSlot(0).m_41613_()).sum();
    }

    private static ItemStack die(GoldenRoll.Die kind, int doom) {
        ItemStack die = GoldenDiceStacks.create(kind);
        GoldenDiceStacks.setDoom(die, doom);
        return die;
    }

    private boolean accepts(RitualRecipe recipe, ItemStack die) {
        return DarkAltars.match(level, altar, player, die) == recipe;
    }

    /** Starts the ritual with the die on the altar and runs it to its end; returns what lies at the altar afterwards. */
    private List<ItemStack> run(RitualRecipe recipe, ItemStack die, int ticks) {
        // Fails early if the altar would start a different recipe for this die.
        assertSame(recipe, DarkAltars.match(level, altar, player, die), "the ritual the altar starts");
        DarkAltars.use(level, ALTAR, player, die);
        GoldenDiceRitual ritual = (GoldenDiceRitual) recipe.getRitual();
        // Each pass is one altar tick: beforeAltarTick first, then consumeAdditionalIngredients
        // with the recipe's full duration.
        for (int tick = 0; tick < ticks; tick++) {
            GoldenDiceRitual.beforeAltarTick(altar);
            ritual.consumeAdditionalIngredients(level, ALTAR, player, List.of(), recipe.getDuration(), new ArrayList<>());
        }
        altar.stopRitual(true);
        List<ItemStack> result = new ArrayList<>();
        altar.itemStackHandler.ifPresent(h -> result.add(h.getStackInSlot(0)));
        // Item drops within two blocks of the altar count as well as the altar slot.
        for (ItemEntity drop : level.m_6443_(ItemEntity.class, new AABB(ALTAR).m_82400_(2), e -> true)) {
            result.add(drop.m_32055_());
        }
        // Empty stacks, such as a cleared slot, are dropped so the size counts only real items.
        result.removeIf(ItemStack::m_41619_);
        return result;
    }

    @Test
    void tenD4OfferingsAlwaysLiftAD4ToAD6ThatKeepsItsDoom() {
        RitualRecipe recipe = recipe("ritual/golden_dice/golden_d6");
        for (int i = 0; i < 10; i++) offer(die(GoldenRoll.Die.D4, 0));

        // GoldenScaleView.duration(10) gives the ticks the scale needs for ten offerings.
        List<ItemStack> result = run(recipe, die(GoldenRoll.Die.D4, 2), GoldenScaleView.duration(10));

        assertEquals(1, result.size());
        assertEquals(GoldenRoll.Die.D6, GoldenDiceStacks.kind(result.get(0)));
        assertEquals(2, GoldenDiceStacks.doom(result.get(0)));
        assertEquals(GoldenScaleView.End.SUCCESS, altar.goeticlegacy$terminalEnd());
        assertEquals(0, offered(), "each offering is spent");
    }

    @Test
    void aSingleCoinCannotLiftAD4AndTheDieComesBack() {
        RitualRecipe recipe = recipe("ritual/golden_dice/golden_d6");
        offer(new ItemStack(ModItems.GOLDEN_COIN.get()));

        List<ItemStack> result = run(recipe, die(GoldenRoll.Die.D4, 0), GoldenScaleView.duration(1));

        assertEquals(1, result.size());
        assertEquals(GoldenRoll.Die.D4, GoldenDiceStacks.kind(result.get(0)));
        assertEquals(GoldenScaleView.End.FAILURE, altar.goeticlegacy$terminalEnd());
        assertEquals(0, offered(), "the coin is spent all the same");
    }

    @Test
    void aSneakingWashTakesTwoCoinsPlusOnePerDoomAndHandsBackACleanDie() {
        RitualRecipe recipe = recipe("ritual/golden_wash/golden_d6");
        for (int i = 0; i < 5; i++) offer(new ItemStack(ModItems.GOLDEN_COIN.get()));
        player.m_20260_(true);

        // Zero ticks: the wash's result is read right after the ritual starts and stops, with no
        // per-tick consumption.
        List<ItemStack> result = run(recipe, die(GoldenRoll.Die.D6, 2), 0);

        // Five coins minus 2 plus 2 for the doom leaves 1.
        assertEquals(1, offered(), "2 + 2 doom coins are paid");
        assertEquals(1, result.size());
        assertEquals(GoldenRoll.Die.D6, GoldenDiceStacks.kind(result.get(0)));
        assertEquals(0, GoldenDiceStacks.doom(result.get(0)));
    }

    @Test
    void theWashNeedsSneakingEnoughCoinsAndSomeDoom() {
        RitualRecipe recipe = recipe("ritual/golden_wash/golden_d6");
        for (int i = 0; i < 3; i++) offer(new ItemStack(ModItems.GOLDEN_COIN.get()));
        // Not sneaking, a doomed die with three coins does not match the wash recipe.
        assertFalse(accepts(recipe, die(GoldenRoll.Die.D6, 1)), "standing up asks for an upgrade, not a wash");
        player.m_20260_(true);
        assertFalse(accepts(recipe, die(GoldenRoll.Die.D6, 0)), "a clean die");
        // Doom 2 costs 2 + 2 = 4 coins, one more than offered.
        assertFalse(accepts(recipe, die(GoldenRoll.Die.D6, 2)), "three coins cannot pay four");
        // Doom 1 costs 3 coins, exactly what is offered.
        assertTrue(accepts(recipe, die(GoldenRoll.Die.D6, 1)));
        // Matching alone spends no coins.
        assertEquals(3, offered());
    }
}

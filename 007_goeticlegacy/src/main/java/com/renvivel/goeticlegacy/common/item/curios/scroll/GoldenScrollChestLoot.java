package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.common.dice.GoldenRoll;
import com.renvivel.goeticlegacy.common.goldenscroll.GoldenBagItem;
import com.renvivel.goeticlegacy.common.goldenscroll.GoldenRewardDelivery;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Golden Scroll handling for freshly generated container loot: the scroll's relic die is rolled against the looter's
 * luck, a backlash may take stacks the loot table just generated (optionally leaving doom bottles in their place), and
 * bonus rounds roll the same loot table again. The rewards are packed and delivered, and the outcome is staged for the
 * player.
 */
public final class GoldenScrollChestLoot {

    private GoldenScrollChestLoot() {}

    /**
     * Slot occupancy of a container of {@code size} slots, as reported by {@code hasItem}.
     */
    public static BitSet occupied(int size, IntPredicate hasItem) {
        BitSet result = new BitSet(size);
        for (int index = 0; index < size; index++) {
            if (hasItem.test(index)) {
                result.set(index);
            }
        }
        return result;
    }

    /**
     * Slot occupancy of {@code container}, captured before the loot table writes anything, so the backlash can count
     * only what the table itself added.
     */
    public static BitSet occupied(Container container) {
        return occupied(container.getContainerSize(), index -> !container.getItem(index).isEmpty());
    }

    /**
     * Stacks a backlash removes from the newly generated ones, using the configured
     * {@code goldenBacklashSwallowFraction}.
     */
    public static int lostStacks(int generated, int severity) {
        return lostStacks(generated, severity, Config.read(Config.SCROLLS.goldenBacklashSwallowFraction));
    }

    /**
     * Stacks a backlash removes from {@code generated} stacks: none without a backlash, without generated stacks, or
     * with a non-positive or non-finite fraction; all of them for a fraction of 1 or more; otherwise the rounded-up
     * fraction, at least 1 and at most {@code generated}.
     */
    public static int lostStacks(int generated, int severity, double swallowFraction) {
        // Example: 5 generated stacks at 0.3 lose ceil(1.5) = 2, and at 0.4 lose ceil(2.0) = 2,
        // not 3. A fraction so small that the product minus the epsilon is not above 0 still takes
        // 1.
        if (generated <= 0 || severity <= 0
                || swallowFraction <= 0.0 || !Double.isFinite(swallowFraction)) {
            return 0;
        }
        if (swallowFraction >= 1.0) {
            return generated;
        }
        // Epsilon-tolerant ceiling, so an exact product is not rounded up by floating-point noise.
        return Math.min(generated, Math.max(1, (int) Math.ceil(generated * swallowFraction - 1e-9)));
    }

    /**
     * Doom bottles left in place of removed stacks; none unless {@code goldenBacklashCondenseDoomBottles} is enabled.
     */
    public static int doomBottles(int removed) {
        return doomBottles(removed, Config.read(Config.SCROLLS.goldenBacklashCondenseDoomBottles));
    }

    /** Pure form of {@link #doomBottles(int)}, with the option passed explicitly. */
    public static int doomBottles(int removed, boolean condenseEnabled) {
        if (!condenseEnabled) {
            return 0;
        }
        // One bottle per removed stack; a negative count gives none.
        return Math.max(0, removed);
    }

    /**
     * Configured form of {@link #bonusRounds(int, int, boolean, double, int, int)}.
     */
    public static int bonusRounds(GoldenRoll.Result result, boolean correctionEnabled) {
        return bonusRounds(result.value(), result.severity(), correctionEnabled);
    }

    /**
     * Reads the three scroll settings from the config on every call.
     */
    public static int bonusRounds(int value, int severity, boolean correctionEnabled) {
        return bonusRounds(value, severity, correctionEnabled,
                Config.read(Config.SCROLLS.goldenPointsToExtraRollsMultiplier),
                Config.read(Config.SCROLLS.goldenCorrectedBonusRounds),
                Config.read(Config.SCROLLS.goldenMaxEffectiveExtraRolls));
    }

    /**
     * Pure form: points count at {@code pointsMultiplier} only without a backlash (severity 0), the correction bonus
     * is added on top regardless, and the total is capped at {@code maxEffectiveRolls}. Non-finite or non-positive
     * multipliers contribute nothing.
     */
    public static int bonusRounds(int value, int severity, boolean correctionEnabled,
                                  double pointsMultiplier, int correctedBonus, int maxEffectiveRolls) {
        // A non-positive cap disables bonus rounds entirely, including the correction bonus.
        if (maxEffectiveRolls <= 0) {
            return 0;
        }
        int fromPoints = 0;
        if (severity == 0 && value > 0 && pointsMultiplier > 0.0 && Double.isFinite(pointsMultiplier)) {
            // Example: value 7 at multiplier 0.5 gives floor(3.5) = 3. The epsilon keeps an exact
            // product such as 3.0 from flooring to 2.
            fromPoints = (int) Math.floor(value * pointsMultiplier + 1e-9);
        }
        int fromCorrection = correctionEnabled ? Math.max(0, correctedBonus) : 0;
        // Sum in a wide type before capping, so large configured values cannot overflow.
        long total = (long) Math.max(0, fromPoints) + fromCorrection;
        // Example: 3 from points plus 2 from correction, capped at 4, gives 4.
        return (int) Math.min(maxEffectiveRolls, total);
    }

    /**
     * Runs after {@code table} filled {@code container}. Does nothing unless the reroll is enabled and the player wears
     * a Golden Scroll holding a relic-capable die; otherwise rolls the die, applies any backlash to the newly generated
     * stacks, rolls the bonus rounds from the same table, delivers the rewards and stages the outcome.
     */
    public static void append(LootTable table, Container container, LootParams params,
                              ServerPlayer viewer, BitSet previouslyOccupied) {
        if (table == LootTable.EMPTY || !Config.read(Config.SCROLLS.goldenChestRerollEnabled)) {
            return;
        }
        Optional<ItemEffectContext> scroll = ItemEffectQuery.curio(viewer, "goeticlegacy_scroll",
                stack -> stack.getItem() instanceof GoldenScrollItem);
        if (scroll.isEmpty()) {
            return;
        }
        ItemStack holder = scroll.get().stack();
        // die() builds a new stack from the scroll's tag, so any change to it must be written back
        // with storeDie.
        ItemStack die = GoldenScrollItem.die(holder);
        GoldenRoll.Die kind = GoldenDiceStacks.kind(die);
        // Ends here when there is no embedded die, or when its kind may not roll relics.
        if (kind == null || !kind.relicAllowed()) {
            return;
        }

        RandomSource random = params.getLevel().getRandom();
        // Read before the roll: the old doom decides doomForced and doomDelta, and is staged for
        // the player.
        int doomBefore = GoldenDiceStacks.doom(die);
        GoldenRoll.Result result = GoldenRoll.relic(kind, viewer.getAttributeValue(Attributes.LUCK), doomBefore,
                random::nextInt, random::nextDouble);

        // Persist the die's new doom; the coin keeps no doom.
        if (kind != GoldenRoll.Die.COIN) {
            GoldenDiceStacks.setDoom(die, result.remainingDoom());
            GoldenScrollItem.storeDie(holder, die);
            // Marks the inventory changed, since the scroll's tag was rewritten in place.
            viewer.getInventory().setChanged();
        }

        // A corrected scroll earns its bonus rounds and wards off the backlash.
        boolean corrected = scroll.get().correctionEnabled(GoldenScrollItem.CORRECTION);
        int bonus = bonusRounds(result, corrected);
        // Any doom already carried by a non-coin die counts as forced.
        boolean doomForced = kind != GoldenRoll.Die.COIN && doomBefore > 0;
        // Warding only applies when there was a backlash to ward off.
        boolean warded = result.severity() > 0 && corrected;
        boolean swallowed = false;
        // Where each doom bottle landed, and the stack the container actually holds there.
        List<Integer> doomBottleSlots = new ArrayList<>();
        List<ItemStack> placedBottles = new ArrayList<>();
        if (result.severity() > 0 && !warded) {
            List<Integer> generated = new ArrayList<>();
            for (int index = 0; index < container.getContainerSize(); index++) {
                // Only slots that were empty before the table ran and hold a stack now count.
                // Stacks the table put into already occupied slots are never taken.
                if (!previouslyOccupied.get(index) && !container.getItem(index).isEmpty()) {
                    generated.add(index);
                }
            }
            int remove = lostStacks(generated.size(), result.severity());
            List<Integer> clearedSlots = new ArrayList<>(remove);
            for (int i = 0; i < remove; i++) {
                // Picks without replacement. lostStacks never exceeds generated.size(), so the
                // bound stays positive while stacks remain to remove.
                int slot = generated.remove(random.nextInt(generated.size()));
                clearedSlots.add(slot);
                container.setItem(slot, ItemStack.EMPTY);
            }
            // Removed stacks may be replaced by doom bottles, placed only in the slots just cleared.
            int bottles = doomBottles(remove);
            for (int i = 0; i < Math.min(bottles, clearedSlots.size()); i++) {
                int slotIdx = clearedSlots.get(i);
                ItemStack bottle = new ItemStack(ModItems.DOOM_BOTTLE.get());
                container.setItem(slotIdx, bottle);
                doomBottleSlots.add(slotIdx);
                // The container may hold a different stack than the one passed in. Keep what it
                // stores, falling back to the new bottle if the slot reads empty.
                ItemStack stored = container.getItem(slotIdx);
                placedBottles.add(stored.isEmpty() ? bottle : stored);
            }
            swallowed = remove > 0;
            if (swallowed) {
                container.setChanged();
            }
        }

        // Always 0 for the coin, which keeps no doom.
        int doomDelta = kind == GoldenRoll.Die.COIN ? 0 : result.remainingDoom() - doomBefore;

        // Each bonus round draws the same loot table again with its own seed.
        List<ItemStack> rewards = new ArrayList<>();
        for (int extra = 0; extra < bonus; extra++) {
            // Each drop is copied, so the rewards do not share stacks with the table's output.
            for (ItemStack drop : table.getRandomItems(params, random.nextLong())) {
                rewards.add(drop.copy());
            }
        }

        // The rewards are packed under a fresh receipt, and the outcome is staged under the same one.
        int stagedDoom = kind == GoldenRoll.Die.COIN ? 0 : doomBefore;
        // A new receipt ties this bag to the staged outcome below.
        UUID receipt = UUID.randomUUID();
        GoldenRewardDelivery.deliver(viewer, container, GoldenBagItem.pack(rewards, receipt));
        GoldenRewardDelivery.get(viewer.getServer()).openings().stage(viewer, container, receipt,
                result, bonus, doomForced, swallowed,
                warded,
                doomDelta, stagedDoom, doomBottleSlots, placedBottles);
    }
}

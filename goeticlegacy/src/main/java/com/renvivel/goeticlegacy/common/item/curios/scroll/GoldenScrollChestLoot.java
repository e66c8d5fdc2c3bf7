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
import java.util.function.DoubleSupplier;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Opening a chest with a golden scroll equipped rolls the scroll's die. A clean
 * result turns its points into extra loot-table rolls (a fractional remainder
 * becomes a probabilistic tail roll), a corrected scroll adds a fixed bonus,
 * and a backlash swallows part of the newly generated chest stacks.
 * Coins never change doom.
 */
public final class GoldenScrollChestLoot {

    /** Bonus table rolls: whole rounds plus an optional fractional tail. */
    public record RollPlan(int fullRounds, double tailFraction) {
        /**
         * EPS absorbs floating residue, so a tail of about 1e-12 counts as no tail.
         */
        public boolean hasTail() {
            return tailFraction > EPS;
        }

        public boolean hasBonus() {
            return fullRounds > 0 || hasTail();
        }

        public int totalTableRolls() {
            // a fractional tail is still one real table roll
            return fullRounds + (hasTail() ? 1 : 0);
        }
    }

    private static final double EPS = 1.0e-9;

    private GoldenScrollChestLoot() {}

    /** Slot-occupancy snapshot; only stacks in slots empty here count as newly generated. */
    public static BitSet occupied(int size, IntPredicate hasItem) {
        BitSet result = new BitSet(size);
        for (int slot = 0; slot < size; slot++) if (hasItem.test(slot)) result.set(slot);
        return result;
    }

    public static BitSet occupied(Container container) {
        return occupied(container.m_6643_(), slot -> !container.m_8020_(slot).m_41619_());
    }

    /** Number of newly generated stacks the backlash destroys. Any backlash swallows at least one. */
    public static int lostStacks(int generated, int severity) {
        return lostStacks(
                generated,
                severity,
                Config.read(Config.SCROLLS.goldenBacklashSwallowFraction));
    }

    /**
     * Only whether severity is positive matters, not its size. Example: 5 generated at 0.3 gives
     * 1.5, which rounds up to 2. Subtracting EPS stops tiny excess from adding a whole stack. A
     * fraction at or above 1 swallows everything, while a non-finite or non-positive one swallows
     * nothing.
     */
    public static int lostStacks(int generated, int severity, double swallowFraction) {
        if (generated <= 0 || severity <= 0 || swallowFraction <= 0.0 || !Double.isFinite(swallowFraction)) return 0;
        if (swallowFraction >= 1.0) return generated;
        double raw = generated * swallowFraction;
        int requested = (int) Math.ceil(raw - EPS);
        return Math.min(generated, Math.max(1, requested));
    }

    /** Number of swallowed stacks replaced by doom bottles. */
    public static int doomBottles(int removed) {
        return doomBottles(removed, Config.read(Config.SCROLLS.goldenBacklashCondenseDoomBottles));
    }

    public static int doomBottles(int removed, boolean condense) {
        // A negative count yields no bottles.
        return condense ? Math.max(0, removed) : 0;
    }

    /** Bonus table rolls: success-point fractions become a probabilistic tail,
     *  the correction grants a fixed bonus, and both are capped. */
    public static RollPlan bonusRollPlan(GoldenRoll.Result result, boolean corrected) {
        return bonusRollPlan(result.value(), result.severity(), corrected);
    }

    public static RollPlan bonusRollPlan(int value, int severity, boolean corrected) {
        return bonusRollPlan(
                value,
                severity,
                corrected,
                Config.read(Config.SCROLLS.goldenPointsToExtraRollsMultiplier),
                Config.read(Config.SCROLLS.goldenCorrectedBonusRounds),
                Config.read(Config.SCROLLS.goldenMaxEffectiveExtraRolls));
    }

    /**
     * Pure bonus-table-roll computation: the positive points times the
     * configured multiplier count only for a clean result, then the fixed
     * correction bonus is added and the total is capped.
     */
    public static RollPlan bonusRollPlan(
            int value, int severity, boolean corrected, double pointsMultiplier, int correctedBonus, int maxEffectiveRolls) {
        // A non-positive cap disables every bonus, including the correction.
        if (maxEffectiveRolls <= 0) return new RollPlan(0, 0.0);

        double wholeSources = 0.0;

        // Only a clean result carries points.
        if (severity == 0 && value > 0 && pointsMultiplier > 0.0 && Double.isFinite(pointsMultiplier)) {
            wholeSources += value * pointsMultiplier;
        }
        if (corrected) wholeSources += Math.max(0, correctedBonus);

        // Example: value 3, multiplier 0.5, bonus 1 and cap 5 give 2.5, which is 2 full rounds
        // plus a 0.5 tail, or 3 table rolls. Because the sum is capped first, total table rolls
        // never exceed the cap.
        wholeSources = Math.min(maxEffectiveRolls, Math.max(0.0, wholeSources));
        if (wholeSources <= EPS) return new RollPlan(0, 0.0);

        int full = (int) Math.floor(wholeSources + EPS);
        double tail = Math.max(0.0, wholeSources - full);
        // A tail within EPS of 0 or 1 is snapped to a whole round.
        if (tail <= EPS) {
            tail = 0.0;
        } else if (tail >= 1.0 - EPS) {
            full++;
            tail = 0.0;
        }

        if (full >= maxEffectiveRolls) return new RollPlan(maxEffectiveRolls, 0.0);
        return new RollPlan(full, tail);
    }

    /** Full rounds of {@link #bonusRollPlan(GoldenRoll.Result, boolean)}. */
    public static int bonusRounds(GoldenRoll.Result result, boolean corrected) {
        return bonusRounds(result.value(), result.severity(), corrected);
    }

    public static int bonusRounds(int value, int severity, boolean corrected) {
        return bonusRounds(
                value,
                severity,
                corrected,
                Config.read(Config.SCROLLS.goldenPointsToExtraRollsMultiplier),
                Config.read(Config.SCROLLS.goldenCorrectedBonusRounds),
                Config.read(Config.SCROLLS.goldenMaxEffectiveExtraRolls));
    }

    public static int bonusRounds(
            int value, int severity, boolean corrected, double pointsMultiplier, int correctedBonus, int maxEffectiveRolls) {
        return bonusRollPlan(value, severity, corrected, pointsMultiplier, correctedBonus, maxEffectiveRolls).fullRounds();
    }

    /**
     * Keeps the expected share, rounding the fraction up with its own probability. Example: 5
     * stacks at 0.5 give 2.5, so 2 are kept, plus 1 more with probability 0.5. nextDouble is only
     * drawn when a remainder exists.
     */
    public static int tailKeepCount(int stackCount, double tailFraction, DoubleSupplier nextDouble) {
        if (stackCount <= 0 || tailFraction <= EPS || !Double.isFinite(tailFraction)) return 0;
        if (tailFraction >= 1.0 - EPS) return stackCount;

        double exact = stackCount * tailFraction;
        int count = (int) Math.floor(exact + EPS);
        double remainder = Math.max(0.0, exact - count);
        if (count < stackCount && remainder > EPS && nextDouble.getAsDouble() < remainder) {
            count++;
        }
        return Math.min(stackCount, count);
    }

    /**
     * Keeps a random, proportional subset of the stacks generated by the tail
     * roll (partial Fisher-Yates shuffle).
     */
    public static <T> List<T> selectTailStacks(
            List<T> generated, double tailFraction, IntUnaryOperator nextInt, DoubleSupplier nextDouble) {
        if (generated == null || generated.isEmpty()) return List.of();
        int keep = tailKeepCount(generated.size(), tailFraction, nextDouble);
        if (keep <= 0) return List.of();
        if (keep >= generated.size()) return new ArrayList<>(generated);

        List<T> pool = new ArrayList<>(generated);
        for (int i = 0; i < keep; i++) {
            // nextInt(n) must return a value in [0, n). Each pick comes from the not-yet-chosen
            // suffix, so no stack is taken twice, and the caller's list is never reordered.
            int pick = i + nextInt.applyAsInt(pool.size() - i);
            if (pick != i) {
                T chosen = pool.get(i);
                pool.set(i, pool.get(pick));
                pool.set(pick, chosen);
            }
        }
        return new ArrayList<>(pool.subList(0, keep));
    }

    /** Applies the scroll's roll to a freshly filled chest: backlash, bonus rewards and staged feedback. */
    public static void append(
            LootTable table,
            Container container,
            LootParams params,
            ServerPlayer player,
            BitSet previouslyOccupied) {
        // The feature is off when the config switch is off.
        if (table == LootTable.f_79105_ || !Config.read(Config.SCROLLS.goldenChestRerollEnabled)) return;
        Optional<ItemEffectContext> carrier = ItemEffectQuery.curio(
                player, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof GoldenScrollItem);
        if (carrier.isEmpty()) return;
        ItemStack scroll = carrier.get().stack();
        ItemStack die = GoldenScrollItem.die(scroll);
        GoldenRoll.Die kind = GoldenDiceStacks.kind(die);
        // With no die, or a die not allowed here, nothing rolls and doom stays untouched.
        if (kind == null || !kind.relicAllowed()) return;

        RandomSource random = params.m_287182_().m_213780_();
        // doom carried by the die before this roll
        int doomBefore = GoldenDiceStacks.doom(die);
        GoldenRoll.Result result = GoldenRoll.relic(
                kind,
                player.m_21133_(Attributes.f_22286_),
                doomBefore,
                random::m_188503_,
                random::m_188500_);
        // The die is written back into the scroll and the inventory is flagged as changed so the
        // new doom persists. Coins skip this.
        if (kind != GoldenRoll.Die.COIN) {
            // persist the new doom on the die stored in the scroll
            GoldenDiceStacks.setDoom(die, result.remainingDoom());
            GoldenScrollItem.storeDie(scroll, die);
            player.m_150109_().m_6596_();
        }

        boolean corrected = carrier.get().correctionEnabled(GoldenScrollItem.CORRECTION);
        RollPlan plan = bonusRollPlan(result, corrected);

        // Records whether the die already carried doom before this roll.
        boolean doomForced = kind != GoldenRoll.Die.COIN && doomBefore > 0;
        // a corrected scroll wards off the backlash
        boolean warded = result.severity() > 0 && corrected;

        // the backlash runs before rewards so a replaced slot takes the bottle, not a bonus stack
        boolean swallowed = false;
        // the bottles placed by the swallow, with their slots
        List<Integer> doomBottleSlots = new ArrayList<>();
        List<ItemStack> placedBottles = new ArrayList<>();
        // Only slots empty in the snapshot are candidates. Each pick is removed from the list, so
        // a slot is never cleared twice. lostStacks never exceeds the list size, and with nothing
        // generated no index is drawn.
        if (result.severity() > 0 && !warded) {
            List<Integer> generated = new ArrayList<>();
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                if (!previouslyOccupied.get(slot) && !container.m_8020_(slot).m_41619_()) {
                    generated.add(slot);
                }
            }
            int remove = lostStacks(generated.size(), result.severity());
            List<Integer> clearedSlots = new ArrayList<>(remove);
            for (int i = 0; i < remove; i++) {
                int slot = generated.remove(random.m_188503_(generated.size()));
                clearedSlots.add(slot);
                container.m_6836_(slot, ItemStack.f_41583_);
            }
            int bottles = doomBottles(remove);
            // Bottles fill the first cleared slots. The recorded stack is whatever the slot now
            // holds, or the new bottle if the slot reads empty.
            for (int i = 0; i < Math.min(bottles, clearedSlots.size()); i++) {
                int slot = clearedSlots.get(i);
                ItemStack b = new ItemStack(ModItems.DOOM_BOTTLE.get(), 1);
                container.m_6836_(slot, b);
                doomBottleSlots.add(slot);
                ItemStack inserted = container.m_8020_(slot);
                placedBottles.add(inserted.m_41619_() ? b : inserted);
            }
            if (remove > 0) {
                swallowed = true;
                container.m_6596_();
            }
        }

        // coins never change doom; otherwise report the true delta of this roll
        int doomDelta = kind == GoldenRoll.Die.COIN ? 0 : result.remainingDoom() - doomBefore;
        List<ItemStack> rewards = new ArrayList<>();
        // Every full round is a separate table roll with a fresh seed. Empty results are dropped
        // and the rest are copied.
        for (int extra = 0; extra < plan.fullRounds(); extra++) {
            for (ItemStack generated : table.m_287214_(params, random.m_188505_())) {
                if (!generated.m_41619_()) rewards.add(generated.m_41777_());
            }
        }
        if (plan.hasTail()) {
            // The tail roll is generated in full, then only a proportional random subset is kept.
            List<ItemStack> tailCandidates = new ArrayList<>();
            for (ItemStack generated : table.m_287214_(params, random.m_188505_())) {
                if (!generated.m_41619_()) tailCandidates.add(generated.m_41777_());
            }
            rewards.addAll(selectTailStacks(tailCandidates, plan.tailFraction(), random::m_188503_, random::m_188500_));
        }
        // one receipt groups all bonus outputs delivered into this container
        UUID receipt = UUID.randomUUID();
        List<ItemStack> bags = GoldenBagItem.pack(rewards, receipt);
        GoldenRewardDelivery.deliver(player, container, bags);
        // no bags means no rounds to report
        int reportedRounds = bags.isEmpty() ? 0 : Math.max(1, plan.totalTableRolls());
        // A coin never reports carried doom.
        int stagedDoom = kind == GoldenRoll.Die.COIN ? 0 : doomBefore;
        GoldenRewardDelivery.get(player.f_8924_).openings().stage(
                player,
                container,
                receipt,
                result,
                reportedRounds,
                doomForced,
                swallowed,
                warded,
                doomDelta,
                stagedDoom,
                doomBottleSlots,
                placedBottles);
    }
}

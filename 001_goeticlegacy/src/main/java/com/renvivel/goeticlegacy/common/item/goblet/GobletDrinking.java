/*
 * Settles what happens when a goblet drink finishes: it reads the stored drink, scores the curios
 * the drinker wears, builds possibly upgraded copies of the drink's effects, applies them to the
 * drinker and, for brews, to blocks, and may then add a stacking drunkenness effect. That one
 * score feeds GobletRules for the chance the drink is used up, for effect upgrades and for the
 * drunkenness roll. When the drink is used up, consumeDrink clears the goblet's stored drink and
 * returns a bottle stack. The bottle goes to the player's inventory or to the consumer. The goblet
 * stack itself is what finish returns on every path.
 */
package com.renvivel.goeticlegacy.common.item.goblet;

import com.Polarice3.Goety.common.effects.brew.BrewEffectInstance;
import com.Polarice3.Goety.common.items.ModItems;
import com.Polarice3.Goety.common.items.brew.BrewItem;
import com.Polarice3.Goety.utils.BrewUtils;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCroneEffects;
import com.renvivel.goeticlegacy.config.GobletBrewConfig;
import com.renvivel.goeticlegacy.registries.ModEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

public final class GobletDrinking {
    /**
     * Cap for equippedScore; at this value GobletRules.boostedEffects upgrades every eligible
     * effect instead of one random one.
     */
    public static final int MAX_SCORE = 4;

    private GobletDrinking() {}

    /**
     * The two Goety curios add 1 each and the two sage curios add 2 each, so raw totals run from 0
     * to 6 before the cap. For example, necklace plus sage laurel gives 3, and both sage pieces
     * alone already reach 4.
     */
    public static int equippedScore(LivingEntity wearer) {
        int score = 0;
        if (CuriosFinder.hasCurio(wearer, ModItems.AMETHYST_NECKLACE.get())) {
            score++;
        }
        if (CuriosFinder.hasCurio(wearer, ModItems.GEO_ROBE.get())) {
            score++;
        }
        if (CuriosFinder.hasCurio(wearer, com.renvivel.goeticlegacy.registries.ModItems.SAGE_LAUREL.get())) {
            score += 2;
        }
        if (CuriosFinder.hasCurio(wearer, com.renvivel.goeticlegacy.registries.ModItems.SAGE_ROBE.get())) {
            score += 2;
        }
        return Math.min(MAX_SCORE, score);
    }

    /**
     * Each early return below leaves the stored drink untouched and skips every effect.
     */
    public static ItemStack finish(ItemStack goblet, Level level, LivingEntity consumer) {
        if (level.f_46443_ || !consumer.m_6084_()) {
            return goblet;
        }
        // A non-player consumer still gets effects; player stays null, and a consumed bottle is
        // passed to consumer.m_19983_ instead of inventory insertion.
        Player player = consumer instanceof Player ? (Player) consumer : null;
        if (player != null && player.m_5833_()) {
            return goblet;
        }
        ItemStack drink = DionysusGobletItem.getDrink(goblet);
        if (drink.m_41619_()) {
            return goblet;
        }
        int score = equippedScore(consumer);
        RandomSource random = consumer.m_217043_();
        // The effects are built from the local drink stack read above, so clearing the goblet's
        // tag later in consumeDrink does not change them.
        PreparedEffects effects = prepareEffects(
                drink,
                score,
                Config.DIONYSUS_GOBLET.maxEffectLevel.get(),
                random
        );
        // The roll only happens when the consumer is not a player, or the player's f_35937_ flag
        // is false. A score of 0 or 1 always consumes, and a score of 3 consumes one time in
        // three. retainBrew can still cancel a successful roll.
        boolean consumed = (player == null || !player.m_150110_().f_35937_)
                && random.m_188500_() < GobletRules.consumptionChance(score);
        if (consumed && LanternSoulCroneEffects.retainBrew(consumer, drink)) {
            consumed = false;
        }
        ItemStack emptyBottle = consumeDrink(goblet, consumed);

        // Effects for which m_8093_ holds fire once through m_19461_ at strength 1.0; all others
        // are added to the consumer as instances.
        for (MobEffectInstance effect : effects.entityEffects()) {
            if (effect.m_19544_().m_8093_()) {
                effect.m_19544_().m_19461_(player, player, consumer, effect.m_19564_(), 1.0D);
            } else {
                consumer.m_7292_(effect);
            }
        }
        // Only brews carry an area of effect; for other drinks the block effect list is empty, so
        // the 0 is never used.
        int area = drink.m_41720_() instanceof BrewItem ? BrewUtils.getAreaOfEffect(drink) : 0;
        for (BrewEffectInstance effect : effects.blockEffects()) {
            effect.getEffect().drinkBlockEffect(player, player, consumer, effect.getAmplifier(), area);
        }

        // The chance is |score - 2| / 4 plus the configured bonus, capped at 1. For example, score
        // 0 or 4 gives 0.5 before the bonus, while score 2 relies on the bonus alone.
        if (random.m_188500_() < GobletRules.drunkennessChance(
                score,
                Config.DIONYSUS_GOBLET.drunkennessChanceBonus.get()
        )) {
            consumer.m_7292_(nextDrunkenness(
                    ModEffects.DRUNKENNESS.get(),
                    consumer.m_21124_(ModEffects.DRUNKENNESS.get()),
                    Config.DIONYSUS_GOBLET.drunkennessTicks.get(),
                    Config.DIONYSUS_GOBLET.maxDrunkennessLevel.get()
            ));
        }
        if (player instanceof ServerPlayer serverPlayer) {
            CriteriaTriggers.f_10592_.m_23682_(serverPlayer, drink);
        }
        if (player != null) {
            // The use statistic is credited to the goblet item, not to the drink.
            player.m_36246_(Stats.f_12982_.m_12902_(goblet.m_41720_()));
            // A bottle that m_36054_ cannot place in the inventory is passed to m_36176_ instead.
            if (consumed && !player.m_150109_().m_36054_(emptyBottle)) {
                player.m_36176_(emptyBottle, false);
            }
            player.m_150109_().m_6596_();
            player.f_36096_.m_38946_();
        } else if (consumed) {
            consumer.m_19983_(emptyBottle);
        }
        consumer.m_146850_(GameEvent.f_223704_);
        return goblet;
    }

    /**
     * Only brews contribute block effects and keep their score. Potions and Enigmatic drinks reach
     * amplify with score 0, so boostedEffects marks none of their effects.
     */
    static PreparedEffects prepareEffects(ItemStack drink, int score, int maxLevel, RandomSource random) {
        boolean brew = drink.m_41720_() instanceof BrewItem;
        return amplify(DionysusGobletItem.drinkEffects(drink),
                brew ? BrewUtils.getBrewEffects(drink) : List.of(),
                brew ? score : 0,
                maxLevel,
                GobletBrewConfig::allowsUpgrade,
                random
        );
    }

    /**
     * Returns fresh instances for every input, so the caller can apply them without touching the
     * drink's own lists. An entry marked by boostedEffects is rebuilt with amplifier + 1 and all
     * other fields kept. Eligibility per effect comes from the whitelist predicate.
     */
    static PreparedEffects amplify(
            List<MobEffectInstance> entityEffects,
            List<BrewEffectInstance> blockEffects,
            int score,
            int maxLevel,
            Predicate<MobEffect> whitelist,
            RandomSource random
    ) {
        int[] amplifiers = new int[entityEffects.size()];
        boolean[] eligible = new boolean[entityEffects.size()];
        for (int i = 0; i < entityEffects.size(); i++) {
            amplifiers[i] = entityEffects.get(i).m_19564_();
            eligible[i] = whitelist.test(entityEffects.get(i).m_19544_());
        }
        boolean[] boosted = GobletRules.boostedEffects(amplifiers, eligible, score, maxLevel, random);
        List<MobEffectInstance> entities = new ArrayList<>(entityEffects.size());
        for (int i = 0; i < entityEffects.size(); i++) {
            MobEffectInstance original = entityEffects.get(i);
            entities.add(boosted[i] ? new MobEffectInstance(
                    original.m_19544_(),
                    original.m_19557_(),
                    original.m_19564_() + 1,
                    original.m_19571_(),
                    original.m_19572_(),
                    original.m_19575_()
            ) : new MobEffectInstance(original));
        }
        List<BrewEffectInstance> blocks = new ArrayList<>(blockEffects.size());
        for (int i = 0; i < blockEffects.size(); i++) {
            BrewEffectInstance original = blockEffects.get(i);
            blocks.add(new BrewEffectInstance(original));
        }
        return new PreparedEffects(List.copyOf(entities), List.copyOf(blocks));
    }

    record PreparedEffects(
            List<MobEffectInstance> entityEffects,
            List<BrewEffectInstance> blockEffects
    ) {}

    /**
     * The amplifier rises by one per drink up to maxLevel - 1 but never drops below the current
     * one. For example, with maxLevel 3, current 0 becomes 1 and current 2 stays 2. The duration
     * is the longer of ticks and the remaining duration, or -1 when m_267577_ holds for the
     * current instance.
     */
    static MobEffectInstance nextDrunkenness(MobEffect type, MobEffectInstance current, int ticks, int maxLevel) {
        int amplifier = current == null
                ? 0 : Math.max(current.m_19564_(), Math.min(maxLevel - 1, current.m_19564_() + 1));
        int duration = current == null
                ? ticks : current.m_267577_() ? -1 : Math.max(ticks, current.m_19557_());
        return new MobEffectInstance(type, duration, amplifier);
    }

    /**
     * Changes nothing and returns ItemStack.f_41583_ when consume is false or no drink is stored.
     * Otherwise it clears the drink and returns one new Items.f_42590_ stack.
     */
    static ItemStack consumeDrink(ItemStack goblet, boolean consume) {
        if (!consume || DionysusGobletItem.getDrink(goblet).m_41619_()) {
            return ItemStack.f_41583_;
        }
        DionysusGobletItem.setDrink(goblet, ItemStack.f_41583_);
        return new ItemStack(Items.f_42590_);
    }
}

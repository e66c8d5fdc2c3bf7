/*
 * Resolves finishing a drink from the goblet on the server. Worn curios give a score from 0 to 4,
 * which feeds the chance of using up the drink, the brew amplifier boosts and the drunkenness
 * chance. finish reads the stored drink and prepares effect copies, possibly amplified. It then
 * decides consumption, empties the goblet if needed, and applies entity effects before block
 * effects. Last, it may stack drunkenness, records the stat and advancement, and hands back a
 * glass bottle. The goblet stack itself is always returned, because the drink lives inside it.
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
     * 20 ticks per second times 60 gives 1200 ticks, one minute of drunkenness.
     */
    private static final int DRUNKENNESS_TICKS = 20 * 60;
    public static final int MAX_SCORE = 4;

    private GobletDrinking() {}

    /**
     * Points add up per worn curio and are capped. For example, necklace plus robe plus laurel
     * gives 1 + 1 + 2 = 4, and all four worn gives 6, which is capped to 4.
     */
    public static int equippedScore(final LivingEntity wearer) {
        int score = 0;
        if (CuriosFinder.hasCurio(wearer, ModItems.AMETHYST_NECKLACE.get())) score++;
        if (CuriosFinder.hasCurio(wearer, ModItems.GEO_ROBE.get())) score++;
        if (CuriosFinder.hasCurio(wearer, com.renvivel.goeticlegacy.registries.ModItems.SAGE_LAUREL.get())) score += 2;
        if (CuriosFinder.hasCurio(wearer, com.renvivel.goeticlegacy.registries.ModItems.SAGE_ROBE.get())) score += 2;
        return Math.min(MAX_SCORE, score);
    }

    public static ItemStack finish(final ItemStack goblet, final Level level, final LivingEntity consumer) {
        // On the client, or for a dead consumer, the goblet comes back unchanged and nothing is
        // applied.
        if (level.isClientSide() || !consumer.isAlive()) return goblet;
        // player stays null for non-player consumers, and the effect calls below then receive null
        // as their source.
        final var player = consumer instanceof Player actualPlayer ? actualPlayer : null;
        if (player != null && player.isSpectator()) return goblet;
        final var drink = DionysusGobletItem.getDrink(goblet);
        if (drink.isEmpty()) return goblet;

        final var score = equippedScore(consumer);
        final var random = consumer.getRandom();
        final var effects = prepareEffects(
            drink,
            score,
            Config.read(Config.DIONYSUS_GOBLET.maxEffectLevel),
            random);
        // Players with instabuild never use up the drink. Everyone else rolls against a chance
        // that depends on the score.
        boolean consumed = (player == null || !player.getAbilities().instabuild)
            && random.nextDouble() < GobletRules.consumptionChance(score);
        // This check runs only after consumption was rolled; a true result keeps the drink in the
        // goblet.
        if (consumed && LanternSoulCroneEffects.retainBrew(consumer, drink)) {
            consumed = false;
        }
        // When the drink is not consumed this gives an empty stack, which is why the hand-back
        // below is guarded by consumed.
        final var container = consumeDrink(goblet, consumed);
        for (final var effect : effects.entityEffects()) {
            // Instant effects fire once at full strength (1.0); all others are added as timed
            // effects.
            if (effect.getEffect().isInstantenous()) effect.getEffect().applyInstantenousEffect(player, player, consumer, effect.getAmplifier(), 1.0D);
            else consumer.addEffect(effect);
        }
        // Only brews have an area. Non-brews carry no block effects anyway, because prepareEffects
        // passes an empty list for them.
        final int area = drink.getItem() instanceof BrewItem ? BrewUtils.getAreaOfEffect(drink) : 0;
        for (final var effect : effects.blockEffects()) {
            effect.getEffect().drinkBlockEffect(player, player, consumer, effect.getAmplifier(), area);
        }
        // This roll is separate from the consumption roll, so drunkenness can happen even when the
        // drink stays in the goblet.
        if (random.nextDouble() < GobletRules.drunkennessChance(
            score,
            Config.read(Config.DIONYSUS_GOBLET.drunkennessChanceBonus)
        )) {
            consumer.addEffect(nextDrunkenness(
                ModEffects.DRUNKENNESS.get(),
                consumer.getEffect(ModEffects.DRUNKENNESS.get()),
                DRUNKENNESS_TICKS,
                Config.read(Config.DIONYSUS_GOBLET.maxDrunkennessLevel)));
        }
        if (player instanceof ServerPlayer serverPlayer) {
            CriteriaTriggers.CONSUME_ITEM.trigger(serverPlayer, drink);
        }
        if (player != null) {
            player.awardStat(Stats.ITEM_USED.get(goblet.getItem()));
            // The bottle goes into the inventory, or is dropped at the player when the inventory
            // has no room.
            if (consumed && !player.getInventory().add(container)) {
                player.drop(container, false);
            }
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        } else if (consumed) {
            consumer.spawnAtLocation(container);
        }
        consumer.gameEvent(GameEvent.DRINK);
        return goblet;
    }

    /**
     * Only brew items get the score. Other drinks pass 0, so they are never boosted and have no
     * block effects.
     */
    static PreparedEffects prepareEffects(final ItemStack drink, final int score, final int maxLevel, final RandomSource random) {
        final boolean brew = drink.getItem() instanceof BrewItem;
        return amplify(
            DionysusGobletItem.drinkEffects(drink),
            brew ? BrewUtils.getBrewEffects(drink) : List.of(),
            brew ? score : 0,
            maxLevel,
            GobletBrewConfig::allowsUpgrade,
            random);
    }

    static PreparedEffects amplify(
        final List<MobEffectInstance> entityEffects,
        final List<BrewEffectInstance> blockEffects,
        final int score,
        final int maxLevel,
        final Predicate<MobEffect> whitelist,
        final RandomSource random
    ) {
        // These are parallel arrays indexed like entityEffects, and boostedEffects answers with
        // one boolean per index.
        final int[] amplifiers = new int[entityEffects.size()];
        final boolean[] eligible = new boolean[entityEffects.size()];
        for (int i = 0; i < entityEffects.size(); i++) {
            amplifiers[i] = entityEffects.get(i).getAmplifier();
            eligible[i] = whitelist.test(entityEffects.get(i).getEffect());
        }
        final var boosted = GobletRules.boostedEffects(amplifiers, eligible, score, maxLevel, random);
        final var entities = new ArrayList<MobEffectInstance>(entityEffects.size());
        for (int i = 0; i < entityEffects.size(); i++) {
            final var original = entityEffects.get(i);
            // A boosted entry is rebuilt with its amplifier raised by one, keeping duration and
            // display flags. Other entries use the MobEffectInstance copy constructor, so adding
            // them never touches the drink's own instances.
            entities.add(boosted[i]
                ? new MobEffectInstance(
                    original.getEffect(),
                    original.getDuration(),
                    original.getAmplifier() + 1,
                    original.isAmbient(),
                    original.isVisible(),
                    original.showIcon())
                : new MobEffectInstance(original));
        }
        final var blocks = new ArrayList<BrewEffectInstance>(blockEffects.size());
        for (int i = 0; i < blockEffects.size(); i++) {
            final var original = blockEffects.get(i);
            blocks.add(new BrewEffectInstance(original));
        }
        // List.copyOf makes both result lists unmodifiable.
        return new PreparedEffects(List.copyOf(entities), List.copyOf(blocks));
    }

    record PreparedEffects(List<MobEffectInstance> entityEffects, List<BrewEffectInstance> blockEffects) {
    }

    /**
     * With no current effect, the result is amplifier 0 for ticks. Otherwise the amplifier rises
     * by one up to maxLevel - 1 but never drops below the current one: current 0 with max 3 gives
     * 1, current 2 with max 3 stays 2. An infinite duration stays -1; otherwise the longer time is
     * kept, so 300 ticks left becomes 1200.
     */
    static MobEffectInstance nextDrunkenness(final MobEffect type, final MobEffectInstance current, final int ticks, final int maxLevel) {
        final int amplifier = current == null ? 0 : Math.max(current.getAmplifier(), Math.min(maxLevel - 1, current.getAmplifier() + 1));
        final int duration = current == null ? ticks : current.isInfiniteDuration() ? -1 : Math.max(ticks, current.getDuration());
        return new MobEffectInstance(type, duration, amplifier);
    }

    /**
     * Returns EMPTY when not consuming or when the goblet is already empty; otherwise it clears
     * the stored drink and returns one glass bottle.
     */
    static ItemStack consumeDrink(final ItemStack goblet, final boolean consume) {
        if (!consume || DionysusGobletItem.getDrink(goblet).isEmpty()) return ItemStack.EMPTY;
        DionysusGobletItem.setDrink(goblet, ItemStack.EMPTY);
        return new ItemStack(Items.GLASS_BOTTLE);
    }
}

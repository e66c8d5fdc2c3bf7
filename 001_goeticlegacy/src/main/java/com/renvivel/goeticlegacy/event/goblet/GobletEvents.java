/*
 * Two Forge hooks for the Dionysus Goblet. When a living entity starts using the goblet, the hooks
 * replace its use time with a tick count that GobletRules derives from the entity's equipped
 * score. When a drunk entity takes positive, non-dismissal damage on the server, they multiply
 * that damage by a factor built from the drunkenness amplifier and the configured vulnerability
 * per level.
 */
package com.renvivel.goeticlegacy.event.goblet;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.goblet.DionysusGobletItem;
import com.renvivel.goeticlegacy.common.item.goblet.GobletDrinking;
import com.renvivel.goeticlegacy.common.item.goblet.GobletRules;
import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// GobletEvents — Dionysus Goblet drinking duration and drunkenness damage vulnerability.
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GobletEvents {
    private GobletEvents() {}

    @SubscribeEvent
    public static void onUseStart(LivingEntityUseItemEvent.Start event) {
        // Only the goblet item is affected; every other item keeps the use duration it started
        // with.
        if (event.getItem().getItem() instanceof DionysusGobletItem) {
            // Overwrites whatever duration the event carried, so the drinking time depends only on
            // the score that GobletRules maps to ticks.
            event.setDuration(GobletRules.drinkingTicks(GobletDrinking.equippedScore(event.getEntity())));
        }
    }

    // Drunkenness scales the damage taken by its amplifier.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        // Damage is only rescaled on the logical server, so the multiplier is applied once.
        if (event.getEntity().level().isClientSide()) return;
        // Zero or negative amounts are left alone, because multiplying them changes nothing
        // useful.
        if (event.getAmount() <= 0) return;
        // Dismissal damage is left unscaled.
        if (event.getSource().is(ModDamageSource.DISMISSED)) return;
        MobEffectInstance drunk = event.getEntity().getEffect(ModEffects.DRUNKENNESS.get());
        // Entities without the effect take the amount as it already stands.
        if (drunk == null) return;

        event.setAmount((float) (event.getAmount() * GobletRules.drunkennessDamageMultiplier(
                drunk.getAmplifier(),
                Config.DIONYSUS_GOBLET.vulnerabilityPerLevel.get())));
    }
}

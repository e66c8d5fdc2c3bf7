/*
 * Sets the Dionysus Goblet's drinking time from the player's equipped score. It also scales damage
 * taken by any entity under Drunkenness, using a multiplier GobletRules derives from the effect
 * amplifier and the configured vulnerability per level.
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

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GobletEvents {
    private GobletEvents() {
    }

    @SubscribeEvent
    public static void onUseStart(LivingEntityUseItemEvent.Start event) {
        // Other items keep their normal use duration.
        if (!(event.getItem().m_41720_() instanceof DionysusGobletItem)) {
            return;
        }
        event.setDuration(GobletRules.drinkingTicks(GobletDrinking.equippedScore(event.getEntity())));
    }

    /**
     * Low priority, so the multiplier applies after most other damage listeners have set the
     * amount.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        // Skips the client, zero or negative damage, and Goety dismissal damage, so dismissing is
        // never scaled.
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F || event.getSource().m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }
        MobEffectInstance drunkenness = event.getEntity().m_21124_(ModEffects.DRUNKENNESS.get());
        if (drunkenness != null) {
            event.setAmount((float)(event.getAmount() * GobletRules.drunkennessDamageMultiplier(
                drunkenness.m_19564_(), Config.read(Config.DIONYSUS_GOBLET.vulnerabilityPerLevel))));
        }
    }
}

/*
 * On the server, for a damage source implementing ITrueDamageSource that a player caused, this
 * raises the event's damage by rawDamage × TRUE_DAMAGE_RATIO + TRUE_DAMAGE_FIX, read from the
 * player's attributes. It then records the new total through TrueDamageEventContext.protect.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.common.damage.ITrueDamageSource;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class TrueDamageHandler {


    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // Client-side levels are skipped, so attribute math only runs where damage is
        // authoritative.
        if (target.m_9236_().f_46443_) {
            return;
        }

        if (source instanceof ITrueDamageSource trueSource) {
            float rawDamage = trueSource.goeticLegacy$getRawDamage();
            if (rawDamage <= 0) {
                return;
            }

            if (source.m_7639_() instanceof Player player) {
                double ratio = player.m_21133_(ModAttributes.TRUE_DAMAGE_RATIO.get());
                double fix = player.m_21133_(ModAttributes.TRUE_DAMAGE_FIX.get());

                // With both attributes zero or less there is nothing to add.
                if (ratio <= 0 && fix <= 0) {
                    return;
                }

                // For example, raw 10, ratio 0.3 and fix 2 give 5, added to whatever amount
                // earlier listeners left.
                float conversionTrue = (float) ((double) rawDamage * ratio + fix);
                
                if (conversionTrue <= 0) {
                    return;
                }

                float currentBase = event.getAmount();
                float newBase = currentBase + conversionTrue;

                event.setAmount(newBase);
                // Records the final amount after the lowest-priority change.
                TrueDamageEventContext.protect(newBase);
            }
        }
    }
}

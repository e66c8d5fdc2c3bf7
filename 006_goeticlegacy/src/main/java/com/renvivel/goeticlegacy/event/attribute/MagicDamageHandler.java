/*
 * Scales spell damage at the final damage stage. Each server-side hit is classified first, and
 * only spell damage with a player caster is changed. The amount is multiplied by that caster's
 * magic damage multiplier attribute value.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.common.spell.damage.SpellDamageClassification;
import com.renvivel.goeticlegacy.common.spell.damage.SpellDamageSourceClassifier;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class MagicDamageHandler {

    /**
     * Intercepts server-side damage application to scale spell damage by the caster's
     * {@link ModAttributes#MAGIC_DAMAGE_MULTIPLIER MAGIC_DAMAGE_MULTIPLIER} attribute.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();

        if (target.m_9236_().f_46443_) return;

        // The classifier decides everything that follows; non-spell hits and spell hits without a
        // resolved player caster pass through unchanged.
        SpellDamageClassification classification = SpellDamageSourceClassifier.classify(event);
        if (!classification.isSpellDamage()) return;

        Player caster = classification.getCaster();
        if (caster == null) return;

        AttributeInstance inst = caster.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        if (inst == null) return;

        double multiplier = inst.m_22135_();
        // A multiplier of exactly 1.0 would leave the amount as it is, so the event is not
        // touched. Example: 10 damage with 1.5 becomes 15, 0.5 gives 5, and 0 gives 0.
        if (multiplier == 1.0) return;

        float originalDamage = event.getAmount();
        float newDamage = (float)(originalDamage * multiplier);

        event.setAmount(newDamage);
    }
}

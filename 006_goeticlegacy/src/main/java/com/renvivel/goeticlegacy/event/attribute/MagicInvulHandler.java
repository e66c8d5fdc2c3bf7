/*
 * Shortens a target's invulnerability ticks when a player's spell hurts it. A server-side hurt
 * event counts only if it is classified as spell damage with a player caster that InvulHelper does
 * not exempt. The caster's invulnerability-reduction attribute is cut to whole ticks and
 * subtracted from the target's ticks. For three Goety bosses, it is also subtracted from their own
 * moddedInvul counter.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.Polarice3.Goety.common.entities.boss.Apostle;
import com.Polarice3.Goety.common.entities.boss.EnderKeeper;
import com.Polarice3.Goety.common.entities.boss.Vizier;
import com.renvivel.goeticlegacy.common.spell.damage.SpellDamageClassification;
import com.renvivel.goeticlegacy.common.spell.damage.SpellDamageSourceClassifier;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.InvulHelper;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class MagicInvulHandler {

    /**
     * No priority is given, so this runs at normal priority, after the HIGH-priority listeners on
     * the same event.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;

        SpellDamageClassification classification = SpellDamageSourceClassifier.classify(event);
        if (!classification.isSpellDamage()) return;

        Player caster = classification.getCaster();
        if (caster == null) return;

        // Check skip conditions for the caster
        if (InvulHelper.shouldSkipInvulReduction(caster)) {
            return;
        }

        double reduce = caster.m_21133_(ModAttributes.MAGIC_INVUL_REDUCTION.get());
        if (reduce <= 0) return;
        // The cast truncates toward zero, so 2.9 gives 2 ticks and 0.5 gives 0, in which case
        // nothing changes.
        int reduceTicks = (int) reduce;

        int current = target.f_19802_;
        // Clamped at zero: 10 ticks minus 4 gives 6; 3 minus 4 gives 0, never a negative count.
        int newInvul = Math.max(0, current - reduceTicks);
        target.f_19802_ = newInvul;
        // The second tick field is capped at the new count so it never stays above the shortened
        // window; a lower value is kept.
        target.f_20916_ = Math.min(target.f_20916_, newInvul);

        // Goety bosses use a separate moddedInvul field on top of vanilla invulnerability ticks.
        // Reduce it to match so their custom invulnerability windows shrink too.
        if (target instanceof Apostle apostle) {
            apostle.moddedInvul = Math.max(0, apostle.moddedInvul - reduceTicks);
        } else if (target instanceof EnderKeeper enderKeeper) {
            enderKeeper.moddedInvul = Math.max(0, enderKeeper.moddedInvul - reduceTicks);
        } else if (target instanceof Vizier vizier) {
            vizier.moddedInvul = Math.max(0, vizier.moddedInvul - reduceTicks);
        }
    }
}

package com.renvivel.goeticlegacy.event.attribute;

import com.Polarice3.Goety.common.entities.boss.Apostle;
import com.Polarice3.Goety.common.entities.boss.EnderKeeper;
import com.Polarice3.Goety.common.entities.boss.Vizier;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.spell.damage.SpellDamageAttribution;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Magic invulnerability reduction handler.
 *
 * <ul>
 *   <li>Applies {@link ModAttributes#MAGIC_INVUL_REDUCTION} only to damage attributed to a spell caster.</li>
 *   <li>Also reduces the boss-specific invulnerability timers of Goety's Apostle, Ender Keeper and Vizier.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class MagicInvulHandler {

/**
 * Reduces the target's invulnerability timer when it is hit by spell damage
 * from a player caster.
 */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Runs only when the target's level reports f_46443_ false; otherwise nothing is touched.
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) {
            return;
        }

        // Axis burrowing construct damage does not reduce invulnerability.
        if (event.getSource().m_276093_(AxisBurrowingConstructs.damageType())) {
            return;
        }

        // A null attribution means no caster is credited for this hit, so the target keeps its
        // full timer.
        SpellDamageAttribution attribution = SpellDamageAttribution.resolve(event);
        if (attribution == null) {
            return;
        }
        Player caster = attribution.caster();
        double reduce = caster.m_21133_(ModAttributes.MAGIC_INVUL_REDUCTION.get());
        // Zero or negative attribute values are ignored, so this handler never lengthens the
        // timer.
        if (reduce <= 0) {
            return;
        }

        // The cast truncates toward zero: 2.9 gives 2 ticks, and 0.5 gives 0 ticks, which leaves
        // f_19802_ unchanged.
        int reduceTicks = (int) reduce;
        int current = target.f_19802_;
        // The timer is clamped at zero: current 10 minus 4 gives 6, and current 3 minus 4 gives 0.
        int newInvul = Math.max(0, current - reduceTicks);

        target.f_19802_ = newInvul;
        // f_20916_ can only be lowered here, and is never left above the new f_19802_.
        target.f_20916_ = Math.min(target.f_20916_, newInvul);

        // ── Sync Goety boss-specific moddedInvul timers ──
        // Apostle / EnderKeeper / Vizier keep their own invulnerability timer,
        // which is decremented by the same reduction amount.
        if (target instanceof Apostle apostle) {
            // Each boss timer is clamped at zero the same way, so moddedInvul never goes negative.
            apostle.moddedInvul = Math.max(0, apostle.moddedInvul - reduceTicks);
        } else if (target instanceof EnderKeeper enderKeeper) {
            enderKeeper.moddedInvul = Math.max(0, enderKeeper.moddedInvul - reduceTicks);
        } else if (target instanceof Vizier vizier) {
            vizier.moddedInvul = Math.max(0, vizier.moddedInvul - reduceTicks);
        }
    }
}

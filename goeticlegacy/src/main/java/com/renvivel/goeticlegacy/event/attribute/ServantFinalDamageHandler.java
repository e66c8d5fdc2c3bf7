/*
 * Scales the damage a servant deals, on the server, by a product of factors from the owning player
 * and from servant attribution. The base is the owner's SERVANT_FINAL_DAMAGE_MULTIPLIER attribute,
 * or 1.0 when the resolved owner is not a player. When ServantAttackAttribution resolves the
 * source, the school, lantern soul, nether scroll, golem, peeping book and illager squad factors
 * multiply in. It listens at HIGH priority on LivingDamageEvent, so it runs ahead of
 * lower-priority listeners on the same event.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.book.PeepingBookOrdinaryEffects;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GolemServantEffects;
import com.renvivel.goeticlegacy.common.item.curios.scroll.NetherScrollEffects;
import com.renvivel.goeticlegacy.common.item.curios.scroll.illager.IllagerSquadEffects;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulEffects;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchoolEffectMath;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchoolEffectQuery;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Owner-wide final damage multiplier for servant attacks.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class ServantFinalDamageHandler {

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // Server side only
        if (target.m_9236_().f_46443_) {
            return;
        }

        if (source == null) {
            return;
        }

        // Yield to thunder chain damage
        if (ChainDamageSource.isThunderChain(source)) {
            return;
        }

        // The owner is resolved from the damage source. A non-player or null owner keeps the base
        // at 1.0, but the attribution factors below still apply.
        LivingEntity owner = ServantOwnerUtils.resolveOwner(source);
        double multiplier = owner instanceof Player playerOwner
                ? playerOwner.m_21133_(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get())
                : 1.0D;

        ServantAttackAttribution attribution = ServantAttackAttribution.from(source);
        if (attribution != null) {
            double school = ServantSchoolEffectMath.damage(
                    ServantSchoolEffectQuery.collect(attribution.owner()),
                    ServantSchool.resolve(attribution.servant())
            );
            double soul = attribution.owner() instanceof ServerPlayer player
                    ? LanternSoulEffects.damageBonus(player, attribution.servant())
                    : 0.0D;
            double netherScroll = NetherScrollEffects.servantDamageBonus(attribution);
            // The three bonuses are summed, capped at 255 and then used directly as a factor. For
            // example, school 1.2, soul 0.3 and nether 0.0 give ×1.5, while a sum of 0.5 halves
            // the damage.
            multiplier *= Math.min(255.0D, school + soul + netherScroll);
            multiplier *= GolemServantEffects.damageMultiplier(attribution, source);
            multiplier *= PeepingBookOrdinaryEffects.damageMultiplier(attribution, target, source);
            // The squad bonus is added to 1, so a bonus of 0.25 gives ×1.25.
            multiplier *= 1.0D + IllagerSquadEffects.damageBonus(attribution.servant());
        }

        // An exact 1.0 means no factor changed anything, so the event is left untouched. The
        // comparison is exact equality.
        if (multiplier == 1.0D) {
            return;
        }

        float damage = event.getAmount();
        // Zero or negative amounts are not scaled.
        if (damage <= 0.0f) {
            return;
        }

        // The product is computed in double and narrowed to float. For example, 10 damage with an
        // owner multiplier of 1.2 and no attribution becomes 12.0f.
        event.setAmount((float) (damage * multiplier));
    }
}

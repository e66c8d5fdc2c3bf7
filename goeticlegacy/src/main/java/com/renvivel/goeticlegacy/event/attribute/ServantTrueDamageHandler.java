/*
 * Adds extra absolute damage to servant hits for players holding a False Justice ratio, stored in
 * a static WeakHashMap keyed by player. setFalseJusticeBonus stores or drops the ratio, and logout
 * clears it. The LOWEST-priority LivingDamageEvent listener reads the raw damage from
 * TrueDamageEventContext. After a chain of exclusions, it passes raw damage times the ratio to
 * TrueDamageUtils.applyAbsoluteDamage.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.curios.scroll.TransfixScrollEffects;
import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Deals additional true damage on servant hits when the owner has a False Justice bonus set.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class ServantTrueDamageHandler {

    /**
     * Weak keys mean an entry does not by itself keep a Player object alive.
     */
    private static final Map<Player, Double> FALSE_JUSTICE_BONUS = new WeakHashMap<>();

    public static void setFalseJusticeBonus(Player player, double ratio) {
        // Positive ratios are capped at 1024. Zero, negative and NaN ratios remove the entry, so
        // the map holds only positive values.
        if (ratio > 0.0) {
            FALSE_JUSTICE_BONUS.put(player, Math.min(1024.0, ratio));
        } else {
            FALSE_JUSTICE_BONUS.remove(player);
        }
    }

    public static void clearFalseJusticeBonus(Player player) {
        FALSE_JUSTICE_BONUS.remove(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearFalseJusticeBonus(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // Yield to thunder chain damage
        if (ChainDamageSource.isThunderChain(source)) {
            return;
        }

        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (source == null) {
            return;
        }
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }
        if (TransfixScrollEffects.isConverting(target, source)) {
            return;
        }

        // Returns while true damage is being applied to this target, so the absolute damage dealt
        // below does not start another round of the bonus.
        if (TrueDamageUtils.isApplyingTrueDamage(target)) {
            return;
        }

        if (!target.m_6084_()) {
            return;
        }

        // Hits whose m_7640_ entity is a player are excluded; only hits with some other m_7640_
        // can get the bonus.
        if (source.m_7640_() instanceof Player) {
            return;
        }

        // The m_7639_ entity, not the resolved owner, is passed on as the attacker of the absolute
        // damage.
        Entity attacker = source.m_7639_();

        LivingEntity owner = ServantOwnerUtils.resolveOwner(source);
        if (!(owner instanceof Player playerOwner)) {
            return;
        }

        // The raw damage comes from the event context rather than event.getAmount(), so earlier
        // reductions do not shrink the bonus. Zero and negative values, which TrueDamageHandler
        // treats as absent, end here.
        float rawDamage = TrueDamageEventContext.getRawDamage(target, source);
        if (rawDamage <= 0.0f) {
            return;
        }

        double piercingRatio = FALSE_JUSTICE_BONUS.getOrDefault(playerOwner, 0.0);
        if (piercingRatio <= 0.0) {
            return;
        }

        // Example: a raw 8.0 with ratio 0.5 applies 4.0 absolute damage, and at the 1024 cap a raw
        // 1.0 hit applies 1024.
        double piercingTrueDamage = rawDamage * piercingRatio;
        if (piercingTrueDamage > 0) {
            TrueDamageUtils.applyAbsoluteDamage(level, target, attacker, (float) piercingTrueDamage);
        }
    }

}

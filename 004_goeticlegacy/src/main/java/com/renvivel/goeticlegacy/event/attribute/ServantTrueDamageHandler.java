/*
 * Adds extra absolute damage when a player's servant hurts something, scaled by a per-player ratio
 * kept in a weak map. setFalseJusticeBonus and clearFalseJusticeBonus maintain that map, and
 * logout clears it. onLivingDamage runs at lowest priority on the server. It reads the raw damage
 * recorded in TrueDamageEventContext, protects that context while applying the extra hit, and
 * always clears it afterwards.
 */
package com.renvivel.goeticlegacy.event.attribute;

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
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class ServantTrueDamageHandler {

    /**
     * Keyed by the Player object, so an entry also goes away once that object is no longer
     * referenced elsewhere.
     */
    private static final Map<Player, Double> FALSE_JUSTICE_BONUS = new WeakHashMap<>();

    /**
     * A ratio of zero or less removes the player's entry rather than storing it.
     */
    public static void setFalseJusticeBonus(Player player, double ratio) {
        if (ratio > 0) {
            // Caps the ratio, so a ratio of 2000 is stored as 1024.
            FALSE_JUSTICE_BONUS.put(player, Math.min(1024.0, ratio));
        } else {
            FALSE_JUSTICE_BONUS.remove(player);
        }
    }

    public static void clearFalseJusticeBonus(Player player) {
        FALSE_JUSTICE_BONUS.remove(player);
    }

    @SubscribeEvent
    public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        clearFalseJusticeBonus(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        if (!(target.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (source == null) return;
        // Skips the damage events raised by applyAbsoluteDamage below, which would otherwise
        // trigger this handler again and recurse.
        if (TrueDamageUtils.isApplyingTrueDamage(target)) {
            return;
        }
        if (!target.m_6084_()) {
            return;
        }
        // A hit whose source entity is itself a player is not servant damage and gets no bonus.
        if (source.m_7640_() instanceof Player) {
            return;
        }

        Entity attacker = source.m_7639_();
        var owner = ServantOwnerUtils.resolveOwner(source);
        if (!(owner instanceof Player player)) {
            return;
        }

        // A value of zero or less means no raw damage was recorded for this hit.
        float rawDamage = TrueDamageEventContext.getRawDamage();
        if (rawDamage <= 0) {
            return;
        }

        double fjRatio = FALSE_JUSTICE_BONUS.getOrDefault(player, 0.0);
        if (fjRatio <= 0) {
            return;
        }

        // The clear in finally runs even if applying the damage throws, so the context never stays
        // set into a later event.
        TrueDamageEventContext.protect(0.0f);
        try {
            // For example, raw damage 10 with ratio 0.5 adds 5 absolute damage on top of the
            // normal hit.
            double trueDamage = (double) rawDamage * fjRatio;
            if (trueDamage > 0) {
                TrueDamageUtils.applyAbsoluteDamage(serverLevel, target, attacker, (float) trueDamage);
            }
        } finally {
            TrueDamageEventContext.clear();
        }
    }
}

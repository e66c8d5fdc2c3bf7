/*
 * Server-side event handlers reduce the damage a player takes when it traces back to a Sage, and
 * keep Deterioration off players who count as wearing two effective pieces. equippedPieces checks
 * four curios. fromSage walks both entities of the damage source through their owner links. onHurt
 * scales the amount, onApplicable denies new Deterioration, and onTick removes Deterioration that
 * is already present.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.items.ModItems;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reduces Sage-sourced damage to players wearing Geomancy pieces and blocks
 * Deterioration for a full set.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class SageGeomancyProtection {
    private SageGeomancyProtection() {
    }

    public static int effectivePieces(boolean necklace, boolean robe,
                                      boolean laurel, boolean sageRobe) {
        // Either Sage piece on its own already counts as the full two; otherwise each Geomancy
        // piece adds one, so the result always lies between 0 and 2.
        if (laurel || sageRobe) return 2;
        return (necklace ? 1 : 0) + (robe ? 1 : 0);
    }

    public static float damageMultiplier(int pieces) {
        // Pieces are clamped to 0..2, giving multipliers of 1.0, 0.8 and 0.6; a value of 5 still
        // yields 0.6.
        return 1.0F - 0.20F * Math.max(0, Math.min(2, pieces));
    }

    public static int equippedPieces(LivingEntity wearer) {
        // Non-players always count zero pieces, so only players get the damage reduction or the
        // Deterioration immunity.
        if (!(wearer instanceof Player)) return 0;
        return effectivePieces(
            CuriosFinder.hasCurio(wearer,
                ModItems.AMETHYST_NECKLACE.get()),
            CuriosFinder.hasCurio(wearer,
                ModItems.GEO_ROBE.get()),
            CuriosFinder.hasCurio(wearer,
                com.renvivel.goeticlegacy.registries.ModItems.SAGE_LAUREL.get()),
            CuriosFinder.hasCurio(wearer,
                com.renvivel.goeticlegacy.registries.ModItems.SAGE_ROBE.get()));
    }

    public static boolean fromSage(DamageSource source) {
        // Damage of the DISMISSED type never counts as Sage damage, even when its entities lead
        // back to a Sage.
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            return false;
        }
        return sageOwned(source.m_7639_()) || sageOwned(source.m_7640_());
    }

    // Follows the owner chain up to eight links looking for a Sage.
    private static boolean sageOwned(Entity attacker) {
        int depth = 0;
        // An entity that names itself as owner ends the walk at the owner == attacker check.
        // Longer cycles end at the depth cap, and any entity type not listed ends the walk with
        // false.
        while (attacker != null && depth++ < 8) {
            if (attacker instanceof SageEntity) return true;
            final Entity owner;
            if (attacker instanceof SageProjectionEntity projection) {
                owner = projection.owner();
            } else if (attacker instanceof SageArcaneTowerNodeEntity node
                && attacker.m_9236_() instanceof ServerLevel level) {
                // Tower nodes keep only an owner id, so the owner is looked up in the node's
                // server level; a null id gives a null owner, which ends the loop.
                owner = node.ownerId() == null ? null : level.m_8791_(node.ownerId());
            } else if (attacker instanceof IOwned owned) {
                owner = owned.getTrueOwner();
            } else if (attacker instanceof Projectile projectile) {
                owner = projectile.m_19749_();
            } else {
                return false;
            }
            if (owner == attacker) return false;
            attacker = owner;
        }
        return false;
    }

    @SubscribeEvent(
        priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        // LOW priority lets handlers at higher priorities change the amount first. Client-side,
        // non-player, non-positive and non-Sage hits are left untouched.
        if (event.getEntity().m_9236_().f_46443_
            || !(event.getEntity() instanceof Player)
            || event.getAmount() <= 0.0F || !fromSage(event.getSource())) {
            return;
        }
        event.setAmount(event.getAmount()
            * damageMultiplier(equippedPieces(event.getEntity())));
    }

    @SubscribeEvent(
        priority = EventPriority.LOWEST)
    public static void onApplicable(
        MobEffectEvent.Applicable event) {
        // Only a full effective set of two blocks the effect; a single piece reduces damage but
        // gives no immunity. LOWEST priority makes this DENY come after other handlers of the
        // event.
        if (!event.getEntity().m_9236_().f_46443_
            && event.getEffectInstance().m_19544_()
            == ModEffects.DETERIORATION.get()
            && equippedPieces(event.getEntity()) == 2) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onTick(
        LivingEvent.LivingTickEvent event) {
        final LivingEntity wearer = event.getEntity();
        // Removes Deterioration that is already active once the full set is worn, since the
        // Applicable handler only stops new applications.
        if (wearer instanceof Player
            && !wearer.m_9236_().f_46443_
            && wearer.m_21023_(ModEffects
                .DETERIORATION.get())
            && equippedPieces(wearer) == 2) {
            wearer.m_21195_(ModEffects
                .DETERIORATION.get());
        }
    }
}

package com.renvivel.goeticlegacy.event;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.projectiles.Hellfire;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Event listener for NightCube items.
 * This class listens to Forge events and dispatches them to the appropriate
 * NightCube content handlers.
 */
@Mod.EventBusSubscriber
public class NightCubeEventListener {

    /**
     * Called when a living entity is hurt.
     * Dispatches to content handlers for:
     * - Player being hurt
     * - Player attacking a target (damage dealt)
     * - Tamed pet or Goety servant being attacked
     * - Goety servant or hellfire attacking a target
     *
     * @param event The LivingHurtEvent
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // The hurt checks are independent ifs, so one event can reach several handlers, e.g. a
        // servant hurt by a player triggers both the target-hurt and servant-hurt dispatches.
        LivingEntity entity = event.getEntity();

        // Player is being hurt
        if (entity instanceof Player player) {
            NightCubeContentHandler.dispatchPlayerHurt(player, event);
        }
        // Player is attacking
        else if (event.getSource().m_7639_() instanceof Player attackerPlayer) {
            NightCubeContentHandler.dispatchTargetHurt(attackerPlayer, event);
        }

        // Tamed animal being attacked
        if (entity instanceof TamableAnimal pet
            && pet.m_21824_()
            && pet.m_269323_() instanceof Player petOwner) {
            NightCubeContentHandler.dispatchServantHurt(petOwner, event);
        }

        // Goety servant being attacked
        if (entity instanceof Summoned servant) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            // Servants with no resolvable player owner are skipped.
            if (owner != null) {
                NightCubeContentHandler.dispatchServantHurt(owner, event);
            }
        }

        // Goety servant attacking
        if (event.getSource().m_7639_() instanceof Summoned attackerServant) {
            Player owner = GoetyServantHelper.getOwnerPlayer(attackerServant);
            if (owner != null) {
                NightCubeContentHandler.dispatchServantTargetHurt(owner, event);
            }
        }

        // Hellfire attacking, credited to its player or servant owner
        Entity directAttacker = event.getSource().m_7639_();
        // Hellfire damage is credited to whoever owns the hellfire, so its player gets normal
        // target hooks and a servant's owner gets servant hooks.
        if (directAttacker instanceof Hellfire hellfire) {
            LivingEntity owner = hellfire.getOwner();
            if (owner instanceof Player hellfirePlayer) {
                NightCubeContentHandler.dispatchTargetHurt(hellfirePlayer, event);
            } else if (owner instanceof Summoned ownerServant) {
                Player servantOwner = GoetyServantHelper.getOwnerPlayer(ownerServant);
                if (servantOwner != null) {
                    NightCubeContentHandler.dispatchServantTargetHurt(servantOwner, event);
                }
            }
        }
    }

    /**
     * Called when a living entity takes damage (after armor calculations).
     * Dispatches to:
     * - player being damaged
     * - player, servant or hellfire attacker damaging a target
     *
     * @param event The LivingDamageEvent
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // Unlike onLivingHurt, the attacker branches here are exclusive, so each damage event
        // reaches at most one attacker dispatch.
        LivingEntity entity = event.getEntity();

        // Player is being damaged
        if (entity instanceof Player player) {
            NightCubeContentHandler.dispatchPlayerDamage(player, event);
        }
        else {
            Entity attacker = event.getSource().m_7639_();
            if (attacker instanceof Player attackerPlayer) {
                NightCubeContentHandler.dispatchTargetDamage(attackerPlayer, event);
            } else if (attacker instanceof Summoned summoned) {
                // This branch reads the servant's owner directly rather than through
                // GoetyServantHelper, so it may resolve differently from the hurt path.
                if (summoned.m_269323_() instanceof Player owner) {
                    NightCubeContentHandler.dispatchServantTargetDamage(owner, summoned, event);
                }
            } else if (attacker instanceof Hellfire hellfire) {
                LivingEntity owner = hellfire.getOwner();
                if (owner instanceof Player hellfirePlayer) {
                    NightCubeContentHandler.dispatchTargetDamage(hellfirePlayer, event);
                } else if (owner instanceof Summoned servant) {
                    Player playerOwner = GoetyServantHelper.getOwnerPlayer(servant);
                    if (playerOwner != null) {
                        NightCubeContentHandler.dispatchServantTargetDamage(playerOwner, servant, event);
                    }
                }
            }
        }
    }

    /**
     * Called when an entity attacks another entity.
     * Dispatches to:
     * - player attacking (before attack occurs)
     *
     * @param event The LivingAttackEvent
     */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Player is attacking
        if (event.getSource().m_7639_() instanceof Player player) {
            // Fires before damage is applied, so handlers can still cancel the attack.
            NightCubeContentHandler.dispatchPlayerAttack(player, event);
        }
    }

    /**
     * Called when a living entity changes its target (for monsters).
     * Dispatches to:
     * - player being targeted by entity
     *
     * @param event The LivingChangeTargetEvent
     */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Check if the new target is a player
        if (event.getOriginalTarget() instanceof Player player) {
            // Uses the original target, not any replacement another listener may have set.
            NightCubeContentHandler.dispatchChangeTarget(player, event);
        }
    }

    /**
     * Called when a living entity dies.
     * Dispatches to:
     * - Player being killed
     * - Player killing another entity
     *
     * @param event The LivingDeathEvent
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();

        // Player is being killed
        if (entity instanceof Player player) {
            NightCubeContentHandler.dispatchPlayerDeath(player, event);
        }
        // Player is killing something
        else if (event.getSource().m_7639_() instanceof Player attackerPlayer) {
            // Only the killing player is notified; kills by servants or hellfire do not reach
            // dispatchKill.
            NightCubeContentHandler.dispatchKill(attackerPlayer, event);
        }
    }

    /**
     * Called every player tick.
     * Dispatches the end-of-tick update on the server side.
     *
     * @param event The PlayerTickEvent
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the END phase and on the server only; the client copy of the tick
        // is ignored.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }

        Player player = event.player;
        NightCubeContentHandler.dispatchPlayerTick(player);
    }

    /**
     * Called when a player's block break speed is calculated.
     * Dispatches to:
     * - break speed
     *
     * @param event The PlayerEvent.BreakSpeed
     */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // No side filter here, so this dispatch runs on both client and server.
        NightCubeContentHandler.dispatchBreakSpeed(event.getEntity(), event);
    }

    /**
     * Called when the looting level for a kill is determined.
     * Dispatches to:
     * - looting for a player or a servant's owner
     *
     * @param event The LootingLevelEvent
     */
    @SubscribeEvent
    public static void onLootingLevel(LootingLevelEvent event) {
        if (event.getDamageSource() == null) {
            return;
        }
        if (event.getDamageSource().m_7639_() instanceof Player player) {
            NightCubeContentHandler.dispatchLooting(player, event);
        }
        // Two separate ifs, but an entity cannot be both Player and Summoned here, so at most one
        // dispatch runs.
        if (event.getDamageSource().m_7639_() instanceof Summoned servant) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            if (owner != null) {
                NightCubeContentHandler.dispatchLooting(owner, event);
            }
        }
    }
}

/*
 * Routes Forge game events to NightCubeSessionService and NightCubeContentHandler, and holds no
 * state of its own. Logout, clone, dimension change, respawn and player death close the server
 * player's session with a reason string. Logout, clone and dimension change also clear that
 * player's effects, and server stop clears every session and every effect. Combat and loot events
 * are first resolved to a responsible player: the hurt player, a player attacker, the owner of a
 * tamed animal or Goety servant, or the owner of a Hellfire projectile. They are then dispatched
 * under that player's matching category. Player ticks call pre-tick at START, and at END they call
 * tick followed by the session tick.
 */
package com.renvivel.goeticlegacy.common.nightcube.event;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.entities.projectiles.Hellfire;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeServantModifiers;
import com.renvivel.goeticlegacy.common.nightcube.session.NightCubeSessionService;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 监听游戏事件并委派给各个 handler 处理。
 * 只做分发，不含业务逻辑。
 */
@Mod.EventBusSubscriber
public class NightCubeEventListener {

    // ==================== 生命周期事件 ====================

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only a ServerPlayer's session is closed, but effect clearing below runs for the event's
        // entity whatever its type.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            NightCubeSessionService.close(serverPlayer, "logout");
        }
        NightCubeContentHandler.clearPlayerEffects(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Both calls use the original player object from the clone event, not the new one.
        if (event.getOriginal() instanceof ServerPlayer serverPlayer) {
            NightCubeSessionService.close(serverPlayer, "clone");
        }
        NightCubeContentHandler.clearPlayerEffects(event.getOriginal());
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // 只在服务端清理
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof LivingEntity living) {
            // Every living entity leaving the level is passed, not only servants.
            NightCubeServantModifiers.removeEntity(living);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Sessions are cleared before effects.
        NightCubeSessionService.clearAll();
        NightCubeContentHandler.clearAllEffects();
    }

    // ==================== 战斗事件 ====================

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // The checks below are not one exclusive chain, so one hurt event can reach several
        // dispatchers. For example, a player hitting another player's tamed wolf triggers
        // TargetHurt for the attacker and ServantHurt for the wolf's owner.
        LivingEntity hurt = event.getEntity();

        // 玩家受伤 → InPlayerHurt
        if (hurt instanceof Player player) {
            NightCubeContentHandler.dispatchPlayerHurt(player, event);
        }
        // 攻击者为玩家 → InTargetHurt
        else if (event.getSource().m_7639_() instanceof Player attacker) {
            // Because of the else, a player hurting another player only reaches the victim's
            // PlayerHurt, not the attacker's TargetHurt.
            NightCubeContentHandler.dispatchTargetHurt(attacker, event);
        }

        // 受伤者为玩家宠物 → InServantHurt
        if (hurt instanceof TamableAnimal tamable && tamable.m_21824_() && tamable.m_269323_() instanceof Player owner) {
            // Dispatched only when the animal is tamed and its owner resolves to a Player.
            NightCubeContentHandler.dispatchServantHurt(owner, event);
        }
        // 受伤者为 Goety IServant → InServantHurt
        if (hurt instanceof IServant servantEntity) {
            // Servants with no owning player are ignored.
            Player owner = GoetyServantHelper.getOwnerPlayer(servantEntity);
            if (owner != null) {
                NightCubeContentHandler.dispatchServantHurt(owner, event);
            }
        }

        // 攻击者为 Goety IServant → InServantTargetHurt
        if (event.getSource().m_7639_() instanceof IServant servantAttacker) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servantAttacker);
            if (owner != null) {
                NightCubeContentHandler.dispatchServantTargetHurt(owner, event);
            }
        }

        // 火球等投射物由玩家或仆从发射 → InTargetHurt / InServantTargetHurt
        Entity directEntity = event.getSource().m_7639_();
        // The Hellfire's owner decides the category: a player owner gets TargetHurt, and a servant
        // owner is resolved to its player for ServantTargetHurt.
        if (directEntity instanceof Hellfire fireball) {
            LivingEntity fireballOwner = fireball.getOwner();
            if (fireballOwner instanceof Player playerOwner) {
                NightCubeContentHandler.dispatchTargetHurt(playerOwner, event);
            } else if (fireballOwner instanceof IServant servantOwner) {
                Player playerOwner = GoetyServantHelper.getOwnerPlayer(servantOwner);
                if (playerOwner != null) {
                    NightCubeContentHandler.dispatchServantTargetHurt(playerOwner, event);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // Unlike onLivingHurt, this is one exclusive chain, so at most one dispatch happens per
        // event. A hurt tamed animal or servant gets no victim-side dispatch here.
        LivingEntity damaged = event.getEntity();

        // 玩家受伤 → InPlayerDamage
        if (damaged instanceof Player player) {
            NightCubeContentHandler.dispatchPlayerDamage(player, event);
        }
        // 受伤者不是玩家，检查来源
        else {
            DamageSource source = event.getSource();

            // 攻击者为 Goety IServant → InServantTargetDamage
            if (source.m_7639_() instanceof IServant servantAttacker) {
                Player owner = GoetyServantHelper.getOwnerPlayer(servantAttacker);
                if (owner != null) {
                    NightCubeContentHandler.dispatchServantTargetDamage(owner, event);
                }
            }
            // 攻击者为玩家 → InTargetDamage
            else if (source.m_7639_() instanceof Player attacker) {
                NightCubeContentHandler.dispatchTargetDamage(attacker, event);
            }
            // 火球等投射物由玩家或仆从发射 → InTargetDamage / InServantTargetDamage
            else if (source.m_7639_() instanceof Hellfire fireball) {
                LivingEntity fireballOwner = fireball.getOwner();
                if (fireballOwner instanceof Player playerOwner) {
                    NightCubeContentHandler.dispatchTargetDamage(playerOwner, event);
                } else if (fireballOwner instanceof IServant servantOwner) {
                    Player playerOwner = GoetyServantHelper.getOwnerPlayer(servantOwner);
                    if (playerOwner != null) {
                        NightCubeContentHandler.dispatchServantTargetDamage(playerOwner, event);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Only player attackers are dispatched here.
        if (event.getSource().m_7639_() instanceof Player player) {
            NightCubeContentHandler.dispatchPlayerAttack(player, event);
        }
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Keyed on the original target, so handlers see mobs that were about to target a player.
        if (event.getOriginalTarget() instanceof Player player) {
            NightCubeContentHandler.dispatchChangeTarget(player, event);
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        // 玩家摔落 → LivingFall
        if (event.getEntity() instanceof Player player) {
            NightCubeContentHandler.dispatchLivingFall(player, event);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();

        // 玩家死亡 → InPlayerDeath
        if (victim instanceof Player player) {
            // 玩家死亡时强制关闭 Session
            if (player instanceof ServerPlayer serverPlayer) {
                // The session is closed before dispatchPlayerDeath, so death handlers run with it
                // already closed.
                NightCubeSessionService.close(serverPlayer, "death");
            }
            NightCubeContentHandler.dispatchPlayerDeath(player, event);
        }
        // 攻击者为玩家 → InKill
        else if (event.getSource().m_7639_() instanceof Player attacker) {
            // Kill is dispatched only for non-player victims killed by a player.
            NightCubeContentHandler.dispatchKill(attacker, event);
        }

        // 被击杀者为 Goety IServant → InServantDeath
        if (victim instanceof IServant servantVictim) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servantVictim);
            if (owner != null) {
                NightCubeContentHandler.dispatchServantDeath(owner, event);
            }
        }
    }

    // ==================== 生命周期事件（跨维度/重生） ====================

    /**
     * 玩家切换维度时关闭 Session。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Registered at LOWEST priority, so this runs after other subscribers of the event.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            NightCubeSessionService.close(serverPlayer, "dimension");
        }
        NightCubeContentHandler.clearPlayerEffects(event.getEntity());
    }

    /**
     * 玩家重生时关闭 Session。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // Respawn only closes the session; it clears no effects.
            NightCubeSessionService.close(serverPlayer, "respawn");
        }
    }

    // ==================== Tick ====================

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // 客户端不处理
        if (event.player.m_9236_().f_46443_) return;

        // Only START and END phases dispatch. The session tick runs after the END content tick and
        // only for a ServerPlayer.
        if (event.phase == TickEvent.Phase.START) {
            NightCubeContentHandler.dispatchPlayerPreTick(event.player);
        } else if (event.phase == TickEvent.Phase.END) {
            NightCubeContentHandler.dispatchPlayerTick(event.player);
            if (event.player instanceof ServerPlayer serverPlayer) {
                NightCubeSessionService.tick(serverPlayer);
            }
        }
    }

    // ==================== 非 Session 事件委托 ====================

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // No side or entity filter: every BreakSpeed event is forwarded.
        NightCubeContentHandler.dispatchBreakSpeed(event.getEntity(), event);
    }

    @SubscribeEvent
    public static void onLootingLevel(LootingLevelEvent event) {
        DamageSource source = event.getDamageSource();
        // With no damage source, nothing is dispatched.
        if (source == null) return;

        // 玩家击杀 → InLooting
        Entity entity = source.m_7639_();
        if (entity instanceof Player player) {
            NightCubeContentHandler.dispatchLooting(player, event);
        }
        // 仆从击杀 → InLooting（按仆从的主人分发）
        if (entity instanceof IServant servantEntity) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servantEntity);
            if (owner != null) {
                NightCubeContentHandler.dispatchLooting(owner, event);
            }
        }
    }
}

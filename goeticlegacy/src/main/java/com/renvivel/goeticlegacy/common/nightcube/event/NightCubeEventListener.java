/*
 * Routes server game events into the night cube systems. Lifecycle events such as logout, clone,
 * death, dimension change and respawn close the player's session through NightCubeSessionService,
 * and combat, tick, fall, looting, break-speed and block-click events go to
 * NightCubeContentHandler along with the player they are credited to. Credit can pass through a
 * damage source, a tamed pet's or servant's owner, or a Hellfire owner, so one event can reach the
 * handler more than once in different roles. A reflective handle to a container's loot table
 * field, set up once in the static block, lets a right-click queue a loot container for
 * ExplorerScrollContent.
 */
package com.renvivel.goeticlegacy.common.nightcube.event;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.entities.projectiles.Hellfire;
import com.renvivel.goeticlegacy.common.nightcube.content.book.TheInfinitumContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.ExplorerScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeServantModifiers;
import com.renvivel.goeticlegacy.common.nightcube.session.NightCubeSessionService;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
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
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.event.CurioUnequipEvent;

@Mod.EventBusSubscriber
public class NightCubeEventListener {
    /**
     * Stays null when neither lookup in the static block finds a field, and onRightClickBlock then
     * does nothing.
     */
    private static final java.lang.reflect.Field LOOT_TABLE_FIELD;

    static {
        java.lang.reflect.Field f = null;
        try {
            // The named field is tried first. When no field has that name, the first declared
            // field typed ResourceLocation is used instead, and if there is none the handle stays
            // null.
            f = RandomizableContainerBlockEntity.class.getDeclaredField("lootTable");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            for (java.lang.reflect.Field field : RandomizableContainerBlockEntity.class.getDeclaredFields()) {
                if (field.getType() == ResourceLocation.class) {
                    f = field;
                    f.setAccessible(true);
                    break;
                }
            }
        }
        LOOT_TABLE_FIELD = f;
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The session is closed only for server players, but content effects are cleared for every
        // player that logs out.
        if (event.getEntity() instanceof ServerPlayer player)
            NightCubeSessionService.close(player, "logout");
        NightCubeContentHandler.clearPlayerEffects(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Acts on the original player, the one being replaced, so its session and effects end
        // before the new copy goes on.
        if (event.getOriginal() instanceof ServerPlayer oldPlayer)
            NightCubeSessionService.close(oldPlayer, "clone");
        NightCubeContentHandler.clearPlayerEffects(event.getOriginal());
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof LivingEntity living) {
            // Only living entities are passed on, so the servant modifiers kept for them are
            // dropped when they leave the level.
            NightCubeServantModifiers.removeEntity(living);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        NightCubeSessionService.clearAll();
        NightCubeContentHandler.clearAllEffects();
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        // This first branch credits either the hurt player or, when the victim is not a player,
        // the player behind the damage source. The checks below run on their own, so a player
        // hitting their own tamed pet or servant triggers dispatchTargetHurt for the attacker and
        // dispatchServantHurt for the owner on the same event.
        if (entity instanceof Player player) {
            NightCubeContentHandler.dispatchPlayerHurt(player, event);
        } else if (event.getSource().m_7639_() instanceof Player player) {
            NightCubeContentHandler.dispatchTargetHurt(player, event);
        }

        // A tamed animal whose owner is a player counts as that player's servant, just like
        // servant entities below.
        if (entity instanceof TamableAnimal pet && pet.m_21824_()) {
            if (pet.m_269323_() instanceof net.minecraft.world.entity.player.Player player) {
                NightCubeContentHandler.dispatchServantHurt(player, event);
            }
        }
        if (entity instanceof IServant servant) {
            net.minecraft.world.entity.player.Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            if (owner != null) NightCubeContentHandler.dispatchServantHurt(owner, event);
        }
        // Damage dealt by a servant is credited to its owning player as servant target damage.
        // Servants with no player owner are ignored.
        if (event.getSource().m_7639_() instanceof IServant servant) {
            net.minecraft.world.entity.player.Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            if (owner != null) NightCubeContentHandler.dispatchServantTargetHurt(owner, event);
        }

        Entity directAttacker = event.getSource().m_7639_();
        // A Hellfire source credits its owner: a player owner as direct target damage, a servant
        // owner through that servant's player owner.
        if (directAttacker instanceof Hellfire hellfire) {
            LivingEntity owner = hellfire.getOwner();
            if (owner instanceof net.minecraft.world.entity.player.Player playerOwner) {
                NightCubeContentHandler.dispatchTargetHurt(playerOwner, event);
            } else if (owner instanceof IServant servant) {
                net.minecraft.world.entity.player.Player playerOwner = GoetyServantHelper.getOwnerPlayer(servant);
                if (playerOwner != null) NightCubeContentHandler.dispatchServantTargetHurt(playerOwner, event);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // Unlike onLivingHurt this is one if-else chain, so each damage event is dispatched at
        // most once. A player victim wins over any attacker, and a servant attacker is checked
        // before a player or a Hellfire.
        if (entity instanceof Player player) {
            NightCubeContentHandler.dispatchPlayerDamage(player, event);
        } else {
            Entity attacker = event.getSource().m_7639_();
            if (attacker instanceof IServant servant) {
                net.minecraft.world.entity.player.Player owner = GoetyServantHelper.getOwnerPlayer(servant);
                if (owner != null) NightCubeContentHandler.dispatchServantTargetDamage(owner, event);
            } else if (attacker instanceof Player player) {
                NightCubeContentHandler.dispatchTargetDamage(player, event);
            } else if (attacker instanceof Hellfire hellfire) {
                LivingEntity owner = hellfire.getOwner();
                if (owner instanceof net.minecraft.world.entity.player.Player playerOwner) {
                    NightCubeContentHandler.dispatchTargetDamage(playerOwner, event);
                } else if (owner instanceof IServant servant) {
                    net.minecraft.world.entity.player.Player playerOwner = GoetyServantHelper.getOwnerPlayer(servant);
                    if (playerOwner != null) NightCubeContentHandler.dispatchServantTargetDamage(playerOwner, event);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Only an attacking player is notified. Attacks by servants are not routed here.
        if (event.getSource().m_7639_() instanceof Player player) {
            NightCubeContentHandler.dispatchPlayerAttack(player, event);
        }
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Uses the original target, so the handler sees the player that was about to be targeted.
        if (event.getOriginalTarget() instanceof Player player) {
            NightCubeContentHandler.dispatchChangeTarget(player, event);
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player player) {
            NightCubeContentHandler.dispatchLivingFall(player, event);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player player) {
            if (player instanceof ServerPlayer serverPlayer) {
                // The session is closed before the death dispatch, so death handlers run with the
                // session already ended.
                NightCubeSessionService.close(serverPlayer, "death");
            }
            NightCubeContentHandler.dispatchPlayerDeath(player, event);
        } else if (event.getSource().m_7639_() instanceof Player player) {
            NightCubeContentHandler.dispatchKill(player, event);
        }

        // Runs apart from the branch above, so a servant killed by a player yields both a kill
        // dispatch and a servant death dispatch.
        if (entity instanceof IServant servant) {
            net.minecraft.world.entity.player.Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            if (owner != null) NightCubeContentHandler.dispatchServantDeath(owner, event);
        }
    }

    /**
     * LOWEST priority runs this after higher-priority listeners of the same event. The session is
     * closed, then effects are cleared, then flight is resynced.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            NightCubeSessionService.close(player, "dimension");
        NightCubeContentHandler.clearPlayerEffects(event.getEntity());
        NightCubeContentHandler.resyncFlight(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn closes the session and resyncs flight but does not clear effects.
        if (event.getEntity() instanceof ServerPlayer player)
            NightCubeSessionService.close(player, "respawn");
        NightCubeContentHandler.resyncFlight(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.player.m_9236_().f_46443_) return;
        // START and END go to separate dispatch methods, and the session tick runs only at END,
        // after dispatchPlayerTick.
        if (event.phase == TickEvent.Phase.START) {
            NightCubeContentHandler.dispatchPlayerPreTick(event.player);
        } else if (event.phase == TickEvent.Phase.END) {
            NightCubeContentHandler.dispatchPlayerTick(event.player);
            if (event.player instanceof ServerPlayer player)
                NightCubeSessionService.tick(player);
        }
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // Every break-speed event is forwarded, with no side check.
        NightCubeContentHandler.dispatchBreakSpeed(event.getEntity(), event);
    }

    @SubscribeEvent
    public static void onLootingLevel(LootingLevelEvent event) {
        var source = event.getDamageSource();
        // A looting event without a damage source has no attacker and is skipped.
        if (source == null) return;
        Entity attacker = source.m_7639_();
        if (attacker instanceof Player player) {
            NightCubeContentHandler.dispatchLooting(player, event);
        }
        // A servant's kill counts toward its player owner's looting, just as a player's own kill
        // does.
        if (attacker instanceof IServant servant) {
            net.minecraft.world.entity.player.Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            if (owner != null) NightCubeContentHandler.dispatchLooting(owner, event);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().f_46443_) return;
        if (LOOT_TABLE_FIELD == null) return;
        Player player = event.getEntity();
        BlockPos pos = event.getPos();
        net.minecraft.world.level.block.entity.BlockEntity be = event.getLevel().m_7702_(pos);
        if (!(be instanceof RandomizableContainerBlockEntity lootChest)) return;
        // Containers whose persistent data carry the explored flag are skipped.
        if (lootChest.getPersistentData().m_128471_("GoeticLegacyChestExplored")) return;
        ResourceLocation lootTableId;
        try {
            // Reads the loot table through the reflective handle. An access failure, or a null
            // value when the container has no loot table set, ends the handler without queuing.
            lootTableId = (ResourceLocation) LOOT_TABLE_FIELD.get(lootChest);
        } catch (IllegalAccessException e) {
            return;
        }
        if (lootTableId == null) return;
        ItemStack cube = NightCubeContentHandler.findPlayerNightCube(player);
        if (cube.m_41619_()) return;
        // Only a player holding a night cube whose functioning contents include
        // ExplorerScrollContent queues the chest. The click itself is never cancelled.
        boolean hasScroll = NightCubeContentHandler.getFunctioningContents(cube, player).stream()
                .anyMatch(e -> e.content() instanceof ExplorerScrollContent);
        if (!hasScroll) return;
        ExplorerScrollContent.addPendingChest(player, pos, lootTableId);
    }

    @SubscribeEvent
    public static void onCurioUnequip(CurioUnequipEvent event) {
        // An unequip already denied by another listener is left as it is.
        if (event.getResult() == Event.Result.DENY) return;
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(event.getStack().m_41720_());
        // Only the one ring id is handled, and a stack whose item has no registry key is ignored.
        if (itemId == null || !itemId.equals(DESOLATION_RING_ID)) return;
        if (event.getEntity() instanceof Player player) {
            if (!hasInfinitumActive(player)) return;
            // ALLOW is set only while the Infinitum content is functioning; otherwise the result
            // stays as other listeners left it.
            event.setResult(Event.Result.ALLOW);
        }
    }

    /**
     * Declared below its first use, but static fields are set when the class initializes, before
     * any handler can run.
     */
    private static final ResourceLocation DESOLATION_RING_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "desolation_ring");

    private static boolean hasInfinitumActive(Player player) {
        ItemStack cube = NightCubeContentHandler.findPlayerNightCube(player);
        if (cube.m_41619_()) return false;
        // Compares by identity with the single INSTANCE, unlike the type test used for
        // ExplorerScrollContent.
        return NightCubeContentHandler.getFunctioningContents(cube, player).stream()
                .anyMatch(e -> e.content() == TheInfinitumContent.INSTANCE);
    }
}

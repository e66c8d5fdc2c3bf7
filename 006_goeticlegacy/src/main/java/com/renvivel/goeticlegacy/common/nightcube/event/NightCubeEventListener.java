/*
 * Routes Forge and Curios events to the night-cube content handler by working out which player an
 * event belongs to. That player can be the victim, the attacker, the owner of a tamed pet or Goety
 * servant, or the owner behind a Hellfire projectile. Hurt, death and looting events can reach
 * several dispatches for one event. The damage event stops at the player path and otherwise takes
 * only one attacker branch. A reflective handle to a container field, resolved once at class load,
 * lets a right-click on an unexplored loot container queue it for the explorer scroll. Unequipping
 * one ring is allowed while Infinitum content is active.
 */
package com.renvivel.goeticlegacy.common.nightcube.event;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.entities.projectiles.Hellfire;
import com.renvivel.goeticlegacy.common.nightcube.content.book.TheInfinitumContent;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.ExplorerScrollContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.event.CurioUnequipEvent;

@Mod.EventBusSubscriber
public class NightCubeEventListener {

    /**
     * Stays null when neither lookup finds a field, and the right-click handler then does nothing.
     */
    private static final Field LOOT_TABLE_FIELD;
    private static final ResourceLocation DESOLATION_RING_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "desolation_ring");

    static {
        Field f = null;
        try {
            // Looks up the field by name first. If no field has that name, the loop falls back to
            // the first declared field of type ResourceLocation and treats it as the loot table.
            f = RandomizableContainerBlockEntity.class.getDeclaredField("lootTable");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            for (Field field : RandomizableContainerBlockEntity.class.getDeclaredFields()) {
                if (field.getType() == ResourceLocation.class) {
                    f = field;
                    f.setAccessible(true);
                    break;
                }
            }
        }
        // Assigned once after both attempts so the static final field is set whichever path ran.
        LOOT_TABLE_FIELD = f;
    }

    /**
     * A player victim only dispatches player-hurt. Otherwise a player source dispatches
     * target-hurt. The pet, servant-victim, servant-attacker and Hellfire checks below are
     * independent, so one event can reach several dispatches. For example, a tamed pet hit by a
     * player gets both target-hurt and servant-hurt.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();

        // Player hurt (damage taken)
        if (entity instanceof Player player) {
            NightCubeContentHandler.dispatchPlayerHurt(player, event);
        }
        // Player dealt damage to target (attack)
        else if (event.getSource().m_7639_() instanceof Player attackingPlayer) {
            NightCubeContentHandler.dispatchTargetHurt(attackingPlayer, event);
        }

        // Vanilla TamableAnimal servant hurt
        if (entity instanceof TamableAnimal pet && pet.m_21824_() && pet.m_269323_() instanceof Player petOwner) {
            // The dispatch goes to the pet's owner while the event's entity is still the pet.
            NightCubeContentHandler.dispatchServantHurt(petOwner, event);
        }

        // Goety servant hurt (being hit)
        if (entity instanceof IServant servant) {
            // A servant whose owner lookup returns null is skipped.
            Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            if (owner != null) {
                NightCubeContentHandler.dispatchServantHurt(owner, event);
            }
        }

        // Goety servant attacking target (dealing damage)
        if (event.getSource().m_7639_() instanceof IServant attackingServant) {
            Player owner = GoetyServantHelper.getOwnerPlayer(attackingServant);
            if (owner != null) {
                NightCubeContentHandler.dispatchServantTargetHurt(owner, event);
            }
        }

        // Hellfire projectile dealing damage
        Entity directAttacker = event.getSource().m_7639_();
        if (directAttacker instanceof Hellfire hellfire) {
            LivingEntity owner = hellfire.getOwner();
            if (owner instanceof Player ownerPlayer) {
                NightCubeContentHandler.dispatchTargetHurt(ownerPlayer, event);
            } else if (owner instanceof IServant ownerServant) {
                Player playerOwner = GoetyServantHelper.getOwnerPlayer(ownerServant);
                if (playerOwner != null) {
                    NightCubeContentHandler.dispatchServantTargetHurt(playerOwner, event);
                }
            }
        }
    }

    /**
     * Unlike onLivingHurt, these branches are exclusive. Only the first matching attacker type
     * among servant, player and Hellfire dispatches.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();

        // Player takes damage (cancelable — fires before actual application)
        if (entity instanceof Player player) {
            NightCubeContentHandler.dispatchPlayerDamage(player, event);
            return; // player path is exclusive
        }

        Entity attacker = event.getSource().m_7639_();

        // Servant deals damage to target
        if (attacker instanceof IServant servant) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            if (owner != null) {
                NightCubeContentHandler.dispatchServantTargetDamage(owner, event);
            }
        }
        // Player deals damage to target
        else if (attacker instanceof Player attackingPlayer) {
            NightCubeContentHandler.dispatchTargetDamage(attackingPlayer, event);
        }
        // Hellfire projectile dealing damage
        else if (attacker instanceof Hellfire hellfire) {
            LivingEntity owner = hellfire.getOwner();
            if (owner instanceof Player ownerPlayer) {
                NightCubeContentHandler.dispatchTargetDamage(ownerPlayer, event);
            } else if (owner instanceof IServant ownerServant) {
                Player playerOwner = GoetyServantHelper.getOwnerPlayer(ownerServant);
                if (playerOwner != null) {
                    NightCubeContentHandler.dispatchServantTargetDamage(playerOwner, event);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Only attacks whose m_7639_ entity is a player are dispatched.
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        NightCubeContentHandler.dispatchPlayerAttack(player, event);
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Keyed to the player who was targeted before the change, so content can react to a mob
        // switching its target away from that player.
        if (!(event.getOriginalTarget() instanceof Player player)) return;
        NightCubeContentHandler.dispatchChangeTarget(player, event);
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        NightCubeContentHandler.dispatchLivingFall(player, event);
    }

    /**
     * Same shape as onLivingHurt: a player death rules out the kill dispatch, but servant death is
     * checked separately.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();

        // Player death
        if (entity instanceof Player player) {
            NightCubeContentHandler.dispatchPlayerDeath(player, event);
        }
        // Player killed the entity
        else if (event.getSource().m_7639_() instanceof Player attackingPlayer) {
            NightCubeContentHandler.dispatchKill(attackingPlayer, event);
        }

        // Servant death
        if (entity instanceof IServant servant) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            if (owner != null) {
                NightCubeContentHandler.dispatchServantDeath(owner, event);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Returns early when the level's f_46443_ flag is set. START and END go to separate
        // pre-tick and tick dispatches.
        if (event.player.m_9236_().f_46443_) return;
        if (event.phase == TickEvent.Phase.START) {
            NightCubeContentHandler.dispatchPlayerPreTick(event.player);
        } else if (event.phase == TickEvent.Phase.END) {
            NightCubeContentHandler.dispatchPlayerTick(event.player);
        }
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // Dispatched for every break-speed event, with no side check.
        NightCubeContentHandler.dispatchBreakSpeed(event.getEntity(), event);
    }

    @SubscribeEvent
    public static void onLootingLevel(LootingLevelEvent event) {
        DamageSource source = event.getDamageSource();
        // A null damage source ends here, before any attacker lookup.
        if (source == null) return;

        Entity attacker = source.m_7639_();
        // Player and servant attackers are tested separately. For a servant, the looting dispatch
        // goes to its owning player.
        if (attacker instanceof Player player) {
            NightCubeContentHandler.dispatchLooting(player, event);
        }
        if (attacker instanceof IServant servant) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            if (owner != null) {
                NightCubeContentHandler.dispatchLooting(owner, event);
            }
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Also returns when the reflective field was never found, since the loot table cannot be
        // read.
        if (event.getLevel().f_46443_) return;
        if (LOOT_TABLE_FIELD == null) return;

        Player player = event.getEntity();
        BlockPos pos = event.getPos();
        BlockEntity be = event.getLevel().m_7702_(pos);

        if (!(be instanceof RandomizableContainerBlockEntity lootChest)) return;
        // A container already flagged GoeticLegacyChestExplored in its persistent data is ignored.
        // The flag is not set in this method.
        if (lootChest.getPersistentData().m_128471_("GoeticLegacyChestExplored")) return;

        ResourceLocation lootTableId;
        try {
            // A null value means no loot table is attached, so nothing is queued.
            lootTableId = (ResourceLocation) LOOT_TABLE_FIELD.get(lootChest);
        } catch (IllegalAccessException e) {
            return;
        }
        if (lootTableId == null) return;

        ItemStack cube = NightCubeContentHandler.findPlayerNightCube(player);
        // An empty stack means the player carries no night cube.
        if (cube.m_41619_()) return;

        // Matches any active ExplorerScrollContent by type, whereas hasInfinitumActive compares
        // against the Infinitum singleton.
        boolean hasScroll = NightCubeContentHandler.getActiveContents(cube).stream()
                .anyMatch(active -> active.content() instanceof ExplorerScrollContent);
        if (!hasScroll) return;

        // The pending queue belongs to ExplorerScrollContent. This handler only adds the position
        // and loot table id.
        ExplorerScrollContent.addPendingChest(player, pos, lootTableId);
    }

    @SubscribeEvent
    public static void onCurioUnequip(CurioUnequipEvent event) {
        // A result already set to DENY is left alone, and only the item whose registry id equals
        // DESOLATION_RING_ID goes further.
        if (event.getResult() == Event.Result.DENY) return;
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(event.getStack().m_41720_());
        if (itemId == null || !itemId.equals(DESOLATION_RING_ID)) return;
        // Only intercept if Infinitum is active
        if (event.getEntity() instanceof Player player) {
            if (!hasInfinitumActive(player)) return;
            // Forces ALLOW only for a player with Infinitum active. Non-player wearers and players
            // without it keep the current result.
            event.setResult(Event.Result.ALLOW);
        }
    }

    /**
     * Finds the player's night cube and checks whether any active entry is the Infinitum
     * singleton. With no cube it returns false.
     */
    private static boolean hasInfinitumActive(Player player) {
        ItemStack cube = NightCubeContentHandler.findPlayerNightCube(player);
        if (cube.m_41619_()) return false;
        return NightCubeContentHandler.getActiveContents(cube).stream()
                .anyMatch(e -> e.content() == TheInfinitumContent.INSTANCE);
    }
}

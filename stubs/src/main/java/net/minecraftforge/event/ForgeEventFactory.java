// Stand-in for Forge's net.minecraftforge.event.ForgeEventFactory (host type; posts events for game hooks the mod calls).
package net.minecraftforge.event;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.player.PlayerDestroyItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;

public class ForgeEventFactory {
    /** The break speed after listeners; -1 when a listener cancelled breaking. */
    public static float getBreakSpeed(Player player, BlockState state, float original, BlockPos pos) {
        PlayerEvent.BreakSpeed event = new PlayerEvent.BreakSpeed(player, state, original, pos);
        return MinecraftForge.EVENT_BUS.post(event) ? -1 : event.getNewSpeed();
    }

    /** The teleport command's event for the entity (its target may be changed, or it cancelled). */
    public static net.minecraftforge.event.entity.EntityTeleportEvent.TeleportCommand onEntityTeleportCommand(Entity entity,
            double targetX, double targetY, double targetZ) {
        var event = new net.minecraftforge.event.entity.EntityTeleportEvent.TeleportCommand(entity, targetX, targetY, targetZ);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** True when a listener cancelled the impact. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        return MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray));
    }

    /** Whether the entity may grief: a listener's ALLOW or DENY, otherwise the mobGriefing game rule. */
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        EntityMobGriefingEvent event = new EntityMobGriefingEvent(entity);
        MinecraftForge.EVENT_BUS.post(event);
        Event.Result result = event.getResult();
        return result == Event.Result.DEFAULT ? level.m_46469_().m_46207_(GameRules.f_46132_) : result == Event.Result.ALLOW;
    }

    /** Finishes a mob's spawn (its own finalizeSpawn). */
    public static SpawnGroupData onFinalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                 MobSpawnType spawnType, SpawnGroupData spawnData, CompoundTag spawnTag) {
        return mob.m_6518_(level, difficulty, spawnType, spawnData, spawnTag);
    }

    /** The pickup event of a player touching an item: -1 when a listener cancelled it, 1 when one allowed it, else 0. */
    public static int onItemPickup(net.minecraft.world.entity.item.ItemEntity item, Player player) {
        Event event = new net.minecraftforge.event.entity.player.EntityItemPickupEvent(player, item);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return -1;
        }
        return event.getResult() == Event.Result.ALLOW ? 1 : 0;
    }

    /** Tells listeners what a player picked up from an item on the ground. */
    public static void firePlayerItemPickupEvent(Player player, net.minecraft.world.entity.item.ItemEntity item, ItemStack copy) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemPickupEvent(player, item, copy));
    }

    /** A bow's release: the charge that ArrowLooseEvent leaves, -1 when it is cancelled. */
    public static int onArrowLoose(ItemStack bow, net.minecraft.world.level.Level level, Player player, int charge, boolean hasAmmo) {
        var event = new net.minecraftforge.event.entity.player.ArrowLooseEvent(player, bow, level, charge, hasAmmo);
        return MinecraftForge.EVENT_BUS.post(event) ? -1 : event.getCharge();
    }

    public static void onPlayerDestroyItem(Player player, ItemStack stack, InteractionHand hand) {
        MinecraftForge.EVENT_BUS.post(new PlayerDestroyItemEvent(player, stack, hand));
    }

    /** Whether the entity may convert into the type: false when a listener cancelled LivingConversionEvent.Pre. */
    public static boolean canLivingConvert(LivingEntity entity, EntityType<? extends LivingEntity> outcome) {
        return !MinecraftForge.EVENT_BUS.post(new LivingConversionEvent.Pre(entity, outcome));
    }

    /** Tells listeners that the entity converted into the outcome. */
    public static void onLivingConvert(LivingEntity entity, LivingEntity outcome) {
        MinecraftForge.EVENT_BUS.post(new LivingConversionEvent.Post(entity, outcome));
    }
}

/*
 * Four Forge handlers share two predicates that never hold together. isHoldingAndBlocking means
 * the umbrella is being used in the off hand. isUmbrellaOpenInMainHand means it is held in the
 * main hand while no umbrella is in use. The tick handler refreshes effects only in the open
 * state. Projectile impact and attack events act only while blocking. The hurt handler checks
 * blocking first and returns, so the blocking reduction and the height-based reduction never
 * stack.
 */
package com.renvivel.goeticlegacy.event.wind;

import com.Polarice3.Goety.utils.ColorUtil;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.item.wind.WindUmbrellaItem;
import com.renvivel.goeticlegacy.common.particle.WindBlowParticleOption;
import com.renvivel.goeticlegacy.event.passive.NeroticLanternPassiveHandler;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 风之伞（副手格挡 + 主手持有雨伞）事件处理：
 * <ul>
 *   <li>主手撑伞时每 5t 续一次防晒效果，坠落时施加短时缓降；</li>
 *   <li>副手格挡时反弹命中玩家的投射物，并消耗耐久；</li>
 *   <li>副手格挡时伤害降至一成（无视盾牌的伤害除外），按原伤害消耗耐久；</li>
 *   <li>副手格挡时被持斧攻击者击中有一半几率进入冷却；</li>
 *   <li>主手撑伞时按攻击者的高度差减伤，幻翼的伤害固定减免。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WindUmbrellaEventHandler {

    /** 主手撑伞时按攻击者高度差计算的伤害减免上限。 */
    private static final float MAX_HEIGHT_REDUCTION = 0.75F;
    /** 高度差达到该值（格）时减免达到上限。 */
    private static final float HEIGHT_FULL_THRESHOLD = 10.0F;
    /** 主手撑伞时来自幻翼的固定伤害减免。 */
    private static final float PHANTOM_REDUCTION = 0.75F;
    /** 撑伞效果的检查周期（tick）。 */
    private static final int SLOW_FALL_CHECK_INTERVAL = 5;
    /** 坠落距离超过该阈值后施加短时缓降。 */
    private static final float FALL_THRESHOLD = 1.5F;
    /** 缓降效果的持续时长（tick）。 */
    private static final int SLOW_FALL_DURATION = 10;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the logical server continues, so effects are applied once per tick
        // and not again on the client.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.level().isClientSide()) return;

        // 主手撑伞时每 5t 续一次防晒效果。
        if (player.tickCount % 5 != 0) return;
        if (!isUmbrellaOpenInMainHand(player)) return;
        NeroticLanternPassiveHandler.applySunscreen(player, 20);
        // Slow falling is re-applied every 5 ticks while the fall lasts; its 10-tick duration
        // overlaps the next check, so the effect does not lapse mid-fall.
        if (player.fallDistance > FALL_THRESHOLD && !player.onGround()) {
            // The three false flags make the effect non-ambient, without particles and without an
            // HUD icon.
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, SLOW_FALL_DURATION, 0, false, false, false));
        }
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getEntity() instanceof Projectile projectile)) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult entityHitResult)) return;
        if (!(entityHitResult.getEntity() instanceof Player player)) return;
        if (!isHoldingAndBlocking(player)) return;

        // Cancelling the impact stops the projectile from hitting the player after it has been
        // deflected back.
        MobUtil.deflectProjectile(projectile, projectile.getOwner(), player);
        event.setCanceled(true);
        // Each deflected projectile costs one durability, whatever the projectile is.
        player.getUseItem().hurtAndBreak(1, player, (e) -> e.broadcastBreakEvent(player.getUsedItemHand()));

        if (player.level() instanceof ServerLevel serverLevel) {
            // With a count of 0, the offsets act as a direction for a single particle; here they
            // are all zero.
            serverLevel.sendParticles(new WindBlowParticleOption(ColorUtil.WHITE.red(), ColorUtil.WHITE.green(),
                            ColorUtil.WHITE.blue(), 2, 0.3F), projectile.getX(), projectile.getY(), projectile.getZ(), 0, 0.0D, 0.0D, 0.0D, 0.5D);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        // 副手格挡：伤害降至一成（无视盾牌的伤害除外），按原伤害消耗耐久
        if (isHoldingAndBlocking(player)) {
            // Damage that bypasses shields passes through at full strength, costs no durability,
            // and also skips the main-hand reduction below.
            if (event.getSource().is(DamageTypeTags.BYPASSES_SHIELD)) return;
            float original = event.getAmount();
            event.setAmount(original * 0.1F);
            // The durability cost uses the damage before reduction. For example, 25 damage becomes
            // 2.5 and costs 2 durability; 5 damage becomes 0.5 and still costs the minimum of 1.
            int damage = Math.max(1, (int) (original / 10.0F));
            player.getUseItem().hurtAndBreak(damage, player, (e) -> e.broadcastBreakEvent(player.getUsedItemHand()));
            return;
        }

        // 主手撑伞（未格挡）：按攻击者相对玩家的高度差减伤
        if (!isUmbrellaOpenInMainHand(player)) return;

        float original = event.getAmount();
        float reduction = 0.0F;
        Entity sourceEntity = event.getSource().getEntity();
        // Phantoms are checked first, so they always get the fixed 0.75 reduction, however high
        // they are.
        if (sourceEntity instanceof Phantom) {
            // 幻翼造成的伤害固定减免
            reduction = PHANTOM_REDUCTION;
        } else if (event.getSource().getEntity() instanceof LivingEntity attacker) {
            // getEntity is the causing entity, such as an archer, so a projectile's shooter's
            // height counts. For example, an attacker 4 blocks above gives 0.4 × 0.75 = 0.3,
            // turning 10 damage into 7; 10 or more blocks caps the reduction at 0.75.
            double heightDiff = attacker.getY() - player.getY();
            if (heightDiff > 0) {
                reduction = (float) Math.min(heightDiff / HEIGHT_FULL_THRESHOLD, 1.0D) * MAX_HEIGHT_REDUCTION;
            }
        }
        // An attacker at or below the player's height, or a source with no living entity, leaves
        // the damage unchanged.
        if (reduction > 0) {
            event.setAmount(original * (1.0F - reduction));
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!isHoldingAndBlocking(player)) return;

        // Only the direct entity is checked, so damage delivered by a projectile never triggers
        // the axe disable.
        Entity entity = event.getSource().getDirectEntity();
        if (!(entity instanceof LivingEntity attacker)) return;
        ItemStack stackInHand = attacker.getMainHandItem();
        if (stackInHand.getItem() instanceof AxeItem) {
            // On a 50% roll, the umbrella item goes on a 100-tick cooldown and the block ends at
            // once, much like a shield being disabled.
            if (attacker.getRandom().nextFloat() < 0.5F) {
                player.getCooldowns().addCooldown((Item) ModItems.WIND_UMBRELLA.get(), 100);
                player.stopUsingItem();
                // A null player plays the sound to everyone nearby, including the blocking player.
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.SHIELD_BREAK, player.getSoundSource(), 0.8F, 0.8F);
            }
        }
    }

    /**
     * Only the off hand counts; using the umbrella in the main hand is not treated as blocking.
     */
    private static boolean isHoldingAndBlocking(Player player) {
        return player.isUsingItem()
                && player.getUsedItemHand() == InteractionHand.OFF_HAND
                && player.getUseItem().getItem() instanceof WindUmbrellaItem;
    }

    /**
     * 主手持有风之伞，且当前没有在使用风之伞。
     */
    private static boolean isUmbrellaOpenInMainHand(Player player) {
        // Using an umbrella in either hand rules out the open state, so this predicate is false
        // whenever isHoldingAndBlocking is true.
        if (player.isUsingItem() && player.getUseItem().getItem() instanceof WindUmbrellaItem) {
            return false; // 正在使用风之伞时不算撑伞
        }
        return player.getMainHandItem().getItem() instanceof WindUmbrellaItem;
    }

}

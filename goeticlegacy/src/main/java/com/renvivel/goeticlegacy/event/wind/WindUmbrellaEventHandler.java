/*
 * Gives the wind umbrella two sets of passives, depending on how the player holds it. When it sits
 * in the main hand and is not being used, it counts as open: every fifth server tick it applies
 * sunscreen and, while the player is falling, a short status effect. It also reduces damage from
 * phantoms and from sources standing above the player. When it is being used in the off hand, it
 * counts as blocking: it deflects projectiles that hit the player, cuts incoming damage to 10% at
 * a durability cost, and axe hits may put it on cooldown. Blocking takes precedence in the hurt
 * handler, so the two reductions never stack.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WindUmbrellaEventHandler {

    // 白伞被动技能配置
    private static final float MAX_HEIGHT_REDUCTION = 0.75F; // 最大高度伤害减免 75%
    /**
     * The height reduction scales linearly up to this distance; a source 4 blocks above gives 4/10
     * × 0.75 = 30% reduction.
     */
    private static final float HEIGHT_FULL_THRESHOLD = 10.0F; // 10格以上达到最大减免
    private static final float PHANTOM_REDUCTION = 0.75F; // 对幻翼75%伤害减免
    /**
     * Because the check runs every 5 ticks and the effect lasts 10, it is renewed before it runs
     * out for as long as the conditions hold.
     */
    private static final int SLOW_FALL_CHECK_INTERVAL = 5; // 缓降检查间隔
    private static final float FALL_THRESHOLD = 1.5F; // 下落阈值
    private static final int SLOW_FALL_DURATION = 10; // 缓降持续时间

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server side does any work, so the effects are applied once per
        // tick and only by the server.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        // Only check periodically
        if (player.f_19797_ % SLOW_FALL_CHECK_INTERVAL != 0) return;

        // 检查条件：主手持着白伞（未在使用白伞）
        if (!isUmbrellaOpenInMainHand(player)) return;

        // Apply sunscreen
        NeroticLanternPassiveHandler.applySunscreen(player, 20);

        // 下落时缓降
        if (player.f_19789_ > FALL_THRESHOLD && !player.m_20096_()) {
            // This is applied only after more than 1.5 blocks of fall while airborne, at amplifier
            // 0 with all three display flags false.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, SLOW_FALL_DURATION, 0, false, false, false));
        }
    }

    // 偏转弹射物
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getEntity() instanceof Projectile projectile)) return;
        // Block hits are ignored; only a projectile striking an entity that is a blocking player
        // is deflected.
        if (!(event.getRayTraceResult() instanceof EntityHitResult entityHit)) return;
        if (!(entityHit.m_82443_() instanceof Player player)) return;

        // 检查是否副手持白伞且正在抵挡
        if (!isHoldingAndBlocking(player)) return;

        // 偏转投射物
        MobUtil.deflectProjectile(projectile, projectile.m_19749_(), player);
        // Cancelling the impact keeps the projectile from hitting the player once MobUtil has
        // redirected it, using the projectile's owner.
        event.setCanceled(true);

        // 消耗耐久
        player.m_21211_().m_41622_(1, player, p -> p.m_21190_(player.m_7655_()));

        // 发送风效果粒子
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // 使用一个小的白色风粒子作为表示
            WindBlowParticleOption particle = new WindBlowParticleOption(
                    ColorUtil.WHITE.red(),
                    ColorUtil.WHITE.green(),
                    ColorUtil.WHITE.blue(),
                    2,
                    0.3F
            );
            // One burst of white wind particles is spawned at the projectile's position, and only
            // when the level is a ServerLevel.
            serverLevel.m_8767_(particle,
                    projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(),
                    0, 0, 0, 0, 0.5);
        }
    }

    // 抵挡时伤害减免 + 高处/幻翼伤害减免
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        // 检查是否副手持白伞且正在抵挡
        if (isHoldingAndBlocking(player)) {
            // 带此标签的伤害不做减免
            if (event.getSource().m_269533_(DamageTypeTags.f_276146_)) {
                // Damage carrying this tag is passed through at full strength and costs no
                // durability.
                return;
            }
            // Example: 25 damage becomes 2.5 and costs max(1, 2) = 2 durability; 5 damage becomes
            // 0.5 and still costs 1.
            float originalDamage = event.getAmount();
            // 只受到10%伤害
            event.setAmount(originalDamage * 0.1F);

            // 消耗耐久
            int durabilityCost = Math.max(1, (int) (originalDamage / 10));
            player.m_21211_().m_41622_(durabilityCost, player, p -> p.m_21190_(player.m_7655_()));
            // Returning here keeps the open-umbrella reductions from also applying while the
            // player is blocking.
            return;
        }

        // 主手持着（收起状态）：高处伤害减免和幻翼伤害减免
        if (isUmbrellaOpenInMainHand(player)) {
            float originalDamage = event.getAmount();
            float reductionPercent = 0.0F;

            // 检查幻翼
            if (event.getSource().m_7639_() instanceof Phantom) {
                // Phantoms are checked first, so they always get the flat 75% whatever their
                // height.
                reductionPercent = PHANTOM_REDUCTION;
            }
            // 高处伤害减免
            else if (event.getSource().m_7639_() instanceof LivingEntity attacker) {
                // Only a source above the player counts; a source level with or below the player
                // gives no reduction.
                double heightDiff = attacker.m_20186_() - player.m_20186_();
                if (heightDiff > 0) {
                    // 高度越高减免越多，但有上限
                    float heightRatio = (float) Math.min(heightDiff / HEIGHT_FULL_THRESHOLD, 1.0);
                    reductionPercent = heightRatio * MAX_HEIGHT_REDUCTION;
                }
            }

            if (reductionPercent > 0) {
                // Example: 8 damage from a source 12 blocks up gives a ratio capped at 1, a 75%
                // cut, and 2 damage taken.
                event.setAmount(originalDamage * (1.0F - reductionPercent));
            }
        }
    }

    // 斧头攻击可使白伞冷却
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        // 检查是否副手持白伞且正在抵挡
        if (!isHoldingAndBlocking(player)) return;

        // 检测斧头攻击
        if (event.getSource().m_7640_() instanceof LivingEntity attacker) {
            ItemStack attackerWeapon = attacker.m_21205_();
            // Only the attacker's main-hand item is checked for an axe.
            if (attackerWeapon.m_41720_() instanceof AxeItem) {
                // 斧头攻击，使白伞冷却
                if (attacker.m_217043_().m_188501_() < 0.5F) { // 50%概率使白伞冷却
                    // The cooldown is set on the umbrella item type for 100 ticks.
                    player.m_36335_().m_41524_(ModItems.WIND_UMBRELLA.get(), 100); // 5秒冷却
                    player.m_5810_();
                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            SoundEvents.f_12347_, player.m_5720_(), 0.8F, 0.8F);
                }
            }
        }
    }

    private static boolean isHoldingAndBlocking(Player player) {
        // Blocking requires that an item is in use, that it is used from the off hand, and that
        // the item in use is an umbrella.
        return player.m_6117_()
                && player.m_7655_() == InteractionHand.OFF_HAND
                && player.m_21211_().m_41720_() instanceof WindUmbrellaItem;
    }

    private static boolean isUmbrellaOpenInMainHand(Player player) {
        // 主手持着白伞，且当前没有在使用白伞
        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof WindUmbrellaItem) {
            // An umbrella being used in either hand disqualifies the open state, even if the main
            // hand also holds one.
            return false; // 正在使用白伞
        }
        return player.m_21205_().m_41720_() instanceof WindUmbrellaItem;
    }
}

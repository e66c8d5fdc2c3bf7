/*
 * Handles the wind umbrella in two modes: held open in the main hand, or raised in the off hand as
 * a shield. Every fifth player tick, an open umbrella refreshes a sunscreen effect and, while the
 * player is falling, a short potion effect. The impact, hurt and attack events act on the raised
 * umbrella: they deflect projectiles, cut damage to a tenth and let axes put the umbrella on
 * cooldown. The open umbrella also reduces damage from phantoms and from living attackers standing
 * higher. The two predicates at the bottom decide the mode and can never both be true.
 */
package com.renvivel.goeticlegacy.event.wind;

import com.Polarice3.Goety.client.particles.WindBlowParticleOption;
import com.Polarice3.Goety.utils.ColorUtil;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.item.wind.WindUmbrellaItem;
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

    // 常量定义
    private static final float MAX_HEIGHT_REDUCTION = 0.75f; // 高度减伤上限 75%
    /**
     * The height difference at which the reduction reaches MAX_HEIGHT_REDUCTION; beyond this it
     * stays capped.
     */
    private static final float HEIGHT_FULL_THRESHOLD = 10.0f; // 10格高度时达到 75% 减伤
    private static final float PHANTOM_REDUCTION = 0.75f; // 对幻翼 75% 减伤
    /**
     * Applied as a modulo on the player's tick counter, so the logic runs on one tick in five.
     */
    private static final int SLOW_FALL_CHECK_INTERVAL = 5; // 每5 ticks 检查一次
    private static final float FALL_THRESHOLD = 1.5f; // 保底缓降触发阈值
    /**
     * Twice the check interval, so the effect is renewed before it runs out while the fall
     * continues.
     */
    private static final int SLOW_FALL_DURATION = 10; // 缓降持续时间 (ticks)

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the tick logic runs once per tick rather than once per
        // phase.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        // 优化：仅每 5 ticks 逻辑一次
        if (player.f_19797_ % SLOW_FALL_CHECK_INTERVAL != 0) return;

        // The sunscreen lasts 20 ticks against a 5-tick check, so it stays active while the
        // umbrella is open and lapses within 20 ticks after it is closed.
        if (isUmbrellaOpenInMainHand(player)) {
            // 1. 保底减伤：添加夜灯防晒 Buff (持续 20)
            NeroticLanternPassiveHandler.setSunscreen(player, 20);

            // 2. 保底缓降：正在下落时，添加极短的缓降 Buff
            // 使用 player.fallDistance 快速判断
            if (player.f_19789_ > FALL_THRESHOLD && !player.m_20096_()) {
                // Amplifier 0, and the three false arguments keep the instance non-ambient,
                // without particles and without an icon.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, SLOW_FALL_DURATION, 0, false, false, false));
            }
        }
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getEntity() instanceof Projectile projectile)) return;

        // Check hit result
        if (!(event.getRayTraceResult() instanceof EntityHitResult entityHit)) return;
        // Only projectiles that hit a player entity are considered; block hits pass through
        // unchanged.
        if (!(entityHit.m_82443_() instanceof Player player)) return;

        // 检查玩家是否在副手阻挡
        if (!isHoldingAndBlocking(player)) return;

        // 拦截并格挡
        MobUtil.deflectProjectile(projectile, projectile.m_19749_(), player);
        // Cancelling after the deflection stops the normal impact, so the projectile does not also
        // damage the player.
        event.setCanceled(true);

        // 消耗耐久：1 点
        player.m_21211_().m_41622_(1, player, p -> p.m_21190_(player.m_7655_()));

        // 视觉特效
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // 白色风爆特效
            serverLevel.m_8767_(
                    new WindBlowParticleOption(ColorUtil.WHITE, 2, 0.3f),
                    projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(),
                    0, 0, 0, 0, 0.5
            );
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only players can hold the umbrella here, so other entities are skipped.
        if (!(event.getEntity() instanceof Player player)) return;

        // 条件 A：副手阻挡（盾牌减伤）
        if (isHoldingAndBlocking(player)) {
            // 检查伤害源标签：带有该标签的伤害不做处理
            if (event.getSource().m_269533_(DamageTypeTags.f_276146_)) {
                // Damage with this tag goes through the raised umbrella at full strength and costs
                // no durability.
                return;
            }

            float originalDamage = event.getAmount();
            // For example, a 25-point hit becomes 2.5.
            event.setAmount(originalDamage * 0.1f);

            // 消耗耐久：伤害/10，至少 1
            int durabilityLoss = Math.max(1, (int) (originalDamage / 10f));
            // The amount before reduction sets the cost: 25 damage costs 2, while 5 damage rounds
            // down to 0 and is raised to 1.
            player.m_21211_().m_41622_(durabilityLoss, player, p -> p.m_21190_(player.m_7655_()));
            // Returning here keeps the main-hand reductions below from stacking on top of the
            // block.
            return;
        }

        // 条件 B：主手持有 (高处减伤逻辑)
        if (isUmbrellaOpenInMainHand(player)) {
            float originalDamage = event.getAmount();
            float reduction = 0.0f;

            // 检查是否受到幻翼伤害
            if (event.getSource().m_7639_() instanceof Phantom) {
                // The phantom check comes first, so a phantom always gets the flat 75% cut
                // whatever its height.
                reduction = PHANTOM_REDUCTION;
            }
            // 检查是否受到高处攻击 (仅针对生物实体，且玩家在下方)
            else if (event.getSource().m_7639_() instanceof LivingEntity attacker) {
                // 如果攻击者高于玩家
                double heightDiff = attacker.m_20186_() - player.m_20186_();
                // Linear in height, capped at 1 before scaling. An attacker 4 blocks above gives
                // 0.4 × 0.75 = 0.3, so 10 damage becomes 7. At 12 blocks the factor is capped,
                // giving 0.75 and 2.5 damage.
                if (heightDiff > 0) {
                    // 线性减伤计算，高度差越大减伤越多，上限 0.75f
                    reduction = (float) Math.min(heightDiff / HEIGHT_FULL_THRESHOLD, 1.0f) * MAX_HEIGHT_REDUCTION;
                }
            }

            // Non-living sources and attackers at or below the player's height leave the damage
            // unchanged.
            if (reduction > 0.0f) {
                event.setAmount(originalDamage * (1.0f - reduction));
            }
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!isHoldingAndBlocking(player)) return;
        
        // The source's m_7640_ entity must be living, since its main-hand item is checked next.
        if (!(event.getSource().m_7640_() instanceof LivingEntity attacker)) return;

        ItemStack axe = attacker.m_21205_();
        // Only an AxeItem in the attacker's main hand can trigger the cooldown, and only on the
        // 50% roll below.
        if (axe.m_41720_() instanceof AxeItem) {
            // 50% 概率触发
            if (attacker.m_217043_().m_188501_() < 0.5f) {
                // 冷却时间：5 秒 (100 ticks)
                player.m_36335_().m_41524_(ModItems.WIND_UMBRELLA.get(), 100);
                
                // 取消当前使用动作
                player.m_5810_();
                
                // 播放盾牌格挡音效
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), 
                    SoundEvents.f_12347_, player.m_5720_(), 0.8f, 0.8f);
            }
        }
    }

    /**
     * True only while the player is using an item from the off hand and that item is a
     * WindUmbrellaItem.
     */
    private static boolean isHoldingAndBlocking(Player player) {
        return player.m_6117_() && 
               player.m_7655_() == InteractionHand.OFF_HAND &&
               player.m_21211_().m_41720_() instanceof WindUmbrellaItem;
    }

    /**
     * Using any umbrella, in either hand, vetoes the open state first; otherwise the main-hand
     * item alone decides.
     */
    private static boolean isUmbrellaOpenInMainHand(Player player) {
        // 正在使用伞（盾牌形态）时不算打开
        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof WindUmbrellaItem) {
            return false;
        }
        return player.m_21205_().m_41720_() instanceof WindUmbrellaItem;
    }
}

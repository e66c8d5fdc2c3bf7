/*
 * Defines a held umbrella item that pushes or pulls nearby living non-allies the player can see,
 * driven by starting and releasing use of the item. Starting use runs one effect at once with zero
 * charge, and releasing runs the other with a charge derived from how long it was held. The
 * main-hand path also sets a stack tag that picks the use animation, and release clears it. Both
 * effects share the same range and strength math: Radius widens the search box, Potency scales
 * force, and distance softens it. A per-tick hook slowly repairs the stack while it is held, if it
 * has the Duration enchantment.
 */
package com.renvivel.goeticlegacy.common.item.wind;

import com.Polarice3.Goety.client.particles.CircleExplodeParticleOption;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.ColorUtil;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.client.render.WindUmbrellaItemRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class WindUmbrellaItem extends Item {

    /**
     * Ranges are base distances in blocks before Radius adds 2 per level; the power constants are
     * later scaled by charge, Potency and distance decay in the two effect methods.
     */
    private static final int   WIND_BLAST_RANGE               = 12;
    private static final int   WIND_PULL_RANGE                = 12;
    private static final double KNOCKBACK_POWER               = 1.875;
    private static final double KNOCKBACK_UP                  = 0.2;
    private static final double PULL_POWER                    = 1.0;

    /**
     * Offhand charge curve: the first 6 held ticks give nothing, then charge rises linearly to the
     * 3.0 cap over 30 more ticks, so full charge needs 36 ticks held.
     */
    private static final int   OFFHAND_DEAD_ZONE_TICKS        = 6;
    private static final int   OFFHAND_MAX_CHARGE_TICKS       = 30;
    private static final float OFFHAND_MAX_CHARGE_MULTIPLIER  = 3.0f;
    
    /**
     * Main-hand charge curve, currently identical to the offhand one, so the two can be tuned
     * separately.
     */
    private static final int   MAINHAND_DEAD_ZONE_TICKS       = 6;
    private static final int   MAINHAND_MAX_CHARGE_TICKS      = 30;
    private static final float MAINHAND_MAX_CHARGE_MULTIPLIER = 3.0f;

    /**
     * Potency bonus per enchantment level, fed to getPotMult as 1 + level * value; Potency II
     * gives 1.3 offhand, 1.8 main hand and 2.0 for the release jump.
     */
    private static final float POT_OFFHAND_PER_LEVEL          = 0.15f;
    private static final float POT_MAINHAND_PER_LEVEL         = 0.40f;
    private static final float POT_JUMP_PER_LEVEL             = 0.50f;

    /**
     * Repair runs every 40 - 10 * Duration level ticks, floored at 10: level 1 repairs every 30
     * ticks, level 3 and above every 10.
     */
    private static final int   DUR_REPAIR_BASE_INTERVAL       = 40;
    private static final int   DUR_REPAIR_INTERVAL_REDUCTION  = 10;

    private static final String TAG_MAIN_HAND_CHARGING        = "MainHandCharging";

    /**
     * One renderer cached across all instances and stacks, built on the first getCustomRenderer
     * call and cast back on every call.
     */
    private static Object isterRenderer = null;

    public WindUmbrellaItem() {
        // Max damage of 1000 gives the stack durability, which the tick hook below restores.
        super(new Item.Properties().m_41503_(1000).m_41497_(Rarity.UNCOMMON));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Lazy creation defers building the renderer until rendering actually asks for it.
                if (isterRenderer == null) {
                    isterRenderer = new WindUmbrellaItemRenderer(
                        ClientDistUtil.getBlockEntityRenderDispatcher(),
                        ClientDistUtil.getEntityModelSet()
                    );
                }
                return (BlockEntityWithoutLevelRenderer) isterRenderer;
            }
        });
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Both hands start continuous use so the release handler fires later; the immediate effect
        // runs only on the server with charge 0, so its multiplier is just the Potency factor.
        ItemStack stack = player.m_21120_(hand);
        if (hand == InteractionHand.MAIN_HAND) {
            // 主手：开始蓄力
            stack.m_41784_().m_128379_(TAG_MAIN_HAND_CHARGING, true);
            player.m_6672_(hand);
            // 服务端立即触发吸力吸引效果
            if (!level.f_46443_ && level instanceof ServerLevel sl) {
                // 主手没有蓄力，用 0
                doSuctionPull(sl, player, stack, 0.0f, getPotMult(stack, POT_MAINHAND_PER_LEVEL));
            }
        } else {
            // 副手：开始蓄风魔法
            player.m_6672_(hand);
            // 服务端立即触发风魔法效果
            if (!level.f_46443_ && level instanceof ServerLevel sl) {
                // 副手没有蓄力，用 0
                doWindBlast(sl, player, stack, 0.0f, getPotMult(stack, POT_OFFHAND_PER_LEVEL));
            }
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity living, int timeCharged) {
        if (!level.f_46443_ && level instanceof ServerLevel sl && living instanceof Player player) {
            // 判断是主手还是副手释放
            InteractionHand hand = living.m_7655_();
            if (hand == InteractionHand.MAIN_HAND) {
                // 主手：风魔法驱散
                int heldTicks = Math.max(0, stack.m_41779_() - timeCharged);
                int activeTicks = Math.max(0, heldTicks - MAINHAND_DEAD_ZONE_TICKS);
                float charge = java.lang.Math.min(activeTicks / (float) MAINHAND_MAX_CHARGE_TICKS, 1.0f) * MAINHAND_MAX_CHARGE_MULTIPLIER;
                doWindBlast(sl, player, stack, charge, getPotMult(stack, POT_MAINHAND_PER_LEVEL));
                // 按蓄力向上弹起
                Vec3 m = player.m_20184_();
                // Horizontal velocity is kept and vertical is replaced: full charge 3 without
                // Potency gives 0.15 + 3 * 0.25 * 1 = 0.9 upward, and Potency II doubles the
                // charge term to reach 1.65.
                player.m_20334_(m.f_82479_, 0.15f + charge * 0.25f * getPotMult(stack, POT_JUMP_PER_LEVEL), m.f_82481_);
                // Marks the player so the replaced velocity is sent to their client; without it
                // the server-side change would not reach the player.
                player.f_19864_ = true;
            } else {
                // 副手：吸力吸引
                int heldTicks = Math.max(0, stack.m_41779_() - timeCharged);
                int activeTicks = Math.max(0, heldTicks - OFFHAND_DEAD_ZONE_TICKS);
                float charge = java.lang.Math.min(activeTicks / (float) OFFHAND_MAX_CHARGE_TICKS, 1.0f) * OFFHAND_MAX_CHARGE_MULTIPLIER;
                doSuctionPull(sl, player, stack, charge, getPotMult(stack, POT_OFFHAND_PER_LEVEL));
            }
            // 清除标记
            stack.m_41784_().m_128473_(TAG_MAIN_HAND_CHARGING);
        }
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        // 根据当前蓄力手判断动画类型
        // 如果没有蓄力标记，说明是刚开始蓄力（默认副手，格挡动画）
        if (stack.m_41782_() && stack.m_41783_().m_128471_(TAG_MAIN_HAND_CHARGING)) {
            return UseAnim.NONE;  // 主手蓄力：无动画（拿伞即可）
        }
        return UseAnim.BLOCK;  // 副手蓄力：格挡动画
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // Hold limit in ticks; the release handler subtracts the remaining ticks from this value,
        // and charge caps long before it runs out.
        return 72000;
    }

    private void doWindBlast(ServerLevel sl, Player player, ItemStack stack, float charge, float potMult) {
        int radLvl = EnchantmentHelper.m_44843_(ModEnchantments.RADIUS.get(), stack);
        // Radius II gives 12 + 2 * 2 = 16 blocks.
        float range = WIND_BLAST_RANGE + radLvl * 2.0f;
        // Charge 3 with main-hand Potency II gives (1 + 3) * 1.8 = 7.2.
        float multiplier = (1.0f + charge) * potMult;

        Vec3 playerPos = player.m_20182_();

        // 1. Knockback
        AABB blastArea = player.m_20191_().m_82400_(range);
        // The box is the player's bounding box grown by range on every side, so corner targets can
        // lie farther than range; the filter drops the player, allies and anything out of line of
        // sight.
        List<LivingEntity> targets = sl.m_6443_(LivingEntity.class, blastArea, e ->
            e != player && !MobUtil.areAllies(player, e) && player.m_142582_(e));

        for (LivingEntity target : targets) {
            double dx = target.m_20185_() - playerPos.f_82479_;
            double dz = target.m_20189_() - playerPos.f_82481_;
            double distSq = dx * dx + dz * dz;
            // Skips targets almost exactly above or below the player, where the horizontal
            // direction is undefined.
            if (distSq < 0.001) continue;
            double dist = Math.sqrt(distSq);
            // Falloff is 1/sqrt(distance), clamped to 1 within one block: at 4 blocks decay is
            // 0.5, so horizontal strength is 1.875 * 0.5 * multiplier.
            double decay = 1.0 / Math.sqrt(Math.max(dist, 1.0));
            MobUtil.knockBack(target, player,
                KNOCKBACK_POWER * decay * multiplier,
                KNOCKBACK_UP * decay * multiplier,
                KNOCKBACK_POWER * decay * multiplier);
        }

        // 2. 粒子效果
        ColorUtil white = ColorUtil.WHITE;
        // 大圆形爆炸粒子
        sl.m_8767_(new CircleExplodeParticleOption(
            white.red(), white.green(), white.blue(), range * 2, (int)range),
            player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
            0, 0, 0, 0, 0);
        // 冲击波粒子
        sl.m_8767_(GoetyParticleHelper.createSmash(white, (int)range, 10),
            player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
            1, 0, 0, 0, 0);

        // 风暴粒子效果
        for (int i = 0; i < 16; i++) {
            // Sixteen wind particles leave at a random horizontal angle with speed 0.3 to 0.8 and
            // a small random upward part.
            double angle = sl.m_213780_().m_188500_() * Math.PI * 2;
            double speed = 0.3 + sl.m_213780_().m_188500_() * 0.5;
            double vx = Math.cos(angle) * speed;
            double vy = sl.m_213780_().m_188500_() * 0.3;
            double vz = Math.sin(angle) * speed;

            int width = sl.m_213780_().m_216332_(1, 4);
            float height = sl.m_213780_().m_188501_() * 0.5f;

            // With a count of 0, the vx, vy, vz arguments act as one particle's velocity scaled by
            // the final 1.0 rather than as a spread.
            sl.m_8767_(GoetyParticleHelper.createWindBlow(white, width, height),
                playerPos.f_82479_, playerPos.f_82480_ + 1.0, playerPos.f_82481_, 0, vx, vy, vz, 1.0);
        }

        // 风吹声音
        sl.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            ModSounds.WIND_BLAST.get(), SoundSource.PLAYERS, 0.3f, 1.3f);
    }

    /**
     * Mirrors doWindBlast in range, multiplier and target filter, but moves targets toward the
     * player and plays a different wind sound.
     */
    private void doSuctionPull(ServerLevel sl, Player player, ItemStack stack, float charge, float potMult) {
        int radLvl = EnchantmentHelper.m_44843_(ModEnchantments.RADIUS.get(), stack);
        float range = WIND_PULL_RANGE + radLvl * 2.0f;
        float multiplier = (1.0f + charge) * potMult;

        Vec3 playerPos = player.m_20182_();

        // 1. Pull entities toward player
        AABB pullArea = player.m_20191_().m_82400_(range);
        List<LivingEntity> targets = sl.m_6443_(LivingEntity.class, pullArea, e ->
            e != player && !MobUtil.areAllies(player, e) && player.m_142582_(e));

        for (LivingEntity target : targets) {
            double dx = playerPos.f_82479_ - target.m_20185_();
            double dz = playerPos.f_82481_ - target.m_20189_();
            double distSq = dx * dx + dz * dz;
            if (distSq < 0.001) continue;
            double dist = Math.sqrt(distSq);
            // Pull strength at 9 blocks with multiplier 1 is 1.0 / 3 ≈ 0.33, applied along the
            // unit vector toward the player with a fixed 0.15 upward part.
            double power = PULL_POWER * (1.0 / Math.sqrt(Math.max(dist, 1.0))) * multiplier;
            MobUtil.push(target, (dx / dist) * power, 0.15, (dz / dist) * power);
        }

        // 2. 粒子效果
        ColorUtil white = ColorUtil.WHITE;

        // Trail particles at pulled entities
        for (LivingEntity target : targets) {
            // Four particles per pulled target, each moving along a random fraction of the
            // player-to-target offset scaled by 0.2.
            Vec3 tPos = target.m_20182_();
            for (int i = 0; i < 4; i++) {
                double dx = (tPos.f_82479_ - playerPos.f_82479_) * sl.m_213780_().m_188500_();
                double dy = sl.m_213780_().m_188500_() * 0.5;
                double dz = (tPos.f_82481_ - playerPos.f_82481_) * sl.m_213780_().m_188500_();
                sl.m_8767_(GoetyParticleHelper.createWindBlow(white, 2, 0.2f),
                    tPos.f_82479_, tPos.f_82480_ + 0.5, tPos.f_82481_, 0,
                    dx * 0.2, dy, dz * 0.2, 0.3f);
            }
        }

        // 环绕玩家的风粒子
        for (int i = 0; i < 8; i++) {
            // Eight particles scattered within 0.4 blocks of the player, each moving back toward
            // the player's column through its negated offset.
            double dx = (sl.m_213780_().m_188500_() - 0.5) * 0.8;
            double dy = sl.m_213780_().m_188500_() * 0.3;
            double dz = (sl.m_213780_().m_188500_() - 0.5) * 0.8;

            sl.m_8767_(GoetyParticleHelper.createWindBlow(white, 2, 0.2f),
                playerPos.f_82479_ + dx, playerPos.f_82480_ + 0.5, playerPos.f_82481_ + dz,
                0, -dx * 0.3, dy, -dz * 0.3, 0.3f);
        }

        // 风声
        sl.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            ModSounds.WIND.get(), SoundSource.PLAYERS, 0.5f, 1.5f);
    }

    // === Item trait overrides ===

    @Override
    public boolean m_8120_(ItemStack stack) {
        // Only a single item, not a larger stack, can be enchanted.
        return stack.m_41613_() == 1;
    }

    /**
     * Enchantability value used when rolling table enchantments.
     */
    @Override
    public int m_6473_() { return 15; }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        // Limits table enchanting to the three Goety enchantments this class reads plus two
        // vanilla ones.
        return enchantment == ModEnchantments.POTENCY.get()
            || enchantment == ModEnchantments.RADIUS.get()
            || enchantment == ModEnchantments.DURATION.get()
            || enchantment == Enchantments.f_44986_
            || enchantment == Enchantments.f_44962_;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Repair is server-only and skipped for undamaged stacks or stacks without Duration.
        if (level.f_46443_) return;
        if (entity instanceof Player player) {
            if (stack.m_41773_() <= 0) return;

            int durLvl = EnchantmentHelper.m_44843_(ModEnchantments.DURATION.get(), stack);
            if (durLvl <= 0) return;

            // Reference comparison: this exact stack object must be in the main hand or offhand,
            // so the same item sitting in another slot does not repair.
            if (player.m_21205_() != stack && player.m_21206_() != stack) return;

            // 手持时按间隔自动修复耐久
            int interval = Math.max(DUR_REPAIR_INTERVAL_REDUCTION,
                DUR_REPAIR_BASE_INTERVAL - durLvl * DUR_REPAIR_INTERVAL_REDUCTION);
            // Keyed to the player's tick counter, so repairs land on multiples of the interval
            // rather than counting from when the item was picked up; each hit removes one damage
            // point.
            if (player.f_19797_ % interval == 0) {
                stack.m_41721_(stack.m_41773_() - 1);
            }
        }
    }

    // === Potency helper ===

    private static float getPotMult(ItemStack stack, float perLevel) {
        // Without Potency this yields 1.0, leaving force unchanged.
        int lvl = EnchantmentHelper.m_44843_(ModEnchantments.POTENCY.get(), stack);
        return 1.0f + lvl * perLevel;
    }

    // === Tooltip ===

    @Override
    public void m_7373_(ItemStack stack, Level world, List<Component> tooltip, TooltipFlag flag) {
        // Lines are translation keys resolved from language files; the empty components act as
        // blank spacer lines.
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.wind_umbrella.mainhand_title"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.wind_umbrella.mainhand_defense"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.wind_umbrella.mainhand_fall"));
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.wind_umbrella.offhand_title"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.wind_umbrella.offhand_block"));
        tooltip.add(Component.m_237119_());
    }
}

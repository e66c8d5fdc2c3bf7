/*
 * Carries damage that the player or one of the player's servants deals onward, hop by hop, to
 * nearby hostile entities. Both damage hooks feed handleChain, which skips damage of the
 * thunder_chain type. It then scales the starting damage, range and hop count for storms and a
 * held storm staff, and starts the recursive chainLightning walk from the struck entity. Each hop
 * picks the nearest valid unhit target, deals decayed damage through a chain damage source, sends
 * lightning visuals to all clients and stacks shock effects. One hitSet is shared down the whole
 * recursion, so no entity is struck twice in a chain.
 */
package com.renvivel.goeticlegacy.content.nightcube.scroll;

import com.Polarice3.Goety.client.particles.ModParticleTypes;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.items.ModItems;
import com.Polarice3.Goety.common.network.ModNetwork;
import com.Polarice3.Goety.common.network.server.SLightningPacket;
import com.Polarice3.Goety.utils.ColorUtil;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.content.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 万钧之护卷轴 - 连锁闪电效果
 * 
 * 效果：
 * 1. 玩家和仆从的伤害导电至附近敌人，扩散伤害为原伤害的75%
 * 2. 雷雨天强化：伤害+50%，范围+2，最大目标数翻倍
 * 3. 水生强化：若目标或源身处水中，衰减降低
 * 4. 若手持风暴法杖：所有效果提升50%
 */
public class ThunderScrollContent implements INightCubeContent {
    public static final ThunderScrollContent INSTANCE = new ThunderScrollContent();
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "thunder_scroll");
    /**
     * handleChain compares the incoming damage's type with this key and returns early on a match.
     */
    private static final ResourceKey<DamageType> THUNDER_CHAIN_KEY =
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("goeticlegacy", "thunder_chain"));

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }
    
    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Items without a registry key fail the null check; otherwise only the exact
        // enigmaticaddons:thunder_scroll id matches.
        return id != null && id.equals(ID);
    }
    
    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }
    
    @Override
    public void onServantTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        handleChain(player, event);
    }
    
    /**
     * Player hits and servant hits take the same path with the player as owner, so target
     * filtering and the staff check always look at the player.
     */
    @Override
    public void onTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        handleChain(player, event);
    }
    
    private void handleChain(Player owner, LivingDamageEvent event) {
        // 防止连锁闪电伤害再次触发连锁
        if (event.getSource().m_269150_().m_203565_(THUNDER_CHAIN_KEY)) {
            // Without this guard, any damage of this type reaching these hooks would start a new
            // chain from the entity it struck.
            return;
        }
        
        LivingEntity target = event.getEntity();
        // Used only as the base for the chain; the event is not changed, so the original target
        // still takes its full hit.
        float damage = event.getAmount();
        
        // Chains run only on a server level; on the client nothing happens.
        if (owner.m_9236_() instanceof ServerLevel serverLevel) {
            // Scaling example: clear weather gives 6 hops, range 8 and ×1.0; a storm gives 12
            // hops, range 10 and ×1.5; a storm plus a storm staff gives round(12 × 1.5) = 18 hops,
            // range 15 and ×2.25; a staff in clear weather gives 9 hops, range 12 and ×1.5.
            int maxTargets = 6;
            double range = 8.0;
            float damageMultiplier = 1.0f;
            
            // 雷雨天强化：伤害+50%，范围+2，最大目标数翻倍
            if (serverLevel.m_46470_()) {
                range += 2.0;
                maxTargets *= 2;
                damageMultiplier = 1.5f;
            }
            
            // 风暴强化
            if (isHoldingStormStaff(owner)) {
                maxTargets = (int)Math.round(maxTargets * 1.5);
                range *= 1.5;
                damageMultiplier *= 1.5f;
            }
            
            // 应用伤害乘数
            damage *= damageMultiplier;
            
            // Marking the first target as hit before the walk keeps the chain from jumping back to
            // it.
            Set<LivingEntity> hitSet = new HashSet<>();
            hitSet.add(target);
            chainLightning(serverLevel, target, damage, maxTargets, range, hitSet, owner);
        }
    }
    
    private boolean isHoldingStormStaff(Player player) {
        ItemStack mainHand = player.m_21205_();
        ItemStack offHand = player.m_21206_();
        // Compared by item identity against Goety's storm staff; either hand is enough.
        return mainHand.m_41720_() == ModItems.STORM_STAFF.get() || 
               offHand.m_41720_() == ModItems.STORM_STAFF.get();
    }
    
    /**
     * remaining drops by one per hop, so recursion depth is at most maxTargets (18 at most), and
     * it stops earlier when no candidate is in range.
     */
    private void chainLightning(ServerLevel level, LivingEntity current, float damage, int remaining, double range, Set<LivingEntity> hitSet, Player owner) {
        if (remaining <= 0) return;
        List<LivingEntity> candidates = getValidTargets(level, current, owner, hitSet, range);
        if (candidates.isEmpty()) return;
        // Nearest by squared distance to the entity the bolt is leaving, so the path zigzags
        // greedily rather than radiating from the first target.
        LivingEntity next = candidates.stream().min((a, b) -> Double.compare(a.m_20280_(current), b.m_20280_(current))).orElse(null);
        if (next == null) return;
        hitSet.add(next);
        
        // 衰减系数
        float decay = 0.75f;
        // 水生强化：若目标或源身处水中，衰减降低
        if (next.m_20069_() || current.m_20069_()) {
            // Decay compounds per hop: a 10-point start gives 7.5, then 5.625, then about 4.22; a
            // hop with either end in water keeps 95% instead, so 10 becomes 9.5.
            decay = 0.95f; // 衰减降低（保留更多伤害）
            spawnWaterSplash(level, next.m_20182_());
        }
        
        float newDamage = damage * decay;
        DamageSource source = ChainDamageSource.Chain(level.m_9598_());
        // The next hop carries newDamage forward, not the amount this entity actually lost after
        // its own reductions.
        next.m_6469_(source, newDamage);
        
        // 生成雷电特效
        renderLightning(level, current, next);
        applyShockEffects(next, newDamage);
        chainLightning(level, next, newDamage, remaining - 1, range, hitSet, owner);
    }
    
    /**
     * 生成雷电特效
     */
    private void renderLightning(ServerLevel level, LivingEntity from, LivingEntity to) {
        // Bolts run between the vertical midpoints of the two entities.
        Vec3 start = from.m_20182_().m_82520_(0, from.m_20206_() * 0.5, 0);
        Vec3 end = to.m_20182_().m_82520_(0, to.m_20206_() * 0.5, 0);
        ColorUtil mainColor = new ColorUtil(11009086);
        ColorUtil subColor = new ColorUtil(11643889);
        // One main bolt plus two thinner copies, each shifted by a random offset within ±0.2 on
        // every axis, are sent to all clients.
        ModNetwork.sendToALL(new SLightningPacket(start, end, mainColor, 8));
        for (int i = 0; i < 2; i++) {
            Vec3 offset = new Vec3(
                    (level.f_46441_.m_188500_() - 0.5) * 0.4,
                    (level.f_46441_.m_188500_() - 0.5) * 0.4,
                    (level.f_46441_.m_188500_() - 0.5) * 0.4
            );
            ModNetwork.sendToALL(new SLightningPacket(start.m_82549_(offset), end.m_82549_(offset), subColor, 6));
        }
        Vec3 dir = end.m_82546_(start);
        // The inclusive loop places 13 particles, at fractions 0/12 through 12/12 of the path, so
        // both ends get one.
        int steps = 12;
        for (int i = 0; i <= steps; i++) {
            Vec3 pos = start.m_82549_(dir.m_82490_((double) i / steps));
            level.m_8767_(
                    (SimpleParticleType) ModParticleTypes.BIG_ELECTRIC.get(),
                    pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    1, 0, 0, 0, 0
            );
        }
    }
    
    /**
     * 水花特效（暂无效果）
     */
    private void spawnWaterSplash(ServerLevel level, Vec3 pos) {
    }
    
    /**
     * 应用电击debuff
     */
    private void applyShockEffects(LivingEntity target, float damage) {
        // 基础效果：痉挛持续10秒
        target.m_7292_(new MobEffectInstance(GoetyEffects.SPASMS.get(), 200, 0));
        
        // 累积充能效果
        MobEffectInstance charged = target.m_21124_(GoetyEffects.CHARGED.get());
        if (charged == null) {
            // 首次应用：充能I持续10秒
            target.m_7292_(new MobEffectInstance(GoetyEffects.CHARGED.get(), 200, 0));
        } else {
            int amp = charged.m_19564_();
            if (amp == 0) {
                // 当前充能I：提升到充能II持续10秒
                target.m_7292_(new MobEffectInstance(GoetyEffects.CHARGED.get(), 200, 1));
            } else if (amp == 1) {
                // 当前充能II：提升到充能III持续5秒
                target.m_7292_(new MobEffectInstance(GoetyEffects.CHARGED.get(), 100, 2));
            }
            // 充能III及以上：不再提升
        }
    }
    /**
     * The search box is the current entity's bounding box grown by range on every side, so range
     * counts from its edges. Only living, unhit, hostile entities that are neither the owner nor
     * tamed by the owner pass.
     */
    private List<LivingEntity> getValidTargets(ServerLevel level, LivingEntity current, Player owner, Set<LivingEntity> hitSet, double range) {
        return level.m_6443_(
            LivingEntity.class,
            current.m_20191_().m_82400_(range),
            e -> e.m_6084_()
                && !hitSet.contains(e)
                && !isOwnerOrOwnedBy(owner, e)
                && isHostileTo(owner, e)
        );
    }
    private boolean isOwnerOrOwnedBy(Player owner, LivingEntity entity) {
        if (entity == owner) return true;
        if (entity instanceof TamableAnimal t && t.m_269323_() == owner) return true;
        return false;
    }
    /**
     * Other players and any Enemy count as hostile; every other entity is never chained to.
     */
    private boolean isHostileTo(Player owner, LivingEntity target) {
        if (target instanceof Player other) {
            if (owner == other) return false;
            return true;
        }
        if (target instanceof Enemy) return true;
        return false;
    }
    
    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Fixed text; weather and held items are not read, so it does not show the current
        // scaling.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237113_("万钧之护卷轴").m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD),
                Component.m_237113_("• 玩家和仆从的伤害导电至附近敌人").m_130940_(ChatFormatting.YELLOW),
                Component.m_237113_("  扩散伤害为原伤害的75%").m_130940_(ChatFormatting.YELLOW),
                Component.m_237113_("  最大受击实体数：6").m_130940_(ChatFormatting.YELLOW),
                Component.m_237113_("  范围：6格").m_130940_(ChatFormatting.YELLOW),
                Component.m_237113_("• 雷雨天强化").m_130940_(ChatFormatting.BLUE),
                Component.m_237113_("  伤害+50%，范围+2").m_130940_(ChatFormatting.BLUE),
                Component.m_237113_("  最大受击实体数x2").m_130940_(ChatFormatting.BLUE),
                Component.m_237113_("• 水生强化：若目标或源身处水中，衰减降低").m_130940_(ChatFormatting.DARK_AQUA),
                Component.m_237113_("• 若手持风暴法杖，所有效果提升50%").m_130940_(ChatFormatting.LIGHT_PURPLE)
        );
    }
}

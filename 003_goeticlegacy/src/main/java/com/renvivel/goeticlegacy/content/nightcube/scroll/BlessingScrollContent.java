/*
 * Ties luck-scaled effects for the player and their servants to the blessing scroll. When the
 * player or a servant is hurt, a luck-based roll may give the player a random buff, with level and
 * duration also drawn from luck. Both paths share one 500 ms cooldown that is keyed on the player
 * in lastTriggerTime. Servant hits may be dodged by cancelling the hurt event, and damage dealt by
 * the attacker behind a servant-target event is scaled by luck. applyAttributes adds a capped
 * invulnerability-frame reduction to the bundle, and all rolls draw from one shared Random.
 */
package com.renvivel.goeticlegacy.content.nightcube.scroll;

import auviotre.enigmatic.addon.registries.EnigmaticAddonEffects;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.aizistral.enigmaticlegacy.registries.EnigmaticEffects;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * 恩赐卷轴 (blessing_scroll)
 * 
 * 效果：
 * - 玩家/仆从受伤时按幸运值概率为玩家提供随机正面效果
 * - 仆从按幸运值获得攻击伤害加成与闪避
 * - 按幸运值削减仆从攻击无敌帧（最多15）
 */
public class BlessingScrollContent implements INightCubeContent {
    
    public static final BlessingScrollContent INSTANCE = new BlessingScrollContent();
    /**
     * Matches are made against this id in the built-in item registry.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("goety_revelation", "blessing_scroll");
    private static final java.util.UUID SERVANT_INVUL_REDUCTION_ID = java.util.UUID.fromString("a2b6e8f0-1c3d-4e5a-9f7b-8d6c2a1e3b4f");
    /**
     * One generator shared by every player and every roll in this instance.
     */
    private final Random random = new Random();
    /**
     * Holds the last trigger time per entity in wall-clock milliseconds. Entries whose
     * cooldown has expired are removed when a new cooldown is set.
     */
    private final Map<LivingEntity, Long> lastTriggerTime = new HashMap<>();
    
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }
    
    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // A null key from the registry means no match.
        return id != null && id.equals(ID);
    }
    
    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }
    
    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // 玩家幸运值每点为仆从提供 1 点无敌帧削减，最多 15

        int luck = (int) Math.max(0, player.m_21133_(Attributes.f_22286_));
        // Luck is clamped at 0 and truncated before capping: luck 7.9 gives 7, luck -3 gives 0,
        // and luck 20 gives the cap of 15.
        int value = Math.min(15, luck);
        // Added as a flat ADDITION modifier through the bundle rather than set on the player
        // directly.
        bundle.add(ModAttributes.SERVANT_INVUL_REDUCTION.get(), value, AttributeModifier.Operation.ADDITION);
    }
    
    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Buffs are applied only on a server level; client calls return at once.
        if (!(player.m_9236_() instanceof ServerLevel)) return;
        // Cooldown is checked before rolling, so a hit inside the 500 ms window never rolls.
        if (isOnCooldown(player)) return;
        double luck = player.m_21133_(Attributes.f_22286_);
        luck = Math.max(0, luck);
        // Luck was clamped to 0 first, so the chance never falls below 0.25.
        float triggerChance = calculateTriggerChance(luck);
        if (random.nextFloat() < triggerChance) {
            // 随机选择一个效果，按幸运值决定强度与时长
            MobEffect effect = selectEffect(random);
            int level = calculateEffectLevel(luck, random);
            int duration = calculateDuration(luck, random);
            MobEffectInstance effectInstance = new MobEffectInstance(effect, duration, level, false, false, true);
            player.m_7292_(effectInstance);
            // Cooldown starts only on a successful trigger; a failed roll leaves the player free
            // to roll on the next hit.
            setCooldown(player);
        }
    }
    
    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity servant = event.getEntity();
        // The side check uses the servant's level, whereas onPlayerHurt checks the player's.
        if (!(servant.m_9236_() instanceof ServerLevel)) return;
        
        // 检查冷却
        boolean onCooldown = isOnCooldown(player);
        
        // 获取玩家幸运值
        double luck = player.m_21133_(Attributes.f_22286_);
        luck = Math.max(0, luck);
        
        // 计算触发概率（25% ~ 75%）
        // 基础25% + 幸运值贡献
        float triggerChance = calculateTriggerChance(luck);
        
        // 随机检查是否触发
        if (!onCooldown && random.nextFloat() < triggerChance) {
            // 随机选择一个效果
            MobEffect effect = selectEffect(random);
            
            // 计算效果强度
            int level = calculateEffectLevel(luck, random);
            
            // 计算持续时间
            int duration = calculateDuration(luck, random);
            
            // 给玩家添加效果
            MobEffectInstance effectInstance = new MobEffectInstance(effect, duration, level, false, false, true);
            // Buff goes to the player, not the hurt servant, and the cooldown that follows is
            // keyed on the player, so servant and player hits share one window.
            player.m_7292_(effectInstance);

            // 设置冷却
            setCooldown(player);
        }

        // 仆从按幸运值概率闪避伤害（每点2%，最多85%，不闪避无视无敌帧的伤害）
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            // Damage in this tag skips only the dodge; the buff roll above has already run.
            return;
        }
        // Luck 10 gives 0.2, and luck 42.5 or more reaches the 0.85 cap; luck was clamped at 0, so
        // the chance is never negative.
        float probability =(float) Math.min(0.85, luck * 2 / 100.0);
        if (random.nextFloat() < probability) {
            // The dodge ignores the cooldown, so it is rolled on every servant hit that gets here;
            // cancelling the event drops the whole hit.
            event.setCanceled(true);
        }
    }
    
    /**
     * 计算触发概率（25% ~ 75%）
     */
    private float calculateTriggerChance(double luck) {
        // Luck above 100 adds nothing.
        double clampedLuck = Math.min(100.0, Math.max(0.0, luck));
        // Rises with diminishing returns: luck 0 gives 0.25, luck 35 gives about 0.566 (0.25 +
        // 0.632 × 0.5), and luck 100 gives about 0.721, so 0.75 is approached but not reached.
        return (float)(0.25f + (1.0f - Math.exp(-clampedLuck /35.0)) * 0.5f);
    }
    
    /**
     * 计算效果等级（0~3级）
     */
    private int calculateEffectLevel(double luck, Random random) {
        int base = 0;
        if (luck >= 15) base = 1;
        if (luck >= 35) base = 2;
        // Thresholds are checked in rising order, so the last one met wins: luck 40 passes 15 and
        // 35 and ends at base 2.
        if (luck >= 60) base = 3;

        int adj = 0;
        float roll = random.nextFloat();
        // 40% of rolls shift the level by one, split evenly up and down; at base 1 that gives
        // levels 0, 1 and 2 with chances 20%, 60% and 20%.
        if (roll < 0.4f) {
            adj = random.nextBoolean() ? 1 : -1;
        }
        // The clamp keeps the amplifier in 0..3, so base 0 shifted down stays 0 and base 3 shifted
        // up stays 3.
        int amp = Math.min(3, Math.max(0, base + adj));
        return amp;
    }
    
    /**
     * 计算效果持续时间（基础100 ticks，随幸运值最多再加400 ticks，另有±20随机浮动）
     */
    private int calculateDuration(double luck, Random random) {
        int base = 100; // 基础持续时间
        // Luck is capped, then truncated: luck 12.7 adds 12, and luck 400 or more adds the full
        // 400.
        int bonus = (int) Math.min(400, luck);
        int variance = random.nextInt(41) - 20;
        // Luck 50 gives 150 ± 20, i.e. 130 to 170 ticks; callers pass luck of at least 0, which
        // makes the lowest result 80, so the 40 floor only matters for negative luck.
        return Math.max(40, base + bonus + variance);
    }
    
    /**
     * 随机选择一个正面效果
     */
    private MobEffect selectEffect(Random random) {
        // 正面效果池
        MobEffect[] pool = new MobEffect[] {
                MobEffects.f_19596_,
                MobEffects.f_19606_,
                MobEffects.f_19605_,
                MobEffects.f_19600_,
                MobEffects.f_19617_,

                (MobEffect) GoetyEffects.LEECHING.get(),
                (MobEffect) GoetyEffects.BUFF.get(),
                (MobEffect) GoetyEffects.SHIELDED.get(),
                (MobEffect) GoetyEffects.CORPSE_EATER.get(),
                (MobEffect) GoetyEffects.RALLIED.get(),
                (MobEffect) GoetyEffects.RALLYING.get(),

                (MobEffect) GoetyEffects.IRON_HIDE.get(),
                (MobEffect) GoetyEffects.DEFLECTIVE.get(),
                (MobEffect) GoetyEffects.INSIGHT.get(),

                EnigmaticAddonEffects.PURE_RESISTANCE_EFFECT,
                EnigmaticAddonEffects.DRAGON_BREATH_EFFECT,
                EnigmaticAddonEffects.FROZEN_HEART_EFFECT,

                EnigmaticEffects.BLAZING_STRENGTH,
                EnigmaticEffects.MOLTEN_HEART
        };
        // Uniform pick among the 19 entries, each with chance 1/19; luck plays no part in which
        // effect is chosen.
        return pool[random.nextInt(pool.length)];
    }

    /**
     * 检查实体是否在冷却中
     */
    private boolean isOnCooldown(LivingEntity entity) {
        Long lastTime = lastTriggerTime.get(entity);
        // An entity that has never triggered is never on cooldown.
        if (lastTime == null) return false;
        
        long currentTime = System.currentTimeMillis();
        // For a trigger at 1000 ms, a hit at 1400 is still blocked and one at 1500 rolls again.
        return currentTime - lastTime < 500; // 0.5秒冷却
    }
    
    /**
     * 设置实体冷却
     */
    private void setCooldown(LivingEntity entity) {
        long now = System.currentTimeMillis();
        // Pruning before the put keeps only entities still inside their window, and the new entry
        // is not pruned because it is added afterwards.
        lastTriggerTime.entrySet().removeIf(e -> now - e.getValue() >= 500);
        lastTriggerTime.put(entity, now);
    }

    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Takes the source's causing entity as the attacker; a source without a living entity
        // leaves the damage unchanged.
        LivingEntity servant = event.getSource().m_7639_() instanceof LivingEntity s ? s : null;
        if (servant == null) return;

        // 每点幸运对应仆从额外4%伤害
        int luck = (int) player.m_21133_(Attributes.f_22286_);
        // Luck is truncated but not clamped here: luck 10 gives 1.4x, turning 5 damage into 7, and
        // luck -5 gives 0.8x.
        float luckBonus = 1.0f + luck *4.0f/ 100.0f;
        event.setAmount(event.getAmount() * (luckBonus));
    }


    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The lines are fixed text and do not read the player argument.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237113_("恩赐卷轴").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.m_237113_("• 玩家/仆从受伤时概率获得正面效果").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("  触发概率与幸运值有关（15%~65%）").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• 幸运值越高，效果等级越高").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("  持续时间越长、越容易抽到强力效果").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• 仆从获得：").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("  攻击伤害 +4%/每点幸运值").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("  闪避率 +2%/每点幸运值").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("  +1tick减少仆从攻击无敌帧削减（最多15）").m_130940_(ChatFormatting.DARK_PURPLE)

                        );
    }
}

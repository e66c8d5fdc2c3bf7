/*
 * Supplies the night cube behaviour for the enigmaticlegacy:the_infinitum item through one shared
 * INSTANCE, which register() hands to NightCubeContentHandler. tick keeps the food level at 3 or
 * more while an EldritchPan is in a hand. applyAttributes adds modifiers to the bundle based on
 * which curios are worn, the held pan's kill count and whether the forbidden fruit was eaten.
 * onTargetHurt may put one random Goety debuff on the target and scales damage against much
 * tougher targets. No per-player state is kept; the only shared state is the static RANDOM used by
 * onTargetHurt.
 */
package com.renvivel.goeticlegacy.content.nightcube.book;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.aizistral.enigmaticlegacy.items.EldritchPan;
import com.aizistral.enigmaticlegacy.items.TheInfinitum;
import com.aizistral.enigmaticlegacy.registries.EnigmaticItems;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.InventoryQueryUtils;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 魔导宝典夜宴魔盒拓展支持 : 无止之言
 */
public class TheInfinitumContent implements INightCubeContent {

    /**
     * The class has no instance fields, so this one instance can serve every player the handler
     * passes in.
     */
    public static final TheInfinitumContent INSTANCE = new TheInfinitumContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Matching uses the registry id alone, so NBT on the stack is ignored; an item with no
        // registry key gives null and fails the check.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null
                && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_infinitum"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // 无止之言: 持有远古铁锅时饥饿值最多下降到3(自动维持饥饿值)
        // --- 检查主手或副手是否持有远古铁锅(EldritchPan) ---
        boolean hasPan = false;
        // 检查主手
        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_41720_() instanceof EldritchPan) {
            hasPan = true;
        }
        // 检查副手
        if (!hasPan) {
            ItemStack offHand = player.m_21206_();
            if (offHand.m_41720_() instanceof EldritchPan) {
                hasPan = true;
            }
        }
        // 如果持有远古铁锅，饥饿值低于3时自动补满3
        if (hasPan) {
            // The food level is only raised, never lowered. A food level of 1 becomes 3, and a
            // food level of 3 or more is left alone. Because this runs on every tick call, food
            // can fall to 3 but not below while a pan is held.
            int foodLevel = player.m_36324_().m_38702_();
            if (foodLevel < 3) {
                player.m_36324_().m_38705_(3);
            }
        }
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {

        // --- 检查饰品是否装备 ---
        // 制裁怨念之书
        boolean hasScroll = InventoryQueryUtils.hasItemInCurios(player, ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "violence_scroll"));
        // 荒芜瑰戒
        boolean hasRing = InventoryQueryUtils.hasItemInCurios(player, ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "desolation_ring"));
        // 远古之源
        boolean hasAmulet = InventoryQueryUtils.hasItemInCurios(player, ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "eldritch_amulet"));
        // 混沌鞘翅
        boolean hasElytra = InventoryQueryUtils.hasItemInCurios(player, ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "chaos_elytra"));

        // --- 动态属性加成 ---

        // 无止之言: 远古之源在饰品栏时攻击伤害增加10%
        if (hasAmulet) {
            // MULTIPLY_BASE at 0.10 adds 10% of the attribute's base value, so a base attack
            // damage of 1 gains 0.1. The magic damage multiplier instead gets a flat 0.10 through
            // ADDITION.
            bundle.add(Attributes.f_22281_, 0.10,
                    AttributeModifier.Operation.MULTIPLY_BASE);
            // 无止之言: 远古之源在饰品栏时魔法伤害提升10%
            bundle.add(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), 0.10,
                    AttributeModifier.Operation.ADDITION);
        }

        // 无止之言: 荒芜瑰戒在饰品栏时最大生命+25%
        if (hasRing) {
            // This scales base max health, so a base of 20 gains 5.
            bundle.add(Attributes.f_22276_, 0.25,
                    AttributeModifier.Operation.MULTIPLY_BASE);
        }

        // 无止之言: 混沌鞘翅在饰品栏时护甲+10%，盔甲韧性+10%
        if (hasElytra) {
            // 护甲+10%
            bundle.add(Attributes.f_22284_, 0.10,
                    AttributeModifier.Operation.MULTIPLY_BASE);
            // 盔甲韧性+10%
            bundle.add(Attributes.f_22285_, 0.10,
                    AttributeModifier.Operation.MULTIPLY_BASE);
        }

        // 无止之言: 制裁怨念之书在饰品栏时"魔法攻击无敌帧削弱+5"和"仆从攻击无敌帧削弱+5"
        if (hasScroll) {
            // 魔法攻击无敌帧削弱+5 -> MAGIC_INVUL_REDUCTION (ADDITION模式)
            bundle.add(ModAttributes.MAGIC_INVUL_REDUCTION.get(), 5.0,
                    AttributeModifier.Operation.ADDITION);
            // 仆从攻击无敌帧削弱+5 -> SERVANT_INVUL_REDUCTION (ADDITION模式)
            bundle.add(ModAttributes.SERVANT_INVUL_REDUCTION.get(), 5.0,
                    AttributeModifier.Operation.ADDITION);
        }

        // 无止之言: 远古铁锅每独特击杀额外增加0.5盔甲韧性
        ItemStack pan = null;
        // When both hands hold a pan, the main-hand check wins, so only one pan's kill count is
        // ever used.
        if (player.m_21205_().m_41720_() instanceof EldritchPan) {
            pan = player.m_21205_();
        } else if (player.m_21206_().m_41720_() instanceof EldritchPan) {
            pan = player.m_21206_();
        }
        if (pan != null) {
            // The count is read from the pan stack itself, so swapping pans changes the bonus.
            int uniqueKills = EldritchPan.getKillCount(pan);
            if (uniqueKills > 0) {
                // The toughness bonus has no cap: 6 unique kills give 3.0. Zero or negative counts
                // add nothing because of the check above.
                double armorToughnessBonus = uniqueKills * 0.5;
                // 应用盔甲韧性加成
                bundle.add(Attributes.f_22285_, armorToughnessBonus,
                        AttributeModifier.Operation.ADDITION);
            }
        }

        // 无止之言: 食用禁忌果后最终伤害倍率额外+10%
        if (EnigmaticItems.FORBIDDEN_FRUIT.haveConsumedFruit(player)) {
            // A flat 0.10 is added only when fruit consumption is recorded for this player. It is
            // independent of every curio check above.
            bundle.add(ModAttributes.FINAL_DAMAGE_MULTIPLIER.get(), 0.10,
                    AttributeModifier.Operation.ADDITION);
        }

    }

    /**
     * Left empty because this book reacts to hurt events, not attack events.
     */
    @Override
    public void onPlayerAttack(Player player, ItemStack stack, LivingAttackEvent event) {

    }

    // 静态随机数生成器
    private static final Random RANDOM = new Random();

    /**
     * 目标受伤事件处理
     * 攻击时随机施加7种负面效果之一：持有无止之言时必定触发且效果增强，否则50%几率触发。
     * 对最大血量不低于玩家5倍的生物造成150%伤害。
     */
    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {

        // 1. 检查来源是否为玩家
        if (event.getSource().m_7639_() != player) {
            // Only hits whose source entity is this exact player continue. Any other hit gets
            // neither the debuff nor the damage bonus.
            return; // 如果伤害来源不是该玩家，则直接返回
        }

        // 2. 获取被攻击的实体
        LivingEntity target = event.getEntity();

        // 3. 判定是否触发效果 (持有无止之言时必定触发, 否则50%几率)
        // --- 检查主手或副手是否持有无止之言 ---
        boolean hasTheInfinitum = false;
        // 检查主手
        ItemStack mainHand = player.m_21205_();
        // The main hand is checked first, and the off hand only when the main hand does not hold
        // the book.
        if (mainHand.m_41720_() instanceof TheInfinitum) {
            hasTheInfinitum = true;
        }else {
            // 检查副手
            ItemStack offHand = player.m_21206_();
            if (offHand.m_41720_() instanceof TheInfinitum) {
                hasTheInfinitum = true;
            }
        }
        // Because of short-circuiting, RANDOM is not drawn here when the book is held. Otherwise
        // nextFloat() falls in [0,1), and a value under 0.5 gives a 50% chance.
        boolean shouldTrigger = hasTheInfinitum || RANDOM.nextFloat() < 0.5f;

        if (shouldTrigger) {
            // 4. 持有无止之言时: 等级1, 时间x2 (DOOM时间不变)
            int effectAmplifier = hasTheInfinitum ? 1 : 0;
            // Holding the book gives amplifier 1 and doubles each duration that uses this
            // multiplier, so SAPPED goes from 200 to 400 ticks.
            int durationMultiplier = hasTheInfinitum ? 2 : 1;

            // 5. 完全随机选择7种负面效果之一 (0-6)
            int index = RANDOM.nextInt(7);

            // 6. 根据随机到的索引，施加对应的效果
            switch (index) {
                // nextInt(7) yields 0 to 6, so each of the seven cases below is equally likely and
                // no default branch is reached.
                case 0: // 负面1: SAPPED
                    // The trailing arguments are ambient=false and visible=true, the same for
                    // every case below.
                    target.m_7292_(new MobEffectInstance(GoetyEffects.SAPPED.get(), 200 * durationMultiplier, effectAmplifier, false, true));
                    break;
                case 1: // 负面2: WANE
                    target.m_7292_(new MobEffectInstance(GoetyEffects.WANE.get(), 200 * durationMultiplier, effectAmplifier, false, true));
                    break;
                case 2: // 负面3: DOOM
                    // DOOM ignores durationMultiplier, so it always lasts 60 ticks; holding the
                    // book changes only its amplifier.
                    target.m_7292_(new MobEffectInstance(GoetyEffects.DOOM.get(), 60, effectAmplifier, false, true));
                    break;
                case 3: // 负面4: VOID_TOUCHED
                    target.m_7292_(new MobEffectInstance(GoetyEffects.VOID_TOUCHED.get(), 100 * durationMultiplier, effectAmplifier, false, true));
                    break;
                case 4: // 负面5: ARROWMANTIC
                    target.m_7292_(new MobEffectInstance(GoetyEffects.ARROWMANTIC.get(), 200 * durationMultiplier, effectAmplifier, false, true));
                    break;
                case 5: // 负面6: CURSED
                    target.m_7292_(new MobEffectInstance(GoetyEffects.CURSED.get(), 200 * durationMultiplier, effectAmplifier, false, true));
                    break;
                case 6: // 负面7: TANGLED
                    // TANGLED is the shortest effect, at 40 ticks, or 80 with the book in hand.
                    target.m_7292_(new MobEffectInstance(GoetyEffects.TANGLED.get(), 40 * durationMultiplier, effectAmplifier, false, true));
                    break;
            }
        }

        // --- 对高血量生物的伤害加成 ---
        float targetMaxHealth = target.m_21233_();
        // The damage bonus runs whether or not a debuff was applied. For example, a player with 20
        // max health triggers it against targets with 100 or more max health, and an 8-damage hit
        // becomes 12. A target with 99 max health gets no bonus.
        float playerMaxHealth = player.m_21233_();

        // 检查比例：生物最大血量是否大于或等于玩家最大血量的5倍
        if (targetMaxHealth >= (playerMaxHealth * 5.0F)) {
            // 设置新的伤害值：原伤害 * 1.5
            event.setAmount(event.getAmount() * 1.5f);

        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The tooltip lists every conditional bonus whatever the player currently wears or holds;
        // neither player nor stack is read.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237113_("无止之言").m_130944_(ChatFormatting.BLACK, ChatFormatting.BOLD),
                Component.m_237113_("• 对血量大于你五倍的生物").m_130940_(ChatFormatting.RED),
                Component.m_237113_("  造成150%伤害").m_130940_(ChatFormatting.RED),

                // 攻击概率负面效果 (50%)
                Component.m_237113_("• 攻击概率赋予敌人7种负面效果之一").m_130940_(ChatFormatting.RED),
                Component.m_237113_("• 若佩戴轻蔑之约").m_130940_(ChatFormatting.DARK_RED),
                Component.m_237113_("  攻击伤害+10%").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("  魔法伤害乘数+10%").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("• 若佩戴荒芜之负").m_130940_(ChatFormatting.DARK_RED),
                Component.m_237113_("  生命值+25%").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("• 若佩戴混沌之傲").m_130940_(ChatFormatting.DARK_RED),
                Component.m_237113_("  护甲值+10%").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("  盔甲韧性+10%").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("• 若佩戴暴戾之咒").m_130940_(ChatFormatting.DARK_RED),
                Component.m_237113_("  魔法攻击无敌帧削弱+5").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("  仆从攻击无敌帧削弱+5").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("• 若手持饕餮之锅").m_130940_(ChatFormatting.DARK_RED),
                Component.m_237113_("  每独特击杀额外增加0.5盔甲韧性").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("  饱食度最多下降至3").m_130940_(ChatFormatting.LIGHT_PURPLE),
                // 攻击触发效果 (100%)
                Component.m_237113_("• 若手持无止之言").m_130940_(ChatFormatting.DARK_RED),
                Component.m_237113_("  攻击时必定赋予7种额外效果之二").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("• 若食用禁忌之果").m_130940_(ChatFormatting.DARK_RED),
                Component.m_237113_("  最终伤害乘数+10%").m_130940_(ChatFormatting.LIGHT_PURPLE)
        );

    }

}

/*
 * While NightCubeItem reports night as active for the player, grants timed potion effects, adds
 * damage and servant modifiers to the attribute bundle and scales down damage the player takes.
 * Outside that state, the three hooks return at once. The scroll is recognised only by its item
 * registry id, and register() hands the shared INSTANCE to NightCubeContentHandler. tick and
 * applyAttributes both read the night strength and the midnight and fake-night flags from
 * NightCubeItem, so the effects and the modifiers follow the same night state.
 */
package com.renvivel.goeticlegacy.content.nightcube.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.items.magic.NamelessStaff;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.content.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.InventoryQueryUtils;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 暗夜契约卷轴 - 与暗夜立方共鸣的效果
 * 
 * 效果：
 * 1. 强化夜色增幅 - 随夜晚强度提高最终伤害乘数
 * 2. 子夜与假夜增幅
 * 3. 依据月相获得不同的药水效果
 * 4. 手持无名魔杖：亡灵法术强效+2，魔法伤害乘数+15%；穿戴无名套装：仆从受到伤害减少10%
 */
public class NightScrollContent implements INightCubeContent {
    public static final NightScrollContent INSTANCE = new NightScrollContent();
    
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }
    
    @Override
    public boolean matches(ItemStack stack) {
        // 匹配 enigmaticaddons:night_scroll 物品
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // The null check covers an item with no registry key; any id other than exactly
        // enigmaticaddons:night_scroll fails, including the same path under another namespace.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "night_scroll"));
    }
    
    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }
    
    @Override
    public void tick(Player player, ItemStack stack) {
        // Outside active night nothing is refreshed, so granted effects simply run out after their
        // durations, which are at most 210 ticks here.
        if (!NightCubeItem.isNightActive(player)) return;
        
        double twilight = NightCubeItem.getNightStrength(player);
        // 效果强度随夜晚强度变化
        double effectStrength = Math.pow(twilight, 0.7);
        effectStrength = Math.max(effectStrength, 0.35); // 最低35%效果强度，确保稳定收益
        
        // 午夜效果
        if (NightCubeItem.isMidnight(player)) {
            // Amplifier 2 is level III; with only 40 ticks it lapses soon after midnight ends
            // unless tick keeps reapplying it.
            player.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(), 40, 2, false, true));
        }
        
        // 假夜效果
        if (NightCubeItem.isFakeNight(player)) {
            player.m_7292_(new MobEffectInstance(GoetyEffects.RALLYING.get(), 60, 0, false, true));
        }
        
        // Symmetric phases share effects (1 and 7, 2 and 6, 3 and 5), every duration is 210 ticks,
        // and an amplifier is the level minus one, so amplifier 5 is level VI.
        int moonPhase = player.m_9236_().m_46941_();
        switch (moonPhase) {
            case 0: // 满月: 力量(II) + 抗性提升(I)
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 210, 1, false, true));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 210, 0, false, true));
                break;
            case 1: case 7: // 凸月: BUFF(VI)
                player.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(), 210, 5, false, true));
                break;
            case 2: case 6: // 上弦/下弦: BUFF(VI) + SHIELDED(IV)
                player.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(), 210, 5, false, true));
                player.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDED.get(), 210, 3, false, true));
                break;
            case 3: case 5: // 蛾眉/残月: SHIELDED(IV) + IRON_HIDE(IV)
                player.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDED.get(), 210, 3, false, true));
                player.m_7292_(new MobEffectInstance(GoetyEffects.IRON_HIDE.get(), 210, 3, false, true));
                break;
            case 4: // 新月: LEECHING(I)
                player.m_7292_(new MobEffectInstance(GoetyEffects.LEECHING.get(), 210, 0, false, true));
                break;
        }
    }
    
    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // Same guard as tick, so the staff and nameless set bonuses below also apply only during
        // active night.
        if (!NightCubeItem.isNightActive(player)) return;
        
        double twilight = NightCubeItem.getNightStrength(player);
        // 效果强度随夜晚强度变化
        double effectStrength = Math.pow(twilight, 0.7);
        // Worked example for the final damage bonus below: strength 0.5 gives 0.5^0.7 ≈ 0.616, or
        // about +0.062; strength 0.2 gives ≈ 0.324, which the floor raises to 0.35 for +0.035;
        // strength 1.0 gives the full +0.10.
        effectStrength = Math.max(effectStrength, 0.35); // 最低35%效果强度
        
        // 强化夜色增幅（随夜晚强度提升）
        bundle.add(ModAttributes.FINAL_DAMAGE_MULTIPLIER.get(), 0.10 * effectStrength, AttributeModifier.Operation.ADDITION);
        
        // 假夜增幅
        if (NightCubeItem.isFakeNight(player)) {
            bundle.add(ModAttributes.TRUE_DAMAGE_RATIO.get(), 0.05, AttributeModifier.Operation.ADDITION);
        }
        
        // 子夜额外增幅
        if (NightCubeItem.isMidnight(player)) {
            // Stacks on the strength-scaled bonus, so at midnight with strength 1.0 the final
            // damage multiplier modifiers total 0.10 + 0.15 = 0.25.
            bundle.add(ModAttributes.FINAL_DAMAGE_MULTIPLIER.get(), 0.15, AttributeModifier.Operation.ADDITION);
        }
        
        // 额外效果：检查是否同时持有无名魔杖
        boolean hasTheStaff = false;
        // The off hand is checked only when the main hand lacks a NamelessStaff; a staff in either
        // hand counts, and two staffs still give the bonus once.
        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_41720_() instanceof NamelessStaff) {
            hasTheStaff = true;
        } else {
            ItemStack offHand = player.m_21206_();
            if (offHand.m_41720_() instanceof NamelessStaff) {
                hasTheStaff = true;
            }
        }
        
        // 检查是否同时装备无名套装（披风+冠冕）
        // 在Curios槽位中查找
        boolean hasCape = InventoryQueryUtils.hasItemInCurios(player,
                ResourceLocation.fromNamespaceAndPath("goety", "nameless_cape"));
        boolean hasCrown = InventoryQueryUtils.hasItemInCurios(player,
                ResourceLocation.fromNamespaceAndPath("goety", "nameless_crown"));
        // Both curios are required; the cape or crown alone gives no servant reduction.
        boolean hasNamelessSet = hasCape && hasCrown;
        
        // 同时持有本卷轴和无名魔杖：亡灵法术强效+2，魔法伤害乘数+15%
        if (hasTheStaff) {
            // 魔法伤害乘数
            bundle.add(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), 0.15, AttributeModifier.Operation.ADDITION);
            // 亡灵法术强效+2
            bundle.add(com.Polarice3.Goety.init.ModAttributes.SPELL_POTENCY.get(), 2.0, AttributeModifier.Operation.ADDITION);
        }
        
        // 同时装备无名套装：仆从受到伤害减少10%
        if (hasNamelessSet) {
            // Independent of the staff check, so holding the staff while wearing both pieces
            // grants all three bonuses.
            bundle.add(ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get(), 0.10, AttributeModifier.Operation.ADDITION);
        }
    }
    
    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // The cuts compound: a 10-point hit drops to 9, and under fake night to 7.65, a total cut
        // of 23.5% rather than 25%.
        if (!NightCubeItem.isNightActive(player)) return;
        
        // 10%伤害减免
        event.setAmount(event.getAmount() * 0.9f);
        
        // 假夜额外减免
        if (NightCubeItem.isFakeNight(player)) {
            event.setAmount(event.getAmount() * 0.85f);
        }
    }
    
    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Fixed text; neither the player nor the stack is read, so it ignores the moon phase and
        // held items.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237113_("暗夜契约卷轴").m_130944_(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD),
                Component.m_237113_("与暗夜立方共鸣").m_130940_(ChatFormatting.GREEN),
                Component.m_237113_("• 强化夜色增幅").m_130940_(ChatFormatting.GREEN),
                Component.m_237113_("• 午夜时获得爆发性增益").m_130940_(ChatFormatting.GREEN),
                Component.m_237113_("• 假夜晚状态获得额外强化").m_130940_(ChatFormatting.GREEN),
                Component.m_237113_("• 月相增幅加强").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("• 新月：获得吸血能力").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("• 若手持无名魔杖").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("  亡灵法术强效+2").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("  魔法伤害乘数+15%").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("• 若穿戴无名套装").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("  仆从受到伤害减少10%").m_130940_(ChatFormatting.GOLD)
        );
    }
}

/*
 * Supplies the night cube behaviour for the enigmaticlegacy:the_twist item through a shared
 * INSTANCE registered with NightCubeContentHandler. Only onTargetHurt and appendTooltip do any
 * work; the tick, attribute and attack hooks are empty. Each hit caused by the player applies
 * Goety's BUSTED effect for 400 ticks at amplifier 0. The hit is also boosted to 150% when the
 * target's max health is at least five times the player's.
 */
package com.renvivel.goeticlegacy.content.nightcube.book;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 魔导宝典夜宴魔盒拓展支持 : 倒转之启
 */
public class TheTwistContent implements INightCubeContent {

    /**
     * The class is stateless, so one instance is shared by all players.
     */
    public static final TheTwistContent INSTANCE = new TheTwistContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Matching uses the registry id alone, so NBT on the stack is ignored.
        return id != null
                && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_twist"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
    }

    @Override
    public void onPlayerAttack(Player player, ItemStack stack, LivingAttackEvent event) {
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {

        // 1. 检查来源是否为玩家
        if (event.getSource().m_7639_() != player) {
            // A hit not caused by this player gets neither the effect nor the bonus.
            return; // 如果伤害来源不是该玩家，则直接返回
        }

        // 2. 获取被攻击的实体
        LivingEntity target = event.getEntity();

        // 3. 施加“穿孔”效果
        target.m_7292_(new MobEffectInstance(GoetyEffects.BUSTED.get(), 400, 0));

        // 4. 获取生物和玩家的最大血量
        float targetMaxHealth = target.m_21233_();
        // For example, a player with 20 max health against a target with 100 passes the check (100
        // >= 100), and an 8-damage hit becomes 12. A target with 99 max health gets only the
        // effect.
        float playerMaxHealth = player.m_21233_();

        // 5. 检查比例：生物最大血量是否大于或等于玩家最大血量的5倍
        if (targetMaxHealth >= (playerMaxHealth * 5.0F)) {
            // 6. 设置新的伤害值：原伤害 * 1.5
            event.setAmount(event.getAmount() * 1.5f);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The tooltip is fixed text; the player and stack are not consulted.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237113_("倒转之启").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD),
                Component.m_237113_("• 对血量大于你五倍的生物").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("  造成150%伤害").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• 攻击赋予敌人“穿孔”效果").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("  削减敌人50%护甲值").m_130940_(ChatFormatting.GRAY)
        );
    }
}

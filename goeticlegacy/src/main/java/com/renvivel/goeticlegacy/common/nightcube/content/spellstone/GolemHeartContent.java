/*
 * Keeps the equipping player's Goety servants under Shielded, and optionally Iron Hide, scaled
 * from each servant's own BUFF effect. Every 10 ticks it walks the player's servants and skips any
 * without IServant or BUFF. It then derives capped amplifiers and re-applies short effects only
 * when needed. The tooltip adds the Iron Hide line from the same config flag that enables it in
 * tick.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.ArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 【魔像核心】
 * - 类：NightCube 被动
 * - 效果：对装备时的 Goety 仆从赋予/刷新 Shielded 效果；可选 IronHide。
 * - 等级：按仆从 BUFF 等级的比例换算，不超过配置的最大等级。
 */
public class GolemHeartContent implements INightCubeContent {
    public static final GolemHeartContent INSTANCE = new GolemHeartContent();
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "golem_heart");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // 每 10 tick 检查一次（约 0.5秒）
        if (player.f_19797_ % 10 != 0) return;

        int maxLvl = Config.GOLEM_HEART.maxLevel.get();
        for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
            // 只对 Goety 仆从生效
            if (!(servant instanceof IServant)) continue;
            // Servants without BUFF get nothing; its amplifier is the sole input for both effect
            // levels.
            MobEffectInstance buff = servant.m_21124_(GoetyEffects.BUFF.get());
            if (buff == null) continue;
            int buffAmplifier = buff.m_19564_();

            // Ratio then cap, e.g. BUFF amplifier 4 × ratio 0.5 = 2, then min(2, maxLevel 3) = 2;
            // the int cast truncates, so 5 × 0.5 = 2.5 becomes 2.
            int shieldedAmplifier = Math.min((int) (buffAmplifier * Config.GOLEM_HEART.shieldedRatio.get()), maxLvl);
            MobEffectInstance existingShielded = servant.m_21124_(GoetyEffects.SHIELDED.get());
            // 仅当不存在或等级更低或即将过期时刷新
            if (existingShielded == null || existingShielded.m_19564_() < shieldedAmplifier || existingShielded.m_19557_() < 30) {
                servant.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDED.get(), 60, shieldedAmplifier, false, false, true));
            }

            // Optional: Iron Hide 作为减伤增益
            if (Config.GOLEM_HEART.enableIronHide.get()) {
                // Same ratio-and-cap rule as Shielded, but with its own ratio.
                int ironHideAmplifier = Math.min((int) (buffAmplifier * Config.GOLEM_HEART.ironHideRatio.get()), maxLvl);
                MobEffectInstance existingIronHide = servant.m_21124_(GoetyEffects.IRON_HIDE.get());
                if (existingIronHide == null || existingIronHide.m_19564_() < ironHideAmplifier || existingIronHide.m_19557_() < 30) {
                    servant.m_7292_(new MobEffectInstance(GoetyEffects.IRON_HIDE.get(), 60, ironHideAmplifier, false, false, true));
                }
            }
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Built as a list so the Iron Hide line can be left out, then turned into an array for
        // tooltip.add.
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("nightcube.spellstone.golem_heart.title"));
        lines.add(Component.m_237115_("nightcube.spellstone.golem_heart.line1"));
        if (Config.GOLEM_HEART.enableIronHide.get()) {
            lines.add(Component.m_237115_("nightcube.spellstone.golem_heart.line2"));
        }
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE, lines.toArray(new Component[0]));
    }
}

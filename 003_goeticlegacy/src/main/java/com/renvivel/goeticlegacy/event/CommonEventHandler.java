/*
 * Decides whether a mob effect may be applied to an entity wearing the halo, running at the lowest
 * priority on the Forge bus so its result replaces those of earlier handlers. Entities without the
 * halo are untouched. For the rest, two effect constants and the ghost_sickness id pass with the
 * result left as it was. A full halo armour set lets non-harmful effects in, and anything else is
 * denied.
 */
package com.renvivel.goeticlegacy.event;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.utils.ArmorUtils;
import com.renvivel.goeticlegacy.utils.CuriosHelper;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CommonEventHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * 在 LOWEST 优先级处理，覆盖此前处理器的结果。
     * 仅对佩戴光环的实体生效。
     *
     * 放行条件 (满足其一即不干预):
     * 1. effect 在白名单中
     * 2. effect 是旁路效果 (如 Cataclysm 的 ghost_sickness)
     *
     * 全身装备光环套装时：有害效果 DENY，其余 ALLOW。
     * 其余情况 DENY (拒绝应用)。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fixHaloEffect(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        MobEffectInstance instance = event.getEffectInstance();
        MobEffect effect = instance.m_19544_();
        ResourceLocation effectId = BuiltInRegistries.f_256974_.m_7981_(effect);

        // 只在玩家戴着罗生门后拦截效果应用
        if (!CuriosHelper.hasHalo(entity)) {
            // Returning without calling setResult keeps whatever result earlier handlers chose.
            return;
        }

        // 1. 白名单 → 直接放行
        if (isAlwaysAllowedEffect(effect)) {
            return;
        }

        // 2. 旁路效果 → 直接放行
        if (isBypassEffect(effect)) {
            return;
        }

        // 3. 全身罗生门套装 → 拒绝有害效果，允许其余效果
        if (ArmorUtils.hasFullHaloArmor(entity)) {
            // Only the HARMFUL category is denied; BENEFICIAL and NEUTRAL effects are set to
            // ALLOW.
            if (effect.m_19483_() == MobEffectCategory.HARMFUL) {
                event.setResult(Event.Result.DENY);
            } else {
                event.setResult(Event.Result.ALLOW);
            }
            return;
        }

        // 4. 其他所有情况 → 拒绝应用
        event.setResult(Event.Result.DENY);
    }

    private static boolean isAlwaysAllowedEffect(MobEffect effect) {
        return effect == MobEffects.f_19611_ || effect == MobEffects.f_19594_;
    }

    /**
     * An effect missing from the registry yields a null key and is not treated as a bypass.
     */
    private static boolean isBypassEffect(MobEffect effect) {
        ResourceLocation key = BuiltInRegistries.f_256974_.m_7981_(effect);
        if (key == null) {
            return false;
        }
        return switch (key.toString()) {
            case "cataclysm:ghost_sickness" -> true;
            default -> false;
        };
    }
}

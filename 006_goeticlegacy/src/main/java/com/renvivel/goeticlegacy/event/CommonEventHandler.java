/*
 * On every server-side player login, rebuilds the unholy scroll spell cache and logs how many
 * spells it holds afterwards. It also holds two private effect predicates: one matches a single
 * effect by its registry id string, and one matches two MobEffects constants by reference.
 */
package com.renvivel.goeticlegacy.event;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollSpellCacheManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * 通用事件处理器
 * 处理玩家登录等通用事件
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CommonEventHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * 玩家登录事件
     * 进入游戏时刷新不死卷轴法术缓存
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Work is skipped when the level's f_46443_ flag is true. Otherwise every login, not only
        // the first, rebuilds the whole cache.
        if (!event.getEntity().m_9236_().f_46443_) {
            LOGGER.info("玩家 {} 加入游戏，正在刷新法术缓存...", event.getEntity().m_7755_().getString());
            UnholyScrollSpellCacheManager.rebuild();
            // The count is read after rebuild() returns, so it reflects the freshly built
            // contents.
            LOGGER.info("法术缓存刷新完成，当前共收录 {} 个法术",
                    UnholyScrollSpellCacheManager.getAllSpells().size());
        }
    }

    /**
     * 判断效果是否为绕过限制的特殊效果
     *
     * @param effect 药水效果
     * @return 如果是绕过效果则返回 true
     */
    @SuppressWarnings("unused")
    private static boolean isBypassEffect(net.minecraft.world.effect.MobEffect effect) {
        // Looks up the effect's registry key. An unregistered effect yields null, which returns
        // false.
        ResourceLocation effectId = net.minecraft.core.registries.BuiltInRegistries.f_256974_
                .m_7981_(effect);
        if (effectId == null) return false;

        // Matching uses the full "namespace:path" string, so exactly one id counts. Supporting
        // another effect means adding another case.
        return switch (effectId.toString()) {
            case "cataclysm:ghost_sickness" -> true;
            default -> false;
        };
    }

    /**
     * 判断效果是否为始终允许的效果
     *
     * @param effect 药水效果
     * @return 如果是始终允许的效果则返回 true
     */
    @SuppressWarnings("unused")
    private static boolean isAlwaysAllowedEffect(net.minecraft.world.effect.MobEffect effect) {
        // Reference equality against two vanilla constants. Any other effect instance returns
        // false.
        return effect == MobEffects.f_19611_ || effect == MobEffects.f_19594_;
    }
}

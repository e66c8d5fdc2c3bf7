/*
 * On the mod event bus, builds the unholy scroll spell cache when mod loading completes and logs
 * the resulting spell count. CommonEventHandler rebuilds the same cache again on each server-side
 * login.
 */
package com.renvivel.goeticlegacy.event;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollSpellCacheManager;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;

import org.slf4j.Logger;

/**
 * Mod总线事件处理器
 * 处理模组级别的事件（如加载完成）
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModEventHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * 模组加载完成事件
     * 在加载完成后构建不死卷轴法术缓存
     */
    @SubscribeEvent
    public static void onLoadComplete(FMLLoadCompleteEvent event) {
        LOGGER.info("GoetyLegacy 模组加载完成，正在构建法术缓存...");
        // Load completion comes before any world is running, so the cache is already filled when
        // the first player's login triggers another rebuild.
        UnholyScrollSpellCacheManager.rebuild();
        LOGGER.info("法术缓存构建完成，共收录 {} 个法术",
                UnholyScrollSpellCacheManager.getAllSpells().size());
    }
}

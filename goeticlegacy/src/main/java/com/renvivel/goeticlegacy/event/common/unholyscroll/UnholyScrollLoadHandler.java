/*
 * Builds the spell cache once mod loading completes, on the mod event bus, and logs the size of
 * the cache afterwards.
 */
package com.renvivel.goeticlegacy.event.common.unholyscroll;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollSpellCacheManager;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;

import org.slf4j.Logger;

/**
 * 模组加载完成后自动构建法术缓存。
 * <p>
 * 订阅模组加载完成事件，当所有模组加载完毕后，
 * 调用 {@link UnholyScrollSpellCacheManager#rebuild()} 构建法术缓存。
 * </p>
 *
 * @see UnholyScrollSpellCacheManager#rebuild()
 * @see FMLLoadCompleteEvent
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class UnholyScrollLoadHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * This runs once at load; UnholyScrollCacheHandler rebuilds the same cache again on every
     * player login.
     */
    @SubscribeEvent
    public static void onLoadComplete(FMLLoadCompleteEvent event) {
        LOGGER.info("GoetyLegacy 模组加载完成，正在构建法术缓存...");

        // 重新构建法术缓存
        UnholyScrollSpellCacheManager.rebuild();

        LOGGER.info("法术缓存构建完成，共收录 {} 个法术",
                UnholyScrollSpellCacheManager.getAllSpells().size());
    }
}

/*
 * Rebuilds the global spell cache in UnholyScrollSpellCacheManager each time a player logs in,
 * skipping the client side, and logs how many spells the rebuilt cache holds.
 */
package com.renvivel.goeticlegacy.event.common.unholyscroll;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollSpellCacheManager;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * 玩家进入游戏时自动刷新法术缓存。
 * <p>
 * 订阅 Forge 的玩家登录事件，当玩家加入时（仅服务端）重新构建
 * {@link UnholyScrollSpellCacheManager} 中的法术缓存。
 * </p>
 *
 * @see UnholyScrollSpellCacheManager#rebuild()
 * @see PlayerEvent.PlayerLoggedInEvent
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class UnholyScrollCacheHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // 仅在服务端执行
        if (event.getEntity().m_9236_().f_46443_) return;

        // Reached only for server-side logins. The cache is shared by all players, so every login
        // rebuilds it for everyone.
        LOGGER.debug("玩家 {} 加入游戏，正在刷新法术缓存...",
                event.getEntity().m_7755_().getString());

        // 重新构建法术缓存
        UnholyScrollSpellCacheManager.rebuild();

        LOGGER.debug("法术缓存刷新完成，当前共收录 {} 个法术",
                UnholyScrollSpellCacheManager.getAllSpells().size());
    }
}

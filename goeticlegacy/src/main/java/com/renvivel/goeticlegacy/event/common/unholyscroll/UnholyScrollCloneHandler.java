/*
 * When Forge clones a player entity, such as on respawn, the unholy scroll data is passed from the
 * old entity to the new one through UnholyScrollPlayerData.copyOnClone.
 */
package com.renvivel.goeticlegacy.event.common.unholyscroll;

import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 玩家实体被克隆（如死亡重生）时复制死灵书数据。
 * <p>
 * 订阅 Forge 的 {@link PlayerEvent.Clone} 事件，
 * 将旧玩家实体的数据交由 {@link UnholyScrollPlayerData#copyOnClone} 拷贝到新玩家实体。
 *
 * @see UnholyScrollPlayerData#copyOnClone
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class UnholyScrollCloneHandler {

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Runs for every clone without checking the reason, so how the data is copied is decided
        // inside copyOnClone.
        UnholyScrollPlayerData.copyOnClone(
                event.getOriginal(),
                event.getEntity()
        );
    }
}

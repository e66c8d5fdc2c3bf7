/*
 * Listens on the mod event bus for config-loading events and hands the loaded config to
 * ClientConfig only when it carries the client spec.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * 配置加载事件处理器，用于在配置加载完成后触发相应操作
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ConfigLoadHandler {

    @SubscribeEvent
    public static void onConfigLoad(ModConfigEvent.Loading event) {
        // Reference comparison, so only that exact spec instance matches.
        if (event.getConfig().getSpec() == ClientConfig.CLIENT_SPEC) {
            ClientConfig.setModConfig(event.getConfig());
        }
    }
}

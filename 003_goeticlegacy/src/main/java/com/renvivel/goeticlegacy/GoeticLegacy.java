/*
 * Mod entry point: the constructor takes the mod event bus from the loading context and passes it
 * to ModRegistries so the mod's registrations attach to it. It then puts the static handlers of
 * CommonEventHandler on the Forge game bus and registers the COMMON config built from Config.SPEC.
 */
package com.renvivel.goeticlegacy;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.event.CommonEventHandler;
import com.renvivel.goeticlegacy.registries.ModRegistries;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod("goeticlegacy")
public class GoeticLegacy {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final String MODID = "goeticlegacy";
    /**
     * Alias of MODID, so both names hold the same id string.
     */
    public static final String MOD_ID = MODID;

    @SuppressWarnings("removal")
    public GoeticLegacy(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();

        ModRegistries.register(modBus);

        MinecraftForge.EVENT_BUS.register(this);

        MinecraftForge.EVENT_BUS.register(CommonEventHandler.class);
        LOGGER.info("Registered Forge event handlers for halo effect diagnostics.");

        // 注册通用配置
        context.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }
}

/*
 * Mod entry point. The constructor wires the deferred registries, network packets, recipe
 * condition and ingredient serializers, and Forge-bus handler classes, and it registers three
 * config specs. It also adds mod-bus listeners that Forge calls later in the lifecycle. Common
 * setup builds the substitute map and queues registration of the personal_court codec. The Curios
 * enqueue step always sends the goeticlegacy slot type, and sends scroll and spellstone slot types
 * only when Enigmatic Legacy is absent. Attribute creation gives attributes to the tormentor
 * servant and the axis eruption turret entity types.
 */
package com.renvivel.goeticlegacy;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.entity.TormentorServant;
import com.renvivel.goeticlegacy.common.entity.axis.AxisEruptionTurretEntity;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryEvents;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryProjectionEvents;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryProtectionEvents;
import com.renvivel.goeticlegacy.common.megastructure.PersonalCourtGenerator;
import com.renvivel.goeticlegacy.common.prefab.crafting.EchoRarityIngredient;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollFocusGameTest;
import com.renvivel.goeticlegacy.conditions.HasSubstitutesCondition;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.config.MeteorConfig;
import com.renvivel.goeticlegacy.event.common.CuriosSlotUnlockHandler;
import com.renvivel.goeticlegacy.event.common.nightcube.NightCubeSummonTrackHandler;
import com.renvivel.goeticlegacy.event.common.unholyscroll.GoetyEventHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModRegistries;
import com.renvivel.goeticlegacy.utils.ResearchScrollHelper;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.SlotTypeMessage;

/**
 * Forge builds one instance of this class for the mod id in MOD_ID and passes the loading context
 * to the constructor.
 */
@Mod(GoeticLegacy.MOD_ID)
public class GoeticLegacy {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String MODID = "goeticlegacy";
    public static final String MOD_ID = "goeticlegacy";

    /**
     * Work here runs during mod construction, before any lifecycle event. The listeners added
     * below only run later, when the mod bus posts their events.
     */
    public GoeticLegacy(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();

        // The deferred registers go onto the mod bus first, so the entity types exist before
        // setupEntityAttributes looks them up through ModEntities.
        ModRegistries.register(modBus);
        ModNetwork.registerPackets();

        modBus.addListener(this::onCommonSetup);
        // The UnholyScrollFocusGameTest class is handed to the game-test framework whenever it
        // posts RegisterGameTestsEvent.
        modBus.addListener((RegisterGameTestsEvent event) -> {
            event.register(UnholyScrollFocusGameTest.class);
        });
        modBus.addListener(this::enqueueCuriosIMC);

        // 自定义配方条件注册
        CraftingHelper.register(HasSubstitutesCondition.Serializer.INSTANCE);
        // The ingredient serializer is registered under EchoRarityIngredient.ID, so recipe JSON
        // can name that id as an ingredient type.
        CraftingHelper.register(EchoRarityIngredient.ID, EchoRarityIngredient.Serializer.INSTANCE);

        modBus.addListener(this::setupEntityAttributes);

        // Forge 总线事件
        MinecraftForge.EVENT_BUS.register(this);
        // These handlers are registered as classes, not instances, so Forge only picks up their
        // static subscriber methods. The instance registration of this class just above covers its
        // own non-static ones.
        MinecraftForge.EVENT_BUS.register(GoetyEventHandler.class);
        MinecraftForge.EVENT_BUS.register(CuriosSlotUnlockHandler.class);
        MinecraftForge.EVENT_BUS.register(NightCubeSummonTrackHandler.class);
        MinecraftForge.EVENT_BUS.register(PhylacteryEvents.class);
        MinecraftForge.EVENT_BUS.register(PhylacteryProtectionEvents.class);
        MinecraftForge.EVENT_BUS.register(PhylacteryProjectionEvents.class);

        LOGGER.info("GoeticLegacy 初始化完成");

        // Two specs share the COMMON type. The meteor spec is given an explicit file name,
        // "goeticlegacy-meteor.toml", so it does not collide with the default common file used by
        // Config.COMMON_SPEC.
        context.registerConfig(
                ModConfig.Type.COMMON,
                Config.COMMON_SPEC
        );
        context.registerConfig(
                ModConfig.Type.COMMON,
                MeteorConfig.SPEC,
                "goeticlegacy-meteor.toml"
        );
        context.registerConfig(
                ModConfig.Type.CLIENT, ClientConfig.CLIENT_SPEC
        );
    }

    /**
     * The substitute map is built directly on the setup thread. The registry write is passed to
     * enqueueWork, so it runs on the main thread after the parallel setup.
     */
    private void onCommonSetup(final FMLCommonSetupEvent event) {
        // 预先构建 Substitute 映射表
        ResearchScrollHelper.buildSubstituteMap();

        // 在主线程注册 personal_court 的 Codec
        event.enqueueWork(() ->
                Registry.m_122965_(
                        BuiltInRegistries.f_256914_,
                        ResourceLocation.fromNamespaceAndPath(MOD_ID, "personal_court"),
                        PersonalCourtGenerator.CODEC));
    }

    /**
     * Curios reads these messages through inter-mod comms. Each message is a supplier, so the slot
     * type object is only built when Curios processes it. Every slot is sent with size 0.
     */
    private void enqueueCuriosIMC(InterModEnqueueEvent event) {
        // 始终注册 goeticlegacy 自有槽位
        InterModComms.sendTo("curios", "register_type",
                () -> new SlotTypeMessage.Builder("goeticlegacy")
                        .size(0)
                        .icon(ResourceLocation.fromNamespaceAndPath(MOD_ID, "slot/empty_goeticlegacy_slot"))
                        .build());

        // When Enigmatic Legacy is loaded, the method returns here, so only the goeticlegacy slot
        // type has been sent.
        if (EnigmaticLegacyHelper.isLoaded()) {
            LOGGER.info("Enigmatic Legacy detected, scroll/spellstone slots handled by EL.");
            return;
        }

        LOGGER.info("Enigmatic Legacy not installed, registering scroll/spellstone slots...");
        // This branch runs only without Enigmatic Legacy. Scroll and spellstone are sent as two
        // separate register_type messages.
        InterModComms.sendTo("curios", "register_type",
                () -> new SlotTypeMessage.Builder("scroll")
                        .size(0)
                        .icon(ResourceLocation.fromNamespaceAndPath(MOD_ID, "slot/empty_scroll_slot"))
                        .build());

        // 同时注册 spellstone 槽（size=0）
        InterModComms.sendTo("curios", "register_type",
                () -> new SlotTypeMessage.Builder("spellstone")
                        .size(0)
                        .icon(ResourceLocation.fromNamespaceAndPath(MOD_ID, "slot/empty_spellstone_slot"))
                        .build());

        LOGGER.info("Curios fallback slots registered (scroll x1, spellstone x1).");
    }

    /**
     * Each entity type gets the attribute set built by its own class. Both types must already be
     * registered, because get() is called on their registry objects.
     */
    private void setupEntityAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.TORMENTOR_SERVANT.get(), TormentorServant.setCustomAttributes().m_22265_());

        // 轴裂喷发炮台属性注册
        event.put(ModEntities.AXIS_ERUPTION_TURRET.get(), AxisEruptionTurretEntity.createAttributes().m_22265_());

        LOGGER.info("TormentorServant attributes registered.");
    }
}

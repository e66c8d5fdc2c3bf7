/*
 * Entry point of the goeticlegacy mod, run by Forge when the mod loads. The constructor does its
 * work at once: it registers config, custom registries, network channels and recipe serializers.
 * It also attaches three listeners to the mod bus that run later in loading: common setup, the
 * inter-mod enqueue phase and entity attribute creation. Finally it subscribes this instance and
 * six handler classes to the Forge game event bus.
 */
package com.renvivel.goeticlegacy;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.entity.TormentorServant;
import com.renvivel.goeticlegacy.common.entity.VizierSoulAuxiliary;
import com.renvivel.goeticlegacy.common.entity.axis.AxisEruptionTurretEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageProjectionEntity;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueAttributes;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryEvents;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryProjectionEvents;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryProtectionEvents;
import com.renvivel.goeticlegacy.common.megastructure.PersonalCourtGenerator;
import com.renvivel.goeticlegacy.common.prefab.crafting.EchoRarityIngredient;
import com.renvivel.goeticlegacy.conditions.HasSubstitutesCondition;
import com.renvivel.goeticlegacy.config.ConfigFiles;
import com.renvivel.goeticlegacy.event.common.CuriosSlotUnlockHandler;
import com.renvivel.goeticlegacy.event.common.nightcube.NightCubeSummonTrackHandler;
import com.renvivel.goeticlegacy.event.common.unholyscroll.GoetyEventHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.GoldenDiceNetwork;
import com.renvivel.goeticlegacy.network.starfall.StarfallBoundaryNetwork;
import com.renvivel.goeticlegacy.network.trial.TrialNetwork;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModRegistries;
import com.renvivel.goeticlegacy.utils.ResearchScrollHelper;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.SlotTypeMessage;

/**
 * The annotation value must match the mod id declared in the mod metadata, or Forge will not
 * construct this class.
 */
@Mod(GoeticLegacy.MODID)
public class GoeticLegacy {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * MODID and MOD_ID hold the same string; both the annotation and the resource locations built
     * below depend on it.
     */
    public static final String MODID = "goeticlegacy";
    public static final String MOD_ID = "goeticlegacy";

    /**
     * Runs once, during mod construction, before any mod-bus lifecycle event this class listens
     * for has fired, so every listener is attached in time to receive its event.
     */
    public GoeticLegacy(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();

        // Config registration comes first, before the registries and listeners set up after it.
        ConfigFiles.register(context.getContainer());

        // 0) Deferred registries（自定义注册）
        ModRegistries.register(modBus);

        // 1) Networking
        ModNetwork.registerPackets();
        // Each network class registers its own packets at construction time, ahead of any point
        // where a packet could be sent.
        StarfallBoundaryNetwork.register();
        TrialNetwork.register();
        GoldenDiceNetwork.register();

        // 2) Mod lifecycle
        modBus.addListener(this::onCommonSetup);
        // Curios 槽位类型注册
        modBus.addListener(this::enqueueCuriosIMC);

        // 2.5) 自定义配方条件 + ingredient
        CraftingHelper.register(HasSubstitutesCondition.Serializer.INSTANCE);
        // The ingredient serializer is keyed by EchoRarityIngredient.ID, so recipe JSON naming
        // that type resolves to it; recipes load from data packs later, after this registration.
        CraftingHelper.register(EchoRarityIngredient.ID, EchoRarityIngredient.Serializer.INSTANCE);

        // 3) Entity Attributes
        modBus.addListener(this::setupEntityAttributes);

        // 4) Forge event bus
        MinecraftForge.EVENT_BUS.register(this);
        // Passing a Class rather than an instance subscribes only its static @SubscribeEvent
        // methods, whereas register(this) above subscribes instance methods.
        MinecraftForge.EVENT_BUS.register(GoetyEventHandler.class);
        MinecraftForge.EVENT_BUS.register(CuriosSlotUnlockHandler.class);
        MinecraftForge.EVENT_BUS.register(NightCubeSummonTrackHandler.class);
        MinecraftForge.EVENT_BUS.register(PhylacteryEvents.class);
        MinecraftForge.EVENT_BUS.register(PhylacteryProtectionEvents.class);
        MinecraftForge.EVENT_BUS.register(PhylacteryProjectionEvents.class);

        // Logged at the end of the constructor, so it marks that registration calls and listeners
        // are in place, not that the listened-for events have run.
        LOGGER.info("GoeticLegacy 初始化完成");
    }

    /**
     * Common setup can be dispatched off the main thread. Only the codec registration goes through
     * enqueueWork, which runs it on the main thread where writing to a vanilla registry is
     * expected.
     */
    private void onCommonSetup(FMLCommonSetupEvent event) {
        // Runs directly on the setup thread, unlike the queued codec registration that follows.
        ResearchScrollHelper.buildSubstituteMap();
        // 注册 PersonalCourt chunk generator codec
        event.enqueueWork(() -> Registry.m_122965_(
                BuiltInRegistries.f_256914_,
                ResourceLocation.fromNamespaceAndPath(MODID, "personal_court"),
                PersonalCourtGenerator.CODEC));
    }

    /**
     * Curios takes slot type definitions through inter-mod messages sent during the enqueue phase.
     * Each message is a supplier that the receiving mod evaluates. Both types are created with
     * size 0, so players hold no slot of either type unless something grants more.
     */
    private void enqueueCuriosIMC(final InterModEnqueueEvent event) {
        // goeticlegacy 槽位
        InterModComms.sendTo("curios", "register_type",
                () -> new SlotTypeMessage.Builder("goeticlegacy")
                        .size(0) // 初始 0 个槽位
                        .icon(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "slot/empty_goeticlegacy_slot"))
                        .build()
                );
        // scroll 槽位
        InterModComms.sendTo("curios", "register_type",
                () -> new SlotTypeMessage.Builder("goeticlegacy_scroll")
                        .size(0)
                        .icon(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "slot/scrow_slot"))
                        .build()
                );
    }

    /**
     * Each put maps an entity type to the attribute set built from its factory. A type left out
     * here gets no attributes from this listener.
     */
    private void setupEntityAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.TORMENTOR_SERVANT.get(),
                TormentorServant.setCustomAttributes().m_22265_());
        event.put(ModEntities.VIZIER_SOUL_AUXILIARY.get(),
                VizierSoulAuxiliary.setCustomAttributes().m_22265_());

        // Sage
        event.put(ModEntities.SAGE.get(),
                SageEntity.createAttributes().m_22265_());

        // Sage 投影
        event.put(ModEntities.SAGE_PROJECTION.get(),
                SageProjectionEntity.createAttributes().m_22265_());

        // Sage 塔楼节点
        event.put(ModEntities.SAGE_ARCANE_TOWER_NODE.get(),
                SageArcaneTowerNodeEntity.createAttributes().m_22265_());

        // 石像（basic kind）— attribute 由 StatueAttributes 共享
        event.put(ModEntities.STATUE_SPEARMAN.get(),
                StatueAttributes.create(StatueRole.SPEARMAN).m_22265_());
        // Every put calls StatueAttributes.create again, so each entity type receives its own
        // built set even where roles repeat; changing a role inside StatueAttributes still changes
        // every type that uses it.
        event.put(ModEntities.STATUE_SHIELD_GUARD.get(),
                StatueAttributes.create(StatueRole.SHIELD_GUARD).m_22265_());
        event.put(ModEntities.STATUE_ARCHER.get(),
                StatueAttributes.create(StatueRole.ARCHER).m_22265_());
        // Statue servant — 与 basic 共享同角色 attribute
        event.put(ModEntities.STATUE_SPEARMAN_SERVANT.get(),
                StatueAttributes.create(StatueRole.SPEARMAN).m_22265_());
        // Shield guard basic and servant both pass SHIELD_GUARD, so they stay identical in
        // attributes.
        event.put(ModEntities.STATUE_SHIELD_GUARD_SERVANT.get(),
                StatueAttributes.create(StatueRole.SHIELD_GUARD).m_22265_());
        event.put(ModEntities.STATUE_ARCHER_SERVANT.get(),
                StatueAttributes.create(StatueRole.ARCHER).m_22265_());

        // 石魔像（Golem 专用）—— basic + servant 共用同一 attributes
        event.put(ModEntities.STATUE_GOLEM.get(),
                StatueAttributes.create(StatueRole.GOLEM).m_22265_());
        // The golem servant uses the GOLEM role like the basic golem, not one of the three soldier
        // roles.
        event.put(ModEntities.STATUE_GOLEM_SERVANT.get(),
                StatueAttributes.create(StatueRole.GOLEM).m_22265_());

        // Sage Cavalry — 沿用 SPEARMAN attributes
        event.put(ModEntities.SAGE_CAVALRY.get(),
                StatueAttributes.create(StatueRole.SPEARMAN).m_22265_());
        // 骑兵坐骑本体
        event.put(ModEntities.SAGE_CAVALRY_HORSE.get(),
                SageCavalryHorseEntity.createAttributes().m_22265_());
        // 地之灵
        event.put(ModEntities.EARTH_SPIRIT.get(),
                EarthSpiritEntity.createAttributes().m_22265_());
        // 轴喷发炮塔
        event.put(ModEntities.AXIS_ERUPTION_TURRET.get(),
                AxisEruptionTurretEntity.createAttributes().m_22265_());

        // Logged once, after every entity type above has been put, not only TormentorServant.
        LOGGER.info("TormentorServant attributes registered.");
    }

}

/*
 * Bootstraps the mod when Forge constructs it. The constructor registers config, deferred
 * registries and network channels, then hooks lifecycle listeners onto the mod event bus and
 * static handler classes onto the Forge game bus. The mod-bus listeners run later, in Forge's
 * loading order. Registry and entity-attribute events come before common setup, which builds the
 * research-scroll substitute map. Curios slot messages are queued during the inter-mod enqueue
 * phase. Statue servants and the cavalry reuse the attribute sets of a statue role.
 */
package com.renvivel.goeticlegacy;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.cards.DoomCardEvents;
import com.renvivel.goeticlegacy.common.cards.GoldenCardEvents;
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
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollFocusGameTest;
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

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.SlotTypeMessage;

// 模组主类
@Mod(GoeticLegacy.MODID)
public class GoeticLegacy {

    /**
     * Shared by the constructor and the attribute listener for info-level messages.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final String MODID = "goeticlegacy";
    /**
     * Holds the same value as MODID; the chunk generator id below is built from this alias, so
     * both constants must stay equal to keep one namespace.
     */
    public static final String MOD_ID = "goeticlegacy"; // 别名

    // 模组构造函数，在FML启动时调用
    public GoeticLegacy(FMLJavaModLoadingContext context) {
        // 获取模组事件总线
        IEventBus modBus = context.getModEventBus();

        // Config is registered against this mod's container first, before the registries, packets
        // and listeners are set up.
        ConfigFiles.register(context.getContainer());

        // 注册模组注册表
        ModRegistries.register(modBus);

        // 注册网络收发包
        ModNetwork.registerPackets();
        // These three network classes are registered once here in the constructor, after
        // ModNetwork's packets, so their packets exist before any connection is made.
        StarfallBoundaryNetwork.register();
        TrialNetwork.register();
        GoldenDiceNetwork.register();

        // 注册通用设置和Curios IMC(跨模组间通信)的监听事件
        modBus.addListener(this::onCommonSetup);
        // Built-in registries are frozen before common setup, so the court's chunk generator codec
        // is registered while that registry's event fires.
        modBus.addListener((RegisterEvent event) -> event.register(Registries.CHUNK_GENERATOR,
                ResourceLocation.fromNamespaceAndPath(MOD_ID, "personal_court"), () -> PersonalCourtGenerator.CODEC));
        // The lambda hands UnholyScrollFocusGameTest to Forge's game test registration and does
        // nothing else.
        modBus.addListener((RegisterGameTestsEvent event) -> {
            event.register(UnholyScrollFocusGameTest.class);
        });
        // InterModEnqueueEvent fires after common setup, in the phase where messages to other mods
        // are queued.
        modBus.addListener(this::enqueueCuriosIMC);

        // 注册自定义合成条件序列化器
        CraftingHelper.register(HasSubstitutesCondition.Serializer.INSTANCE);

        // Register custom item-rarity ingredient serializer.
        CraftingHelper.register(
                EchoRarityIngredient.ID, EchoRarityIngredient.Serializer.INSTANCE);

        // 注册实体属性创建事件监听器
        modBus.addListener(this::setupEntityAttributes);

        // 注册本类到Forge事件总线
        MinecraftForge.EVENT_BUS.register(this);

        // 注册各事件处理器到Forge事件总线
        MinecraftForge.EVENT_BUS.register(GoetyEventHandler.class);
        // Passing a Class rather than an instance subscribes only the static @SubscribeEvent
        // methods of each handler.
        MinecraftForge.EVENT_BUS.register(CuriosSlotUnlockHandler.class);
        MinecraftForge.EVENT_BUS.register(NightCubeSummonTrackHandler.class);
        MinecraftForge.EVENT_BUS.register(PhylacteryEvents.class);
        MinecraftForge.EVENT_BUS.register(PhylacteryProtectionEvents.class);
        MinecraftForge.EVENT_BUS.register(PhylacteryProjectionEvents.class);

        // The card event classes are subscribed the same static way as the handlers above.
        MinecraftForge.EVENT_BUS.register(GoldenCardEvents.class);
        MinecraftForge.EVENT_BUS.register(DoomCardEvents.class);

        // Logged at the end of the constructor, before any of the mod-bus listeners registered
        // above have fired.
        LOGGER.info("GoeticLegacy 初始化完成");

    }

    // 通用初始化事件处理方法，在setup阶段执行
    private void onCommonSetup(FMLCommonSetupEvent event) {
        // 构建研究卷轴的替代材料映射表
        ResearchScrollHelper.buildSubstituteMap();
    }

    // 向Curios Mod注册自定义的饰品槽位
    private void enqueueCuriosIMC(final InterModEnqueueEvent event) {
        // Curios calls the supplier when it processes its IMC queue. Size 0 declares the slot type
        // with no slots by default, and the icon points at a texture under this mod's namespace.
        InterModComms.sendTo("curios", "register_type", () ->
                new SlotTypeMessage.Builder("goeticlegacy")
                        .size(0)
                        .icon(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "slot/empty_goeticlegacy_slot"))
                        .build());
        // Second slot type, with its own identifier and icon, also declared with zero slots.
        InterModComms.sendTo("curios", "register_type", () ->
                new SlotTypeMessage.Builder("goeticlegacy_scroll")
                        .size(0)
                        .icon(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "slot/scrow_slot"))
                        .build());
    }

    // 注册各实体的属性
    private void setupEntityAttributes(EntityAttributeCreationEvent event) {

        // Each put pairs an entity type from ModEntities with the result of m_22265_ on the
        // attribute builder supplied by that entity's class.
        event.put(ModEntities.TORMENTOR_SERVANT.get(),
                TormentorServant.setCustomAttributes().m_22265_()
        );
        event.put(ModEntities.VIZIER_SOUL_AUXILIARY.get(),
                VizierSoulAuxiliary.setCustomAttributes().m_22265_()
        );
        event.put(ModEntities.SAGE.get(),
                SageEntity.createAttributes().m_22265_()
        );
        event.put(ModEntities.SAGE_PROJECTION.get(),
                SageProjectionEntity.createAttributes().m_22265_()
        );
        event.put(ModEntities.SAGE_ARCANE_TOWER_NODE.get(),
                SageArcaneTowerNodeEntity.createAttributes().m_22265_()
        );

        // Statue attributes come from StatueAttributes by role rather than from each entity class,
        // so several types share one role.
        event.put(ModEntities.STATUE_SPEARMAN.get(), StatueAttributes.create(StatueRole.SPEARMAN).m_22265_());
        event.put(ModEntities.STATUE_SHIELD_GUARD.get(), StatueAttributes.create(StatueRole.SHIELD_GUARD).m_22265_());
        event.put(ModEntities.STATUE_ARCHER.get(), StatueAttributes.create(StatueRole.ARCHER).m_22265_());
        // Each servant variant gets a fresh builder for the same role as its statue.
        // STATUE_SPEARMAN and STATUE_SPEARMAN_SERVANT, for example, both use SPEARMAN, so editing
        // a role in StatueAttributes changes both.
        event.put(ModEntities.STATUE_SPEARMAN_SERVANT.get(), StatueAttributes.create(StatueRole.SPEARMAN).m_22265_());
        event.put(ModEntities.STATUE_SHIELD_GUARD_SERVANT.get(), StatueAttributes.create(StatueRole.SHIELD_GUARD).m_22265_());
        event.put(ModEntities.STATUE_ARCHER_SERVANT.get(), StatueAttributes.create(StatueRole.ARCHER).m_22265_());
        // The golem and the golem servant both use the GOLEM role, following the same pairing as
        // the other statues.
        event.put(ModEntities.STATUE_GOLEM.get(), StatueAttributes.create(StatueRole.GOLEM).m_22265_());
        event.put(ModEntities.STATUE_GOLEM_SERVANT.get(), StatueAttributes.create(StatueRole.GOLEM).m_22265_());
        // 骑兵，沿用长枪兵属性
        event.put(ModEntities.SAGE_CAVALRY.get(), StatueAttributes.create(StatueRole.SPEARMAN).m_22265_());
        // 骑兵坐骑
        event.put(ModEntities.SAGE_CAVALRY_HORSE.get(), SageCavalryHorseEntity.createAttributes().m_22265_());
        // 地灵
        event.put(ModEntities.EARTH_SPIRIT.get(), EarthSpiritEntity.createAttributes().m_22265_());
        // 固定炮台
        event.put(ModEntities.AXIS_ERUPTION_TURRET.get(),
                AxisEruptionTurretEntity.createAttributes().m_22265_()
        );

        // Logged once per attribute-creation event, after every put in this listener has run.
        LOGGER.info("TormentorServant attributes registered.");
    }


}

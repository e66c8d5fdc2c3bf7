/*
 * Bootstraps the mod by wiring everything onto the mod bus and the game bus inside the
 * constructor, then registering the common and client configs. Registries and network packets are
 * bound first, so the registry events that fire later already see them. The mod bus then calls
 * back at its own points in the lifecycle. `onRegister` adds the chunk generator codec,
 * `enqueueCuriosIMC` sends Curios its slot types, `setupEntityAttributes` attaches the servant's
 * attributes, and `onCommonSetup` builds the research scroll substitute map.
 */
package com.renvivel.goeticlegacy;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.entity.TormentorServant;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryEvents;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryProjectionEvents;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryProtectionEvents;
import com.renvivel.goeticlegacy.common.megastructure.PersonalCourtGenerator;
import com.renvivel.goeticlegacy.common.prefab.crafting.EchoRarityIngredient;
import com.renvivel.goeticlegacy.conditions.HasSubstitutesCondition;
import com.renvivel.goeticlegacy.config.ClientConfig;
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
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.SlotTypeMessage;

/**
 * The annotation value must match the id the loader expects, so it reads `MODID` and not a
 * literal.
 */
@Mod(GoeticLegacy.MODID)
public class GoeticLegacy {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String MODID = "goeticlegacy";
    /**
     * Same value as `MODID`; `onRegister` builds its resource location from this alias, so the two
     * must stay identical.
     */
    public static final String MOD_ID = "goeticlegacy";  // 别名常量

    public GoeticLegacy(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();
        // Deferred registries have to be attached to the mod bus during construction; attached
        // later, their registry events would already have fired.
        ModRegistries.register(modBus);
        ModNetwork.registerPackets();

        modBus.addListener(this::onCommonSetup);
        modBus.addListener(this::onRegister);
        modBus.addListener(this::enqueueCuriosIMC);

        // The recipe condition and ingredient serializers are registered up front, so recipe JSON
        // that names them can be resolved when recipes load.
        CraftingHelper.register(HasSubstitutesCondition.Serializer.INSTANCE);
        CraftingHelper.register(EchoRarityIngredient.ID, EchoRarityIngredient.Serializer.INSTANCE);

        modBus.addListener(this::setupEntityAttributes);

        // Passing a class registers only its static `@SubscribeEvent` methods. Passing `this`
        // registers the instance's annotated methods instead.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(GoetyEventHandler.class);
        MinecraftForge.EVENT_BUS.register(CuriosSlotUnlockHandler.class);
        MinecraftForge.EVENT_BUS.register(NightCubeSummonTrackHandler.class);
        MinecraftForge.EVENT_BUS.register(PhylacteryEvents.class);
        MinecraftForge.EVENT_BUS.register(PhylacteryProtectionEvents.class);
        MinecraftForge.EVENT_BUS.register(PhylacteryProjectionEvents.class);

        LOGGER.info("GoeticLegacy 初始化完成");

        // The configs are registered last. Code that reads `Config` or `ClientConfig` values
        // should not run before the config load events fire.
        context.registerConfig(ModConfig.Type.COMMON, Config.COMMON_SPEC);
        context.registerConfig(ModConfig.Type.CLIENT, ClientConfig.CLIENT_SPEC);
    }

    /**
     * This runs after registration has finished, so the substitute map can look up every
     * registered entry.
     */
    private void onCommonSetup(FMLCommonSetupEvent event) {
        ResearchScrollHelper.buildSubstituteMap();
    }

    /**
     * Built-in registries are frozen by common setup, so the chunk generator codec is registered
     * while its registry event fires.
     */
    private void onRegister(RegisterEvent event) {
        // The cast to `Object` lets two differently parameterised registry types be compared by
        // identity. The codec is added only when the event belongs to this registry; registry
        // events fire once per registry.
        if ((Object) event.getVanillaRegistry() == BuiltInRegistries.f_256914_) {
            Registry.m_122965_(
                    BuiltInRegistries.f_256914_,
                    ResourceLocation.fromNamespaceAndPath(MOD_ID, "personal_court"),
                    PersonalCourtGenerator.CODEC);
        }
    }

    /**
     * Each message uses size 0, so the slot type is declared with no slots by default. The
     * goeticlegacy slot type is sent on every run.
     */
    private void enqueueCuriosIMC(InterModEnqueueEvent event) {
        InterModComms.sendTo("curios", "register_type", () ->
                new SlotTypeMessage.Builder("goeticlegacy")
                        .size(0)
                        .icon(ResourceLocation.fromNamespaceAndPath(MODID, "slot/empty_goeticlegacy_slot"))
                        .build()
        );

        // When Enigmatic Legacy is loaded, the method returns early and sends only the
        // goeticlegacy type. The scroll and spellstone types are left to that mod.
        if (EnigmaticLegacyHelper.isLoaded()) {
            LOGGER.info("Enigmatic Legacy detected, scroll/spellstone slots handled by EL.");
            return;
        }
        LOGGER.info("Enigmatic Legacy not installed, registering scroll/spellstone slots...");
        InterModComms.sendTo("curios", "register_type", () ->
                new SlotTypeMessage.Builder("scroll")
                        .size(0)
                        .icon(ResourceLocation.fromNamespaceAndPath(MODID, "slot/empty_scroll_slot"))
                        .build()
        );
        InterModComms.sendTo("curios", "register_type", () ->
                new SlotTypeMessage.Builder("spellstone")
                        .size(0)
                        .icon(ResourceLocation.fromNamespaceAndPath(MODID, "slot/empty_spellstone_slot"))
                        .build()
        );
        LOGGER.info("Curios fallback slots registered (scroll x1, spellstone x1).");
    }

    private void setupEntityAttributes(EntityAttributeCreationEvent event) {
        // The attribute supplier is built once here and bound to the entity type. The entity type
        // supplier must already be registered when this event fires.
        event.put(ModEntities.TORMENTOR_SERVANT.get(), TormentorServant.setCustomAttributes().m_22265_());
        LOGGER.info("TormentorServant attributes registered.");
    }
}

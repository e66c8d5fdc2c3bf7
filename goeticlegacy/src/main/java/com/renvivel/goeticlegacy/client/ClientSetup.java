package com.renvivel.goeticlegacy.client;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.goldenbook.GoldenBookScreen;
import com.renvivel.goeticlegacy.client.gui.biome.ClientWildBiomeStaffEvents;
import com.renvivel.goeticlegacy.client.gui.biome.WildBiomeStaffScreen;
import com.renvivel.goeticlegacy.client.gui.book.vizier.VizierEquipmentScreen;
import com.renvivel.goeticlegacy.client.gui.goblet.GobletScreen;
import com.renvivel.goeticlegacy.client.gui.myriadtesseract.MyriadExtensionScreen;
import com.renvivel.goeticlegacy.client.gui.myriadtesseract.MyriadLootScreen;
import com.renvivel.goeticlegacy.client.gui.myriadtesseract.MyriadTesseractScreen;
import com.renvivel.goeticlegacy.client.gui.overlay.BlueprintHudOverlay;
import com.renvivel.goeticlegacy.client.gui.overlay.GalesWakeChargeOverlay;
import com.renvivel.goeticlegacy.client.gui.overlay.HolyDotOverlay;
import com.renvivel.goeticlegacy.client.gui.overlay.SageBossHudOverlay;
import com.renvivel.goeticlegacy.client.gui.overlay.StaffChargeOverlay;
import com.renvivel.goeticlegacy.client.gui.overlay.WildBiomeLabelOverlay;
import com.renvivel.goeticlegacy.client.gui.overlay.WildBiomeStaffChargeOverlay;
import com.renvivel.goeticlegacy.client.gui.prefabtool.BlueprintWritingScreen;
import com.renvivel.goeticlegacy.client.gui.prefabtool.ConstructionScreen;
import com.renvivel.goeticlegacy.client.gui.prefabtool.VoidShapingStaffScreen;
import com.renvivel.goeticlegacy.client.gui.screen.boundfocusbag.BoundFocusPackScreen;
import com.renvivel.goeticlegacy.client.gui.screen.echoespack.EchoesPackScreen;
import com.renvivel.goeticlegacy.client.gui.settings.GeneralSettingsPage;
import com.renvivel.goeticlegacy.client.gui.settings.HudSettingsPage;
import com.renvivel.goeticlegacy.client.gui.settings.LegacyTexturesSettingsPage;
import com.renvivel.goeticlegacy.client.gui.settings.PersonalCourtSettingsPage;
import com.renvivel.goeticlegacy.client.gui.settings.SettingsPageDescriptor;
import com.renvivel.goeticlegacy.client.gui.settings.SettingsPageRegistry;
import com.renvivel.goeticlegacy.client.gui.settings.StaffSettingsPage;
import com.renvivel.goeticlegacy.client.gui.unholyscroll.UnholyScrollFocusScreen;
import com.renvivel.goeticlegacy.client.gui.unholyscroll.UnholyScrollScreen;
import com.renvivel.goeticlegacy.client.input.ModKeyMappings;
import com.renvivel.goeticlegacy.client.megastructure.MegastructureProxyRenderer;
import com.renvivel.goeticlegacy.client.personalcourt.ClientPersonalCourtData;
import com.renvivel.goeticlegacy.client.personalcourt.ClientUiConfig;
import com.renvivel.goeticlegacy.client.render.LanternWaistRenderer;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.NightCubeCurioRenderer;
import com.renvivel.goeticlegacy.client.render.SageAccessoryRenderer;
import com.renvivel.goeticlegacy.client.render.WildBiomeStaffRenderer;
import com.renvivel.goeticlegacy.client.render.cards.DoomCardPortraitCache;
import com.renvivel.goeticlegacy.client.render.model.TormentorServantModel;
import com.renvivel.goeticlegacy.client.renderer.ArcaneBarrierRenderer;
import com.renvivel.goeticlegacy.client.renderer.EarthSpiritRenderer;
import com.renvivel.goeticlegacy.client.renderer.GaleChargeRenderer;
import com.renvivel.goeticlegacy.client.renderer.GaleVortexRenderer;
import com.renvivel.goeticlegacy.client.renderer.GalesWakeRiftRenderer;
import com.renvivel.goeticlegacy.client.renderer.GalesWakeWindBladeRenderer;
import com.renvivel.goeticlegacy.client.renderer.GoldenDiceRenderer;
import com.renvivel.goeticlegacy.client.renderer.MagicCircleEntityRenderer;
import com.renvivel.goeticlegacy.client.renderer.RetractAnimationEntityRenderer;
import com.renvivel.goeticlegacy.client.renderer.SageArcaneTowerNodeRenderer;
import com.renvivel.goeticlegacy.client.renderer.SageCavalryHorseRenderer;
import com.renvivel.goeticlegacy.client.renderer.SageCavalryLanceRenderer;
import com.renvivel.goeticlegacy.client.renderer.SageCavalryRenderer;
import com.renvivel.goeticlegacy.client.renderer.SageProjectionRenderer;
import com.renvivel.goeticlegacy.client.renderer.SageRelicRenderer;
import com.renvivel.goeticlegacy.client.renderer.SageRenderer;
import com.renvivel.goeticlegacy.client.renderer.StarSphereEntityRenderer;
import com.renvivel.goeticlegacy.client.renderer.StatueBlockRenderer;
import com.renvivel.goeticlegacy.client.renderer.StatueCoreRenderer;
import com.renvivel.goeticlegacy.client.renderer.StatueGeomancyArrowRenderer;
import com.renvivel.goeticlegacy.client.renderer.StatueRenderer;
import com.renvivel.goeticlegacy.client.renderer.TormentorServantRenderer;
import com.renvivel.goeticlegacy.client.renderer.VizierSoulAuxiliaryRenderer;
import com.renvivel.goeticlegacy.client.renderer.WildBiomeCircleEntityRenderer;
import com.renvivel.goeticlegacy.client.stonebook.StoneBookScreen;
import com.renvivel.goeticlegacy.client.util.ClientBlueprintCache;
import com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulBloom;
import com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulGhostRenderer;
import com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulRenderFrame;
import com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulScreenMist;
import com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulStreams;
import com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulVisualState;
import com.renvivel.goeticlegacy.common.cards.GoldenCardItem;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.item.OminousCrystalItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHealthTooltipComponent;
import com.renvivel.goeticlegacy.common.item.goblet.DionysusGobletItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.network.personalcourt.PacketSyncMegastructureSeed;
import com.renvivel.goeticlegacy.network.personalcourt.PacketSyncPersonalCourt;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side setup: screens, item colors, entity renderers, layer definitions.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientSetup {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientSetup.class);

    /**
     * The goety-namespace key is the entry onModifyBakingResult overwrites; the goeticlegacy 3D
     * key is baked only because onRegisterAdditionalModels requests it, and if either lookup
     * returns null the wrap is skipped with a warning.
     */
    private static final ModelResourceLocation GOETY_BLACK_BOOK_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goety", "black_book"), "inventory");
    private static final ModelResourceLocation GOETICLEGACY_BLACK_BOOK_3D_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "3d/black_book"), "inventory");
    /**
     * Same pairing as the black book: the goety key receives the wrapper, and the 3D key must be
     * requested as an additional model for its baked entry to exist.
     */
    private static final ModelResourceLocation GOETY_WITCHES_BREW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goety", "witches_brew"), "inventory");
    private static final ModelResourceLocation GOETICLEGACY_WITCHES_BREW_3D_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "3d/witches_brew"), "inventory");
    /**
     * These two lantern keys are requested as additional models only; nothing in this class reads
     * their baked results back.
     */
    private static final ModelResourceLocation NEROTIC_LANTERN_3D_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nerotic_lantern_3d"), "inventory");
    private static final ModelResourceLocation NEROTIC_LANTERN_GLOW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nerotic_lantern_glow"), "inventory");
    /**
     * Built by lanternModels during static initialization: 22 paths give 22 keys in the same
     * order, as base/glow pairs, eight pairs for the cursed metal lantern and three for the dark
     * alloy one. lanternModels reads no static field, so calling it from this initializer does not
     * depend on field order.
     */
    private static final ModelResourceLocation[] ARTICULATED_LANTERN_MODELS = lanternModels(
            "cursed_metal_lantern_fixed", "cursed_metal_lantern_fixed_glow",
            "cursed_metal_lantern_chain_1", "cursed_metal_lantern_chain_1_glow",
            "cursed_metal_lantern_chain_2", "cursed_metal_lantern_chain_2_glow",
            "cursed_metal_lantern_chain_3", "cursed_metal_lantern_chain_3_glow",
            "cursed_metal_lantern_chain_4", "cursed_metal_lantern_chain_4_glow",
            "cursed_metal_lantern_chain_5", "cursed_metal_lantern_chain_5_glow",
            "cursed_metal_lantern_chain_6", "cursed_metal_lantern_chain_6_glow",
            "cursed_metal_lantern_body", "cursed_metal_lantern_body_glow",
            "dark_alloy_lantern_fixed", "dark_alloy_lantern_fixed_glow",
            "dark_alloy_lantern_body", "dark_alloy_lantern_body_glow",
            "dark_alloy_lantern_waist", "dark_alloy_lantern_waist_glow");
    /**
     * Three Axis Mundi parts, requested as additional models so they are baked even though no item
     * points at them.
     */
    private static final ModelResourceLocation AXIS_MUNDI_BASE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "axis_mundi_base"), "inventory");
    private static final ModelResourceLocation AXIS_MUNDI_GLOW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "axis_mundi_glow"), "inventory");
    private static final ModelResourceLocation AXIS_MUNDI_CORE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "axis_mundi_core"), "inventory");
    /**
     * The four void shaping sphere keys; the two body parts registered beside them in
     * onRegisterAdditionalModels are built inline and have no constants.
     */
    private static final ModelResourceLocation VOID_SHAPING_SPHERE_BASE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_sphere_base"), "inventory");
    private static final ModelResourceLocation VOID_SHAPING_SPHERE_GLOW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_sphere_glow"), "inventory");
    private static final ModelResourceLocation VOID_SHAPING_SPHERE_CORE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_sphere_core"), "inventory");
    private static final ModelResourceLocation VOID_SHAPING_SPHERE_CORE_GLOW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_sphere_core_glow"), "inventory");
    /**
     * One base model per armor piece, four in all, requested by the loop in
     * onRegisterAdditionalModels.
     */
    private static final ModelResourceLocation[] NIHIL_ARMOR_ITEM_BASE_MODELS = {
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_helmet_base"), "inventory"),
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_chestplate_base"), "inventory"),
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_leggings_base"), "inventory"),
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_boots_base"), "inventory")
    };
    /**
     * The umbrella's own item model key: it is not requested as an additional model, since the
     * item already bakes it, and onModifyBakingResult replaces its entry with an OverrideInjector.
     */
    private static final ModelResourceLocation WIND_UMBRELLA_MAIN_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wind_umbrella"), "inventory");
    /**
     * The blocking and offhand-close variants exist in the baked map only because
     * onRegisterAdditionalModels requests them; if either is absent the umbrella keeps its plain
     * model.
     */
    private static final ModelResourceLocation WIND_UMBRELLA_BLOCKING_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wind_umbrella_blocking"), "inventory");
    private static final ModelResourceLocation WIND_UMBRELLA_OFFHAND_CLOSE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wind_umbrella_offhand_close"), "inventory");
    /**
     * The closed golden book key; like the umbrella it is baked as the item's model, and its entry
     * is replaced by a GoldenBookStateModel around a GUI/world switch.
     */
    private static final ModelResourceLocation GOLDEN_BOOK_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "golden_book"), "inventory");
    /**
     * Both requested as an additional model and read back at render time by GoldenBookStateModel,
     * after onModifyBakingResult has replaced this entry with its own GUI/world switch.
     */
    private static final ModelResourceLocation GOLDEN_BOOK_OPEN_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "golden_book_open"), "inventory");
    /**
     * GUI sprites for the closed and open book; each becomes the guiModel of a ContextSwitchModel
     * and so is used in GUI and FIXED contexts.
     */
    private static final ModelResourceLocation GOLDEN_BOOK_GUI_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "golden_book_gui"), "inventory");
    private static final ModelResourceLocation GOLDEN_BOOK_OPEN_GUI_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "golden_book_open_gui"), "inventory");
    /**
     * Tesseract and wild biome staff base/glow pairs, baked as additional models; this class only
     * requests them and never reads them back.
     */
    private static final ModelResourceLocation MYRIAD_TESSERACT_BASE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "myriad_tesseract_base"), "inventory");
    private static final ModelResourceLocation MYRIAD_TESSERACT_GLOW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "myriad_tesseract_glow"), "inventory");
    private static final ModelResourceLocation WILD_BIOME_STAFF_BASE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wild_biome_staff_base"), "inventory");
    private static final ModelResourceLocation WILD_BIOME_STAFF_GLOW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wild_biome_staff_glow"), "inventory");

    /**
     * Handles the setup event, which Forge may deliver off the main thread: the packet handlers,
     * the class load and the registrations below run directly on the calling thread, while the two
     * enqueueWork blocks are deferred to the main thread.
     */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Installs the client handlers of the two sync packets first; boundary data goes to
        // ClientPersonalCourtData, and the seed packet's worldSeed and layoutVersion are forwarded
        // to MegastructureProxyRenderer.updateLayout.
        PacketSyncPersonalCourt.installClientHandler(ClientPersonalCourtData::applyBoundarySync);
        PacketSyncMegastructureSeed.installClientHandler(packet ->
                MegastructureProxyRenderer.updateLayout(packet.worldSeed(), packet.layoutVersion()));
        event.enqueueWork(() -> {
            // Registering a class object on the game event bus subscribes its static
            // @SubscribeEvent methods, so these seven classes handle game events from here on,
            // apart from the mod bus this class itself listens on.
            MinecraftForge.EVENT_BUS.register(LanternSoulVisualState.class);
            MinecraftForge.EVENT_BUS.register(LanternSoulRenderFrame.class);
            MinecraftForge.EVENT_BUS.register(LanternSoulGhostRenderer.class);
            MinecraftForge.EVENT_BUS.register(LanternSoulStreams.class);
            MinecraftForge.EVENT_BUS.register(LanternSoulScreenMist.class);
            MinecraftForge.EVENT_BUS.register(LanternSoulBloom.class);
            // DoomCardPortraitCache is put on the game bus here and is also cleared by the reload
            // listener added in onRegisterClientReloadListeners.
            MinecraftForge.EVENT_BUS.register(DoomCardPortraitCache.class);
            LOGGER.info("[GoeticLegacy] Registered Lantern Soul VFX consumers");
        });

        // Statue core block render layer.
        event.enqueueWork(() -> ItemBlockRenderTypes.setRenderLayer(
                ModBlocks.STATUE_CORE.get(),
                RenderType.m_110463_()
        ));

        // Proactively run Placeholder API's TextParserV1 static initialization now
        // instead of at some later point.
        try {
            // Passing true as the second argument forces the class's static initializer to run
            // now; the catch blocks turn its absence, a failing initializer and any other
            // throwable into log lines, so setup always continues.
            Class.forName("eu.pb4.placeholders.api.parsers.TextParserV1",
                    true, ClientSetup.class.getClassLoader());
            LOGGER.info("[GoeticLegacy] Proactively initialized Placeholder API (TextParserV1) to avoid later class initialization conflicts.");
        } catch (ClassNotFoundException e) {
            // Placeholder API not present — nothing to do.
            LOGGER.debug("[GoeticLegacy] Placeholder API not found — Better Modlist may not be installed. Skipping proactive init.");
        } catch (ExceptionInInitializerError e) {
            // ExceptionInInitializerError wraps what the initializer threw, so the cause's message
            // is preferred; with no cause the error's own message is logged.
            LOGGER.warn("[GoeticLegacy] Placeholder API (TextParserV1) failed to initialize: {}. "
                            + "If you use Better Modlist, the mod menu may crash when opening. "
                            + "This is a known compatibility issue between Better Modlist and mods that modify ChatFormatting.",
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        } catch (Throwable t) {
            // Catching Throwable also absorbs linkage errors raised while loading the class; being
            // last, it never sees the two cases handled above.
            LOGGER.warn("[GoeticLegacy] Unexpected error during Placeholder API proactive init: {}", t.getMessage());
        }

        // Each menu type is bound to a screen constructor taking the menu, the player inventory
        // and the title; fifteen types are bound here, ending with the vizier equipment menu.
        MenuScreens.m_96206_(ModMenus.GOLDEN_BOOK.get(),
                (menu, inventory, title) -> new GoldenBookScreen(menu, inventory, title));
        MenuScreens.m_96206_(ModMenus.STONE_BOOK.get(),
                (menu, inventory, title) -> new StoneBookScreen(menu, inventory, title));
        MenuScreens.m_96206_(ModMenus.BLUEPRINT_WRITING.get(),
                (menu, inventory, title) -> new BlueprintWritingScreen(menu, inventory, title));
        MenuScreens.m_96206_(ModMenus.CONSTRUCTION.get(),
                (menu, inventory, title) -> new ConstructionScreen(menu, inventory, title));
        MenuScreens.m_96206_(ModMenus.MYRIAD_TESSERACT_MENU.get(),
                (menu, inventory, title) -> new MyriadTesseractScreen(menu, inventory, title));
        MenuScreens.m_96206_(ModMenus.MYRIAD_EXTENSION_MENU.get(),
                (menu, inventory, title) -> new MyriadExtensionScreen(menu, inventory, title));
        MenuScreens.m_96206_(ModMenus.MYRIAD_LOOT_MENU.get(),
                (menu, inventory, title) -> new MyriadLootScreen(menu, inventory, title));
        MenuScreens.m_96206_(ModMenus.UNHOLY_SCROLL_MENU.get(),
                (menu, inventory, title) -> new UnholyScrollScreen(menu, inventory, title));
        MenuScreens.m_96206_(ModMenus.UNHOLY_SCROLL_FOCUS_MENU.get(),
                (menu, inventory, title) -> new UnholyScrollFocusScreen(menu, inventory, title));
        MenuScreens.m_96206_(ModMenus.VOID_SHAPING_STAFF_MENU.get(),
                (menu, inventory, title) -> new VoidShapingStaffScreen(menu, inventory, title));
        MenuScreens.m_96206_(ModMenus.BOUND_FOCUS_PACK_MENU.get(),
                (menu, inventory, title) -> new BoundFocusPackScreen(menu, inventory, title));
        MenuScreens.m_96206_(ModMenus.ECHOES_PACK_MENU.get(),
                (menu, inventory, title) -> new EchoesPackScreen(menu, inventory, title));
        MenuScreens.m_96206_(ModMenus.WILD_BIOME_STAFF_MENU.get(),
                (menu, inventory, title) -> new WildBiomeStaffScreen(menu, inventory, title));
        MenuScreens.m_96206_(ModMenus.GOBLET_MENU.get(),
                (menu, inventory, title) -> new GobletScreen(menu, inventory, title));
        MenuScreens.m_96206_(
                ModMenus.VIZIER_EQUIPMENT_MENU.get(),
                (menu, playerInventory, title) -> new VizierEquipmentScreen(menu, playerInventory, title)
        );

        // Golden coin: show multi-coin pile texture with 2+ coins
        net.minecraft.client.renderer.item.ItemProperties.register(
                ModItems.GOLDEN_COIN.get(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "coin_pile"),
                (stack, level, entity, seed) -> stack.m_41613_() > 1 ? 1.0f : 0.0f
        );

        // Reversed overlay for the golden cards
        var goldenCardReversed = (net.minecraft.client.renderer.item.ClampedItemPropertyFunction) (stack, level, entity, seed) ->
                GoldenCardItem.isReversed(stack) ? 1.0f : 0.0f;
        // One predicate id and one function object serve all three golden cards; the explicit
        // ClampedItemPropertyFunction cast above gives the lambda the target type that var cannot
        // supply.
        var goldenCardProp = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "reversed");
        // Registration is per item, so a golden card item shows the reversed overlay only if it
        // gets its own register call like these three.
        net.minecraft.client.renderer.item.ItemProperties.register(
                ModItems.GOLDEN_CARD_REALITY.get(), goldenCardProp, goldenCardReversed);
        net.minecraft.client.renderer.item.ItemProperties.register(
                ModItems.GOLDEN_CARD_DREAM.get(), goldenCardProp, goldenCardReversed);
        net.minecraft.client.renderer.item.ItemProperties.register(
                ModItems.GOLDEN_CARD_ETERNITY.get(), goldenCardProp, goldenCardReversed);

        // Amethyst: show filled texture when containing drink
        net.minecraft.client.renderer.item.ItemProperties.register(
                ModItems.AMETHYST.get(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "filled"),
                (stack, level, entity, seed) ->
                        com.renvivel.goeticlegacy.common.item.goblet.DionysusGobletItem.getDrink(stack).m_41619_() ? 0.0f : 1.0f
        );

        // Night Cube: legacy texture override when legacy textures are enabled.
        net.minecraft.client.renderer.item.ItemProperties.register(
                ModItems.NIGHT_CUBE.get(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "legacy_texture"),
                (stack, level, entity, seed) -> ClientUiConfig.legacyTexturesEnabled() ? 1.0f : 0.0f
        );

        // Prefab blueprint icon state.
        net.minecraft.client.renderer.item.ItemProperties.register(
                ModItems.PREFAB_BLUEPRINT.get(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "blueprint_state"),
                (stack, level, entity, seed) -> PrefabBlueprintItem.getModelPredicate(stack, level, entity, seed)
        );

        // Wind umbrella "blocking" predicate: 1.0 when the item is in the offhand
        // and is actively being used.
        net.minecraft.client.renderer.item.ItemProperties.register(
                ModItems.WIND_UMBRELLA.get(),
                new ResourceLocation("minecraft", "blocking"),
                (stack, level, entity, seed) ->
                        entity != null && entity.m_6117_()
                                && entity.m_7655_() == InteractionHand.OFF_HAND
                                && entity.m_21211_().m_41720_() == stack.m_41720_()
                                ? 1.0f : 0.0f);

        // Phylactery: "pact_state" predicate, 1.0 when the phylactery is stored
        // inside its vessel.
        net.minecraft.client.renderer.item.ItemProperties.register(
                ModItems.PHYLACTERY.get(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "pact_state"),
                (stack, level, entity, seed) ->
                        new com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler(stack).isStoredInsideVessel() ? 1.0f : 0.0f
        );
        // Soul phylactery: "soul_state" is 1.0 while the SoulBuffer tag holds souls.
        net.minecraft.client.renderer.item.ItemProperties.register(
                ModItems.SOUL_PHYLACTERY.get(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "soul_state"),
                (stack, level, entity, seed) -> {
                    // The tag is read once and null-checked; a stack with no tag yields 0.0
                    // without reaching the SoulBuffer read, and the result is 1.0 only for a
                    // positive value, so zero and negative values both give the empty state.
                    var tag = stack.m_41783_();
                    return tag != null && tag.m_128451_("SoulBuffer") > 0 ? 1.0f : 0.0f;
                }
        );

        // Client blueprint cache
        ClientBlueprintCache.register();

        // Gale Plume Fan curio renderer
        top.theillusivec4.curios.api.client.CuriosRendererRegistry.register(
                ModItems.GALE_PLUME_FAN.get(),
                () -> new com.Polarice3.Goety.client.render.WearRenderer(
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/models/curios/gale_plume_fan.png"),
                        new com.renvivel.goeticlegacy.client.render.model.GalePlumeFanCurioModel(
                                Minecraft.m_91087_().m_167973_().m_171103_(ModModelLayers.GALE_PLUME_FAN))
                )
        );

        // Sage Laurel and Sage Robe curio renderers
        top.theillusivec4.curios.api.client.CuriosRendererRegistry.register(
                ModItems.SAGE_LAUREL.get(),
                () -> new SageAccessoryRenderer(true)
        );
        // The robe shares the laurel's renderer class; the constructor flag, true for the laurel
        // and false here, is the only difference between the two registrations.
        top.theillusivec4.curios.api.client.CuriosRendererRegistry.register(
                ModItems.SAGE_ROBE.get(),
                () -> new SageAccessoryRenderer(false)
        );

        // Articulated lanterns — waist renderer.
        top.theillusivec4.curios.api.client.CuriosRendererRegistry.register(
                ModItems.CURSED_METAL_LANTERN.get(),
                LanternWaistRenderer::new
        );
        // Both articulated lanterns use one renderer class; the constructor reference makes the
        // supplier build a fresh LanternWaistRenderer each time it is called.
        top.theillusivec4.curios.api.client.CuriosRendererRegistry.register(
                ModItems.DARK_ALLOY_LANTERN.get(),
                LanternWaistRenderer::new
        );

        // Night Cube curio renderer
        top.theillusivec4.curios.api.client.CuriosRendererRegistry.register(
                ModItems.NIGHT_CUBE.get(),
                NightCubeCurioRenderer::new
        );

        // Block targeting highlight renderer
        com.renvivel.goeticlegacy.client.prefab.BlockTargetRenderer.register();
        ClientWildBiomeStaffEvents.init();

        // Five settings pages are registered, each with its page ID, a translation key for its
        // title, an int that rises by ten per page (0, 10, 20, 30, 40) and a constructor
        // reference; here the general page takes 0 and the legacy textures page 40.
        SettingsPageRegistry.register(SettingsPageDescriptor.of(
                GeneralSettingsPage.ID,
                Component.m_237115_("menu.goeticlegacy.settings.page.general"),
                0,
                GeneralSettingsPage::new));
        SettingsPageRegistry.register(SettingsPageDescriptor.of(
                PersonalCourtSettingsPage.ID,
                Component.m_237115_("menu.goeticlegacy.settings.page.personal_court"),
                10,
                PersonalCourtSettingsPage::new));
        SettingsPageRegistry.register(SettingsPageDescriptor.of(
                StaffSettingsPage.ID,
                Component.m_237115_("menu.goeticlegacy.settings.page.tools"),
                20,
                StaffSettingsPage::new));
        SettingsPageRegistry.register(SettingsPageDescriptor.of(
                HudSettingsPage.ID,
                Component.m_237115_("menu.goeticlegacy.settings.page.hud"),
                30,
                HudSettingsPage::new));
        SettingsPageRegistry.register(SettingsPageDescriptor.of(
                LegacyTexturesSettingsPage.ID,
                Component.m_237115_("menu.goeticlegacy.settings.legacy_textures.page"),
                40,
                LegacyTexturesSettingsPage::new));
    }

    /**
     * Each key mapping has to be handed to this event to take part in the game's key settings; ten
     * are registered here.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ModKeyMappings.NIGHT_CUBE_MENU_KEY);
        event.register(ModKeyMappings.NIGHT_CUBE_ACTIVE_KEY);
        event.register(ModKeyMappings.UNHOLY_SCROLL_CAST_KEY);
        event.register(ModKeyMappings.UNHOLY_SCROLL_CYCLE_KEY);
        event.register(ModKeyMappings.HOLY_DOT_TOGGLE_KEY);
        event.register(ModKeyMappings.PHYLACTERY_PROJECTION_KEY);
        event.register(ModKeyMappings.OPEN_SETTINGS_KEY);
        event.register(ModKeyMappings.TOOL_MENU_KEY);
        event.register(ModKeyMappings.TOOL_RADIAL_KEY);
        event.register(ModKeyMappings.ECHOES_PACK_KEY);
    }

    @SubscribeEvent
    public static void onRegisterTooltipComponents(RegisterClientTooltipComponentFactoriesEvent event) {
        // Maps the PhylacteryHealthTooltipComponent data class to PhylacteryHealthTooltipRenderer,
        // so tooltip data of that class is drawn by a renderer built from the component through
        // the constructor reference.
        event.register(
                PhylacteryHealthTooltipComponent.class,
                PhylacteryHealthTooltipRenderer::new
        );
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Renderers are keyed by entity or block entity type; the constructor references are
        // factories the game calls later with a renderer context, so no renderer is built during
        // this event.
        event.registerEntityRenderer(ModEntities.THROWN_GOLDEN_DICE.get(), GoldenDiceRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.STATUE_CORE.get(), StatueCoreRenderer::new);
        // Axis-aware renderers for Goety and Axis World entities.
        event.registerEntityRenderer(
                ModEntityType.PYROCLAST.get(),
                com.renvivel.goeticlegacy.client.renderer.AxisAwarePyroclastRenderer::new);
        event.registerEntityRenderer(
                ModEntityType.TOTEMIC_WALL.get(),
                com.renvivel.goeticlegacy.client.renderer.AxisAwareTotemicWallRenderer::new);
        // The eruption turret is this mod's own entity type, unlike the pyroclast and totemic wall
        // above, which come from the imported ModEntityType registry.
        event.registerEntityRenderer(
                ModEntities.AXIS_ERUPTION_TURRET.get(),
                com.renvivel.goeticlegacy.client.renderer.AxisMortarRenderer::new);
        // Smack Stone renderer, only when Goety registers the entity.
        if (net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.containsKey(
                ResourceLocation.fromNamespaceAndPath("goety", "smack_stone"))) {
            // The Smack Stone renderer registers itself through the event; the registry check
            // guards it, so when no entity type exists under goety:smack_stone this step is
            // skipped and nothing else changes.
            com.renvivel.goeticlegacy.client.renderer.AxisAwareSmackStoneRenderer.register(event);
        }
        // Scatter mine also comes from the imported ModEntityType registry and is registered
        // without any guard, unlike the Smack Stone.
        event.registerEntityRenderer(
                ModEntityType.SCATTER_MINE.get(),
                com.renvivel.goeticlegacy.client.renderer.AxisScatterMineRenderer::new);
        // Axis Gravity Core and Gravity Sphere renderers.
        event.registerEntityRenderer(
                com.renvivel.goeticlegacy.registries.ModEntities.AXIS_GRAVITY_CORE.get(),
                com.renvivel.goeticlegacy.client.renderer.AxisGravityCoreRenderer::new);
        event.registerEntityRenderer(
                com.renvivel.goeticlegacy.registries.ModEntities.AXIS_GRAVITY_SPHERE.get(),
                com.renvivel.goeticlegacy.client.renderer.AxisGravitySphereRenderer::new);
        event.registerEntityRenderer(
                ModEntities.ARCANE_BARRIER.get(),
                ArcaneBarrierRenderer::new
        );
        event.registerEntityRenderer(
                ModEntities.MAGIC_CIRCLE.get(),
                MagicCircleEntityRenderer::new
        );
        event.registerEntityRenderer(
                ModEntities.STAR_SPHERE.get(),
                StarSphereEntityRenderer::new
        );
        event.registerEntityRenderer(
                ModEntities.RETRACT_ANIMATION.get(),
                RetractAnimationEntityRenderer::new
        );
        event.registerEntityRenderer(
                ModEntities.WILD_BIOME_CIRCLE.get(),
                WildBiomeCircleEntityRenderer::new
        );
        event.registerEntityRenderer(
                ModEntities.TORMENTOR_SERVANT.get(),
                TormentorServantRenderer::new
        );
        event.registerEntityRenderer(
                ModEntities.VIZIER_SOUL_AUXILIARY.get(),
                VizierSoulAuxiliaryRenderer::new
        );
        // Thrown soul swords use the vanilla thrown-item renderer.
        event.registerEntityRenderer(
                ModEntities.VIZIER_SOUL_SWORD.get(),
                net.minecraft.client.renderer.entity.ThrownItemRenderer::new
        );
        // The sage, its relic, projection and tower node each get their own renderer class.
        event.registerEntityRenderer(
                ModEntities.SAGE.get(),
                SageRenderer::new
        );
        event.registerEntityRenderer(
                ModEntities.SAGE_RELIC.get(),
                SageRelicRenderer::new
        );
        event.registerEntityRenderer(
                ModEntities.SAGE_PROJECTION.get(),
                SageProjectionRenderer::new
        );
        event.registerEntityRenderer(
                ModEntities.SAGE_ARCANE_TOWER_NODE.get(),
                SageArcaneTowerNodeRenderer::new
        );
        // Statue entities map onto StatueRole values passed to one generic StatueRenderer: eight
        // entity types share four roles, each plain statue and its servant form using the same
        // role, e.g. STATUE_SPEARMAN and STATUE_SPEARMAN_SERVANT both render as SPEARMAN.
        event.registerEntityRenderer(
                ModEntities.STATUE_SPEARMAN.get(),
                context -> new StatueRenderer<>(context, StatueRole.SPEARMAN)
        );
        event.registerEntityRenderer(
                ModEntities.STATUE_SHIELD_GUARD.get(),
                context -> new StatueRenderer<>(context, StatueRole.SHIELD_GUARD)
        );
        event.registerEntityRenderer(
                ModEntities.STATUE_ARCHER.get(),
                context -> new StatueRenderer<>(context, StatueRole.ARCHER)
        );
        event.registerEntityRenderer(
                ModEntities.STATUE_SPEARMAN_SERVANT.get(),
                context -> new StatueRenderer<>(context, StatueRole.SPEARMAN)
        );
        event.registerEntityRenderer(
                ModEntities.STATUE_SHIELD_GUARD_SERVANT.get(),
                context -> new StatueRenderer<>(context, StatueRole.SHIELD_GUARD)
        );
        event.registerEntityRenderer(
                ModEntities.STATUE_ARCHER_SERVANT.get(),
                context -> new StatueRenderer<>(context, StatueRole.ARCHER)
        );
        // Statue golem, shared by the bound statue and the servant form.
        event.registerEntityRenderer(
                ModEntities.STATUE_GOLEM.get(),
                context -> new StatueRenderer<>(context, StatueRole.GOLEM)
        );
        event.registerEntityRenderer(
                ModEntities.STATUE_GOLEM_SERVANT.get(),
                context -> new StatueRenderer<>(context, StatueRole.GOLEM)
        );
        event.registerEntityRenderer(
                ModEntities.SAGE_CAVALRY.get(),
                SageCavalryRenderer::new
        );
        event.registerEntityRenderer(
                ModEntities.SAGE_CAVALRY_LANCE.get(),
                SageCavalryLanceRenderer::new
        );
        event.registerEntityRenderer(
                ModEntities.SAGE_CAVALRY_HORSE.get(),
                SageCavalryHorseRenderer::new
        );
        // STATUE is a block entity type, paired with StatueBlockRenderer, just as the statue core
        // block entity was paired at the top of this method.
        event.registerBlockEntityRenderer(ModBlockEntities.STATUE.get(), StatueBlockRenderer::new);
        event.registerEntityRenderer(ModEntities.STATUE_GEOMANCY_ARROW.get(), StatueGeomancyArrowRenderer::new);
        event.registerEntityRenderer(ModEntities.EARTH_SPIRIT.get(), EarthSpiritRenderer::new);
        // The four gale entities each get a dedicated renderer class.
        event.registerEntityRenderer(ModEntities.GALE_CHARGE.get(), GaleChargeRenderer::new);
        event.registerEntityRenderer(ModEntities.GALES_WAKE_WIND_BLADE.get(), GalesWakeWindBladeRenderer::new);
        event.registerEntityRenderer(ModEntities.GALES_WAKE_RIFT.get(), GalesWakeRiftRenderer::new);
        event.registerEntityRenderer(ModEntities.GALE_VORTEX.get(), GaleVortexRenderer::new);

        LOGGER.info("[GoeticLegacy] Registered entity & block entity renderers");
    }

    /**
     * Registers additional models so they are loaded and baked even though no
     * item refers to them directly.
     */
    @SubscribeEvent
    public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        // Each key is queued for loading and baking; onModifyBakingResult later reads several of
        // these back, and any one left out here makes its lookup there return null so that wrap
        // logs a warning instead.
        event.register(GOETICLEGACY_BLACK_BOOK_3D_MODEL);
        event.register(GOETICLEGACY_WITCHES_BREW_3D_MODEL);
        event.register(NEROTIC_LANTERN_3D_MODEL);
        event.register(NEROTIC_LANTERN_GLOW_MODEL);
        // Requests all 22 articulated lantern keys in array order.
        for (ModelResourceLocation articulatedLanternModel : ARTICULATED_LANTERN_MODELS) {
            event.register(articulatedLanternModel);
        }
        event.register(AXIS_MUNDI_BASE_MODEL);
        event.register(AXIS_MUNDI_GLOW_MODEL);
        event.register(AXIS_MUNDI_CORE_MODEL);
        event.register(VOID_SHAPING_SPHERE_BASE_MODEL);
        event.register(VOID_SHAPING_SPHERE_GLOW_MODEL);
        event.register(VOID_SHAPING_SPHERE_CORE_MODEL);
        event.register(VOID_SHAPING_SPHERE_CORE_GLOW_MODEL);
        for (ModelResourceLocation nihilArmorItemBaseModel : NIHIL_ARMOR_ITEM_BASE_MODELS) {
            event.register(nihilArmorItemBaseModel);
        }
        // The two body parts are built inline with the same goeticlegacy namespace and inventory
        // variant as every other key here.
        event.register(new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_sphere_body_base"), "inventory"));
        event.register(new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_sphere_body_glow"), "inventory"));
        event.register(MYRIAD_TESSERACT_BASE_MODEL);
        event.register(MYRIAD_TESSERACT_GLOW_MODEL);
        event.register(WILD_BIOME_STAFF_BASE_MODEL);
        event.register(WILD_BIOME_STAFF_GLOW_MODEL);
        event.register(WIND_UMBRELLA_BLOCKING_MODEL);
        event.register(WIND_UMBRELLA_OFFHAND_CLOSE_MODEL);
        // registerGoldenBookModel builds the key from a bare path; nine golden book scene and
        // shelf models go through it, interleaved with the three open and GUI constants.
        registerGoldenBookModel(event, "golden_library_model");
        registerGoldenBookModel(event, "golden_book_scene_core");
        registerGoldenBookModel(event, "golden_book_scene_left");
        registerGoldenBookModel(event, "golden_book_scene_right");
        registerGoldenBookModel(event, "golden_book_scene_leaf_left");
        registerGoldenBookModel(event, "golden_book_scene_leaf_right");
        event.register(GOLDEN_BOOK_OPEN_MODEL);
        event.register(GOLDEN_BOOK_GUI_MODEL);
        event.register(GOLDEN_BOOK_OPEN_GUI_MODEL);
        registerGoldenBookModel(event, "golden_bookshelf_formal");
        registerGoldenBookModel(event, "golden_bookshelf_book_0");
        registerGoldenBookModel(event, "golden_bookshelf_book_1");
    }

    /**
     * Builds a goeticlegacy key with the inventory variant from path; e.g. golden_book_scene_core
     * becomes goeticlegacy:golden_book_scene_core#inventory.
     */
    private static void registerGoldenBookModel(ModelEvent.RegisterAdditional event, String path) {
        event.register(new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", path), "inventory"));
    }

    /**
     * Converts paths one to one, keeping their order; an empty argument list gives an empty array.
     * The base/glow pairing of the lantern table comes only from how the arguments are listed.
     */
    private static ModelResourceLocation[] lanternModels(String... paths) {
        ModelResourceLocation[] models = new ModelResourceLocation[paths.length];
        for (int i = 0; i < paths.length; i++) {
            models[i] = new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", paths[i]), "inventory");
        }
        return models;
    }

    /**
     * Wraps baked item models: the black book and the witches' brew use their 2D
     * model in GUI/FIXED contexts and the 3D model everywhere else, the wind
     * umbrella gets hand-state overrides, and the golden book gets GUI sprites and
     * an open state.
     */
    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        // Puts into this map replace the entries renderers will fetch by those keys; each block
        // below wraps only when all of its lookups are non-null and otherwise logs, as booleans,
        // which ones were missing.
        var bakedRegistry = event.getModels();

        // ==== Black Book (original) ==================================
        BakedModel original2d = bakedRegistry.get(GOETY_BLACK_BOOK_MODEL);
        // The 2D model becomes the wrapper's GUI model and its base; the 3D model serves every
        // other context.
        BakedModel replacement3d = bakedRegistry.get(GOETICLEGACY_BLACK_BOOK_3D_MODEL);
        if (original2d != null && replacement3d != null) {
            // Map goety's 2D black book as the GUI context, and 3D as hand/ground.
            bakedRegistry.put(GOETY_BLACK_BOOK_MODEL,
                    new ContextSwitchModel(original2d, replacement3d));
            LOGGER.info("[GoeticLegacy] Wrapped baked model {} (GUI=2D, hand/ground=3D via {})",
                    GOETY_BLACK_BOOK_MODEL, GOETICLEGACY_BLACK_BOOK_3D_MODEL);
        } else {
            LOGGER.warn("[GoeticLegacy] Black book model wrap failed. original2d={}, replacement3d={}",
                    original2d != null, replacement3d != null);
        }

        // ==== Witch's Brew (3D swap-in) ==============================
        BakedModel original2dWitch = bakedRegistry.get(GOETY_WITCHES_BREW_MODEL);
        BakedModel replacement3dWitch = bakedRegistry.get(GOETICLEGACY_WITCHES_BREW_3D_MODEL);
        if (original2dWitch != null && replacement3dWitch != null) {
            bakedRegistry.put(GOETY_WITCHES_BREW_MODEL,
                    new ContextSwitchModel(original2dWitch, replacement3dWitch));
            LOGGER.info("[GoeticLegacy] Wrapped baked model {} (GUI=2D, hand/ground=3D via {})",
                    GOETY_WITCHES_BREW_MODEL, GOETICLEGACY_WITCHES_BREW_3D_MODEL);
        } else {
            LOGGER.warn("[GoeticLegacy] Witch brew model wrap failed. original2d={}, replacement3d={}",
                    original2dWitch != null, replacement3dWitch != null);
        }

        // ==== Wind Umbrella (3-state) ================================
        // The blocking-open and offhand-close variants are swapped in via
        // ItemOverrides depending on which hand holds and uses the umbrella.
        BakedModel umbrellaDefault = bakedRegistry.get(WIND_UMBRELLA_MAIN_MODEL);
        // Three lookups: the item's own model plus the two variants requested as additional
        // models.
        BakedModel umbrellaBlocking = bakedRegistry.get(WIND_UMBRELLA_BLOCKING_MODEL);
        BakedModel umbrellaOffhandClose = bakedRegistry.get(WIND_UMBRELLA_OFFHAND_CLOSE_MODEL);
        // All three must be present; with any missing, the umbrella entry stays unwrapped and
        // shows the default model in every hand state.
        if (umbrellaDefault != null && umbrellaBlocking != null && umbrellaOffhandClose != null) {
            bakedRegistry.put(WIND_UMBRELLA_MAIN_MODEL,
                    new OverrideInjector(umbrellaDefault, umbrellaBlocking, umbrellaOffhandClose));
            LOGGER.info("[GoeticLegacy] Wrapped wind umbrella (3-state: default open, offhand close, offhand blocking open)");
        } else {
            LOGGER.warn("[GoeticLegacy] Wind umbrella model wrap failed. default={}, blocking={}, offhandClose={}",
                    umbrellaDefault != null, umbrellaBlocking != null, umbrellaOffhandClose != null);
        }

        BakedModel goldenBook = bakedRegistry.get(GOLDEN_BOOK_MODEL);
        BakedModel goldenBookOpen = bakedRegistry.get(GOLDEN_BOOK_OPEN_MODEL);
        BakedModel goldenBookGui = bakedRegistry.get(GOLDEN_BOOK_GUI_MODEL);
        BakedModel goldenBookOpenGui = bakedRegistry.get(GOLDEN_BOOK_OPEN_GUI_MODEL);
        // If any of the four is missing, neither golden book entry is replaced, so the closed and
        // open entries change together or not at all.
        if (goldenBook != null && goldenBookOpen != null && goldenBookGui != null && goldenBookOpenGui != null) {
            // The closed entry gets two layers: the outer GoldenBookStateModel supplies the
            // overrides that switch to the open model, and the inner ContextSwitchModel picks GUI
            // or world sprites for the closed book.
            bakedRegistry.put(GOLDEN_BOOK_MODEL, new GoldenBookStateModel(new ContextSwitchModel(goldenBookGui, goldenBook)));
            // The open entry gets only a context switch; since GoldenBookStateModel fetches this
            // key at render time, an open book in a GUI slot shows the open GUI sprite and in hand
            // the open world model.
            bakedRegistry.put(GOLDEN_BOOK_OPEN_MODEL, new ContextSwitchModel(goldenBookOpenGui, goldenBookOpen));
            LOGGER.info("[GoeticLegacy] Wrapped golden book with GUI sprites and menu open state");
        } else {
            LOGGER.warn("[GoeticLegacy] Golden book model wrap failed. closed={}, open={}, gui={}, openGui={}",
                    goldenBook != null, goldenBookOpen != null, goldenBookGui != null, goldenBookOpenGui != null);
        }

    }

    /**
     * Model wrapper that delegates model transforms to two underlying models: one
     * for GUI-like contexts (GUI and FIXED) and one for all other contexts. The
     * wrapped base, and with it the particle icon, is the GUI model.
     */
    private static class ContextSwitchModel extends net.minecraftforge.client.model.BakedModelWrapper<BakedModel> {
        /**
         * guiModel is also the wrapped base, so quads, particle icon and overrides come from it
         * until applyTransform hands back another model.
         */
        private final BakedModel guiModel;
        private final BakedModel worldModel;

        protected ContextSwitchModel(BakedModel guiModel, BakedModel worldModel) {
            super(guiModel);
            this.guiModel = guiModel;
            this.worldModel = worldModel;
        }

        /**
         * Chooses by display context and returns the chosen model's own applyTransform result, so
         * the pose stack gets that model's transforms; e.g. GUI or FIXED uses guiModel, while a
         * hand or ground context falls to default and uses worldModel.
         */
        @Override
        public BakedModel applyTransform(ItemDisplayContext transformType, PoseStack poseStack, boolean applyLeftHandTransform) {
            BakedModel model;
            switch (transformType) {
                case GUI:
                case FIXED:
                    model = this.guiModel.applyTransform(transformType, poseStack, applyLeftHandTransform);
                    break;
                default:
                    model = this.worldModel.applyTransform(transformType, poseStack, applyLeftHandTransform);
                    break;
            }

            return model;
        }
    }

    /**
     * Shows the open golden book model while the holder (or, without an entity,
     * the local player) has this book's menu open.
     */
    private static class GoldenBookStateModel extends net.minecraftforge.client.model.BakedModelWrapper<BakedModel> {
        /**
         * One ItemOverrides instance per wrapper, built at construction; it does not consult the
         * closed model's own overrides and only decides between the closed and the open model.
         */
        private final net.minecraft.client.renderer.block.model.ItemOverrides overrides =
                new net.minecraft.client.renderer.block.model.ItemOverrides() {
                    @Override
                    public BakedModel m_173464_(BakedModel originalModel, ItemStack stack, @Nullable ClientLevel level,
                                                @Nullable LivingEntity entity, int seed) {
                        // Resolves whose menu to check: a Player holder is used as is, a missing
                        // holder falls back to the game's local player field, and a non-player
                        // holder gives null, which leads to the closed model.
                        Player player = entity instanceof Player living ? living :
                                entity == null ? Minecraft.m_91087_().f_91074_ : null;
                        // The book check uses ==, so only the exact stack object the menu holds
                        // counts; an equal copy, or any other golden book in the inventory, stays
                        // closed.
                        if (player != null && player.f_36096_ instanceof
                                com.renvivel.goeticlegacy.common.goldenbook.GoldenBookMenu menu
                                && menu.book() == stack) {
                            // Fetched by key from the model manager on each call rather than
                            // stored, so it returns whatever entry onModifyBakingResult left under
                            // GOLDEN_BOOK_OPEN_MODEL.
                            return Minecraft.m_91087_().m_91304_().m_119422_(GOLDEN_BOOK_OPEN_MODEL);
                        }
                        return originalModel;
                    }
                };

        /**
         * Takes the closed model, already wrapped in a ContextSwitchModel by onModifyBakingResult,
         * as its base.
         */
        GoldenBookStateModel(BakedModel closedModel) {
            super(closedModel);
        }

        /**
         * Returning these overrides instead of the base's is what makes the item renderer run the
         * open-state check.
         */
        @Override
        public net.minecraft.client.renderer.block.model.ItemOverrides m_7343_() {
            return overrides;
        }
    }

    /**
     * Wraps a base baked model and replaces its ItemOverrides with ones that pick
     * the blocking-open or offhand-close model from the holder's hand state.
     */
    private static class OverrideInjector extends net.minecraftforge.client.model.BakedModelWrapper<BakedModel> {
        /**
         * Holds the three-state resolver built in the constructor; the base model's own overrides
         * are not returned through this wrapper.
         */
        private final net.minecraft.client.renderer.block.model.ItemOverrides customOverrides;

        /**
         * original is the default open model; blockingOpenTarget and offhandCloseTarget are
         * captured by the anonymous class and returned as they are, without further override
         * resolution.
         */
        OverrideInjector(BakedModel original, BakedModel blockingOpenTarget, BakedModel offhandCloseTarget) {
            super(original);
            this.customOverrides = new net.minecraft.client.renderer.block.model.ItemOverrides() {
                @Nullable
                @Override
                public BakedModel m_173464_(BakedModel model, ItemStack stack, @Nullable ClientLevel level,
                                            @Nullable LivingEntity entity, int seed) {
                    // No entity (GUI, ground, frame): closed while the stack is
                    // tagged MainHandCharging, otherwise the default model.
                    if (entity == null) {
                        // The tag check guards the boolean read, so a stack with no tag goes
                        // straight to the default model.
                        if (stack.m_41782_() && stack.m_41783_().m_128471_("MainHandCharging")) {
                            return offhandCloseTarget;
                        }
                        return model;
                    }

                    // Reference comparison against the holder's offhand stack decides the branch;
                    // a copied stack counts as not in the offhand.
                    boolean isOffHand = entity.m_21206_() == stack;
                    // Not in the offhand: closed while the main hand is using a
                    // wind umbrella, otherwise the default model.
                    if (!isOffHand) {
                        // Example: umbrellas in both hands with the main-hand one in use; the
                        // main-hand stack lands here with mainUsing true and shows closed, and the
                        // offhand stack below also shows closed because the using hand is the main
                        // hand.
                        boolean mainUsing = entity.m_6117_()
                                && entity.m_7655_() == InteractionHand.MAIN_HAND
                                && entity.m_21211_().m_41720_()
                                instanceof com.renvivel.goeticlegacy.common.item.wind.WindUmbrellaItem;
                        return mainUsing ? offhandCloseTarget : model;
                    }

                    // Offhand item:
                    //  - offhand is using a wind umbrella → blocking open
                    //  - anything else → offhand close
                    boolean blocking = entity.m_6117_()
                            && entity.m_7655_() == InteractionHand.OFF_HAND
                            && entity.m_21211_().m_41720_()
                            instanceof com.renvivel.goeticlegacy.common.item.wind.WindUmbrellaItem;
                    // Only the offhand branch can return blockingOpenTarget, so an umbrella in the
                    // main hand never shows the blocking model, and an idle offhand umbrella
                    // always shows closed.
                    return blocking ? blockingOpenTarget : offhandCloseTarget;
                }
            };
        }

        /**
         * Same mechanism as GoldenBookStateModel: the renderer asks the wrapper for its overrides
         * and receives the three-state resolver.
         */
        @Override
        public net.minecraft.client.renderer.block.model.ItemOverrides m_7343_() {
            return customOverrides;
        }
    }

    /**
     * Each layer id used when a model is baked needs a definition from this event; most ids come
     * from ModModelLayers, the mortar ones from AxisMortarLayers.
     */
    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Statue layer definitions
        event.registerLayerDefinition(ModModelLayers.STATUE_SPEARMAN, com.renvivel.goeticlegacy.client.render.model.statue.StatueSpearmanGeometry::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.STATUE_SHIELD_GUARD, com.renvivel.goeticlegacy.client.render.model.statue.StatueShieldGuardGeometry::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.STATUE_ARCHER, com.renvivel.goeticlegacy.client.render.model.statue.StatueArcherGeometry::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.STATUE_GOLEM, com.renvivel.goeticlegacy.client.render.model.statue.StatueGolemGeometry::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.SAGE_LAUREL, com.renvivel.goeticlegacy.client.render.model.SageLaurelModel::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.SAGE_ROBE, com.renvivel.goeticlegacy.client.render.model.SageRobeModel::createBodyLayer);
        // Axis Eruption Turret — mortar and shell layers.
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarLayers.MORTAR,
                com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarLayers::mortar);
        // Four mortar-related layers in all, each with its own factory method on AxisMortarLayers.
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarLayers.MOTHER_SHELL,
                com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarLayers::motherShell);
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarLayers.SUB_SHELL,
                com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarLayers::subShell);
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarLayers.MISSILE,
                com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarLayers::missile);
        // Holy Armor — outer and inner layers
        event.registerLayerDefinition(ModModelLayers.HOLY_ARMOR_OUTER, com.renvivel.goeticlegacy.client.render.model.HolyArmorModel::createOuterLayer);
        // Holy and Nihil armor each provide two factories, one per outer and inner layer id.
        event.registerLayerDefinition(ModModelLayers.HOLY_ARMOR_INNER, com.renvivel.goeticlegacy.client.render.model.HolyArmorModel::createInnerLayer);
        // Nihil Armor — outer and inner layers
        event.registerLayerDefinition(ModModelLayers.NIHIL_ARMOR_OUTER, com.renvivel.goeticlegacy.client.render.model.NihilArmorModel::createOuterLayer);
        event.registerLayerDefinition(ModModelLayers.NIHIL_ARMOR_INNER, com.renvivel.goeticlegacy.client.render.model.NihilArmorModel::createInnerLayer);
        // Void Shaping Staff
        event.registerLayerDefinition(ModModelLayers.VOID_SHAPING_STAFF, com.renvivel.goeticlegacy.client.render.model.VoidShapingStaffModel::createBodyLayer);
        // Nerotic Lantern glow layer
        event.registerLayerDefinition(ModModelLayers.NEROTIC_LANTERN_GLOW, com.renvivel.goeticlegacy.client.render.model.NeroticLanternModel::createBodyLayer);
        // Night Cube model
        event.registerLayerDefinition(ModModelLayers.NIGHT_CUBE, com.renvivel.goeticlegacy.client.render.model.NightCubeModel::createBodyLayer);
        // Wind Umbrella model
        event.registerLayerDefinition(ModModelLayers.WIND_UMBRELLA, com.renvivel.goeticlegacy.client.render.model.WindUmbrellaModel::createBodyLayer);
        // Gale Plume Fan — curio model (flat panel on the body part)
        event.registerLayerDefinition(ModModelLayers.GALE_PLUME_FAN, () -> {
            // Starts from the humanoid mesh with a 0.5 deformation and a 0.0 offset, then
            // redefines head and body below, leaving the mesh's other parts as created.
            var meshdefinition = HumanoidModel.m_170681_(
                    new net.minecraft.client.model.geom.builders.CubeDeformation(0.5f), 0.0f
            );
            var partdefinition = meshdefinition.m_171576_();
            partdefinition.m_171599_("head",
                    net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.f_171404_);
            // body carries the single fan panel from the box arguments (-17, 25, -8, 1, 16, 16) at
            // texture offset 0,0, while head above gets an empty cube list.
            partdefinition.m_171599_("body",
                    net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_()
                            .m_171514_(0, 0).m_171488_(-17.0F, 25.0F, -8.0F, 1.0F, 16.0F, 16.0F,
                                    new net.minecraft.client.model.geom.builders.CubeDeformation(0.0F)),
                    net.minecraft.client.model.geom.PartPose.f_171404_);
            // 64 by 64 is the texture size for this layer, which clientSetup pairs with
            // gale_plume_fan.png in the WearRenderer supplier.
            return LayerDefinition.m_171565_(meshdefinition, 64, 64);
        });
        // Dream Sakura Curio — flower ornament attached to the head
        event.registerLayerDefinition(ModModelLayers.DREAM_SAKURA_CURIO, () -> {
            // Same humanoid base as the fan, but here body is emptied and the ornament chain hangs
            // under head, so it moves with the head part.
            var meshdefinition = HumanoidModel.m_170681_(
                    new net.minecraft.client.model.geom.builders.CubeDeformation(0.5f), 0.0f
            );
            var partdefinition = meshdefinition.m_171576_();
            partdefinition.m_171599_("body",
                    net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.f_171404_);
            var headDef = partdefinition.m_171599_("head",
                    net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.f_171404_);
            // ornament is offset by (4, -5, -1) from head; flower sits under it with a 0.01 offset
            // and a rotation of -0.3926991 on the first axis, and center sits under flower.
            var ornamentDef = headDef.m_171599_("ornament",
                    net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.m_171419_(4.0F, -5.0F, -1.0F));
            // Texture offsets run 0,0 then 0,4, 0,8 and 0,12 for the four flower boxes and 16,0
            // for center, all within the 32 by 32 size set below.
            var flowerDef = ornamentDef.m_171599_("flower",
                    net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_()
                            .m_171514_(0, 0).m_171481_(0.0F, -1.0F, -2.0F, 1.0F, 3.0F, 4.0F)
                            .m_171514_(0, 4).m_171481_(0.0F, -2.0F, 0.0F, 1.0F, 4.0F, 3.0F)
                            .m_171514_(0, 8).m_171481_(0.0F, 0.0F, -1.0F, 1.0F, 4.0F, 3.0F)
                            .m_171514_(0, 12).m_171481_(0.0F, 0.0F, 0.0F, 1.0F, 3.0F, 4.0F),
                    net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 0.0F, 0.01F,
                            -0.3926991f, 0.0f, 0.0f));
            flowerDef.m_171599_("center",
                    net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_()
                            .m_171514_(16, 0).m_171481_(0.0F, 0.0F, 0.0F, 2.0F, 2.0F, 2.0F),
                    net.minecraft.client.model.geom.PartPose.f_171404_);
            return LayerDefinition.m_171565_(meshdefinition, 32, 32);
        });
        // Tormentor Servant model
        event.registerLayerDefinition(ModModelLayers.TORMENTOR_SERVANT, TormentorServantModel::createBodyLayer);
        // Sage model
        event.registerLayerDefinition(ModModelLayers.SAGE, com.renvivel.goeticlegacy.client.render.model.sage.SageModel::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.EARTH_SPIRIT, com.renvivel.goeticlegacy.client.render.model.earthspirit.EarthSpiritModel::createBodyLayer);
        // Sage Cavalry models
        event.registerLayerDefinition(ModModelLayers.SAGE_CAVALRY_MOUNTED, com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryMountedModel::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.SAGE_CAVALRY_V2, com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryV2Model::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.SAGE_CAVALRY_WALKING, com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryWalkingModel::createBodyLayer);
        // Tormentor Servant armor layers (inner and outer).
        event.registerLayerDefinition(ModModelLayers.TORMENTOR_SERVANT_ARMOR_INNER,
                () -> LayerDefinition.m_171565_(
                        net.minecraft.client.model.HumanoidArmorModel.m_269566_(
                                new net.minecraft.client.model.geom.builders.CubeDeformation(0.5f)), 64, 32));
        // Both armor layers use the same 64 by 32 humanoid armor mesh and differ only in
        // deformation, 0.5 for inner and 1.0 for outer, so the outer shell sits further from the
        // body.
        event.registerLayerDefinition(ModModelLayers.TORMENTOR_SERVANT_ARMOR_OUTER,
                () -> LayerDefinition.m_171565_(
                        net.minecraft.client.model.HumanoidArmorModel.m_269566_(
                                new net.minecraft.client.model.geom.builders.CubeDeformation(1.0f)), 64, 32));

        // Vizier spell shield: player model with 0.5 cube deformation
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.ModModelLayers.VIZIER_SPELL_SHIELD,
                () -> net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(
                        net.minecraft.client.model.PlayerModel.m_170825_(
                                new net.minecraft.client.model.geom.builders.CubeDeformation(0.5F), false), 64, 64));
    }

    /**
     * A second subscriber to the same layer-definitions event; both methods run, so this
     * registration does not depend on the one above. Its layer id belongs to
     * LanternWitherShieldLayer, which onAddLayers adds to player renderers.
     */
    @SubscribeEvent
    public static void onLanternWitherShieldModel(net.minecraftforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.layer.LanternWitherShieldLayer.LAYER,
                com.renvivel.goeticlegacy.client.render.layer.LanternWitherShieldLayer::createBodyLayer);
    }

    /**
     * Registers tint functions; each returns an ARGB int and is asked once per tint index of the
     * item's model.
     */
    @SubscribeEvent
    public static void onItemColors(RegisterColorHandlersEvent.Item event) {
        // Only tint index 1 is colored from data. Example: no crystal config gives 0xFF9AC0CD; a
        // config whose colors array starts with 0x336699 gives 0x336699 | 0xFF000000 = 0xFF336699,
        // forcing full alpha; an empty array gives 0xFFCCCCCC.
        event.register((stack, tintIndex) -> {
            if (tintIndex == 1) {
                var config = OminousCrystalItem.findCrystalConfig(stack);
                if (config == null) return 0xFF9AC0CD;
                var colors = config.m_128465_("colors");
                if (colors.length > 0) return colors[0] | 0xFF000000;
                return 0xFFCCCCCC;
            }
            return 0xFFFFFFFF; // other layers = neutral white
        }, ModItems.OMINOUS_CRYSTAL.get());

        // Amethyst liquid tint
        event.register(
                DionysusGobletItem::liquidTint,
                ModItems.AMETHYST.get());

        // The wild biome staff tints index 0 through WildBiomeStaffRenderer.glowTint and leaves
        // every other index white, the opposite index from the crystal, which colors index 1.
        event.register(
                (stack, tintIndex) -> tintIndex == 0 ? WildBiomeStaffRenderer.glowTint(stack) : 0xFFFFFFFF,
                ModItems.WILD_BIOME_STAFF.get());
    }

    /**
     * Runs once renderers exist, so layers are appended after any a renderer already holds: five
     * per player skin and two for the armor stand.
     */
    @SubscribeEvent
    public static void onAddLayers(net.minecraftforge.client.event.EntityRenderersEvent.AddLayers event) {
        // Every player skin renderer gets the same five layers in this order. A skin with no
        // renderer is skipped.
        event.getSkins().forEach(skin -> {
            // The unchecked cast gives a wildcard-typed view; each layer constructor then casts
            // again to the Player/HumanoidModel shape it expects, and since these casts are
            // unchecked they hold only as far as the skin renderers really have that shape.
            @SuppressWarnings("unchecked")
            net.minecraft.client.renderer.entity.LivingEntityRenderer<? extends net.minecraft.world.entity.player.Player,
                    ? extends net.minecraft.client.model.EntityModel<? extends net.minecraft.world.entity.player.Player>> renderer =
                    (net.minecraft.client.renderer.entity.LivingEntityRenderer<? extends net.minecraft.world.entity.player.Player,
                            ? extends net.minecraft.client.model.EntityModel<? extends net.minecraft.world.entity.player.Player>>)
                            event.getSkin(skin);
            if (renderer != null) {
                @SuppressWarnings("unchecked")
                var glowLayer = new com.renvivel.goeticlegacy.client.render.layer.HolyArmorGlowLayer<>(
                        (net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.world.entity.player.Player,
                                net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.player.Player>>) renderer,
                        event.getEntityModels()
                );
                renderer.m_115326_(glowLayer);
                @SuppressWarnings("unchecked")
                var nihilGlowLayer = new com.renvivel.goeticlegacy.client.render.layer.NihilArmorGlowLayer<>(
                        (net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.world.entity.player.Player,
                                net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.player.Player>>) renderer,
                        event.getEntityModels()
                );
                renderer.m_115326_(nihilGlowLayer);
                // Gale's Wake waist layer.
                @SuppressWarnings("unchecked")
                net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.world.entity.player.Player,
                        net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.player.Player>>
                        humanoidRenderer =
                        (net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.world.entity.player.Player,
                                net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.player.Player>>) renderer;
                // humanoidRenderer is the same renderer object under the narrower generic type,
                // reused by the last three layers.
                var waistLayer = new com.renvivel.goeticlegacy.client.render.layer
                        .GalesWakeWaistLayer<net.minecraft.world.entity.player.Player,
                        net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.player.Player>>(humanoidRenderer);
                humanoidRenderer.m_115326_(waistLayer);
                // Lantern Wither shield layer.
                @SuppressWarnings({"unchecked", "rawtypes"})
                var lanternShieldLayer = new com.renvivel.goeticlegacy.client.render.layer
                        .LanternWitherShieldLayer<net.minecraft.world.entity.player.Player>(
                        (net.minecraft.client.renderer.entity.RenderLayerParent) humanoidRenderer,
                        event.getEntityModels());
                // The raw RenderLayerParent and RenderLayer casts let the generic
                // LanternWitherShieldLayer be added to this renderer.
                humanoidRenderer.m_115326_((net.minecraft.client.renderer.entity.layers.RenderLayer) lanternShieldLayer);
                // Vizier spell shield layer.
                humanoidRenderer.m_115326_(new com.renvivel.goeticlegacy.client.render.layer.VizierSpellShieldLayer<>(humanoidRenderer, event.getEntityModels()));
            }
        });
        // ArmorStand: register Holy/Nihil armor layers directly (no cast from Player render type)
        net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.world.entity.decoration.ArmorStand, ?> asRenderer =
                (net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.world.entity.decoration.ArmorStand, ?>)
                        event.getRenderer(net.minecraft.world.entity.EntityType.f_20529_);
        // The armor stand gets only the two glow layers; raw casts are used because its renderer
        // is not typed for Player, and a null renderer skips both.
        if (asRenderer != null) {
            asRenderer.m_115326_(
                    new com.renvivel.goeticlegacy.client.render.layer.HolyArmorGlowLayer<>(
                            (net.minecraft.client.renderer.entity.LivingEntityRenderer) asRenderer,
                            event.getEntityModels()));
            asRenderer.m_115326_(
                    new com.renvivel.goeticlegacy.client.render.layer.NihilArmorGlowLayer<>(
                            (net.minecraft.client.renderer.entity.LivingEntityRenderer) asRenderer,
                            event.getEntityModels()));
        }
    }

    /** Distortion shader instance, set when shaders are registered. */
    public static net.minecraft.client.renderer.ShaderInstance DISTORTION_SHADER = null;

    /**
     * One try block covers the distortion shader and all five Lantern Soul pipelines, so an
     * exception in any step skips every later step; e.g. a failing distortion constructor leaves
     * DISTORTION_SHADER null and no pipeline registered.
     */
    @SubscribeEvent
    public static void onRegisterShaders(net.minecraftforge.client.event.RegisterShadersEvent event) {
        try {
            var shaderLocation = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "goeticlegacy", "distortion");

            // Loads goeticlegacy:distortion from the event's resource provider with the vertex
            // format constant given as the third argument.
            var distShader = new net.minecraft.client.renderer.ShaderInstance(
                    event.getResourceProvider(),
                    shaderLocation,
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85814_
            );
            // The callback stores the instance into DISTORTION_SHADER; if this step never runs the
            // field stays null, so its readers need a null check.
            event.registerShader(distShader, shader -> DISTORTION_SHADER = shader);

            // Lantern Soul shader pipelines.
            com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulGhostRenderer.Shaders.register(event);
            com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulStreams.Shaders.register(event);
            com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulScreenMist.Shaders.register(event);
            com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulActivationExchange.Shaders.register(event);
            com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulBloom.Shaders.register(event);
        } catch (Exception e) {
            LOGGER.error("[GoeticLegacy] Lantern Soul shader registration failed", e);
        }
    }

    /**
     * Lantern Soul visual resources get their reload hook, and a second listener clears
     * DoomCardPortraitCache on each resource reload, so portraits built from earlier resources are
     * dropped.
     */
    @SubscribeEvent
    public static void onRegisterClientReloadListeners(net.minecraftforge.client.event.RegisterClientReloadListenersEvent event) {
        com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulVisualResources.reload(event);
        event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                manager -> com.renvivel.goeticlegacy.client.render.cards.DoomCardPortraitCache.clear());
    }

    /**
     * Each overlay is placed above a vanilla overlay id under its own string id: one above the
     * boss bar, two above the hotbar and four above the crosshair.
     */
    @SubscribeEvent
    public static void onRegisterGuiOverlays(net.minecraftforge.client.event.RegisterGuiOverlaysEvent event) {
        event.registerAbove(
                VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(),
                "sage_boss_hud",
                SageBossHudOverlay.OVERLAY
        );
        event.registerAbove(
                VanillaGuiOverlay.HOTBAR.id(),
                "blueprint_hud",
                BlueprintHudOverlay.OVERLAY
        );
        event.registerAbove(
                VanillaGuiOverlay.CROSSHAIR.id(),
                "staff_charge",
                StaffChargeOverlay.OVERLAY
        );
        event.registerAbove(
                VanillaGuiOverlay.CROSSHAIR.id(),
                "wild_biome_staff_charge",
                WildBiomeStaffChargeOverlay.OVERLAY
        );
        event.registerAbove(
                VanillaGuiOverlay.CROSSHAIR.id(),
                "galeswake_charge",
                GalesWakeChargeOverlay.OVERLAY
        );
        event.registerAbove(
                VanillaGuiOverlay.CROSSHAIR.id(),
                "wild_biome_label",
                WildBiomeLabelOverlay.OVERLAY
        );
        // Holy Dot overlay
        event.registerAbove(
                VanillaGuiOverlay.HOTBAR.id(),
                "holy_dot",
                HolyDotOverlay.OVERLAY
        );
    }
}

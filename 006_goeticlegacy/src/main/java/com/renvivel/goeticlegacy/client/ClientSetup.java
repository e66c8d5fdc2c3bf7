/*
 * Forge client-side mod-bus subscriber that wires the mod's client pieces at startup. Each public
 * static handler takes one Forge lifecycle event and only registers things, so no handler calls
 * another. onRegisterAdditionalModels asks for extra models to be baked by the location constants,
 * and onModifyBakingResult later finds those same keys in the baked map and puts
 * ContextSwitchModel or OverrideInjector wrappers back under the original keys. The gale plume fan
 * curio renderer bakes its model from a layer declared in onRegisterLayerDefinitions.
 * DISTORTION_SHADER is the one mutable static, and only the shader registration callback writes
 * it.
 */
package com.renvivel.goeticlegacy.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.gui.biome.ClientWildBiomeStaffEvents;
import com.renvivel.goeticlegacy.client.gui.biome.WildBiomeStaffScreen;
import com.renvivel.goeticlegacy.client.gui.book.vizier.VizierEquipmentScreen;
import com.renvivel.goeticlegacy.client.gui.myriadtesseract.MyriadExtensionScreen;
import com.renvivel.goeticlegacy.client.gui.myriadtesseract.MyriadLootScreen;
import com.renvivel.goeticlegacy.client.gui.myriadtesseract.MyriadTesseractScreen;
import com.renvivel.goeticlegacy.client.gui.prefabtool.VoidShapingStaffScreen;
import com.renvivel.goeticlegacy.client.gui.screen.boundfocusbag.BoundFocusPackScreen;
import com.renvivel.goeticlegacy.client.gui.screen.echoespack.EchoesPackScreen;
import com.renvivel.goeticlegacy.client.gui.unholyscroll.UnholyScrollFocusScreen;
import com.renvivel.goeticlegacy.client.gui.unholyscroll.UnholyScrollScreen;
import com.renvivel.goeticlegacy.client.prefab.BlockTargetRenderer;
import com.renvivel.goeticlegacy.client.render.WildBiomeStaffRenderer;
import com.renvivel.goeticlegacy.client.util.ClientBlueprintCache;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModKeyMappings;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientSetup {

    /**
     * Setup outcomes go here: the model-wrapping handler logs success at info and a missing model
     * at warn, so a failed swap shows in the log instead of throwing.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientSetup.class);

    // Model resource locations used by onModifyBakingResult to swap models
    private static final ModelResourceLocation GOETY_BLACK_BOOK_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goety", "black_book"), "inventory");
    /**
     * Baked only because onRegisterAdditionalModels registers it; onModifyBakingResult pairs it
     * with GOETY_BLACK_BOOK_MODEL, which is not registered in this class and is found only if the
     * baked map already holds it.
     */
    private static final ModelResourceLocation GOETICLEGACY_BLACK_BOOK_3D_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "3d/black_book"), "inventory");

    // Witch's Brew model resource locations
    private static final ModelResourceLocation GOETY_WITCHES_BREW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goety", "witches_brew"), "inventory");
    /**
     * Same pairing as the black book: registered for baking and used as the world-context model
     * for GOETY_WITCHES_BREW_MODEL.
     */
    private static final ModelResourceLocation GOETICLEGACY_WITCHES_BREW_3D_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "3d/witches_brew"), "inventory");

    // Nerotic Lantern model resource locations
    private static final ModelResourceLocation NEROTIC_LANTERN_3D_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nerotic_lantern_3d"), "inventory");
    /**
     * This constant and the other lantern, axis, sphere, tesseract and staff constants below are
     * only passed to onRegisterAdditionalModels; no code in this class reads them back, so any use
     * must look them up by these exact locations.
     */
    private static final ModelResourceLocation NEROTIC_LANTERN_GLOW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nerotic_lantern_glow"), "inventory");

    // Dark Alloy Lantern 3D model resource location
    private static final ModelResourceLocation DARK_ALLOY_LANTERN_3D_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "dark_alloy_lantern_3d"), "inventory");

    // Axis Mundi layered model resource locations
    private static final ModelResourceLocation AXIS_MUNDI_BASE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "axis_mundi_base"), "inventory");
    private static final ModelResourceLocation AXIS_MUNDI_GLOW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "axis_mundi_glow"), "inventory");

    // Void Shaping Sphere layered model resource locations
    private static final ModelResourceLocation VOID_SHAPING_SPHERE_BASE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_sphere_base"), "inventory");
    private static final ModelResourceLocation VOID_SHAPING_SPHERE_GLOW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_sphere_glow"), "inventory");
    private static final ModelResourceLocation VOID_SHAPING_SPHERE_CORE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_sphere_core"), "inventory");
    private static final ModelResourceLocation VOID_SHAPING_SPHERE_CORE_GLOW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_sphere_core_glow"), "inventory");

    // Wind Umbrella 3-state model resource locations
    private static final ModelResourceLocation WIND_UMBRELLA_MAIN_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wind_umbrella"), "inventory");
    /**
     * The blocking and offhand-close models are registered as extra models, but
     * WIND_UMBRELLA_MAIN_MODEL is not, so the three-state wrap happens only if the baked map
     * already holds the main model by other means.
     */
    private static final ModelResourceLocation WIND_UMBRELLA_BLOCKING_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wind_umbrella_blocking"), "inventory");
    private static final ModelResourceLocation WIND_UMBRELLA_OFFHAND_CLOSE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wind_umbrella_offhand_close"), "inventory");

    // Myriad Tesseract layered model resource locations
    private static final ModelResourceLocation MYRIAD_TESSERACT_BASE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "myriad_tesseract_base"), "inventory");
    private static final ModelResourceLocation MYRIAD_TESSERACT_GLOW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "myriad_tesseract_glow"), "inventory");

    // Wild Biome Staff layered model resource locations
    private static final ModelResourceLocation WILD_BIOME_STAFF_BASE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wild_biome_staff_base"), "inventory");
    private static final ModelResourceLocation WILD_BIOME_STAFF_GLOW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wild_biome_staff_glow"), "inventory");

    /**
     * Runs once during client setup. The wind umbrella blocking predicate registered here returns
     * 1.0 only when entity is non-null, m_6117_() holds, m_7655_() is OFF_HAND and the item of
     * m_21211_() is the very same item as this stack's. That is stricter than OverrideInjector,
     * which accepts any WindUmbrellaItem.
     */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Proactively initialize Placeholder API to avoid later class initialization
        // conflicts (e.g. with Better Modlist).
        try {
            // Passing true forces the named class's static initializer to run now instead of on
            // first use. The name is only a string, so nothing breaks at compile time when that
            // library is absent. The ExceptionInInitializerError catch has to stay ahead of the
            // Throwable catch, or the broader one would take it and the more specific warning
            // would never be logged.
            Class.forName("eu.pb4.placeholders.api.parsers.TextParserV1", true, 
                    ClientSetup.class.getClassLoader());
            LOGGER.info("[GoeticLegacy] Proactively initialized Placeholder API (TextParserV1) to avoid later class initialization conflicts.");
        } catch (ClassNotFoundException e) {
            // Placeholder API not installed - Better Modlist not likely present
            LOGGER.debug("[GoeticLegacy] Placeholder API not found — Better Modlist may not be installed. Skipping proactive init.");
        } catch (ExceptionInInitializerError e) {
            // Init failed - don't crash; just log a warning.
            LOGGER.warn("[GoeticLegacy] Placeholder API (TextParserV1) failed to initialize: {}. "
                    + "If you use Better Modlist, the mod menu may crash when opening. "
                    + "This is a known compatibility issue between Better Modlist and mods that modify ChatFormatting.",
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        } catch (Throwable t) {
            // Unexpected error - log but don't crash
            LOGGER.warn("[GoeticLegacy] Unexpected error during Placeholder API proactive init: {}",
                    t.getMessage());
        }

        // Registering screens must be done on client side
        MenuScreens.m_96206_(
                ModMenus.NIGHT_CUBE_MENU.get(),
                (menu, playerInventory, title) -> new com.renvivel.goeticlegacy.client.gui.nightcube.NightCubeScreen(menu, playerInventory, title)
        );
        // ModMenus entries are read with get(), so they must already be registered, which holds by
        // client setup. Each lambda receives the menu, the player's inventory and a title, and it
        // builds a fresh screen every time that menu type is opened on the client.
        MenuScreens.m_96206_(
                ModMenus.MYRIAD_TESSERACT_MENU.get(),
                (menu, playerInventory, title) -> new MyriadTesseractScreen(menu, playerInventory, title)
        );
        MenuScreens.m_96206_(
                ModMenus.MYRIAD_EXTENSION_MENU.get(),
                (menu, playerInventory, title) -> new MyriadExtensionScreen(menu, playerInventory, title)
        );
        MenuScreens.m_96206_(
                ModMenus.MYRIAD_LOOT_MENU.get(),
                (menu, playerInventory, title) -> new MyriadLootScreen(menu, playerInventory, title)
        );
        MenuScreens.m_96206_(
                ModMenus.UNHOLY_SCROLL_MENU.get(),
                (menu, playerInventory, title) -> new UnholyScrollScreen(menu, playerInventory, title)
        );
        MenuScreens.m_96206_(
                ModMenus.UNHOLY_SCROLL_FOCUS_MENU.get(),
                (menu, playerInventory, title) -> new UnholyScrollFocusScreen(menu, playerInventory, title)
        );
        MenuScreens.m_96206_(
                ModMenus.VOID_SHAPING_STAFF_MENU.get(),
                (menu, playerInventory, title) -> new VoidShapingStaffScreen(menu, playerInventory, title)
        );
        MenuScreens.m_96206_(
                ModMenus.BOUND_FOCUS_PACK_MENU.get(),
                (menu, playerInventory, title) -> new BoundFocusPackScreen(menu, playerInventory, title)
        );
        MenuScreens.m_96206_(
                ModMenus.ECHOES_PACK_MENU.get(),
                (menu, playerInventory, title) -> new EchoesPackScreen(menu, playerInventory, title)
        );
        MenuScreens.m_96206_(
                ModMenus.WILD_BIOME_STAFF_MENU.get(),
                (menu, playerInventory, title) -> new WildBiomeStaffScreen(menu, playerInventory, title)
        );
        MenuScreens.m_96206_(
                ModMenus.VIZIER_EQUIPMENT_MENU.get(),
                (menu, playerInventory, title) -> new VizierEquipmentScreen(menu, playerInventory, title)
        );

        // Register blueprint model predicate
        net.minecraft.client.renderer.item.ItemProperties.register(
            com.renvivel.goeticlegacy.registries.ModItems.PREFAB_BLUEPRINT.get(),
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "blueprint_state"),
            com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem::getModelPredicate
        );

        // Wind Umbrella blocking predicate (matches vanilla shield pattern)
        net.minecraft.client.renderer.item.ItemProperties.register(
            ModItems.WIND_UMBRELLA.get(),
            new ResourceLocation("minecraft", "blocking"),
            (stack, level, entity, seed) -> entity != null && entity.m_6117_()
                && entity.m_7655_() == InteractionHand.OFF_HAND && entity.m_21211_().m_41720_() == stack.m_41720_()
                ? 1.0F : 0.0F
        );

        // Phylactery model predicate
        net.minecraft.client.renderer.item.ItemProperties.register(
            com.renvivel.goeticlegacy.registries.ModItems.PHYLACTERY.get(),
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "pact_state"),
            (stack, level, entity, seed) -> {
                // A new PhylacteryHandler wraps the stack on every evaluation and nothing is
                // cached here. Level, entity and seed are ignored: the result is 1.0 when
                // isStoredInsideVessel() is true and 0.0 otherwise.
                return new com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler(stack).isStoredInsideVessel() ? 1.0F : 0.0F;
            }
        );

        // ClientBlueprintCache, BlockTargetRenderer and ClientWildBiomeStaffEvents are each
        // started once from here, after all screens and item predicates have been registered.
        ClientBlueprintCache.register();

        // Register Curios renderers
        top.theillusivec4.curios.api.client.CuriosRendererRegistry.register(com.renvivel.goeticlegacy.registries.ModItems.GALE_PLUME_FAN.get(),
                () -> new com.Polarice3.Goety.client.render.WearRenderer(
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/models/curios/gale_plume_fan.png"),
                        new com.renvivel.goeticlegacy.client.render.model.GalePlumeFanCurioModel(net.minecraft.client.Minecraft.m_91087_().m_167973_().m_171103_(com.renvivel.goeticlegacy.client.render.ModModelLayers.GALE_PLUME_FAN))
                ));

        // The night cube renderer is passed as a constructor reference, so an instance is made
        // only when Curios asks for one. The gale plume fan registration above wraps a
        // WearRenderer instead, and its model is baked from the GALE_PLUME_FAN layer inside the
        // supplier. That layer exists only because onRegisterLayerDefinitions declares it.
        top.theillusivec4.curios.api.client.CuriosRendererRegistry.register(
                com.renvivel.goeticlegacy.registries.ModItems.NIGHT_CUBE.get(), 
                com.renvivel.goeticlegacy.client.render.NightCubeCurioRenderer::new);

        BlockTargetRenderer.register();
        ClientWildBiomeStaffEvents.init();

    }

    /**
     * Each mapping from ModKeyMappings has to be registered here; one left out of this list is
     * never known to the game's key handling, so its key never fires.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ModKeyMappings.NIGHT_CUBE_MENU_KEY);
        event.register(ModKeyMappings.NIGHT_CUBE_ACTIVE_KEY);
        event.register(ModKeyMappings.UNHOLY_SCROLL_CAST_KEY);
        event.register(ModKeyMappings.UNHOLY_SCROLL_FOCUS_KEY);
        event.register(ModKeyMappings.HOLY_DOT_TOGGLE_KEY);
        event.register(ModKeyMappings.PHYLACTERY_PROJECTION_KEY);
    }

    @SubscribeEvent
    public static void onRegisterTooltipComponents(net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent event) {
        // When an item tooltip carries a PhylacteryHealthTooltipComponent, the client builds a
        // PhylacteryHealthTooltipRenderer from it through this constructor reference.
        event.register(com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHealthTooltipComponent.class,
                com.renvivel.goeticlegacy.client.PhylacteryHealthTooltipRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers event) {
        // Each entity type from ModEntities is paired with a renderer factory that is called with
        // the renderer context when renderers are built; an entity type with no entry here has no
        // client renderer.
        event.registerEntityRenderer(com.renvivel.goeticlegacy.registries.ModEntities.ARCANE_BARRIER.get(), com.renvivel.goeticlegacy.client.renderer.ArcaneBarrierRenderer::new);
        event.registerEntityRenderer(com.renvivel.goeticlegacy.registries.ModEntities.MAGIC_CIRCLE.get(), com.renvivel.goeticlegacy.client.renderer.MagicCircleEntityRenderer::new);
        event.registerEntityRenderer(com.renvivel.goeticlegacy.registries.ModEntities.STAR_SPHERE.get(), com.renvivel.goeticlegacy.client.renderer.StarSphereEntityRenderer::new);
        event.registerEntityRenderer(com.renvivel.goeticlegacy.registries.ModEntities.RETRACT_ANIMATION.get(), com.renvivel.goeticlegacy.client.renderer.RetractAnimationEntityRenderer::new);
        event.registerEntityRenderer(com.renvivel.goeticlegacy.registries.ModEntities.WILD_BIOME_CIRCLE.get(), com.renvivel.goeticlegacy.client.renderer.WildBiomeCircleEntityRenderer::new);
        event.registerEntityRenderer(com.renvivel.goeticlegacy.registries.ModEntities.TORMENTOR_SERVANT.get(), com.renvivel.goeticlegacy.client.renderer.TormentorServantRenderer::new);

        event.registerEntityRenderer(com.renvivel.goeticlegacy.registries.ModEntities.GALE_CHARGE.get(), com.renvivel.goeticlegacy.client.renderer.GaleChargeRenderer::new);
        event.registerEntityRenderer(com.renvivel.goeticlegacy.registries.ModEntities.GALE_VORTEX.get(), com.renvivel.goeticlegacy.client.renderer.GaleVortexRenderer::new);

        LOGGER.info("[GoeticLegacy] Registered entity & block entity renderers");
    }

    @SubscribeEvent
    public static void onRegisterAdditionalModels(net.minecraftforge.client.event.ModelEvent.RegisterAdditional event) {
        // These models are not tied to any item, so they would not be baked without this call.
        // Registering them puts them in the baked map that onModifyBakingResult reads and that
        // other code can query by location.
        event.register(GOETICLEGACY_BLACK_BOOK_3D_MODEL);
        event.register(GOETICLEGACY_WITCHES_BREW_3D_MODEL);
        event.register(NEROTIC_LANTERN_3D_MODEL);
        event.register(NEROTIC_LANTERN_GLOW_MODEL);
        event.register(DARK_ALLOY_LANTERN_3D_MODEL);
        event.register(AXIS_MUNDI_BASE_MODEL);
        event.register(AXIS_MUNDI_GLOW_MODEL);
        event.register(VOID_SHAPING_SPHERE_BASE_MODEL);
        event.register(VOID_SHAPING_SPHERE_GLOW_MODEL);
        event.register(VOID_SHAPING_SPHERE_CORE_MODEL);
        event.register(VOID_SHAPING_SPHERE_CORE_GLOW_MODEL);
        // Void Shaping Sphere Body layered models
        event.register(new ModelResourceLocation(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_sphere_body_base"), "inventory"));
        // The two body layers have no constants, so any code that needs them must build an equal
        // ModelResourceLocation with the same namespace, path and inventory variant.
        event.register(new ModelResourceLocation(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_sphere_body_glow"), "inventory"));
        event.register(MYRIAD_TESSERACT_BASE_MODEL);
        event.register(MYRIAD_TESSERACT_GLOW_MODEL);
        event.register(WILD_BIOME_STAFF_BASE_MODEL);
        event.register(WILD_BIOME_STAFF_GLOW_MODEL);
        // Wind Umbrella 3-state models
        event.register(WIND_UMBRELLA_BLOCKING_MODEL);
        // Only the two alternate umbrella states are listed here; the three-state wrap depends on
        // WIND_UMBRELLA_MAIN_MODEL already being in the baked map.
        event.register(WIND_UMBRELLA_OFFHAND_CLOSE_MODEL);
    }

    /**
     * Wraps the Goety black book and witch's brew baked models so that:
     *  - GUI and FIXED transforms use the Goety (2D) variant
     *  - all other transforms use the GoeticLegacy (3D) variant
     * Also wraps the wind umbrella model with its 3-state overrides.
     */
    @SubscribeEvent
    public static void onModifyBakingResult(net.minecraftforge.client.event.ModelEvent.ModifyBakingResult event) {
        // --- Black Book ---
        BakedModel original2d = event.getModels().get(GOETY_BLACK_BOOK_MODEL);
        BakedModel replacement3d = event.getModels().get(GOETICLEGACY_BLACK_BOOK_3D_MODEL);

        // Both halves must exist. If either lookup returned null, the Goety entry is left as it
        // was and the warning reports which one was found, e.g. original2d=true,
        // replacement3d=false when the 3D model did not load.
        if (original2d != null && replacement3d != null) {
            // Putting the wrapper back under the Goety key means every lookup of that model now
            // gets the wrapper. The 3D model also stays in the map under its own key.
            event.getModels().put(GOETY_BLACK_BOOK_MODEL, new ContextSwitchModel(original2d, replacement3d));
            LOGGER.info("[GoeticLegacy] Wrapped baked model {} (GUI=2D, hand/ground=3D via {})",
                    GOETY_BLACK_BOOK_MODEL, GOETICLEGACY_BLACK_BOOK_3D_MODEL);
        } else {
            LOGGER.warn("[GoeticLegacy] Black book model wrap failed. original2d={}, replacement3d={}",
                    original2d != null, replacement3d != null);
        }

        // --- Witch's Brew ---
        BakedModel original2dWitch = event.getModels().get(GOETY_WITCHES_BREW_MODEL);
        BakedModel replacement3dWitch = event.getModels().get(GOETICLEGACY_WITCHES_BREW_3D_MODEL);

        if (original2dWitch != null && replacement3dWitch != null) {
            // Same rule as the black book: the Goety entry is replaced only when both baked models
            // are present.
            event.getModels().put(GOETY_WITCHES_BREW_MODEL, new ContextSwitchModel(original2dWitch, replacement3dWitch));
            LOGGER.info("[GoeticLegacy] Wrapped baked model {} (GUI=2D, hand/ground=3D via {})",
                    GOETY_WITCHES_BREW_MODEL, GOETICLEGACY_WITCHES_BREW_3D_MODEL);
        } else {
            LOGGER.warn("[GoeticLegacy] Witch brew model wrap failed. original2d={}, replacement3d={}",
                    original2dWitch != null, replacement3dWitch != null);
        }

        // --- Wind Umbrella 3-state model ---
        // Replace the main model with one whose overrides pick among 3 states:
        //   no entity: MainHandCharging NBT → offhand close, otherwise default open
        //   main hand: entity using an umbrella in main hand → offhand close, otherwise default open
        //   offhand: entity using an umbrella in offhand → blocking open, otherwise offhand close
        {
            BakedModel umbrellaDefault = event.getModels().get(WIND_UMBRELLA_MAIN_MODEL);
            BakedModel umbrellaBlocking = event.getModels().get(WIND_UMBRELLA_BLOCKING_MODEL);
            BakedModel umbrellaOffhandClose = event.getModels().get(WIND_UMBRELLA_OFFHAND_CLOSE_MODEL);
            // All three models must be present. If any is missing, the main entry keeps its plain
            // model and the warning prints three booleans, one per model.
            if (umbrellaDefault != null && umbrellaBlocking != null && umbrellaOffhandClose != null) {
                // The wrapper keeps umbrellaDefault's quads and transforms because it is the
                // wrapped model, and only swaps the override chooser. The other two models are
                // reached only through that chooser.
                event.getModels().put(WIND_UMBRELLA_MAIN_MODEL,
                        new OverrideInjector(umbrellaDefault, umbrellaBlocking, umbrellaOffhandClose));
                LOGGER.info("[GoeticLegacy] Wrapped wind umbrella (3-state: default open, offhand close, offhand blocking open)");
            } else {
                LOGGER.warn("[GoeticLegacy] Wind umbrella model wrap failed. default={}, blocking={}, offhandClose={}",
                        umbrellaDefault != null, umbrellaBlocking != null, umbrellaOffhandClose != null);
            }
        }
    }

    /**
     * Model wrapper that uses the GUI model for the GUI and FIXED display
     * contexts and the world model for all other contexts.
     */
    private static class ContextSwitchModel extends BakedModelWrapper<BakedModel> {
        /**
         * Drawn in the GUI and FIXED contexts. As the wrapped model it also answers every call
         * this class does not override.
         */
        private final BakedModel guiModel;
        /**
         * Drawn in every other display context, such as in hand or on the ground.
         */
        private final BakedModel worldModel;

        protected ContextSwitchModel(BakedModel guiModel, BakedModel worldModel) {
            // Passing guiModel to super makes it the delegate for quads, overrides, particle icon
            // and the rest, so applyTransform is the only path that ever reaches worldModel.
            super(guiModel);
            this.guiModel = guiModel;
            this.worldModel = worldModel;
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext transformType, PoseStack poseStack,
                boolean applyLeftHandTransform) {
            // Example: an inventory slot resolves to GUI and an item frame to FIXED, so both get
            // guiModel; THIRD_PERSON_RIGHT_HAND falls to default and gets worldModel.
            BakedModel model = switch (transformType) {
                case GUI, FIXED -> guiModel;
                default -> worldModel;
            };
            // The chosen model's own applyTransform result is returned instead of this wrapper.
            // Its transforms are applied to poseStack, and the returned model is the one drawn.
            return model.applyTransform(transformType, poseStack, applyLeftHandTransform);
        }
    }

    /**
     * 3-state model override injector for wind umbrella.
     *
     * Its overrides choose between the default, blocking-open and offhand-close models:
     *   no entity + MainHandCharging NBT        → offhand close
     *   no entity otherwise                     → default (open)
     *   main hand, umbrella used in main hand   → offhand close
     *   main hand otherwise                     → default (open)
     *   offhand, umbrella used in offhand       → blocking pose open
     *   offhand otherwise                       → offhand close
     */
    private static class OverrideInjector extends BakedModelWrapper<BakedModel> {

        /**
         * Built once in the constructor and returned from every m_7343_() call, so one chooser
         * instance serves every stack that uses this model.
         */
        private final ItemOverrides customOverrides;

        /**
         * original is the default open model handed to super. The two targets are captured by the
         * anonymous class below and do not change afterwards.
         */
        OverrideInjector(BakedModel original, BakedModel blockingOpenTarget, BakedModel offhandCloseTarget) {
            super(original);
            this.customOverrides = new ItemOverrides() {
                // For the open cases the model argument is returned unchanged; the only other
                // results are the two captured targets.
                @Override
                @Nullable
                public BakedModel m_173464_(BakedModel model, ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
                    // A null entity is handled first because every later branch calls methods on
                    // entity.
                    if (entity == null) {
                        // No living entity context (GUI, dropped item, ground display).
                        // MainHandCharging NBT → offhand close model; otherwise default open.
                        if (stack.m_41782_() && stack.m_41783_().m_128471_("MainHandCharging")) {
                            // Example: with no entity, a stack whose tag holds MainHandCharging as
                            // true draws the offhand-close model. A missing tag or a false flag
                            // falls through to the open model. The first check on the stack guards
                            // the tag read.
                            return offhandCloseTarget;
                        }
                        return model;
                    }
                    // This is a reference comparison. Only the exact instance returned by
                    // m_21206_() counts as offhand, so an equal copy of it, or any stack in the
                    // main hand, takes the main-hand branch.
                    boolean isOffHand = entity.m_21206_() == stack;
                    if (!isOffHand) {
                        // Main hand
                        boolean mainUsing = entity.m_6117_()
                                && entity.m_7655_() == InteractionHand.MAIN_HAND
                                && entity.m_21211_().m_41720_() instanceof com.renvivel.goeticlegacy.common.item.wind.WindUmbrellaItem;
                        // The main-hand close model is drawn only while m_6117_() holds, m_7655_()
                        // is MAIN_HAND and the item of m_21211_() is any WindUmbrellaItem, which
                        // need not be this stack's item.
                        if (mainUsing) return offhandCloseTarget;
                        return model; // default open
                    }
                    // Offhand
                    boolean blocking = entity.m_6117_()
                            && entity.m_7655_() == InteractionHand.OFF_HAND
                            && entity.m_21211_().m_41720_() instanceof com.renvivel.goeticlegacy.common.item.wind.WindUmbrellaItem;
                    // Mirror of the main-hand case with OFF_HAND. Any other offhand case,
                    // including when the umbrella is not in use, draws the close model.
                    return blocking ? blockingOpenTarget : offhandCloseTarget;
                }
            };
        }

        @Override
        public ItemOverrides m_7343_() {
            // Because the wrapped model's own overrides are replaced, no override list from the
            // umbrella model file is consulted through this wrapper.
            return customOverrides;
        }
    }

    @SubscribeEvent
    public static void onRegisterLayerDefinitions(net.minecraftforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each ModModelLayers location is paired with a supplier that builds its mesh and texture
        // size. Code that bakes one of these layers, such as the gale plume fan curio renderer,
        // needs its entry to be registered here.
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.ModModelLayers.HOLY_ARMOR_OUTER, com.renvivel.goeticlegacy.client.render.model.HolyArmorModel::createOuterLayer);
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.ModModelLayers.HOLY_ARMOR_INNER, com.renvivel.goeticlegacy.client.render.model.HolyArmorModel::createInnerLayer);
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.ModModelLayers.VOID_SHAPING_STAFF, com.renvivel.goeticlegacy.client.render.model.VoidShapingStaffModel::createBodyLayer);
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.ModModelLayers.NEROTIC_LANTERN_GLOW,
                com.renvivel.goeticlegacy.client.render.model.NeroticLanternModel::createBodyLayer);
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.ModModelLayers.NIGHT_CUBE, com.renvivel.goeticlegacy.client.render.model.NightCubeModel::createBodyLayer);
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.ModModelLayers.WIND_UMBRELLA, com.renvivel.goeticlegacy.client.render.model.WindUmbrellaModel::createBodyLayer);

        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.ModModelLayers.GALE_PLUME_FAN, () -> {
            // Starts from the humanoid mesh with a 0.5 cube deformation; head and body are then
            // redefined below, so the fan box is the only geometry.
            net.minecraft.client.model.geom.builders.MeshDefinition meshDefinition = net.minecraft.client.model.HumanoidModel.m_170681_(new net.minecraft.client.model.geom.builders.CubeDeformation(0.5F), 0.0F);
            net.minecraft.client.model.geom.builders.PartDefinition partDefinition = meshDefinition.m_171576_();
            // The head is declared again with an empty cube list, so it draws nothing. The body
            // becomes a single box 1 wide and 16 tall and deep, placed at x -17, y 25, z -8 from
            // the body pivot with no deformation, and its UVs start at 0,0 on a 64 by 64 sheet.
            partDefinition.m_171599_("head", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.f_171404_);
            partDefinition.m_171599_("body", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_()
                    .m_171514_(0, 0).m_171488_(-17.0F, 25.0F, -8.0F, 1.0F, 16.0F, 16.0F, new net.minecraft.client.model.geom.builders.CubeDeformation(0.0F)),
                    net.minecraft.client.model.geom.PartPose.f_171404_);
            return net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(meshDefinition, 64, 64);
        });

        // Dream Sakura curio HumanoidModel layer:
        // - Ornament and flower are children of the head
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.ModModelLayers.DREAM_SAKURA_CURIO, () -> {
            // Same humanoid start as the fan, with a 0.5 deformation; the emptied head is kept as
            // a parent so the ornament follows head rotation.
            net.minecraft.client.model.geom.builders.MeshDefinition meshDefinition = net.minecraft.client.model.HumanoidModel.m_170681_(new net.minecraft.client.model.geom.builders.CubeDeformation(0.5F), 0.0F);
            net.minecraft.client.model.geom.builders.PartDefinition partDefinition = meshDefinition.m_171576_();
            // The body is emptied so this layer draws nothing on the torso.
            partDefinition.m_171599_("body", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.f_171404_);
            net.minecraft.client.model.geom.builders.PartDefinition headDef = partDefinition.m_171599_("head", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(), net.minecraft.client.model.geom.PartPose.f_171404_);
            // The ornament has no boxes and serves only as a pivot, offset 4, -5, -1 from the head
            // pivot.
            net.minecraft.client.model.geom.builders.PartDefinition ornamentDef = headDef.m_171599_("ornament", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.m_171419_(4.0F, -5.0F, -1.0F));
            // Four thin boxes, each 1 unit wide in x, textured from rows 0, 4, 8 and 12 of column
            // 0. The flower is tilted -0.3926991 radians (-22.5 degrees) about x and pushed 0.01
            // forward in z.
            net.minecraft.client.model.geom.builders.PartDefinition flowerDef = ornamentDef.m_171599_("flower",
                    net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_()
                            .m_171514_(0, 0).m_171481_(0.0F, -1.0F, -2.0F, 1.0F, 3.0F, 4.0F)
                            .m_171514_(0, 4).m_171481_(0.0F, -2.0F, 0.0F, 1.0F, 4.0F, 3.0F)
                            .m_171514_(0, 8).m_171481_(0.0F, 0.0F, -1.0F, 1.0F, 4.0F, 3.0F)
                            .m_171514_(0, 12).m_171481_(0.0F, 0.0F, 0.0F, 1.0F, 3.0F, 4.0F),
                    net.minecraft.client.model.geom.PartPose.m_171423_(0.0F, 0.0F, 0.01F, -0.3926991F, 0.0F, 0.0F));
            // The center is a child of the flower, so it inherits the flower's tilt. Its 2-unit
            // cube UV starts at 16,0.
            flowerDef.m_171599_("center",
                    net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_()
                            .m_171514_(16, 0).m_171481_(0.0F, 0.0F, 0.0F, 2.0F, 2.0F, 2.0F),
                    net.minecraft.client.model.geom.PartPose.f_171404_);
            // Every UV footprint must fit this 32 by 32 sheet; for example, the 2-unit center cube
            // at 16,0 spans columns 16 to 24 and rows 0 to 4.
            return net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(meshDefinition, 32, 32);
        });

        // Tormentor servant model
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.ModModelLayers.TORMENTOR_SERVANT,
                com.renvivel.goeticlegacy.client.render.model.TormentorServantModel::createBodyLayer);

        // Tormentor armor layers: HumanoidArmorModel-based for vanilla armor rendering
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.ModModelLayers.TORMENTOR_SERVANT_ARMOR_INNER,
                () -> net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(
                        net.minecraft.client.model.HumanoidArmorModel.m_269566_(new net.minecraft.client.model.geom.builders.CubeDeformation(0.5F)), 64, 32));
        // The outer armor layer uses a 1.0 deformation against 0.5 for the inner one, so outer
        // pieces sit further from the body. Both use the 64 by 32 armor texture layout.
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.ModModelLayers.TORMENTOR_SERVANT_ARMOR_OUTER,
                () -> net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(
                        net.minecraft.client.model.HumanoidArmorModel.m_269566_(new net.minecraft.client.model.geom.builders.CubeDeformation(1.0F)), 64, 32));

        // Vizier spell shield: player model with 0.5 cube deformation
        event.registerLayerDefinition(com.renvivel.goeticlegacy.client.render.ModModelLayers.VIZIER_SPELL_SHIELD,
                () -> net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(
                        net.minecraft.client.model.PlayerModel.m_170825_(
                                new net.minecraft.client.model.geom.builders.CubeDeformation(0.5F), false), 64, 64));

    }

    @SubscribeEvent
    public static void onItemColors(net.minecraftforge.client.event.RegisterColorHandlersEvent.Item event) {
        // Ominous crystal tint: the returned ints are ARGB, and each tint index selects a layer of
        // the item model.
        event.register((stack, tintIndex) -> {
            // Only layer 1 is colored from data; every other layer is returned white.
            if (tintIndex == 1) {
                // Type 10 is the NBT compound id, so CrystalConfig is read only when it is stored
                // as a compound, and the null check covers stacks with no tag.
                if (stack.m_41783_() != null && stack.m_41783_().m_128425_("CrystalConfig", 10)) {
                    // Only the first entry of the colors int array is used; any other entries do
                    // not affect this tint.
                    int[] colors = stack.m_41783_().m_128469_("CrystalConfig").m_128465_("colors");
                    if (colors.length > 0) {
                        // OR-ing sets the alpha byte to 0xFF, e.g. a stored 0x3366AA becomes
                        // 0xFF3366AA. Bits already in the top byte are overwritten to FF.
                        return 0xFF000000 | colors[0];
                    }
                }
                // Light grey fallback when the tag, the compound or the colors array is missing or
                // empty.
                return 0xFFCCCCCC;
            }
            // Opaque white leaves a layer's texture colors unchanged.
            return 0xFFFFFFFF;
        }, com.renvivel.goeticlegacy.registries.ModItems.OMINOUS_CRYSTAL.get());

        // For the wild biome staff only layer 0 takes WildBiomeStaffRenderer.glowTint(stack); the
        // other layers stay white.
        event.register((stack, tintIndex) -> tintIndex == 0 ? WildBiomeStaffRenderer.glowTint(stack) : 0xFFFFFFFF,
                com.renvivel.goeticlegacy.registries.ModItems.WILD_BIOME_STAFF.get());
    }

    @SubscribeEvent
    public static void onAddLayers(net.minecraftforge.client.event.EntityRenderersEvent.AddLayers event) {
        // Add spell shield and holy armor glow layers to all player renderers
        event.getSkins().forEach(skin -> {
            // getSkin can return null for a listed skin name, hence the check before adding
            // layers.
            var renderer = event.getSkin(skin);
            if (renderer != null) {
                // Both layers are added to every player renderer found and receive the event's
                // baked entity model set.
                renderer.m_115326_(new com.renvivel.goeticlegacy.client.render.layer.VizierSpellShieldLayer<>(renderer, event.getEntityModels()));
                renderer.m_115326_(new com.renvivel.goeticlegacy.client.render.layer.HolyArmorGlowLayer<>(renderer, event.getEntityModels()));
            }
        });

        // Add glow layer to the armor stand renderer
        var armorStandRenderer = event.getRenderer(net.minecraft.world.entity.EntityType.f_20529_);
        // The armor stand gets only the holy armor glow layer, not the spell shield.
        if (armorStandRenderer != null) {
            armorStandRenderer.m_115326_(new com.renvivel.goeticlegacy.client.render.layer.HolyArmorGlowLayer<>(armorStandRenderer, event.getEntityModels()));
        }
    }

    /**
     * Null until the shader callback below runs, and still null if building the shader throws, so
     * readers must handle null.
     */
    public static net.minecraft.client.renderer.ShaderInstance DISTORTION_SHADER = null;

    @SubscribeEvent
    public static void onRegisterShaders(net.minecraftforge.client.event.RegisterShadersEvent event) {
        try {
            ResourceLocation distortion = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "distortion");
            // The ShaderInstance constructor reads the distortion shader definition through the
            // event's resource provider, so a missing or malformed file throws here.
            net.minecraft.client.renderer.ShaderInstance distShader = new net.minecraft.client.renderer.ShaderInstance(event.getResourceProvider(), distortion, DefaultVertexFormat.f_85814_);
            // The callback assigns the static field. The event fires again on each resource
            // reload, and then the field is replaced by the new instance.
            event.registerShader(distShader, shader -> DISTORTION_SHADER = shader);
        } catch (Exception e) {
            // Failure is only printed. Setup goes on and DISTORTION_SHADER keeps its previous
            // value, which is null on the first load.
            e.printStackTrace();
        }
    }

    @SubscribeEvent
    public static void onRegisterGuiOverlays(net.minecraftforge.client.event.RegisterGuiOverlaysEvent event) {
        // registerAbove draws each overlay directly above the named vanilla overlay. Forge pairs
        // the string ids with the mod id, so they must be unique within this mod.
        event.registerAbove(net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.HOTBAR.id(), "blueprint_hud", com.renvivel.goeticlegacy.client.gui.overlay.BlueprintHudOverlay.OVERLAY);
        // Three overlays sit above the crosshair and two above the hotbar; moving one means
        // changing the vanilla overlay id it is registered against.
        event.registerAbove(net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.CROSSHAIR.id(), "staff_charge", com.renvivel.goeticlegacy.client.gui.overlay.StaffChargeOverlay.OVERLAY);
        event.registerAbove(net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.CROSSHAIR.id(), "wild_biome_staff_charge", com.renvivel.goeticlegacy.client.gui.overlay.WildBiomeStaffChargeOverlay.OVERLAY);
        event.registerAbove(net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.CROSSHAIR.id(), "wild_biome_label", com.renvivel.goeticlegacy.client.gui.overlay.WildBiomeLabelOverlay.OVERLAY);
        event.registerAbove(net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.HOTBAR.id(), "holy_dot", com.renvivel.goeticlegacy.client.gui.overlay.HolyDotOverlay.OVERLAY);
    }
}

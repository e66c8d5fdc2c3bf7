/*
 * Client-only handlers on the mod bus. At client setup they bind the night cube menu type to its
 * screen. They register two extra 3D item models, which must be registered before baking so they
 * appear in the baked map. After baking they wrap the goety black book and witches brew models so
 * that GUI and item-frame contexts draw the 2D model and other contexts draw the 3D one. They also
 * load the magic_geom shader into a static field.
 */
package com.renvivel.goeticlegacy.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.menus.NightCubeScreen;
import com.renvivel.goeticlegacy.content.menus.NightCubeMenu;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientSetup {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientSetup.class);

    /**
     * The goety keys are the baked entries that get replaced; the goeticlegacy keys under 3d/ name
     * the extra models that onRegisterAdditionalModels loads.
     */
    private static final ModelResourceLocation GOETY_BLACK_BOOK_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goety", "black_book"), "inventory");
            
    private static final ModelResourceLocation GOETICLEGACY_BLACK_BOOK_3D_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "3d/black_book_3d"), "inventory");

    private static final ModelResourceLocation GOETY_WITCHES_BREW_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goety", "witches_brew"), "inventory");
            
    private static final ModelResourceLocation GOETICLEGACY_WITCHES_BREW_3D_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "3d/witches_brew_3d"), "inventory");

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Passes MenuScreens.m_96206_ the NIGHT_CUBE_MENU type and a factory that builds a
        // NightCubeScreen from the menu, inventory and title.
        MenuScreens.<NightCubeMenu, NightCubeScreen>m_96206_(
                ModMenus.NIGHT_CUBE_MENU.get(),
                (menu, inventory, title) -> new NightCubeScreen(menu, inventory, title)
        );
    }

    @SubscribeEvent
    public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        // Without these registrations the 3D models are never baked, the lookups in
        // onModifyBakingResult return null, and both wraps are skipped with a warning.
        event.register(GOETICLEGACY_BLACK_BOOK_3D_MODEL);
        event.register(GOETICLEGACY_WITCHES_BREW_3D_MODEL);
    }

    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        // Both lookups must succeed. If either model is missing, the goety entry is left untouched
        // and the warning shows which one is absent, for example original2d=true,
        // replacement3d=false.
        BakedModel original2d = event.getModels().get(GOETY_BLACK_BOOK_MODEL);
        BakedModel replacement3d = event.getModels().get(GOETICLEGACY_BLACK_BOOK_3D_MODEL);
        // Putting the wrapper under the goety key means every lookup of that item model now gets
        // the wrapper, whose default delegate is the 2D model.
        if (original2d != null && replacement3d != null) {
            // 黑书：GUI 用 2D，手持及地面用 3D
            event.getModels().put(GOETY_BLACK_BOOK_MODEL, new ContextSwitchModel(original2d, replacement3d));
            LOGGER.info("[GoeticLegacy] Wrapped baked model {} (GUI=2D, hand/ground=3D via {})", GOETY_BLACK_BOOK_MODEL, GOETICLEGACY_BLACK_BOOK_3D_MODEL);
        } else {
            LOGGER.warn("[GoeticLegacy] Black book model wrap failed. original2d={}, replacement3d={}", original2d != null, replacement3d != null);
        }

        // The witches brew check is separate, so it runs whether or not the black book wrap
        // succeeded.
        BakedModel original2dWitch = event.getModels().get(GOETY_WITCHES_BREW_MODEL);
        BakedModel replacement3dWitch = event.getModels().get(GOETICLEGACY_WITCHES_BREW_3D_MODEL);
        if (original2dWitch != null && replacement3dWitch != null) {
            // 女巫酿：GUI 用 2D，手持及地面用 3D
            event.getModels().put(GOETY_WITCHES_BREW_MODEL, new ContextSwitchModel(original2dWitch, replacement3dWitch));
            LOGGER.info("[GoeticLegacy] Wrapped baked model {} (GUI=2D, hand/ground=3D via {})", GOETY_WITCHES_BREW_MODEL, GOETICLEGACY_WITCHES_BREW_3D_MODEL);
        } else {
            LOGGER.warn("[GoeticLegacy] Witch brew model wrap failed. original2d={}, replacement3d={}", original2dWitch != null, replacement3dWitch != null);
        }
    }

    /**
     * Forwards every call to the GUI model through BakedModelWrapper and overrides only
     * applyTransform, which returns the model whose quads are actually drawn for the display
     * context.
     */
    private static class ContextSwitchModel extends BakedModelWrapper<BakedModel> {
        private final BakedModel guiModel;
        private final BakedModel worldModel;

        protected ContextSwitchModel(BakedModel guiModel, BakedModel worldModel) {
            super(guiModel);
            this.guiModel = guiModel;
            this.worldModel = worldModel;
        }

        /**
         * GUI and FIXED (item frames) apply the 2D model's transform and return that model. Every
         * other context, such as hands or the ground, applies the 3D model's transform to
         * poseStack and returns the 3D model.
         */
        @Override
        public BakedModel applyTransform(ItemDisplayContext transformType, PoseStack poseStack, boolean applyLeftHandTransform) {
            // GUI 与展示框使用 2D 模型，其余情形使用 3D 模型
            return switch (transformType) {
                case GUI, FIXED -> guiModel.applyTransform(transformType, poseStack, applyLeftHandTransform);
                default -> worldModel.applyTransform(transformType, poseStack, applyLeftHandTransform);
            };
        }
    }

    /**
     * Stays null until shader registration succeeds; if loading fails it keeps its previous value,
     * so readers must check it before use.
     */
    public static ShaderInstance MAGIC_GEOM_SHADER = null;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            ResourceLocation shaderLocation = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "magic_geom");
            // Builds the magic_geom program in the goeticlegacy namespace from the event's
            // resource provider, using vertex format DefaultVertexFormat.f_85814_.
            ShaderInstance shader = new ShaderInstance(
                    event.getResourceProvider(),
                    shaderLocation,
                    DefaultVertexFormat.f_85814_
            );
            // The field is set from the load callback, so it refers to the instance the event
            // accepted.
            event.registerShader(shader, instance -> MAGIC_GEOM_SHADER = instance);
        } catch (Exception e) {
            // Any failure, such as a missing shader file, is only printed; loading goes on and
            // MAGIC_GEOM_SHADER is left unchanged.
            e.printStackTrace();
        }
    }
}

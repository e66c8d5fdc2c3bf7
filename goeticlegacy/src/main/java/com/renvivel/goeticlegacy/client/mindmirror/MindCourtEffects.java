/*
 * Supplies sky, fog, weather, cloud and lightmap behaviour for two dimension ids, registering one
 * shared instance for both. Several overrides first check PersonalSkyManager.shaderpackMode() and,
 * when it is on, hand the sky back to vanilla-style handling; otherwise the vanilla sky is
 * suppressed and the static renderSky and renderAfterLevel entry points draw it through two static
 * renderers. Those renderers are created by the first constructor call and shared by every
 * instance, and the static draw methods also stop early when SageSkyArbitration.starfallOwnsSky
 * reports true. Fog colour, the custom lightmap and the fog flag treat personal_court differently
 * from other dimensions.
 */
package com.renvivel.goeticlegacy.client.mindmirror;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.sky.PersonalSkyManager;
import com.renvivel.goeticlegacy.client.visual.sage.starfall.SageSkyArbitration;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class MindCourtEffects extends DimensionSpecialEffects {

    /**
     * Sky term added to all three lightmap channels in personal_court; used at full value when the
     * dimension's f_223549_ flag is false.
     */
    private static final float PERSONAL_SKYLIGHT_STRENGTH = 0.9F;
    private static final ResourceLocation MIND_COURT_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "mind_court");
    private static final ResourceLocation PERSONAL_COURT_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court");

    /**
     * Null until the first constructor call; the static draw methods check for null because they
     * can be called before that.
     */
    private static ShadertoySkyboxRenderer skyboxRenderer;
    private static StarSphereSkyRenderer starSphereRenderer;

    public MindCourtEffects() {
        super(128.0f, true, SkyType.NORMAL, false, true);

        // Only the first instance creates the renderers; later instances reuse them.
        if (skyboxRenderer == null) {
            skyboxRenderer = new ShadertoySkyboxRenderer();
        }
        if (starSphereRenderer == null) {
            starSphereRenderer = new StarSphereSkyRenderer();
        }
    }

    @SubscribeEvent
    public static void onRegisterEffects(RegisterDimensionSpecialEffectsEvent event) {
        // A single instance is registered under both ids, so the two dimensions share it.
        var mindCourtEffects = new MindCourtEffects();
        event.register(MIND_COURT_ID, mindCourtEffects);
        event.register(PERSONAL_COURT_ID, mindCourtEffects);
    }

    public static void renderSky(ClientLevel level, float partialTick, Camera camera) {
        // Neither renderer draws in shaderpack mode or while the starfall effect owns the sky.
        if (PersonalSkyManager.shaderpackMode() || SageSkyArbitration.starfallOwnsSky(level, partialTick, camera)) {
            return;
        }
        // Stars are drawn first, then the skybox.
        if (starSphereRenderer != null) {
            starSphereRenderer.renderSky(level, partialTick, camera);
        }
        if (skyboxRenderer != null) {
            skyboxRenderer.renderSky(level, partialTick, camera);
        }
    }

    /**
     * Same gating as renderSky, with the caller's projection passed on; renderForMirror reaches
     * the renderers through here.
     */
    public static void renderAfterLevel(ClientLevel level, float partialTick, Camera camera, Matrix4f eventProjection) {
        if (PersonalSkyManager.shaderpackMode() || SageSkyArbitration.starfallOwnsSky(level, partialTick, camera)) {
            return;
        }
        if (starSphereRenderer != null) {
            starSphereRenderer.renderAtAfterLevel(level, partialTick, camera, eventProjection);
        }
        if (skyboxRenderer != null) {
            skyboxRenderer.renderAtAfterLevel(level, partialTick, camera, eventProjection);
        }
    }

    /** Draws the court sky into a mirror's reflection, seen from the reflected camera. */
    public static void renderForMirror(ClientLevel level, float partialTick, Camera camera, Matrix4f projection) {
        renderAfterLevel(level, partialTick, camera, projection);
    }

    /**
     * When shaderpack mode is active, return false to let the shaderpack handle sky rendering.
     * Otherwise return true so the vanilla sky is skipped.
     */
    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                            Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        return !PersonalSkyManager.shaderpackMode();
    }

    /**
     * Returns the incoming colour unchanged in shaderpack mode, a fixed grey outside
     * personal_court or with no level, and in personal_court a blend of two dark colours by
     * nightBlend. Example: nightBlend 0.5 gives (0.016·0.5 + 0.085·0.5, 0.01·0.5 + 0.03·0.5,
     * 0.052·0.5 + 0.105·0.5) = (0.0505, 0.02, 0.0785).
     */
    @Override
    public Vec3 m_5927_(Vec3 color, float sunAngle) {
        if (PersonalSkyManager.shaderpackMode()) {
            return color;
        }

        var level = Minecraft.m_91087_().f_91073_;
        if (level == null || !level.m_46472_().m_135782_().equals(PERSONAL_COURT_ID)) {
            return new Vec3(0.74, 0.74, 0.74);
        }

        float nightBlend = MindCourtSkyTime.nightBlend(level.m_46467_() + 1.0F);
        float dayBlend = 1.0F - nightBlend;
        return new Vec3(
                0.016 * nightBlend + 0.085 * dayBlend,
                0.01 * nightBlend + 0.03 * dayBlend,
                0.052 * nightBlend + 0.105 * dayBlend
        );
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockLightRedFlicker, float skyLight, int blockLight, int skyLightLevel, Vector3f colors) {
        // Only the personal court uses custom lightmap colors.
        if (!level.m_46472_().m_135782_().equals(PERSONAL_COURT_ID)) return;
        
        // Green and blue are scaled down from the block value to warm the light. Example: block
        // 0.5 gives green 0.5·((0.3+0.4)·0.6+0.4) = 0.41 and blue 0.5·(0.25·0.6+0.4) = 0.275.
        float block = LightTexture.m_234316_(level.m_6042_(), blockLight) * blockLightRedFlicker;
        float green = block * ((block * 0.6F + 0.4F) * 0.6F + 0.4F);
        float blue = block * (block * block * 0.6F + 0.4F);

        // Skylight is added uniformly, so the channels can exceed 1; with block 0.5 and the flag
        // false the colour is (1.4, 1.31, 1.175).
        float skyIntensity = level.m_6042_().f_223549_() 
            ? LightTexture.m_234316_(level.m_6042_(), skyLightLevel) * PERSONAL_SKYLIGHT_STRENGTH 
            : PERSONAL_SKYLIGHT_STRENGTH;
        
        colors.set(block + skyIntensity, green + skyIntensity, blue + skyIntensity);

        // Moves each channel 4% toward 0.75; 1.4 becomes 1.4 + (0.75 − 1.4)·0.04 = 1.374.
        colors.lerp(new Vector3f(0.75F, 0.75F, 0.75F), 0.04F);

        // Scaling from m_109131_ dims blue and green more than red; a value of 0.5 multiplies by
        // (0.85, 0.8, 0.8).
        float darknessScale = Minecraft.m_91087_().f_91063_.m_109131_(partialTicks);
        if (darknessScale > 0.0F) {
            colors.mul(1.0F - 0.3F * darknessScale, 1.0F - 0.4F * darknessScale, 1.0F - 0.4F * darknessScale);
        }
    }

    /**
     * Suppresses vanilla rain and snow in the court dimensions.
     */
    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick,
                                    net.minecraft.client.renderer.LightTexture lightTexture,
                                    double camX, double camY, double camZ) {
        // True for both court ids and false elsewhere, the same answer tickRain gives.
        return isCustomSkyDimension(level);
    }

    @Override
    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        return isCustomSkyDimension(level);
    }

    public static boolean isCustomSkyDimension(ClientLevel level) {
        var dimensionId = level.m_46472_().m_135782_();
        return dimensionId.equals(MIND_COURT_ID) || dimensionId.equals(PERSONAL_COURT_ID);
    }

    @Override
    public boolean m_5781_(int x, int z) {
        if (PersonalSkyManager.shaderpackMode()) {
            return false;
        }
        // The personal court is never foggy.
        if (isPersonalCourt()) {
            return false;
        }
        return true;
    }

    /**
     * Reads the client's current level rather than a parameter, and gives false when there is no
     * level.
     */
    private static boolean isPersonalCourt() {
        var level = Minecraft.m_91087_().f_91073_;
        return level != null && level.m_46472_().m_135782_().equals(PERSONAL_COURT_ID);
    }

    @Override
    public SkyType m_108883_() {
        // NORMAL in shaderpack mode; otherwise NONE, since the sky is drawn by this class's renderers.
        return PersonalSkyManager.shaderpackMode() ? SkyType.NORMAL : SkyType.NONE;
    }

    @Override
    public float[] m_7518_(float timeOfDay, float partialTicks) {
        // No colour array is supplied for any time of day.
        return null;
    }

    /**
     * Cloud height: 192 in shaderpack mode, otherwise the lowest float so no clouds are visible.
     */
    @Override
    public float m_108871_() {
        return PersonalSkyManager.shaderpackMode() ? 192.0f : -(Float.MAX_VALUE);
    }
}
